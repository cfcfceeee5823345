/*
 * Runs the league, betting, voting, results, bean-pool, info-square and my-bets screens under
 * Robolectric against the in-memory backend inherited from AppRun, and checks both the screen text
 * and the rows the backend holds afterwards. Each test opens its entry screen through the menu or
 * a hand-built intent, acts on views, and then follows started activities with next and returned
 * results with receiveResult. Tests that watch a list reload set layoutBetween to that list first,
 * and some clear it afterwards. Calls that must fail are staged with backend.answer before the
 * pull that triggers them. The second half covers refusals and input checks.
 */
package com.lorlevio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.lorlevio.activity.AddGameInfoActivity;
import com.lorlevio.activity.InfoSquareActivity;
import com.lorlevio.activity.MainActivity;
import com.lorlevio.activity.MatchActivity;
import com.lorlevio.activity.MatchGoldPoolActivity;
import com.lorlevio.activity.MatchGoldPoolRankActivity;
import com.lorlevio.activity.MatchLotteryActivity;
import com.lorlevio.activity.MatchResHistoryActivity;
import com.lorlevio.activity.MatchTeamVoteActivity;
import com.lorlevio.activity.MyInteractActivity;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

/**
 * The tests share the backend, log-in and screen helpers of AppRun. Each test seeds only the rows
 * it needs beyond the data its counts assume, such as league 1 with its teams, matches and ads.
 */
public class LeagueTest extends AppRun {

	// ----- one test per job -----

	@Test
	public void leaguesFromMenuEntry3OpenALeague() throws Exception {
		// The league grid sits behind menu entry 3. The ad pager must hold exactly one page per
		// row in the ads table.
		MainActivity main = open(MainActivity.class);
		menu(main, R.id.menu_list3);
		String page = texts(main);
		assertTrue(page, page.contains("信息广场") && page.contains("东方高校联赛") && page.contains("城市杯"));
		assertEquals(backend.rows("ads").size(), ((ViewPager) main.findViewById(R.id.gamingmatch_view_pager)).getAdapter().getCount());

		// Tapping grid position 0 opens the first league, which the rest of the test expects to be
		// league 1 with its team, date and bean-pool text.
		tapItem((AdapterView<?>) main.findViewById(R.id.gamingmatch_gridview), 0);
		MatchActivity league = next(main);
		String shown = texts(league);
		assertTrue(shown, shown.contains("东方高校联赛") && shown.contains("北极星") && shown.contains("人气:3")
				&& shown.contains("2031年6月1日") && shown.contains("东大先锋冲冲冲！") && shown.contains("豆池已开放"));
	}

	@Test
	public void aLeagueShowsRulesPagesCommentsAndTakesAnEnrolmentAndAComment() throws Exception {
		// Twenty extra comments plus the one league 1 already has make 21, so the first page of 20
		// leaves exactly one for the next load.
		for (int i = 0; i < 20; i++) {
			backend.insert("league_comments", new JSONObject().put("leaguematch_id", 1).put("user_id", 1)
					.put("content", "第" + i + "条").put("commentTime", "2015-04-02 10:00:00").put("likeCount", 0));
		}
		logIn("player1", "pass123");
		MatchActivity league = openLeague(1, "东方高校联赛");
		ListView comments = (ListView) league.findViewById(R.id.match_comment_listview);
		// The first load shows the first page only, 20 of the 21 comments.
		assertEquals(20, comments.getAdapter().getCount());
		View scroll = league.findViewById(R.id.match_scrollviewl);
		// Scrolling by the content child's full height reaches the bottom, which triggers the
		// next-page load: 20 + 1 = 21.
		scroll.scrollTo(0, ((ViewGroup) scroll).getChildAt(0).getHeight());
		settle();
		assertEquals(21, comments.getAdapter().getCount());
		scroll.scrollTo(0, 0);
		assertTrue(texts(league).contains("东大先锋冲冲冲！"));
		// Opening the results screen and returning with RESULT_OK makes the league reload its
		// comments from page one, so the count drops back to 20 even though 21 exist.
		league.findViewById(R.id.match_btn4).performClick(); // back from the results, the comments start over
		layoutBetween = comments;
		// The started results intent is handed back as the request, so the league sees a normal
		// return from the screen it opened.
		shadowOf(league).receiveResult(shadowOf(league).getNextStartedActivity(), Activity.RESULT_OK, null);
		settle();
		assertEquals(20, comments.getAdapter().getCount());
		layoutBetween = null;

		// The rules button must start the web screen with the league's page URL as its url extra.
		league.findViewById(R.id.match_btn1).performClick();
		Intent web = shadowOf(league).getNextStartedActivity();
		assertEquals(backend.pageUrl("league", 1), web.getStringExtra("url"));

		// Enrolment writes one row for user 1 and confirms with a dialog.
		click(league, R.id.match_btn2);
		assertEquals("报名申请提交成功！", dialog());
		assertEquals(1, backend.where("league_enrolls", "user_id", 1).size());

		// The comment button asks AddCommentActivity for a result. Feeding back content makes the
		// league post it: 21 + 1 = 22 rows.
		league.findViewById(R.id.btn_right).performClick();
		Intent ask = shadowOf(league).getNextStartedActivity();
		assertEquals("com.lorlevio.activity.AddCommentActivity", ask.getComponent().getClassName());
		shadowOf(league).receiveResult(ask, Activity.RESULT_OK, new Intent().putExtra("content", "加油"));
		settle();
		assertEquals(22, backend.where("league_comments", "leaguematch_id", 1).size());
		assertTrue(texts(league).contains("加油"));
	}

