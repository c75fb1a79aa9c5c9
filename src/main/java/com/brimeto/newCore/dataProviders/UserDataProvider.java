/*
 * Builds request bodies for the user-account, order and return endpoints from plain maps, sends
 * them through the payment or order API via toJsonBody, and returns Rx streams wrapped by
 * processObservable or processSingle from the base provider. Many methods map a raw JSON or body
 * response into a small result such as an id string or an ok status. loadUserProfile zips
 * getUserInfo with getUserInfoWithBonuses and saves the merged profile through
 * UserSettingsManager. The bonus path caches the active card encrypted under USER_BONUSES_INFO,
 * and when its request fails it rebuilds a descriptor from that cache and the saved profile.
 * AuthDataProvider supplies the user id from the access token and refreshes the token after a
 * failed verification and after a confirmed phone change.
 */
package com.brimeto.newCore.dataProviders;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.brimeto.core.AesCipher;
import com.brimeto.core.CoreUtils;
import com.brimeto.core.UserSettingsManager;
import com.brimeto.core.data.user.ActiveCard;
import com.brimeto.core.data.user.UserInfoDescriptor;
import com.brimeto.core.notificationObjects.OrderItemNotificationData;
import com.brimeto.core.notificationObjects.OrderReturnsJM;
import com.brimeto.core.notificationObjects.bunny.AddBonusCardJM;
import com.brimeto.core.notificationObjects.bunny.OrderDetailsNotificationData;
import com.brimeto.core.notificationObjects.bunny.RegisterNotificationData;
import com.brimeto.core.notificationObjects.bunny.VirtualCardJM;
import com.brimeto.newCore.BunnyServiceProvider;
import com.brimeto.newCore.OAuth2TokenManager;
import com.brimeto.newCore.jsonMirrors.StatusOnlyJM;
import com.brimeto.ui.fragments.orderReturn.OrderReturnForm;
import com.brimeto.ui.fragments.orderReturn.ReturnGridMetrics;

import io.reactivex.Observable;
import io.reactivex.ObservableSource;
import io.reactivex.Single;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.annotations.NonNull;
import io.reactivex.functions.BiFunction;
import io.reactivex.functions.Consumer;
import io.reactivex.functions.Function;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import okhttp3.ResponseBody;

public class UserDataProvider extends BaseDataProvider
{
    /**
     * Lazily created shared instance; the class declares no other fields, and every method builds
     * a fresh request map.
     */
    private static UserDataProvider instance;

    /**
     * Creates the instance on the first call and returns that same object on every later call.
     */
    public static UserDataProvider getInstance()
    {
        if (instance == null)
            instance = new UserDataProvider();

        return instance;
    }

    /**
     * Sends the registration fields plus fixed values and device details, then turns the response
     * into a RegisterNotificationData that pairs the server's user_id with the caller's own
     * inputs.
     */
    public Observable<RegisterNotificationData> registerUser(final String name, final String surname, final String email, final String phone, final String password, boolean isSubscriber)
    {
        Map<String, Object> dataMap = new HashMap<>();
        dataMap.put("name", name);
        dataMap.put("surname", surname);
        dataMap.put("email", email);
        dataMap.put("mobile_phone", phone);
        dataMap.put("password", password);
        // create_confirmed goes in as the string "false", while is_subscriber below is a JSON
        // boolean.
        dataMap.put("create_confirmed", "false");
        dataMap.put("source", BunnyServiceProvider.getSource());
        // The local IP and calling device record where the registration came from.
        dataMap.put("initiated_ip", CoreUtils.getLocalIpAddress());
        dataMap.put("initiated_source", BunnyServiceProvider.getCallingDevice());
        dataMap.put("is_subscriber", isSubscriber);
        dataMap.put("vendor", "registration");

        Observable<JsonObject> registerObservable = BunnyServiceProvider.getPaymentApi().registerUser(toJsonBody(dataMap));

        Observable<RegisterNotificationData> registerDataObservable = registerObservable.map(new Function<JsonObject, RegisterNotificationData>()
        {
            @Override
            public RegisterNotificationData apply(@NonNull JsonObject jsonObject) throws Exception
            {
                // A response without user_id makes get return null and this line throws; inside
                // map that exception reaches subscribers as an error instead of a value.
                String userId = jsonObject.get("user_id").getAsString();

                RegisterNotificationData notificationData = new RegisterNotificationData();
                notificationData.userId = userId;
                notificationData.name = name;
                notificationData.surname = surname;
                notificationData.password = password;
                notificationData.email = email;
                notificationData.phone = phone;

                return notificationData;
            }
        });

        // processObservable is applied after the mapping, so it sees the final
        // RegisterNotificationData stream, including any mapping error.
        return processObservable(registerDataObservable);
    }

