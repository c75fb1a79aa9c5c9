/*
 * Posts item questions and answers, reads a question list and looks up a brand by slug. The two
 * add calls emit only the shared status mirror.
 */
package com.brimeto.newCore.api;

import com.brimeto.newCore.jsonMirrors.StatusOnlyJM;
import com.brimeto.newCore.jsonMirrors.question.FindBySlugJM;
import com.brimeto.newCore.jsonMirrors.question.QuestionListJM;

import io.reactivex.Observable;

import okhttp3.RequestBody;

import retrofit2.http.Body;
import retrofit2.http.POST;

public interface QuestionApi {

    @POST("item.question.add")
    Observable<StatusOnlyJM> addQuestion(@Body RequestBody requestBody);

    @POST("item.question.answer.add")
    Observable<StatusOnlyJM> addAnswer(@Body RequestBody requestBody);

    @POST("item.questions.v2")
    Observable<QuestionListJM> getQuestions(@Body RequestBody requestBody);

    /**
     * Its path is in the brand namespace, not the item one, but it resolves against the same base
     * URL as the question calls.
     */
    @POST("brand.find_by_slug")
    Observable<FindBySlugJM> findBrandBySlug(@Body RequestBody requestBody);
}
