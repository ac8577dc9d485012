/*
 * Robolectric tests of the offer wall and its download, install and push side against the stub
 * server: listing and ordering offers, downloads that can be resumed from a notification, points
 * for a downloaded offer installed within a minute, scheduling and posting push ads, and points
 * kept encrypted in preferences. Robolectric records the activities and services the app asks for
 * instead of running them, so the tests run them through launch and runService.
 */
package com.selvatro.lovematch;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.ad.AdInfo;
import android.ad.AppConnect;
import android.ad.InstallReceiver;
import android.ad.PushAdService;
import android.ad.Tools;
import android.ad.UpdatePointsLinstener;
import android.ad.appoffer.AppOffersActivity;
import android.ad.appoffer.DownloadManager;
import android.ad.appoffer.PointHelper;
import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ListView;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.time.Duration;
import java.util.Arrays;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import stubserver.StubServer;

public class OffersTest extends AppHost {
	/**
	 * The notes package, used where a download must break off and later resume.
	 */
	private static final String NOTES = "http://client.offers.example/files/com.example.notes.apk";

	private static AppOffersActivity.AppOffersLayout wall(AppOffersActivity activity) {
		// The wall's whole layout is the first child of the activity's content view.
		return (AppOffersActivity.AppOffersLayout) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
	}

	private static String[] titles(ListView list) {
		String[] titles = new String[list.getAdapter().getCount()];
		for (int i = 0; i < titles.length; i++) {
			titles[i] = ((AdInfo) list.getAdapter().getItem(i)).title;
		}
		return titles;
	}

	/** Launches the wall as Android does: when it finishes in onCreate, it gets no further callbacks. */
	private static AppOffersActivity launch(Intent intent) {
		ActivityController<AppOffersActivity> wall = Robolectric.buildActivity(AppOffersActivity.class, intent).create();
		if (wall.get().isFinishing()) {
			return wall.destroy().get();
		}
		// Otherwise the activity goes through start, postCreate, resume and visible, so its views
		// are attached and shown.
		return wall.start().postCreate(null).resume().visible().get();
	}

	/** The app running, the offer wall opened as its dialogs open it. */
	private AppOffersActivity openWall() {
		// The wall is asked for from the phone tab of a running app, and the recorded start is
		// then launched by hand.
		AppConnect.getInstance(app).showAppOffers(phoneTab(startApp()));
		return launch(waitForStarted());
	}

