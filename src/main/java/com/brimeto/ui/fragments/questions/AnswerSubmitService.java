/*
 * Wraps the answer flow for the questions screen. It exposes the current user's info as an
 * Observable and sends an answer through the QuestionApi singleton, adding the sale location id
 * from SaleLocationDataProvider.
 */
package com.brimeto.ui.fragments.questions;

import com.brimeto.core.data.user.UserInfoDescriptor;
import com.brimeto.newCore.dataProviders.SaleLocationDataProvider;
import com.brimeto.newCore.dataProviders.UserInfoDataProvider;
import com.brimeto.newCore.jsonMirrors.StatusOnlyJM;

import io.reactivex.Observable;
import io.reactivex.annotations.NonNull;

public class AnswerSubmitService {
    private static final String TAG = QuestionSubmitService.class.getSimpleName();

    @NonNull
    public Observable<UserInfoDescriptor> getUserInfo() {
        return UserInfoDataProvider.getInstance().getUserInfo();
    }

    @NonNull
    public Observable<StatusOnlyJM> submitAnswer(@NonNull String name, @NonNull String text, @NonNull String email,
                                                 String userId, @NonNull String questionId) {
        // The sale location id is read on each call, so the answer goes out with the location
        // current at submit time.
        String saleLocationId = SaleLocationDataProvider.getInstance().getSaleLocationId();
        // QuestionApi.submitAnswer orders its parameters differently from this method, so the
        // arguments are reordered here by name; keep them matched when editing either signature.
        return QuestionApi.getInstance().submitAnswer(saleLocationId, questionId, name, email, text, userId);

    }
}
