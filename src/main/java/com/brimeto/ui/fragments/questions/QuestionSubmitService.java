/*
 * Supplies the question form with the current user's info and sends a new question through
 * QuestionApi. It adds the sale location id, read from SaleLocationDataProvider on each call.
 */
package com.brimeto.ui.fragments.questions;

import com.brimeto.core.data.user.UserInfoDescriptor;
import com.brimeto.newCore.dataProviders.SaleLocationDataProvider;
import com.brimeto.newCore.dataProviders.UserInfoDataProvider;
import com.brimeto.newCore.jsonMirrors.StatusOnlyJM;

import io.reactivex.Observable;
import io.reactivex.annotations.NonNull;

public class QuestionSubmitService {
    private static final String TAG = QuestionSubmitService.class.getSimpleName();

    @NonNull
    public Observable<UserInfoDescriptor> getUserInfo() {
        return UserInfoDataProvider.getInstance().getUserInfo();
    }

    @NonNull
    public Observable<StatusOnlyJM> submitQuestion(@NonNull String article, @NonNull String name, @NonNull String text, @NonNull String email,
                                                   String userId, @NonNull String brandSlug) {

        String saleLocationId = SaleLocationDataProvider.getInstance().getSaleLocationId();
        // QuestionApi.submitQuestion takes email before text, the reverse of this method, so the
        // arguments are swapped here by name; keep them matched when editing either signature.
        return QuestionApi.getInstance().submitQuestion(article, name, email, text, userId, saleLocationId, brandSlug);

    }
}
