/*
 * Runs the news list, article and event detail screens, the home ad and the event bean pool
 * against the shared in-memory backend from AppRun. Detail screens are opened from intents built
 * by article, event and pool, mirroring what the lists send. comment and endTwice drive the
 * comment box and the scroll-to-end paging. One test swaps the app's call pool for a single-thread
 * executor and holds the backend's monitor, so a page request is still waiting while a tab is
 * tapped.
 */
package com.lorlevio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.ListView;

import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.lorlevio.activity.ActivityDetailActivity;
import com.lorlevio.activity.ActivityGoldPoolActivity;
import com.lorlevio.activity.ActivityGoldPoolRankActivity;
import com.lorlevio.activity.AddCommentActivity;
import com.lorlevio.activity.BiBiWebActivity;
import com.lorlevio.activity.GameNewsDetailActivity;
import com.lorlevio.activity.LoginActivity;
import com.lorlevio.activity.MainActivity;

import java.lang.management.ManagementFactory;
import java.lang.management.ThreadInfo;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

public class NewsTest extends AppRun {

	@Test
	public void newsListFromMenuPagesReloadsFiltersAndOpensAnArticle() throws Exception {
		// The news list sits behind menu entry 2 and loads a first page of 10.
		MainActivity main = open(MainActivity.class);
		PullToRefreshListView list = (PullToRefreshListView) menu(main, R.id.menu_list2).findViewById(R.id.gamenews_listview);
		assertEquals(10, count(list));
		assertTrue(texts(list).contains("周末开黑活动预告"));

		layoutBetween = list.getRefreshableView();
		// A pull-up loads the next page, 12 in all, and keeps the scroll position instead of
		// jumping to the top.
		pull(list, false);
		assertEquals(12, count(list));
		assertTrue("the list keeps its place", list.getRefreshableView().getFirstVisiblePosition() > 0);

		// A newer item added straight to the news table must show after a pull-down, which resets
		// to one page of 10.
		backend.table("news").put(new JSONObject().put("news_id", 13).put("title", "刚刚发布").put("newstype_id", 1)
				.put("addTime", "2016-03-20 10:00:00"));
		pull(list, true);
		assertEquals(10, count(list));
		assertTrue(texts(list).contains("刚刚发布"));

		// Tab 2 filters to its three items. Row 0 opens news 10 with its page URL as the url
		// extra.
		click(page(main), R.id.radiobutton_2);
		assertEquals(3, count(list));
		tapRow(list.getRefreshableView(), 0);
		Intent it = shadowOf(main).getNextStartedActivity();
		assertEquals(GameNewsDetailActivity.class.getName(), it.getComponent().getClassName());
		assertEquals(10, it.getIntExtra("news_id", -1));
		assertEquals(backend.pageUrl("news", 10), it.getStringExtra("url"));
	}

	@Test
	public void aNewsTabWithNoNewsShowsNoneAndAFailedPullEnds() throws Exception {
		// With every type-2 item removed, tab 2 must show zero rows and tab 1 still shows its 9.
		for (JSONObject n : backend.where("news", "newstype_id", 2)) {
			backend.delete("news", n);
		}
		MainActivity main = open(MainActivity.class);
		PullToRefreshListView list = (PullToRefreshListView) menu(main, R.id.menu_list2).findViewById(R.id.gamenews_listview);
		click(page(main), R.id.radiobutton_2);
		assertEquals(0, count(list));
		click(page(main), R.id.radiobutton_1);
		assertEquals(9, count(list));

		// Each failed refresh leaves the 9 rows in place and stops the spinner. Only the refusal
		// shows its resDesp.
		backend.answer("getnews", "");
		pull(list, true);
		assertFalse(list.isRefreshing());
		assertEquals(9, count(list));
		backend.answer("getnews", "{oops}");
		pull(list, true);
		assertFalse(list.isRefreshing());
		backend.answer("getnews", "{\"resCode\":\"10001\",\"resDesp\":\"服务器忙\",\"res\":\"\"}");
		pull(list, true);
		assertEquals("服务器忙", dialog());
		assertFalse(list.isRefreshing());
		assertEquals(9, count(list));
	}

