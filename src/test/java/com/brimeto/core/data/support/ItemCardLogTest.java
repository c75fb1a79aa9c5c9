/*
 * Builds log records by hand and checks mergeRecords, which turns the record list into a single
 * record. A log with no records merges to null.
 */
package com.brimeto.core.data.support;

import com.brimeto.core.data.item.ItemPrice;
import com.brimeto.core.data.item.ItemUpdateCard;

import org.junit.Test;

import java.util.ArrayList;
import java.util.Arrays;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

/** An item list change log merges its records into one update per article, newer parts winning. */
public class ItemCardLogTest {

    @Test
    public void mergesRecordsPerArticle() {
        ItemCardLog log = new ItemCardLog();
        // Article 7 appears in both records, first at 100 with the older timestamp and then at 90
        // with the newer one; article 8 appears only in the second record.
        log.records = new ArrayList<>(Arrays.asList(record(update(7, 100, "2024-01")), record(update(7, 90, "2024-02"), update(8, 5, "2024-01"))));

        ItemCardLogRecord merged = log.mergeRecords();

        assertEquals(2, merged.updatedItems.size());
        assertEquals(7, merged.updatedItems.get(0).article);
        // Article 7 keeps the first slot but carries 90, so the later, newer update replaced the
        // earlier price.
        assertEquals(90f, merged.updatedItems.get(0).price.price, 0f);
        assertNull(new ItemCardLog().mergeRecords());
    }

    private static ItemCardLogRecord record(ItemUpdateCard... cards) {
        ItemCardLogRecord record = new ItemCardLogRecord();
        record.updatedItems = new ArrayList<>(Arrays.asList(cards));
        return record;
    }

    private static ItemUpdateCard update(int article, float price, String timestamp) {
        ItemUpdateCard card = new ItemUpdateCard();
        card.article = article;
        card.price = new ItemPrice();
        card.price.price = price;
        card.price.timestamp = timestamp;
        return card;
    }
}
