/*
 * Keeps, in the instance shared through getInstance, the progress through a basket split into
 * several parts. The state is a list of review ids, a 1-based index of the current part, the total
 * taken when the list was loaded, splitId for the source basket and basketId for the basket in
 * use. onBasketFinished drops the head of the list and advances the index. onCheckShown resets the
 * counters and basketId once the list is empty. clearSplit makes the source basket current again
 * while clearing the split.
 */
package com.brimeto.ui.fragments.basket.newBasket;

import com.brimeto.core.CoreUtils;
import com.brimeto.newCore.dataProviders.NormalBasketDataProvider;

import java.util.ArrayList;

public class BasketReviewSplitter {

    private static BasketReviewSplitter instance;
    private int currentIndex;
    private int total;
    private String splitId;
    private String basketId;
    private ArrayList<String> reviews;

    public BasketReviewSplitter() {
        super();
        // currentIndex counts from 1 and total from the list size, so a fresh instance reads 1 of
        // 0.
        this.currentIndex = 1;
        this.total = 0;
        reviews = new ArrayList<>();
    }

    public static BasketReviewSplitter getInstance() {
        if (instance == null) {
            instance = new BasketReviewSplitter();
        }
        return instance;
    }

    public void setSplitId(String id) {
        this.splitId = id;
    }

    public void setBasketId(String id) {
        this.basketId = id;
    }

    /**
     * Loading a list restarts the count: three ids give index 1 and total 3. Later removals leave
     * total unchanged, so it stays the original number of parts. reviews must be non-null here
     * because size() is called on it.
     */
    public void setReviews(ArrayList<String> reviews) {
        this.reviews = reviews;
        this.currentIndex = 1;
        this.total = this.reviews.size();
        CoreUtils.logDebug(BasketReviewSplitter.class.getSimpleName(), "basketSplitedReviews Size is " + reviews.size());
    }

    public ArrayList<String> getReviews() {
        return reviews;
    }

    public String getSplitId() {
        return splitId;
    }

    public int getCurrentIndex() {
        return currentIndex;
    }

    public int getTotal() {
        return total;
    }

    public void reset() {
        // Clears the counters only; the reviews list and both ids are kept.
        currentIndex = 1;
        total = 0;
    }

    public void next() {
        currentIndex = currentIndex + 1;
    }

    public String getBasketId() {
        return basketId;
    }

    public void removeFirst() {
        CoreUtils.logDebug(BasketReviewSplitter.class.getSimpleName(), "Попытка удаления!! basketSplittedReviews size " + reviews.size());
        if (reviews != null) {
            if (!reviews.isEmpty()) {
                reviews.remove(0);
            }
        }
    }

    public void clearReviews() {
        CoreUtils.logDebug(BasketReviewSplitter.class.getSimpleName(), "Удаляем все превью айди");
        if (reviews != null) {
            if (!reviews.isEmpty()) {
                reviews.clear();
            }
        }
    }

    /**
     * Clears the split id and informs the basket data provider.
     */
    public void resetSplitId() {
        CoreUtils.logDebug(BasketReviewSplitter.class.getSimpleName(), "Сбрасываем Basket3SplitId");
        // The provider's cache flag is cleared only when a split id was set, so repeated calls
        // notify the provider once.
        if (splitId != null) {
            splitId = null;
            NormalBasketDataProvider.getInstance().setBasketCached(false);
        }
    }

    /**
     * A split part is current only while its source basket is known.
     */
    public void prepare() {
        // With no split in progress, any leftover basketId is dropped.
        if (splitId == null) {
            basketId = null;
        }
    }

    public void onBasketFinished() {
        // Example: after setReviews with three ids, one call leaves two ids and index 2 of 3.
        removeFirst();
        next();
    }

    public void onBasketChanged() {
        // An emptied list makes the next onCheckShown reset the counters and basketId.
        clearReviews();
    }

    /**
     * The source basket, which holds the last part, becomes the current basket.
     */
    public void clearSplit() {
        // splitId must be copied before resetSplitId nulls it; swapping these two lines would
        // leave basketId null.
        basketId = splitId;
        resetSplitId();
    }

    public void onCheckShown() {
        // A null or empty list means no parts remain, so basketId and the counters are cleared.
        // splitId is left for clearSplit or resetSplitId.
        if (reviews == null || reviews.isEmpty()) {
            basketId = null;
            reset();
        }
    }
}
