/*
 * Implements every ItemDataListener callback with an empty body, so registering it sends results
 * for items, campaigns and bonuses nowhere. The class is not final, so a subclass can override
 * only the callbacks it needs.
 */
package com.brimeto.core.dataModels;

import com.brimeto.core.error.ErrorDescriptor;
import com.brimeto.core.data.item.ItemCard;
import com.brimeto.core.data.item.ItemDetail;
import com.brimeto.core.data.item.RelationGroup;
import com.brimeto.core.data.item.StockAvailability;
import com.brimeto.core.notificationObjects.bunny.Injection;

import java.util.ArrayList;

public class EmptyItemDataListener implements ItemDataModel.ItemDataListener {

    @Override
    public void itemFetched(ItemCard itemCard, RelationGroup relationGroup, ItemDetail itemDetail, ArrayList<StockAvailability> stockAvailabilities) {

    }

    @Override
    public void itemFetchedWithError(ErrorDescriptor errorDescriptor) {

    }

    @Override
    public void multipleItemFetched(ArrayList<ItemCard> items) {

    }

    @Override
    public void campaignItemsFetched(ArrayList<Injection> campaigns) {

    }

    @Override
    public void bonusesFetched(int adapterPos, float avgSpisanie) {

    }

    @Override
    public void bonusesFetchedWithError(int adapterPosition, ErrorDescriptor errorDescriptor) {

    }

    /**
     * Both the single descriptor and the list of descriptors are ignored.
     */
    @Override
    public void campaignItemFetchedWithError(ErrorDescriptor errorDescriptor, ArrayList<ErrorDescriptor> errorDescriptors) {

    }
}
