package com.mobclick.android;

import android.content.Context;
import android.util.Log;

/**
 * Stand-in for the analytics agent (not rebuilt): it only logs the events the app reports,
 * with the two onEvent forms the app calls. Compiled into the app by the build.
 */
public class MobclickAgent {
	private static final String TAG = "MobclickAgent";

	public static void onEvent(Context context, String eventId, String label) {
		// This only logs the event, where the real agent reports it.
		Log.i(TAG, eventId + ":" + label);
	}

	public static void onEvent(Context context, String eventId, String label, int count) {
		Log.i(TAG, eventId + ":" + label + " x" + count);
	}
}
