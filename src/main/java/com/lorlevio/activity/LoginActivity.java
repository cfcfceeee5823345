/*
 * Signs the user in by username and password posted to HttpApi.login, or by third-party OAuth
 * through the Umeng social controller followed by HttpApi.login2. On a success resCode, both paths
 * store the returned token in the "lorlevio" preferences and in MyApplication, then getUserInfo
 * loads the profile with that token, stores a UserInfo on MyApplication and finishes with
 * RESULT_OK. Network calls run on the application pool, and server errors reach the UI thread as
 * ResponseStatus.ERROR messages on handler. Third-party login runs in a fixed order: onClick sets
 * platName, then authorize, then getPlatformInfo fills the profile fields, then Login2.
 */
package com.lorlevio.activity;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.lorlevio.MyApplication;
import com.lorlevio.R;
import com.lorlevio.data.UserInfo;
import com.lorlevio.net.HttpApi;
import com.lorlevio.net.HttpMsg;
import com.lorlevio.util.DebugUtil;
import com.lorlevio.util.MyUtil;
import com.lorlevio.util.RequestCode;
import com.lorlevio.util.ResponseStatus;
import com.umeng.analytics.MobclickAgent;
import com.umeng.socialize.bean.SHARE_MEDIA;
import com.umeng.socialize.controller.UMServiceFactory;
import com.umeng.socialize.controller.UMSocialService;
import com.umeng.socialize.controller.listener.SocializeListeners;
import com.umeng.socialize.exception.SocializeException;
import com.umeng.socialize.sso.UMQQSsoHandler;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONException;
import org.json.JSONObject;
import org.kymjs.kjframe.ui.ViewInject;
import org.kymjs.kjframe.utils.PreferenceHelper;
import org.kymjs.kjframe.utils.StringUtils;

/**
 * 登录
 * 
 */
