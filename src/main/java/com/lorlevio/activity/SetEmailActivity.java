/*
 * Lets the user enter an email address and saves it to the server under the current token. The
 * shared registration-info layout is reused with the nickname row hidden. The save button and the
 * keyboard's done action both go through check, which rejects blank text and anything
 * MyUtil.emailFormat refuses. UpdateEmail sends the trimmed text from the application's thread
 * pool and finishes with RESULT_OK when the server reports success.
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

public class SetEmailActivity extends BaseActivity implements View.OnClickListener {
	/**
	 * The layout's reg_realname field, reused as the email input; its text is read again, trimmed,
	 * by both check and UpdateEmail.
	 */
	EditText email;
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
		((TextView) findViewById(R.id.tv_title)).setText("设置邮箱");

		TextView leftTextView = (TextView) findViewById(R.id.btn_left);
		leftTextView.setBackgroundResource(R.drawable.back_btn);
		leftTextView.setVisibility(View.VISIBLE);
		leftTextView.setOnClickListener(this);
		
		((LinearLayout) findViewById(R.id.reg_nickname_ll)).setVisibility(View.GONE);
		email = (EditText) findViewById(R.id.reg_realname);
		email.setHint("邮箱地址");
		email.setOnEditorActionListener(new TextView.OnEditorActionListener() {

			@Override
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
				// Only the done action triggers a save; returning false leaves the event
				// unconsumed for the editor's default handling.
				if (actionId == EditorInfo.IME_ACTION_DONE){
					if(check()){
						UpdateEmail();
					}
				}
				return false;
			}

		});
		((RelativeLayout) findViewById(R.id.reg_info_save)).setOnClickListener(this);
	}
	
	/**
	 * flag starts false and becomes true only after both tests pass. Blank input shows the
	 * empty-field alert, and a non-blank value that MyUtil.emailFormat rejects shows the format
	 * alert; either way no request is sent.
	 */
	private boolean check(){
		boolean flag = false;
		if(email.length() == 0||email.getText().toString().trim().equals("")){
			flag = false;
			new AlertDialog.Builder(SetEmailActivity.this).setTitle(R.string.alert_title_error)
			.setMessage("不能为空").setPositiveButton(R.string.alert_btn_ok, null).show();
		}else{
			if (!MyUtil.emailFormat(email.getText().toString().trim())) {
				new AlertDialog.Builder(SetEmailActivity.this).setTitle(R.string.alert_title_error)
				.setMessage("邮箱格式不正确").setPositiveButton(R.string.alert_btn_ok, null).show();
			}else{
				flag = true;
			}
		}
		
		return flag;
	}
	
	/**
	 * Posts the trimmed email with the token off the main thread. SUCCESS sets RESULT_OK without
	 * data and finishes. An expired token clears the cached token and user info, then starts
	 * LoginActivity for result. Other codes forward resDesp to the handler. An empty reply or bad
	 * JSON only hides the progress indicator.
	 */
	private void UpdateEmail() {
		showProgress();
		Thread td = new Thread(new Runnable() {
			@Override
			public void run() {
				HttpApi httpApi = new HttpApi();
				List<NameValuePair> params = new ArrayList<NameValuePair>();
				params.add(new BasicNameValuePair("token", MyApplication.token));
				params.add(new BasicNameValuePair("email", email.getText().toString().trim()));
				String res = httpApi.post(HttpApi.updateemail, params);
				if (!StringUtils.isEmpty(res)) {
					try {
						JSONObject json = new JSONObject(res);
						String resCode = json.optString("resCode");
						if (resCode.equals(HttpMsg.SUCCESS)) {
							setResult(RESULT_OK,null);
							SetEmailActivity.this.finish();
						} else if (resCode.equals(HttpMsg.TOKENOVERDUE)) {
							MyApplication.token = null;
							MyApplication.mUserInfo = null;
							Intent mainIntent = new Intent(SetEmailActivity.this, LoginActivity.class);
							startActivityForResult(mainIntent, RequestCode.LOGIN);
						}else{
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
				// Runs after every branch above, so the progress indicator never stays up once the
				// request has returned.
				dismissProgress();
			}

		});
		MyApplication.getInstance().getPool().execute(td);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		// The save button runs the same validation as the keyboard action, so an invalid entry
		// never reaches the request.
		case R.id.reg_info_save:
			if(check()){
				UpdateEmail();
			}
			break;
		case R.id.btn_left:
			finish();
			break;
		default:
			break;
		}
	}

	
	/**
	 * Built with the activity on the main thread, so the error dialog for a server-side failure is
	 * shown where UI work is allowed.
	 */
	private Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case ResponseStatus.ERROR:
				showDialog(msg.obj.toString());
				break;
			default:
				break;
			}

		}
	};
}
