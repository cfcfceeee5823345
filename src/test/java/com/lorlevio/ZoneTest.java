/*
 * Robolectric tests for the school-zone parts of the app: which zone page MainActivity shows, the
 * zone side menu, a zone's schedule, results and tables, and the comment feeds. Tests reach
 * screens through MainActivity's menu entries and show methods, drive the fetched lists and
 * pagers, and compare the rows the adapters build with the in-memory backend's rows. Failure paths
 * make the backend answer a call with an empty body, text that is not JSON, or an error code, then
 * check that the progress ends and the right message shows. MyApplication's static token, user and
 * fromSelectSchool fields are set directly to steer the app.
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
import android.os.SystemClock;
import android.support.v4.view.ViewPager;
import android.view.MotionEvent;
import android.view.View;
import android.widget.HeaderViewListAdapter;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.lorlevio.activity.BiBiWebActivity;
import com.lorlevio.activity.BiBiZoneActivity;
import com.lorlevio.activity.LOL3rdMatchLotteryActivity;
import com.lorlevio.activity.LOLGradeActivity;
import com.lorlevio.activity.LOLMatchLotteryActivity;
import com.lorlevio.activity.LoginActivity;
import com.lorlevio.activity.MainActivity;
import com.lorlevio.activity.SelectProvinceActivity;
import com.lorlevio.activity.SelectSchoolActivity;
import com.lorlevio.activity.ZoneInteractActivity;
import com.lorlevio.fragment.LOLMatchFragment;
import com.lorlevio.fragment.LOLMatchLockFragment;
import com.lorlevio.fragment.LOLMatchNoneSchoolFragment;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

/** School zones: the zone pages, the zone menu, a zone's tables, the feeds. */
public class ZoneTest extends AppRun {

	// ----- the jobs -----

	/** After the school choice, menu entry 2's showLOLMatch picks the no-school, locked or zone page. */
	@Test
	public void zonePagesAsShowLOLMatchPicksThem() throws Exception {
		// The activity is built through a controller so it can be paused and resumed; the resume
		// is what makes the main shell pick the zone page again.
		ActivityController<MainActivity> c = Robolectric.buildActivity(MainActivity.class).setup();
		MainActivity main = c.get();
		settle();
		menu(main, R.id.menu_list2);
		MyApplication.fromSelectSchool = true; // as the school choice leaves it right after registering (no user yet)
		c.pause().resume();
		settle();
		// With no user and fromSelectSchool set, the no-school page is shown, filled with the
		// intro, the hot zones and the team cards.
		assertTrue(content(main) instanceof LOLMatchNoneSchoolFragment);
		String shown = texts(page(main));
		assertTrue(shown, shown.contains(backend.find("lolintro", "id", 1).getString("intro")));
		assertTrue(shown, shown.contains("东方大学赛区\n海滨赛区\n")); // the hot zones
		assertTrue(shown, shown.contains("东大雷霆\n1500\n") && shown.contains("苍穹战队\n2600\n")); // the cards
		// Zone 2 is left out; the log-in test below adds it to the menu only after its lock field
		// is set to 1.
		assertFalse(shown, shown.contains("北辰赛区"));

		logIn("player2", "pass123");
		// Picking a school walks the province screen and then the school screen, and the resume
		// after it shows the result.
		page(main).findViewById(R.id.lol_select_school_btn).performClick();
		SelectProvinceActivity province = next(main);
		tapRow(province, R.id.reg_province_listview, "北京");
		SelectSchoolActivity school = next(province);
		tapRow(school, R.id.reg_school_listview, "北辰理工学院");
		c.pause().resume();
		settle();
		assertTrue(content(main) instanceof LOLMatchLockFragment);
		// The chosen school belongs to zone 2, so the user's lolzone_id is now 2 and the locked
		// page shows that zone's members out of five and the school's own count.
		assertEquals(2, backend.find("users", "id", 2).getInt("lolzone_id"));
		shown = texts(page(main));
		assertTrue(shown, shown.contains("北辰赛区\n1/5人\n北辰理工学院\n1人\n"));

		logIn("player1", "pass123");
		// player1 already has a zone, so the same call now picks the full zone page.
		main.showLOLMatch();
		settle();
		assertTrue(content(main) instanceof LOLMatchFragment);
		View zone = page(main);
		assertEquals("东方大学赛区", text(zone, R.id.lol_zone_name_title));
		// The pager holds the three ads whose taps are checked in
		// zonePageButtonsFollowTheStatusAndAdsTheirAction.
		assertEquals(3, ((ViewPager) zone.findViewById(R.id.lol_match_view_pager)).getAdapter().getCount());
		ListView comments = (ListView) zone.findViewById(R.id.lolmatch_comment_listview);
		// Zone 1 has four comments, as its feed shows below, but the page lists only three, newest
		// first, with the more button visible.
		assertEquals("阿星 2015-05-18 下周先锋对雷霆，押先锋|队长 2015-05-11 之光这把打得好|阿星 2015-05-10 先锋稳了", rows(comments, false));
		assertEquals(View.VISIBLE, zone.findViewById(R.id.lol_zone_more_comment).getVisibility());
		type(zone, R.id.lolmatch_comment_et, "雷霆加油");
		click(zone, R.id.lolmatch_comment_btn);
		// The post adds a row with the text, zone 1 and user 1. The page puts it first, with a
		// relative time in place of the date, and empties the input.
		JSONObject last = last("zonecomments");
		assertEquals("雷霆加油|1|1", last.getString("comment") + "|" + last.getInt("lolzone_id") + "|" + last.getInt("user_id"));
		assertTrue(rows(comments, false).startsWith("阿星 刚刚 雷霆加油|阿星 2015-05-18 下周先锋"));
		assertEquals("", text(zone, R.id.lolmatch_comment_et));

		// Changing the profile's school to one in the other zone moves the zone menu's own zone
		// after the next resume.
		click(menu(main, R.id.menu_list6), R.id.setting_rl1); // the profile's school: the zone menu's own zone follows
		Activity info = click(next(main), R.id.userinfo_school_btn);
		province = next(info);
		tapRow(province, R.id.reg_province_listview, "上海");
		tapRow(next(province), R.id.reg_school_listview, "海滨大学");
		c.pause().resume();
		settle();
		assertEquals(View.VISIBLE, main.findViewById(R.id.menu2_my_zone_ll).getVisibility());
		assertEquals("海滨赛区", text(main.findViewById(R.id.menu2), R.id.menu2_myzone_tv));
	}

