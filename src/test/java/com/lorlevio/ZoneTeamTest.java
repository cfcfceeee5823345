/*
 * Robolectric tests for a zone's team screens, run against the in-memory backend that AppRun
 * provides. Each test edits or seeds backend rows, logs in a fixture user, and reaches a screen
 * through MainActivity or through an intent built like the zone page's. It then acts on views and
 * dialogs and checks both the shown texts and the backend rows. Before an action that makes a
 * screen reload a list, the test points layoutBetween at that list. The helpers at the end build
 * those intents and walk the main menu to the zone and team screens.
 */
package com.lorlevio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;

import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.lorlevio.activity.LOL3rdMatchLotteryActivity;
import com.lorlevio.activity.LOLHandleApplyActivity;
import com.lorlevio.activity.LOLMatchCheckinActivity;
import com.lorlevio.activity.LOLMatchLotteryActivity;
import com.lorlevio.activity.LOLMatchProTeamActivity;
import com.lorlevio.activity.LOLMyTeamActivity;
import com.lorlevio.activity.MainActivity;
import com.lorlevio.activity.SetRealNameActivity;
import com.lorlevio.activity.VerifyPhoneActivity;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

/** A zone's team sign-up, my zone team and its applications, the pro-team vote, the bets. */
public class ZoneTeamTest extends AppRun {

	// ----- the jobs -----

	@Test
	public void signUpAppliesToATeamAndCreatesOne() throws Exception {
		// The stored zone row is changed before logging in, so the zone page read afterwards
		// already sees sign-up open.
		backend.find("zones", "id", 1).put("status", 3); // signing up
		logIn("player1", "pass123");
		LOLMatchCheckinActivity checkin = fromZonePage(R.id.lolmatch_checkin_btn);
		ListView list = ((PullToRefreshListView) checkin.findViewById(R.id.lolmatchcheckin_listview)).getRefreshableView();
		String shown = texts(checkin);
		// The team row shows the zone, the team, its member count out of nine, and the creator
		// with the school in brackets.
		assertTrue(shown, shown.contains("东方大学赛区") && shown.contains("东大雷霆") && shown.contains("2/9") && shown.contains("李队(东方大学)"));

		list.performItemClick(null, 1, 1); // the first team, under the list's header
		// Applying goes through a confirm dialog; afterwards exactly one application row belongs
		// to user 1.
		confirm();
		assertEquals(1, backend.where("zoneteamapplies", "user_id", 1).size());

		layoutBetween = list; // the new team reloads the shown list
		// The name is typed with spaces around it, but the shown and stored name has none, so the
		// input is trimmed before it is checked and saved.
		create(checkin, " 星光 ");
		shown = texts(checkin);
		assertTrue(shown, shown.contains("星光") && shown.contains("1/9") && shown.contains("张星(东方大学)"));
		JSONObject team = backend.find("zoneteams", "teamName", "星光");
		// The creator becomes the team's only member, which the 1/9 count above also shows.
		assertEquals(1, team.getInt("creator_id"));
		assertEquals(1, backend.where("zoneteammembers", "team_id", team.getInt("id")).size());
	}

