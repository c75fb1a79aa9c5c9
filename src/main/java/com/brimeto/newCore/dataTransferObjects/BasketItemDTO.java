/*
 * Product line of a basket, built from a basket response line or from an item record, that gathers
 * the services, warranties and gifts attached to it. Adding a service, warranty or gift merges
 * entries with the same article by summing counts. Adding a warranty also recomputes every
 * warranty's maxCount from this line's count. The selected and unselected getters split those
 * lists by count; the service and warranty ones return copies, and the gift ones return the held
 * objects. The type and subtype strings decide whether the line is a digital subscription or a
 * warranty.
 */
package com.brimeto.newCore.dataTransferObjects;

import com.brimeto.core.SubscriptionSubtypes;
import com.brimeto.core.data.bunnyObjects.SubscriptionSubtype;
import com.brimeto.core.data.item.ItemPrice;
import com.brimeto.newCore.jsonMirrors.basket3.GetBasketJM;
import com.brimeto.newCore.jsonMirrors.item.ItemJM;

import java.util.ArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class BasketItemDTO extends BasketLineDTO {

    /**
     * Boxed, so it stays null when neither fullItem nor a gift line supplies an article.
     */
    public Integer article;
    public String title;
    public String brandTitle;
    public String type;
    public String subtype;
    public int price;
    public int oldPrice;
    /**
     * Declared again here, hiding the inherited stockStatus; code reading the field through a
     * BasketLineDTO reference sees the other one.
     */
    public ItemPrice.StockStatus stockStatus;
    public ArrayList<GetBasketJM.Category> categories;
    public ArrayList<BasketServiceDTO> services = new ArrayList<BasketServiceDTO>();
    public ArrayList<BasketWarrantyDTO> warranties = new ArrayList<BasketWarrantyDTO>();
    public ArrayList<BasketItemDTO> gifts = new ArrayList<BasketItemDTO>();
    public int position;
    public boolean isVirtual;
    /**
     * Article of the product this line belongs to. It is null when the source gives none or it
     * doesn't parse, and isGiftItem relies on that.
     */
    public Integer refersToItem;
    public String lineItemMetadataId;
    public String promoCampaignId;
    public String virtualType;

    public int quantity;

    public String previewId;

    /**
     * Fills fields from a basket response line. Item details come from fullItem only when it is
     * present, while price, count, type and virtual data always come from the line itself.
     */
    public BasketItemDTO(GetBasketJM.BasketItemLine basketItemLine) {
        if (basketItemLine.fullItem != null) {
            if (basketItemLine.fullItem.article != null)
                article = Integer.parseInt(basketItemLine.fullItem.article);
            if (basketItemLine.fullItem.title != null)
                title = basketItemLine.fullItem.title;
            if (basketItemLine.fullItem.brandTitle != null)
                brandTitle = basketItemLine.fullItem.brandTitle;
            if (basketItemLine.fullItem.stockStatus != null)
                stockStatus = basketItemLine.fullItem.stockStatus;
            if (basketItemLine.fullItem.categories != null)
                categories = basketItemLine.fullItem.categories;
            // maxCount mirrors the item's stock quantity, the same value stored in quantity.
            maxCount = basketItemLine.fullItem.quantity;
            quantity = basketItemLine.fullItem.quantity;
        }
        price = basketItemLine.price;
        oldPrice = basketItemLine.oldPrice;
        count = basketItemLine.count;
        type = basketItemLine.lineType;
        subtype = basketItemLine.subscriptionType;
        isVirtual = basketItemLine.isVirtual;
        promoCampaignId = basketItemLine.promoCampaignId;
        virtualType = basketItemLine.virtualType;
        lineItemMetadataId = basketItemLine.lineItemMetadataId;

        // Overrides any article taken from fullItem. type is dereferenced here, so a gift line
        // needs a non-null lineType.
        if (virtualType != null && virtualType.equals("gift") && type.equals("item"))  // Для подарков артикул берётся из самой строки
            article = Integer.parseInt(basketItemLine.article);

        // A null or non-numeric refersToItem makes parseInt throw; the exception is swallowed,
        // leaving refersToItem null.
        try {
            refersToItem = Integer.parseInt(basketItemLine.refersToItem);
        } catch (Exception e) {
            /* not a error */
        }
    }

    /**
     * Builds a line for the product refersToItemId from an item record, joining brand and title
     * with one space; for example, brand "B" and title "T" give "B T". brandTitle, count and
     * categories stay unset here.
     */
    public BasketItemDTO(ItemJM item, int refersToItemId) {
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

    public BasketItemDTO() {

    }

    @Override
    protected Object clone() throws CloneNotSupportedException {
        BasketItemDTO clonedVersion = new BasketItemDTO();
        clonedVersion.article = this.article;
        clonedVersion.title = this.title;
        clonedVersion.brandTitle = this.brandTitle;
        clonedVersion.price = this.price;
        clonedVersion.oldPrice = this.oldPrice;
        clonedVersion.type = this.type;
        clonedVersion.subtype = this.subtype;
        clonedVersion.stockStatus = this.stockStatus;
        clonedVersion.categories = (ArrayList<GetBasketJM.Category>) this.categories.clone();
        clonedVersion.services = (ArrayList<BasketServiceDTO>) this.services.clone();
        clonedVersion.warranties = (ArrayList<BasketWarrantyDTO>) this.warranties.clone();
        clonedVersion.gifts = (ArrayList<BasketItemDTO>) this.gifts.clone();
        clonedVersion.position = this.position;
        clonedVersion.isVirtual = this.isVirtual;
        clonedVersion.promoCampaignId = this.promoCampaignId;
        clonedVersion.quantity = this.quantity;
        clonedVersion.count = this.count;
        clonedVersion.maxCount = this.maxCount;
        clonedVersion.virtualType = this.virtualType;
        clonedVersion.refersToItem = this.refersToItem;
        clonedVersion.lineItemMetadataId = this.lineItemMetadataId;

        return clonedVersion;
    }

    @Override
    public String buildTitle() {
        String result = null;
        if (this.title != null && !this.title.equals("")) {
            StringBuilder titleBuilder = new StringBuilder();

            if (this.brandTitle != null && !this.brandTitle.equals("")) {
                titleBuilder.append(this.brandTitle).append(" ");
            }

            result = titleBuilder.append(this.title).toString();

            Matcher matcher = Pattern.compile("^[ ]*(.*)").matcher(result);
            if (matcher.find())
                result = matcher.group(1);
        }
        return result;
    }

    /**
     * A subscription line is digital when its subtype matches, ignoring case, an entry in the
     * shared SubscriptionSubtypes list that is not sold with products. A non-subscription line, a
     * missing or empty list, or no match gives false.
     */
    public boolean isDigital() {
        if (!"SUBSCRIPTION".equalsIgnoreCase(type))
            return false;

        ArrayList<SubscriptionSubtype> subtypes = SubscriptionSubtypes.getInstance().getSubtypes();
        if (subtypes == null || subtypes.isEmpty())
            return false;

        for (SubscriptionSubtype subscriptionSubtype : subtypes) {
            if (subscriptionSubtype.id.equalsIgnoreCase(subtype) &&
                    !subscriptionSubtype.saleWithProducts) {
                return true;
            }
        }

        return false;
    }

    /**
     * Decided from the type strings alone, independent of the warranties list.
     */
    public boolean isWarranty() {
        return "SUBSCRIPTION".equalsIgnoreCase(type) && "cert_warranty_plus".equalsIgnoreCase(subtype);
    }

    /**
     * isGift needs the gift virtual type on an item line, while isGiftItem only checks that
     * refersToItem is set. So lines built from an item record count as gift items but not as
     * gifts.
     */
    public boolean isGift() {
        return "gift".equals(virtualType) && "item".equals(type);
    }

    public boolean isPreorder() {
        return ItemPrice.StockStatus.PRE_ORDER.equals(stockStatus);
    }

    public boolean isGiftItem() {
        return refersToItem != null;
    }

    /**
     * Merges by article: each existing service with the same article gets the new count added, and
     * the new object is dropped; otherwise the new object is appended. For example, article 7 with
     * count 1, plus a new article 7 with count 2, leaves one entry with count 3.
     */
    public void addService(BasketServiceDTO newService) {
        boolean added = false;
        for (BasketServiceDTO service : services) {
            if (service.article == newService.article) {
                added = true;
                service.count += newService.count;
            }
        }
        if (!added) {
            services.add(newService);
        }
    }

    /**
     * Same merge as addService; the maxCount recomputation runs after the merge, so it sees the
     * updated counts.
     */
    public void addWarranty(BasketWarrantyDTO newWarranty) {
        boolean added = false;
        for (BasketWarrantyDTO warranty : warranties) {
            if (warranty.article == newWarranty.article) {
                added = true;
                warranty.count += newWarranty.count;
            }
        }
        if (!added) {
            warranties.add(newWarranty);
        }

        updateWarrantiesAvailability();
    }

    /**
     * Compares articles with equals, so the existing gifts' articles must be non-null.
     */
    public void addGift(BasketItemDTO newGift) {
        boolean added = false;
        for (BasketItemDTO gift : gifts) {
            if (gift.article.equals(newGift.article)) {
                added = true;
                gift.count += newGift.count;
            }
        }
        if (!added) {
            gifts.add(newGift);
        }
    }

    /**
     * Returns clones of services with a positive count, so changes to the result don't reach this
     * line. A clone failure ends the loop and returns what was collected so far.
     */
    public ArrayList<BasketServiceDTO> getSelectedServices() {
        ArrayList<BasketServiceDTO> list = new ArrayList<BasketServiceDTO>();
        try {
            for (BasketServiceDTO service : services) {
                if (service.count > 0) {
                    list.add((BasketServiceDTO) service.clone());
                }
            }
        } catch (Throwable ignored) {
        }
        return list;
    }

    /**
     * Services with count below maxCount still have room to grow, so a service can appear in both
     * the selected and unselected lists.
     */
    public ArrayList<BasketServiceDTO> getUnselectedServices() {
        ArrayList<BasketServiceDTO> list = new ArrayList<BasketServiceDTO>();
        try {
            for (BasketServiceDTO service : services) {
                if (service.count < service.maxCount) {
                    list.add((BasketServiceDTO) service.clone());
                }
            }
        } catch (Throwable ignored) {
        }
        return list;
    }

    /**
     * Same as getSelectedServices, applied to warranties.
     */
    public ArrayList<BasketWarrantyDTO> getSelectedWarranties() {
        ArrayList<BasketWarrantyDTO> list = new ArrayList<BasketWarrantyDTO>();
        try {
            for (BasketWarrantyDTO warranty : warranties) {
                if (warranty.count > 0) {
                    list.add((BasketWarrantyDTO) warranty.clone());
                }
            }
        } catch (Throwable ignored) {
        }
        return list;
    }

    /**
     * Same as getUnselectedServices; warranty maxCount here is the value set by
     * updateWarrantiesAvailability.
     */
    public ArrayList<BasketWarrantyDTO> getUnselectedWarranties() {
        ArrayList<BasketWarrantyDTO> list = new ArrayList<BasketWarrantyDTO>();
        try {
            for (BasketWarrantyDTO warranty : warranties) {
                if (warranty.count < warranty.maxCount) {
                    list.add((BasketWarrantyDTO) warranty.clone());
                }
            }
        } catch (Throwable ignored) {
        }
        return list;
    }

    /**
     * Unlike services and warranties, gifts are returned as the held objects, not copies.
     */
    public ArrayList<BasketItemDTO> getSelectedGifts() {
        ArrayList<BasketItemDTO> list = new ArrayList<BasketItemDTO>();
        for (BasketItemDTO gift : gifts) {
            if (gift.count > 0) {
                list.add(gift);
            }
        }
        return list;
    }

    /**
     * Only a count of exactly 0 counts as unselected, so a negative count lands in neither gift
     * list.
     */
    public ArrayList<BasketItemDTO> getUnselectedGifts() {
        ArrayList<BasketItemDTO> list = new ArrayList<BasketItemDTO>();
        for (BasketItemDTO gift : gifts) {
            if (gift.count == 0) {
                list.add(gift);
            }
        }
        return list;
    }

    /**
     * Linear search that returns the held object, so changes to it update this line; null when no
     * article matches.
     */
    public BasketServiceDTO getServiceByArticle(int article) {
        if (services != null) {
            for (BasketServiceDTO service : services) {
                if (service.article == article) {
                    return service;
                }
            }
        }
        return null;
    }

    public BasketWarrantyDTO getWarrantyByArticle(int article) {
        if (warranties != null) {
            for (BasketWarrantyDTO warranty : warranties) {
                if (warranty.article == article) {
                    return warranty;
                }
            }
        }
        return null;
    }

    /**
     * Spreads this line's count over its warranties. The free amount is count minus the sum of
     * warranty counts, and each warranty may grow by that amount, capped at count. For example,
     * count 3 with warranties at 1 and 0 gives a free amount of 2, so maxCounts become min(3,3)=3
     * and min(3,2)=2.
     */
    private void updateWarrantiesAvailability() {
        int n = 0;
        for (BasketWarrantyDTO w : warranties) {
            n += w.count;
        }
        n = count - n;
        for (BasketWarrantyDTO w : warranties) {
            w.maxCount = Math.min(count, w.count + n);
        }
    }

}
