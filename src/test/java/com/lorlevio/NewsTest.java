package com.lorlevio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.HeaderViewListAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.lorlevio.activity.ActivityDetailActivity;
import com.lorlevio.activity.ActivityGoldPoolActivity;
import com.lorlevio.activity.ActivityGoldPoolRankActivity;
import com.lorlevio.activity.AddCommentActivity;
import com.lorlevio.activity.BiBiWebActivity;
import com.lorlevio.activity.GameNewsDetailActivity;
import com.lorlevio.activity.LoginActivity;
import com.lorlevio.activity.MainActivity;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

public class NewsTest extends AppRun {

	@Test
	public void newsListFromMenuPagesReloadsFiltersAndOpensAnArticle() throws Exception {
		MainActivity main = open(MainActivity.class);
		PullToRefreshListView list = (PullToRefreshListView) menu(main, R.id.menu_list2).findViewById(R.id.gamenews_listview);
		assertEquals(10, rows(list));
		assertTrue(texts(list).contains("周末开黑活动预告"));

		pull(list, false);
		assertEquals(12, rows(list));

		backend.table("news").put(new JSONObject().put("news_id", 13).put("title", "刚刚发布").put("newstype_id", 1)
				.put("addTime", "2016-03-20 10:00:00"));
		pull(list, true);
		assertEquals(10, rows(list));
		assertTrue(texts(list).contains("刚刚发布"));

		beforeAnswers(() -> content(main).findViewById(R.id.radiobutton_2).performClick());
		assertEquals(3, rows(list));
		tapRow(list.getRefreshableView(), 0);
		Intent it = shadowOf(main).getNextStartedActivity();
		assertEquals(GameNewsDetailActivity.class.getName(), it.getComponent().getClassName());
		assertEquals(10, it.getIntExtra("news_id", -1));
		assertEquals(backend.pageUrl("news", 10), it.getStringExtra("url"));
	}

	@Test
	public void articleShowsItsPageCountsAndCommentsTakesOneLikeAndANewComment() throws Exception {
		for (int i = 0; i < 21; i++) {
			backend.insert("news_comments", new JSONObject().put("news_id", 12).put("user_id", 2).put("content", "第" + i + "条")
					.put("commentTime", "2016-03-14 10:00:00")).put("comment_id", 4 + i);
		}
		backend.find("news", "news_id", 12).put("news_count", 24);
		MyApplication.token = backend.newToken(1);
		GameNewsDetailActivity a = open(GameNewsDetailActivity.class, article(12));
		assertEquals(backend.pageUrl("news", 12) + "?token=" + MyApplication.token,
				shadowOf((WebView) a.findViewById(R.id.gamenewsdetail_webview)).getLastLoadedUrl());
		assertEquals("24", text(a, R.id.gamenewsdetail_count_tv));
		assertEquals("24", text(a, R.id.gamenewsdetail_digup_count));
		assertEquals(20, ((ListView) a.findViewById(R.id.gamenewsdetail_comment_listview)).getAdapter().getCount());
		assertFalse(texts(a).contains("终于等到了！"));
		a.findViewById(R.id.gamenewsdetail_scrollview).scrollTo(0, 100000);
		settle();
		assertTrue(texts(a).contains("终于等到了！"));

		a.findViewById(R.id.gamenewsdetail_digup_rl).performClick();
		settle();
		assertEquals("25", text(a, R.id.gamenewsdetail_digup_count));
		assertEquals(25, backend.find("news", "news_id", 12).getInt("likeCount"));

		a.findViewById(R.id.gamenewsdetail_toolbar_comment).performClick();
		comment(a, "今晚开黑");
		assertEquals("25", text(a, R.id.gamenewsdetail_count_tv));
		assertTrue(texts(a).contains("今晚开黑"));
		assertEquals(1, backend.where("news_comments", "content", "今晚开黑").get(0).getInt("user_id"));
	}

