/*
 * Retrofit service for blog data: getCategories declares no body, so Retrofit sends an empty POST
 * body, while getPosts serializes its map through the registered converter.
 */
package com.brimeto.newCore.api;

import com.brimeto.core.data.blog.BlogCategoryTable;
import com.brimeto.core.data.blog.BlogItem;

import io.reactivex.Observable;

import java.util.ArrayList;
import java.util.Map;

import retrofit2.http.Body;
import retrofit2.http.POST;

public interface BlogApi {
    @POST("blog.category.all")
    Observable<ArrayList<BlogCategoryTable>> getCategories();

    @POST("blog.post.all")
    Observable<ArrayList<BlogItem>> getPosts(@Body Map<String, Object> requestBody);
}
