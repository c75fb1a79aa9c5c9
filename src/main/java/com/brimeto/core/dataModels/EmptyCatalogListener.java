/*
 * No-op CatalogListener: both callbacks ignore their arguments, so it can be passed wherever a
 * listener is required.
 */
package com.brimeto.core.dataModels;

import com.brimeto.core.error.ErrorDescriptor;

public class EmptyCatalogListener implements CatalogDataModel.CatalogListener {

    @Override
    public void catalogFetched(boolean downloaded) {

    }

    @Override
    public void catalogError(ErrorDescriptor errorDescriptor) {

    }
}
