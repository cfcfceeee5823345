/*
 * Base for the app's fragments: in onCreate it tells the push library the app started, records the
 * screen size in pixels and keeps the application context. It also offers a lazily built loading
 * dialog and alert dialogs whose single OK button only closes them, plus a check that treats
 * status "0" as success.
 */
package com.lorlevio.fragment;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.Display;
import android.view.WindowManager;

import com.lorlevio.R;
import com.umeng.message.PushAgent;

import org.kymjs.kjframe.ui.ViewInject;

public class BaseFragment extends Fragment{
	
	protected Context context = null;
	private int screenWidth = 0;
	private int screenHeight = 0;
	
	private ProgressDialog mProgressDialog;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		PushAgent.getInstance(getActivity()).onAppStart();

		WindowManager manager = getActivity().getWindowManager();
		Display dm =manager.getDefaultDisplay();
		// Read once from the default display in onCreate; getScreenWidth and getScreenHeight
		// return 0 before that.
		screenWidth = dm.getWidth();
		screenHeight = dm.getHeight();
		// Keeps the application context rather than the activity, so it outlives the host; it is
		// null until onCreate runs.
		context = getActivity().getApplicationContext();
	}
	
	public int getScreenWidth(){
		return screenWidth;
	}
	
	public int getScreenHeight(){
		return screenHeight;
	}
	
	protected void setProgressContent(String str)
	{
		// mProgressDialog is null until showProgress has run, so showProgress must be called
		// first.
		mProgressDialog.setMessage(str);
	}
	
	protected void showProgress(){
		// The first call builds the dialog through ViewInject with the loading text; later calls
		// only show it again if it is hidden.
		if(mProgressDialog == null){
			mProgressDialog = ViewInject.getprogress(getActivity(), this.getResources().getString(R.string.loading), false);
		}else if(mProgressDialog != null && !mProgressDialog.isShowing()){
			mProgressDialog.show();
		}
	}
	/**
	 * Cancels and drops the dialog, so the next showProgress builds a new one, whereas
	 * dismissProgress only hides it for reuse.
	 */
	protected void destroyProgress(){
		if(mProgressDialog != null)
			mProgressDialog.cancel();
		mProgressDialog = null;
	}
	
	protected void dismissProgress(){
		if(mProgressDialog != null && mProgressDialog.isShowing()){
			mProgressDialog.dismiss();
		}
	}
	
	protected boolean success(String state){
		// Only the string "0" counts as success; null or any other value is a failure.
		return "0".equals(state);
	}
	
	protected void showDialog(String msg){
		new AlertDialog.Builder(getActivity())
			.setTitle(R.string.alert_title_tishi)
			.setMessage(msg)
			.setPositiveButton(R.string.alert_btn_ok, null)
			.show();
	}
	protected void showDialog(String title,String msg){
		new AlertDialog.Builder(getActivity())
				.setTitle(title)
				.setMessage(msg)
				.setPositiveButton(R.string.alert_btn_ok, null)
				.show();
	}
}
