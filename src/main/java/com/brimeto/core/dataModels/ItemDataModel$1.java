package com.brimeto.core.dataModels;

import com.brimeto.core.CoreUtils;
import com.brimeto.core.data.item.ItemCard;
import com.brimeto.core.data.support.Item;
import com.brimeto.newCore.dataProviders.AccessoryDataProvider;

import io.reactivex.Observable;
import io.reactivex.ObservableSource;
import io.reactivex.annotations.NonNull;
import io.reactivex.functions.Function;

 /**
  * Keeps the stored card while fresh or offline. Otherwise it reloads by articleId through
  * AccessoryDataProvider, so articleId must be set before apply runs.
  */
 class ItemDataModel$1 implements Function<Item, ObservableSource<ItemCard>> {
    Integer articleId;
    @Override
    public ObservableSource<ItemCard> apply(@NonNull Item item) throws Exception {
        // A missing item or card counts as stale. Age here comes from card.downloadTime, not from
        // a time descriptor.
        long fromLastSave = Long.MAX_VALUE;
        if (item != null && item.card != null){
            long savedTime = item.card.downloadTime;
            fromLastSave = (System.currentTimeMillis() - savedTime) / 1000;
        }
        if (fromLastSave > ItemDataModel.actualityInterval && CoreUtils.isNetworkAvailable()) {
            return AccessoryDataProvider.getInstance().loadItemCard(articleId);
        }
        if (item == null || item.card == null) {
            return Observable.error(new IllegalStateException("Item card is not available"));
        }
        return Observable.just(item.card);
    }
};
