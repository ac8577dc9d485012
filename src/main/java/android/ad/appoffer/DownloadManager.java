/*
 * Downloads files for packages on background threads, one task per package name, and reports
 * progress in a status-bar notification. download() registers a DownloadTask in taskMap and starts
 * it on a new thread. The task resolves a possible redirect, checks the size, resumes into a
 * ".tmp" file with a Range request and renames it. It then calls completed(), which removes the
 * task from taskMap, informs the IDownloadLinstener and points the notification at
 * AppOffersActivity in "install" or "redownload" mode. Progress goes through mRefreshHandler to
 * onRefresh(), which forwards it to the IUiCallBack set by setOnRefreshListener().
 */
package android.ad.appoffer;

import android.ad.AppConnect;
import android.ad.Logger;
import android.ad.Tools;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Handler;
import android.os.SystemClock;
import android.text.TextUtils;
import android.text.format.Formatter;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.http.Header;
import org.apache.http.HttpHost;
import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.params.HttpClientParams;
import org.apache.http.conn.params.ConnRoutePNames;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;

/**
 * 下载管理器
 * 
 */
public final class DownloadManager implements RefreshHandler.IRefreshListener {

	/**
	 * 下载状态监听器
	 * 
	 */
	interface IUiCallBack extends RefreshHandler.IRefreshListener {

		/**
		 * APK文件已存在时调用
		 * 
		 * @param downloadTask
		 * @param apkFile
		 */
		public void onApkExist(DownloadTask downloadTask, File apkFile);

	}

	/**
	 * Both callbacks run on the download thread, not the UI thread: onStartDownload when run()
	 * begins, and onDownloadCompleted from completed() with a null file on every failure path.
	 */
	public interface IDownloadLinstener {

		/**
		 * 开始下载
		 * 
		 * @param url
		 */
		public void onStartDownload(String url);

		/**
		 * 下载完成
		 * 
		 * @param file
		 */
		public void onDownloadCompleted(String url, File file);

	}

	/**
	 * Application context, so tasks that outlive the caller's Context can still build intents and
	 * notifications.
	 */
	private Context appContext;

	private static DownloadManager downloadManager = null;

	/**
	 * Obtained lazily in download() from the caller's context; tasks post and cancel notifications
	 * through it, so it must be set before any task runs.
	 */
	private NotificationManager notificationManager = null;

	/**
	 * Bound to the Looper of the thread that builds the manager; postNotify() uses it so
	 * notification calls leave the download thread.
	 */
	private Handler mUiHandler = new Handler();

	/**
	 * The constructor registers this manager as its listener; throttled progress and the
	 * existing-file path post refresh requests to it.
	 */
	private RefreshHandler mRefreshHandler = new RefreshHandler();

	/**
	 * Optional; when set, a complete file already on disk is handed to onApkExist instead of going
	 * through completed().
	 */
	private IUiCallBack mUiCallBack = null;

	private DownloadManager(Context c) {
		appContext = c.getApplicationContext();
		mRefreshHandler.setOnResfreshListener(this);
	}

	/**
	 * Only the first call's context is used; later calls return the same instance and ignore c.
	 */
	public static DownloadManager getInstanse(Context c) {
		if (downloadManager == null) {
			downloadManager = new DownloadManager(c);
		}
		return downloadManager;
	}

	/**
	 * Replaces any earlier callback; passing null stops refresh forwarding and sends existing
	 * files through completed().
	 */
	public void setOnRefreshListener(IUiCallBack iUiCallBack) {
		this.mUiCallBack = iUiCallBack;
	}

	/**
	 * True from the moment download() registers a task until that task removes itself in
	 * completed() or on the existing-file path.
	 */
	public boolean isDownloading(String packageName) {
		return taskMap.containsKey(packageName);
	}

	public DownloadTask getDownloadTask(String packageName) {
		return taskMap.get(packageName);
	}

	/**
	 * Keyed by package name and concurrent, because worker threads remove their own tasks while
	 * the UI thread queries and adds entries.
	 */
	private ConcurrentHashMap<String, DownloadTask> taskMap = new ConcurrentHashMap<String, DownloadTask>();