	private NotificationManager notifications() {
		return (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
	}

	private static byte[] stubFile(String name) throws Exception {
		return Files.readAllBytes(new File("stubs/data/files/" + name).toPath());
	}

	private static File downloads() {
		return new File(Environment.getExternalStorageDirectory(), "download");
	}

	/** Installs a package with a launcher activity, as the package installer would. */
	private void install(String packageName) {
		// A MAIN/LAUNCHER activity named packageName.Main gives the package a launch intent.
		PackageInfo info = new PackageInfo();
		info.packageName = packageName;
		shadowOf(app.getPackageManager()).installPackage(info);
		ComponentName main = new ComponentName(packageName, packageName + ".Main");
		shadowOf(app.getPackageManager()).addActivityIfNotPresent(main);
		IntentFilter filter = new IntentFilter(Intent.ACTION_MAIN);
		filter.addCategory(Intent.CATEGORY_LAUNCHER);
		shadowOf(app.getPackageManager()).addIntentFilterForActivity(main, filter);
	}

	/** The package installer's broadcast. Robolectric registers the manifest's receiver without its
	 * package data scheme, so this hands it to the receiver as Android would. */
	private void packageAdded(String packageName) {
		new InstallReceiver().onReceive(app, new Intent(Intent.ACTION_PACKAGE_ADDED, Uri.parse("package:" + packageName)));
	}

	/** Downloads through DownloadManager and opens the install step it asks for; returns that intent. */
	private Intent downloadAndInstall(String url, String packageName, int point) {
		// Empty title and no listener; point is the award the install step carries.
		DownloadManager.getInstanse(app).download(app, 0, url, "", packageName, downloads(), point, null);
		Intent install = waitForStarted();
		launch(install);
		// Launching the install step must open the system installer with ACTION_VIEW.
		assertEquals(Intent.ACTION_VIEW, nextStarted().getAction());
		return install;
	}

	@Test
	public void offerWallListsOffersAndDownloadsOneToTheInstaller() throws Exception {
		// With 7 points the wall lists the two stub offers in order, shows the total in its header
		// and saves the list as offers.json in the app's files; the first offer's button downloads
		// the package, posts a done notification and asks for the install step carrying 20 points.
		PointHelper.getInstanse(app).awardPoints("test", 7, null);
		AppOffersActivity activity = openWall();
		ListView list = wall(activity).listView;
		waitFor("the offers", () -> list.getAdapter().getCount() > 0);
		assertArrayEquals(new String[] { "好听音乐", "随手记事本" }, titles(list));
		assertEquals("当前积分:7", wall(activity).headLayout.points.getText().toString());
		assertTrue(activity.getFileStreamPath("offers.json").exists());

		// With no view to recycle, getView builds a new row for the first offer, whose button can
		// be clicked directly.
		AppOffersActivity.AppOffersItemLayout item = (AppOffersActivity.AppOffersItemLayout) list.getAdapter().getView(0, null, list);
		assertEquals("免费下载", ((Button) item.download).getText().toString());
		((Button) item.download).performClick();
		Intent install = waitForStarted();
		assertEquals("install", install.getStringExtra("mode"));
		assertEquals(20, install.getIntExtra("point", 0));
		File apk = new File(downloads(), "com.example.music.apk");
		assertArrayEquals(stubFile("com.example.music.apk"), Files.readAllBytes(apk.toPath()));
		Notification done = shadowOf(notifications()).getNotification(install.getIntExtra("notificationID", 0));
		assertEquals("下载完成,点击安装", done.extras.getCharSequence(Notification.EXTRA_TEXT).toString());

		// The install step opens the installer on the file's URI with the package MIME type and
		// records the 20 points under com.example.music_p in the AdConfig preferences.
		launch(install);
		Intent installer = nextStarted();
		assertEquals(Intent.ACTION_VIEW, installer.getAction());
		assertEquals("application/vnd.android.package-archive", installer.getType());
		assertEquals(Uri.fromFile(apk), installer.getData());
		assertEquals(20, app.getSharedPreferences("AdConfig", 0).getInt("com.example.music_p", 0));

		((Button) wall(activity).headLayout.back).performClick();
		// The header's back button finishes the wall.
		assertTrue(activity.isFinishing());
	}

	@Test
	public void appsInstalledBeforeComeLastAndAFailedLoadCanBeRetried() throws Exception {
		// Marking com.example.music true in applist_<package> makes the wall treat it as installed
		// before: it moves to the end and its button reads 免费更新.
		app.getSharedPreferences("applist_" + app.getPackageName(), 0).edit().putBoolean("com.example.music", true).commit();
		// With the server down the first load fails and the reload button shows; finally brings
		// the server back before reload is pressed.
		StubServer.stop();
		AppOffersActivity activity;
		try {
			activity = openWall();
			waitFor("the reload button", () -> wall(activity).reLoad.getVisibility() == View.VISIBLE);
		} finally {
			StubServer.start();
		}
		wall(activity).reLoad.performClick();
		waitFor("the offers", () -> wall(activity).listView.getAdapter().getCount() > 0);
		assertArrayEquals(new String[] { "随手记事本", "好听音乐" }, titles(wall(activity).listView));
		AppOffersActivity.AppOffersItemLayout item = (AppOffersActivity.AppOffersItemLayout) wall(activity).listView.getAdapter().getView(1, null, wall(activity).listView);
		assertEquals("免费更新", ((Button) item.download).getText().toString());
	}

	@Test
	public void anInterruptedDownloadLeavesANotificationThatResumesIt() throws Exception {
		StubServer.stop();
		try {
			// With the server down the download breaks off and leaves a notification whose ticker
			// ends in 点击续传.
			DownloadManager.getInstanse(app).download(app, 0, NOTES, "随手记事本", "com.example.notes", downloads(), 5, null);
			waitFor("the notification", () -> shadowOf(notifications()).size() > 0
					&& shadowOf(notifications()).getAllNotifications().get(0).tickerText.toString().endsWith("点击续传"));
			// A second interrupted download leaves the first one's notification as it was.
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
			DownloadManager.getInstanse(app).download(app, 0, "http://client.offers.example/files/com.example.music.apk", "好听音乐", "com.example.music", downloads(), 20, null);
			waitFor("the second notification", () -> shadowOf(notifications()).size() > 1);
		} finally {
			StubServer.start();
		}
		Notification broken = shadowOf(notifications()).getAllNotifications().stream()
				.filter(n -> "随手记事本".equals(String.valueOf(n.extras.getCharSequence(Notification.EXTRA_TITLE)))).findFirst().get();
		// The notification's content intent is the resume request: mode redownload for
		// com.example.notes.
		Intent resume = shadowOf(broken.contentIntent).getSavedIntent();
		assertEquals("redownload", resume.getStringExtra("mode"));
		assertEquals("com.example.notes", resume.getStringExtra("packagename"));

		byte[] whole = stubFile("com.example.notes.apk");
		downloads().mkdirs();
		// A 2000-byte prefix in the .tmp file stands for the part already fetched; resuming must
		// complete it into the whole package.
		try (FileOutputStream part = new FileOutputStream(new File(downloads(), "com.example.notes.apk.tmp"))) {
			part.write(Arrays.copyOf(whole, 2000));
		}
		launch(resume);
		Intent install = waitForStarted();
		assertEquals("install", install.getStringExtra("mode"));
		assertArrayEquals(whole, Files.readAllBytes(new File(downloads(), "com.example.notes.apk").toPath()));

		// A server that ignores Range sends the whole file: it replaces the part instead of following it.
		new File(downloads(), "com.example.notes.apk").delete();
		try (FileOutputStream part = new FileOutputStream(new File(downloads(), "com.example.notes.apk.tmp"))) {
			part.write(Arrays.copyOf(whole, 2000));
		}
		StubServer.ranges = false;
		launch(resume);
		assertEquals("install", waitForStarted().getStringExtra("mode"));
		// Had the full reply been appended to the 2000-byte part, the file would be 2000 bytes
		// longer than the stub copy and this check would fail.
		assertArrayEquals(whole, Files.readAllBytes(new File(downloads(), "com.example.notes.apk").toPath()));
	}

	@Test
	public void installingADownloadedOfferAwardsItsPoints() {
		// The download's notification stays until the package is installed; 5 seconds later is
		// inside the award window.
		Intent installStep = downloadAndInstall("http://client.offers.example/files/com.example.music.apk", "com.example.music", 20);
		int notificationId = installStep.getIntExtra("notificationID", 0);
		assertTrue(shadowOf(notifications()).getNotification(notificationId) != null);
		install("com.example.music");
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));