    public Observable<OrderItemNotificationData> getOrderItems()
    {
        Map<String, Object> dataMap = new HashMap<>();
        // The single extra asks the server to include rejected orders in the list.
        ArrayList<String> extras = new ArrayList<>(1);
        extras.add("orders_including_rejected");
        dataMap.put("extras", extras);
        // Returns the API's own typed result with no mapping step.
        return processObservable(BunnyServiceProvider.getPaymentApi().getUserOrderNotification(toJsonBody(dataMap)));
    }

    public Observable<UserInfoDescriptor> getUserInfo()
    {
        Map<String, Object> dataMap = new HashMap<>();
        ArrayList<String> extras = new ArrayList<>();

        // processObservable wraps the raw request here, before the user id is filled in.
        Observable<UserInfoDescriptor> userInfo = processObservable(BunnyServiceProvider.getPaymentApi().getUserInfo(toJsonBody(dataMap)));

        userInfo = userInfo.flatMap(new Function<UserInfoDescriptor, ObservableSource<UserInfoDescriptor>>()
        {
            @Override
            public ObservableSource<UserInfoDescriptor> apply(UserInfoDescriptor userInfoDescriptor) throws Exception
            {
                // userId is taken from the stored access token rather than from the response, so
                // it reflects the token currently held by UserSettingsManager.
                String userId = AuthDataProvider.getInstance().extractUserId(UserSettingsManager.getInstance().getAccessToken());
                userInfoDescriptor.userId = userId;
                return Observable.just(userInfoDescriptor);
            }
        });

        return userInfo.doOnNext(new Consumer<UserInfoDescriptor>()
        {
            @Override
            public void accept(UserInfoDescriptor userInfoDescriptor) throws Exception
            {
                // Runs for every emitted descriptor after userId is set; a failed verification
                // triggers a token refresh whose result is ignored, and the descriptor is still
                // emitted unchanged.
                if (!OAuth2TokenManager.matchesVerification(userInfoDescriptor))
                {
                    AuthDataProvider.getInstance().refreshToken();
                }
            }
        });
    }

