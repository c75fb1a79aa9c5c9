/*
 * Notification payload holding a status string and an integer data model code.
 */
package com.brimeto.core.notificationObjects.bunny;

public class AddQuestionNotificationData extends BaseBunnyNotificationData {
    public String status;
    public int dataModelCode;

}
