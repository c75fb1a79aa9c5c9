/*
 * Coupon line of a basket. It keeps the coupon's article, code, benefit, annotation and campaign
 * id, and builds two titles from the code, both null when the code is null.
 */
package com.brimeto.newCore.dataTransferObjects;

/**
 * Данные купона в корзине
 */
public class BasketCouponDTO extends BasketLineDTO {
    public int article;
    public String couponCode;
    public int benefit;
    public String annotation;
    public String promoCampaignId;

    @Override
    public String buildTitle() {
        // With no coupon code there is no title, so null is returned rather than the prefix alone.
        return this.couponCode != null
                ? "Купон: " + this.couponCode
                : null;
    }

    public String buildTitleForGA() {
        // Same null rule as buildTitle, with a different prefix for the GA title.
        return this.couponCode != null
                ? "Промо-код: " + this.couponCode
                : null;
    }

    public String getAnnotation() {
        return this.annotation;
    }

    @Override
    protected Object clone() {
        // Copies the five coupon fields only, so the inherited count, maxCount and stockStatus
        // stay at their defaults in the copy.
        BasketCouponDTO clonedVersion = new BasketCouponDTO();
        clonedVersion.couponCode = this.couponCode;
        clonedVersion.promoCampaignId = this.promoCampaignId;
        clonedVersion.annotation = this.annotation;
        clonedVersion.benefit = this.benefit;
        clonedVersion.article = this.article;
        return clonedVersion;
    }

}