	/**
	 * Shows a toast and returns without starting anything when there is no connection or the
	 * package already has a task. The startPos passed here only seeds the task, because run()
	 * recomputes it from the ".tmp" file length.
	 */
	public void download(final Context context, int startPos, String url,
			String notifyFileName, String packageName, File fileDir, int point,
			IDownloadLinstener iDownloadLinstener) {

		if (notificationManager == null)
			notificationManager = (NotificationManager) context
					.getSystemService(Context.NOTIFICATION_SERVICE);

		if (!AppConnect.getInstance(context).isConnect(context)) {
			Toast.makeText(context, "网络连接失败,请重试", Toast.LENGTH_SHORT).show();
			return;
		}

		// Example: two taps on the same package start one thread; the second shows the
		// "downloading" toast and returns here.
		if (taskMap.containsKey(packageName)) {
			Toast.makeText(context, "正在下载,请稍侯...", Toast.LENGTH_SHORT).show();
			return;
		}
		Toast.makeText(context, "开始下载,请稍侯...", Toast.LENGTH_SHORT).show();

		DownloadTask task = new DownloadTask(startPos, url, notifyFileName,
				packageName, fileDir, point, iDownloadLinstener);
		// The task is stored before its thread starts, so an immediate second call for the same
		// package is already rejected.
		taskMap.put(packageName, task);
		new Thread(task).start();

	}

	/**
	 * 下载一个任务
	 * 
	 * 
	 */
	public class DownloadTask implements Runnable {

		private String url;

		private String notifyFileName;

		/**
		 * Starts as the package name, which the first notification title shows; run() replaces it
		 * with the name from getFileName().
		 */
		public String fileName;

		public String packageName;

		private int startPos;

		/**
		 * Bytes in the ".tmp" file so far, including any resumed part, so progress covers the
		 * whole file.
		 */
		private int received = 0;

		/**
		 * Percentage 0 to 100 set in downloading(); it is also carried in the "redownload" extras.
		 */
		public int rate;

		public int point;

		/**
		 * Used both as the notification id and as the PendingIntent request code, so each task
		 * keeps its own notification and intent.
		 */
		public int notificationID;

		private File fileDir;

		private IDownloadLinstener iDownloadLinstener;

		private Notification mNotification;

		public DownloadTask(int startPos, String url, String notifyFileName,
				String packageName, File fileDir, int point,
				IDownloadLinstener iDownloadLinstener) {

			this.iDownloadLinstener = iDownloadLinstener;

			mNotification = new Notification(
					android.R.drawable.stat_sys_download, "正在下载...",
					System.currentTimeMillis());

			notificationID = (int) SystemClock.elapsedRealtime();

			rate = 0;
			this.url = url;
			this.packageName = packageName;
			this.notifyFileName = notifyFileName;
			this.fileName = packageName;
			this.point = point;
			this.fileDir = fileDir;

			this.startPos = startPos;
			this.received = startPos;
		}

		/**
		 * Time of the last notification refresh, used for the 300 ms throttle in downloading().
		 */
		private long updateTime;

		@SuppressWarnings("deprecation")
		private HttpResponse connect(String requestURL, boolean redirect) {
			HttpResponse httpResponse = null;

			Logger.i(requestURL);

			if (!Tools.isCmwap(appContext)) {
				// HttpGet parses its argument as a URI, which rejects raw spaces, so they are
				// escaped first.
				requestURL = requestURL.replaceAll(" ", "%20");
				try {

					HttpGet httpGet = new HttpGet(requestURL);
					HttpParams httpParams = new BasicHttpParams();
					HttpConnectionParams.setConnectionTimeout(httpParams, 15000);
					HttpConnectionParams.setSoTimeout(httpParams, 30000);
					HttpClient httpClient = new DefaultHttpClient(httpParams);
					HttpClientParams.setRedirecting(httpParams, redirect);

					httpResponse = httpClient.execute(httpGet);

				} catch (Exception e) {
					e.printStackTrace();
					Logger.e(e.getMessage());
				}
			} else {
				try {
					URL url = new URL(requestURL);
					HttpHost proxy = new HttpHost("10.0.0.172", 80, "http");
					// url.getPort() is -1 when the URL has no port, and HttpHost then uses the
					// scheme's default port.
					HttpHost target = new HttpHost(url.getHost(),
							url.getPort(), "http");

					requestURL = requestURL.replaceFirst("http://"
							+ url.getHost(), "");
					HttpGet httpGet = new HttpGet(requestURL);
					HttpParams httpParams = new BasicHttpParams();
					HttpConnectionParams.setConnectionTimeout(httpParams, 15000);
					HttpConnectionParams.setSoTimeout(httpParams, 30000);

					HttpClient httpClient = new DefaultHttpClient(httpParams);
					httpClient.getParams().setParameter(
							ConnRoutePNames.DEFAULT_PROXY, proxy);
					HttpClientParams.setRedirecting(httpParams, redirect);

					httpResponse = httpClient.execute(target, httpGet);

				} catch (Exception e) {
					e.printStackTrace();
					Logger.e(e.getMessage());
				}
			}

			return httpResponse;

		}

