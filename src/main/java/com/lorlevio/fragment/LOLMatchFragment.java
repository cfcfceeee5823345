/*
 * Shows one league zone's page: an auto-scrolling ad pager, the zone title, eight zone buttons, a
 * sign-in button and the latest comments with a box to post a new one. onCreateView posts ONCREATE
 * so that initView runs once the view exists; initView wires the views and starts the zone-info
 * fetch. Every network call runs on the application's pool and reports back through the single
 * Handler with ResponseStatus codes. A zone-info success sets up the pager and title, then chains
 * the comment fetch. A comment post that succeeds clears the box and fetches the comments again.
 */
package com.lorlevio.fragment;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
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
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import cn.trinea.android.common.view.autoscrollviewpager.AutoScrollViewPager;

import com.lorlevio.MyApplication;
import com.lorlevio.R;
import com.lorlevio.activity.BiBiWebActivity;
import com.lorlevio.activity.BiBiZoneActivity;
import com.lorlevio.activity.LOL3rdMatchLotteryActivity;
import com.lorlevio.activity.LOLGradeActivity;
import com.lorlevio.activity.LOLMatchCheckinActivity;
import com.lorlevio.activity.LOLMatchLotteryActivity;
import com.lorlevio.activity.LOLMatchProTeamActivity;
import com.lorlevio.activity.LOLMatchResActivity;
import com.lorlevio.activity.LOLPopActivity;
import com.lorlevio.activity.LOLZoneMatchActivity;
import com.lorlevio.activity.LoginActivity;
import com.lorlevio.activity.MainActivity;
import com.lorlevio.data.LOLZoneAdItem;
import com.lorlevio.data.LOLZoneCommentItem;
import com.lorlevio.data.LOLZoneItem;
import com.lorlevio.net.HttpApi;
import com.lorlevio.net.HttpMsg;
import com.lorlevio.util.DebugUtil;
import com.lorlevio.util.LOLMatchStatus;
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
import org.kymjs.kjframe.widget.RoundImageView;

public class LOLMatchFragment extends BaseFragment implements View.OnClickListener {

	/**
	 * Made visible by the handler only when zone info shows that the logged-in user belongs to
	 * this zone during sign-up.
	 */
	RelativeLayout lolmatch_checkin_btn;
	
	/**
	 * The pager and its adapter are created only when the zone reply carries at least one ad.
	 */
	AutoScrollViewPager ads_pager;
	MyPagerAdapter adapter;
		
    /**
     * Built in onCreateView and shared by the ad pager and the comment rows; images are cached in
     * memory and on disk, decoded as RGB_565 at 2 bytes per pixel.
     */
    DisplayImageOptions options;
    
    /**
     * Created empty in initView, filled by the zone-info worker and read by the pager adapter and
     * the tap handler.
     */
    private List<LOLZoneAdItem> zoneAdList;
    
    /**
     * Stays -1 until setLOLZoneId is called; each request reads the current value when it runs and
     * sends it as text, for example "-1".
     */
    private int lolzone_id = -1;
    
    /**
     * Holds at most three comments; it is replaced by the handler when a comment reply brings
     * rows.
     */
    private List<LOLZoneCommentItem> commentList;
    
    /**
     * Null until a zone-info reply contains a "zone" object. onClick and the handler check it
     * before using it.
     */
    private LOLZoneItem mLOLZoneItem;
    
    EditText lolmatch_comment_et;
    RelativeLayout lolmatch_comment_btn;
    TextView moreComment_btn;
    TextView noComment_tv;
    ListViewForScrollView commentListView;
    
    ScrollView sv;
    
    TextView zonename_tv;
    
    /**
     * Call this before the view is created, because the zone fetch started by initView reads the
     * id on its worker thread.
     */
    public void setLOLZoneId(int id){
    	lolzone_id = id;
    }
    
