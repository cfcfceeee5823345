/*
 * Shows one match and lets the user bet on it with their balance of B points. setRootView builds
 * the views, zeroes the state and starts GetUserScore on the app pool. Worker threads fetch the
 * balance, then the match, then place bets. Each one writes the shared fields score and item and
 * posts a code to handler, which updates the views on the main thread. The match is requested only
 * after the balance arrives, through the message code 1. A bet sends the amount and outcome code
 * that a dialog stored in lotteryScore and lotteryCode.
 */
package com.lorlevio.activity;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.View;
import android.widget.LinearLayout;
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
import com.lorlevio.util.ResponseStatus;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONException;
import org.json.JSONObject;
import org.kymjs.kjframe.utils.StringUtils;
import org.kymjs.kjframe.widget.RoundImageView;

public class LOL3rdMatchLotteryActivity extends BaseActivity implements
		View.OnClickListener {
	TextView score_tv;
	TextView lol_match_not_exist_tv;
	LinearLayout lol_match_lottery_ll;
	RelativeLayout lol_match_lottery_btn1, lol_match_lottery_btn2,
			lol_match_lottery_btn3;
	RoundImageView match_img_a, match_img_b;
	TextView match_date_tv, match_time_tv, match_score_a_tv, match_score_b_tv,
			match_team_a_tv, match_team_b_tv;
	TextView match_zone;

	DisplayImageOptions options;
	/**
	 * User's current balance, written by worker threads from server replies and shown as "<n> B"
	 * by handler.
	 */
	int score;
	/**
	 * Amount for the next bet. It is set from arrayScore choices via getLotteryScore and read by
	 * LotteryMatch on a worker thread.
	 */
	int lotteryScore;
	/**
	 * Outcome code for the next bet (1, 2 or 3), set by the dialog's confirm button just before
	 * LotteryMatch runs.
	 */
	int lotteryCode;

	/**
	 * Match built by GetMatchById and read by handler and onClick. It stays null until the match
	 * reply has been parsed.
	 */
	LOLMatchItem item;
	/**
	 * Labels for the bet dialog, in the same index order as getLotteryScore; "1w" and "10w" pair
	 * with 10000 and 100000.
	 */
	final String[] arrayScore = { "100 B", "500 B", "1000 B", "5000 B", "1w B",
			"10w B" };

	/**
	 * Match id from the launching Intent. It is -1 when the extra is absent, and is then sent to
	 * the server as "-1".
	 */
	private int match_id;

	/**
	 * Runs on the main thread, so worker threads change views only by posting a code here. Fields
	 * are read when the message is handled, not when it was sent.
	 */
	private Handler handler = new Handler() {

		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case ResponseStatus.ERROR:
				showDialog(msg.obj.toString());
				break;
			case ResponseStatus.LOL_MATCH_LOTTERY_NOTEXIST:
				lol_match_not_exist_tv.setVisibility(View.VISIBLE);
				lol_match_lottery_ll.setVisibility(View.GONE);
				break;
			case ResponseStatus.GET_LOL_MATCH_LOTTERY_SUCCESS:
				lol_match_not_exist_tv.setVisibility(View.GONE);
				// A reply whose match_id is missing parses to 0, so the details panel stays hidden
				// even though the not-exist text is also hidden.
				if (item != null && item.matchID > 0) {
					lol_match_lottery_ll.setVisibility(View.VISIBLE);
					if (!MyUtil.isEmpty(item.team_a.headimg)) {
						ImageLoader.getInstance().displayImage(
								item.team_a.headimg, match_img_a, options);
					}
					if (!MyUtil.isEmpty(item.team_b.headimg)) {
						ImageLoader.getInstance().displayImage(
								item.team_b.headimg, match_img_b, options);
					}
					// Needs matchTime as a date, a space, then a time, with the date split by
					// dashes. Integer.valueOf drops leading zeros, so a month of "06" is shown as
					// 6.
					String[] date = item.matchTime.split(" ")[0].split("-");
					String matchDate = date[0] + "年" + Integer.valueOf(date[1])
							+ "月" + Integer.valueOf(date[2]) + "日";
					// Keeps the first five characters of the time part, so "18:30:00" shows as
					// "18:30".
					String matchTime = item.matchTime.split(" ")[1].substring(0,
							5);
					match_date_tv.setText(matchDate);
					match_time_tv.setText(matchTime);
					match_score_a_tv.setText(MyUtil
							.getFormatScore(item.score_a));
					match_score_b_tv.setText(MyUtil
							.getFormatScore(item.score_b));
					match_team_a_tv.setText(item.team_a.teamName);
					match_team_b_tv.setText(item.team_b.teamName);
					if (!MyUtil.isEmpty(item.intro)) {
						match_zone.setVisibility(View.VISIBLE);
						match_zone.setText(item.intro);
					}
					// The draw bet button appears only when the server reports hasdraw as 1.
					if (item.hasdraw == 1) {
						lol_match_lottery_btn2.setVisibility(View.VISIBLE);
					} else {
						lol_match_lottery_btn2.setVisibility(View.GONE);
					}
				}
				break;
			// LotteryMatch has already stored the new balance and pool totals in score and item;
			// this case only redraws them.
			case ResponseStatus.LOTTERY_MATCH_SUCCESS:
				score_tv.setText(score + " B");
				match_score_a_tv.setText(MyUtil
						.getFormatScore(item.score_a));
				match_score_b_tv.setText(MyUtil
						.getFormatScore(item.score_b));
				break;
			case ResponseStatus.SCOREERROR:
				showDialog("下注BB豆必须大于0");
				break;
			case ResponseStatus.SCORELACK:
				showDialog("BB豆不足");
				break;
			case ResponseStatus.MATCHOVERDUE:
				showDialog("比赛已过期");
				break;
			// Sent by GetUserScore once the balance is stored. Loading the match from here makes
			// the match request wait for the balance request.
			case 1:
				GetMatchById();
				score_tv.setText(score + " B");
				break;
			}
		}
	};

	@Override
	public void setRootView() {
		setContentView(R.layout.activity_lolmatchlottery);
		match_id = getIntent().getIntExtra("match_id", -1);
		// Images are cached in memory and on disk, and decoded as RGB_565 at two bytes per pixel
		// to lower memory use.
		options = new DisplayImageOptions.Builder().cacheInMemory(true)
				.cacheOnDisk(true).bitmapConfig(Bitmap.Config.RGB_565).build();

		initView();

		// Zeroes the balance and the pending bet before the first request so the handler never
		// shows an older value.
		score = 0;
		lotteryScore = 0;
		lotteryCode = 0;

		GetUserScore();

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
		TextView title_tv = (TextView) findViewById(R.id.tv_title);
		title_tv.setText(R.string.lol_match_lottery);

		TextView left_tv = (TextView) findViewById(R.id.btn_left);
		left_tv.setBackgroundResource(R.drawable.back_btn);
		left_tv.setVisibility(View.VISIBLE);
		left_tv.setOnClickListener(this);

		// The title bar's right button is reused as a display for the balance, not as a control.
		score_tv = (TextView) findViewById(R.id.btn_right);
		score_tv.setVisibility(View.VISIBLE);

		lol_match_lottery_ll = (LinearLayout) findViewById(R.id.lol_match_lottery_ll);
		lol_match_not_exist_tv = (TextView) findViewById(R.id.lol_match_lottery_notexist);
		match_img_a = (RoundImageView) findViewById(R.id.lol_match_img_a);
		match_img_b = (RoundImageView) findViewById(R.id.lol_match_img_b);
		match_date_tv = (TextView) findViewById(R.id.lol_match_date);
		match_time_tv = (TextView) findViewById(R.id.lol_match_time);
		match_score_a_tv = (TextView) findViewById(R.id.lol_match_score_a);
		match_score_b_tv = (TextView) findViewById(R.id.lol_match_score_b);
		match_team_a_tv = (TextView) findViewById(R.id.lol_match_team_a);
		match_team_b_tv = (TextView) findViewById(R.id.lol_match_team_b);
		match_zone = (TextView) findViewById(R.id.lol_match_lottery_zone);

		lol_match_lottery_btn1 = (RelativeLayout) findViewById(R.id.lol_match_lottery_btn1);
		lol_match_lottery_btn2 = (RelativeLayout) findViewById(R.id.lol_match_lottery_btn2);
		lol_match_lottery_btn3 = (RelativeLayout) findViewById(R.id.lol_match_lottery_btn3);

		lol_match_lottery_btn1.setOnClickListener(this);
		lol_match_lottery_btn2.setOnClickListener(this);
		lol_match_lottery_btn3.setOnClickListener(this);

	}

	/**
	 * Fetches the balance with the session token on the app pool. On success it stores score and
	 * posts code 1. An expired token clears the session and opens LoginActivity without posting
	 * anything. Any other code posts ERROR with the server's resDesp text.
	 */
	private void GetUserScore() {
		showProgress();
		Thread td = new Thread(new Runnable() {

			@Override
			public void run() {
				HttpApi httpApi = new HttpApi();

				List<NameValuePair> params = new ArrayList<NameValuePair>();
				params.add(new BasicNameValuePair("token", MyApplication.token));

				String res = httpApi.get(HttpApi.getuserscore, params);

				// An empty reply or a JSON parse error posts nothing, so the screen keeps its
				// current state. The progress indicator is still dismissed below.
				if (!StringUtils.isEmpty(res)) {
					try {
						JSONObject json = new JSONObject(res);

						String resCode = json.optString("resCode");

						if (resCode.equals(HttpMsg.SUCCESS)) {// 请求成功
							if (!json.isNull("res")) {
								score = json.optInt("res");
								// BB豆 update UI
								handler.sendEmptyMessage(1);
							}
						} else if (resCode.equals(HttpMsg.TOKENOVERDUE)) {
							MyApplication.token = null;
							MyApplication.mUserInfo = null;

							Intent mainIntent = new Intent(
									LOL3rdMatchLotteryActivity.this,
									LoginActivity.class);
							startActivityForResult(mainIntent, RequestCode.LOGIN);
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

				// Runs on every path through run(), including after a parse error.
				dismissProgress();
			}
		});
		MyApplication.getInstance().getPool().execute(td);
	}

	/**
	 * Loads the match for match_id without a token. It does not show progress itself but dismisses
	 * it at the end. On success it fills a new item and posts GET_LOL_MATCH_LOTTERY_SUCCESS. A
	 * missing match posts LOL_MATCH_LOTTERY_NOTEXIST.
	 */
	private void GetMatchById() {
		Thread td = new Thread(new Runnable() {

			@Override
			public void run() {
				HttpApi httpApi = new HttpApi();
				List<NameValuePair> params = new ArrayList<NameValuePair>();

				params.add(new BasicNameValuePair("match_id", "" + match_id));

				String res = httpApi.get(HttpApi.get3rdmatchbyid, params);

				if (!StringUtils.isEmpty(res)) {
					try {
						JSONObject json = new JSONObject(res);

						String resCode = json.optString("resCode");

						if (resCode.equals(HttpMsg.SUCCESS)) {// 请求成功
							if (!json.isNull("res")) {
								JSONObject resJson = json.optJSONObject("res");

								// A fresh object replaces item, so the main thread never sees a
								// half-filled one through the field until this assignment.
								item = new LOLMatchItem();
								item.type = 2;
								item.matchID = resJson.optInt("match_id");
								item.matchTime = resJson.optString("matchTime");
								item.score_a = resJson.optInt("score_a");
								item.score_b = resJson.optInt("score_b");
								item.score_draw = resJson.optInt("score_draw");
								item.hasdraw = resJson.optInt("hasdraw");
								item.intro = resJson.optString("intro");
								item.url = resJson.optString("url");
								item.lolzone_name = resJson
										.optString("lolzone_name");

								// Both team objects are required. Each is copied field by field
								// into its own LOLTeamItem.
								JSONObject team_a_json = resJson
										.optJSONObject("team_a");
								LOLTeamItem team_a = new LOLTeamItem();
								team_a.headimg = team_a_json
										.optString("headimg");
								team_a.teamId = team_a_json.optInt("teamID");
								team_a.teamName = team_a_json
										.optString("teamName");
								item.team_a = team_a;

								JSONObject team_b_json = resJson
										.optJSONObject("team_b");
								LOLTeamItem team_b = new LOLTeamItem();
								team_b.headimg = team_b_json
										.optString("headimg");
								team_b.teamId = team_b_json.optInt("teamID");
								team_b.teamName = team_b_json
										.optString("teamName");
								item.team_b = team_b;

								handler.sendEmptyMessage(ResponseStatus.GET_LOL_MATCH_LOTTERY_SUCCESS);
							}
						} else if (resCode.equals(HttpMsg.MATCHNOTEXIST)) {
							handler.sendEmptyMessage(ResponseStatus.LOL_MATCH_LOTTERY_NOTEXIST);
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
	 * Places a bet of lotteryScore on item for outcome lotteryCode. Each server error code maps to
	 * its own handler case and dialog text. Requires item to be loaded, since its matchID is sent.
	 */
	private void LotteryMatch() {
		showProgress();
		Thread td = new Thread(new Runnable() {

			@Override
			public void run() {
				HttpApi httpApi = new HttpApi();
				List<NameValuePair> params = new ArrayList<NameValuePair>();

				params.add(new BasicNameValuePair("token", MyApplication.token));
				params.add(new BasicNameValuePair("score", "" + lotteryScore));
				params.add(new BasicNameValuePair("match_id",
						"" + item.matchID));
				params.add(new BasicNameValuePair("lotteryCode", ""
						+ lotteryCode));

				String res = httpApi.post(HttpApi.lottery3rdmatch, params);
				if (!StringUtils.isEmpty(res)) {
					try {
						JSONObject json = new JSONObject(res);

						String resCode = json.optString("resCode");

						if (resCode.equals(HttpMsg.SUCCESS)) {// 请求成功
							if (!json.isNull("res")) {
								JSONObject resjson = json.optJSONObject("res");
								// When res is not an object, the success message is still sent and
								// the old balance and totals are shown again.
								if (resjson != null) {
									// The server reply replaces the local balance rather than
									// subtracting the bet here.
									score = resjson.optInt("score");
									item.score_a = resjson.optInt("score_a");
									item.score_b = resjson.optInt("score_b");
									item.score_draw = resjson.optInt("score_draw");
								}
								handler.sendEmptyMessage(ResponseStatus.LOTTERY_MATCH_SUCCESS);
							}
						} else if (resCode.equals(HttpMsg.SCOREERROR)) {// 下注BB豆必须大于0
							handler.sendEmptyMessage(ResponseStatus.SCOREERROR);
						} else if (resCode.equals(HttpMsg.SCORELACK)) {// BB豆不足
							handler.sendEmptyMessage(ResponseStatus.SCORELACK);
						} else if (resCode.equals(HttpMsg.MATCHOVERDUE)) {// 比赛已过期
							handler.sendEmptyMessage(ResponseStatus.MATCHOVERDUE);
						} else if (resCode.equals(HttpMsg.TOKENOVERDUE)) {
							MyApplication.token = null;
							MyApplication.mUserInfo = null;

							Intent mainIntent = new Intent(
									LOL3rdMatchLotteryActivity.this,
									LoginActivity.class);
							startActivityForResult(mainIntent, RequestCode.LOGIN);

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

	// lotteryCode: 1 = team A wins, 2 = draw, 3 = team B wins
	@Override
	public void onClick(View view) {
		switch (view.getId()) {
		case R.id.lol_match_lottery_btn1:
			// Resets the amount to 100 first because the dialog preselects index 0, and its item
			// listener fires only when the user picks another row. Confirming without touching the
			// list therefore bets 100.
			lotteryScore = getLotteryScore(0);
			new AlertDialog.Builder(LOL3rdMatchLotteryActivity.this)
					.setTitle(item.team_a.teamName + " 队胜？")
					.setIcon(R.drawable.ic_launcher)
					.setSingleChoiceItems(arrayScore, 0,
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int which) {
									// Each row tap overwrites the amount, so the last row chosen
									// before confirming is the one sent.
									lotteryScore = getLotteryScore(which);
								}
							})
					.setPositiveButton("确认",
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int which) {
									// The code is set only on confirm, so cancelling leaves
									// lotteryCode at its previous value, which is unused until the
									// next confirm.
									lotteryCode = 1;
									LotteryMatch();
								}
							}).setNegativeButton("取消", null)
					.show();
			break;
		// The same flow as the first button, with code 2. This button is only visible when the
		// match allows a draw.
		case R.id.lol_match_lottery_btn2:
			lotteryScore = getLotteryScore(0);
			new AlertDialog.Builder(LOL3rdMatchLotteryActivity.this)
					.setTitle("平局？")
					.setIcon(R.drawable.ic_launcher)
					.setSingleChoiceItems(arrayScore, 0,
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int which) {
									lotteryScore = getLotteryScore(which);
								}
							})
					.setPositiveButton("确认",
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int which) {
									lotteryCode = 2;
									LotteryMatch();
								}
							}).setNegativeButton("取消", null)
					.show();
			break;
		// The same flow as the first button, with code 3 and team B's name in the title.
		case R.id.lol_match_lottery_btn3:
			lotteryScore = getLotteryScore(0);
			new AlertDialog.Builder(LOL3rdMatchLotteryActivity.this)
					.setTitle(item.team_b.teamName + " 队胜？")
					.setIcon(R.drawable.ic_launcher)
					.setSingleChoiceItems(arrayScore, 0,
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int which) {
									lotteryScore = getLotteryScore(which);
								}
							})
					.setPositiveButton("确认",
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int which) {
									lotteryCode = 3;
									LotteryMatch();
								}
							}).setNegativeButton("取消", null)
					.show();
			break;
		case R.id.btn_left:
			// RESULT_OK is returned whether or not a bet was placed.
			setResult(RESULT_OK);
			finish();
			break;
		}

	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// The back key takes the same path as the left title button, giving the caller RESULT_OK
		// before finishing.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			setResult(RESULT_OK);
			finish();
			return false;
		} else {
			return super.onKeyDown(keyCode, event);
		}

	}

	// Maps an index of arrayScore to its bet amount
	private int getLotteryScore(int position) {
		// This local variable hides the balance field of the same name, so the mapping never
		// changes the user's balance.
		int score = 0;
		switch (position) {
		case 0:
			score = 100;
			break;
		case 1:
			score = 500;
			break;
		case 2:
			score = 1000;
			break;
		case 3:
			score = 5000;
			break;
		case 4:
			score = 10000;
			break;
		case 5:
			score = 100000;
			break;

		}

		// Any index outside 0 to 5 returns 0.
		return score;
	}

}
