/*
 * A screen for composing and posting an info entry for one game: up to 100 characters of text, an
 * optional QQ number and phone number, and an info type picked from five radio buttons. A Publish
 * tap first requires a logged-in user who has a phone number on file. It then validates the fields
 * and posts them from a pool thread. The result comes back through `handler` on the main thread.
 * Success returns RESULT_OK and closes the screen, and a server error shows its description in a
 * dialog.
 */
package com.lorlevio.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.Selection;
import android.text.TextWatcher;
import android.view.View;
import android.widget.EditText;
import android.widget.RadioGroup;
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

public class AddGameInfoActivity	extends BaseActivity 
								implements View.OnClickListener{

	EditText content_et;
	EditText qq_et;
	EditText phone_et;
	TextView count_tv;
	/**
	 * Info type code (1–5) sent as "infotype_id". It starts from the intent extra and is
	 * overwritten whenever a radio button is checked.
	 */
	int infotype_id;
	/**
	 * Sent as "game_id". It stays -1 when the launching intent carries no "game_id" extra.
	 */
	int game_id;

	@Override
	public void setRootView() {
		setContentView(R.layout.activity_addgameinfo);
		Intent it =getIntent();
		// A missing "infotype_id" extra defaults to type 1.
		infotype_id=it.getIntExtra("infotype_id", 1);
		game_id=it.getIntExtra("game_id", -1);
		initView();
	}

	@Override
	public void onResume() {
		super.onResume();
	}

	public void onPause() {
		super.onPause();
	}

	void initView() {
		//设置title
		TextView mTextView = (TextView) findViewById(R.id.tv_title);
		mTextView.setText("发布信息");
		
		TextView leftTextView = (TextView) findViewById(R.id.btn_left);
		leftTextView.setBackgroundResource(R.drawable.back_btn);
		leftTextView.setVisibility(View.VISIBLE);
		leftTextView.setOnClickListener(this);
		
		TextView rightTextView = (TextView) findViewById(R.id.btn_right);
		rightTextView.setText("发布");
		rightTextView.setVisibility(View.VISIBLE);
		rightTextView.setOnClickListener(this);
		
		RadioGroup group= (RadioGroup) findViewById(R.id.radiogroup_addgameinfo);
		group.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {

			@Override
			public void onCheckedChanged(RadioGroup group, int checkedId) {
				// Reads the group's current selection rather than `checkedId`. An id outside the
				// five known buttons leaves `infotype_id` unchanged.
				int radioButtonId = group.getCheckedRadioButtonId();
				switch (radioButtonId) {
				case R.id.radiobutton_addinfo_1:
					infotype_id=1;
					break;
				case R.id.radiobutton_addinfo_2:
					infotype_id=2;
					break;
				case R.id.radiobutton_addinfo_3:
					infotype_id=3;
					break;
				case R.id.radiobutton_addinfo_4:
					infotype_id=4;
					break;
				case R.id.radiobutton_addinfo_5:
					infotype_id=5;
					break;
				}
			}
		});
		count_tv=(TextView)findViewById(R.id.addgameinfo_leaf_words);
		count_tv.setText("(0/100字符)");
		
		content_et=(EditText)findViewById(R.id.addgameinfo_content);
		// The watcher both enforces the 100-character cap and keeps `count_tv` in step with the
		// text length.
		content_et.addTextChangedListener(new MaxLengthWatcher(100, content_et));//限制字符数
		qq_et=(EditText)findViewById(R.id.addgameinfo_qq);
		phone_et=(EditText)findViewById(R.id.addgameinfo_phone);
		
		// prefill contact fields only when a user is logged in
		if(MyApplication.mUserInfo!=null){
			if(!MyUtil.isEmpty(MyApplication.mUserInfo.get_userPhone())){
				phone_et.setText(MyApplication.mUserInfo.get_userPhone());
			}
			if(!MyUtil.isEmpty(MyApplication.mUserInfo.get_QQ())){
				qq_et.setText(MyApplication.mUserInfo.get_QQ());
			}
		}
	}
	/**
	 * Caps an EditText at `maxLen` characters by truncating any overflow as soon as it appears, so
	 * pasted text is cut as well as typed text.
	 */
	class MaxLengthWatcher implements TextWatcher {
		private int maxLen = 0;
		private EditText editText = null;

		public MaxLengthWatcher(int maxLen, EditText editText) {
			this.maxLen = maxLen;
			this.editText = editText;
		}

		public void beforeTextChanged(CharSequence s, int start, int count,
				int after) {
		}

		public void onTextChanged(CharSequence s, int start, int before,
				int count) {
			Editable editable = editText.getText();
			int len = editable.length();

			// Example: pasting into 98 characters gives 105. The text is cut to its first 100
			// characters, and a cursor at 105 is clamped to 100.
			if (len > maxLen) {
				int selEndIndex = Selection.getSelectionEnd(editable);
				String str = editable.toString();
				// 截取新字符串
				String newStr = str.substring(0, maxLen);
				// setText fires this watcher again with length equal to `maxLen`. That nested call
				// takes the else branch and updates the counter, so the counter is not set here.
				editText.setText(newStr);
				editable = editText.getText();

				// 新字符串的长度
				int newLen = editable.length();
				// 旧光标位置超过字符串长度
				if (selEndIndex > newLen) {
					selEndIndex = editable.length();
				}
				// 设置新光标所在的位置
				Selection.setSelection(editable, selEndIndex);
				// The dialog text and the counter both say 100 no matter what `maxLen` is.
				showDialog("您已输入100个字符");
			}
			else{
				// Example: 37 characters show "(37/100字符)".
				count_tv.setText("(" + len + "/100字符)");
			}
		}

		public void afterTextChanged(Editable s) {
		}
	}

	/**
	 * Checks run in a fixed order: content, then phone, then QQ. Only the first failing rule shows
	 * an error dialog. Phone and QQ are optional, so only non-blank values are checked. Returns
	 * true only when every rule passes.
	 */
	private boolean check() {
		boolean status=false;
		if (content_et.length() == 0
				|| content_et.getText().toString().trim().equals("")) {

			new AlertDialog.Builder(this)
					.setTitle(R.string.alert_title_error)
					.setMessage("内容不能为空")
					.setPositiveButton(R.string.alert_btn_ok, null).show();

		}
		else if(phone_et.length()!=0&& !phone_et.getText().toString().trim().equals("")
				&&!MyUtil.isMobileNO(phone_et.getText().toString().trim())){
			new AlertDialog.Builder(this)
			.setTitle(R.string.alert_title_error)
			.setMessage("手机号码格式不正确")
			.setPositiveButton(R.string.alert_btn_ok, null).show();
		}else if(qq_et.length()!=0&& !qq_et.getText().toString().trim().equals("")
				&&!MyUtil.isQQOrIdcard(qq_et.getText().toString().trim())){
			new AlertDialog.Builder(this)
			.setTitle(R.string.alert_title_error)
			.setMessage("QQ号码格式不正确")
			.setPositiveButton(R.string.alert_btn_ok, null).show();
		}
		else{
			status=true;
		}
		return status;
	}

	private void SendGamingInfo() {
		showProgress();
		// The network call must stay off the main thread. All UI work is sent back through
		// `handler`.
		Thread td = new Thread(new Runnable() {

			@Override
			public void run() {

				HttpApi httpApi = new HttpApi();
				List<NameValuePair> params = new ArrayList<NameValuePair>();
				params.add(new BasicNameValuePair("token", MyApplication.token));
				params.add(new BasicNameValuePair("game_id", game_id+""));
				params.add(new BasicNameValuePair("infotype_id", infotype_id+""));
				// Always sent as -1.
				params.add(new BasicNameValuePair("allorschool",-1+""));
				params.add(new BasicNameValuePair("info", content_et.getText().toString().trim()));
				params.add(new BasicNameValuePair("qq", qq_et.getText().toString().trim()));
				params.add(new BasicNameValuePair("phone", phone_et.getText().toString().trim()));
				// An empty response sends no message to `handler`, so the screen stays open with
				// no error shown.
				String res = httpApi.post(HttpApi.sendgaminginfo, params);
				if (!StringUtils.isEmpty(res)) {
					try {
						JSONObject json = new JSONObject(res);
						String resCode = json.optString("resCode");
						// The response's "resCode" is compared with HttpMsg.SUCCESS. Any other
						// code sends ERROR with "resDesp" attached, which optString turns into ""
						// when absent. A parse failure is only logged.
						if (resCode.equals(HttpMsg.SUCCESS)) {
							handler.sendEmptyMessage(ResponseStatus.SUCCESS);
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
				dismissProgress();
			}

		});
		// `td` is handed to the application's pool as a plain Runnable, so its `run()` executes on
		// a pool thread and `td` is never started itself.
		MyApplication.getInstance().getPool().execute(td);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.btn_left:
			finish();
			break;
		case R.id.btn_right:
			// Not logged in: open the login screen for a result under RequestCode.LOGIN instead of
			// posting.
			if(MyApplication.mUserInfo==null){
				Intent mainIntent = new Intent(mContext, LoginActivity.class);
				startActivityForResult(mainIntent, RequestCode.LOGIN);
			}
			else if(MyUtil.isEmpty(MyApplication.mUserInfo.get_userPhone())){
				Intent mainIntent = new Intent(mContext, VerifyPhoneActivity.class);
				startActivity(mainIntent);
			}
			else if(check()){
				SendGamingInfo();
			}
			break;
		}
	}

	/**
	 * The Handler is created with the activity on the main thread, so `handleMessage` runs there
	 * and may touch views and dialogs.
	 */
	private Handler handler = new Handler() {

		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case ResponseStatus.SUCCESS:
				setResult(Activity.RESULT_OK, null);
				finish();
				break;
			case ResponseStatus.ERROR:
				// `msg.obj` is always the String set in SendGamingInfo, so toString() gives the
				// server's description.
				showDialog(msg.obj.toString());
				dismissProgress();
				break;
			}
		}
	};
}
