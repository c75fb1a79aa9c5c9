/*
 * Wraps user-profile and loyalty-card requests to UserDataProvider as RxJava Observables. Adding a
 * bonus card and creating a virtual card both need the current sale location id from
 * SaleLocationManager; without it they return an Observable that fails at once and never call the
 * provider. Each item these two card requests emit first sets two registration flags in
 * UserSettingsManager before reaching subscribers. getUserInfo passes the profile stream through
 * unchanged.
 */
package com.brimeto.core.dataModels.bunny;

import com.brimeto.core.UserSettingsManager;
import com.brimeto.core.data.user.UserInfoDescriptor;
import com.brimeto.core.dataModels.SaleLocationManager;
import com.brimeto.core.notificationObjects.bunny.AddBonusCardJM;
import com.brimeto.core.notificationObjects.bunny.VirtualCardJM;
import com.brimeto.newCore.dataProviders.UserDataProvider;

import io.reactivex.Observable;
import io.reactivex.annotations.NonNull;
import io.reactivex.functions.Consumer;

public class UserInfoDataModel {
    private static final String TAG = UserInfoDataModel.class.getSimpleName();

    public Observable<AddBonusCardJM> addBonusCard(String bonusCardId, UserInfoDescriptor userInfoDescriptor) {
        String saleLocationId = SaleLocationManager.getSaleLocationId();
        // A null id yields an error Observable instead of a provider call, so subscribers see
        // onError rather than an exception thrown here.
        if (saleLocationId != null) {
            return UserDataProvider.getInstance().addBonusCard(bonusCardId, saleLocationId, userInfoDescriptor)

                    .doOnNext(new Consumer<AddBonusCardJM>() {
                        @Override
                        public void accept(@NonNull AddBonusCardJM addBonusCardJM) throws Exception {
                            saveRegistrationFlags(addBonusCardJM);
                        }

                        private void saveRegistrationFlags(@NonNull AddBonusCardJM addBonusCardJM) {
                            // Both flags are set to true whatever the response contains; the
                            // emitted object is not read.
                            UserSettingsManager.getInstance().putBoolean(true, UserSettingsManager.SettingsKeys.IS_CRM_REGISTERED);
                            UserSettingsManager.getInstance().putBoolean(true, UserSettingsManager.SettingsKeys.IS_MOBILE_PHONE_CONFIRMED);
                        }
                    });
        } else {
            return Observable.error(new Exception("Не указан sale location id"));
        }
    }

    public Observable<UserInfoDescriptor> getUserInfo() {
        // Needs no sale location and adds no side effects.
        return UserDataProvider.getInstance().loadUserProfile();
    }

    public Observable<VirtualCardJM> getVirtualCard(UserInfoDescriptor userInfoDescriptor) {
        String saleLocationId = SaleLocationManager.getSaleLocationId();
        if (saleLocationId != null) {
            // Follows the same rule as addBonusCard: the id must be non-null, and each emitted
            // card sets the same two flags.
            return UserDataProvider.getInstance().createVirtualCard(saleLocationId, userInfoDescriptor)

                    .doOnNext(new Consumer<VirtualCardJM>() {
                        @Override
                        public void accept(@NonNull VirtualCardJM virtualCardJM) throws Exception {
                            saveRegistrationFlags(virtualCardJM);
                        }

                        private void saveRegistrationFlags(@NonNull VirtualCardJM virtualCardJM) {
                            UserSettingsManager.getInstance().putBoolean(true, UserSettingsManager.SettingsKeys.IS_CRM_REGISTERED);
                            UserSettingsManager.getInstance().putBoolean(true, UserSettingsManager.SettingsKeys.IS_MOBILE_PHONE_CONFIRMED);
                        }
                    });
        } else {
            return Observable.error(new Exception("Не указан sale location id"));
        }
    }
}
