/*
 * Lets a user change their password. The three fields are checked locally, then the old and new
 * passwords are posted with the session token from a pool thread. On success the session is
 * cleared in memory and in the stored token preference, and the login screen opens so the user
 * signs in again. An expired token clears the in-memory session but leaves the stored token. Other
 * server codes come back through the handler as an error dialog.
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

public class EditPasswordActivity extends BaseActivity implements View.OnClickListener{
	EditText oldpw,newpw1,newpw2;
	/**
	 * Only errors reach the handler; the success and expired-token paths act directly from the
	 * worker.
	 */
	private Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case ResponseStatus.ERROR://异常处理
				showDialog(msg.obj.toString());
				break;
			}
		}
	};
	@Override
	public void setRootView() {
		setContentView(R.layout.activity_editpassword);
		initView();
	}
	
	@Override
	public void onResume()
	{
		super.onResume();
	}
	
	@Override
	public void onPause()
	{
		super.onPause();
	}

	void initView()
	{
		((TextView)findViewById(R.id.tv_title)).setText("修改密码");
		TextView leftTextView = (TextView)findViewById(R.id.btn_left);
		leftTextView.setBackgroundResource(R.drawable.back_btn);
		leftTextView.setVisibility(View.VISIBLE);
		leftTextView.setOnClickListener(this);
		oldpw = (EditText)findViewById(R.id.editpassword_et1);
		newpw1 = (EditText)findViewById(R.id.editpassword_et2);
		newpw2 = (EditText)findViewById(R.id.editpassword_et3);
		// Done on the confirm field submits, just like the OK button.
		newpw2.setOnEditorActionListener(new TextView.OnEditorActionListener(){
			@Override
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
				if(actionId == EditorInfo.IME_ACTION_DONE)
				{
				   if(check())
					    EditPassword();
				}
				return false;
			}
		});
		((RelativeLayout)findViewById(R.id.editpassword_ok_btn)).setOnClickListener(this);
	}

	/**
	 * Checks the old, new and confirm fields in order, then that the two new entries match. The
	 * first failure shows its dialog and returns false.
	 */
	private boolean check()
	{		
		boolean flag = false;
		if(oldpw.length() == 0 || oldpw.getText().toString().trim().equals(""))
		{
			new AlertDialog.Builder(EditPasswordActivity.this).setTitle(R.string.alert_title_error).setMessage("旧密码不能为空").setPositiveButton(R.string.alert_btn_ok, null).show();
		}
		else
		{
			if(newpw1.length() == 0 || newpw1.getText().toString().trim().equals(""))
			{
				new AlertDialog.Builder(EditPasswordActivity.this).setTitle(R.string.alert_title_error).setMessage("新密码不能为空").setPositiveButton(R.string.alert_btn_ok, null).show();
			}
			else
			{
				if(newpw2.length() == 0 || newpw2.getText().toString().trim().equals(""))
				{
					new AlertDialog.Builder(EditPasswordActivity.this).setTitle(R.string.alert_title_error).setMessage("确认密码不能为空").setPositiveButton(R.string.alert_btn_ok, null).show();
				}
				else
				{
					// Equality compares untrimmed text, while EditPassword sends trimmed values;
					// for example, "abc " and "abc" fail here.
					if(!newpw1.getText().toString().equals(newpw2.getText().toString()))
						new AlertDialog.Builder(EditPasswordActivity.this).setTitle(R.string.alert_title_error).setMessage("新密码两次输入不相同").setPositiveButton(R.string.alert_btn_ok, null).show();
					else
						flag = true;
				}
			}
		}
		return flag;			
	}

	private void EditPassword()
	{
		showProgress();
		Thread td = new Thread(new Runnable() {					
			@Override
			public void run() {
				HttpApi httpApi = new HttpApi();
				List<NameValuePair> params = new ArrayList<NameValuePair>();
				params.add(new BasicNameValuePair("token",MyApplication.token));
				params.add(new BasicNameValuePair("old_pw",oldpw.getText().toString().trim()));
				params.add(new BasicNameValuePair("new_pw",newpw1.getText().toString().trim()));
				String res = httpApi.post(HttpApi.editpassword, params);
				if(!StringUtils.isEmpty(res)) 
				{
					try {
						JSONObject json = new JSONObject(res);
						String resCode = json.optString("resCode");
						if (resCode.equals(HttpMsg.SUCCESS)) {							
							MyApplication.token = null;
							MyApplication.mUserInfo = null;
							// Writes an empty token to the lorlevio preferences so that a restart
							// does not reuse the old session.
							PreferenceHelper.write(EditPasswordActivity.this, "lorlevio", "token", "");
							Intent mainIntent = new Intent(EditPasswordActivity.this,LoginActivity.class);
							startActivityForResult(mainIntent,RequestCode.LOGIN);
							// finish closes this screen, so returning from login does not land
							// back on it.
							finish();
						} else if (resCode.equals(HttpMsg.TOKENOVERDUE)) {
							MyApplication.token = null;
							MyApplication.mUserInfo = null;
							Intent mainIntent = new Intent(EditPasswordActivity.this,LoginActivity.class);
							startActivityForResult(mainIntent,RequestCode.LOGIN);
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
				// Closes the progress indicator after every branch, including empty responses and
				// parse failures.
				dismissProgress();
			}
		});
		
		MyApplication.getInstance().getPool().execute(td);									
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {		
		case R.id.editpassword_ok_btn:
		{
			if(check())
				EditPassword();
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
