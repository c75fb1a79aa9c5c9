/*
 * Base for every basket line kind: the shared count, maxCount and stock status, plus an abstract
 * title builder.
 */
package com.brimeto.newCore.dataTransferObjects;

import com.brimeto.core.data.item.ItemPrice;

/**
 * Общий вид строки в корзине
 */
abstract public class BasketLineDTO {

    public int count;
    public int maxCount;
    public ItemPrice.StockStatus stockStatus;

    public abstract String buildTitle();
}
