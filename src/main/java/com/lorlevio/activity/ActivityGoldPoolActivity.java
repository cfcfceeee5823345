/*
 * Shows the current total of a gold pool (shown as BB豆) for one activity and lets a logged-in user
 * add 1000 to it. setRootView reads the activity id from the intent and builds the views. It then
 * calls GetActivityGoldPool, which runs an HTTP GET on the application's thread pool, stores the
 * open flag and the total in fields, and posts a message to handler, which redraws the total on
 * the UI thread. Tapping the pool icon asks for confirmation and calls AddActivityGoldPool, whose
 * POST returns the new total and makes the matchgoldpool_1000 image fade in and out. An expired
 * token clears the stored session and opens the login screen.
 */
package com.lorlevio.activity;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.ImageView;
import android.widget.TextView;

import com.lorlevio.MyApplication;
import com.lorlevio.R;
import com.lorlevio.net.HttpApi;
import com.lorlevio.net.HttpMsg;
import com.lorlevio.util.DebugUtil;
import com.lorlevio.util.RequestCode;
import com.lorlevio.util.ResponseStatus;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONException;
import org.json.JSONObject;
import org.kymjs.kjframe.utils.StringUtils;

public class ActivityGoldPoolActivity extends BaseActivity implements View.OnClickListener {

	/**
	 * Sent with every request; it is -1 when the starting intent carries no "activity_id" extra.
	 */
	private int activity_id;

	/**
	 * Pool total as last reported by the server; the worker thread writes it before posting the
	 * message that makes handler display it.
	 */
	long goldpool;

	/**
	 * Server flag; any value above 0 allows adding to the pool. It stays 0 until the first fetch
	 * succeeds, so a tap before that shows the closed-pool dialog.
	 */
	int isOpenGoldPool;

	TextView matchgoldpool_gold;

	ImageView matchgoldpool_1000;

