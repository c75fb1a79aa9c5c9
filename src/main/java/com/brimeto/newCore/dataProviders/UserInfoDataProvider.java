/*
 * Reads user and basket data stored by UserSettingsManager and answers simple questions about it.
 * Nothing is cached in this class: each method reads the stored values again. Basket status
 * updates are passed to NormalBasketDataProvider using the stored basket3 id. One instance,
 * created lazily by a holder class, serves every caller.
 */
package com.brimeto.newCore.dataProviders;

import com.brimeto.core.UserSettingsManager;
import com.brimeto.core.data.user.UserInfoDescriptor;
import com.brimeto.newCore.jsonMirrors.StatusOnlyJM;

import io.reactivex.Observable;

public class UserInfoDataProvider extends BaseDataProvider
{
    private static final String TAG = UserInfoDataProvider.class.getSimpleName();

    private UserInfoDataProvider() {}

    /**
     * The JVM initializes InstanceHolder once, on the first call, so every caller shares one
     * object.
     */
    public static UserInfoDataProvider getInstance()
    {
        return InstanceHolder.INSTANCE;
    }

    @Override
    public Object clone() throws CloneNotSupportedException {
        // Blocks copying the single instance through clone().
        throw new CloneNotSupportedException();
    }

    /**
     * Emits the stored user info, or an error stream when none is stored; no request is made.
     */
    public Observable<UserInfoDescriptor> getUserInfo()
    {
        UserInfoDescriptor userInfo = UserSettingsManager.getInstance().loadUserInfo();

        if (userInfo != null)
        {
            return Observable.just(userInfo);
        }

        return Observable.error(new Throwable("Нереализованный функционал"));
    }

    public UserInfoDescriptor getCachedUserInfo()
    {
        return UserSettingsManager.getInstance().loadUserInfo();
    }

    public boolean hasActiveCard()
    {
        UserInfoDescriptor userInfo = getCachedUserInfo();

        // Every check must hold; the status is compared ignoring case, so "ACTIVE" passes, while
        // an empty card number fails.
        return userInfo != null &&
                userInfo.userId != null &&
                userInfo.activeCard != null &&
                userInfo.activeCard.cardNumber != null &&
                !userInfo.activeCard.cardNumber.isEmpty() &&
                userInfo.activeCard.status != null &&
                userInfo.activeCard.status.equalsIgnoreCase("active");
    }

    public Observable<StatusOnlyJM> updateBasketStatus(String basketStatus)
    {
        String basket3Id = UserSettingsManager.getInstance().getString(UserSettingsManager.SettingsKeys.BASKET3_ID);

        // Without a stored basket3 id, the stream fails at once with a Throwable that has no
        // message.
        if (basket3Id == null) return Observable.error(new Throwable());

        return NormalBasketDataProvider.getInstance().updateCustomerData(basket3Id, basketStatus);
    }

    public String getBasketSessionId()
    {
        String basketSessionId = UserSettingsManager.getInstance().getString(UserSettingsManager.SettingsKeys.BASKET_SESSION_ID);
        // A missing session id is given as an empty string.
        return basketSessionId == null ? "" : basketSessionId;
    }

    public String getUserId()
    {
        String userId = UserSettingsManager.getInstance().getString(UserSettingsManager.SettingsKeys.USER_ID);
        // Unlike the session id, a missing or empty user id is given as null.
        return userId == null || userId.equals("") ? null : userId;
    }

    private static class InstanceHolder
    {
        private static final UserInfoDataProvider INSTANCE = new UserInfoDataProvider();
    }
}
