/*
 * Robolectric tests that drive the account screens the way a user would, using helpers inherited
 * from AppRun, and check both what the screens show and what the backend object stores. Each test
 * in the first group follows one job from start to finish. The later group feeds in wrong input
 * and checks the dialog text that each rule produces. The asserts on MyApplication.token and
 * mUserInfo check the app-wide login state that all these screens share.
 */
package com.lorlevio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.lorlevio.activity.EditPasswordActivity;
import com.lorlevio.activity.FindPasswordActivity;
import com.lorlevio.activity.LoginActivity;
import com.lorlevio.activity.MainActivity;
import com.lorlevio.activity.RegActivity;
import com.lorlevio.activity.RegInfoActivity;
import com.lorlevio.activity.RegLogin2InfoActivity;
import com.lorlevio.activity.RegVerifyPhoneActivity;
import com.lorlevio.activity.SelectProvinceActivity;
import com.lorlevio.activity.SelectSchoolActivity;
import com.lorlevio.activity.SetIdcardActivity;
import com.lorlevio.activity.SetNickNameActivity;
import com.lorlevio.activity.SetQQActivity;
import com.lorlevio.activity.SuggestActivity;
import com.lorlevio.activity.UserInfoActivity;
import com.lorlevio.activity.VerifyPhoneActivity;
import com.lorlevio.net.HttpApi;
import com.lorlevio.util.SortListView.SortModel;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.PrintStream;

import org.json.JSONObject;
import org.junit.Test;
import org.kymjs.kjframe.utils.PreferenceHelper;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowEnvironment;

/** Accounts, the profile and the "我" page. */
public class AccountTest extends AppRun {

	// ----- helpers -----

	static String str(int id) {
		// Reads string resources through the application, so the expected dialog text follows the
		// app's own strings.
		return MyApplication.getInstance().getString(id);
	}

