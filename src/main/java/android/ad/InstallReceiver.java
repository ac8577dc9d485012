/*
 * On a package install, marks the package as installed and consumes the download record that
 * AdConfig holds under that package name. When the install comes within a minute of the recorded
 * download start, it launches the app and grants points; in every install case it cancels the
 * notification. For every broadcast it then checks AppConnect's push interval. When a push is due,
 * it records the time, sends a push through PushAdService and schedules a delayed PushAdService
 * start with AlarmManager.
 */
package android.ad;

import android.ad.appoffer.DownloadManager;
import android.ad.appoffer.PointHelper;
import android.app.AlarmManager;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.os.Environment;
import android.widget.Toast;

import com.mobclick.android.MobclickAgent;

import java.io.File;

/**
 * 
 * 安装和更新
 * 
 */

public class InstallReceiver extends BroadcastReceiver {
	@Override
	public void onReceive(Context context, Intent intent) {
		if (intent.getAction().equals(Intent.ACTION_PACKAGE_ADDED)) {
			// 记录该app下载完毕
			SharedPreferences sharedPreferences = context.getSharedPreferences("applist_" + context.getPackageName(), Context.MODE_PRIVATE);
			// For package broadcasts the data URI is package:<name>, so this yields the package
			// name used as the key.
			String packagename =intent.getData().getEncodedSchemeSpecificPart();
			SharedPreferences.Editor editor = sharedPreferences.edit();
			editor.putBoolean(packagename, true);
			editor.commit();

			// 获取下载过程记录
			SharedPreferences config = context.getSharedPreferences("AdConfig",Context.MODE_PRIVATE);
			// Keys are the package name plus _t (start time), _p (points), _n (notification id)
			// and _f (apk name). Defaults apply when nothing was recorded.
			long downloadStartTime = config.getLong(packagename + "_t", 0);
			int awardPoints = config.getInt(packagename + "_p", 0);
			int notificationId = config.getInt(packagename + "_n", 0);
			//apk文件名
			String apkFileName = config.getString(packagename + "_f", packagename + ".apk");

			// The record is reset before it is evaluated, so a second install broadcast finds
			// start time 0 and grants nothing.
			editor = config.edit();
			editor.putLong(packagename + "_t", 0);
			editor.putInt(packagename + "_p", 0);
			editor.putInt(packagename + "_n", 0);
			editor.putString(packagename + "_f", packagename + ".apk");
			editor.commit();
			long currentTime = System.currentTimeMillis();
			long delta = currentTime - downloadStartTime;
			// Example: a start at 1,000,000 ms and an install at 1,045,000 ms give delta 45,000,
			// which is inside the window. With no record, the start is 0, delta equals the current
			// time and the window is missed.
			if (delta > 0 && delta < 60000) {// 一分钟以内认为完成任务
				//尝试启动app
				DownloadManager.tryLaunchActivity(context, packagename);
				if (awardPoints > 0) {
					Toast.makeText(context, "获得" + awardPoints + "积分", Toast.LENGTH_SHORT).show();
					PointHelper.getInstanse(context).awardPoints("appOffer", awardPoints, null);
				}
				//如果用户没有sd卡，则删除缓存目录中的apk文件
				boolean sdCardExist = haveSDCard();
				if(!sdCardExist){
					File cacheApkFile = new File(context.getCacheDir(), apkFileName);
					if(null != cacheApkFile){
						cacheApkFile.delete();
					}
				}
			}
			// 取消通知
			NotificationManager nm = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
			// With no recorded id this cancels notification 0.
			nm.cancel(notificationId);
		}

		// 检查是否需要推送
		long currTime = System.currentTimeMillis();
		// This check runs for every action the receiver gets, not only installs.
		long lastPush = currTime - AppConnect.getInstance(context).lastPushTime();
		long pushInterval = AppConnect.getInstance(context).getPushInterval();
		long pushDelay = AppConnect.getInstance(context).getPushDelay();
		if (lastPush >= pushInterval) {
			// Recording the time first stops later broadcasts within the interval from pushing
			// again.
			AppConnect.getInstance(context).setLastPushTime(currTime);

			AlarmManager am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
			Intent it = new Intent(context, PushAdService.class);
			it.putExtra("mode", PushAdService.MODE_PUSHAD);
			int pushTrigger = 0;
			if (Intent.ACTION_PACKAGE_ADDED.equals(intent.getAction())) {
				pushTrigger = AppConnect.PACKAGE_ADDED_PUSH_TRIGGER;
			}else if (ConnectivityManager.CONNECTIVITY_ACTION.equals(intent.getAction())) {
				pushTrigger = AppConnect.CONNECTIVITY_CHANGE_PUSH_TRIGGER;
			}
			it.putExtra(AppConnect.EXTRA_PUSH_TRIGGER, pushTrigger);
			
			//umeng数据统计
			MobclickAgent.onEvent(context, "push", "push_" + intent.getAction());
			PushAdService.send(context, pushTrigger, 1);
			
			// FLAG_CANCEL_CURRENT cancels any earlier pending intent for this service with request
			// code 0, so only the new one with the current trigger can fire.
			PendingIntent pi = PendingIntent.getService(context, 0, it,PendingIntent.FLAG_CANCEL_CURRENT);
			// RTC fires at wall-clock time pushDelay ms from now and does not wake the device.
			am.set(AlarmManager.RTC, currTime + pushDelay, pi);
		}
	}
	
	/**
	 * 判断sd卡是否存在
	 * @return
	 */
	private static boolean haveSDCard()
	  {
	    String sDStateString = Environment.getExternalStorageState();
	    boolean flag = false;
	    // Only MEDIA_MOUNTED counts; a read-only mount returns false.
	    if (sDStateString.equals(Environment.MEDIA_MOUNTED)) {
	      flag = true;
	    }
	    return flag;
	  }
}
