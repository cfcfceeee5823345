/*
 * Opens the activity that the package manager names as launcher and prints every text on its
 * window. If that screen holds the intro pager, it jumps to the last page, taps the picture and
 * prints the screen that follows. It ends by reporting how many pages the ad pager has. AppRun's
 * static helpers do the opening, settling, moving to the next activity and text collection, and
 * the tap target comes from StartTest.lastIntroPage.
 */
package com.lorlevio;

import static org.junit.Assert.assertNotNull;

import android.app.Activity;
import android.content.Intent;
import android.support.v4.view.ViewPager;
import android.view.View;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

/**
 * The start command (not a test; surefire's default patterns leave it out): starts the stand-in
 * backend, runs MyApplication and the manifest's launcher as Android would, and prints what the
 * screens show: the intro, then, after a tap on its last page, the main shell's home page.
 *
 * mvn test -Dtest=Start -Dsurefire.failIfNoSpecifiedTests=false
 */
public class Start extends AppRun {

	@Test
	public void start() {
		Intent launch = RuntimeEnvironment.getApplication().getPackageManager().getLaunchIntentForPackage("com.lorlevio");
		// A null intent means the manifest has no launcher entry, and the run stops here with that
		// message instead of a NullPointerException further on.
		assertNotNull("the manifest names no launcher", launch);
		Activity screen = AppRun.open(launcherClass(launch), launch);
		show(screen);

		ViewPager pager = (ViewPager) screen.findViewById(R.id.pager_welcome);
		// The pager is null when the launcher screen has no intro, and then the screen already
		// shown is the one searched for the ad carousel below.
		if (pager != null) {
			System.out.println("(intro: " + pager.getAdapter().getCount() + " pictures; tapping the last one)");
			// Only the last page's picture is clickable, so the pager is moved to the last index
			// and settled before lastIntroPage looks for that picture.
			pager.setCurrentItem(pager.getAdapter().getCount() - 1);
			AppRun.settle();
			StartTest.lastIntroPage(pager).performClick();
			screen = AppRun.next(screen);
			show(screen);
		}
		ViewPager ads = (ViewPager) screen.findViewById(R.id.main_lol_match_view_pager);
		// The adapter is checked too, because a pager found before its content is set has nothing
		// to count.
		if (ads != null && ads.getAdapter() != null) {
			System.out.println("(ad carousel: " + ads.getAdapter().getCount() + " ads)");
		}
	}

	@SuppressWarnings("unchecked")
	private static Class<Activity> launcherClass(Intent launch) {
		try {
			// The launch intent's component carries the class name. The unchecked cast assumes it
			// names an Activity, which AppRun.open needs.
			return (Class<Activity>) Class.forName(launch.getComponent().getClassName());
		} catch (ClassNotFoundException e) {
			// A missing class is rethrown unchecked so that start, which declares no exceptions,
			// fails with it.
			throw new RuntimeException(e);
		}
	}

	private static void show(Activity screen) {
		System.out.println("===== " + screen.getClass().getSimpleName() + " =====");
		// The decor view is the window's root, so texts gathers the action bar and the content
		// alike.
		View root = screen.getWindow().getDecorView();
		System.out.print(AppRun.texts(root));
		System.out.println("=====");
	}
}
