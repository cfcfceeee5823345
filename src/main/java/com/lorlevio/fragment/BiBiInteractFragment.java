/*
 * Shows a screen with the top-ranked user's name and winnings, followed by up to three lists of
 * matches; tapping a row opens a betting screen. Setup waits for a message posted from
 * onCreateView. After that, two network calls run one after the other on the application pool. The
 * ranking reply is handled on the main thread and starts the match-list request. The parsed lists
 * come back through the same handler, which swaps them into the fields and rebuilds the adapters.
 * refresh() runs the whole chain again.
 */
package com.lorlevio.fragment;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.lorlevio.MyApplication;
import com.lorlevio.R;
import com.lorlevio.activity.LOL3rdMatchLotteryActivity;
import com.lorlevio.activity.LOLMatchLotteryActivity;
import com.lorlevio.activity.LoginActivity;
import com.lorlevio.activity.MainActivity;
import com.lorlevio.data.BBRankItem;
import com.lorlevio.data.LOLRecomMatchItem;
import com.lorlevio.data.LOLTeamItem;
import com.lorlevio.net.HttpApi;
import com.lorlevio.net.HttpMsg;
import com.lorlevio.util.DebugUtil;
import com.lorlevio.util.ListViewForScrollView;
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

public class BiBiInteractFragment extends BaseFragment implements View.OnClickListener {

	TextView interact_1st_name, interact_1st_score;
	LinearLayout recomm_match_ll, last_match_ll, rd_match_ll;
	ListViewForScrollView recomMatchListView, lastMatchListView, rdMatchListView;

	/**
	 * Filled field by field on a pool thread in GetBBRankFirst and read by the handler after the
	 * success message. initView replaces it with a new instance each time it runs.
	 */
	BBRankItem mBBRankItem;
	/**
	 * These lists feed the recommended, last and third-party list views, in that order. The
	 * handler replaces each one as a whole instead of changing it in place, so every adapter keeps
	 * the exact list instance it was built with.
	 */
	private List<LOLRecomMatchItem> recomMatchList, lastMatchList, rdMatchList;

