package sdk;

import android.util.Log;

/** Debug log of the chat client. */
public class LivetexLogger {

    public static void log(String message) {
        Log.d("LivetexLogger", message);
    }
}
