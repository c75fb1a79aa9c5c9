/*
 * Base class for the bunny payloads, adding a list of errors beside the single inherited error
 * descriptor; it is not abstract, so it can also be used directly.
 */
package com.brimeto.core.notificationObjects.bunny;

import com.brimeto.core.error.ErrorDescriptor;
import com.brimeto.core.notificationObjects.BaseNotificationData;

import java.util.ArrayList;

public class BaseBunnyNotificationData extends BaseNotificationData {

    public ArrayList<ErrorDescriptor> errors;

}
