/*
 * Reads a bonus amount from the JSON response, writes it into the stored item for the current sale
 * location and posts notification 58 with the value. BaseDownloadOperation parses the response
 * into responseJson and calls these hooks on its worker thread. Missing data, a missing sale
 * location or any exception leads to errorCode 4 and a notification 58 carrying an
 * ErrorDescriptor.
 */
package com.brimeto.core.downloading.downloadOperations;

import com.google.gson.JsonObject;
import com.brimeto.core.CoreUtils;
import com.brimeto.core.NotificationCenter;
import com.brimeto.core.error.ErrorDescriptor;
import com.brimeto.core.data.support.Item;
import com.brimeto.core.database.DatabaseProvider;
import com.brimeto.core.dataModels.SaleLocationManager;
import com.brimeto.core.notificationObjects.BonusesNotificationData;

public class BonusDownloadOperation extends BaseDownloadOperation {
	
	private static final String TAG = BonusDownloadOperation.class.getSimpleName();
	
	private int bonusId;
	private float pendingBonus;
	private String storageKey;
	
	
	/**
	 * bonusId selects the item in the database and tags every notification; storageKey is passed
	 * to setItem when the item is saved.
	 */
	public BonusDownloadOperation(int bonusId, float pendingBonus, String storageKey)
	{
		this.bonusId = bonusId;
		this.pendingBonus = pendingBonus;
		this.storageKey = storageKey;
	}

	@Override
	protected void onFailure() {
		super.onFailure();

    	CoreUtils.logDebug(TAG, "error !!"+errorCode);

		BonusesNotificationData bonusesNotificationData = new BonusesNotificationData(bonusId);
		bonusesNotificationData.errorDescriptor = new ErrorDescriptor(errorCode);
		// The notification data object itself is posted as the payload, not wrapped in a userInfo
		// map.
		NotificationCenter.getInstance().postNotification(58, bonusesNotificationData);
    	}
	

	@Override
	protected void onSuccess() {
		
		
		super.onSuccess();
		
		try{

			JsonObject json = this.responseJson.getAsJsonObject();
			
			
			// A response that is not a JSON object, or has no "bonus" field, throws here, and the
			// catch turns this into errorCode 4.
			float bonusPointsInCurrency = json.get("bonus").getAsFloat();
			
			BonusesNotificationData bonusesNotificationData = new BonusesNotificationData(bonusId);
			
			bonusesNotificationData.bonusValue = bonusPointsInCurrency;
			
			String saleLocationId = SaleLocationManager.getSaleLocationId();
			// Without a sale location, nothing is written, and only the failure notification is
			// posted; the data built above is discarded.
			if (saleLocationId == null)
			{
				errorCode = 4;
				onFailure();
			}
			else
			{
				DatabaseProvider databaseProvider = DatabaseProvider.getProvider();
				// If getItem returns null, the next line throws and the catch reports errorCode 4.
				Item article = databaseProvider.getItem(saleLocationId, bonusId);
				article.details.bonus = bonusPointsInCurrency;
				databaseProvider.setItem(article, storageKey);
				
				// The success notification is posted only after the item has been saved.
				NotificationCenter.getInstance().postNotification(58, bonusesNotificationData);
			}
			
			}catch (Exception e)
		{
				e.printStackTrace();
				errorCode = 4;
				onFailure();
		}
		
	}
		
}
