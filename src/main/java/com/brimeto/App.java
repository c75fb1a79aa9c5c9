package com.brimeto;

import android.content.Context;

/**
 * The application named in the manifest: sets the two static handles that many classes read
 * (some in static initialisers) before AppDelegate's own start-up runs.
 */
public class App extends AppDelegate {

    public static Context context;
    public static App instance;

    @Override
    public void onCreate() {
        instance = this;
        context = getApplicationContext();
        super.onCreate();
    }
}
