/*
 * Lets a signed-in user change their nickname by reusing the registration-info layout. Its
 * nickname row is hidden, and its real-name field serves as the input. Tapping save or pressing
 * the keyboard's Done action runs check(), and only a passing check starts UpdateNickname(). That
 * method posts the token and the trimmed text from the application's pool. On success the worker
 * stores the new name and finishes with RESULT_OK; if the token is reported overdue it opens
 * login; otherwise it hands the server's message to the handler.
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
import org.kymjs.kjframe.utils.StringUtils;

/**
 * 设置昵称
 */
public class SetNickNameActivity extends BaseActivity implements
		View.OnClickListener {

	/**
	 * Assigned in initView; both check() and the worker read its text, so initView must run before
	 * either of them.
	 */
	EditText nickname;

	@Override
	public void setRootView() {
		setContentView(R.layout.activity_reg_info);
		// initView has to follow setContentView, because every findViewById in it needs the
		// inflated layout.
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
		((TextView) findViewById(R.id.tv_title)).setText("设置昵称");

		TextView leftTextView = (TextView) findViewById(R.id.btn_left);
		leftTextView.setBackgroundResource(R.drawable.back_btn);
		leftTextView.setVisibility(View.VISIBLE);
		leftTextView.setOnClickListener(this);

		((LinearLayout)findViewById(R.id.reg_nickname_ll)).setVisibility(View.GONE);
		// The nickname row was hidden just above, so the real-name field is the one this screen
		// edits.
		nickname = (EditText) findViewById(R.id.reg_realname);
		nickname.setHint("昵称");
		nickname.setOnEditorActionListener(new TextView.OnEditorActionListener() {
			@Override
			public boolean onEditorAction(TextView v, int actionId,
					KeyEvent event) {
				if (actionId == EditorInfo.IME_ACTION_DONE) {
					if (check()) {
						UpdateNickname();
					}
				}
				// Returning false leaves the action unconsumed, so the editor's default Done
				// handling still runs after the check.
				return false;
			}
		});

		((RelativeLayout) findViewById(R.id.reg_info_save))
				.setOnClickListener(this);
	}

	/**
	 * Returns true only for text that has a non-space character and that MyUtil.checkName accepts;
	 * both failures show the same dialog. For "  " the trim yields "", so the first branch fails.
	 * The second branch is given the untrimmed text.
	 */
	private boolean check() {
		boolean result = true;
		if (nickname.length() == 0
				|| nickname.getText().toString().trim().equals("")) {
			result = false;
			new AlertDialog.Builder(this)
					.setTitle(R.string.alert_title_error)
					.setMessage(R.string.reg_nickname_error)
					.setPositiveButton(R.string.alert_btn_ok, null).show();
		} else {
			if (!MyUtil.checkName(nickname.getText().toString())) {
				result = false;
				new AlertDialog.Builder(this)
						.setTitle(R.string.alert_title_error)
						.setMessage(R.string.reg_nickname_error)
						.setPositiveButton(R.string.alert_btn_ok, null).show();
			}
		}
		return result;
	}

	private void UpdateNickname() {
		showProgress();
		Thread td = new Thread(new Runnable() {
			@Override
			public void run() {
				HttpApi mHttpApi = new HttpApi();
				List<NameValuePair> params = new ArrayList<NameValuePair>();
				params.add(new BasicNameValuePair("token",
						MyApplication.token));
				params.add(new BasicNameValuePair("nickname", nickname
						.getText().toString().trim()));

				String result = mHttpApi.post(HttpApi.updatenickname, params);
				// A null or empty reply skips every branch, leaving the screen open without any
				// message.
				if (!StringUtils.isEmpty(result)) {
					try {
						JSONObject jsonObj = new JSONObject(result);
						// optString returns "" for a missing resCode, so the comparisons below
						// never see null, and such a reply lands in the failure branch.
						String resCode = jsonObj.optString("resCode");
						if (resCode.equals(HttpMsg.SUCCESS)) {// 成功
							// Caches the same trimmed text that was sent, so the in-memory profile
							// matches what the server accepted.
							MyApplication.mUserInfo.set_nickname(nickname.getText().toString().trim());
							setResult(RESULT_OK, null);
							finish();
						} else if (resCode.equals(HttpMsg.TOKENOVERDUE)) {
							// Clearing the token and user info first makes the login screen start
							// from a signed-out state.
							MyApplication.token = null;
							MyApplication.mUserInfo = null;
							Intent mainIntent = new Intent(
									SetNickNameActivity.this,
									LoginActivity.class);
							startActivityForResult(mainIntent, RequestCode.LOGIN);
						} else {// 失败
							Message msg = new Message();
							msg.what = ResponseStatus.ERROR;
							msg.obj = jsonObj.optString("resDesp");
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
	 * Built as an activity field, this Handler is tied to the main thread's looper, which is where
	 * the error dialog is shown.
	 */
	private Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case ResponseStatus.ERROR:
				showDialog(msg.obj.toString());
				break;

			}
		};
	};

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.reg_info_save:
			if (check()) {
				UpdateNickname();
			}
			break;
		case R.id.btn_left:
			finish();
			break;
		default:
			break;
		}
	}
}