	/**
	 * Built in initView and used by MatchAdapter.getView for both team logos. RGB_565 stores each
	 * pixel in two bytes, half of ARGB_8888.
	 */
	DisplayImageOptions options;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Keeps this instance, with its lists and rank item, across configuration changes instead
		// of recreating it.
		setRetainInstance(true);
	}

	@Override
	public void onResume() {
		super.onResume();
		// Paired with onPageEnd in onPause so the analytics page time covers only the visible
		// period.
		MobclickAgent.onPageStart("BiBiInteractFragment");
	}

	@Override
	public void onPause() {
		super.onPause();
		MobclickAgent.onPageEnd("BiBiInteractFragment");
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragment_bibiinteract, null);
		// initView reads the root view through getView(), which returns it only after onCreateView
		// has returned. Posting a message puts the setup off to a later pass of the main loop,
		// when the view is attached to the fragment.
		handler.sendEmptyMessage(ResponseStatus.ONCREATE);
		return view;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
	}

	/**
	 * Binds the header buttons and the three section containers, creates a new rank item and empty
	 * lists, then starts the ranking request. Every later step uses the fields set here, so
	 * refresh() works only after this has run once.
	 */
	void initView(View rootView) {

		options = new DisplayImageOptions.Builder().cacheInMemory(true)
				.cacheOnDisk(true).bitmapConfig(Bitmap.Config.RGB_565).build();

		((TextView) rootView.findViewById(R.id.tv_title)).setText("BiBi圈互动");

		TextView leftTextView = (TextView) rootView.findViewById(R.id.btn_left);
		leftTextView.setVisibility(View.VISIBLE);
		leftTextView.setBackgroundResource(R.drawable.menu);
		leftTextView.setOnClickListener(this);

		TextView rightTextView = (TextView) rootView
				.findViewById(R.id.btn_right);
		rightTextView.setVisibility(View.VISIBLE);
		rightTextView.setBackgroundResource(R.drawable.tipmu2);
		rightTextView.setOnClickListener(this);

		interact_1st_name = (TextView) rootView
				.findViewById(R.id.interact_1st_name);
		interact_1st_score = (TextView) rootView
				.findViewById(R.id.interact_1st_score);

		recomm_match_ll = (LinearLayout) rootView
				.findViewById(R.id.interact_recomm_match_ll);
		last_match_ll = (LinearLayout) rootView
				.findViewById(R.id.interact_last_match_ll);
		rd_match_ll = (LinearLayout) rootView
				.findViewById(R.id.interact_3rd_match_ll);

		recomMatchListView = (ListViewForScrollView) rootView
				.findViewById(R.id.interact_recomm_match_listview);
		lastMatchListView = (ListViewForScrollView) rootView
				.findViewById(R.id.interact_last_match_listview);
		rdMatchListView = (ListViewForScrollView) rootView
				.findViewById(R.id.interact_3rd_match_listview);

		mBBRankItem = new BBRankItem();
		recomMatchList = new ArrayList<LOLRecomMatchItem>();
		lastMatchList = new ArrayList<LOLRecomMatchItem>();
		rdMatchList = new ArrayList<LOLRecomMatchItem>();

		GetBBRankFirst();
	}

	@Override
	public void onClick(View v) {
		// Both header buttons open side menus of the host, so this fragment must be hosted by
		// MainActivity for these casts to succeed.
		switch (v.getId()) {
		case R.id.btn_left:
			((MainActivity) getActivity()).showMenu();
			break;
		case R.id.btn_right:
			((MainActivity) getActivity()).showMenu2();
			break;
		default:
			break;
		}
	}

	/**
	 * Fetches the top-ranked user on a pool thread. On success with a "res" object, the rank item
	 * is filled and the handler paints the header and then starts GetMatchList. On success without
	 * "res", the match list is requested directly from this thread and the header is left as it
	 * was. A failure code shows "resDesp" in a dialog and ends the chain there.
	 */
	private void GetBBRankFirst() {
		// The progress shown here is dismissed at the end of GetMatchList, or here when this call
		// fails or is refused.
		showProgress();
		// The Thread only serves as a Runnable: it is handed to the pool's execute and never
		// started by itself.
		Thread td = new Thread(new Runnable() {
			@Override
			public void run() {
				HttpApi httpApi = new HttpApi();
				String res = httpApi.get(HttpApi.getbbrankfirst, null);

				if (!MyUtil.isEmpty(res)) {
					try {
						JSONObject resJson = new JSONObject(res);

						if (resJson.optString("resCode").equals(HttpMsg.SUCCESS)) {
							JSONObject json = resJson.optJSONObject("res");
							if (json != null) {
								// Read with optInt and optString, so a missing key gives 0 or ""
								// instead of throwing.
								mBBRankItem.user_id = json.optInt("user_id");
								mBBRankItem.getScore = json.optInt("getScore");

								mBBRankItem.win = json.optInt("win");
								mBBRankItem.lose = json.optInt("lose");

								mBBRankItem.userName = json
										.optString("userName");
								mBBRankItem.nickName = json
										.optString("nickName");
								mBBRankItem.winrate = json.optString("winrate");

								handler.sendEmptyMessage(ResponseStatus.INTERACT_GET_BBRANK_SUCCESS);
							} else {
								GetMatchList();
							}
						} else {
							dismissProgress();
							Message msg = new Message();
							msg.what = ResponseStatus.ERROR;
							msg.obj = resJson.optString("resDesp");
							handler.sendMessage(msg);
						}

					} catch (JSONException e) {
						e.printStackTrace();
						DebugUtil.debug(e.toString());
					}
				} else {
					dismissProgress();
				}
			}
		});
		MyApplication.getInstance().getPool().execute(td);
	}

	/**
	 * Fetches the three match groups on a pool thread and parses them into new lists. All three go
	 * to the handler in one message, as an array ordered recommended, last, third-party. Progress
	 * is dismissed after the if block, so an empty reply, a failure code or a caught JSON error
	 * all end with it closed.
	 */
	private void GetMatchList() {
		Thread td = new Thread(new Runnable() {
			@Override
			public void run() {

				HttpApi httpApi = new HttpApi();
				String res = httpApi.get(HttpApi.getmatchlist, null);
				if (!StringUtils.isEmpty(res)) {
					try {
						JSONObject resJson = new JSONObject(res);
						String resCode = resJson.optString("resCode");
						if (resCode.equals(HttpMsg.SUCCESS)) {

							JSONObject json = resJson.optJSONObject("res");
							// The lists that come are built here and put in place by 223 on the
							// main thread, where the adapters read them.
							List<LOLRecomMatchItem> recom = recomMatchList, last = null, rd = null;

							// A reply without "res" leaves all three lists as they are.
							if (json != null && !json.isNull("recomMatch")) {
								JSONArray recommJson = json
										.optJSONArray("recomMatch");
								if (recommJson.length() > 0) {
									// Each list is replaced only when the new array has at least
									// one entry, so a missing or empty array keeps the previous
									// contents on refresh.
									recom = new ArrayList<LOLRecomMatchItem>();
									for (int i = 0; i < recommJson.length(); i++) {
										JSONObject jsonobj = recommJson
												.optJSONObject(i);
										LOLRecomMatchItem item = new LOLRecomMatchItem();

										item.type = jsonobj.optInt("type");
										// Recommended entries mix both kinds. Type 1 takes its id
										// from "lolmatch_id" and any other type from
										// "lol3rdmatch_id". The click handler opens the
										// betting screen of the row's type.
										if (item.type == 1) {
											item.matchID = jsonobj
													.optInt("lolmatch_id");
										} else {
											item.matchID = jsonobj
													.optInt("lol3rdmatch_id");
										}
										item.lolzone_id = jsonobj
												.optInt("lolzone_id");
										item.lolzone_name = jsonobj
												.optString("lolzone_name");
										item.room = jsonobj.optString("room");
										item.matchTime = jsonobj
												.optString("matchTime");
										item.score_a = jsonobj
												.optInt("score_a");
										item.score_b = jsonobj
												.optInt("score_b");

										// intro is taken only when the key holds a non-null value,
										// because optString on a JSON null returns the text
										// "null".
										if (!jsonobj.isNull("intro")) {
											item.intro = jsonobj
													.optString("intro");
										}

										// team_a and team_b are read without a null check, so
										// every entry has to carry both objects.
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

										recom.add(item);

									}
								}
							}

							if (json != null && !json.isNull("lastMatch")) {
								JSONArray lastJson = json
										.optJSONArray("lastMatch");
								if (lastJson.length() > 0) {
									last = new ArrayList<LOLRecomMatchItem>();
									for (int i = 0; i < lastJson.length(); i++) {
										JSONObject jsonobj = lastJson
												.optJSONObject(i);
										LOLRecomMatchItem item = new LOLRecomMatchItem();

										// Every last match is stored as type 1, which matches the
										// fixed standard betting activity in the last-list click
										// handler.
										item.type = 1;
										item.matchID = jsonobj
												.optInt("match_id");
										item.lolzone_id = jsonobj
												.optInt("lolzone_id");
										item.lolzone_name = jsonobj
												.optString("lolzone_name");
										item.room = jsonobj.optString("room");
										item.matchTime = jsonobj
												.optString("matchTime");
										item.score_a = jsonobj
												.optInt("score_a");
										item.score_b = jsonobj
												.optInt("score_b");

										if (!jsonobj.isNull("intro")) {
											item.intro = jsonobj
													.optString("intro");
										}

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

										// 测试是否已经包含到了recom列表中
										boolean canAdd = true;
										// Drops a finished match that also appears among the
										// recommended entries of type 1 with the same id. recom is
										// either the list parsed above or, if that array was
										// missing or empty, the list kept from the previous load.
										// Example: if recommended holds a type-1 entry with id 42
										// and lastMatch brings ids 41 and 42, only 41 is kept.
										if (recom.size() > 0) {
											for (int j = 0; j < recom
													.size(); j++) {
												if (recom.get(j).type == 1
														&& recom
																.get(j).matchID == item.matchID) {
													canAdd = false;
													break;
												}
											}
										}

										if (canAdd) {
											last.add(item);
										}

									}
								}
							}

							if (json != null && !json.isNull("last3rdMatch")) {
								JSONArray rdjson = json
										.optJSONArray("last3rdMatch");
								if (rdjson.length() > 0) {
									rd = new ArrayList<LOLRecomMatchItem>();
									for (int i = 0; i < rdjson.length(); i++) {
										JSONObject jsonobj = rdjson
												.optJSONObject(i);
										LOLRecomMatchItem item = new LOLRecomMatchItem();

										// 第三方比赛
										item.type = 2;
										item.matchID = jsonobj
												.optInt("match_id");
										item.matchTime = jsonobj
												.optString("matchTime");
										item.room = jsonobj.optString("room");
										item.score_a = jsonobj
												.optInt("score_a");
										item.score_b = jsonobj
												.optInt("score_b");

										if (!jsonobj.isNull("intro")) {
											item.intro = jsonobj
													.optString("intro");
										}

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

										// 测试是否已经包含到了recom列表中
										boolean canAdd = true;
										// Same duplicate check as for last matches, except that
										// only recommended entries whose type is exactly 2 count
										// as duplicates.
										if (recom.size() > 0) {
											for (int j = 0; j < recom
													.size(); j++) {
												if (recom.get(j).type == 2
														&& recom
																.get(j).matchID == item.matchID) {
													canAdd = false;
													break;
												}
											}
										}

										if (canAdd) {
											rd.add(item);
										}

									}
								}
							}

							// The handler puts the lists in and rebuilds all three adapters.
							handler.obtainMessage(ResponseStatus.INTERACT_GET_MATCHLIST_SUCCESS, new List[] { recom, last, rd }).sendToTarget();

						} else {
							// On a failure code no list is replaced, and the progress is still
							// dismissed after this block.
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
	 * Built without a Looper argument, so it posts to the looper of the thread that constructs the
	 * fragment. All view updates and list swaps happen inside handleMessage.
	 */
	private Handler handler = new Handler() {

		@Override
		public void handleMessage(Message msg) {

			switch (msg.what) {
			case ResponseStatus.ERROR:
				// msg.obj is the server's "resDesp" string; optString makes it "" when the key is
				// absent.
				showDialog(msg.obj.toString());
				break;
			case ResponseStatus.INTERACT_GET_BBRANK_SUCCESS:
				// Falls back to the account name when the nickname is empty.
				if (!MyUtil.isEmpty(mBBRankItem.nickName)) {
					interact_1st_name.setText(mBBRankItem.nickName);
				} else {
					interact_1st_name.setText(mBBRankItem.userName);
				}
				interact_1st_score.setText("总计赢取：" + mBBRankItem.getScore
						+ " BB豆");

				// The match list is requested only after the header is painted. This keeps the two
				// requests in sequence under one progress indicator.
				GetMatchList();

				break;
			case ResponseStatus.INTERACT_GET_MATCHLIST_SUCCESS:
				List[] lists = (List[]) msg.obj;
				// lists[0] is never null, because GetMatchList starts it from the current field. A
				// null in slots 1 or 2 means that array was missing or empty, so the old list
				// stays.
				recomMatchList = lists[0];
				if (lists[1] != null)
					lastMatchList = lists[1];
				if (lists[2] != null)
					rdMatchList = lists[2];

				// A group with no entries hides its whole section. Otherwise a new adapter and
				// click listener are bound on every load, so nothing from the previous load's
				// adapter is reused.
				if (recomMatchList.size() > 0) {
					recomm_match_ll.setVisibility(View.VISIBLE);
					MatchAdapter recomm_adapter = new MatchAdapter(
							getActivity(), recomMatchList);
					recomMatchListView.setAdapter(recomm_adapter);
					recomMatchListView
							.setOnItemClickListener(new AdapterView.OnItemClickListener() {
								@Override
								public void onItemClick(
										AdapterView<?> adapterView, View view,
										int position, long id) {

									// A guest is sent to login instead. The call goes through
									// getActivity(), so the result returns to the host activity
									// under RequestCode.LOGIN.
									if (MyApplication.mUserInfo == null) {
										Intent mainIntent = new Intent(
												getActivity(),
												LoginActivity.class);
										getActivity().startActivityForResult(
												mainIntent, RequestCode.LOGIN);
									} else {
										// position indexes recomMatchList, the same list instance
										// this adapter was just given, so rows and entries line up
										// until the next load replaces both.
										Intent it = new Intent(getActivity(),
												recomMatchList.get(position).type == 1 ? LOLMatchLotteryActivity.class : LOL3rdMatchLotteryActivity.class);
										it.putExtra("match_id",
												recomMatchList.get(position).matchID);
										getActivity().startActivityForResult(
												it, RequestCode.LOTTERYMATCH);
									}

								}
							});
				} else {
					recomm_match_ll.setVisibility(View.GONE);
				}

				if (lastMatchList.size() > 0) {
					last_match_ll.setVisibility(View.VISIBLE);
					MatchAdapter last_adapter = new MatchAdapter(getActivity(),
							lastMatchList);
					lastMatchListView.setAdapter(last_adapter);
					lastMatchListView
							.setOnItemClickListener(new AdapterView.OnItemClickListener() {
								@Override
								public void onItemClick(
										AdapterView<?> adapterView, View view,
										int position, long id) {

									if (MyApplication.mUserInfo == null) {
										Intent mainIntent = new Intent(
												getActivity(),
												LoginActivity.class);
										getActivity().startActivityForResult(
												mainIntent, RequestCode.LOGIN);
									} else {
										// Always the standard betting screen, since every
										// last-match entry was stored as type 1.
										Intent it = new Intent(getActivity(),
												LOLMatchLotteryActivity.class);
										it.putExtra("match_id",
												lastMatchList.get(position).matchID);
										getActivity().startActivityForResult(
												it, RequestCode.LOTTERYMATCH);
									}

								}
							});
				} else {
					last_match_ll.setVisibility(View.GONE);
				}

				if (rdMatchList.size() > 0) {
					rd_match_ll.setVisibility(View.VISIBLE);
					MatchAdapter rd_adapter = new MatchAdapter(getActivity(),
							rdMatchList);
					rdMatchListView.setAdapter(rd_adapter);
					rdMatchListView
							.setOnItemClickListener(new AdapterView.OnItemClickListener() {
								@Override
								public void onItemClick(
										AdapterView<?> adapterView, View view,
										int position, long id) {

									if (MyApplication.mUserInfo == null) {
										Intent mainIntent = new Intent(
												getActivity(),
												LoginActivity.class);
										getActivity().startActivityForResult(
												mainIntent, RequestCode.LOGIN);
									} else {
										// Always the third-party betting screen, since every entry
										// in this list was stored as type 2.
										Intent it = new Intent(getActivity(),
												LOL3rdMatchLotteryActivity.class);
										it.putExtra("match_id",
												rdMatchList.get(position).matchID);
										getActivity().startActivityForResult(
												it, RequestCode.LOTTERYMATCH);
									}

								}
							});
				} else {
					rd_match_ll.setVisibility(View.GONE);
				}

				break;
			case ResponseStatus.ONCREATE:
				// Runs after onCreateView has returned, so getView() gives back the inflated
				// layout.
				initView(getView());
				break;
			}
		}
	};

	/**
	 * Renders each match of the list it was given as one row, and reuses row views through
	 * MatchViewHolder tags.
	 */
	class MatchAdapter extends BaseAdapter {

		private Context mContext;

		private List<LOLRecomMatchItem> list = null;

		public MatchAdapter(Context mContext, List<LOLRecomMatchItem> list) {
			this.mContext = mContext;
			this.list = list;
		}

		@Override
		public int getCount() {
			// A null list counts as empty, giving zero rows.
			return list == null ? 0 : list.size();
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
		public View getView(final int position, View convertView,
				ViewGroup parent) {

			View view = convertView;
			final LOLRecomMatchItem item = list.get(position);

			final MatchViewHolder holder;
			// Only a fresh row inflates the layout and looks up its views; a recycled row gets
			// them back from its tag.
			if (convertView == null) {

				holder = new MatchViewHolder();

				view = LayoutInflater.from(getActivity()).inflate(
						R.layout.lol_match_holder, null);

				holder.match_img_a = (RoundImageView) view
						.findViewById(R.id.lol_match_img_a);
				holder.match_img_b = (RoundImageView) view
						.findViewById(R.id.lol_match_img_b);
				holder.match_date_tv = (TextView) view
						.findViewById(R.id.lol_match_date);
				holder.match_time_tv = (TextView) view
						.findViewById(R.id.lol_match_time);
				holder.match_score_a_tv = (TextView) view
						.findViewById(R.id.lol_match_score_a);
				holder.match_score_b_tv = (TextView) view
						.findViewById(R.id.lol_match_score_b);
				holder.match_team_a_tv = (TextView) view
						.findViewById(R.id.lol_match_team_a);
				holder.match_team_b_tv = (TextView) view
						.findViewById(R.id.lol_match_team_b);
				holder.match_checkin_btn = (RelativeLayout) view
						.findViewById(R.id.lol_match_checkin_btn);
				holder.match_zone = (TextView) view
						.findViewById(R.id.lol_match_zone);
				holder.match_room = (TextView) view
						.findViewById(R.id.lol_match_room);

				view.setTag(holder);

			} else {
				holder = (MatchViewHolder) view.getTag();
			}

			// matchTime must look like "date time", with the date split by '-'. Integer.valueOf
			// drops leading zeros, so a month "03" and day "07" print as 3月 and 7日. The time part
			// "19:30:00" is cut to its first five characters, "19:30". A value with no space or
			// fewer than three date parts throws here.
			String[] date = item.matchTime.split(" ")[0].split("-");

			String matchDate = date[0] + "年" + Integer.valueOf(date[1]) + "月"
					+ Integer.valueOf(date[2]) + "日";

			String matchTime = item.matchTime.split(" ")[1].substring(0, 5);

			holder.match_date_tv.setText(matchDate);
			holder.match_time_tv.setText(matchTime);

			// Logos load asynchronously through the shared ImageLoader with the options from
			// initView; an empty URL makes no request.
			if (!MyUtil.isEmpty(item.team_a.headimg)) {
				ImageLoader.getInstance().displayImage(item.team_a.headimg,
						holder.match_img_a, options);
			}
			if (!MyUtil.isEmpty(item.team_b.headimg)) {
				ImageLoader.getInstance().displayImage(item.team_b.headimg,
						holder.match_img_b, options);
			}

			holder.match_score_a_tv.setText(MyUtil
					.getFormatScore(item.score_a));
			holder.match_score_b_tv.setText(MyUtil
					.getFormatScore(item.score_b));

			holder.match_team_a_tv.setText(item.team_a.teamName);
			holder.match_team_b_tv.setText(item.team_b.teamName);

			if (!MyUtil.isEmpty(item.lolzone_name)) {
				holder.match_zone.setText(item.lolzone_name);
			}

			// intro is applied after the zone name, so when both are set the row shows the intro.
			if (!MyUtil.isEmpty(item.intro)) {
				holder.match_zone.setText(item.intro);
			}

			// The room label is shown only when there is room text, and collapsed otherwise.
			if (!MyUtil.isEmpty(item.room)) {
				holder.match_room.setVisibility(View.VISIBLE);
				holder.match_room.setText(item.room);
			} else {
				holder.match_room.setVisibility(View.GONE);
			}

			return view;
		}
	}

	/**
	 * Holds a row's views so getView looks each one up only once per inflated row.
	 */
	class MatchViewHolder {
		public RoundImageView match_img_a, match_img_b;
		public TextView match_date_tv, match_time_tv;
		public TextView match_score_a_tv, match_score_b_tv;
		public TextView match_team_a_tv, match_team_b_tv;
		public RelativeLayout match_checkin_btn;
		public TextView match_zone, match_room;
	}

	/**
	 * Runs the full chain again: shows progress, reloads the ranking header, then the match lists.
	 * initView must have run first, since the chain writes into mBBRankItem and the views bound
	 * there.
	 */
	public void refresh() {
		GetBBRankFirst();
	}
}
