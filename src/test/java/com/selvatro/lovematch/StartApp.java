/*
 * Runs the launched tab page through an optional series of queries and prints a text snapshot of
 * the screen before each query and once at the end. start selects the tab, waits for the ad bar to
 * settle, then submits each pair and waits for an answer. print reads the tab titles, the ad text,
 * the tab's fields and button, and the latest dialog and toast. adText and collect gather the ad
 * bar's visible text, and fields picks the field pair by the activity's type.
 */
package com.selvatro.lovematch;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.graphics.Color;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TabWidget;
import android.widget.TextView;


import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/**
 * The start: launches TabPage as Android does (with the stub server), then prints what the screen
 * shows. -Dtab=1 switches to the QQ tab; -Dinput=A,B types A and B into the tab's two fields and
 * presses its submit button (-Dinput=A,B;C,D: one query after the other). Run: mvn -q test -Dtest=StartApp [-Dtab=1] [-Dinput=...]
 */
public class StartApp extends AppHost {
	@Test
	public void start() {
		TabPage page = startApp();
		page.getTabHost().setCurrentTab(Integer.getInteger("tab", 0));
		Activity tab = page.getCurrentActivity();
		View adBar = tab.findViewById(R.id.adlayout);
		// Waits until the ad bar is either hidden or shows some text, so the first snapshot is not
		// taken half loaded.
		waitFor("the ad bar", () -> adBar.getVisibility() != View.VISIBLE || adText(adBar).length() > 0);
		// With no -Dinput the split yields one empty string, which has no comma and is skipped, so
		// only the final snapshot prints.
		for (String pair : System.getProperty("input", "").split(";")) {
			if (!pair.contains(",")) {
				continue;
			}
			print(page, tab);
			// Keeping the current dialog lets the wait below accept only a newer one, and clearing
			// toasts lets a fresh toast be seen.
			Dialog before = ShadowDialog.getLatestDialog();
			ShadowToast.reset();
			// The limit of 2 keeps later commas in the second value, so "1,2,3" types "1" and
			// "2,3".
			submit(tab, pair.split(",", 2)[0], pair.split(",", 2)[1]);
			// ProgressDialog is a subclass of AlertDialog, so the last test keeps a loading
			// spinner from counting as the answer.
			waitFor("the answer", () -> ShadowToast.getLatestToast() != null || (ShadowDialog.getLatestDialog() != before
					&& ShadowDialog.getLatestDialog() instanceof AlertDialog && !(ShadowDialog.getLatestDialog() instanceof ProgressDialog)));
		}
		print(page, tab);
	}

	private static void print(TabPage page, Activity tab) {
		TabWidget tabs = page.getTabWidget();
		StringBuilder out = new StringBuilder("==== " + page.getString(R.string.app_name) + " ====\n");
		for (int i = 0; i < tabs.getChildCount(); i++) {
			TextView title = tabs.getChildAt(i).findViewById(R.id.title);
			out.append(i == page.getTabHost().getCurrentTab() ? "[*] " : "[ ] ").append(title.getText())
					.append(" (title ").append(title.getCurrentTextColor() == Color.BLACK ? "black" : "white").append(")\n");
		}
		View adBar = tab.findViewById(R.id.adlayout);
		out.append("ad bar: ").append(adBar.getVisibility() == View.VISIBLE ? adText(adBar) : "(none)").append('\n');
		for (EditText field : fields(tab)) {
			out.append("field: [").append(field.getText()).append("] hint ").append(field.getHint()).append('\n');
		}
		// Any activity other than PhoneMatchActivity is taken to be the QQ tab.
		Button submit = tab.findViewById(tab instanceof PhoneMatchActivity ? R.id.phone_submit : R.id.qq_submit);
		out.append("button: [").append(submit.getText()).append("]\n");
		Dialog dialog = ShadowDialog.getLatestDialog();
		// The latest dialog may already be dismissed, so only one still showing is printed.
		if (dialog != null && dialog.isShowing()) {
			out.append("dialog: ").append(shadowOf(dialog).getTitle()).append('\n');
			if (dialog instanceof AlertDialog) {
				out.append("  ").append(shadowOf((AlertDialog) dialog).getMessage()).append('\n');
			}
		}
		if (ShadowToast.getLatestToast() != null) {
			out.append("toast: ").append(ShadowToast.getTextOfLatestToast()).append('\n');
		}
		System.out.println(out);
	}

	private static String adText(View adBar) {
		StringBuilder s = new StringBuilder();
		collect(adBar, s);
		// trim drops the separator space appended after the last text.
		return s.toString().trim();
	}

	private static void collect(View v, StringBuilder s) {
		// Only TextView visibility is checked, so visible text inside a hidden ViewGroup is still
		// collected.
		if (v instanceof TextView && v.getVisibility() == View.VISIBLE) {
			s.append(((TextView) v).getText()).append(' ');
		} else if (v instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
				collect(((ViewGroup) v).getChildAt(i), s);
			}
		}
	}

	private static EditText[] fields(Activity tab) {
		return tab instanceof PhoneMatchActivity
				? new EditText[] { tab.findViewById(R.id.userPhone_edit), tab.findViewById(R.id.taPhone_edit) }
				: new EditText[] { tab.findViewById(R.id.userQQ_edit), tab.findViewById(R.id.taQQ_edit) };
	}
}
