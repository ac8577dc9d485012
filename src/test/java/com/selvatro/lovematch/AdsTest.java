/*
 * Robolectric tests of the ad bar and the ad side of start-up against the stub server: filling the
 * ad cache and turning through its ads, stopping the bar's scheduler, the version update dialog,
 * the showPoint switch, and trading points for an ad-free app.
 */
package com.selvatro.lovematch;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.ad.AppConnect;
import android.ad.PushAdService;
import android.ad.Tools;
import android.ad.WabaoViewLayout;
import android.ad.appoffer.AppOffersActivity;
import android.ad.appoffer.PointHelper;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Environment;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.io.File;
import java.nio.file.Files;

import org.junit.Test;

import stubserver.StubServer;

public class AdsTest extends AppHost {
	/**
	 * The container that holds a tab's ad bar; its first child is the turning WabaoViewLayout and
	 * its second the view whose click opens the 温馨提示 dialog.
	 */
	private static ViewGroup adBar(Activity tab) {
		return tab.findViewById(R.id.adlayout);
	}

	private static String adTitle(Activity tab) {
		return ((TextView) adBar(tab).findViewById(WabaoViewLayout.ID_TITLE)).getText().toString();
	}

	/**
	 * Returns the stub usereg.json with the first "field":digits pair rewritten, so
	 * usereg("verId", 2) yields "verId":2 whatever digits stood there; a field that is missing or
	 * not a plain unsigned number leaves the text unchanged.
	 */
	private static String usereg(String field, int value) throws Exception {
		String json = new String(Files.readAllBytes(new File("stubs/data/usereg.json").toPath()), "UTF-8");
		return json.replaceFirst("\"" + field + "\":\\d+", "\"" + field + "\":" + value);
	}

