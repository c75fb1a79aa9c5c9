package com.brimeto.core;

import android.util.Log;

/** The older logging name of CoreUtils, with its error and message levels. */
public class Logger2 extends CoreUtils {

    public static void logError(String message) {
        Log.e("Logger2", String.valueOf(message));
    }

    public static void logMessage(String message) {
        Log.i("Logger2", String.valueOf(message));
    }
}
