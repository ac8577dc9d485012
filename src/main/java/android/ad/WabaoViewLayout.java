/*
 * A banner view that lays out an icon with a title and a memo line beside it, shows one ad entry
 * at a time, and starts a download when tapped. Becoming visible schedules a refresh on a
 * one-thread scheduler. The refresh posts to the handler, and handleAd there picks the next entry
 * from AppConnect, spins the view, fills in the entry and schedules the next refresh after
 * delayTime seconds. The cycle ends when a refresh finds the window hidden, which clears
 * isScheduled so the next visibility starts it again. Detaching shuts the scheduler down and
 * attaching creates a new one.
 */
package android.ad;

import android.ad.appoffer.DownloadManager;
import android.app.Activity;
import android.graphics.BitmapFactory;
import android.os.Environment;
import android.os.Handler;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.ScaleAnimation;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.io.File;
import java.lang.ref.WeakReference;
import java.util.List;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

final public class WabaoViewLayout  extends RelativeLayout {
	public final static int ID_LOGO = 1;
	public final static int ID_TITLE = 2;
	public final static int ID_DETAIL = 3;

	public final WeakReference<Activity> activityReference;
	/**
	 * Set while a refresh chain is pending, so repeated visibility events never start a second
	 * chain; volatile because the scheduler thread reads and clears it.
	 */
	private volatile boolean isScheduled = false;
	private volatile boolean isVisible;
	public final Handler handler;
	public ScheduledExecutorService scheduler;
	/**
	 * In seconds, as postRefreshAdRunnableDelayed schedules with TimeUnit.SECONDS.
	 */
	private long delayTime = 5;
	private Integer index = 0;//ad index
	
	/**
	 * Static, so the icon size and density are read once and shared by every instance.
	 */
	private static int sIconWidth = -1;
	private static int sIconHeight = -1;
	private static float density = 0;

	private ImageView logo;
	private TextView title;
	private TextView memo;
	private AdInfo nowAdInfo;

	public WabaoViewLayout(Activity context) {
		super(context);
		activityReference = new WeakReference<Activity>(context);
		handler = new Handler();
		
		scheduler = Executors.newScheduledThreadPool(1);

		// Initialize app icon dimensions
		if (sIconWidth == -1) {
			// Both sides come from the one system icon size, so the logo is square.
			sIconWidth = sIconHeight = (int) context.getResources().getDimension(
					android.R.dimen.app_icon_size);
		}
		if (density == 0) {
			DisplayMetrics metrics = new DisplayMetrics();
			Display display = context.getWindowManager().getDefaultDisplay();
			display.getMetrics(metrics);
			density = metrics.density;
		}
		// Guards against a zero or negative density, which would make every margin zero.
		if (density <= 0) {
			density = 1;
		}
		logo = new ImageView(context);
		logo.setScaleType(ImageView.ScaleType.FIT_XY);
		logo.setId(ID_LOGO);
		RelativeLayout.LayoutParams logoParams = new RelativeLayout.LayoutParams(
				sIconWidth, sIconHeight);
		logoParams.addRule(ALIGN_PARENT_TOP);
		logoParams.addRule(CENTER_VERTICAL, TRUE);
		// A 3 dp margin in pixels: at density 1.5 this is round(4.5) = 5.
		logoParams.topMargin = Math.round(density * 3);
		logoParams.bottomMargin = Math.round(density * 3);
		logoParams.leftMargin = Math.round(density * 3);
		logoParams.rightMargin = Math.round(density * 3);
		addView(logo, logoParams);
		// wabaoviewelayout title
		title = new TextView(context);
		title.setId(ID_TITLE);
		title.setTextSize(18);
		RelativeLayout.LayoutParams titleParams = new RelativeLayout.LayoutParams(
				LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT);
		titleParams.addRule(RIGHT_OF, logo.getId());
		titleParams.addRule(ALIGN_TOP, logo.getId());
		addView(title, titleParams);
		// wabaolayout memo
		memo = new TextView(context);
		memo.setId(ID_DETAIL);
		RelativeLayout.LayoutParams memoParams = new RelativeLayout.LayoutParams(
				LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT);
		// Memo sits under the title, starting at its left edge and ending at the logo's bottom, so
		// the two texts stack beside the icon.
		memoParams.addRule(ALIGN_LEFT, title.getId());
		memoParams.addRule(ALIGN_BOTTOM, logo.getId());
		addView(memo, memoParams);
		nowAdInfo = null;
	}
	
