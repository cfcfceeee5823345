/*
 * Shows the logged-in user's profile and opens one editor per field. showUserInfo fills the rows
 * from MyApplication.mUserInfo when the view is built. onResume calls GetUserInfo, which fetches
 * me on the pool thread, builds a new UserInfo, stores it as the shared user and asks the handler
 * to repaint. That is how edits made in an editor appear on return. An expired token clears the
 * session and opens login, and other errors show resDesp. The email and ID-card rows are found by
 * tag and are matched by tag in onClick before the id switch.
 */
package com.lorlevio.activity;

import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.TextView;

import com.lorlevio.MyApplication;
import com.lorlevio.R;
import com.lorlevio.data.UserInfo;
import com.lorlevio.fragment.MenuFragment;
import com.lorlevio.net.HttpApi;
import com.lorlevio.net.HttpMsg;
import com.lorlevio.util.DebugUtil;
import com.lorlevio.util.MyUtil;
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
import org.kymjs.kjframe.utils.StringUtils;
import org.kymjs.kjframe.widget.RoundImageView;

/**
 * 个人资料: shows the logged-in user and opens the editor of each field. Started for 2803 from the
 * menu's head picture and from the "我" page. The user is fetched again (me) on every resume, so a
 * field changed in an editor shows when it returns, and MyApplication.mUserInfo follows.
 */
public class UserInfoActivity extends BaseActivity implements View.OnClickListener {

	RoundImageView img_head;
	/**
	 * Image options with memory and disk caching and RGB_565, which uses two bytes per pixel
	 * instead of four.
	 */
	DisplayImageOptions options;

	@Override
	public void setRootView() {
		setContentView(R.layout.activity_userinfo);
		initView();
	}

	@Override
	public void onResume() {
		super.onResume();
		MobclickAgent.onResume(this);
		// Runs on every resume, the first one after creation included, so the page is fetched
		// again each time an editor closes.
		GetUserInfo();
	}

	@Override
	public void onPause() {
		super.onPause();
		MobclickAgent.onPause(this);
	}

	void initView() {
		((TextView) findViewById(R.id.tv_title)).setText("个人资料");
		TextView leftTextView = (TextView) findViewById(R.id.btn_left);
		leftTextView.setBackgroundResource(R.drawable.back_btn);
		leftTextView.setVisibility(View.VISIBLE);
		leftTextView.setOnClickListener(this);
		options = new DisplayImageOptions.Builder().cacheInMemory(true).cacheOnDisk(true).bitmapConfig(Bitmap.Config.RGB_565).build();
		img_head = (RoundImageView) findViewById(R.id.userinfo_img_head);
		findViewById(R.id.userinfo_img_head_btn).setOnClickListener(this);
		findViewById(R.id.userinfo_nickname_btn).setOnClickListener(this);
		findViewById(R.id.userinfo_realname_btn).setOnClickListener(this);
		findViewById(R.id.userinfo_phone_btn).setOnClickListener(this);
		findViewById(R.id.userinfo_school_btn).setOnClickListener(this);
		findViewById(R.id.userinfo_qq_btn).setOnClickListener(this);
		findViewById(R.id.userinfo_address_btn).setOnClickListener(this);
		// R has no ids for these two rows, so the layout tags them.
		findViewById(R.id.userinfo_view).findViewWithTag("userinfo_email_btn").setOnClickListener(this);
		findViewById(R.id.userinfo_view).findViewWithTag("userinfo_idcard_btn").setOnClickListener(this);
		// Paints the user already held, so the rows are filled before the fetch returns.
		showUserInfo();
	}

	private void setText(int id, String text) {
		((TextView) findViewById(id)).setText(text);
	}

	/** Fills the rows from MyApplication.mUserInfo; an empty field reads "未设置". */
	void showUserInfo() {
		UserInfo u = MyApplication.mUserInfo;
		// With no user held, nothing is painted and the rows keep the layout's text.
		if (u == null) {
			return;
		}
		setText(R.id.userinfo_username_tv, u.get_userName());
		setText(R.id.userinfo_bbscore_tv, u.get_score() + "");
		setText(R.id.userinfo_nickname_tv, orNone(u.get_nickname()));
		setText(R.id.userinfo_realname_tv, orNone(u.get_realName()));
		setText(R.id.userinfo_recommcode_tv, u.get_recommCode());
		// Unlike the other rows, an empty phone reads 未绑定 instead of 未设置.
		setText(R.id.userinfo_phone_tv, MyUtil.isEmpty(u.get_userPhone()) ? "未绑定" : u.get_userPhone());
		setText(R.id.userinfo_school_tv, orNone(u.get_schoolName()));
		setText(R.id.userinfo_qq_tv, orNone(u.get_QQ()));
		setText(R.id.userinfo_address_tv, orNone(u.get_address()));
		((TextView) findViewById(R.id.userinfo_view).findViewWithTag("userinfo_email_tv")).setText(orNone(u.get_email()));
		((TextView) findViewById(R.id.userinfo_view).findViewWithTag("userinfo_idcard_tv")).setText(orNone(u.get_idcard()));
		MenuFragment.showHeadPic(img_head, u.get_headimg_url(), options);
	}

