package com.brimeto.core.imageCacheManager;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Handler;
import android.os.Message;

import com.google.common.collect.MapMaker;
import com.brimeto.AppContextHolder;
import com.brimeto.core.AppPaths;
import com.brimeto.core.AsyncTaskExecutor;
import com.brimeto.core.CoreUtils;
import com.brimeto.core.NotificationCenter;
import com.brimeto.core.UserSettingsManager;
import com.brimeto.core.error.ErrorDescriptor;
import com.brimeto.core.downloading.DownloadManager;
import com.brimeto.core.notificationObjects.ImageNotificationData;

import java.io.File;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.ConcurrentMap;
import java.util.concurrent.RejectedExecutionException;

/**
 * Class for handling Image Downloads For net, cache and the UI.
 */
public class ImageLoader {

  private static final String TAG = ImageLoader.class.getSimpleName();

	private static ConcurrentMap<String, ImageCacheEntry> pendingRequests = new MapMaker().makeMap();

	protected final static Resources resources = AppContextHolder.context.getResources();
	
	private static ImageLoader instance;

	private static ImageCache imageCache;
	
	private static StringBuffer keyBuffer;
	
	private static ImageHandler handler;
	
	// can not be instantiated
	private ImageLoader() {
		ImageCache.CacheConfig config = new ImageCache.CacheConfig();
		config.setMemCacheSizePercent(0.25f);
		imageCache = new ImageCache(config);
	}
	
	public static ImageLoader getInstance() {
		if (instance == null) {
			instance = new ImageLoader();
			handler = new ImageHandler();
			NotificationCenter.getInstance().addObserver(handler, 2);
			NotificationCenter.getInstance().addObserver(handler, 0);
		}
		return instance;
	}
	
	private static void processNotification(ImageNotificationData notificationData) {
		String urlString = notificationData.imageURL;
		BitmapDrawable d;
		if (notificationData.errorDescriptor == null) {
			Iterator<String> itr = pendingRequests.keySet().iterator();
			while (itr.hasNext()) {
				String cacheKey = itr.next();
				ImageCacheEntry entry = pendingRequests.get(cacheKey);
				if (entry != null && entry.imageUrl.equals(urlString)) {
					int reqWidth = entry.width;
					int reqHeight = entry.height;
					String cachePath;
					if (entry.sizeMode == 0) {
						cachePath = AppPaths.getPngPath(entry.imageUrl, entry.width, entry.height, entry.transparent);
					} else {
						cachePath = AppPaths.getItemPngPath(entry.sizeMode, entry.width, entry.height, entry.fitMode, entry.transparent);
					}
					d = decodeSampled(cachePath, reqWidth, reqHeight);
					if (d == null) {
						// decoding failed: report the pending requests for this URL as failed
						notifyPending(notificationData);
						break;
					}
					pendingRequests.remove(cacheKey);
					if (imageCache != null) imageCache.putBitmap(cacheKey, d);
          final Map<Object, Object> userInfo = new HashMap<>(1);
          final ImageNotificationData data = new ImageNotificationData();
          data.imageHeight = reqHeight;
          data.imageWidth = reqWidth;
          data.imageURL = urlString;
          data.bitmapDrawable = d;
          if(data.imageHeight == 1000 && data.imageWidth == 1000)
					  data.isMaxSize = true;
          userInfo.put(NotificationCenter.Keys.NOTIFICATION_DATA, data);
          NotificationCenter.getInstance().postNotification(1, userInfo);
				}
			}
		} else {
			notifyPending(notificationData);
		}
	}
	