	/** The no-school page ends its progress when the intro, or the hot zones and the cards, do not come. */
	@Test
	public void noSchoolPageEndsItsProgressWhenItsCallsFail() throws Exception {
		// With no user, the call shows the no-school page; each step breaks another of its loads
		// and checks that the progress still ends.
		MainActivity main = open(MainActivity.class);
		// First the hot zones and the cards fail, then the intro with an empty body, then the
		// intro with an error code.
		backend.answer("gethotatzone", "");
		backend.answer("getrecomandlastMatch", "");
		main.showLOLMatch();
		settle();
		assertFalse(loading());
		backend.answer("getlolintro", "");
		main.showLOLMatch();
		settle();
		assertFalse(loading());
		backend.answer("getlolintro", "{\"resCode\":\"10001\",\"resDesp\":\"暂无介绍\",\"res\":\"\"}");
		main.showLOLMatch();
		settle();
		assertFalse(loading());
	}

	/** The zone menu (my zone, hot zones, all zones) opens from a zone page, or by a drag on entries 3 and 5, and opens the zone picked. */
	@Test
	public void zoneMenuOpensThePickedZone() throws Exception {
		logIn("player1", "pass123");
		MainActivity main = zonePage();
		// The title bar's right button on a zone page opens the secondary menu.
		click(page(main), R.id.btn_right);
		assertTrue(main.getSlidingMenu().isSecondaryMenuShowing());
		assertEquals("东方大学赛区", text(main.findViewById(R.id.menu2), R.id.menu2_myzone_tv));
		assertEquals(View.VISIBLE, main.findViewById(R.id.menu2_my_zone_ll).getVisibility());
		// The hot zones and all zones list the same two open zones here.
		assertEquals("东方大学赛区|海滨赛区", rows((ListView) main.findViewById(R.id.menu2_hotzone_listview), false));
		ListView zones = (ListView) main.findViewById(R.id.menu2_zones_listview);
		assertEquals("东方大学赛区|海滨赛区", rows(zones, false));

		// Picking position 1 closes the menu and loads the second zone into the page, with its
		// single comment.
		zones.performItemClick(null, 1, 1);
		settle();
		assertFalse(main.getSlidingMenu().isSecondaryMenuShowing());
		assertEquals("海滨赛区", text(page(main), R.id.lol_zone_name_title));
		assertEquals("队长 2015-05-11 海滨赛区报名中", rows((ListView) page(main).findViewById(R.id.lolmatch_comment_listview), false));
		layoutBetween = (ListView) page(main).findViewById(R.id.lolmatch_comment_listview); // a post reloads the shown comments
		type(page(main), R.id.lolmatch_comment_et, "海滨见");
		click(page(main), R.id.lolmatch_comment_btn);
		assertEquals("阿星 刚刚 海滨见|队长 2015-05-11 海滨赛区报名中", rows((ListView) page(main).findViewById(R.id.lolmatch_comment_listview), false));
		// Cleared before the menu steps that follow, which reload none of the watched lists.
		layoutBetween = null;
		main.showMenu2();
		click(main, R.id.menu2_myzone_btn);
		// The own-zone button brings the page back to the user's zone.
		assertEquals("东方大学赛区", text(page(main), R.id.lol_zone_name_title));

		menu(main, R.id.menu_list3); // no button opens the zone menu here: a drag across the page does
		ViewPager ads = (ViewPager) main.findViewById(R.id.gamingmatch_view_pager);
		swipe(ads, -100, 0); // the ads keep their own swipe
		// The drag leaves the ad pager on item 1 and the side menus closed.
		assertEquals(1, ads.getCurrentItem());
		assertFalse(main.getSlidingMenu().isSecondaryMenuShowing());
		View leagues = main.findViewById(R.id.gamingmatch_gridview);
		// Dragging the grid right opens the left menu, dragging that menu left closes it, and
		// dragging the grid left opens the zone menu.
		swipe(leagues, 100, 0);
		assertTrue(main.getSlidingMenu().isMenuShowing());
		swipe(menu(main), -100, 0);
		assertFalse(main.getSlidingMenu().isMenuShowing());
		swipe(leagues, -100, 0);
		assertTrue(main.getSlidingMenu().isSecondaryMenuShowing());
		// On entry 3 a picked zone opens that zone's feed screen instead of loading a zone page.
		zones.performItemClick(null, 1, 1);
		assertEquals("海滨赛区", text(next(main), R.id.tv_title)); // its feed, BiBiZoneActivity

		menu(main, R.id.menu_list5); // on entry 5 a zone picked opens its matches
		swipe(main.findViewById(R.id.benefit_listview), -100, 0);
		zones.performItemClick(null, 0, 0);
		settle();
		ZoneInteractActivity matches = next(main);
		assertEquals("东方大学赛区", text(matches, R.id.tv_title));
		// All four of zone 1's matches are listed on the matches screen.
		assertEquals(4, ((ListView) matches.findViewById(R.id.zoneinteract_match_listview)).getAdapter().getCount());
		ListView shown = (ListView) matches.findViewById(R.id.zoneinteract_match_listview);
		shown.performItemClick(null, 0, 0); // a bet made reloads the shown matches
		Intent bet = shadowOf(matches).getNextStartedActivity();
		layoutBetween = shown;
		// Match 4 is removed before the result comes back, so the reload shows one match less: 4
		// becomes 3.
		backend.delete("zonematches", backend.find("zonematches", "id", 4));
		shadowOf(matches).receiveResult(bet, Activity.RESULT_OK, null);
		settle();
		assertEquals(3, shown.getAdapter().getCount());
	}

