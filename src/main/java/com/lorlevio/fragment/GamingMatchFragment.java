/*
 * Shows the esports screen: a header with a menu button and a button to the info square, an
 * auto-scrolling ad banner, and a grid of leagues. initView builds the views and starts GetAdList
 * on the app's thread pool. The parsed list comes back to the main thread through handler, which
 * fills the banner and only then calls GetLeagueMatch. The same handler puts that request's result
 * into the grid. Taps on a banner page or a grid cell start other activities, and one banner
 * action requires a logged-in user.
 */
package com.lorlevio.fragment;

import android.content.Intent;
import android.graphics.Bitmap;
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
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import cn.trinea.android.common.view.autoscrollviewpager.AutoScrollViewPager;

import com.lorlevio.MyApplication;
import com.lorlevio.R;
import com.lorlevio.activity.BiBiWebActivity;
import com.lorlevio.activity.LoginActivity;
import com.lorlevio.activity.MainActivity;
import com.lorlevio.activity.MatchActivity;
import com.lorlevio.data.AdItem;
import com.lorlevio.data.LeagueMatchItem;
import com.lorlevio.net.HttpApi;
import com.lorlevio.net.HttpMsg;
import com.lorlevio.util.DebugUtil;
import com.lorlevio.util.MyUtil;
import com.lorlevio.util.RequestCode;
import com.lorlevio.util.ResponseStatus;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.umeng.analytics.MobclickAgent;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.kymjs.kjframe.utils.StringUtils;
import org.kymjs.kjframe.widget.RoundImageView;

/**
 * 电竞赛事
 */
