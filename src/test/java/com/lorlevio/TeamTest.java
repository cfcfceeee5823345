/*
 * Exercises the team features end to end under Robolectric. Each test opens menu pages or
 * activities, types and taps through AppRun's helpers, then checks the shown rows, the dialogs and
 * the backend tables gameteams, gameteamlikes, gameteamapplies and users. Tests change backend
 * rows between steps and then pull, search or return a result to force a reload. Before that they
 * set layoutBetween to the list whose rows the reply rewrites. The helpers at the end reduce a
 * list to a one-line string of its rows and measure and lay out a list so its row views exist.
 * They also drive the search box and insert teams and follows directly into the backend.
 */
package com.lorlevio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.ListView;
import android.widget.TextView;

import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.lorlevio.activity.CreateGameTeamActivity;
import com.lorlevio.activity.GameTeamApplyActivity;
import com.lorlevio.activity.GameTeamInfoActivity;
import com.lorlevio.activity.GameTeamIntroEditActivity;
import com.lorlevio.activity.GameTeamSearchResActivity;
import com.lorlevio.activity.LoginActivity;
import com.lorlevio.activity.MainActivity;
import com.lorlevio.activity.MyLikeGameTeamActivity;
import com.lorlevio.activity.VerifyPhoneActivity;
import com.lorlevio.util.MyUtil;

import java.io.File;
import java.nio.file.Files;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowEnvironment;

/** Teams: the ranking and search, creating a team, a team's page, applications, followed teams. */
public class TeamTest extends AppRun {

	// ----- the jobs -----

	@Test
	public void rankingFromMenuEntry4ReloadsOnPullAndSearchesTwentyToAPage() throws Exception {
		MainActivity main = open(MainActivity.class);
		menu(main, R.id.menu_list4);
		ListView rank = list(main, R.id.gameteamrank_listview);
		// The ranking is sorted by follower count, highest first. Only the fourth row shows its
		// rank number, because the first three get a medal image instead.
		assertEquals("北极星 粉丝:3人|东大先锋 粉丝:2人|Wolf 粉丝:1人|4 闪电_01 粉丝:0人", rows(rank));
		for (int i = 0; i < 4; i++) { // medals for the first three
			assertEquals(i < 3, row(rank, i).findViewById(R.id.gameteam_holder_rank_img).getVisibility() == View.VISIBLE);
		}
		// Two new follows raise team 4 from 0 to 2 fans, equal to 东大先锋. After the reload it ranks
		// third, below that team, and Wolf drops to fourth.
		like(4, 1);
		like(4, 2);
		// The ranking list lives in the page the menu put into the main shell, so it is looked up
		// there rather than on the activity's window.
		pull((PullToRefreshListView) page(main).findViewById(R.id.gameteamrank_listview), true);
		assertEquals("北极星 粉丝:3人|东大先锋 粉丝:2人|闪电_01 粉丝:2人|4 Wolf 粉丝:1人", rows(rank));

		search(main, "北");
		// The search from the ranking opens a separate results activity, and the rest of the
		// paging checks run on that screen.
		Activity res = next(main);
		assertEquals("北极星 粉丝:3人", rows(list(res, R.id.gameteamrank_listview)));
		// 21 matching teams is one more than a page of twenty. The first search shows 20, and the
		// pull with false loads the next page, adding the 21st.
		for (int i = 1; i <= 21; i++) {
			team("测试队" + i);
		}
		layoutBetween = list(res, R.id.gameteamrank_listview); // the rows change only on the main thread
		search(res, "测试");
		assertEquals(20, count(list(res, R.id.gameteamrank_listview)));
		pull((PullToRefreshListView) res.findViewById(R.id.gameteamrank_listview), false);
		assertEquals(21, count(list(res, R.id.gameteamrank_listview)));
		// Paging keeps insertion order, so the first rows are the first teams inserted.
		assertTrue(rows(list(res, R.id.gameteamrank_listview)).startsWith("测试队1 粉丝:0人|测试队2 粉丝:0人"));
		team("雷 & 电");
		// The keyword must reach the backend whole. A space or an & split off would not match this
		// name.
		search(res, "雷 & 电"); // a space and an & stay in the keyword
		assertEquals("雷 & 电 粉丝:0人", rows(list(res, R.id.gameteamrank_listview)));
		search(res, "无此战队"); // a search with no match leaves no rows of the last one
		assertEquals(0, count(list(res, R.id.gameteamrank_listview)));
	}

