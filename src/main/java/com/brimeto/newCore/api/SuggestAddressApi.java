/*
 * Sends an address query to the external suggestion endpoint and emits the decoded suggestion
 * mirror for each subscription.
 */
package com.brimeto.newCore.api;

import com.brimeto.newCore.jsonMirrors.dadata.SuggestAddressJM;

import io.reactivex.Observable;

import okhttp3.RequestBody;

import retrofit2.http.Body;
import retrofit2.http.POST;

public interface SuggestAddressApi {
    @POST("external.dadata.suggest_address")
    Observable<SuggestAddressJM> suggestAddress(@Body RequestBody requestBody);
}
