// Stand-in for Fabric's Kit (io.fabric.sdk.android:fabric, not served): a module Fabric starts.
package io.fabric.sdk.android;

public abstract class Kit {
}
