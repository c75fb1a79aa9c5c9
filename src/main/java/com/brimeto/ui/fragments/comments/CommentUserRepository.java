/*
 * Hands user-info lookups and review submission straight to the singleton data providers and
 * returns their Observables unchanged, so subscribing, threading and error handling all stay with
 * the caller.
 */
package com.brimeto.ui.fragments.comments;

import com.brimeto.core.data.user.UserInfoDescriptor;
import com.brimeto.newCore.dataProviders.UserInfoDataProvider;
import com.brimeto.newCore.jsonMirrors.StatusOnlyJM;

import io.reactivex.Observable;

public class CommentUserRepository {

    private static final String TAG = CommentUserRepository.class.getSimpleName();

    public CommentUserRepository() {
    }

    public Observable<UserInfoDescriptor> getUserInfo() {
        return UserInfoDataProvider.getInstance().getUserInfo();
    }

    /**
     * The user id, source and API credentials go through as given; nothing here checks them for
     * null or empty values.
     */
    public Observable<StatusOnlyJM> submitComment(String articleId, String title, String body, int grade, float ratio, String yandexApiToken, String yandexApiUid, String source, int userId) {
        return CommentsDataProvider.getInstance().postReview(articleId, title, body, grade, yandexApiToken, yandexApiUid, source, userId);
    }
}
