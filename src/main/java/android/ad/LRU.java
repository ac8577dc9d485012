/*
 * Two-level cache keyed by string. An access-ordered LinkedHashMap of strong references holds at
 * most HARD_CACHE_CAPACITY entries. The least recently used entry it evicts moves into a map of
 * SoftReferences that the garbage collector may clear. A read that hits the soft map moves the
 * value back into the strong map.
 */
package android.ad;

import java.lang.ref.SoftReference;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * 
 * 最后一次过缓存容器
 * 
 */

class LRU<T> {
	
	/**一级缓存容器*/
	private int HARD_CACHE_CAPACITY = 30;// 硬引用缓存容量
	private final HashMap<String, T> mHardache;
	
	/**二级缓存容器*/
	private final ConcurrentHashMap<String, SoftReference<T>> mSoftCache;
	
	
	/**
	 * 指定第一级缓存大小
	 * @param HARD_CACHE_CAPACITY
	 */
	public LRU(final int HARD_CACHE_CAPACITY){
		this.HARD_CACHE_CAPACITY = HARD_CACHE_CAPACITY;
		// Access order (third argument true) keeps the least recently used entry eldest, and
		// removeEldestEntry runs after each put. Example with capacity 2: putting a, b, c leaves b
		// and c strong and a soft.
		mHardache = new LinkedHashMap<String, T>(HARD_CACHE_CAPACITY / 2, 0.75f, true) {
			
			private static final long serialVersionUID = -8648835299543855431L;

			@Override
			protected boolean removeEldestEntry(Map.Entry<String, T> eldest) {
				if(size() > HARD_CACHE_CAPACITY){
                    // Entries push-out of hard reference cache are transferred to soft reference cache
                    mSoftCache.put(eldest.getKey(), new SoftReference<T>(eldest.getValue()));
                    return true;
                }else
                    return false;
			}
		};
		mSoftCache = new ConcurrentHashMap<String, SoftReference<T>>(HARD_CACHE_CAPACITY / 2);
	}
	
	public LRU(){
		this(30);
	}
	
	/**
	 * 向一级缓存中添加数据
	 * @param url 以URL作为唯一标识符
	 * @param t 以泛型形式传入数据
	 */
	public void addToCache(final String url,final T t){
        // The strong map is guarded by its own monitor. The soft map is a ConcurrentHashMap and is
        // used outside the lock.
        synchronized (mHardache) {
        	//为保证最后使用行为，先移除再加入
            mHardache.remove(url);
            mHardache.put(url,t);
        }
	}
	
	/**
	 * 根据URL从缓存容器中获取数据 
	 * @param url 以URL作为唯一标识符
	 */
	public T getFromCache(final String url){
		T t = null;
		synchronized(mHardache){
			t = mHardache.get(url);
			if(null != t){
				//为保证最后使用行为，先移除再加入
				mHardache.remove(url);
				mHardache.put(url, t);
				return t;
			}
		}
		
		SoftReference<T> softReference = mSoftCache.get(url);
        if (softReference != null) {
            t = softReference.get();
            if(null != t){
            	//软引用中如果有数据，则放回一级缓存中
            	addToCache(url, t);
            }
            //软引用中的数据已经用完
            mSoftCache.remove(url);
        }
        return t;
	}
	
	/**
	 * 清除所有缓存数据
	 */
	public void clear(){
		//第二级(软引用)缓存清除
        mSoftCache.clear();
        //第一级(强引用)缓存清除
        synchronized (mHardache) {
            mHardache.clear();
        }
        System.gc();
	}

}
