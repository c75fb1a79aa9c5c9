/*
 * Starts both servers and publishes their URLs as system properties for the app to read; the
 * synchronized guard makes every later call, from each new test runner, return at once.
 */
package com.brimeto;

import chatserver.ChatServer;
import shopserver.ShopServer;

/** Starts the stand-in servers of stubs/ on loopback once per JVM and points Keystore's settings at them. */
public final class StandInServers {

    private static boolean started;

    private StandInServers() {
    }

    public static synchronized void start() {
        if (started) {
            return;
        }
        try {
            ShopServer.start(0);
            System.setProperty("chat.serverUrl", ChatServer.start(0, 25000).authUrl());
        } catch (java.io.IOException e) {
            throw new IllegalStateException(e);
        }
        ShopServer.applyKeystoreSettings();
        System.setProperty("store.url", ShopServer.baseUrl() + "/site");
        System.setProperty("images.url", ShopServer.baseUrl() + "/img/");
        System.setProperty("directions.url", ShopServer.baseUrl() + "/maps/api/directions/");
        // Set only after every step succeeds, so an IOException, rethrown unchecked, leaves it
        // false and a later call retries.
        started = true;
    }
}
