/*
 * Fetches lottery statistics and submits a lottery play through the coupon API, both as Singles
 * that processSingle subscribes on the IO scheduler and that deliver results on the Android main
 * thread.
 */
package com.brimeto.newCore.dataProviders;

import com.brimeto.core.data.lottery.LotteryPlay;
import com.brimeto.core.data.lottery.LotteryStatistics;
import com.brimeto.newCore.BunnyServiceProvider;

import io.reactivex.Single;
import io.reactivex.android.schedulers.AndroidSchedulers;

import java.util.HashMap;
import java.util.Map;

public class LotteryDataProvider extends BaseDataProvider {

  public static LotteryDataProvider getInstance() {
    return InstanceHolder.INSTANCE;
  }

  // ----------------------------------------------------------------------------------------------

  public Single<LotteryStatistics> getStatistics() {
    return processSingle(BunnyServiceProvider.getCouponApi().getLotteryStatistics())
        .observeOn(AndroidSchedulers.mainThread());
  }

  /**
   * The arguments go out as datetime, sale_location_id and card_number in a JSON body; a null
   * argument still appears as JSON null because the shared Gson serializes nulls.
   */
  public Single<LotteryPlay> playLottery(String cardNumber, String dateTime, String saleLocationId) {
    Map<String, Object> data = new HashMap<>();
    data.put("datetime", dateTime);
    data.put("sale_location_id", saleLocationId);
    data.put("card_number", cardNumber);

    return processSingle(BunnyServiceProvider.getCouponApi().playLottery(toJsonBody(data)))
        .observeOn(AndroidSchedulers.mainThread());
  }

  // ----------------------------------------------------------------------------------------------

  private static class InstanceHolder {
    /**
     * Created lazily on the first getInstance call through holder class initialization.
     */
    private static final LotteryDataProvider INSTANCE = new LotteryDataProvider();
  }
}