	@Override
	public void setRootView() {
		setContentView(R.layout.activity_matchgoldpool);

		activity_id = getIntent().getIntExtra("activity_id", -1);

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
	 * Runs on the thread that created the activity, so the worker threads post messages here
	 * instead of touching views themselves.
	 */
	private Handler handler = new Handler() {
		@SuppressWarnings("deprecation")
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case ResponseStatus.SUCCESS:
				// The total is shown in thousands with integer division: 2500 becomes "2k BB豆" and
				// 999 becomes "0k BB豆". A zero or negative total shows "0 BB豆".
				if (goldpool > 0) {
					matchgoldpool_gold.setText(goldpool
							/ 1000 + "k BB豆");
				} else {
					matchgoldpool_gold.setText(
							"0 BB豆");
				}
				break;
			case ResponseStatus.ADD_GOLDPOOL_OK:

				if (goldpool > 0) {
					matchgoldpool_gold.setText(goldpool
							/ 1000 + "k BB豆");
				} else {
					matchgoldpool_gold.setText(
							"0 BB豆");
				}

				// Fades the image in over 1500 ms. The listener below makes it visible when this
				// starts and, when it ends, starts a 1500 ms fade-out and sets the image GONE.
				AlphaAnimation alphaAnimation = new AlphaAnimation(0, 1);// 透明
				// 设置动画持续时间
				alphaAnimation.setDuration(1500);

				matchgoldpool_1000.startAnimation(alphaAnimation);

				alphaAnimation.setAnimationListener(new Animation.AnimationListener() {

					@Override
					public void onAnimationStart(Animation animation) {
						matchgoldpool_1000.setVisibility(View.VISIBLE);
					}

					@Override
					public void onAnimationRepeat(Animation animation) {

					}

					@Override
					public void onAnimationEnd(Animation animation) {

						// 透明
						AlphaAnimation alphaAnimation = new AlphaAnimation(1, 0);
						alphaAnimation.setDuration(1500);

						matchgoldpool_1000.startAnimation(alphaAnimation);
						matchgoldpool_1000.setVisibility(View.GONE);
					}
				});

				break;

			case ResponseStatus.ERROR:
				// msg.obj holds the server's resDesp text, set by the request methods below.
				showDialog(msg.obj.toString());
				break;

			default:
				break;
			}
		}

	};

	void initView() {

		((TextView) findViewById(R.id.tv_title)).setText("豆池");
		TextView leftTextView = (TextView) findViewById(R.id.btn_left);
		leftTextView.setBackgroundResource(R.drawable.back_btn);
		leftTextView.setVisibility(View.VISIBLE);
		leftTextView.setOnClickListener(this);

		TextView rightTextView = (TextView) findViewById(R.id.btn_right);
		rightTextView.setText("捐豆榜");
		rightTextView.setVisibility(View.VISIBLE);
		rightTextView.setOnClickListener(this);

		ImageView matchgoldpool_icon = (ImageView) findViewById(R.id.matchgoldpool_icon);
		matchgoldpool_icon.setOnClickListener(this);

		matchgoldpool_gold = (TextView) findViewById(R.id.matchgoldpool_gold);

		matchgoldpool_1000 = (ImageView) findViewById(R.id.matchgoldpool_1000);

		// Loads the pool only after the views exist, because handler writes into
		// matchgoldpool_gold.
		GetActivityGoldPool();
	}

	private void GetActivityGoldPool() {

		// The progress indicator is dismissed at the end of the worker's run whatever the outcome.
		// After an empty reply or a JSON parse error no message is sent and the displayed total
		// stays as it was.
		showProgress();
		Thread td = new Thread(new Runnable() {
			@Override
			public void run() {
				HttpApi httpApi = new HttpApi();
				List<NameValuePair> params = new ArrayList<NameValuePair>();

				params.add(new BasicNameValuePair("activity_id", activity_id
						+ ""));

				String re = httpApi.get(HttpApi.getactivitygoldpool, params);

				if (!StringUtils.isEmpty(re)) {
					try {
						JSONObject json = new JSONObject(re);
						String resCode = json.optString("resCode");
						if (resCode.equals(HttpMsg.SUCCESS)) {

							// Both values come from the "res" object, and only when resCode equals
							// HttpMsg.SUCCESS.
							isOpenGoldPool = json.optJSONObject("res").optInt(
									"isOpenGoldPool");
							goldpool = json.optJSONObject("res").optLong(
									"goldpool");

							handler.sendEmptyMessage(ResponseStatus.SUCCESS);
						} else if (resCode.equals(HttpMsg.TOKENOVERDUE)) {

							// Clearing the static session also makes the next tap on the pool icon
							// go to login.
							MyApplication.token = null;
							MyApplication.mUserInfo = null;

							Intent mainIntent = new Intent(
									ActivityGoldPoolActivity.this,
									LoginActivity.class);
							ActivityGoldPoolActivity.this.startActivityForResult(
									mainIntent, RequestCode.LOGIN);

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

	private void AddActivityGoldPool() {

		showProgress();
		Thread td = new Thread(new Runnable() {
			@Override
			public void run() {
				HttpApi httpApi = new HttpApi();
				List<NameValuePair> params = new ArrayList<NameValuePair>();

				params.add(new BasicNameValuePair("token",
						MyApplication.token));
				params.add(new BasicNameValuePair("activity_id", activity_id
						+ ""));

				// The amount is fixed; the confirmation dialog offers only this 1000.
				params.add(new BasicNameValuePair("gold", "1000"));

				String re = httpApi.post(HttpApi.addactivitygoldpool, params);

				if (!StringUtils.isEmpty(re)) {
					try {
						JSONObject json = new JSONObject(re);
						String resCode = json.optString("resCode");
						if (resCode.equals(HttpMsg.SUCCESS)) {

							// Only the total is refreshed here; isOpenGoldPool keeps the value
							// from the last fetch.
							goldpool = json.optJSONObject("res").optLong(
									"goldpool");

							handler.sendEmptyMessage(ResponseStatus.ADD_GOLDPOOL_OK);
						} else if (resCode.equals(HttpMsg.TOKENOVERDUE)) {

							MyApplication.token = null;
							MyApplication.mUserInfo = null;

							Intent mainIntent = new Intent(
									ActivityGoldPoolActivity.this,
									LoginActivity.class);
							ActivityGoldPoolActivity.this.startActivityForResult(
									mainIntent, RequestCode.LOGIN);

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

	@Override
	public void onClick(View v) {
		switch (v.getId()) {

		case R.id.matchgoldpool_icon:
			// Without user info the tap opens login instead of offering the donation.
			if (MyApplication.mUserInfo == null) {
				Intent mainIntent = new Intent(this, LoginActivity.class);
				startActivityForResult(mainIntent, RequestCode.LOGIN);
			} else {
				if (isOpenGoldPool>0) {

					new AlertDialog.Builder(this)
							.setTitle("提示")
							.setMessage("向豆池注入1000BB豆吗？")
							.setPositiveButton("确认",
									new DialogInterface.OnClickListener() {
										@Override
										public void onClick(
												DialogInterface dialog,
												int which) {

											AddActivityGoldPool();
										}
									})
							.setNegativeButton("取消",
									new DialogInterface.OnClickListener() {
										@Override
										public void onClick(
												DialogInterface dialog,
												int which) {

										}
									}).show();

				} else {
					showDialog("豆池已关闭");
				}
			}

			break;

		case R.id.btn_left:
			finish();
			break;

		case R.id.btn_right:
			Intent rank_it = new Intent(this,
					ActivityGoldPoolRankActivity.class);
			rank_it.putExtra("activity_id", activity_id);
			// Started for a result so that onActivityResult can reload the total when the ranking
			// screen closes.
			startActivityForResult(rank_it, RequestCode.GOLDPOOL_RANK);
			break;
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent result) {
		// The total reloads only when the ranking screen returns RESULT_OK, which its back button
		// sets. A return from the login screen causes no reload here.
		if (requestCode == RequestCode.GOLDPOOL_RANK
				&& resultCode == RESULT_OK) {
			GetActivityGoldPool();
		}
	}

}
