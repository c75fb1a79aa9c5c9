package com.brimeto.core.database;


import android.view.View;
import android.view.ViewGroup;

import com.brimeto.AppStart;
import com.brimeto.AppTestRunner;
import com.brimeto.core.data.catalog.Category;
import com.brimeto.core.data.item.Feature;
import com.brimeto.core.data.item.FeatureGroup;
import com.brimeto.core.data.item.ItemCard;
import com.brimeto.core.data.item.ItemDetail;
import com.brimeto.core.data.item.ItemInfo;
import com.brimeto.core.data.item.ItemPrice;
import com.brimeto.core.data.item.ItemPromo;
import com.brimeto.core.data.item.ItemRating;
import com.brimeto.core.data.item.ItemViewed;
import com.brimeto.core.data.support.Item;
import com.brimeto.core.data.support.ItemCardList;
import com.brimeto.core.dataModels.SaleLocationManager;
import com.brimeto.ui.activities.NavigationActivity;
import com.brimeto.ui.customViews.UpdatedListItem;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.concurrent.TimeUnit;

import static org.junit.Assert.assertEquals;

/** The database opens through DatabaseProvider and gives back a category's item list as stored. */
@RunWith(AppTestRunner.class)
public class DatabaseProviderTest {

    @Test
    public void storesAndReadsBackCategoryItemList() {
        DatabaseProvider provider = DatabaseProvider.getProvider();

        ItemCardList list = new ItemCardList();
        list.timestamp = "2024-05-01T10:00:00Z";
        list.items = new ArrayList<>(Arrays.asList(card(101, "Acme", 500), card(102, "Brimo", 300)));
        provider.setItemCardsForCategory("S1", "tv", list);
        // The ordering reverses the written list, which is why article 102 is read first below.
        provider.setItemCardOrdering("S1", "tv", new ArrayList<>(Arrays.asList(102, 101)));

        ItemCardList stored = provider.getItemCardsForCategory("S1", "tv");
        assertEquals("2024-05-01T10:00:00Z", stored.timestamp);
        assertEquals(2, stored.items.size());
        assertEquals(102, stored.items.get(0).article);
        // Acme was written first but now sits second, with its brand and price intact.
        assertEquals("Acme", stored.items.get(1).info.brandTitle);
        assertEquals(500f, stored.items.get(1).price.price, 0f);
    }

    @Test
    public void aCardWithoutAPriceIsStoredWithTheOthersAndViewedItemsPageFromTheLatest() {
        DatabaseProvider provider = DatabaseProvider.getProvider();
        ItemCardList list = new ItemCardList();
        list.timestamp = "2024-05-01T10:00:00Z";
        list.items = new ArrayList<>(Arrays.asList(card(101, "Acme", 500), card(102, "Brimo", 300), card(103, "Corvo", 0)));
        // Article 103 has no price part at all, yet the stored list must still hold all three
        // cards.
        list.items.get(2).price = null;
        provider.setItemCardsForCategory("S1", "audio", list);
        provider.setItemCardOrdering("S1", "audio", new ArrayList<>(Arrays.asList(101, 102, 103)));
        assertEquals(3, provider.getItemCardsForCategory("S1", "audio").items.size());

        for (int article = 101; article <= 103; article++) {
            ItemViewed viewed = new ItemViewed();
            viewed.articleOfItemViewed = article;
            viewed.categoryId = "audio";
            // Each write time is offset by the article number, so 103 is the latest and 101 the
            // earliest.
            viewed.timeWrite = System.currentTimeMillis() + article;
            provider.setViewedItem(viewed);
        }
        // Arguments 0 and 2 take the first two entries, newest first, so 101 is left out.
        ArrayList<ItemCard> page = provider.getViewedItems(0, 2);
        assertEquals(Arrays.asList(103, 102), Arrays.asList(page.get(0).article, page.get(1).article));
    }