    public Observable<UserInfoDescriptor> getUserInfoWithBonuses()
    {
        // One Gson and one AesCipher serve both the caching step and the fallback, so within a
        // call the cached string is written and read through the same instances.
        final Gson gson = new Gson();
        final AesCipher aesCipher = new AesCipher();

        Map<String, Object> dataMap = new HashMap<>();
        ArrayList<String> extras = new ArrayList<>();
        // These extras make the response carry the active card and bonus data that loadUserProfile
        // later merges.
        extras.add("crm_active_card");
        extras.add("bonuses");

        dataMap.put("extras", extras);

        Observable<UserInfoDescriptor> userInfoWithCardData = BunnyServiceProvider.getPaymentApi().getUserInfo(toJsonBody(dataMap));

        // onErrorReturn sits after both processObservable and the caching step, so an error from
        // either is replaced by the cached fallback and the stream ends normally; an exception
        // thrown inside the fallback is still delivered as an error.
        return processObservable(userInfoWithCardData)
                .doOnNext(new Consumer<UserInfoDescriptor>()
                {
                    @Override
                    public void accept(UserInfoDescriptor userInfoDescriptor) throws Exception
                    {
                        // Caches only the active card: it is serialized to JSON, encrypted and
                        // stored under USER_BONUSES_INFO, replacing the previous copy.
                        String data = gson.toJson(userInfoDescriptor.activeCard);
                        data = aesCipher.encrypt(data);
                        UserSettingsManager.getInstance().putString(data, UserSettingsManager.SettingsKeys.USER_BONUSES_INFO);
                    }
                }).onErrorReturn(new Function<Throwable, UserInfoDescriptor>()
                {
                    // Falls back to the locally cached card data when the request fails
                    @Override
                    public UserInfoDescriptor apply(Throwable throwable) throws Exception
                    {
                        // Reverses the caching step above: decrypts the stored string and parses
                        // it back into an ActiveCard; a null parse result is replaced by an empty
                        // ActiveCard below.
                        String bonuses = UserSettingsManager.getInstance().getString(UserSettingsManager.SettingsKeys.USER_BONUSES_INFO);
                        bonuses = aesCipher.decrypt(bonuses);
                        ActiveCard card = gson.fromJson(bonuses, ActiveCard.class);

                        // The rest of the profile comes from the last descriptor saved by
                        // loadUserProfile, or a blank one when nothing was saved.
                        UserInfoDescriptor userInfoDescriptor = UserSettingsManager.getInstance().loadUserInfo();
                        if(userInfoDescriptor == null)
                        {
                            userInfoDescriptor = new UserInfoDescriptor();
                        }

                        userInfoDescriptor.activeCard = (card == null ? new ActiveCard() : card);
                        return userInfoDescriptor;
                    }
                });
    }

    public Observable<UserInfoDescriptor> loadUserProfile()
    {
        // zip pairs the first item of each stream, so the result waits for both; an error from
        // getUserInfo fails the whole profile load, while the bonus stream normally recovers
        // through its fallback.
        Observable<UserInfoDescriptor> userInfoObservable = getUserInfo();
        Observable<UserInfoDescriptor> userInfoWithBonusesObservable = getUserInfoWithBonuses();

        // subscribeOn below makes subscription to the zipped sources start on the Android main
        // thread.
        return Observable.zip(userInfoObservable, userInfoWithBonusesObservable, new BiFunction<UserInfoDescriptor, UserInfoDescriptor, UserInfoDescriptor>()
        {
            @Override
            public UserInfoDescriptor apply(UserInfoDescriptor userInfo, UserInfoDescriptor userInfoWithCard) throws Exception
            {
                // The card is moved onto userInfo only when both are present, after stamping it
                // with the user id taken from the access token; otherwise userInfo keeps its own
                // activeCard.
                if (userInfo != null && userInfoWithCard.activeCard != null)
                {
                    userInfoWithCard.activeCard.uid = userInfo.userId;
                    userInfo.activeCard = userInfoWithCard.activeCard;
                }

                // Bonuses always come from the bonus descriptor, so on fallback they are whatever
                // the saved profile carried.
                userInfo.bonuses = (userInfoWithCard != null ? userInfoWithCard.bonuses : null);

                return userInfo;
            }
        }).subscribeOn(AndroidSchedulers.mainThread())

                .doOnNext(new Consumer<UserInfoDescriptor>()
                {
                    @Override
                    public void accept(@NonNull UserInfoDescriptor userInfoDescriptor) throws Exception
                    {
                        // replace removes every occurrence of "+7", not only a leading one:
                        // "+7123" becomes "123", and "12+75" becomes "125".
                        if (userInfoDescriptor != null && userInfoDescriptor.mobilePhone != null && !userInfoDescriptor.mobilePhone.isEmpty())
                        {
                            userInfoDescriptor.mobilePhone = userInfoDescriptor.mobilePhone.replace("+7", "");
                        }

                        // The stripped profile is saved on every emission, and this saved copy is
                        // what getUserInfoWithBonuses falls back to when its request fails.
                        UserSettingsManager.getInstance().saveUserInfo(userInfoDescriptor);
                    }
                });
    }

