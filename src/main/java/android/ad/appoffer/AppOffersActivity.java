/*
 * Shows a list of apps that grant points when downloaded and installed, and also serves as a
 * one-shot handler for download, resume and install requests. When the intent carries a "mode"
 * extra of redownload, install or download, onCreate performs that action and finishes without
 * building any UI. Otherwise the list is filled from the cached offers.json first, then UpdateTask
 * fetches fresh JSON, replaces the cache and reloads from it. Each row's state combines
 * DownloadManager progress, the installed-package snapshot taken in onResume, and a per-package
 * SharedPreferences flag for earlier installs. DownloadManager refresh callbacks are registered in
 * onResume and cleared in onPause.
 */
package android.ad.appoffer;

import android.ad.AdInfo;
import android.ad.AdMsg;
import android.ad.AppConnect;
import android.ad.ImageManager;
import android.ad.Logger;
import android.ad.Tools;
import android.ad.UpdatePointsLinstener;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.StateListDrawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.os.SystemClock;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.LinearInterpolator;
import android.view.animation.RotateAnimation;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

import org.apache.http.HttpEntity;

public final class AppOffersActivity extends Activity implements Runnable,
		DownloadManager.IUiCallBack {
	private AppOffersAdapter adapter;
	private AppOffersLayout appOffersLayout;
	private ListView listView;
	/**
	 * Guards mAdInfos. loadAdsFromCacheFile, loadCompleted and run all take this lock before
	 * touching the offer list.
	 */
	private Object lock = new Object();
	private List<AdInfo> mAdInfos;
	/**
	 * Static, so it is computed once per process. -1 means not yet read from resources.
	 */
	private static int sIconSize = -1;
	/**
	 * Static scale factor used by dip() and HeadLayout. 0 means not yet read, and it must be set
	 * before any layout class is constructed.
	 */
	private static float density = 0;
	private SharedPreferences sharedPreferences;
	/**
	 * Stays null until onResume takes a snapshot. While it is null, isInstalled asks AppConnect
	 * instead.
	 */
	private List<ApplicationInfo> mApplicationInfos = null;
	/**
	 * True only when the last cache load put rows in the adapter. onPostExecute uses it to decide
	 * whether a failed refresh should show the reload button.
	 */
	private boolean haveCache = false;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// Must be called before super.onCreate and before any view is inflated, or the theme is
		// not applied.
		setTheme(android.R.style.Theme_Light_NoTitleBar);
		super.onCreate(savedInstanceState);
		// Loaded before the mode dispatch because the install branch calls haveInstalledBefor,
		// which reads these preferences.
		sharedPreferences = getSharedPreferences("applist_" + getPackageName(),
				MODE_PRIVATE);
		String mode = getIntent().getStringExtra("mode");
		if (!TextUtils.isEmpty(mode)) {
			Logger.i("AppOffersActivity:" + mode);
			if (mode.equals("redownload")) {
				String url = getIntent().getStringExtra("url");
				String packageName = getIntent().getStringExtra("packagename");
				String fileName = getIntent().getStringExtra("filename");
				String notifyFileName = getIntent().getStringExtra(
						"notifyFileName");
				String fileDir = getIntent().getStringExtra("filedir");
				int rate = getIntent().getIntExtra("rate", 0);
				int point = getIntent().getIntExtra("point", 0);
				// The resume offset is the size of the partial apk already on disk. For example, a
				// 3145728-byte file resumes at byte 3145728, and a missing file starts at 0.
				int startPos = 0;
				File file = new File(fileDir, packageName + ".apk");
				if (file.exists()) {
					startPos = (int) file.length();
					Logger.d(fileDir + ":" + startPos);
				}
				// When offline, this posts a notification carrying the same extras, so tapping it
				// re-enters this redownload branch. The elapsedRealtime value is both the
				// notification ID and the PendingIntent request code, so separate notifications
				// keep separate extras.
				if (!AppConnect.getInstance(this).isConnect(this)) {
					Notification mNotification = new Notification(
							android.R.drawable.stat_sys_download, "正在下载...",
							System.currentTimeMillis());
					int notificationID = (int) SystemClock.elapsedRealtime();
					mNotification.flags = Notification.FLAG_AUTO_CANCEL;
					mNotification.defaults = Notification.DEFAULT_SOUND;
					mNotification.icon = android.R.drawable.stat_sys_download_done;
					Intent intent = new Intent(this, AppOffersActivity.class);
					intent.putExtra("mode", "redownload");
					intent.putExtra("url", url);
					intent.putExtra("packagename", packageName);
					intent.putExtra("filename", fileName);
					intent.putExtra("notifyFileName", notifyFileName);
					intent.putExtra("filedir", fileDir);
					intent.putExtra("rate", rate);
					intent.putExtra("point", point);
					mNotification.tickerText = "下载中断,已下载:" + rate + "%...点击续传";
					PendingIntent contentIntent = PendingIntent.getActivity(
							this, notificationID, intent,
							PendingIntent.FLAG_UPDATE_CURRENT);
					mNotification.setLatestEventInfo(this, fileName, "下载中断,已下载:"
							+ rate + "%...点击续传", contentIntent);
					NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
					notificationManager.notify(notificationID, mNotification);
					Toast.makeText(this, "网络连接失败,请重试", Toast.LENGTH_SHORT).show();
				} else {
					download(startPos, url, notifyFileName, packageName, new File(fileDir),
							point);
				}
				// Routing modes never reach setupViews, so adapter and appOffersLayout stay null
				// in this instance.
				finish();
				return;
			} else if (mode.equals("install")) {
				String packageName = getIntent()
						.getStringExtra("packagename");
				String filePath = getIntent().getStringExtra("file");
				String fileName = getIntent().getStringExtra("filename");
				int point = getIntent().getIntExtra("point", 0);
				int notificationID = getIntent().getIntExtra(
						"notificationID", 0);
				File file = new File(filePath);
				// onResume has not run yet, so mApplicationInfos is null and isInstalled falls
				// back to AppConnect. Points are zeroed for any package that was installed earlier
				// or is installed now.
				if (haveInstalledBefor(packageName) || isInstalled(packageName)) {
					point = 0;
				}
				// Registers with PointHelper before the installer is launched, passing the start
				// time, package, point value, notification ID and file name.
				PointHelper.getInstanse(this).registerReceiver(this,
						System.currentTimeMillis(), packageName, point,
						notificationID, fileName);
				Uri data = Uri.fromFile(file);
				Intent intent = new Intent(Intent.ACTION_VIEW);
				intent.setDataAndType(data,
						"application/vnd.android.package-archive");
				startActivity(intent);
				finish();
				return;
			} else if (mode.equals("download")) {
				String link = getIntent().getStringExtra("link");
				String title = getIntent().getStringExtra("title");
				String packageName = getIntent()
						.getStringExtra("packageName");
				int point = getIntent().getIntExtra("point", 0);
				// Saves to the external "download" folder when storage is mounted, and to the app
				// cache directory otherwise. The row click handler makes the same choice.
				if (Environment.getExternalStorageState().equals(
						Environment.MEDIA_MOUNTED)) {
					download(0, link, title, packageName, new File(Environment
							.getExternalStorageDirectory(), "download"), point);
				} else {
					download(0, link, title, packageName, getCacheDir(), point);
				}
				finish();
				return;
			}
		}
		if (sIconSize == -1) {
			// Icon size used for the list item logos
			Resources resources = getResources();
			sIconSize = (int) resources
					.getDimension(android.R.dimen.app_icon_size);
			Logger.d("sIconSize:" + sIconSize);
		}
		if (density == 0) {
			DisplayMetrics metrics = new DisplayMetrics();
			getWindowManager().getDefaultDisplay().getMetrics(metrics);
			density = metrics.density;
		}
		// Keeps dip() from scaling every size to zero or below if the display reports no density.
		if (density <= 0)
			density = 1;
		// setupViews must run first because the cache load writes into the adapter and header
		// views. The cached list is shown at once, and updateAds then refreshes it in the
		// background.
		setupViews();
		loadAdsFromCacheFile();
		updateAds();
		sharedPreferences = getSharedPreferences("applist_" + getPackageName(),
				MODE_PRIVATE);
		Toast.makeText(this, "首次免费[下载]并[安装]推荐软件即可获取积分!", Toast.LENGTH_LONG)
				.show();
	}

	/**
	 * Refills the adapter from the cached JSON. Only a non-empty parsed list returns early with
	 * haveCache set. An empty file, a list with no ads, or an IOException falls through and shows
	 * the spinner; a missing file is a FileNotFoundException, so the first launch lands there.
	 */
	public void loadAdsFromCacheFile() {
		synchronized (lock) {
			try {
				InputStream inputStream = new FileInputStream(getFileStreamPath("offers.json"));
				String content = Tools.toString(inputStream);
				inputStream.close();
				if (!TextUtils.isEmpty(content)) {
					AdMsg adMsg = new AdMsg();
					adMsg.parserJSON(content);
					if (adMsg.mAdInfos != null && adMsg.mAdInfos.size() > 0) {
						mAdInfos = adMsg.mAdInfos;
						// Refreshes the points shown in the header. On failure the existing text
						// is left as it is.
						PointHelper.getInstanse(this).getPoints(new UpdatePointsLinstener() {
							@Override
							public void getUpdatePointsFailed(String ret) {
							}
							
							@Override
							public void getUpdatePoints(String pkg, int p) {
								appOffersLayout.headLayout.points.setText("当前积分:" + p);
							}
						});
						// Turning off auto-notify means clear and each add do not redraw the list.
						// The single notifyDataSetChanged at the end redraws once and also turns
						// auto-notify back on.
						adapter.setNotifyOnChange(false);
						adapter.clear();
						int count = mAdInfos.size();
						for (int i = 0; i < count; ++i) {
							AdInfo adInfo = mAdInfos.get(i);
							// Drops null entries and any offer worth zero or fewer points. point
							// is a boxed Integer and is unboxed here.
							if (adInfo != null && adInfo.point > 0) {
								adapter.add(mAdInfos.get(i));
							}
						}
						adapter.sort(sort);
						adapter.notifyDataSetChanged();
						haveCache = true;
						return;
					}
				}
			} catch (IOException e) {
				e.printStackTrace();
				Logger.w("loadAdsFromCacheFile:" + e.getMessage());
			}
		}
		haveCache = false;
		appOffersLayout.loadingBar.setVisibility(View.VISIBLE);
	}

	/**
	 * Binds AdInfo entries to recycled AppOffersItemLayout rows, requests logos asynchronously,
	 * and turns download-completion callbacks into handler messages.
	 */
	private class AppOffersAdapter extends ArrayAdapter<AdInfo> implements
			ImageManager.ImageDownloaderCallback,
			DownloadManager.IDownloadLinstener {
		/**
		 * Placeholder shown until the logo for a row has been fetched.
		 */
		private Bitmap defaultLogo;
		private Context mContext;

		public AppOffersAdapter(Context context, List<AdInfo> objects) {
			super(context, 0, objects);
			mContext = context;
			defaultLogo = BitmapFactory.decodeResource(getResources(),
					android.R.drawable.sym_def_app_icon);
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			final AdInfo adInfo = getItem(position);
			if (convertView == null) {
				convertView = new AppOffersItemLayout(mContext);
			}
			AppOffersItemLayout view = (AppOffersItemLayout) convertView;
			// Even positions get white backgrounds and odd positions a light blue-grey, giving
			// alternating stripes.
			if (position % 2 == 0)
				view.setBackgroundColor(Color.rgb(255, 255, 255));
			else
				view.setBackgroundColor(Color.rgb(238, 242, 247));
			// The logo URL is used as the ImageView tag so onImageLoaded can find the view later.
			// A recycled row is retagged, so a late image for a row scrolled off screen finds no
			// matching view.
			view.logo.setTag(adInfo.logo);
			ImageManager imageManager = AppConnect.getInstance(
					getApplicationContext()).getImageManager();
			// A cached bitmap is used directly. Otherwise the placeholder is shown and a load is
			// requested with this adapter as the callback.
			adInfo.logoBitmap = imageManager.getBitmap(adInfo.logo);
			if (adInfo.logoBitmap == null) {
				adInfo.logoBitmap = defaultLogo;
				imageManager.loadImage(adInfo.logo, position, this);
			}
			view.logo.setImageBitmap(adInfo.logoBitmap);
			view.memo.setText(adInfo.memo);
			view.text.setText("免费下载并安装使用可获" + adInfo.point + "积分");
			view.title.setText(adInfo.title);
			if (DownloadManager.getInstanse(getContext()).isDownloading(
					adInfo.packageName)) {
				view.download.setVisibility(View.GONE);
				view.downloading.setVisibility(View.VISIBLE);
				view.percent.setVisibility(View.VISIBLE);
				DownloadManager.DownloadTask task = DownloadManager.getInstanse(getContext())
						.getDownloadTask(adInfo.packageName);
				if(task!=null)
					view.percent.setText("已下载:" + task.rate + "%");
				// The animation is started only when none is attached, so rebinding a downloading
				// row does not restart the spin. The pivot (16,16) is the centre of the 32x32
				// spinner image.
				if (view.downloading.getAnimation() == null) {
					RotateAnimation rotateAnimation = new RotateAnimation(0,
							360, 16, 16);
					rotateAnimation.setDuration(500);
					rotateAnimation.setRepeatCount(Animation.INFINITE);
					LinearInterpolator lir = new LinearInterpolator();
					rotateAnimation.setInterpolator(lir);
					view.downloading.startAnimation(rotateAnimation);
				}
			} else {
				view.downloading.setAnimation(null);
				view.downloading.setVisibility(View.GONE);
				view.percent.setVisibility(View.GONE);
				view.download.setVisibility(View.VISIBLE);
			}
			// Runs after the download-state block and overrides its button visibility. Installed
			// now means no button, an "installed" label and no points. Installed earlier means an
			// update button and no points. Otherwise the points and download button are shown.
			// Every branch resets text and drawables because rows are reused.
			if (isInstalled(adInfo.packageName)) {
				view.download.setVisibility(View.GONE);
				view.download.setText("免费下载");
				view.download
						.setBackgroundDrawable(view.download.stateListDrawable);
				view.point.setVisibility(View.GONE);
				view.state.setText("已安装");
				view.state.setVisibility(View.VISIBLE);
				view.text.setText("该软件非首次安装，无积分");
			} else if (haveInstalledBefor(adInfo.packageName)) {
				view.state.setVisibility(View.GONE);
				view.point.setVisibility(View.GONE);
				view.download.setText("免费更新");
				view.download
						.setBackgroundDrawable(view.download.updateStateListDrawable);
				view.text.setText("该软件非首次安装，无积分");
			} else {
				view.state.setVisibility(View.GONE);
				view.point.setText(adInfo.point + "积分");
				view.point.setVisibility(View.VISIBLE);
				view.state.setVisibility(View.GONE);
				view.download.setText("免费下载");
				view.download
						.setBackgroundDrawable(view.download.stateListDrawable);
			}
			view.download.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// Points are passed only for packages never installed before. Refreshing right
					// after shows the downloading state on this row.
					int point = 0;
					if (!haveInstalledBefor(adInfo.packageName)) {
						point = adInfo.point;
					}
					if (Environment.getExternalStorageState().equals(
							Environment.MEDIA_MOUNTED)) {
						download(0, adInfo.link, adInfo.title,
								adInfo.packageName, new File(
										Environment.getExternalStorageDirectory(),
										"download"), point);
					} else {
						download(0, adInfo.link, adInfo.title,
								adInfo.packageName, getCacheDir(), point);
					}
					notifyDataSetChanged();
				}
			});

			return convertView;
		}

		@Override
		public void onImageLoaded(Bitmap bitmap, String imageUrl, int index) {
			// findViewWithTag matches by equals on the URL string. If two rows share a logo URL,
			// only the first view found gets the bitmap.
			ImageView imageView = (ImageView) listView.findViewWithTag(imageUrl);
			if (imageView != null) {
				if (bitmap != null) {
					imageView.setImageBitmap(bitmap);
				}
			}
		}

		@Override
		public void onStartDownload(String urlString) {
		}

		/**
		 * Posts message 3 with the file to mHandler so the row refresh runs on the main thread. A
		 * null file makes the handler show the failure toast.
		 */
		@Override
		public void onDownloadCompleted(String urlString, File file) {
			Message message = mHandler.obtainMessage(3, file);
			mHandler.sendMessage(message);
		}
	}

	/**
	 * A row built entirely in code. The numeric IDs exist only so RelativeLayout rules can refer
	 * to sibling views.
	 */
	public class AppOffersItemLayout extends RelativeLayout {

		public ImageView logo;
		public TextView title;
		public TextView memo;
		public TextView text;
		public TextView point;
		public TextView state;
		public MYButton download;
		public ImageView downloading;
		public TextView percent;

		public AppOffersItemLayout(Context context) {
			super(context);
			setPadding(dip(5), dip(5), dip(5), dip(5));
			logo = new ImageView(context);
			logo.setScaleType(ImageView.ScaleType.FIT_XY);

			logo.setId(1);
			// The logo is 80% of the platform app icon size. For example, a 48px icon size gives a
			// 38px square logo.
			LayoutParams lp1 = new LayoutParams((int) (sIconSize * 0.8),
					(int) (sIconSize * 0.8));
			lp1.addRule(RelativeLayout.CENTER_VERTICAL, RelativeLayout.TRUE);
			lp1.rightMargin = dip(5);
			addView(logo, lp1);

			state = new TextView(context);
			state.setId(10);
			state.setTextSize(14);
			state.setTextColor(Color.BLACK);
			state.setGravity(Gravity.CENTER);
			state.setVisibility(View.GONE);
			LayoutParams stateLayoutParams = new LayoutParams(
					dip(80), LayoutParams.WRAP_CONTENT);
			stateLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT,
					RelativeLayout.TRUE);
			addView(state, stateLayoutParams);

			// Stacks the download button, the spinner and the percent text. It is later wrapped in
			// a vertical LinearLayout with the points label beneath it.
			RelativeLayout downLoadLayout = new RelativeLayout(context);
			downLoadLayout.setGravity(Gravity.CENTER);
			downLoadLayout.setId(100);
			LayoutParams params = new LayoutParams(dip(80),
					LayoutParams.WRAP_CONTENT);
			params.addRule(RelativeLayout.ALIGN_PARENT_RIGHT,
					RelativeLayout.TRUE);
			params.addRule(RelativeLayout.BELOW, state.getId());
			download = new MYButton(context);
			download.setFocusable(false);
			download.setText("免费下载");
			download.setTextSize(14);
			LayoutParams downloadLayoutParams = new LayoutParams(
					dip(80), LayoutParams.WRAP_CONTENT);
			downloadLayoutParams.addRule(RelativeLayout.BELOW, state.getId());
			downLoadLayout.addView(download, downloadLayoutParams);

			downloading = new ImageView(context);
			downloading.setId(101);
			downloading.setVisibility(View.GONE);
			// Sized in raw pixels rather than dip, matching the 16,16 pivot used in getView.
			LayoutParams downloadingLayoutParams = new LayoutParams(32, 32);

			percent = new TextView(context);
			percent.setId(102);
			percent.setTextSize(12);
			percent.setTextColor(Color.RED);
			percent.setVisibility(View.GONE);
			LayoutParams percentLayoutParams = new LayoutParams(
					LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
			// If the asset cannot be opened, the spinner simply has no image and the row is still
			// built.
			try {
				Drawable d = Drawable.createFromStream(getAssets().open(
						"downloading.png"), "src");
				downloading.setImageDrawable(d);
			} catch (IOException e) {
				e.printStackTrace();
			}
			downloadingLayoutParams.addRule(RelativeLayout.CENTER_HORIZONTAL,
					RelativeLayout.TRUE);
			downLoadLayout.addView(downloading, downloadingLayoutParams);
			percentLayoutParams.addRule(RelativeLayout.CENTER_HORIZONTAL,
					RelativeLayout.TRUE);
			percentLayoutParams.addRule(RelativeLayout.BELOW,
					downloading.getId());
			downLoadLayout.addView(percent, percentLayoutParams);

			title = new TextView(context);
			title.setId(2);
			title.setTextSize(14);
			title.setTextColor(Color.BLACK);
			title.setPadding(0, 0, dip(3), 0);
			LayoutParams lp2 = new LayoutParams(
					LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
			lp2.addRule(RelativeLayout.RIGHT_OF, logo.getId());
			lp2.addRule(RelativeLayout.ALIGN_TOP, logo.getId());
			lp2.addRule(RelativeLayout.LEFT_OF, downLoadLayout.getId());
			addView(title, lp2);

			point = new TextView(context);
			point.setId(200);
			point.setTextSize(14);
			point.setTextColor(Color.RED);
			point.setGravity(Gravity.CENTER);
			LayoutParams lp22 = new LayoutParams(dip(80),
					LayoutParams.WRAP_CONTENT);
			lp22.addRule(RelativeLayout.ALIGN_PARENT_RIGHT, RelativeLayout.TRUE);
			lp22.addRule(RelativeLayout.BELOW, downLoadLayout.getId());
			LinearLayout layout = new LinearLayout(context);
			layout.setOrientation(LinearLayout.VERTICAL);
			layout.addView(downLoadLayout, new LinearLayout.LayoutParams(
					dip(80), LayoutParams.WRAP_CONTENT));
			layout.addView(point, new LinearLayout.LayoutParams(dip(80),
					LayoutParams.WRAP_CONTENT));
			// The params first built for downLoadLayout are applied to the outer LinearLayout,
			// adding right alignment and centring within the row.
			params.addRule(CENTER_IN_PARENT);
			addView(layout, params);

			memo = new TextView(context);
			memo.setId(3);
			memo.setTextSize(12);
			memo.setTextColor(Color.rgb(89, 89, 89));
			memo.setPadding(0, dip(3), dip(3), 0);
			LayoutParams lp3 = new LayoutParams(
					LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
			lp3.addRule(RelativeLayout.ALIGN_LEFT, title.getId());
			lp3.addRule(RelativeLayout.BELOW, title.getId());
			lp3.addRule(RelativeLayout.LEFT_OF, downLoadLayout.getId());
			addView(memo, lp3);

			text = new TextView(context);
			text.setId(333);
			text.setTextSize(12);
			text.setTextColor(Color.rgb(250, 0, 0));
			text.setPadding(0, dip(3), dip(3), 0);
			LayoutParams lp4 = new LayoutParams(
					LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
			lp4.addRule(RelativeLayout.ALIGN_LEFT, memo.getId());
			lp4.addRule(RelativeLayout.BELOW, memo.getId());
			lp4.addRule(RelativeLayout.LEFT_OF, downLoadLayout.getId());
			addView(text, lp4);
		}

	}

	/**
	 * The screen's root layout. It has a 48dip header at the top and a list below it. The reload
	 * button sits in the same area under the header, and a progress bar is centred over the
	 * screen. The reload button and progress bar both start hidden.
	 */
	public class AppOffersLayout extends RelativeLayout {
		public HeadLayout headLayout;
		public ListView listView;
		public Button reLoad;
		public ProgressBar loadingBar;

		public AppOffersLayout(Context context) {
			super(context);
			headLayout = new HeadLayout(context);
			headLayout.setId(1);
			LayoutParams lp1 = new LayoutParams(
					LayoutParams.MATCH_PARENT, dip(48));
			lp1.addRule(ALIGN_PARENT_TOP);
			addView(headLayout, lp1);
			listView = new ListView(context);
			listView.setCacheColorHint(0);
			listView.setDividerHeight(1);
			listView.setDivider(new ColorDrawable(Color.rgb(191, 191, 191)));
			LayoutParams lp2 = new LayoutParams(
					LayoutParams.MATCH_PARENT,
					LayoutParams.WRAP_CONTENT);
			lp2.addRule(RelativeLayout.BELOW, headLayout.getId());
			addView(listView, lp2);
			reLoad = new Button(context);
			reLoad.setVisibility(View.GONE);
			reLoad.setText("网络连接失败，点击重试");
			LayoutParams lp3 = new LayoutParams(
					LayoutParams.MATCH_PARENT, dip(40));
			lp3.addRule(RelativeLayout.BELOW, headLayout.getId());
			addView(reLoad, lp3);
			loadingBar = new ProgressBar(context);
			loadingBar.setVisibility(View.GONE);
			LayoutParams lp4 = new LayoutParams(
					LayoutParams.WRAP_CONTENT,
					LayoutParams.WRAP_CONTENT);
			lp4.addRule(RelativeLayout.CENTER_IN_PARENT);
			addView(loadingBar, lp4);
		}
	}

	/**
	 * Title bar with a back button, a centred title and the current points. With weight 1 the
	 * title takes all remaining width. The padding is 3 scaled by density, so a density of 1.5
	 * gives Math.round(4.5f) = 5px.
	 */
	public class HeadLayout extends LinearLayout {
		public MYButton back;
		public TextView title;
		public TextView points;

		public HeadLayout(Context context) {
			super(context);
			setPadding(Math.round(3 * density), Math.round(3 * density),
					Math.round(3 * density), Math.round(3 * density));
			setGravity(Gravity.CENTER_VERTICAL);
			setOrientation(LinearLayout.HORIZONTAL);
			try {
				setBackgroundDrawable(Drawable.createFromStream(getAssets()
						.open("wabao_titlebar_bg_nor.png"), "src"));
			} catch (IOException e) {
				e.printStackTrace();
			}
			back = new MYButton(context);
			back.setBackgroundDrawable(back.backStateListDrawable);
			back.setText(" 返回");
			back.setTextSize(16);
			back.setTextColor(Color.WHITE);
			LayoutParams lp1 = new LayoutParams(dip(60),
					dip(40));
			addView(back, lp1);
			title = new TextView(context);
			title.setText("安装免费应用赚积分");
			title.setTextColor(Color.WHITE);
			title.setGravity(Gravity.CENTER);
			title.setTextSize(18);
			LayoutParams lp2 = new LayoutParams(
					LayoutParams.MATCH_PARENT,
					LayoutParams.WRAP_CONTENT, 1);
			addView(title, lp2);
			points = new TextView(context);
			points.setText("");
			points.setTextColor(Color.rgb(255, 255, 0));
			points.getPaint().setFakeBoldText(true);
			LayoutParams lp3 = new LayoutParams(
					LayoutParams.WRAP_CONTENT,
					LayoutParams.WRAP_CONTENT);
			addView(points, lp3);
		}
	}

	/**
	 * Loads three pressed/normal background sets from assets: download, back and update. Only the
	 * download set is applied here; callers switch to the others. If any asset fails to open, the
	 * exception is swallowed and the fields assigned after it stay null.
	 */
	protected class MYButton extends Button {
		public StateListDrawable stateListDrawable;
		public StateListDrawable backStateListDrawable;
		public StateListDrawable updateStateListDrawable;

		public MYButton(Context context) {
			super(context);
			try {
				Drawable n = Drawable.createFromStream(getAssets().open(
						"android_ad_bt_n.png"), "src");
				Drawable f = Drawable.createFromStream(getAssets().open(
						"android_ad_bt_f.png"), "src");
				stateListDrawable = new StateListDrawable();
				// The pressed state is added before the empty catch-all state because
				// StateListDrawable uses the first entry that matches.
				stateListDrawable.addState(
						new int[] { android.R.attr.state_enabled,
								android.R.attr.state_pressed }, f);
				stateListDrawable.addState(new int[] {}, n);
				setBackgroundDrawable(stateListDrawable);
				n = Drawable.createFromStream(getAssets().open("back_n.png"),
						"src");
				f = Drawable.createFromStream(getAssets().open("back_f.png"),
						"src");
				backStateListDrawable = new StateListDrawable();
				backStateListDrawable.addState(
						new int[] { android.R.attr.state_enabled,
								android.R.attr.state_pressed }, f);
				backStateListDrawable.addState(new int[] {}, n);
				n = Drawable.createFromStream(getAssets().open(
						"android_ad_update_n.png"), "src");
				f = Drawable.createFromStream(getAssets().open(
						"android_ad_update_f.png"), "src");
				updateStateListDrawable = new StateListDrawable();
				updateStateListDrawable.addState(
						new int[] { android.R.attr.state_enabled,
								android.R.attr.state_pressed }, f);
				updateStateListDrawable.addState(new int[] {}, n);
			} catch (IOException e) {
			}
			setTextColor(Color.rgb(38, 38, 38));
		}
	}

	private void showReloadButton() {
		appOffersLayout.reLoad.setVisibility(View.VISIBLE);
	}

	private void loadStarted() {
		appOffersLayout.loadingBar.setVisibility(View.VISIBLE);
	}

	/**
	 * Hides the spinner, then refills the adapter from the current mAdInfos with the same filter
	 * and sort as the cache load. A null or empty list shows the reload button instead. It is
	 * reached through handler message 1.
	 */
	private void loadCompleted() {
		appOffersLayout.loadingBar.setVisibility(View.GONE);
		synchronized (lock) {
			if (mAdInfos != null && mAdInfos.size() > 0) {
				PointHelper.getInstanse(this).getPoints(new UpdatePointsLinstener() {
					@Override
					public void getUpdatePointsFailed(String ret) {
					}
					
					@Override
					public void getUpdatePoints(String pkg, int p) {
						appOffersLayout.headLayout.points.setText("当前积分:" + p);
					}
				});
				adapter.setNotifyOnChange(false);
				adapter.clear();
				int count = mAdInfos.size();
				for (int i = 0; i < count; ++i) {
					AdInfo adInfo = mAdInfos.get(i);
					if (adInfo!=null && adInfo.point > 0) {
						adapter.add(mAdInfos.get(i));
					}
				}
				adapter.sort(sort);
				adapter.notifyDataSetChanged();
			} else
				showReloadButton();
		}
	}

	/**
	 * Delegates to the shared DownloadManager with this activity as context and a null listener.
	 * The activity receives refresh and existing-apk callbacks through setOnRefreshListener
	 * instead.
	 */
	private void download(int startPos, String url, String title,
			String packageName, File files, int point) {
		DownloadManager.getInstanse(this).download(this, startPos, url, title, packageName, files,
				point, null);
	}

	private void updateAds() {
		// A new task is created on every call because an AsyncTask can be executed only once.
		UpdateTask updateTask = new UpdateTask();
		updateTask.execute();
	}

	private class UpdateTask extends AsyncTask<Void, Integer, Boolean> {

		@Override
		protected Boolean doInBackground(Void... params) {
			if (TextUtils.isEmpty(Tools.getADS_ID(AppOffersActivity.this))) {
				Logger.e("no <meta-data android:value=\"XX\" android:name=\"WABAO_ADS_ID\"></meta-data> in AndroidManifest.xml");
				return false;
			}
			if (!Tools.isConnect(AppOffersActivity.this)) {
				return false;
			}
			// pos carries the ads ID, type is fixed at "1", adVer is the stored offer version and
			// spos carries the app ID.
			String urlString = String.format(
					"http://client.offers.example/json/advertise.jsp?pos=%s&type=%s&adVer=%d&spos=%s",
					Tools.getADS_ID(AppOffersActivity.this), "1",
					AppConnect.getInstance(AppOffersActivity.this).getAdManager(AppOffersActivity.this)
							.getOfferVersion(), Tools.getAPP_ID(AppOffersActivity.this));
			HttpEntity httpEntity = Tools.connectToURL(AppOffersActivity.this, 
					urlString, "update.offers.example");
			if (httpEntity != null) {
				// The response goes to a temp file first, so offers.json is replaced only by
				// content that parsed into a non-empty list.
				File tempFile = new File(getCacheDir(),
						"temp.json");
				try {
					FileOutputStream fileOutputStream = new FileOutputStream(
							tempFile);
					InputStream inputStream = httpEntity.getContent();
					// Copies the response in 1024-byte chunks until read returns -1.
					byte[] buffer = new byte[1024];
					while (true) {
						int ret = inputStream.read(buffer, 0, buffer.length);
						if (ret == -1)
							break;
						fileOutputStream.write(buffer, 0, ret);
					}
					fileOutputStream.flush();
					fileOutputStream.close();
					inputStream.close();
					inputStream = new FileInputStream(tempFile);
					String content = Tools.toString(inputStream);
					inputStream.close();
					if (!TextUtils.isEmpty(content)) {
						Logger.i("offer ad:" + content);
						AdMsg adMsg = new AdMsg();
						adMsg.parserJSON(content);
						if (adMsg.mAdInfos != null && adMsg.mAdInfos.size() > 0) {
							Logger.i("offer ad updated adVer:" + adMsg.adVerion
									+ " adVer2:" + adMsg.adVerion2
									+ " size:" + adMsg.mAdInfos.size());
							if (Tools.moveTo(getFileStreamPath("offers.json"),
									tempFile)) {
								// The offer version is saved only after the move succeeds, so the
								// stored version matches the cached file.
								AppConnect
										.getInstance(getApplicationContext())
										.getAdManager(
												getApplicationContext())
										.setOfferVersion(adMsg.adVerion2);
								return true;
							}
						}
					}
					return false;
				} catch (FileNotFoundException e) {
					e.printStackTrace();
				} catch (IllegalStateException e) {
					e.printStackTrace();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
			return false;
		}

		@Override
		protected void onPostExecute(Boolean result) {
			super.onPostExecute(result);
			appOffersLayout.loadingBar.setVisibility(View.GONE);
			if (result) {
				loadAdsFromCacheFile();
			} else {
				if (!haveCache)
					showReloadButton();
			}
		}
	}

	/**
	 * Scales a dip value by the static density and rounds it. For example, with a density of 1.5,
	 * dip(80) returns 120.
	 */
	private static int dip(int px) {
		return Math.round(px * density);
	}

	private List<ApplicationInfo> getAllApplicationInfos() {
		// Called on every onResume, so the snapshot reflects installs and removals made while the
		// activity was in the background.
		return getPackageManager()
				.getInstalledApplications(PackageManager.GET_UNINSTALLED_PACKAGES);
	}

	private boolean isInstalled(String packageName) {
		// Searches the snapshot linearly by package name. Before the first onResume, the check is
		// passed to AppConnect.
		if (mApplicationInfos != null) {
			for (ApplicationInfo applicationInfo : mApplicationInfos) {
				if (applicationInfo.packageName.equals(packageName)) {
					return true;
				}
			}
			return false;
		}
		return AppConnect.getInstance(this).isInstalled(this, packageName);
	}

	private boolean haveInstalledBefor(String packageName) {
		// Reads a boolean stored under the package name, returning false when no entry exists.
		return sharedPreferences.getBoolean(packageName, false);
	}

	// Apps never installed before come first, then not currently installed
	// ones; within each group higher points come first.
	private Comparator<AdInfo> sort = new Comparator<AdInfo>() {

		@Override
		public int compare(AdInfo object1, AdInfo object2) {
			// Boolean.compareTo orders false before true. For example, offers A (never installed,
			// 50 points) and B (never installed, 100 points) sort as B then A. If both were
			// installed earlier and neither is installed now, they sort by points. If both are
			// installed now, they compare equal.
			int c = 0;
			Boolean installed1 = haveInstalledBefor(object1.packageName);
			Boolean installed2 = haveInstalledBefor(object2.packageName);
			if (!installed1 && !installed2) {
				c = object2.point.compareTo(object1.point);
			} else if (installed1 && installed2) {
				installed1 = isInstalled(object1.packageName);
				installed2 = isInstalled(object2.packageName);
				if (!installed1 && !installed2) {
					c = object2.point.compareTo(object1.point);
				} else {
					c = installed1.compareTo(installed2);
				}
			} else {
				c = installed1.compareTo(installed2);
			}
			return c;
		}
	};

	/**
	 * Created on the main thread, so messages run there. Message 0 shows the spinner and starts an
	 * update, 1 refills the list, and 3 refreshes rows and shows a toast when no file came back.
	 */
	private Handler mHandler = new Handler() {

		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 1:
				loadCompleted();
				break;
			case 0:
				loadStarted();
				updateAds();
				break;
			case 3:
				adapter.notifyDataSetChanged();
				if (msg.obj == null) {
					Toast.makeText(AppOffersActivity.this, "下载失败,请重试",
							Toast.LENGTH_SHORT).show();
				}
				break;
			}
		}
	};

	@Override
	protected void onResume() {
		super.onResume();
		// The snapshot is taken before sorting because the comparator and getView both call
		// isInstalled.
		mApplicationInfos = getAllApplicationInfos();
		PointHelper.getInstanse(this).getPoints(new UpdatePointsLinstener() {
			@Override
			public void getUpdatePointsFailed(String ret) {
				// Shown when the points lookup fails, so the header does not keep a stale value.
				appOffersLayout.headLayout.points.setText("当前积分:未知");
			}
			
			@Override
			public void getUpdatePoints(String pkg, int p) {
				appOffersLayout.headLayout.points.setText("当前积分:" + p);
			}
		});
		adapter.sort(sort);
		adapter.notifyDataSetChanged();
		// Registered only while the activity is resumed. onPause clears it so DownloadManager
		// stops calling a paused screen.
		DownloadManager.getInstanse(this).setOnRefreshListener(this);
	}

	@Override
	protected void onPause() {
		super.onPause();
		DownloadManager.getInstanse(this).setOnRefreshListener(null);
	}

	private void setupViews() {
		appOffersLayout = new AppOffersLayout(this);
		setContentView(appOffersLayout);
		listView = appOffersLayout.listView;
		adapter = new AppOffersAdapter(this, new ArrayList<AdInfo>());
		listView.setAdapter(adapter);
		// Tapping a row tries to open the app by package name through DownloadManager.
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				AdInfo adInfo = (AdInfo) parent.getItemAtPosition(position);
				DownloadManager.tryLaunchActivity(AppOffersActivity.this, adInfo.packageName);
			}
		});
		appOffersLayout.headLayout.back.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		appOffersLayout.reLoad.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Hides itself before fetching again. onPostExecute shows it again if the fetch
				// fails and nothing is cached.
				appOffersLayout.reLoad.setVisibility(View.GONE);
				updateAds();
			}
		});
	}

	@Override
	public void run() {
		// Signals the start, fetches the ad message while holding the lock so no list refill runs
		// at the same time, then signals completion.
		mHandler.sendEmptyMessage(0);
		synchronized (lock) {
			AppConnect.getInstance(this).getAdMsg(this);
		}
		mHandler.sendEmptyMessage(1);
	}

	@Override
	public void onRefresh() {
		// Guards against calls before setupViews has created the adapter.
		if (adapter == null)
			return;
		adapter.notifyDataSetChanged();
	}

	@Override
	public void onApkExist(final DownloadManager.DownloadTask task, final File apkFile) {
		// May be called off the main thread, so the dialog is built inside runOnUiThread. The
		// three buttons install the existing file, delete it, or do nothing.
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				AlertDialog.Builder builder = new AlertDialog.Builder(
						AppOffersActivity.this);
				builder.setTitle("温馨提示");
				builder.setMessage(
						"该程序安装文件已存在于/sdcard/download/目录下，" +
						"您可以直接安装或删除安装包！");
				builder.setPositiveButton("直接安装", new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {
						install(task, apkFile);
					}
				});
				builder.setNeutralButton("删除安装包", new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {
						apkFile.delete();
					}
				});
				builder.setNegativeButton("取消", new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {
					}
				});
				builder.show();
			}
		});
	}

	private void install(DownloadManager.DownloadTask task, File apkFile) {
		// Mode 644 lets the owner read and write the apk and everyone else read it, so the system
		// installer can open it.
		DownloadManager.setFileMode(apkFile, "644");
		// Starts this activity again in install mode so the onCreate install branch does the point
		// registration and launches the installer. FLAG_ACTIVITY_NEW_TASK is set along with the
		// extras that branch reads.
		Intent intent = new Intent(this, AppOffersActivity.class);
		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		intent.putExtra("mode", "install");
		intent.putExtra("filename", task.fileName);
		intent.putExtra("notifyFileName", "");
		intent.putExtra("packagename", task.packageName);
		intent.putExtra("file", apkFile.getPath());
		intent.putExtra("point", task.point);
		intent.putExtra("notificationID", task.notificationID);
		startActivity(intent);
	}

	@Override
	protected void onDestroy() {
		// Releases the shared image manager before the activity is torn down. This also runs for
		// the one-shot routing modes.
		AppConnect
		.getInstance(getApplicationContext()).getImageManager().release();
		super.onDestroy();
	}
}