	@Test
	public void myTeamFromTheMePageAcceptsRemovesQuitsAndDismisses() throws Exception {
		backend.find("zones", "id", 1).put("status", 3);
		// A pending application from user 1 to team 1 gives the application screen a row to
		// accept.
		backend.insert("zoneteamapplies", new JSONObject().put("team_id", 1).put("user_id", 1));
		logIn("captain", "pass123");
		LOLMyTeamActivity team = myTeam();
		String shown = texts(team);
		// The creator sees the team, its zone with the season, the creator and the contact phone,
		// but not the quit label.
		assertTrue(shown, shown.contains("东大雷霆") && shown.contains("东方大学赛区(第1届联赛)") && shown.contains("创建人:李队")
				&& shown.contains("13800000003") && !shown.contains("退出战队"));

		team.findViewById(R.id.lolmyteam_handle_apply_btn).performClick();
		// The application screen is started for a result; the intent is kept so its result can be
		// handed back to the team screen below.
		Intent it = shadowOf(team).getNextStartedActivityForResult().intent;
		LOLHandleApplyActivity apply = open(LOLHandleApplyActivity.class, it);
		assertTrue(texts(apply), texts(apply).contains("张星") && texts(apply).contains("东方大学"));
		layoutBetween = ((PullToRefreshListView) apply.findViewById(R.id.lolhandleapply_listview)).getRefreshableView();
		click(row(((PullToRefreshListView) apply.findViewById(R.id.lolhandleapply_listview)).getRefreshableView(), "张星"),
				R.id.lolhandleapply_holder_accept_btn);
		// Accepting removes the applicant's row from the screen and the application from the
		// backend.
		assertFalse(texts(apply).contains("张星"));
		assertTrue(backend.rows("zoneteamapplies").isEmpty());
		apply.findViewById(R.id.btn_left).performClick();
		// Leaving through the back button reports RESULT_OK, and that result is what makes the
		// team screen reload its members.
		assertEquals(Activity.RESULT_OK, shadowOf(apply).getResultCode());
		layoutBetween = (ListView) team.findViewById(R.id.lolmyteam_member_listview); // reloads of the shown members
		shadowOf(team).receiveResult(it, Activity.RESULT_OK, null);
		settle();
		// The two members from before plus the accepted applicant give three member rows for team
		// 1.
		assertEquals(3, backend.where("zoneteammembers", "team_id", 1).size());

		row((ListView) team.findViewById(R.id.lolmyteam_member_listview), "张星").findViewById(R.id.lolmyteam_holder_del_btn).performClick();
		// Removing a member also goes through a confirm dialog before user 1's member row is gone.
		confirm();
		assertNull(backend.find("zoneteammembers", "user_id", 1));
		assertFalse(texts(team).contains("张星"));

		logIn("player2", "pass123"); // a member quits
		team = open(LOLMyTeamActivity.class);
		team.findViewById(R.id.lolmyteam_quit_btn).performClick();
		confirm();
		// Quitting, once confirmed, closes the team screen.
		assertTrue(team.isFinishing());
		assertNull(backend.find("zoneteammembers", "user_id", 2));

		logIn("captain", "pass123"); // the creator dismisses the team
		team = open(LOLMyTeamActivity.class);
		team.findViewById(R.id.lolmyteam_dismiss_btn).performClick();
		confirm();
		// Dismissing, once confirmed, closes the screen and deletes the team together with all its
		// members.
		assertTrue(team.isFinishing());
		assertTrue(backend.rows("zoneteams").isEmpty() && backend.rows("zoneteammembers").isEmpty());
	}

	@Test
	public void aVoteRaisesTheProTeamsCount() throws Exception {
		logIn("player1", "pass123");
		LOLMatchProTeamActivity pro = fromZonePage(R.id.lol_zone_btn3); // the zone's matches are on (status 7)
		ListView list = (ListView) pro.findViewById(R.id.lolproteam_listview);
		assertTrue(texts(pro), texts(row(list, "东大疾风")).contains("人气:20"));
		layoutBetween = list; // the vote reloads the shown list, here with one more team
		// The extra team is inserted before the vote, so four rows after it prove that the vote
		// refetches the list rather than bumping one row.
		backend.insert("proteams", new JSONObject().put("lolzone_id", 1).put("number", 1).put("team_id", 0).put("teamName", "东大先锋"));
		click(row(list, "东大疾风"), R.id.lol_proteam_tp);
		assertTrue(texts(pro), texts(row(list, "东大疾风")).contains("人气:21"));
		assertEquals(4, count(list));
		// Team 2 starts at a count of 20, and one vote makes it 21.
		assertEquals(21, backend.find("proteams", "id", 2).getInt("count"));
	}

