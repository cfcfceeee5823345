/*
 * Shows one image page of the welcome flow. newInstance stores the picture id, page number and
 * clickable flag in the fragment arguments, and onCreate reads them back. The image is shown only
 * when the host is WelcomeActivity. On a clickable page a tap writes FLAG_INIT as false, opens
 * MainActivity and finishes the welcome activity.
 */
package com.lorlevio.fragment;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.lorlevio.R;
import com.lorlevio.activity.MainActivity;
import com.lorlevio.activity.WelcomeActivity;
import com.umeng.analytics.MobclickAgent;

import org.kymjs.kjframe.utils.PreferenceHelper;

public class WelcomeFragment extends BaseFragment {

	/**
	 * Keys for the arguments Bundle, shared by newInstance and onCreate.
	 */
	private static final String PAGE_ID = "PAGE_ID";
	private static final String PAGE_NUM = "PAGE_NUM";
	private static final String PAGE_CLICKABLE = "PAGE_CLICKABLE";

	@Override
	public void onResume() {
		super.onResume();
		MobclickAgent.onPageStart("WelcomeFragment");
	}

	@Override
	public void onPause() {
		super.onPause();
		MobclickAgent.onPageEnd("WelcomeFragment");
	}

	private ImageView imageView = null;
	private int picId = 0;
	private int pageNum = 0;
	private boolean clickable = false;

	public WelcomeFragment() {
	}

	/**
	 * Values travel in the arguments rather than fields, so they survive when the framework
	 * recreates the fragment through the empty constructor.
	 */
	public static WelcomeFragment newInstance(int picId, int page, boolean clickable) {
		WelcomeFragment fragment = new WelcomeFragment();
		Bundle args = new Bundle();
		args.putInt(PAGE_NUM, page);
		args.putInt(PAGE_ID, picId);
		args.putBoolean(PAGE_CLICKABLE, clickable);
		fragment.setArguments(args);
		return fragment;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Requires creation through newInstance, because no other code here sets the arguments.
		Bundle args = getArguments();
		picId = args.getInt(PAGE_ID);
		pageNum = args.getInt(PAGE_NUM);
		clickable = args.getBoolean(PAGE_CLICKABLE);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View parentView = inflater.inflate(R.layout.fragment_welcome, container, false);
		imageView = (ImageView) parentView.findViewById(R.id.iv_fragment_welcome);
		return parentView;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// Under any other host the image stays empty and no click listener is attached.
		if (WelcomeActivity.class.isInstance(getActivity())) {
			imageView.setImageResource(picId);
			if (clickable) {
				imageView.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						startNext();
					}
				});
			}
		}
	}

	void startNext() {
		// The flag is written before MainActivity starts.
		PreferenceHelper.write(getActivity(), "lorlevio", "FLAG_INIT", false);
		Intent it = new Intent(getActivity(), MainActivity.class);
		getActivity().startActivity(it);
		// Finishing removes the welcome screen from the back stack, so Back does not return to it.
		getActivity().finish();
	}
}
