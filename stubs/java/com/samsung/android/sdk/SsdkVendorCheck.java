// Stand-in for the Samsung SDK's SsdkVendorCheck: tells a Samsung device by its build brand or maker.
package com.samsung.android.sdk;

import android.os.Build;

public class SsdkVendorCheck {
    public static boolean isSamsungDevice() {
        return "samsung".equalsIgnoreCase(Build.BRAND) || "samsung".equalsIgnoreCase(Build.MANUFACTURER);
    }
}
