/*
 * Lets a signed-in user record their real name in the registration-info layout, with only its
 * real-name field left visible. No hint is set, so the field keeps whatever hint the layout
 * defines. check() guards both the save button and the Done key, and only passing input reaches
 * UpdateRealname(). That method sends the token and the trimmed name from the application's pool.
 * The reply leads to finishing with RESULT_OK, a login redirect on an overdue token, or an error
 * dialog posted through the handler.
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
 * 设置姓名
 */
public class SetRealNameActivity extends BaseActivity implements
		View.OnClickListener {

	/**
	 * Found in initView and read by check() and the worker, so setRootView must have run before
	 * either of them.
	 */
	EditText realname;

	@Override
	public void setRootView() {
		setContentView(R.layout.activity_reg_info);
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
		((TextView) findViewById(R.id.tv_title)).setText("设置姓名");

		TextView leftTextView = (TextView) findViewById(R.id.btn_left);
		leftTextView.setBackgroundResource(R.drawable.back_btn);
		leftTextView.setVisibility(View.VISIBLE);
		leftTextView.setOnClickListener(this);

		((LinearLayout)findViewById(R.id.reg_nickname_ll)).setVisibility(View.GONE);
		realname = (EditText) findViewById(R.id.reg_realname);
		realname.setOnEditorActionListener(new TextView.OnEditorActionListener() {
			@Override
			public boolean onEditorAction(TextView v, int actionId,
					KeyEvent event) {
				if (actionId == EditorInfo.IME_ACTION_DONE) {
					if (check()) {
						UpdateRealname();
					}
				}
				// False means the Done action is not consumed, so the default editor handling
				// still follows.
				return false;
			}
		});

		((RelativeLayout) findViewById(R.id.reg_info_save))
				.setOnClickListener(this);
	}

	/**
	 * Returns false, with the reg_realname_error dialog, for blank input or for text that
	 * MyUtil.checkRealName rejects. The blank test trims, so "   " fails there, while
	 * checkRealName receives the untrimmed string, spaces included.
	 */
	private boolean check() {
		boolean result = true;
		if (realname.length() == 0
				|| realname.getText().toString().trim().equals("")) {
			result = false;
			new AlertDialog.Builder(this)
					.setTitle(R.string.alert_title_error)
					.setMessage(R.string.reg_realname_error)
					.setPositiveButton(R.string.alert_btn_ok, null).show();
		} else {
			if (!MyUtil.checkRealName(realname.getText().toString())) {
				result = false;
				new AlertDialog.Builder(this)
						.setTitle(R.string.alert_title_error)
						.setMessage(R.string.reg_realname_error)
						.setPositiveButton(R.string.alert_btn_ok, null).show();
			}
		}
		return result;
	}

	private void UpdateRealname() {
		showProgress();
		Thread td = new Thread(new Runnable() {
			@Override
			public void run() {
				HttpApi mHttpApi = new HttpApi();
				List<NameValuePair> params = new ArrayList<NameValuePair>();
				params.add(new BasicNameValuePair("token",
						MyApplication.token));
				// Trimmed before sending, so leading or trailing spaces that passed the check are
				// not stored.
				params.add(new BasicNameValuePair("realname", realname
						.getText().toString().trim()));

				String result = mHttpApi.post(HttpApi.updaterealname, params);
				// When the post returns nothing, no branch runs and the user gets no message.
				if (!StringUtils.isEmpty(result)) {
					try {
						JSONObject jsonObj = new JSONObject(result);
						// optString yields "" when the key is absent, keeping the equals calls
						// free of null and sending that case to the failure branch.
						String resCode = jsonObj.optString("resCode");
						if (resCode.equals(HttpMsg.SUCCESS)) {// 成功
							setResult(RESULT_OK, null);
							finish();
						} else if (resCode.equals(HttpMsg.TOKENOVERDUE)) {
							// Dropping token and user info before opening login ensures the
							// expired session is not reused.
							MyApplication.token = null;
							MyApplication.mUserInfo = null;
							Intent mainIntent = new Intent(
									SetRealNameActivity.this,
									LoginActivity.class);
							startActivityForResult(mainIntent, RequestCode.LOGIN);
						} else {// 失败
							Message msg = new Message();
							msg.what = ResponseStatus.ERROR;
							// The server's text is posted to the handler so that showDialog runs
							// on the main thread.
							msg.obj = jsonObj.optString("resDesp");
							handler.sendMessage(msg);
						}
					} catch (JSONException e) {
						e.printStackTrace();
						DebugUtil.debug(e.toString());
					}
				}
				// Reached after success, redirect, failure or a caught JSON error alike, so the
				// progress indicator is always dismissed on those paths.
				dismissProgress();
			}
		});
		MyApplication.getInstance().getPool().execute(td);
	}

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
				UpdateRealname();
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
