/*
 * Runs an in-app ad and update SDK as a process-wide singleton built on the application context.
 * update() checks connectivity and then runs the private update() once on a short-lived
 * HandlerThread. That call fetches server settings into the shared updateMsg, reports Yes, No or
 * Error to the listener, refreshes stored ads when the server's ad version is newer, and asks
 * PushAdService to refresh push ads when the push version is newer. Most settings and counters
 * live in the "AdConfig" preferences file. Push ads are read from the private file push.json and
 * filtered against installed and already-pushed packages.
 */
package android.ad;

import android.ad.appoffer.AppOffersActivity;
import android.ad.appoffer.DownloadManager;
import android.app.Activity;
import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.PendingIntent;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.Environment;
import android.os.HandlerThread;
import android.text.TextUtils;
import android.widget.Toast;

import com.mobclick.android.MobclickAgent;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.apache.http.HttpEntity;
import org.apache.http.ParseException;
import org.apache.http.util.EntityUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class AppConnect {
	public static final String VERSION = "1.9.0_R";
	public static final String BASE_HOST = "adserver.example";
	public static final String BACKUP_HOST = "adbackup.example";
	public static final String AD_URL = "http://adserver.example/json/advertise.jsp?pos=%s&type=%s&adVer=%d&spos=%s";
	/**
	 * Created lazily by getInstance; every later call returns this one object, whatever context is
	 * passed.
	 */
	private static AppConnect appConnectInstance = null;
	private static final String AD_CONFIG = "AdConfig";
	private Context appContext;
	/**
	 * The "applist_<package>" preferences file; updateInstalledList is the only code here that
	 * uses it.
	 */
	private SharedPreferences sharedPreferences;
	private ImageManager mImageManager;
	/**
	 * When true, randomAdInfo drops ads whose package is already installed on the device.
	 */
	public static boolean notShowInstalled = true;
	/**
	 * When true, randomAdInfo returns an empty list without consulting AdManager.
	 */
	public static boolean freeMode = false;
	
	/**
	 * Set by each public update(context, listener) call; a later call replaces the listener of an
	 * earlier one.
	 */
	private IUpdateListener iUpdateListener = null;
	
	/* Push */
	static final String EXTRA_PUSH_TRIGGER = "pushTrigger";
	/**
	 * Trigger codes passed either as the EXTRA_PUSH_TRIGGER extra or as an argument to
	 * PushAdService.send.
	 */
	static final int PACKAGE_ADDED_PUSH_TRIGGER = 1;
	static final int CONNECTIVITY_CHANGE_PUSH_TRIGGER = 2;
	static final int INITIATIVE_PUSH_TRIGGER = 3;
	static final int PUSH_AD = 4;

	/**
	 * Shared server response; its fields are zero or null until an update succeeds, so
	 * showUpdateDialog and getAdMsg depend on a prior update.
	 */
	private UpdateMsg updateMsg = new UpdateMsg();
	private AdManager adManager = null;
	
	private AppConnect(Context appContext) {
		Logger.i("AppConnect Version:" + VERSION);
		Logger.i("WABAO_ADS_ID:" + Tools.getADS_ID(appContext));
		Logger.i("WABAO_APP_ID:" + Tools.getAPP_ID(appContext));
		Logger.i("WABAO_ADS_CHANNEL:" + Tools.getADS_CHANNEL(appContext));
		HandlerThread mHandlerThread = new HandlerThread("Android.ad");
		mHandlerThread.start();
		this.appContext = appContext;
		sharedPreferences = appContext.getSharedPreferences("applist_"
				+ appContext.getPackageName(), Context.MODE_PRIVATE);
		// Logos are cached in a hidden .ads folder on external storage; if that folder cannot be
		// created, the app cache directory is used instead.
		File dir = new File(Environment.getExternalStorageDirectory().getPath()
				+ "/.ads");
		if (!dir.exists()) {
			dir.mkdirs();
		}
		if (dir.exists()) {
			mImageManager = new ImageManager(appContext, dir);
		} else {
			mImageManager = new ImageManager(appContext, appContext.getCacheDir());
		}
		updateInstalledList();
	}

	public static synchronized AppConnect getInstance(Context context) {
		if (appConnectInstance == null) {
			// Only the application context is kept, so an Activity passed in is not retained by
			// the singleton.
			appConnectInstance = new AppConnect(context.getApplicationContext());
		}
		return appConnectInstance;
	}

	public ImageManager getImageManager() {
		return mImageManager;
	}

	private synchronized void setShowAd(boolean state) {
		SharedPreferences sp = appContext.getSharedPreferences(AD_CONFIG,
				Context.MODE_PRIVATE);
		sp.edit().putBoolean("showad", state).commit();
	}

	public synchronized boolean isShowAd() {
		SharedPreferences sp = appContext.getSharedPreferences(AD_CONFIG,
				Context.MODE_PRIVATE);
		// Before any server response has been stored, ads are shown only when WABAO_ADS_CHANNEL is
		// empty; after that, the value stored by update() decides.
		return sp.getBoolean("showad", TextUtils.isEmpty(Tools.getADS_CHANNEL(appContext)));
	}

	private void updateInstalledList() {
		PackageManager pm = appContext.getPackageManager();
		List<ApplicationInfo> apps = pm
				.getInstalledApplications(PackageManager.GET_UNINSTALLED_PACKAGES);
		SharedPreferences.Editor editor = sharedPreferences.edit();
		for (ApplicationInfo app : apps) {
			// Only non-system packages are recorded, each as a key set to true.
			if ((app.flags & ApplicationInfo.FLAG_SYSTEM) == 0) {
				editor.putBoolean(app.packageName, true);
			}
		}
		editor.commit();
	}

	public boolean isConnect(Context context) {
		// 获取手机所有连接管理对象（包括对wi-fi,net等连接的管理）
		boolean isNet = false;
		ConnectivityManager connectivity = (ConnectivityManager) context
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		// Mobile is checked first and Wi-Fi second; true means either one is CONNECTED, and a
		// missing ConnectivityManager gives false.
		if (connectivity != null) {
			NetworkInfo mMobileNetworkInfo = connectivity
					.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
			if (mMobileNetworkInfo != null
					&& mMobileNetworkInfo.getState() == NetworkInfo.State.CONNECTED) {
				isNet = true;
			} else {
				NetworkInfo mWiFiNetworkInfo = connectivity
						.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
				if (mWiFiNetworkInfo != null
						&& mWiFiNetworkInfo.getState() == NetworkInfo.State.CONNECTED) {
					isNet = true;
				}
			}
		}
		return isNet;
	}

	/**
	 * 打开推荐墙
	 * 
	 * @param context
	 */
	public void showAppOffers(Context context) {
		if (context != null) {
			Intent intent = new Intent(context, AppOffersActivity.class);
			context.startActivity(intent);
		}
	}

	/**
	 * Per-type counters kept in the AdConfig file; a type never set reads as 0.
	 */
	int getCacheCount(String Type) {
		SharedPreferences sp = appContext.getSharedPreferences(AD_CONFIG,
				Context.MODE_PRIVATE);
		return sp.getInt(Type, 0);
	}

	void setCacheCount(String Type, int value) {
		SharedPreferences sp = appContext.getSharedPreferences(AD_CONFIG,
				Context.MODE_PRIVATE);
		sp.edit().putInt(Type, value).commit();
	}

	public void update(Context context, IUpdateListener iListener){
		iUpdateListener = iListener;
		// Reports NoneWifi when neither mobile nor Wi-Fi is connected; no thread is started in
		// that case.
		if (!isConnect(context)) {
			Logger.w("no net");
			if(iListener != null){
				iListener.onUpdateReturned(UpdateStatus.NoneWifi);
			}
			return;
		}
		
		AsyncRunnable asyncRunnable = new AsyncRunnable(context);
		// The thread runs the update once, as soon as its looper is ready, then quits, so network
		// I/O stays off the caller's thread.
		new HandlerThread("AsyncRunnable") {
			@Override
			protected void onLooperPrepared() {
				super.onLooperPrepared();
				asyncRunnable.run();
				quit();
			}
		}.start();
	}

	public String getUpdateURL() {
		if (TextUtils.isEmpty(Tools.getAPP_ID(appContext))) {
			Logger.e("no <meta-data android:value=\"XX\" android:name=\"WABAO_APP_ID\"></meta-data> in AndroidManifest.xml");
		}
		if (TextUtils.isEmpty(Tools.getADS_CHANNEL(appContext))) {
			Logger.w("no <meta-data android:value=\"XX\" android:name=\"WABAO_ADS_CHANNEL\"></meta-data> in AndroidManifest.xml");
		}
		// Builds the registration URL from the WABAO_APP_ID and WABAO_ADS_CHANNEL manifest values;
		// missing values are only logged, and the URL is still built with them.
		return "http://" + BASE_HOST + "/json/usereg.jsp?pos="
				+ Tools.getAPP_ID(appContext) + "&sid="
				+ Tools.getADS_CHANNEL(appContext);
	}

	private int getVersionCode(Context context) {
		// Stays 0 if the package lookup fails, so any positive server verId then counts as a newer
		// version.
		int versionCode = 0;
		try {
			versionCode = context.getPackageManager().getPackageInfo(
					context.getPackageName(), 0).versionCode;
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
		return versionCode;
	}

	public UpdateMsg getUpdateMsg() {
		return updateMsg;
	}

	private void update(Context context) {
		if (!isConnect(context)) {
			Logger.w("no network");
			return;
		}
		// Tools.connectToURL is given the backup host along with the URL; a null entity is
		// reported to the listener as Error.
		final HttpEntity httpEntity = Tools.connectToURL(context,
				getUpdateURL(), BACKUP_HOST);
		if (httpEntity == null) {
			if(iUpdateListener != null){
				iUpdateListener.onUpdateReturned(UpdateStatus.Error);
			}
			return;
		}
		try {
			String result = EntityUtils.toString(httpEntity);
			if (TextUtils.isEmpty(result) || context == null) {
				if(iUpdateListener != null){
					iUpdateListener.onUpdateReturned(UpdateStatus.Error);
				}
				return;
			}
			Logger.i("update:" + result);
			JSONObject json = new JSONObject(result);
			// desc=&version=&link=&verId=&adver
			updateMsg.memo = json.getString("desc").replace("(br/)", "\n");
			updateMsg.softVer = json.getString("version");
			updateMsg.softUrl = json.getString("link");
			updateMsg.verId = json.getInt("verId");
			updateMsg.adVer = json.getInt("adVer");
			updateMsg.pushVer = json.getInt("pushVer");
			
			int showPoint = json.getInt("showPoint");

			// showPoint 0 turns ads on; any other value turns them off.
			setShowAd(showPoint == 0);

			// Example: installed versionCode 12 with verId 13 gives Yes; with verId 12 it gives
			// No.
			if (getVersionCode(context) < updateMsg.verId) {
				if(iUpdateListener != null){
					iUpdateListener.onUpdateReturned(UpdateStatus.Yes);
				}
			} else {
				if(iUpdateListener != null){
					iUpdateListener.onUpdateReturned(UpdateStatus.No);
				}
			}
			// Ads are refetched only when the server's adVer is above the locally stored version;
			// updateAd then stores them under that adVer, so the next check with the same value
			// skips the fetch.
			if (getAdManager(context).getVersion() < updateMsg.adVer) {
				updateAd(context);
			}
			if (getPushVer() < updateMsg.pushVer) {
				final Intent intent = new Intent(context, PushAdService.class);
				intent.putExtra("mode", PushAdService.MODE_UPDATEPUSHAD);
				intent.putExtra("pushVer", updateMsg.pushVer);
				context.startService(intent);
			}
			sendCache();
			return;
		} catch (ParseException e) {
			e.printStackTrace();
			Logger.e(e.getMessage());
		} catch (IOException e) {
			e.printStackTrace();
			Logger.e(e.getMessage());
		} catch (JSONException e) {
			e.printStackTrace();
			Logger.e(e.getMessage());
		}
		// Reached only when parsing or reading failed; the success path returns early after
		// sendCache.
		if(iUpdateListener != null){
			iUpdateListener.onUpdateReturned(UpdateStatus.Error);
		}
	}

	private void sendCache() {
		PushAdService.send(appContext,0, 0);
	}

	public AdMsg getAdMsg(Context context) {
		// Starts from the server's adVer and is returned unchanged on no network, no entity, an
		// empty body or an exception; callers check its ok flag.
		AdMsg mAdMsg = new AdMsg(updateMsg.adVer);
		// 获得广告语
		if (!isConnect(context)) {
			Logger.w("no network");
			return mAdMsg;
		}
		// The URL is filled with ADS_ID as pos, "0" as type, the local ad version as adVer, and
		// APP_ID as spos.
		final String update_url = String.format(AD_URL, Tools.getADS_ID(context), "0", getAdManager(context).getVersion(),
				Tools.getAPP_ID(context));
		final HttpEntity httpEntity = Tools.connectToURL(context, update_url, BASE_HOST);
		if (httpEntity == null) {
			return mAdMsg;
		}
		String result;
		try {
			result = EntityUtils.toString(httpEntity);
			if (TextUtils.isEmpty(result)) {
				return mAdMsg;
			}
			Logger.i(result);
			try {
				mAdMsg.parserJSON(result);
			} catch (ParseException e) {
				e.printStackTrace();
				Logger.e(e.getMessage());
			}
		} catch (ParseException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
		return mAdMsg;
	}

	private void updateAd(Context context) {
		AdMsg mAdMsg = getAdMsg(context);
		// Stored ads are replaced only when the fetch parsed successfully and returned at least
		// one ad; each logo is then preloaded into the image cache.
		if (mAdMsg.ok && mAdMsg.mAdInfos.size() > 0) {
			getAdManager(context).updateAdInfos(updateMsg.adVer,
					mAdMsg.mAdInfos);
			for (int i = 0, count = mAdMsg.mAdInfos.size(); i < count; i++) {
				mImageManager.loadImage(mAdMsg.mAdInfos.get(i).logo, 0, null);
			}
		}
	}

	public synchronized AdManager getAdManager(Context context) {
		if (adManager == null) {
			adManager = new AdManager(context.getApplicationContext());
		}
		return adManager;
	}

	List<AdInfo> randomAdInfo(Context context) {
		List<AdInfo> ret = null;
		// freeMode yields an empty list, so no ads are offered.
		if(freeMode){
			ret = new ArrayList<AdInfo>();
		}else{
			List<AdInfo> adInfos = getAdManager(context).getAdInfos();
			ret = new ArrayList<AdInfo>();
			int count = adInfos.size();
			if (count != 0) {
				for (Iterator<AdInfo> iter = adInfos.iterator(); iter.hasNext();) {
					AdInfo adInfo = iter.next();
					// isInstalled is evaluated for every ad even when notShowInstalled is false;
					// matching ads are removed through the iterator of the list returned by
					// getAdInfos.
					if (isInstalled(context, adInfo.packageName) && notShowInstalled) {
						iter.remove();
					} else {
						adInfo.logoBitmap = mImageManager.getBitmap(adInfo.logo);
						// A logo missing from the cache starts a load, and the ad is still
						// returned with a null bitmap.
						if (adInfo.logoBitmap == null) {
							mImageManager.loadImage(adInfo.logo, 0, null);
						}
						ret.add(adInfo);
					}
				}
			}
		}
		return ret;
	}

	List<PushAdInfo> getPushAdInfos(Context context) {
		List<PushAdInfo> ret = new ArrayList<PushAdInfo>();
		FileInputStream fis;
		try {
			fis = context.openFileInput("push.json");
			// Reads the whole file before closing it; a missing push.json is caught below and
			// yields an empty list.
			String result = Tools.toString(fis);

			if (fis != null) {
				try {
					fis.close();
				} catch (IOException e) {
				}
			}
			if (!TextUtils.isEmpty(result)) {
				try {
					JSONArray jsonArray = new JSONArray(result);
					// Entries are added as they parse, so malformed JSON keeps the entries before
					// the bad one; entries for which PushAdInfo.create returns null are skipped.
					for (int i = 0, count = jsonArray.length(); i < count; i++) {
						JSONObject json = jsonArray.getJSONObject(i);
						PushAdInfo pushAdInfo = PushAdInfo.create(json);
						if (pushAdInfo != null) {
							ret.add(pushAdInfo);
						}
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		}
		return ret;
	}

	private boolean isPushed(String packgeName) {
		SharedPreferences sp = appContext.getSharedPreferences(AD_CONFIG,
				Context.MODE_PRIVATE);
		return sp.getBoolean("pushed_" + packgeName, false);
	}

	void setPushed(String packgeName) {
		SharedPreferences sp = appContext.getSharedPreferences(AD_CONFIG,
				Context.MODE_PRIVATE);
		sp.edit().putBoolean("pushed_" + packgeName, true).commit();
	}

	/**
	 * Returns the first stored push ad whose package is neither installed nor marked by setPushed,
	 * or null if none is left; callers must call setPushed to stop the same ad being picked again.
	 */
	public PushAdInfo getPushAdInfo(Context context) {
		List<PushAdInfo> adInfos = getPushAdInfos(context);
		List<PushAdInfo> ret = new ArrayList<PushAdInfo>();
		int count = adInfos.size();
		if (count != 0) {
			for (Iterator<PushAdInfo> iter = adInfos.iterator(); iter.hasNext();) {
				PushAdInfo adInfo = iter.next();
				if (isInstalled(context, adInfo.packageName)) {
					iter.remove();
				} else if (isPushed(adInfo.packageName)) {
					iter.remove();

				} else {
					adInfo.logoBitmap = mImageManager.getBitmap(adInfo.logo);
					if (adInfo.logoBitmap == null) {
						mImageManager.loadImage(adInfo.logo, 0, null);
					}
					ret.add(adInfo);
				}
			}
			if (ret.size() == 0) {
				return null;
			}
			return ret.get(0);
		}
		return null;
	}

	
	public void getPushAd(long pushInteval, long pushDelay) {
		// Both values are stored first, so getPushInterval and getPushDelay return them afterwards
		// even when no push is sent.
		setPushtInterval(pushInteval);
		setPushDelay(pushDelay);
		long time = System.currentTimeMillis();
		long pushTimeInterval = time - lastPushTime();

		// lastPushTime defaults to 0, so the first call passes unless the interval exceeds the
		// current epoch millis. Example: with a two-day interval of 172,800,000 ms, a push made
		// one day ago is skipped.
		if (pushTimeInterval >= pushInteval) {
			MobclickAgent.onEvent(appContext, "push", "push");
			PushAdService.send(appContext, INITIATIVE_PUSH_TRIGGER, 1);
			setLastPushTime(time);
			AlarmManager am = (AlarmManager) appContext
					.getSystemService(Context.ALARM_SERVICE);
			Intent pushIntent = new Intent(appContext, PushAdService.class);
			pushIntent.putExtra("mode", PushAdService.MODE_PUSHAD);
			pushIntent.putExtra(EXTRA_PUSH_TRIGGER, INITIATIVE_PUSH_TRIGGER);
			// FLAG_CANCEL_CURRENT with request code 0 replaces any earlier alarm from this method,
			// so only one delayed push is pending at a time.
			PendingIntent pi = PendingIntent.getService(appContext,
					0, pushIntent, PendingIntent.FLAG_CANCEL_CURRENT);
			// RTC fires at wall-clock time + pushDelay but does not wake a sleeping device; with
			// the default one-hour delay this is time + 3,600,000 ms.
			am.set(AlarmManager.RTC, time + pushDelay, pi);
		}

	}

	public void setPushDelay(long delay) {
		SharedPreferences sp = appContext.getSharedPreferences(AD_CONFIG,
				Context.MODE_PRIVATE);
		sp.edit().putLong("pushDelay", delay).commit();
	}

	public long getPushDelay() {
		SharedPreferences sp = appContext.getSharedPreferences(AD_CONFIG,
				Context.MODE_PRIVATE);
		return sp.getLong("pushDelay", 1000 * 60 * 60);// 默认1小时
	}

	public void setPushtInterval(long pushInterval) {
		SharedPreferences sp = appContext.getSharedPreferences(AD_CONFIG,
				Context.MODE_PRIVATE);
		sp.edit().putLong("pushInterval", pushInterval).commit();
	}

	public long getPushInterval() {
		SharedPreferences sp = appContext.getSharedPreferences(AD_CONFIG,
				Context.MODE_PRIVATE);
		// 1000*60*60*24*2 = 172,800,000 ms fits in an int before widening to long.
		return sp.getLong("pushInterval", 1000 * 60 * 60 * 24 * 2);// 默认2天

	}

	public void setLastPushTime(long time) {
		SharedPreferences sp = appContext.getSharedPreferences(AD_CONFIG,
				Context.MODE_PRIVATE);
		sp.edit().putLong("lastPushTime", time).commit();
	}

	public long lastPushTime() {
		SharedPreferences sp = appContext.getSharedPreferences(AD_CONFIG,
				Context.MODE_PRIVATE);
		return sp.getLong("lastPushTime", 0);
	}

	public void setPushVer(int pushVer) {
		SharedPreferences sp = appContext.getSharedPreferences(AD_CONFIG,
				Context.MODE_PRIVATE);
		sp.edit().putInt("pushVer", pushVer).commit();
	}

	public int getPushVer() {
		SharedPreferences sp = appContext.getSharedPreferences(AD_CONFIG,
				Context.MODE_PRIVATE);
		return sp.getInt("pushVer", 0);
	}

	public void getPushAd(long pushDelay) {
		// An interval of 0 passes the check whenever the elapsed time since the last push is not
		// negative.
		getPushAd(0, pushDelay);
	}

	public boolean isInstalled(Context context, String packageName) {
		boolean status = false;
		try {
			// A package counts as installed when getPackageInfo succeeds; NameNotFoundException
			// means it is not.
			context.getPackageManager().getPackageInfo(packageName, 0);
			status = true;
		} catch (PackageManager.NameNotFoundException e) {
			status = false;
		}
		return status;
	}

	public void showUpdateDialog(final Activity context) {

		// Dialog building is posted to the UI thread, so this may be called from the update
		// thread, for example from a listener that received Yes.
		context.runOnUiThread(new Runnable() {

			@Override
			public void run() {
				AlertDialog.Builder builder = new AlertDialog.Builder(context);
				builder.setTitle("更新提示:" + updateMsg.softVer);
				builder.setMessage(updateMsg.memo);

				builder.setNegativeButton("取消",
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog,
									int which) {

								dialog.dismiss();
								return;
							}
						});
				builder.setPositiveButton("更新",
						new DialogInterface.OnClickListener() {

							@Override
							public void onClick(DialogInterface dialog,
									int which) {
								Toast.makeText(context.getApplicationContext(),
										"下载更新包...", Toast.LENGTH_SHORT).show();
								// The package downloads to a "download" folder on external storage
								// when storage is mounted, otherwise to the app's cache directory.
								if (Environment.getExternalStorageState()
										.equals(Environment.MEDIA_MOUNTED)) {
									DownloadManager.getInstanse(context)
											.download(
													context,
													0,
													updateMsg.softUrl,
													"",
													context.getPackageName(),
													new File(
															Environment
																	.getExternalStorageDirectory(),
															"download"), 0,
													null);
								} else {
									DownloadManager.getInstanse(context)
											.download(
													context,
													0,
													updateMsg.softUrl,
													"",
													context.getPackageName(),
													context.getCacheDir(), 0,
													null);
								}
							}
						});
				// A failure to show the dialog is logged rather than thrown.
				try {
					builder.show();
				} catch (Exception e) {
					Logger.e(e.getMessage());
					e.printStackTrace();
				}
			}
		});
	}

	/**
	 * Fetches the push list URL on the AsyncTask background thread, passing the backup host to
	 * Tools.connectToURL.
	 */
	class PushTask extends AsyncTask<Void, Void, Boolean> {
		Context context;

		public PushTask(Context context) {
			this.context = context;
		}

		@Override
		protected Boolean doInBackground(Void... params) {

			final HttpEntity httpEntity = Tools.connectToURL(context,
					"http://" + BASE_HOST + "/json/push_list.jsp",
					BACKUP_HOST);
			if (httpEntity == null) {
				return false;
			}
			String result;
			try {
				result = EntityUtils.toString(httpEntity);
				if (TextUtils.isEmpty(result)) {
					return false;
				}
				context.openFileOutput("push", Context.MODE_PRIVATE).close();

			} catch (ParseException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			}

			return false;
		}

	}

	/**
	 * Receives one of the UpdateStatus codes; it is called from the update thread, not the UI
	 * thread.
	 */
	public interface IUpdateListener {
		public void onUpdateReturned(int status);
	}
	
    /**
     * Status codes passed to IUpdateListener: Yes when the server verId exceeds the installed
     * versionCode, No otherwise, NoneWifi when there is no connection, Error on network or parse
     * failure.
     */
    public static class UpdateStatus {
        public static final int Yes = 0;//更新
        public static final int No = 1;//不更新
        public static final int NoneWifi = 2;//非Wifi网络
        public static final int Error = 3;//更新出错
    } 
    
    /**
     * Runs either update or updateAd on whatever thread calls run, selected by type; the
     * one-argument constructor selects UPDATE.
     */
    private class AsyncRunnable implements Runnable {
		public static final int UPDATE = 0;
		public static final int UPDATEAD = 1;
		private Context context;
		private WeakReference<Context> reference;
		private int type;

		public AsyncRunnable(Context context) {
			this(context, null, UPDATE);
		}

		public AsyncRunnable(Context context,AdInfo adInfo, int type) {
			this.context = context;
			this.reference = new WeakReference<Context>(context);
			this.type = type;
		}

		@Override
		public void run() {
			switch (type) {
			case UPDATE:
				// getInstance returns the existing singleton here, and the call goes through the
				// private update(Context) overload, which reports results to the listener stored
				// by the public overload.
				getInstance(context).update(reference.get());
				break;
			case UPDATEAD:
				getInstance(context).updateAd(reference.get());
				break;
			}

		}
	}
}
