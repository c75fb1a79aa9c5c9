// Stand-in for the old VK SDK's VKSdk: keeps the app id, listener and token; authorize() asks the VK app for a token (request code 61992), no network.
package com.vk.sdk;

import android.app.Activity;
import android.content.Intent;
import android.text.TextUtils;

public class VKSdk {
    public static final int VK_SDK_REQUEST_CODE = 61992;

    private static VKSdkListener listener;
    private static String appId;
    private static VKAccessToken accessToken;

    public static void initialize(VKSdkListener sdkListener, String vkAppId, VKAccessToken token) {
        listener = sdkListener;
        appId = vkAppId;
        accessToken = token;
        if (token != null) {
            if (token.isExpired()) {
                listener.onTokenExpired(token);
            } else {
                listener.onAcceptUserToken(token);
            }
        }
    }

    public static void authorize(String... scope) {
        authorize(scope, false, false);
    }

    public static void authorize(String[] scope, boolean revoke, boolean forceOAuth) {
        Activity activity = VKUIHelper.getTopActivity();
        if (activity == null) {
            return;
        }
        // This always targets the VK app and ignores forceOAuth, while the SDK falls back to web
        // login; here a missing app makes startActivityForResult throw.
        Intent intent = new Intent("com.vkontakte.android.action.SDK_AUTH").setPackage("com.vkontakte.android")
                .putExtra("client_id", appId)
                .putExtra("scope", TextUtils.join(",", scope))
                .putExtra("revoke", revoke);
        activity.startActivityForResult(intent, VK_SDK_REQUEST_CODE);
    }

    public static void setAccessToken(VKAccessToken token, boolean renew) {
        accessToken = token;
        if (listener != null) {
            listener.onReceiveNewToken(token);
        }
    }

    public static boolean isLoggedIn() {
        return accessToken != null && !accessToken.isExpired();
    }

    static VKSdkListener getListener() {
        return listener;
    }
}
