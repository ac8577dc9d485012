/*
 * Loads bitmaps by URL, checking an LRU memory cache first, then a file in the cache directory
 * named from Tools.getMD5Str of the URL plus .jpg, and finally downloading on a new thread. Disk
 * and network results are posted as LOAD_END messages to mMainHandler, which caches any non-null
 * bitmap and calls the callback registered for that URL in mCallbackMap. A URL stays pending in
 * mCallbackMap from loadImage until its message is handled, which keeps duplicate requests from
 * starting a second load.
 */
package android.ad;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.HashMap;

/**
 * 
 * 图片管理者
 * 
 *
 */

public class ImageManager {
	
	/** 缓存目录 */
	private File cacheFileDirs;
	
	/**
	 * Passed by each DownloadBitmapTask to Tools.downloadFile.
	 */
	private Context appContext;
	
	/**当前加载的图片回调表*/
	private HashMap<String, ImageDownloaderCallback> mCallbackMap;
	
	/**最近使用过的图片缓存*/
	private LRU<Bitmap> mBitmapMaps;
	
	/**加载结束*/
	private static final int LOAD_END = 1;
	
	/**
	 * cacheCount is the strong-reference capacity of the LRU. The directory is created later by
	 * chackCacheDirs, not here. mMainHandler uses the no-argument Handler constructor during
	 * construction, so the constructing thread must have a Looper.
	 */
	public ImageManager(Context context,File cacheFileDirs, int cacheCount){
		this.cacheFileDirs = cacheFileDirs;
		//使用applicationContext可有效避免内存泄露问题
		this.appContext = context.getApplicationContext();
		
		mCallbackMap = new HashMap<String, ImageDownloaderCallback>();
		
		mBitmapMaps = new LRU<Bitmap>(cacheCount);
	}
	
	public ImageManager(Context context,File cacheFileDirs){
		// Default strong-cache capacity of 30 bitmaps.
		this(context,cacheFileDirs,30);
	}
	
	/**
	 * 加载图片
	 * @param imageUrl 图片网址
	 * @param imageCallback 图片下载后的回调
	 * @return 是否直接返回;true：图片已存在或不需要下载，直接返回图片。false:图片需要下载，执行回调
	 */
	public boolean loadImage(final String imageUrl,final int itemId,final ImageDownloaderCallback imageCallback){
        //设置图片加载后的刷新
		boolean flag = true;

		// 1. 检查imageUrl合法性
		if (TextUtils.isEmpty(imageUrl)) {
			// An empty or null URL is reported at once with a null bitmap, and false is returned
			// although no download starts.
			if(null != imageCallback){
        		imageCallback.onImageLoaded(null,imageUrl,itemId);
        	}
			flag = false;
		} else {
			// 2. 检查应用级内存缓存是否命中
			Bitmap bitmap = mBitmapMaps.getFromCache(imageUrl);
			// Memory hit: the callback runs synchronously on the caller's thread and true is
			// returned.
			if (null != bitmap) {
				if(null != imageCallback){
					imageCallback.onImageLoaded(bitmap, imageUrl, itemId);
				}
			} else {
				// 3. 检查此任务是否已经加入下载队列。如已加入更新回调列表后返回
				if (mCallbackMap.containsKey(imageUrl)) {
					// A load for this URL is already pending, so the new callback replaces the old
					// one. Only the latest caller is notified when the single result arrives.
					mCallbackMap.put(imageUrl, imageCallback);
					flag = false;
				} else {
					//4. 加入下载任务
					mCallbackMap.put(imageUrl, imageCallback);
					boolean cacheFlag = false;
					// If the cache directory cannot be created, the disk check is skipped and the
					// image is downloaded.
					if(chackCacheDirs()){//创建缓存目录并检查设备读写权限
						File cacheFile = new File(cacheFileDirs, Tools.getMD5Str(imageUrl) + ".jpg");
						// An existing file that fails to decode is deleted by tryLoadFromCache, so
						// this falls through to a fresh download.
						Bitmap fileBitmap = tryLoadFromCache(cacheFile);
						if(null != fileBitmap){
			        		// Even a disk hit goes through the handler, so handleMessage removes
			        		// the callback entry added above and caches the bitmap. loadImage
			        		// still returns true in this case, before the callback runs.
			        		Message msg = mMainHandler.obtainMessage(LOAD_END);
			        		msg.obj = fileBitmap;
			        		Bundle b = new Bundle();
			        		b.putString("imageUrl", imageUrl);
			        		b.putInt("itemId", itemId);
			        		msg.setData(b);
			        		mMainHandler.sendMessage(msg);
			        		cacheFlag = true;
						}
					}
					
					if(!cacheFlag){//从网络加载图片
						DownloadBitmapTask task = new DownloadBitmapTask();
						// The download writes to the same file name the disk check reads, so a
						// later load of this URL can be served from disk.
						task.init(mMainHandler, cacheFileDirs, Tools.getMD5Str(imageUrl)+".jpg", imageUrl, itemId);
						Thread t = new Thread(task);
						t.start();
						flag = false;
					}
				}
			}
		}
		
		return flag;
	}
	
	public File getCacheFileDirs(){
		return cacheFileDirs;
	}