	/** The zone menu's own zone follows a log-in that comes back to the main shell, and a log-out. */
	@Test
	public void zoneMenuFollowsLogInAndLogOut() throws Exception {
		MainActivity main = open(MainActivity.class);
		// Logged out, setting_rl1 on the me page starts the log-in screen; the intent is kept so
		// it can be answered below.
		View me = menu(main, R.id.menu_list6);
		click(me, R.id.setting_rl1);
		Intent login = shadowOf(main).getNextStartedActivity();
		// The log-in happens behind the shell, and only the RESULT_OK handed back later lets the
		// shell see it.
		logIn("player1", "pass123");
		backend.find("zones", "id", 2).put("lock", 1); // a zone opened meanwhile: the menu's reload grows its list
		ListView zones = (ListView) main.findViewById(R.id.menu2_zones_listview);
		main.showMenu2(); // the zone menu shows its lists
		settle();
		layoutBetween = zones;
		shadowOf(main).receiveResult(login, Activity.RESULT_OK, null);
		settle();
		// The reload after the log-in result shows three zones, one more than the two listed
		// before zone 2's lock was set.
		assertEquals(3, zones.getAdapter().getCount());
		assertEquals(View.VISIBLE, main.findViewById(R.id.menu2_my_zone_ll).getVisibility());
		assertEquals("东方大学赛区", text(main.findViewById(R.id.menu2), R.id.menu2_myzone_tv));

		click(page(main), R.id.setting_rl11);
		// setting_rl11 on the same page logs out, and the zone menu's own-zone block hides again.
		assertEquals(View.GONE, main.findViewById(R.id.menu2_my_zone_ll).getVisibility());
	}

