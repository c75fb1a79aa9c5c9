/*
 * Builds two Retrofit clients on first use, both against the Keystore release base URL, and hands
 * out one cached API proxy per interface. Every getter except getPhoneApi goes through
 * getRetrofit. Its OkHttp client runs AuthInterceptor, which adds the Bunny request headers and,
 * for token-checked paths, checks and refreshes the OAuth2 token through OAuth2TokenManager and
 * AuthDataProvider before attaching a Bearer header. getPhoneApi uses getHeaderRetrofit instead,
 * whose client sends Basic credentials. Both clients log through the shared masking logger and use
 * 15-second connect, write and read timeouts. All state sits in static fields that are filled
 * lazily and then reused for the life of the process.
 */
package com.brimeto.newCore;

import android.util.Base64;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.brimeto.Keystore;
import com.brimeto.core.CoreUtils;
import com.brimeto.core.UserSettingsManager;
import com.brimeto.core.dataModels.bunny.AccountDataModel;
import com.brimeto.newCore.api.BasketApi;
import com.brimeto.newCore.api.BlogApi;
import com.brimeto.newCore.api.FastFilterApi;
import com.brimeto.newCore.api.ItemFindShortApi;
import com.brimeto.newCore.api.LogisticsApi;
import com.brimeto.newCore.api.LotteryApi;
import com.brimeto.newCore.api.PickupLocationApi;
import com.brimeto.newCore.api.PromoApi;
import com.brimeto.newCore.api.QuestionApi;
import com.brimeto.newCore.api.ReviewApi;
import com.brimeto.newCore.api.SearchApi;
import com.brimeto.newCore.api.SuggestAddressApi;
import com.brimeto.newCore.api.TokenApi;
import com.brimeto.newCore.api.UserApi;
import com.brimeto.newCore.api.UserChannelApi;
import com.brimeto.newCore.dataProviders.AuthDataProvider;
import com.brimeto.newCore.dataProviders.UserInfoDataProvider;
import com.brimeto.newCore.jsonMirrors.StatusOnlyJM;

import java.io.IOException;
import java.util.UUID;
import java.util.concurrent.TimeUnit;

import okhttp3.Interceptor;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.logging.HttpLoggingInterceptor;
import retrofit2.Retrofit;
import retrofit2.adapter.rxjava2.RxJava2CallAdapterFactory;
import retrofit2.converter.gson.GsonConverterFactory;

/**
 * Lazily builds the shared Retrofit clients and caches one API instance per interface.
 */
public class BunnyServiceProvider {
    /**
     * Each field caches the proxy of one getter, matched by type rather than by name: for example,
     * authApi holds the BasketApi returned by getApi. A field stays null until its getter first
     * runs.
     */
    private static BasketApi authApi = null;
    private static PromoApi userApi = null;
    private static ItemFindShortApi bookingApi = null;
    private static UserChannelApi orderApi = null;
    private static PickupLocationApi profileApi = null;
    private static SuggestAddressApi cartApi = null;
    private static LogisticsApi reviewApi = null;
    private static SearchApi addressApi = null;
    private static QuestionApi wishlistApi = null;
    private static BlogApi basketApi = null;
    private static ReviewApi notificationApi = null;
    private static TokenApi phoneApi = null;
    private static UserApi paymentApi = null;

    private static LotteryApi couponApi = null;
    private static FastFilterApi searchApi = null;


    private static Retrofit retrofit = null;
    private static Retrofit headerRetrofit = null;
    private static Retrofit fallbackRetrofit = null;

    /**
     * Both are created once inside getRetrofit and shared by every proxy built from retrofit;
     * headerApiClient below does not use them.
     */
    private static OkHttpClient apiClient;
    private static AuthInterceptor authInterceptor;

