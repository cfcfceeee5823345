/*
 * Runs the rewards, my-rewards, care, raffle and guess-the-number screens end to end through
 * AppRun. Each test logs in through the login screen, reaches a screen from the main shell or
 * opens it directly, and taps as a user would. It then checks both what the screen shows and the
 * rows the backend holds afterwards. backend.answer replaces a reply to test refusals and
 * malformed text. layoutBetween makes a list changed by a background call lay out again before
 * that change's message arrives.
 */
package com.lorlevio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.ListView;

import com.lorlevio.activity.GuessNumberActivity;
import com.lorlevio.activity.GuessNumberHistoryActivity;
import com.lorlevio.activity.LoginActivity;
import com.lorlevio.activity.MainActivity;
import com.lorlevio.activity.MyBenefitActivity;
import com.lorlevio.activity.RaffleActivity;
import com.handmark.pulltorefresh.library.PullToRefreshListView;

import java.time.Duration;
import java.util.List;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

/** Rewards (menu entry 5), my rewards and care (the "我" page), the raffle and guess the number (home page). */
public class BenefitTest extends AppRun {

	@Test
	public void rewardsFromMenuEntry5ExchangeLowersTheBalance() throws Exception {
		// The later checks on users id 1 show player1 is that row, starting with 5000.
		logIn("player1", "pass123");
		View page = menu(open(MainActivity.class), R.id.menu_list5);
		assertEquals("5000 BB豆", text(page, R.id.btn_right));
		assertTrue(texts(page), texts(page).contains("网吧包夜卡\n库存:5\n已兑换:12\n兑换条件3000 BB豆"));
		assertEquals(3, ((ListView) page.findViewById(R.id.benefit_listview)).getAdapter().getCount());
		assertEquals(2, ((ViewPager) page.findViewById(R.id.bibibenefit_view_pager)).getAdapter().getCount());

		// The tap only asks for confirmation; nothing changes until confirm().
		exchange(page, 0);
		assertEquals("确定要兑换网吧包夜卡吗？", dialog());
		// A good added before confirming shows the list reloads after the exchange: 3 rows become
		// 4.
		backend.insert("benefit_goods", new JSONObject().put("name", "机械键盘").put("needScore", 6000).put("count", 2));
		// The reloaded list is laid out between the call and its message, so a list changed on the
		// call's thread throws here.
		layoutBetween = (ListView) page.findViewById(R.id.benefit_listview);
		confirm();
		assertEquals("兑换成功！", ShadowToast.getTextOfLatestToast());
		// 5000 − 3000 = 2000; stock 5 becomes 4 and the exchanged count 12 becomes 13.
		assertEquals("2000 BB豆", text(page, R.id.btn_right));
		assertTrue(texts(page).contains("网吧包夜卡\n库存:4\n已兑换:13"));
		assertEquals(4, ((ListView) page.findViewById(R.id.benefit_listview)).getAdapter().getCount());
		assertEquals(2000, backend.find("users", "id", 1).getInt("score"));
		assertEquals(4, backend.find("benefit_goods", "id", 1).getInt("count"));

		// a bad ads reply still lists the goods and ends the progress
		layoutBetween = null;
		backend.answer("getbenefitads", "{oops}");
		page = menu(open(MainActivity.class), R.id.menu_list5);
		// The 3 goods plus the one inserted above, despite the unreadable ads reply.
		assertEquals(4, ((ListView) page.findViewById(R.id.benefit_listview)).getAdapter().getCount());
		assertFalse(loading());
	}

	@Test
	public void myRewardsFromTheMePage() throws Exception {
		logIn("captain", "pass123");
		MainActivity main = open(MainActivity.class);
		click(menu(main, R.id.menu_list6), R.id.setting_rl4);
		MyBenefitActivity mine = next(main);
		assertEquals("我的福利", text(mine, R.id.tv_title));
		// The expected count comes from the backend's rows for user 3, so it follows the data.
		assertEquals(backend.where("benefit_exchanges", "user_id", 3).size(),
				((ListView) mine.findViewById(R.id.mybenefit_listview)).getAdapter().getCount());
		assertTrue(texts(mine).contains("电竞鼠标垫"));
		assertEquals(View.GONE, mine.findViewById(R.id.mybenefit_none_tv).getVisibility());

		// a user with no exchange sees the empty text
		logIn("player1", "pass123");
		assertTrue(texts(open(MyBenefitActivity.class)).contains("暂无福利记录"));

		// a success without a list says the same and ends the progress
		backend.answer("getmybenefit", "{\"resCode\":\"10000\",\"resDesp\":\"\"}");
		assertTrue(texts(open(MyBenefitActivity.class)).contains("暂无福利记录"));
		assertFalse(loading());
	}

