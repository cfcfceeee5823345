/*
 * Base activity for the app's KJActivity screens. Each instance keeps the application context, and
 * PushAgent is told at every onCreate that the app has started. It lazily creates one progress
 * dialog per activity, which showProgress and dismissProgress share. It also has helpers for
 * one-button alert dialogs.
 */
package com.lorlevio.activity;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.os.Bundle;

import com.lorlevio.R;
import com.umeng.message.PushAgent;

import org.kymjs.kjframe.KJActivity;
import org.kymjs.kjframe.ui.ViewInject;

public class BaseActivity extends KJActivity {

	/**
	 * Application context, not the activity, so it is unsuitable for dialogs; the dialogs below
	 * use `this`.
	 */
	Context mContext = null;
	
	private ProgressDialog mProgressDialog;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		mContext = getApplicationContext();
		
		PushAgent.getInstance(this).onAppStart();
	}

	@Override
	public void setRootView() {
	}

	/**
	 * set the progress message
	 */
	protected void setProgressContent(String text) {
		if (mProgressDialog != null) {
			mProgressDialog.setMessage(text);
		}
	}

	/**
	 * show progress dialog
	 */
	protected void showProgress() {
		// The first call only builds the dialog through ViewInject.getprogress. Later calls
		// re-show it when it is hidden.
		if (mProgressDialog == null) {
			mProgressDialog = ViewInject.getprogress(this, getResources()
					.getString(R.string.loading), false);
		}

		else if (mProgressDialog != null && !mProgressDialog.isShowing()) {
			mProgressDialog.show();
		}
	}

	/**
	 * dismiss progress dialog
	 */
	protected void dismissProgress() {
		if (mProgressDialog != null && mProgressDialog.isShowing()) {
			mProgressDialog.dismiss();
		}
	}

	protected boolean success(String state) {
		// Only the exact string "0" counts as success; null returns false.
		return "0".equals(state);
	}
	
	//弹出统一对话框
	protected void showDialog(String msg) {
		// Same one-button alert as below, but with the shared "tishi" title resource.
		new AlertDialog.Builder(this).setTitle(R.string.alert_title_tishi).setMessage(msg)
		.setPositiveButton(R.string.alert_btn_ok, null).show();
	}
	protected void showDialog(String title,String msg) {
		new AlertDialog.Builder(this).setTitle(title).setMessage(msg)
		.setPositiveButton(R.string.alert_btn_ok, null).show();
	}

}
