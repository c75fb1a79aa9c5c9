/*
 * Sends the registration id stored in user settings, together with a caller-given instance id, to
 * the server through DownloadManager, using one lazily created shared instance.
 */
package com.brimeto.core.dataModels;

import com.brimeto.core.UserSettingsManager;
import com.brimeto.core.downloading.DownloadManager;

/**
 * Sends the stored push registration id together with an instance id to the server.
 */

public class PushRegistration {

	private static final String INSTANCE_TAG = PushRegistration.class.getName();

	private static PushRegistration instance;

    private PushRegistration() {
    }

    public static PushRegistration getInstance() {
		if (instance == null) {
			instance = new PushRegistration();
		}
		return instance;
	}

	@Override
	protected Object clone() throws CloneNotSupportedException {
		super.clone();
		// Cloning always ends in CloneNotSupportedException, so no second instance can be made
		// this way.
		throw new CloneNotSupportedException();
	}

    public void updateRegistrationId(final String instanceId){
        String registrationIdString = UserSettingsManager.getInstance().getString(UserSettingsManager.SettingsKeys.REGESTRATION_ID);

        // Without a stored registration id nothing is sent.
        if(registrationIdString != null ){
            DownloadManager.getInstance().enqueueUserRegistration(registrationIdString, instanceId);
        }
    }
}
