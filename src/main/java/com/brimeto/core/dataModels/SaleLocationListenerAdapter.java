/*
 * Gives every SaleLocationManager.SaleLocationListener callback an empty body, so a listener can
 * extend this class and override only the sale location events it cares about, while the manager
 * can still call all six methods on it.
 */
package com.brimeto.core.dataModels;

import com.brimeto.core.error.ErrorDescriptor;
import com.brimeto.core.data.salelocation.SaleLocationGroup;
import com.brimeto.core.data.support.SaleLocationGroupInfo;

import java.util.ArrayList;

public class SaleLocationListenerAdapter implements SaleLocationManager.SaleLocationListener {

    @Override
    public void userBindedToSaleLocation(boolean isBinded) {

    }

    @Override
    public void saleLocationGroupInfoFetched(SaleLocationGroupInfo info) {

    }

    @Override
    public void currentSaleLocationFetchedWithError(ErrorDescriptor descriptor) {

    }

    @Override
    public void locationGroupsFetched(ArrayList<SaleLocationGroup> groups, String saleLocationId) {

    }

    @Override
    public void locationGroupsFetchedWithError(ErrorDescriptor descriptor, ArrayList<ErrorDescriptor> errors) {

    }

    @Override
    public void userSaleLocationIdSetted() {

    }
}