	/**
	 * 通过URL地址从内存缓存或缓存目录中获取图片，如果失败则返回空
	 * @param imageUrl 图片URL
	 * @return 图片，如果不存在或失败则返回空
	 */
	public Bitmap getBitmap(final String imageUrl){
		Bitmap bitmap = null;
		
		// 1. 检查imageUrl合法性
		if (TextUtils.isEmpty(imageUrl)) {
			bitmap = null;
		} else {
			// 2. 检查应用级内存缓存是否命中
			bitmap = mBitmapMaps.getFromCache(imageUrl);
			// On a memory miss the file is decoded synchronously on the calling thread. Nothing is
			// downloaded and no callback is registered.
			if (null == bitmap) {
				//3.从缓存目录中查找该图片
				if(chackCacheDirs()){//创建缓存目录并检查设备读写权限
					File cacheFile = new File(cacheFileDirs, Tools.getMD5Str(imageUrl) + ".jpg");
					Bitmap fileBitmap = tryLoadFromCache(cacheFile);
					if(null != fileBitmap){
						bitmap = fileBitmap;
						// Disk hits are promoted into memory so later calls skip decoding.
						mBitmapMaps.addToCache(imageUrl, bitmap);
					}
				}
			}
		}
		return bitmap;
	}
	
	/**
	 * 释放缓存和内存
	 */
	public void release(){
		// Downloads already running still post LOAD_END. Their bitmaps are cached again, but no
		// callback is found.
		mCallbackMap.clear();
		mBitmapMaps.clear();
	}
	
	/**
	 * 下载图片任务
	 *
	 */
	class DownloadBitmapTask implements Runnable {

		private Handler mHandler;
		
		private File fileDirs;
		
		private String fileName;
		
		private String url;
		
		private int itemId;
		
		/**
		 * Must be called before the task runs, because run dereferences mHandler.
		 */
		public void init(Handler handler,File fileDir,String fileName,String downloadURL, int itemId) {
			mHandler = handler;
			this.fileDirs = fileDir;
			this.fileName = fileName;
			this.url = downloadURL;
			this.itemId = itemId;
		}
		
		@Override
		public void run() {
	        // The Bundle carries the URL and itemId so handleMessage can find the callback. The
	        // message is sent even when the download or decode fails, with obj null; this clears
	        // the pending entry and reports null.
	        Message msg = mHandler.obtainMessage(LOAD_END);
	        Bundle b = new Bundle();
	        b.putString("imageUrl", url);
	        b.putInt("itemId", itemId);
	        msg.setData(b);
			Bitmap bitmap = null;
			boolean success = Tools.downloadFile(appContext, url, fileDirs, fileName);
			if(success){
				//下载成功，转换成Bitmap
				File targetFile = new File(fileDirs, fileName);
				// Decoding happens on the worker thread, so handleMessage only caches and
				// dispatches.
				bitmap = tryLoadFromCache(targetFile);
			}
			
			msg.obj = bitmap;
			mHandler.sendMessage(msg);
		}
	}
	
	/**
	 * 异步方式加载图片
	 */
	private final Handler mMainHandler = new Handler(){
		 
        @Override
        public void handleMessage(Message msg) {
                // Runs on the Looper of the thread that created the ImageManager, so callbacks and
                // mCallbackMap removals for async loads happen there.
                switch(msg.what)
                {
                case LOAD_END:
                        Bundle b = msg.getData();
                        String imageUrl = b.getString("imageUrl");
                        int itemId = b.getInt("itemId");
                        
                        //将新加载得到的图片推入缓存
                        Bitmap bitmap = (Bitmap)msg.obj;
                        if(null != bitmap){
                            mBitmapMaps.addToCache(imageUrl, bitmap);
                        }
                        
                        //取出该图片的回调并执行
                        ImageDownloaderCallback cb = mCallbackMap.remove(imageUrl);
                        // Removing the entry means each result is delivered once. A later
                        // loadImage for the URL starts a new load unless the bitmap is now in
                        // memory.
                        if(null != cb){
                        	cb.onImageLoaded(bitmap, imageUrl, itemId);
                        }

                   break;
                }
        }
	};
	
	/**
	 * 图片下载后回调接口
	 *
	 */
	public interface ImageDownloaderCallback {
        /**
         * bitmap is null when the URL was empty or the load failed. itemId is the value given to
         * loadImage.
         */
        public void onImageLoaded(Bitmap bitmap,String imageUrl,int itemId);
    }
	
	/**
	 * 尝试去缓存目录查找图片
	 * @param cacheFile 指定缓存文件
	 */
	private Bitmap tryLoadFromCache(File cacheFile){
		Bitmap bitmap = null;
		
		if(cacheFile.exists()){
			FileInputStream fileIn = null;
			boolean deleteTagFlag = false;
			try {
				fileIn = new FileInputStream(cacheFile);
				bitmap = BitmapFactory.decodeStream(fileIn);
				// deleteTagFlag true means keep the file. It stays false when decoding returns
				// null or the file cannot be opened, and the finally block then deletes the file.
				deleteTagFlag = null != bitmap;
			} catch (FileNotFoundException e) {
				e.printStackTrace();
				Logger.e(ImageManager.class,e.getMessage());
			}catch(OutOfMemoryError e){
				Logger.e(ImageManager.class,e.getMessage());
				deleteTagFlag = true;//内存不足不代表文件损坏,保留缓存文件
				// Both cache levels are emptied to free heap. This call returns null, so loadImage
				// falls back to downloading.
				mBitmapMaps.clear();
				System.gc();
			} finally{
				if(!deleteTagFlag){
					cacheFile.delete();
				}
				if(null != fileIn){
					try {
						fileIn.close();
					} catch (IOException e) {
						e.printStackTrace();
					}
				}
			}
			
		}
		
		return bitmap;
	}
	
	/**
	 * 创建缓存目录并检查设备读写权限
	 * @return true:缓存目录确认已存在，否则false
	 */
	private boolean chackCacheDirs(){
		// True when the directory already exists or mkdirs succeeds.
		boolean flag = true;
		if(!cacheFileDirs.exists()){
			flag = cacheFileDirs.mkdirs();
		}
		return flag;
	}
	
}