	/** A zone's schedule, results, score table and popularity, from the zone page's buttons. */
	@Test
	public void scheduleResultsGradeAndPopOfTheZone() throws Exception {
		logIn("player1", "pass123");
		MainActivity main = zonePage();
		// button clicks one of the zone page's buttons and opens what it starts; btn2 gives the
		// schedule, titled with the zone.
		Activity schedule = button(main, R.id.lol_zone_btn2);
		assertEquals("东方大学赛区", text(schedule, R.id.tv_title));
		ListView matches = (ListView) schedule.findViewById(R.id.lolzonematch_listview);
		// All four of zone 1's matches are listed in time order, each with both teams' pools.
		assertEquals("2015年5月10日 19:00 2001 东大雷霆 3000 VS 东大星火 1000 竞猜|2015年5月17日 19:00 2002 东大星火 800 VS 东大疾风 1200 竞猜|"
				+ "2031年6月10日 19:00 2001 东大雷霆 1500 VS 东大疾风 900 竞猜|2031年6月11日 19:00 2002 东大疾风 0 VS 东大星火 0 竞猜",
				rows(matches, false));
		// The third row is match 1, so the list is not in id order and the started bet must carry
		// the row's own match_id.
		matches.performItemClick(null, 2, 2);
		Intent bet = shadowOf(schedule).getNextStartedActivity();
		assertEquals(LOLMatchLotteryActivity.class.getName(), bet.getComponent().getClassName());
		assertEquals(1, bet.getIntExtra("match_id", -1));
		layoutBetween = matches; // a bet made reloads the shown schedule
		// The copy is made from the row's text so the stored match 2 stays unchanged; with a new
		// match_id the reload shows five rows.
		backend.insert("zonematches", new JSONObject(backend.find("zonematches", "id", 2).toString()).put("match_id", 5));
		shadowOf(schedule).receiveResult(bet, Activity.RESULT_OK, null);
		settle();
		assertEquals(5, matches.getAdapter().getCount());

		Activity results = button(main, R.id.lol_zone_btn7);
		ListView res = (ListView) results.findViewById(R.id.lolzonematch_listview);
		// The results list only the two matches already played, the latest first and without
		// pools.
		assertEquals("2015年5月17日 19:00 东大星火 VS 东大疾风|2015年5月10日 19:00 东大雷霆 VS 东大星火", rows(res, false));
		View row = res.getAdapter().getView(0, null, res); // the winner carries the mark
		// In the latest result team B won, so only B's mark is visible.
		assertEquals(View.GONE, row.findViewById(R.id.lol_match_winimg_a).getVisibility());
		assertEquals(View.VISIBLE, row.findViewById(R.id.lol_match_winimg_b).getVisibility());

		// Raising team 3's grade to 12 moves it to the top, because the table is sorted by grade,
		// highest first.
		backend.find("proteams", "id", 3).put("grade", 12);
		Activity grade = button(main, R.id.lol_zone_btn4);
		assertEquals("积分榜", text(grade, R.id.tv_title));
		assertEquals("东大星火 12|东大雷霆 9|东大疾风 6", rows((ListView) grade.findViewById(R.id.lolgrade_listview), false));

		// The popularity list is sorted by count the same way, so 99 puts team 3 first.
		backend.find("proteams", "id", 3).put("count", 99);
		Activity pop = button(main, R.id.lol_zone_btn5);
		assertEquals("东大星火 99|东大疾风 20|东大雷霆 12", rows((ListView) pop.findViewById(R.id.lolpop_listview), false));

		// A fourth team gives both tables a fourth place, which has no medal.
		backend.insert("proteams", new JSONObject().put("lolzone_id", 1).put("number", 1).put("team_id", 0).put("teamName", "东大先锋")
				.put("count", 1).put("grade", 1));
		for (int id : new int[] { R.id.lol_zone_btn4, R.id.lol_zone_btn5 }) { // a row reused across the medal places
			ListView ranks = (ListView) button(main, id).findViewById(id == R.id.lol_zone_btn4 ? R.id.lolgrade_listview : R.id.lolpop_listview);
			ListAdapter a = ranks.getAdapter();
			// Each view is built over a recycled row from another place: a first-place row reused
			// for fourth place must drop its background and show the number 4.
			TextView fourth = (TextView) a.getView(3, a.getView(0, null, ranks), ranks).findViewById(R.id.lol_rank_place);
			assertEquals("4", fourth.getText().toString());
			assertNull(fourth.getBackground());
			// A fourth-place row reused for first place must clear its number and take a
			// background.
			TextView first = (TextView) a.getView(0, a.getView(3, null, ranks), ranks).findViewById(R.id.lol_rank_place);
			assertEquals("", first.getText().toString());
			assertNotNull(first.getBackground());
		}
	}

