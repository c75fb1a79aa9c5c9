/*
 * Builds file paths for cached images, text and SVGZ files, and the URLs of remote endpoints. The
 * cache and SVG base directories are resolved once, when the class loads, from the application
 * context. Both prefer external storage and fall back to internal. Image and SVG file names are
 * MD5 hex digests of their inputs, so the same inputs always map to the same file. URLs join a
 * base from Keystore, or from the store.url system property, with a fixed path segment.
 */
package com.brimeto.core;

import com.brimeto.AppContextHolder;
import com.brimeto.Keystore;

import java.io.File;

public class AppPaths {

    private final static String tag = AppPaths.class.getSimpleName();

    /**
     * Computed at class load, so AppContextHolder.context must be set before AppPaths is first
     * touched; a null from getCacheDirPath yields the prefix "null/".
     */
    public static final String cacheDirPath = getCacheDirPath() + "/";
    /**
     * Uses the external files directory if present, otherwise internal files, then appends the SVG
     * subfolder.
     */
    public static final String svgDirPath = getExternalFilesDirPath() + "/SVG/";

    private static String getExternalFilesDirPath() {
        String dirPath;
        File directory = AppContextHolder.context.getExternalFilesDir(null);
        dirPath = directory != null ? directory.getPath() : AppContextHolder.context.getFilesDir().getPath();
        return dirPath;
    }

    /**
     * Evaluated on every call, unlike cacheDirPath, and returns null when neither the external nor
     * the internal cache directory is available.
     */
    public static String getCacheDirPath() {
        String cachePath;
        File cachedDir = AppContextHolder.context.getExternalCacheDir();
        if (cachedDir != null) {
            cachePath = cachedDir.getPath();
        } else {
            cachedDir = AppContextHolder.context.getCacheDir();
            cachePath = cachedDir != null ? cachedDir.getPath() : null;
        }
        return cachePath;
    }

    /**
     * The file name is prefix plus digest, placed in the current cache directory; for example
     * prefix "cat" and md5 "ab12" give "<cache>/catab12.txt".
     */
    public static String getTextFilePath(String prefix, String md5) {

        StringBuilder path = new StringBuilder();

        path.append(prefix).append(md5);
        md5 = path.toString();

        // Empties the builder so it can be reused for the full path.
        path.replace(0, path.length(), "");

        path.append(getCacheDirPath()).append("/");
        path.append(md5);
        path.append(".txt");

        return path.toString();
    }

    /**
     * Hashes the plain concatenation of url, width, height and flag, for example "u", 100, 50,
     * true hash "u10050true", so each size variant gets its own file.
     */
    public static String getPngPath(String url, int w, int h, boolean inside) {

        StringBuilder path = new StringBuilder();
        path.append(url).append(w).append(h).append(inside);

        String md5 = CoreUtils.md5Hex(path.toString());

        path.replace(0, path.length(), "");

        path.append(cacheDirPath).append(md5);
        path.append(".png");
        return path.toString();
    }

    /**
     * Files go under an article folder and then a numPow folder, named by hashing article, numPow,
     * width, height and flag in that order.
     */
    public static String getItemPngPath(int article, int w, int h, int numPow, boolean inside) {

        StringBuilder path = new StringBuilder();
        path.append(article).append(numPow).append(w).append(h).append(inside);

        String md5 = CoreUtils.md5Hex(path.toString());

        path.replace(0, path.length(), "");

        path.append(cacheDirPath).append(article).append("/" + numPow + "/");
        path.append(md5);
        path.append(".png");
        return path.toString();
    }

    public static String getSvgzPath(String url) {

        StringBuilder path = new StringBuilder();
        path.append(svgDirPath);

        String md5 = CoreUtils.md5Hex(url);

        path.append(md5);
        path.append(".svgz");
        return path.toString();
    }

    public static String getVersionJsonUrl() {
        return Keystore.getMotivReleaseUrl() + "mediamarkt_version_android.json";
    }

    /**
     * The store.url system property, when set, replaces the default base.
     */
    public static String getPriceAtStoreUrl() {
        return System.getProperty("store.url", "https://www.store.example") + "/" + "adjusted-articles-price-at-store";
    }

    public static String getMvideoOnUrl() {
        return System.getProperty("store.url", "https://www.store.example") + "/" + "mvideo_on";
    }

    public static String getCatalogUrl() {
        return Keystore.getMotivReleaseUrl() + "catalog";
    }

    public static String getItemListUrl() {
        return Keystore.getMotivReleaseUrl() + "item-list";
    }

    public static String getPromoInfoUrl() { return Keystore.getMotivReleaseUrl() + "promo-info"; }

    public static String getRegisterDeviceUrl() {
        return Keystore.getMotivReleaseUrl() + "register_device";
    }
}