    /**
     * Sends only name, surname, gender as sex and birthday from the descriptor; any successful
     * response body is discarded and reported as an ok status.
     */
    public Observable<StatusOnlyJM> updateUserInfo(String userId, UserInfoDescriptor userInfoDescriptor)
    {
        Map<String, Object> dataMap = new HashMap<>();
        dataMap.put("name", userInfoDescriptor.name);
        dataMap.put("surname", userInfoDescriptor.surname);
        dataMap.put("sex", userInfoDescriptor.gender);
        dataMap.put("birthday", userInfoDescriptor.birthday);

        // processObservable wraps the raw request here, before the mapping, whereas verifyAuthCode
        // wraps the already mapped stream.
        Observable<ResponseBody> changeUserInfoObservable = processObservable(BunnyServiceProvider.getPaymentApi().updateUser(toJsonBody(dataMap)));

        Observable<StatusOnlyJM> statusOnlyObservable = changeUserInfoObservable.map(new Function<ResponseBody, StatusOnlyJM>()
        {
            @Override
            public StatusOnlyJM apply(ResponseBody body) throws Exception
            {
                return new StatusOnlyJM("ok");
            }
        });

        return statusOnlyObservable;
    }

    public Observable<ResponseBody> sendPasswordResetEmail(String email)
    {
        // The server receives this URL template as is; the {token} placeholder is not filled in
        // here.
        String url = "https://www.shop.example/user/change_password/{token}";

        Map<String, Object> dataMap = new HashMap<>();
        dataMap.put("email", email);
        dataMap.put("url", url);

        Observable<ResponseBody> changePasswordObservable = BunnyServiceProvider.getPaymentApi().remindPassword(toJsonBody(dataMap));
        return processObservable(changePasswordObservable);
    }

    public Observable<String> changePassword(String oldPassword, String newPassword)
    {
        Map<String, Object> dataMap = new HashMap<>();
        dataMap.put("password", oldPassword);
        dataMap.put("new_password", newPassword);

        Observable<JsonObject> changePasswordObservable = BunnyServiceProvider.getPaymentApi().requestChangePassword(toJsonBody(dataMap));

        // Reads action_id from the response; a JSON null there leaves actionId null, which RxJava
        // 2 rejects as a null map result and delivers as an error.
        Observable<String> actionIdObservable = changePasswordObservable.map(new Function<JsonObject, String>()
        {
            @Override
            public String apply(JsonObject jsonObject) throws Exception
            {
                String actionId = null;

                if (!jsonObject.isJsonNull())
                {
                    if (!jsonObject.get("action_id").isJsonNull())
                    {
                        actionId = jsonObject.get("action_id").getAsString();
                    }
                }

                return actionId;
            }
        });

        return processObservable(actionIdObservable);
    }

    public Observable<ResponseBody> sendEmailConfirmation(String email)
    {
        // As with the reset email, the URL template with its {token} placeholder is passed to the
        // server unfilled.
        String url = "https://www.shop.example/?confirmToken={token}";

        Map<String, Object> dataMap = new HashMap<>();
        dataMap.put("email", email);
        dataMap.put("url", url);

        Observable<ResponseBody> emailConfirmationObservable = BunnyServiceProvider.getPaymentApi().sendEmailConfirmationLink(toJsonBody(dataMap));
        return processObservable(emailConfirmationObservable);
    }

    /**
     * Returns a Single, so the caller gets exactly one status or an error; the phone goes under
     * mobile_phone, the same key registerUser uses.
     */
    public Single<StatusOnlyJM> requestPhoneVerification(String phone)
    {
        Map<String, Object> dataMap = new HashMap<>();
        dataMap.put("mobile_phone", phone);

        Single<StatusOnlyJM> checkStatusObservable = BunnyServiceProvider.getPaymentApi().sendAuthCode(toJsonBody(dataMap));
        return processSingle(checkStatusObservable);
    }

    /**
     * Takes no input: the request has no body, and the status Single from processSingle is
     * returned as it is.
     */
    public Single<StatusOnlyJM> checkStatus()
    {
        Single<StatusOnlyJM> statusObservable = BunnyServiceProvider.getPaymentApi().sendConfirmCode();
        return  processSingle(statusObservable);
    }