		@Override
		public void run() {

			start();

			try {

				// On proxy networks one request to a fixed address is sent first; its response is
				// ignored and only its timing is logged.
				if (Tools.isCmwap(appContext)) {
					long time = System.currentTimeMillis();
					String requestURL = "http://gateway.example/";
					URL url = new URL(requestURL);
					HttpHost proxy = new HttpHost("10.0.0.172", 80, "http");
					HttpHost target = new HttpHost(url.getHost(),
							url.getPort(), "http");

					requestURL = requestURL.replaceFirst("http://"
							+ url.getHost(), "");
					HttpGet httpGet = new HttpGet(requestURL);
					HttpParams httpParams = new BasicHttpParams();
					HttpConnectionParams.setConnectionTimeout(httpParams, 15000);
					HttpConnectionParams.setSoTimeout(httpParams, 30000);

					HttpClient httpClient = new DefaultHttpClient(httpParams);
					httpClient.getParams().setParameter(
							ConnRoutePNames.DEFAULT_PROXY, proxy);
					HttpClientParams.setRedirecting(httpParams, false);

					httpClient.execute(target, httpGet);
					long now = System.currentTimeMillis();
					Logger.i("first wap use:" + (now - time) + "ms");

				}

				String requestURL = url;
				// URLs containing "?id" get a wifi flag and one request that does not follow
				// redirects. Example: "…?id=7" on wifi becomes "…?id=7&wifi=1"; a 302 with
				// Location L makes L the download URL, and a reply with no Location keeps the
				// flagged URL.
				if (requestURL.lastIndexOf("?id") != -1) {
					if (Tools.isWifiEnabled(appContext)) {
						requestURL = requestURL + "&wifi=1";
					} else {
						requestURL = requestURL + "&wifi=0";
					}

					HttpResponse httpResponse = connect(requestURL, false);
					if (httpResponse != null && httpResponse.getStatusLine() != null
							&& httpResponse.getStatusLine().getStatusCode() < 400) {
						Header locationHeader = httpResponse.getFirstHeader("location");
						if (locationHeader != null) {
							requestURL = locationHeader.getValue();
						}
					}
					
				} else {
					requestURL = this.url;
				}

				// This request follows redirects and is used only for status, file name and
				// content length; its body is not read.
				HttpResponse httpResponse = connect(requestURL, true);

				if (httpResponse == null) {
					Logger.w("httpResponse is null");
					completed(null);
					return;
				}

				if (httpResponse.getStatusLine() == null) {
					Logger.w("download StatusLine is null");
					completed(null);
					return;
				}

				if (httpResponse.getStatusLine().getStatusCode() >= 400) {
					Logger.w("Code:"
							+ httpResponse.getStatusLine().getStatusCode());
					completed(null);
					return;
				}

				if (httpResponse.getEntity() == null) {

					Logger.w("get file size failed");
					completed(null);
					return;
				}

				fileName = getFileName(requestURL, httpResponse);

				if (TextUtils.isEmpty(notifyFileName))
					notifyFileName = fileName;

				// The content length is cast to int; an unknown length is -1, so such responses
				// end at the check below as a failure.
				int fileSize = (int) httpResponse.getEntity().getContentLength();
				Logger.i("Code:" + httpResponse.getStatusLine().getStatusCode()
						+ " fileName:" + fileName + " fileSize:" + fileSize);

				if (fileSize <= 0) {
					completed(null);
					return;
				}

				if (!fileDir.exists()) {
					fileDir.mkdirs();
				}

				File file = new File(fileDir, fileName);

				// 文件已存在
				if (file.exists() && file.length() == fileSize) {
					if (mUiCallBack != null) {
						taskMap.remove(packageName);
						notificationManager.cancel(notificationID);
						mRefreshHandler.postRefreshRequst();
						mUiCallBack.onApkExist(this, file);
					} else {
						completed(file);
					}
					return;
				}

				// 删除APK文件(如果存在)
				file.delete();

				// 获取临时文件
				File tmpFile = new File(fileDir, fileName + ".tmp");

				// An existing ".tmp" is resumed, but one at least as long as the file is
				// restarted. Example: fileSize 1000 and a 400-byte ".tmp" send "Range:
				// bytes=400-"; a 1000-byte ".tmp" is recreated and starts at 0.
				if (!tmpFile.exists()) {
					tmpFile.createNewFile();
				} else if (tmpFile.length() >= fileSize) {
					tmpFile.delete();
					tmpFile.createNewFile();
				}

				// The offset comes from the ".tmp" length, not from the value given to download().
				startPos = (int) tmpFile.length();
				@SuppressWarnings("resource")
				RandomAccessFile randomAccessFile = new RandomAccessFile(tmpFile, "rw");
				randomAccessFile.seek(startPos);

				httpResponse = null;

				if (!Tools.isCmwap(appContext)) {

					requestURL = requestURL.replaceAll(" ", "%20");
					try {
						HttpGet httpGet = new HttpGet(requestURL);
						// An open-ended range asks for everything from startPos to the end of the
						// file.
						httpGet.addHeader("Range", "bytes=" + startPos + "-");
						HttpParams httpParams = new BasicHttpParams();
						HttpConnectionParams.setConnectionTimeout(httpParams, 15000);
						HttpConnectionParams.setSoTimeout(httpParams, 30000);
						HttpClient httpClient = new DefaultHttpClient(httpParams);
						httpResponse = httpClient.execute(httpGet);
					} catch (Exception e) {
						e.printStackTrace();
						Logger.e(e.getMessage());
					}

				} else {
					try {
						URL url = new URL(requestURL);
						HttpHost proxy = new HttpHost("10.0.0.172", 80, "http");
						HttpHost target = new HttpHost(url.getHost(),
								url.getPort(), "http");

						requestURL = requestURL.replaceFirst("http://"
								+ url.getHost(), "");
						HttpGet httpGet = new HttpGet(requestURL);
						httpGet.addHeader("Range", "bytes=" + startPos + "-");
						HttpParams httpParams = new BasicHttpParams();
						HttpConnectionParams.setConnectionTimeout(httpParams, 15000);
						HttpConnectionParams.setSoTimeout(httpParams, 30000);

						HttpClient httpClient = new DefaultHttpClient(httpParams);
						httpClient.getParams().setParameter(
								ConnRoutePNames.DEFAULT_PROXY, proxy);
						httpResponse = httpClient.execute(target, httpGet);

					} catch (Exception e) {
						e.printStackTrace();
						Logger.e(e.getMessage());
					}
				}

				if (httpResponse == null) {
					Logger.w("httpResponse is null");
					completed(null);
					return;
				}

				if (httpResponse.getStatusLine() == null) {
					Logger.w("download StatusLine is null");
					completed(null);
					return;
				}

				int code = httpResponse.getStatusLine().getStatusCode();

				Logger.i("Code:" + code + " fileName:" + fileName + " fileSize:"
						+ startPos);

				if (code >= 400) {
					completed(null);
					return;
				}

				if (httpResponse.getEntity() == null) {
					Logger.w("getEntity is null");
					completed(null);
					return;
				}

				// 服务器不支持断点续传(返回200及整个文件)时从头写入
				if (code == 200 && startPos > 0) {
					randomAccessFile.setLength(0);
					startPos = 0;
				}

				// Example: resuming at 400 of 1000, after 100 more bytes received is 500 and rate
				// becomes 50.
				received = startPos;
				int hasRead = 0;
				byte[] buffer = new byte[1024];
				InputStream in = httpResponse.getEntity().getContent();
				// read() returns -1 at end of stream, which ends the loop.
				while ((hasRead = in.read(buffer)) > 0) {
					randomAccessFile.write(buffer, 0, hasRead);
					received += hasRead;
					downloading(received, fileSize);
				}

				randomAccessFile.close();
				in.close();

				// 下载完成 重命名文件
				Tools.moveTo(file, tmpFile);
				completed(file);

				return;
			} catch (MalformedURLException e) {
				e.printStackTrace();
				Logger.e(e.getMessage());
			} catch (IOException e) {
				e.printStackTrace();
				Logger.e(e.getMessage());
			}

			completed(null);
		}

