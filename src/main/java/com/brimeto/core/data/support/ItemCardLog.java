/*
 * Folds the ordered records of a change log into one record holding a single entry per article,
 * with later changes applied over earlier ones.
 */
package com.brimeto.core.data.support;

import com.brimeto.core.data.item.ItemUpdateCard;

import java.util.ArrayList;
import java.util.LinkedHashMap;

/** Change log of an item list ("is_log" answer): records applied in order. */
public class ItemCardLog {

    public ArrayList<ItemCardLogRecord> records;

    /**
     * Returns null only when there are no records. If every record is null or empty, the result
     * holds an empty list. The LinkedHashMap keeps first-seen article order, and later cards are
     * applied onto the first one through update, which mutates that input object. E.g. [A1], [B,
     * A2] gives [A1 updated by A2, B].
     */
    public ItemCardLogRecord mergeRecords() {
        if (records == null || records.isEmpty()) {
            return null;
        }
        LinkedHashMap<Integer, ItemUpdateCard> merged = new LinkedHashMap<>();
        for (ItemCardLogRecord record : records) {
            if (record == null || record.updatedItems == null) {
                continue;
            }
            for (ItemUpdateCard card : record.updatedItems) {
                ItemUpdateCard known = merged.get(card.article);
                if (known == null) {
                    merged.put(card.article, card);
                } else {
                    known.update(card);
                }
            }
        }
        ItemCardLogRecord result = new ItemCardLogRecord();
        result.updatedItems = new ArrayList<>(merged.values());
        return result;
    }
}
