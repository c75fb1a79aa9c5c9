/*
 * Bundles the user, the basket and the most bonuses usable for that basket.
 */
package com.brimeto.newCore.dataTransferObjects;

import com.brimeto.core.data.user.UserInfoDescriptor;

public class CheckoutPaymentFragmentDTO {

    public UserInfoDescriptor user;
    public BasketDTO basket;
    public int maxBonusesForBasket;

}
