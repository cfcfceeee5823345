/*
 * Binds a phone number to the signed-in account in two steps: first it requests a verification
 * code for the typed number, then it submits the code the user enters. Each request runs on a
 * pooled worker thread, which posts the server's result code to the handler. The handler shows
 * error dialogs, runs the resend countdown, or stores the phone and finishes with RESULT_OK. The
 * verifying flag, count and timer are shared by the handler, the timer task and onClick, and
 * further code requests are ignored while a countdown runs. An expired token clears the session
 * and opens the login screen instead.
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
import java.util.Timer;
import java.util.TimerTask;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONException;
import org.json.JSONObject;
import org.kymjs.kjframe.utils.StringUtils;

public class VerifyPhoneActivity extends BaseActivity implements View.OnClickListener{
	
	EditText phone_et;
	EditText code_et;
	TextView verifycode_btn_tv;
	
	/**
	 * Seconds left before another code may be requested; it is reset to 60 on each successful
	 * send, and only the handler decrements it, once per timer tick.
	 */
	int count = 60;
	
	/**
	 * Set from a successful send until the countdown ends; onClick ignores the send button while
	 * it is true.
	 */
	private boolean verifying;
	/**
	 * A new Timer is created on each successful send and is cancelled when the countdown message
	 * arrives.
	 */
	Timer timer;
	/**
	 * Created on the thread that builds the activity, so the worker threads and timer task reach
	 * the views and dialogs only through messages posted here.
	 */
	private Handler handler = new Handler() {
		public void handleMessage(Message msg) {
			switch (msg.what) {
				case ResponseStatus.ERROR:
					showDialog(msg.obj.toString());
					break;
				case ResponseStatus.VERIFYCODEDUEING:
					// For example, the first tick after a send turns 60 into 59 and the label
					// shows 59s.
					count--;
					verifycode_btn_tv.setText(count + "s后重新获取");
					break;
				// Ends the countdown: restores the send label, stops the timer thread and clears
				// verifying so the send button works again.
				case ResponseStatus.VERIFYCODEDUE:
					verifycode_btn_tv.setText("发送验证码");
					timer.cancel();
					verifying = false;
					break;
				case ResponseStatus.NOTPHONE:
					new AlertDialog.Builder(VerifyPhoneActivity.this)
						.setTitle(R.string.alert_title_error)
						.setMessage(R.string.reg_not_phone)
						.setPositiveButton(R.string.alert_btn_ok, null)
						.show();
					break;
				case ResponseStatus.SENDVERIFYCODEERROR:
					new AlertDialog.Builder(VerifyPhoneActivity.this)
						.setTitle(R.string.alert_title_error)
						.setMessage(R.string.reg_send_vercode_error)
						.setPositiveButton(R.string.alert_btn_ok, null)
						.show();
					break;
				case ResponseStatus.VERIFYCODEERROR:
					new AlertDialog.Builder(VerifyPhoneActivity.this)
						.setTitle(R.string.alert_title_error)
						.setMessage(R.string.reg_vercode_error)
						.setPositiveButton(R.string.alert_btn_ok, null)
						.show();
					break;
				case ResponseStatus.SENDVERIFYCODESUCCESS:
					// Reset here so that a later send restarts at 60; the first tick comes one
					// second after scheduling and then every second.
					verifying = true;
					count = 60;
					verifycode_btn_tv.setText(count + "s后重新获取");
					timer = new Timer();
					MyTimeTask task = new MyTimeTask();
					timer.schedule(task, 1000, 1000);
					break;
				case ResponseStatus.VERIFYCODESUCCESS:
					// The stored phone is read from the field now, trimmed, because the verify
					// request itself carries only the token and the code.
					MyApplication.mUserInfo.set_userPhone(phone_et.getText().toString().trim());
					// The caller gets RESULT_OK with no data intent.
					setResult(RESULT_OK,null);
					finish();
					break;
				case ResponseStatus.PHONEHAVEUSED:
					new AlertDialog.Builder(VerifyPhoneActivity.this)
						.setTitle(R.string.alert_title_error)
						.setMessage(R.string.reg_phone_haveuse)
						.setPositiveButton(R.string.alert_btn_ok, null)
						.show();
					break;
				default:
					break;
			}
		}
	};
	
	@Override
	public void setRootView() {
		setContentView(R.layout.activity_reg_verifyphone);
		initView();
	}

	@Override
	public void onResume(){
		super.onResume();
	}


	@Override
	public void onPause(){
		super.onPause();
	}
	
	/**
	 * Called from setRootView after setContentView, so findViewById can see the layout's views.
	 */
	void initView(){
		((TextView) findViewById(R.id.tv_title)).setText(R.string.reg_bind_phone);
		TextView leftTextView = (TextView) findViewById(R.id.btn_left);
		leftTextView.setBackgroundResource(R.drawable.back_btn);
		leftTextView.setVisibility(View.VISIBLE);
		leftTextView.setOnClickListener(this);
		
		phone_et = (EditText)findViewById(R.id.reg_phone_et);
		code_et = (EditText)findViewById(R.id.reg_verifycode_et);
		verifycode_btn_tv = (TextView)findViewById(R.id.reg_verifycode_send_btn_tv);
		verifying = false;
		
		code_et.setOnEditorActionListener(new TextView.OnEditorActionListener() {
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
				// Done on the code field submits just like the bind button; returning false leaves
				// the event unconsumed for the keyboard's default handling.
				if (actionId == EditorInfo.IME_ACTION_DONE && checkVerCode()){
					VerifyPhone();
				}
				return false;
			}
		});

		((RelativeLayout)findViewById(R.id.reg_verifycode_send_btn)).setOnClickListener(this);
		((RelativeLayout)findViewById(R.id.reg_bind_btn)).setOnClickListener(this);
	}
	
	/**
	 * A non-empty entry is first tested with MyUtil.isMobileNO on the untrimmed text; the
	 * empty-phone dialog appears only for an empty field, or for one that passes that test but is
	 * blank after trimming; true only otherwise.
	 */
	private boolean checkPhone(){
		boolean returnvalue = false;
		if (phone_et.length() > 0 && !MyUtil.isMobileNO(phone_et.getText().toString())) {
			new AlertDialog.Builder(VerifyPhoneActivity.this)
				.setTitle(R.string.alert_title_error)
				.setMessage(R.string.reg_not_phone)
				.setPositiveButton(R.string.alert_btn_ok, null)
				.show();
		}
		else if (phone_et.length() == 0 || phone_et.getText().toString().trim().equals("")){
			new AlertDialog.Builder(VerifyPhoneActivity.this)
				.setTitle(R.string.alert_title_error)
				.setMessage(R.string.reg_none_phone)
				.setPositiveButton(R.string.alert_btn_ok, null)
				.show();
		}
		else {
			returnvalue = true;
		}
		return returnvalue;
	}
	
	/**
	 * Accepts any code that is not blank after trimming and leaves its format to the server.
	 */
	private boolean checkVerCode(){
		boolean returnvalue = false;
		if (code_et.length() == 0 || code_et.getText().toString().trim().equals("")){
			new AlertDialog.Builder(VerifyPhoneActivity.this)
				.setTitle(R.string.alert_title_error)
				.setMessage(R.string.reg_none_vercode)
				.setPositiveButton(R.string.alert_btn_ok, null)
				.show();
		}
		else {
			returnvalue = true;
		}
		return returnvalue;
	}
	
	/**
	 * Posts the token and trimmed phone to the code endpoint on a pooled thread; the progress
	 * shown here is dismissed at the end of run, whether the reply was empty, matched or
	 * unparseable.
	 */
	private void GetVerifyCode(){
		showProgress();
		Thread td = new Thread(new Runnable() {
			@Override
			public void run() {
				HttpApi httpApi = new HttpApi();
				List<NameValuePair> params = new ArrayList<NameValuePair>();
				params.add(new BasicNameValuePair("token", MyApplication.token));
				params.add(new BasicNameValuePair("phone", phone_et.getText().toString().trim()));
				String res = httpApi.post(HttpApi.getvercode, params);
				if (!StringUtils.isEmpty(res)) {
					try {
						JSONObject json = new JSONObject(res);
						// optString gives an empty string when resCode is absent, so such a reply
						// falls through to the final branch.
						String resCode = json.optString("resCode");
						if (resCode.equals(HttpMsg.SUCCESS)) {
							handler.sendEmptyMessage(ResponseStatus.SENDVERIFYCODESUCCESS);
						}
						else if (resCode.equals(HttpMsg.PHONEHAVEUSED)){
							handler.sendEmptyMessage(ResponseStatus.PHONEHAVEUSED);
						}
						else if (resCode.equals(HttpMsg.NOTPHONE)){
							handler.sendEmptyMessage(ResponseStatus.NOTPHONE);
						}
						else if (resCode.equals(HttpMsg.SENDVERIFYCODEERROR)){
							handler.sendEmptyMessage(ResponseStatus.SENDVERIFYCODEERROR);
						}
						else if(resCode.equals(HttpMsg.TOKENOVERDUE)){
							MyApplication.token = null;
							MyApplication.mUserInfo = null;
							Intent mainIntent = new Intent(VerifyPhoneActivity.this,LoginActivity.class);
							startActivityForResult(mainIntent, RequestCode.LOGIN);
						}
						else {
							// Any other code is shown in a dialog with the server's resDesp text.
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

		// 交给线程池管理线程
		MyApplication.getInstance().getPool().execute(td);
	}
	
	/**
	 * Follows the same path as GetVerifyCode but sends the token and the trimmed code without the
	 * phone; on success the handler saves the phone and closes the screen.
	 */
	private void VerifyPhone(){
		showProgress();
		Thread td = new Thread(new Runnable() {
			@Override
			public void run() {
				HttpApi httpApi = new HttpApi();
				List<NameValuePair> params = new ArrayList<NameValuePair>();
				params.add(new BasicNameValuePair("token", MyApplication.token));
				params.add(new BasicNameValuePair("vercode", code_et.getText().toString().trim()));
				String res = httpApi.post(HttpApi.verifyphone, params);
				if (!StringUtils.isEmpty(res)) {
					try {
						JSONObject json = new JSONObject(res);
						String resCode = json.optString("resCode");
						if (resCode.equals(HttpMsg.SUCCESS)) {
							handler.sendEmptyMessage(ResponseStatus.VERIFYCODESUCCESS);
						}
						else if (resCode.equals(HttpMsg.PHONEHAVEUSED)){
							handler.sendEmptyMessage(ResponseStatus.PHONEHAVEUSED);
						}
						else if (resCode.equals(HttpMsg.VERIFYCODEERROR)){
							handler.sendEmptyMessage(ResponseStatus.VERIFYCODEERROR);
						}
						else if(resCode.equals(HttpMsg.TOKENOVERDUE)){
							MyApplication.token = null;
							MyApplication.mUserInfo = null;
							Intent mainIntent = new Intent(VerifyPhoneActivity.this,LoginActivity.class);
							startActivityForResult(mainIntent, RequestCode.LOGIN);
						}
						else {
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

		// 交给线程池管理线程
		MyApplication.getInstance().getPool().execute(td);
	}
	
	/**
	 * The send button runs only outside a countdown and with a valid phone; bind needs only a
	 * non-blank code and does not check the phone field.
	 */
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
			case R.id.reg_verifycode_send_btn:
				if (!verifying){
					if (checkPhone()){
						GetVerifyCode();
					}
				}
				break;
			case R.id.reg_bind_btn:
				if (checkVerCode()){
					VerifyPhone();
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
	 * Runs on the Timer's own thread and only posts messages, leaving count to the handler: with
	 * count at 2, one tick takes it to 1, and the next run sends VERIFYCODEDUE.
	 */
	class MyTimeTask extends TimerTask {
		public void run() {
			if (count>1){
				handler.sendEmptyMessage(ResponseStatus.VERIFYCODEDUEING);
			}
			else {
				handler.sendEmptyMessage(ResponseStatus.VERIFYCODEDUE);
			}
		}
	};
}
