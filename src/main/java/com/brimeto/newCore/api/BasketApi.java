/*
 * Declares a Retrofit service for basket and checkout calls: each method sends a POST to a dotted
 * method name resolved against the Retrofit base URL, with a caller-built OkHttp RequestBody that
 * Retrofit sends unchanged. Each method returns an RxJava Observable that emits the decoded
 * response. Nothing here shapes or checks a payload, so every caller must build the JSON the
 * server expects. The interface holds no state, and this code fixes no call order between
 * endpoints. Many endpoints share one response type, so the type alone does not tell which call
 * produced a result.
 */
package com.brimeto.newCore.api;

import com.brimeto.newCore.jsonMirrors.StatusOnlyJM;
import com.brimeto.newCore.jsonMirrors.basket3.BasketBonusJM;
import com.brimeto.newCore.jsonMirrors.basket3.BasketFinishJM;
import com.brimeto.newCore.jsonMirrors.basket3.CRMMaxSumJM;
import com.brimeto.newCore.jsonMirrors.basket3.CanBeSoftSplitJM;
import com.brimeto.newCore.jsonMirrors.basket3.CreateCopyWithResetPaymentJM;
import com.brimeto.newCore.jsonMirrors.basket3.GetBasketJM;
import com.brimeto.newCore.jsonMirrors.basket3.GetDeliveryOffersJM;
import com.brimeto.newCore.jsonMirrors.basket3.MetadataRequirementsJM;
import com.brimeto.newCore.jsonMirrors.basket3.MultiChannelJM;
import com.brimeto.newCore.jsonMirrors.basket3.OrderPayJM;
import com.brimeto.newCore.jsonMirrors.basket3.PaymentStatusJM;
import com.brimeto.newCore.jsonMirrors.basket3.PaymentTypeOptionsJM;
import com.brimeto.newCore.jsonMirrors.basket3.PlaceTransactionJM;
import com.brimeto.newCore.jsonMirrors.basket3.SetCountJM;
import com.brimeto.newCore.jsonMirrors.basket3.SoftSplitJM;
import com.brimeto.newCore.jsonMirrors.basket3.SplitePreviewBasketJM;
import com.brimeto.newCore.jsonMirrors.user.SubscriptionJM;

import io.reactivex.Observable;

import java.util.ArrayList;

import okhttp3.RequestBody;

import retrofit2.http.Body;
import retrofit2.http.POST;

public interface BasketApi {
    /**
     * Like most setters below, this returns the shared status mirror rather than a basket, so a
     * caller that needs the updated basket has to call getBasket itself.
     */
    @POST("basket3.cancel_payment_process")
    Observable<StatusOnlyJM> cancelPaymentProcess(@Body RequestBody requestBody);

    @POST("basket3.payment.place_transaction")
    Observable<PlaceTransactionJM> placeTransaction(@Body RequestBody requestBody);

    @POST("basket3.payment.order.pay")
    Observable<OrderPayJM> payOrder(@Body RequestBody requestBody);

    /**
     * This path lies outside the basket3 namespace and decodes into a user subscription mirror,
     * but it resolves against the same base URL as the basket calls.
     */
    @POST("user.subscription.subscribe")
    Observable<SubscriptionJM> subscribe(@Body RequestBody requestBody);

    @POST("basket3.find_multi_channel_baskets")
    Observable<MultiChannelJM> findMultiChannelBaskets(@Body RequestBody requestBody);

    @POST("basket3.merge")
    Observable<StatusOnlyJM> mergeBaskets(@Body RequestBody requestBody);

    @POST("basket3.create_copy.with_reset_payment")
    Observable<CreateCopyWithResetPaymentJM> createCopyWithResetPayment(@Body RequestBody requestBody);

    /**
     * This is a top-level payment path, not a basket3 one, and its result type is separate from
     * the status mirror the basket setters use.
     */
    @POST("payment.status")
    Observable<PaymentStatusJM> getPaymentStatus(@Body RequestBody requestBody);

    @POST("crm.basket.bonus")
    Observable<BasketBonusJM> getBasketBonus(@Body RequestBody requestBody);

    @POST("basket3.get_basket")
    Observable<GetBasketJM> getBasket(@Body RequestBody requestBody);

