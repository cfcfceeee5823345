/*
 * Shows how close the user's zone or school is to opening the LOL match. initView calls
 * GetZoneCondition, which reads getzonecondition on the pool thread into this fragment's fields
 * and signals the handler. On the main thread the handler then fills one of two containers: zone
 * and school when lolzone_id is positive, otherwise school only. percent turns a count and a need
 * into a bar value. The invite row shares text carrying the user's recommend code, and the title
 * buttons open MainActivity's two menus.
 */
package com.lorlevio.fragment;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.lorlevio.MyApplication;
import com.lorlevio.R;
import com.lorlevio.activity.LoginActivity;
import com.lorlevio.activity.MainActivity;
import com.lorlevio.net.HttpApi;
import com.lorlevio.net.HttpMsg;
import com.lorlevio.util.DebugUtil;
import com.lorlevio.util.MyUtil;
import com.lorlevio.util.RequestCode;
import com.lorlevio.util.ResponseStatus;
import com.umeng.analytics.MobclickAgent;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * LOL match page while the user's zone is not open yet (lock != 1), or while the user's school
 * has no zone. It shows how many members the zone (and the school) has and how many open it,
 * and invites classmates with the user's recommend code.
 */
public class LOLMatchLockFragment extends BaseFragment implements View.OnClickListener {

	/**
	 * container1 holds the school-only views and container2 holds the zone and school views. Each
	 * successful reply makes one of them visible.
	 */
	LinearLayout container1, container2;
	TextView school1_tv, count1_tv, zone_tv, zonecount_tv, school_tv, schoolcount_tv;
	ProgressBar arc1, zone_arc, school_arc;

