/*
 * Contract for writing debug and info messages under a tag, each call returning an int.
 */
package com.brimeto.ui.customViews.photoview.log;

public interface Logger {
    int debug(String tag, String text);

    int info(String tag, String text);
}
