package com.lorlevio;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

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
		backend.reset();
		MyApplication.getInstance().setPool(pool);
		MyApplication.token = null;
		MyApplication.mUserInfo = null;
	}

	/**
	 * The app's pool in tests: a call runs on its own thread when the test lets the app go on, and
	 * never while the main thread runs, as if each call's work took no time. (A list that a call
	 * fills on its thread would otherwise meet a layout between the change and its message.)
	 */
	static final class Calls extends AbstractExecutorService {
		private final ConcurrentLinkedQueue<Runnable> waiting = new ConcurrentLinkedQueue<Runnable>();

		@Override
		public void execute(Runnable call) {
			waiting.add(call);
		}

		/** Runs the waiting calls one by one; says whether there were none. */
		boolean runWaiting() {
			boolean none = waiting.isEmpty();
			for (Runnable call; (call = waiting.poll()) != null;) {
				Thread t = new Thread(call);
				t.start();
				try {
					t.join(20000);
				} catch (InterruptedException e) {
					throw new RuntimeException(e);
				}
			}
			return none;
		}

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
			return true;
		}
	}

	private static final Calls pool = new Calls();

	/** Lets the app's calls and the main thread's messages run until both are quiet. */
	public static void settle() {
		long end = System.currentTimeMillis() + 20000;
		int quiet = 0;
		while (quiet < 2 && System.currentTimeMillis() < end) {
			boolean idle = pool.runWaiting() && shadowOf(Looper.getMainLooper()).isIdle();
			shadowOf(Looper.getMainLooper()).idle();
			quiet = idle ? quiet + 1 : 0;
		}
	}

	/** Settles until the condition holds, or fails after a while. */
	public static void await(BooleanSupplier condition) {
		long end = System.currentTimeMillis() + 20000;
		while (!condition.getAsBoolean()) {
			if (System.currentTimeMillis() > end) {
				throw new AssertionError("the screen did not get there");
			}
			pool.runWaiting();
			shadowOf(Looper.getMainLooper()).idle();
			sleep(15);
		}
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
		Intent it = shadowOf(from).getNextStartedActivity();
		if (it == null) {
			throw new AssertionError("no screen was started");
		}
		try {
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
		if (v.getVisibility() != View.VISIBLE) {
			return;
		}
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
		((TextView) login.findViewById(R.id.login_username)).setText(userName);
		((TextView) login.findViewById(R.id.login_pw)).setText(password);
		login.findViewById(R.id.login_btn).performClick();
		settle();
		org.junit.Assert.assertNotNull("logged in as " + userName, MyApplication.mUserInfo);
	}
}
