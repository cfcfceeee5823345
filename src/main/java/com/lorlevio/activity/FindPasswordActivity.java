/*
 * Collects a username or phone number, checks that it is not blank, and posts it to the
 * find-password endpoint on a pooled background thread. The worker reports the outcome to a
 * Handler through messages. On success the Handler sets RESULT_OK and closes the screen; on a
 * server error it shows the server's description in a dialog. The confirm button and the keyboard
 * Done action both run the same check-then-request path.
 */
package com.lorlevio.activity;

import android.app.AlertDialog;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.TextView.OnEditorActionListener;

import com.lorlevio.MyApplication;
import com.lorlevio.R;
import com.lorlevio.net.HttpApi;
import com.lorlevio.net.HttpMsg;
import com.lorlevio.util.DebugUtil;
import com.lorlevio.util.ResponseStatus;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONException;
import org.json.JSONObject;
import org.kymjs.kjframe.utils.StringUtils;

public class FindPasswordActivity extends BaseActivity implements OnClickListener{
	/**
	 * Input field bound in initView and read by check and by the worker thread, so initView must
	 * run before either of them.
	 */
	EditText phone;
	
	@Override
	public void setRootView() {
		setContentView(R.layout.activity_findpassword);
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
		
	void initView(){
		TextView tv_title = (TextView) findViewById(R.id.tv_title);
		tv_title.setText("找回密码");
		TextView btn_left = (TextView) findViewById(R.id.btn_left);
		btn_left.setBackgroundResource(R.drawable.back_btn);
		btn_left.setVisibility(View.VISIBLE);
		btn_left.setOnClickListener(this);
		phone = (EditText) findViewById(R.id.findpassword_phone);
		phone.setHint("输入用户名或手机号");
		phone.setOnEditorActionListener(new OnEditorActionListener() {
			@Override
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
				switch (actionId) {
				case EditorInfo.IME_ACTION_DONE:
					if(check())
						FindPassword();
					break;
				}
				// Returning false lets the default editor action handling still run after the
				// request starts.
				return false;
			}
		});
		((RelativeLayout)findViewById(R.id.findpassword_ok_btn)).setOnClickListener(this);
	}
	
	private boolean check() {
		// Rejects both empty and whitespace-only input: for example "  " trims to "", so the alert
		// is shown instead of a request being sent.
		if (phone.length()==0||phone.getText().toString().trim().equals("")) {
			new AlertDialog.Builder(this)
			    .setTitle(R.string.alert_title_error)
			    .setMessage("请输入用户名或手机号")
			    .setPositiveButton(R.string.alert_btn_ok, null)
			    .show();
			return false;
		}
		return true;
	}

	
	private void FindPassword() {
		showProgress();
        Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {
            	HttpApi http = new HttpApi();
        		List<NameValuePair> params = new ArrayList<NameValuePair>();
        		// The trimmed text is sent as the single "info" parameter.
        		params.add(new BasicNameValuePair("info", phone.getText().toString().trim()));        		
        		String res = http.post(HttpApi.findpassword, params);
        		// An empty response, or a body that fails JSON parsing, sends no message, so the
        		// screen stays open with no dialog; the progress indicator is still dismissed
        		// below.
        		if(!StringUtils.isEmpty(res)){
        			try {
    					JSONObject json = new JSONObject(res);
    					// "10000" is the server's success code
    					if(json.optString("resCode").equals(HttpMsg.SUCCESS)){
    						handler.sendEmptyMessage(ResponseStatus.SUCCESS);
    					}else{
    						Message msg = new Message();
    						msg.what = ResponseStatus.ERROR;
    						// optString yields "" when resDesp is absent, so msg.obj is never null
    						// when handleMessage calls toString on it.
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
		MyApplication.getInstance().getPool().execute(thread);
	}
	
	/**
	 * Created while the activity is constructed, so it is bound to that thread's looper and
	 * handleMessage's UI calls run there rather than on the worker.
	 */
	private Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case ResponseStatus.SUCCESS:
				// The caller receives RESULT_OK with no data intent.
				setResult(RESULT_OK, null);
				finish();
				break;	
			case ResponseStatus.ERROR:
				showDialog(msg.obj.toString());
				break;								
			}
		}
	};
	
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.findpassword_ok_btn:
			if(check())
				FindPassword();
			break;
		// The title-bar back button closes the screen without setting a result.
		case R.id.btn_left:
			finish();
			break;
		}
	}
	
}
