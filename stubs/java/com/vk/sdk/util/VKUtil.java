// Stand-in for the old VK SDK's VKUtil.
package com.vk.sdk.util;

import android.content.Context;
import android.content.pm.PackageManager;

public class VKUtil {
    public static boolean isAppInstalled(Context context, String packageName) {
        try {
            context.getPackageManager().getPackageInfo(packageName, PackageManager.GET_ACTIVITIES);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }
}
