/*
 * Static holder for the application Context, assigned in AppDelegate.onCreate and read by other
 * classes.
 */
package com.brimeto;

import android.content.Context;

public class AppContextHolder {

    public static Context context;
}
