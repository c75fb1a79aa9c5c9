/*
 * Retrofit service for promotion lookups. It mixes Observable and Single results, and both typed
 * mirrors and raw Gson trees. Each call sends its caller-built body unchanged.
 */
package com.brimeto.newCore.api;

import com.google.gson.JsonArray;
import com.brimeto.newCore.jsonMirrors.ArticleInjectionsJM;
import com.brimeto.newCore.jsonMirrors.promo.CampaignJM;
import com.brimeto.newCore.jsonMirrors.promo.DiscountInjectionsJM;
import com.brimeto.newCore.jsonMirrors.promo.GiftInjectionsJM;
import com.brimeto.newCore.jsonMirrors.promo.service.FindByArticleJM;

import io.reactivex.Observable;
import io.reactivex.Single;

import okhttp3.RequestBody;

import retrofit2.http.Body;
import retrofit2.http.POST;

public interface PromoApi {

    @POST("promo.service.find_by_article")
    Observable<FindByArticleJM> findByArticle(@Body RequestBody requestBody);

    /**
     * This method and the next post to the same endpoint and differ only in the type the reply is
     * decoded into. The caller picks gift or discount parsing by choosing the method, while the
     * payload decides what the server returns.
     */
    @POST("promo.injections")
    Observable<GiftInjectionsJM> getGiftInjections(@Body RequestBody requestBody);

    @POST("promo.injections")
    Observable<DiscountInjectionsJM> getDiscountInjections(@Body RequestBody requestBody);

    /**
     * Returns an untyped Gson JsonArray, so callers read campaign fields by name and no mirror
     * class checks their shape.
     */
    @POST("promo.campaigns.find_by_types")
    Observable<JsonArray> findCampaignsByTypes(@Body RequestBody requestBody);

    @POST("promo.campaign")
    Observable<CampaignJM> getCampaign(@Body RequestBody requestBody);

    @POST("promo.injections.find_by_article")
    Single<ArticleInjectionsJM> findInjectionsByArticle(@Body RequestBody requestBody);

}
