/*
 * The 我 page. It builds eleven rows from the parallel ROWS, NAMES and ICONS arrays, shows the held
 * user's picture and name, and routes row clicks. refreshSetting repaints the header and the first
 * row from MyApplication.mUserInfo on creation, on every resume and when MainActivity calls it.
 * onClick lets the menu button and the activity and care rows through without a user, and sends
 * every other click to login when none is held. Otherwise it opens the row's screen or logs out.
 * Logout runs on the pool thread and reports to the handler, which refreshes this page and
 * MainActivity's user views.
 */
package com.lorlevio.fragment;

import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.lorlevio.MyApplication;
import com.lorlevio.R;
import com.lorlevio.activity.EditPasswordActivity;
import com.lorlevio.activity.GameTeamApplyActivity;
import com.lorlevio.activity.LOLMyTeamActivity;
import com.lorlevio.activity.LoginActivity;
import com.lorlevio.activity.MainActivity;
import com.lorlevio.activity.MyBenefitActivity;
import com.lorlevio.activity.MyInteractActivity;
import com.lorlevio.activity.MyLikeGameTeamActivity;
import com.lorlevio.activity.SuggestActivity;
import com.lorlevio.activity.UserInfoActivity;
import com.lorlevio.net.HttpApi;
import com.lorlevio.net.HttpMsg;
import com.lorlevio.util.DebugUtil;
import com.lorlevio.util.RequestCode;
import com.lorlevio.util.ResponseStatus;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.umeng.analytics.MobclickAgent;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONException;
import org.json.JSONObject;
import org.kymjs.kjframe.utils.PreferenceHelper;
import org.kymjs.kjframe.utils.StringUtils;
import org.kymjs.kjframe.widget.RoundImageView;

/**
 * The "我" page (menu_list6): the user's head picture and name, and the rows to the user's own
 * screens. Rows that need a logged-in user open LoginActivity for 2801 from the activity, which
 * calls refreshSetting() when the login comes back.
 */
public class SettingFragment extends BaseFragment implements View.OnClickListener {

	/**
	 * Root view. It is null until onCreateView runs, which refreshSetting checks before touching
	 * any child.
	 */
	View view;
	RoundImageView img_head;
	TextView tv_nickname;
	DisplayImageOptions options;