public class LoginActivity extends BaseActivity implements
		View.OnClickListener {
	/**
	 * Password-form fields, read inside the Login worker when the request is built.
	 */
	EditText username, mima;
	ProgressDialog progressDialog;

	/**
	 * Third-party state shared across callbacks. platName picks the info keys read in
	 * getPlatformInfo and the plat_id sent by Login2; the other fields carry values from the OAuth
	 * callbacks into Login2.
	 */
	String platName, uid, screen_name, profile_image_url, access_token;

	/**
	 * The layout is set before initView because initView looks every view up by id.
	 */
	@Override
	public void setRootView() {
		setContentView(R.layout.activity_login);
		initView();
	}

	/**
	 * Pairs with the MobclickAgent.onPause call below so analytics can track the session.
	 */
	public void onResume() {
		super.onResume();
		MobclickAgent.onResume(this);
	}

	public void onPause() {
		super.onPause();
		MobclickAgent.onPause(this);
	}

	void initView() {
		((TextView) findViewById(R.id.tv_title)).setText("登录");
		TextView leftTextView = (TextView) findViewById(R.id.btn_left);
		leftTextView.setBackgroundResource(R.drawable.back_btn);
		leftTextView.setVisibility(View.VISIBLE);
		leftTextView.setOnClickListener(this);
		TextView rightTextView = (TextView) findViewById(R.id.btn_right);
		rightTextView.setText(R.string.login_reg);
		rightTextView.setTextColor(getResources().getColor(R.color.white));
		rightTextView.setVisibility(View.VISIBLE);
		rightTextView.setOnClickListener(this);
		username = (EditText) findViewById(R.id.login_username);
		mima = (EditText) findViewById(R.id.login_pw);
		// The keyboard Done action runs the same check-then-Login sequence as the login button.
		mima.setOnEditorActionListener(new TextView.OnEditorActionListener() {

			@Override
			public boolean onEditorAction(TextView v, int actionId,
					KeyEvent event) {
				if (actionId == EditorInfo.IME_ACTION_DONE) {
					if (check())
						Login();
				}
				// Returning false leaves the event unconsumed, so the default editor-action
				// handling still runs.
				return false;
			}
		});
		((TextView) findViewById(R.id.login_wjmm_btn)).setOnClickListener(this);
		((RelativeLayout) findViewById(R.id.login_btn))
				.setOnClickListener(this);
		((LinearLayout) findViewById(R.id.weixin_ll)).setVisibility(View.GONE);
		((ImageButton) findViewById(R.id.weixin)).setVisibility(View.GONE);
		((ImageButton) findViewById(R.id.weixin)).setOnClickListener(this);
		((ImageButton) findViewById(R.id.weibo)).setOnClickListener(this);
		((ImageButton) findViewById(R.id.qqzone)).setOnClickListener(this);
		// 添加腾讯QQ和QQ空间的支持
		UMQQSsoHandler qqSsoHandler = new UMQQSsoHandler(this, "YOUR_QQ_APP_ID",
				"YOUR_QQ_APP_KEY");
		// Registers QQ SSO with the social SDK so that authorize(SHARE_MEDIA.QQ) can use it.
		qqSsoHandler.addToSocialSDK();
	}

	/**
	 * One social controller shared by authorize and getPlatformInfo.
	 */
	UMSocialService mController = UMServiceFactory
			.getUMSocialService("com.umeng.login");

	/**
	 * 检查输入条件是否合理
	 */
	private boolean check() {
		// EditText.length counts characters, so only truly empty fields are rejected;
		// whitespace-only input passes through to the server.
		if (username.length() == 0 || mima.length() == 0) {
			new AlertDialog.Builder(this)
					.setTitle(R.string.alert_title_error)
					.setMessage(R.string.alert_msg_login_check)
					.setPositiveButton(R.string.alert_btn_ok, null).show();
			return false;
		}
		return true;
	}

	/**
	 * Built with the activity, so handleMessage runs on the main thread and can show dialogs for
	 * the worker threads. Only ERROR is handled; msg.obj comes from optString, which yields ""
	 * rather than null when resDesp is missing.
	 */
	private Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case ResponseStatus.ERROR:
				showDialog(msg.obj.toString());
				dismissProgress();
				break;
			default:
				break;
			}
		}
	};

	private void getUserInfo() {
		Thread td = new Thread(new Runnable() {

			@Override
			public void run() {
				HttpApi httpApi = new HttpApi();

				List<NameValuePair> params = new ArrayList<NameValuePair>();
				// The token must already be set in MyApplication by Login, Login2 or the
				// registration screen before this runs.
				String token = MyApplication.getInstance().token;
				params.add(new BasicNameValuePair("token", token));
				String res = httpApi.get(HttpApi.me, params);
				if (!StringUtils.isEmpty(res)) {
					try {
						JSONObject resJson = new JSONObject(res);
						String resCode = resJson.optString("resCode");
						JSONObject json = resJson.optJSONObject("res");
						// Any other resCode is passed to handler with its resDesp text. An empty
						// response or a JSON parse error shows nothing to the user and only
						// reaches dismissProgress.
						if (resCode.equals(HttpMsg.SUCCESS)) {
							UserInfo mUserInfo = new UserInfo();
							// String fields are set only when MyUtil.isJsonNull says the key holds
							// a value, so absent ones keep the UserInfo defaults. Int fields use
							// optInt, which gives 0 for a missing key.
							if (!MyUtil.isJsonNull(json, "photo"))
								mUserInfo.set_headimg_url(json
										.optString("photo"));
							if (!MyUtil.isJsonNull(json, "idcard"))
								mUserInfo.set_idcard(json.optString("idcard"));
							mUserInfo.set_isVerifyPhone(json
									.optInt("isVerifyPhone"));
							if (!MyUtil.isJsonNull(json, "nickName"))
								mUserInfo.set_nickname(json
										.optString("nickName"));
							mUserInfo.set_province_id(json
									.optInt("province_id"));
							if (!MyUtil.isJsonNull(json, "realName"))
								mUserInfo.set_realName(json
										.optString("realName"));
							if (!MyUtil.isJsonNull(json, "recommCode"))
								mUserInfo.set_recommCode(json
										.optString("recommCode"));
							if (!MyUtil.isJsonNull(json, "checkinTime"))
								mUserInfo.set_checkinTime(json
										.optString("checkinTime"));
							mUserInfo.set_recommCount(json
									.optInt("recommCount"));
							mUserInfo.set_recommVerCount(json
									.optInt("recommVerCount"));
							mUserInfo.set_school_id(json.optInt("school_id"));
							mUserInfo.set_team_id(json.optInt("gameteam_id"));
							mUserInfo.set_score(json.optInt("score"));
							mUserInfo.set_sexy(json.optInt("sexy"));
							if (!MyUtil.isJsonNull(json, "userName"))
								mUserInfo.set_userName(json
										.optString("userName"));
							if (!MyUtil.isJsonNull(json, "userPhone"))
								mUserInfo.set_userPhone(json
										.optString("userPhone"));
							mUserInfo.set_lolzone_id(json.optInt("lolzone_id"));
							mUserInfo.set_lock(json.optInt("lock"));
							if (!MyUtil.isJsonNull(json, "zoneName"))
								mUserInfo.set_zoneName(json
										.optString("zoneName"));
							if (!MyUtil.isJsonNull(json, "schoolName"))
								mUserInfo.set_schoolName(json
										.optString("schoolName"));
							// The profile is published on MyApplication before RESULT_OK, so the
							// caller can read it as soon as this activity returns.
							MyApplication.getInstance().mUserInfo = mUserInfo;
							setResult(RESULT_OK, null);
							finish();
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
				// Reached on every path, including empty responses and parse failures.
				dismissProgress();
			}
		});
		MyApplication.getInstance().getPool().execute(td);
	}

	/**
	 * 登录
	 */
	private void Login() {
		// Progress is shown on the calling thread before the worker starts; the worker's final
		// dismissProgress closes it.
		showProgress();
		Thread td = new Thread(new Runnable() {

			@Override
			public void run() {
				HttpApi httpApi = new HttpApi();

				List<NameValuePair> params = new ArrayList<NameValuePair>();
				params.add(new BasicNameValuePair("username", username.getText()
						.toString()));
				params.add(new BasicNameValuePair("password", mima.getText()
						.toString()));
				params.add(new BasicNameValuePair("umeng_deviceid",
						MyApplication.umeng_deviceid));
				String res = httpApi.post(HttpApi.login, params);
				if (!StringUtils.isEmpty(res)) {
					try {
						JSONObject json = new JSONObject(res);
						if (json.optString("resCode").equals(HttpMsg.SUCCESS)) {
							// On success, "res" holds the session token as a plain string.
							String token = json.optString("res");
							// Saved to the "lorlevio" preference file under "token", and also kept
							// in memory for getUserInfo.
							PreferenceHelper.write(LoginActivity.this,
									"lorlevio", "token", token);

							MyApplication.getInstance().token = token;
							// getUserInfo starts its own pool task. This worker then reaches
							// dismissProgress straight away, so the profile fetch runs with no
							// progress shown.
							getUserInfo();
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
	 * 第三方平台登录
	 */
	private void Login2() {
		showProgress();
		Thread td = new Thread(new Runnable() {

			@Override
			public void run() {
				HttpApi httpApi = new HttpApi();
				// Maps platName to the server's platform id, for example "qq" gives 2. Any other
				// name leaves -1, which is sent as "-1".
				int plat_id = -1;
				if (platName.equals("weibo"))
					plat_id = 1;
				else if (platName.equals("qq"))
					plat_id = 2;
				else if (platName.equals("weixin"))
					plat_id = 3;
				List<NameValuePair> params = new ArrayList<NameValuePair>();
				params.add(new BasicNameValuePair("plat_id", plat_id + ""));
				params.add(new BasicNameValuePair("uid", uid));
				params.add(new BasicNameValuePair("photo", profile_image_url));
				params.add(new BasicNameValuePair("devtype", "android"));
				params.add(new BasicNameValuePair("umeng_deviceid",
						MyApplication.umeng_deviceid));
				String res = httpApi.post(HttpApi.login2, params);
				if (!StringUtils.isEmpty(res)) {
					try {
						JSONObject json = new JSONObject(res);
						String resCode = json.optString("resCode");
						if (resCode.equals(HttpMsg.SUCCESS)) {
							String token = json.optString("res");
							PreferenceHelper.write(LoginActivity.this,
									"lorlevio", "token", token);

							// Same token handling as password login: persist it, then fetch the
							// profile.
							MyApplication.token = token;
							getUserInfo();
						} else if (resCode.equals(HttpMsg.LOGIN3RDSETUSERNAME)) {
							String token = json.optString("res");
							// 补充注册信息
							Intent it = new Intent(LoginActivity.this,
									RegLogin2InfoActivity.class);
							MyApplication.token = token;
							startActivityForResult(it, RequestCode.SETUSERNAME);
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
		case R.id.login_wjmm_btn:
			// 找回密码
			Intent mainIntent = new Intent(LoginActivity.this,FindPasswordActivity.class);
			startActivityForResult(mainIntent, RequestCode.FINDPASSWORD);
			break;
		case R.id.login_btn:
			if (check())
				Login();
			break;
		case R.id.weixin:
			// platName is set before authorizing because the OAuth and info callbacks branch on
			// it. Clearing first stops values from an earlier platform attempt from reaching
			// Login2.
			platName = "weixin";
			refreshAuthorData();
			authorize(SHARE_MEDIA.WEIXIN);
			break;
		case R.id.weibo:
			platName = "weibo";
			refreshAuthorData();
			authorize(SHARE_MEDIA.SINA);
			break;
		case R.id.qqzone:
			platName = "qq";
			refreshAuthorData();
			authorize(SHARE_MEDIA.QQ);
			break;
		case R.id.btn_left:
			finish();
			break;
		case R.id.btn_right:
			// Registration opens with showActivity, so no result returns here.
			showActivity(this, RegActivity.class);
			break;
		default:
			break;
		}
	}

	/**
	 * Resets the profile fields to empty strings. Login2 therefore sends "" for any value the
	 * chosen platform did not supply.
	 */
	private void refreshAuthorData() {
		uid = "";
		screen_name = "";
		profile_image_url = "";
		access_token = "";
	}

	/** 授权。如果授权成功，则获取用户信息 */
	private void authorize(SHARE_MEDIA plat) {
		// onStart shows progress and every outcome dismisses it. Login2 shows progress again on
		// its own when the profile lookup succeeds.
		mController.doOauthVerify(LoginActivity.this, plat,
				new SocializeListeners.UMAuthListener() {

					@Override
					public void onError(SocializeException e,
							SHARE_MEDIA platform) {
						ViewInject.longToast("授权失败");
						dismissProgress();
					}

					@Override
					public void onComplete(Bundle value, SHARE_MEDIA platform) {
						// Success needs a non-empty uid in the bundle. For qq, uid and
						// access_token come from this bundle because the qq branch of
						// getPlatformInfo reads only the name and image.
						if (value != null
								&& !TextUtils.isEmpty(value.getString("uid"))) {
							ViewInject.longToast("授权成功");
							if (platName.equals("qq")) {
								uid = value.getString("uid");
								access_token = value.getString("access_token");
							}
							// 获取相关授权信息
							getPlatformInfo(platform);

						} else {
							ViewInject.longToast("授权失败");
						}
						// Runs right after getPlatformInfo is started, not after it finishes.
						dismissProgress();
					}

					@Override
					public void onCancel(SHARE_MEDIA platform) {
						dismissProgress();
					}

					@Override
					public void onStart(SHARE_MEDIA platform) {
						showProgress();
					}
				});
	}

	private void getPlatformInfo(SHARE_MEDIA plat) {
		mController.getPlatformInfo(LoginActivity.this, plat,
				new SocializeListeners.UMDataListener() {
					@Override
					public void onStart() {
					}

					@Override
					public void onComplete(int status,
							Map<String, Object> info) {
						// Only status 200 with a non-null map continues. Each platform uses
						// different keys; for weixin, uid holds unionid and access_token holds
						// openid.
						if (status == 200 && info != null) {
							if (platName.equals("weibo")) {
								uid = info.get("uid").toString();
								screen_name = info.get("screen_name")
										.toString();
								profile_image_url = info
										.get("profile_image_url").toString();
								access_token = info.get("access_token")
										.toString();
							} else if (platName.equals("qq")) {
								screen_name = info.get("screen_name")
										.toString();
								profile_image_url = info
										.get("profile_image_url").toString();
							} else if (platName.equals("weixin")) {
								uid = info.get("unionid").toString();
								screen_name = info.get("nickname").toString();
								profile_image_url = info.get("headimgurl")
										.toString();
								access_token = info.get("openid").toString();
							}

							DebugUtil.debug("platName:" + platName + "uid:"
									+ uid + "screen_name:" + screen_name
									+ "profile_image_url:" + profile_image_url);
							// 登陆2
							Login2();
						} else {
							// Any other status is only logged; the user sees no message and Login2
							// is not called.
							DebugUtil.debug("发生错误:" + status);
						}
					}
				});
	}

	/**
	 * After a RESULT_OK from SETUSERNAME, the token set in Login2 is already in MyApplication, so
	 * only the profile fetch remains. Other result codes are ignored.
	 */
	protected void onActivityResult(int requestCode, int resultCode,
			Intent result) {
		if (requestCode == RequestCode.SETUSERNAME) {
			if (resultCode == RESULT_OK) {
				getUserInfo();
			}
		} else if (requestCode == RequestCode.FINDPASSWORD) {
			if (resultCode == RESULT_OK) {
				showDialog("账号信息已发送到绑定的手机号上");
			}
		}
	}
}