public class GamingMatchFragment extends BaseFragment implements View.OnClickListener{

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The instance is kept across configuration changes, but onCreateView still runs for the
		// new activity. initView therefore rebuilds the views and starts the ad request again.
		setRetainInstance(true);
	}

	@Override
	public void onResume() {
		super.onResume();
		// Paired with onPageEnd in onPause so that Umeng analytics measures the time this page is
		// visible; the page name must be the same in both calls.
		MobclickAgent.onPageStart("GamingMatchFragment");
	}

	@Override
	public void onPause() {
		super.onPause();
		MobclickAgent.onPageEnd("GamingMatchFragment");
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragment_gamingmatch, null);
		initView(view);
		return view;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
	}
	
	/**
	 * Image options shared by the banner and the grid. Images are cached in memory and on disk and
	 * decoded as RGB_565, which uses two bytes per pixel instead of four and drops alpha.
	 */
	DisplayImageOptions options;
	GridView gridView;
	/**
	 * Leagues shown in the grid. The handler replaces this list whole, and the adapter and the
	 * item click listener read from it by position.
	 */
	private List<LeagueMatchItem> dataList;
	AutoScrollViewPager ads_pager;
	MyPagerAdapter ads_adapter;
	/**
	 * Must run before any message reaches handler, because handleMessage uses gridView, ads_pager
	 * and the lists set here.
	 */
	void initView(View rootView){
		options = new DisplayImageOptions.Builder()
	    .cacheInMemory(true)
	    .cacheOnDisk(true)
	    .bitmapConfig(Bitmap.Config.RGB_565)
		.build();
		
		TextView mTextView = (TextView) rootView.findViewById(R.id.tv_title);
		mTextView.setText("电竞赛事");// 标题
		TextView leftTextView = (TextView) rootView.findViewById(R.id.btn_left);
		leftTextView.setVisibility(View.VISIBLE);
		leftTextView.setBackgroundResource(R.drawable.menu);
		leftTextView.setOnClickListener(this);
		// The info square, another page of the main shell, is reached from here.
		TextView rightTextView = (TextView) rootView.findViewById(R.id.btn_right);
		rightTextView.setText("信息广场");
		rightTextView.setVisibility(View.VISIBLE);
		rightTextView.setOnClickListener(this);
		gridView = (GridView) rootView.findViewById(R.id.gamingmatch_gridview);
		dataList = new ArrayList<LeagueMatchItem>();
		ads_pager = (AutoScrollViewPager) rootView.findViewById(R.id.gamingmatch_view_pager);
		// Built on a pool thread and put in place on the main thread by message 219.
		AdList = new ArrayList<AdItem>();
		GetAdList();
	}

	
	@Override
	public void onClick(View v) {
		// Assumes the host activity is MainActivity; both casts throw ClassCastException under any
		// other host.
		switch (v.getId()) {
		case R.id.btn_left:
			((MainActivity) getActivity()).showMenu();
			break;
		case R.id.btn_right:
			((MainActivity) getActivity()).showInfoSquare();
			break;

		default:
			break;
		}
	}
	
	private List<AdItem> AdList;
	String url,note;
	/**
	 * Fetches the banner list off the main thread. A success resCode posts GET_ADS_SUCCESS with
	 * the parsed ads, even when the array is empty. Any other resCode, an empty response or
	 * malformed JSON posts nothing, so handleMessage never runs for ads and GetLeagueMatch is
	 * never started. A field missing from an ad entry becomes an empty string or 0 through
	 * optString and optInt.
	 */
	private void GetAdList() {
		showProgress();
		Thread td = new Thread(new Runnable() {
			public void run() {
				HttpApi httpApi = new HttpApi();
				String res = httpApi.get(HttpApi.getadlist, null);
				if(!MyUtil.isEmpty(res)){
					try {
						JSONObject resJson = new JSONObject(res);
						if(resJson.optString("resCode").equals(HttpMsg.SUCCESS)){
							JSONArray json = resJson.optJSONArray("res");
							List<AdItem> list = new ArrayList<AdItem>();
							int size = json.length();
							if(size>0){
								for (int i = 0; i < size; i++) {
									AdItem item = new AdItem();
									JSONObject adjson = json.optJSONObject(i);
									item.url = adjson.optString("url");
									item.image = adjson.optString("image");
									item.title = adjson.optString("title");
									item.des_id = adjson.optInt("des_id");
									item.action = adjson.optInt("action");
									list.add(item);
								}
							}
							handler.obtainMessage(ResponseStatus.GET_ADS_SUCCESS, list).sendToTarget();
						}
					} catch (JSONException e) {
						e.printStackTrace();
						DebugUtil.debug(e.toString());
					}
				}
				// Reached after a success, after an empty response and after a JSON error, so the
				// progress shown at the start is dismissed on each of those paths.
				dismissProgress();
			}
		});
		MyApplication.getInstance().getPool().execute(td);
	}
	
	
	/**
	 * Message 1, which puts the new list in place on the main thread, is sent only when the server
	 * returns at least one league. An empty success result leaves the previous list on screen.
	 * Any resCode other than "10000" posts 104 with resDesp for a dialog.
	 */
	private void GetLeagueMatch() {
		showProgress();
		Thread td = new Thread(new Runnable() {
			public void run() {
				HttpApi httpApi = new HttpApi();
				String res = httpApi.get(HttpApi.getleaguematch, null);
				if(!MyUtil.isEmpty(res)){
					try {
						JSONObject resJson = new JSONObject(res);
						if(resJson.optString("resCode").equals(HttpMsg.SUCCESS)){
							JSONArray json = resJson.optJSONArray("res");
							if(json.length()>0){
								List<LeagueMatchItem> list = new ArrayList<LeagueMatchItem>();
								for(int i = 0 ; i < json.length() ; i++){
									JSONObject leagueJson = json.optJSONObject(i);
									LeagueMatchItem item = new LeagueMatchItem();
									item.leaguematchID = leagueJson.optInt("leaguematchID");
									item.name = leagueJson.optString("name");
									item.icon = leagueJson.optString("icon");
									list.add(item);
								}
								handler.obtainMessage(ResponseStatus.SUCCESS, list).sendToTarget();
							}
						}else{
							Message msg = new Message();
							msg.obj = resJson.optString("resDesp");
							msg.what = ResponseStatus.ERROR;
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
	 * Created with the no-argument constructor, so it runs on the looper of the thread that
	 * constructs the fragment. The pool threads only send messages here; all view changes happen
	 * in handleMessage.
	 */
	private Handler handler = new Handler(){
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case ResponseStatus.ERROR:
				// The text is the server's resDesp, or an empty string when that field is absent.
				showDialog(msg.obj.toString());
				break;
			case ResponseStatus.GET_ADS_SUCCESS:
				AdList = (List<AdItem>) msg.obj;
				// An empty ad list leaves the pager without an adapter, but the league request
				// below still runs.
				if(AdList.size() > 0){
					ads_adapter  = new MyPagerAdapter();
					ads_pager.setAdapter(ads_adapter);
					// Waits 3600 ms between automatic page turns, and the factor of 3 makes each
					// slide three times slower than the pager's default animation.
					ads_pager.setInterval(3600);
					ads_pager.setScrollDurationFactor(3);
					ads_pager.startAutoScroll();
					// Records the touch-down point and, on release, treats movement under 10
					// pixels on both axes as a tap. For example, down at (100, 40) and up at (106,
					// 43) differ by 6 and 3, so the current ad opens. Up at (30, 40) differs by 70
					// on x, which counts as a swipe, so nothing opens.
					ads_pager.setOnTouchListener(new View.OnTouchListener() {  
				        @Override  
				        public boolean onTouch(View v, MotionEvent event) {
				        	switch (event.getAction()) {  
				        	case MotionEvent.ACTION_DOWN : {
			        			pos_x = event.getX();
					            pos_y = event.getY();  
				            }
				                break;
				            case MotionEvent.ACTION_UP:{
				            	float newx = event.getX();  
				                float newy = event.getY(); 
				                // A tap (not a swipe) opens the current ad
				                if (Math.abs(pos_x - newx) < 10  && Math.abs(pos_y - newy) < 10 ){  
					                // Action 1 opens the ad's url in BiBiWebActivity. Action 4
					                // does the same only when MyApplication.mUserInfo is set. Any
					                // other action value does nothing on a tap. The title extra is
					                // added only when the title is non-empty.
					                if(AdList.get(ads_pager.getCurrentItem()).action==1){
					    				Intent it = new Intent(getActivity(), BiBiWebActivity.class);
					    				it.putExtra("url",AdList.get(ads_pager.getCurrentItem()).url);
					    				if(!MyUtil.isEmpty(AdList.get(ads_pager.getCurrentItem()).title)){
					    					it.putExtra("title",AdList.get(ads_pager.getCurrentItem()).title);
					    				}
					    				startActivity(it);
					    			}else if(AdList.get(ads_pager.getCurrentItem()).action==4){
					    				if(MyApplication.mUserInfo != null){
					    					Intent it = new Intent(getActivity(), BiBiWebActivity.class);
						    				it.putExtra("url",AdList.get(ads_pager.getCurrentItem()).url);
						    				if(!MyUtil.isEmpty(AdList.get(ads_pager.getCurrentItem()).title)){
						    					it.putExtra("title",AdList.get(ads_pager.getCurrentItem()).title);
						    				}
						    				startActivity(it);
					    				}else{
					    					Intent mainIntent = new Intent(getActivity(), LoginActivity.class);
								    		// Started through the activity rather than the
								    		// fragment, so the result for RequestCode.LOGIN goes
								    		// to the host activity's onActivityResult.
								    		getActivity().startActivityForResult(mainIntent, RequestCode.LOGIN);
					    				}
					    			}
				                }  
				            }
				                break;  
				        }  
				        // Returning false leaves the event to the pager itself, so swipes still
				        // change pages.
				        return false;
				        }  
				     });
				}
				// Runs whether or not any ads came back, so the league grid is requested only
				// after a successful ad response.
				GetLeagueMatch();
				break;
			case ResponseStatus.SUCCESS:
				// The received list replaces dataList by reference, so the new adapter and the
				// click listener below read the new entries.
				dataList = (List<LeagueMatchItem>) msg.obj;
				if(dataList.size()>0){
					adapter = new GameAdapter();
					gridView.setAdapter(adapter);
					gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
						@Override
						public void onItemClick(AdapterView<?> parent, View v,int position, long id) {
							Intent it = new Intent(getActivity(), MatchActivity.class);
							// The position indexes straight into dataList because the adapter
							// shows its items in list order.
							it.putExtra("leaguematchID", dataList.get(position).leaguematchID);
							it.putExtra("name", dataList.get(position).name);
							startActivity(it);
						}
					});
				}
				break;
			}
			
		}
	};
	/**
	 * Touch-down coordinates saved by the banner's touch listener and compared against the release
	 * point.
	 */
	float pos_x; 
	float pos_y;
	
	GameAdapter adapter;
	class GameAdapter extends BaseAdapter{
		
		@Override
		public int getCount() {
			// Reports zero cells while no list is set.
			return dataList == null ? 0 : dataList.size();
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
			LeagueMatchItem item = dataList.get(position);
			LeagueViewHolder holder;
			// A recycled cell carries its holder as its tag, which avoids repeated findViewById
			// calls. A new cell is inflated and tagged once.
			if (convertView == null) {
				holder = new LeagueViewHolder();
				view = LayoutInflater.from(context).inflate(R.layout.game_item, null);
				holder.name = (TextView) view.findViewById(R.id.game_item_name);
				holder.icon = (RoundImageView) view.findViewById(R.id.game_item_icon);
				view.setTag(holder);
			} else {
				holder = (LeagueViewHolder) view.getTag();
			}
			holder.name.setText(item.name);
			// An empty icon URL skips the image load entirely.
			if(!StringUtils.isEmpty(item.icon)){
				ImageLoader.getInstance().displayImage(item.icon, holder.icon, options);
			}
			return view;
		}
		
	}
	class LeagueViewHolder {
		public TextView name;
		public RoundImageView icon;
	}
	
	/**
	 * Each page key is the inflated view itself. instantiateItem returns that view,
	 * isViewFromObject compares by identity, and destroyItem removes the same view from the
	 * container.
	 */
	class MyPagerAdapter extends PagerAdapter{
		@Override
		public int getCount() {
			return AdList == null ? 0:AdList.size();
		}
		@Override
		public boolean isViewFromObject(View view, Object object) {
			return view == (object);  
		}
		@Override  
		public View instantiateItem(ViewGroup container, int position) {  
			// Inflated with attachToRoot false so the container's layout params apply. The view is
			// then added by hand at index 0.
			View imageLayout = LayoutInflater.from(getActivity()).inflate(R.layout.lol_zone_ad_holder, container, false);
		    ImageView bg_pic = (ImageView)imageLayout.findViewById(R.id.lol_zone_ad_holder_image);
		    ImageLoader.getInstance().displayImage(AdList.get(position).image,bg_pic,options);
	        container.addView(imageLayout, 0);  
			return imageLayout;
		}
		@Override  
		public void destroyItem(ViewGroup container, int position, Object object)  
	    {  
	        container.removeView((View)object);
	    }  
		
	}
	
}
