/*
 * Shows one league's matches and a paged list of comments about it, and gates the enrol, vote and
 * gold-pool actions on flags returned by the server. Each network call runs as a task on the
 * application's shared pool: it parses the JSON into MatchItem or CommentItem objects and posts
 * them to the Handler, which swaps adapters and updates views on the main thread. Comment paging
 * is driven by the shared cursor last_comment_id: -1 starts from the first page, and after each
 * page it holds the last comment's id. When a child screen returns RESULT_OK, the data is
 * reloaded, and loading the match list always triggers a fresh first page of comments.
 */
package com.lorlevio.activity;

import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.lorlevio.MyApplication;
import com.lorlevio.R;
import com.lorlevio.data.CommentItem;
import com.lorlevio.data.LOLTeamItem;
import com.lorlevio.data.MatchItem;
import com.lorlevio.net.HttpApi;
import com.lorlevio.net.HttpMsg;
import com.lorlevio.util.BottomScrollView;
import com.lorlevio.util.DebugUtil;
import com.lorlevio.util.ListViewForScrollView;
import com.lorlevio.util.MyDateUtils;
import com.lorlevio.util.MyUtil;
import com.lorlevio.util.RequestCode;
import com.lorlevio.util.ResponseStatus;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.kymjs.kjframe.utils.StringUtils;
import org.kymjs.kjframe.widget.RoundImageView;

public class MatchActivity extends BaseActivity implements View.OnClickListener{
	/**
	 * Paging cursor sent as last_comment_id. For example, if a page holds comment ids 90 down to
	 * 71, it ends at 71 and the next request sends 71.
	 */
	int last_comment_id = -1;
	/**
	 * Page size sent with every comment request; being static, it is shared by all instances.
	 */
	static int size = 20;
	/**
	 * Read from the "leaguematchID" extra; when the extra is missing it stays -1 and is still sent
	 * in every request.
	 */
	private int leaguematchID;
	private ListViewForScrollView listView;
	private List<MatchItem> dataList;
	private List<CommentItem> commentList;
	MatchAdapter adapter;
	DisplayImageOptions options;
	String name;
	String url;
	/**
	 * The three flags stay 0 until a match-list response arrives, so before then the vote, enrol
	 * and gold-pool actions only show their "not open" dialogs.
	 */
	int isOpenVote;
	int isOpenCheckin;
	int isOpenGoldPool;
	private ListViewForScrollView comment_listView;
	TextView match_comment_none;
	CommentAdapter comment_adapter;
	
	ImageView match_bbjc_img;
	TextView match_bbjc_text;
	
	@Override
	public void setRootView() {
		setContentView(R.layout.activity_match);
		// Images are cached in memory and on disk, and RGB_565 stores two bytes per pixel instead
		// of four, with no alpha channel.
		options = new DisplayImageOptions.Builder().cacheInMemory(true)
				.cacheOnDisk(true).bitmapConfig(Bitmap.Config.RGB_565).build();
		Intent intent = getIntent();
		leaguematchID = intent.getIntExtra("leaguematchID", -1);
		name = intent.getStringExtra("name");
		// Must run after leaguematchID and name are read, because initView sets the title from
		// name and starts the first request with the id.
		initView();
	}

	@Override
	public void onResume() {
		super.onResume();
	}