    /**
     * The client and Retrofit are built only while retrofit is null. Interceptors run in the order
     * added, so the logging interceptor sees the headers AuthInterceptor has already added.
     */
    private static Retrofit getRetrofit() {
        if (retrofit == null) {
            if (apiClient == null) {
                if (authInterceptor == null)
                    authInterceptor = new AuthInterceptor();
                apiClient = new OkHttpClient.Builder()
                        .addInterceptor(authInterceptor)
                        .addInterceptor(new HttpLoggingInterceptor(logger).setLevel(HttpLoggingInterceptor.Level.BODY))
                        .connectTimeout(15, TimeUnit.SECONDS)
                        .writeTimeout(15, TimeUnit.SECONDS)
                        .readTimeout(15, TimeUnit.SECONDS)
                        .build();
            }

            // Date fields are read and written in this pattern, with no time zone part; the
            // converter in getHeaderRetrofit uses Gson defaults instead.
            Gson gson = new GsonBuilder().setDateFormat("yyyy-MM-dd'T'HH:mm:ss").create();
            retrofit = new Retrofit.Builder().baseUrl(Keystore.getBunnyReleaseUrl())
                    .addCallAdapterFactory(RxJava2CallAdapterFactory.create())
                    .addConverterFactory(GsonConverterFactory.create(gson))
                    .client(apiClient)
                    .build();
        }

        return retrofit;
    }


    /**
     * Sends every HTTP log line, including full bodies, to CoreUtils.logDebug under the OkHttp
     * tag. Authorization and X-Api-Key header values are masked.
     */
    private static HttpLoggingInterceptor.Logger logger = new HttpLoggingInterceptor.Logger() {
        @Override
        public void log(String s) {
            // regionMatches with ignoreCase true compares only the first 14 or 10 characters, so
            // "authorization: Bearer abc" becomes "authorization: ***". The text is kept up to the
            // first colon, and all other lines pass through unchanged.
            if (s.regionMatches(true, 0, "Authorization:", 0, 14)
                    || s.regionMatches(true, 0, "X-Api-Key:", 0, 10)) {
                s = s.substring(0, s.indexOf(':') + 1) + " ***";
            }
            CoreUtils.logDebug("OkHttp", s);
        }
    };

    /*****************************************************
     * Для запросеа рефреш токена
     *****************************************************/
    private static final OkHttpClient headerApiClient = new OkHttpClient.Builder()
            .addInterceptor(new Interceptor() {
                // headerApiClient is built during class initialization, and static fields
                // initialize in textual order, so logger must stay declared above it or the
                // logging interceptor here would be handed null. The same instance also serves as
                // the lock in AuthInterceptor.
                @Override
                public Response intercept(Interceptor.Chain chain) throws IOException {
                    // Basic credentials come from the Keystore secret combination. They are
                    // encoded with Base64.NO_WRAP so no line break corrupts the header value.
                    Request originalRequest = chain.request();
                    //Add headers to ALL requests
                    String encoded = Base64.encodeToString(Keystore.getOAuthSecretCombination("release", false).getBytes("UTF-8"), Base64.NO_WRAP).trim();
                    // Headers are appended with addHeader, and method and body are copied from the
                    // original, so only headers change. Each request gets a fresh UUID, and the
                    // session id is read again on every call.
                    Request.Builder builder = originalRequest.newBuilder()
                            .addHeader("Authorization", "Basic " + encoded)
                            .addHeader("Content-Type", "application/x-xxx-form-urlencoded")
                            .addHeader("X-Bunny-Request-ID", UUID.randomUUID().toString())
                            .addHeader("X-Bunny-Session-ID", UserInfoDataProvider.getInstance().getBasketSessionId())
                            .addHeader("X-Calling-Service", Keystore.getBunnyRonCallingService())
                            .addHeader("X-Calling-Method", Keystore.getBunnyRonCallingMethod())
                            .addHeader("X-Api-Key", Keystore.getBunnyReleaseApiKey())
                            .method(originalRequest.method(), originalRequest.body());

                    return chain.proceed(builder.build());
                }
            })
            .addInterceptor(new HttpLoggingInterceptor(logger).setLevel(HttpLoggingInterceptor.Level.BODY))
            .connectTimeout(15, TimeUnit.SECONDS)
            .writeTimeout(15, TimeUnit.SECONDS)
            .readTimeout(15, TimeUnit.SECONDS)
            .build();


