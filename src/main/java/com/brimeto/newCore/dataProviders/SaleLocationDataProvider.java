/*
 * Loads pickup locations from the sale location API and gives access to the current sale location
 * id. Both lookups post the same eight extras and ask only for active locations. One selects by
 * the ids of given pickup points, the other by a sale location group id. The map of parameters
 * becomes a request body through toJsonBody and is wrapped with processObservable. One instance,
 * created lazily by a holder class, serves every caller.
 */
package com.brimeto.newCore.dataProviders;

import com.brimeto.core.dataModels.SaleLocationManager;
import com.brimeto.newCore.ApiProvider;
import com.brimeto.newCore.dataTransferObjects.PickupPointDTO;
import com.brimeto.newCore.jsonMirrors.salelocation.PickupLocationAllShortJM;

import io.reactivex.Observable;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import okhttp3.RequestBody;

public class SaleLocationDataProvider extends BaseDataProvider
{
    private static final String TAG = SaleLocationDataProvider.class.getSimpleName();

    private SaleLocationDataProvider() {}

    /**
     * The JVM initializes InstanceHolder once, on the first call, so every caller shares one
     * object.
     */
    public static SaleLocationDataProvider getInstance()
    {
        return InstanceHolder.INSTANCE;
    }

    @Override
    public Object clone() throws CloneNotSupportedException {
        // Blocks copying the single instance through clone().
        throw new CloneNotSupportedException();
    }

    public Observable<ArrayList<PickupLocationAllShortJM>> getPickupLocations(ArrayList<PickupPointDTO> pickupPoints)
    {
        ArrayList<String> pickupLocationIds = new ArrayList<>();
        // Only the id of each point is sent, in list order; a null list throws here, and an empty
        // list sends an empty id list.
        for (PickupPointDTO pickupPoint : pickupPoints)
        {
            pickupLocationIds.add(pickupPoint.id);
        }

        // Same extras as getPickupLocationsByGroup, so both calls return the same location fields.
        ArrayList<String> extras = new ArrayList<>();
        extras.add("type");
        extras.add("latitude");
        extras.add("longitude");
        extras.add("hours");
        extras.add("subway_stations");
        extras.add("pedestrian_route_text");
        extras.add("max_storage_duration");
        extras.add("site_owner");

        Map<String, Object> requestParams = new HashMap<>();
        requestParams.put("pickup_location_ids", pickupLocationIds);
        requestParams.put("show_only_active", true);
        requestParams.put("extras", extras);
        RequestBody requestBody = toJsonBody(requestParams);
        Observable<ArrayList<PickupLocationAllShortJM>> observable =
                processObservable(ApiProvider.getSaleLocationApi().getPickupLocationsShort(requestBody));
        return observable;
    }

    public Observable<ArrayList<PickupLocationAllShortJM>> getPickupLocationsByGroup(String sale_location_group_id)
    {
        ArrayList<String> extras = new ArrayList<>();
        extras.add("type");
        extras.add("latitude");
        extras.add("longitude");
        extras.add("hours");
        extras.add("subway_stations");
        extras.add("pedestrian_route_text");
        extras.add("max_storage_duration");
        extras.add("site_owner");

        Map<String, Object> requestParams = new HashMap<>();
        requestParams.put("show_only_active", true);
        requestParams.put("extras", extras);
        requestParams.put("sale_location_group_id", sale_location_group_id);
        RequestBody requestBody = toJsonBody(requestParams);
        Observable<ArrayList<PickupLocationAllShortJM>> observable =
                processObservable(ApiProvider.getSaleLocationApi().getPickupLocationsShort(requestBody));
        return observable;
    }

    /**
     * Reads the id from SaleLocationManager on each call; nothing is cached in this class.
     */
    public String getSaleLocationId()
    {
        return SaleLocationManager.getSaleLocationId();
    }

    private static class InstanceHolder
    {
        private static final SaleLocationDataProvider INSTANCE = new SaleLocationDataProvider();
    }
}
