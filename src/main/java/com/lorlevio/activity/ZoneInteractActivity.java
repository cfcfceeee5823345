/*
 * Lists the matches of one zone, which comes from the lolzone_id and lolzone_name extras, and
 * opens a match's lottery screen on tap. setRootView reads the extras, prepares the views and
 * starts a load. A pooled thread fetches and parses the match list and posts it to the handler,
 * which installs a fresh adapter and item click listener on the main thread. Tapping a match with
 * no logged-in user opens login instead. A RESULT_OK return from the lottery screen starts another
 * load, so the list reflects changes made there.
 */
package com.lorlevio.activity;

import android.content.Context;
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
import com.lorlevio.data.LOLRecomMatchItem;
import com.lorlevio.data.LOLTeamItem;
import com.lorlevio.net.HttpApi;
import com.lorlevio.net.HttpMsg;
import com.lorlevio.util.DebugUtil;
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

public class ZoneInteractActivity extends BaseActivity implements View.OnClickListener{
	
	/**
	 * Starts empty in initView and afterwards holds the last non-empty list received; the click
	 * listener indexes it by row position.
	 */
	private List<LOLRecomMatchItem> matchList;
	
	/**
	 * -1 when the extra is missing; it is still sent to the server as given.
	 */
	private int lolzone_id;
	private String lolzone_name;
	
	ListView matchListView;
	
	/**
	 * Built once in setRootView and shared by every row's image load.
	 */
	DisplayImageOptions options;

