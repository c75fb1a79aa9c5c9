/*
 * Builds request bodies for the promotions API and returns the replies as RxJava streams. Each
 * method puts its parameters into a map, turns the map into a body with toJsonBody, and wraps the
 * API call with one of the base class's wrappers. The article, gift and discount lookups use
 * neverObservable or neverSingle, and the campaign lookups use processObservable. The sale
 * location comes from the caller as an optional argument or from SaleLocationDataProvider. A
 * single instance is created on the first getInstance call.
 */
package com.brimeto.newCore.dataProviders;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.brimeto.newCore.ApiProvider;
import com.brimeto.newCore.jsonMirrors.ArticleInjectionsJM;
import com.brimeto.newCore.jsonMirrors.promo.CampaignJM;
import com.brimeto.newCore.jsonMirrors.promo.DiscountInjectionsJM;
import com.brimeto.newCore.jsonMirrors.promo.GiftInjectionsJM;
import com.brimeto.newCore.jsonMirrors.promo.service.FindByArticleJM;

import io.reactivex.Observable;
import io.reactivex.Single;
import io.reactivex.functions.Function;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import okhttp3.RequestBody;

public class PromoDataProvider extends BaseDataProvider
{
    private static PromoDataProvider instance = null;

    private PromoDataProvider() {}

    public static PromoDataProvider getInstance()
    {
        // The instance is created on the first call and returned on every later one.
        if (instance == null)
        {
            instance = new PromoDataProvider();
        }

        return instance;
    }

    public Observable<FindByArticleJM> findArticleInjections(ArrayList<Integer> ids, String saleLocationId)
    {
        Map<String, Object> requestParams = new HashMap<>();
        requestParams.put("articles", ids);
        // sale_location_id is left out of the body when it is null, not sent as null.
        if (saleLocationId != null)
            requestParams.put("sale_location_id", saleLocationId);
        RequestBody requestBody = toJsonBody(requestParams);
        Observable<FindByArticleJM> call =
                neverObservable(ApiProvider.getPromoApi().findByArticle(requestBody));
        return call;
    }

    /**
     * Asks for the bundle_benefit_articles injection for the given basket and articles, with
     * request version 1 and the basket_lines_page url type.
     */
    public Observable<GiftInjectionsJM> getGiftInjections(String basketId, ArrayList<Integer> articles, String saleLocationId)
    {
        ArrayList<String> injections = new ArrayList<>();
        injections.add("bundle_benefit_articles");
        Map<String, Object> requestParams = new HashMap<>();
        requestParams.put("version", 1);
        requestParams.put("basket3_id", basketId);
        requestParams.put("articles", articles);
        requestParams.put("injections", injections);
        requestParams.put("url_type", "basket_lines_page");
        if (saleLocationId != null)
            requestParams.put("sale_location_id", saleLocationId);
        RequestBody requestBody = toJsonBody(requestParams);
        return neverObservable(ApiProvider.getPromoApi().getGiftInjections(requestBody));
    }

    /**
     * Asks for the prepayment_discount injection together with the hint extra for the given
     * articles.
     */
    public Observable<DiscountInjectionsJM> getDiscountInjections(ArrayList<Integer> articles, String saleLocationId)
    {
        ArrayList<String> injections = new ArrayList<>();
        injections.add("prepayment_discount");
        ArrayList<String> extras = new ArrayList<>();
        extras.add("hint");
        Map<String, Object> requestParams = new HashMap<>();
        requestParams.put("version", 1);
        requestParams.put("articles", articles);
        requestParams.put("injections", injections);
        requestParams.put("extras", extras);
        if (saleLocationId != null)
            requestParams.put("sale_location_id", saleLocationId);
        RequestBody requestBody = toJsonBody(requestParams);
        return neverObservable(ApiProvider.getPromoApi().getDiscountInjections(requestBody));
    }

    /**
     * Looks up item_of_the_day campaigns for the current sale location and emits the first code of
     * the first campaign in the reply.
     */
    public Observable<String> getItemOfTheDayCampaignCode()
    {
        final String saleLocationId = SaleLocationDataProvider.getInstance().getSaleLocationId();
        Map<String, Object> requestParams = new HashMap<>();
        requestParams.put("sale_location_id", saleLocationId);
        requestParams.put("campaign_type_codes", new String[]{"item_of_the_day"});
        RequestBody requestBody = toJsonBody(requestParams);
        Observable<JsonArray> observable = processObservable(ApiProvider.getPromoApi().findCampaignsByTypes(requestBody));
        return observable.map(new Function<JsonArray, String>() {
            @Override
            public String apply(JsonArray list) throws Exception {
                // Only the first campaign in the reply is read, and only its first code is
                // emitted.
                JsonObject installedCampaign = list.get(0).getAsJsonObject();
                JsonArray campaignCodes = installedCampaign.get("campaign_codes").getAsJsonArray();
                if (campaignCodes != null && campaignCodes.size() > 0)
                    return campaignCodes.get(0).getAsString();

                // Throwing inside map ends the stream with this error, for example when the first
                // campaign has an empty campaign_codes array.
                throw new Exception("campaigns are empty!");
            }
        });
    }

    /**
     * Same request as getCampaign, plus include_items set to false.
     */
    public Observable<CampaignJM> getCampaignWithoutItems(String campaignCode)
    {
        Map<String, Object> requestParams = new HashMap<>();
        requestParams.put("campaign_code", campaignCode);
        requestParams.put("include_items", false);
        RequestBody requestBody = toJsonBody(requestParams);
        Observable<CampaignJM> observable =
                processObservable(ApiProvider.getPromoApi().getCampaign(requestBody));
        return observable;
    }

    public Observable<CampaignJM> getCampaign(String campaignCode)
    {
        Map<String, Object> requestParams = new HashMap<>();
        requestParams.put("campaign_code", campaignCode);
        RequestBody requestBody = toJsonBody(requestParams);
        Observable<CampaignJM> observable =
                processObservable(ApiProvider.getPromoApi().getCampaign(requestBody));
        return observable;
    }


    /**
     * The sale location is read from SaleLocationDataProvider when the request is built, not when
     * the Single is subscribed.
     */
    public Single<ArticleInjectionsJM> getArticleInjections(int articleId)
    {
        Map<String, Object> requestParams = new HashMap<>();
        requestParams.put("article", articleId);
        requestParams.put("sale_location_id", SaleLocationDataProvider.getInstance().getSaleLocationId());
        RequestBody requestBody = toJsonBody(requestParams);
        Single<ArticleInjectionsJM> call =
                neverSingle(ApiProvider.getPromoApi().findInjectionsByArticle(requestBody));
        return call;
    }
}