	private String orNone(String s) {
		return MyUtil.isEmpty(s) ? "未设置" : s;
	}

	/**
	 * Receives the pool thread's results on the main thread. SUCCESS repaints from the user just
	 * stored; ERROR shows the resDesp carried in obj.
	 */
	private Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case ResponseStatus.SUCCESS:
				showUserInfo();
				break;
			case ResponseStatus.ERROR:
				showDialog(msg.obj.toString());
				break;
			}
		}
	};

	/** me, read as LoginActivity reads it, plus qq, email and address, which only this screen shows. */
	private void GetUserInfo() {
		Thread td = new Thread(new Runnable() {
			@Override
			public void run() {
				HttpApi httpApi = new HttpApi();
				List<NameValuePair> params = new ArrayList<NameValuePair>();
				params.add(new BasicNameValuePair("token", MyApplication.token));
				String res = httpApi.get(HttpApi.me, params);
				if (!StringUtils.isEmpty(res)) {
					try {
						JSONObject resJson = new JSONObject(res);
						String resCode = resJson.optString("resCode");
						// Read before the code is checked, but used only on the success path.
						JSONObject json = resJson.optJSONObject("res");
						if (resCode.equals(HttpMsg.SUCCESS)) {
							// A new object replaces the shared user as a whole. Any field not set
							// below stays at UserInfo's default rather than keeping the old value.
							UserInfo u = new UserInfo();
							u.set_headimg_url(str(json, "photo"));
							u.set_idcard(str(json, "idcard"));
							u.set_isVerifyPhone(json.optInt("isVerifyPhone"));
							u.set_nickname(str(json, "nickName"));
							u.set_province_id(json.optInt("province_id"));
							u.set_realName(str(json, "realName"));
							u.set_recommCode(str(json, "recommCode"));
							u.set_checkinTime(str(json, "checkinTime"));
							u.set_recommCount(json.optInt("recommCount"));
							u.set_recommVerCount(json.optInt("recommVerCount"));
							u.set_school_id(json.optInt("school_id"));
							// The team id is read from the key gameteam_id.
							u.set_team_id(json.optInt("gameteam_id"));
							u.set_score(json.optInt("score"));
							u.set_sexy(json.optInt("sexy"));
							u.set_userName(str(json, "userName"));
							u.set_userPhone(str(json, "userPhone"));
							u.set_lolzone_id(json.optInt("lolzone_id"));
							u.set_lock(json.optInt("lock"));
							u.set_zoneName(str(json, "zoneName"));
							u.set_schoolName(str(json, "schoolName"));
							u.set_QQ(str(json, "qq"));
							u.set_email(str(json, "email"));
							u.set_address(str(json, "address"));
							// Stored on the pool thread before the message is sent, so
							// showUserInfo on the main thread reads this new object.
							MyApplication.mUserInfo = u;
							handler.sendEmptyMessage(ResponseStatus.SUCCESS);
						} else if (resCode.equals(HttpMsg.TOKENOVERDUE)) {
							MyApplication.token = null;
							MyApplication.mUserInfo = null;
							Intent mainIntent = new Intent(UserInfoActivity.this, LoginActivity.class);
							startActivityForResult(mainIntent, RequestCode.LOGIN);
						} else {
							Message msg = new Message();
							msg.what = ResponseStatus.ERROR;
							msg.obj = resJson.optString("resDesp");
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

	/**
	 * Returns "" where MyUtil.isJsonNull reports the key as null. org.json's optString alone would
	 * turn a JSON null into the text "null".
	 */
	private static String str(JSONObject json, String key) {
		return MyUtil.isJsonNull(json, key) ? "" : json.optString(key);
	}

	@Override
	public void onClick(View v) {
		// These two rows are reached only by tag and their ids are not matched in the switch, so
		// the tags are tested first.
		if ("userinfo_email_btn".equals(v.getTag())) {
			startActivity(new Intent(this, SetEmailActivity.class));
			return;
		} else if ("userinfo_idcard_btn".equals(v.getTag())) {
			startActivity(new Intent(this, SetIdcardActivity.class));
			return;
		}
		switch (v.getId()) {
		case R.id.btn_left:
			finish();
			break;
		case R.id.userinfo_img_head_btn:
			// The picture chooser belongs to the menu (MainActivity gets the picture and the crop
			// back): show it there and go back to it.
			if (MainActivity.menuFragment != null) {
				MainActivity.menuFragment.showSelectPic();
			}
			finish();
			break;
		case R.id.userinfo_nickname_btn:
			startActivity(new Intent(this, SetNickNameActivity.class));
			break;
		case R.id.userinfo_realname_btn:
			startActivity(new Intent(this, SetRealNameActivity.class));
			break;
		case R.id.userinfo_phone_btn:
			startActivity(new Intent(this, VerifyPhoneActivity.class));
			break;
		case R.id.userinfo_school_btn:
			startActivity(new Intent(this, SelectProvinceActivity.class));
			break;
		case R.id.userinfo_qq_btn:
			startActivity(new Intent(this, SetQQActivity.class));
			break;
		case R.id.userinfo_address_btn:
			startActivity(new Intent(this, SetAddressActivity.class));
			break;
		default:
			break;
		}
	}
}