		/**
		 * 
		 * @param downloadUrl
		 *            下载文件的完整URL
		 * @param response
		 *            HTTP响应对象
		 * @return 返回文件名
		 */
		public String getFileName(String downloadUrl, HttpResponse response) {
			String filename = baseName(downloadUrl
					.substring(downloadUrl.lastIndexOf('/') + 1));
			if (filename == null) {
				Header contentHeader = response
						.getFirstHeader("content-disposition");
				String pattern = ".*filename=\"?([^\";]*)";
				Pattern regex = Pattern.compile(pattern);
				if (contentHeader != null) {
					Matcher match = regex.matcher(contentHeader.getValue());
					if (match.find()) {
						String name = baseName(match.group(1));
						if (name != null)
							return name;
					}
				}
				filename = UUID.randomUUID() + ".tmp";
			}
			return filename;
		}

		/**
		 * Strips any directory part and returns null for blank, "." or ".." names; a valid name is
		 * returned untrimmed.
		 */
		private String baseName(String name) {
			if (name == null)
				return null;
			name = name.substring(name.lastIndexOf('/') + 1);
			String trimmed = name.trim();
			if ("".equals(trimmed) || ".".equals(trimmed)
					|| "..".equals(trimmed))
				return null;
			return name;
		}

		/**
		 * The same Notification object is mutated and reposted, so each post shows whatever fields
		 * are current when it runs.
		 */
		private void postNotify() {
			mUiHandler.post(new Runnable() {
				@Override
				public void run() {
					notificationManager.notify(notificationID, mNotification);
				}
			});
		}