	@Test
	public void aBetTakesTheStakeFromTheScoreIntoThatSidesPool() throws Exception {
		// Opened before any log-in, the bet screen's score call is answered with a log-in request.
		// logInFor then logs in on that screen, and the score and room text must appear without
		// reopening it.
		MatchLotteryActivity early = openBet(1); // logged out, the score call asks for a log-in
		logInFor(early, "player1", "pass123");
		assertTrue(texts(early), texts(early).contains("5000 BB豆") && texts(early).contains("直播房间：1001"));
		MatchActivity league = openLeague(1, "东方高校联赛");
		// A row of the match list opens the bet screen for that match. The intent is only peeked
		// so it can later be handed back as the finished request.
		tapItem((AdapterView<?>) league.findViewById(R.id.match_listview), 0);
		Intent open = shadowOf(league).peekNextStartedActivity();
		MatchLotteryActivity bet = next(league);
		String shown = texts(bet);
		assertTrue(shown, shown.contains("5000 BB豆") && shown.contains("1200 BB豆") && shown.contains("直播房间：1001"));

		// Buying side A offers six stakes. Item 2 is 1000, shown by the trace: the score 5000 −
		// 1000 = 4000 and side A's pool 1200 + 1000 = 2200.
		bet.findViewById(R.id.matchlottery_buy_a).performClick();
		AlertDialog stake = latestAlert();
		assertEquals(6, stake.getListView().getAdapter().getCount());
		stake.getListView().performItemClick(null, 2, 2);
		confirm();
		shown = texts(bet);
		assertTrue(shown, shown.contains("4000 BB豆") && shown.contains("2200 BB豆"));
		assertEquals(4000, backend.find("users", "id", 1).getInt("score"));
		assertEquals(2200, backend.find("matches", "id", 1).getInt("score_a"));
		// Exactly one bet row of 1000 exists afterwards, so the stake is recorded once.
		assertEquals(1, backend.where("league_bets", "score", 1000).size());

		// With match 2 removed, a reload on return shows one row fewer, 3. The list must therefore
		// reload when the bet screen finishes with RESULT_OK, not keep its old rows.
		backend.delete("matches", backend.find("matches", "id", 2)); // back from the bet, the list reloads
		layoutBetween = (ListView) league.findViewById(R.id.match_listview);
		shadowOf(league).receiveResult(open, Activity.RESULT_OK, null);
		settle();
		assertEquals(3, count((ListView) league.findViewById(R.id.match_listview)));
	}

