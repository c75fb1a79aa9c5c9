/*
 * Declares a Retrofit service for account, phone, order, bonus card and basket creation calls,
 * most under the mobile path prefix, each sending its caller-built body unchanged. Replies come
 * back as typed mirrors, as untyped Gson JsonObject trees read by field name, or as raw
 * ResponseBody values left unparsed. For the raw ones, callers judge the outcome from the HTTP
 * status or read the text themselves.
 */
package com.brimeto.newCore.api;

import com.google.gson.JsonObject;
import com.brimeto.core.data.user.UserInfoDescriptor;
import com.brimeto.core.notificationObjects.OrderItemNotificationData;
import com.brimeto.core.notificationObjects.bunny.AddBonusCardJM;
import com.brimeto.core.notificationObjects.bunny.VirtualCardJM;
import com.brimeto.newCore.jsonMirrors.StatusOnlyJM;
import com.brimeto.newCore.jsonMirrors.basket3.FindOrCreateBasketJM;
import com.brimeto.newCore.jsonMirrors.basket3.NewBasketJM;

import io.reactivex.Observable;
import io.reactivex.Single;

import okhttp3.RequestBody;
import okhttp3.ResponseBody;

import retrofit2.http.Body;
import retrofit2.http.POST;

public interface UserApi {

    @POST("mobile.crm.user.order_by_id")
    Observable<JsonObject> getOrderById(@Body RequestBody requestBody);

    /**
     * Declares no body, so Retrofit sends an empty POST body, and the result arrives as a Single
     * holding one status mirror or an error.
     */
    @POST("mobile.user.mobile_phone.send_confirm_code")
    Single<StatusOnlyJM> sendConfirmCode();

    @POST("mobile.user.attach_order_to_user")
    Observable<ResponseBody> attachOrderToUser(@Body RequestBody requestBody);

    @POST("mobile.user.return.create")
    Observable<JsonObject> createReturn(@Body RequestBody requestBody);

    @POST("mobile.user.register")
    Observable<JsonObject> registerUser(@Body RequestBody requestBody);

    /**
     * This posts to the same endpoint as getUserInfo below, and only the decode type differs, so
     * one kind of reply can be read as order notification data or as user info.
     */
    @POST("mobile.user.get")
    Observable<OrderItemNotificationData> getUserOrderNotification(@Body RequestBody requestBody);

    @POST("mobile.user.get")
    Observable<UserInfoDescriptor> getUserInfo(@Body RequestBody requestBody);

    @POST("mobile.user.update")
    Observable<ResponseBody> updateUser(@Body RequestBody requestBody);

    @POST("mobile.user.remind_password")
    Observable<ResponseBody> remindPassword(@Body RequestBody requestBody);

    @POST("mobile.user.request_change_email")
    Observable<JsonObject> requestChangeEmail(@Body RequestBody requestBody);

    @POST("mobile.user.request_change_phone")
    Observable<JsonObject> requestChangePhone(@Body RequestBody requestBody);

    @POST("mobile.user.request_change_password")
    Observable<JsonObject> requestChangePassword(@Body RequestBody requestBody);

    @POST("mobile.user.send_email_confirmation_link")
    Observable<ResponseBody> sendEmailConfirmationLink(@Body RequestBody requestBody);


    /**
     * Deletion returns a Single of the raw body, so completion with any 2xx reply is the only
     * success signal here.
     */
    @POST("mobile.user.delete")
    Single<ResponseBody> deleteUser(@Body RequestBody requestBody);

    @POST("mobile.user.mobile_phone.send_auth_code")
    Single<StatusOnlyJM> sendAuthCode(@Body RequestBody requestBody);

    @POST("mobile.user.mobile_phone.confirm")
    Observable<ResponseBody> confirmMobilePhone(@Body RequestBody requestBody);

    @POST("mobile.user.action.confirm")
    Observable<ResponseBody> confirmAction(@Body RequestBody requestBody);

    /**
     * The two bonus card calls decode into different mirrors, one for an added card and one for a
     * virtual card.
     */
    @POST("mobile.user.crm.register")
    Observable<AddBonusCardJM> registerBonusCard(@Body RequestBody requestBody);

    @POST("mobile.user.crm.register_with_virtual_card")
    Observable<VirtualCardJM> registerVirtualCard(@Body RequestBody requestBody);

    /**
     * Both basket calls sit under the mobile prefix. newBasket and findOrCreateBasket decode into
     * separate mirror types, so their results are not interchangeable.
     */
    @POST("mobile.basket.new")
    Observable<NewBasketJM> newBasket(@Body RequestBody requestBody);

    @POST("mobile.basket.find_or_create")
    Observable<FindOrCreateBasketJM> findOrCreateBasket(@Body RequestBody requestBody);
}
