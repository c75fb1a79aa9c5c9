// Stand-in for the old VK SDK's VKAccessToken: a token built from auth parameters, stored in the default shared preferences.
package com.vk.sdk;

import android.content.Context;
import android.preference.PreferenceManager;

import java.util.HashMap;
import java.util.Map;

public class VKAccessToken {
    private static final String ACCESS_TOKEN = "access_token";
    private static final String EXPIRES_IN = "expires_in";
    private static final String USER_ID = "user_id";
    private static final String CREATED = "created";

    public String accessToken;
    public int expiresIn;
    public String userId;
    public long created;

    /**
     * Only the token, expiry, user id and creation time are kept, while the SDK's token also reads
     * fields such as secret.
     */
    public static VKAccessToken tokenFromParameters(Map<String, String> parameters) {
        if (parameters == null || parameters.get(ACCESS_TOKEN) == null) {
            return null;
        }
        VKAccessToken token = new VKAccessToken();
        token.accessToken = parameters.get(ACCESS_TOKEN);
        token.userId = parameters.get(USER_ID);
        token.expiresIn = parameters.get(EXPIRES_IN) == null ? 0 : Integer.parseInt(parameters.get(EXPIRES_IN));
        token.created = parameters.get(CREATED) == null ? System.currentTimeMillis() : Long.parseLong(parameters.get(CREATED));
        return token;
    }

    public static VKAccessToken tokenFromSharedPreferences(Context context, String key) {
        String saved = PreferenceManager.getDefaultSharedPreferences(context).getString(key, null);
        if (saved == null) {
            return null;
        }
        Map<String, String> parameters = new HashMap<>();
        for (String pair : saved.split("&")) {
            String[] keyValue = pair.split("=", 2);
            if (keyValue.length == 2) {
                parameters.put(keyValue[0], keyValue[1]);
            }
        }
        return tokenFromParameters(parameters);
    }

    public void saveTokenToSharedPreferences(Context context, String key) {
        StringBuilder saved = new StringBuilder(ACCESS_TOKEN + "=" + accessToken + "&" + EXPIRES_IN + "=" + expiresIn + "&" + CREATED + "=" + created);
        if (userId != null) {
            saved.append("&" + USER_ID + "=").append(userId);
        }
        PreferenceManager.getDefaultSharedPreferences(context).edit().putString(key, saved.toString()).apply();
    }

    public boolean isExpired() {
        return expiresIn > 0 && created + expiresIn * 1000L < System.currentTimeMillis();
    }
}