	@Test
	public void aVoteCountsForTheTeam() throws Exception {
		logIn("player1", "pass123");
		MatchActivity league = openLeague(1, "东方高校联赛");
		league.findViewById(R.id.match_btn3).performClick();
		MatchTeamVoteActivity vote = next(league);
		// The vote screen lists teams with a popularity count and a fan count; the first team's
		// text is checked as loaded.
		assertTrue(texts(vote), texts(vote).contains("北极星") && texts(vote).contains("人气:30人") && texts(vote).contains("粉丝:3人"));

		ListView teams = ((PullToRefreshListView) vote.findViewById(R.id.matchteamvote_listview)).getRefreshableView();
		// A vote on the team in backend row 1 raises its count from 12 to 13, and the row must
		// redraw with the new count.
		click(row(teams, "东大先锋"), R.id.teamvote_holder_vote_btn);
		assertEquals(13, backend.find("league_teams", "id", 1).getInt("voteCount"));
		assertTrue(texts(vote), texts(vote).contains("人气:13人"));

		// A second vote the same day is refused with a dialog, and the other team's count stays at
		// 5.
		click(row(teams, "Wolf"), R.id.teamvote_holder_vote_btn);
		assertEquals("今天已经投过票了", dialog());
		assertEquals(5, backend.find("league_teams", "id", 3).getInt("voteCount"));

		// A fourth team added to the league must appear after a pull-down refresh.
		backend.insert("league_teams", new JSONObject().put("leaguematch_id", 1).put("team_id", 4).put("voteCount", 0));
		PullToRefreshListView pulled = (PullToRefreshListView) vote.findViewById(R.id.matchteamvote_listview);
		layoutBetween = teams;
		pull(pulled, true);
		assertTrue(texts(vote), texts(vote).contains("闪电_01"));
		// An empty body, unparsable JSON and a refusal must each end the pull; otherwise the
		// spinner would keep refreshing.
		for (String body : new String[] { "", "{oops}", "{\"resCode\":\"10001\",\"resDesp\":\"服务器忙\",\"res\":\"\"}" }) {
			backend.answer("getgameteamrankbyleaguematch", body);
			pull(pulled, true);
			assertFalse(body, pulled.isRefreshing());
		}
	}

	@Test
	public void resultsHistoryListsTheMatchesPlayed() throws Exception {
		MatchActivity league = openLeague(1, "东方高校联赛");
		league.findViewById(R.id.match_btn4).performClick();
		MatchResHistoryActivity res = next(league);
		String shown = texts(res);
		// History lists only matches already played; the 2031 match is in the future and must not
		// appear.
		assertTrue(shown, shown.contains("东方高校联赛") && shown.contains("2015年5月2日 19:00") && shown.contains("B队胜")
				&& shown.contains("A队胜") && !shown.contains("2031"));

		// Moving match 1 into the past makes it played, so a refresh shows three matches instead
		// of two.
		backend.find("matches", "id", 1).put("matchTime", "2015-05-03 19:00:00"); // one more has been played
		PullToRefreshListView played = (PullToRefreshListView) res.findViewById(R.id.myinteract_listview1);
		layoutBetween = played.getRefreshableView();
		pull(played, true);
		assertEquals(3, count(played));
		for (String body : new String[] { "", "{oops}", "{\"resCode\":\"10001\",\"resDesp\":\"服务器忙\",\"res\":\"\"}" }) {
			backend.answer("getmatchreshistory", body);
			pull(played, true);
			assertFalse(body, played.isRefreshing());
		}
	}

	@Test
	public void goldPoolTakes1000FromTheScoreAndRanksTheDonors() throws Exception {
		logIn("player1", "pass123");
		MatchActivity league = openLeague(1, "东方高校联赛");
		league.findViewById(R.id.match_bbjc_ll).performClick();
		MatchGoldPoolActivity pool = next(league);
		// The pool of 25000 beans is shown in thousands as 25k.
		assertTrue(texts(pool).contains("25k BB豆"));

		pool.findViewById(R.id.matchgoldpool_icon).performClick();
		// After confirming, the pool goes 25000 + 1000 = 26000 (26k) and player1's score goes 5000
		// − 1000 = 4000.
		assertEquals("向豆池注入1000BB豆吗？", confirm());
		assertTrue(texts(pool).contains("26k BB豆"));
		assertEquals(26000, backend.find("leagues", "id", 1).getLong("goldpool"));
		assertEquals(4000, backend.find("users", "id", 1).getInt("score"));

		pool.findViewById(R.id.btn_right).performClick();
		MatchGoldPoolRankActivity rank = next(pool);
		String shown = texts(rank);
		// The donor rank lists the larger donor first: captain at 20000, then player1 at 6000.
		assertTrue(shown, shown.indexOf("captain") < shown.indexOf("player1") && shown.contains("20000 BB豆") && shown.contains("6000 BB豆"));

		// A success reply whose res is not a list must still close the loading dialog on the rank
		// screen.
		backend.answer("getcontributerankbyleaguematch", "{\"resCode\":\"10000\",\"resDesp\":\"\",\"res\":\"\"}");
		pool.findViewById(R.id.btn_right).performClick();
		next(pool); // a reply without ranks ends the loading
		assertFalse(ShadowDialog.getLatestDialog().isShowing());
	}

