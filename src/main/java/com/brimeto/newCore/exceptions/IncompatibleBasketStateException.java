package com.brimeto.newCore.exceptions;

import com.brimeto.core.data.item.ItemCard;

public class IncompatibleBasketStateException extends Exception {
    private ItemCard basketItem;

    public IncompatibleBasketStateException() {
    }

    /**
     * The text depends on whether basketItem is a digital good; when basketItem is null the
     * default exception message is returned.
     */
    @Override
    public String getMessage() {
        if (basketItem == null) {
            return super.getMessage();
        }
        String result = basketItem.isDigitalGood() ? "В Вашей текущей корзине есть товары. Перед покупкой цифрового товара нужно либо оформить текущий заказ или очистить корзину"
                : "В Вашей текущей корзине есть виртуальные товары. Перед покупкой товара нужно либо оформить текущий заказ или очистить корзину";
        return result;
    }

    public ItemCard getBasketItem() {
        return basketItem;
    }
}
