/*
 * Notification payload gathering what is known about one article: its card, several received
 * items, relation group, stock availabilities and details, plus the label, sale location, raw
 * answer text, timestamp and an integer caller code.
 */
package com.brimeto.core.notificationObjects;

import com.brimeto.core.error.ErrorDescriptor;
import com.brimeto.core.data.item.ItemCard;
import com.brimeto.core.data.item.ItemDetail;
import com.brimeto.core.data.item.RelationGroup;
import com.brimeto.core.data.item.StockAvailability;
import com.brimeto.core.data.support.Item;

import java.util.ArrayList;

public class ItemNotificationData extends BaseNotificationData {
    public ItemCard itemCard;
    public ArrayList<Item> multipleRecievedItemCard;
    public int articleId;
    public RelationGroup relationGroup;
    public ArrayList<StockAvailability> stockAvailabilities;
    public ItemDetail itemDetail;
    public String label;
    public String saleLocationId;
    public String rawAnswer;
    public String timestamp;
    public int caller;
    /**
     * A list of errors held apart from the single errorDescriptor inherited from the base class,
     * so one failure can be reported in either place.
     */
    public ArrayList<ErrorDescriptor> errors;
}
