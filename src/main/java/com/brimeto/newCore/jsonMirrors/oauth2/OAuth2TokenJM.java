/*
 * Gson maps the token reply's JSON keys onto these public fields, marked @Expose for
 * exposure-filtered Gson instances.
 */
package com.brimeto.newCore.jsonMirrors.oauth2;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

/**
 * Reply of user.connect.token.
 */
public class OAuth2TokenJM {
    @SerializedName("access_token")
    @Expose
    public String accessToken;

    @SerializedName("refresh_token")
    @Expose
    public String refreshToken;

    /**
     * Stays 0 if the reply lacks this key.
     */
    @SerializedName("expires_in")
    @Expose
    public int expiresIn;
}
