package com.selvatro.lovematch;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.ad.AppConnect;
import android.ad.appoffer.DownloadManager;
import android.ad.appoffer.PointHelper;
import android.ad.PushAdService;
import android.ad.UpdatePointsLinstener;
import android.app.Activity;
import android.app.ActivityGroup;
import android.app.AlertDialog;
import android.app.Application;
import android.app.TabActivity;
import android.app.sdksandbox.sandboxactivity.SdkSandboxActivityAuthority;
import android.content.Context;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.widget.EditText;
import android.widget.TabHost;

import java.util.function.BooleanSupplier;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowViewGroup;

import stubserver.StubServer;

/**
 * The host set-up shared by the tests and the start: Android as Robolectric gives it, with the
 * framework's own TabHost, TabActivity and ActivityGroup code running (robolectric.properties
 * registers the shadows below, which replace Robolectric's fakes of them), external storage
 * mounted, the app's singletons new for each run and the stub server up.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppHost {
	/**
	 * Empty shadows: with nothing overridden, the framework's own TabHost code runs.
	 */
	@Implements(TabHost.class)
	public static class TabHostShadow extends ShadowViewGroup {
	}

	@Implements(TabHost.TabSpec.class)
	public static class TabSpecShadow {
	}

	@Implements(TabActivity.class)
	public static class TabActivityShadow extends ShadowActivity {
	}

	@Implements(ActivityGroup.class)
	public static class ActivityGroupShadow extends ShadowActivity {
	}

	/** LocalActivityManager launches with a null context, which this check can't take. */
	@Implements(value = SdkSandboxActivityAuthority.class, isInAndroidSdk = false)
	public static class SandboxAuthorityShadow {
		@Implementation
		protected static boolean isSdkSandboxActivityIntent(Context context, Intent intent) {
			return false;
		}
	}

	protected Application app;
	/** The launcher activity as startApp() last created it. */
	protected ActivityController<TabPage> launched;

	@Before
	public void setUpHost() throws Exception {
		// Must run before anything asks for AppConnect, PointHelper or DownloadManager in this
		// test.
		newProcess();
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		StubServer.start();
		StubServer.reset();
		app = RuntimeEnvironment.getApplication();
	}

	/** Forgets the app's singletons, as a new process of the app would start without them. */
	protected static void newProcess() throws Exception {
		// Any static field typed as its own class is cleared; other static fields keep their
		// values.
		for (Class<?> c : new Class<?>[] { AppConnect.class, PointHelper.class, DownloadManager.class }) {
			for (java.lang.reflect.Field f : c.getDeclaredFields()) {
				// A holder declared final would make Field.set throw, so these fields must not be
				// final.
				if (f.getType() == c) {
					f.setAccessible(true);
					f.set(null, null);
				}
			}
		}
	}

	/** Starts the launcher activity the way Android does, from the manifest's launcher intent. */
	protected TabPage startApp() {
		Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
		launched = Robolectric.buildActivity(TabPage.class, launch).setup();
		TabPage page = launched.get();
		// The window manager tells the app its window shows; Robolectric's leaves it hidden.
		page.getWindow().getDecorView().getViewRootImpl().dispatchAppVisibility(true);
		// Runs what the launch posted to the main looper before the tabs are handed out.
		shadowOf(Looper.getMainLooper()).idle();
		return page;
	}

	protected static PhoneMatchActivity phoneTab(TabPage page) {
		return (PhoneMatchActivity) page.getLocalActivityManager().getActivity("tab0");
	}

	protected static QQMatchActivity qqTab(TabPage page) {
		// The tab's activity is created when its tab is shown, so the tab is selected before the
		// lookup.
		page.getTabHost().setCurrentTab(1);
		return (QQMatchActivity) page.getLocalActivityManager().getActivity("tab1");
	}

	/** Types the two numbers into the tab's fields and presses its submit button. */
	protected static void submit(Activity tab, String user, String ta) {
		boolean phone = tab instanceof PhoneMatchActivity;
		((EditText) tab.findViewById(phone ? R.id.userPhone_edit : R.id.userQQ_edit)).setText(user);
		((EditText) tab.findViewById(phone ? R.id.taPhone_edit : R.id.taQQ_edit)).setText(ta);
		tab.findViewById(phone ? R.id.phone_submit : R.id.qq_submit).performClick();
	}

	/** Waits for a showing AlertDialog with this title. */
	protected static AlertDialog waitForDialog(String title) {
		// Only the latest dialog counts: an earlier one with this title no longer matches once
		// another shows.
		waitFor("dialog " + title, () -> ShadowDialog.getLatestDialog() instanceof AlertDialog
				&& ShadowDialog.getLatestDialog().isShowing()
				&& title.equals(String.valueOf(shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).getTitle())));
		return (AlertDialog) ShadowDialog.getLatestDialog();
	}

	protected static String waitForToast() {
		waitFor("a toast", () -> ShadowToast.getLatestToast() != null);
		return ShadowToast.getTextOfLatestToast();
	}

	protected int points() {
		// The total is read only if the listener runs before getPoints returns; otherwise, or on
		// failure, this returns 0.
		int[] points = new int[1];
		PointHelper.getInstanse(app).getPoints(new UpdatePointsLinstener() {
			public void getUpdatePoints(String currencyName, int pointTotal) {
				points[0] = pointTotal;
			}

			public void getUpdatePointsFailed(String error) {
			}
		});
		return points[0];
	}

	/** The next activity the app asked Android to start. */
	protected Intent nextStarted() {
		// Takes the intent off Robolectric's queue, so each started activity is returned once.
		return shadowOf(app).getNextStartedActivity();
	}

	/** Waits for the next activity start the app asks for (from any thread). */
	protected Intent waitForStarted() {
		Intent[] next = new Intent[1];
		waitFor("an activity start", () -> (next[0] = nextStarted()) != null);
		return next[0];
	}

	/** Runs a started service as Android does and waits until it stops itself. */
	protected void runService(Intent intent) {
		ServiceController<PushAdService> service = Robolectric.buildService(PushAdService.class, intent).create();
		// Flags 0, start id 1.
		service.startCommand(0, 1);
		waitFor("the service", () -> shadowOf(service.get()).isStoppedBySelf());
	}

	/** Runs the main looper until the condition holds (background threads post to it). */
	protected static void waitFor(String what, BooleanSupplier condition) {
		// 15 s of real time; each round also moves the looper clock 50 ms, so delayed posts like
		// the ad rotation run.
		long end = System.currentTimeMillis() + 15000;
		while (true) {
			// Idle first, so a condition already met after pending posts returns without sleeping.
			shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(50));
			if (condition.getAsBoolean()) {
				return;
			}
			if (System.currentTimeMillis() > end) {
				fail("timed out waiting for " + what);
			}
			try {
				Thread.sleep(20);
			} catch (InterruptedException e) {
				// An interrupt ends the test as a failure instead of being swallowed.
				throw new AssertionError(e);
			}
		}
	}
}
