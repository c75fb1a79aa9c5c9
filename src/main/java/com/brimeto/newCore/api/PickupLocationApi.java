/*
 * Loads short pickup location records; the server must reply with a JSON array, which the
 * converter decodes into an ArrayList of one mirror per location.
 */
package com.brimeto.newCore.api;

import com.brimeto.newCore.jsonMirrors.salelocation.PickupLocationAllShortJM;

import io.reactivex.Observable;

import java.util.ArrayList;

import okhttp3.RequestBody;

import retrofit2.http.Body;
import retrofit2.http.POST;

public interface PickupLocationApi {
    @POST("sale_location.pickup_location.all_short")
    Observable<ArrayList<PickupLocationAllShortJM>> getPickupLocationsShort(@Body RequestBody requestBody);
}
