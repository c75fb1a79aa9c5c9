// Stand-in for Romain Guy's ViewServer (a debug helper for Hierarchy Viewer): keeps the registered windows, opens no socket.
package com.android.debug.hv;

import android.app.Activity;
import android.content.Context;
import android.view.View;

import java.util.LinkedHashMap;
import java.util.Map;

public class ViewServer {
    private static ViewServer server;

    private final Map<View, String> windows = new LinkedHashMap<>();
    private View focusedWindow;

    /**
     * Ignores the context, which the library's get checks for a debuggable app before starting a
     * server.
     */
    public static synchronized ViewServer get(Context context) {
        if (server == null) {
            server = new ViewServer();
        }
        return server;
    }

    public void addWindow(Activity activity) {
        windows.put(activity.getWindow().getDecorView(), activity.getTitle() + "/" + activity.getClass().getName());
    }

    public void removeWindow(Activity activity) {
        View view = activity.getWindow().getDecorView();
        windows.remove(view);
        if (focusedWindow == view) {
            focusedWindow = null;
        }
    }

    public void setFocusedWindow(Activity activity) {
        focusedWindow = activity.getWindow().getDecorView();
    }
}
