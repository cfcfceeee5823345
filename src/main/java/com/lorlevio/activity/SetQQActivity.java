/*
 * Lets a signed-in user set their QQ number using the shared registration-info layout, with the
 * real-name field relabelled by a hint. Save or the Done key runs check(), and only valid input
 * reaches UpdateQQ(). That method sends the token and the trimmed number from the application's
 * pool. The worker then either finishes with RESULT_OK, opens login when the token has expired, or
 * passes the server's description to the handler for a dialog.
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
 * 设置QQ
 */
public class SetQQActivity extends BaseActivity implements
		View.OnClickListener {

	/**
	 * Filled in by initView; check() and the background request read it, so it must be assigned
	 * first.
	 */
	EditText qq;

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
		((TextView) findViewById(R.id.tv_title)).setText("设置QQ");

		TextView leftTextView = (TextView) findViewById(R.id.btn_left);
		leftTextView.setBackgroundResource(R.drawable.back_btn);
		leftTextView.setVisibility(View.VISIBLE);
		leftTextView.setOnClickListener(this);

		((LinearLayout)findViewById(R.id.reg_nickname_ll)).setVisibility(View.GONE);
		qq = (EditText) findViewById(R.id.reg_realname);
		// No QQ-specific view exists, so the hint is what tells the user what to type into the
		// reused field.
		qq.setHint("QQ号");
		qq.setOnEditorActionListener(new TextView.OnEditorActionListener() {
			@Override
			public boolean onEditorAction(TextView v, int actionId,
					KeyEvent event) {
				if (actionId == EditorInfo.IME_ACTION_DONE) {
					if (check()) {
						UpdateQQ();
					}
				}
				// Returning false lets the editor's default Done behaviour continue after the
				// check has run.
				return false;
			}
		});

		((RelativeLayout) findViewById(R.id.reg_info_save))
				.setOnClickListener(this);
	}

	/**
	 * Fails with "不能为空" for empty or whitespace-only input, and with "格式不正确" when
	 * MyUtil.isQQOrIdcard rejects the trimmed text. Only one dialog is shown per call, because the
	 * format test sits in the else branch.
	 */
	private boolean check() {
		boolean result = true;
		if (qq.length() == 0
				|| qq.getText().toString().trim().equals("")) {
			result = false;
			new AlertDialog.Builder(this)
					.setTitle(R.string.alert_title_error)
					.setMessage("不能为空")
					.setPositiveButton(R.string.alert_btn_ok, null).show();
		} else {
			if (!MyUtil.isQQOrIdcard(qq.getText().toString().trim())) {
				result = false;
				new AlertDialog.Builder(this)
						.setTitle(R.string.alert_title_error)
						.setMessage("格式不正确")
						.setPositiveButton(R.string.alert_btn_ok, null).show();
			}
		}
		return result;
	}

	private void UpdateQQ() {
		showProgress();
		Thread td = new Thread(new Runnable() {
			@Override
			public void run() {
				HttpApi mHttpApi = new HttpApi();
				List<NameValuePair> params = new ArrayList<NameValuePair>();
				params.add(new BasicNameValuePair("token",
						MyApplication.token));
				params.add(new BasicNameValuePair("qq", qq
						.getText().toString().trim()));

				String result = mHttpApi.post(HttpApi.updateqq, params);
				// A null or empty reply falls through to dismissProgress with no feedback.
				if (!StringUtils.isEmpty(result)) {
					try {
						JSONObject jsonObj = new JSONObject(result);
						// A missing resCode comes back as "" from optString, which matches neither
						// known code and is treated as a failure.
						String resCode = jsonObj.optString("resCode");
						if (resCode.equals(HttpMsg.SUCCESS)) {// 成功
							setResult(RESULT_OK, null);
							finish();
						} else if (resCode.equals(HttpMsg.TOKENOVERDUE)) {
							// The stale session is cleared before login starts, so nothing still
							// holds the expired token.
							MyApplication.token = null;
							MyApplication.mUserInfo = null;
							Intent mainIntent = new Intent(
									SetQQActivity.this,
									LoginActivity.class);
							// Started for a result under RequestCode.LOGIN, so whatever handles
							// that code decides what happens when the user returns.
							startActivityForResult(mainIntent, RequestCode.LOGIN);
						} else {// 失败
							Message msg = new Message();
							msg.what = ResponseStatus.ERROR;
							// Carried in msg.obj because the dialog is raised through the handler,
							// not from the worker.
							msg.obj = jsonObj.optString("resDesp");
							handler.sendMessage(msg);
						}
					} catch (JSONException e) {
						e.printStackTrace();
						DebugUtil.debug(e.toString());
					}
				}
				// Runs after every handled outcome, including a JSON parse error, so the progress
				// indicator does not stay up.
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
				UpdateQQ();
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
