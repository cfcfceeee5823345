/*
 * Lets the user edit a team introduction and send it to the server. Tapping the right title button
 * runs check, which rejects empty or whitespace-only text with an alert; otherwise
 * UpdateGameTeamIntro posts the trimmed text with the session token on the application's pool. On
 * success the activity returns RESULT_OK and closes. An expired token clears the session and opens
 * LoginActivity, and any other code goes through handler to show the server's message.
 */
package com.lorlevio.activity;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.EditText;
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
import org.kymjs.kjframe.utils.StringUtils;

public class GameTeamIntroEditActivity extends BaseActivity implements View.OnClickListener{
	
	EditText content;
	
	@Override
	public void setRootView() {
		setContentView(R.layout.activity_gameteamintroedit);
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
	
	void initView()
	{
		TextView tv_title = (TextView)findViewById(R.id.tv_title);
		tv_title.setText("战队简介");
		
		TextView leftTextView = (TextView)findViewById(R.id.btn_left);
		leftTextView.setBackgroundResource(R.drawable.back_btn);
		leftTextView.setVisibility(View.VISIBLE);
		leftTextView.setOnClickListener(this);
		
		TextView rightTextView = (TextView)findViewById(R.id.btn_right);
		rightTextView.setText("确认");
		rightTextView.setVisibility(View.VISIBLE);
		rightTextView.setOnClickListener(this);
		
		content = (EditText)findViewById(R.id.gameteamintro_content);
	}
	
	/**
	 * Returns true only when the text has at least one non-space character; for example, "   " has
	 * length 3 but trims to "", so the alert shows.
	 */
	private boolean check()
	{
		boolean result = false;
    	if(content.length()==0||content.getText().toString().trim().equals(""))
    	{
    		new AlertDialog.Builder(this).setTitle(R.string.alert_title_error).setMessage("不能为空").setPositiveButton(R.string.alert_btn_ok, null).show();
    	}
    	else
    	{
    		result = true;	
    	}
    	return result;
	}
	
	/**
	 * Only ERROR is handled here; success and token expiry are acted on directly in the worker.
	 */
	private Handler handler = new Handler(){
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case ResponseStatus.ERROR:
				showDialog(msg.obj.toString());
				break;
			default:
				break;
			}
		};
	};
	
	private void UpdateGameTeamIntro(){
		showProgress();
		Thread td = new Thread(new Runnable() {
			
			@Override
			public void run() {
				HttpApi httpApi = new HttpApi();
				List<NameValuePair> paramsList = new ArrayList<NameValuePair>();
				paramsList.add(new BasicNameValuePair("token", MyApplication.token));
				// The same trimmed text that check validated is what gets sent, so surrounding
				// spaces never reach the server.
				paramsList.add(new BasicNameValuePair("intro", content.getText().toString().trim()));
				String result = httpApi.post(HttpApi.updategameteamintro, paramsList);
				if(!StringUtils.isEmpty(result))
				{
					try {
						JSONObject jsonObject = new JSONObject(result);
						String resCode = jsonObject.optString("resCode");
						if(resCode.equals(HttpMsg.SUCCESS))
						{
							// RESULT_OK tells the caller the intro changed, whereas the left
							// button finishes without setting a result.
							setResult(RESULT_OK, null);
							finish();
						}
						else if(resCode.equals(HttpMsg.TOKENOVERDUE))
						{
							MyApplication.token = null;
							MyApplication.mUserInfo = null;
							Intent mainIntent = new Intent(GameTeamIntroEditActivity.this,LoginActivity.class);
							startActivityForResult(mainIntent, RequestCode.LOGIN);
						}
						else
						{
							Message msg = new Message();
							msg.what = ResponseStatus.ERROR;
							msg.obj = jsonObject.optString("resDesp");
							handler.sendMessage(msg);
						}
					} catch (JSONException e) {
						e.printStackTrace();
						DebugUtil.debug(e.toString());
					}	
				}
				// Dismisses progress on every path, including an empty reply or a parse failure,
				// which otherwise give the user no feedback.
				dismissProgress();
			}
		});
		MyApplication.getInstance().getPool().execute(td);
	}
	
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.btn_left:
			finish();
			break;
		case R.id.btn_right:
			if(check())
			{
				UpdateGameTeamIntro();
			}
			break;
		default:
			break;
		}
	}
}
