/*
 * Warranty line tied to a basket item, built from a basket response line, from an item record, or
 * empty. toService converts it into a service line carrying the same article, title, price, item
 * reference, stock status and counts. Titles are stripped of leading spaces when built.
 */
package com.brimeto.newCore.dataTransferObjects;

import com.brimeto.newCore.jsonMirrors.basket3.GetBasketJM;
import com.brimeto.newCore.jsonMirrors.item.ItemJM;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Данные гарантии в корзине
 */
public class BasketWarrantyDTO extends BasketLineDTO {
    public int article;
    public String title;
    public int price;
    public int refersToItem;

    /**
     * fullItem is read without a null check, so the basket line must carry it. An empty or missing
     * article or refersToItem leaves 0, and maxCount comes from the caller.
     */
    public BasketWarrantyDTO(GetBasketJM.BasketItemLine basketItemLine, int maxCount) {
        if (basketItemLine.article != null && !basketItemLine.article.equals(""))
            this.article = Integer.parseInt(basketItemLine.article);
        this.title = basketItemLine.fullItem.title;
        this.price = basketItemLine.price;
        this.count = basketItemLine.count;
        this.maxCount = maxCount;
        if (basketItemLine.refersToItem != null && !basketItemLine.refersToItem.equals("")) {
            this.refersToItem = Integer.parseInt(basketItemLine.refersToItem);
        }
    }

    /**
     * Joins brand and title with one space, as BasketItemDTO does; count and maxCount stay 0.
     */
    public BasketWarrantyDTO(ItemJM item, int refersToItemId) {
        this.article = item.article;

        if (item.brandTitle != null && !item.brandTitle.equals("")) {
            this.title = item.brandTitle;
        }

        if (item.title != null && !item.title.equals("")) {
            if (this.title != null) {
                this.title += " " + item.title;
            } else {
                this.title = item.title;
            }
        }

        this.price = item.price;

        this.stockStatus = item.stockStatus;

        this.refersToItem = refersToItemId;
    }

    public BasketWarrantyDTO() {

    }

    @Override
    public String buildTitle() {
        if (this.title != null) {
            Matcher matcher = Pattern.compile("^[ ]*(.*)").matcher(this.title);
            if (matcher.find())
                this.title = matcher.group(1);
        }

        return this.title;
    }

    @Override
    protected Object clone() throws CloneNotSupportedException {
        BasketWarrantyDTO clonedVersion = new BasketWarrantyDTO();
        clonedVersion.article = this.article;
        clonedVersion.title = this.title;
        clonedVersion.price = this.price;
        clonedVersion.refersToItem = this.refersToItem;
        clonedVersion.stockStatus = this.stockStatus;
        clonedVersion.count = this.count;
        clonedVersion.maxCount = this.maxCount;

        return clonedVersion;
    }

    /**
     * The resulting service's virtualType and address stay null, since a warranty has neither.
     */
    public BasketServiceDTO toService() {
        BasketServiceDTO service = new BasketServiceDTO();
        service.article = this.article;
        service.title = this.title;
        service.price = this.price;
        service.refersToItem = this.refersToItem;
        service.stockStatus = this.stockStatus;
        service.count = this.count;
        service.maxCount = this.maxCount;
        return service;
    }

}
