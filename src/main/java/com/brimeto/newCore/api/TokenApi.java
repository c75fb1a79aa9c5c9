/*
 * Requests a token with a form-encoded body built from the map, and Retrofit rejects a null key or
 * value in it. The Call variant can run synchronously with execute(), while the Observable one
 * fits reactive chains.
 */
package com.brimeto.newCore.api;

import com.brimeto.newCore.jsonMirrors.oauth2.OAuth2TokenJM;

import io.reactivex.Observable;

import java.util.Map;

import retrofit2.Call;
import retrofit2.http.FieldMap;
import retrofit2.http.FormUrlEncoded;
import retrofit2.http.POST;

public interface TokenApi {
    @FormUrlEncoded
    @POST("user.connect.token")
    Observable<OAuth2TokenJM> requestToken(@FieldMap Map<String, String> requestBody);

    @FormUrlEncoded
    @POST("user.connect.token")
    Call<OAuth2TokenJM> requestTokenCall(@FieldMap Map<String, String> requestBody);
}
