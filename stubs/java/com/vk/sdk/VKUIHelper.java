// Stand-in for the old VK SDK's VKUIHelper: remembers the resumed activity and turns an auth result into a token.
package com.vk.sdk;

import android.app.Activity;
import android.content.Intent;

import com.vk.sdk.api.VKError;

import java.util.HashMap;
import java.util.Map;

public class VKUIHelper {
    private static Activity topActivity;

    public static void onResume(Activity activity) {
        topActivity = activity;
    }

    static Activity getTopActivity() {
        return topActivity;
    }

    public static void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode != VKSdk.VK_SDK_REQUEST_CODE) {
            return;
        }
        Map<String, String> parameters = new HashMap<>();
        if (resultCode == Activity.RESULT_OK && data != null && data.getExtras() != null) {
            for (String key : data.getExtras().keySet()) {
                parameters.put(key, String.valueOf(data.getExtras().get(key)));
            }
        }
        VKAccessToken token = VKAccessToken.tokenFromParameters(parameters);
        if (token != null) {
            VKSdk.setAccessToken(token, false);
        } else if (VKSdk.getListener() != null) {
            VKSdk.getListener().onAccessDenied(new VKError(VKError.VK_CANCELED));
        }
    }
}
