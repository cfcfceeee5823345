/*
 * Shows the bean pool total for one league match and lets a logged-in user add a fixed 1000 beans
 * to it. setRootView reads the match id from the intent, and initView wires the title bar and the
 * pool icon, then starts the first load. GetLeagueGoldPool and AddLeagueGoldPool run their HTTP
 * calls on the application's pool and write the shared fields goldpool and isOpenGoldPool from
 * that worker. They then post a status code to handler, which updates the views on the UI thread.
 * A click on the icon checks the login and the open flag before it asks to confirm a donation. A
 * RESULT_OK return from login or from the rank screen reloads the pool.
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

public class MatchGoldPoolActivity extends BaseActivity implements
		View.OnClickListener {

	TextView matchgoldpool_gold;
	ImageView matchgoldpool_1000;
	/**
	 * Pool total from the last successful get or add call, written on the worker thread before
	 * handler is told to show it.
	 */
	long goldpool;
	/**
	 * Greater than zero means donations are allowed; it stays 0 until a load succeeds, and optInt
	 * also yields 0 when the field is missing, so the pool then counts as closed.
	 */
	int isOpenGoldPool;
	
	private int leaguematchID;
	
	@Override
	public void setRootView() {
		setContentView(R.layout.activity_matchgoldpool);

		// This is -1 when the starter sent no id, and it is still passed to the server as "-1".
		leaguematchID = getIntent().getIntExtra("leaguematchID",-1);
		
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
		TextView tv_title = (TextView) findViewById(R.id.tv_title);
		tv_title.setText("豆池");
		TextView btn_left = (TextView) findViewById(R.id.btn_left);
		btn_left.setBackgroundResource(R.drawable.back_btn);
		btn_left.setVisibility(View.VISIBLE);
		btn_left.setOnClickListener(this);
		TextView btn_right = (TextView) findViewById(R.id.btn_right);
		btn_right.setText("捐豆榜");
		btn_right.setVisibility(View.VISIBLE);
		btn_right.setOnClickListener(this);
		
		ImageView matchgoldpool_icon = (ImageView) findViewById(R.id.matchgoldpool_icon);
		matchgoldpool_icon.setOnClickListener(this);
		matchgoldpool_gold = (TextView) findViewById(R.id.matchgoldpool_gold);
		matchgoldpool_1000 = (ImageView) findViewById(R.id.matchgoldpool_1000);
		
		
		// Loads the pool at once so the total and the open flag are known before the icon is
		// clicked.
		GetLeagueGoldPool();
	}
	
	// 1: pool loaded, 266: donation succeeded (show +1000 animation), 104: server error message
	private Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case ResponseStatus.SUCCESS:
				if (goldpool > 0) {
					// Integer division drops the remainder, so 2500 shows "2k BB豆" and 999 shows
					// "0k BB豆".
					matchgoldpool_gold.setText(goldpool/1000+"k BB豆");
				}else {
					matchgoldpool_gold.setText("0 BB豆");
				}
				break;
			case ResponseStatus.ADD_GOLDPOOL_OK:
				if (goldpool > 0) {
					matchgoldpool_gold.setText(goldpool/1000+"k BB豆");
				}else {
					matchgoldpool_gold.setText("0 BB豆");
				}
				// Fades the +1000 image in over 1500 ms, and the listener then fades it out over
				// another 1500 ms.
				Animation animation1 = new AlphaAnimation(0.0f,1.0f);
				animation1.setDuration(1500);
		        matchgoldpool_1000.startAnimation(animation1);
		        animation1.setAnimationListener(new Animation.AnimationListener() {
					
					@Override
					public void onAnimationStart(Animation animation) {
						// The image is made visible only when the fade-in starts, so it appears
						// together with the animation.
						matchgoldpool_1000.setVisibility(View.VISIBLE);
					}
					
					@Override
					public void onAnimationRepeat(Animation animation) {
					}
					
					@Override
					public void onAnimationEnd(Animation animation) {
						Animation animation2 = new AlphaAnimation(1.0f,0.0f);
						animation2.setDuration(1500);
				        matchgoldpool_1000.startAnimation(animation2);
				        matchgoldpool_1000.setVisibility(View.GONE);
					}
				});
				break;
			case ResponseStatus.ERROR:
				// msg.obj holds the server's resDesp text, set on the worker thread.
				showDialog(msg.obj.toString());
				break;
			default:
				break;
			}
		}
	};
	
	private void GetLeagueGoldPool() {
		// The progress indicator is dismissed at the end of run on every path, including an empty
		// reply or a JSON error, and neither of these posts anything to handler.
		showProgress();
		Thread td = new Thread(new Runnable() {
			@Override
			public void run() {
				HttpApi httpApi = new HttpApi();
				List<NameValuePair> params = new ArrayList<NameValuePair>();
				params.add(new BasicNameValuePair("leaguematch_id", ""+leaguematchID));
				String res = httpApi.get(HttpApi.getleaguegoldpool, params);
				if (!StringUtils.isEmpty(res)) {
					try {
						JSONObject json = new JSONObject(res);
						String resCode = json.optString("resCode");
						if (resCode.equals(HttpMsg.SUCCESS)) {
							// Both fields are stored before the message is sent, so handler reads
							// the new values.
							isOpenGoldPool = json.optJSONObject("res").optInt("isOpenGoldPool");
							goldpool = json.optJSONObject("res").optLong("goldpool");
							handler.sendEmptyMessage(ResponseStatus.SUCCESS);
							
						} else if (resCode.equals(HttpMsg.TOKENOVERDUE)) {
							// An expired token clears the shared session and opens login; a
							// RESULT_OK return then reloads the pool through onActivityResult.
							MyApplication.token=null;
							MyApplication.mUserInfo=null;
							Intent mainIntent = new Intent(MatchGoldPoolActivity.this, LoginActivity.class);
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
	
	private void AddLeagueGoldPool() {
		showProgress();
		Thread td = new Thread(new Runnable() {
			@Override
			public void run() {
				HttpApi httpApi = new HttpApi();
				List<NameValuePair> params = new ArrayList<NameValuePair>();
				// onClick reaches this call only when mUserInfo is set, and this sends the stored
				// token with the donation.
				params.add(new BasicNameValuePair("token", MyApplication.token));
				params.add(new BasicNameValuePair("leaguematch_id", ""+leaguematchID));
				// The amount is fixed at 1000, and the reply's goldpool replaces the local total
				// rather than being added to it.
				params.add(new BasicNameValuePair("gold", "1000"));
				String res = httpApi.post(HttpApi.addleaguegoldpool, params);
				if (!StringUtils.isEmpty(res)) {
					try {
						JSONObject json = new JSONObject(res);
						String resCode = json.optString("resCode");
						if (resCode.equals(HttpMsg.SUCCESS)) {
							goldpool = json.optJSONObject("res").optLong("goldpool");
							handler.sendEmptyMessage(ResponseStatus.ADD_GOLDPOOL_OK);
							
						} else if (resCode.equals(HttpMsg.TOKENOVERDUE)) {
							MyApplication.token=null;
							MyApplication.mUserInfo=null;
							Intent mainIntent = new Intent(MatchGoldPoolActivity.this, LoginActivity.class);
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
	
	@Override
	public void onClick(View v) {
		Intent it;
		switch (v.getId()) {
		case R.id.matchgoldpool_icon:
			// A user without session info is sent to login instead of getting the donation dialog.
			if (MyApplication.mUserInfo==null) {
				Intent mainIntent = new Intent(MatchGoldPoolActivity.this, LoginActivity.class);
				startActivityForResult(mainIntent, RequestCode.LOGIN);
			}else {
				// The open flag comes from the last load; confirming runs AddLeagueGoldPool, and
				// cancelling only closes the dialog.
				if (isOpenGoldPool>0) {
					new AlertDialog.Builder(this)
					.setTitle("提示")
					.setMessage("向豆池注入1000BB豆吗？")
					.setPositiveButton("确认",
							new DialogInterface.OnClickListener() {
								public void onClick(
										DialogInterface dialog,
										int which) {
									AddLeagueGoldPool();
								}
							})
					.setNegativeButton("取消",
							new DialogInterface.OnClickListener() {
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
			it = new Intent(this, MatchGoldPoolRankActivity.class);
			it.putExtra("leaguematchID",leaguematchID);
			// Opened for a result so that the rank screen's back button, which returns RESULT_OK,
			// reloads the pool here.
			startActivityForResult(it, RequestCode.GOLDPOOL_RANK);
			break;
		default:
			break;
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent result) {
		// A return from the rank screen (2813) or from login (2801) with RESULT_OK reloads the
		// pool.
		if((requestCode == RequestCode.GOLDPOOL_RANK || requestCode == RequestCode.LOGIN) && resultCode == RESULT_OK) {
			GetLeagueGoldPool();
		}
	}
	
}
