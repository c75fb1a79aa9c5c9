/*
 * Returns the raw, unparsed response; the leading slash makes Retrofit resolve the path against
 * the host root, ignoring any path in the base URL.
 */
package com.brimeto.newCore.api;

import io.reactivex.Single;

import java.util.Map;

import okhttp3.ResponseBody;

import retrofit2.http.Body;
import retrofit2.http.POST;

public interface FastFilterApi {
    @POST("/fast_filters.find_by_url")
    Single<ResponseBody> findByUrl(@Body Map<String, String> requestBody);
}
