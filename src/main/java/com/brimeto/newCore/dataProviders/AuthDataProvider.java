/*
 * Obtains OAuth2 tokens from the phone API and keeps them, encrypted, in UserSettingsManager. The
 * sign-in methods and refreshToken all build their form with buildAuthParams, which picks a grant
 * from the arguments and from what is already stored. Each non-null token response goes through
 * storeTokens, which encrypts the tokens, records when each stops being current and saves the user
 * id read from the access token. Stored tokens are decrypted with the same static cipher before
 * they are sent back to the server.
 */
package com.brimeto.newCore.dataProviders;

import android.util.Base64;

import com.brimeto.core.AesCipher;
import com.brimeto.core.UserSettingsManager;
import com.brimeto.newCore.BunnyServiceProvider;
import com.brimeto.newCore.jsonMirrors.StatusOnlyJM;
import com.brimeto.newCore.jsonMirrors.oauth2.OAuth2TokenJM;

import io.reactivex.Observable;
import io.reactivex.ObservableSource;
import io.reactivex.functions.Function;
import io.reactivex.schedulers.Schedulers;

import java.io.IOException;
import java.math.BigInteger;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

import retrofit2.Call;
import retrofit2.Response;

public class AuthDataProvider extends BaseDataProvider {

    /**
     * Lifetime in milliseconds added to the current time when a refresh token is stored; it is not
     * taken from the server response.
     */
    private static final BigInteger refreshTokenTtlMs = new BigInteger("2134967296");

    /**
     * Fallback lifetime in seconds, used by normalizeExpiresIn when the server reports none;
     * storeTokens multiplies it by 1000.
     */
    private static int defaultExpiresIn = 3500;
    /**
     * Encrypts tokens in storeTokens and decrypts the stored values in buildAuthParams.
     */
    private static final AesCipher tokenCipher = new AesCipher();
    private static AuthDataProvider instance = null;

    /**
     * Creates the provider on the first call and returns the same object on every later call.
     */
    public static AuthDataProvider getInstance() {
        if (AuthDataProvider.instance == null)
            AuthDataProvider.instance = new AuthDataProvider();
        return AuthDataProvider.instance;
    }

    /**
     * Signs in through a named channel. Only the channel value "sms" selects the phone branch of
     * buildAuthParams; any other value falls through to the later branches. The request runs on
     * the io scheduler and emits one ok status once the tokens are stored.
     */
    public Observable<StatusOnlyJM> signInWithChannel(String username, String password, String channel) {
        return processObservable(BunnyServiceProvider.getPhoneApi().requestToken(buildAuthParams(username, password, channel, false)))
                .concatMap(tokenResponseHandler())
                .subscribeOn(Schedulers.io());
    }

    /**
     * Signs in with username and password, but a stored refresh token still takes precedence in
     * buildAuthParams, so the credentials are sent only when no refresh token is kept. isOTP only
     * matters on the anonymous branch.
     */
    public Observable<StatusOnlyJM> signInWithCredentials(String username, String password, boolean isOTP) {
        return processObservable(BunnyServiceProvider.getPhoneApi().requestToken(buildAuthParams(username, password, null, isOTP)))
                .concatMap(tokenResponseHandler())
                .subscribeOn(Schedulers.io());
    }


    /**
     * Refreshes synchronously on the calling thread and reports the outcome as a status instead of
     * throwing. With all arguments null, buildAuthParams sends the stored refresh token if there
     * is one, and otherwise asks for an anonymous token.
     */
    public StatusOnlyJM refreshToken() {

        OAuth2TokenJM json = null;
        Call<OAuth2TokenJM> call = BunnyServiceProvider.getPhoneApi().requestTokenCall(buildAuthParams(null, null, null, false));
        Response<OAuth2TokenJM> response = null;
        try {
            response = call.execute();
            if (response.isSuccessful()) {
                json = response.body();
            } else {
                // A non-successful HTTP reply and a null body both produce the same error status
                // with code 4, while an IOException produces a status built from the exception.
                return new StatusOnlyJM(new Exception("Token error"), 4);
            }
        } catch (IOException e) {
            e.printStackTrace();
            return new StatusOnlyJM(e);
        }

        StatusOnlyJM result;

        if (json != null) {
            storeTokens(json);
            result = new StatusOnlyJM("ok");
        } else
            result = new StatusOnlyJM(new Exception("Token error"), 4);

        return result;
    }


