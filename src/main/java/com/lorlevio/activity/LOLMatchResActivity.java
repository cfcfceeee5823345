/*
 * Lists match results for one zone, with zone id, number and title taken from the launching
 * intent. A pool thread fetches the results and parses each match, with its two nested teams,
 * straight into dataList. It then sends an empty message 1 that makes the main thread attach a new
 * adapter. Each row shows the formatted date and time, both teams' images and names, and a winner
 * marker chosen from resultCode. The back button is the only click this screen handles.
 */
package com.lorlevio.activity;

import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.lorlevio.MyApplication;
import com.lorlevio.R;
import com.lorlevio.data.LOLMatchItem;
import com.lorlevio.data.LOLTeamItem;
import com.lorlevio.net.HttpApi;
import com.lorlevio.net.HttpMsg;
import com.lorlevio.util.DebugUtil;
import com.lorlevio.util.MyUtil;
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

public class LOLMatchResActivity extends BaseActivity implements View.OnClickListener {
	private ListView listView;
	/**
	 * Written by the worker thread in GetMatchResByZoneId and read by MatchResAdapter on the UI
	 * thread.
	 */
	private List<LOLMatchItem> dataList;	
	MatchResAdapter adapter;
	private int lolzone_id;
	private int number;
	private String lolzone_name;
	DisplayImageOptions options; 
	/**
	 * Bound to the main looper because the activity is created there, so case 1 can safely set the
	 * adapter.
	 */
	private Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 1:
				// Message 1 has no payload; the worker has already filled dataList. A new adapter
				// is attached each time the list is non-empty.
				if(dataList.size() > 0){
					adapter = new MatchResAdapter();
					listView.setAdapter(adapter);
				}
				break;				
			}
		}
	};
	
	@Override
	public void setRootView() {
		setContentView(R.layout.activity_lolzonematch);
		options = new DisplayImageOptions.Builder()
		.cacheInMemory(true)
		.cacheOnDisk(true)
		.bitmapConfig(Bitmap.Config.RGB_565)
		.build();
		Intent intent = getIntent();
		lolzone_id = intent.getIntExtra("lolzone_id", -1);
		// Defaults mirror the team screen: -1 for a missing zone id and 1 for a missing number.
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

	void initView() {
		TextView tvTitle = (TextView) findViewById(R.id.tv_title);
		tvTitle.setText(lolzone_name);
		TextView btn_left = (TextView) findViewById(R.id.btn_left);
		btn_left.setBackgroundResource(R.drawable.back_btn);
		btn_left.setVisibility(View.VISIBLE);
		btn_left.setOnClickListener(this);
		listView = (ListView) findViewById(R.id.lolzonematch_listview);
		// Must exist before the fetch starts, because the worker clears and appends to it.
		dataList = new ArrayList<LOLMatchItem>();
		GetMatchResByZoneId();
	}
	
    private void GetMatchResByZoneId() {
		this.showProgress();
		Thread td = new Thread(new Runnable() {
			public void run() {
				HttpApi instance = new HttpApi();
				List<NameValuePair> params = new ArrayList<NameValuePair>();
				params.add(new BasicNameValuePair("lolzone_id", ""+lolzone_id));
				params.add(new BasicNameValuePair("number", ""+number));
				String res = instance.get(HttpApi.getmatchresbyzoneid, params);		
				try {
					if (!StringUtils.isEmpty(res)) {
						JSONObject json = new JSONObject(res);
						if (json.optString("resCode").equals(HttpMsg.SUCCESS)) {
							JSONArray resJson = json.optJSONArray("res");
							// The old rows are cleared only once a non-empty array has arrived; an
							// empty or failed response leaves the previous results.
							if(resJson.length() > 0){
								dataList.clear();
								for(int i = 0 ; i < resJson.length();i++){
									JSONObject jsonobj = resJson.optJSONObject(i);
									LOLMatchItem item = new LOLMatchItem();
									// Every item parsed here is tagged with type 1.
									item.type = 1;
									item.matchID = jsonobj.optInt("match_id");
									item.lolzone_id = jsonobj.optInt("lolzone_id");
									item.lolzone_name = jsonobj.optString("lolzone_name");
									item.room = jsonobj.optString("room");
									item.matchTime = jsonobj.optString("matchTime");								
									item.score_a = jsonobj.optInt("score_a");
									item.resultCode = jsonobj.optInt("resultCode");
									item.score_b = jsonobj.optInt("score_b");
									
									// Each match nests team_a and team_b objects. Only headimg,
									// teamID (spelled differently from "team_id" on the team
									// screen) and teamName are read, so other LOLTeamItem fields
									// keep their defaults.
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
									dataList.add(item);
								}
								// Sent only after the loop has appended every item, so the adapter
								// sees the complete list.
								handler.sendEmptyMessage(1);
							}
						} 								
					}
				} catch (JSONException e) {
					e.printStackTrace();
					DebugUtil.debug(e.toString());
				}
				dismissProgress();	
			}
		});
		MyApplication.getInstance().getPool().execute(td);
	}
    
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.btn_left:
			this.finish();
			break;			
		}
	}

	/**
	 * Reads dataList directly by position; getItem returns null, so rows come from the list
	 * itself.
	 */
	class MatchResAdapter extends BaseAdapter {
		@Override
		public int getCount() {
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
			ViewHolder holder = null;
			final LOLMatchItem item = dataList.get(position);
			if (convertView == null) {
				holder = new ViewHolder();
				convertView = LayoutInflater.from(mContext).inflate(
						R.layout.lol_matchres_holder, null);
				holder.match_img_a = (RoundImageView) convertView
						.findViewById(R.id.lol_match_img_a);
				holder.match_img_b = (RoundImageView) convertView
						.findViewById(R.id.lol_match_img_b);
				holder.match_date_tv = (TextView) convertView
						.findViewById(R.id.lol_match_date);
				holder.match_time_tv = (TextView) convertView
						.findViewById(R.id.lol_match_time);
				holder.match_team_a_tv = (TextView) convertView
						.findViewById(R.id.lol_match_team_a);
				holder.match_team_b_tv = (TextView) convertView
						.findViewById(R.id.lol_match_team_b);
				holder.lol_match_winimg_a = (ImageView) convertView
						.findViewById(R.id.lol_match_winimg_a);
				holder.lol_match_winimg_b = (ImageView) convertView
						.findViewById(R.id.lol_match_winimg_b);
				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}
			// matchTime must hold a date part and a time part separated by a space, with the date
			// as year-month-day joined by "-". The year stays as text, while month and day go
			// through Integer.valueOf to drop leading zeros, e.g. "07" becomes 7. Any other shape
			// throws while the row is drawn.
			String[] date = item.matchTime.split(" ")[0].split("-");				
			String matchDate = date[0] + "年" + Integer.valueOf(date[1]) + "月" + Integer.valueOf(date[2]) + "日";
			// The first five characters of the time part are kept, e.g. "08:05:00" becomes
			// "08:05".
			String matchTime = item.matchTime.split(" ")[1].substring(0, 5);	
			holder.match_date_tv.setText(matchDate);
			holder.match_time_tv.setText(matchTime);
			// No load is requested when a team's headimg is empty.
			if (!MyUtil.isEmpty(item.team_a.headimg)) {
				ImageLoader.getInstance().displayImage(item.team_a.headimg, holder.match_img_a, options);
			}
			if (!MyUtil.isEmpty(item.team_b.headimg)) {
				ImageLoader.getInstance().displayImage(item.team_b.headimg, holder.match_img_b, options);
			}
			holder.match_team_a_tv.setText(item.team_a.teamName);
			holder.match_team_b_tv.setText(item.team_b.teamName);	
			// resultCode 1: team A won, 3: team B won, otherwise no winner shown
			if (item.resultCode == 1) {
				// Both markers are set in every branch so a recycled row never keeps the previous
				// match's winner.
				holder.lol_match_winimg_a.setVisibility(View.VISIBLE);
				holder.lol_match_winimg_b.setVisibility(View.GONE);
			} else if (item.resultCode == 3) {
				holder.lol_match_winimg_a.setVisibility(View.GONE);
				holder.lol_match_winimg_b.setVisibility(View.VISIBLE);
			} else {
				holder.lol_match_winimg_a.setVisibility(View.GONE);
				holder.lol_match_winimg_b.setVisibility(View.GONE);
			}
			return convertView;
		}
	}

	/**
	 * Holds the row's looked-up child views in the row's tag, filled once per inflated row and
	 * reused when the row is recycled.
	 */
	class ViewHolder {
		public RoundImageView match_img_a;
		public RoundImageView match_img_b;
		public TextView match_date_tv;
		public TextView match_time_tv;
		public TextView match_team_a_tv;
		public TextView match_team_b_tv;
		public ImageView lol_match_winimg_a;
		public ImageView lol_match_winimg_b;
	}
}
