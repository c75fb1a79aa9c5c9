/*
 * Publishes an item recommendation to the user's VK wall through the VK Android SDK. clearUserData
 * reloads the saved token and name and initializes VKSdk with the listener below, which keeps
 * accessToken current as the SDK issues, accepts or expires tokens. login starts VKSdk.authorize,
 * and the answer comes back through onActivityResult, which either builds the token from the
 * extras returned by the VK app or hands the result to VKUIHelper. After that it loads the user
 * name if missing, reports login to statusListener and posts any item kept in shareData. The user
 * name is saved in the "vedomosti_vkontakte_store" preferences.
 */
package com.brimeto.social;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.support.v4.util.ArrayMap;

import com.brimeto.AppContextHolder;
import com.brimeto.Keystore;
import com.brimeto.core.CoreUtils;
import com.brimeto.newCore.dataTransferObjects.ItemToShareDTO;
import com.brimeto.ui.activities.NavigationActivity;
import com.vk.sdk.VKAccessToken;
import com.vk.sdk.VKCaptchaDialog;
import com.vk.sdk.VKScope;
import com.vk.sdk.VKSdk;
import com.vk.sdk.VKSdkListener;
import com.vk.sdk.VKUIHelper;
import com.vk.sdk.api.VKApi;
import com.vk.sdk.api.VKError;
import com.vk.sdk.api.VKParameters;
import com.vk.sdk.api.VKRequest;
import com.vk.sdk.api.VKResponse;
import com.vk.sdk.api.model.VKWallPostResult;
import com.vk.sdk.util.VKUtil;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Класс-хелпер для выполнения публикаций во ВКонтакте
 */

public class VkontakteHelper extends SocialHelper
{
    private static final String TAG = VkontakteHelper.class.getSimpleName();

    private static VkontakteHelper instance;
    private static final Object LOCK = new Object();

    /**
     * Static, so the last loaded name is shared by every helper instance, including one built
     * after resetInstance.
     */
    private static String userName = "";

    /**
     * Permissions asked for at login and again when a token expires.
     */
    private static final String[] scope = new String[] {
            VKScope.FRIENDS,
            VKScope.WALL,
            VKScope.PHOTOS
    };

    /**
     * Passed to VKSdk.initialize in clearUserData; null when no token was saved under
     * "vkontakte_token".
     */
    private VKAccessToken accessToken;

    public static VkontakteHelper getInstance() {
        synchronized (LOCK) {
            if (instance == null) {
                instance = new VkontakteHelper();
            }
            return instance;
        }
    }

    private VkontakteHelper() {
        clearUserData();
    }

    @Override
    public String getName() {
        return "ВКонтакте";
    }

    @Override
    protected void clearUserData() {
        super.clearUserData();
        restoreSession();
        // The listener field is set by its initializer before the constructor body calls this, so
        // it is never null here.
        VKSdk.initialize(listener, Keystore.getVkontakteAppId(), accessToken);
    }

    public void onResume() {
        VKUIHelper.onResume(NavigationActivity.getInstance());
    }

