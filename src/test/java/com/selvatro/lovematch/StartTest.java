/*
 * Checks the page's start state and that switching tabs swaps the title colours. The selected
 * tab's title is black and the other's is white. Tab 0 holds the phone activity and tab 1 the QQ
 * activity.
 */
package com.selvatro.lovematch;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.graphics.Color;
import android.widget.Button;
import android.widget.TabWidget;
import android.widget.TextView;

import org.junit.Test;

public class StartTest extends AppHost {
	private static int titleColor(TabWidget w, int i) {
		return ((TextView) w.getChildAt(i).findViewById(R.id.title)).getCurrentTextColor();
	}

	@Test
	public void startShowsTwoTabsAndSwitchingRecolours() {
		TabPage page = startApp();
		TabWidget tabs = page.getTabWidget();
		assertEquals(2, tabs.getChildCount());
		assertEquals(0, page.getTabHost().getCurrentTab());
		assertEquals("手机配对", ((TextView) tabs.getChildAt(0).findViewById(R.id.title)).getText().toString());
		assertEquals(Color.BLACK, titleColor(tabs, 0));
		assertEquals(Color.WHITE, titleColor(tabs, 1));
		// The first tab's activity is registered under the id "tab0" and exists as soon as the
		// page starts.
		assertTrue(page.getLocalActivityManager().getActivity("tab0") instanceof PhoneMatchActivity);
		assertNotNull((Button) page.getLocalActivityManager().getActivity("tab0").findViewById(R.id.phone_submit));

		// Selecting tab 1 must recolour both titles at once, not only the new one.
		page.getTabHost().setCurrentTab(1);
		assertEquals(Color.WHITE, titleColor(tabs, 0));
		assertEquals(Color.BLACK, titleColor(tabs, 1));
		assertTrue(page.getCurrentActivity() instanceof QQMatchActivity);
	}
}
