/*
 * Sends add and remove favourite requests through FavoritesDataProvider, each built from a bare
 * card holding only the article. Results are observed on the Android main thread and passed to the
 * listener method that matches the action. The listener is held weakly and looked up only when a
 * result arrives.
 */
package com.brimeto.core.dataModels.bunny;

import com.brimeto.core.data.item.ItemCard;
import com.brimeto.core.errors.BasketError;
import com.brimeto.newCore.dataProviders.FavoritesDataProvider;
import com.brimeto.newCore.jsonMirrors.StatusOnlyJM;

import java.lang.ref.WeakReference;
import java.util.ArrayList;

import io.reactivex.Observable;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.functions.Consumer;

/** Adds and removes favourite articles through FavoritesDataProvider and reports to its listener. */
public class FavoritesDataModel {

    public interface FavoritesListener {
        void itemAdded(int article);

        void itemAddedWithError(int article, BasketError error, ArrayList<BasketError> errors);

        void itemRemoved(int article);

        void itemRemovedWithError(int article, BasketError error, ArrayList<BasketError> errors);

        void favoritesListFetсhed(ArrayList<ItemCard> items);

        void favoritesListFetсhedWithError(BasketError error, ArrayList<BasketError> errors);
    }

    /**
     * Starts as an empty reference, so results that arrive before setListener are dropped instead
     * of failing. Being weak, the listener must be held strongly elsewhere, or callbacks stop
     * silently.
     */
    private WeakReference<FavoritesListener> listener = new WeakReference<>(null);

    public void setListener(FavoritesListener listener) {
        this.listener = new WeakReference<>(listener);
    }

    /**
     * add=true routes the outcome to itemAdded or itemAddedWithError.
     */
    public void addItem(final int article) {
        send(FavoritesDataProvider.getInstance().addFavorite(card(article)), article, true);
    }

    public void removeItem(final int article) {
        send(FavoritesDataProvider.getInstance().removeFavorite(card(article)), article, false);
    }

    /**
     * Only the article is set. The provider receives no other card data.
     */
    private static ItemCard card(int article) {
        ItemCard card = new ItemCard();
        card.article = article;
        return card;
    }

    /**
     * The subscription is not kept, so a request cannot be cancelled here. The listener is read at
     * delivery time, so one set after the request still gets the result.
     */
    private void send(Observable<StatusOnlyJM> request, final int article, final boolean add) {
        request.observeOn(AndroidSchedulers.mainThread()).subscribe(new Consumer<StatusOnlyJM>() {
            @Override
            public void accept(StatusOnlyJM status) {
                FavoritesListener current = listener.get();
                if (current != null) {
                    if (add) current.itemAdded(article); else current.itemRemoved(article);
                }
            }
        }, new Consumer<Throwable>() {
            @Override
            public void accept(Throwable error) {
                FavoritesListener current = listener.get();
                if (current != null) {
                    // The throwable is not passed on. The listener gets the article with a fresh
                    // empty BasketError and an empty list.
                    if (add) current.itemAddedWithError(article, new BasketError(), new ArrayList<BasketError>());
                    else current.itemRemovedWithError(article, new BasketError(), new ArrayList<BasketError>());
                }
            }
        });
    }
}