    public void resetInstance() {
        instance = null;
    }

    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // код запроса авторизации VK SDK
        if (requestCode == 61992) {
            if (VKUtil.isAppInstalled(AppContextHolder.context, "com.vkontakte.android")) {
                // установлен клиент ВКонтакта
                Map<String, String> paramsMap = new HashMap<>();

                // Every extra is copied as a string, since tokenFromParameters reads a string map;
                // no extras means no token is set here.
                if (data != null && data.getExtras() != null && data.getExtras().keySet() != null && !data.getExtras().keySet().isEmpty()) {
                    for (String key : data.getExtras().keySet()) {
                        paramsMap.put(key, String.valueOf(data.getExtras().get(key)));
                    }
                    VKAccessToken vkAccessToken = VKAccessToken.tokenFromParameters(paramsMap);
                    if (vkAccessToken != null) {
                        // The token is set in the SDK and also saved under the same key that
                        // restoreSession reads.
                        VKSdk.setAccessToken(vkAccessToken, true);
                        vkAccessToken.saveTokenToSharedPreferences(AppContextHolder.context, "vkontakte_token");
                    }
                }
            } else {
                // не установлен клиент ВКонтакта
                VKUIHelper.onActivityResult(requestCode, resultCode, data);
            }

            // login removes the name before authorizing, so each fresh login reloads it. The
            // request is asynchronous, so USERDATA_RECEIVED below is sent again once the name
            // arrives.
            if (userData != null && userData.get("name") == null) {
                loadUserName();
            }

            // Both statuses are sent only when this result leaves the user logged in, before
            // loadUserName has answered.
            if (statusListener != null && isLoggedIn())
                statusListener.onStatusChanged(this, SocialStatus.LOGIN_SUCCESS, null);
            if (statusListener != null && isLoggedIn())
                statusListener.onStatusChanged(this, SocialStatus.USERDATA_RECEIVED, null);

            // shareData is cleared even when the user is still not logged in, so a failed login
            // drops the pending item.
            if (shareData != null) {
                postIfLoggedIn();
                shareData = null;
            }
        }
    }

    private final VKSdkListener listener = new VKSdkListener() {
        @Override
        public void onCaptchaError(VKError captchaError) {
            new VKCaptchaDialog(captchaError).show();
        }

        @Override
        public void onTokenExpired(VKAccessToken expiredToken) {
            // An expired token starts a new authorization with the same scope.
            VKSdk.authorize(scope);
        }

        @Override
        public void onAccessDenied(VKError authorizationError) {
            /// TODO: Что делать, если доступ запрещен?
        }

        @Override
        public void onReceiveNewToken(VKAccessToken newToken) {
            // A new token replaces the current one and is saved so restoreSession finds it on the
            // next start.
            if (newToken != null) {
                accessToken = newToken;
                accessToken.saveTokenToSharedPreferences(AppContextHolder.context, "vkontakte_token");
            }
        }

        @Override
        public void onAcceptUserToken(VKAccessToken token) {
            accessToken = token;
        }
    };

    /**
     * Name and token are read from different preference stores; a missing name is stored as a null
     * entry.
     */
    private void restoreSession() {
        SharedPreferences sharedPrefs = AppContextHolder.context.getSharedPreferences("vedomosti_vkontakte_store", Context.MODE_PRIVATE);
        final String name = sharedPrefs.getString("vkontakte_username", null);
        userData.put("name", name);
        accessToken = VKAccessToken.tokenFromSharedPreferences(AppContextHolder.context, "vkontakte_token");
    }

    private void saveUserData(ArrayMap<String, String> data) {
        saveToPreferences(data, "vedomosti_vkontakte_store", "vkontakte_username");
    }

    /**
     * The item comes from the arguments; shareData only acts as a guard, and the listener gets a
     * new ShareData built from the same values.
     */
    private void postRecommendation(ItemToShareDTO item, boolean purchase) {
        if (shareData != null) {
            final ShareData finalShare = new ShareData(item, purchase);
            String message = "Рекомендую " + item.buildTitle() + " в Electrostore.";
            String link = "http://www.electrostore.example/item/" + item.article;
            VKRequest post = VKApi.wall().post(VKParameters.from("message", message, "attachments", link));
            post.setModelClass(VKWallPostResult.class);
            post.executeWithListener(new VKRequest.VKRequestListener() {
                @Override
                public void onComplete(VKResponse response) {
                    super.onComplete(response);
                    statusListener.onStatusChanged(VkontakteHelper.this, SocialStatus.PUBLISH_SUCCESS, finalShare);
                    // Cleared again here because a share made after onActivityResult has already
                    // cleared it would otherwise stay pending.
                    shareData = null;
                }

                @Override
                public void onError(VKError error) {
                    // Errors without a message are ignored, so the listener never hears of a
                    // failed post.
                    if (error == null || error.errorMessage == null)
                        return;
                    // For the negative SDK codes listed, the SDK's own message is shown; for an
                    // API error only code 5 shows text, and other codes show nothing.
                    switch (error.errorCode) {
                        case -105:
                            CoreUtils.showMessage(error.errorMessage);
                            break;
                        case -104:
                            CoreUtils.showMessage(error.errorMessage);
                            break;
                        case -103:
                            CoreUtils.showMessage(error.errorMessage);
                            break;
                        case -102:
                            CoreUtils.showMessage(error.errorMessage);
                            break;
                        case -101:
                            // ошибка API; код 5 - ошибка авторизации
                            if (error.apiError.errorCode == 5) {
                                CoreUtils.showMessage("Сообщение не опубликовано. Ошибка авторизации. Выполните повторную авторизацию.");
                            }
                            break;
                        default:
                            break;
                    }
                }
            });
        }
    }

    public boolean isLoggedIn() {
        return VKSdk.isLoggedIn();
    }

    /**
     * Returns true when already logged in and nothing else happens; otherwise the result arrives
     * later through onActivityResult.
     */
    public boolean login() {
        final boolean isLoggedIn = isLoggedIn();
        if (!isLoggedIn) {
            userData.remove("name");
            VKSdk.authorize(scope, false, false);
        }
        return isLoggedIn;
    }

    public boolean shareItem(ItemToShareDTO item, boolean purchase) {
        shareData = new ShareData(item, purchase);

        return login();
    }

    /**
     * When not logged in, the item stays in shareData for the next onActivityResult.
     */
    public void shareItemNow(ItemToShareDTO item, boolean purchase) {
        shareData = new ShareData(item, purchase);
        if (isLoggedIn())
            postIfLoggedIn();
    }

    /**
     * shareData must be non-null here; its fields are read without a check.
     */
    private void postIfLoggedIn() {
        if (VKSdk.isLoggedIn()) {
            postRecommendation(shareData.item, shareData.purchase);
        }
    }

    /**
     * Asks for the current user's first and last names and, on success, saves them as "first last"
     * and reports USERDATA_RECEIVED.
     */
    public void loadUserName() {
        final VKRequest request = VKApi.users().get(VKParameters.from(
                "fields",
                "first_name",
                "last_name"));

        request.executeWithListener(new VKRequest.VKRequestListener() {
            @Override
            public void onComplete(VKResponse response) {
                super.onComplete(response);
                try {
                    // response - JSON-массив объектов
                    JSONArray array = response.json.getJSONArray("response");
                    // массив состоит из одного элемента - json-объекта
                    JSONObject user = new JSONObject(array.getString(0));
                    // загрузить данные из json-объекта
                    String lastName = user.getString("last_name");
                    String firstName = user.getString("first_name");
                    // сохранить данные в синглтоне
                    userName = firstName + " " + lastName;
                    // попробовать сохранить данные в настройках
                    userData.put("name", userName);
                    saveUserData(userData);
                    // уведомить о получении данных
                    if (statusListener != null)
                        statusListener.onStatusChanged(VkontakteHelper.this, SocialStatus.USERDATA_RECEIVED, null);
                }
                catch (JSONException e) {
                    // A malformed response is only printed; the name stays unset and no status is
                    // sent.
                    e.printStackTrace();
                }
            }
            // Request errors are ignored, so the name stays missing until the next login reloads
            // it.
            @Override
            public void onError(VKError error) {
            }
        });
    }

}