	@Test
	public void betsOnAZoneMatchAndAThirdPartyMatchTakeTheStakeFromTheScore() throws Exception {
		logIn("player1", "pass123");
		JSONObject m = backend.find("zonematches", "id", 1);
		// The pool for team A is read before the bet. m is read again at the end, so the object
		// find returns is the stored row and sees the change.
		int poolA = m.getInt("score_a");
		LOLMatchLotteryActivity bet = open(LOLMatchLotteryActivity.class, match(LOLMatchLotteryActivity.class, 1));
		String shown = texts(bet);
		assertTrue(shown, shown.contains("5000 B") && shown.contains(m.getJSONObject("team_a").getString("teamName"))
				&& shown.contains("2031年6月10日") && shown.contains(m.getString("room")) && shown.contains("东方大学赛区"));
		assertEquals(View.GONE, bet.findViewById(R.id.lol_match_lottery_btn2).getVisibility()); // no draw
		// The last argument picks the stake: 1 is 500 here and 0 is 100 below. 5000 less 500
		// leaves the 4500 shown.
		stake(bet, R.id.lol_match_lottery_btn1, 1); // 500 on team A
		shown = texts(bet);
		assertTrue(shown, shown.contains("4500 B") && shown.contains("" + (poolA + 500)));
		assertEquals(4500, backend.find("users", "id", 1).getInt("score"));
		assertEquals(poolA + 500, m.getInt("score_a"));

		m = backend.find("thirdmatches", "id", 2);
		LOL3rdMatchLotteryActivity third = open(LOL3rdMatchLotteryActivity.class, match(LOL3rdMatchLotteryActivity.class, 2));
		assertTrue(texts(third), texts(third).contains("4500 B") && texts(third).contains(m.getString("intro")));
		// A draw on the third-party match takes 100 more, so 4500 - 100 = 4400, and the draw pool
		// then holds exactly those 100.
		stake(third, R.id.lol_match_lottery_btn2, 0); // 100 on a draw
		assertTrue(texts(third), texts(third).contains("4400 B"));
		assertEquals(4400, backend.find("users", "id", 1).getInt("score"));
		assertEquals(100, m.getInt("score_draw"));
		// Both bets land in the same zonebets table.
		assertEquals(2, backend.rows("zonebets").size());
	}

	// ----- rules and error paths -----

	@Test
	public void signUpChecksTheNameAndSendsToTheRealNameAndPhoneScreens() throws Exception {
		backend.find("zones", "id", 1).put("status", 3);
		// User 2 is placed in zone 1 so that this sign-up is for their own zone.
		backend.find("users", "id", 2).put("lolzone_id", 1);
		logIn("player2", "pass123");
		// The screen reads the status extra: with 4 the create button is hidden, and with 3 below
		// it is offered.
		assertEquals(View.GONE, open(LOLMatchCheckinActivity.class, zone(LOLMatchCheckinActivity.class, 4))
				.findViewById(R.id.lolmatchcheckin_createteam_btn).getVisibility()); // sign-up closed
		LOLMatchCheckinActivity checkin = open(LOLMatchCheckinActivity.class, zone(LOLMatchCheckinActivity.class, 3));
		create(checkin, "星");
		// A one-character name is refused.
		assertEquals("战队名要求2-6个字符", dialog());
		create(checkin, "星光!");
		// A three-character name gets the same refusal, so the check covers which characters are
		// allowed, not only the length.
		assertEquals("战队名要求2-6个字符", dialog());

		((PullToRefreshListView) checkin.findViewById(R.id.lolmatchcheckin_listview)).getRefreshableView().performItemClick(null, 1, 1);
		confirm();
		// Applying is stopped after its confirm because user 2 has no real name; confirming that
		// message opens the real-name screen.
		assertEquals("报名必须设置姓名，方便我们联系你", dialog());
		confirm();
		assertEquals(SetRealNameActivity.class.getName(), shadowOf(checkin).getNextStartedActivity().getComponent().getClassName());

		backend.find("users", "id", 2).put("realName", "王小新");
		create(checkin, "星光");
		// With a real name set, creating stops at the phone check instead, and its confirm opens
		// the phone screen.
		assertEquals("报名必须绑定手机号，方便我们联系你", dialog());
		confirm();
		assertEquals(VerifyPhoneActivity.class.getName(), shadowOf(checkin).getNextStartedActivity().getComponent().getClassName());
		// Neither attempt reached the backend: the one existing team remains and no application
		// was made.
		assertEquals(1, backend.rows("zoneteams").size());
		assertTrue(backend.rows("zoneteamapplies").isEmpty());

		PullToRefreshListView teams = (PullToRefreshListView) checkin.findViewById(R.id.lolmatchcheckin_listview);
		for (String body : new String[] { "", "{oops}", "{\"resCode\":\"10001\",\"resDesp\":\"服务器忙\",\"res\":\"\"}" }) { // a failed pull ends
			// The bodies are an empty one, text that is not JSON, and an error code; after each
			// pull the list must stop refreshing.
			backend.answer("getteamsbyzoneid", body);
			pull(teams, true);
			assertFalse(body, teams.isRefreshing());
		}
	}