    /**
     * Any successful confirmation response becomes an ok status; the response body itself is never
     * read.
     */
    public Observable<StatusOnlyJM> verifyAuthCode(String authCode)
    {
        Map<String, Object> dataMap = new HashMap<>();
        dataMap.put("auth_code", authCode);

        Observable<ResponseBody> authCodeObservable = BunnyServiceProvider.getPaymentApi().confirmMobilePhone(toJsonBody(dataMap));

        Observable<StatusOnlyJM> statusObservable = authCodeObservable.map(new Function<ResponseBody, StatusOnlyJM>()
        {
            @Override
            public StatusOnlyJM apply(ResponseBody body) throws Exception
            {
                return new StatusOnlyJM("ok");
            }
        });

        return processObservable(statusObservable);
    }

    public Observable<String> requestPhoneChange(String newPhoneNumber)
    {
        // The template carries both {actionId} and {token} placeholders, and neither is filled
        // here.
        String url = "http://example.com/confirm?actionId={actionId}&token={token}";

        Map<String, Object> dataMap = new HashMap<>();
        dataMap.put("new_phone_number", newPhoneNumber);
        dataMap.put("url", url);

        Observable<JsonObject> changePhoneObservable = BunnyServiceProvider.getPaymentApi().requestChangePhone(toJsonBody(dataMap));

        // The returned action_id is what confirmPhoneChange needs together with the pin; a
        // response without it throws inside map and surfaces as an error.
        Observable<String> actionIdObservable = changePhoneObservable.map(new Function<JsonObject, String>()
        {
            @Override
            public String apply(@NonNull JsonObject jsonObject) throws Exception
            {
                return jsonObject.get("action_id").getAsString();
            }
        });

        return processObservable(actionIdObservable);
    }

    public Observable<StatusOnlyJM> confirmPhoneChange(String actionId, String pinCode)
    {
        Map<String, Object> dataMap = new HashMap<>();
        dataMap.put("action_id", actionId);
        dataMap.put("pin", pinCode);

        Observable<ResponseBody> changePhoneObservable = BunnyServiceProvider.getPaymentApi().confirmAction(toJsonBody(dataMap));

        // After the server accepts the pin, refreshToken runs inside map and its status becomes
        // the result, so the stream emits only once that call returns.
        Observable<StatusOnlyJM> statusObservable = changePhoneObservable.map(new Function<ResponseBody, StatusOnlyJM>()
        {
            @Override
            public StatusOnlyJM apply(ResponseBody body) throws Exception
            {
                return AuthDataProvider.getInstance().refreshToken();
            }
        });

        return processObservable(statusObservable);
    }

    public Observable<String> requestEmailChange(String newEmail)
    {
        Map<String, Object> dataMap = new HashMap<>();
        dataMap.put("new_email", newEmail);

        Observable<JsonObject> changeEmailObservable = BunnyServiceProvider.getPaymentApi().requestChangeEmail(toJsonBody(dataMap));

        // Same extraction as requestPhoneChange: a response without action_id ends the stream with
        // an error.
        Observable<String> actionIdObservable = changeEmailObservable.map(new Function<JsonObject, String>()
        {
            @Override
            public String apply(@NonNull JsonObject jsonObject) throws Exception
            {
                return jsonObject.get("action_id").getAsString();
            }
        });

        return processObservable(actionIdObservable);
    }

    /**
     * Sends the sale location, calling device, local IP and three profile fields; the API call
     * already yields a parsed VirtualCardJM.
     */
    public Observable<VirtualCardJM> createVirtualCard(String saleLocationId, UserInfoDescriptor userInfoDescriptor)
    {
        Map<String, Object> dataMap = new HashMap<>();
        dataMap.put("sale_location_id", saleLocationId);
        dataMap.put("initiated_source", BunnyServiceProvider.getCallingDevice());
        dataMap.put("initiated_ip", CoreUtils.getLocalIpAddress());
        dataMap.put("name", userInfoDescriptor.name);
        dataMap.put("sex", userInfoDescriptor.gender);
        dataMap.put("birthday", userInfoDescriptor.birthday);

        Observable<VirtualCardJM> cardJMObservable = BunnyServiceProvider.getPaymentApi().registerVirtualCard(toJsonBody(dataMap));
        return processObservable(cardJMObservable);
    }