    /*-------------------------------------------------------------------------------
    *
    *                       OAUTH
    *
    *------------------------------------------------------------------------------*/
    private Map<String, String> buildAuthParams(final String username, final String password, final String amr, boolean isOTPRequest) {
        // Branches are tried in order: sms channel, stored refresh token, username with password,
        // then anonymous client credentials. The stored token values are kept encrypted, so each
        // one is decrypted before it goes into the form.
        final String refToken = UserSettingsManager.getInstance().getString(UserSettingsManager.SettingsKeys.USER_OAUTH2_REFRESH_TOKEN);
        final String token = UserSettingsManager.getInstance().getString(UserSettingsManager.SettingsKeys.USER_OAUTH2_TOKEN);
        final Map<String, String> params = new HashMap<>();
        if ("sms".equals(amr)) {
            // Strips phone formatting before sending; for example "(12) 34-56" becomes "123456".
            final String phone = username.replace("-", "").replace("(", "").replace(")", "").replaceAll(" ", "");
            params.put("grant_type", "user_channel");
            params.put("scope", "api.mobile offline_access");
            params.put("username", phone);
            params.put("password", password);
            params.put("amr", amr);
            final String tokenOld = UserSettingsManager.getInstance().getString(UserSettingsManager.SettingsKeys.USER_OAUTH2_TOKEN_OLD);
            // The previously kept token is sent in preference to the current one when both exist.
            if (tokenOld != null) {
                params.put("token", tokenCipher.decrypt(tokenOld));
            } else if (token != null) {
                params.put("token", tokenCipher.decrypt(token));
            }
        } else if (refToken != null && !refToken.isEmpty()) {
            //рефреш с хранимым рефреш токеном
            final String refTokenEnc = tokenCipher.decrypt(refToken);
            params.put("grant_type", "refresh_token");
            params.put("scope", "api.mobile offline_access");
            params.put("refresh_token", refTokenEnc);
        } else if (username != null && !username.isEmpty() && password != null && !password.isEmpty()) {
            //залогиниться по логину и паролю
            params.put("grant_type", "user_channel");
            params.put("scope", "api.mobile offline_access");
            params.put("username", username);
            params.put("password", password);
            final String tokenOld = UserSettingsManager.getInstance().getString(UserSettingsManager.SettingsKeys.USER_OAUTH2_TOKEN_OLD);
            if (tokenOld != null) {
                params.put("token", tokenCipher.decrypt(tokenOld));
            } else if (token != null) {
                params.put("token", tokenCipher.decrypt(token));
            }
        } else {
            //авторизоваться анонимно
            params.put("grant_type", "client_credentials_mms");
            params.put("scope", "api.mobile");
            // On the anonymous branch the current token is attached only when this is not an OTP
            // request.
            if (!isOTPRequest && token != null) {
                params.put("token", tokenCipher.decrypt(token));
            }
        }
        return params;
    }

    /**
     * Turns a token response into one ok status after storing its tokens; a null response becomes
     * a no_refresh_token error.
     */
    private Function<OAuth2TokenJM, ObservableSource<? extends StatusOnlyJM>> tokenResponseHandler() {

        return new Function<OAuth2TokenJM, ObservableSource<? extends StatusOnlyJM>>() {
            @Override
            public ObservableSource<? extends StatusOnlyJM> apply(OAuth2TokenJM json) throws Exception {
                Observable<StatusOnlyJM> result;
                if (json != null) {
                    storeTokens(json);
                    result = Observable.just(new StatusOnlyJM("ok"));
                } else {
                    result = Observable.error(new Exception("no_refresh_token"));
                }
                return result;
            }
        };
    }

    /**
     * Each token is written only when present, so a response without a refresh token leaves the
     * stored refresh token and its expiry unchanged.
     */
    private void storeTokens(OAuth2TokenJM json) {

        if (json.accessToken != null) {
            UserSettingsManager.getInstance().putString(tokenCipher.encrypt(json.accessToken), UserSettingsManager.SettingsKeys.USER_OAUTH2_TOKEN);
            int expiresIn = normalizeExpiresIn(json.expiresIn);
            // Expiry is the current time plus the lifetime in seconds times 1000; for example,
            // expiresIn 0 becomes 3500, giving now plus 3,500,000 ms.
            UserSettingsManager.getInstance().putLong(System.currentTimeMillis() + expiresIn * 1000, UserSettingsManager.SettingsKeys.USER_OAUTH2_TOKEN_ACTUALITY);
        }

        if (json.refreshToken != null) {
            UserSettingsManager.getInstance().putString(tokenCipher.encrypt(json.refreshToken), UserSettingsManager.SettingsKeys.USER_OAUTH2_REFRESH_TOKEN);
            UserSettingsManager.getInstance().putLong(System.currentTimeMillis() + refreshTokenTtlMs.longValue(), UserSettingsManager.SettingsKeys.USER_OAUTH2_REFRESH_TOKEN_ACTUALITY);
            // The user id is updated only when a refresh token arrives, and it is parsed from the
            // access token of the same response; it is null when that access token is null or
            // empty.
            UserSettingsManager.getInstance().putString(extractUserId(json.accessToken), UserSettingsManager.SettingsKeys.USER_ID);
        }
    }


    /**
     * Takes the text between the first and last dot, as in the payload segment of a JWT, and maps
     * '-' and '_' to '+' and '/'. It then Base64-decodes that text and reads the "sub" claim; for
     * "h.p.s" only "p" is decoded. JSON and null pointer errors are printed and leave the result
     * null.
     */
    public String extractUserId(String token) {
        String userId = null;
        try {
            if (token == null || token.isEmpty())
                return userId;
            final String claim = token.substring(token.indexOf('.') + 1, token.lastIndexOf('.')).replace('-', '+').replace('_', '/');
            final JSONObject claims = new JSONObject(new String(Base64.decode(claim.getBytes(), Base64.DEFAULT)));
            userId = claims.getString("sub");
        } catch (JSONException e) {
            e.printStackTrace();
        } catch (NullPointerException e) {
            e.printStackTrace();
        }
        return userId;
    }

    /**
     * Zero or negative lifetimes become defaultExpiresIn; positive values pass through unchanged.
     */
    public int normalizeExpiresIn(int expiresIn) {
        if (expiresIn <= 0) {
            expiresIn = defaultExpiresIn;
        }
        return expiresIn;
    }
}
