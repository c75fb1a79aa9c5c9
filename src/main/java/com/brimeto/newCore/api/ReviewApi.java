/*
 * Adds and votes on item reviews, both returning the shared status mirror, and reads reviews
 * through the v2 path decoded into a comments mirror.
 */
package com.brimeto.newCore.api;

import com.brimeto.newCore.jsonMirrors.StatusOnlyJM;
import com.brimeto.newCore.jsonMirrors.item.CommentsJM;

import io.reactivex.Observable;

import okhttp3.RequestBody;

import retrofit2.http.Body;
import retrofit2.http.POST;

public interface ReviewApi {
    @POST("item.reviews.add")
    Observable<StatusOnlyJM> addReview(@Body RequestBody requestBody);

    @POST("item.review.vote")
    Observable<StatusOnlyJM> voteReview(@Body RequestBody requestBody);

    @POST("item.reviews.v2")
    Observable<CommentsJM> getReviews(@Body RequestBody requestBody);
}