	/**
	 * The rows, setting_rl1 to setting_rl11, and what each opens:
	 * 1 个人资料 UserInfoActivity, 2 BiBi活动 MainActivity.showActivityFragment(),
	 * 3 我的竞猜 MyInteractActivity, 4 我的福利 MyBenefitActivity, 5 我的赛区战队 LOLMyTeamActivity,
	 * 6 战队申请 GameTeamApplyActivity, 7 关注的战队 MyLikeGameTeamActivity,
	 * 8 BiBi关怀 MainActivity.showCare(), 9 修改密码 EditPasswordActivity,
	 * 10 意见与建议 SuggestActivity, 11 退出登录 (logout).
	 * Rows 2 and 8 need no login; the others open LoginActivity for 2801 when no one is logged in.
	 */
	static final int[] ROWS = { R.id.setting_rl1, R.id.setting_rl2, R.id.setting_rl3, R.id.setting_rl4,
			R.id.setting_rl5, R.id.setting_rl6, R.id.setting_rl7, R.id.setting_rl8, R.id.setting_rl9,
			R.id.setting_rl10, R.id.setting_rl11 };
	/**
	 * NAMES and ICONS are read with the same index as ROWS, so all three arrays must keep the same
	 * length and order. A shorter array throws ArrayIndexOutOfBoundsException in the loop.
	 */
	static final String[] NAMES = { "个人资料", "BiBi活动", "我的竞猜", "我的福利", "我的赛区战队", "战队申请",
			"关注的战队", "BiBi关怀", "修改密码", "意见与建议", "退出登录" };
	static final int[] ICONS = { R.drawable.smune1, R.drawable.smune2, R.drawable.smune3, R.drawable.smune4,
			R.drawable.smune5, R.drawable.smune6, R.drawable.smune7, R.drawable.smune8, R.drawable.smune9a,
			R.drawable.smune10, R.drawable.smune11 };

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		view = inflater.inflate(R.layout.fragment_setting, null);
		options = new DisplayImageOptions.Builder().cacheInMemory(true).cacheOnDisk(true).bitmapConfig(Bitmap.Config.RGB_565).build();
		((TextView) view.findViewById(R.id.tv_title)).setText("我");
		TextView tv_left = (TextView) view.findViewById(R.id.btn_left);
		tv_left.setVisibility(View.VISIBLE);
		tv_left.setBackgroundResource(R.drawable.menu);
		tv_left.setOnClickListener(this);
		img_head = (RoundImageView) view.findViewById(R.id.setting_img_head);
		img_head.setOnClickListener(this);
		tv_nickname = (TextView) view.findViewById(R.id.setting_nickname);
		tv_nickname.setOnClickListener(this);
		// Each row is a holder layout whose icon and name are looked up inside that row, so the
		// same child ids repeat across rows.
		for (int i = 0; i < ROWS.length; i++) {
			View row = view.findViewById(ROWS[i]);
			((ImageView) row.findViewById(R.id.setting_holder_icon)).setImageResource(ICONS[i]);
			((TextView) row.findViewById(R.id.setting_holder_name)).setText(NAMES[i]);
			row.setOnClickListener(this);
		}
		// Paints the header straight away; onResume paints it again.
		refreshSetting();
		return view;
	}

	@Override
	public void onResume() {
		super.onResume();
		MobclickAgent.onPageStart("SettingFragment");
		// Repaints on every resume, so a login or profile change made on another screen shows
		// here.
		refreshSetting();
	}

	@Override
	public void onPause() {
		super.onPause();
		MobclickAgent.onPageEnd("SettingFragment");
	}

	/** Called by MainActivity.refreshSetting() after login, to show the new user name. */
	public void refreshSetting() {
		if (view == null) {
			return;
		}
		View logout = view.findViewById(R.id.setting_rl11);
		// The first row's info text carries the user name while someone is logged in and is blank
		// otherwise.
		TextView info = (TextView) view.findViewById(R.id.setting_rl1).findViewById(R.id.setting_holder_info);
		if (MyApplication.mUserInfo == null) {
			img_head.setImageResource(R.drawable.head_pic_login);
			tv_nickname.setText("点击登录");
			info.setText("");
			// The logout row is hidden when there is no user and shown again once one is held.
			logout.setVisibility(View.GONE);
		} else {
			// The nickname is preferred, and an empty one falls back to the user name.
			if (!StringUtils.isEmpty(MyApplication.mUserInfo.get_nickname())) {
				tv_nickname.setText(MyApplication.mUserInfo.get_nickname());
			} else {
				tv_nickname.setText(MyApplication.mUserInfo.get_userName());
			}
			info.setText(MyApplication.mUserInfo.get_userName());
			MenuFragment.showHeadPic(img_head, MyApplication.mUserInfo.get_headimg_url(), options);
			logout.setVisibility(View.VISIBLE);
		}
	}

	private Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case ResponseStatus.SUCCESS:// 已退出
				// Runs after the session has been cleared, so refreshSetting shows the logged-out
				// header; MainActivity's static refresh methods then update its other views.
				refreshSetting();
				MainActivity.refreshUserInfo();
				MainActivity.refreshZoneListLogout();
				break;
			case ResponseStatus.ERROR:
				showDialog(msg.obj.toString());
				break;
			}
		}
	};

	/** Logs out on the server; on success (or an unknown token) the app forgets the token and the user. */
	private void Logout() {
		// No progress is shown for logout. An empty reply or unparsable JSON leaves the session as
		// it was and shows nothing.
		Thread td = new Thread(new Runnable() {
			@Override
			public void run() {
				HttpApi httpApi = new HttpApi();
				List<NameValuePair> params = new ArrayList<NameValuePair>();
				params.add(new BasicNameValuePair("token", MyApplication.token));
				String res = httpApi.post(HttpApi.logout, params);
				if (!StringUtils.isEmpty(res)) {
					try {
						JSONObject json = new JSONObject(res);
						String resCode = json.optString("resCode");
						// An expired token ends the same way as a successful logout: the in-memory
						// session and the stored token are both cleared.
						if (resCode.equals(HttpMsg.SUCCESS) || resCode.equals(HttpMsg.TOKENOVERDUE)) {
							MyApplication.token = null;
							MyApplication.mUserInfo = null;
							// The stored token is overwritten with an empty string rather than
							// removed.
							PreferenceHelper.write(context, "lorlevio", "token", "");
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
			}
		});
		MyApplication.getInstance().getPool().execute(td);
	}

	@Override
	public void onClick(View v) {
		// The cast requires this fragment to be hosted by MainActivity.
		MainActivity main = (MainActivity) getActivity();
		int id = v.getId();
		if (id == R.id.btn_left) {
			main.showMenu();
			return;
		} else if (id == R.id.setting_rl2) {
			main.showActivityFragment();
			return;
		} else if (id == R.id.setting_rl8) {
			main.showCare();
			return;
		}
		if (MyApplication.mUserInfo == null) {
			// Started from the activity, so the activity's onActivityResult receives
			// RequestCode.LOGIN.
			main.startActivityForResult(new Intent(main, LoginActivity.class), RequestCode.LOGIN);
			return;
		}
		switch (id) {
		// The head picture, the nickname and the first row all open the profile for
		// RequestCode.USERINFO.
		case R.id.setting_img_head:
		case R.id.setting_nickname:
		case R.id.setting_rl1:
			main.startActivityForResult(new Intent(main, UserInfoActivity.class), RequestCode.USERINFO);
			break;
		case R.id.setting_rl3:
			main.startActivity(new Intent(main, MyInteractActivity.class));
			break;
		case R.id.setting_rl4:
			main.startActivity(new Intent(main, MyBenefitActivity.class));
			break;
		case R.id.setting_rl5:
			main.startActivity(new Intent(main, LOLMyTeamActivity.class));
			break;
		case R.id.setting_rl6:
			main.startActivity(new Intent(main, GameTeamApplyActivity.class));
			break;
		case R.id.setting_rl7:
			main.startActivity(new Intent(main, MyLikeGameTeamActivity.class));
			break;
		case R.id.setting_rl9:
			main.startActivity(new Intent(main, EditPasswordActivity.class));
			break;
		case R.id.setting_rl10:
			main.startActivity(new Intent(main, SuggestActivity.class));
			break;
		case R.id.setting_rl11:
			Logout();
			break;
		default:
			break;
		}
	}
}