    /**
     * Uses the same base URL and RxJava2 adapter as getRetrofit but runs on headerApiClient, so
     * its requests bypass AuthInterceptor and never receive a Bearer header. In this class only
     * getPhoneApi calls it.
     */
    private static Retrofit getHeaderRetrofit() {
        if (headerRetrofit == null) {

            headerRetrofit = new Retrofit.Builder()
                    .baseUrl(Keystore.getBunnyReleaseUrl())
                    .client(headerApiClient)
                    .addCallAdapterFactory(RxJava2CallAdapterFactory.create())
                    .addConverterFactory(GsonConverterFactory.create())
                    .build();
        }

        return headerRetrofit;
    }


    /**
     * Each getter below creates its proxy from getRetrofit on the first call and returns the
     * cached proxy afterwards.
     */
    public static BasketApi getApi() {
        if (authApi == null) {
            authApi = getRetrofit().create(BasketApi.class);
        }
        return authApi;
    }

    public static PromoApi getUserApi() {
        if (userApi == null) {
            userApi = getRetrofit().create(PromoApi.class);
        }
        return userApi;
    }

    public static ItemFindShortApi getBookingApi() {
        if (bookingApi == null) {
            bookingApi = getRetrofit().create(ItemFindShortApi.class);
        }

        return bookingApi;
    }

    public static UserChannelApi getOrderApi() {
        if (orderApi == null) {
            orderApi = getRetrofit().create(UserChannelApi.class);
        }
        return orderApi;
    }

    public static PickupLocationApi getProfileApi() {
        if (profileApi == null) {
            profileApi = getRetrofit().create(PickupLocationApi.class);
        }
        return profileApi;
    }

    public static SuggestAddressApi getCartApi() {
        if (cartApi == null) {
            cartApi = getRetrofit().create(SuggestAddressApi.class);
        }
        return cartApi;
    }

    public static LogisticsApi getReviewApi() {
        if (reviewApi == null) {
            reviewApi = getRetrofit().create(LogisticsApi.class);
        }
        return reviewApi;
    }

    public static SearchApi getAddressApi() {
        if (addressApi == null) {
            addressApi = getRetrofit().create(SearchApi.class);
        }
        return addressApi;
    }

    public static QuestionApi getWishlistApi() {

        if (wishlistApi == null) {
            wishlistApi = getRetrofit().create(QuestionApi.class);
        }

        return wishlistApi;
    }

    public static BlogApi getBasketApi() {
        if (basketApi == null) {
            basketApi = getRetrofit().create(BlogApi.class);
        }

        return basketApi;
    }

    public static ReviewApi getNotificationApi() {
        if (notificationApi == null) {
            notificationApi = getRetrofit().create(ReviewApi.class);
        }

        return notificationApi;
    }

    /**
     * TokenApi is the one proxy built on the header client, so its requests carry Basic
     * credentials and skip the token check in AuthInterceptor.
     */
    public static TokenApi getPhoneApi() {
        if (phoneApi == null) {
            phoneApi = getHeaderRetrofit().create(TokenApi.class);
        }

        return phoneApi;
    }

    public static UserApi getPaymentApi() {
        if (paymentApi == null) {
            paymentApi = getRetrofit().create(UserApi.class);
        }

        return paymentApi;
    }

    public static LotteryApi getCouponApi() {
        if (couponApi == null) {
            couponApi = getRetrofit().create(LotteryApi.class);
        }

        return couponApi;
    }

    public static FastFilterApi getSearchApi() {
        if (searchApi == null) {
            searchApi = getRetrofit().create(FastFilterApi.class);
        }

        return searchApi;
    }

    /**
     * Чтобы бек знал на каком устройстве работает клиент
     */
    public static String getCallingDevice() {
        // CoreUtils.isTablet decides which of the two Keystore source strings is reported.
        if (CoreUtils.isTablet()) {
            return Keystore.getBunnyInitiatedSourceTablet();
        } else {
            return Keystore.getBunnyInitiatedSourcePhone();
        }
    }

