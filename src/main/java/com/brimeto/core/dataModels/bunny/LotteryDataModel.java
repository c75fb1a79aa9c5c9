/*
 * A thin facade that returns the lottery data provider's Single streams: one for statistics and
 * one for playing with a token, its signature and a confirmation value.
 */
package com.brimeto.core.dataModels.bunny;

import com.brimeto.core.data.lottery.LotteryPlay;
import com.brimeto.core.data.lottery.LotteryStatistics;
import com.brimeto.newCore.dataProviders.LotteryDataProvider;

import io.reactivex.Single;

public class LotteryDataModel {

    public Single<LotteryStatistics> getLotteryStatistics() {
        return LotteryDataProvider.getInstance().getStatistics();
    }

    public Single<LotteryPlay> playLottery(String token, String tokenSign, String confirmation) {
        return LotteryDataProvider.getInstance().playLottery(token, tokenSign, confirmation);
    }
}