	/**
	 * Message 223 comes from the loader thread with the new list of matches, or none.
	 */
	private Handler handler = new Handler() {
		public void handleMessage(Message msg) {
			switch (msg.what) {
				case ResponseStatus.INTERACT_GET_MATCHLIST_SUCCESS:
					// A new list replaces the old one here, on the main thread, where the adapter
					// and the click handler read it.
					if (msg.obj != null)
						matchList = (List<LOLRecomMatchItem>) msg.obj;
					// When no list came with the message, matchList keeps its previous contents,
					// so a reply with no matches leaves the earlier rows on screen.
					if (matchList.size()>0){
						matchListView.setAdapter(new MatchAdapter(mContext, matchList));
						// A new adapter and listener come with each list; the listener reads the
						// matchList field at click time, which is the list this adapter shows
						// until the next load replaces both.
						matchListView.setOnItemClickListener(new AdapterView.OnItemClickListener() { 
							public void onItemClick(AdapterView<?> parent, View view, int position, long id) { 
								// Login is checked at tap time, so a user who signs in after the
								// list loaded can open a match without a reload.
								if (MyApplication.mUserInfo == null){
									Intent mainIntent = new Intent(mContext,LoginActivity.class);
									startActivityForResult(mainIntent, RequestCode.LOGIN);
								}
								else {
									Intent it = new Intent(mContext, LOLMatchLotteryActivity.class);
									// position indexes matchList directly because the adapter
									// draws rows in the same order.
									it.putExtra("match_id", matchList.get(position).matchID);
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
	public void setRootView() {
		setContentView(R.layout.activity_zoneinteract);
		
		// Rows cache team images in memory and on disk and decode them as RGB_565, using less
		// memory per pixel than ARGB_8888.
		options = new DisplayImageOptions.Builder().cacheInMemory(true).cacheOnDisk(true)
			.bitmapConfig(Bitmap.Config.RGB_565).build();
		
		Intent intent = this.getIntent();
		lolzone_id = intent.getIntExtra("lolzone_id", -1);
		lolzone_name = intent.getStringExtra("lolzone_name");
		
		initView();
		// Runs after initView because the handler needs matchListView and a non-null matchList
		// when the reply arrives.
		GetMatchListByZoneId();
	}

	@Override
	public void onResume(){
		super.onResume();
	}


	@Override
	public void onPause(){
		super.onPause();
	}
	
	void initView(){
		((TextView) findViewById(R.id.tv_title)).setText(lolzone_name);
		TextView leftTextView = (TextView) findViewById(R.id.btn_left);
		leftTextView.setBackgroundResource(R.drawable.back_btn);
		leftTextView.setVisibility(View.VISIBLE);
		leftTextView.setOnClickListener(this);
		
		matchListView = (ListView)findViewById(R.id.zoneinteract_match_listview);
		matchList = new ArrayList<LOLRecomMatchItem>();
	}
	
	/**
	 * Sends a GET with only lolzone_id; only a reply whose resCode is SUCCESS reaches the handler,
	 * while other codes, empty replies and JSON errors leave the list as it was.
	 */
	private void GetMatchListByZoneId(){
		Thread td = new Thread(new Runnable() {
			@Override
			public void run() {
				HttpApi httpApi = new HttpApi();
				List<NameValuePair> params = new ArrayList<NameValuePair>();
				params.add(new BasicNameValuePair("lolzone_id", ""+lolzone_id));
				String res = httpApi.get(HttpApi.getmatchlistbyzoneid, params);
				if (!StringUtils.isEmpty(res)) {
					try {
						JSONObject resJson = new JSONObject(res);
						if (resJson.optString("resCode").equals(HttpMsg.SUCCESS)) {
							JSONArray json = resJson.optJSONArray("res");
							List<LOLRecomMatchItem> list = null;
							if (json.length()>0){
								list = new ArrayList<LOLRecomMatchItem>();
								for (int i = 0; i < json.length(); i++){
									JSONObject jsonobj = json.optJSONObject(i);
									LOLRecomMatchItem item = new LOLRecomMatchItem();
									// Every row is marked type 1; any field missing from the JSON
									// becomes 0 or an empty string through the opt getters.
									item.type = 1;
									item.matchID = jsonobj.optInt("match_id");
									item.lolzone_id = jsonobj.optInt("lolzone_id");
									item.lolzone_name = jsonobj.optString("lolzone_name");
									item.room = jsonobj.optString("room");
									item.matchTime = jsonobj.optString("matchTime");
									item.score_a = jsonobj.optInt("score_a");
									item.score_b = jsonobj.optInt("score_b");
									
									// Both teams are parsed the same way: image URL from headimg,
									// id from teamID and name from teamName.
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
							}
							// This is sent even for an empty array (without a list), so the UI
							// thread decides whether anything changes.
							handler.obtainMessage(ResponseStatus.INTERACT_GET_MATCHLIST_SUCCESS, list).sendToTarget();
						}
					} catch (JSONException e) {
						// A parse error discards the whole batch, including rows already built,
						// since nothing is posted.
						e.printStackTrace();
						DebugUtil.debug(e.toString());
					}
				}
				// Reached after success, an empty reply or a caught parse error alike.
				dismissProgress();
			}
		});

		// 交给线程池管理线程
		MyApplication.getInstance().getPool().execute(td);
	}
	
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
			case R.id.btn_left:
				finish();
				break;
			default:
				break;
		}
	}
	
	/**
	 * Shows the list it was given; getCount treats a null list as zero rows.
	 */
	class MatchAdapter extends BaseAdapter{
		private Context mContext;
		private List<LOLRecomMatchItem> list = null;
		
		public MatchAdapter(Context mContext, List<LOLRecomMatchItem> list) {
			this.mContext = mContext;
			this.list = list;
		}
	
		public int getCount() {
			return list == null ? 0 : list.size();
		}
	
		/**
		 * No item object is exposed; the click listener reads matchList by position instead.
		 */
		public Object getItem(int position) {
			return null;
		}
	
		public long getItemId(int position) {
			return position;
		}
		
		/**
		 * Rows are recycled: the holder stored as the view's tag saves repeating findViewById when
		 * convertView is reused.
		 */
		public View getView(int position, View convertView, ViewGroup parent){
			MatchViewHolder holder = null;
			LOLRecomMatchItem item = list.get(position);
			if(convertView==null){
				holder = new MatchViewHolder();
				convertView = LayoutInflater.from(mContext).inflate(R.layout.lol_match_holder, null);
				
				holder.match_img_a = (RoundImageView)convertView.findViewById(R.id.lol_match_img_a);
				holder.match_img_b = (RoundImageView)convertView.findViewById(R.id.lol_match_img_b);
				holder.match_date_tv = (TextView)convertView.findViewById(R.id.lol_match_date);
				holder.match_time_tv = (TextView)convertView.findViewById(R.id.lol_match_time);
				holder.match_score_a_tv = (TextView)convertView.findViewById(R.id.lol_match_score_a);
				holder.match_score_b_tv = (TextView)convertView.findViewById(R.id.lol_match_score_b);
				holder.match_team_a_tv = (TextView)convertView.findViewById(R.id.lol_match_team_a);
				holder.match_team_b_tv = (TextView)convertView.findViewById(R.id.lol_match_team_b);
				holder.match_checkin_btn = (RelativeLayout)convertView.findViewById(R.id.lol_match_checkin_btn);
				holder.match_zone = (TextView)convertView.findViewById(R.id.lol_match_zone);
				holder.match_room = (TextView)convertView.findViewById(R.id.lol_match_room);
				
				convertView.setTag(holder);
			} else {
				holder=(MatchViewHolder)convertView.getTag();
			}
			
			// The part of matchTime before the first space is split on '-' into year, month and
			// day; Integer.valueOf drops leading zeros, so a month of '03' shows as 3.
			String[] date = item.matchTime.split(" ")[0].split("-");
			String matchDate = date[0] + "年" + Integer.valueOf(date[1]) + "月" + Integer.valueOf(date[2]) + "日";
			// The time shown is the first five characters after the space, the hours and minutes
			// of an 'HH:mm:ss' value.
			String matchTime = item.matchTime.split(" ")[1].substring(0, 5);
			holder.match_date_tv.setText(matchDate);
			holder.match_time_tv.setText(matchTime);
			
			// Images are requested only for non-empty URLs, using the shared cache options.
			if (!MyUtil.isEmpty(item.team_a.headimg)){
				ImageLoader.getInstance().displayImage(item.team_a.headimg, holder.match_img_a, options);
			}
			if(!MyUtil.isEmpty(item.team_b.headimg)){
				ImageLoader.getInstance().displayImage(item.team_b.headimg, holder.match_img_b, options);
			}
			// Scores pass through MyUtil.getFormatScore before display.
			holder.match_score_a_tv.setText(MyUtil.getFormatScore(item.score_a));
			holder.match_score_b_tv.setText(MyUtil.getFormatScore(item.score_b));
			holder.match_team_a_tv.setText(item.team_a.teamName);
			holder.match_team_b_tv.setText(item.team_b.teamName);
			
			// The zone line is hidden on every row; the room line's visibility is set on both
			// branches because a reused row may carry either state.
			holder.match_zone.setVisibility(View.GONE);
			if (!MyUtil.isEmpty(item.room)){
				holder.match_room.setVisibility(View.VISIBLE);
				holder.match_room.setText(item.room);
			}
			else {
				holder.match_room.setVisibility(View.GONE);
			}
			
			return convertView;
		}
		
	}
	
	/**
	 * Caches one inflated row's views so getView can fill them without new lookups.
	 */
	class MatchViewHolder {
		public RoundImageView match_img_a;
		public RoundImageView match_img_b;
		public TextView match_date_tv;
		public TextView match_time_tv;
		public TextView match_team_a_tv;
		public TextView match_team_b_tv;
		public TextView match_score_a_tv;
		public TextView match_score_b_tv;
		public RelativeLayout match_checkin_btn;
		public TextView match_zone;
		public TextView match_room;
	}
	
	/**
	 * Only a RESULT_OK from the lottery screen triggers a reload; results from the login screen
	 * change nothing here.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent result){
		if (requestCode == RequestCode.LOTTERYMATCH && resultCode == RESULT_OK){
			GetMatchListByZoneId();
		}
	}
}
