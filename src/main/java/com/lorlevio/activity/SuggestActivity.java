/*
 * Sends free-text feedback, limited to 100 characters, along with the user's token. initView wires
 * a back button, a send button and a MaxLengthWatcher that truncates overlong input and keeps the
 * "(n/100字符)" counter current. Send runs check(), which rejects only blank text, and then
 * Suggest() posts the trimmed content from the application's pool. The reply is handled as on the
 * other profile screens: RESULT_OK and finish, a login redirect on an overdue token, or an error
 * dialog through the handler.
 */
package com.lorlevio.activity;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.Selection;
import android.text.TextWatcher;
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

public class SuggestActivity extends BaseActivity implements View.OnClickListener {

	/**
	 * Shows how many characters the field holds; only MaxLengthWatcher updates it after initView.
	 */
	TextView count_tv;
	EditText content;

	@Override
	public void setRootView() {
		setContentView(R.layout.activity_suggest);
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
		((TextView) findViewById(R.id.tv_title)).setText("意见与建议");

		TextView leftTextView = (TextView) findViewById(R.id.btn_left);
		leftTextView.setBackgroundResource(R.drawable.back_btn);
		leftTextView.setVisibility(View.VISIBLE);
		leftTextView.setOnClickListener(this);

		TextView rightTextView = (TextView) findViewById(R.id.btn_right);
		rightTextView.setText("发送");
		rightTextView.setVisibility(View.VISIBLE);
		rightTextView.setOnClickListener(this);

		count_tv = (TextView) findViewById(R.id.sug_count_tv);
		// Initial counter for the empty field; it matches what the watcher writes for a length of
		// 0.
		count_tv.setText("(0/100字符)");
		content = (EditText) findViewById(R.id.suggest_content);
		// The limit of 100 given here must stay in line with the literal 100 in the counter text
		// and the dialog, since the watcher does not format those from maxLen.
		content.addTextChangedListener(new MaxLengthWatcher(100, content));
	}

	/**
	 * Rejects empty or whitespace-only content with a dialog; there is no length check here
	 * because the watcher already caps the text at 100.
	 */
	private boolean check() {
		boolean result = true;
		if (content.length() == 0
				|| content.getText().toString().trim().equals("")) {
			result = false;
			new AlertDialog.Builder(this)
					.setTitle(R.string.alert_title_error)
					.setMessage("不能为空")
					.setPositiveButton(R.string.alert_btn_ok, null).show();
		}
		return result;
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

	private void Suggest() {
		showProgress();
		Thread td = new Thread(new Runnable() {
			@Override
			public void run() {
				HttpApi mHttpApi = new HttpApi();
				List<NameValuePair> params = new ArrayList<NameValuePair>();
				params.add(new BasicNameValuePair("token",
						MyApplication.token));
				// The counter counts spaces, but the text sent is trimmed, so the server may
				// receive fewer characters than the counter showed.
				params.add(new BasicNameValuePair("content", content.getText()
						.toString().trim()));

				// Any failure to get a reply leaves the result empty, which skips all handling
				// apart from dismissing the progress indicator.
				String result = mHttpApi.post(HttpApi.suggest, params);
				if (!StringUtils.isEmpty(result)) {
					try {
						JSONObject jsonObj = new JSONObject(result);
						String resCode = jsonObj.optString("resCode");
						// optString returns "" for a missing code, so a reply without resCode is
						// reported as a failure.
						if (resCode.equals(HttpMsg.SUCCESS)) {// 成功
							setResult(RESULT_OK, null);
							finish();
						} else if (resCode.equals(HttpMsg.TOKENOVERDUE)) {
							MyApplication.token = null;
							MyApplication.mUserInfo = null;
							Intent mainIntent = new Intent(
									SuggestActivity.this,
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

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.btn_left:
			finish();
			break;
		case R.id.btn_right: // 发送
			if (check()) {
				Suggest();
			}
			break;
		default:
			break;
		}
	}

	/**
	 * Enforces the limit after each change rather than blocking input, so pasted text is cut to
	 * length once it has been inserted.
	 */
	class MaxLengthWatcher implements TextWatcher {

		private int maxLen = 0;
		private EditText editText = null;

		public MaxLengthWatcher(int maxLen, EditText editText) {
			this.maxLen = maxLen;
			this.editText = editText;
		}

		@Override
		public void beforeTextChanged(CharSequence s, int start, int count,
				int after) {

		}

		@Override
		public void onTextChanged(CharSequence s, int start, int before,
				int count) {
			Editable editable = editText.getText();
			int len = editable.length();
			// 超过最大字符数
			if (len > maxLen) {
				int selEndIndex = Selection.getSelectionEnd(editable);
				String str = editable.toString();
				// 截取新字符串
				String newStr = str.substring(0, maxLen);
				// setText fires this watcher again. The new length is 100, so that nested call
				// takes the else branch and sets the counter to "(100/100字符)".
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

				showDialog("您已输入100个字符");

			} else {
				// Only the in-limit path updates the counter; after a truncation it is refreshed
				// by the nested call that setText triggers.
				count_tv.setText("(" + len + "/100字符)");
			}
		}

		@Override
		public void afterTextChanged(Editable s) {

		}

	}
}