	/** A zone's feed, a zone's matches, the global feed and the interaction page, each feed with a new comment. */
	@Test
	public void feedsTakeNewCommentsAndTheInteractionPageOpensTheRightBets() throws Exception {
		logIn("player1", "pass123");
		MainActivity main = zonePage();
		Activity zoneFeed = button(main, R.id.lol_zone_btn8);
		// The feed list has a header, so rows unwraps its adapter to count only the comments.
		ListView feed = ((PullToRefreshListView) zoneFeed.findViewById(R.id.comment_listview)).getRefreshableView();
		// All four of zone 1's comments are shown, newest first.
		assertEquals("阿星 2015-05-18 下周先锋对雷霆，押先锋|队长 2015-05-11 之光这把打得好|阿星 2015-05-10 先锋稳了|队长 2015-05-01 第二届联赛开始啦，东大先锋招人！",
				rows(feed, true));
		type(zoneFeed, R.id.bibiquan_comment_et, "东大必胜");
		click(zoneFeed, R.id.bibiquan_comment_btn);
		// A post from a zone's feed is stored under that zone's id.
		assertEquals(1, last("zonecomments").getInt("lolzone_id"));
		assertTrue(rows(feed, true).startsWith("阿星 刚刚 东大必胜|"));

		main = open(MainActivity.class); // the home page
		click(page(main), R.id.btn_right); // its title bar's BiBi圈
		ListView all = ((PullToRefreshListView) page(main).findViewById(R.id.comment_listview)).getRefreshableView();
		// The global feed shows every comment with a From suffix naming its zone.
		assertTrue(rows(all, true).startsWith("阿星 刚刚 东大必胜 From:东方大学赛区|阿星 2015-05-18 下周先锋对雷霆，押先锋 From:东方大学赛区|"));
		layoutBetween = all; // the post reloads the shown feed
		type(page(main), R.id.bibiquan_comment_et, "全站第一条");
		click(page(main), R.id.bibiquan_comment_btn);
		// A post from the global feed is stored with lolzone_id -1 and labelled with the feed's
		// own name.
		assertEquals(-1, last("zonecomments").getInt("lolzone_id"));
		assertTrue(rows(all, true).startsWith("阿星 刚刚 全站第一条 From:BiBi圈|阿星 刚刚 东大必胜 From:东方大学赛区|"));

		click(page(main), R.id.btn_right); // the BiBi圈 page's title bar: 互动
		View interact = page(main);
		assertEquals("队长", text(interact, R.id.interact_1st_name));
		// The interaction page shows the top winner with the total of points won.
		assertEquals("总计赢取：12800 BB豆", text(interact, R.id.interact_1st_score));
		ListView recom = (ListView) interact.findViewById(R.id.interact_recomm_match_listview);
		assertEquals("2031年6月10日 19:00 循环赛第三轮 2001 东大雷霆 1500 VS 东大疾风 900 竞猜|2031年6月15日 20:00 全球邀请赛 八强 苍穹战队 2600 VS 赤焰战队 1800 竞猜",
				rows(recom, false));
		// The last-matches list includes the zone match with both pools at 0, and the third-party
		// list includes its own match.
		assertTrue(rows((ListView) interact.findViewById(R.id.interact_last_match_listview), false).contains("东大疾风 0 VS 东大星火"));
		assertTrue(rows((ListView) interact.findViewById(R.id.interact_3rd_match_listview), false).contains("星河战队 0 VS 雷鸣战队"));
		recom.performItemClick(null, 0, 0); // a bet made from here shows in the pools on return
		// peek leaves the intent queued so next can still open the lottery; the kept intent is the
		// one the result is handed back with.
		Intent it = shadowOf(main).peekNextStartedActivity();
		Activity lottery = next(main);
		stake(lottery, R.id.lol_match_lottery_btn1, 1); // 500 on team A
		click(lottery, R.id.btn_left);
		// A third-party match is marked as recommended before the result, so the refresh must
		// fetch the list again.
		backend.find("thirdmatches", "id", 2).put("recommend", 1); // the refresh on return brings one row more
		layoutBetween = recom;
		// The lottery's own result code is passed back, as produced by leaving it after the bet.
		shadowOf(main).receiveResult(it, shadowOf(lottery).getResultCode(), null);
		settle();
		// The 500 staked on team A lifts its shown pool from 1500 to 2000.
		assertTrue(rows(recom, false).startsWith("2031年6月10日 19:00 循环赛第三轮 2001 东大雷霆 2000 VS 东大疾风 900"));
		recom.performItemClick(null, 1, 1); // a third-party row opens the third-party bet with its own id
		Intent bet = shadowOf(main).getNextStartedActivity();
		assertEquals(LOL3rdMatchLotteryActivity.class.getName(), bet.getComponent().getClassName());
		assertEquals(1, bet.getIntExtra("match_id", -1));
	}

	/** A zone's feed reloads while it is shown; a failed pull or comment ends its progress. */
	@Test
	public void zoneFeedReloadsWhileShownAndEndsFailedCalls() throws Exception {
		logIn("player1", "pass123");
		// The feed is opened with the zone's id and name extras.
		Activity zoneFeed = open(BiBiZoneActivity.class, new Intent(RuntimeEnvironment.getApplication(), BiBiZoneActivity.class)
				.putExtra("lolzone_id", 1).putExtra("lolzone_name", "东方大学赛区"));
		PullToRefreshListView list = (PullToRefreshListView) zoneFeed.findViewById(R.id.comment_listview);
		layoutBetween = list.getRefreshableView();
		// A fifth comment for zone 1 is inserted, so the pull that reloads the list shows 5 rows.
		backend.insert("zonecomments", new JSONObject().put("lolzone_id", 1).put("user_id", 3).put("comment", "新的一条").put("time", "2015-05-20 10:00:00"));
		pull(list, true);
		assertEquals(5, count(list));

		// The next pulls fail with an empty body, an error code, and then text that is not JSON;
		// each must end the pull and the progress.
		backend.answer("getcommentbyzoneid", "");
		pull(list, true);
		assertFalse(list.isRefreshing() || loading());
		backend.answer("getcommentbyzoneid", "{\"resCode\":\"10001\",\"resDesp\":\"服务器忙\",\"res\":\"\"}");
		pull(list, true);
		assertFalse(list.isRefreshing() || loading());
		backend.answer("getcommentbyzoneid", "{oops}");
		pull(list, true);
		assertFalse(list.isRefreshing() || loading());
		// The list keeps its five rows after all three failures.
		assertEquals("网络连接失败，请稍后再试", dismissDialog());
		assertEquals(5, count(list));

		// The post then fails with an empty body and with an error code, and both must end the
		// progress.
		backend.answer("comment", "");
		type(zoneFeed, R.id.bibiquan_comment_et, "东大必胜");
		click(zoneFeed, R.id.bibiquan_comment_btn);
		assertFalse(loading());
		backend.answer("comment", "{\"resCode\":\"10001\",\"resDesp\":\"服务器忙\",\"res\":\"\"}");
		click(zoneFeed, R.id.bibiquan_comment_btn);
		assertFalse(loading());
	}

