/*
 * Keeps the user's point balance in the "AdConfig" preferences as an encrypted decimal string and
 * adjusts it. getInt() and putInt() decrypt and encrypt that string with AESEncryptor. spendPoints
 * and awardPoints read the balance, change it, write it back, report the result to an optional
 * UpdatePointsLinstener and log the change with MobclickAgent. registerReceiver stores install
 * data under keys prefixed with the package name.
 */
package android.ad.appoffer;

import android.ad.Logger;
import android.ad.UpdatePointsLinstener;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.text.TextUtils;

import com.mobclick.android.MobclickAgent;

/**
 * 积分管理
 * 
 */
public final class PointHelper {

	private static PointHelper pointHelper = null;

	private SharedPreferences mSharedPreferences;
	private Context appContext;

	/**
	 * Synchronized so concurrent first calls build one instance, always from the application
	 * context.
	 */
	public synchronized static PointHelper getInstanse(Context c) {
		if (pointHelper == null)
			pointHelper = new PointHelper(c.getApplicationContext());
		return pointHelper;
	}

	private PointHelper(Context c) {
		mSharedPreferences = c.getSharedPreferences("AdConfig",
				Context.MODE_PRIVATE);
		appContext = c;

		// Moves a positive plain "points" value into the encrypted balance, then sets it to 0 so
		// it moves only once. Example: old 30 and encrypted 10 give 40.
		int points_ver_old = mSharedPreferences.getInt("points", 0);
		if (points_ver_old > 0) {
			awardPoints("points_ver_old", points_ver_old, null);
			Editor editor = mSharedPreferences.edit();
			editor.putInt("points", 0);
			editor.commit();
		}

	}

	/**
	 * 获取当前积分
	 * 
	 * @param iUpdatePointsLinstener
	 */
	public void getPoints(UpdatePointsLinstener iUpdatePointsLinstener) {

		int points = getInt();
		if (iUpdatePointsLinstener != null)
			iUpdatePointsLinstener.getUpdatePoints("积分", points);
	}

	/**
	 * 获取积分
	 */
	private int getInt() {
		Integer pointInteger = 0;
		String encrypted = mSharedPreferences.getString("5c4c87021772015e", "");

		if (TextUtils.isEmpty(encrypted))
			return pointInteger;

		try {
			Logger.i("getInt encrypted:" + encrypted);
			String cleartext = AESEncryptor.decrypt("aksljdfl", encrypted);
			Logger.i("getInt cleartext:" + cleartext);
			pointInteger = Integer.valueOf(cleartext);
		} catch (NumberFormatException e) {
			e.printStackTrace();
			Logger.e(PointHelper.class, e.getMessage());
		} catch (Exception e) {
			e.printStackTrace();
			Logger.e(PointHelper.class, e.getMessage());
		}
		return pointInteger;
	}

	/**
	 * If encryption throws, the empty string is written, and getInt() then reads it as 0.
	 */
	private void putInt(int value) {
		String encrypted = "";
		String cleartext = "";
		try {
			cleartext = String.valueOf(value);
			encrypted = AESEncryptor.encrypt("aksljdfl", cleartext);
			Logger.i("putInt:" + value + " encrypted:" + encrypted);
		} catch (Exception e) {
			e.printStackTrace();
			Logger.e(PointHelper.class, e.getMessage());
		}
		Editor editor = mSharedPreferences.edit();
		editor.putString("5c4c87021772015e", encrypted);
		editor.commit();
	}

	/**
	 * 使用积分,自动扣减当前积分.
	 * 
	 * @param point
	 *            大于0的整数
	 * @param iUpdatePointsLinstener
	 */
	public void spendPoints(String type, int point,
			UpdatePointsLinstener iUpdatePointsLinstener) {

		// Example: balance 50, spend 20 stores 30 and logs 20; spend 60 leaves 50 and calls
		// getUpdatePointsFailed.
		int value = getInt();
		int result = value - point;
		if (result >= 0) {
			putInt(result);
			if (iUpdatePointsLinstener != null)
				iUpdatePointsLinstener.getUpdatePoints("积分", result);

			MobclickAgent.onEvent(appContext, "spendPoints", type, value
					- result);
		} else {
			if (iUpdatePointsLinstener != null)
				iUpdatePointsLinstener.getUpdatePointsFailed("积分");
		}

	}

	/**
	 * 奖励积分
	 * 
	 * @param point
	 *            大于0的整数
	 * @param iUpdatePointsLinstener
	 */
	public void awardPoints(String type, int point,
			UpdatePointsLinstener iUpdatePointsLinstener) {

		// The event is logged before the balance changes; example: balance 10, award 5 stores 15
		// and reports 15.
		MobclickAgent.onEvent(appContext, "awardPoints", type, point);
		point = point + getInt();
		putInt(point);
		if (iUpdatePointsLinstener != null)
			iUpdatePointsLinstener.getUpdatePoints("积分", point);
	}

	/**
	 * For package "p" this writes "p_t", "p_p", "p_n" and "p_f", overwriting any earlier values
	 * for that package.
	 */
	void registerReceiver(Context context, long startTimestamp,
			String packageName, int point, int notificationID, String fileName) {

		Editor editor = mSharedPreferences.edit();
		editor.putLong(packageName + "_t", startTimestamp);
		editor.putInt(packageName + "_p", point);
		editor.putInt(packageName + "_n", notificationID);
		editor.putString(packageName + "_f", fileName);
		editor.commit();

	}

}
