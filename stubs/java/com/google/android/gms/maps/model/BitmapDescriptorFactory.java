// Stand-in for Google Play services maps' BitmapDescriptorFactory; like the real one it needs the maps library initialised first.
package com.google.android.gms.maps.model;

import android.graphics.Bitmap;

public final class BitmapDescriptorFactory {
    public static final float HUE_ROSE = 330.0f;

    private static boolean initialized;

    private BitmapDescriptorFactory() {
    }

    /**
     * Not in Google's factory; MapsInitializer.initialize calls it to unlock the factory methods.
     */
    public static void setInitialized() {
        initialized = true;
    }

    private static void checkInitialized() {
        if (!initialized) {
            throw new NullPointerException("IBitmapDescriptorFactory is not initialized");
        }
    }

    public static BitmapDescriptor fromResource(int resourceId) {
        checkInitialized();
        return new BitmapDescriptor(resourceId, null, 0f);
    }

    public static BitmapDescriptor fromBitmap(Bitmap image) {
        checkInitialized();
        return new BitmapDescriptor(0, image, 0f);
    }

    public static BitmapDescriptor defaultMarker(float hue) {
        checkInitialized();
        return new BitmapDescriptor(0, null, hue);
    }
}
