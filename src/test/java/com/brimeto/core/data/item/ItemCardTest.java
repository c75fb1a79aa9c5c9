/*
 * Builds a card from a minimal search result that carries article, quantity, price and title. The
 * price 24990 passes straight into the card, and despite a quantity of 2 the stock status comes
 * out as not in stock.
 */
package com.brimeto.core.data.item;

import com.brimeto.AppTestRunner;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import org.junit.Test;
import org.junit.runner.RunWith;

import static org.junit.Assert.assertEquals;

/** Cards read from the search service's JSON (SearchDataProvider). */
@RunWith(AppTestRunner.class)
public class ItemCardTest {

    @Test
    public void aFoundItemWithoutExtrasKeepsItsListedPrice() {
        JsonObject json = new JsonParser().parse("{\"article\": 10001, \"quantity\": 2, \"price\": 24990, \"title\": \"Смартфон Nova X5\"}").getAsJsonObject();
        ItemCard card = ItemCard.createItemCardWithBunnyJSON(json);
        assertEquals(24990f, card.price.price, 0f);
        assertEquals(ItemPrice.StockStatus.NOT_IN_STOCK, card.price.stockStatus);
    }
}
