/*
 * Shows the professional teams of one zone and lets the user vote for one. The zone id, number,
 * status and title come from the launching intent. A pool thread fetches and parses the teams, and
 * message 1 hands the list to the main thread. Each row's button shows only while status equals
 * LOLMatchStatus.MATCHING. A successful vote sends LOL_TOUPIAO_SUCCESS, which fetches the whole
 * list again so the counts refresh; a rejected vote shows the server's description in a dialog.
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
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.lorlevio.MyApplication;
import com.lorlevio.R;
import com.lorlevio.data.LOLTeamItem;
import com.lorlevio.net.HttpApi;
import com.lorlevio.net.HttpMsg;
import com.lorlevio.util.DebugUtil;
import com.lorlevio.util.LOLMatchStatus;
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

public class LOLMatchProTeamActivity extends BaseActivity implements View.OnClickListener {
	private ListView mListView;
	private List<LOLTeamItem> mDataList;	
	ProTeamAdapter adapter;
	/**
	 * Read from the intent in setRootView; when the extra is absent it is -1, and -1 is sent as-is
	 * to the server.
	 */
	private int lolzone_id;
	/**
	 * Defaults to 1 when the launching intent omits it, and is passed unchanged as the "number"
	 * query parameter.
	 */
	private int number;
	private String lolzone_name;
	/**
	 * Compared only in getView against LOLMatchStatus.MATCHING; the -1 default hides the row
	 * buttons unless MATCHING itself is -1.
	 */
	private int status;
	DisplayImageOptions options; 
	/**
	 * The no-argument Handler binds to the looper of the thread creating the activity, so messages
	 * sent from pool threads are handled on the UI thread, where touching views is allowed.
	 */
	private Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case ResponseStatus.LOL_TOUPIAO_SUCCESS:
				// A vote success triggers a full reload, showing the progress indicator again,
				// rather than bumping one count locally.
				GetProTeamsByZoneId();
				break;	
			case 1:
				// The loaded rows replace the list here, on the main thread. An empty list leaves the
				// previous adapter in place. Otherwise a new adapter is set on each load instead of
				// notifying the old one.
				mDataList.clear();
				mDataList.addAll((List<LOLTeamItem>) msg.obj);
				if(mDataList.size() > 0){
					adapter = new ProTeamAdapter();
					mListView.setAdapter(adapter);
				}
				break;
			case ResponseStatus.ERROR:
				// msg.obj is the "resDesp" string from TeamToupiao; optString yields an empty
				// string when the key is absent, so the dialog may have no text.
				showDialog(msg.obj.toString());
				break;				
			}
		}
	};
	
	@Override
	public void setRootView() {
		setContentView(R.layout.activity_lolproteam);
		// Shared by every row's image load; cached in memory and on disk, with RGB_565 using 2
		// bytes per pixel instead of 4.
		options = new DisplayImageOptions.Builder()
		.cacheInMemory(true)
		.cacheOnDisk(true)
		.bitmapConfig(Bitmap.Config.RGB_565)
		.build();
		Intent intent = getIntent();
		// The extras must be read before initView, since it uses lolzone_name for the title and
		// the ids for the first fetch.
		lolzone_id = intent.getIntExtra("lolzone_id", -1);
		number = intent.getIntExtra("number", 1);
		status = intent.getIntExtra("status",-1);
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
		mListView = (ListView) findViewById(R.id.lolproteam_listview);
		// Created before the first fetch because handler case 1 clears and refills this same list.
		mDataList = new ArrayList<LOLTeamItem>();
		GetProTeamsByZoneId();
	}
	
    /**
     * The Runnable is wrapped in a Thread but handed to the application's pool, which runs it; the
     * Thread itself is never started. An empty body, a non-success resCode or an empty array sends
     * no message, so the list keeps its rows; the progress indicator is dismissed in every case
     * that reaches the end.
     */
    private void GetProTeamsByZoneId() {
		this.showProgress();
		Thread td = new Thread(new Runnable() {
			public void run() {
				HttpApi instance = new HttpApi();
				List<NameValuePair> params = new ArrayList<NameValuePair>();
				// Ints are sent as decimal strings, e.g. lolzone_id 7 becomes "7".
				params.add(new BasicNameValuePair("lolzone_id", ""+lolzone_id));
				params.add(new BasicNameValuePair("number", ""+number));
				String res = instance.get(HttpApi.getproteamsbyzoneid, params);		
				try {
					if (!StringUtils.isEmpty(res)) {
						JSONObject json = new JSONObject(res);
						if (json.optString("resCode").equals(HttpMsg.SUCCESS)) {
							JSONArray resJson = json.optJSONArray("res");
							if(resJson.length() > 0){
								// Replaced only after a non-empty response has arrived, so the old
								// rows stay until new ones replace them (message 1).
								List<LOLTeamItem> list = new ArrayList<LOLTeamItem>();
								for(int i = 0 ; i < resJson.length();i++){
									JSONObject d = resJson.optJSONObject(i);
									LOLTeamItem item = new LOLTeamItem();
									// optInt returns 0 and optString an empty string for missing
									// keys, so a partial row still becomes an item.
									item.id = d.optInt("id");
									item.teamId = d.optInt("team_id");
									item.count = d.optInt("count");
									item.grade = d.optInt("grade");
									item.teamName = d.optString("teamName");
									item.headimg =  d.optString("headimg");
									item.intro =  d.optString("intro");
									item.url =  d.optString("url");
									item.schoolName =  d.optString("schoolName");
									list.add(item);
								}
								// The new list travels as msg.obj; the handler copies it into
								// mDataList, so this worker never touches the shared list.
								handler.obtainMessage(1, list).sendToTarget();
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
    
	/**
	 * Posts the session token and the chosen team's id; the result is either a reload message, a
	 * redirect to login, or an ERROR message with the server's text.
	 */
	private void TeamToupiao(final int id) {
		this.showProgress();
		Thread td = new Thread(new Runnable() {
			public void run() {
				HttpApi instance = new HttpApi();
				List<NameValuePair> params = new ArrayList<NameValuePair>();
				params.add(new BasicNameValuePair("token", MyApplication.token));
				params.add(new BasicNameValuePair("proteam_id", ""+id));
				String res = instance.post(HttpApi.teamtoupiao, params);
				try {
					if (!StringUtils.isEmpty(res)) {
						JSONObject json = new JSONObject(res);
						String resCode = json.optString("resCode");
						if (resCode.equals(HttpMsg.SUCCESS)) {
							// Carries no payload; the handler reacts by calling
							// GetProTeamsByZoneId.
							handler.sendEmptyMessage(ResponseStatus.LOL_TOUPIAO_SUCCESS);
						} else if (resCode.equals(HttpMsg.TOKENOVERDUE)) {
							// token expired: clear the session and log in again
							MyApplication.token = null;
							MyApplication.mUserInfo = null;
							Intent mainIntent = new Intent(
									LOLMatchProTeamActivity.this,
									LoginActivity.class);
							// The activity is launched from the pool thread with
							// RequestCode.LOGIN.
							LOLMatchProTeamActivity.this.startActivityForResult(
									mainIntent, RequestCode.LOGIN);
						} else {
							Message msg = new Message();
							msg.what = ResponseStatus.ERROR;
							msg.obj = json.optString("resDesp");
							handler.sendMessage(msg);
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
	
	/**
	 * Only the title bar's back button is routed here; row buttons get their own listeners in
	 * getView.
	 */
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.btn_left:
			this.finish();
			break;			
		}
	}

	private void doToupiao(int proteam_id) {
		TeamToupiao(proteam_id);
	}

	/**
	 * Reads mDataList directly, so it always reflects what the handler last copied in.
	 */
	class ProTeamAdapter extends BaseAdapter {
		@Override
		public int getCount() {
			return mDataList == null ? 0 : mDataList.size();
		}

		@Override
		public Object getItem(int position) {
			// Returns null, so callers must read rows from mDataList by position.
			return null;
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ProTeamViewHolder holder = null;
			final LOLTeamItem item = mDataList.get(position);
			if (convertView == null) {
				holder = new ProTeamViewHolder();
				convertView = LayoutInflater.from(mContext).inflate(
						R.layout.lolproteam_holder, null);
				holder.headimg = (RoundImageView) convertView
						.findViewById(R.id.lol_proteam_img);
				holder.teamName_tv = (TextView) convertView
						.findViewById(R.id.lol_proteam_name);
				holder.school_tv = (TextView) convertView
						.findViewById(R.id.lol_proteam_school);
				holder.count_tv = (TextView) convertView
						.findViewById(R.id.lol_proteam_count);
				holder.tp_btn = (RelativeLayout) convertView
						.findViewById(R.id.lol_proteam_tp);
				convertView.setTag(holder);
			} else {
				holder = (ProTeamViewHolder) convertView.getTag();
			}
			// Visibility is set in both branches because a recycled row keeps whatever state its
			// previous item left.
			if (status != LOLMatchStatus.MATCHING) {
				holder.tp_btn.setVisibility(View.GONE);
			} else {
				holder.tp_btn.setVisibility(View.VISIBLE);
			}
			// An empty headimg requests no image load for this row.
			if (!MyUtil.isEmpty(item.headimg)) {
				ImageLoader.getInstance().displayImage(item.headimg, holder.headimg, options);
			}
			holder.teamName_tv.setText(item.teamName);
			holder.school_tv.setText(item.schoolName);
			// The fixed label is followed by the raw count, e.g. count 12 gives the label then
			// "12".
			holder.count_tv.setText("人气:"+item.count);
			// A fresh listener is set on every bind so that a recycled view votes for the team it
			// now shows. It sends item.id, not teamId, as proteam_id.
			holder.tp_btn.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					doToupiao(item.id);
				}
			});		
			return convertView;
		}
	}

	/**
	 * Caches the row's child views in the row's tag so that findViewById runs only when a row is
	 * first inflated.
	 */
	class ProTeamViewHolder {
		public RoundImageView headimg;
		public TextView teamName_tv;
		public TextView school_tv;
		public TextView count_tv;
		public RelativeLayout tp_btn;
	}
}
