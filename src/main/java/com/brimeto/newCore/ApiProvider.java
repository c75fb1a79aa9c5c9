package com.brimeto.newCore;

import com.brimeto.newCore.api.PickupLocationApi;
import com.brimeto.newCore.api.PromoApi;
import com.brimeto.newCore.api.SearchApi;

/**
 * The search, sale-location and promo APIs of the data providers, on BunnyServiceProvider's client.
 */
public final class ApiProvider {

    private ApiProvider() {
    }

    public static SearchApi getSearchApi() {
        return BunnyServiceProvider.getAddressApi();
    }

    public static PickupLocationApi getSaleLocationApi() {
        return BunnyServiceProvider.getProfileApi();
    }

    public static PromoApi getPromoApi() {
        return BunnyServiceProvider.getUserApi();
    }
}