	/** A feed load that fails or is refused ends the pull and the progress; so does a match list reply without its lists. */
	@Test
	public void failedLoadsEndThePullAndTheProgress() throws Exception {
		MainActivity main = open(MainActivity.class);
		// showBiBiQuan puts the global feed into the content area.
		main.showBiBiQuan();
		settle();
		PullToRefreshListView feed = (PullToRefreshListView) page(main).findViewById(R.id.comment_listview);
		backend.answer("getcomment", "{\"resCode\":\"10001\",\"resDesp\":\"服务器忙\",\"res\":\"\"}");
		pull(feed, true);
		// An error code shows the reply's own resDesp text.
		assertEquals("服务器忙", dismissDialog());
		assertFalse(feed.isRefreshing() || loading());
		backend.answer("getcomment", "");
		pull(feed, true);
		assertFalse(feed.isRefreshing() || loading());

		// A success code with no match lists must still end the interaction page's progress.
		backend.answer("getmatchlist", "{\"resCode\":\"10000\",\"resDesp\":\"成功\",\"res\":\"\"}");
		main.showBiBiInteract();
		settle();
		assertFalse(loading());
		// With the top-winner call failing, the page is left and reopened so its loads run again.
		backend.answer("getbbrankfirst", "");
		main.showBiBiQuan();
		settle();
		main.showBiBiInteract();
		settle();
		assertFalse(loading());
	}

	// ----- rules and error paths -----

