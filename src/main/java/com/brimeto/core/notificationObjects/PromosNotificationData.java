/*
 * Notification payload bundling promo content: campaign banners, two item collections named flyers
 * and hits, hero item cards and popular categories.
 */
package com.brimeto.core.notificationObjects;

import com.brimeto.core.data.catalog.Category;
import com.brimeto.core.data.item.ItemCard;
import com.brimeto.core.data.promo.BannerInfo;
import com.brimeto.core.data.promo.ItemCollection;

import java.util.ArrayList;

public class PromosNotificationData extends BaseNotificationData {
    public ArrayList<BannerInfo> campaigns;
    public ItemCollection flyers;
    public ItemCollection hits;
    public ArrayList<ItemCard> itemHeroes;
    public ArrayList<Category> popularCategories;
}
