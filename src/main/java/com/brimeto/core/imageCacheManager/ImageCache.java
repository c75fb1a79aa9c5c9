package com.brimeto.core.imageCacheManager;

import android.graphics.drawable.BitmapDrawable;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.StatFs;
import android.support.v4.app.Fragment;
import android.util.LruCache;

/**
 * This class holds our bitmap caches. can return a cached bitmap or store one.
 *
 */
public class ImageCache {

  	public static final long cacheSize;

    static {
        StatFs stat = new StatFs(Environment.getExternalStorageDirectory().getAbsolutePath());
        long blockSize;
        long blockCount;
        if (android.os.Build.VERSION.SDK_INT >= 18) {
            blockSize = stat.getBlockSizeLong();
            blockCount = stat.getBlockCountLong();
        } else {
            blockSize = stat.getBlockSize();
            blockCount = stat.getBlockCount();
        }
        cacheSize = (blockSize * blockCount) / 32;
    }
	/**
	 * The in-memory cache of drawables by key.
	 */
	private LruCache<String, BitmapDrawable> memoryCache;

	/**
	 * Creates the memory cache of the config's size, in kilobytes of bitmap data, unless the config
	 * turns it off.
	 */
	public ImageCache(CacheConfig config) {
		if (config.memoryCacheEnabled) {
			memoryCache = new LruCache<String, BitmapDrawable>(config.maxSizeKb) {
				@Override
				protected int sizeOf(String key, BitmapDrawable value) {
					return Math.max(1, value.getBitmap().getByteCount() / 1024);
				}
			};
		}
	}


	/**
	 * This method puts an image in the cache
	 * 
	 * @param data
	 *          the key for the cache
	 * @param value
	 *          the value of the item
	 */
	public void putBitmap(final String data, final BitmapDrawable value) {
      if (data != null && value != null && memoryCache != null) {
				memoryCache.put(data, value);
			}
	}

	/**
	 * Returns a cached bitmap if it exists (or null)
	 * 
	 * @param data
	 *          key of the item
	 * @return a Bitmap or null
	 */
    public BitmapDrawable getBitmap(final String data) {
        if (memoryCache != null) return memoryCache.get(data);
        return null;
	}

	/**
	 * Evicts all entries from the memory cache.
	 */
	public void clearCache() {
	  	if (memoryCache != null) {
				memoryCache.evictAll();
			}
	}
	/**
	 * This Inner Class holds the configurations for this ImageCache.
	 *
	 */
	public static class CacheConfig {
		/**
		 * The maximum Cache size in kilobytes
		 */
		public int maxSizeKb = 1024 * 5;

		/**
		 * indicates if the cache uses the Memory cache
		 */
		public boolean memoryCacheEnabled = true;

		/**
		 * Set the memory cache size as a percentage of app memory. 
		 * Will be between 0.05 and 0.8
		 * @param percent values below 0.05 or above 0.8 will throw an Exception and be not valid.
		 */
		public void setMemCacheSizePercent(float percent) {
			if (percent < 0.05f || percent > 0.8f) {
		        throw new IllegalArgumentException("setMemCacheSizePercent - percent must be "
		            + "between 0.05 and 0.8 (inclusive)");
		    }
		    maxSizeKb = Math.round(percent * Runtime.getRuntime().maxMemory() / 1024);
		}
	}

	/**
	 * A fragment to retain an object on Screen Rotation
	 *
	 */
	public static class RetainFragment extends Fragment {
	    @Override
	    public void onCreate(Bundle savedInstanceState) {
	        super.onCreate(savedInstanceState);
	        // retain this fragment
	        setRetainInstance(true);
	    }
	}
}