	@Override
	public void onPause() {
		super.onPause();
	}
	private int mLastY = 0; 
	void initView() {
		TextView title = (TextView) findViewById(R.id.tv_title);
		title.setText(name);
		
		TextView left = (TextView) findViewById(R.id.btn_left);
		left.setBackgroundResource(R.drawable.back_btn);
		left.setVisibility(View.VISIBLE);
		left.setOnClickListener(this);
		
		TextView right = (TextView) findViewById(R.id.btn_right);
		right.setText("评论");
		right.setVisibility(View.VISIBLE);
		right.setOnClickListener(this);
		
		LinearLayout btn1 = (LinearLayout)findViewById(R.id.match_btn1);
		btn1.setOnClickListener(this);
		LinearLayout btn2 = (LinearLayout)findViewById(R.id.match_btn2);
		btn2.setOnClickListener(this);
		LinearLayout btn3 = (LinearLayout)findViewById(R.id.match_btn3);
		btn3.setOnClickListener(this);
		LinearLayout btn4 = (LinearLayout)findViewById(R.id.match_btn4);
		btn4.setOnClickListener(this);
		
		listView = (ListViewForScrollView) findViewById(R.id.match_listview);
		dataList = new ArrayList<MatchItem>();
		comment_listView = (ListViewForScrollView) findViewById(R.id.match_comment_listview);
		commentList = new ArrayList<CommentItem>();
		match_comment_none = (TextView)findViewById(R.id.match_comment_none);
		
		match_bbjc_img = (ImageView)findViewById(R.id.match_bbjc_img);
		match_bbjc_text = (TextView)findViewById(R.id.match_bbjc_text);
		LinearLayout match_bbjc_ll = (LinearLayout)findViewById(R.id.match_bbjc_ll);
		match_bbjc_ll.setOnClickListener(this);
		
		BottomScrollView mScrollView = (BottomScrollView) findViewById(R.id.match_scrollviewl);
		// Each time the scroll view reports the bottom, the next page is requested with whatever
		// cursor the last page left.
		mScrollView.setOnScrollToBottomListener(new BottomScrollView.OnScrollToBottomListener() {
			
			@Override
			public void onScrollBottomListener(boolean isBottom) {
				if (isBottom) { 
					showProgress();
		            GetCommentsByLeagueMatchID();  
		        }   
			}
		});
		// The first load fetches only the match list; comments follow from its success path.
		GetMatchListByLeagueAndGameId();
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (requestCode == RequestCode.LOTTERYMATCH
				&& resultCode == RESULT_OK) {
			GetMatchListByLeagueAndGameId();
        }else if(requestCode == RequestCode.MATCHTEAMVOTE
                && resultCode == RESULT_OK){
        	GetMatchListByLeagueAndGameId();
        }else if(requestCode == RequestCode.MATCHRES
                && resultCode == RESULT_OK){
        	GetMatchListByLeagueAndGameId();
        }else if(requestCode == RequestCode.MATCH_COMMENT
                && resultCode == RESULT_OK){
        	// The cursor and the shown list are reset before posting, so the reload after a
        	// successful post starts again from the first page.
        	last_comment_id = -1;
    		commentList.clear();
    		comment_adapter = new CommentAdapter();
    		comment_listView.setAdapter(comment_adapter);
    		// Relies on AddCommentActivity returning a non-null Intent with a "content" extra
    		// whenever it reports RESULT_OK.
    		String content = data.getStringExtra("content");
    		AddLeagueMatchComment(content);
        }
	}
	
