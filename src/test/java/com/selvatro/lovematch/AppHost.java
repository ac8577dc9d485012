package com.selvatro.lovematch;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.ad.AppConnect;
import android.ad.appoffer.DownloadManager;
import android.ad.appoffer.PointHelper;
import android.app.ActivityGroup;
import android.app.Application;
import android.app.TabActivity;
import android.app.sdksandbox.sandboxactivity.SdkSandboxActivityAuthority;
import android.content.Context;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.widget.TabHost;

import java.util.function.BooleanSupplier;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowEnvironment;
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

	@Before
	public void setUpHost() throws Exception {
		for (Class<?> c : new Class<?>[] { AppConnect.class, PointHelper.class, DownloadManager.class }) {
			for (java.lang.reflect.Field f : c.getDeclaredFields()) {
				if (f.getType() == c) {
					f.setAccessible(true);
					f.set(null, null);
				}
			}
		}
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		StubServer.start();
		StubServer.reset();
		app = RuntimeEnvironment.getApplication();
	}

	/** Starts the launcher activity the way Android does, from the manifest's launcher intent. */
	protected TabPage startApp() {
		Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
		TabPage page = Robolectric.buildActivity(TabPage.class, launch).setup().get();
		// The window manager tells the app its window shows; Robolectric's leaves it hidden.
		page.getWindow().getDecorView().getViewRootImpl().dispatchAppVisibility(true);
		shadowOf(Looper.getMainLooper()).idle();
		return page;
	}

	/** Runs the main looper until the condition holds (background threads post to it). */
	protected static void waitFor(String what, BooleanSupplier condition) {
		long end = System.currentTimeMillis() + 15000;
		while (true) {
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
				throw new AssertionError(e);
			}
		}
	}
}