		/**
		 * Resetting updateTime here makes the first progress update wait 300 ms after start.
		 */
		private void start() {

			Logger.d("start");

			if (iDownloadLinstener != null)
				iDownloadLinstener.onStartDownload(url);

			updateTime = System.currentTimeMillis();

			Intent intent = new Intent(appContext, Notification.class);
			PendingIntent contentIntent = PendingIntent.getActivity(appContext,
					0, intent, PendingIntent.FLAG_UPDATE_CURRENT);

			mNotification.setLatestEventInfo(appContext, "正在下载:" + fileName,
					"正在获取文件大小...", contentIntent);
			postNotify();
		}

		/**
		 * Multiplying by 100L avoids int overflow for files over about 21 MB; example: 512 of 2048
		 * bytes gives 25. rate is updated on every call, but the notification and refresh only
		 * happen once more than 300 ms have passed since the last update.
		 */
		private void downloading(int downloaded, int size) {
			rate = (int) (downloaded * 100L / size);

			Logger.d("downloading:" + downloaded);

			if (System.currentTimeMillis() - updateTime <= 300)
				return;

			updateTime = System.currentTimeMillis();

			Intent intent = new Intent(appContext, Notification.class);
			PendingIntent contentIntent = PendingIntent.getActivity(appContext,
					0, intent, PendingIntent.FLAG_UPDATE_CURRENT);

			mNotification.setLatestEventInfo(appContext, "正在下载:" + notifyFileName,
					"大小:" + Formatter.formatFileSize(appContext, size) + ",已下载完成:" + rate
							+ "%", contentIntent);

			postNotify();
			mRefreshHandler.postRefreshRequst();

		}