	@Test
	public void aPoolThatAskedForALogInLoadsAfterIt() throws Exception {
		// The first pool call is answered with a log-in request. The next answer is a normal open
		// pool, so after logInFor the pool must load without reopening the screen.
		backend.answer("getleaguegoldpool", "{\"resCode\":\"10003\",\"resDesp\":\"请重新登录\",\"res\":\"\"}");
		MatchGoldPoolActivity pool = open(MatchGoldPoolActivity.class,
				new Intent(RuntimeEnvironment.getApplication(), MatchGoldPoolActivity.class).putExtra("leaguematchID", 1));
		backend.answer("getleaguegoldpool", "{\"resCode\":\"10000\",\"resDesp\":\"\",\"res\":{\"isOpenGoldPool\":1,\"goldpool\":25000}}");
		logInFor(pool, "player1", "pass123");
		assertTrue(texts(pool), texts(pool).contains("25k BB豆"));
		// The inject dialog appearing shows the screen treats the pool as open after the retried
		// load.
		pool.findViewById(R.id.matchgoldpool_icon).performClick();
		assertEquals("向豆池注入1000BB豆吗？", dialog());
	}

	@Test
	public void myBetsFromTheMePage() throws Exception {
		// An extra bet of 200 on match 4 sits next to the seeded bets. The screen then shows three
		// bets, with the newest first.
		backend.insert("league_bets", new JSONObject().put("user_id", 1).put("match_id", 4).put("lotteryCode", 1).put("score", 200));
		logIn("player1", "pass123");
		MainActivity main = open(MainActivity.class);
		menu(main, R.id.menu_list6);
		main.findViewById(R.id.setting_rl3).performClick();
		MyInteractActivity mine = next(main);
		String shown = texts(mine);
		// The text covers a decided bet, a won bet with its payout and an undecided one.
		assertTrue(shown, shown.contains("我的竞猜") && shown.contains("揭幕战(东方高校联赛)") && shown.contains("(500BB豆)")
				&& shown.contains("A队胜") && shown.contains("+1250 BB豆") && shown.contains("(100BB豆)") && shown.contains("比赛未结束"));
		// the lost bet (newest, row 0) drawn in the reused row of the won one (row 2) drops its blue
		ListView lv = ((PullToRefreshListView) mine.findViewById(R.id.myinteract_listview1)).getRefreshableView();
		// The won row is drawn first and then handed back as convertView, so the next getView
		// reuses its view.
		View won = lv.getAdapter().getView(lv.getHeaderViewsCount() + 2, null, lv);
		TextView result = (TextView) lv.getAdapter().getView(lv.getHeaderViewsCount(), won, lv).findViewById(R.id.myinteract_holder_result);
		assertEquals("B队胜", result.getText().toString());
		// Reusing the won row for the lost bet must reset the result colour to 0xff333333;
		// otherwise the won row's colour would leak.
		assertEquals(0xff333333, result.getCurrentTextColor());
		// the undecided bet (row 1) drawn in the reused row of the won one shows no win
		View undecided = lv.getAdapter().getView(lv.getHeaderViewsCount() + 1, lv.getAdapter().getView(lv.getHeaderViewsCount() + 2, null, lv), lv);
		assertEquals("比赛未结束", text(undecided, R.id.myinteract_holder_result));
		assertEquals("", text(undecided, R.id.myinteract_holder_resultscore));

		// a pull shows a new bet; a refusal, an empty or a bad reply ends the pull and says so
		backend.insert("league_bets", new JSONObject().put("user_id", 1).put("match_id", 2).put("lotteryCode", 3).put("score", 300));
		PullToRefreshListView list = (PullToRefreshListView) mine.findViewById(R.id.myinteract_listview1);
		layoutBetween = lv;
		pull(list, true);
		// After the new bet of 300 on match 2, the pull shows 4 rows.
		assertEquals(4, count(list));
		// Each failure body pairs with the text its dialog must show: a refusal shows its own
		// resDesp, and empty or bad JSON shows the generic network message.
		String[] bodies = { "{\"resCode\":\"10001\",\"resDesp\":\"服务器忙\",\"res\":\"\"}", "", "{oops}" };
		String[] said = { "服务器忙", "网络连接失败，请稍后再试", "网络连接失败，请稍后再试" };
		for (int i = 0; i < bodies.length; i++) {
			backend.answer("getmylotterylist", bodies[i]);
			pull(list, true);
			assertFalse(bodies[i], list.isRefreshing());
			assertEquals(said[i], dismissDialog());
		}
	}