	@Test
	public void raffleFromTheHomePageCreditsTheDrawnPrize() throws Exception {
		logIn("player1", "pass123");
		// click() returns the main screen, so next() opens what home_btn3 started.
		RaffleActivity raffle = next(click(open(MainActivity.class), R.id.home_btn3));
		assertEquals("5000 BB豆", text(raffle, R.id.btn_right));

		click(raffle, R.id.raffle_start);
		// Advances the looper clock so the screen's messages delayed up to three seconds run.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
		List<JSONObject> draws = backend.rows("raffle_draws");
		assertEquals(1, draws.size());
		int prize = draws.get(0).getInt("prize");
		assertEquals("恭喜你获得了" + prize + "BB豆", dialog());
		// The start balance less 500 plus the drawn prize; a prize of 200 would give 4700.
		int balance = 5000 - 500 + prize;
		assertEquals(balance, backend.find("users", "id", 1).getInt("score"));
		assertEquals(balance + " BB豆", text(raffle, R.id.btn_right));
		// the screen stops on the slot whose picture shows that prize
		int[] slots = { R.id.raffle_zp1, R.id.raffle_zp3, R.id.raffle_zp5, R.id.raffle_zp7, R.id.raffle_zp4,
				R.id.raffle_zp8, R.id.raffle_zp2, R.id.raffle_zp6 };
		// result runs from 1; result 1 is raffle_zp1 and result 2 is raffle_zp3.
		assertEquals(View.VISIBLE, raffle.findViewById(slots[draws.get(0).getInt("result") - 1]).getVisibility());
	}

	@Test
	public void guessTheNumberFromTheHomePageThenItsHistory() throws Exception {
		logIn("player1", "pass123");
		GuessNumberActivity guess = next(click(open(MainActivity.class), R.id.home_btn2));
		assertTrue(texts(guess).contains("游戏鼠标\n快来猜吧！"));
		assertEquals("100BB豆一次", text(guess, R.id.gn_needscore));

		click(guess, R.id.gn_start_btn);
		assertEquals("请输入竞猜的3位数字", text(guess, R.id.gn_box_title));
		// 0, 4, 9, delete, 2 enters 042, since the delete key removes the 9.
		press(guess, R.id.gn_number0_btn, R.id.gn_number4_btn, R.id.gn_number9_btn, R.id.gn_number_del_btn,
				R.id.gn_number2_btn, R.id.gn_number_ok_btn);
		assertEquals("恭喜你，猜中了", dialog());
		assertEquals("恭喜你，猜中了", text(guess, R.id.gn_result_show));
		assertEquals(View.GONE, guess.findViewById(R.id.gn_box_bg_rl).getVisibility());
		// Round 3 records player1 as its winner; 5000 − 100 leaves 4900.
		assertEquals(1, backend.find("guess_rounds", "id", 3).getInt("user_id"));
		assertEquals(4900, backend.find("users", "id", 1).getInt("score"));

		GuessNumberHistoryActivity history = next(click(guess, R.id.btn_right));
		assertTrue(texts(history), texts(history).contains("游戏鼠标\n竞猜王:阿星\n042\n机械键盘\n竞猜王:阿星\n7214\n电竞耳机\n竞猜王:队长\n305"));
	}

	@Test
	public void careFromTheMePage() throws Exception {
		logIn("player1", "pass123");
		MainActivity main = open(MainActivity.class);
		// Entry setting_rl8 replaces the content page rather than starting a screen, hence
		// page(main).
		click(menu(main, R.id.menu_list6), R.id.setting_rl8);
		View page = page(main);
		assertEquals("碧碧关怀", text(page, R.id.tv_title));
		click(page, R.id.care_btn);
		assertEquals("已收到你的关怀申请，工作人员会尽快联系你！", dialog());
		assertEquals(1, backend.where("care_requests", "user_id", 1).size());

		// once a day
		click(page, R.id.care_btn);
		assertEquals("今天已经申请过关怀了，请耐心等待", dialog());
		assertEquals(1, backend.where("care_requests", "user_id", 1).size());
	}