    public static String getSource() {
        return Keystore.getBunnySource();
    }

    /**
     * Application interceptor installed only on apiClient; it adds the Bunny headers to every
     * request and runs the OAuth2 check before the request is sent on the token-checked paths.
     */
    private static class AuthInterceptor implements Interceptor {
        private AuthInterceptor() {
        }

        @Override
        public Response intercept(Interceptor.Chain chain) throws IOException {
            Request request = chain.request();

            // X-Bunny-Session-ID is read from UserInfoDataProvider on each call, so a session
            // change applies from the next request on.
            Request.Builder builder = request.newBuilder()
                    .addHeader("Accept", "application/json")
                    .addHeader("Content-Type", "application/json")
                    .addHeader("X-Bunny-Request-ID", UUID.randomUUID().toString())
                    .addHeader("X-Bunny-Session-ID", UserInfoDataProvider.getInstance().getBasketSessionId())
                    .addHeader("X-Calling-Service", Keystore.getBunnyRonCallingService())
                    .addHeader("X-Calling-Method", Keystore.getBunnyRonCallingMethod())
                    .addHeader("X-Api-Key", Keystore.getBunnyReleaseApiKey());

            Response response = null;

            // TODO Сплошной хардкод, нужно признать это и продумыть как вытащить
            // такие пути чтобы не проверять надо ли сразу базовый токен добавлять
            if (request.url() == null || request.url().pathSegments() == null || request.url().pathSegments().isEmpty() ||
                    request.url().pathSegments().get(0).startsWith("basket3.") ||
                    request.url().pathSegments().get(0).startsWith("mobile.")) {
                // Reached when the url or its pathSegments() list is null or empty, or the first entry starts
                // with "basket3." or "mobile.". Locking on headerApiClient lets only one request
                // check or refresh tokens at a time.
                synchronized (headerApiClient) {
                    // checkToken returns 204 when the access token is missing or expired, and 400
                    // when a stored user has a missing or expired refresh token.
                    StatusOnlyJM accessTokenStatus = OAuth2TokenManager.checkToken();
                    // On 204 a refresh is attempted; its returned code is not used here, because
                    // refreshAndGetCode already logs out on code 4.
                    if (accessTokenStatus.code == 204) {
                        refreshAndGetCode();
                    }
                    // This tests the status from before any refresh, so a 400 from checkToken,
                    // such as an expired refresh token, logs the user out even though the request
                    // is still sent.
                    if (accessTokenStatus.code >= 400) {
                        clearSession();
                    }
                    // The token is read after the refresh and logout steps, so it reflects
                    // whatever those steps stored; if no token is stored, no Authorization header
                    // is added.
                    if (UserSettingsManager.getInstance().getAccessToken() != null) {
                        addBearerHeader(builder, UserSettingsManager.getInstance().getAccessToken());
                    }
                    // The request is sent while the lock is still held, so token-checked calls go
                    // out one at a time, not just their checks.
                    response = chain.proceed(builder.build());
                }
            } else {
                // Example: with the path /catalog/items the first segment matches neither prefix,
                // so the request goes out with the base headers and no Authorization.
                response = chain.proceed(builder.build());
            }

            return response;
        }

        /**
         * The header value is "Bearer " followed by the token, so the token abc gives "Bearer
         * abc".
         */
        private void addBearerHeader(Request.Builder builder, final String accessToken) {
            if (accessToken != null) {
                builder.addHeader("Authorization", String.format("Bearer %s", accessToken));
            }

        }

        /**
         * Runs AuthDataProvider.refreshToken on the interceptor's thread, inside the caller's
         * lock; a result code of 4 logs the user out.
         */
        private int refreshAndGetCode() {
            StatusOnlyJM result = AuthDataProvider.getInstance().refreshToken();
            if (result.code == 4) {
                clearSession();
            }

            return result.code;
        }

        /**
         * Logout goes through AccountDataModel; it is reached both on refresh code 4 and on check
         * statuses of 400 or higher.
         */
        private void clearSession() {
            AccountDataModel.getInstance().logout();
        }
    }
}
