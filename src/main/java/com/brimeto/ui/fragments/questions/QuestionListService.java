/*
 * Thin pass-through that fetches one page of questions for an article from the QuestionApi
 * singleton, with the caller's paging values passed on unchanged.
 */
package com.brimeto.ui.fragments.questions;

import com.brimeto.newCore.jsonMirrors.question.QuestionListJM;

import io.reactivex.Observable;
import io.reactivex.annotations.NonNull;

public class QuestionListService {
    private static final String TAG = QuestionSubmitService.class.getSimpleName();

    @NonNull
    public Observable<QuestionListJM> getQuestions(String article, int page, int perPage) {

       return QuestionApi.getInstance().getQuestions(article, page, perPage);

    }

}
