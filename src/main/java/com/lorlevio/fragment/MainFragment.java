/*
 * Builds the app's home screen: an auto-scrolling ad carousel, short lists of matches and news,
 * and three action buttons. Loading is chained: initView starts the ad request, and the handler,
 * once the ads reply arrives, starts the news-and-match request and the version check unless an
 * update prompt was already shown that day. Each request runs on the application's thread pool and
 * parses the JSON reply there. It stores the results in fields or a message and posts to the
 * handler, which updates the views on the thread that created the fragment. The adapters read the
 * shared lists AdList, newsList and matchList by position. Taps on ads, matches and the check-in
 * button open the login screen first when no user is signed in.
 */
package com.lorlevio.fragment;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.view.PagerAdapter;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cn.trinea.android.common.view.autoscrollviewpager.AutoScrollViewPager;

import com.lorlevio.MyApplication;
import com.lorlevio.R;
import com.lorlevio.activity.BiBiWebActivity;
import com.lorlevio.activity.GameNewsDetailActivity;
import com.lorlevio.activity.GuessNumberActivity;
import com.lorlevio.activity.LoginActivity;
import com.lorlevio.activity.MainActivity;
import com.lorlevio.activity.MatchLotteryActivity;
import com.lorlevio.activity.RaffleActivity;
import com.lorlevio.data.AdItem;
import com.lorlevio.data.GameNewsItem;
import com.lorlevio.data.LOLTeamItem;
import com.lorlevio.data.MatchItem;
import com.lorlevio.net.HttpApi;
import com.lorlevio.net.HttpMsg;
import com.lorlevio.util.DebugUtil;
import com.lorlevio.util.ListViewForScrollView;
import com.lorlevio.util.MyDateUtils;
import com.lorlevio.util.MyUtil;
import com.lorlevio.util.RequestCode;
import com.lorlevio.util.ResponseStatus;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.umeng.analytics.MobclickAgent;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.kymjs.kjframe.utils.StringUtils;
import org.kymjs.kjframe.widget.RoundImageView;

public class MainFragment extends BaseFragment implements View.OnClickListener{
	
	/**
	 * Shared image-loading options for ads, team logos and news pictures. Images are cached in
	 * memory and on disk and decoded as RGB_565, which takes 2 bytes per pixel instead of the 4
	 * that ARGB_8888 uses.
	 */
	DisplayImageOptions options;
	
	AutoScrollViewPager ads_pager;
	MyPagerAdapter adapter;
	/**
	 * The ad request fills this on a pool thread. The pager adapter and the touch listener read it
	 * by pager position. initView gives it a new empty list before each fetch.
	 */
	private List<AdItem> AdList;
	
	/**
	 * Both lists are replaced whole in the SUCCESS case and never edited in place. The adapters
	 * and click listeners index them by position, because getItem returns null.
	 */
	private List<GameNewsItem> newsList;
	private List<MatchItem> matchList;
	
	/**
	 * Section containers whose visibility follows the list they hold; each is hidden when its list
	 * is empty.
	 */
	LinearLayout main_home_team_ll;
	LinearLayout main_home_match_ll;
	
	ListViewForScrollView newsListView;
	ListViewForScrollView matchesListView;
	