	/**
	 * Runs on a pool thread and writes url and the isOpen flags there; onClick and the Handler
	 * later read them on the main thread.
	 */
	private void GetMatchListByLeagueAndGameId() {
		showProgress();
		Thread td = new Thread(new Runnable() {
			
			@Override
			public void run() {
				HttpApi httpApi = new HttpApi();
				List<NameValuePair> params = new ArrayList<NameValuePair>();
				params.add(new BasicNameValuePair("leaguematch_id", ""+ leaguematchID));
				// The game filter is always sent as -1.
				params.add(new BasicNameValuePair("game_id", "-1"));
				String res = httpApi.get(HttpApi.getmatchlistbyleagueandgameid, params);
				// An empty response or unparsable JSON changes nothing on screen apart from
				// closing the progress indicator.
				if (!StringUtils.isEmpty(res)) {
					try {
						JSONObject json = new JSONObject(res);
						String resCode = json.optString("resCode");
						if (resCode.equals(HttpMsg.SUCCESS)) {
							url = json.optJSONObject("res").optString("url");
							// optInt yields 0 for a missing key, so an absent flag reads as
							// closed.
							isOpenVote = json.optJSONObject("res").optInt("isOpenVote");
							isOpenCheckin = json.optJSONObject("res").optInt("isOpenCheckin");
							isOpenGoldPool = json.optJSONObject("res").optInt("isOpenGoldPool");
							JSONArray resJson = json.optJSONObject("res").optJSONArray("matches");
							// An empty matches array posts nothing, so any previously shown match
							// list stays in place.
							if(resJson.length()>0) {
								List<MatchItem> list = new ArrayList<MatchItem>();
								for(int i=0;i<resJson.length();i++){
									JSONObject jsonobj = resJson.optJSONObject(i);
									MatchItem item = new MatchItem();
									// The opt getters fall back to 0 or an empty string, so
									// missing fields give blank values rather than exceptions.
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
									list.add(item);
								}
								// Message 1 puts the new list in place and rebuilds the match
								// adapter on the main thread.
								handler.obtainMessage(ResponseStatus.SUCCESS, list).sendToTarget();
							}
							// Whenever the server answers 10000, comments are reloaded from the
							// first page, even if there are no matches. 266 empties the shown list
							// on the main thread before the first page arrives.
							last_comment_id = -1;
							handler.sendEmptyMessage(266);
							// The comment fetch is queued as a separate pool task, so this task's
							// dismissProgress can run before the comments arrive.
							GetCommentsByLeagueMatchID();
						}
					}catch (JSONException e) {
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
	 * Does not show progress itself; the scroll listener and AddLeagueMatchComment call
	 * showProgress first, and this task dismisses it when it ends.
	 */
	private void GetCommentsByLeagueMatchID() {
		Thread td = new Thread(new Runnable() {
			
			@Override
			public void run() {
				HttpApi httpApi = new HttpApi();
				List<NameValuePair> params = new ArrayList<NameValuePair>();
				params.add(new BasicNameValuePair("leaguematch_id", ""+ leaguematchID));
				params.add(new BasicNameValuePair("size", ""+size));
				// With -1 the server is asked for the first page; any other value asks for
				// comments after that id.
				params.add(new BasicNameValuePair("last_comment_id", ""+last_comment_id));
				String res = httpApi.get(HttpApi.getcommentsbyleaguematchid, params);
				if (!StringUtils.isEmpty(res)) {
					try {
						JSONObject json = new JSONObject(res);
						String resCode = json.optString("resCode");
						if (resCode.equals(HttpMsg.SUCCESS)) {
							JSONArray resJson = json.optJSONArray("res");
							if (resJson.length() > 0) {
								// The page is added to the shown list on the main thread (264), so a
								// layout pass never meets a list that changed under its adapter.
								List<CommentItem> page = new ArrayList<CommentItem>();
								for (int i = 0; i < resJson.length(); i++) {
									JSONObject jsonobj = resJson.optJSONObject(i);
									CommentItem item = new CommentItem();
									item.comment_id = jsonobj.optInt("comment_id");
									item.user_id = jsonobj.optInt("user_id");
									item.likeCount = jsonobj.optInt("likeCount");
									item.content = jsonobj.optString("content");
									item.time = jsonobj.optString("commentTime");
									item.userName = jsonobj.optString("userName");
									item.photo =jsonobj.optString("photo");
									// Overwritten on every item, so after the loop it holds the id
									// of the page's last comment.
									last_comment_id = jsonobj.optInt("comment_id");
									page.add(item);
								}
								handler.obtainMessage(ResponseStatus.GET_COMMENT_LIST_SUCCESS, page).sendToTarget();
							}
							// Sent after every successful response, even an empty page, so the
							// empty-state label and the gold-pool badge are refreshed each time.
							handler.sendEmptyMessage(ResponseStatus.GET_COMMENT_LIST_CHECKNONE);
						}
					}catch (JSONException e) {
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
	 * Posts the session token and league id. The server's answer leads to a success dialog, to a
	 * cleared session and the login screen when the token has expired, or to the server's resDesp
	 * text in a dialog.
	 */
	private void EnrollLeagueMatch() {
		showProgress();
		Thread td = new Thread(new Runnable() {
			@Override
			public void run() {
				HttpApi httpApi = new HttpApi();
				List<NameValuePair> params = new ArrayList<NameValuePair>();
				params.add(new BasicNameValuePair("token", MyApplication.token));
				params.add(new BasicNameValuePair("leaguematch_id", ""+leaguematchID));
				String res = httpApi.post(HttpApi.enrollleaguematch, params);
				if (!MyUtil.isEmpty(res)) {
					try {
						JSONObject json = new JSONObject(res);
						String resCode = json.optString("resCode");
						if (resCode.equals(HttpMsg.SUCCESS)) {
							handler.sendEmptyMessage(ResponseStatus.ENROLL_SUCCESS);
	                    } else if (resCode.equals(HttpMsg.TOKENOVERDUE)) {
	                        // Clearing both the token and the user info makes every login check in
	                        // onClick and the match click handler fail until the user logs in
	                        // again.
	                        MyApplication.token = null;
	                        MyApplication.mUserInfo = null;
	                        Intent mainIntent = new Intent(MatchActivity.this, LoginActivity.class);
	                        startActivityForResult(mainIntent,RequestCode.LOGIN);
	                    } else {
	                        // The server's resDesp text becomes the dialog message through the
	                        // ERROR case, which also closes the progress indicator.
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
	
	/**
	 * content is final so the pool task can capture it. It is sent as "info" along with the token
	 * and the league id.
	 */
	private void AddLeagueMatchComment(final String content) {
		showProgress();
		Thread td = new Thread(new Runnable() {
			@Override
			public void run() {
				HttpApi httpApi = new HttpApi();
				List<NameValuePair> params = new ArrayList<NameValuePair>();
				params.add(new BasicNameValuePair("token", MyApplication.token));
				params.add(new BasicNameValuePair("leaguematch_id", ""+leaguematchID));
				params.add(new BasicNameValuePair("info", content));
				String res = httpApi.post(HttpApi.addleaguematchcomment, params);
				if (!StringUtils.isEmpty(res)) {
					try {
						JSONObject json = new JSONObject(res);
						String resCode = json.optString("resCode");
						if (resCode.equals(HttpMsg.SUCCESS)) {
							// Progress is shown again for the reload; the comment task's own
							// dismissProgress closes it.
							showProgress();
							GetCommentsByLeagueMatchID();
	                    }  else if (resCode.equals(HttpMsg.TOKENOVERDUE)) {
	                        MyApplication.token = null;
	                        MyApplication.mUserInfo = null;
	                        Intent mainIntent = new Intent(MatchActivity.this, LoginActivity.class);
	                        startActivityForResult(mainIntent,RequestCode.LOGIN);
	                    } else {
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

	/**
	 * Created during construction on the main thread, so handleMessage runs on the main looper,
	 * and all list and view changes in this class happen here.
	 */
	private Handler handler = new Handler() {
		public void handleMessage(android.os.Message msg) {
			switch (msg.what) {
			case ResponseStatus.SUCCESS:
				// Replaces the list reference instead of copying into it, so the new adapter and
				// the click handler both read the freshly parsed list.
				dataList = (List<MatchItem>) msg.obj;
				if (dataList.size() > 0) {
					adapter = new MatchAdapter();
					listView.setAdapter(adapter);
					listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
						@Override
						public void onItemClick(AdapterView<?> parent, View view, int position,
								long id) {
							// Lottery access is gated on mUserInfo, while the comment button
							// checks the token.
							if (MyApplication.mUserInfo == null){
								Intent mainIntent = new Intent(mContext,LoginActivity.class);
			                    startActivityForResult(mainIntent,RequestCode.LOGIN);
							}else {
								Intent it = new Intent(mContext,MatchLotteryActivity.class);
								// The position indexes dataList as it is when the click happens,
								// which is the list bound to the current adapter.
								it.putExtra("match_id", dataList.get(position).matchID);
								startActivityForResult(it,RequestCode.LOTTERYMATCH);
							}
						}
					});
				}
				break;
			case ResponseStatus.GET_COMMENT_LIST_SUCCESS:
				// Pages are appended in arrival order; a new adapter is set instead of calling
				// notifyDataSetChanged, which rebinds the whole list.
				commentList.addAll((List<CommentItem>) msg.obj);
				if (commentList.size() > 0) {
					comment_adapter = new CommentAdapter();
					comment_listView.setAdapter(comment_adapter);
				}
				break;
			case 266:
				commentList.clear();
				comment_adapter = new CommentAdapter();
				comment_listView.setAdapter(comment_adapter);
				break;
			// The "no comments" label is visible only while commentList is empty; the gold-pool
			// badge follows the flag from the last match-list response.
			case ResponseStatus.GET_COMMENT_LIST_CHECKNONE:
				if (commentList.size() > 0) {
					match_comment_none.setVisibility(View.GONE);
				}else{
					match_comment_none.setVisibility(View.VISIBLE);
				}
				if(isOpenGoldPool > 0){
					match_bbjc_img.setBackgroundResource(R.drawable.bbjc);
					match_bbjc_text.setText("豆池已开放");
				}else{
					match_bbjc_img.setBackgroundResource(R.drawable.bbjc2);
					match_bbjc_text.setText("豆池暂未开放");
				}
				break;
			// Also closes the progress indicator, since the failing task's dismissProgress may
			// already have run before this message arrives.
			case ResponseStatus.ERROR:
				showDialog(msg.obj.toString());
				dismissProgress();
				break;
			case ResponseStatus.ENROLL_SUCCESS:
				showDialog("报名申请提交成功！");
				break;
			default:
				break;
			}
		};
	};
	
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.btn_left:
			finish();
			break;
		case R.id.btn_right:
			// Posting a comment needs a non-empty token; the text comes back through the
			// MATCH_COMMENT branch of onActivityResult.
			if(StringUtils.isEmpty(MyApplication.token)){
				Intent mainIntent = new Intent(MatchActivity.this, LoginActivity.class);
                startActivityForResult(mainIntent,RequestCode.LOGIN);
			}else{
				Intent comment_it = new Intent(MatchActivity.this, AddCommentActivity.class);
				startActivityForResult(comment_it,RequestCode.MATCH_COMMENT);
			}
			break;
			
		case R.id.match_btn1:
			// url comes from the match-list response, so it stays empty until that response has
			// arrived.
			if(MyUtil.isEmpty(url)){
				showDialog("暂无比赛详情，敬请期待！");
			}else{
				Intent it = new Intent(this, BiBiWebActivity.class);
				it.putExtra("url", url);
				if (!MyUtil.isEmpty(name)) {
					it.putExtra("title", name);
				}
				startActivity(it);
			}
			break;
		case R.id.match_btn2:
			// Enrolment passes three checks in order: check-in must be exactly 1, a user must be
			// logged in, and that user must have a phone number; only then is the request sent.
			if(isOpenCheckin != 1){
				showDialog("暂未开启报名，敬请期待！");
			}else{
				if (MyApplication.mUserInfo == null) {
					Intent mainIntent = new Intent(this, LoginActivity.class);
					startActivityForResult(mainIntent,RequestCode.LOGIN);
				}else{
					if(MyUtil.isEmpty(MyApplication.mUserInfo.get_userPhone())) {
						Intent mainIntent = new Intent(this, VerifyPhoneActivity.class);
						startActivity(mainIntent);
					}else{
						EnrollLeagueMatch();
					}
				}
			}
			break;
		case R.id.match_btn3:
			// Voting opens only when isOpenVote is exactly 1; any other value, including the
			// default 0, shows the dialog.
			if(isOpenVote != 1){
				showDialog("暂未开启投票，敬请期待！");
			}else{
				Intent mainIntent = new Intent(this,MatchTeamVoteActivity.class);
				mainIntent.putExtra("title", name);
				mainIntent.putExtra("leaguematch_id", leaguematchID);
				startActivityForResult(mainIntent,RequestCode.MATCHTEAMVOTE);
			}
			break;
		case R.id.match_btn4:
			// Match history has no gate and is always reachable.
			Intent mainIntent = new Intent(this,MatchResHistoryActivity.class);
			mainIntent.putExtra("title", name);
			mainIntent.putExtra("leaguematch_id", leaguematchID);
			startActivityForResult(mainIntent,RequestCode.MATCHRES);
			break;
		case R.id.match_bbjc_ll:
			// Any positive isOpenGoldPool value opens the pool, the same test the Handler uses for
			// the badge.
			if(isOpenGoldPool > 0){
				Intent goldpool_it = new Intent(MatchActivity.this, MatchGoldPoolActivity.class);
				goldpool_it.putExtra("leaguematchID", leaguematchID);
				startActivity(goldpool_it);
			}else{
				showDialog("豆池暂未开放，敬请期待");
			}
			break;
		default:
			break;
		}
	}

	/**
	 * Binds dataList rows; getItem returns null, so callers read dataList directly by position.
	 */
	class MatchAdapter extends BaseAdapter {
		public int getCount() {
			return dataList == null ? 0 : dataList.size();
		}

		public Object getItem(int position) {
			return null;
		}

		public long getItemId(int position) {
			return position;
		}

		/**
		 * A recycled convertView brings its ViewHolder through the view tag, so findViewById runs
		 * only once for each inflated row.
		 */
		public View getView(int position, View convertView, ViewGroup parent) {
			View view = convertView;
			MatchItem item = dataList.get(position);
			ViewHolder holder;
			if (convertView == null) {
				holder = new ViewHolder();
				view = LayoutInflater.from(mContext).inflate(R.layout.match_holder, null);
				holder.match_img_a = (RoundImageView)view.findViewById(R.id.match_img_a);
				holder.match_img_b = (RoundImageView)view.findViewById(R.id.match_img_b);
				holder.match_date_tv = (TextView)view.findViewById(R.id.match_date);
				holder.match_time_tv = (TextView)view.findViewById(R.id.match_time);
				holder.match_team_a_tv = (TextView)view.findViewById(R.id.match_team_a);
				holder.match_team_b_tv = (TextView)view.findViewById(R.id.match_team_b);
				holder.match_count = (TextView)view.findViewById(R.id.match_count);
				holder.match_intro = (TextView)view.findViewById(R.id.match_intro);
				view.setTag(holder);
			} else {
				holder = (ViewHolder) view.getTag();
			}
			// Expects matchTime as "yyyy-MM-dd HH:mm:ss". Integer.valueOf drops leading zeros, so
			// month "03" and day "07" show as 3 and 7, and "19:30:00" is cut to "19:30". Without a
			// space or two dashes, the split throws.
			String[] date = item.matchTime.split(" ")[0].split("-");
			String matchDate = date[0]+"年"+Integer.valueOf(date[1])+"月"+Integer.valueOf(date[2])+"日";
			String matchTime = item.matchTime.split(" ")[1].substring(0, 5);
			holder.match_date_tv.setText(matchDate);
			holder.match_time_tv.setText(matchTime);
			// Images load asynchronously with the shared cache options.
			if (!MyUtil.isEmpty(item.team_a.headimg)) {
				ImageLoader.getInstance().displayImage(item.team_a.headimg, holder.match_img_a, options);
			}
			if (!MyUtil.isEmpty(item.team_b.headimg)) {
				ImageLoader.getInstance().displayImage(item.team_b.headimg, holder.match_img_b, options);
			}
			holder.match_team_a_tv.setText(item.team_a.teamName);
			holder.match_team_b_tv.setText(item.team_b.teamName);
			holder.match_count.setText("人气:"+item.lotteryCount);
			// Hiding the intro when it is empty stops a recycled row from showing the previous
			// match's text.
			if(!MyUtil.isEmpty(item.intro)){
				holder.match_intro.setVisibility(View.VISIBLE);
				holder.match_intro.setText(item.intro);
			}else{
				holder.match_intro.setVisibility(View.GONE);
			}
			
			return view;
		}
	}
	/**
	 * Holds the row's child views so they are looked up once per inflated view.
	 */
	class ViewHolder{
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
	 * Reads commentList live, so every change to that list is made on the main thread through the
	 * Handler.
	 */
	class CommentAdapter extends BaseAdapter {
		public int getCount() {
			return commentList == null ? 0 : commentList.size();
		}

		public Object getItem(int position) {
			return null;
		}

		public long getItemId(int position) {
			return position;
		}

		public View getView(int position, View convertView, ViewGroup parent) {
			View view = convertView;
			CommentItem item = commentList.get(position);
			CommentViewHolder holder;
			if (convertView == null) {
				holder = new CommentViewHolder();
				view = LayoutInflater.from(mContext).inflate(R.layout.comment_holder, null);
				holder.name = (TextView)view.findViewById(R.id.comment_user_name);
				holder.content = (TextView)view.findViewById(R.id.comment_text);
				holder.time = (TextView)view.findViewById(R.id.comment_time);
				holder.icon = (RoundImageView)view.findViewById(R.id.comment_user_head);
				view.setTag(holder);
			} else {
				holder = (CommentViewHolder) view.getTag();
			}
			// With no photo, the default head is set explicitly so a recycled row does not keep
			// another user's picture.
			if (!MyUtil.isEmpty(item.photo)) {
				ImageLoader.getInstance().displayImage(item.photo, holder.icon, options);
			}else{
				holder.icon.setImageResource(R.drawable.head_pic_def);
			}
			holder.name.setText(item.userName);
			holder.content.setText(item.content);
			// The raw commentTime string is passed to MyDateUtils.friendly_time for display.
			holder.time.setText(MyDateUtils.friendly_time(item.time));
			return view;
		}
	}
	class CommentViewHolder{
		public RoundImageView icon;
		public TextView name;
		public TextView content;
		public TextView time;
	}
}
