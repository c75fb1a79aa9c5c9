/*
 * Thin wrapper that returns the user provider's order-return streams unchanged and applies no
 * schedulers.
 */
package com.brimeto.core.dataModels.bunny;

import com.brimeto.core.notificationObjects.OrderReturnsJM;
import com.brimeto.newCore.dataProviders.UserDataProvider;
import com.brimeto.ui.fragments.orderReturn.OrderReturnForm;
import com.brimeto.ui.fragments.orderReturn.ReturnGridMetrics;

import io.reactivex.Observable;

import java.util.ArrayList;

public class OrderReturnsDataModel {


    private static final String logTag = OrderReturnsDataModel.class.getSimpleName();

    public Observable<OrderReturnsJM> fetchOrderReturns() {
        return UserDataProvider
                .getInstance()
                .getOrderReturns();
    }

    /**
     * The reason, form and grid metrics go straight to the provider, which returns a String
     * result. Nothing here validates or copies them.
     */
    public Observable<String> submitOrderReturn(String reason, OrderReturnForm form, ArrayList<ReturnGridMetrics> returnGridMetrics) {
        return UserDataProvider
                .getInstance()
                .createOrderReturn(reason, form, returnGridMetrics);

    }
}
