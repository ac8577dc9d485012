/*
 * Robolectric tests of the two match tabs against the stub server: number checks made before any
 * request, the phone and QQ result dialogs with their red score text, sharing a result through the
 * system chooser, the points a query costs, replacing a cancelled query, and the failure toasts.
 */
package com.selvatro.lovematch;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.ad.appoffer.AppOffersActivity;
import android.ad.appoffer.PointHelper;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.os.Looper;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import stubserver.StubServer;

public class MatchTest extends AppHost {
	/** The text shown in red in the result dialog. */
	private static String red(AlertDialog dialog) {
		// The cast holds only when the message was set as styled text; the first red span wins,
		// and null means there is none.
		Spanned message = (Spanned) shadowOf(dialog).getMessage();
		for (ForegroundColorSpan span : message.getSpans(0, message.length(), ForegroundColorSpan.class)) {
			if (span.getForegroundColor() == Color.RED) {
				return message.subSequence(message.getSpanStart(span), message.getSpanEnd(span)).toString();
			}
		}
		return null;
	}

	/** Presses "share" and returns the text sent through the chooser. */
	private String share(AlertDialog dialog) {
		// In the result dialog the negative button shares; the app must start a chooser wrapping
		// an ACTION_SEND intent, whose EXTRA_TEXT is returned.
		dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		Intent chooser = waitForStarted();
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND, send.getAction());
		return send.getStringExtra(Intent.EXTRA_TEXT);
	}

	@Test
	public void phoneQueryShowsTheSiteResultSharesItAndSpendsAPoint() {
		PhoneMatchActivity phone = phoneTab(startApp());
		PointHelper.getInstanse(app).awardPoints("test", 3, null);
		submit(phone, "13812345678", "15987654321");
		AlertDialog result = waitForDialog("配对结果");
		// The wait dialog was shown during the request and is closed once the result appears.
		assertTrue(ShadowDialog.getShownDialogs().stream().anyMatch(d -> d instanceof ProgressDialog && !d.isShowing()));
		String head = red(result);
		assertTrue(head, head.matches("配对指数\\d+分：.+"));
		assertTrue(shadowOf(result).getMessage().toString().startsWith("13812345678 和 15987654321 的手机号码配对结果："));
		// With 3 points awarded, this query leaves 2.
		assertEquals(2, points());
		String text = share(result);
		// The share text carries the same red headline between CRLF breaks, followed by a dashed
		// separator line.
		assertTrue(text, text.contains("\r\n" + head + "\r\n---------------\r\n"));
	}

	@Test
	public void phoneNumbersAreCheckedBeforeAnyQuery() {
		PhoneMatchActivity phone = phoneTab(startApp());
		// Each row is your number, TA's number and the expected toast; together they reject 10 and
		// 12 digits, a first digit other than 1, second digits 2 and 9, and two equal numbers.
		String[][] cases = {
				{ "1381234567", "15987654321", "请输入正确的您的手机号码" },
				{ "23812345678", "15987654321", "请输入正确的您的手机号码" },
				{ "12812345678", "15987654321", "请输入正确的您的手机号码" },
				{ "19812345678", "15987654321", "请输入正确的您的手机号码" },
				{ "13812345678", "159876543210", "请输入正确的TA的手机号码" },
				{ "13812345678", "19987654321", "请输入正确的TA的手机号码" },
				{ "13812345678", "13812345678", "两个手机号码不能相同" } };
		for (String[] c : cases) {
			// Reset so each row is judged by its own toast, not one left from the row before.
			ShadowToast.reset();
			submit(phone, c[0], c[1]);
			assertEquals(c[0] + "/" + c[1], c[2], ShadowToast.getTextOfLatestToast());
		}
		assertTrue(StubServer.requests.stream().noneMatch(r -> r.contains("nick.asp")));
		ShadowToast.reset();
		// 13000000000 and 18999999999 pass, so second digits 3 and 8 are accepted and no toast
		// appears.
		submit(phone, "13000000000", "18999999999");
		waitForDialog("配对结果");
		assertEquals(null, ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void qqQueryShowsFourPairsFirstInRed() {
		QQMatchActivity qq = qqTab(startApp());
		submit(qq, "12345", "67890");
		AlertDialog result = waitForDialog("配对结果");
		String message = shadowOf(result).getMessage().toString();
		assertTrue(message, message.startsWith("12345 和 67890 的QQ号码配对结果：\n配对指数："));
		assertTrue(red(result).matches("\\d+分"));
		// (?s) lets . match across the blank lines between the level, comment and lucky number
		// parts.
		assertTrue(message, message.matches("(?s).*缘分等级：.+\n\n缘分评语：.+\n\n幸运数字：\\d，.+"));
		String text = share(result);
		assertTrue(text, text.contains("配对指数：" + red(result) + "\r\n---------------\r\n缘分等级："));
	}

	@Test
	public void qqFieldsAreChecked() {
		QQMatchActivity qq = qqTab(startApp());
		submit(qq, "", "67890");
		assertEquals("请输入正确的QQ号码", ShadowToast.getTextOfLatestToast());
		submit(qq, "12345", "");
		assertEquals("请输入正确的QQ号码", ShadowToast.getTextOfLatestToast());
		submit(qq, "12345", "12345");
		assertEquals("两个QQ号码不能相同", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void firstQueryIsFreeThenAPointIsNeeded() {
		// With no points the first query still runs and leaves 0; the second meets the gate, whose
		// positive button opens the offer wall, and one awarded point lets the third through and
		// is spent.
		PhoneMatchActivity phone = phoneTab(startApp());
		submit(phone, "13812345678", "15987654321");
		waitForDialog("配对结果");
		assertEquals(0, points());

		submit(phone, "13812345678", "15987654322");
		AlertDialog gate = waitForDialog("温馨提示");
		assertEquals(phone.getString(R.string.integral_note), shadowOf(gate).getMessage().toString());
		gate.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		assertEquals(AppOffersActivity.class.getName(), waitForStarted().getComponent().getClassName());

		PointHelper.getInstanse(app).awardPoints("test", 1, null);
		submit(phone, "13812345678", "15987654323");
		waitForDialog("配对结果");
		assertEquals(0, points());
	}

	@Test
	public void aCancelledQueryReplacedByANewOneShowsOnlyTheNewResult() throws Exception {
		QQMatchActivity qq = qqTab(startApp());
		PointHelper.getInstanse(app).awardPoints("test", 3, null);
		// The stub holds each page for 1500 ms, long enough to cancel from the wait dialog's
		// negative button before the reply comes.
		StubServer.pageDelay = 1500;
		submit(qq, "12345", "67890");
		waitFor("the wait dialog", () -> ShadowDialog.getLatestDialog() instanceof ProgressDialog);
		((ProgressDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		submit(qq, "12345", "67891");
		waitForDialog("配对结果");
		// A further second gives the cancelled request's late reply time to arrive, so the count
		// below would catch a second result dialog.
		Thread.sleep(1000);
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(1, ShadowDialog.getShownDialogs().stream().filter(d -> d instanceof AlertDialog && !(d instanceof ProgressDialog)
				&& "配对结果".equals(String.valueOf(shadowOf((AlertDialog) d).getTitle()))).count());
		// Of the three points only one is gone.
		assertEquals(2, points());
	}

	@Test
	public void failuresShowTheirToasts() throws Exception {
		TabPage page = startApp();
		QQMatchActivity qq = qqTab(page);
		// abc passes the QQ field check, yet the query ends in the general failure toast.
		submit(qq, "abc", "67890");
		assertEquals("配对失败，请稍后再试", waitForToast());

		ShadowToast.reset();
		// Each later query first gets a point, so the points gate does not stand in front of it.
		PointHelper.getInstanse(app).awardPoints("test", 1, null);
		// With the stub server stopped the request cannot connect; finally starts it again for the
		// steps below and later tests.
		StubServer.stop();
		try {
			submit(qq, "12345", "67890");
			assertEquals("网络连接失败，请重试", waitForToast());
		} finally {
			StubServer.start();
		}

		// Pages with the result block but without a later marker.
		PointHelper.getInstanse(app).awardPoints("test", 1, null);
		StubServer.override("hai.asp", "<html><body><div class=\"cdiv\"><b>配对指数：</b><span class=\"score\">50分</span><br></div></body></html>");
		ShadowToast.reset();
		submit(qq, "12345", "67890");
		assertEquals("配对失败，请稍后再试", waitForToast());
		StubServer.override("nick.asp", "<html><body><div class=\"cdiv\"><p class=\"bred botitle16\">配对指数50分</div></body></html>");
		ShadowToast.reset();
		submit(phoneTab(page), "13812345678", "15987654321");
		assertEquals("配对失败，请稍后再试", waitForToast());
	}
}
