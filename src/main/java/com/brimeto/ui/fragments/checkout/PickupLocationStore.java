/*
 * Keeps the user's pickup location and address in a lazily created singleton, cached in memory and
 * persisted through UserSettingsManager. save writes both the cache and the settings. The getters
 * read settings only when the cache is null, and clear wipes both.
 */
package com.brimeto.ui.fragments.checkout;

import android.location.Location;

import com.google.gson.Gson;
import com.brimeto.core.UserSettingsManager;

public class PickupLocationStore {
    private static PickupLocationStore instance;
    private static final String TAG = PickupLocationStore.class.getSimpleName();
    /**
     * Turns the Location into JSON for storage, and getLocation parses it back.
     */
    private static final Gson gson = new Gson();

    private Location location = null;
    private String address = null;

    private PickupLocationStore() {

    }

    public static PickupLocationStore getInstance() {
        if (instance == null)
            instance = new PickupLocationStore();
        return instance;
    }


    @Override
    public Object clone() throws CloneNotSupportedException {
        // Refuses cloning, so the singleton cannot be copied.
        throw new CloneNotSupportedException();
    }

    public void save(final Location location, final String address) {
        this.address = address;
        this.location = location;
        UserSettingsManager.getInstance().putString(address, UserSettingsManager.SettingsKeys.USER_PICKUP_ADDRESS);
        UserSettingsManager.getInstance().putString(gson.toJson(location), UserSettingsManager.SettingsKeys.USER_PICKUP_LOCATION);
    }

    public Location getLocation() {
        // Only a null cache triggers a settings read and a JSON parse; after save, the in-memory
        // value is returned directly.
        if (location == null)
            location = gson.fromJson(UserSettingsManager.getInstance().getString(UserSettingsManager.SettingsKeys.USER_PICKUP_LOCATION), Location.class);
        return location;
    }

    public String getAddress() {
        if (address == null)
            address = UserSettingsManager.getInstance().getString(UserSettingsManager.SettingsKeys.USER_PICKUP_ADDRESS);
        return address;
    }

    public void clear() {
        // Null is written for both keys and both caches are reset, so the next getter reads
        // settings again.
        UserSettingsManager.getInstance().putString(null, UserSettingsManager.SettingsKeys.USER_PICKUP_ADDRESS);
        UserSettingsManager.getInstance().putString(null, UserSettingsManager.SettingsKeys.USER_PICKUP_LOCATION);
        address = null;
        location = null;
    }
}
