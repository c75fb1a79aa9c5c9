/*
 * Lottery calls return Single, each emitting one decoded value or an error; the statistics call
 * takes no parameter, so Retrofit sends an empty POST body.
 */
package com.brimeto.newCore.api;

import com.brimeto.core.data.lottery.LotteryPlay;
import com.brimeto.core.data.lottery.LotteryStatistics;

import io.reactivex.Single;

import okhttp3.RequestBody;

import retrofit2.http.Body;
import retrofit2.http.POST;

public interface LotteryApi {

    @POST("crm.lottery.statistics")
    Single<LotteryStatistics> getLotteryStatistics();

    @POST("crm.lottery.play")
    Single<LotteryPlay> playLottery(@Body RequestBody requestBody);
}