	LinearLayout viewGroup;
	/**
	 * Touch-down coordinates on the ad pager, kept so the matching touch-up can tell a tap from a
	 * swipe.
	 */
	float pos_x;
	float pos_y;
	
	
	/**
	 * The check-in request fills these on a pool thread just before it sends CHECKIN_SUCCESS. The
	 * handler reads them to build the reward message.
	 */
	int isVerifyPhone;
	int getScore;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setRetainInstance(true);//设置Fragment不随activity重建而重建
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragment_main, null);
		options = new DisplayImageOptions.Builder().cacheInMemory(true)
				.cacheOnDisk(true).bitmapConfig(Bitmap.Config.RGB_565).build();
		initView(view);
		return view;
	}
	
	 @Override
	 public void onResume() {
	     super.onResume();
	     MobclickAgent.onPageStart("MainFragment"); //统计页面
	 }

	 @Override
	 public void onPause() {
	     super.onPause();
	     // Pairs with onPageStart in onResume, so the analytics page span covers only the time the
	     // fragment is resumed.
	     MobclickAgent.onPageEnd("MainFragment"); 
	 }
	
	@Override
	public void onDestroy() {
		super.onDestroy();
		
	}
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
	}
	

	/**
	 * Finds the views and wires the title bar and the three home buttons to onClick. It gives each
	 * list a fresh empty backing list and starts the chain by requesting ads. News and matches are
	 * requested later, from the handler.
	 */
	void initView(View rootView){
		
		TextView tv_centerTitle = (TextView) rootView.findViewById(R.id.tv_title);
		tv_centerTitle.setText(R.string.app_name);
		
		TextView leftTextView = (TextView) rootView.findViewById(R.id.btn_left);
		leftTextView.setVisibility(View.VISIBLE);
		leftTextView.setBackgroundResource(R.drawable.menu);
		leftTextView.setOnClickListener(this);
		// The BiBi圈 feed, another page of the main shell, is reached from here.
		TextView rightTextView = (TextView) rootView.findViewById(R.id.btn_right);
		rightTextView.setText("BiBi圈");
		rightTextView.setVisibility(View.VISIBLE);
		rightTextView.setOnClickListener(this);
		
		TextView btn1 = (TextView) rootView.findViewById(R.id.home_btn1);
		btn1.setBackgroundResource(R.drawable.home_btn1);
		btn1.setOnClickListener(this);
		
		TextView btn2 = (TextView) rootView.findViewById(R.id.home_btn2);
		btn2.setBackgroundResource(R.drawable.home_btn2);
		btn2.setOnClickListener(this);
		
		TextView btn3 = (TextView) rootView.findViewById(R.id.home_btn3);
		btn3.setBackgroundResource(R.drawable.home_btn3);
		btn3.setOnClickListener(this);
		
		main_home_team_ll = (LinearLayout) rootView.findViewById(R.id.main_home_team_ll);
		main_home_match_ll = (LinearLayout) rootView.findViewById(R.id.main_home_match_ll);
		
		ads_pager = (AutoScrollViewPager) rootView.findViewById(R.id.main_lol_match_view_pager);
		AdList = new ArrayList<AdItem>();
		
		newsListView = (ListViewForScrollView) rootView.findViewById(R.id.main_home_teamlist);
		matchesListView = (ListViewForScrollView) rootView.findViewById(R.id.main_home_matchlist);
		 
		newsList = new ArrayList<GameNewsItem>();
		matchList = new ArrayList<MatchItem>();
		

		GetAdList();
	}
	
	
	
	/**
	 * Reloads only the news and match section; it does not fetch ads or the version again. The
	 * request carries the token only while a user is logged in, so the reply follows the login
	 * state at the time of the call.
	 */
	public void refreshNewsAndMatch(){
		GetGameNewsAndMatch();
	}
	
	
	/**
	 * Bound to the thread that creates the fragment, so every case here may touch views. Workers
	 * post one of five kinds of message: ads loaded, news and matches loaded, check-in done, a
	 * version reply, or an error whose text is in msg.obj.
	 */
	@SuppressLint("HandlerLeak")
	private Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case ResponseStatus.GET_ADS_SUCCESS:
				// Pager setup runs only when at least one ad arrived. An empty ad list still goes
				// on to the version check and the news request below.
				if(AdList.size() > 0){
					adapter = new MyPagerAdapter();
					ads_pager.setAdapter(adapter);
					// Pages advance every 3600 ms. The scroll factor of 3 makes each page change
					// animate three times slower than the pager default.
					ads_pager.setInterval(3600);
					ads_pager.setScrollDurationFactor(3);
					ads_pager.startAutoScroll();
					// The listener returns false, so the pager still gets every event and keeps
					// swiping; the listener only watches for taps.
					ads_pager.setOnTouchListener(new View.OnTouchListener() {
						
						@Override
						public boolean onTouch(View v, MotionEvent event) {
							switch (event.getAction()) {
			                	case MotionEvent.ACTION_DOWN:
			                		pos_x = event.getX();
			                		pos_y = event.getY();
			                		break;
			                case MotionEvent.ACTION_UP:{
			                	float x = event.getX();
			                	float y = event.getY();
			                	
			                	// A tap is a down and an up less than 10 pixels apart on both
			                	// axes. For example, down at (100, 50) and up at (105, 48) differ
			                	// by 5 and 2, so it counts as a tap, while a 40-pixel drag does
			                	// not. The tapped ad is the pager's current item.
			                	if((Math.abs(pos_x - x) < 10) && (Math.abs(pos_y - y) < 10)){
			                		// Action 1 opens the ad URL in the in-app web page and adds
			                		// the title only when it is non-empty. Action 4 does the same,
			                		// but only for a logged-in user. Any other action value
			                		// ignores the tap.
			                		if(AdList.get(ads_pager.getCurrentItem()).action == 1){
			                			//进入网页
			                			
			                			Intent it = new Intent(getActivity(), BiBiWebActivity.class);
			                			it.putExtra("url", AdList.get(ads_pager.getCurrentItem()).url);
			                			if(!MyUtil.isEmpty(AdList.get(ads_pager.getCurrentItem()).title)){
			                				it.putExtra("title", AdList.get(ads_pager.getCurrentItem()).title);
			                			}
			                			startActivity(it);
			                		}
			                		else if(AdList.get(ads_pager.getCurrentItem()).action == 4){
			                			//判断是否登录
			                			if(MyApplication.mUserInfo == null){
			                				Intent mainIntent = new Intent(getActivity(), LoginActivity.class);
			                        		// The login screen is started through the activity, so
			                        		// its result reaches the activity's onActivityResult,
			                        		// not this fragment's.
			                        		getActivity().startActivityForResult(mainIntent, RequestCode.LOGIN);
			                			}
			                			else{
			                				Intent it = new Intent(getActivity(), BiBiWebActivity.class);
			    		                	it.putExtra("url", AdList.get(ads_pager.getCurrentItem()).url);
			    		                	if(!MyUtil.isEmpty(AdList.get(ads_pager.getCurrentItem()).title)){
				                				it.putExtra("title", AdList.get(ads_pager.getCurrentItem()).title);
				                			}
			    		                	startActivity(it);
			                			}
			                			
			                		}
			                	}
			                	break;
			                }
							}
							return false;
						}
					});
				}
				
				
				// The shown flag and today's date are set only in the update-dialog path below. So
				// when no newer version exists, the check runs again on every ads reply.
				if(!MyApplication.hasShowVerDialog || !MyApplication.showVerDialogDate.equals(MyDateUtils.getStringDateShort()))
					GetVer();
				// News and matches load only after message 219. That message is sent only when the
				// ad request returns resCode 10000, so a failed ad request leaves these lists
				// unloaded until refreshNewsAndMatch is called.
				GetGameNewsAndMatch();
				break;
			case ResponseStatus.ERROR:
				// Error text from a worker, taken from the reply's resDesp field.
				showDialog(msg.obj.toString());
				
				break;
			case ResponseStatus.CHECKIN_SUCCESS:
				// An isVerifyPhone value of 1 gives the short reward text; any other value adds a
				// hint about binding a phone number.
				if(isVerifyPhone == 1){
					showDialog("成功领取" + getScore + "BB豆");
				}
				else
					showDialog("成功领取" + getScore + "BB豆，绑定手机号能获得更多哦！");
				break;
			case ResponseStatus.SUCCESS:
				// msg.obj is the two-element array built by GetGameNewsAndMatch: index 0 holds the
				// news and index 1 the matches. New adapters are set each time, so the list views
				// bind to the replaced fields.
				newsList = (List<GameNewsItem>) ((Object[]) msg.obj)[0];
				matchList = (List<MatchItem>) ((Object[]) msg.obj)[1];
				MatchAdapter matchAdapter = new MatchAdapter();
				matchesListView.setAdapter(matchAdapter);
				matchesListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
		            @Override
		            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		                // Opening a match needs a login. For a logged-in user, the match id is
		                // passed and the activity starts the match screen for a result under
		                // LOTTERYMATCH.
		                if (MyApplication.mUserInfo == null) {
		                	Intent mainIntent = new Intent(getActivity(), LoginActivity.class);
		                	getActivity().startActivityForResult(mainIntent, RequestCode.LOGIN);
		                } else {
		                	Intent it = new Intent(getActivity(), MatchLotteryActivity.class);
		                	it.putExtra("match_id", matchList.get(position).matchID);
		                	getActivity().startActivityForResult(it, RequestCode.LOTTERYMATCH);
		                }
		            }
		        });
				
				NewsAdapter newsAdapter = new NewsAdapter();
				newsListView.setAdapter(newsAdapter);
				newsListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
		            @Override
		            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		                GameNewsItem item = newsList.get(position);
		                Intent it = new Intent(getActivity(), GameNewsDetailActivity.class);
		    			it.putExtra("url", item.url);
		    			it.putExtra("news_id", item.news_id);
		    			startActivity(it);
		            }
		        });
				
				
				// Each section and its list are shown only when the list is non-empty, so a reply
				// with no matches also hides the match header container.
				if(matchList.size() > 0){
					main_home_match_ll.setVisibility(View.VISIBLE);
					matchesListView.setVisibility(View.VISIBLE);
				}
				else{
					main_home_match_ll.setVisibility(View.GONE);
					matchesListView.setVisibility(View.GONE);
				}
				
				if(newsList.size() > 0){
					main_home_team_ll.setVisibility(View.VISIBLE);
					newsListView.setVisibility(View.VISIBLE);
				}
				else{
					main_home_team_ll.setVisibility(View.GONE);
					newsListView.setVisibility(View.GONE);
				}
				break;
			case ResponseStatus.GET_VER_SUCCESS:
				// Compares the server version with the installed one, field by field and major
				// first. For example, server 2.1.0 against installed 2.0.9 passes the second
				// clause because minor 1 > 0. Server 2.0.9 against installed 2.0.9 fails all three
				// clauses and shows nothing.
				if((major > MyApplication.getVer().major) || 
					(major == MyApplication.getVer().major && minor > MyApplication.getVer().minor) || 
					(major == MyApplication.getVer().major && minor == MyApplication.getVer().minor && patch > MyApplication.getVer().patch)){
					// The dialog needs an attached activity and is skipped without one. The shown
					// flag and today's date are still recorded below, so no new prompt comes until
					// the date changes.
					if (getActivity() != null) {
						new AlertDialog.Builder(getActivity()).setTitle("软件更新")
						.setMessage(note)
						.setIcon(android.R.drawable.ic_dialog_info)
						.setPositiveButton("更新", new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								// url and note are the fields GetVer stored. The update button
								// hands the URL to whatever app handles ACTION_VIEW.
								Uri uri = Uri.parse(url);
								Intent i = new Intent(Intent.ACTION_VIEW, uri);
								startActivity(i);
							}
						}).setNegativeButton("暂不更新", null).show();
					}
					MyApplication.hasShowVerDialog = true;
					MyApplication.showVerDialogDate = MyDateUtils.getStringDateShort();
				}
				
				break;
			}
			
		}
	};
	
	/**
	 * Asks the server for the latest version on the app's thread pool. A success reply stores
	 * major, minor, patch, url and note in fields before posting GET_VER_SUCCESS, so the handler
	 * reads them after they are written. Any other code posts the reply's resDesp as an ERROR. An
	 * empty reply or bad JSON posts nothing. The progress indicator is dismissed whenever run
	 * returns normally.
	 */
	private void GetVer() {
		showProgress();
		// The Thread object serves only as a Runnable: the pool calls its run method on a pool
		// thread, so no separate thread is started.
		Thread td = new Thread(
				new Runnable() {

					@Override
					public void run() {

						HttpApi httpApi = new HttpApi();
						String res = httpApi.get(HttpApi.getver, null);
						if(!StringUtils.isEmpty(res)){
							
							try {
								JSONObject resJson = new JSONObject(res);
								String resCode = resJson.optString("resCode");
								JSONObject json = resJson.optJSONObject("res");
								if (resCode.equals(HttpMsg.SUCCESS)) {
									major = json.optInt("major");
									minor = json.optInt("minor");
									patch = json.optInt("patch");
									url = json.optString("url");
									note = json.optString("note");
									handler.sendEmptyMessage(ResponseStatus.GET_VER_SUCCESS);
								}
								else{
									Message msg = new Message();
									msg.what = ResponseStatus.ERROR;
									msg.obj = resJson.optString("resDesp");
									handler.sendMessage(msg);
								}
							} catch (JSONException e) {
								e.printStackTrace();
								DebugUtil.debug(e.toString());
							}
						}
						dismissProgress();
					}
				});
		MyApplication.getInstance().getPool().execute(td);
	}

	/**
	 * Fetches the ad list and appends each entry to AdList. The opt getters turn missing keys into
	 * empty strings or 0. GET_ADS_SUCCESS is posted on a success code even when the array is
	 * empty, which keeps the chain to the news request going. Any other code, an empty reply or
	 * bad JSON posts nothing.
	 */
	private void GetAdList() {
		showProgress();
		Thread td = new Thread(
				new Runnable() {

					@Override
					public void run() {
						
						HttpApi httpApi = new HttpApi();
						String res = httpApi.get(HttpApi.getadlist, null);
						if(!MyUtil.isEmpty(res)){
							try {
								JSONObject resJson = new JSONObject(res);
								String resCode = resJson.optString("resCode");
								if (resCode.equals(HttpMsg.SUCCESS)) {
									JSONArray json = resJson.optJSONArray("res");
									int size = json.length();
									if(size > 0){
										for(int i = 0; i < size; i++){
											AdItem item = new AdItem();
											JSONObject adjson = json.optJSONObject(i);
											item.url = adjson.optString("url");
											item.image = adjson.optString("image");
											item.title = adjson.optString("title");
											item.des_id = adjson.optInt("des_id");
											item.action = adjson.optInt("action");
											AdList.add(item);
										}
									}
									handler.sendEmptyMessage(ResponseStatus.GET_ADS_SUCCESS);
								}
							}
							catch (JSONException e) {
								e.printStackTrace();
								DebugUtil.debug(e.toString());
							}
						}
						dismissProgress();
					}
				});
		MyApplication.getInstance().getPool().execute(td);
	}
	
	/**
	 * Loads news items and matches in one request with size 5, adding the token when a user is
	 * logged in. Both arrays are parsed into fresh lists, each match with its two nested team
	 * objects. The lists go out together in one SUCCESS message as {news, matches}. Non-success
	 * codes, empty replies and bad JSON post nothing.
	 */
	private void GetGameNewsAndMatch() {
		showProgress();
		Thread td = new Thread(
				new Runnable() {

					@Override
					public void run() {
						
						HttpApi httpApi = new HttpApi();
						
						List<NameValuePair> params = new ArrayList<NameValuePair>();
						params.add(new BasicNameValuePair("size", "5"));
						
						if(MyApplication.mUserInfo != null){
							params.add(new BasicNameValuePair("token", MyApplication.token));
						}
						
						String res = httpApi.get(HttpApi.getgamenewsandmatch, params);
						DebugUtil.debug(res);
						if(!StringUtils.isEmpty(res)){
							
							try {
								JSONObject json = new JSONObject(res);
								String resCode = json.optString("resCode");
								if (resCode.equals(HttpMsg.SUCCESS)) {
									
									JSONArray matchJson = json.optJSONObject("res").optJSONArray("matches");
									JSONArray newsJson = json.optJSONObject("res").optJSONArray("news_array");
									
									// Both lists are replaced only after a 10000 response, on the
									// main thread (1), where the adapters read them. An empty or
									// failed reply keeps the previous items on screen.
									List<GameNewsItem> news = new ArrayList<GameNewsItem>();
									List<MatchItem> matches = new ArrayList<MatchItem>();
									
									if(matchJson.length() > 0){
										for(int i = 0; i < matchJson.length(); i++){
											JSONObject jsonobj = matchJson.optJSONObject(i);
											MatchItem item = new MatchItem();
											// Missing scalar keys become 0 or empty strings. Each
											// match is expected to carry team_a and team_b
											// objects, because their fields are read directly.
											item.matchID = jsonobj.optInt("match_id");
											item.lotteryCount = jsonobj.optInt("lotteryCount");
											item.room = jsonobj.optString("room");
											item.intro = jsonobj.optString("intro");
											item.matchTime = jsonobj.optString("matchTime");
											item.score_a = jsonobj.optInt("score_a");
											item.score_b = jsonobj.optInt("score_b");
											
											JSONObject team_a_json = jsonobj.optJSONObject("team_a");
											LOLTeamItem team_a = new LOLTeamItem();
											team_a.headimg = team_a_json.optString("headimg");
											team_a.teamId = team_a_json.optInt("teamID");
											team_a.teamName = team_a_json.optString("teamName");
											item.team_a = team_a;
											
											JSONObject team_b_json = jsonobj.optJSONObject("team_b");
											LOLTeamItem team_b = new LOLTeamItem();
											team_b.headimg = team_b_json.optString("headimg");
											team_b.teamId = team_b_json.optInt("teamID");
											team_b.teamName = team_b_json.optString("teamName");
											item.team_b = team_b;
											
											matches.add(item);
										}
									}
									
									if(newsJson.length() > 0){
										for(int i = 0; i < newsJson.length(); i++){
											JSONObject jsonobj = newsJson.optJSONObject(i);
											// isBigImage and the three image URLs decide which row
											// layout NewsAdapter uses. news_count and addTime feed
											// the comment area.
											GameNewsItem item = new GameNewsItem();
											item.news_id = jsonobj.optInt("news_id");
											item.title = jsonobj.optString("title");
											item.url = jsonobj.optString("url");
											item.addTime = jsonobj.optString("addTime");
											
											item.image1 = jsonobj.optString("image1");
											item.image2 = jsonobj.optString("image2");
											item.image3 = jsonobj.optString("image3");
											
											item.isAd = jsonobj.optString("isAd");
											item.news_count = jsonobj.optInt("news_count");
											item.isHot = jsonobj.optInt("isHot");
											item.isRecomm = jsonobj.optInt("isRecomm");
											item.likeCount = jsonobj.optInt("likeCount");
											item.unlikeCount = jsonobj.optInt("unlikeCount");
											item.isBigImage = jsonobj.optInt("isBigImage");
											
											item.newstype_id = jsonobj.optInt("newstype_id");
											
											item.school_id = jsonobj.optInt("school_id");
											
											news.add(item);
										}
									}
									// obtainMessage takes a Message from the shared pool, and
									// sendToTarget posts it to the handler. The array order is the
									// contract that the SUCCESS case reads.
									handler.obtainMessage(ResponseStatus.SUCCESS, new Object[] {news, matches}).sendToTarget();
								}
							} catch (JSONException e) {
								e.printStackTrace();
								DebugUtil.debug(e.toString());
							}
						}
						dismissProgress();
					}
				});
		MyApplication.getInstance().getPool().execute(td);
	}
	
	/**
	 * Posts the stored token to the check-in endpoint. On success it stores the verify flag and
	 * reward score, then posts CHECKIN_SUCCESS. An expired-token code clears the token and user
	 * info and opens the login screen. Any other code posts resDesp as an ERROR. onClick calls
	 * this only when a user is logged in.
	 */
	private void Checkin() {
		showProgress();
		Thread td = new Thread(
				new Runnable() {

					@Override
					public void run() {
						
						HttpApi httpApi = new HttpApi();
						
						List<NameValuePair> params = new ArrayList<NameValuePair>();
						params.add(new BasicNameValuePair("token", MyApplication.token));
						
						String res = httpApi.post(HttpApi.checkin, params);
						if (!MyUtil.isEmpty(res)) {
							try {
								JSONObject json = new JSONObject(res);
								String resCode = json.optString("resCode");
								if (resCode.equals(HttpMsg.SUCCESS)) {
									JSONObject resjson = json.optJSONObject("res");
									isVerifyPhone = resjson.optInt("isVerifyPhone");
									getScore = resjson.optInt("getScore");
									
									handler.sendEmptyMessage(ResponseStatus.CHECKIN_SUCCESS);
								}
								else if(resCode.equals(HttpMsg.TOKENOVERDUE)){
			    					// Clearing both fields sends every later login check in this
			    					// fragment to the login screen.
			    					MyApplication.token = null;
			    					MyApplication.mUserInfo = null;
									Intent mainIntent = new Intent(getActivity(), LoginActivity.class);
			                    	getActivity().startActivityForResult(mainIntent, RequestCode.LOGIN);
			    				}
								else{
									Message msg = new Message();
									msg.what = ResponseStatus.ERROR;
									msg.obj = json.optString("resDesp");
									handler.sendMessage(msg);
								}
							} catch (JSONException e) {
								e.printStackTrace();
								DebugUtil.debug(e.toString());
							}
						}
						dismissProgress();
					}
				});
		MyApplication.getInstance().getPool().execute(td);
	}
	
	@Override
	public void onClick(View v) {
		// Dispatches by view id. Check-in needs a login and otherwise opens the login screen. The
		// guessing game and the raffle open with no check. The title-bar buttons call into the
		// host, which must be a MainActivity for the casts to hold.
		switch (v.getId()) {
		case R.id.home_btn1:
			if(MyApplication.mUserInfo == null){
				Intent mainIntent = new Intent(getActivity(), LoginActivity.class);
            	getActivity().startActivityForResult(mainIntent, RequestCode.LOGIN);
			}
			else
				Checkin();
			break;
			
		case R.id.home_btn2:
			
			Intent guessNumberIntent = new Intent(getActivity(), GuessNumberActivity.class);
        	startActivity(guessNumberIntent);
			
			break;
		case R.id.home_btn3:
			
			Intent raffleIntent = new Intent(getActivity(), RaffleActivity.class);
        	startActivity(raffleIntent);
			
			break;
		case R.id.btn_left:
			((MainActivity) getActivity()).showMenu();
			break;
		case R.id.btn_right:
			((MainActivity) getActivity()).showBiBiQuan();
			break;
		default:
			break;
		}
	}
	
	
	/**
	 * Binds matchList rows into the match_holder layout. View lookups are cached in a ViewHolder
	 * stored as the row's tag, so recycled rows skip findViewById.
	 */
	class MatchAdapter extends BaseAdapter {

        @Override
        public int getCount() {
            return matchList == null ? 0 : matchList.size();
        }

        @Override
        public Object getItem(int position) {
            return null;
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
        	
        	View view = convertView;
        	
        	MatchItem item = matchList.get(position);  
        	ViewHolder holder = null;
            if (convertView == null) {
            	holder = new ViewHolder();
            	view = LayoutInflater.from(getActivity()).inflate(R.layout.match_holder, null);
            	
            	holder.match_img_a = (RoundImageView) view.findViewById(R.id.match_img_a);
            	holder.match_img_b = (RoundImageView) view.findViewById(R.id.match_img_b);
            	holder.match_date_tv = (TextView) view.findViewById(R.id.match_date);
            	holder.match_time_tv = (TextView) view.findViewById(R.id.match_time);
            	
            	holder.match_team_a_tv = (TextView) view.findViewById(R.id.match_team_a);
            	holder.match_team_b_tv = (TextView) view.findViewById(R.id.match_team_b);
            	
            	holder.match_count = (TextView) view.findViewById(R.id.match_count);
            	holder.match_intro = (TextView) view.findViewById(R.id.match_intro);
            	
            	view.setTag(holder);
            }
            else {
                holder = (ViewHolder) view.getTag();
            }
            
            // matchTime is split into a date and a time at the space, and the date into year,
            // month and day at the dashes. Integer.valueOf drops leading zeros, so a month of "05"
            // and a day of "09" render as 5月 and 9日. The time keeps only its first five
            // characters, the hours and minutes.
            String[] date = item.matchTime.split(" ")[0].split("-");
            
            String matchDate = date[0] + "年" + Integer.valueOf(date[1]) + "月" + Integer.valueOf(date[2]) + "日";
            String matchTime = item.matchTime.split(" ")[1].substring(0, 5);
            
            holder.match_date_tv.setText(matchDate);
            holder.match_time_tv.setText(matchTime);
            
        	// Logos are requested only for non-empty URLs.
        	if(!MyUtil.isEmpty(item.team_a.headimg)){
        		ImageLoader.getInstance().displayImage(item.team_a.headimg, holder.match_img_a, options);
        	}
        	
        	if(!MyUtil.isEmpty(item.team_b.headimg)){
            	ImageLoader.getInstance().displayImage(item.team_b.headimg, holder.match_img_b, options);
        	}
        	
        	holder.match_team_a_tv.setText(item.team_a.teamName);
        	holder.match_team_b_tv.setText(item.team_b.teamName);
        	
        	holder.match_count.setText("人气:" + item.lotteryCount);
        	
        	// The intro line is set to GONE when empty, so the row leaves no space for it.
        	if(!MyUtil.isEmpty(item.intro)){
        		holder.match_intro.setVisibility(View.VISIBLE);
        		holder.match_intro.setText(item.intro);
        	}
        	else
        		holder.match_intro.setVisibility(View.GONE);
            
            return view;
        }

    }
	
	/**
	 * Builds one page per ad and inflates a fresh page each time the pager asks. instantiateItem
	 * returns the page view itself as the key, so isViewFromObject compares by identity and
	 * destroyItem removes that same view.
	 */
	class MyPagerAdapter extends PagerAdapter {

		@Override
		public int getCount() {
			return AdList == null ? 0 : AdList.size();
		}

		@Override
		public View instantiateItem(ViewGroup container, int position) {
			
			View imageLayout = LayoutInflater.from(getActivity()).inflate(R.layout.lol_zone_ad_holder, container, false);
			
			ImageView bg_pic = (ImageView) imageLayout.findViewById(R.id.lol_zone_ad_holder_image);
			
			ImageLoader.getInstance().displayImage(AdList.get(position).image, bg_pic, options);
			
			// The page is added to the container before it is returned, so it is the same child
			// that destroyItem removes later.
			container.addView(imageLayout, 0);
			return imageLayout;
		}

		@Override
		public void destroyItem(ViewGroup container, int position, Object object) {
			container.removeView((View) object);
		}

		@Override
		public boolean isViewFromObject(View view, Object object) {
			return view == object;
		}
	}
	
	/**
	 * Binds news rows from newsList into one of four layouts. getItem returns null, so clicks
	 * index newsList directly.
	 */
	class NewsAdapter extends BaseAdapter {

        @Override
        public int getCount() {
            return newsList == null ? 0 : newsList.size();
        }

        @Override
        public Object getItem(int position) {
            return null;
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        /**
         * Picks one layout per row. isBigImage 1 uses layout 4 with its large image. Otherwise,
         * all three images give layout 3, image1 and image2 without image3 give layout 2, and
         * image1 alone gives layout 1. With no image1, the row uses layout 4 with its image
         * hidden. For example, an empty image1 with image2 and image3 set still lands in the
         * no-image case, because only image1 is tested there.
         */
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
        	
        	View view = convertView;
        	
        	GameNewsItem item = newsList.get(position);  
        	NewsViewHolder holder = null;
            if (convertView == null) {
            	holder = new NewsViewHolder();
            	view = LayoutInflater.from(getActivity()).inflate(R.layout.gamenews_holder, null);
            	holder.gamenews_1_ll = (RelativeLayout) view.findViewById(R.id.gamenews_1_ll);
            	holder.gamenews_2_ll = (LinearLayout) view.findViewById(R.id.gamenews_2_ll);
            	holder.gamenews_3_ll = (LinearLayout) view.findViewById(R.id.gamenews_3_ll);
            	holder.gamenews_4_ll = (LinearLayout) view.findViewById(R.id.gamenews_4_ll);
            	
            	holder.gamenews_1_title = (TextView) view.findViewById(R.id.gamenews_1_title);
            	holder.gamenews_2_title = (TextView) view.findViewById(R.id.gamenews_2_title);
            	holder.gamenews_3_title = (TextView) view.findViewById(R.id.gamenews_3_title);
            	holder.gamenews_4_title = (TextView) view.findViewById(R.id.gamenews_4_title);
            	
            	holder.gamenews_1_image = (ImageView) view.findViewById(R.id.gamenews_1_image);
            	holder.gamenews_2_image1 = (ImageView) view.findViewById(R.id.gamenews_2_image1);
            	holder.gamenews_2_image2 = (ImageView) view.findViewById(R.id.gamenews_2_image2);
            	holder.gamenews_3_image1 = (ImageView) view.findViewById(R.id.gamenews_3_image1);
            	holder.gamenews_3_image2 = (ImageView) view.findViewById(R.id.gamenews_3_image2);
            	holder.gamenews_3_image3 = (ImageView) view.findViewById(R.id.gamenews_3_image3);
            	holder.gamenews_4_image = (ImageView) view.findViewById(R.id.gamenews_4_image);
            	
            	holder.gamenews_comment_rl = (RelativeLayout) view.findViewById(R.id.gamenews_comment_rl);
            	
            	holder.gamenews_comment_count = (TextView) view.findViewById(R.id.gamenews_comment_count);
            	holder.gamenews_comment_time = (TextView) view.findViewById(R.id.gamenews_comment_time);
            	holder.gamenews_1_comment_count = (TextView) view.findViewById(R.id.gamenews_1_comment_count);
            	view.setTag(holder);
            }
            else {
                holder = (NewsViewHolder) view.getTag();
            }
            
            // Every branch sets all four containers and the comment area, because a recycled row
            // may still carry another layout's visibility.
            if(item.isBigImage == 1){
            	holder.gamenews_1_ll.setVisibility(View.GONE);
        		holder.gamenews_2_ll.setVisibility(View.GONE);
        		holder.gamenews_3_ll.setVisibility(View.GONE);
        		holder.gamenews_4_ll.setVisibility(View.VISIBLE);
        		
        		holder.gamenews_4_title.setText(item.title);
        		
        		holder.gamenews_comment_rl.setVisibility(View.VISIBLE);
        		holder.gamenews_4_image.setVisibility(View.VISIBLE);
        		if(!MyUtil.isEmpty(item.image1))
        			ImageLoader.getInstance().displayImage(item.image1, holder.gamenews_4_image, options);
        		else
        			holder.gamenews_4_image.setImageResource(R.drawable.defaultbenefitimg);
        		holder.gamenews_comment_time.setText(MyDateUtils.friendly_time(item.addTime));
        		holder.gamenews_comment_count.setText(item.news_count + "");
            }
            else{
            	if(MyUtil.isEmpty(item.image1) || MyUtil.isEmpty(item.image2) || MyUtil.isEmpty(item.image3)){
        			//小图
        			if(MyUtil.isEmpty(item.image1) || MyUtil.isEmpty(item.image2)){
        				//一张图或者无图
        				if(MyUtil.isEmpty(item.image1)){
        					//无图
        					holder.gamenews_4_ll.setVisibility(View.VISIBLE);
        					holder.gamenews_2_ll.setVisibility(View.GONE);
        					holder.gamenews_3_ll.setVisibility(View.GONE);
        					holder.gamenews_1_ll.setVisibility(View.GONE);
        					
        					holder.gamenews_4_title.setText(item.title);
        					
        					holder.gamenews_4_image.setVisibility(View.GONE);
        					
        					holder.gamenews_comment_rl.setVisibility(View.VISIBLE);
        					
        					holder.gamenews_comment_time.setText(MyDateUtils.friendly_time(item.addTime));
                    		holder.gamenews_comment_count.setText(item.news_count + "");
        				}
        				else{
        					//一张图
        					holder.gamenews_1_ll.setVisibility(View.VISIBLE);
        					holder.gamenews_2_ll.setVisibility(View.GONE);
        					holder.gamenews_3_ll.setVisibility(View.GONE);
        					holder.gamenews_4_ll.setVisibility(View.GONE);
        					
        					holder.gamenews_1_title.setText(item.title);
        					
        					holder.gamenews_1_image.setVisibility(View.VISIBLE);
                    		
                    		// The single-image layout hides the shared comment area and shows the
                    		// count in its own text view instead.
                    		holder.gamenews_comment_rl.setVisibility(View.GONE);
        					
        					if(!MyUtil.isEmpty(item.image1))
        						ImageLoader.getInstance().displayImage(item.image1, holder.gamenews_1_image, options);
        					else
        						holder.gamenews_1_image.setImageResource(R.drawable.defaultbenefitimg);
        					
        					holder.gamenews_1_comment_count.setText(item.news_count + "");
        				}
        				
        			}
        			else{
        				//有两张图
        				holder.gamenews_1_ll.setVisibility(View.GONE);
    					holder.gamenews_2_ll.setVisibility(View.VISIBLE);
    					holder.gamenews_3_ll.setVisibility(View.GONE);
    					holder.gamenews_4_ll.setVisibility(View.GONE);
    					
    					holder.gamenews_2_title.setText(item.title);
    					
    					holder.gamenews_comment_rl.setVisibility(View.VISIBLE);
    					if(!MyUtil.isEmpty(item.image1))
    						ImageLoader.getInstance().displayImage(item.image1, holder.gamenews_2_image1, options);
    					else
    						holder.gamenews_2_image1.setImageResource(R.drawable.defaultbenefitimg);
    					
    					if(!MyUtil.isEmpty(item.image2))
    						ImageLoader.getInstance().displayImage(item.image2, holder.gamenews_2_image2, options);
    					else
    						holder.gamenews_2_image2.setImageResource(R.drawable.defaultbenefitimg);
    					
    					holder.gamenews_comment_time.setText(MyDateUtils.friendly_time(item.addTime));
                		holder.gamenews_comment_count.setText(item.news_count + "");
        			}
        		}
        		else{
        			//有三张图
        			holder.gamenews_1_ll.setVisibility(View.GONE);
        			holder.gamenews_2_ll.setVisibility(View.GONE);
        			holder.gamenews_3_ll.setVisibility(View.VISIBLE);
        			holder.gamenews_4_ll.setVisibility(View.GONE);
        			
        			holder.gamenews_3_title.setText(item.title);
        			
        			holder.gamenews_comment_rl.setVisibility(View.VISIBLE);
        			if(!MyUtil.isEmpty(item.image1))
						ImageLoader.getInstance().displayImage(item.image1, holder.gamenews_3_image1, options);
					else
						holder.gamenews_3_image1.setImageResource(R.drawable.defaultbenefitimg);
					
					if(!MyUtil.isEmpty(item.image2))
						ImageLoader.getInstance().displayImage(item.image2, holder.gamenews_3_image2, options);
					else
						holder.gamenews_3_image2.setImageResource(R.drawable.defaultbenefitimg);
					
					if(!MyUtil.isEmpty(item.image3))
						ImageLoader.getInstance().displayImage(item.image3, holder.gamenews_3_image3, options);
					else
						holder.gamenews_3_image3.setImageResource(R.drawable.defaultbenefitimg);
					
					holder.gamenews_comment_time.setText(MyDateUtils.friendly_time(item.addTime));
            		holder.gamenews_comment_count.setText(item.news_count + "");
        		}
            }
        	
        	
            return view;
        }

    }
	
	/**
	 * Cached views of one match row, stored as the row's tag.
	 */
	class ViewHolder
    {
		public RoundImageView match_img_a;
		public RoundImageView match_img_b;
		public TextView match_date_tv;
		public TextView match_time_tv;
		public TextView match_team_a_tv;
		public TextView match_team_b_tv;
		
		public TextView match_count;
		public TextView match_intro;
    }
	
	/**
	 * Cached views of one news row across all four layouts. Each layout's views are looked up
	 * once, so any layout can be switched on for a recycled row.
	 */
	class NewsViewHolder
    {
		public RelativeLayout gamenews_1_ll;
		public LinearLayout gamenews_2_ll;
		public LinearLayout gamenews_3_ll;
		public LinearLayout gamenews_4_ll;
		
		public TextView gamenews_2_title;
		public TextView gamenews_3_title;
		public TextView gamenews_4_title;
		public TextView gamenews_1_title;
		
		public ImageView gamenews_1_image;
		public ImageView gamenews_2_image1;
		public ImageView gamenews_2_image2;
		public ImageView gamenews_3_image1;
		public ImageView gamenews_3_image2;
		public ImageView gamenews_3_image3;
		public ImageView gamenews_4_image;
		
		public TextView gamenews_comment_count;
		public RelativeLayout gamenews_comment_rl;
		public TextView gamenews_comment_time;
		public TextView gamenews_1_comment_count;
    }
	
	/**
	 * The latest version as written by GetVer on a pool thread and read in GET_VER_SUCCESS. url is
	 * the update link and note is the dialog text.
	 */
	int major;
	int minor;
	int patch;
	String url;
	String note;
}