	/**
	 * Written by the pool thread and read by the handler after SUCCESS arrives. lolzone_id starts
	 * at -1, which the handler treats as no zone.
	 */
	String zoneName, schoolName;
	int lolzone_id = -1, zoneCount, zoneNeed, schoolCount, schoolNeed;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// A retained instance keeps these fields across configuration changes, while onCreateView
		// still rebuilds the views and fetches again.
		setRetainInstance(true);
	}

	@Override
	public void onResume() {
		super.onResume();
		MobclickAgent.onPageStart("LOLMatchLockFragment");
	}

	@Override
	public void onPause() {
		super.onPause();
		MobclickAgent.onPageEnd("LOLMatchLockFragment");
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragment_lollock, null);
		initView(view);
		return view;
	}

	void initView(View rootView) {
		((TextView) rootView.findViewById(R.id.tv_title)).setText(R.string.lol_match_bar);
		TextView left_btn = (TextView) rootView.findViewById(R.id.btn_left);
		left_btn.setVisibility(View.VISIBLE);
		left_btn.setBackgroundResource(R.drawable.menu);
		left_btn.setOnClickListener(this);
		TextView right_btn = (TextView) rootView.findViewById(R.id.btn_right);
		right_btn.setVisibility(View.VISIBLE);
		right_btn.setBackgroundResource(R.drawable.tipmu2);
		right_btn.setOnClickListener(this);

		container1 = (LinearLayout) rootView.findViewById(R.id.lollock_data_container1);
		container2 = (LinearLayout) rootView.findViewById(R.id.lollock_data_container2);
		school1_tv = (TextView) rootView.findViewById(R.id.lollock_data_school1);
		count1_tv = (TextView) rootView.findViewById(R.id.lollock_data_count1);
		arc1 = (ProgressBar) rootView.findViewById(R.id.lollock_data_arc1);
		zone_tv = (TextView) rootView.findViewById(R.id.lollock_data_zone);
		zonecount_tv = (TextView) rootView.findViewById(R.id.lollock_data_zonecount);
		zone_arc = (ProgressBar) rootView.findViewById(R.id.lollock_data_zone_arc);
		school_tv = (TextView) rootView.findViewById(R.id.lollock_data_school);
		schoolcount_tv = (TextView) rootView.findViewById(R.id.lollock_data_schoolcount);
		school_arc = (ProgressBar) rootView.findViewById(R.id.lollock_data_school_arc);
		((TextView) rootView.findViewById(R.id.lollock_data_intro)).setText(R.string.lol_lock_intro_text);

		RelativeLayout invite_btn = (RelativeLayout) rootView.findViewById(R.id.lollock_invite_btn);
		invite_btn.setOnClickListener(this);

		// The counts are fetched again every time the view is created.
		GetZoneCondition();
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.lollock_invite_btn:
			// 邀请同学：分享带推荐码的邀请文字
			String code = MyApplication.mUserInfo == null ? "" : MyApplication.mUserInfo.get_recommCode();
			Intent it = new Intent(Intent.ACTION_SEND);
			it.setType("text/plain");
			// lol_invite_text receives the code as its format argument.
			it.putExtra(Intent.EXTRA_TEXT, getString(R.string.lol_invite_text, code));
			startActivity(Intent.createChooser(it, "邀请同学"));
			break;
		case R.id.btn_left:
			((MainActivity) getActivity()).showMenu();
			break;
		case R.id.btn_right:
			((MainActivity) getActivity()).showMenu2();
			break;
		}
	}

	/**
	 * Loads the member counts of the user's zone and school on the pool; 1 fills the page, 104
	 * shows resDesp, and 10003 drops the session and opens the login screen.
	 */
	private void GetZoneCondition() {
		showProgress();
		Thread td = new Thread(new Runnable() {
			@Override
			public void run() {
				HttpApi httpApi = new HttpApi();
				List<NameValuePair> params = new ArrayList<NameValuePair>();
				params.add(new BasicNameValuePair("token", MyApplication.token));
				String res = httpApi.get(HttpApi.getzonecondition, params);
				// An empty reply or unparsable JSON only dismisses the progress, and the
				// containers stay as laid out.
				if (!MyUtil.isEmpty(res)) {
					try {
						JSONObject resJson = new JSONObject(res);
						String resCode = resJson.optString("resCode");
						if (resCode.equals(HttpMsg.SUCCESS)) {
							JSONObject json = resJson.optJSONObject("res");
							// optInt gives 0 when the key is missing, and the handler reads 0 as
							// no zone.
							lolzone_id = json.optInt("lolzone_id");
							zoneName = json.optString("zoneName");
							zoneCount = json.optInt("zoneCount");
							zoneNeed = json.optInt("zoneNeed");
							schoolName = json.optString("schoolName");
							schoolCount = json.optInt("schoolCount");
							schoolNeed = json.optInt("schoolNeed");
							handler.sendEmptyMessage(ResponseStatus.SUCCESS);
						} else if (resCode.equals(HttpMsg.TOKENOVERDUE)) {
							MyApplication.token = null;
							MyApplication.mUserInfo = null;
							Intent mainIntent = new Intent(getActivity(), LoginActivity.class);
							getActivity().startActivityForResult(mainIntent, RequestCode.LOGIN);
						} else {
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

	private Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case ResponseStatus.SUCCESS:
				// 有赛区：赛区和学校的人数；没有赛区：只有学校的人数
				if (lolzone_id > 0) {
					container2.setVisibility(View.VISIBLE);
					zone_tv.setText(zoneName);
					zonecount_tv.setText(zoneCount + "/" + zoneNeed + "人");
					// For example, 30 members against a need of 50 give percent(30, 50) = 60.
					zone_arc.setProgress(percent(zoneCount, zoneNeed));
					school_tv.setText(schoolName);
					schoolcount_tv.setText(schoolCount + "人");
					school_arc.setProgress(percent(schoolCount, zoneNeed));
				} else {
					container1.setVisibility(View.VISIBLE);
					school1_tv.setText(schoolName);
					count1_tv.setText(schoolCount + "/" + schoolNeed + "人");
					arc1.setProgress(percent(schoolCount, schoolNeed));
				}
				break;
			case ResponseStatus.ERROR:
				showDialog(msg.obj.toString());
				break;
			}
		}
	};

	/**
	 * Bar value from 0 to 100. The count is capped at need, so a zone past its need shows full. A
	 * need of 0 or less counts as full, which also avoids dividing by zero. Integer division
	 * rounds down. Examples: percent(30, 50) = 30*100/50 = 60; percent(70, 50) = 100; percent(5,
	 * 0) = 100; percent(1, 3) = 33.
	 */
	static int percent(int count, int need) {
		return need <= 0 ? 100 : Math.min(count, need) * 100 / need;
	}
}
