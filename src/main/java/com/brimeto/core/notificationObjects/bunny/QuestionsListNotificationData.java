/*
 * Notification payload holding an article's list of questions and an integer data model code.
 */
package com.brimeto.core.notificationObjects.bunny;

import java.util.ArrayList;

public class QuestionsListNotificationData extends BaseBunnyNotificationData {
    public String article;
    public ArrayList<Question> arrayListQuestion;
    public int dataModelCode;
}
