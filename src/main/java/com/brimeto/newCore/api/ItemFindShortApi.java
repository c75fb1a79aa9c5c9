/*
 * Posts a caller-built body to the short item lookup and emits the decoded result mirror for each
 * subscription.
 */
package com.brimeto.newCore.api;

import com.brimeto.newCore.jsonMirrors.item.ItemFindShortJM;

import io.reactivex.Observable;

import okhttp3.RequestBody;

import retrofit2.http.Body;
import retrofit2.http.POST;

public interface ItemFindShortApi {
    @POST("item.find_short")
    Observable<ItemFindShortJM> findShort(@Body RequestBody requestBody);
}