	@Test
	public void infoSquareListsAGamesPostsAndTakesANewOne() throws Exception {
		logIn("player1", "pass123");
		MainActivity main = open(MainActivity.class);
		menu(main, R.id.menu_list3);
		// The right-hand button on the league page switches to the info square, whose grid lists
		// games.
		click(main, R.id.btn_right);
		assertTrue(texts(main), texts(main).contains("峡谷争锋"));
		tapItem((AdapterView<?>) main.findViewById(R.id.infosquare_gridview), 0);
		InfoSquareActivity square = next(main);
		assertTrue(texts(square), texts(square).contains("东大先锋招打野一名，周末训练") && texts(square).contains("求带上分"));

		// Row 2 of the posts, counting the header, opens a contact dialog listing phone and QQ as
		// separate items.
		tapItem(((PullToRefreshListView) square.findViewById(R.id.infosquare_listview)).getRefreshableView(), 2);
		AlertDialog contact = latestAlert();
		assertEquals("电话：13800000003", contact.getListView().getAdapter().getItem(0));
		assertEquals("QQ：10003", contact.getListView().getAdapter().getItem(1));
		contact.dismiss();

		PullToRefreshListView posts = (PullToRefreshListView) square.findViewById(R.id.infosquare_listview);
		layoutBetween = posts.getRefreshableView();
		// The second tab filters posts to the second info type, which holds one post.
		click(square, R.id.radiobutton_2);
		assertEquals(1, count(posts));
		assertTrue(texts(square), texts(square).contains("出二手键盘") && !texts(square).contains("求带上分"));

		// The send button starts AddGameInfoActivity for a result. Its phone field is prefilled
		// from the logged-in user.
		square.findViewById(R.id.infosquare_send_btn).performClick();
		Intent ask = shadowOf(square).peekNextStartedActivity();
		AddGameInfoActivity add = next(square);
		assertEquals("13800000001", ((EditText) add.findViewById(R.id.addgameinfo_phone)).getText().toString());
		type(add, R.id.addgameinfo_content, "出全新耳机");
		// The counter shows typed length over 100: five characters give (5/100字符).
		assertEquals("(5/100字符)", text(add, R.id.addgameinfo_leaf_words));
		click(add, R.id.btn_right);
		assertTrue(add.isFinishing());
		JSONObject post = backend.find("game_infos", "info", "出全新耳机");
		// The post is stored with infotype_id 2, the tab that was selected when sending.
		assertEquals(2, post.getInt("infotype_id"));
		assertEquals("13800000001", post.getString("phone"));
		// Handing the add screen's own result back makes the square reload, showing the new post
		// as a second row.
		shadowOf(square).receiveResult(ask, shadowOf(add).getResultCode(), shadowOf(add).getResultIntent());
		settle();
		assertTrue(texts(square), texts(square).contains("出全新耳机"));
		assertEquals(2, count(posts));

		// an empty, a bad or a refused reply ends the pull and the progress
		String[] bodies = { "", "{oops}", "{\"resCode\":\"10001\",\"resDesp\":\"服务器忙\",\"res\":\"\"}" };
		for (String body : bodies) {
			backend.answer("getgaminginfo", body);
			pull(posts, true);
			assertFalse(body, posts.isRefreshing());
			assertFalse(body, loading());
		}
		assertEquals("服务器忙", dialog());
	}

	// ----- rules and error paths -----

