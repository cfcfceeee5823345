/*
 * Lets a user bind a phone number: it validates the number, asks the server to send a code, runs a
 * 60-second resend countdown, then submits the code and closes on success. GetVerifyCode and
 * VerifyPhone call the server on the application's thread pool and report back only through
 * messages to handler. handler shows dialogs, drives the countdown and finishes the activity. The
 * fields verifying, count and timer are shared by handler, the timer task and onClick.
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

public class RegVerifyPhoneActivity extends BaseActivity implements View.OnClickListener {
	/**
	 * Set to true only when the server confirms a code was sent, and back to false when the
	 * countdown ends; while true, taps on the send button are ignored.
	 */
	private boolean verifying;//是否正在发送验证码
	
	TextView verifycode_btn_tv;
	EditText phone_et, code_et;
	
	/**
	 * Created anew for each countdown and cancelled when it runs out; count holds the seconds
	 * shown on the send button.
	 */
	Timer timer;	
	int count = 60;

	@Override
	public void setRootView() {
		setContentView(R.layout.activity_reg_verifyphone);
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
		TextView titleView = (TextView) findViewById(R.id.tv_title);
		titleView.setText(R.string.reg_bind_phone);
		
		TextView rightTextView = (TextView) findViewById(R.id.btn_right);
		rightTextView.setText(R.string.reg_tiaoguo);
		rightTextView.setVisibility(View.VISIBLE);
		rightTextView.setOnClickListener(this);
		
		phone_et = (EditText) findViewById(R.id.reg_phone_et);
		code_et = (EditText) findViewById(R.id.reg_verifycode_et);
		verifycode_btn_tv = (TextView) findViewById(R.id.reg_verifycode_send_btn_tv);
		
		verifying = false;
		
		code_et.setOnEditorActionListener(new TextView.OnEditorActionListener() {
			@Override
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
			// Done on the code field submits the same way the bind button does.
			if (actionId == EditorInfo.IME_ACTION_DONE) {
				if(checkVerCode()){
					VerifyPhone();
				}
				            
			}
			// Returning false leaves the action unconsumed, so the editor's default handling still
			// runs.
			return false;
			}
		});
		
		((RelativeLayout) findViewById(R.id.reg_verifycode_send_btn)).setOnClickListener(this);
		((RelativeLayout) findViewById(R.id.reg_bind_btn)).setOnClickListener(this);
	}
	
	private boolean checkPhone() {
    	// The format test runs only on non-empty text, so an empty field gets the missing-number
    	// message below. The test uses the untrimmed text, while GetVerifyCode sends the trimmed
    	// value.
    	if (phone_et.length() > 0 && !MyUtil.isMobileNO(phone_et.getText().toString())) {
			new AlertDialog.Builder(this).setTitle(R.string.alert_title_error).setMessage(R.string.reg_not_phone)
			.setPositiveButton(R.string.alert_btn_ok, null).show();
			return false;
		}
    	
    	if (phone_et.length() == 0 || phone_et.getText().toString().trim().equals("")) {
    		new AlertDialog.Builder(this).setTitle(R.string.alert_title_error).setMessage(R.string.reg_none_phone)
			.setPositiveButton(R.string.alert_btn_ok, null).show();
			return false;
		}
    	return true;
    }
    
    private boolean checkVerCode() {
    	if (code_et.length() == 0 || code_et.getText().toString().trim().equals("")) {
    		new AlertDialog.Builder(this).setTitle(R.string.alert_title_error).setMessage(R.string.reg_none_vercode)
			.setPositiveButton(R.string.alert_btn_ok, null).show();
			return false;
		}
    	return true;
    }
    
    class MyTimeTask extends TimerTask {  
        @Override  
        public void run() {  
           // Runs on the timer's thread, so it only posts messages and handler does the decrement.
           // With count at 60, the ticks that see 60 down to 2 each post VERIFYCODEDUEING, giving
           // 59 decrements down to 1. The tick that sees 1 posts VERIFYCODEDUE, so the countdown
           // lasts about 60 seconds, assuming each decrement is handled before the next tick.
           if(count>1){
        	   handler.sendEmptyMessage(ResponseStatus.VERIFYCODEDUEING);
           }else{
        	   handler.sendEmptyMessage(ResponseStatus.VERIFYCODEDUE);
           }  
        }  
    }
    
    /**
     * Created without a Looper argument while the activity is constructed, so it runs on the main
     * thread, where results from worker threads and timer ticks become dialogs and view changes.
     */
    private Handler handler = new Handler() {
    	public void handleMessage(android.os.Message msg) {
    		switch (msg.what) {
    		case ResponseStatus.ERROR://错误提示
				showDialog(msg.obj.toString());
				break;
    		case ResponseStatus.PHONEHAVEUSED://号码已存在
    			new AlertDialog.Builder(RegVerifyPhoneActivity.this).setTitle(R.string.alert_title_error).setMessage(R.string.reg_phone_haveuse)
    			.setPositiveButton(R.string.alert_btn_ok, null).show();
    			break;
			case ResponseStatus.NOTPHONE://号码错误
				new AlertDialog.Builder(RegVerifyPhoneActivity.this).setTitle(R.string.alert_title_error).setMessage(R.string.reg_not_phone)
				.setPositiveButton(R.string.alert_btn_ok, null).show();
				break;
			case ResponseStatus.SENDVERIFYCODEERROR://发送失败
				new AlertDialog.Builder(RegVerifyPhoneActivity.this).setTitle(R.string.alert_title_error).setMessage(R.string.reg_send_vercode_error)
				.setPositiveButton(R.string.alert_btn_ok, null).show();
				break;
			case ResponseStatus.VERIFYCODEERROR://验证码错误
				new AlertDialog.Builder(RegVerifyPhoneActivity.this).setTitle(R.string.alert_title_error).setMessage(R.string.reg_vercode_error)
				.setPositiveButton(R.string.alert_btn_ok, null).show();
				break;
			case ResponseStatus.SENDVERIFYCODESUCCESS://获取验证码成功
				verifying = true;
				count = 60;
				verifycode_btn_tv.setText(count+"s后重新获取");
				timer = new Timer();
				MyTimeTask task = new MyTimeTask();
				// First tick after one second, then one per second; the label already shows 60, so
				// the first tick shows 59.
				timer.schedule(task, 1000, 1000);
				break;
			case ResponseStatus.VERIFYCODESUCCESS:
				finish();
				break;
			case ResponseStatus.VERIFYCODEDUE:
				verifycode_btn_tv.setText("发送验证码");
				// Stops further ticks; clearing verifying lets onClick accept the send button
				// again.
				timer.cancel();
				verifying = false;
				break;
			case ResponseStatus.VERIFYCODEDUEING:
				count--;
				verifycode_btn_tv.setText(count+"s后重新获取");
				break;
    		}
    	};
    };
	
    /**
     * Sends the token and trimmed phone number on the pool thread and maps the response code to a
     * handler message. A token-expired code instead clears the global token and user info and
     * opens the login screen for a result.
     */
    private void GetVerifyCode() {   	
    	showProgress();
		Thread td = new Thread(new Runnable() {
			@Override
			public void run() {
				HttpApi httpApi = new HttpApi();
				List<NameValuePair> params = new ArrayList<NameValuePair>();      
				params.add(new BasicNameValuePair("token", MyApplication.token)); 
				params.add(new BasicNameValuePair("phone", phone_et.getText().toString().trim())); 
				String res = httpApi.post(HttpApi.getvercode, params);
				// An empty response, like unparseable JSON below, posts no message, so the user
				// only sees the progress indicator disappear.
				if (!StringUtils.isEmpty(res)) {
					try {
						JSONObject json = new JSONObject(res);
						String resCode = json.optString("resCode");
						if(resCode.equals(HttpMsg.SUCCESS)){
							handler.sendEmptyMessage(ResponseStatus.SENDVERIFYCODESUCCESS);
						}else if(resCode.equals(HttpMsg.PHONEHAVEUSED)){
							handler.sendEmptyMessage(ResponseStatus.PHONEHAVEUSED);
						}else if(resCode.equals(HttpMsg.NOTPHONE)){
							handler.sendEmptyMessage(ResponseStatus.NOTPHONE);
						}else if(resCode.equals(HttpMsg.SENDVERIFYCODEERROR)){
							handler.sendEmptyMessage(ResponseStatus.SENDVERIFYCODEERROR);
						}else if(resCode.equals(HttpMsg.TOKENOVERDUE)){
					 		MyApplication.token = null;
					 		MyApplication.mUserInfo = null;
					 		Intent mainIntent = new Intent(RegVerifyPhoneActivity.this, LoginActivity.class);
					 		startActivityForResult(mainIntent, RequestCode.LOGIN);//重新登录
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
				// Outside the try block, so progress is dismissed on every path shown, including
				// the token-expired branch.
				dismissProgress();
			}
		});
		MyApplication.getInstance().getPool().execute(td);
    }
    
    /**
     * Works like GetVerifyCode but sends only the token and trimmed code, without the phone
     * number; success finishes the activity through VERIFYCODESUCCESS.
     */
    private void VerifyPhone() {   	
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
						if(resCode.equals(HttpMsg.SUCCESS)){
							handler.sendEmptyMessage(ResponseStatus.VERIFYCODESUCCESS);
						}else if(resCode.equals(HttpMsg.PHONEHAVEUSED)){
							handler.sendEmptyMessage(ResponseStatus.PHONEHAVEUSED);
						}else if(resCode.equals(HttpMsg.VERIFYCODEERROR)){
							handler.sendEmptyMessage(ResponseStatus.VERIFYCODEERROR);
						}else if(resCode.equals(HttpMsg.TOKENOVERDUE)){
					 		MyApplication.token = null;
					 		MyApplication.mUserInfo = null;
					 		Intent mainIntent = new Intent(RegVerifyPhoneActivity.this, LoginActivity.class);
					 		startActivityForResult(mainIntent, RequestCode.LOGIN);//重新登录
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
				dismissProgress();
			}
		});
		MyApplication.getInstance().getPool().execute(td);
    }

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.reg_verifycode_send_btn://发送验证码
			// During a countdown, taps are dropped without validation or a dialog.
			if(!verifying){
				if(checkPhone()){
					GetVerifyCode();
				}
			}
			break;
		case R.id.reg_bind_btn://绑定号码
			if(checkVerCode()){
				VerifyPhone();
			}
			break;
		case R.id.btn_right://跳过绑定
			finish();
			break;
		}
	}
	
	@Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back presses are reported as unhandled and never reach super.onKeyDown, so this method
        // gives no default back handling; the skip button and a successful bind are the paths here
        // that finish the activity.
        if (keyCode == KeyEvent.KEYCODE_BACK)// 监控/拦截/屏蔽返回键
        {
            return false;
        }
        return super.onKeyDown(keyCode, event);
    }
}
