/*
 * Shows a match screen with an intro text, a grid of hot zones, and cards for recommended and
 * latest matches, each loaded from the server on the application's thread pool. initView starts
 * two independent loads. One is the intro, whose success message makes handleMessage start the
 * hot-zone load; the other is the recommended and last-match load. Worker threads parse the JSON
 * into fields and lists, then post a status code to handler, which builds views from those lists.
 * Header buttons open MainActivity's menus, and the school button and each match card first send
 * users without login info to LoginActivity.
 */
package com.lorlevio.fragment;

import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.LinearLayout.LayoutParams;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.lorlevio.MyApplication;
import com.lorlevio.R;
import com.lorlevio.activity.LOL3rdMatchLotteryActivity;
import com.lorlevio.activity.LOLMatchLotteryActivity;
import com.lorlevio.activity.LoginActivity;
import com.lorlevio.activity.MainActivity;
import com.lorlevio.activity.SelectProvinceActivity;
import com.lorlevio.data.LOLHotAtZoneItem;
import com.lorlevio.data.LOLIntroItem;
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
import com.umeng.analytics.MobclickAgent;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.kymjs.kjframe.utils.StringUtils;
import org.kymjs.kjframe.widget.RoundImageView;

public class LOLMatchNoneSchoolFragment extends BaseFragment implements
		OnClickListener {

	/**
	 * Kept after inflation so the handler can later find hot_zone_ll and its parent, where zone
	 * rows and match cards are appended.
	 */
	View rootView;
	/**
	 * Built in onCreateView and used for team images, which are cached in memory and on disk and
	 * decoded as RGB_565 (2 bytes per pixel instead of 4, no alpha).
	 */
	DisplayImageOptions options;
	TextView intro_tv;

	/**
	 * Filled by the intro worker before it posts GET_LOL_INTRO_SUCCESS, so handleMessage can read
	 * intro from it.
	 */
	LOLIntroItem mLOLIntroItem;

	/**
	 * Both lists are recreated in initView and filled on pool threads; the handler reads them only
	 * after the matching success code is posted.
	 */
	private List<LOLHotAtZoneItem> hotZoneList;
	private List<LOLRecomMatchItem> recomLastMatchList;

	/**
	 * Receives the status codes posted by the three workers and does all view work for their
	 * results.
	 */
	private Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case ResponseStatus.GET_LOL_INTRO_SUCCESS:
				// Starting the hot-zone load here chains it after the intro, so zones are fetched
				// only once the intro reply succeeded.
				getHotZone();
				intro_tv.setText(mLOLIntroItem.intro);

				break;
			case ResponseStatus.GET_HOT_AT_ZONE_SUCCESS:

				handleHotZoneList();
				// Progress is dismissed by whichever of the hot-zone or recommended-match results
				// arrives first; the other dismiss call follows later.
				dismissProgress();
				break;

			case ResponseStatus.GET_RECOM_LAST_MATCH_SUCCESS:

				// One card is added per item, in list order: recommended matches as returned, then
				// lastMatch and last3rdMatch when they were not already in the list.
				if (recomLastMatchList.size() > 0) {
					for (int i = 0; i < recomLastMatchList.size(); i++) {
						handleRecomMatchList(recomLastMatchList.get(i));
					}
				}

				dismissProgress();
				break;
			}

		}
	};

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Keeps this instance across configuration changes, but onCreateView still runs again, and
		// initView then makes new lists and repeats every request.
		setRetainInstance(true);
	}
	
	@Override
	public void onResume() {
		super.onResume();
		MobclickAgent.onPageStart("LOLMatchNoneSchoolFragment"); // 统计页面
	}

	@Override
	public void onPause() {
		super.onPause();
		// Ends the page span opened in onResume; the same name string is used in both so the two
		// calls pair up.
		MobclickAgent.onPageEnd("LOLMatchNoneSchoolFragment");
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// Inflated with a null parent, so the root's XML layout params are not resolved against
		// the container.
		View view = inflater.inflate(R.layout.fragment_lolnoneschool, null);

		options = new DisplayImageOptions.Builder().cacheInMemory(true)
				.cacheOnDisk(true).bitmapConfig(Bitmap.Config.RGB_565).build();

		initView(view);
		return view;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
	}

	/**
	 * Wires the header and school buttons, then starts both loads; it must run after inflation
	 * because the results are added to views found through rootView.
	 */
	void initView(View rootView) {
		this.rootView = rootView;

		TextView tv_title = (TextView) rootView.findViewById(R.id.tv_title);
		tv_title.setText(R.string.lol_match_bar);

		TextView left_btn = (TextView) rootView.findViewById(R.id.btn_left);
		left_btn.setVisibility(View.VISIBLE);
		left_btn.setBackgroundResource(R.drawable.menu);
		left_btn.setOnClickListener(this);

		TextView right_btn = (TextView) rootView.findViewById(R.id.btn_right);
		right_btn.setVisibility(View.VISIBLE);
		right_btn.setBackgroundResource(R.drawable.tipmu2);
		right_btn.setOnClickListener(this);

		RelativeLayout select_school_btn = (RelativeLayout) rootView
				.findViewById(R.id.lol_select_school_btn);
		select_school_btn.setOnClickListener(this);

		intro_tv = (TextView) rootView.findViewById(R.id.lol_ns_intro);

		hotZoneList = new ArrayList<LOLHotAtZoneItem>();
		recomLastMatchList = new ArrayList<LOLRecomMatchItem>();

		// Only the intro load shows progress; the recommended-match load runs alongside it without
		// showing its own.
		getLOLIntro();
		getRecomAndLastMatch();

	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.lol_select_school_btn:
			// A null mUserInfo is treated as not logged in; login is started through the host
			// activity, so its onActivityResult receives RequestCode.LOGIN.
			if (MyApplication.mUserInfo == null) {
				Intent mainIntent = new Intent(getActivity(),
						LoginActivity.class);
				getActivity().startActivityForResult(mainIntent, RequestCode.LOGIN);
			} else {
				Intent it = new Intent(getActivity(),
						SelectProvinceActivity.class);
				getActivity().startActivity(it);
			}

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
	 * Shows progress, then loads the intro; on success it posts 202, which chains to the hot-zone
	 * load. A failed or empty reply ends the progress.
	 */
	private void getLOLIntro() {
		showProgress();
		Thread td = new Thread(new Runnable() {
			@Override
			public void run() {
				HttpApi httpApi = new HttpApi();
				String res = httpApi.get(HttpApi.getlolintro, null);

				if (StringUtils.isEmpty(res)) {
					dismissProgress();
					return;
				}

				try {
					// Only a resCode of "10000" is parsed; any other reply posts nothing and ends
					// the progress.
					JSONObject resJson = new JSONObject(res);
					String resCode = resJson.optString("resCode");

					if (resCode.equals(HttpMsg.SUCCESS)) {
						mLOLIntroItem = new LOLIntroItem();

						JSONObject json = resJson.optJSONObject("res");
						mLOLIntroItem.intro = json.optString("intro");
						mLOLIntroItem.first = json.optString("first");
						mLOLIntroItem.second = json.optString("second");
						mLOLIntroItem.third = json.optString("third");

						// All item fields are set before posting, so handleMessage reads a
						// complete item.
						handler.sendEmptyMessage(ResponseStatus.GET_LOL_INTRO_SUCCESS);
					} else {
						dismissProgress();
					}

				} catch (JSONException e) {
					// Malformed JSON is only logged; no status code is posted.
					e.printStackTrace();
					DebugUtil.debug(e.toString());
				}

			}

		});

		// The Thread object is only handed to the pool as a Runnable; the pool runs the request.
		MyApplication.getInstance().getPool().execute(td);
	}

	/**
	 * Called from handleMessage after the intro succeeds; it shows no progress of its own and
	 * relies on the one getLOLIntro opened.
	 */
	private void getHotZone() {
		Thread td = new Thread(new Runnable() {
			@Override
			public void run() {
				HttpApi httpApi = new HttpApi();
				String res = httpApi.get(HttpApi.gethotatzone, null);

				if (StringUtils.isEmpty(res)) {
					dismissProgress();
					return;
				}

				try {
					JSONObject resJson = new JSONObject(res);
					String resCode = resJson.optString("resCode");

					if (resCode.equals(HttpMsg.SUCCESS)) {

						JSONArray json = resJson.optJSONArray("res");
						// Each element adds one zone with its name and numeric id; an empty array
						// posts nothing, so no rows are built.
						if (json.length() > 0) {
							for (int i = 0; i < json.length(); i++) {
								JSONObject jsonobj = json.optJSONObject(i);

								LOLHotAtZoneItem item = new LOLHotAtZoneItem();
								item.zoneName = jsonobj.optString("lolzone_name");
								// optInt gives 0 when lolzone_id is missing or not a number.
								item.zoneID = jsonobj.optInt("lolzone_id");

								hotZoneList.add(item);
							}

							handler.sendEmptyMessage(ResponseStatus.GET_HOT_AT_ZONE_SUCCESS);
						}

					} else {
						dismissProgress();
					}

				} catch (JSONException e) {
					e.printStackTrace();
					DebugUtil.debug(e.toString());
				}

			}

		});

		MyApplication.getInstance().getPool().execute(td);
	}

	/**
	 * Builds recomLastMatchList from three parts of one reply: the recomMatch array, then
	 * lastMatch, then last3rdMatch, where each single match is skipped if an item with the same
	 * type and id is already listed.
	 */
	private void getRecomAndLastMatch() {
		Thread td = new Thread(new Runnable() {
			@Override
			public void run() {
				HttpApi httpApi = new HttpApi();
				String res = httpApi.get(HttpApi.getrecomandlastMatch, null);

				if (StringUtils.isEmpty(res)) {
					return;
				}

				try {
					JSONObject resJson = new JSONObject(res);
					String resCode = resJson.optString("resCode");

					if (resCode.equals(HttpMsg.SUCCESS)) {

						JSONObject json = resJson.optJSONObject("res");

						// isNull is true for a missing key or a JSON null, so either case skips
						// this part.
						if (!json.isNull("recomMatch")) {
							JSONArray recommJson = json
									.optJSONArray("recomMatch");

							if (recommJson.length() > 0) {
								for (int i = 0; i < recommJson.length(); i++) {
									JSONObject jsonobj = recommJson
											.optJSONObject(i);

									LOLRecomMatchItem item = new LOLRecomMatchItem();

									item.type = jsonobj.optInt("type");
									// Type 1 items carry lolmatch_id and any other type reads
									// lol3rdmatch_id; the card later opens LOLMatchLotteryActivity
									// for type 1 and LOL3rdMatchLotteryActivity for type 2.
									if(item.type==1){
										item.matchID = jsonobj
												.optInt("lolmatch_id");
									}else{
										item.matchID = jsonobj
												.optInt("lol3rdmatch_id");
									}
									
									item.lolzone_id = jsonobj
											.optInt("lolzone_id");
									item.lolzone_name = jsonobj
											.optString("lolzone_name");
									item.matchTime = jsonobj
											.optString("matchTime");
									item.score_a = jsonobj.optInt("score_a");
									item.score_b = jsonobj.optInt("score_b");
									item.score_draw = jsonobj
											.optInt("score_draw");

									JSONObject team_a_json = jsonobj
											.optJSONObject("team_a");
									LOLTeamItem team_a = new LOLTeamItem();
									team_a.headimg = team_a_json
											.optString("headimg");
									team_a.teamId = team_a_json
											.optInt("teamID");
									team_a.teamName = team_a_json
											.optString("teamName");

									item.team_a = team_a;

									JSONObject team_b_json = jsonobj
											.optJSONObject("team_b");
									LOLTeamItem team_b = new LOLTeamItem();
									team_b.headimg = team_b_json
											.optString("headimg");
									team_b.teamId = team_b_json
											.optInt("teamID");
									team_b.teamName = team_b_json
											.optString("teamName");

									item.team_b = team_b;

									recomLastMatchList.add(item);
								}
							}

						}

						if (!json.isNull("lastMatch")) {
							JSONObject jsonobj = json.optJSONObject("lastMatch");
							LOLRecomMatchItem item = new LOLRecomMatchItem();

							// Fixed at 1 so the duplicate check below and the card's click handler
							// treat it like a recommended type-1 match.
							item.type = 1;
							item.matchID = jsonobj.optInt("match_id");
							item.lolzone_id = jsonobj.optInt("lolzone_id");
							item.lolzone_name = jsonobj
									.optString("lolzone_name");
							item.matchTime = jsonobj.optString("matchTime");
							item.score_a = jsonobj.optInt("score_a");
							item.score_b = jsonobj.optInt("score_b");
							item.score_draw = jsonobj.optInt("score_draw");

							JSONObject team_a_json = jsonobj
									.optJSONObject("team_a");
							LOLTeamItem team_a = new LOLTeamItem();
							team_a.headimg = team_a_json.optString("headimg");
							team_a.teamId = team_a_json.optInt("teamID");
							team_a.teamName = team_a_json.optString("teamName");

							item.team_a = team_a;

							JSONObject team_b_json = jsonobj
									.optJSONObject("team_b");
							LOLTeamItem team_b = new LOLTeamItem();
							team_b.headimg = team_b_json.optString("headimg");
							team_b.teamId = team_b_json.optInt("teamID");
							team_b.teamName = team_b_json.optString("teamName");

							item.team_b = team_b;

							// skip if the same match is already in the recommended list
							boolean canAdd = true;

							// For example, if recomMatch held a type-1 item with id 57 and
							// lastMatch has match_id 57, canAdd becomes false and the match is not
							// shown twice; a type-2 item with id 57 would not block it.
							if (recomLastMatchList.size() > 0) {
								for (int i = 0; i < recomLastMatchList.size(); i++) {
									if (recomLastMatchList.get(i).type == 1
											&& recomLastMatchList.get(i).matchID == item.matchID) {
										canAdd = false;
										break;
									}

								}
							}
							if (canAdd) {
								recomLastMatchList.add(item);
							}

						}

						if (!json.isNull("last3rdMatch")) {
							JSONObject jsonobj = json
									.optJSONObject("last3rdMatch");
							LOLRecomMatchItem item = new LOLRecomMatchItem();

							// Fixed at 2; zone id and name are not read from last3rdMatch.
							item.type = 2;
							item.matchID = jsonobj.optInt("match_id");
							item.matchTime = jsonobj.optString("matchTime");
							item.score_a = jsonobj.optInt("score_a");
							item.score_b = jsonobj.optInt("score_b");
							item.score_draw = jsonobj.optInt("score_draw");

							JSONObject team_a_json = jsonobj
									.optJSONObject("team_a");
							LOLTeamItem team_a = new LOLTeamItem();
							team_a.headimg = team_a_json.optString("headimg");
							team_a.teamId = team_a_json.optInt("teamID");
							team_a.teamName = team_a_json.optString("teamName");

							item.team_a = team_a;

							JSONObject team_b_json = jsonobj
									.optJSONObject("team_b");
							LOLTeamItem team_b = new LOLTeamItem();
							team_b.headimg = team_b_json.optString("headimg");
							team_b.teamId = team_b_json.optInt("teamID");
							team_b.teamName = team_b_json.optString("teamName");

							item.team_b = team_b;

							boolean canAdd = true;

							// Same scan as for lastMatch but matching type 2, so a type-1 item
							// with an equal id does not block this one.
							if (recomLastMatchList.size() > 0) {
								for (int i = 0; i < recomLastMatchList.size(); i++) {
									if (recomLastMatchList.get(i).type == 2
											&& recomLastMatchList.get(i).matchID == item.matchID) {
										canAdd = false;
										break;
									}

								}
							}
							if (canAdd) {
								recomLastMatchList.add(item);
							}

						}

						// Posted even when all three parts were null; handleMessage then adds no
						// cards but still dismisses the progress.
						handler.sendEmptyMessage(ResponseStatus.GET_RECOM_LAST_MATCH_SUCCESS);

					} else {
						dismissProgress();
					}

				} catch (JSONException e) {
					e.printStackTrace();
					DebugUtil.debug(e.toString());
				}

			}

		});

		MyApplication.getInstance().getPool().execute(td);
	}

	private void handleHotZoneList() {

		// The handler can run after the fragment has left its activity; with no activity there is
		// no inflater or MainActivity, so nothing is built.
		if (getActivity() == null) {
			return;
		}

		LayoutParams params = new LayoutParams(LayoutParams.WRAP_CONTENT,
				LayoutParams.WRAP_CONTENT);

		// Margins are set in raw pixels, not dp.
		params.bottomMargin = 8;
		params.topMargin = 8;
		LinearLayout viewGroup = (LinearLayout) rootView
				.findViewById(R.id.hot_zone_ll);

		// two zones per row
		int count = hotZoneList.size();
		// Two zones per row, rounding up: 5 zones give 3 rows (indices 0–1, 2–3, 4), 4 zones give
		// 2 rows, and 0 zones give no rows.
		int rows;
		if (count % 2 == 1) {
			rows = count / 2 + 1;
		} else {
			rows = count / 2;
		}

		for (int i = 0; i < rows; i++) {
			View groupcontent = LayoutInflater.from(getActivity()).inflate(
					R.layout.hotatzone_ll, null);

			TextView hotatzone_tv1 = (TextView) groupcontent
					.findViewById(R.id.hotatzone_1);

			TextView hotatzone_tv2 = (TextView) groupcontent
					.findViewById(R.id.hotatzone_2);

			LinearLayout hotatzone_ll1 = (LinearLayout) groupcontent
					.findViewById(R.id.hotatzone_ll_1);
			LinearLayout hotatzone_ll2 = (LinearLayout) groupcontent
					.findViewById(R.id.hotatzone_ll_2);

			ImageView hotatzone_ll_img = (ImageView) groupcontent
					.findViewById(R.id.hotatzone_ll_img);

			// Row i shows zone 2i on the left and zone 2i+1 on the right.
			hotatzone_tv1.setText(hotZoneList.get(i * 2).zoneName.trim());

			final String zone_name = hotZoneList.get(i * 2).zoneName.trim();
			final int zone_id = hotZoneList.get(i * 2).zoneID;
			// Tapping a zone opens that zone's matches in MainActivity using the id and trimmed
			// name captured for this row.
			hotatzone_ll1.setOnClickListener(new OnClickListener() {

				@Override
				public void onClick(View v) {
					((MainActivity) getActivity()).showLOLMatchFromRight(
							zone_id, zone_name);
				}
			});

			// The last row of an odd count has no right zone, so the right cell gets the alternate
			// background, its image is hidden and it gets no click listener.
			if (i == rows - 1 && count % 2 == 1) {
				hotatzone_ll2.setBackgroundResource(R.drawable.hotzone_bg_shape2);
				hotatzone_ll_img.setVisibility(View.GONE);
			} else {
				hotatzone_tv2.setText(hotZoneList.get(i * 2 + 1).zoneName
						.trim());
				final String zone_name2 = hotZoneList.get(i * 2 + 1).zoneName
						.trim();
				final int zone_id2 = hotZoneList.get(i * 2 + 1).zoneID;

				hotatzone_ll2.setOnClickListener(new OnClickListener() {

					@Override
					public void onClick(View v) {
						((MainActivity) getActivity()).showLOLMatchFromRight(
								zone_id2, zone_name2);
					}
				});
			}

			// Rows are appended to hot_zone_ll in index order.
			viewGroup.addView(groupcontent, params);
		}

	}

	/**
	 * Inflates one card for item and appends it at the end of the parent of hot_zone_ll, so cards
	 * appear in the order this method is called.
	 */
	private void handleRecomMatchList(LOLRecomMatchItem item) {

		if (getActivity() == null) {
			return;
		}

		LayoutParams params = new LayoutParams(LayoutParams.MATCH_PARENT,
				LayoutParams.WRAP_CONTENT);

		// Top margin in raw pixels separates each card from the view above it.
		params.topMargin = 30;

		View groupcontent = LayoutInflater.from(getActivity()).inflate(
				R.layout.recommatch_ll, null);

		TextView recom_match_date_tv = (TextView) groupcontent
				.findViewById(R.id.recom_match_date);
		TextView recom_match_time_tv = (TextView) groupcontent
				.findViewById(R.id.recom_match_time);
		RoundImageView recom_match_img_a = (RoundImageView) groupcontent
				.findViewById(R.id.recom_match_img_a);
		RoundImageView recom_match_img_b = (RoundImageView) groupcontent
				.findViewById(R.id.recom_match_img_b);
		TextView recom_match_score_a_tv = (TextView) groupcontent
				.findViewById(R.id.recom_match_score_a);
		TextView recom_match_score_b_tv = (TextView) groupcontent
				.findViewById(R.id.recom_match_score_b);
		TextView recom_match_team_a_tv = (TextView) groupcontent
				.findViewById(R.id.recom_match_team_a);
		TextView recom_match_team_b_tv = (TextView) groupcontent
				.findViewById(R.id.recom_match_team_b);
		RelativeLayout recom_match_checkin_btn = (RelativeLayout) groupcontent
				.findViewById(R.id.recom_match_checkin_btn);

		TextView recom_match_zone = (TextView) groupcontent
				.findViewById(R.id.recom_match_zone);
		// matchTime is "yyyy-MM-dd HH:mm:ss"
		String[] date = item.matchTime.split(" ")[0].split("-");
		String matchDate = date[0] + "年" + Integer.valueOf(date[1]) + "月"
				+ Integer.valueOf(date[2]) + "日";
		String matchTime = item.matchTime.split(" ")[1].substring(0, 5);

		recom_match_date_tv.setText(matchDate);
		recom_match_time_tv.setText(matchTime);

		// An image is loaded only for a non-empty URL; otherwise the view keeps the image from the
		// layout.
		if (!StringUtils.isEmpty(item.team_a.headimg)) {
			ImageLoader.getInstance().displayImage(item.team_a.headimg,
					recom_match_img_a, options);
		}
		if (!StringUtils.isEmpty(item.team_b.headimg)) {
			ImageLoader.getInstance().displayImage(item.team_b.headimg,
					recom_match_img_b, options);
		}

		recom_match_score_a_tv.setText(MyUtil.getFormatScore(item.score_a));
		recom_match_score_b_tv.setText(MyUtil.getFormatScore(item.score_b));

		recom_match_team_a_tv.setText(item.team_a.teamName);
		recom_match_team_b_tv.setText(item.team_b.teamName);

		// With an empty zone name the label keeps its text from the layout.
		if (!StringUtils.isEmpty(item.lolzone_name)) {
			recom_match_zone.setText(item.lolzone_name);
		}

		// Copied into finals so the listener keeps this item's id and type after the method
		// returns.
		final int match_id = item.matchID;
		final int type = item.type;

		recom_match_checkin_btn.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				if (MyApplication.mUserInfo == null) {
					Intent mainIntent = new Intent(getActivity(),
							LoginActivity.class);
					// This login goes through the fragment's startActivityForResult, so the LOGIN
					// result returns to this fragment, while the lottery screens are started
					// through the host activity.
					startActivityForResult(mainIntent, RequestCode.LOGIN);
				} else {
					// A logged-in user tapping a card whose type is neither 1 nor 2 starts
					// nothing.
					if(type==1){
						Intent it = new Intent(getActivity(),
								LOLMatchLotteryActivity.class);
						it.putExtra("match_id", match_id);
						getActivity().startActivityForResult(it, RequestCode.LOTTERYMATCH);
					}else if(type==2){
						Intent it = new Intent(getActivity(),
								LOL3rdMatchLotteryActivity.class);
						it.putExtra("match_id", match_id);
						getActivity().startActivityForResult(it, RequestCode.LOTTERYMATCH);
					}

				}

			}
		});

		((ViewGroup) rootView.findViewById(R.id.hot_zone_ll).getParent()).addView(groupcontent, params);
	}

}
