package com.brimeto.core.broadcastReceivers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.brimeto.core.Enums;
import com.brimeto.core.NotificationCenter;

public class ConnectionBroadcastReceiver extends BroadcastReceiver {

	private static final String logTag = ConnectionBroadcastReceiver.class.getSimpleName();

	/**
	 * Whatever the action or extras, every broadcast only posts CONNECTION_STATUS_CHANGED to the shared
	 * NotificationCenter.
	 */
	@Override
	public void onReceive(Context context, Intent intent) {
		NotificationCenter.getInstance().postNotification(Enums.NotificationNames.CONNECTION_STATUS_CHANGED);
	}

}
