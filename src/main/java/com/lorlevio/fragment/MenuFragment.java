/*
 * Side menu that lists six sections, highlights the selected one and shows the signed-in user's
 * head picture and name. Clicking a row stores that row's view id in index and asks the host
 * MainActivity to switch content. Clicking the row that is already selected toggles the sliding
 * menu instead. When a token exists, the user record is fetched on a pool thread and stored on
 * MyApplication, and a message to handler then redraws the header on the handler's thread.
 * Head-picture clicks open the profile or the login screen, and the photo popup sends its pick and
 * take buttons back through onClick.
 */
package com.lorlevio.fragment;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.lorlevio.MyApplication;
import com.lorlevio.R;
import com.lorlevio.activity.LoginActivity;
import com.lorlevio.activity.MainActivity;
import com.lorlevio.activity.SetNickNameActivity;
import com.lorlevio.activity.UserInfoActivity;
import com.lorlevio.data.UserInfo;
import com.lorlevio.net.HttpApi;
import com.lorlevio.net.HttpMsg;
import com.lorlevio.util.DebugUtil;
import com.lorlevio.util.MyUtil;
import com.lorlevio.util.RequestCode;
import com.lorlevio.util.ResponseStatus;
import com.lorlevio.util.SelectPicPopupWindow;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.soundcloud.android.crop.Crop;
import com.umeng.analytics.MobclickAgent;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONException;
import org.json.JSONObject;
import org.kymjs.kjframe.ui.ViewInject;
import org.kymjs.kjframe.utils.StringUtils;
import org.kymjs.kjframe.widget.RoundImageView;

public class MenuFragment extends BaseFragment implements View.OnClickListener {

	/**
	 * Root of the inflated layout; every findViewById lookup and the popup anchor go through it,
	 * so it must be set before initViews runs.
	 */
	View view;

	RoundImageView img_head;

	ImageView menu_icon1;
	ImageView menu_icon2;
	ImageView menu_icon3;
	ImageView menu_icon4;
	ImageView menu_icon5;
	ImageView menu_icon6;

	ImageView menu_line1;
	ImageView menu_line2;
	ImageView menu_line3;
	ImageView menu_line4;
	ImageView menu_line5;
	ImageView menu_line6;

	TextView menu_title1;
	TextView menu_title2;
	TextView menu_title3;
	TextView menu_title4;
	TextView menu_title5;
	TextView menu_title6;

	TextView tv_nickname;

	/**
	 * Only updateUserInfo assigns this; getUserInfo declares a local with the same name and writes
	 * to MyApplication instead.
	 */
	UserInfo mUserInfo;

	/**
	 * Holds the view id of the selected row, not its 1 to 6 position, so onClick can compare it
	 * directly with v.getId(); initViews sets it to the first row.
	 */
	int index = 0;

	DisplayImageOptions options;

	SelectPicPopupWindow mSelectPicPopupWindow;

