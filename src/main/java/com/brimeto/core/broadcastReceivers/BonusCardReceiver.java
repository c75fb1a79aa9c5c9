/*
 * Whatever the action or extras, each broadcast only posts notification 89 to the shared
 * NotificationCenter singleton; context and intent go unused.
 */
package com.brimeto.core.broadcastReceivers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.brimeto.core.NotificationCenter;

public class BonusCardReceiver extends BroadcastReceiver {

	private static final String logTag = BonusCardReceiver.class.getSimpleName();

	@Override
	public void onReceive(Context context, Intent intent) {
		NotificationCenter.getInstance().postNotification(89);
	}

}
