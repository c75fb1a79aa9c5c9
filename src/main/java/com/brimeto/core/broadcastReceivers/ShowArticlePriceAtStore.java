/*
 * On any broadcast, logs a debug line under the TEST_TIMER tag, then asks the NavigationActivity
 * singleton to run checkPriceInShopActuality, dropping any exception that call throws.
 */
package com.brimeto.core.broadcastReceivers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.brimeto.core.CoreUtils;
import com.brimeto.ui.activities.NavigationActivity;

public class ShowArticlePriceAtStore extends BroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent) {
		CoreUtils.logDebug("TEST_TIMER", "ShowArticlePriceAtStoreReciever");
		try {
			NavigationActivity.getInstance().checkPriceInShopActuality();
		} catch (Exception e) {
		}

	}

}
