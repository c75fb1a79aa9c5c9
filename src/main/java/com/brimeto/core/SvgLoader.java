/*
 * Turns SVG documents into Picture objects off the main thread and reports them through
 * NotificationCenter. loadFromFile and loadFromAsset each start a new AsyncTask on
 * AsyncTaskExecutor's executor. The file task maps the given URL to a local path with
 * AppPaths.getSvgzPath, while the asset task uses its path as given. Both tasks share
 * pictureCache, keyed by that local path or the asset path, so a repeated request is answered from
 * memory. A file not yet on disk is handed to DownloadManager after its task ends, and no
 * notification is posted for that request.
 */
package com.brimeto.core;

import android.graphics.Picture;
import android.os.AsyncTask;

import com.caverock.androidsvg.SVG;
import com.brimeto.AppContextHolder;
import com.brimeto.core.error.ErrorDescriptor;
import com.brimeto.core.downloading.DownloadManager;
import com.brimeto.core.notificationObjects.SVGFileNotificationData;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

/**
 * Loads SVG pictures on the shared executor, either from downloaded files or from app assets, and
 * caches each rendered picture. Every outcome, hit, fresh load or failure, is reported by posting
 * SVG_FILE_DOWNLOADED with an SVGFileNotificationData under NOTIFICATION_DATA.
 */
public class SvgLoader {
    private static final String TAG = SvgLoader.class.getSimpleName();

    /**
     * Shared by all tasks and never cleared by this class; each get and put is wrapped in
     * synchronized on the map because tasks use it from worker threads.
     */
    private final android.support.v4.util.ArrayMap<String, Picture> pictureCache = new android.support.v4.util.ArrayMap<>();

    private static SvgLoader instance = null;

    public static SvgLoader getInstance() {
        if (instance == null) {
            instance = new SvgLoader();
        }
        return instance;
    }

    private SvgLoader() {
        // Intentionally empty to avoid outside instantiating.
    }

    // Cloning this object is not allowed (singlton restrictions)
    @Override
    public Object clone() throws CloneNotSupportedException {
        throw new CloneNotSupportedException();
    }

    /**
     * The fields carry state from the background step to finishLoad; AsyncTask makes values
     * written in doInBackground visible in onPostExecute, so they need no locking.
     */
    private class FileLoadTask extends AsyncTask<String, Void, Void> {
        private String filePath;
        private String fullPath;
        /**
         * Set only when the file is absent; it stays false on hits and failures, so finishLoad
         * enqueues nothing in those cases.
         */
        private boolean needsDownload = false;

        @Override
        protected Void doInBackground(String... params) {
            return loadPicture(params);
        }

        @Override
        protected void onPostExecute(Void result) {
            finishLoad(result);
        }

        /**
         * Three outcomes: a cache hit posts the stored picture; an existing file is read, parsed,
         * rendered, posted and then cached; a missing file only sets needsDownload so that
         * finishLoad can request it.
         */
        protected Void loadPicture(String... params) {
            try {
                filePath = params[0];
                fullPath = AppPaths.getSvgzPath(filePath);

                Picture picture;
                synchronized (pictureCache) {
                    picture = pictureCache.get(fullPath);
                }

                if (picture != null) {
                    SVGFileNotificationData notificationData = new SVGFileNotificationData();
                    notificationData.fileURL = filePath;
                    notificationData.filePath = fullPath;
                    notificationData.picture = picture;

                    Map<NotificationCenter.Keys, SVGFileNotificationData> data = new HashMap<NotificationCenter.Keys, SVGFileNotificationData>(1);
                    data.put(NotificationCenter.Keys.NOTIFICATION_DATA, notificationData);
                    NotificationCenter.getInstance().postNotification(Enums.NotificationNames.SVG_FILE_DOWNLOADED, data);

                } else if (new java.io.File(fullPath).exists()) {
                    // Any failure in reading, parsing or rendering falls to the handler below,
                    // which deletes the file, so a later request finds it missing and downloads it
                    // again.
                    String text = CoreUtils.readTextFile(fullPath);
                    SVG svg = SVG.getFromString(text);
                    Picture newPicture = svg.renderToPicture();

                    SVGFileNotificationData notificationData = new SVGFileNotificationData();
                    notificationData.fileURL = filePath;
                    notificationData.filePath = fullPath;
                    notificationData.picture = newPicture;

                    Map<NotificationCenter.Keys, SVGFileNotificationData> data = new HashMap<NotificationCenter.Keys, SVGFileNotificationData>(1);
                    data.put(NotificationCenter.Keys.NOTIFICATION_DATA, notificationData);

                    NotificationCenter.getInstance().postNotification(Enums.NotificationNames.SVG_FILE_DOWNLOADED, data);

                    synchronized (pictureCache) {
                        pictureCache.put(fullPath, newPicture);
                    }
                } else {
                    needsDownload = true;
                }
            } catch (Exception e) {
                //Failed to load vector graphics - remove the file
                String fullPath = AppPaths.getSvgzPath(filePath);
                File file = new File(fullPath);
                file.delete();

                // File failures post ErrorDescriptor 5 and asset failures post 6, so observers can
                // tell the two sources apart.
                ErrorDescriptor errorDescriptor = new ErrorDescriptor(5);

                SVGFileNotificationData notificationData = new SVGFileNotificationData();
                notificationData.fileURL = filePath;
                notificationData.filePath = fullPath;
                notificationData.errorDescriptor = errorDescriptor;

                Map<NotificationCenter.Keys, SVGFileNotificationData> data = new HashMap<NotificationCenter.Keys, SVGFileNotificationData>(1);
                data.put(NotificationCenter.Keys.NOTIFICATION_DATA, notificationData);
                NotificationCenter.getInstance().postNotification(Enums.NotificationNames.SVG_FILE_DOWNLOADED, data);
            }

            return null;
        }