	/**
	 * Set at the end of initViews so onResume touches the header views only after they have been
	 * looked up.
	 */
	boolean isCreateViews = false;
	private static final File PHOTO_DIR = new File(Environment.getExternalStorageDirectory() + "/DCIM/Camera");

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The retained instance keeps its fields across activity recreation, but onCreateView
		// still runs again and initViews resets the selection to row 1.
		this.setRetainInstance(true);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		view = inflater.inflate(R.layout.frame_menu, null);
		// Built before initViews because initViews may call setHeadPic, which passes these options
		// on; RGB_565 uses 2 bytes per pixel instead of 4 and has no alpha.
		options = new DisplayImageOptions.Builder().cacheInMemory(true).cacheOnDisk(true).bitmapConfig(Bitmap.Config.RGB_565).build();
		initViews();
		return view;
	}

	private void initViews() {
		// All six rows share the child ids menu_title, menu_icon and menu_line, so each lookup
		// goes through the row container first to get that row's own child.
		menu_title1 = (TextView) view.findViewById(R.id.menu_list1).findViewById(R.id.menu_title);
		menu_title1.setText("BiBi校园");
		menu_title2 = (TextView) view.findViewById(R.id.menu_list2).findViewById(R.id.menu_title);
		menu_title2.setText("游戏资讯");
		menu_title3 = (TextView) view.findViewById(R.id.menu_list3).findViewById(R.id.menu_title);
		menu_title3.setText("电竞赛事");
		menu_title4 = (TextView) view.findViewById(R.id.menu_list4).findViewById(R.id.menu_title);
		menu_title4.setText("战队榜");
		menu_title5 = (TextView) view.findViewById(R.id.menu_list5).findViewById(R.id.menu_title);
		menu_title5.setText("BiBi福利");
		menu_title6 = (TextView) view.findViewById(R.id.menu_list6).findViewById(R.id.menu_title);
		menu_title6.setText("我");

		menu_icon1 = (ImageView) view.findViewById(R.id.menu_list1).findViewById(R.id.menu_icon);
		menu_icon2 = (ImageView) view.findViewById(R.id.menu_list2).findViewById(R.id.menu_icon);
		menu_icon3 = (ImageView) view.findViewById(R.id.menu_list3).findViewById(R.id.menu_icon);
		menu_icon4 = (ImageView) view.findViewById(R.id.menu_list4).findViewById(R.id.menu_icon);
		menu_icon5 = (ImageView) view.findViewById(R.id.menu_list5).findViewById(R.id.menu_icon);
		menu_icon6 = (ImageView) view.findViewById(R.id.menu_list6).findViewById(R.id.menu_icon);

		menu_line1 = (ImageView) view.findViewById(R.id.menu_list1).findViewById(R.id.menu_line);
		menu_line2 = (ImageView) view.findViewById(R.id.menu_list2).findViewById(R.id.menu_line);
		menu_line3 = (ImageView) view.findViewById(R.id.menu_list3).findViewById(R.id.menu_line);
		menu_line4 = (ImageView) view.findViewById(R.id.menu_list4).findViewById(R.id.menu_line);
		menu_line5 = (ImageView) view.findViewById(R.id.menu_list5).findViewById(R.id.menu_line);
		menu_line6 = (ImageView) view.findViewById(R.id.menu_list6).findViewById(R.id.menu_line);

		// Selection id and highlight are set together so the first tap on row 1 only toggles the
		// menu.
		index = R.id.menu_list1;
		refreshMenuText(1);

		View menu_list1 = view.findViewById(R.id.menu_list1);
		View menu_list2 = view.findViewById(R.id.menu_list2);
		View menu_list3 = view.findViewById(R.id.menu_list3);
		View menu_list4 = view.findViewById(R.id.menu_list4);
		View menu_list5 = view.findViewById(R.id.menu_list5);
		View menu_list6 = view.findViewById(R.id.menu_list6);

		menu_list1.setOnClickListener(this);
		menu_list2.setOnClickListener(this);
		menu_list3.setOnClickListener(this);
		menu_list4.setOnClickListener(this);
		menu_list5.setOnClickListener(this);
		menu_list6.setOnClickListener(this);

		img_head = (RoundImageView) view.findViewById(R.id.img_head);
		img_head.setOnClickListener(this);

		tv_nickname = (TextView) view.findViewById(R.id.nickname);
		tv_nickname.setOnClickListener(this);

		// With a token the header is drawn later, when the fetch posts SUCCESS; without one,
		// setHeadPic draws it now from whatever user info is already stored.
		if (!MyUtil.isEmpty(MyApplication.token)) {
			getUserInfo();
		} else {
			setHeadPic();
		}
		isCreateViews = true;
	}

	@Override
	public void onResume() {
		super.onResume();
		// Page timing for analytics; it is paired with onPageEnd in onPause.
		MobclickAgent.onPageStart("MenuFragment");

		// Redraws the header on each resume, so changes made on other screens to the shared user
		// info show up here.
		if (isCreateViews) {
			setHeadPic();
		}
	}

	@Override
	public void onPause() {
		super.onPause();
		MobclickAgent.onPageEnd("MenuFragment");
	}

	private void getUserInfo() {
		// The Thread object only serves as a Runnable: the pool calls its run method, and it is
		// never started on its own.
		Thread td = new Thread(new Runnable() {
			@SuppressWarnings("static-access")
			@Override
			public void run() {
				HttpApi httpApi = new HttpApi();

				List<NameValuePair> params = new ArrayList<NameValuePair>();
				String token = MyApplication.getInstance().token;
				params.add(new BasicNameValuePair("token", token));
				
				// An empty response does nothing, so the header keeps whatever it showed before.
				String res = httpApi.get(HttpApi.me, params);
				if (!StringUtils.isEmpty(res)) {
					try {
						JSONObject resJson = new JSONObject(res);
						// optString returns an empty string for a missing key, so equals cannot
						// fail on null; any code other than SUCCESS leaves the stored user info
						// unchanged.
						String resCode = resJson.optString("resCode");
						JSONObject json = resJson.optJSONObject("res");
						if (resCode.equals(HttpMsg.SUCCESS)) {
							UserInfo mUserInfo = new UserInfo();
							// String fields are set only when present and not null; int fields use
							// optInt, which gives 0 when a key is absent.
							if (!MyUtil.isJsonNull(json, "photo")) {
								mUserInfo.set_headimg_url(json.optString("photo"));
							}
							if (!MyUtil.isJsonNull(json, "idcard")) {
								mUserInfo.set_idcard(json.optString("idcard"));
							}
							mUserInfo.set_isVerifyPhone(json.optInt("isVerifyPhone"));
							if (!MyUtil.isJsonNull(json, "nickName")) {
								mUserInfo.set_nickname(json.optString("nickName"));
							}
							mUserInfo.set_province_id(json.optInt("province_id"));
							if (!MyUtil.isJsonNull(json, "realName")) {
								mUserInfo.set_realName(json.optString("realName"));
							}
							if (!MyUtil.isJsonNull(json, "recommCode")) {
								mUserInfo.set_recommCode(json.optString("recommCode"));
							}

							if (!MyUtil.isJsonNull(json, "checkinTime")) {
								mUserInfo.set_checkinTime(json.optString("checkinTime"));
							}

							mUserInfo.set_recommCount(json.optInt("recommCount"));
							mUserInfo.set_recommVerCount(json.optInt("recommVerCount"));
							mUserInfo.set_school_id(json.optInt("school_id"));

							// The server key gameteam_id fills the team id.
							mUserInfo.set_team_id(json.optInt("gameteam_id"));

							mUserInfo.set_score(json.optInt("score"));
							mUserInfo.set_sexy(json.optInt("sexy"));
							if (!MyUtil.isJsonNull(json, "userName")) {
								mUserInfo.set_userName(json.optString("userName"));
							}
							if (!MyUtil.isJsonNull(json, "userPhone")) {
								mUserInfo.set_userPhone(json.optString("userPhone"));
							}
							mUserInfo.set_lolzone_id(json.optInt("lolzone_id"));
							mUserInfo.set_lock(json.optInt("lock"));
							
							if (!MyUtil.isJsonNull(json, "zoneName")) {
								mUserInfo.set_zoneName(json.optString("zoneName"));
							}
							
							if (!MyUtil.isJsonNull(json, "schoolName")) {
								mUserInfo.set_schoolName(json.optString("schoolName"));
							}

							// The record is shared app-wide; setHeadPic, onClick and
							// updateUserInfo all read it.
							MyApplication.getInstance().mUserInfo = mUserInfo;
							// Views may only be changed on the handler's thread, so the worker
							// posts a message instead of calling setHeadPic itself.
							handler.sendEmptyMessage(ResponseStatus.SUCCESS);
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
	 * Does nothing without a token. The popup gets this fragment, and onClick handles its
	 * btn_pick_photo and btn_take_photo clicks.
	 */
	public void showSelectPic() {
		if (!StringUtils.isEmpty(MyApplication.getInstance().token)) {
			mSelectPicPopupWindow = new SelectPicPopupWindow(getActivity(), this);
			// Anchored to the menu root view, at the bottom and centred horizontally, with no
			// offset.
			mSelectPicPopupWindow.showAtLocation(view.findViewById(R.id.menu), Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL, 0, 0);
		} 
	}

	/**
	 * Shows the chosen picture at once, then copies it to the cache file that showHeadPic prefers.
	 * If the uri cannot be opened, the exception is swallowed and neither step happens.
	 */
	public void setImageURI(Uri uri) {
		try {
			InputStream inputStream = getActivity().getContentResolver().openInputStream(uri);
			img_head.setImageDrawable(Drawable.createFromStream(inputStream, uri.toString()));
			saveHeadPic(uri);
		} catch (FileNotFoundException e) {
		}
	}

	/**
	 * With no user, it shows the login placeholder and clears the name. Otherwise the name falls
	 * back from nickname to userName, and if both are empty the old text stays.
	 */
	public void setHeadPic() {
		if (MyApplication.getInstance().mUserInfo == null) {
			img_head.setImageResource(R.drawable.head_pic_login);
			tv_nickname.setText("");
		} else {

			if (!StringUtils.isEmpty(MyApplication.getInstance().mUserInfo.get_nickname())) {
				tv_nickname.setText(MyApplication.getInstance().mUserInfo.get_nickname());
			} else if (!StringUtils.isEmpty(MyApplication.getInstance().mUserInfo.get_userName())) {
				tv_nickname.setText(MyApplication.getInstance().mUserInfo.get_userName());
			}

			showHeadPic(img_head, MyApplication.getInstance().mUserInfo.get_headimg_url(), options);
		}
	}

	/**
	 * The head picture of the menu, the profile and the "我" page. The default picture shows while
	 * the loader fetches the url, and stays if the url is empty. A picture chosen here (kept by
	 * saveHeadPic) comes first, so a resume after the crop does not put the default back over it.
	 */
	public static void showHeadPic(ImageView img_head, String url, DisplayImageOptions options) {
		// The default is drawn first. The cached file then replaces it at once, or the loader
		// replaces it later.
		img_head.setImageResource(R.drawable.head_pic_def);
		// This must be the same path that saveHeadPic writes to, or a newly chosen picture would
		// not be found.
		File pic = new File(img_head.getContext().getExternalCacheDir().getAbsoluteFile() + "/head_pic.jpg");
		if (pic.exists()) {
			img_head.setImageDrawable(Drawable.createFromPath(pic.getPath()));
		} else if (!StringUtils.isEmpty(url)) {
			ImageLoader.getInstance().displayImage(url, img_head, options);
		}
	}

	/**
	 * Overwrites head_pic.jpg by copying in 1024-byte chunks until read returns -1; a 2500-byte
	 * image is read as 1024, 1024 and 452 bytes. An IOException is only printed.
	 */
	void saveHeadPic(Uri uri) {
		try {
			InputStream inputStream = getActivity().getContentResolver().openInputStream(uri);
			// 读入原图片
			File f = new File(getActivity().getExternalCacheDir().getAbsoluteFile() + "/head_pic.jpg");
			OutputStream out = new FileOutputStream(f);
			byte buf[] = new byte[1024];
			int len;
			while ((len = inputStream.read(buf)) > 0) {
				out.write(buf, 0, len);
			}
			out.close();
			inputStream.close();
		} catch (IOException e) {
			e.printStackTrace();
		}

	}

	/**
	 * The no-argument Handler binds to the looper of the thread that creates the fragment, and
	 * handleMessage runs there. Only SUCCESS is acted on; any other what is ignored.
	 */
	private Handler handler = new Handler() {

		@Override
		public void handleMessage(android.os.Message msg) {
			// 收到消息，更新UI
			switch (msg.what) {
			case ResponseStatus.SUCCESS:
				setHeadPic();
				break;
			}
		}

	};

	/**
	 * Refreshes only the name, not the picture, and caches the user in the field. Unlike
	 * setHeadPic, a null user leaves the current text unchanged.
	 */
	public void updateUserInfo() {
		mUserInfo = MyApplication.getInstance().mUserInfo;
		if (mUserInfo != null) {
			if (!StringUtils.isEmpty(MyApplication.getInstance().mUserInfo.get_nickname())) {
				tv_nickname.setText(MyApplication.getInstance().mUserInfo.get_nickname());
			} else if (!StringUtils.isEmpty(MyApplication.getInstance().mUserInfo.get_userName())) {
				tv_nickname.setText(MyApplication.getInstance().mUserInfo.get_userName());
			}
		}
	}

	/**
	 * Returns a view id such as R.id.menu_list3, not a position number.
	 */
	public int getIndex() {
		return index;
	}

	/**
	 * Each show method first highlights its row number, then delegates to the host, which is cast
	 * to MainActivity.
	 */
	void showGameNewsFragment() {
		refreshMenuText(2);
		((MainActivity) getActivity()).showGameNewsFragment();
	}

	void showBenefit() {
		refreshMenuText(5);
		((MainActivity) getActivity()).showBenefit();
	}

	void showGamingMatchFragment() {
		refreshMenuText(3);
		((MainActivity) getActivity()).showGamingMatchFragment();
	}

	void showSetting() {
		refreshMenuText(6);
		((MainActivity) getActivity()).showSetting();
	}

	void showGameTeamRank() {
		refreshMenuText(4);
		((MainActivity) getActivity()).showGameTeamRank();
	}

	void showMain() {
		refreshMenuText(1);
		((MainActivity) getActivity()).showMain();
	}

	/**
	 * No login check is made here; onClick calls this only when a user is stored.
	 */
	void showEditNickName() {
		startActivity(new Intent(getActivity(), SetNickNameActivity.class));
	}

	@Override
	public void onClick(View v) {
		// Index only ever holds a row id, so the head picture, the name and the popup buttons
		// always go to the switch.
		if (index == v.getId()) {
			((MainActivity) getActivity()).getSlidingMenu().toggle();
		} else {
			switch (v.getId()) {
			case R.id.img_head:
				// This is the same static field that MyApplication.getInstance().mUserInfo reaches
				// elsewhere.
				if (MyApplication.mUserInfo != null) {
					Intent mainIntent = new Intent(getActivity(), UserInfoActivity.class);
					// Started from the activity, so the USERINFO or LOGIN result reaches the
					// activity's onActivityResult, not this fragment's.
					getActivity().startActivityForResult(mainIntent, RequestCode.USERINFO);
				} else {
					Intent mainIntent = new Intent(getActivity(), LoginActivity.class);
					getActivity().startActivityForResult(mainIntent, RequestCode.LOGIN);
				}
				break;
			case R.id.nickname:
				if (MyApplication.mUserInfo != null) {
					showEditNickName();
				}
				break;
			case R.id.menu_list1:
				index = R.id.menu_list1;
				showMain();
				break;
			case R.id.menu_list2:
				index = R.id.menu_list2;
				showGameNewsFragment();
				break;
			case R.id.menu_list3:
				index = R.id.menu_list3;
				showGamingMatchFragment();
				break;
			case R.id.menu_list4:
				index = R.id.menu_list4;
				showGameTeamRank();
				break;
			case R.id.menu_list5:
				index = R.id.menu_list5;
				showBenefit();
				break;
			case R.id.menu_list6:
				index = R.id.menu_list6;
				showSetting();
				break;
			case R.id.btn_pick_photo:
				// The picker is launched from the activity, so the picked image comes back to the
				// activity.
				Crop.pickImage(getActivity());
				if (mSelectPicPopupWindow != null) {
					mSelectPicPopupWindow.dismiss();
				}
				break;

			case R.id.btn_take_photo:
				if (mSelectPicPopupWindow != null) {
					mSelectPicPopupWindow.dismiss();
				}
				// Taking a photo needs mounted external storage; otherwise a long toast is shown
				// and the camera is not opened.
				if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
					doTakePhoto();// 用户点击了从照相机获取
				} else {
					ViewInject.longToast("没有SD卡");
				}

				break;

			default:
				break;
			}
		}
	}

	/**
	 * Lets code outside this menu change the selection while keeping index in step with the
	 * highlight. For any m outside 1 to 6, every row is left plain and index keeps its old value.
	 */
	public void refreshMenuTextFromRight(int m) {
		refreshMenuText(m);
		switch (m) {
		case 1:
			index = R.id.menu_list1;
			break;
		case 2:
			index = R.id.menu_list2;
			break;
		case 3:
			index = R.id.menu_list3;
			break;
		case 4:
			index = R.id.menu_list4;
			break;
		case 5:
			index = R.id.menu_list5;
			break;
		case 6:
			index = R.id.menu_list6;
			break;

		default:
			break;
		}
	}

	/**
	 * Resets all six rows to the plain colour, the plain icon and a hidden line, then highlights
	 * row m. For m = 3, row 3 gets the select colour, mune03a and a visible line. Any other value
	 * leaves every row plain.
	 */
	public void refreshMenuText(int m) {
		menu_line1.setVisibility(View.INVISIBLE);
		menu_line2.setVisibility(View.INVISIBLE);
		menu_line3.setVisibility(View.INVISIBLE);
		menu_line4.setVisibility(View.INVISIBLE);
		menu_line5.setVisibility(View.INVISIBLE);
		menu_line6.setVisibility(View.INVISIBLE);

		menu_title1.setTextColor(getResources().getColor(R.color.menu_text));
		menu_title2.setTextColor(getResources().getColor(R.color.menu_text));
		menu_title3.setTextColor(getResources().getColor(R.color.menu_text));
		menu_title4.setTextColor(getResources().getColor(R.color.menu_text));
		menu_title5.setTextColor(getResources().getColor(R.color.menu_text));
		menu_title6.setTextColor(getResources().getColor(R.color.menu_text));

		menu_icon1.setImageResource(R.drawable.mune01);
		menu_icon2.setImageResource(R.drawable.mune02);
		menu_icon3.setImageResource(R.drawable.mune03);
		menu_icon4.setImageResource(R.drawable.mune04);
		menu_icon5.setImageResource(R.drawable.mune05);
		menu_icon6.setImageResource(R.drawable.mune06);
		switch (m) {
		case 1:
			menu_title1.setTextColor(getResources().getColor(R.color.menu_text_select));
			menu_icon1.setImageResource(R.drawable.mune01a);
			menu_line1.setVisibility(View.VISIBLE);
			break;
		case 2:
			menu_title2.setTextColor(getResources().getColor(R.color.menu_text_select));
			menu_icon2.setImageResource(R.drawable.mune02a);
			menu_line2.setVisibility(View.VISIBLE);
			break;
		case 3:
			menu_title3.setTextColor(getResources().getColor(R.color.menu_text_select));
			menu_icon3.setImageResource(R.drawable.mune03a);
			menu_line3.setVisibility(View.VISIBLE);
			break;
		case 4:
			menu_title4.setTextColor(getResources().getColor(R.color.menu_text_select));
			menu_icon4.setImageResource(R.drawable.mune04a);
			menu_line4.setVisibility(View.VISIBLE);
			break;
		case 5:
			menu_title5.setTextColor(getResources().getColor(R.color.menu_text_select));
			menu_icon5.setImageResource(R.drawable.mune05a);
			menu_line5.setVisibility(View.VISIBLE);
			break;
		case 6:
			menu_title6.setTextColor(getResources().getColor(R.color.menu_text_select));
			menu_icon6.setImageResource(R.drawable.mune06a);
			menu_line6.setVisibility(View.VISIBLE);
			break;
		default:
			break;
		}
	}
	
	/**
	 * Camera capture is handled by the host MainActivity, which receives the result.
	 */
	protected void doTakePhoto() {
		((MainActivity) getActivity()).doTakePhoto();
	}
}
