/*
 * Service line attached to a basket item, built from a basket response line, from a service lookup
 * record, or empty for copying. Its title is stripped of leading spaces on demand, and a
 * service-margin line gets a fixed title.
 */
package com.brimeto.newCore.dataTransferObjects;

import com.brimeto.newCore.jsonMirrors.basket3.GetBasketJM;
import com.brimeto.newCore.jsonMirrors.promo.service.FindByArticleJM;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class BasketServiceDTO extends BasketLineDTO {

    public int article;
    public String title;
    public String virtualType;
    public String address;
    public int price;
    public int refersToItem; // Товар, для которого выбрана услуга

    /**
     * maxCount and address come from the caller, not the line. An empty or missing article or
     * refersToItem leaves the int field at 0, while non-numeric text throws NumberFormatException.
     */
    public BasketServiceDTO(GetBasketJM.BasketItemLine basketItemLine, int maxCount, String address) {
        if (basketItemLine.article != null && !basketItemLine.article.equals(""))
            this.article = Integer.parseInt(basketItemLine.article);

        this.virtualType = basketItemLine.virtualType;

        if (basketItemLine.fullItem != null)
            this.title = basketItemLine.fullItem.title;

        // Checked after fullItem, so the fixed title replaces any item title for this virtual
        // type.
        if ("service_margin".equals(this.virtualType)) {
            this.title = "Доплата за выезд мастера";
        }
        this.price = basketItemLine.price;
        this.count = basketItemLine.count;
        this.maxCount = maxCount;
        this.address = address;

        if (basketItemLine.refersToItem != null && !basketItemLine.refersToItem.equals("")) {
            this.refersToItem = Integer.parseInt(basketItemLine.refersToItem);
        }
    }

    public BasketServiceDTO() {

    }

    /**
     * Takes article, title, price and the referred item from a lookup record; count and maxCount
     * stay 0.
     */
    public BasketServiceDTO(FindByArticleJM.ServiceItem service) {
        this.article = service.article;
        this.title = service.title;
        this.price = service.price;
        this.refersToItem = service.item;
    }

    @Override
    protected Object clone() throws CloneNotSupportedException {
        BasketServiceDTO clonedVersion = new BasketServiceDTO();
        clonedVersion.article = this.article;
        clonedVersion.title = this.title;
        clonedVersion.virtualType = this.virtualType;
        clonedVersion.address = this.address;
        clonedVersion.price = this.price;
        clonedVersion.refersToItem = this.refersToItem;
        clonedVersion.stockStatus = this.stockStatus;
        clonedVersion.count = this.count;
        clonedVersion.maxCount = this.maxCount;

        return clonedVersion;
    }

    @Override
    public String buildTitle() {
        if (this.title != null) {
            Matcher matcher = Pattern.compile("^[ ]*(.*)").matcher(this.title);
            if (matcher.find())
                return this.title = matcher.group(1);
        }

        return this.title;
    }

}
