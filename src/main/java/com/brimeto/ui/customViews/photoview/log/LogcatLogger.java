/*
 * Logger that passes debug and info messages to Android's Log and returns the int that Log
 * returns.
 */
package com.brimeto.ui.customViews.photoview.log;

import android.util.Log;

public class LogcatLogger implements Logger {
    
    @Override
    public int debug(String tag, String message) {
        return Log.d(tag, message);
    }

    @Override
    public int info(String tag, String message) {
        return Log.i(tag, message);
    }
}