	/**
	 * Takes effect at the next reschedule; a refresh already queued keeps its old delay.
	 */
	public void setDelayTime(long time){
		this.delayTime = time;
	}
	
	/**
	 * Shows the next ad while the view is visible; otherwise stops the refresh cycle.
	 */
	private void refreshAd() {
		// Runs on the scheduler thread; instead of rescheduling it ends the chain, and clearing
		// the flag lets the next VISIBLE event start a new one.
		if (!isVisible) {
			isScheduled = false;
		} else {
			// The handler belongs to the thread that built the view, so the view changes in
			// handleAd run there.
			handler.post(new HandleAdRunnable(this));
		}
	}

	class HandleAdRunnable implements Runnable {
		WeakReference<WabaoViewLayout> wabaoViewLayoutReference;
		public HandleAdRunnable(WabaoViewLayout wl) {
			wabaoViewLayoutReference = new WeakReference<WabaoViewLayout>(wl);
		}

		@Override
		public void run() {
			WabaoViewLayout wviewLayout = wabaoViewLayoutReference.get();
			if (wviewLayout != null)
				wviewLayout.handleAd();
		}

	}

	private void handleAd(){
		AppConnect appConnect  = AppConnect.getInstance(getContext());
		List<AdInfo> notInstalled = appConnect.randomAdInfo(getContext());
		AdInfo nowAd;
		if (notInstalled.size() == 0) {
			nowAd = null;
		} else {
			// Wraps the index when the list is shorter: with index 3 and two entries, entry 0 is
			// shown and index becomes 1.
			if (this.index >= notInstalled.size()) {
				this.index = 0;
			}
			nowAd = notInstalled.get(this.index++);
			notInstalled.clear();
		}
		if (nowAd != null) {
			logo.setVisibility(VISIBLE);
			title.setVisibility(VISIBLE);
			memo.setVisibility(VISIBLE);
			rotationHoriztion(0,360, nowAd,this);
		} else {
			// With no entry the children are hidden, but the refresh still continues below, so an
			// entry that appears later gets shown.
			logo.setVisibility(GONE);
			title.setVisibility(GONE);
			memo.setVisibility(GONE);
			Logger.w(String.format("not get ad refresh %sS later",delayTime)); 
		}
		postRefreshAdRunnableDelayed(delayTime);
	}

	/**
	 * Rotates the view and shows the given ad once the rotation ends.
	 */
	protected void rotationHoriztion(int beganDegree,int endDegree,final AdInfo adInfo,View view) {
		float centerX = getWidth() / 2.0f;
		float centerY = getHeight() / 2.0f;
		// The turn pivots on the view's center, pushed back by half its height; 0 to 360 degrees
		// is a full turn, so it ends facing front again.
		float depthZ = -0.5f * view.getHeight();
		final Rotate3dAnimation rotation = new Rotate3dAnimation(beganDegree, endDegree, centerX, centerY, depthZ, true);
		rotation.setDuration(1000);
		rotation.setInterpolator(new AccelerateInterpolator());
		rotation.setAnimationListener(new Animation.AnimationListener(){

			@Override
			public void onAnimationStart(Animation animation) {
				
			}

			@Override
			public void onAnimationEnd(Animation animation) {
				 // Falls back to the system default app icon when the entry has no bitmap.
				 if (adInfo.logoBitmap != null)
					 logo.setImageBitmap(adInfo.logoBitmap);
				 else
					 logo.setImageBitmap(BitmapFactory.decodeResource(getResources(),android.R.drawable.sym_def_app_icon));
				 title.setText(adInfo.title);
				 memo.setText(adInfo.memo);
				 // Set only once the turn ends, so a tap during the first turn finds no entry and
				 // starts no download.
				 nowAdInfo = adInfo;
			}

			@Override
			public void onAnimationRepeat(Animation animation) {
				
			}
		});
		view.startAnimation(rotation);
	}

