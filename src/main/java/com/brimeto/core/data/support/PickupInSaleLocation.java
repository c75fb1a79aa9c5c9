/*
 * ORMLite join row that links a shop to a pickup location through two foreign references.
 */
package com.brimeto.core.data.support;

import com.brimeto.core.data.salelocation.PickupLocation;
import com.brimeto.core.data.salelocation.SaleLocation;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

/** Link row between a shop and a pickup location it serves. */
@DatabaseTable
public class PickupInSaleLocation {

    @DatabaseField(id = true)
    public String id;

    @DatabaseField(foreign = true)
    public SaleLocation saleLocation;

    @DatabaseField(foreign = true)
    public PickupLocation pickupLocation;

    /**
     * ORMLite builds rows through this no-arg constructor when reading.
     */
    public PickupInSaleLocation() {
    }

    public PickupInSaleLocation(SaleLocation saleLocation, PickupLocation pickupLocation) {
        this.saleLocation = saleLocation;
        this.pickupLocation = pickupLocation;
        // Key built from both ids, e.g. shop "12" and pickup "7" give "12-7", so one pair always
        // yields the same key. Neither argument may be null.
        this.id = saleLocation.id + "-" + pickupLocation.id;
    }
}
