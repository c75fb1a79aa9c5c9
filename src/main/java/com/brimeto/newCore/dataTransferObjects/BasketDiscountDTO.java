/*
 * Discount line of a basket whose title and ignored state depend on its promo campaign id. That id
 * is compared case-insensitively with two fixed ids.
 */
package com.brimeto.newCore.dataTransferObjects;

public class BasketDiscountDTO extends BasketLineDTO {
    public String article;
    public String title;
    public String annotation;
    public String promoCampaignId;
    public int benefit;

    @Override
    public String buildTitle() {
        // The Mastercard check must come first, because isNpercentDiscount is also true for that
        // campaign and would hide it.
        if (isMastercardDiscount())
            return "Скидка при оплате картой Mastercard";
        else if (isNpercentDiscount())
            return "Оплата банковской картой";

        return title;
    }

    public String buildTitleForGA() {
        return isMastercardDiscount()
                ? "Скидка при оплате картой Mastercard"
                : "Cкидка при оплате банковской картой";
    }

    public boolean isNpercentDiscount() {
        // True for either fixed campaign id, so a Mastercard discount counts as this kind too.
        return "36304_basket".equalsIgnoreCase(promoCampaignId) || isMastercardDiscount();
    }

    public boolean isMastercardDiscount() {
        return "36072_basket".equalsIgnoreCase(promoCampaignId);
    }

    /**
     * Any discount outside the two fixed campaigns is ignored, and a null promoCampaignId is
     * ignored as well, since equalsIgnoreCase(null) is false.
     */
    public boolean isIgnored() {
        return !isNpercentDiscount();
    }
}