	@Test
	public void updateFillsTheAdCacheAndTheBarTurnsThroughItsAds() throws Exception {
		PhoneMatchActivity phone = phoneTab(startApp());
		waitFor("the first ad", () -> adTitle(phone).length() > 0);
		assertEquals("随手记事本", adTitle(phone));
		assertEquals("简单好用的记事工具", ((TextView) adBar(phone).findViewById(WabaoViewLayout.ID_DETAIL)).getText().toString());
		assertEquals(1, AppConnect.getInstance(app).getAdManager(app).getVersion());
		File logo = new File(Environment.getExternalStorageDirectory(), ".ads/" + Tools.getMD5Str("http://ads.example/files/notes.png") + ".jpg");
		waitFor("the cached logo", logo::exists);
		Intent[] refresh = new Intent[1];
		// The one-element array lets the lambda keep the intent it took, since
		// getNextStartedService hands out each queued start only once.
		waitFor("the push list refresh", () -> (refresh[0] = shadowOf(app).getNextStartedService()) != null);
		assertEquals(PushAdService.MODE_UPDATEPUSHAD, refresh[0].getIntExtra("mode", -1));
		assertEquals(1, refresh[0].getIntExtra("pushVer", 0));

		waitFor("the next ad", () -> adTitle(phone).equals("每日天气"));
		long now = SystemClock.uptimeMillis();
		// A single ACTION_DOWN at (5, 5) is enough for the bar to act; no ACTION_UP follows.
		adBar(phone).getChildAt(0).dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 5, 5, 0));
		Intent install = waitForStarted();
		assertEquals("install", install.getStringExtra("mode"));
		File apk = new File(install.getStringExtra("file"));
		assertEquals(new File(Environment.getExternalStorageDirectory(), "download/com.example.weather.apk"), apk);
		assertArrayEquals(Files.readAllBytes(new File("stubs/data/files/com.example.weather.apk").toPath()), Files.readAllBytes(apk.toPath()));
	}

	@Test
	public void theBarsRefreshThreadEndsWithItsScreen() {
		WabaoViewLayout bar = (WabaoViewLayout) adBar(phoneTab(startApp())).getChildAt(0);
		// The bar's scheduler is live while the screen is up and must be shut down once it goes
		// through pause, stop and destroy.
		assertFalse(bar.scheduler.isShutdown());
		launched.pause().stop().destroy();
		assertTrue(bar.scheduler.isShutdown());
	}

	@Test
	public void aNewerVersionOpensTheUpdateDialogWhoseButtonDownloadsIt() throws Exception {
		// Raising verId to 2 in the registration reply makes the app see a newer version.
		StubServer.override("usereg.json", usereg("verId", 2));
		startApp();
		AlertDialog update = waitForDialog("更新提示:1.1");
		assertEquals("1. 配对速度更快\n2. 修复已知问题", shadowOf(update).getMessage().toString());
		// The positive button hands the download to AppOffersActivity with this app's package name
		// and download/lovematch.apk on external storage.
		update.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		Intent install = waitForStarted();
		assertEquals(AppOffersActivity.class.getName(), install.getComponent().getClassName());
		assertEquals(app.getPackageName(), install.getStringExtra("packagename"));
		assertEquals(new File(Environment.getExternalStorageDirectory(), "download/lovematch.apk").getPath(), install.getStringExtra("file"));
	}

	@Test
	public void showPointOtherThanZeroTurnsAdsAndThePointsGateOff() throws Exception {
		// With showPoint 1 the first start turns ads off; the second start then hides the bar in
		// both tabs and lets two queries in a row through with no points, each ending in a result
		// dialog.
		StubServer.override("usereg.json", usereg("showPoint", 1));
		startApp();
		waitFor("ads off", () -> !AppConnect.getInstance(app).isShowAd());
		TabPage page = startApp();
		assertEquals(View.GONE, adBar(phoneTab(page)).getVisibility());
		assertEquals(View.GONE, adBar(qqTab(page)).getVisibility());
		PhoneMatchActivity phone = phoneTab(page);
		submit(phone, "13812345678", "15987654321");
		waitForDialog("配对结果").dismiss();
		submit(phone, "13812345678", "15987654322");
		waitForDialog("配对结果");
	}

	@Test
	public void tenPointsRemoveTheAdsForGood() {
		// Ten points is what the no-ad dialog takes: confirming leaves 0 and hides the bar.
		PointHelper.getInstanse(app).awardPoints("test", 10, null);
		PhoneMatchActivity phone = phoneTab(startApp());
		adBar(phone).getChildAt(1).performClick();
		AlertDialog noAd = waitForDialog("温馨提示");
		assertTrue(shadowOf(noAd).getMessage().toString().endsWith("您当前积分为： 10"));
		noAd.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		assertEquals("恭喜去除广告成功", waitForToast());
		assertEquals(View.GONE, adBar(phone).getVisibility());
		assertEquals(0, points());

		// The free first query, then a new start: the bar stays away and the free query stays spent.
		submit(phone, "13812345678", "15987654321");
		waitForDialog("配对结果");
		TabPage again = startApp();
		assertEquals(View.GONE, adBar(phoneTab(again)).getVisibility());
		assertEquals(View.GONE, adBar(qqTab(again)).getVisibility());
		submit(phoneTab(again), "13812345678", "15987654322");
		// integral_note is the text of the points gate, so this shows the query was refused for
		// lack of points.
		assertEquals(app.getString(R.string.integral_note), shadowOf(waitForDialog("温馨提示")).getMessage().toString());
	}

	@Test
	public void withoutEnoughPointsBothButtonsOpenTheOfferWall() {
		// One point short of ten: whichever dialog button is pressed, the offer wall opens and
		// nothing is spent.
		PointHelper.getInstanse(app).awardPoints("test", 9, null);
		PhoneMatchActivity phone = phoneTab(startApp());
		// The dialog is opened again on each pass, since pressing a button closes it.
		for (int button : new int[] { DialogInterface.BUTTON_POSITIVE, DialogInterface.BUTTON_NEGATIVE }) {
			adBar(phone).getChildAt(1).performClick();
			waitForDialog("温馨提示").getButton(button).performClick();
			assertEquals(AppOffersActivity.class.getName(), waitForStarted().getComponent().getClassName());
		}
		assertEquals(9, points());
		assertEquals(View.VISIBLE, adBar(phone).getVisibility());
	}
}