    public int getLOLZoneId(){
    	return lolzone_id;
    }
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Keeps this instance across configuration changes, so fields such as lolzone_id survive
		// when the activity is recreated.
		setRetainInstance(true);
	}
	
	@Override
	public void onResume() {
		super.onResume();
		// Paired with onPageEnd in onPause under the same page name, so that each visible spell is
		// counted once.
		MobclickAgent.onPageStart("LOLMatchFragment");
	}
	
	@Override
	public void onPause() {
		super.onPause();
		MobclickAgent.onPageEnd("LOLMatchFragment");
	}
	
    @Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragment_lolmatch, null);
		
        options = new DisplayImageOptions.Builder().cacheInMemory(true).cacheOnDisk(true).bitmapConfig(Bitmap.Config.RGB_565).build();
	    
        // Posted rather than called directly: getView() returns null until onCreateView has
        // returned, and the message runs later on the main thread, when the view is attached to
        // the fragment.
        handler.sendEmptyMessage(ResponseStatus.ONCREATE);
        
		return view;
	}
    
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
	}
	
	/**
	 * Finds and wires every view, makes fresh empty ad and comment lists, and only then starts the
	 * zone fetch. The worker writes into zoneAdList, and the handler uses the views found here.
	 */
	void initView(View rootView){
		TextView titleTv = (TextView)rootView.findViewById(R.id.tv_title);
		titleTv.setText(R.string.lol_match_bar);
		TextView leftTextView = (TextView)rootView.findViewById(R.id.btn_left);
		leftTextView.setVisibility(View.VISIBLE);
		leftTextView.setBackgroundResource(R.drawable.menu);
		leftTextView.setOnClickListener(this);
		
		TextView rightTextView = (TextView) rootView.findViewById(R.id.btn_right);
		rightTextView.setVisibility(View.VISIBLE);
		rightTextView.setBackgroundResource(R.drawable.tipmu2);
		rightTextView.setOnClickListener(this);
		
		zonename_tv = (TextView)rootView.findViewById(R.id.lol_zone_name_title);
		moreComment_btn = (TextView)rootView.findViewById(R.id.lol_zone_more_comment);
		moreComment_btn.setOnClickListener(this);
		noComment_tv = (TextView)rootView.findViewById(R.id.lol_zone_no_comment);
		
		lolmatch_comment_et = (EditText)rootView.findViewById(R.id.lolmatch_comment_et);
		lolmatch_comment_btn = (RelativeLayout)rootView.findViewById(R.id.lolmatch_comment_btn);
		lolmatch_comment_btn.setOnClickListener(this);
		commentListView = (ListViewForScrollView)rootView.findViewById(R.id.lolmatch_comment_listview);
		
		lolmatch_checkin_btn = (RelativeLayout)rootView.findViewById(R.id.lolmatch_checkin_btn);
		lolmatch_checkin_btn.setOnClickListener(this);
		
		initBtns(rootView);
		
		ads_pager = (AutoScrollViewPager)rootView.findViewById(R.id.lol_match_view_pager);
		
		zoneAdList = new ArrayList<LOLZoneAdItem>();
		
		commentList = new ArrayList<LOLZoneCommentItem>();
		
		sv = (ScrollView)rootView.findViewById(R.id.lol_match_sv);
		
		GetLOLZoneInfo();
	}
	
    /**
     * Press point saved on ACTION_DOWN and compared on ACTION_UP to tell a tap from a swipe.
     */
    float pos_x, pos_y;
    
	/**
	 * Built with no looper argument, so it binds to the thread that creates the fragment, the main
	 * thread, and every case below runs there and may touch views.
	 */
	private Handler handler = new Handler() {
		 public void handleMessage(Message msg) {
             switch (msg.what) {
             case ResponseStatus.GET_ZONE_INFO_SUCCESS://ad list
            	 if(zoneAdList.size() > 0){
                     adapter = new MyPagerAdapter();
                     ads_pager.setAdapter(adapter);
                     // Pages change every 3600 ms, and the slide animation is stretched three
                     // times its normal length.
                     ads_pager.setInterval(3600);
           	        ads_pager.setScrollDurationFactor(3);
                     ads_pager.startAutoScroll();
                     // Returns false so the pager still receives the events and can swipe; the
                     // listener only watches for taps.
                     ads_pager.setOnTouchListener(new View.OnTouchListener(){
        				@Override
        				public boolean onTouch(View v, MotionEvent event) {
        					switch(event.getAction()){
        					case MotionEvent.ACTION_DOWN:
        						pos_x = event.getX();
        						pos_y = event.getY();
        						break;
        					case MotionEvent.ACTION_UP:
        						float dest_x = event.getX();
        						float dest_y = event.getY();
        						// a release close to the press point counts as a tap on the current ad
        						if( Math.abs( pos_x - dest_x) < 10 && Math.abs(pos_y - dest_y) < 10 ){
        							// Action 1 opens the ad's url in the web page, adding the
        							// title only if one is set; 2 and 3 open the two lottery pages
        							// with des_id as match_id; any other action value does
        							// nothing.
        							if(zoneAdList.get(ads_pager.getCurrentItem()).action == 1){
        								Intent it = new Intent(getActivity(), BiBiWebActivity.class);
        								it.putExtra("url",zoneAdList.get(ads_pager.getCurrentItem()).url);
        								if(!MyUtil.isEmpty(zoneAdList.get(ads_pager.getCurrentItem()).title)){
        									it.putExtra("title",zoneAdList.get(ads_pager.getCurrentItem()).title);
        								}
        								startActivity(it);
        							}else if(zoneAdList.get(ads_pager.getCurrentItem()).action == 2){
        								Intent it = new Intent(getActivity(), LOLMatchLotteryActivity.class);
        								it.putExtra("match_id", zoneAdList.get(ads_pager.getCurrentItem()).des_id);
        								startActivity(it);
        							}else if(zoneAdList.get(ads_pager.getCurrentItem()).action == 3){
        								Intent it = new Intent(getActivity(), LOL3rdMatchLotteryActivity.class);
        								it.putExtra("match_id", zoneAdList.get(ads_pager.getCurrentItem()).des_id);
        								startActivity(it);
        							}
        						}
        						break;
        					}
        					
        					return false;
        				}
                       });
            	 }
            	 // A reply without a zone object leaves the title as it was.
            	 if(mLOLZoneItem != null){
            		 zonename_tv.setText(mLOLZoneItem.zoneName);
            	 }
                 // The sign-in button only appears for a logged-in user whose own zone id is
                 // positive and equals this zone, and only while the zone is in SIGNUPING. It is
                 // never hidden again here.
                 if(MyApplication.mUserInfo != null && MyApplication.mUserInfo.get_lolzone_id() > 0 
                		 && mLOLZoneItem != null && MyApplication.mUserInfo.get_lolzone_id() == mLOLZoneItem.lolzone_id
                		 && mLOLZoneItem.status == LOLMatchStatus.SIGNUPING){//报名签到 未签到 显示
                	 lolmatch_checkin_btn.setVisibility(View.VISIBLE);
                 }
                 // The comment fetch is chained here, so the progress that GetLOLZoneInfo opened
                 // stays up until the comment reply arrives, since GetCommentByZoneId opens none
                 // of its own.
                 GetCommentByZoneId();
                 break;
             case ResponseStatus.GET_ZONE_COMMENT_SUCCESS:
            	// A null obj means the reply had no rows, and the previous list is kept.
            	if(msg.obj != null){
            		commentList = (List<LOLZoneCommentItem>) msg.obj;
            	}
            	// commentCount is the number of rows in the reply, while at most three are kept.
            	// Example: 7 rows show 3 and reveal the more button; 2 rows show both and hide it.
            	if(commentCount > 0){
            		noComment_tv.setVisibility(View.GONE);
            		if(commentCount > 3){
            			moreComment_btn.setVisibility(View.VISIBLE);
            		}else{
            			moreComment_btn.setVisibility(View.GONE);
            		}
            		// A new adapter is built on every reply; it reads the commentList field
            		// directly.
            		CommentAdapter commentAdapter = new CommentAdapter();
                    commentListView.setAdapter(commentAdapter);
            	}else{
            		noComment_tv.setVisibility(View.VISIBLE);
            	}
            	sv.smoothScrollTo(0, 0);
            	dismissProgress();
            	break;
             case ResponseStatus.ONCREATE:
            	 // By now onCreateView has returned, so getView() gives the inflated layout.
            	 initView(getView());
            	 break;
             // Shows the server's resDesp text for a rejected comment, or the failure of the post,
             // unless the page was left while the post ran, and ends the progress that Comment()
             // opened.
             case ResponseStatus.ERROR:
 				if(getActivity() != null){
 					showDialog(msg.obj.toString());
 				}
 				dismissProgress();
 				break;
 			case ResponseStatus.COMMENT_SUCCESS://comment
 				// The box is cleared before the refetch; the progress opened by Comment() ends
 				// when that comment reply is handled.
 				lolmatch_comment_et.setText("");
 				GetCommentByZoneId();
 				break;
             }
		 }
	};
	
	/**
	 * Dispatches by view id. Most buttons read mLOLZoneItem, so they are gated on a loaded zone.
	 */
	@Override
	public void onClick(View v) {
		Intent it;
		// The zone's buttons read mLOLZoneItem, which stays null until a zone has loaded.
		if(mLOLZoneItem == null && v.getId() != R.id.lolmatch_comment_btn && v.getId() != R.id.btn_left && v.getId() != R.id.btn_right){
			return;
		}
		switch(v.getId()){
		// Opens the zone's rule in the web page; rule stays null when the reply had no "rule"
		// field.
		case R.id.lol_zone_btn1:
			//rule
			it = new Intent(getActivity(), BiBiWebActivity.class);
			it.putExtra("url", mLOLZoneItem.rule);
			it.putExtra("title", "联赛规则");
			startActivity(it);
			break;
		case R.id.lol_zone_btn2:
			//time table
			if(mLOLZoneItem.status != LOLMatchStatus.MATCHING && mLOLZoneItem.status != LOLMatchStatus.SLEEP ){
				showDialog("联赛尚未进入循环赛，暂无赛程安排，敬请期待！");
				return;
			}
			it = new Intent(getActivity(), LOLZoneMatchActivity.class);
			it.putExtra("lolzone_id", mLOLZoneItem.lolzone_id);
			it.putExtra("number", mLOLZoneItem.number);
			it.putExtra("lolzone_name", mLOLZoneItem.zoneName);
			startActivity(it);
			break;
		// Opens the team page in MATCHING or SLEEP, the check-in page in SIGNUPING, WAITPREMATCH
		// or PREMATCHING, and shows a notice in any other status.
		case R.id.lol_zone_btn3:
			//match
			if(mLOLZoneItem.status == LOLMatchStatus.MATCHING || mLOLZoneItem.status == LOLMatchStatus.SLEEP ){//match 战队
				it = new Intent(getActivity(), LOLMatchProTeamActivity.class);
				it.putExtra("lolzone_id", mLOLZoneItem.lolzone_id);
				it.putExtra("number", mLOLZoneItem.number);
				it.putExtra("lolzone_name", mLOLZoneItem.zoneName);
				it.putExtra("status", mLOLZoneItem.status);
				startActivity(it);
				return;
			}
			
			//match check in
			if(mLOLZoneItem.status == LOLMatchStatus.SIGNUPING 
					||mLOLZoneItem.status == LOLMatchStatus.WAITPREMATCH 
					|| mLOLZoneItem.status == LOLMatchStatus.PREMATCHING ){
				it = new Intent(getActivity(), LOLMatchCheckinActivity.class);
				it.putExtra("lolzone_id", mLOLZoneItem.lolzone_id);
				it.putExtra("number", mLOLZoneItem.number);
				it.putExtra("lolzone_name", mLOLZoneItem.zoneName);
				it.putExtra("status", mLOLZoneItem.status);
				startActivity(it);
				return;
			}
			showDialog("联赛尚未开始报名，敬请期待！");
			break;
		case R.id.lol_zone_btn4:
			//score
			if(mLOLZoneItem.status == LOLMatchStatus.MATCHING || mLOLZoneItem.status == LOLMatchStatus.SLEEP ){
				it = new Intent(getActivity(), LOLGradeActivity.class);
				it.putExtra("lolzone_id", mLOLZoneItem.lolzone_id);
				it.putExtra("number", mLOLZoneItem.number);
				startActivity(it);
			}else{
				//没进循环赛
				if(mLOLZoneItem.number > 1){
					new AlertDialog.Builder(getActivity())
					.setTitle("提示")
					.setMessage("联赛尚未进入循环赛，暂无积分榜，去看看上届比赛的排行榜？")
					.setIcon(R.drawable.ic_launcher)
					.setPositiveButton("去看看", new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							Intent it = new Intent(getActivity(), LOLGradeActivity.class);
							it.putExtra("lolzone_id", mLOLZoneItem.lolzone_id);
							it.putExtra("number", mLOLZoneItem.number - 1);
							startActivity(it);
						}
					}).setNegativeButton("取消", new DialogInterface.OnClickListener() {	
						@Override
						public void onClick(DialogInterface dialog, int which) {
						}
					}).show();
				}else{
					showDialog("联赛尚未进入循环赛，暂无积分榜，敬请期待！");
				}
			}
			break;
		case R.id.lol_zone_btn5:
			//pop
			if(mLOLZoneItem.status == LOLMatchStatus.MATCHING || mLOLZoneItem.status == LOLMatchStatus.SLEEP ){
				it = new Intent(getActivity(), LOLPopActivity.class);
				it.putExtra("lolzone_id", mLOLZoneItem.lolzone_id);
				it.putExtra("number", mLOLZoneItem.number);
				startActivity(it);
			}else{
				//没进循环赛
				if(mLOLZoneItem.number > 1){
					new AlertDialog.Builder(getActivity())
					.setTitle("提示")
					.setMessage("联赛尚未进入循环赛，暂无人气榜，去看看上届比赛的排行榜？")
					.setIcon(R.drawable.ic_launcher)
					.setPositiveButton("去看看", new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							Intent it = new Intent(getActivity(), LOLPopActivity.class);
							it.putExtra("lolzone_id", mLOLZoneItem.lolzone_id);
							it.putExtra("number", mLOLZoneItem.number - 1);
							startActivity(it);
						}
					}).setNegativeButton("取消", new DialogInterface.OnClickListener() {	
						@Override
						public void onClick(DialogInterface dialog, int which) {
						}
					}).show();
				}else{
					showDialog("联赛尚未进入循环赛，暂无人气榜，敬请期待！");
				}
			}
			break;
		case R.id.lol_zone_btn6:
			//video
			showDialog("暂未开放，敬请期待！");
			break;
		case R.id.lol_zone_btn7:
			//最终排名
			it = new Intent(getActivity(), LOLMatchResActivity.class);
			it.putExtra("lolzone_id", mLOLZoneItem.lolzone_id);
			it.putExtra("number", mLOLZoneItem.number);
			it.putExtra("lolzone_name", mLOLZoneItem.zoneName);
			startActivity(it);
			break;
		case R.id.lol_zone_btn8:
		// The eighth button and the more-comments link open the same zone chat page.
		case R.id.lol_zone_more_comment:
			//bibi 
			it = new Intent(getActivity(), BiBiZoneActivity.class);
			it.putExtra("lolzone_id", mLOLZoneItem.lolzone_id);
			it.putExtra("lolzone_name", mLOLZoneItem.zoneName);
			startActivity(it);
			break;
		// Status is checked again because the handler never hides the button once it has been
		// shown.
		case R.id.lolmatch_checkin_btn:
			//报名签到
			if(mLOLZoneItem.status == LOLMatchStatus.SIGNUPING){
				Intent it_checkin = new Intent(getActivity(), LOLMatchCheckinActivity.class);
				it_checkin.putExtra("lolzone_id", mLOLZoneItem.lolzone_id);
				it_checkin.putExtra("number", mLOLZoneItem.number);
				it_checkin.putExtra("lolzone_name", mLOLZoneItem.zoneName);
				it_checkin.putExtra("status", mLOLZoneItem.status);
				startActivity(it_checkin);
			}
			break;
		case R.id.lolmatch_comment_btn://comment
			// A logged-out user goes to login instead. The request is started on the activity, so
			// the result goes to the activity's onActivityResult.
			if(MyApplication.mUserInfo == null){
				Intent mainIntent = new Intent(getActivity(), LoginActivity.class);
				getActivity().startActivityForResult(mainIntent, RequestCode.LOGIN);
				return;
			}
			// Only the trimmed text is checked for blankness; Comment() sends the text untrimmed.
			if(MyUtil.isEmpty(lolmatch_comment_et.getText().toString().trim())){
				new AlertDialog.Builder(getActivity())
				.setTitle("提示")
				.setMessage("请输入BB内容！")
				.setPositiveButton("确定", null).show();
				return;
			}
			Comment();
			break;
		case R.id.btn_left:
			((MainActivity)getActivity()).showMenu();
			break;
		case R.id.btn_right:
			((MainActivity)getActivity()).showMenu2();
			break;
		}
	}
	
	/**
	 * One page per ad. Each page is inflated on demand and removed on destroy, and it is its own
	 * key, which is why isViewFromObject compares by identity.
	 */
	class MyPagerAdapter extends PagerAdapter {
		@Override
		public int getCount() {
			return ( zoneAdList == null? 0 : zoneAdList.size() );
		}

		@Override
		public View instantiateItem(ViewGroup view, int position) {
            View imageLayout = LayoutInflater.from(getActivity()).inflate(R.layout.lol_zone_ad_holder, view, false);
            
            ImageView bg_pic = (ImageView)imageLayout.findViewById(R.id.lol_zone_ad_holder_image);

            // Loads the ad image asynchronously into the new page with the shared options.
            ImageLoader.getInstance().displayImage(zoneAdList.get(position).image, bg_pic, options);
			
			view.addView(imageLayout, 0);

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
     * Shows progress, then on a pool thread requests the zone, its ads, its rule and its reward. A
     * success code posts GET_ZONE_INFO_SUCCESS, even if no zone came back; any other code, an
     * empty reply or bad JSON only dismisses the progress. The Thread object is only used as a
     * Runnable, and the pool calls its run method.
     */
    private void GetLOLZoneInfo(){
		showProgress();
    	Thread td = new Thread(new Runnable(){
    		
			@Override
			public void run() {
				String res;
				HttpApi httpApi = new HttpApi();
	            List<NameValuePair> params = new ArrayList<NameValuePair>();
	            params.add(new BasicNameValuePair("lolzone_id", lolzone_id +""));
	            res = httpApi.get(HttpApi.getlolzoneinfo, params);
	            if(!MyUtil.isEmpty(res)){
	            	try {
						JSONObject resJson = new JSONObject(res);
						String resCode = resJson.optString("resCode");
						if(resCode.equals(HttpMsg.SUCCESS)){
							JSONObject json = resJson.optJSONObject("res");
							// optInt gives 0 for a missing key, so a zone object without "status"
							// gets status 0.
							if(!json.isNull("zone")){
								JSONObject zonejson = json.optJSONObject("zone");
								mLOLZoneItem = new LOLZoneItem();
								
								mLOLZoneItem.lock = zonejson.optInt("lock");
								mLOLZoneItem.lolzone_id = zonejson.optInt("lolzone_id");
								mLOLZoneItem.status = zonejson.optInt("status");
								mLOLZoneItem.number = zonejson.optInt("number");
								mLOLZoneItem.province_id = zonejson.optInt("province_id");
								mLOLZoneItem.zoneName = zonejson.optString("zoneName");
							}
							// Ads are appended, not replaced; the list starts empty because
							// initView creates it.
							if(!json.isNull("zoneads")){
								JSONArray adsjson = json.optJSONArray("zoneads");
								int size = adsjson.length();
								if(size > 0){
									for(int i = 0 ;i < size ;i ++){
										LOLZoneAdItem item = new LOLZoneAdItem();
										JSONObject adjson = adsjson.optJSONObject(i);
										item.url = adjson.optString("url");
										item.image = adjson.optString("image");
										item.des_id = adjson.optInt("des_id");
										item.action = adjson.optInt("action");
										item.title = adjson.optString("title");
										zoneAdList.add(item);
									}
								}
							}
							
							// Without a zone object there is no zone item to hold the rule or reward.
							if(!json.isNull("rule") && mLOLZoneItem != null){
								mLOLZoneItem.rule = json.optString("rule");
							}
							
							if(!json.isNull("reward") && mLOLZoneItem != null){
								mLOLZoneItem.reward = json.optString("reward");
							}
							
							// Posted even without a zone object; the handler checks mLOLZoneItem
							// for null.
							handler.sendEmptyMessage(ResponseStatus.GET_ZONE_INFO_SUCCESS);
						}else{
							dismissProgress();
						}
					} catch (JSONException e) {
						e.printStackTrace();
	            		DebugUtil.debug(e.toString());
	            		dismissProgress();
					}
	            }else{
	            	dismissProgress();
	            }
			}
			
		});
		
		MyApplication.getInstance().getPool().execute(td);
    }
    
    /**
     * Row count of the last non-empty comment reply; an empty reply leaves it unchanged.
     */
    int commentCount = 0;
    /**
     * Asks for up to 10 comments with comment_id -1 and keeps the first three. The result reaches
     * the handler as a message object, which is null when no rows arrived.
     */
    private void GetCommentByZoneId(){
    	Thread td = new Thread(new Runnable(){
    		
			@Override
			public void run() {
				String res;
				HttpApi httpApi = new HttpApi();
	            List<NameValuePair> params = new ArrayList<NameValuePair>();
	            params.add(new BasicNameValuePair("lolzone_id", lolzone_id +""));
	            params.add(new BasicNameValuePair("size", "10"));
	            params.add(new BasicNameValuePair("comment_id", "-1"));
	            res = httpApi.get(HttpApi.getcommentbyzoneid, params);
	            if(!MyUtil.isEmpty(res)){
	            	try {
						JSONObject resJson = new JSONObject(res);
						String resCode = resJson.optString("resCode");
						if(resCode.equals(HttpMsg.SUCCESS)){
							JSONArray json = resJson.optJSONArray("res");
							List<LOLZoneCommentItem> list = null;
							if(json.length() > 0){
								// The list is replaced only when new rows arrive, so an empty reply
								// leaves the previous comments in place. 207 puts the rows in on the
								// main thread, where the adapter reads them.
								list = new ArrayList<LOLZoneCommentItem>();
								commentCount = json.length();
								// Stops at three rows. Example: 10 rows keep items 0 to 2, while
								// commentCount is 10.
								for(int i = 0 ;i < json.length() && i < 3 ;i ++ ){
									JSONObject commentJson = json.optJSONObject(i);
									LOLZoneCommentItem item  = new LOLZoneCommentItem();
									item.comment = commentJson.optString("comment");
									item.time = commentJson.optString("time");
									item.nickName = commentJson.optString("nickName");
									item.userName = commentJson.optString("userName");
									item.zoneName = commentJson.optString("zoneName");
									item.photo = commentJson.optString("photo");
									item.user_id = commentJson.optInt("user_id");
									item.lolzone_id = commentJson.optInt("lolzone_id");
									list.add(item);
								}
							}
							handler.obtainMessage(ResponseStatus.GET_ZONE_COMMENT_SUCCESS, list).sendToTarget();
						}else{
							dismissProgress();
						}
					} catch (JSONException e) {
						e.printStackTrace();
	            		DebugUtil.debug(e.toString());
	            		dismissProgress();
					}
	            }else{
	            	dismissProgress();
	            }
			}
			
		});
		
		MyApplication.getInstance().getPool().execute(td);
    }
    
    /**
     * Shows progress and posts the box text with the stored token on a pool thread. A success
     * posts COMMENT_SUCCESS. An expired token clears the login state and opens login. Any other
     * code posts ERROR with the server's resDesp, and an empty reply or bad JSON posts ERROR with
     * a fixed network-failure message.
     */
    private void Comment(){

		showProgress();
    	Thread td = new Thread(new Runnable(){
    		
			@Override
			public void run() {
				String res;
				HttpApi httpApi = new HttpApi();
	            List<NameValuePair> params = new ArrayList<NameValuePair>();
	            params.add(new BasicNameValuePair("lolzone_id", lolzone_id + ""));
	            params.add(new BasicNameValuePair("token", MyApplication.token + ""));
	            // The text is read when the worker runs, untrimmed.
	            params.add(new BasicNameValuePair("comment", lolmatch_comment_et.getText().toString()));
	            res = httpApi.post(HttpApi.comment, params);
	            if(!MyUtil.isEmpty(res)){
	            	try {
						JSONObject resJson = new JSONObject(res);
						String resCode = resJson.optString("resCode");
						if(resCode.equals(HttpMsg.SUCCESS)){
							handler.sendEmptyMessage(ResponseStatus.COMMENT_SUCCESS);
						}else if(resCode.equals(HttpMsg.TOKENOVERDUE)){
							dismissProgress();
							// With both fields cleared, the next tap on the comment button goes to
							// login.
							MyApplication.token = null;
							MyApplication.mUserInfo = null;
							//re login, unless the page was left while the post ran
							Activity activity = getActivity();
							if(activity != null){
								Intent mainIntent = new Intent(activity, LoginActivity.class);
								activity.startActivityForResult(mainIntent, RequestCode.LOGIN);
							}
						}else{
							Message msg = new Message();
							msg.what = ResponseStatus.ERROR;
							msg.obj = resJson.optString("resDesp");
							handler.sendMessage(msg);
						}
					} catch (JSONException e) {
						e.printStackTrace();
	            		DebugUtil.debug(e.toString());
	            		handler.obtainMessage(ResponseStatus.ERROR, "网络连接失败，请稍后再试").sendToTarget();
					}
	            }else{
	            	handler.obtainMessage(ResponseStatus.ERROR, "网络连接失败，请稍后再试").sendToTarget();
	            }
			}
			
		});
		
		MyApplication.getInstance().getPool().execute(td);
    }
    
    /**
     * Builds rows from commentList, which holds at most three items. getItem returns null, so rows
     * are found only by position.
     */
    class CommentAdapter extends BaseAdapter{

		@Override
		public int getCount() {
			return (commentList == null ? 0 : commentList.size());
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
			CommentViewHolder holder;
			// The item is taken from the current commentList field, so a list swapped by the
			// handler shows on the next layout pass.
			LOLZoneCommentItem item = commentList.get(position);
			View view = convertView;
			// A new row is inflated only when there is no recycled view; its holder is kept in the
			// tag and reused after that.
			if (convertView == null) {
				holder = new CommentViewHolder();
				view = LayoutInflater.from(getActivity()).inflate(
						R.layout.lol_zone_comment_holder, null);
				holder.head = (RoundImageView) view.findViewById(R.id.comment_user_head);
				holder.comment_user_name = (TextView) view.findViewById(R.id.comment_user_name);
				holder.comment_time = (TextView) view.findViewById(R.id.comment_time);
				holder.comment_text = (TextView) view.findViewById(R.id.comment_text);
				view.setTag(holder);
			} else {
				holder = (CommentViewHolder) view.getTag();
			}
			
            // An empty photo sets the default head image, so a recycled row never keeps the
            // previous user's picture.
            if( !MyUtil.isEmpty(item.photo)){
            	ImageLoader.getInstance().displayImage(item.photo, holder.head, options);
			}else{
				holder.head.setImageResource(R.drawable.head_pic_def);
			}
			
			// Shows the nickname when one is set, otherwise the user name.
			if(!MyUtil.isEmpty(item.nickName)){
				holder.comment_user_name.setText(item.nickName);
			}else{
				holder.comment_user_name.setText(item.userName);
			}
			
			holder.comment_text.setText(item.comment);
			
			// The raw time string is turned into display text by MyDateUtils.friendly_time.
			holder.comment_time.setText(MyDateUtils.friendly_time(item.time));
			
			return view;
		}
    	
    }
    
    /**
     * Caches the four child views of a comment row so that getView avoids repeated lookups.
     */
    class CommentViewHolder{
    	public RoundImageView head;
    	
    	public TextView comment_user_name;
    	public TextView comment_time;
    	public TextView comment_text;
    }
    
    /**
     * Each of the eight buttons contains a label lol_zone_match_tv and an icon lol_zone_match_img.
     * Here each gets its text and drawable and sends its clicks to onClick. Icons are not in
     * button order: button 4 uses ma_07 and button 7 uses ma_04.
     */
    private void initBtns(View rootView){
    	View lol_zone_btn1 = rootView.findViewById(R.id.lol_zone_btn1);
    	lol_zone_btn1.setOnClickListener(this);
    	((TextView)lol_zone_btn1.findViewById(R.id.lol_zone_match_tv)).setText("规则");
    	((ImageView)lol_zone_btn1.findViewById(R.id.lol_zone_match_img)).setImageResource(R.drawable.ma_01);
    	
    	View lol_zone_btn2 = rootView.findViewById(R.id.lol_zone_btn2);
    	lol_zone_btn2.setOnClickListener(this);
    	((TextView)lol_zone_btn2.findViewById(R.id.lol_zone_match_tv)).setText("赛程");
    	((ImageView)lol_zone_btn2.findViewById(R.id.lol_zone_match_img)).setImageResource(R.drawable.ma_02);
    	
    	View lol_zone_btn3 = rootView.findViewById(R.id.lol_zone_btn3);
    	lol_zone_btn3.setOnClickListener(this);
    	((TextView)lol_zone_btn3.findViewById(R.id.lol_zone_match_tv)).setText("战队");
    	((ImageView)lol_zone_btn3.findViewById(R.id.lol_zone_match_img)).setImageResource(R.drawable.ma_03);
    	
    	View lol_zone_btn4 = rootView.findViewById(R.id.lol_zone_btn4);
    	lol_zone_btn4.setOnClickListener(this);
    	((TextView)lol_zone_btn4.findViewById(R.id.lol_zone_match_tv)).setText("积分榜");
    	((ImageView)lol_zone_btn4.findViewById(R.id.lol_zone_match_img)).setImageResource(R.drawable.ma_07);
    	
    	View lol_zone_btn5 = rootView.findViewById(R.id.lol_zone_btn5);
    	lol_zone_btn5.setOnClickListener(this);
    	((TextView)lol_zone_btn5.findViewById(R.id.lol_zone_match_tv)).setText("人气榜");
    	((ImageView)lol_zone_btn5.findViewById(R.id.lol_zone_match_img)).setImageResource(R.drawable.ma_05);
    	
    	View lol_zone_btn6 = rootView.findViewById(R.id.lol_zone_btn6);
    	lol_zone_btn6.setOnClickListener(this);
    	((TextView)lol_zone_btn6.findViewById(R.id.lol_zone_match_tv)).setText("精彩视频");
    	((ImageView)lol_zone_btn6.findViewById(R.id.lol_zone_match_img)).setImageResource(R.drawable.ma_06);
    	
    	View lol_zone_btn7 = rootView.findViewById(R.id.lol_zone_btn7);
    	lol_zone_btn7.setOnClickListener(this);
    	((TextView)lol_zone_btn7.findViewById(R.id.lol_zone_match_tv)).setText("比赛结果");
    	((ImageView)lol_zone_btn7.findViewById(R.id.lol_zone_match_img)).setImageResource(R.drawable.ma_04);
    	
    	View lol_zone_btn8 = rootView.findViewById(R.id.lol_zone_btn8);
    	lol_zone_btn8.setOnClickListener(this);
    	((TextView)lol_zone_btn8.findViewById(R.id.lol_zone_match_tv)).setText("赛区互动");
    	((ImageView)lol_zone_btn8.findViewById(R.id.lol_zone_match_img)).setImageResource(R.drawable.ma_08);
    }
}
