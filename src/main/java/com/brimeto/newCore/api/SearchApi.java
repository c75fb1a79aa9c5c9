/*
 * Search calls take a plain map that the registered Retrofit converter serializes into the body,
 * unlike the prebuilt bodies elsewhere. findItemsShort yields an untyped Gson object read by field
 * name, and the two list calls need a JSON array reply.
 */
package com.brimeto.newCore.api;

import com.google.gson.JsonObject;
import com.brimeto.core.data.bunnyObjects.SearchSuggestion;
import com.brimeto.newCore.jsonMirrors.search.SearchSortingJM;

import io.reactivex.Observable;

import java.util.ArrayList;
import java.util.Map;

import retrofit2.http.Body;
import retrofit2.http.POST;

public interface SearchApi {
    @POST("search.find_items_short")
    Observable<JsonObject> findItemsShort(@Body Map<String, Object> requestBody);

    @POST("search.get_sorting")
    Observable<ArrayList<SearchSortingJM>> getSorting(@Body Map<String, Object> requestBody);

    @POST("user_tracking.search_suggestions")
    Observable<ArrayList<SearchSuggestion>> getSearchSuggestions(@Body Map<String, Object> requestBody);
}