		packageAdded("com.example.music");
		// Installing within the window gives the 20 points with a toast, opens the new app,
		// removes the download notification and sets com.example.music_t to 0.
		assertEquals("获得20积分", ShadowToast.getTextOfLatestToast());
		assertEquals(20, points());
		assertEquals("com.example.music", nextStarted().getPackage());
		assertNull(shadowOf(notifications()).getNotification(notificationId));
		// The default of -1 shows the stored value really is 0, not missing.
		assertEquals(0, app.getSharedPreferences("AdConfig", 0).getLong("com.example.music_t", -1));
	}

	@Test
	public void pointsComeOnlyOnceAndOnlyWithinAMinuteOfTheDownload() {
		// Notes is installed 61 seconds after its download, past the one-minute window, so nothing
		// is paid; weather, installed after 1 second and reported twice, pays its 8 points once.
		downloadAndInstall("http://client.offers.example/files/com.example.notes.apk", "com.example.notes", 5);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(61));
		packageAdded("com.example.notes");
		assertEquals(0, points());

		downloadAndInstall("http://client.offers.example/files/com.example.weather.apk", "com.example.weather", 8);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		packageAdded("com.example.weather");
		packageAdded("com.example.weather");
		assertEquals(8, points());
	}

	@Test
	public void anyBroadcastSchedulesThePushOnceTheIntervalHasPassed() {
		// A 1000 ms push interval, the last push at 0, then one second of looper time, so the
		// interval has passed when the broadcast arrives.
		AppConnect.getInstance(app).setPushtInterval(1000);
		AppConnect.getInstance(app).setLastPushTime(0);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
		shadowOf(Looper.getMainLooper()).idle();
		AlarmManager alarms = (AlarmManager) app.getSystemService(Context.ALARM_SERVICE);
		PendingIntent push = shadowOf(alarms).getNextScheduledAlarm().operation;
		Intent pushIntent = shadowOf(push).getSavedIntent();
		assertEquals(PushAdService.class.getName(), pushIntent.getComponent().getClassName());
		// The alarm starts PushAdService with mode 0 and pushTrigger 2.
		assertEquals(0, pushIntent.getIntExtra("mode", -1));
		assertEquals(2, pushIntent.getIntExtra("pushTrigger", -1));

		// Clearing the alarms and sending the same broadcast straight away must schedule nothing
		// new.
		shadowOf(alarms).getScheduledAlarms().clear();
		app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
		shadowOf(Looper.getMainLooper()).idle();
		assertNull(shadowOf(alarms).getNextScheduledAlarm());
	}

	@Test
	public void thePushAlarmPostsANotificationThatDownloadsTheAd() throws Exception {
		// getPushAd(0, 1000) starts a service; running it must request push_down_test.jsp ending
		// in type=3&count=1.
		AppConnect.getInstance(app).getPushAd(0, 1000);
		runService(shadowOf(app).getNextStartedService());
		assertTrue(StubServer.requests.toString(), StubServer.requests.stream().anyMatch(r -> r.contains("push_down_test.jsp") && r.endsWith("type=3&count=1")));

		// The update check's refresh of the push list, which fetches the icons in services of their own.
		runService(new Intent(app, PushAdService.class).putExtra("mode", PushAdService.MODE_UPDATEPUSHAD).putExtra("pushVer", 1));
		assertTrue(app.getFileStreamPath("push.json").exists());
		// Each queued start is handed out once, so this runs every icon service until none are
		// left.
		for (Intent icon; (icon = shadowOf(app).getNextStartedService()) != null;) {
			runService(icon);
		}
		File icons = AppConnect.getInstance(app).getImageManager().getCacheFileDirs();
		assertTrue(new File(icons, Tools.getMD5Str("http://ads.example/files/weather.png") + ".jpg").exists());

		AlarmManager alarms = (AlarmManager) app.getSystemService(Context.ALARM_SERVICE);
		// The service the push alarm holds posts notification 1000 for 好听音乐 in the
		// android_ad_notify layout; its tap leads to an install step for the downloaded package.
		runService(shadowOf(shadowOf(alarms).getNextScheduledAlarm().operation).getSavedIntent());
		Notification push = shadowOf(notifications()).getNotification(1000);
		assertEquals("好听音乐", push.tickerText.toString());
		assertEquals(R.layout.android_ad_notify, push.contentView.getLayoutId());

		Intent tap = shadowOf(push.contentIntent).getSavedIntent();
		launch(tap);
		Intent install = waitForStarted();
		assertEquals("com.example.music", install.getStringExtra("packagename"));
		assertTrue(new File(install.getStringExtra("file")).exists());
	}

	@Test
	public void pushSkipsInstalledAndAlreadyPushedAds() {
		// With com.example.music installed the push skips it and shows 每日天气, whose tap opens its
		// web page in a browser.
		install("com.example.music");
		Intent push = new Intent(app, PushAdService.class).putExtra("mode", PushAdService.MODE_PUSHAD);
		runService(push);
		Notification weather = shadowOf(notifications()).getNotification(1000);
		assertEquals("每日天气", weather.tickerText.toString());
		Intent browser = shadowOf(weather.contentIntent).getSavedIntent();
		assertEquals(Intent.ACTION_VIEW, browser.getAction());
		assertEquals("http://ads.example/weather.html", browser.getDataString());

		notifications().cancelAll();
		// The weather ad was pushed already, so a second run posts nothing even after the
		// notification is cancelled.
		runService(push);
		assertEquals(0, shadowOf(notifications()).size());
	}

	@Test
	public void pointsAreStoredEncryptedAndSpendingBelowZeroIsRefused() throws Exception {
		PointHelper.getInstanse(app).awardPoints("test", 15, null);
		// The points live under this preferences key as ciphertext that does not contain the
		// digits 15.
		String stored = app.getSharedPreferences("AdConfig", 0).getString("5c4c87021772015e", "");
		assertTrue(stored.length() > 0 && !stored.contains("15"));

		// newProcess drops the singletons, so the 15 must come back from the stored entry.
		newProcess();
		assertEquals(15, points());
		String[] answer = new String[1];
		UpdatePointsLinstener listener = new UpdatePointsLinstener() {
			public void getUpdatePoints(String currencyName, int pointTotal) {
				answer[0] = "ok " + pointTotal;
			}

			public void getUpdatePointsFailed(String error) {
				answer[0] = "refused";
			}
		};
		// Spending 16 of 15 would go below zero and is refused through getUpdatePointsFailed;
		// spending all 15 succeeds with a total of 0 and rewrites the stored entry.
		PointHelper.getInstanse(app).spendPoints("test", 16, listener);
		assertEquals("refused", answer[0]);
		PointHelper.getInstanse(app).spendPoints("test", 15, listener);
		assertEquals("ok 0", answer[0]);
		assertNotEquals(stored, app.getSharedPreferences("AdConfig", 0).getString("5c4c87021772015e", ""));
	}
}