	/**
	 * Joins the adapter's item names with single spaces, in adapter order, so a single string
	 * checks both the contents and the order of the list. It expects the adapter to hold SortModel
	 * items.
	 */
	static String names(Activity a, int listId) {
		ListView list = (ListView) a.findViewById(listId);
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			sb.append(((SortModel) list.getAdapter().getItem(i)).getName()).append(' ');
		}
		// trim drops the trailing space; an empty list gives "".
		return sb.toString().trim();
	}

	/** What the backend writes to its output (what it "sends") while the job runs. */
	static String sent(Runnable job) {
		// System.out is swapped only while the job runs and is restored in finally, even when the
		// job throws, so a failing assert does not leave later tests printing into this buffer.
		PrintStream old = System.out;
		ByteArrayOutputStream buf = new ByteArrayOutputStream();
		System.setOut(new PrintStream(buf, true));
		try {
			job.run();
		} finally {
			System.setOut(old);
		}
		// Decoded with the platform charset, the same one the PrintStream used to encode.
		return buf.toString();
	}

	JSONObject user(String name) throws Exception {
		// Looks the user up by userName; registrationRules relies on getting null when there is no
		// such user.
		return backend.find("users", "userName", name);
	}

	/** A finger's press on the first letter of the screen's letter side bar. */
	static void touchLetter(Activity a, int sideBar) {
		long t = SystemClock.uptimeMillis();
		// A down event at x 1, y 0: y 0 falls in band 0, so the side bar reports "A". No up event
		// follows, so the bar stays pressed.
		a.findViewById(sideBar).dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 1, 0, 0));
	}

	// ----- one test per job -----

	/** Login screen → register → phone step (skipped) → info step → province → school. */
	@Test
	public void registersThroughPhoneInfoProvinceAndSchool() throws Exception {
		LoginActivity login = open(LoginActivity.class);
		// btn_right on the login screen opens registration.
		click(login, R.id.btn_right);
		RegActivity reg = next(login);
		type(reg, R.id.reg_username, "新同学");
		type(reg, R.id.reg_pw, "secret1");
		type(reg, R.id.reg_pw2, "secret1");
		click(reg, R.id.reg_btn);
		// A good registration closes the form and holds a token before any user info has been
		// loaded.
		assertTrue(reg.isFinishing());
		assertNotNull(MyApplication.token);
		assertNull(MyApplication.mUserInfo);
		JSONObject u = user("新同学");
		// The backend keeps the password exactly as typed.
		assertEquals("secret1", u.getString("password"));

		// the phone step opens over the info step; skipping it shows the info step
		Intent phone = shadowOf(reg).getNextStartedActivity();
		Intent info = shadowOf(reg).getNextStartedActivity();
		assertEquals(RegVerifyPhoneActivity.class.getName(), phone.getComponent().getClassName());
		assertEquals(RegInfoActivity.class.getName(), info.getComponent().getClassName());
		RegVerifyPhoneActivity step1 = open(RegVerifyPhoneActivity.class, phone);
		// Skipping with btn_right only closes the phone step; the info step was already started by
		// reg.
		click(step1, R.id.btn_right);
		assertTrue(step1.isFinishing());

		RegInfoActivity step2 = open(RegInfoActivity.class, info);
		type(step2, R.id.reg_nickname, "小新同学");
		click(step2, R.id.reg_info_save);
		assertEquals("小新同学", u.getString("nickName"));

		SelectProvinceActivity province = next(step2);
		// Provinces come ordered by sort letter, then pinyin: beijing, guangdong, hunan, jiangsu,
		// shanghai.
		assertEquals("北京 广东 湖南 江苏 上海", names(province, R.id.reg_province_listview));
		// Typing pinyin filters the list; clearing the box brings every province back before the
		// tap.
		type(province, R.id.reg_province_edit, "shang");
		assertEquals("上海", names(province, R.id.reg_province_listview));
		type(province, R.id.reg_province_edit, "");
		tapRow(province, R.id.reg_province_listview, "北京");

		SelectSchoolActivity school = next(province);
		// 白桦 and 北辰 share the letter B, and within B "bai" sorts before "bei"; 东方 follows under D.
		assertEquals("白桦师范大学 北辰理工学院 东方大学", names(school, R.id.reg_school_listview));
		tapRow(school, R.id.reg_school_listview, "东方大学");
		assertTrue(school.isFinishing());
		// Choosing a school also stores the zone it belongs to, along with that zone's name.
		assertEquals(1, u.getInt("school_id"));
		assertEquals(1, u.getInt("lolzone_id"));
		assertEquals("东方大学赛区", u.getString("zoneName"));
	}

	/** The registration's pickers: their letter side bars before the list is there (still loading, or a failed load). */
	@Test
	public void pickerSideBarsWaitForTheirLists() throws Exception {
		SelectProvinceActivity province = Robolectric.buildActivity(SelectProvinceActivity.class).setup().get();
		// The press comes before settle, while the province list may still be loading; the list
		// must still fill in afterwards.
		touchLetter(province, R.id.reg_province_sidrbar);
		settle();
		assertEquals("北京 广东 湖南 江苏 上海", names(province, R.id.reg_province_listview));
		// An empty reply makes the school list fail to load; pressing the side bar must then leave
		// the screen open.
		backend.answer("getschool", "");
		SelectSchoolActivity school = open(SelectSchoolActivity.class, new Intent().putExtra("provinceId", 1));
		touchLetter(school, R.id.reg_school_sidrbar);
		assertFalse(school.isFinishing());
	}

	/** Log in by password; the token is kept, and a restart loads the user into the menu and "我". */
	@Test
	public void logsInByPasswordAndComesBackAfterRestart() throws Exception {
		logIn("player1", "pass123");
		assertEquals("player1", MyApplication.mUserInfo.get_userName());
		// The token is stored in the "lorlevio" preferences and matches the one held in memory.
		String token = PreferenceHelper.readString(MyApplication.getInstance(), "lorlevio", "token");
		assertEquals(token, MyApplication.token);
		assertNotNull(backend.find("users", "id", 1));

		// a restart: only the stored token survives
		MyApplication.token = null;
		MyApplication.mUserInfo = null;
		MyApplication.getInstance().onCreate();
		assertEquals(token, MyApplication.token);
		MainActivity main = open(MainActivity.class);
		// The user info is loaded from that token alone and shown both in the side menu and on the
		// 我 page (menu_list6).
		assertEquals("阿星", text(menu(main), R.id.nickname));
		assertEquals("阿星", text(menu(main, R.id.menu_list6), R.id.setting_nickname));
	}

	/** QQ sign-in of a new account → RegLogin2InfoActivity sets the user name → the user loads, and stays after a restart. */
	@Test
	public void logsInThroughQQAndSetsTheUserName() throws Exception {
		LoginActivity login = open(LoginActivity.class);
		click(login, R.id.qqzone);
		// A new QQ account has no user name yet, so login waits for a result from
		// RegLogin2InfoActivity.
		Intent it = shadowOf(login).getNextStartedActivityForResult().intent;
		assertEquals(RegLogin2InfoActivity.class.getName(), it.getComponent().getClassName());
		// The sign-in has already stored an oauth row linking the QQ account to a user; this row
		// holds plat_id "2".
		JSONObject link = backend.rows("oauth").get(0);
		assertEquals("2", link.getString("plat_id"));

		RegLogin2InfoActivity name = open(RegLogin2InfoActivity.class, it);
		type(name, R.id.reg_realname, "企鹅玩家");
		click(name, R.id.reg_info_save);
		assertTrue(name.isFinishing());
		assertEquals(Activity.RESULT_OK, shadowOf(name).getResultCode());
		// The chosen name lands on the user that the oauth row points to.
		assertEquals("企鹅玩家", backend.find("users", "id", link.getInt("user_id")).getString("userName"));

		// Login loads the user and closes only once it gets the OK result back.
		shadowOf(login).receiveResult(it, Activity.RESULT_OK, null);
		settle();
		assertEquals("企鹅玩家", MyApplication.mUserInfo.get_userName());
		assertTrue(login.isFinishing());

		// a restart keeps the user logged in: only the stored token survives
		MyApplication.token = null;
		MyApplication.mUserInfo = null;
		MyApplication.getInstance().onCreate();
		assertEquals("企鹅玩家", text(menu(open(MainActivity.class)), R.id.nickname));

		// the next QQ sign-in of that account logs straight in
		MyApplication.mUserInfo = null;
		LoginActivity again = open(LoginActivity.class);
		click(again, R.id.qqzone);
		assertEquals("企鹅玩家", MyApplication.mUserInfo.get_userName());
	}

	/** Find a password from the login screen; the backend "sends" the account to the phone. */
	@Test
	public void findsAPassword() throws Exception {
		LoginActivity login = open(LoginActivity.class);
		click(login, R.id.login_wjmm_btn);
		Intent it = shadowOf(login).getNextStartedActivityForResult().intent;
		FindPasswordActivity find = open(FindPasswordActivity.class, it);
		type(find, R.id.findpassword_phone, "player1");
		// The backend prints the message it sends, so sent() captures it; the message must carry
		// the bound phone and the password.
		String out = sent(() -> click(find, R.id.findpassword_ok_btn));
		assertTrue(out, out.contains("13800000001") && out.contains("pass123"));
		assertTrue(find.isFinishing());
		// Hands the finished screen's result code back to login, which then shows the confirmation
		// dialog.
		shadowOf(login).receiveResult(it, shadowOf(find).getResultCode(), null);
		assertEquals("账号信息已发送到绑定的手机号上", dialog());
	}

	/** Change the password from the "我" page; the app logs out and opens the login screen. */
	@Test
	public void changesThePasswordAndLogsOut() throws Exception {
		logIn("player1", "pass123");
		MainActivity main = open(MainActivity.class);
		// setting_rl9 on the 我 page opens the password editor.
		menu(main, R.id.menu_list6).findViewById(R.id.setting_rl9).performClick();
		EditPasswordActivity edit = next(main);
		type(edit, R.id.editpassword_et1, "pass123");
		type(edit, R.id.editpassword_et2, "newpass9");
		type(edit, R.id.editpassword_et3, "newpass9");
		click(edit, R.id.editpassword_ok_btn);
		assertEquals("newpass9", user("player1").getString("password"));
		// After a change the login state is cleared both in memory and in the preferences, where
		// the token becomes an empty string.
		assertNull(MyApplication.token);
		assertNull(MyApplication.mUserInfo);
		assertEquals("", PreferenceHelper.readString(MyApplication.getInstance(), "lorlevio", "token"));
		assertTrue(next(edit) instanceof LoginActivity);
		// The new password works for the next log-in.
		logIn("player1", "newpass9");
	}

	/** Bind a phone from the profile: code sent, countdown, verifyphone with that code. */
	@Test
	public void bindsAPhone() throws Exception {
		logIn("player2", "pass123");
		UserInfoActivity info = open(UserInfoActivity.class);
		assertEquals("未绑定", text(info, R.id.userinfo_phone_tv));
		click(info, R.id.userinfo_phone_btn);
		VerifyPhoneActivity verify = next(info);
		type(verify, R.id.reg_phone_et, "13912345678");
		// Sending the code starts a 60 second countdown on the button.
		String out = sent(() -> click(verify, R.id.reg_verifycode_send_btn));
		assertEquals("60s后重新获取", text(verify, R.id.reg_verifycode_send_btn_tv));
		// The code is read back from the vercodes table and must match what was printed.
		String code = backend.find("vercodes", "user_id", 2).getString("code");
		assertTrue(out, out.contains("13912345678") && out.contains(code));

		type(verify, R.id.reg_verifycode_et, code);
		click(verify, R.id.reg_bind_btn);
		assertTrue(verify.isFinishing());
		assertEquals(Activity.RESULT_OK, shadowOf(verify).getResultCode());
		assertEquals("13912345678", user("player2").getString("userPhone"));
		// Both the stored user and the in-memory user info get the new phone.
		assertEquals("13912345678", MyApplication.mUserInfo.get_userPhone());
	}

	/** The menu's head picture opens the profile, which shows the user and opens the editors. */
	@Test
	public void showsTheProfileAndItsEditors() throws Exception {
		logIn("player1", "pass123");
		MainActivity main = open(MainActivity.class);
		menu(main).findViewById(R.id.img_head).performClick();
		UserInfoActivity info = next(main);
		String shown = texts(info);
		// Each of player1's values must appear somewhere in the screen's text, in whichever view
		// shows it.
		for (String s : new String[] { "player1", "5000", "阿星", "张星", "AB12CD34", "13800000001", "东方大学", "10001" }) {
			assertTrue(s + " in " + shown, shown.contains(s));
		}
		int[] rows = { R.id.userinfo_nickname_btn, R.id.userinfo_realname_btn, R.id.userinfo_qq_btn,
				R.id.userinfo_address_btn, R.id.userinfo_phone_btn, R.id.userinfo_school_btn };
		String[] screens = { "SetNickNameActivity", "SetRealNameActivity", "SetQQActivity", "SetAddressActivity",
				"VerifyPhoneActivity", "SelectProvinceActivity" };
		// Each click starts one screen, and getNextStartedActivity takes one intent per click, so
		// rows and screens pair up by index.
		for (int i = 0; i < rows.length; i++) {
			info.findViewById(rows[i]).performClick();
			assertEquals(screens[i], shadowOf(info).getNextStartedActivity().getComponent().getShortClassName().replace(".activity.", ""));
		}
		// The email and ID card rows are found by tag under userinfo_view rather than by id.
		info.findViewById(R.id.userinfo_view).findViewWithTag("userinfo_email_btn").performClick();
		assertTrue(shadowOf(info).getNextStartedActivity().getComponent().getClassName().endsWith("SetEmailActivity"));
		info.findViewById(R.id.userinfo_view).findViewWithTag("userinfo_idcard_btn").performClick();
		assertTrue(shadowOf(info).getNextStartedActivity().getComponent().getClassName().endsWith("SetIdcardActivity"));

		// one editor through: the address, saved and shown when the profile comes back
		ActivityController<UserInfoActivity> back = Robolectric.buildActivity(UserInfoActivity.class).setup();
		settle();
		back.get().findViewById(R.id.userinfo_address_btn).performClick();
		Activity address = next(back.get());
		type(address, R.id.reg_realname, "东方大学3号楼");
		click(address, R.id.reg_info_save);
		assertTrue(address.isFinishing());
		assertEquals("东方大学3号楼", user("player1").getString("address"));
		// Pausing and resuming make the profile read the user again, so it must show the saved
		// address.
		back.pause().resume();
		settle();
		assertEquals("东方大学3号楼", text(back.get(), R.id.userinfo_address_tv));
	}

	/** The menu's name opens the nickname editor; the profile's head picture opens the chooser, whose crop shows in the menu and on "我". */
	@Test
	public void editsTheNameAndPictureFromTheMenu() throws Exception {
		logIn("player1", "pass123");
		// A controller rather than open, so the menu can be paused and resumed around the edits.
		ActivityController<MainActivity> c = Robolectric.buildActivity(MainActivity.class).setup();
		settle();
		MainActivity main = c.get();
		menu(main).findViewById(R.id.nickname).performClick();
		SetNickNameActivity nick = next(main);
		type(nick, R.id.reg_realname, "星星");
		click(nick, R.id.reg_info_save);
		assertEquals("星星", user("player1").getString("nickName"));
		// Resuming refreshes the menu's nickname from the saved user.
		c.pause().resume();
		assertEquals("星星", text(menu(main), R.id.nickname));

		menu(main).findViewById(R.id.img_head).performClick();
		UserInfoActivity info = next(main);
		click(info, R.id.userinfo_img_head_btn);
		// The head row finishes the profile and shows the chooser popup, which is read as the
		// application's latest popup.
		assertTrue(info.isFinishing());
		PopupWindow popup = shadowOf(MyApplication.getInstance()).getLatestPopupWindow();
		assertTrue(popup.isShowing());
		popup.getContentView().findViewById(R.id.btn_pick_photo).performClick();
		// pick photo starts the gallery from main, not from the finished profile.
		Intent pick = shadowOf(main).getNextStartedActivityForResult().intent;

		// the gallery answers with a picture, the crop screen with its output
		File picture = new File(main.getCacheDir(), "picked.png");
		// An 8x8 PNG written to the cache dir is the file the gallery hands back.
		try (FileOutputStream out = new FileOutputStream(picture)) {
			android.graphics.Bitmap.createBitmap(8, 8, android.graphics.Bitmap.Config.ARGB_8888)
					.compress(android.graphics.Bitmap.CompressFormat.PNG, 100, out);
		}
		// main is paused while the gallery and crop screens are in front, as it would be on a
		// device.
		c.pause();
		shadowOf(main).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picture)));
		Intent crop = shadowOf(main).getNextStartedActivityForResult().intent;
		// The crop was told where to write its output; the test copies the picture there to answer
		// for it.
		Uri output = crop.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
		java.nio.file.Files.copy(picture.toPath(), new File(output.getPath()).toPath(),
				java.nio.file.StandardCopyOption.REPLACE_EXISTING);
		shadowOf(main).receiveResult(crop, Activity.RESULT_OK, new Intent().putExtra(MediaStore.EXTRA_OUTPUT, output));
		c.resume();
		settle();
		// The crop result is saved as head_pic.jpg in the external cache dir, and both head images
		// stop using the default drawable.
		assertTrue(new File(main.getExternalCacheDir(), "head_pic.jpg").exists());
		ImageView head = (ImageView) menu(main).findViewById(R.id.img_head);
		assertFalse("the menu shows the cropped picture",
				shadowOf(head.getDrawable()).getCreatedFromResId() == R.drawable.head_pic_def);
		ImageView me = (ImageView) menu(main, R.id.menu_list6).findViewById(R.id.setting_img_head);
		assertFalse("so does the 我 page", shadowOf(me.getDrawable()).getCreatedFromResId() == R.drawable.head_pic_def);
	}

	/** The camera's photo has a name that FAT storage takes, and reaches the crop when the shell was recreated meanwhile. */
	@Test
	public void theCameraPhotoReachesTheCropAfterTheShellIsRecreated() throws Exception {
		logIn("player1", "pass123");
		ActivityController<MainActivity> c = Robolectric.buildActivity(MainActivity.class).setup();
		settle();
		MainActivity main = c.get();
		menu(main).findViewById(R.id.img_head).performClick();
		click(next(main), R.id.userinfo_img_head_btn);
		// The camera path needs external storage to be mounted.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		shadowOf(MyApplication.getInstance()).getLatestPopupWindow().getContentView().findViewById(R.id.btn_take_photo).performClick();
		Intent camera = shadowOf(main).getNextStartedActivityForResult().intent;
		Uri photo = camera.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
		// No ':' in the file name, since FAT storage refuses it.
		assertFalse(photo.getLastPathSegment(), photo.getLastPathSegment().contains(":"));

		// the system destroys the shell while the camera is in front, and makes it anew for the result
		Bundle state = new Bundle();
		// The saved state is all that the new MainActivity gets from the old one, so the photo's
		// uri has to travel in it.
		c.saveInstanceState(state).pause().stop().destroy();
		MainActivity again = Robolectric.buildActivity(MainActivity.class).setup(state).get();
		settle();
		// The camera's result arrives as request 3023 with no data; the new shell must then start
		// the crop on the saved photo uri.
		shadowOf(again).callOnActivityResult(3023, Activity.RESULT_OK, null);
		assertEquals(photo, shadowOf(again).getNextStartedActivityForResult().intent.getData());
	}

	/** The "我" page: logged out it asks for a log-in, after which it shows the user; it reaches its screens and logs out. */
	@Test
	public void settingPageLogsInReachesScreensAndLogsOut() throws Exception {
		MainActivity main = open(MainActivity.class);
		View page = menu(main, R.id.menu_list6);
		// Logged out, the page shows 点击登录, and setting_rl9 asks for a log-in first, for a result.
		assertEquals("点击登录", text(page, R.id.setting_nickname));
		page.findViewById(R.id.setting_rl9).performClick();
		Intent it = shadowOf(main).getNextStartedActivityForResult().intent;
		assertEquals(LoginActivity.class.getName(), it.getComponent().getClassName());
		logIn("player2", "pass123");
		// The OK result makes the same page show the user without being reopened.
		shadowOf(main).receiveResult(it, Activity.RESULT_OK, null);
		assertEquals("小新", text(page, R.id.setting_nickname));

		// Rows and screen names pair up by index; endsWith ignores the package part of the class
		// name.
		int[] rows = { R.id.setting_rl3, R.id.setting_rl4, R.id.setting_rl5, R.id.setting_rl6, R.id.setting_rl7,
				R.id.setting_rl9, R.id.setting_rl10 };
		String[] screens = { "MyInteractActivity", "MyBenefitActivity", "LOLMyTeamActivity", "GameTeamApplyActivity",
				"MyLikeGameTeamActivity", "EditPasswordActivity", "SuggestActivity" };
		for (int i = 0; i < rows.length; i++) {
			page.findViewById(rows[i]).performClick();
			assertTrue(screens[i], shadowOf(main).getNextStartedActivity().getComponent().getClassName().endsWith(screens[i]));
		}
		// setting_rl1 opens the profile for a result, unlike the other rows.
		page.findViewById(R.id.setting_rl1).performClick();
		assertEquals(UserInfoActivity.class.getName(), shadowOf(main).getNextStartedActivityForResult().intent.getComponent().getClassName());

		String token = MyApplication.token;
		// setting_rl11 logs out, clearing memory, the preferences, the 我 page and the menu's
		// nickname.
		click(page, R.id.setting_rl11);
		assertNull(MyApplication.token);
		assertNull(MyApplication.mUserInfo);
		assertEquals("", PreferenceHelper.readString(main, "lorlevio", "token"));
		assertEquals("点击登录", text(page, R.id.setting_nickname));
		assertEquals("", text(menu(main), R.id.nickname));
		// The old token, sent straight to HttpApi.me, must get a reply containing 10003, so
		// logging out also ends the token on the server.
		assertTrue("the server forgot the token", new HttpApi().get(HttpApi.me,
				java.util.Collections.<org.apache.http.NameValuePair>singletonList(
						new org.apache.http.message.BasicNameValuePair("token", token))).contains("10003"));
	}

	/** Feedback from the "我" page, with its counter. */
	@Test
	public void sendsFeedback() throws Exception {
		logIn("player1", "pass123");
		MainActivity main = open(MainActivity.class);
		menu(main, R.id.menu_list6).findViewById(R.id.setting_rl10).performClick();
		SuggestActivity sug = next(main);
		type(sug, R.id.suggest_content, "希望多办校园赛");
		// The counter counts characters: seven Chinese characters show as 7/100.
		assertEquals("(7/100字符)", text(sug, R.id.sug_count_tv));
		click(sug, R.id.btn_right);
		assertTrue(sug.isFinishing());
		// The stored row keeps the sender's id, which is 1 for player1.
		JSONObject row = backend.rows("suggestions").get(0);
		assertEquals(1, row.getInt("user_id"));
		assertEquals("希望多办校园赛", row.getString("content"));
	}

	// ----- rules and error paths -----

	@Test
	public void registrationRules() throws Exception {
		RegActivity reg = open(RegActivity.class);
		// Every case fills all four fields, so what one case typed never carries into the next.
		String[][] cases = { // user, pw, pw2, code → message
				{ "", "secret1", "secret1", "", str(R.string.alert_msg_login_check) },
				{ "newbie", "secret1", "secret2", "", str(R.string.alert_msg_reg_check) },
				{ "a", "secret1", "secret1", "", str(R.string.reg_username_error) },
				{ "newbie", "123", "123", "", str(R.string.reg_pw_error) },
				{ "newbie", "secret1", "secret1", "AB12", str(R.string.reg_recomm_error) },
				{ "player1", "secret1", "secret1", "", str(R.string.reg_exist) },
				{ "newbie", "secret1", "secret1", "ZZZZZZZZ", "推荐码不存在" } };
		for (String[] c : cases) {
			type(reg, R.id.reg_username, c[0]);
			type(reg, R.id.reg_pw, c[1]);
			type(reg, R.id.reg_pw2, c[2]);
			type(reg, R.id.reg_recomm_code, c[3]);
			click(reg, R.id.reg_btn);
			assertEquals(c[4], dialog());
		}
		// None of the failing cases created the user.
		assertNull(user("newbie"));
		// a good recommendation code counts for its owner
		type(reg, R.id.reg_recomm_code, "AB12CD34");
		click(reg, R.id.reg_btn);
		// The code's owner gets recommCount 1, and the new user points back at player1's id.
		assertEquals(1, user("player1").getInt("recommCount"));
		assertEquals(1, user("newbie").getInt("recommender_id"));

		// the info step needs one of the names, each in its format
		RegInfoActivity info = open(RegInfoActivity.class);
		click(info, R.id.reg_info_save);
		assertEquals(str(R.string.reg_nick_realname_error), dialog());
		type(info, R.id.reg_realname, "名字太长了不行啊");
		click(info, R.id.reg_info_save);
		assertEquals(str(R.string.reg_realname_error), dialog());

		// a registration that gets an empty or broken reply says so
		reg = open(RegActivity.class);
		type(reg, R.id.reg_username, "newbie2");
		type(reg, R.id.reg_pw, "secret1");
		type(reg, R.id.reg_pw2, "secret1");
		// An empty reply and then one that is not JSON both give the network error, and the form
		// stays open; the first dialog is dismissed so that the second can show.
		backend.answer("reg", "");
		click(reg, R.id.reg_btn);
		assertEquals("网络连接失败，请稍后再试", dismissDialog());
		backend.answer("reg", "{oops}");
		click(reg, R.id.reg_btn);
		assertEquals("网络连接失败，请稍后再试", dialog());
		assertFalse(reg.isFinishing());
	}

	@Test
	public void logInErrors() throws Exception {
		LoginActivity login = open(LoginActivity.class);
		click(login, R.id.login_btn);
		assertEquals(str(R.string.alert_msg_login_check), dialog());
		type(login, R.id.login_username, "player1");
		type(login, R.id.login_pw, "wrong");
		click(login, R.id.login_btn);
		// The backend's own messages reach the dialog unchanged: first for a wrong password, then
		// for an unknown user.
		assertEquals("密码错误", dialog());
		type(login, R.id.login_username, "nobody");
		click(login, R.id.login_btn);
		assertEquals("用户不存在", dialog());
		// No failure logs in or closes the screen.
		assertNull(MyApplication.mUserInfo);
		assertFalse(login.isFinishing());

		// a user name that is taken, for a new QQ account
		click(login, R.id.qqzone);
		RegLogin2InfoActivity name = next(login);
		type(name, R.id.reg_realname, "player2");
		click(name, R.id.reg_info_save);
		assertEquals(str(R.string.reg_exist), dialog());
		assertFalse(name.isFinishing());
	}

	@Test
	public void phoneCodeErrors() throws Exception {
		logIn("player2", "pass123");
		VerifyPhoneActivity verify = open(VerifyPhoneActivity.class);
		// The phone checks run in this order: empty, not a phone number, already bound to player1.
		click(verify, R.id.reg_verifycode_send_btn);
		assertEquals(str(R.string.reg_none_phone), dialog());
		type(verify, R.id.reg_phone_et, "12345");
		click(verify, R.id.reg_verifycode_send_btn);
		assertEquals(str(R.string.reg_not_phone), dialog());
		type(verify, R.id.reg_phone_et, "13800000001");
		click(verify, R.id.reg_verifycode_send_btn);
		assertEquals(str(R.string.reg_phone_haveuse), dialog());
		type(verify, R.id.reg_phone_et, "13912345678");
		click(verify, R.id.reg_verifycode_send_btn);
		// A code was sent, but binding with an empty code box is refused first.
		click(verify, R.id.reg_bind_btn);
		assertEquals(str(R.string.reg_none_vercode), dialog());
		String code = backend.find("vercodes", "user_id", 2).getString("code");
		// Picks a six-digit code that cannot be the real one.
		type(verify, R.id.reg_verifycode_et, code.equals("000000") ? "111111" : "000000");
		click(verify, R.id.reg_bind_btn);
		assertEquals(str(R.string.reg_vercode_error), dialog());
		assertFalse(verify.isFinishing());
		// player2's phone stays empty after every failure.
		assertEquals("", user("player2").getString("userPhone"));
	}

	@Test
	public void passwordErrors() throws Exception {
		FindPasswordActivity find = open(FindPasswordActivity.class);
		// Find-password checks: an empty field, an unknown user, then a user without a phone
		// (player2).
		click(find, R.id.findpassword_ok_btn);
		assertEquals("请输入用户名或手机号", dialog());
		type(find, R.id.findpassword_phone, "nobody");
		click(find, R.id.findpassword_ok_btn);
		assertEquals("用户不存在", dialog());
		type(find, R.id.findpassword_phone, "player2");
		click(find, R.id.findpassword_ok_btn);
		assertEquals("该账号没有绑定手机号", dialog());
		assertFalse(find.isFinishing());

		logIn("player1", "pass123");
		EditPasswordActivity edit = open(EditPasswordActivity.class);
		type(edit, R.id.editpassword_et1, "pass123");
		type(edit, R.id.editpassword_et2, "newpass9");
		type(edit, R.id.editpassword_et3, "newpass8");
		click(edit, R.id.editpassword_ok_btn);
		assertEquals("新密码两次输入不相同", dialog());
		// The new passwords now match, so only the wrong old password fails.
		type(edit, R.id.editpassword_et1, "wrong");
		type(edit, R.id.editpassword_et3, "newpass9");
		click(edit, R.id.editpassword_ok_btn);
		assertEquals("旧密码不正确", dialog());
		// The password is unchanged and the user stays logged in.
		assertEquals("pass123", user("player1").getString("password"));
		assertNotNull(MyApplication.mUserInfo);
	}

	@Test
	public void editorAndFeedbackRules() throws Exception {
		logIn("player1", "pass123");
		SetQQActivity qq = open(SetQQActivity.class);
		// A QQ number containing letters is refused.
		type(qq, R.id.reg_realname, "qq12345");
		click(qq, R.id.reg_info_save);
		assertEquals("格式不正确", dialog());
		SetNickNameActivity nick = open(SetNickNameActivity.class);
		type(nick, R.id.reg_realname, "a");
		click(nick, R.id.reg_info_save);
		assertEquals(str(R.string.reg_nickname_error), dialog());
		// Both refused edits leave the stored values as they were.
		assertEquals("10001", user("player1").getString("qq"));
		assertEquals("阿星", user("player1").getString("nickName"));
		SetIdcardActivity idcard = open(SetIdcardActivity.class); // an ID card number may end in X
		type(idcard, R.id.reg_realname, "11010519491231002X");
		click(idcard, R.id.reg_info_save);
		assertEquals("11010519491231002X", user("player1").getString("idcard"));

		SuggestActivity sug = open(SuggestActivity.class);
		click(sug, R.id.btn_right);
		assertEquals("不能为空", dialog());
		StringBuilder longText = new StringBuilder();
		// 105 characters: the field stops at 100 and the screen says so in a dialog.
		for (int i = 0; i < 105; i++) {
			longText.append('字');
		}
		type(sug, R.id.suggest_content, longText.toString());
		assertEquals(100, ((TextView) sug.findViewById(R.id.suggest_content)).getText().length());
		assertEquals("您已输入100个字符", dialog());
		// No feedback row was stored, neither for the empty text nor for the capped one.
		assertTrue(backend.rows("suggestions").isEmpty());
	}
}
