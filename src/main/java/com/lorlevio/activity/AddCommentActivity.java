/*
 * Lets the user type a comment and hands it back to the calling screen without sending it anywhere
 * itself. It reuses the suggestion layout with its character counter hidden. "发送" runs check, and
 * only non-blank text is returned as the "content" extra with RESULT_OK.
 */
package com.lorlevio.activity;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.lorlevio.R;
import com.lorlevio.util.ResponseStatus;

public class AddCommentActivity extends BaseActivity implements View.OnClickListener {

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

	void initView() {
		((TextView) findViewById(R.id.tv_title)).setText("评论");
		TextView leftTextView = (TextView) findViewById(R.id.btn_left);
		leftTextView.setBackgroundResource(R.drawable.back_btn);
		leftTextView.setVisibility(View.VISIBLE);
		leftTextView.setOnClickListener(this);

		TextView rightTextView = (TextView) findViewById(R.id.btn_right);
		rightTextView.setText("发送");
		rightTextView.setVisibility(View.VISIBLE);
		rightTextView.setOnClickListener(this);

		((TextView) findViewById(R.id.sug_title)).setText("评论内容");

		content = (EditText) findViewById(R.id.suggest_content);
		TextView sug_count = (TextView) findViewById(R.id.sug_count_tv);
		sug_count.setVisibility(View.GONE);
	}

	private boolean check() {
		// Rejects empty input and input that is only whitespace with an error dialog, whose OK
		// button just closes it.
		if (content.length() == 0
				|| content.getText().toString().trim().equals("")) {

			new AlertDialog.Builder(AddCommentActivity.this)
					.setTitle(R.string.alert_title_error)
					.setMessage("不能为空")
					.setPositiveButton(R.string.alert_btn_ok,
							null)
					.show();
			
			return false;
		}

		return true;
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.btn_left:
			// Finishes without setResult, so the caller receives the default cancelled result.
			finish();
			break;

		case R.id.btn_right:

			if (check()) {
				Intent intent = new Intent();
				// The text is returned as typed, leading and trailing spaces included.
				intent.putExtra("content", content.getText().toString());
				setResult(RESULT_OK, intent);
				finish();
			}

			break;
		}
	}
}
