/*
 * Asks a newly created third-party-login account for a user name and sends it to the server. The
 * name is checked by check when the save row is tapped or the keyboard's Done action fires, and
 * SetUserName then posts it with MyApplication.token on the pool thread. On success the token is
 * stored in preferences and the screen returns RESULT_OK. A name that is already taken, or any
 * other server error, is shown by the handler on the main thread. An expired token clears the
 * session and opens the login screen.
 */
package com.lorlevio.activity;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.lorlevio.MyApplication;
import com.lorlevio.R;
import com.lorlevio.net.HttpApi;
import com.lorlevio.net.HttpMsg;
import com.lorlevio.util.DebugUtil;
import com.lorlevio.util.MyUtil;
import com.lorlevio.util.RequestCode;
import com.lorlevio.util.ResponseStatus;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONException;
import org.json.JSONObject;
import org.kymjs.kjframe.utils.PreferenceHelper;
import org.kymjs.kjframe.utils.StringUtils;

/**
 * 设置用户名: a QQ/Weibo account that is new to the server (login2 answered 10035) gets its user
 * name here (setusername). Started for 2805 from LoginActivity, which has put the token in
 * MyApplication.token and loads the user when this returns RESULT_OK. Uses activity_reg_info as the
 * Set*Activity editors do: reg_nickname_ll hidden, reg_realname as the input.
 */
public class RegLogin2InfoActivity extends BaseActivity implements View.OnClickListener {
	/**
	 * The shared layout's reg_realname field, used here to hold the user name.
	 */
	EditText username;

	/**
	 * Receives the pool thread's results on the main thread, where the dialogs are built.
	 * REG_EXIST shows the fixed taken-name message; ERROR shows the server's resDesp, which
	 * arrives in obj.
	 */
	private Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case ResponseStatus.REG_EXIST:// 用户名已存在
				new AlertDialog.Builder(RegLogin2InfoActivity.this).setTitle(R.string.alert_title_error)
						.setMessage(R.string.reg_exist).setPositiveButton(R.string.alert_btn_ok, null).show();
				break;
			case ResponseStatus.ERROR:
				showDialog(msg.obj.toString());
				break;
			}
		}
	};

	@Override
	public void setRootView() {
		setContentView(R.layout.activity_reg_info);
		initView();
	}

	void initView() {
		((TextView) findViewById(R.id.tv_title)).setText("设置用户名");
		TextView leftTextView = (TextView) findViewById(R.id.btn_left);
		leftTextView.setBackgroundResource(R.drawable.back_btn);
		leftTextView.setVisibility(View.VISIBLE);
		leftTextView.setOnClickListener(this);
		((LinearLayout) findViewById(R.id.reg_nickname_ll)).setVisibility(View.GONE);
		username = (EditText) findViewById(R.id.reg_realname);
		username.setHint("用户名");
		username.setOnEditorActionListener(new TextView.OnEditorActionListener() {
			@Override
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
				// Done runs the same check-then-send path as the save row. Returning false leaves
				// the keyboard's default Done handling in place.
				if (actionId == EditorInfo.IME_ACTION_DONE) {
					if (check())
						SetUserName();
				}
				return false;
			}
		});
		((RelativeLayout) findViewById(R.id.reg_info_save)).setOnClickListener(this);
	}

	/** The user name follows the registration rule (MyUtil.checkUserName). */
	private boolean check() {
		// The name is trimmed before the rule is applied, and SetUserName trims it the same way,
		// so the value checked is the value sent.
		if (!MyUtil.checkUserName(username.getText().toString().trim())) {
			new AlertDialog.Builder(this).setTitle(R.string.alert_title_error).setMessage(R.string.reg_username_error)
					.setPositiveButton(R.string.alert_btn_ok, null).show();
			return false;
		}
		return true;
	}

	private void SetUserName() {
		// The progress is dismissed at the end of run() on every path. That includes an empty
		// reply or unparsable JSON, which otherwise end without any message.
		showProgress();
		Thread td = new Thread(new Runnable() {
			@Override
			public void run() {
				HttpApi httpApi = new HttpApi();
				List<NameValuePair> params = new ArrayList<NameValuePair>();
				params.add(new BasicNameValuePair("token", MyApplication.token));
				params.add(new BasicNameValuePair("username", username.getText().toString().trim()));
				String res = httpApi.post(HttpApi.setusername, params);
				if (!StringUtils.isEmpty(res)) {
					try {
						JSONObject json = new JSONObject(res);
						String resCode = json.optString("resCode");
						if (resCode.equals(HttpMsg.SUCCESS)) {
							// Writes the token under "token" in the "lorlevio" preferences only
							// after the name is accepted; the caller learns of success through
							// RESULT_OK.
							PreferenceHelper.write(RegLogin2InfoActivity.this, "lorlevio", "token", MyApplication.token);
							setResult(RESULT_OK, null);
							finish();
						} else if (resCode.equals(HttpMsg.USEREXIST)) {
							handler.sendEmptyMessage(ResponseStatus.REG_EXIST);
						} else if (resCode.equals(HttpMsg.TOKENOVERDUE)) {
							// The in-memory session is cleared before the login screen opens for
							// RequestCode.LOGIN.
							MyApplication.token = null;
							MyApplication.mUserInfo = null;
							Intent mainIntent = new Intent(RegLogin2InfoActivity.this, LoginActivity.class);
							startActivityForResult(mainIntent, RequestCode.LOGIN);
						} else {
							// Any other code passes the server's resDesp text to the handler for a
							// dialog.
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
		case R.id.reg_info_save:
			if (check())
				SetUserName();
			break;
		case R.id.btn_left:
			finish();
			break;
		}
	}
}
