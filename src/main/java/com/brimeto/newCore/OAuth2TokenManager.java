/*
 * Checks the stored OAuth2 tokens and reads verification claims from the stored token. checkToken,
 * called by AuthInterceptor in BunnyServiceProvider, validates the refresh token when a user id is
 * stored and then the access token, comparing the stored actuality times with
 * System.currentTimeMillis() and returning status 400 or 204. The verification methods decrypt the
 * stored token with AesCipher, decode its payload as JSON and read the email_verified and
 * phone_number_verified claims, counting a missing claim as true.
 */
package com.brimeto.newCore;

import android.util.Base64;
import android.util.Log;

import com.brimeto.core.AesCipher;
import com.brimeto.core.UserSettingsManager;
import com.brimeto.core.data.user.UserInfoDescriptor;
import com.brimeto.newCore.jsonMirrors.StatusOnlyJM;

import org.json.JSONException;
import org.json.JSONObject;

public class OAuth2TokenManager {
    /**
     * Shared by every 204 status, so its stack trace points at class initialization rather than at
     * the failed check.
     */
    private static final Exception NEED_DOWNLOAD_EXCEPTION = new Exception("need download");
    private static final String TAG = OAuth2TokenManager.class.getCanonicalName();

    public static StatusOnlyJM checkToken() {
        Log.wtf("OAuth2TokenSingletone", "checkTokenInner");
        String userId = UserSettingsManager.getInstance().getString(UserSettingsManager.SettingsKeys.USER_ID);
        // With a stored user id, the refresh token must be non-empty and its actuality, a
        // millisecond timestamp, must lie in the future: an actuality 60000 ms ahead passes, while
        // now or earlier yields 400. With no user id, only the access token is checked.
        if (userId != null && !userId.isEmpty()) {
            String refreshToken = UserSettingsManager.getInstance().getString(UserSettingsManager.SettingsKeys.USER_OAUTH2_REFRESH_TOKEN);
            long tokenActuality = UserSettingsManager.getInstance().getLong(UserSettingsManager.SettingsKeys.USER_OAUTH2_REFRESH_TOKEN_ACTUALITY);
            if (refreshToken != null && !refreshToken.isEmpty()) {
                if (System.currentTimeMillis() < tokenActuality) {
                    return hasValidAccessToken();
                } else {
                    Log.wtf(TAG, "Неактуальный рефреш токен");
                    return new StatusOnlyJM(new Exception("refresh token not actual"), 400);
                }
            } else {
                Log.wtf(TAG, "Рефреш токена нету");
                return new StatusOnlyJM(new Exception("no refresh token"), 400);
            }
        } else {
            return hasValidAccessToken();
        }
    }


    /**
     * Returns 204 when the access token is empty or its actuality time has passed, which
     * AuthInterceptor answers with a refresh; otherwise it returns an "ok" status.
     */
    private static StatusOnlyJM hasValidAccessToken() {
        String token = UserSettingsManager.getInstance().getString(UserSettingsManager.SettingsKeys.USER_OAUTH2_TOKEN);
        long tokenActuality = UserSettingsManager.getInstance().getLong(UserSettingsManager.SettingsKeys.USER_OAUTH2_TOKEN_ACTUALITY);
        if (token != null && !token.isEmpty()) {
            if (System.currentTimeMillis() < tokenActuality) {
                return UserSettingsManager.getInstance().getUserInfo().userId == null ? new StatusOnlyJM("ok") : new StatusOnlyJM("ok");
            } else {
                return new StatusOnlyJM(NEED_DOWNLOAD_EXCEPTION, 204);
            }
        } else {
            return new StatusOnlyJM(NEED_DOWNLOAD_EXCEPTION, 204);
        }
    }

    /**
     * Takes the text from the first dot up to the last dot, maps '-' and '_' to '+' and '/',
     * Base64-decodes the result and parses it as JSON. A token with no dot makes substring throw
     * StringIndexOutOfBoundsException.
     */
    private static JSONObject decodeIdTokenPayload() throws JSONException {
        AesCipher aesCipher = new AesCipher();
        String token = aesCipher.decrypt(UserSettingsManager.getInstance().getString(UserSettingsManager.SettingsKeys.USER_OAUTH2_TOKEN));
        byte[] keyByteBuffer = token.substring(token.indexOf('.'), token.lastIndexOf('.')).replace('-', '+').replace('_', '/').getBytes();
        return new JSONObject(new String(Base64.decode(keyByteBuffer, Base64.DEFAULT)));
    }

    public static boolean matchesVerification(UserInfoDescriptor user_info_descriptor) {
        try {
            JSONObject payload = decodeIdTokenPayload();
            // The result is true only when both claims equal the descriptor's isEmailConfirmed and
            // isMobilePhoneConfirmed flags; any exception, including a decrypt or decode failure,
            // gives false.
            boolean emailVerified = payload.has("email_verified") ? payload.getBoolean("email_verified") : true;
            boolean phoneVerified = payload.has("phone_number_verified") ? payload.getBoolean("phone_number_verified") : true;
            return emailVerified == user_info_descriptor.isEmailConfirmed &&
                    phoneVerified == user_info_descriptor.isMobilePhoneConfirmed;
        } catch (Exception ignored) {
            return false;
        }
    }


    public static boolean isPhoneVerified() {
        boolean phoneVerified = true;
        try {
            JSONObject payload = decodeIdTokenPayload();
            phoneVerified = payload.has("phone_number_verified") ? payload.getBoolean("phone_number_verified") : true;
        } catch (JSONException e) {
            e.printStackTrace();
            phoneVerified = false;
        }

        return phoneVerified;

    }

    public static boolean isEmailVerified() {
        boolean emailVerified = true;

        try {
            JSONObject payload = decodeIdTokenPayload();
            emailVerified = payload.has("email_verified") ? payload.getBoolean("email_verified") : true;
        } catch (JSONException e) {
            e.printStackTrace();
            emailVerified = false;
        }

        return emailVerified;


    }
}
