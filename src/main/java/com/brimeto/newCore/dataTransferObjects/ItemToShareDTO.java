/*
 * Collects an item's article, title, brand and price from either a basket item or an item card,
 * and builds a display title from them.
 */
package com.brimeto.newCore.dataTransferObjects;

import com.brimeto.core.data.item.ItemCard;

public class ItemToShareDTO {
    public int article;
    public String title;
    public String brand;
    public int price;

    public ItemToShareDTO() {
    }

    public ItemToShareDTO(BasketItemDTO basketItemDTO) {
        this.article = basketItemDTO.article;
        this.brand = basketItemDTO.brandTitle;
        this.title = basketItemDTO.title;
        this.price = basketItemDTO.price;
    }

    /**
     * title and brand stay null, and price stays 0, when the card has no info or no price.
     */
    public ItemToShareDTO(ItemCard card) {
        this.article = card.article;
        if (card.info != null) {
            this.title = card.info.title;
            this.brand = card.info.brandTitle;
        }
        if (card.price != null) {
            this.price = (int) card.price.price;
        }
    }

    /**
     * Empty when title is null or empty. brand is added in front with one space only when both are
     * present, so brand "B" and title "T" give "B T".
     */
    public String buildTitle() {
        String text = "";
        if (title != null && !title.equals("")) {
            text = title;
            if (brand != null && !brand.equals("")) {
                text = brand + " " + text;
            }
        }
        return text;
    }

}
