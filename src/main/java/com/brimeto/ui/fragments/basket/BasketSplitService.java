/*
 * Drives basket splitting through the basket data provider and the BasketReviewSplitter singleton.
 * createSoftSplit asks the provider to soft-split the splitter's first review under the current
 * split id. As each result passes through the stream, it moves the splitter to the new basket id,
 * resets it, saves that id in user settings and clears the provider's cached flag.
 * createCopyWithResetPayment is a pass-through, and cancelSplit only clears the cached flag.
 */
package com.brimeto.ui.fragments.basket;

import com.brimeto.core.UserSettingsManager;
import com.brimeto.newCore.dataProviders.NormalBasketDataProvider;
import com.brimeto.newCore.jsonMirrors.basket3.CreateCopyWithResetPaymentJM;
import com.brimeto.newCore.jsonMirrors.basket3.SoftSplitJM;
import com.brimeto.ui.fragments.basket.newBasket.BasketReviewSplitter;

import io.reactivex.Observable;
import io.reactivex.functions.Consumer;

public class BasketSplitService {

    private final static String TAG = BasketSplitService.class.getSimpleName();

    public Observable<SoftSplitJM> createSoftSplit() {
        // Both the split id and the review are read when the method is called, not when the stream
        // is subscribed; the review list must hold at least one entry.
        String splitId = BasketReviewSplitter.getInstance().getSplitId();

        return NormalBasketDataProvider.getInstance().softSplit(BasketReviewSplitter.getInstance().getReviews().get(0), splitId)
                .doOnNext(new Consumer<SoftSplitJM>() {
                    @Override
                    public void accept(SoftSplitJM softSplitJM) throws Exception {
                        // doOnNext runs before downstream observers receive the value, so they
                        // already see the new basket id in the splitter and in settings.
                        handleSplitResult(softSplitJM);
                    }
                });
    }

    public Observable<CreateCopyWithResetPaymentJM> createCopyWithResetPayment(String splitBasketId, String primeBasketId) {
        return NormalBasketDataProvider.getInstance().createBasketCopy(splitBasketId, primeBasketId);
    }

    public void cancelSplit() {
        NormalBasketDataProvider.getInstance().setBasketCached(false);
    }

    private void handleSplitResult(SoftSplitJM softSplitJM) throws Exception {
        BasketReviewSplitter.getInstance().setBasketId(softSplitJM.newBasket3id);
        BasketReviewSplitter.getInstance().reset();
        // Persisting the new id under BASKET3_ID makes later sessions use the split basket rather
        // than the previous one.
        UserSettingsManager.getInstance().putString(softSplitJM.newBasket3id, UserSettingsManager.SettingsKeys.BASKET3_ID);
        NormalBasketDataProvider.getInstance().setBasketCached(false);
    }
}