    /**
     * Same body as createVirtualCard plus card_number, sent to the bonus-card registration
     * endpoint.
     */
    public Observable<AddBonusCardJM> addBonusCard(String cardNumber, String saleLocationId, UserInfoDescriptor userInfoDescriptor)
    {
        Map<String, Object> dataMap = new HashMap<>();
        dataMap.put("card_number", cardNumber);
        dataMap.put("sale_location_id", saleLocationId);
        dataMap.put("initiated_source", BunnyServiceProvider.getCallingDevice());
        dataMap.put("initiated_ip", CoreUtils.getLocalIpAddress());
        dataMap.put("name", userInfoDescriptor.name);
        dataMap.put("sex", userInfoDescriptor.gender);
        dataMap.put("birthday", userInfoDescriptor.birthday);

        Observable<AddBonusCardJM> cardJMObservable = BunnyServiceProvider.getPaymentApi().registerBonusCard(toJsonBody(dataMap));
        return processObservable(cardJMObservable);
    }

    /**
     * The pin is sent under the password key; processSingle wraps the raw request, and any
     * successful body then maps to an ok status.
     */
    public Single<StatusOnlyJM> confirmAccountDeletion(String pinCode)
    {
        Map<String, Object> dataMap = new HashMap<>();
        dataMap.put("password", pinCode);

        Single<ResponseBody> emailConfirmationObservable = processSingle(BunnyServiceProvider.getPaymentApi().deleteUser(toJsonBody(dataMap)));

        Single<StatusOnlyJM> statusOnlyObservable = emailConfirmationObservable.map(new Function<ResponseBody, StatusOnlyJM>()
        {
            @Override
            public StatusOnlyJM apply(ResponseBody jsonObject) throws Exception
            {
                return new StatusOnlyJM("ok");
            }
        });

        return statusOnlyObservable;
    }

    /**
     * orderDate is sent exactly as the caller passed it, with no formatting or checking here.
     */
    public Observable<ResponseBody> sendOrderRequest(String orderId, String orderDate)
    {
        Map<String, Object> dataMap = new HashMap<>();
        dataMap.put("order_id", orderId);
        dataMap.put("order_date_iso8601", orderDate);
        dataMap.put("client_ip", "ip");
        dataMap.put("captcha_verified", true);

        Observable<ResponseBody> checkOrderObservable = BunnyServiceProvider.getPaymentApi().attachOrderToUser(toJsonBody(dataMap));
        return processObservable(checkOrderObservable);
    }

    public Observable<OrderDetailsNotificationData> getOrderDetails(String orderId)
    {
        Map<String, Object> dataMap = new HashMap<>();
        dataMap.put("order_id", orderId);

        // processObservable wraps the raw JSON request, so the parsing below runs after it.
        Observable<JsonObject> orderInfoObservable = processObservable(BunnyServiceProvider.getPaymentApi().getOrderById(toJsonBody(dataMap)));

        Observable<OrderDetailsNotificationData> orderDetailsObservable = orderInfoObservable.map(new Function<JsonObject, OrderDetailsNotificationData>()
        {
            @Override
            public OrderDetailsNotificationData apply(JsonObject jsonObject) throws Exception
            {
                // A new Gson is built for each response; a date string that does not fit this
                // pattern makes fromJson throw, which becomes a stream error.
                Gson gson = new GsonBuilder().setDateFormat("yyyy-MM-dd'T'HH:mm:ss").create();
                OrderDetailsNotificationData orderDetails = gson.fromJson(jsonObject, OrderDetailsNotificationData.class);
                return orderDetails;
            }
        });

        return orderDetailsObservable;
    }