	protected void onWindowVisibilityChanged(int visibility) {
		super.onWindowVisibilityChanged(visibility);
		if (visibility == VISIBLE) {
			isVisible = true;
			if (!isScheduled) {
				isScheduled = true;
				postRefreshAdRunnableDelayed(0);
			}
		} else {
			// Pending tasks stay queued; the next refreshAd sees this flag and ends the chain.
			isVisible = false;
		}
	}

	public boolean onTouchEvent(MotionEvent event) {
		// Only the press of a gesture with an entry on show reacts.
		if (event.getAction() == MotionEvent.ACTION_DOWN && nowAdInfo != null) {
			ScaleAnimation down = new ScaleAnimation(1.0f, 1.1f, 1.0f, 1.1f,
								getWidth() / 2.0f, getHeight() / 2.0f);
			down.setDuration(100);
			// the set applies both scales together: after the press, this one undoes it
			ScaleAnimation up = new ScaleAnimation(1.0f, 1 / 1.1f, 1.0f, 1 / 1.1f,
								getWidth() / 2.0f, getHeight() / 2.0f);
			up.setDuration(100);
			up.setStartOffset(100);
			AnimationSet set = new AnimationSet(false);
			set.addAnimation(down);
			set.addAnimation(up);
			startAnimation(set);
			//do download
			String downloadContent = nowAdInfo.link;
			String name = nowAdInfo.packageName;
			// Downloads go to a "download" folder on external storage when it is mounted,
			// otherwise to the app's cache directory.
			if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)){
				DownloadManager.getInstanse(getContext()).download(getContext(), 0, downloadContent, "", name,
						new File(
								Environment.getExternalStorageDirectory(),
								"download"), 0, null);
			}else{
				DownloadManager.getInstanse(getContext()).download(getContext(), 0, downloadContent, "", name,
						getContext().getCacheDir(), 0, null);
			}
		}
		// Returning true for every event keeps the whole gesture with this view.
		return true;
	}

	class RefreshAdRunnable implements Runnable {
		WeakReference<WabaoViewLayout> wabaoViewLayoutReference;
		public RefreshAdRunnable(WabaoViewLayout wl) {
			wabaoViewLayoutReference = new WeakReference<WabaoViewLayout>(wl);
		}

		@Override
		public void run() {
			WabaoViewLayout wviewLayout = wabaoViewLayoutReference.get();
			if (wviewLayout != null)
				wviewLayout.refreshAd();
		}

	}

	private void postRefreshAdRunnableDelayed(long delay) {
		// Skips scheduling after a detach has shut the scheduler down, since a shut-down executor
		// rejects new tasks.
		if (!scheduler.isShutdown()) {
			scheduler.schedule(new RefreshAdRunnable(this), delay, TimeUnit.SECONDS);
		}
	}

	protected void onAttachedToWindow() {
		super.onAttachedToWindow();
		// Gives a reattached view a live scheduler for onWindowVisibilityChanged to use.
		if (scheduler.isShutdown()) {
			scheduler = Executors.newScheduledThreadPool(1);
		}
	}

	protected void onDetachedFromWindow() {
		super.onDetachedFromWindow();
		// the refresh thread ends with the window and starts again when the view is attached
		scheduler.shutdownNow();
		// Drops any HandleAdRunnable still queued, and clearing the flag lets the next VISIBLE
		// event restart the cycle.
		handler.removeCallbacksAndMessages(null);
		isScheduled = false;
	}

	class  AdManager{
		private List<AdInfo> adInfos;
		/**
		 * Starts at -1 so the first getNextAd returns entry 0.
		 */
		private int nowIndex = -1;

		public AdManager(List<AdInfo> adInfos) {
			this.adInfos = adInfos;
		}

		public AdInfo getNextAd() {
			int adSize = adInfos.size();
			nowIndex++;
			if (nowIndex >= adSize){
				nowIndex = 0;
			}
			// An empty list yields null; nowIndex then stays 0.
			return (adSize == 0) ? null : adInfos.get(nowIndex);
		}

		
	}
}