	@Test
	public void aTabTappedWhileAPageIsOnItsWayShowsOnlyItsOwnNews() throws Exception {
		MainActivity main = open(MainActivity.class);
		PullToRefreshListView list = (PullToRefreshListView) menu(main, R.id.menu_list2).findViewById(R.id.gamenews_listview);
		// calls start at once, one after another, as on a phone; the backend answers once the tab is tapped
		ExecutorService calls = Executors.newSingleThreadExecutor();
		// Calls now run one at a time on this executor, so the next-page call can be held
		// mid-flight.
		MyApplication.getInstance().setPool(calls);
		// Holding the backend's monitor blocks the call thread once it reaches the backend. The
		// tab is tapped only after await sees that thread waiting.
		synchronized (backend) {
			pull(list, false);
			await(NewsTest::theBackendIsAsked);
			click(page(main), R.id.radiobutton_2);
		}
		// Shutting down and waiting up to 20 seconds lets the held call and the tab's own call
		// finish before settle runs the UI work.
		calls.shutdown();
		calls.awaitTermination(20, TimeUnit.SECONDS);
		settle();
		// Only tab 2's three items may show, so the answer to the page started before the tap must
		// not be added to them.
		assertEquals(3, count(list));
		assertTrue(texts(list).contains("校园赛区决赛前瞻"));
	}

	/** Whether a call waits for the backend, which this thread holds. */
	private static boolean theBackendIsAsked() {
		// Lists every live thread without monitor or synchronizer detail. It returns true as soon
		// as one is blocked on a lock whose owner is the calling thread.
		for (ThreadInfo t : ManagementFactory.getThreadMXBean().dumpAllThreads(false, false)) {
			if (t.getLockOwnerId() == Thread.currentThread().getId()) {
				return true;
			}
		}
		return false;
	}

	@Test
	public void articleShowsItsPageCountsAndCommentsTakesOneLikeAndANewComment() throws Exception {
		// The insert returns the stored row, and the trailing put gives the 21 comments ids 4 to
		// 24.
		for (int i = 0; i < 21; i++) {
			backend.insert("news_comments", new JSONObject().put("news_id", 12).put("user_id", 2).put("content", "第" + i + "条")
					.put("commentTime", "2016-03-14 10:00:00")).put("comment_id", 4 + i);
		}
		// The reads counter is set to 24; the like counter is also expected to show 24 before the
		// like.
		backend.find("news", "news_id", 12).put("news_count", 24);
		MyApplication.token = backend.newToken(1);
		GameNewsDetailActivity a = open(GameNewsDetailActivity.class, article(12));
		// With a token set, the article page loads with that token added as a query parameter.
		assertEquals(backend.pageUrl("news", 12) + "?token=" + MyApplication.token,
				shadowOf((WebView) a.findViewById(R.id.gamenewsdetail_webview)).getLastLoadedUrl());
		assertEquals("24", text(a, R.id.gamenewsdetail_count_tv));
		assertEquals("24", text(a, R.id.gamenewsdetail_digup_count));
		// Only the first 20 comments show. A further comment appears only after scrolling to the
		// bottom loads the next page.
		assertEquals(20, ((ListView) a.findViewById(R.id.gamenewsdetail_comment_listview)).getAdapter().getCount());
		assertFalse(texts(a).contains("终于等到了！"));
		layoutBetween = (ListView) a.findViewById(R.id.gamenewsdetail_comment_listview);
		a.findViewById(R.id.gamenewsdetail_scrollview).scrollTo(0, 100000);
		settle();
		assertTrue(texts(a).contains("终于等到了！"));

		// A like raises both the shown count and the stored likeCount to 25.
		click(a, R.id.gamenewsdetail_digup_rl);
		assertEquals("25", text(a, R.id.gamenewsdetail_digup_count));
		assertEquals(25, backend.find("news", "news_id", 12).getInt("likeCount"));

		a.findViewById(R.id.gamenewsdetail_toolbar_comment).performClick();
		comment(a, "今晚开黑");
		// A posted comment raises the comment count to 25, appears in the list and is stored under
		// user 1.
		assertEquals("25", text(a, R.id.gamenewsdetail_count_tv));
		assertTrue(texts(a).contains("今晚开黑"));
		assertEquals(1, backend.where("news_comments", "content", "今晚开黑").get(0).getInt("user_id"));
	}

	@Test
	public void theEndReachedTwiceLoadsCommentsOnceAndAFailedCommentLeavesThemLoadable() throws Exception {
		// Both detail screens get 21 extra comments, so one more page exists beyond the first 20.
		for (int i = 0; i < 21; i++) {
			backend.insert("news_comments", new JSONObject().put("news_id", 12).put("user_id", 2).put("content", "第" + i + "条")
					.put("commentTime", "2016-03-14 10:00:00")).put("comment_id", 4 + i);
			backend.insert("activity_comments", new JSONObject().put("activity_id", 3).put("user_id", 2).put("content", "第" + i + "条")
					.put("commentTime", "2016-03-14 10:00:00")).put("comment_id", 3 + i);
		}
		MyApplication.token = backend.newToken(1);
		// The same paging and failure rules are checked on the article and event screens with each
		// one's own call names.
		endTwiceThenFailAComment(open(GameNewsDetailActivity.class, article(12)), "getcommentsbynewsid", "addnewscomment");
		endTwiceThenFailAComment(open(ActivityDetailActivity.class, event(3)), "getcommentsbyactivityid", "addactivitycomment");
	}

