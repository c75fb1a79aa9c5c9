/*
 * Fetches delivery rates by article as a JSON array, decoded into the same offer mirror type that
 * the basket delivery offers call uses.
 */
package com.brimeto.newCore.api;

import com.brimeto.newCore.jsonMirrors.basket3.GetDeliveryOffersJM;

import io.reactivex.Observable;

import java.util.ArrayList;

import okhttp3.RequestBody;

import retrofit2.http.Body;
import retrofit2.http.POST;

public interface LogisticsApi {
    @POST("logistics.rates_by_articles")
    Observable<ArrayList<GetDeliveryOffersJM>> getRatesByArticles(@Body RequestBody requestBody);
}
