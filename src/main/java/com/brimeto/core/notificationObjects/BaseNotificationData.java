/*
 * Abstract root of every notification payload in this package; its one field carries an error
 * descriptor beside whatever data a subclass adds.
 */
package com.brimeto.core.notificationObjects;

import com.brimeto.core.error.ErrorDescriptor;

public abstract class BaseNotificationData {
    public ErrorDescriptor errorDescriptor;
}