	@Test
	public void exchangeAndRaffleNeedLoginEnoughBBDouAndStock() throws Exception {
		MainActivity main = open(MainActivity.class);
		View page = menu(main, R.id.menu_list5);
		// Logged out, the balance field is empty and tapping a good starts the login screen.
		assertEquals("", text(page, R.id.btn_right));
		exchange(page, 0);
		assertEquals(LoginActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());

		logIn("player2", "pass123");
		page = menu(open(MainActivity.class), R.id.menu_list5);
		// Row 1 asks for more than player2's 300; row 2 has no stock left. Neither changes a
		// balance or count.
		exchange(page, 1);
		confirm();
		assertEquals("BB豆不足", dialog());
		exchange(page, 2);
		confirm();
		assertEquals("该福利已兑换完", dialog());
		assertEquals(300, backend.find("users", "id", 2).getInt("score"));
		assertEquals(1, backend.find("benefit_goods", "id", 2).getInt("count"));
		assertEquals(0, backend.find("benefit_goods", "id", 3).getInt("count"));

		// The phone number goes to both the backend row and the app's user, so the two agree
		// before the raffle opens.
		backend.find("users", "id", 2).put("userPhone", "13800000002");
		MyApplication.mUserInfo.set_userPhone("13800000002");
		RaffleActivity raffle = open(RaffleActivity.class);
		click(raffle, R.id.raffle_start);
		assertEquals("BB豆不足", dialog());
		assertEquals(0, backend.rows("raffle_draws").size());
	}

	@Test
	public void guessNeedsAllDigitsAMissCostsTheStakeAndHistoryComesInPages() throws Exception {
		logIn("player1", "pass123");
		GuessNumberActivity guess = open(GuessNumberActivity.class);
		click(guess, R.id.gn_start_btn);
		// Two digits are refused before any try is written.
		press(guess, R.id.gn_number1_btn, R.id.gn_number2_btn, R.id.gn_number_ok_btn);
		assertEquals("请输入3位数字", dialog());
		assertEquals(0, backend.rows("guess_tries").size());

		// The third digit makes 123, a miss: 100 is taken and round 3's user_id becomes −1.
		press(guess, R.id.gn_number3_btn, R.id.gn_number_ok_btn);
		assertEquals("很遗憾，你没有猜中", dialog());
		assertEquals("上轮猜的数字是：123", text(guess, R.id.gn_result_show));
		assertEquals(4900, backend.find("users", "id", 1).getInt("score"));
		assertEquals(-1, backend.find("guess_rounds", "id", 3).getInt("user_id"));

		for (int i = 0; i < 19; i++) {
			backend.insert("guess_rounds", new JSONObject().put("name", "奖品" + i).put("number", "111").put("count", 3).put("user_id", 2));
		}
		GuessNumberHistoryActivity history = next(click(guess, R.id.btn_right));
		PullToRefreshListView list = (PullToRefreshListView) history.findViewById(R.id.guessnumber_history_listview);
		// The first page holds 20 rows, however many rounds the backend has.
		assertEquals(20, count(list));
		ListView lv = list.getRefreshableView();
		layoutBetween = lv;
		pull(list, false);
		assertEquals(21, count(list));
		// Position headers + 20 is the 21st data row, the one the pull from the end added.
		assertEquals("电竞耳机\n竞猜王:队长\n305\n", texts(lv.getAdapter().getView(lv.getHeaderViewsCount() + 20, null, lv)));
		// Pulling from the top reloads the first page only, back to 20.
		pull(list, true);
		assertEquals(20, count(list));

		// a refusal or an empty reply ends the pull
		backend.answer("getguessnumberhistory", "{\"resCode\":\"10001\",\"resDesp\":\"服务器忙\",\"res\":\"\"}");
		pull(list, true);
		assertEquals("服务器忙", dialog());
		assertFalse(list.isRefreshing());
		backend.answer("getguessnumberhistory", "");
		pull(list, true);
		assertFalse(list.isRefreshing());
	}

	/** Presses the keys (buttons) one after another. */
	private static void press(Activity a, int... keys) {
		for (int k : keys) {
			// Each click settles, so a key's work finishes before the next key.
			click(a, k);
		}
	}

	/** Taps a row of the rewards list. */
	private static void exchange(View page, int row) {
		ListView goods = (ListView) page.findViewById(R.id.benefit_listview);
		// The row's view is built fresh from the adapter; the position has no header offset.
		goods.performItemClick(goods.getAdapter().getView(row, null, goods), row, row);
		settle();
	}
}
