/*
 * Care-request page. The menu button opens MainActivity's menu. The care button sends a needcare
 * request, or opens the login screen for RequestCode.LOGIN when no user is held. NeedCare posts
 * the token on the pool thread and hands the result to the handler, which shows a dialog on the
 * main thread. An expired token clears the session and opens login instead.
 */
package com.lorlevio.fragment;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.lorlevio.MyApplication;
import com.lorlevio.R;
import com.lorlevio.activity.LoginActivity;
import com.lorlevio.activity.MainActivity;
import com.lorlevio.net.HttpApi;
import com.lorlevio.net.HttpMsg;
import com.lorlevio.util.DebugUtil;
import com.lorlevio.util.RequestCode;
import com.lorlevio.util.ResponseStatus;
import com.umeng.analytics.MobclickAgent;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONException;
import org.json.JSONObject;
import org.kymjs.kjframe.utils.StringUtils;

/**
 * 碧碧关怀: one button that asks the staff to contact the user (needcare). Needs a logged-in user.
 */
public class BiBiCareFragment extends BaseFragment implements View.OnClickListener {

	/**
	 * 1 means the request was taken, 104 carries the server's resDesp in obj.
	 */
	private Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case ResponseStatus.SUCCESS:
				showDialog("已收到你的关怀申请，工作人员会尽快联系你！");
				break;
			case ResponseStatus.ERROR:
				showDialog(msg.obj.toString());
				break;
			}
		}
	};

	/**
	 * Reports the page start to MobclickAgent; onPause reports the matching page end.
	 */
	public void onResume() {
		super.onResume();
		MobclickAgent.onPageStart("BiBiCareFragment");
	}

	public void onPause() {
		super.onPause();
		MobclickAgent.onPageEnd("BiBiCareFragment");
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragment_bibicare, null);
		((TextView) view.findViewById(R.id.tv_title)).setText("碧碧关怀");
		TextView leftTextView = (TextView) view.findViewById(R.id.btn_left);
		leftTextView.setVisibility(View.VISIBLE);
		leftTextView.setBackgroundResource(R.drawable.menu);
		leftTextView.setOnClickListener(this);
		view.findViewById(R.id.care_btn).setOnClickListener(this);
		return view;
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.btn_left:
			((MainActivity) getActivity()).showMenu();
			break;
		case R.id.care_btn:
			// The login test looks at the held user, not the token, while the request itself sends
			// MyApplication.token.
			if (MyApplication.mUserInfo == null) {
				Intent mainIntent = new Intent(getActivity(), LoginActivity.class);
				// Started from the activity rather than the fragment, so the activity's
				// onActivityResult receives RequestCode.LOGIN.
				getActivity().startActivityForResult(mainIntent, RequestCode.LOGIN);
			} else {
				NeedCare();
			}
			break;
		}
	}

	private void NeedCare() {
		showProgress();
		Thread td = new Thread(new Runnable() {
			@Override
			public void run() {
				HttpApi httpApi = new HttpApi();
				List<NameValuePair> params = new ArrayList<NameValuePair>();
				params.add(new BasicNameValuePair("token", MyApplication.token));
				String res = httpApi.post(HttpApi.needcare, params);
				// Logs the raw reply before parsing it.
				DebugUtil.debug(res);

				// An empty reply or unparsable JSON shows no dialog; only the progress is
				// dismissed.
				if (!StringUtils.isEmpty(res)) {
					try {
						JSONObject json = new JSONObject(res);
						String resCode = json.optString("resCode");

						if (resCode.equals(HttpMsg.SUCCESS)) {
							handler.sendEmptyMessage(ResponseStatus.SUCCESS);
						} else if (resCode.equals(HttpMsg.TOKENOVERDUE)) {
							MyApplication.token = null;
							MyApplication.mUserInfo = null;

							Intent mainIntent = new Intent(getActivity(), LoginActivity.class);
							getActivity().startActivityForResult(mainIntent, RequestCode.LOGIN);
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

				// Dismissed after every reply path, the empty and unparsable ones included.
				dismissProgress();
			}
		});

		MyApplication.getInstance().getPool().execute(td);
	}
}