	@Test
	public void adOnTheHomePageOpensTheInAppWebPage() {
		MainActivity main = open(MainActivity.class);
		View ads = main.findViewById(R.id.main_lol_match_view_pager);
		long t = SystemClock.uptimeMillis();
		ads.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 20, 20, 0));
		ads.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, 20, 20, 0));
		BiBiWebActivity web = next(main);
		assertEquals("校园电竞联赛报名开始", text(web, R.id.tv_title));
		assertEquals(backend.pageUrl("ad", 1), shadowOf((WebView) web.findViewById(R.id.bibi_webview)).getLastLoadedUrl());
		web.findViewById(R.id.btn_left).performClick();
		assertTrue(web.isFinishing());
	}

	@Test
	public void eventsFromTheMePageOpenAnEventWithCountsVoteCommentAndPool() throws Exception {
		MyApplication.token = backend.newToken(1);
		MainActivity main = open(MainActivity.class);
		View me = menu(main, R.id.menu_list6);
		beforeAnswers(() -> me.findViewById(R.id.setting_rl2).performClick());
		PullToRefreshListView list = (PullToRefreshListView) content(main).findViewById(R.id.activity_listview);
		assertEquals(3, rows(list));
		tapRow(list.getRefreshableView(), 0);
		ActivityDetailActivity d = next(main);
		assertEquals("春季赛竞猜豆池", text(d, R.id.tv_title));
		assertEquals(backend.pageUrl("activity", 3) + "?token=" + MyApplication.token,
				shadowOf((WebView) d.findViewById(R.id.gamenewsdetail_webview)).getLastLoadedUrl());
		assertTrue(texts(d).contains("豆池已开放\n"));
		assertTrue(texts(d).contains("已捐，求带"));
		assertEquals("2", text(d, R.id.gamenewsdetail_count_tv));

		d.findViewById(R.id.gamenewsdetail_digdown_rl).performClick();
		settle();
		assertEquals("2", text(d, R.id.gamenewsdetail_digdown_count));
		assertEquals(2, backend.find("activities", "activity_id", 3).getInt("unlikeCount"));

		d.findViewById(R.id.gamenewsdetail_toolbar_comment).performClick();
		comment(d, "报名了");
		assertEquals("3", text(d, R.id.gamenewsdetail_count_tv));
		assertTrue(texts(d).contains("报名了"));
		assertEquals(3, backend.where("activity_comments", "activity_id", 3).size());

		d.findViewById(R.id.gamenews_bbjc_ll).performClick();
		Intent it = shadowOf(d).getNextStartedActivity();
		assertEquals(ActivityGoldPoolActivity.class.getName(), it.getComponent().getClassName());
		assertEquals(3, it.getIntExtra("activity_id", -1));
	}

	@Test
	public void poolTakesAThousandBeansFromTheUserAndRanksTheDonors() throws Exception {
		logIn("player1", "pass123");
		ActivityGoldPoolActivity p = open(ActivityGoldPoolActivity.class, pool(3));
		assertEquals("7k BB豆", text(p, R.id.matchgoldpool_gold));
		p.findViewById(R.id.matchgoldpool_icon).performClick();
		assertEquals("向豆池注入1000BB豆吗？", confirm());
		assertEquals("8k BB豆", text(p, R.id.matchgoldpool_gold));
		assertEquals(4000, backend.find("users", "id", 1).getInt("score"));

		p.findViewById(R.id.btn_right).performClick();
		ActivityGoldPoolRankActivity rank = next(p);
		ListView lv = (ListView) rank.findViewById(R.id.mybenefit_listview);
		assertEquals("队长\n5000 BB豆\n阿星\n3000 BB豆\n", texts(lv));
		ImageView medal = (ImageView) lv.getChildAt(0).findViewById(R.id.goldpoolrank_holder_rank_img);
		assertEquals(R.drawable.mc1, shadowOf(medal.getDrawable()).getCreatedFromResId());
	}

	@Test
	public void aSecondVoteOnTheSameItemIsRefusedOnThisDevice() throws Exception {
		GameNewsDetailActivity a = open(GameNewsDetailActivity.class, article(11));
		a.findViewById(R.id.gamenewsdetail_digup_rl).performClick();
		settle();
		a.findViewById(R.id.gamenewsdetail_digup_rl).performClick();
		assertEquals("您已赞过！", dialog());
		a.findViewById(R.id.gamenewsdetail_digdown_rl).performClick();
		assertEquals("您已赞过！", dialog());
		assertEquals("23", text(a, R.id.gamenewsdetail_digup_count));
		assertEquals(23, backend.find("news", "news_id", 11).optInt("likeCount"));
		assertEquals(2, backend.find("news", "news_id", 11).optInt("unlikeCount"));

		ActivityDetailActivity d = open(ActivityDetailActivity.class, event(2));
		d.findViewById(R.id.gamenewsdetail_digdown_rl).performClick();
		settle();
		d.findViewById(R.id.gamenewsdetail_digup_rl).performClick();
		assertEquals("您已踩过！", dialog());
		assertEquals(3, backend.find("activities", "activity_id", 2).optInt("likeCount"));
	}

	@Test
	public void emptyCommentLoggedOutCommentShortScoreAndClosedPoolAreRefused() throws Exception {
		AddCommentActivity add = open(AddCommentActivity.class);
		((EditText) add.findViewById(R.id.suggest_content)).setText("   ");
		add.findViewById(R.id.btn_right).performClick();
		assertEquals("不能为空", dialog());
		assertFalse(add.isFinishing());

		GameNewsDetailActivity a = open(GameNewsDetailActivity.class, article(12));
		a.findViewById(R.id.gamenewsdetail_toolbar_comment).performClick();
		assertEquals(LoginActivity.class.getName(), shadowOf(a).getNextStartedActivity().getComponent().getClassName());

		logIn("player2", "pass123");
		ActivityGoldPoolActivity p = open(ActivityGoldPoolActivity.class, pool(3));
		p.findViewById(R.id.matchgoldpool_icon).performClick();
		confirm();
		assertEquals("BB豆不足", dialog());
		assertEquals(300, backend.find("users", "id", 2).optInt("score"));
		assertEquals("7k BB豆", text(p, R.id.matchgoldpool_gold));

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
		return new Intent(RuntimeEnvironment.getApplication(), GameNewsDetailActivity.class).putExtra("url", backend.pageUrl("news", id))
				.putExtra("news_id", id);
	}

	private Intent event(int id) {
		return new Intent(RuntimeEnvironment.getApplication(), ActivityDetailActivity.class).putExtra("url", backend.pageUrl("activity", id))
				.putExtra("title", "活动").putExtra("activity_id", id);
	}

	private static Intent pool(int id) {
		return new Intent(RuntimeEnvironment.getApplication(), ActivityGoldPoolActivity.class).putExtra("activity_id", id);
	}

	/** Taps the menu's entry; the page it puts in the content. */
	private View menu(MainActivity main, int entry) {
		View item = main.getSupportFragmentManager().findFragmentById(R.id.menu).getView().findViewById(entry);
		beforeAnswers(() -> item.performClick());
		return content(main);
	}

	/**
	 * Takes the step and lets the screen lay out while the backend holds its answers. The lists fill
	 * their adapters' data on the pool thread, so a layout between that and the handler's message
	 * would meet a list that changed under it.
	 */
	private void beforeAnswers(Runnable step) {
		synchronized (backend) {
			step.run();
			shadowOf(Looper.getMainLooper()).idle();
		}
		settle();
	}

	private static View content(MainActivity main) {
		return main.getSupportFragmentManager().findFragmentById(R.id.content).getView();
	}

	private static String text(Activity a, int id) {
		return ((TextView) a.findViewById(id)).getText().toString();
	}

	private static String dialog() {
		return shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
	}

	/** Confirms the latest dialog; its message. */
	private static String confirm() {
		AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
		String message = shadowOf(d).getMessage().toString();
		d.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		settle();
		return message;
	}

	/** Types the text in AddCommentActivity, sends it, and hands its result back to the screen. */
	private static void comment(Activity screen, String text) {
		Intent request = shadowOf(screen).peekNextStartedActivityForResult().intent;
		AddCommentActivity add = next(screen);
		((EditText) add.findViewById(R.id.suggest_content)).setText(text);
		add.findViewById(R.id.btn_right).performClick();
		assertTrue(add.isFinishing());
		shadowOf(screen).receiveResult(request, shadowOf(add).getResultCode(), shadowOf(add).getResultIntent());
		settle();
	}

	/** The data rows of a pull-to-refresh list (its loading header and footer left out). */
	private static int rows(PullToRefreshListView list) {
		return ((HeaderViewListAdapter) list.getRefreshableView().getAdapter()).getWrappedAdapter().getCount();
	}

	private static void tapRow(ListView lv, int row) {
		int position = row + lv.getHeaderViewsCount();
		lv.performItemClick(lv.getChildAt(position - lv.getFirstVisiblePosition()), position, position);
	}

	/** Drags the list down from its top (down = true) or up from its end, as a finger would. */
	private void pull(PullToRefreshListView list, boolean down) {
		ListView lv = list.getRefreshableView();
		for (int i = 0; i < lv.getCount(); i++) {
			lv.scrollListBy(down ? -lv.getHeight() : lv.getHeight());
		}
		float x = list.getWidth() / 2f;
		float y = list.getHeight() / 2f;
		long t = SystemClock.uptimeMillis();
		list.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
		for (int i = 1; i <= 10; i++) {
			list.dispatchTouchEvent(MotionEvent.obtain(t, t + i * 10, MotionEvent.ACTION_MOVE, x, y + (down ? 60 : -60) * i, 0));
		}
		beforeAnswers(() -> list.dispatchTouchEvent(MotionEvent.obtain(t, t + 200, MotionEvent.ACTION_UP, x, y + (down ? 600 : -600), 0)));
	}
}