        /**
         * Runs on the main thread after loadPicture; the download targets fullPath, the same
         * location that the next loadFromFile checks.
         */
        protected void finishLoad(Void result) {
            super.onPostExecute(result);
            if (needsDownload) {
                DownloadManager downloadManager = DownloadManager.getInstance();
                downloadManager.enqueueGetRequest(filePath, fullPath);
            }
        }
    }

    /**
     * If scheduling itself throws, for example when the executor rejects the task, the caller's
     * thread does the same delete and error-5 notification as the task would.
     */
    public void loadFromFile(String url) {
        try {
            FileLoadTask loader = new FileLoadTask();
            loader.executeOnExecutor(AsyncTaskExecutor.getExecutor(), url);
        } catch (Exception e) {
            String fullPath = AppPaths.getSvgzPath(url);
            File file = new File(fullPath);
            file.delete();

            ErrorDescriptor errorDescriptor = new ErrorDescriptor(5);

            SVGFileNotificationData notificationData = new SVGFileNotificationData();
            notificationData.fileURL = url;
            notificationData.filePath = fullPath;
            notificationData.errorDescriptor = errorDescriptor;

            Map<NotificationCenter.Keys, SVGFileNotificationData> data = new HashMap<NotificationCenter.Keys, SVGFileNotificationData>(1);
            data.put(NotificationCenter.Keys.NOTIFICATION_DATA, notificationData);
            NotificationCenter.getInstance().postNotification(Enums.NotificationNames.SVG_FILE_DOWNLOADED, data);
        }
    }

    /**
     * Assets are read through the application context's AssetManager and are never downloaded or
     * deleted; a cache hit skips parsing entirely.
     */
    private class AssetLoadTask extends AsyncTask<String, Void, Void> {

        @Override
        protected Void doInBackground(String... params) {
            return loadPicture(params);
        }

        protected Void loadPicture(String... params) {
            String filePath = params[0];
            try {
                Picture picture;
                synchronized (pictureCache) {
                    picture = pictureCache.get(filePath);
                }

                if (picture != null) {
                    SVGFileNotificationData notificationData = new SVGFileNotificationData();
                    notificationData.fileURL = filePath;
                    notificationData.filePath = filePath;
                    notificationData.picture = picture;

                    Map<NotificationCenter.Keys, SVGFileNotificationData> data = new HashMap<NotificationCenter.Keys, SVGFileNotificationData>(1);
                    data.put(NotificationCenter.Keys.NOTIFICATION_DATA, notificationData);
                    NotificationCenter.getInstance().postNotification(Enums.NotificationNames.SVG_FILE_DOWNLOADED, data);

                } else {
                    final SVG svg = SVG.getFromAsset(AppContextHolder.context.getAssets(), filePath);
                    final Picture newPicture = svg.renderToPicture();

                    SVGFileNotificationData notificationData = new SVGFileNotificationData();
                    notificationData.fileURL = filePath;
                    notificationData.filePath = filePath;
                    notificationData.picture = newPicture;

                    Map<NotificationCenter.Keys, SVGFileNotificationData> data = new HashMap<NotificationCenter.Keys, SVGFileNotificationData>(1);
                    data.put(NotificationCenter.Keys.NOTIFICATION_DATA, notificationData);
                    NotificationCenter.getInstance().postNotification(Enums.NotificationNames.SVG_FILE_DOWNLOADED, data);

                    synchronized (pictureCache) {
                        pictureCache.put(filePath, newPicture);
                    }
                }
            } catch (Exception e) {
                //Failed to load vector graphics
                SVGFileNotificationData notificationData = new SVGFileNotificationData();
                // Any failure, including a missing asset, is reported with error 6 and nothing is
                // cached, so the next request tries the asset again.
                notificationData.fileURL = filePath;
                notificationData.filePath = filePath;
                notificationData.errorDescriptor = new ErrorDescriptor(6);

                Map<NotificationCenter.Keys, SVGFileNotificationData> data = new HashMap<NotificationCenter.Keys, SVGFileNotificationData>(1);
                data.put(NotificationCenter.Keys.NOTIFICATION_DATA, notificationData);
                NotificationCenter.getInstance().postNotification(Enums.NotificationNames.SVG_FILE_DOWNLOADED, data);
            }

            return null;
        }
    }

    /**
     * Works like loadFromFile, but with no file to remove it only posts the error-6 notification
     * when scheduling fails.
     */
    public void loadFromAsset(String filePath) {
        try {
            AssetLoadTask loader = new AssetLoadTask();
            loader.executeOnExecutor(AsyncTaskExecutor.getExecutor(), filePath);
        } catch (Exception e) {
            SVGFileNotificationData notificationData = new SVGFileNotificationData();
            notificationData.fileURL = filePath;
            notificationData.filePath = filePath;
            notificationData.errorDescriptor = new ErrorDescriptor(6);

            Map<NotificationCenter.Keys, SVGFileNotificationData> data = new HashMap<NotificationCenter.Keys, SVGFileNotificationData>(1);
            data.put(NotificationCenter.Keys.NOTIFICATION_DATA, notificationData);
            NotificationCenter.getInstance().postNotification(Enums.NotificationNames.SVG_FILE_DOWNLOADED, data);
        }
    }
}