	@Test
	public void adOnTheHomePageOpensTheInAppWebPage() {
		MainActivity main = open(MainActivity.class);
		View ads = main.findViewById(R.id.main_lol_match_view_pager);
		long t = SystemClock.uptimeMillis();
		// A down and up at the same point 50 ms apart make a tap on the ad pager. The tap must
		// open the in-app web screen with the ad's title and page.
		ads.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 20, 20, 0));
		ads.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, 20, 20, 0));
		BiBiWebActivity web = next(main);
		assertEquals("校园电竞联赛报名开始", text(web, R.id.tv_title));
		assertEquals(backend.pageUrl("ad", 1), shadowOf((WebView) web.findViewById(R.id.bibi_webview)).getLastLoadedUrl());
		// The left button closes the web screen.
		web.findViewById(R.id.btn_left).performClick();
		assertTrue(web.isFinishing());
	}

	@Test
	public void eventsFromTheMePageOpenAnEventWithCountsVoteCommentAndPool() throws Exception {
		MyApplication.token = backend.newToken(1);
		MainActivity main = open(MainActivity.class);
		View me = menu(main, R.id.menu_list6);
		// The Me page's events entry shows the three events; row 0 opens event 3.
		click(me, R.id.setting_rl2);
		PullToRefreshListView list = (PullToRefreshListView) page(main).findViewById(R.id.activity_listview);
		assertEquals(3, count(list));
		tapRow(list.getRefreshableView(), 0);
		ActivityDetailActivity d = next(main);
		assertEquals("春季赛竞猜豆池", text(d, R.id.tv_title));
		assertEquals(backend.pageUrl("activity", 3) + "?token=" + MyApplication.token,
				shadowOf((WebView) d.findViewById(R.id.gamenewsdetail_webview)).getLastLoadedUrl());
		// The pool state is shown as a line of its own.
		assertTrue(texts(d).contains("豆池已开放\n"));
		assertTrue(texts(d).contains("已捐，求带"));
		assertEquals("2", text(d, R.id.gamenewsdetail_count_tv));

		// A dislike on event 3 brings the dislike count to 2, both on screen and in unlikeCount.
		click(d, R.id.gamenewsdetail_digdown_rl);
		assertEquals("2", text(d, R.id.gamenewsdetail_digdown_count));
		assertEquals(2, backend.find("activities", "activity_id", 3).getInt("unlikeCount"));

		d.findViewById(R.id.gamenewsdetail_toolbar_comment).performClick();
		comment(d, "报名了");
		// The new comment brings event 3's comment count from 2 to 3 in both the view and the
		// table.
		assertEquals("3", text(d, R.id.gamenewsdetail_count_tv));
		assertTrue(texts(d).contains("报名了"));
		assertEquals(3, backend.where("activity_comments", "activity_id", 3).size());

		// The pool row opens ActivityGoldPoolActivity for the same event id.
		d.findViewById(R.id.gamenews_bbjc_ll).performClick();
		Intent it = shadowOf(d).getNextStartedActivity();
		assertEquals(ActivityGoldPoolActivity.class.getName(), it.getComponent().getClassName());
		assertEquals(3, it.getIntExtra("activity_id", -1));
	}

	@Test
	public void eventsListReloadsWhileShownAndAFailedPullEnds() throws Exception {
		MyApplication.token = backend.newToken(1);
		MainActivity main = open(MainActivity.class);
		click(menu(main, R.id.menu_list6), R.id.setting_rl2);
		PullToRefreshListView list = (PullToRefreshListView) page(main).findViewById(R.id.activity_listview);
		// The insert returns the row, so the trailing put gives the new event activity_id 4.
		backend.insert("activities", new JSONObject().put("title", "五一线下赛")).put("activity_id", 4);
		layoutBetween = list.getRefreshableView();
		pull(list, true);
		assertEquals(4, count(list));

		// With every event removed, a refresh shows zero rows and the empty notice is visible.
		for (JSONObject e : backend.rows("activities")) {
			backend.delete("activities", e);
		}
		pull(list, true);
		assertEquals(0, count(list));
		assertEquals(View.VISIBLE, page(main).findViewById(R.id.activity_none_tv).getVisibility());

		// Empty, unparsable and refused replies each end the refresh. Only the refusal shows a
		// dialog.
		backend.answer("getactivitylist", "");
		pull(list, true);
		assertFalse(list.isRefreshing());
		backend.answer("getactivitylist", "{oops}");
		pull(list, true);
		assertFalse(list.isRefreshing());
		backend.answer("getactivitylist", "{\"resCode\":\"10001\",\"resDesp\":\"服务器忙\",\"res\":\"\"}");
		pull(list, true);
		assertEquals("服务器忙", dialog());
		assertFalse(list.isRefreshing());
	}

	@Test
	public void poolTakesAThousandBeansFromTheUserAndRanksTheDonors() throws Exception {
		logIn("player1", "pass123");
		ActivityGoldPoolActivity p = open(ActivityGoldPoolActivity.class, pool(3));
		// Event 3's pool of 7000 beans shows as 7k. Injecting 1000 makes it 8k and takes the
		// user's score from 5000 to 4000.
		assertEquals("7k BB豆", text(p, R.id.matchgoldpool_gold));
		p.findViewById(R.id.matchgoldpool_icon).performClick();
		assertEquals("向豆池注入1000BB豆吗？", confirm());
		assertEquals("8k BB豆", text(p, R.id.matchgoldpool_gold));
		assertEquals(4000, backend.find("users", "id", 1).getInt("score"));

		p.findViewById(R.id.btn_right).performClick();
		ActivityGoldPoolRankActivity rank = next(p);
		ListView lv = (ListView) rank.findViewById(R.id.mybenefit_listview);
		// Donors are listed largest first, each as name then amount. The first row carries the mc1
		// medal.
		assertEquals("队长\n5000 BB豆\n阿星\n3000 BB豆\n", texts(lv));
		ImageView medal = (ImageView) lv.getChildAt(0).findViewById(R.id.goldpoolrank_holder_rank_img);
		assertEquals(R.drawable.mc1, shadowOf(medal.getDrawable()).getCreatedFromResId());
	}

	@Test
	public void aSecondVoteOnTheSameItemIsRefusedOnThisDevice() throws Exception {
		GameNewsDetailActivity a = open(GameNewsDetailActivity.class, article(11));
		// The first like on news 11 counts, raising likeCount to 23. Repeating it, or disliking
		// afterwards, is refused with the same already-liked notice and changes neither count.
		click(a, R.id.gamenewsdetail_digup_rl);
		a.findViewById(R.id.gamenewsdetail_digup_rl).performClick();
		assertEquals("您已赞过！", dialog());
		a.findViewById(R.id.gamenewsdetail_digdown_rl).performClick();
		assertEquals("您已赞过！", dialog());
		assertEquals("23", text(a, R.id.gamenewsdetail_digup_count));
		assertEquals(23, backend.find("news", "news_id", 11).optInt("likeCount"));
		assertEquals(2, backend.find("news", "news_id", 11).optInt("unlikeCount"));

		ActivityDetailActivity d = open(ActivityDetailActivity.class, event(2));
		// On event 2 a dislike comes first, so a following like is refused with the
		// already-disliked notice and likeCount stays 3.
		click(d, R.id.gamenewsdetail_digdown_rl);
		d.findViewById(R.id.gamenewsdetail_digup_rl).performClick();
		assertEquals("您已踩过！", dialog());
		assertEquals(3, backend.find("activities", "activity_id", 2).optInt("likeCount"));
	}

	@Test
	public void emptyCommentLoggedOutCommentShortScoreAndClosedPoolAreRefused() throws Exception {
		// A comment of spaces only is refused and the comment screen stays open.
		AddCommentActivity add = open(AddCommentActivity.class);
		type(add, R.id.suggest_content, "   ");
		add.findViewById(R.id.btn_right).performClick();
		assertEquals("不能为空", dialog());
		assertFalse(add.isFinishing());

		GameNewsDetailActivity a = open(GameNewsDetailActivity.class, article(12));
		// Commenting while logged out sends the user to LoginActivity.
		a.findViewById(R.id.gamenewsdetail_toolbar_comment).performClick();
		assertEquals(LoginActivity.class.getName(), shadowOf(a).getNextStartedActivity().getComponent().getClassName());

		// player2 has 300 beans, below the 1000 an injection costs, so the score and the 7k pool
		// stay unchanged.
		logIn("player2", "pass123");
		ActivityGoldPoolActivity p = open(ActivityGoldPoolActivity.class, pool(3));
		p.findViewById(R.id.matchgoldpool_icon).performClick();
		confirm();
		assertEquals("BB豆不足", dialog());
		assertEquals(300, backend.find("users", "id", 2).optInt("score"));
		assertEquals("7k BB豆", text(p, R.id.matchgoldpool_gold));

		// Event 1 has no open pool: the detail page says so and its pool row only shows a notice.
		// Opening that pool screen directly refuses an injection as closed.
		ActivityDetailActivity d = open(ActivityDetailActivity.class, event(1));
		assertTrue(texts(d).contains("豆池暂未开放\n"));
		d.findViewById(R.id.gamenews_bbjc_ll).performClick();
		assertEquals("豆池暂未开放，敬请期待", dialog());
		ActivityGoldPoolActivity closed = open(ActivityGoldPoolActivity.class, pool(1));
		closed.findViewById(R.id.matchgoldpool_icon).performClick();
		assertEquals("豆池已关闭", dialog());
	}

	// ----- the intents the app builds, and ways to act on the screens -----

	private Intent article(int id) {
		// Matches the intent the news list sends: the article's page URL and its news_id.
		return new Intent(RuntimeEnvironment.getApplication(), GameNewsDetailActivity.class).putExtra("url", backend.pageUrl("news", id))
				.putExtra("news_id", id);
	}

	private Intent event(int id) {
		// Event intents carry a fixed title along with the page URL and activity_id.
		return new Intent(RuntimeEnvironment.getApplication(), ActivityDetailActivity.class).putExtra("url", backend.pageUrl("activity", id))
				.putExtra("title", "活动").putExtra("activity_id", id);
	}

	private static Intent pool(int id) {
		return new Intent(RuntimeEnvironment.getApplication(), ActivityGoldPoolActivity.class).putExtra("activity_id", id);
	}

	/** Scrolls the screen to its end, back up and to its end again before the app goes on. */
	/**
	 * On a detail screen with 21 comments: the end reached twice while the next page is on its way
	 * adds that page once; after a refused comment, which empties the list, the end loads again.
	 */
	private void endTwiceThenFailAComment(Activity screen, String commentsCall, String postCall) {
		// The comments call is staged to answer with a single comment, so each successful
		// next-page load adds exactly one row.
		ListView list = (ListView) screen.findViewById(R.id.gamenewsdetail_comment_listview);
		backend.answer(commentsCall, "{\"resCode\":\"10000\",\"resDesp\":\"成功\",\"res\":[{\"comment_id\":1,\"content\":\"下一页\"}]}");
		layoutBetween = list;
		// Reaching the end twice while the first load is pending adds the page once, giving 20 + 1
		// = 21 rather than 22.
		endTwice(screen);
		assertEquals(21, list.getAdapter().getCount());
		// A refused post shows its resDesp and empties the list.
		backend.answer(postCall, "{\"resCode\":\"10001\",\"resDesp\":\"服务器忙\",\"res\":\"\"}");
		screen.findViewById(R.id.gamenewsdetail_toolbar_comment).performClick();
		comment(screen, "今晚开黑");
		assertEquals("服务器忙", dialog());
		// After the refusal, the end loads again; the staged single-comment answer leaves 1 row.
		endTwice(screen);
		assertEquals(1, list.getAdapter().getCount());
	}

	/**
	 * Three scrolls happen before settle, so the second arrival at the end comes while the first
	 * load is still queued.
	 */
	private static void endTwice(Activity screen) {
		View scroll = screen.findViewById(R.id.gamenewsdetail_scrollview);
		scroll.scrollTo(0, 100000);
		scroll.scrollTo(0, 0);
		scroll.scrollTo(0, 100000);
		settle();
	}

	/** Types the text in AddCommentActivity, sends it, and hands its result back to the screen. */
	private static void comment(Activity screen, String text) {
		// The request is peeked before next takes the started screen, so it can be handed back as
		// the finished request.
		Intent request = shadowOf(screen).peekNextStartedActivityForResult().intent;
		AddCommentActivity add = next(screen);
		type(add, R.id.suggest_content, text);
		add.findViewById(R.id.btn_right).performClick();
		assertTrue(add.isFinishing());
		// Handing the add screen's own result code and data back makes the detail screen post the
		// comment, as a real return would.
		shadowOf(screen).receiveResult(request, shadowOf(add).getResultCode(), shadowOf(add).getResultIntent());
		settle();
	}
}