	@Test
	public void aShortScoreABegunMatchAndAMissingMatchAreRefused() throws Exception {
		logIn("player2", "pass123");
		// The pool for team B is read first, so the end can show that the refused bets left it
		// unchanged.
		int poolB = backend.find("zonematches", "id", 1).getInt("score_b");
		LOLMatchLotteryActivity bet = open(LOLMatchLotteryActivity.class, match(LOLMatchLotteryActivity.class, 1));
		stake(bet, R.id.lol_match_lottery_btn3, 1); // 500 of 300
		assertEquals("BB豆不足", dialog());
		// The refused stake leaves the shown balance at 300.
		assertTrue(texts(bet), texts(bet).contains("300 B"));

		LOL3rdMatchLotteryActivity third = open(LOL3rdMatchLotteryActivity.class, match(LOL3rdMatchLotteryActivity.class, 3));
		stake(third, R.id.lol_match_lottery_btn1, 0); // played in 2015
		assertEquals("比赛已过期", dialog());
		assertEquals(300, backend.find("users", "id", 2).getInt("score"));
		assertEquals(poolB, backend.find("zonematches", "id", 1).getInt("score_b"));
		// Neither refused bet wrote a bet row or touched the score or the pool.
		assertTrue(backend.rows("zonebets").isEmpty());

		bet = open(LOLMatchLotteryActivity.class, match(LOLMatchLotteryActivity.class, 99));
		// Match 99 is not in the backend, so the not-found view replaces the lottery layout.
		assertEquals(View.VISIBLE, bet.findViewById(R.id.lol_match_lottery_notexist).getVisibility());
		assertEquals(View.GONE, bet.findViewById(R.id.lol_match_lottery_ll).getVisibility());
	}

	// ----- helpers -----

	/** The intent that the zone page (LOLMatchFragment) builds for its sign-up and team screens. */
	private static Intent zone(Class<?> screen, int status) {
		// Only the status extra differs between calls, and the screens decide what they offer from
		// it, as the closed sign-up check shows.
		return new Intent(RuntimeEnvironment.getApplication(), screen).putExtra("lolzone_id", 1).putExtra("number", 1)
				.putExtra("lolzone_name", "东方大学赛区").putExtra("status", status);
	}

	private static Intent match(Class<?> screen, int id) {
		// Both lottery screens take just the match id; a test passes 99 for a match the backend
		// lacks.
		return new Intent(RuntimeEnvironment.getApplication(), screen).putExtra("match_id", id);
	}

	/** The user's zone page, on menu entry 2 as MainActivity.showLOLMatch() picks it, and the screen its button opens. */
	private static <T extends Activity> T fromZonePage(int button) {
		// Menu entry 2 is selected before showLOLMatch is called, and settle lets the zone page's
		// loads finish before its button is clicked; next then opens the screen that the click
		// started.
		MainActivity main = open(MainActivity.class);
		menu(main, R.id.menu_list2);
		main.showLOLMatch();
		settle();
		page(main).findViewById(button).performClick();
		return next(main);
	}

	/** "我的赛区战队" on the "我" page, reached through the menu's entry 6. */
	private static LOLMyTeamActivity myTeam() {
		// The menu call returns the me page, whose setting_rl5 row starts the team screen.
		MainActivity main = open(MainActivity.class);
		menu(main, R.id.menu_list6).findViewById(R.id.setting_rl5).performClick();
		return next(main);
	}

	private static void create(Activity checkin, String name) {
		// The create dialog's own view is taken to be the EditText itself. The name is typed there
		// and the dialog confirmed, so a validation message shows up as the next dialog.
		checkin.findViewById(R.id.lolmatchcheckin_createteam_btn).performClick();
		AlertDialog ask = latestAlert();
		((EditText) shadowOf(ask).getView()).setText(name);
		confirm();
	}
}
