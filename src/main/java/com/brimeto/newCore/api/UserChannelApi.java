/*
 * Reads returns and short favorite items, and changes favorites and the sale location for the user
 * channel. The add, remove and set calls emit raw, unparsed ResponseBody values, so their outcome
 * is the HTTP status alone.
 */
package com.brimeto.newCore.api;

import com.brimeto.core.notificationObjects.OrderReturnsJM;
import com.brimeto.newCore.jsonMirrors.userChannel.FavoriteItemsShortJM;

import io.reactivex.Observable;

import java.util.ArrayList;

import okhttp3.RequestBody;
import okhttp3.ResponseBody;

import retrofit2.http.Body;
import retrofit2.http.POST;

public interface UserChannelApi {
    @POST("mobile.user_channel.returns")
    Observable<OrderReturnsJM> getReturns(@Body RequestBody requestBody);

    /**
     * Unlike its neighbours, this path has no mobile prefix, so it names a different endpoint on
     * the same base URL.
     */
    @POST("user_channel.set_sale_location_id")
    Observable<ResponseBody> setSaleLocationId(@Body RequestBody requestBody);

    @POST("mobile.user_channel.favorite_items.add")
    Observable<ResponseBody> addFavoriteItem(@Body RequestBody requestBody);

    @POST("mobile.user_channel.favorite_items.remove")
    Observable<ResponseBody> removeFavoriteItem(@Body RequestBody requestBody);

    /**
     * Needs a JSON array reply, which the converter decodes into one short mirror per favorite
     * item.
     */
    @POST("mobile.user_channel.favorite_items.short")
    Observable<ArrayList<FavoriteItemsShortJM>> getFavoriteItemsShort(@Body RequestBody requestBody);
}
