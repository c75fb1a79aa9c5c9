// Stand-in for Fabric (io.fabric.sdk.android:fabric, not served): keeps the kits of the first with() call; reports nothing.
package io.fabric.sdk.android;

import android.content.Context;

public class Fabric {
    private static Fabric singleton;

    private final Context context;
    private final Kit[] kits;

    private Fabric(Context context, Kit[] kits) {
        this.context = context;
        this.kits = kits;
    }

    public static synchronized Fabric with(Context context, Kit... kits) {
        if (singleton == null) {
            singleton = new Fabric(context.getApplicationContext(), kits);
        }
        return singleton;
    }
}
