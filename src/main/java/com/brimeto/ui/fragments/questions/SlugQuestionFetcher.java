/*
 * Returns the question lookup for a slug as an Observable, handing the call straight to the
 * QuestionApi singleton with no scheduling or error handling added.
 */
package com.brimeto.ui.fragments.questions;

import com.brimeto.newCore.jsonMirrors.question.FindBySlugJM;

import io.reactivex.Observable;
import io.reactivex.annotations.NonNull;

public class SlugQuestionFetcher {

    private final static String tag = SlugQuestionFetcher.class.getSimpleName();

    @NonNull
    public Observable<FindBySlugJM> findBySlug(String slug){
        return QuestionApi.getInstance().findBySlug(slug);
    }
}