		/**
		 * The task leaves taskMap first, so a retry from the failure notification is not rejected
		 * as a duplicate. On failure the notification reopens AppOffersActivity in "redownload"
		 * mode with the task's data. On success the file mode is set, the activity is started at
		 * once in "install" mode, and the notification reopens it.
		 */
		private void completed(final File file) {
			taskMap.remove(packageName);

			if (iDownloadLinstener != null)
				iDownloadLinstener.onDownloadCompleted(url, file);

			if (file == null) {
				mNotification.flags = Notification.FLAG_AUTO_CANCEL;
				mNotification.defaults = Notification.DEFAULT_SOUND;
				mNotification.icon = android.R.drawable.stat_sys_download_done;

				Intent intent = new Intent(appContext, AppOffersActivity.class);
				intent.putExtra("mode", "redownload");
				intent.putExtra("url", url);
				intent.putExtra("packagename", packageName);
				intent.putExtra("notifyFileName", notifyFileName);
				intent.putExtra("filename", fileName);
				intent.putExtra("filedir", fileDir.getPath());
				intent.putExtra("rate", rate);
				intent.putExtra("point", point);

				mNotification.tickerText = "下载中断,已下载:" + rate + "%...点击续传";
				// The task's notificationID as request code keeps FLAG_UPDATE_CURRENT from
				// overwriting the intents of other tasks.
				PendingIntent contentIntent = PendingIntent.getActivity(
						appContext, notificationID, intent,
						PendingIntent.FLAG_UPDATE_CURRENT);

				mNotification.setLatestEventInfo(appContext, notifyFileName,
						"下载中断,已下载:" + rate + "%...点击续传", contentIntent);

			} else {
				mNotification.flags = Notification.FLAG_AUTO_CANCEL;
				mNotification.defaults = Notification.DEFAULT_SOUND;
				mNotification.icon = android.R.drawable.stat_sys_download_done;

				// 下载完成设置权限
				setFileMode(file, "644");

				Intent intent = new Intent(appContext, AppOffersActivity.class);
				// Starting an activity from the application context requires
				// FLAG_ACTIVITY_NEW_TASK.
				intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				intent.putExtra("mode", "install");
				intent.putExtra("filename", fileName);
				intent.putExtra("notifyFileName", notifyFileName);
				intent.putExtra("packagename", packageName);
				intent.putExtra("file", file.getPath());

				intent.putExtra("point", point);
				intent.putExtra("notificationID", notificationID);
				appContext.startActivity(intent);

				mNotification.tickerText = "下载完成";

				PendingIntent contentIntent = PendingIntent.getActivity(
						appContext, notificationID, intent,
						PendingIntent.FLAG_UPDATE_CURRENT);

				mNotification.setLatestEventInfo(appContext, notifyFileName,
						"下载完成,点击安装", contentIntent);
			}

			postNotify();
		}

	}

	/**
	 * 更改APK权限参数
	 * 
	 * @param file
	 * @param mode
	 *            权限:"644"
	 * 
	 */
	static boolean setFileMode(File file, String mode) {
		String path = file.getPath();
		String[] command = { "chmod", mode, path };
		try {
			Process p = Runtime.getRuntime().exec(command);
			int result = p.waitFor();

			if (result == 0)
				return true;
		} catch (IOException e) {
			e.printStackTrace();

		} catch (InterruptedException e) {
			e.printStackTrace();
		}

		return false;
	}

	/**
	 * 安装程序
	 * 
	 * @param context
	 * @param fileToInstall
	 */
	public static void installPackage(final Context context,
			final File fileToInstall) {
		// Opens the APK through a file URI with the package-archive MIME type;
		// FLAG_ACTIVITY_NEW_TASK allows a non-activity context.
		Uri uri = Uri.fromFile(fileToInstall);
		Intent intent = new Intent(Intent.ACTION_VIEW);
		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		intent.setDataAndType(uri, "application/vnd.android.package-archive");
		context.startActivity(intent);
	}

	/**
	 * Returns false without starting anything when the package manager has no launch intent for
	 * the package, such as when it is not installed.
	 */
	public static boolean tryLaunchActivity(Context context, String packageName) {
		PackageManager packageManager = context.getPackageManager();
		boolean hasLaunched = false;
		Intent intent = getLaunchIntentForPackage(packageManager, packageName);
		if (intent != null) {
			context.startActivity(intent);
			hasLaunched = true;
		}
		return hasLaunched;
	}

	private static Intent getLaunchIntentForPackage(
			PackageManager packageManager, String packageName) {
		return packageManager.getLaunchIntentForPackage(packageName);
	}

	@Override
	public void onRefresh() {
		if (mUiCallBack != null) {
			mUiCallBack.onRefresh();
		}
	}

}
