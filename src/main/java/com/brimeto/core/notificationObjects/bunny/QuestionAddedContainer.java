/*
 * Plain holder for the fields of an added question, every one a string and none bound to a JSON
 * key by annotation.
 */
package com.brimeto.core.notificationObjects.bunny;

public class QuestionAddedContainer {
    public String userId;
    public String name;
    public String email;
    public String text;
    public String article;
    public String saleLocationId;
    public String brandSlug;
    public String questionId;
}
