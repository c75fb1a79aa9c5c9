// Stand-in for Google Play services maps' MapsInitializer: readies BitmapDescriptorFactory.
package com.google.android.gms.maps;

import android.content.Context;

import com.google.android.gms.maps.model.BitmapDescriptorFactory;

public final class MapsInitializer {
    private MapsInitializer() {
    }

    public static synchronized int initialize(Context context) {
        BitmapDescriptorFactory.setInitialized();
        return 0;
    }
}