	@Test
	public void aBetIsRefusedWhenTheScoreIsShortOrTheMatchHasBegunOrIsNone() throws Exception {
		// Score 50 is below any stake, so the first bet is refused for short beans.
		logIn("player1", "pass123");
		backend.find("users", "id", 1).put("score", 50);
		MatchLotteryActivity bet = openBet(1);
		bet.findViewById(R.id.matchlottery_buy_b).performClick();
		confirm();
		assertEquals("BB豆不足", dialog());

		// Match 3 has already begun, so the bet is refused as expired.
		bet = openBet(3);
		bet.findViewById(R.id.matchlottery_buy_a).performClick();
		confirm();
		assertEquals("比赛已过期", dialog());
		// Neither refusal touches the backend: the score stays 50, the bet rows stay 2 and match
		// 1's side B pool stays 800.
		assertEquals(50, backend.find("users", "id", 1).getInt("score"));
		assertEquals(2, backend.rows("league_bets").size());
		assertEquals(800, backend.find("matches", "id", 1).getInt("score_b"));

		// An unknown match id shows a not-found text instead of odds.
		bet = openBet(99);
		assertTrue(texts(bet).contains("比赛不存在"));
	}

	@Test
	public void aClosedLeagueSaysSoForEachOfItsWays() throws Exception {
		// League 2 has no details, enrolment, voting or pool open, so each of the four buttons
		// shows its own notice in the order of buttons and said.
		MatchActivity league = openLeague(2, "城市杯");
		int[] buttons = { R.id.match_btn1, R.id.match_btn2, R.id.match_btn3, R.id.match_bbjc_ll };
		String[] said = { "暂无比赛详情，敬请期待！", "暂未开启报名，敬请期待！", "暂未开启投票，敬请期待！", "豆池暂未开放，敬请期待" };
		for (int i = 0; i < buttons.length; i++) {
			league.findViewById(buttons[i]).performClick();
			assertEquals(said[i], dialog());
		}
		assertTrue(texts(league).contains("豆池暂未开放"));
		// No activity may start from any of those taps.
		assertEquals(null, shadowOf(league).getNextStartedActivity());
	}

	@Test
	public void aNewPostChecksItsTextPhoneAndQQ() throws Exception {
		logIn("player1", "pass123");
		// The add screen takes game_id and infotype_id extras.
		AddGameInfoActivity add = open(AddGameInfoActivity.class, new Intent(RuntimeEnvironment.getApplication(),
				AddGameInfoActivity.class).putExtra("game_id", 1).putExtra("infotype_id", 1));
		EditText content = (EditText) add.findViewById(R.id.addgameinfo_content);
		EditText phone = (EditText) add.findViewById(R.id.addgameinfo_phone);
		EditText qq = (EditText) add.findViewById(R.id.addgameinfo_qq);
		// The row count is kept so the end can prove that no attempt stored a post.
		int before = backend.rows("game_infos").size();

		// Content of spaces only counts as empty.
		content.setText("  ");
		add.findViewById(R.id.btn_right).performClick();
		assertEquals("内容不能为空", dialog());
		content.setText("组队");
		// A five-digit phone is rejected as badly formatted.
		phone.setText("12345");
		add.findViewById(R.id.btn_right).performClick();
		assertEquals("手机号码格式不正确", dialog());
		// An empty phone passes, so the next refusal comes from the QQ check alone.
		phone.setText("");
		qq.setText("qq123");
		add.findViewById(R.id.btn_right).performClick();
		assertEquals("QQ号码格式不正确", dialog());
		// 101 characters are cut to 100 as they are typed, with a notice naming the limit.
		content.setText(new String(new char[101]).replace('\0', '字'));
		assertEquals("您已输入100个字符", dialog());
		assertEquals(100, content.length());
		settle();
		assertEquals(before, backend.rows("game_infos").size());
	}

	// ----- helpers -----

	private static MatchActivity openLeague(int id, String name) {
		// Builds the intent the league grid would send: the league id under leaguematchID and its
		// name.
		return open(MatchActivity.class, new Intent(RuntimeEnvironment.getApplication(), MatchActivity.class)
				.putExtra("leaguematchID", id).putExtra("name", name));
	}

	private static MatchLotteryActivity openBet(int matchId) {
		// Opens the bet screen for one match id. An unknown id, such as 99 in the refusal test,
		// still opens it.
		return open(MatchLotteryActivity.class, new Intent(RuntimeEnvironment.getApplication(), MatchLotteryActivity.class)
				.putExtra("match_id", matchId));
	}

	/** Taps the item at the position (header views counted). */
	private static void tapItem(AdapterView<?> list, int position) {
		// The view is null and the row id equals the position, so listeners reading the id see the
		// same number.
		list.performItemClick(null, position, position);
	}
}