    @Test
    public void catalogueItemListAndCardFromTheShopServerAreStoredAndReadBack() throws Exception {
        NavigationActivity nav = AppStart.navigation();
        DatabaseProvider provider = DatabaseProvider.getProvider();
        String shop = SaleLocationManager.getSaleLocationId();
        // Opening the catalogue makes the app fetch it and store it under the current shop, which
        // the loop below reads back.
        nav.showCatalog();
        settle();
        Category phones = null;
        Category smartphones = null;
        for (Category category : provider.getCatalog(shop).categories) {
            if ("phones".equals(category.id)) phones = category;
            if ("smartphones".equals(category.id)) smartphones = category;
        }
        assertEquals("Смартфоны", smartphones.title);
        assertEquals("phones", smartphones.parentId);

        // Opening the smartphones list, with phones as its parent, stores its three cards; the
        // server's first card is 10001 at 24990.
        nav.showItemsList(smartphones, phones, true, false);
        settle();
        ItemCardList list = provider.getItemCardsForCategory(shop, "smartphones");
        assertEquals(3, list.items.size());
        assertEquals(10001, list.items.get(0).article);
        assertEquals("Nova", list.items.get(0).info.brandTitle);
        assertEquals(24990f, list.items.get(0).price.price, 0f);

        // Tapping the first list cell opens the page of item 10001, whose details the app stores.
        firstCell(NavigationActivity.getCurrentFragment().getView()).performClick();
        settle();
        Item item = provider.getItem(shop, 10001);
        assertEquals("Смартфон с экраном 6,1 дюйма и тройной камерой.", item.details.description);
        // Features are flattened to group:title=value; so that one string checks group order,
        // feature order and values together.
        StringBuilder features = new StringBuilder();
        for (FeatureGroup group : item.details.featureGroups) {
            features.append(group.groupName).append(':');
            for (Feature feature : group.features) features.append(feature.title).append('=').append(feature.value).append(';');
        }
        assertEquals("Экран:Диагональ=6.1\";Тип=OLED;Память:Встроенная память=128 ГБ;Оперативная память=8 ГБ;", features.toString());
    }

    @Test
    public void itemDetailReadBackAndStoredAgainKeepsItsFeatureValues() {
        DatabaseProvider provider = DatabaseProvider.getProvider();
        Feature feature = new Feature();
        feature.title = "Тип";
        feature.value = "OLED";
        FeatureGroup group = new FeatureGroup();
        group.groupName = "Экран";
        group.features = new ArrayList<>(Arrays.asList(feature));
        ItemDetail detail = new ItemDetail();
        detail.article = 101;
        detail.featureGroups = new ArrayList<>(Arrays.asList(group));
        // The first write has only a card and details; the other two parts are null.
        provider.setItem(new Item(card(101, "Acme", 500), detail, null, null), "S1");

        // Writing back exactly what was read must not drop or change the feature value.
        provider.setItem(provider.getItem("S1", 101), "S1");

        FeatureGroup stored = provider.getItem("S1", 101).details.featureGroups.iterator().next();
        assertEquals("OLED", stored.features.iterator().next().value);
    }

    /**
     * Depth-first search, in child order, for the first UpdatedListItem under v; returns null if
     * there is none.
     */
    private static View firstCell(View v) {
        if (v instanceof UpdatedListItem) return v;
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
            View cell = firstCell(((ViewGroup) v).getChildAt(i));
            if (cell != null) return cell;
        }
        return null;
    }

    private static void settle() throws InterruptedException {
        // Each of the fifteen rounds advances the main looper by 200 ms and sleeps 100 ms of real
        // time. Replies from background threads therefore get about 1.5 s to land, and 3 s of
        // posted delays run.
        for (int i = 0; i < 15; i++) {
            ShadowLooper.idleMainLooper(200, TimeUnit.MILLISECONDS);
            Thread.sleep(100);
        }
    }

    /**
     * Promo and rating get empty objects and info and price are filled, so the only missing part
     * is the price that one test nulls on purpose.
     */
    private static ItemCard card(int article, String brand, float price) {
        ItemCard card = new ItemCard();
        card.article = article;
        card.info = new ItemInfo();
        card.info.brandTitle = brand;
        card.price = new ItemPrice();
        card.price.price = price;
        card.promo = new ItemPromo();
        card.rating = new ItemRating();
        return card;
    }
}