	@Test
	public void createATeamThroughTheGatesWithAnUploadedIconThenItsIntro() throws Exception {
		logIn("player1", "pass123");
		MainActivity main = open(MainActivity.class);
		menu(main, R.id.menu_list4);
		page(main).findViewById(R.id.btn_right).performClick();
		Activity create = next(main);
		assertTrue(create instanceof CreateGameTeamActivity);

		// Tapping the icon opens a popup window, and its pick-photo button starts a gallery pick
		// for a result.
		create.findViewById(R.id.creategameteam_headimg).performClick();
		shadowOf(main.getApplication()).getLatestPopupWindow().getContentView().findViewById(R.id.btn_pick_photo)
				.performClick();
		Intent pick = shadowOf(create).getNextStartedActivityForResult().intent;
		// The picked image's content URI goes back as the result data, and the screen answers with
		// a crop request for that image.
		shadowOf(create).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.parse("content://media/external/images/1")));
		Intent crop = shadowOf(create).getNextStartedActivityForResult().intent;
		Uri cropped = crop.getParcelableExtra(MediaStore.EXTRA_OUTPUT); // the crop screen writes its result there
		// The crop output URI names a file path. Writing a few bytes there gives the upload a file
		// to read.
		Files.write(new File(cropped.getPath()).toPath(), new byte[] { 1, 2, 3 });
		shadowOf(create).receiveResult(crop, Activity.RESULT_OK, new Intent().putExtra(MediaStore.EXTRA_OUTPUT, cropped));
		// The upload is stored as one file under oss/lorlevio-image in the app's files dir, and
		// that file's name is the key. await polls until exactly one file exists, and the team's
		// icon must then equal MyUtil.ImageBaseUrl plus that key.
		File bucket = new File(create.getFilesDir(), "oss/lorlevio-image");
		await(() -> bucket.list() != null && bucket.list().length == 1);
		String key = bucket.list()[0];

		type(create, R.id.creategameteam_name, "新星_1");
		click(create, R.id.creategameteam_ok_btn);
		JSONObject team = backend.find("gameteams", "teamName", "新星_1");
		assertEquals(MyUtil.ImageBaseUrl + key, team.getString("icon"));
		// Creating also makes user 1 a member, both in the backend users row and in the cached
		// MyApplication.mUserInfo.
		assertEquals(team.getInt("id"), backend.find("users", "id", 1).getInt("gameteam_id"));
		assertEquals(team.getInt("id"), MyApplication.mUserInfo.get_team_id());
		assertTrue(create.isFinishing());

		Activity intro = next(create);
		assertTrue(intro instanceof GameTeamIntroEditActivity);
		type(intro, R.id.gameteamintro_content, " 周末一起开黑 ");
		click(intro, R.id.btn_right);
		// The intro is saved trimmed: " 周末一起开黑 " is stored as "周末一起开黑".
		assertEquals("周末一起开黑", team.getString("intro"));
		assertTrue(intro.isFinishing());
	}

	@Test
	public void aCameraPhotoHasAPlainNameAndOutlivesTheScreensRecreation() throws Exception {
		logIn("player1", "pass123");
		// The take-photo branch is exercised with external storage reported as mounted.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		ActivityController<CreateGameTeamActivity> c = Robolectric.buildActivity(CreateGameTeamActivity.class).setup();
		c.get().findViewById(R.id.creategameteam_headimg).performClick();
		shadowOf(c.get().getApplication()).getLatestPopupWindow().getContentView().findViewById(R.id.btn_take_photo)
				.performClick();
		Intent camera = shadowOf(c.get()).getNextStartedActivityForResult().intent;
		Uri photo = camera.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
		assertTrue(photo.getLastPathSegment(), photo.getLastPathSegment().matches("IMG_\\d{8}_\\d{6}\\.jpg"));

		c.recreate(); // the camera app took the memory
		// After recreate the camera's result comes with null data. The crop can find the photo
		// only if the screen kept the output URI across recreation, and the equality below checks
		// that.
		shadowOf(c.get()).receiveResult(camera, Activity.RESULT_OK, null);
		Intent crop = shadowOf(c.get()).getNextStartedActivityForResult().intent;
		assertEquals(photo, crop.getData());
	}

	@Test
	public void aTeamPageFromTheRankingFollowsUnfollowsAndApplies() throws Exception {
		logIn("player1", "pass123");
		MainActivity main = open(MainActivity.class);
		menu(main, R.id.menu_list4);
		tapRow(list(main, R.id.gameteamrank_listview), 0); // 北极星, which player1 follows
		Activity page = next(main);
		assertTrue(texts(page).contains("北极星\n粉丝:3人\n"));
		assertEquals(View.VISIBLE, page.findViewById(R.id.gameteaminfo_rank_img).getVisibility());
		// White title text marks a followed team. After the unfollow the same text turns
		// 0xff02a8f1.
		assertEquals(0xffffffff, ((TextView) page.findViewById(R.id.gameteaminfo_like_btn_title)).getCurrentTextColor());

		click(page, R.id.gameteaminfo_like_btn);
		assertTrue(texts(page).contains("粉丝:2人"));
		assertEquals(0xff02a8f1, ((TextView) page.findViewById(R.id.gameteaminfo_like_btn_title)).getCurrentTextColor());
		// No follow row of user 1 for team 2 is left. Team 2 is the team on this page, as the
		// application's team_id below also shows.
		assertTrue(backend.where("gameteamlikes", "team_id", 2).stream().noneMatch(l -> l.optInt("user_id") == 1));
		click(page, R.id.gameteaminfo_like_btn);
		assertTrue(texts(page).contains("粉丝:3人"));

		// Following again restores the count to 3 before the application is sent, so the two
		// actions are checked one at a time.
		click(page, R.id.gameteaminfo_apply_btn);
		assertEquals("申请成功，请耐心等待队长确认！", dismissDialog());
		// A new application is stored as a pending row with status 0.
		JSONObject apply = backend.where("gameteamapplies", "team_id", 2).get(0);
		assertEquals(1, apply.getInt("user_id"));
		assertEquals(0, apply.getInt("status"));

		// a team's page shows its intro and members
		Activity mine = open(GameTeamInfoActivity.class, new Intent(main, GameTeamInfoActivity.class).putExtra("team_id", 1));
		assertTrue(texts(mine).contains("东大先锋\n粉丝:2人\n"));
		assertTrue(texts(mine).contains("东方大学的战队，欢迎加入。\n"));
		assertTrue(texts(mine).contains("captain\n"));
		// User 2 joins team 1 directly in the backend, so player2 can appear only after a reload,
		// and the follow click triggers one.
		backend.find("users", "id", 2).put("gameteam_id", 1); // a follow reloads the page with its new member
		layoutBetween = (ListView) mine.findViewById(R.id.gameteaminfo_memberlist);
		click(mine, R.id.gameteaminfo_like_btn);
		assertTrue(texts(mine).contains("captain\nplayer2\n"));
	}

	@Test
	public void theCaptainAcceptsAndRefusesApplicationsFromTheMePage() throws Exception {
		logIn("captain", "pass123");
		MainActivity main = open(MainActivity.class);
		menu(main, R.id.menu_list6);
		page(main).findViewById(R.id.setting_rl6).performClick();
		Activity applies = next(main);
		ListView list = list(applies, R.id.myinteract_listview1);
		// The refuse button's label is removed, so each row reads as the applicant's name and the
		// accept label.
		assertEquals("player1 通过|player2 通过", rows(list).replace(" 拒绝", ""));

		layoutBetween = list; // the reload after each answer changes the rows on the main thread
		// The button with the del id accepts. After confirming, user 1 belongs to team 1 and
		// application 1 has status 1.
		row(list, 0).findViewById(R.id.myteam_member_holder_del).performClick();
		confirm();
		assertEquals(1, backend.find("users", "id", 1).getInt("gameteam_id"));
		assertEquals(1, backend.find("gameteamapplies", "id", 1).getInt("status"));
		assertEquals("player2 通过", rows(list).replace(" 拒绝", ""));

		row(list, 0).findViewById(R.id.myteam_member_holder_refuse).performClick();
		confirm();
		// Refusing leaves user 2 with no team (-1) and gives application 2 status 2.
		assertEquals(-1, backend.find("users", "id", 2).getInt("gameteam_id"));
		assertEquals(2, backend.find("gameteamapplies", "id", 2).getInt("status"));
		// With no pending application left, the list gives way to the empty message, so the
		// screen's texts are only the title and that message.
		assertEquals("战队申请\n没有未处理的战队申请！\n", texts(applies));

		backend.insert("gameteamapplies", new JSONObject().put("team_id", 1).put("user_id", 2).put("status", 0));
		MyApplication.token = "expired"; // the list asks for a log-in, then loads
		Activity again = open(GameTeamApplyActivity.class);
		logInFor(again, "captain", "pass123");
		assertEquals("player2 通过", rows(list(again, R.id.myinteract_listview1)).replace(" 拒绝", ""));
	}

	@Test
	public void theTeamsIFollowFromTheMePageTwentyToAPage() throws Exception {
		logIn("player1", "pass123");
		MainActivity main = open(MainActivity.class);
		menu(main, R.id.menu_list6);
		page(main).findViewById(R.id.setting_rl7).performClick();
		Activity likes = next(main);
		assertEquals("北极星 粉丝:3人|Wolf 粉丝:1人", rows(list(likes, R.id.myinteract_listview1)));

		tapRow(list(likes, R.id.myinteract_listview1), 1);
		// The row opens the team page for a result, so the list can reload when the page comes
		// back.
		Intent open = shadowOf(likes).getNextStartedActivityForResult().intent;
		Activity page = open(GameTeamInfoActivity.class, open);
		assertTrue(texts(page).contains("Wolf\n"));
		page.findViewById(R.id.gameteaminfo_like_btn).performClick(); // unfollow, then back
		settle();
		page.findViewById(R.id.btn_left).performClick();
		layoutBetween = list(likes, R.id.myinteract_listview1); // reloads and pages change the rows on the main thread
		// The page's own result code is passed back as if the page had returned. The unfollowed
		// Wolf then drops out of the reloaded list.
		shadowOf(likes).receiveResult(open, shadowOf(page).getResultCode(), null);
		settle();
		assertEquals("北极星 粉丝:3人", rows(list(likes, R.id.myinteract_listview1)));

		for (int i = 1; i <= 20; i++) {
			// Twenty new follows plus 北极星 make 21, one more than a page of twenty. The first load
			// shows 20 and the next page adds one.
			like(team("测试队" + i), 1);
		}
		PullToRefreshListView liked = (PullToRefreshListView) likes.findViewById(R.id.myinteract_listview1);
		pull(liked, true);
		assertEquals(20, count(liked));
		pull(liked, false);
		assertEquals(21, count(liked));

		MyApplication.token = "expired"; // the list asks for a log-in, then loads
		Activity again = open(MyLikeGameTeamActivity.class);
		logInFor(again, "player1", "pass123");
		assertEquals(20, count(list(again, R.id.myinteract_listview1)));
		// The bodies are an empty reply, unparsable JSON and a well-formed failure resCode. Each
		// must still end the refresh.
		for (String body : new String[] { "", "{oops}", "{\"resCode\":\"10001\",\"resDesp\":\"服务器忙\",\"res\":\"\"}" }) {
			backend.answer("getmylikegameteam", body);
			pull(liked, true);
			assertFalse(body, liked.isRefreshing());
		}
	}

	// ----- rules and error paths -----

	@Test
	public void creatingIsGatedByLoginPhoneAndHavingATeam() throws Exception {
		MainActivity main = open(MainActivity.class);
		menu(main, R.id.menu_list4);
		page(main).findViewById(R.id.btn_right).performClick();
		// Logged out, the create button leads to LoginActivity before any other check.
		assertEquals(LoginActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());

		logIn("player2", "pass123");
		page(main).findViewById(R.id.btn_right).performClick();
		// Logged in as player2, the next gate sends the user to VerifyPhoneActivity instead of the
		// create screen.
		assertEquals(VerifyPhoneActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());

		logIn("captain", "pass123");
		page(main).findViewById(R.id.btn_right).performClick();
		// captain passes both gates but already has a team, so a dialog refuses and no screen is
		// started.
		assertEquals("已拥有战队，不可再创建", dismissDialog());
	}

	@Test
	public void aTeamNameFollowsTheRuleAndIsNotTakenAndAnIntroIsNotEmpty() throws Exception {
		logIn("player1", "pass123");
		Activity create = open(CreateGameTeamActivity.class);
		TextView name = (TextView) create.findViewById(R.id.creategameteam_name);
		// Each name breaks one rule: empty, 1 character, 7 characters, and 2 characters with a
		// punctuation mark. Every non-empty one gets the 2-6 character message.
		String[] tried = { "", "A", "一二三四五六七", "战队!" };
		for (String n : tried) {
			name.setText(n);
			click(create, R.id.creategameteam_ok_btn);
			assertEquals(n.isEmpty() ? "战队名不能为空" : "战队名必须为2-6个字符", dismissDialog());
		}
		name.setText("东大先锋");
		// The keyboard's Done action submits like the OK button, and this name passes the local
		// rule, so the backend's duplicate check answers.
		name.onEditorAction(EditorInfo.IME_ACTION_DONE);
		settle();
		assertEquals("战队名已存在", dismissDialog());
		// There are still 4 teams, and player1 stays without a team (-1), so a refused name
		// creates nothing.
		assertEquals(4, backend.rows("gameteams").size());
		assertEquals(-1, MyApplication.mUserInfo.get_team_id());

		logIn("captain", "pass123");
		Activity intro = open(GameTeamIntroEditActivity.class);
		// An intro of spaces only counts as empty, and the backend keeps team 1's old intro.
		type(intro, R.id.gameteamintro_content, "  ");
		click(intro, R.id.btn_right);
		assertEquals("不能为空", dismissDialog());
		assertEquals("东方大学的战队，欢迎加入。", backend.find("gameteams", "id", 1).getString("intro"));
	}

	@Test
	public void aTeamPageAsksForALoginAndTheBackendRefusesASecondApplication() throws Exception {
		Intent it = new Intent(RuntimeEnvironment.getApplication(), GameTeamInfoActivity.class).putExtra("team_id", 1);
		Activity page = open(GameTeamInfoActivity.class, it);
		assertTrue(texts(page).contains("东大先锋\n"));
		// Following without a log-in starts LoginActivity instead of calling the backend.
		page.findViewById(R.id.gameteaminfo_like_btn).performClick();
		assertEquals(LoginActivity.class.getName(), shadowOf(page).getNextStartedActivity().getComponent().getClassName());

		logIn("player1", "pass123"); // whose application to team 1 is still pending
		page = open(GameTeamInfoActivity.class, it);
		click(page, R.id.gameteaminfo_apply_btn);
		assertEquals("已申请，请耐心等待队长确认", dismissDialog());
		// Still two application rows, so the refused second application added none.
		assertEquals(2, backend.rows("gameteamapplies").size());

		// a page left while it loads takes its late reply without its web view
		Robolectric.buildActivity(GameTeamInfoActivity.class, it).setup().pause().stop().destroy();
		// settle lets the late reply run against the destroyed activity, and the test passes only
		// if nothing throws.
		settle();
	}

	@Test
	public void aFailedLoadEndsThePullAndTheProgressAndSaysWhy() throws Exception {
		logIn("captain", "pass123");
		MainActivity main = open(MainActivity.class);
		menu(main, R.id.menu_list4);
		Activity search = open(GameTeamSearchResActivity.class,
				new Intent(RuntimeEnvironment.getApplication(), GameTeamSearchResActivity.class).putExtra("keyword", "北"));
		Activity applies = open(GameTeamApplyActivity.class);
		// The same three bad replies are tried on each of the three pull-to-refresh lists: the
		// ranking page, the search results and the captain's applications.
		PullToRefreshListView[] lists = { (PullToRefreshListView) page(main).findViewById(R.id.gameteamrank_listview),
				(PullToRefreshListView) search.findViewById(R.id.gameteamrank_listview),
				(PullToRefreshListView) applies.findViewById(R.id.myinteract_listview1) };
		String[] calls = { "getgameteamrank", "searchgameteam", "getgameteamapplylist" };
		String[] bodies = { "", "{oops}", "{\"resCode\":\"10001\",\"resDesp\":\"服务器忙\",\"res\":\"\"}" };
		// Both an empty and an unparsable body give the network-failure message, while a failure
		// resCode shows its resDesp.
		String[] said = { "网络连接失败，请稍后再试", "网络连接失败，请稍后再试", "服务器忙" };
		for (int j = 0; j < lists.length; j++) {
			for (int i = 0; i < bodies.length; i++) {
				backend.answer(calls[j], bodies[i]);
				pull(lists[j], true);
				assertFalse(calls[j] + " " + bodies[i], lists[j].isRefreshing());
				// loading must also be false, so a failed reply cannot leave a progress indicator
				// over the list.
				assertFalse(calls[j] + " " + bodies[i], loading());
				if (j != 1 || i != 0) { // the search says nothing of an empty reply
					assertEquals(said[i], dismissDialog());
				}
			}
		}
	}

	// ----- helpers -----

	/** The views of the screen, or of the page the menu put in the start screen. */
	private static View root(Activity a) {
		// MainActivity shows each menu entry as a page inside itself, so its lists are looked up
		// in that page rather than in the window.
		return a instanceof MainActivity ? page((MainActivity) a) : a.getWindow().getDecorView();
	}

	@SuppressWarnings("unchecked")
	private static ListView list(Activity a, int id) {
		// The id names the pull-to-refresh wrapper, and its refreshable ListView holds the adapter
		// and the row views.
		return ((PullToRefreshBase<ListView>) root(a).findViewById(id)).getRefreshableView();
	}

	/** The rows the list shows, each one's texts on one line, "|" between rows. */
	private static String rows(ListView list) {
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < count(list); i++) {
			// A row's texts come one per line, so trimming and turning newlines into spaces gives
			// a team row as name followed by its fan count.
			sb.append(sb.length() > 0 ? "|" : "").append(texts(row(list, i)).trim().replace('\n', ' '));
		}
		return sb.toString();
	}

	private static View row(ListView list, int i) {
		// Measuring 480 by 8000 and laying out creates the row views. The tall height lets every
		// row of a page, such as 21, exist at once.
		list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
				View.MeasureSpec.makeMeasureSpec(8000, View.MeasureSpec.EXACTLY));
		list.layout(0, 0, 480, 8000);
		// The child index is the adapter position plus the header count minus the first visible
		// position. For example, position 0 with one header and first visible 0 is child 1.
		return list.getChildAt(i + list.getHeaderViewsCount() - list.getFirstVisiblePosition());
	}

	private static void search(Activity a, String keyword) {
		TextView box = (TextView) root(a).findViewById(R.id.gameteamrank_search);
		box.setText(keyword);
		// The search action on the box starts the query, and settle is called before the caller
		// reads the results.
		box.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
		settle();
	}

	private int team(String name) throws Exception {
		// Inserts a team with empty icon, intro and url and captain_id -1, and returns the id the
		// backend assigns so follows can refer to it.
		return backend.insert("gameteams", new JSONObject().put("teamName", name).put("icon", "").put("intro", "")
				.put("url", "").put("captain_id", -1)).getInt("id");
	}

	private void like(int team, int user) throws Exception {
		// One follow row. The ranking counts these rows as the team's fans.
		backend.insert("gameteamlikes", new JSONObject().put("team_id", team).put("user_id", user));
	}
}
