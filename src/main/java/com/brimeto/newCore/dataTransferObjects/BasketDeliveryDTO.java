/*
 * Delivery line of a basket: delivery or pickup choice, offer and pickup location ids, address and
 * price. Its title is always the same fixed text.
 */
package com.brimeto.newCore.dataTransferObjects;

public class BasketDeliveryDTO extends BasketLineDTO {
    public int article;
    public DeliveryType deliveryType;
    public String deliveryOfferId;
    public String pickupLocationId;
    public String address;
    public int price;

    public static enum DeliveryType {DELIVERY, PICKUP}

    public String toString() {
        // Concatenating with an empty string gives the text "null" when deliveryOfferId is null,
        // instead of throwing.
        return "" + deliveryOfferId;
    }

    public String getAddress() {
        return this.address;
    }

    @Override
    public String buildTitle() {
        return "Доставка";
    }

    @Override
    protected Object clone() {
        // Copies the six delivery fields; inherited count, maxCount and stockStatus are left at
        // their defaults.
        BasketDeliveryDTO clonedVersion = new BasketDeliveryDTO();
        clonedVersion.article = this.article;
        clonedVersion.deliveryType = this.deliveryType;
        clonedVersion.deliveryOfferId = this.deliveryOfferId;
        clonedVersion.pickupLocationId = this.pickupLocationId;
        clonedVersion.address = this.address;
        clonedVersion.price = this.price;
        return clonedVersion;
    }

}
