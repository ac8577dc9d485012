/*
 * Static helpers that write Android log lines at debug, info, warn and error level, under one
 * fixed tag or under the simple name of a given class; every message goes through String.valueOf,
 * so a null message is logged as the text "null".
 */
package android.ad;

import android.util.Log;

/**
 * 广告模块的日志输出; message 可以为 null (例如 e.getMessage())
 */
public class Logger {
	private static final String TAG = "Android.ad";

	private Logger() {
	}

	public static void d(String msg) {
		Log.d(TAG, String.valueOf(msg));
	}

	public static void i(String msg) {
		Log.i(TAG, String.valueOf(msg));
	}

	public static void w(String msg) {
		Log.w(TAG, String.valueOf(msg));
	}

	public static void e(String msg) {
		Log.e(TAG, String.valueOf(msg));
	}

	public static void d(Class<?> c, String msg) {
		Log.d(c.getSimpleName(), String.valueOf(msg));
	}

	public static void i(Class<?> c, String msg) {
		Log.i(c.getSimpleName(), String.valueOf(msg));
	}

	public static void w(Class<?> c, String msg) {
		Log.w(c.getSimpleName(), String.valueOf(msg));
	}

	public static void e(Class<?> c, String msg) {
		Log.e(c.getSimpleName(), String.valueOf(msg));
	}
}
