/*
 * Runs queued background jobs for push ads, with the job chosen by the int "mode" extra: reporting
 * per-type counters to the ad server, refreshing the push ad list into push.json, downloading ad
 * icons, and posting one ad as a status-bar notification. Counters live in AppConnect's cache
 * under keys "type1" to "type4". sendCount reports them and resets them only when the server
 * answers. The server's pushVer is compared with the stored one, and the list is fetched again
 * only when the server's is higher. updatePushAd queues MODE_LOADICON jobs for missing logos back
 * onto this same service, so they run after the current job.
 */
package android.ad;

import android.ad.appoffer.AppOffersActivity;
import android.app.IntentService;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.text.TextUtils;
import android.widget.RemoteViews;

import com.mobclick.android.MobclickAgent;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.util.Random;

import org.apache.http.HttpEntity;
import org.apache.http.ParseException;
import org.apache.http.util.EntityUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PushAdService extends IntentService{
	final public static int MODE_PUSHAD = 0;
	final public static int MODE_LOADICON = 1;
	final public static int MODE_UPDATEPUSHAD = 2;
	final public static int MODE_COUNT = 3;
	
	final public static String EXTRA_TYPE = "type";
	final public static String EXTRA_COUNT = "count";
	
	public PushAdService(){
		super("Push Service");
	}
	
	public PushAdService(String name) {
		super(name);
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if(intent == null) return; 

		// A missing "mode" extra defaults to 0, so an intent with no mode is handled as
		// MODE_PUSHAD.
		int mode = intent.getIntExtra("mode", 0);		
		if(mode == MODE_PUSHAD){			
 			int type = AppConnect.PUSH_AD;
 			// Adds one to the cached count for the push type before reporting. For example, a
 			// cached 2 is sent as 3, and it stays cached as 3 if the report fails.
 			int count = AppConnect.getInstance(getApplicationContext()).getCacheCount("type" + type) + 1;
			MobclickAgent.onEvent(getApplicationContext(), "push", "pushOneAd");
			int pushVer = sendCount(type, count);
			// The stored version moves forward only after updatePushAd succeeds, so after a failed
			// refresh the gap remains and the refresh is tried again on the next push.
			if(AppConnect.getInstance(getApplicationContext()).getPushVer() < pushVer){
				boolean ret = updatePushAd();
				if(ret){
					AppConnect.getInstance(getApplicationContext()).setPushVer(pushVer);
				}
			}
			// The notification is posted whether or not the list refresh ran or succeeded.
			pushOneAd(getApplicationContext());
		}
		else if(mode == MODE_LOADICON){
			String urlString = intent.getStringExtra("url");
			String fileName = intent.getStringExtra("fileName");
			ImageManager imageManager = AppConnect.getInstance(getApplicationContext()).getImageManager();
			Bitmap bitmap = imageManager.getBitmap(urlString);
			// A non-null bitmap means the icon is already there, so no download is made. Duplicate
			// MODE_LOADICON jobs for one logo stop here once the first one has finished.
			if(bitmap != null) return;  //icon already downloaded or exists.
			Tools.downloadFile(getApplicationContext(), urlString, imageManager.getCacheFileDirs(), fileName);		
		}
		else if (mode == MODE_UPDATEPUSHAD) {
			// The target version comes from the caller. It is stored only if the refresh succeeds,
			// so a failed refresh keeps the old version and can be retried.
			int pushVer = intent.getIntExtra("pushVer", 0);
			Logger.i("updatePushAd Ver:" + AppConnect.getInstance(getApplicationContext()).getPushVer() + "/" + pushVer);
			boolean ret = updatePushAd();
			if(ret){
				AppConnect.getInstance(getApplicationContext()).setPushVer(pushVer);
			}
		}
		else if(mode == MODE_COUNT){
			int type = intent.getIntExtra(EXTRA_TYPE, 0); 
			int count = intent.getIntExtra(EXTRA_COUNT, 0);
			// Reports every type from 1 to 4, not just the given one, which also flushes counts
			// left over from earlier failed reports. Types with a cached 0 are skipped inside
			// sendCount without a request. Example: type 2, count 1 and a cached 3 for type 2 give
			// a report of 4 for type 2.
			for(int i=1; i<=4; i++){
				int cacheCount = AppConnect.getInstance(getApplicationContext()).getCacheCount("type" + i);
				if(type==i) cacheCount += count;
				sendCount(i, cacheCount);
			}
		}
	}
	
	/**
	 * Reports one counter and returns the server's pushVer. It returns 0 when count is 0, without
	 * making a request, and -1 when the request or parsing fails. On -1 the count stays in the
	 * cache so it can be resent later; on any other answer that type's cache is reset to 0.
	 */
	protected int sendCount(int type, int count){
		if(count == 0) return 0;
		int pushVer = -1;
		String app_ID = Tools.getAPP_ID(getApplicationContext());
		String ads_ID = Tools.getADS_ID(getApplicationContext());
		String urlString = "http://ads.example/json/push_down_test.jsp?pos=" + app_ID + "&clientId=" + ads_ID + "&type=" + type + "&count=" + count;
		// If the first request fails, it is retried once with the backup host substituted (see
		// Tools.connectToURL).
		HttpEntity httpEntity = Tools.connectToURL(getApplicationContext(), urlString, "update.ads.example");
		if(httpEntity != null) {
			try {
				String json = EntityUtils.toString(httpEntity);
				if(!TextUtils.isEmpty(json)){
					JSONObject jsonObject = new JSONObject(json);
					// getInt throws JSONException if "pushVer" is absent, which leaves pushVer at
					// -1 and keeps the count cached.
					pushVer = jsonObject.getInt("pushVer");
				}
			} catch (ParseException e) {
				e.printStackTrace();
				Logger.e(PushAdService.class, e.getMessage());
			} catch (IOException e) {
				e.printStackTrace();
				Logger.e(PushAdService.class, e.getMessage());
			} catch (JSONException e) {
				e.printStackTrace();
				Logger.e(PushAdService.class, e.getMessage());
			}
		}
		
		if(pushVer < 0) AppConnect.getInstance(getApplicationContext()).setCacheCount("type" + type, count);
		else AppConnect.getInstance(getApplicationContext()).setCacheCount("type" + type, 0);
		return pushVer;
	}
	 /** 
     * @Description: 访问网络,获取推送广告内容,并保存到 push.json 文件中.
     *
     * @return 是否访问成功
     */
	protected boolean updatePushAd(){
		// Returns true only after the whole array parsed and push.json was written. Any null
		// PushAdInfo stops the loop without touching the existing file. An empty array passes the
		// loop and is written as is.
		String urlString = "http://client.adserver.example/json/push_list.jsp?cid=" + Tools.getADS_ID(getApplicationContext());
		HttpEntity httpEntity = Tools.connectToURL(getApplicationContext(), urlString, "update.ads.example");
		if(httpEntity != null) {
			try {
				String json = EntityUtils.toString(httpEntity);
				if(!TextUtils.isEmpty(json)){
					Logger.d("updatePush:" + json);
					try {
						JSONArray jsonArray = new JSONArray(json);
						int count = jsonArray.length();
						Boolean ok = true;
						ImageManager imageManager = AppConnect.getInstance(getApplicationContext()).getImageManager();
						for(int i=0; i<count; i++){
							JSONObject jsonObject = jsonArray.getJSONObject(i);
							PushAdInfo pushAdInfo = PushAdInfo.create(jsonObject);
							if(pushAdInfo == null){
								ok=false;
								break;
							}
							else{
								if(!TextUtils.isEmpty(pushAdInfo.logo)){
									Bitmap bitmap = imageManager.getBitmap(pushAdInfo.logo);
									if(bitmap == null){
										// Icon downloads are queued as separate jobs on this same
										// service instead of being fetched here, so the list is
										// saved without waiting for images. The file name is the
										// logo URL's MD5 string plus ".jpg".
										Intent intent = new Intent(getApplicationContext(), PushAdService.class);
										intent.putExtra("mode", PushAdService.MODE_LOADICON);
										intent.putExtra("url", pushAdInfo.logo);
										intent.putExtra("fileName", Tools.getMD5Str(pushAdInfo.logo) + ".jpg");
										getApplicationContext().startService(intent);
									}
								}
							}
						}
						if(ok){
							// The raw response text is saved as received, so push.json holds
							// exactly what the server sent.
							File file = new File(getApplicationContext().getFilesDir(), "push.json");
							FileWriter fileWriter = new FileWriter(file);
							try {
								fileWriter.write(json);
								fileWriter.flush();
							} finally {
								fileWriter.close();
							}
							return true;
						}
					} catch (JSONException e) {
						e.printStackTrace();
						Logger.e(e.getMessage());
					}
				}
			} catch (ParseException e) {
				e.printStackTrace();
				Logger.e(e.getMessage());
			} catch (IOException e) {
				e.printStackTrace();
				Logger.e(e.getMessage());
			}
		}
		return false;
	}
	 /** 
     * @Description: 推送广告(显示在状态栏中的广告)
     *
     * @param context
     */
	@SuppressWarnings("deprecation")
	void pushOneAd(Context context){
		// If AppConnect has no ad to push, nothing is posted and nothing is marked as pushed.
		PushAdInfo pushAdInfo = AppConnect.getInstance(context).getPushAdInfo(context);
		if(pushAdInfo == null){
			Logger.w("no push ad");
			return;
		}
		
		NotificationManager mNM = (NotificationManager) context.getSystemService(NOTIFICATION_SERVICE);
		
		Random random = new Random(System.currentTimeMillis());
		// Picks one of four drawables, android_ad_push0 to android_ad_push3, at random. A missing
		// one gives resID 0, which is logged but still used as the icon.
		int resID = context.getResources().getIdentifier("android_ad_push" + random.nextInt(4), "drawable", context.getPackageName());
		if(resID == 0) Logger.e(PushAdService.class, "can not find android_ad_push");
		Notification mNotification = new Notification(resID, "", System.currentTimeMillis());
		mNotification.flags = Notification.FLAG_AUTO_CANCEL;
		// Sound plays only when the ad asks for it; other defaults such as vibration are never set
		// here.
		if(pushAdInfo.voice){
			mNotification.defaults = Notification.DEFAULT_SOUND;
		}
		else{
			mNotification.defaults = 0;
		}
		mNotification.icon = resID;
		// 设置通知的事件消息
		int layout =  context.getResources().getIdentifier("android_ad_notify", "layout", context.getPackageName());
		// The layout and view ids are looked up by name at run time, so the host app must ship
		// android_ad_notify with views named icon, title and text. An id of 0 is only logged.
		RemoteViews remoteViews = new RemoteViews(context.getPackageName(), layout);
		int icon = context.getResources().getIdentifier("icon", "id", context.getPackageName());
		int title = context.getResources().getIdentifier("title", "id",  context.getPackageName());
		int text = context.getResources().getIdentifier("text", "id",  context.getPackageName());
		if(layout == 0 || icon == 0 || title == 0 || text == 0) Logger.e(PushAdService.class, "can not find android_ad_notify.xml");
		// The ad's downloaded logo is used when present; otherwise the random status-bar drawable
		// also fills the icon view.
		if(pushAdInfo.logoBitmap != null) remoteViews.setImageViewBitmap(icon, pushAdInfo.logoBitmap);
		else remoteViews.setImageViewResource(icon, resID);
		remoteViews.setTextViewText(title, pushAdInfo.title);
		remoteViews.setTextViewText(text, pushAdInfo.memo);
		
		// pushType 为 0 时打开下载页, 否则用浏览器打开链接
		Intent intent = null;
		if(pushAdInfo.pushType == PushAdInfo.TYPE_DOWNLOAD){			
			intent = new Intent(context, AppOffersActivity.class);
			// FLAG_ACTIVITY_NEW_TASK is needed because the activity is started from a
			// notification, outside any existing activity task.
			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			intent.putExtra("mode", "download");
			intent.putExtra("link", pushAdInfo.link);
			intent.putExtra("title", pushAdInfo.title);
			intent.putExtra("packageName", pushAdInfo.packageName);
			intent.putExtra("point", 0);
		}
		else intent = new Intent(Intent.ACTION_VIEW, Uri.parse(pushAdInfo.link));
		mNotification.tickerText = pushAdInfo.title;
		// Request code 0 with FLAG_UPDATE_CURRENT makes each push reuse one PendingIntent and
		// overwrite its extras with the newest ad.
		PendingIntent mContentIntent = PendingIntent.getActivity(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
		mNotification.contentIntent = mContentIntent;
		mNotification.contentView = remoteViews;
		// The fixed id 1000 means a new push replaces the previous ad notification rather than
		// adding another.
		mNM.notify(1000, mNotification);
		// The package is recorded as pushed only after notify, so the early return for a missing
		// ad never marks anything.
		AppConnect.getInstance(getApplicationContext()).setPushed(pushAdInfo.packageName);
	}
	
	/**
	 * Queues a MODE_COUNT job that adds count to the given type's cached counter and then reports
	 * all four types.
	 */
	static void send(Context context, int type, int count){
		Intent intent = new Intent(context, PushAdService.class);
		intent.putExtra("mode", PushAdService.MODE_COUNT);
		intent.putExtra(PushAdService.EXTRA_TYPE, type);
		intent.putExtra(PushAdService.EXTRA_COUNT, count);
		context.startService(intent);
	}
}