    public Observable<String> createOrderReturn(String orderId, OrderReturnForm orderReturnForm, ArrayList<ReturnGridMetrics> returnGridItems)
    {
        // This fixed value is sent as the receiving method, while the return reason itself comes
        // from the form.
        String returnReason = "to_account";

        Map<String, Object> dataMap = new HashMap<>();
        dataMap.put("order_id", orderId);
        dataMap.put("return_reason", orderReturnForm.returnReason);
        dataMap.put("receiving_method", returnReason);

        // Contact fields and bank details go into two nested objects, client_info and account,
        // copied straight from the form.
        JsonObject clientInfo = new JsonObject();
        clientInfo.addProperty("name", orderReturnForm.name);
        clientInfo.addProperty("surname", orderReturnForm.surname);
        clientInfo.addProperty("middlename", orderReturnForm.middleName);
        clientInfo.addProperty("address", orderReturnForm.address);
        clientInfo.addProperty("phone", orderReturnForm.phone);
        clientInfo.addProperty("email", orderReturnForm.email);
        dataMap.put("client_info", clientInfo);

        JsonObject bankInfo = new JsonObject();
        bankInfo.addProperty("beneficiary_name", orderReturnForm.beneficiaryName);
        bankInfo.addProperty("bank_account", orderReturnForm.bankAccount);
        bankInfo.addProperty("bank_corr_account", orderReturnForm.bankCorrAccount);
        bankInfo.addProperty("bik", orderReturnForm.bik);
        bankInfo.addProperty("bank_name", orderReturnForm.bankName);
        bankInfo.addProperty("card_no", orderReturnForm.cardNumber);
        dataMap.put("account", bankInfo);

        JsonArray returnItems = new JsonArray();

        // Each grid entry becomes one object in items, in list order; an empty list sends an empty
        // items array.
        for (int i = 0; i < returnGridItems.size(); i++)
        {
            ReturnGridMetrics gridItem = returnGridItems.get(i);

            JsonObject gridItemJson = new JsonObject();
            gridItemJson.addProperty("article", gridItem.columnCount);
            gridItemJson.addProperty("qty", gridItem.rowCount);
            gridItemJson.addProperty("price", gridItem.scale);
            returnItems.add(gridItemJson);
        }

        dataMap.put("items", returnItems);

        Observable<JsonObject> returnOrderObservable = BunnyServiceProvider.getPaymentApi().createReturn(toJsonBody(dataMap));

        Observable<String> returnIdObservable = returnOrderObservable.map(new Function<JsonObject, String>()
        {
            @Override
            public String apply(@NonNull JsonObject jsonObject) throws Exception
            {
                // The id of the created return is read from rco_id; a response without it ends the
                // stream with an error.
                return jsonObject.get("rco_id").getAsString();
            }
        });

        return processObservable(returnIdObservable);
    }

    public Observable<OrderReturnsJM> getOrderReturns()
    {
        Map<String, Object> dataMap = new HashMap<>();
        // Requests the items, account and client_info sections, the same parts createOrderReturn
        // sends.
        ArrayList<String> extras = new ArrayList<>(3);

        extras.add("items");
        extras.add("account");
        extras.add("client_info");

        dataMap.put("extras", extras);

        // Uses the order API; apart from getOrderStatus, every other method here goes through the
        // payment API.
        Observable<OrderReturnsJM> orderReturnsObservable = BunnyServiceProvider.getOrderApi().getReturns(toJsonBody(dataMap));
        return processObservable(orderReturnsObservable);
    }

    public Observable<ResponseBody> getOrderStatus(String orderId)
    {
        Map<String, Object> dataMap = new HashMap<>();
        dataMap.put("sale_location_id", orderId);

        // Also goes through the order API and returns the raw body unparsed.
        Observable<ResponseBody> getOrderStatusObservable = BunnyServiceProvider.getOrderApi().setSaleLocationId(toJsonBody(dataMap));
        return processObservable(getOrderStatusObservable);
    }
}
