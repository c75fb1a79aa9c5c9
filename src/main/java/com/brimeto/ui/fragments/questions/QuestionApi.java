/*
 * Singleton that builds JSON request bodies for the question, answer and brand-lookup endpoints
 * and passes them to the service from BunnyServiceProvider.getWishlistApi(). Each method fills a
 * HashMap with snake_case keys and turns it into a RequestBody with toJsonBody. It then passes the
 * resulting Observable through processObservable; both helpers are inherited from
 * BaseDataProvider. The services in this package reach it through getInstance().
 */
package com.brimeto.ui.fragments.questions;

import com.brimeto.newCore.BunnyServiceProvider;
import com.brimeto.newCore.dataProviders.BaseDataProvider;
import com.brimeto.newCore.jsonMirrors.StatusOnlyJM;
import com.brimeto.newCore.jsonMirrors.question.FindBySlugJM;
import com.brimeto.newCore.jsonMirrors.question.QuestionListJM;

import io.reactivex.Observable;
import io.reactivex.annotations.NonNull;

import java.util.HashMap;
import java.util.Map;

import okhttp3.RequestBody;

public class QuestionApi extends BaseDataProvider {

    /**
     * The private constructor and the clone override keep the SingletonHolder instance as the only
     * one.
     */
    private QuestionApi() {}

    @Override
    public Object clone() throws CloneNotSupportedException {
        throw new CloneNotSupportedException();
    }

    /**
     * Holder idiom: the JVM creates INSTANCE when getInstance first touches this class, and class
     * initialization makes that creation thread-safe.
     */
    private static class SingletonHolder {
        private static final QuestionApi INSTANCE = new QuestionApi();
    }

    public static QuestionApi getInstance() {
        return SingletonHolder.INSTANCE;
    }

    @NonNull
    public Observable<StatusOnlyJM> submitQuestion(@NonNull String article, @NonNull String name, @NonNull String email, @NonNull String text,
                                                @NonNull String userId, @NonNull String saleLocationId, @NonNull String brandSlug) {

        // The keys are the JSON field names the endpoint receives, so renaming one changes the
        // request.
        Map<String, Object> requestData = new HashMap<>();
        requestData.put("article", article);
        requestData.put("name", name);
        requestData.put("email", email);
        requestData.put("text", text);
        requestData.put("user_id", userId);
        requestData.put("sale_location_id", saleLocationId);
        requestData.put("brand_slug", brandSlug);

        RequestBody requestBody = toJsonBody(requestData);

        // Questions go to addQuestion on the wishlist service; answers go to addAnswer below.
        Observable<StatusOnlyJM> response = BunnyServiceProvider.getWishlistApi().addQuestion(requestBody);

        return processObservable(response);

    }

    @NonNull
    public Observable<StatusOnlyJM> submitAnswer(@NonNull String saleLocationId, @NonNull String questionId, @NonNull String name, @NonNull String email, @NonNull String text,
            @NonNull String userId) {

        Map<String, Object> requestData = new HashMap<>();
        requestData.put("sale_location_id", saleLocationId);
        requestData.put("question_id", questionId);
        requestData.put("name", name);
        requestData.put("email", email);
        requestData.put("text", text);
        requestData.put("user_id", userId);

        RequestBody requestBody = toJsonBody(requestData);

        Observable<StatusOnlyJM> response = BunnyServiceProvider.getWishlistApi().addAnswer(requestBody);

        return processObservable(response);

    }

    @NonNull
    public Observable<QuestionListJM> getQuestions(String article, int page, int perPage) {

        Map<String, Object> requestData = new HashMap<>();
        // Paging travels in the request body rather than the URL. page is sent unchanged, so the
        // caller decides which number the first page has.
        requestData.put("article", article);
        requestData.put("page", page);
        requestData.put("per_page", perPage);

        RequestBody requestBody = toJsonBody(requestData);

        Observable<QuestionListJM> response = BunnyServiceProvider.getWishlistApi().getQuestions(requestBody);

        return processObservable(response);

    }

    @NonNull
    public Observable<FindBySlugJM> findBySlug(String slug) {

        Map<String, Object> requestData = new HashMap<>();
        requestData.put("slug", slug);

        RequestBody requestBody = toJsonBody(requestData);

        // The brand lookup by slug follows the same body-and-process path as the question calls.
        Observable<FindBySlugJM> response = BunnyServiceProvider.getWishlistApi().findBrandBySlug(requestBody);

        return processObservable(response);
    }
}
