/*
 * Turns a plain-text response into a list of article numbers, saves that list in user settings and
 * posts it as notification 135. The base class fetches the body into rawData and then calls
 * onSuccess or onFailure on its worker thread. Any exception while parsing sets errorCode 4 and
 * goes to onFailure, which posts the same notification id carrying an ErrorDescriptor instead of a
 * list.
 */
package com.brimeto.core.downloading.downloadOperations;

import com.brimeto.core.CoreUtils;
import com.brimeto.core.NotificationCenter;
import com.brimeto.core.UserSettingsManager;
import com.brimeto.core.error.ErrorDescriptor;
import com.brimeto.core.notificationObjects.ArticlePriceInStoreNotificationData;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class ArticlePriceInStoreOperation extends BaseDownloadOperation {
	
	private static final String TAG = ArticlePriceInStoreOperation.class.getSimpleName();
	
	
	@Override
	protected void onFailure() {
		super.onFailure();

    	CoreUtils.logDebug(TAG, "error!!!"+errorCode);

		ArticlePriceInStoreNotificationData articlePriceInStoreNotificationData = new ArticlePriceInStoreNotificationData();
		// The failure reaches the same notification id as a success, but it carries
		// errorDescriptor built from the current errorCode instead of articlesPriceAtStore.
		articlePriceInStoreNotificationData.errorDescriptor = new ErrorDescriptor(errorCode);
		
		HashMap userInfo = new HashMap<>();
        userInfo.put(NotificationCenter.Keys.NOTIFICATION_DATA, articlePriceInStoreNotificationData);
        NotificationCenter.getInstance().postNotification(135, userInfo);
		
    	}
	

	@Override
	protected void onSuccess() {
		
		
		super.onSuccess();
		
		try{
			// the article numbers are the comma separated list between the square brackets
			
			  String content = this.rawData;
			  
			  CoreUtils.logDebug(TAG,"rawData is "+content);

			  ArrayList<String> result = null; 
			  
			  // The greedy leading ".*\[" backtracks to the last "[" on a line that still has a
			  // "]" after it. The capture then runs to the last "]", so "x[12,34]y" yields "12,34"
			  // and "[a][b]" yields "b". Because "." does not match newlines, find() returns the
			  // first single line that matches.
			  Pattern p = Pattern.compile("(?:.*\\[)(.+)(?:\\].*)");
			  Matcher m = p.matcher(content);

			  String inner = null;
			  if (m.find()) {
			       inner = m.group(1);
			  }
			  
			  CoreUtils.logDebug(TAG,"После применения регулярки "+inner);
	            
	            // If no line matches, or the brackets are empty, result stays null, and a null
	            // list is both stored and posted.
	            if (inner != null && !inner.isEmpty()) {
	            	// The split keeps spaces and empty pieces: "12, 34" gives "12" and " 34", and
	            	// "1,,2" gives "1", "" and "2".
	            	result = new ArrayList<String>(Arrays.asList(inner.split(",")));
				}

	            ArticlePriceInStoreNotificationData articlePriceInStoreNotificationData = new ArticlePriceInStoreNotificationData();
				articlePriceInStoreNotificationData.articlesPriceAtStore = result;

	            // The list is saved under "SHOW_PRICE_IN_SHOP" before the notification is posted.
	            UserSettingsManager.getInstance().putStringList("SHOW_PRICE_IN_SHOP", articlePriceInStoreNotificationData.articlesPriceAtStore);

	            HashMap userInfo = new HashMap<>();
	            userInfo.put(NotificationCenter.Keys.NOTIFICATION_DATA, articlePriceInStoreNotificationData);
	            NotificationCenter.getInstance().postNotification(135, userInfo);
		
			}catch (Exception e)
		{
				errorCode = 4;
				// super.onSuccess has already reported timing, so on this path reportAnalytics
				// runs a second time through super.onFailure.
				onFailure();
		}
		
	}
		
}
