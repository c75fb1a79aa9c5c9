/*
 * Serves configuration strings from the native library native-lib, which the static initializer
 * loads once before any method here runs; if loading fails, every use of the class fails. The
 * private lookups take a host name and a debug flag, and the public wrappers always ask for the
 * release host with the flag off.
 */
package com.brimeto;

public class Keystore {

    static {
        System.loadLibrary("native-lib");
    }

    public static native String getVkontakteAppId();

    public static native String getFacebookAppId();

    public static native String getTwitterConsumerKey();

    public static native String getTwitterConsumerSecret();

    public static native String getGCMSenderId();

    public static native String getGoogleTagContainerId();

    public static native String getYoutubeApiKey();

    /**
     * The result depends on both baseSecret and live; how they are combined is decided in native
     * code.
     */
    public static native String getOAuthSecretCombination(String baseSecret, boolean live);

    public static native String getAppsFlyerApiKey();

    private static native String getBunnyApiKey(String host, boolean isDebug);

    private static native String getBunnyUrl(String host, boolean isDebug);

    private static native String getMotivUrl(String host, boolean isDebug);

    public static native String getMasterPassword();

    public static native String getBunnySource();

    public static native String getBunnyInitiatedSourcePhone();

    public static native String getBunnyInitiatedSourceTablet();

    public static native String getBunnyRonCallingService();

    public static native String getBunnyRonCallingMethod();

    /**
     * getBunnyReleaseApiKey and getBunnyApiKey make the same native call, as do getBunnyReleaseUrl
     * and getBunnyBaseUrl, so each pair returns the same value.
     */
    public static String getBunnyReleaseApiKey() {
        return Keystore.getBunnyApiKey("release", false);
    }

    public static String getBunnyReleaseUrl() {
        return Keystore.getBunnyUrl("release", false);
    }

    public static String getBunnyBaseUrl() {
        return Keystore.getBunnyUrl("release", false);
    }

    public static String getBunnyApiKey() {
        return Keystore.getBunnyApiKey("release", false);
    }

    public static String getMotivReleaseUrl() {
        return Keystore.getMotivUrl("release", false);
    }
}
