/*
 * Gives the app's Robolectric tests a common base. Before each test it resets the backend, clears
 * the logged-in user and token, and hands the app a pool that only queues background work.
 * settle() and await() then take turns running that work and the main looper: each queued call
 * runs on a fresh thread that the test thread waits for, so calls and the messages they post run
 * in a fixed order. The helpers for opening screens, typing, clicking, swiping and answering
 * dialogs all end by settling, so a test can assert on the screen straight after each step.
 */
package com.lorlevio;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.app.Fragment;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.HeaderViewListAdapter;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.lorlevio.activity.MainActivity;
import com.lorlevio.util.SortListView.SortModel;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.AbstractExecutorService;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import stubserver.Backend;

/**
 * What the app's tests share: the stand-in backend, reset before each test, and ways to let the
 * app's background calls finish the way the running app would.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppRun {

	protected Backend backend;

	@Before
	public void startBackend() {
		backend = Backend.get();
		// Runs before every test, so each test meets the backend as reset() leaves it, whatever an
		// earlier test wrote.
		backend.reset();
		// The pool only queues, so the app's background work waits until settle() or await()
		// drains it.
		MyApplication.getInstance().setPool(pool);
		// Login state is static and outlives a test; clearing it lets logIn's assertion tell this
		// test's login apart from an earlier one.
		MyApplication.token = null;
		MyApplication.mUserInfo = null;
		// layoutBetween is static; clearing it keeps a list from an earlier test from being laid
		// out again in this one.
		layoutBetween = null;
	}

	/**
	 * The app's pool in tests: a call runs on its own thread when the test lets the app go on, and
	 * never while the main thread runs, as if each call's work took no time. (A list that a call
	 * fills on its thread would otherwise meet a layout between the change and its message.)
	 */
	static final class Calls extends AbstractExecutorService {
		/**
		 * A concurrent queue, since a running call may queue more work from its own thread while
		 * runWaiting polls on the test thread.
		 */
		private final ConcurrentLinkedQueue<Runnable> waiting = new ConcurrentLinkedQueue<Runnable>();

		@Override
		public void execute(Runnable call) {
			// Nothing runs here; the call waits for runWaiting.
			waiting.add(call);
		}

		/** Runs the waiting calls one by one; says whether there were none. */
		boolean runWaiting() {
			// Measured before draining, so a pass that ran any call reports work even if the queue
			// is empty afterwards, and settle() goes round again.
			boolean none = waiting.isEmpty();
			// Polls until empty, so calls queued by a call running in this pass also run in this
			// pass.
			for (Runnable call; (call = waiting.poll()) != null;) {
				// A separate thread, so the call runs off the main thread; the join keeps calls
				// one after another and never alongside the looper.
				Thread t = new Thread(call);
				t.start();
				try {
					// Waits at most 20 s; after that the loop moves on while the thread may still
					// run.
					t.join(20000);
				} catch (InterruptedException e) {
					throw new RuntimeException(e);
				}
			}
			return none;
		}

		/**
		 * Shutdown does nothing: the one static pool serves every test and never refuses work.
		 */
		@Override
		public void shutdown() {
		}

		@Override
		public List<Runnable> shutdownNow() {
			return new ArrayList<Runnable>();
		}

		@Override
		public boolean isShutdown() {
			return false;
		}

		@Override
		public boolean isTerminated() {
			return false;
		}

		@Override
		public boolean awaitTermination(long timeout, TimeUnit unit) {
			// Reports termination at once, so code that waits on the pool never blocks.
			return true;
		}
	}

	/**
	 * Static, so every test and the app share the same queue; startBackend only re-hands it to the
	 * app.
	 */
	private static final Calls pool = new Calls();

	/**
	 * A list that settle() lays out again after the app's calls ran and before their messages, as a
	 * touch can: a list that a call changed on its thread then throws, as it would on a phone.
	 */
	protected static AbsListView layoutBetween;

	/** Runs the waiting calls, then lays out layoutBetween; says whether there were none. */
	private static boolean runCalls() {
		boolean none = pool.runWaiting();
		// The list is laid out again only when calls actually ran, since only they can have
		// changed its data off the main thread.
		if (!none && layoutBetween != null) {
			layoutBetween.onTouchModeChanged(true);
		}
		return none;
	}

	/** Lets the app's calls and the main thread's messages run until both are quiet. */
	public static void settle() {
		// A 20 s limit; if the app never goes quiet, settle() returns without failing.
		long end = System.currentTimeMillis() + 20000;
		int quiet = 0;
		// Needs two quiet passes in a row. Example: pass 1 runs a call (quiet 0); pass 2 finds no
		// calls and an idle looper (1); pass 3 the same (2), stop. The second pass confirms that
		// idling posted no new work.
		while (quiet < 2 && System.currentTimeMillis() < end) {
			// runCalls always runs; isIdle is read only when no calls waited.
			boolean idle = runCalls() && shadowOf(Looper.getMainLooper()).isIdle();
			// Runs the main looper's pending messages, including those the calls just posted.
			shadowOf(Looper.getMainLooper()).idle();
			quiet = idle ? quiet + 1 : 0;
		}
	}

	/** Settles until the condition holds, or fails after a while. */
	public static void await(BooleanSupplier condition) {
		long end = System.currentTimeMillis() + 20000;
		// The condition is tested first, so one that already holds costs only the final settle().
		while (!condition.getAsBoolean()) {
			if (System.currentTimeMillis() > end) {
				throw new AssertionError("the screen did not get there");
			}
			runCalls();
			shadowOf(Looper.getMainLooper()).idle();
			// Keeps the loop from spinning while the deadline runs.
			sleep(15);
		}
		// Lets work started by the round that met the condition finish too.
		settle();
	}

	private static void sleep(long ms) {
		try {
			Thread.sleep(ms);
		} catch (InterruptedException e) {
			throw new RuntimeException(e);
		}
	}

	/** Opens a screen as Android would, and lets its first calls finish. */
	public static <T extends Activity> T open(Class<T> screen, Intent intent) {
		// setup() takes the screen through create, start and resume and makes it visible; settle()
		// then runs the calls it started.
		T a = Robolectric.buildActivity(screen, intent).setup().get();
		settle();
		return a;
	}

	public static <T extends Activity> T open(Class<T> screen) {
		return open(screen, null);
	}

	/** The activity that the given one started last, opened as Android would. */
	@SuppressWarnings("unchecked")
	public static <T extends Activity> T next(Activity from) {
		// Robolectric removes the intent it returns, so a second call sees the one started before
		// it, or null.
		Intent it = shadowOf(from).getNextStartedActivity();
		if (it == null) {
			throw new AssertionError("no screen was started");
		}
		try {
			// The intent itself goes to the new screen, so its extras arrive as on a phone.
			return open((Class<T>) Class.forName(it.getComponent().getClassName()), it);
		} catch (ClassNotFoundException e) {
			throw new RuntimeException(e);
		}
	}

	/** The texts that the view and its children show, one line each. */
	public static String texts(View v) {
		StringBuilder sb = new StringBuilder();
		collect(v, sb);
		return sb.toString();
	}

	private static void collect(View v, StringBuilder sb) {
		// A hidden or gone view is skipped with all its children.
		if (v.getVisibility() != View.VISIBLE) {
			return;
		}
		// Empty texts add no line; texts come depth-first in child order, each followed by '\n'.
		if (v instanceof TextView && ((TextView) v).getText().length() > 0) {
			sb.append(((TextView) v).getText()).append('\n');
		}
		if (v instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
				collect(((ViewGroup) v).getChildAt(i), sb);
			}
		}
	}

	public static String texts(Activity a) {
		return texts(a.getWindow().getDecorView());
	}

	/** Logs in through the app's own LoginActivity, as a user would, and checks that it worked. */
	protected void logIn(String userName, String password) {
		Activity login = open(com.lorlevio.activity.LoginActivity.class);
		type(login, R.id.login_username, userName);
		type(login, R.id.login_pw, password);
		click(login, R.id.login_btn);
		// startBackend cleared mUserInfo, so null here means this login failed.
		org.junit.Assert.assertNotNull("logged in as " + userName, MyApplication.mUserInfo);
	}

	/** Logs in on the log-in screen that the screen started for a result, and gives the screen that result. */
	protected void logInFor(Activity screen, String userName, String password) {
		// Must be read before the screen starts anything else for a result, since reading removes
		// it.
		Intent login = shadowOf(screen).getNextStartedActivityForResult().intent;
		logIn(userName, password);
		// Hands the screen RESULT_OK with no data, as the finished login screen would.
		shadowOf(screen).receiveResult(login, Activity.RESULT_OK, null);
		settle();
	}

	// ----- the main shell -----

	/** The view of the sliding menu's own fragment (the menu layer holds a copy without listeners). */
	public static View menu(MainActivity main) {
		return main.getSupportFragmentManager().findFragmentById(R.id.menu).getView();
	}

	/** Taps the menu's entry (R.id.menu_listN); the page it puts in the content. */
	public static View menu(MainActivity main, int entry) {
		// click() settles, so the page has loaded its data before it is returned.
		click(menu(main), entry);
		return page(main);
	}

	/** The fragment in the main shell's content. */
	public static Fragment content(MainActivity main) {
		return main.getSupportFragmentManager().findFragmentById(R.id.content);
	}

	/** The view of the page in the main shell's content. */
	public static View page(MainActivity main) {
		return content(main).getView();
	}

	// ----- views -----

	/** The text of the view with the id. */
	public static String text(View root, int id) {
		// Throws if no view has the id or the view is not a TextView.
		return ((TextView) root.findViewById(id)).getText().toString();
	}

	public static String text(Activity a, int id) {
		return text(a.getWindow().getDecorView(), id);
	}

	/** Puts the text in the field with the id, as typing would. */
	public static void type(View root, int id, String text) {
		((TextView) root.findViewById(id)).setText(text);
	}

	public static void type(Activity a, int id, String text) {
		type(a.getWindow().getDecorView(), id, text);
	}

	/** Clicks the view with the id and lets the app go on. */
	public static void click(View root, int id) {
		// performClick runs the listener at once; settle() then runs the work it queued.
		root.findViewById(id).performClick();
		settle();
	}

	/** Clicks the screen's view with the id and lets the app go on; the screen. */
	public static <T extends Activity> T click(T a, int id) {
		click(a.getWindow().getDecorView(), id);
		return a;
	}

	// ----- lists -----

	/** The data rows of a list (its header and footer views left out). */
	public static int count(ListView list) {
		ListAdapter a = list.getAdapter();
		// Headers or footers wrap the adapter; unwrapping leaves data rows only. Example: one
		// header and 20 rows give getCount 21 on the list's adapter, count 20.
		if (a instanceof HeaderViewListAdapter) {
			a = ((HeaderViewListAdapter) a).getWrappedAdapter();
		}
		return a == null ? 0 : a.getCount();
	}

	public static int count(PullToRefreshListView list) {
		return count(list.getRefreshableView());
	}

	/** Taps the list's data row (counted after its header views) through the row's shown view. */
	public static void tapRow(ListView list, int row) {
		// Example: one header, row 2 and first visible position 0 give position 3 and child 3; the
		// row must be on screen or the view is null.
		int position = row + list.getHeaderViewsCount();
		list.performItemClick(list.getChildAt(position - list.getFirstVisiblePosition()), position, position);
	}

	/** Taps the row that shows the name (of a province or school) and lets the app go on. */
	public static void tapRow(Activity a, int listId, String name) {
		ListView list = (ListView) a.findViewById(listId);
		// Items must be SortModel; index i is used as the position with no header offset and no
		// view.
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			if (((SortModel) list.getAdapter().getItem(i)).getName().equals(name)) {
				list.performItemClick(null, i, i);
				settle();
				return;
			}
		}
		throw new AssertionError(name + " is not in the list");
	}

	/** The shown row of the list that holds the text. */
	public static View row(ListView list, String text) {
		// Only rows laid out now are searched, not rows scrolled out of the list.
		for (int i = 0; i < list.getChildCount(); i++) {
			if (texts(list.getChildAt(i)).contains(text)) {
				return list.getChildAt(i);
			}
		}
		throw new AssertionError("no row shows " + text);
	}

	/**
	 * Drags the list down from its top (down = true) or up from its end, as a finger would, and
	 * lets the app go on.
	 */
	public static void pull(PullToRefreshListView list, boolean down) {
		ListView lv = list.getRefreshableView();
		// One list height per item is far more than needed to reach the top or the end, so the
		// drag starts there.
		for (int i = 0; i < lv.getCount(); i++) {
			lv.scrollListBy(down ? -lv.getHeight() : lv.getHeight());
		}
		// A positive dy drags the finger down, which pulls from the top.
		swipe(list, 0, down ? 600 : -600);
	}

	/**
	 * A finger's drag from the middle of the view by (dx, dy), given to the window as a touch is, so
	 * that the views around it (the main shell's sliding menu) see it first; lets the app go on.
	 */
	public static void swipe(View v, float dx, float dy) {
		int[] at = new int[2];
		v.getLocationInWindow(at);
		// The touch goes to the root view, so parents that intercept touches see it before the
		// list.
		View window = v.getRootView();
		float x = at[0] + v.getWidth() / 2f;
		float y = at[1] + v.getHeight() / 2f;
		long t = SystemClock.uptimeMillis();
		window.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
		for (int i = 1; i <= 10; i++) {
			// Ten steps, each a tenth of the way 10 ms apart. Example: dy 600 moves to y+60, y+120
			// … y+600, then lifts at 200 ms.
			window.dispatchTouchEvent(MotionEvent.obtain(t, t + i * 10, MotionEvent.ACTION_MOVE, x + dx * i / 10, y + dy * i / 10, 0));
		}
		window.dispatchTouchEvent(MotionEvent.obtain(t, t + 200, MotionEvent.ACTION_UP, x + dx, y + dy, 0));
		settle();
	}

	// ----- dialogs -----

	/** Whether a loading dialog still shows. */
	public static boolean loading() {
		// Robolectric lists every dialog ever shown, so isShowing leaves out those already
		// dismissed.
		for (Dialog d : ShadowDialog.getShownDialogs()) {
			if (d instanceof ProgressDialog && d.isShowing()) {
				return true;
			}
		}
		return false;
	}

	/** The alert dialog shown last (a loading dialog left out). */
	public static AlertDialog latestAlert() {
		List<Dialog> shown = ShadowDialog.getShownDialogs();
		// Walks from the end so the newest wins; ProgressDialog is an AlertDialog and must be
		// excluded by name.
		for (int i = shown.size() - 1; i >= 0; i--) {
			if (shown.get(i) instanceof AlertDialog && !(shown.get(i) instanceof ProgressDialog)) {
				return (AlertDialog) shown.get(i);
			}
		}
		throw new AssertionError("no dialog was shown");
	}

	/** The message of the alert dialog shown last. */
	public static String dialog() {
		// String.valueOf turns a null message into "null" rather than throwing.
		return String.valueOf(shadowOf(latestAlert()).getMessage());
	}

	/** The message of the alert dialog shown last, which is then dismissed. */
	public static String dismissDialog() {
		AlertDialog d = latestAlert();
		String message = String.valueOf(shadowOf(d).getMessage());
		d.dismiss();
		return message;
	}

	/** Taps a bet button, picks the stake at that place of the list and confirms. */
	public static void stake(Activity bet, int button, int which) {
		// No settle here: the stake list must already be showing after the click.
		bet.findViewById(button).performClick();
		latestAlert().getListView().performItemClick(null, which, which);
		confirm();
	}

	/** Confirms the alert dialog shown last and lets the app go on; its message. */
	public static String confirm() {
		AlertDialog d = latestAlert();
		String message = String.valueOf(shadowOf(d).getMessage());
		// Clicks the positive button as a finger would; the dialog's listener then runs.
		d.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		settle();
		return message;
	}
}
