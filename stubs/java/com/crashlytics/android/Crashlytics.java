// Stand-in for Crashlytics (com.crashlytics.sdk.android:crashlytics, not served): a Fabric kit that sends no reports.
package com.crashlytics.android;

import io.fabric.sdk.android.Kit;

public class Crashlytics extends Kit {
}