    /**
     * The three soft-split calls are independent endpoints, and nothing in this interface ties a
     * preview to a later split. A caller that wants the split to match a preview must send
     * matching payloads to each.
     */
    @POST("basket3.can_be_soft_split")
    Observable<CanBeSoftSplitJM> canBeSoftSplit(@Body RequestBody requestBody);

    /**
     * The server must reply with a JSON array, which the converter decodes into an ArrayList
     * holding one preview mirror per element.
     */
    @POST("basket3.soft_split_preview")
    Observable<ArrayList<SplitePreviewBasketJM>> getSoftSplitPreview(@Body RequestBody requestBody);

    @POST("basket3.soft_split")
    Observable<SoftSplitJM> softSplit(@Body RequestBody requestBody);

    /**
     * Both count calls, and the two service count calls further down, decode into the same
     * SetCountJM, so code that handles the result can be shared among them.
     */
    @POST("basket3.increment")
    Observable<SetCountJM> incrementCount(@Body RequestBody requestBody);

    @POST("basket3.set_count")
    Observable<SetCountJM> setCount(@Body RequestBody requestBody);

    @POST("basket3.finish")
    Observable<BasketFinishJM> finishBasket(@Body RequestBody requestBody);

    @POST("basket3.set_coupon_code")
    Observable<StatusOnlyJM> setCouponCode(@Body RequestBody requestBody);

    @POST("basket3.set_customer_user_id")
    Observable<StatusOnlyJM> setCustomerUserId(@Body RequestBody requestBody);

    @POST("basket3.set_customer_data")
    Observable<StatusOnlyJM> setCustomerData(@Body RequestBody requestBody);

    /**
     * This also expects a JSON array. Its element type is reused by the logistics rate lookup, so
     * offers from both sources can be handled alike.
     */
    @POST("basket3.get_delivery_offers")
    Observable<ArrayList<GetDeliveryOffersJM>> getDeliveryOffers(@Body RequestBody requestBody);

    @POST("basket3.set_delivery_offer_id")
    Observable<StatusOnlyJM> setDeliveryOfferId(@Body RequestBody requestBody);

    @POST("basket3.set_delivery_address")
    Observable<StatusOnlyJM> setDeliveryAddress(@Body RequestBody requestBody);

    @POST("basket3.set_delivery_date")
    Observable<StatusOnlyJM> setDeliveryDate(@Body RequestBody requestBody);

    @POST("basket3.set_delivery_options")
    Observable<StatusOnlyJM> setDeliveryOptions(@Body RequestBody requestBody);

    @POST("basket3.set_pickup_location_id")
    Observable<StatusOnlyJM> setPickupLocationId(@Body RequestBody requestBody);

    /**
     * Payment options and the CRM max sum come back as their own mirrors. The choice is then sent
     * back through setPaymentType, which returns only a status.
     */
    @POST("basket3.payment.options")
    Observable<PaymentTypeOptionsJM> getPaymentTypeOptions(@Body RequestBody requestBody);

    @POST("basket3.payment.crm.max_sum")
    Observable<CRMMaxSumJM> getCrmMaxSum(@Body RequestBody requestBody);

    @POST("basket3.item.metadata.requirements")
    Observable<MetadataRequirementsJM> getMetadataRequirements(@Body RequestBody requestBody);

    @POST("basket3.item.metadata.save")
    Observable<StatusOnlyJM> saveItemMetadata(@Body RequestBody requestBody);

    @POST("basket3.set_payment_type")
    Observable<StatusOnlyJM> setPaymentType(@Body RequestBody requestBody);

    @POST("basket3.set_order_source")
    Observable<StatusOnlyJM> setOrderSource(@Body RequestBody requestBody);

    @POST("basket3.set_service_address")
    Observable<StatusOnlyJM> setServiceAddress(@Body RequestBody requestBody);

    @POST("basket3.service.increment")
    Observable<SetCountJM> incrementServiceCount(@Body RequestBody requestBody);

    @POST("basket3.service.set_count")
    Observable<SetCountJM> setServiceCount(@Body RequestBody requestBody);

    @POST("basket3.start_payment_process")
    Observable<StatusOnlyJM> startPaymentProcess(@Body RequestBody requestBody);
}
