/*
 * Drives the app's first start and its home screen under Robolectric, with the backend object
 * inherited from AppRun. The intro pager leads to the main shell and clears FLAG_INIT. The home
 * lists fill from backend rows and reload from them, the daily check-in and the update prompt each
 * act once, and the side menu swaps the content. Tests set up state by writing the lorlevio shared
 * preferences or MyApplication.token before opening a screen. They then assert on the shown texts,
 * the adapter counts and the backend rows. lastIntroPage is also used by Start.
 */
package com.lorlevio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.lorlevio.activity.MainActivity;
import com.lorlevio.activity.WelcomeActivity;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

public class StartTest extends AppRun {

	@Test
	public void launcherShowsIntroThenHomeFilledFromBackend() throws Exception {
		WelcomeActivity welcome = open(WelcomeActivity.class);
		ViewPager pager = (ViewPager) welcome.findViewById(R.id.pager_welcome);
		// The intro has four pages, so index 3 is the last one, whose picture alone can be tapped.
		assertEquals(4, pager.getAdapter().getCount());
		pager.setCurrentItem(3);
		settle();
		lastIntroPage(pager).performClick();
		assertTrue(welcome.isFinishing());
		// The default of true makes this fail when the key was never written, so it proves the tap
		// stored false.
		assertFalse(prefs().getBoolean("FLAG_INIT", true));

		MainActivity main = next(welcome);
		String home = texts(main);
		// the upcoming matches (not the past ones) and the latest news
		assertTrue(home, home.contains("东大先锋") && home.contains("小组赛第一轮") && home.contains("周末开黑活动预告"));
		assertFalse(home, home.contains("揭幕战"));
		assertEquals(3, ((ListView) main.findViewById(R.id.main_home_matchlist)).getAdapter().getCount());
		assertEquals(5, ((ListView) main.findViewById(R.id.main_home_teamlist)).getAdapter().getCount());
		// The carousel must have one page per row of the ads table, whatever that table holds.
		assertEquals(backend.rows("ads").size(), ((ViewPager) main.findViewById(R.id.main_lol_match_view_pager)).getAdapter().getCount());

		// from now on the launcher goes straight to the main shell
		WelcomeActivity again = open(WelcomeActivity.class);
		assertTrue(again.isFinishing());
		// The second launch finishes at once and starts MainActivity directly, because FLAG_INIT
		// is now false.
		assertEquals(MainActivity.class.getName(), shadowOf(again).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void homeListsReloadWhileShownAfterABet() throws Exception {
		logIn("player1", "pass123");
		MainActivity main = open(MainActivity.class);
		ListView matches = (ListView) main.findViewById(R.id.main_home_matchlist);
		tapRow(matches, 0);
		// Tapping the first match starts the bet screen for a result, and its intent is kept so
		// the result can be delivered later.
		Intent bet = shadowOf(main).getNextStartedActivityForResult().intent;
		// Match 5 is removed before RESULT_OK arrives, so the reload that this result triggers
		// must show one row fewer: 3 becomes 2.
		backend.delete("matches", backend.find("matches", "match_id", 5));
		layoutBetween = matches;
		shadowOf(main).receiveResult(bet, Activity.RESULT_OK, new Intent());
		settle();
		assertEquals(2, matches.getAdapter().getCount());
	}

	@Test
	public void checkinGivesBBDouOnceADay() throws Exception {
		// Marking the intro as seen makes WelcomeActivity hand over straight to MainActivity,
		// which next returns.
		prefs().edit().putBoolean("FLAG_INIT", false).commit();
		// A token for user 1, whose backend score the check-in changes.
		MyApplication.token = backend.newToken(1);
		MainActivity main = next(open(WelcomeActivity.class));
		TextView checkin = (TextView) main.findViewById(R.id.home_btn1);

		checkin.performClick();
		settle();
		assertEquals("成功领取100BB豆", dialog());
		// The first check-in adds 100 BB beans, so 5100 means user 1 started at 5000.
		assertEquals(5100, backend.find("users", "id", 1).getInt("score"));

		checkin.performClick();
		settle();
		assertTrue(dialog().contains("已经签到"));
		// A refused second check-in on the same day must not touch the backend, so the score is
		// still 5100.
		assertEquals(5100, backend.find("users", "id", 1).getInt("score"));
	}

	@Test
	public void menuShowsUserAndSwitchesContent() {
		prefs().edit().putBoolean("FLAG_INIT", false).commit();
		MyApplication.token = backend.newToken(3);
		MainActivity main = next(open(WelcomeActivity.class));
		main.findViewById(R.id.btn_left).performClick();
		View menu = menu(main);
		assertTrue(menu.isShown());
		// The menu header shows the nickname of user 3, the owner of the token set above.
		assertEquals("队长", text(menu, R.id.nickname));

		click(menu, R.id.menu_list2);
		String shown = texts(main);
		assertFalse(menu.isShown());
		// menu_list2 replaces the home content with the news page and closes the drawer.
		assertTrue(shown, shown.contains("游戏资讯") && !shown.contains("近期赛事"));
	}

	@Test
	public void newerVersionIsOfferedOnceADay() throws Exception {
		prefs().edit().putBoolean("FLAG_INIT", false).commit();
		next(open(WelcomeActivity.class));
		// Before any versions row is inserted, no update dialog is shown.
		assertEquals(0, updatePrompts());
		backend.insert("versions", new JSONObject().put("major", 1).put("minor", 4).put("patch", 0)
				.put("url", "http://127.0.0.1/lorlevio-1.4.0.apk").put("note", "新增战队榜"));
		next(open(WelcomeActivity.class));
		// ShadowDialog keeps every dialog shown during the test, so the count adds up across
		// launches: 1 after this launch and still 1 after the third launch on the same day.
		assertEquals(1, updatePrompts());
		next(open(WelcomeActivity.class));
		assertEquals(1, updatePrompts());
	}

	/** The update dialogs shown so far. */
	private static int updatePrompts() {
		int n = 0;
		// Only alert dialogs with the update title count, and each one must carry the note of the
		// inserted version.
		for (Dialog d : ShadowDialog.getShownDialogs()) {
			if (d instanceof AlertDialog && "软件更新".equals(String.valueOf(shadowOf((AlertDialog) d).getTitle()))) {
				assertEquals("新增战队榜", shadowOf((AlertDialog) d).getMessage().toString());
				n++;
			}
		}
		return n;
	}

	private static android.content.SharedPreferences prefs() {
		// This is the same preferences file that holds FLAG_INIT, so the tests can preset or read
		// the first-start state.
		return RuntimeEnvironment.getApplication().getSharedPreferences("lorlevio", Context.MODE_PRIVATE);
	}

	/** The picture of the intro's last page: the only one that can be tapped. */
	static View lastIntroPage(View v) {
		// Depth-first search of the view tree for the intro picture that is clickable. The
		// pictures of the other pages share the id but are not clickable, so they are passed over.
		if (v.getId() == R.id.iv_fragment_welcome && v.isClickable()) {
			return v;
		}
		if (v instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
				View found = lastIntroPage(((ViewGroup) v).getChildAt(i));
				if (found != null) {
					return found;
				}
			}
		}
		// This is reached only when no child of the pager held the picture. It fails the test
		// there, because the last page is not laid out, rather than letting the search go on
		// elsewhere.
		if (v instanceof ViewPager) {
			throw new AssertionError("the intro's last page is not showing");
		}
		// Null lets the caller's loop go on to the next sibling.
		return null;
	}
}