	/** A comment needs a user, some text and a live session; the feeds say so with the code's own messages. */
	@Test
	public void commentsNeedALoginTextAndALiveSession() throws Exception {
		MainActivity main = open(MainActivity.class);
		// The zone page is placed directly with zone 1, so it shows without a logged-in user.
		main.getSupportFragmentManager().beginTransaction().replace(R.id.content, zoneFragment(1)).commit();
		settle();
		int before = backend.rows("zonecomments").size();
		page(main).findViewById(R.id.lolmatch_comment_btn).performClick(); // logged out
		assertEquals(LoginActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());

		logIn("player1", "pass123");
		// A comment of only spaces counts as no text and brings up the prompt for content.
		type(page(main), R.id.lolmatch_comment_et, "   ");
		page(main).findViewById(R.id.lolmatch_comment_btn).performClick();
		assertEquals("请输入BB内容！", dismissDialog());

		// A token the backend does not know gets the post refused for the session.
		MyApplication.token = "stale";
		type(page(main), R.id.lolmatch_comment_et, "还在吗");
		click(page(main), R.id.lolmatch_comment_btn);
		assertEquals(LoginActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
		// The refusal clears both the token and the user and sends the user to log in.
		assertNull(MyApplication.token);
		assertNull(MyApplication.mUserInfo);
		assertFalse(ShadowDialog.getLatestDialog().isShowing()); // no progress left over the page
		assertEquals(before, backend.rows("zonecomments").size());
	}

	/** A post that fails, is refused or outlives its page ends its progress, and the feeds say what went wrong. */
	@Test
	public void failedPostsEndTheirProgressAndSaySo() throws Exception {
		logIn("player1", "pass123");
		MainActivity main = zonePage();
		MyApplication.token = "stale"; // the page is left before the post answers
		type(page(main), R.id.lolmatch_comment_et, "走了");
		// The post is sent and the page replaced at once, so the answer reaches a fragment that is
		// gone; noCallDies fails if handling that answer throws.
		page(main).findViewById(R.id.lolmatch_comment_btn).performClick();
		main.showBiBiQuan();
		main.getSupportFragmentManager().executePendingTransactions();
		noCallDies();
		// Even so, the stale session is cleared.
		assertNull(MyApplication.token);
		logIn("player1", "pass123");
		MyApplication.token = "stale";
		// The same is done from the global feed, which is then left for the interaction page.
		type(page(main), R.id.bibiquan_comment_et, "走了");
		page(main).findViewById(R.id.bibiquan_comment_btn).performClick();
		main.showBiBiInteract();
		main.getSupportFragmentManager().executePendingTransactions();
		noCallDies();
		assertNull(MyApplication.token);
		assertFalse(loading());

		logIn("player1", "pass123");
		main.showLOLMatch();
		settle();
		// The three failure bodies, each paired with the message it must show.
		String[] bodies = { "{\"resCode\":\"10001\",\"resDesp\":\"服务器忙\",\"res\":\"\"}", "", "{oops}" };
		String[] says = { "服务器忙", "网络连接失败，请稍后再试", "网络连接失败，请稍后再试" };
		for (int i = 0; i < 3; i++) {
			backend.answer("comment", bodies[i]);
			type(page(main), R.id.lolmatch_comment_et, "在吗");
			click(page(main), R.id.lolmatch_comment_btn);
			// Each failure shows its message and ends the progress; the error code shows its
			// resDesp text.
			assertEquals(says[i], dismissDialog());
			assertFalse(loading());
		}
		page(main).findViewById(R.id.lolmatch_comment_btn).performClick(); // left before the failed post answers
		main.showBiBiQuan();
		main.getSupportFragmentManager().executePendingTransactions();
		settle();
		for (int i = 0; i < 3; i++) {
			backend.answer("comment", bodies[i]);
			type(page(main), R.id.bibiquan_comment_et, "在吗");
			click(page(main), R.id.bibiquan_comment_btn);
			assertEquals(says[i], dismissDialog());
			assertFalse(loading());
		}
		// The last answer is still the malformed body, so this post also fails after its feed has
		// been replaced.
		page(main).findViewById(R.id.bibiquan_comment_btn).performClick();
		main.showBiBiInteract();
		main.getSupportFragmentManager().executePendingTransactions();
		settle();
		assertFalse(loading());
	}

	/** The zone page's buttons and ads follow the zone's status and each ad's action. */
	@Test
	public void zonePageButtonsFollowTheStatusAndAdsTheirAction() throws Exception {
		// Zone 1 is set to signing up in its second season.
		backend.find("zones", "id", 1).put("status", 3).put("number", 2);
		logIn("player1", "pass123");
		MainActivity main = zonePage();
		View zone = page(main);
		assertEquals(View.VISIBLE, zone.findViewById(R.id.lolmatch_checkin_btn).getVisibility()); // own zone, signing up
		zone.findViewById(R.id.lol_zone_btn2).performClick();
		// While signing up, the schedule button shows a message instead of opening.
		assertEquals("联赛尚未进入循环赛，暂无赛程安排，敬请期待！", dismissDialog());
		zone.findViewById(R.id.lol_zone_btn6).performClick();
		// btn6 only shows a message.
		assertEquals("暂未开放，敬请期待！", dismissDialog());
		zone.findViewById(R.id.lol_zone_btn4).performClick(); // last season's table instead
		confirm();
		Intent grade = shadowOf(main).getNextStartedActivity();
		assertEquals(LOLGradeActivity.class.getName(), grade.getComponent().getClassName());
		// The season is 2 minus 1, so the table opened is season 1's.
		assertEquals(1, grade.getIntExtra("number", -1));
		zone.findViewById(R.id.lol_zone_btn1).performClick();
		Intent rule = shadowOf(main).getNextStartedActivity();
		assertEquals(BiBiWebActivity.class.getName(), rule.getComponent().getClassName());
		// The rule button opens the web screen with zone 1's rule page and its title.
		assertEquals(backend.pageUrl("zonerule", 1) + " 联赛规则", rule.getStringExtra("url") + " " + rule.getStringExtra("title"));

		ViewPager ads = (ViewPager) zone.findViewById(R.id.lol_match_view_pager);
		String[] opens = { BiBiWebActivity.class.getName(), LOLMatchLotteryActivity.class.getName(),
				LOL3rdMatchLotteryActivity.class.getName() };
		for (int i = 0; i < 3; i++) {
			// Each ad is selected without animation and tapped, and its action picks the screen.
			ads.setCurrentItem(i, false);
			tap(ads);
			Intent it = shadowOf(main).getNextStartedActivity();
			assertEquals(opens[i], it.getComponent().getClassName());
			// Only the first ad, a web ad, carries a url. The two match ads carry match_id 1,
			// while the web ad has none, so the default -1 comes back.
			assertEquals(i == 0 ? backend.pageUrl("zonead", 1) : null, it.getStringExtra("url"));
			assertEquals(i == 0 ? -1 : 1, it.getIntExtra("match_id", -1));
		}
	}

	/** A zone load that fails, or a zone reply without its zone, ends the progress, and the page's buttons then do nothing. */
	@Test
	public void zonePageOutlivesAFailedZoneLoad() throws Exception {
		logIn("player1", "pass123");
		// The comment load fails from the start, yet the zone's name still shows and the progress
		// ends.
		backend.answer("getcommentbyzoneid", "");
		MainActivity main = zonePage();
		assertEquals("东方大学赛区", text(page(main), R.id.lol_zone_name_title));
		assertFalse(loading());
		// A success reply whose res has only rule and reward, an empty body, and malformed text:
		// none of them gives the page a zone.
		String[] bodies = { "{\"resCode\":\"10000\",\"resDesp\":\"成功\",\"res\":{\"rule\":\"规则\",\"reward\":\"奖励\"}}", "", "{oops}" };
		for (String body : bodies) {
			backend.answer("getlolzoneinfo", body);
			main.showLOLMatch();
			// noCallDies fails if handling a reply throws on its thread.
			noCallDies();
			assertFalse(loading());
			page(main).findViewById(R.id.lol_zone_btn1).performClick();
			page(main).findViewById(R.id.lol_zone_btn2).performClick();
			// Without a zone, neither the rule button nor the schedule button starts a screen.
			assertNull(shadowOf(main).getNextStartedActivity());
		}
	}

	/** A school without a zone shows its own count on the locked page, and the invite carries the user's code. */
	@Test
	public void lockedPageForASchoolWithoutAZoneInvitesWithTheRecommendCode() throws Exception {
		// School 5 belongs to no zone, so the locked page shows the school's own count.
		backend.find("users", "id", 2).put("school_id", 5).put("schoolName", "浦江工程学院");
		logIn("player2", "pass123");
		MainActivity main = open(MainActivity.class);
		main.showLOLMatch();
		settle();
		View lock = page(main);
		assertEquals(View.VISIBLE, lock.findViewById(R.id.lollock_data_container1).getVisibility());
		assertEquals(View.GONE, lock.findViewById(R.id.lollock_data_container2).getVisibility());
		// The school's count reads 1/20, in the first of the two data blocks.
		assertEquals("浦江工程学院 1/20人", text(lock, R.id.lollock_data_school1) + " " + text(lock, R.id.lollock_data_count1));
		lock.findViewById(R.id.lollock_invite_btn).performClick();
		Intent chooser = shadowOf(main).getNextStartedActivity();
		// The invite starts a chooser, and the share intent inside it carries text ending with the
		// user's recommend code.
		Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertTrue(share.getStringExtra(Intent.EXTRA_TEXT).endsWith("EF56GH78"));
	}

	// ----- helpers -----

	/** Lets the app go on; fails if one of its calls died on its thread, as that would end the app. */
	private static void noCallDies() {
		// A one-slot array lets the handler lambda store the throwable.
		Throwable[] died = { null };
		Thread.UncaughtExceptionHandler was = Thread.getDefaultUncaughtExceptionHandler();
		// The default handler is swapped only around settle, so an exception thrown on a thread
		// while the app runs is caught here.
		Thread.setDefaultUncaughtExceptionHandler((t, e) -> died[0] = e);
		try {
			settle();
		} finally {
			// The handler is restored in finally so later tests keep the one they had.
			Thread.setDefaultUncaughtExceptionHandler(was);
		}
		// The failure message is the throwable's text, or "null" when nothing died.
		assertNull(String.valueOf(died[0]), died[0]);
	}

	/** The start screen with the user's zone page that showLOLMatch picks. */
	private static MainActivity zonePage() {
		MainActivity main = open(MainActivity.class);
		// showLOLMatch picks the page from the logged-in user's zone, and settle lets its loads
		// answer.
		main.showLOLMatch();
		settle();
		return main;
	}

	private static LOLMatchFragment zoneFragment(int id) {
		LOLMatchFragment f = new LOLMatchFragment();
		// The zone id is set before the fragment is attached, and the page loads that zone.
		f.setLOLZoneId(id);
		return f;
	}

	/** Clicks a zone page's button and opens the screen it starts. */
	private static Activity button(MainActivity main, int id) {
		page(main).findViewById(id).performClick();
		return next(main);
	}

	/** The rows the list's adapter makes, each one's texts on one line, "|" between rows. */
	private static String rows(ListView list, boolean headed) {
		// With headed, a HeaderViewListAdapter is unwrapped so header and footer views are not
		// counted; a null adapter gives an empty string.
		ListAdapter a = list.getAdapter();
		if (headed && a instanceof HeaderViewListAdapter) {
			a = ((HeaderViewListAdapter) a).getWrappedAdapter();
		}
		StringBuilder sb = new StringBuilder();
		for (int i = 0; a != null && i < a.getCount(); i++) {
			// Each row is built fresh with no recycled view, and its texts are trimmed with line
			// breaks turned into spaces, so "A\nB\n" becomes "A B".
			sb.append(sb.length() > 0 ? "|" : "").append(texts(a.getView(i, null, list)).trim().replace('\n', ' '));
		}
		return sb.toString();
	}

	private JSONObject last(String table) throws Exception {
		// The last row in the table's order is the newest insert; an empty table makes get(-1)
		// throw.
		java.util.List<JSONObject> rows = backend.rows(table);
		return rows.get(rows.size() - 1);
	}

	/** A press and a release on the same point, as a tap. */
	private static void tap(View v) {
		// Both events share one down time, and the up comes 50 ms later at the same point (5, 5).
		long t = SystemClock.uptimeMillis();
		v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 5, 5, 0));
		v.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, 5, 5, 0));
	}
}
