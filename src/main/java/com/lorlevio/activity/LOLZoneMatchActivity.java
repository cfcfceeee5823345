/*
 * Shows the match schedule for one zone, whose id, name and "number" value arrive as intent
 * extras. setRootView reads the extras, builds the image options and calls initView, which wires
 * the title and back button and starts the first fetch. GetMatchListByZoneId runs the HTTP request
 * on the application's pool, parses the JSON into LOLMatchItem rows with two LOLTeamItem teams,
 * and posts them as message 1. The handler then refills the shared dataList on the main thread and
 * attaches a fresh MatchAdapter and row-click listener. A successful return from the lottery
 * screen repeats the fetch.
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
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.lorlevio.MyApplication;
import com.lorlevio.R;
import com.lorlevio.data.LOLMatchItem;
import com.lorlevio.data.LOLTeamItem;
import com.lorlevio.net.HttpApi;
import com.lorlevio.net.HttpMsg;
import com.lorlevio.util.DebugUtil;
import com.lorlevio.util.MyUtil;
import com.lorlevio.util.RequestCode;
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

public class LOLZoneMatchActivity extends BaseActivity implements android.view.View.OnClickListener{

	/**
	 * Caches a row's child views so findViewById runs only when a row is first inflated; the
	 * holder travels with the row as its view tag.
	 */
	class ViewHolder{
		public RoundImageView match_img_a;
		public RoundImageView match_img_b;
		public TextView match_time_tv;
		public TextView match_date_tv;
		public TextView match_score_a_tv;
		public TextView match_score_b_tv;
		public TextView match_team_a_tv;
		public TextView match_team_b_tv;
		public RelativeLayout match_checkin_btn;
		public TextView match_zone;
		public TextView match_room;
	}
	
	/**
	 * Replaced by a new instance each time message 1 arrives.
	 */
	MatchAdapter adapter;
	private ListView listView;
	/**
	 * Falls back to -1 when the extra is missing and is sent unchanged as the request parameter.
	 */
	private int lolzone_id;
	private String lolzone_name;
	private List<LOLMatchItem> dataList;
	/**
	 * Falls back to 1 when the extra is missing and is sent as the "number" request parameter.
	 */
	private int number;
	/**
	 * Caches images in memory and on disk; RGB_565 stores two bytes per pixel instead of four,
	 * with no alpha.
	 */
	DisplayImageOptions options;     //配置图片加载及显示选项
	
	@Override
	public void setRootView() {
		setContentView(R.layout.activity_lolzonematch);
		// 配置图片加载及显示选项，还有一些其他配置选项，具体配置可以查看Options
				options = new DisplayImageOptions.Builder().cacheInMemory(true)
						.cacheOnDisk(true)
						.bitmapConfig(Bitmap.Config.RGB_565)
						.build();
		// The extras must be read before initView, because the title and the request both use
		// them.
		Intent intent = getIntent();
		lolzone_id = intent.getIntExtra("lolzone_id", -1);
		number = intent.getIntExtra("number", 1);
		lolzone_name = intent.getStringExtra("lolzone_name");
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
	/**
	 * @Description: 初始化界面
	 */
	void initView(){
		
		//标题
		TextView mTitle = (TextView) findViewById(R.id.tv_title);
		mTitle.setText(lolzone_name);
		
		//返回按钮
		TextView leftButton = (TextView) findViewById(R.id.btn_left);
		leftButton.setBackgroundResource(R.drawable.back_btn);
		leftButton.setVisibility(View.VISIBLE);
		leftButton.setOnClickListener(this);
		
		//list view
		listView = (ListView) findViewById(R.id.lolzonematch_listview);
		
		// Created once here. The handler clears and refills this same list, so the adapter and
		// click listener always read the current rows.
		dataList = new ArrayList<LOLMatchItem>();
		GetMatchListByZoneId();
		
    }
	
	/**
	 * @Description: 获取赛区当前所有赛程
	 */
	private void GetMatchListByZoneId(){
		// Shown on the calling thread. It is dismissed on the worker once the request and parsing
		// end, whether the parse succeeded or threw a JSONException.
		showProgress();
		Thread td = new Thread(new Runnable() {
			@Override
			public void run() {
				HttpApi httpApi = new HttpApi();
				List<NameValuePair> params = new ArrayList<NameValuePair>();
				// Both ints are sent as decimal strings, for example -1 becomes "-1".
				params.add(new BasicNameValuePair("lolzone_id", lolzone_id+""));
				params.add(new BasicNameValuePair("number", number+""));
				
				String res = httpApi.get(HttpApi.getmatchlistbyzoneid, params);
				if(StringUtils.isEmpty(res)){
					
				}else{
					try{
						JSONObject json = new JSONObject(res);
						String resCode = json.optString("resCode");
						// optString gives "" when the key is absent, so a missing resCode simply
						// fails this test.
						if(resCode.equals(HttpMsg.SUCCESS)){
							JSONArray resJson = json.optJSONArray("res");
							if(resJson.length()>0){
								// The old rows are replaced (message 1) only once a non-empty
								// array has arrived. An empty response, another resCode or an
								// empty result leaves the current list as it was.
								List<LOLMatchItem> list = new ArrayList<LOLMatchItem>();
								for(int index=0;index<resJson.length();index++){
									JSONObject jsonobj = resJson.optJSONObject(index);
									LOLMatchItem item = new LOLMatchItem();
									// Every parsed row gets type 1, and missing numeric fields
									// read as 0 through optInt.
									item.type = 1;
									item.matchID = jsonobj.optInt("match_id");
									item.lolzone_id = jsonobj.optInt("lolzone_id");
									item.lolzone_name = jsonobj.optString("lolzone_name");
									item.room = jsonobj.optString("room");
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
								// The list is handed to the handler instead of being touched here,
								// because dataList and the ListView belong to the main thread.
								handler.obtainMessage(1, list).sendToTarget();
							}
						}
					} catch (JSONException e) {
						e.printStackTrace();
						DebugUtil.debug(e.toString());
					}
				}
				dismissProgress();
			}
		});
		// The Thread object is used only as a Runnable for the pool and is never started itself.
		MyApplication.getInstance().getPool().execute(td);
	}

	@Override
	public void onClick(View v) {
		// Only the back button is registered with this listener, and it closes the screen.
		switch (v.getId()) {
		case R.id.btn_left:
			finish();
			break;
		default:
			break;
		}
	}

	/**
	 * Built as a field of the activity, so it handles messages on the main thread's looper.
	 */
	private Handler handler = new Handler(){
		@Override
		public void handleMessage(Message msg) {
			switch(msg.what){
			case 1:
				// The new rows replace the list here, on the main thread, where the adapter reads it.
				dataList.clear();
				dataList.addAll((List<LOLMatchItem>) msg.obj);
				// The worker sends only non-empty lists, so this branch runs on every message 1.
				if(dataList.size()>0){
					adapter = new MatchAdapter();
					listView.setAdapter(adapter);
					listView.setOnItemClickListener(new AdapterView.OnItemClickListener(){

						@Override
						public void onItemClick(AdapterView<?> parent,
								View view, int position, long id) {
							// Each tap checks the login state again. Coming back from login starts
							// no refetch, because onActivityResult handles only LOTTERYMATCH.
							if(MyApplication.mUserInfo == null){
								Intent mainIntent = new Intent(mContext,LoginActivity.class);
								startActivityForResult(mainIntent, RequestCode.LOGIN);
							}else{
								Intent it = new Intent(mContext,LOLMatchLotteryActivity.class);
								// The position indexes dataList directly, matching getCount.
								it.putExtra("match_id", dataList.get(position).matchID);
								startActivityForResult(it, RequestCode.LOTTERYMATCH);
							}
						}
					});
				}
				break;
			default:
				break;
			}
		}
	};
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent result) {
		// The old rows stay on screen until the new fetch delivers a non-empty list.
		if(requestCode == RequestCode.LOTTERYMATCH && resultCode == RESULT_OK){
			GetMatchListByZoneId();
		}
	}
	
	class MatchAdapter extends BaseAdapter{
		@Override
		public int getCount() {
			// The null check covers calls made before dataList is created.
			return null == dataList ? 0 : dataList.size();
		}
		@Override
		public Object getItem(int position) {
			// Rows are read straight from dataList by position, not through getItem.
			return null;
		}
		@Override
		public long getItemId(int position) {
			return position;
		}
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder holder;
			final LOLMatchItem item = dataList.get(position);
			if(convertView==null){
				holder = new ViewHolder();
				convertView = LayoutInflater.from(mContext).inflate(R.layout.lol_match_holder, null);
				holder.match_img_a = (RoundImageView) convertView.findViewById(R.id.lol_match_img_a);
				holder.match_img_b = (RoundImageView) convertView.findViewById(R.id.lol_match_img_b);
				holder.match_date_tv = (TextView) convertView.findViewById(R.id.lol_match_date);
				holder.match_time_tv = (TextView) convertView.findViewById(R.id.lol_match_time);
				holder.match_score_a_tv = (TextView) convertView.findViewById(R.id.lol_match_score_a);
				holder.match_score_b_tv = (TextView) convertView.findViewById(R.id.lol_match_score_b);
				holder.match_team_a_tv = (TextView) convertView.findViewById(R.id.lol_match_team_a);
				holder.match_team_b_tv = (TextView) convertView.findViewById(R.id.lol_match_team_b);
				holder.match_checkin_btn = (RelativeLayout) convertView.findViewById(R.id.lol_match_checkin_btn);
				holder.match_zone = (TextView) convertView.findViewById(R.id.lol_match_zone);
				holder.match_room = (TextView) convertView.findViewById(R.id.lol_match_room);
				convertView.setTag(holder);
			}else{
				holder = (ViewHolder) convertView.getTag();
			}
			// matchTime is split at the space into a date and a time part, and the date part is
			// split on "-" into year, month and day. Integer.valueOf drops leading zeros, so a
			// month of "06" is shown as 6月.
			String[] date = item.matchTime.split(" ")[0].split("-");
			String showDate = date[0]+"年"+Integer.valueOf(date[1])+"月"+Integer.valueOf(date[2])+"日";
			// Keeps hours and minutes: "19:30:00" becomes "19:30".
			String showTime = item.matchTime.split(" ")[1].substring(0, 5);
			holder.match_date_tv.setText(showDate);
			holder.match_time_tv.setText(showTime);
			// When the URL is empty, no load starts and the view keeps the image it already has.
			if(!MyUtil.isEmpty(item.team_a.headimg)){
				ImageLoader.getInstance().displayImage(item.team_a.headimg, holder.match_img_a, options);
			}
			if(!MyUtil.isEmpty(item.team_b.headimg)){
				ImageLoader.getInstance().displayImage(item.team_b.headimg, holder.match_img_b, options);
			}
			holder.match_score_a_tv.setText(MyUtil.getFormatScore(item.score_a));
			holder.match_score_b_tv.setText(MyUtil.getFormatScore(item.score_b));
			holder.match_team_a_tv.setText(item.team_a.teamName);
			holder.match_team_b_tv.setText(item.team_b.teamName);
			// The zone label is hidden on every row of this screen.
			holder.match_zone.setVisibility(View.GONE);
			// Both branches set the visibility, because a reused row may still carry the
			// visibility left by an earlier item.
			if(!MyUtil.isEmpty(item.room)){
				holder.match_room.setVisibility(View.VISIBLE);
				holder.match_room.setText(item.room);
			}else{
				holder.match_room.setVisibility(View.GONE);
			}
			return convertView;
		}
		
	}

}