  private static BitmapDrawable decodeSampled(String cachePath, int reqWidth, int reqHeight) {
    try {
      BitmapFactory.Options opts = new BitmapFactory.Options();
      opts.inJustDecodeBounds = true;
      BitmapFactory.decodeFile(cachePath, opts);
      opts.inSampleSize = calculateInSampleSize(opts, reqWidth, reqHeight);
      opts.inPreferredConfig = Bitmap.Config.RGB_565;
      opts.inJustDecodeBounds = false;
      Bitmap bitmap = BitmapFactory.decodeFile(cachePath, opts);
      if (bitmap == null) {
        new File(cachePath).delete();
        return null;
      }
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
        bitmap.setHasMipMap(true);
      }
      return new BitmapDrawable(resources, bitmap);
    } catch (OutOfMemoryError ex) {
      ex.printStackTrace();
    }
    return null;
  }

  private static int calculateInSampleSize(BitmapFactory.Options options, int reqWidth, int reqHeight) {
    final int height = options.outHeight;
    final int width = options.outWidth;
    int inSampleSize = 1;
    if (height > reqHeight || width > reqWidth) {
      final int halfHeight = height / 2;
      final int halfWidth = width / 2;
      while ((halfHeight / inSampleSize) > reqHeight && (halfWidth / inSampleSize) > reqWidth) {
        inSampleSize *= 2;
      }
    }
    return inSampleSize;
  }

	private static void notifyPending(ImageNotificationData notificationData) {
		Iterator<String> itr = pendingRequests.keySet().iterator();
		String cacheKey;
		while(itr.hasNext()) {
			cacheKey = itr.next();
			ImageCacheEntry entry =  pendingRequests.get(cacheKey);
			if (entry != null && entry.imageUrl.equals(notificationData.imageURL)) {
				pendingRequests.remove(cacheKey);
				final Map<Object, Object> userInfo = new HashMap<>(1);
				final ImageNotificationData data = new ImageNotificationData();
				data.imageHeight = notificationData.imageHeight;
				data.imageWidth = notificationData.imageWidth;
				data.imageURL = notificationData.imageURL;
				if (notificationData.errorDescriptor == null) {
					data.errorDescriptor = new ErrorDescriptor(5);
				} else {
					data.errorDescriptor = notificationData.errorDescriptor;
					if (data.errorDescriptor.errorCode == 1) {
						UserSettingsManager.getInstance().putString(null, UserSettingsManager.SettingsKeys.TIME_OF_IMAGE_SERVER_CHANGE);
					}
				}
				if(data.imageHeight == 1000 && data.imageWidth == 1000)
					data.isMaxSize = true;
				userInfo.put(NotificationCenter.Keys.NOTIFICATION_DATA, data);
				NotificationCenter.getInstance().postNotification(1, userInfo);
			}
		}
	}
	
	private static String buildCacheKey(String url, int width, int height, boolean transparent) {
		StringBuilder keyBuffer = new StringBuilder();
		keyBuffer.append(url).append(String.valueOf(width)).append(String.valueOf(height)).append(transparent);
		return keyBuffer.toString();
	}

	private static String buildCacheKeyIndexed(int sizeMode, int width, int height, int fitMode, boolean transparent) {
		StringBuilder keyBuffer = new StringBuilder();
		keyBuffer.append(sizeMode).append(String.valueOf(width)).append(String.valueOf(height)).append(fitMode).append(transparent);
		return keyBuffer.toString();
	}
	
	@Override
	public Object clone() throws CloneNotSupportedException {
		throw new CloneNotSupportedException();
	}


	public String loadImage(int skuType, int skuYear, int width, int height, boolean transparent) {
		String url = buildImageUrl(skuType, skuYear, width, height);
		return loadImageFromUrl(url, width, height, skuType, skuYear, transparent);
	}

	public String loadImageFromUrl(String urlString, int width, int height, int sizeMode, int fitMode, boolean transparent) {
		if (urlString == null) {
			CoreUtils.logDebug(TAG, "error - url == null!!!!");
			return null;
		}
		ImageRequest request = new ImageRequest(urlString, width, height, sizeMode, fitMode, transparent);
		LoadTask loadTask = new LoadTask();
		try {
			loadTask.executeOnExecutor(AsyncTaskExecutor.getExecutor(), request);
		} catch (Exception e) {
			new LoadTask().executeOnExecutor(AsyncTask.SERIAL_EXECUTOR, request);
			e.printStackTrace();
		}
		return urlString;
	}

	private String buildImageUrl(int skuType, int skuYear, int width, int height) {
		String serverURL = UserSettingsManager.getInstance().getString(UserSettingsManager.SettingsKeys.IMAGES_SERVER_URL);
		return serverURL +
				skuType + "/" + skuYear + "/" + width + "x" + height + ".jpg";
	}

	private class ImageRequest {
		public String imageUrl;
		public int width;
		public int height;
		public int sizeMode;
		public int fitMode;
		public boolean transparent;

		private ImageRequest(String imageUrl, int width, int height, int sizeMode, int fitMode, boolean transparent) {
			this.imageUrl = imageUrl;
			this.width = width;
			this.height = height;
			this.sizeMode = sizeMode;
			this.fitMode = fitMode;
			this.transparent = transparent;
		}
	}
	private static class ImageHandler extends Handler {

		@Override
		public void handleMessage(Message msg) {
			if (msg.what == 0) { // clear caches
				if (imageCache != null) imageCache.clearCache();
			} else 	if (msg.what == 2) { // image download finished
				try {
					ImageNotificationData data = (ImageNotificationData) msg.obj;
					ProcessNotificationTask processNotificationTask = new ProcessNotificationTask();
					try {
						processNotificationTask.executeOnExecutor(AsyncTaskExecutor.getExecutor(), data);
					} catch(RejectedExecutionException ex) {
						ex.printStackTrace();
						processNotification(data);
					}
				}catch (Exception ex) {}
			}
		}
	}

	private static class ProcessNotificationTask extends AsyncTask<ImageNotificationData, Void, Void> {

		@Override
		protected Void doInBackground(ImageNotificationData... imageNotificationDatas) {
			processNotification(imageNotificationDatas[0]);
			return null;
		}
	}
	
	private static class LoadTask extends AsyncTask<ImageRequest, Void, Void> {

		private ImageRequest request;
		private String filePath;
		private boolean needsDownload = false;
		private boolean forceDownload;

		@Override
		protected Void doInBackground(ImageRequest... requests) {
			request = requests[0];
			CoreUtils.logDebug(TAG, "param url " + request.imageUrl);
			String cacheKey;
			if (request.sizeMode == 0) { // key built from the URL
				cacheKey = buildCacheKey(request.imageUrl, request.width, request.height, request.transparent);
			} else {  // key built from size and fit mode
				cacheKey = buildCacheKeyIndexed(request.sizeMode, request.width, request.height, request.fitMode, request.transparent);
			}
			BitmapDrawable d = imageCache != null ? imageCache.getBitmap(cacheKey) : null;
			if (d != null) {
				final Map<Object, Object> userInfo = new HashMap<>(1);
				final ImageNotificationData data = new ImageNotificationData();
				data.imageHeight = request.height;
				data.imageWidth = request.width;
				data.imageURL = request.imageUrl;
				data.isTransparent = request.transparent;
				data.bitmapDrawable = d;
				if(data.imageHeight == 1000 && data.imageWidth == 1000)
				  data.isMaxSize = true;
				userInfo.put(NotificationCenter.Keys.NOTIFICATION_DATA, data);
				NotificationCenter.getInstance().postNotification(1, userInfo);
				needsDownload = false;
				return null;
			} else {
				if (request.sizeMode == 0) {
					filePath = AppPaths.getPngPath(request.imageUrl, request.width, request.height, request.transparent);
				} else {
					filePath = AppPaths.getItemPngPath(request.sizeMode, request.width, request.height, request.fitMode, request.transparent);
				}
				File f = new File(filePath);
				if (request != null && request.imageUrl != null && !request.imageUrl.isEmpty()) {
					if (f.exists()) {
						d = decodeSampled(filePath, request.width, request.height);
						final Map<Object, Object> userInfo = new HashMap<>(1);
						final ImageNotificationData data = new ImageNotificationData();
            userInfo.put(NotificationCenter.Keys.NOTIFICATION_DATA, data);
						data.imageHeight = request.height;
						data.imageWidth = request.width;
						data.imageURL = request.imageUrl;
						if (d == null) {
							data.errorDescriptor = new ErrorDescriptor(5);
							if(data.imageHeight == 1000 && data.imageWidth == 1000)
								data.isMaxSize = true;
							NotificationCenter.getInstance().postNotification(1, userInfo);
							return null;
						} else {
							if (imageCache != null) imageCache.putBitmap(cacheKey, d);
							data.bitmapDrawable = d;
							if(data.imageHeight == 1000 && data.imageWidth == 1000)
								data.isMaxSize = true;
							NotificationCenter.getInstance().postNotification(1, userInfo);
							needsDownload = false;
							return null;
						}
					} else {
						// show any other cached file from the same folder while downloading
						File dir = new File(filePath.substring(0, filePath.lastIndexOf('/')));
						try {
							if (dir.exists() && dir.listFiles().length > 0) {
								File d1 = dir.listFiles()[0];
								d = decodeSampled(d1.getPath(), request.width, request.height);
								final Map<Object, Object> userInfo = new HashMap<>(1);
								final ImageNotificationData data = new ImageNotificationData();
                userInfo.put(NotificationCenter.Keys.NOTIFICATION_DATA, data);
								data.imageHeight = request.height;
								data.imageWidth = request.width;
								String newURL = request.imageUrl.substring(0, request.imageUrl.lastIndexOf('/')) + "temp_cache";
								data.imageURL = newURL;
								data.bitmapDrawable = d;
								if(data.imageHeight == 1000 && data.imageWidth == 1000)
								  data.isMaxSize = true;
                NotificationCenter.getInstance().postNotification(1, userInfo);
							}
						} catch (Exception ex) {
							ex.printStackTrace();
						}
						ImageCacheEntry entry = new ImageCacheEntry(request.imageUrl, request.width, request.height, request.sizeMode, request.fitMode, request.transparent);
						if (pendingRequests.putIfAbsent(cacheKey, entry) != null) {
							needsDownload = false;
							return null;
						}
						needsDownload = true;
					}
				}
			}
			return null;
		}

		@Override
		protected void onPostExecute(Void v) {
			afterLoad(v);
		}
		
		protected void afterLoad(Void v) {
			super.onPostExecute(v);
			if (needsDownload) {
				DownloadManager.getInstance().enqueueSearch(request.imageUrl, filePath, request.width, request.height, hashCode(), forceDownload);
			}
		}

	}
}
