package com.brimeto.core.database;


import com.brimeto.AppTestRunner;
import com.brimeto.core.data.item.ItemCard;
import com.brimeto.core.data.item.ItemInfo;
import com.brimeto.core.data.item.ItemPrice;
import com.brimeto.core.data.item.ItemPromo;
import com.brimeto.core.data.item.ItemRating;
import com.brimeto.core.data.support.ItemCardList;

import org.junit.Test;
import org.junit.runner.RunWith;

import java.util.ArrayList;
import java.util.Arrays;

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
        provider.setItemCardOrdering("S1", "tv", new ArrayList<>(Arrays.asList(102, 101)));

        ItemCardList stored = provider.getItemCardsForCategory("S1", "tv");
        assertEquals("2024-05-01T10:00:00Z", stored.timestamp);
        assertEquals(2, stored.items.size());
        assertEquals(102, stored.items.get(0).article);
        assertEquals("Acme", stored.items.get(1).info.brandTitle);
        assertEquals(500f, stored.items.get(1).price.price, 0f);
    }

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
