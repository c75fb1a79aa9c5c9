/*
 * On any broadcast, logs a debug line under the TEST_TIMER tag, then asks the NavigationActivity
 * singleton to run checkMvideoModeActuality, dropping any exception the call throws.
 */
package com.brimeto.core.broadcastReceivers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.brimeto.core.CoreUtils;
import com.brimeto.ui.activities.NavigationActivity;

public class MvideoModeReciever extends BroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent) {
		CoreUtils.logDebug("TEST_TIMER", "MvideoModeReciever");
		try {
			NavigationActivity.getInstance().checkMvideoModeActuality();
		} catch (Exception e) {
		}

	}
}
