/*
 * Serves basket calls from one lazily created instance. Each call builds its result object first,
 * subscribes to a NormalBasketDataProvider observable, and on the Android main thread fills the
 * result from the response, or with a fresh BasketError on failure. It then posts the result
 * through NotificationCenter. Success and failure post under the same notification name, so
 * observers tell them apart by the error field. Attaching a user and resetting both only re-fetch
 * the basket.
 */
package com.brimeto.core.downloading;

import com.brimeto.core.ConstantsHolder;
import com.brimeto.core.Enums;
import com.brimeto.core.NotificationCenter;
import com.brimeto.core.data.bunnyObjects.AddItemResult;
import com.brimeto.core.data.bunnyObjects.Basket;
import com.brimeto.core.data.bunnyObjects.BasketItem;
import com.brimeto.core.data.bunnyObjects.BasketStateResult;
import com.brimeto.core.data.item.ItemCard;
import com.brimeto.core.data.user.UserInfoDescriptor;
import com.brimeto.core.dataModels.bunny.BasketDataModel;
import com.brimeto.core.errors.BasketError;
import com.brimeto.core.network.results.AddItemResponse;
import com.brimeto.core.network.results.BasketResetResult;
import com.brimeto.core.network.results.QuickOrderResult;
import com.brimeto.newCore.dataProviders.NormalBasketDataProvider;
import com.brimeto.newCore.dataTransferObjects.BasketDTO;
import com.brimeto.newCore.dataTransferObjects.BasketItemDTO;
import com.brimeto.newCore.jsonMirrors.basket3.SetCountJM;

import java.util.ArrayList;
import java.util.HashMap;

import io.reactivex.Observable;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.functions.Consumer;

/**
 * The basket calls of BasketDataModel (the add-to-basket buttons of the list cells), run on the
 * shop's basket API through NormalBasketDataProvider; each result is posted through
 * NotificationCenter under the name the model observes.
 */
public class DownloadService {

    private static DownloadService instance;

    /**
     * Synchronized so that concurrent first calls still create a single instance.
     */
    public static synchronized DownloadService getInstance() {
        if (instance == null) {
            instance = new DownloadService();
        }
        return instance;
    }

    /**
     * result is created before subscribing and shared by both callbacks, and basketType travels
     * with it so observers know which basket answered. On failure state stays null.
     */
    public void requestBasketState(String sessionId, final BasketDataModel.BasketType basketType) {
        final QuickOrderResult result = new QuickOrderResult();
        result.basketType = basketType;
        NormalBasketDataProvider.getInstance().fetchBasket().observeOn(AndroidSchedulers.mainThread()).subscribe(new Consumer<BasketDTO>() {
            @Override
            public void accept(BasketDTO basket) throws Exception {
                result.state = buildState(basket);
                post(Enums.NotificationNames.BASKET_CURRENT_STATE_DOWNLOADED, result);
            }
        }, new Consumer<Throwable>() {
            @Override
            public void accept(Throwable throwable) throws Exception {
                result.error = new BasketError();
                post(Enums.NotificationNames.BASKET_CURRENT_STATE_DOWNLOADED, result);
            }
        });
    }

    /** The server hands the session's basket to the user at sign-in, so the state is fetched anew. */
    public void attachUserToBasket(String sessionId, UserInfoDescriptor user, BasketDataModel.BasketType basketType) {
        // Observers therefore receive BASKET_CURRENT_STATE_DOWNLOADED, not a separate attach
        // notification.
        requestBasketState(sessionId, basketType);
    }

    /** A finished basket is replaced by a new one on the server; the reset is done once it is fetched. */
    public void resetBasket(String sessionId, final BasketDataModel.BasketType basketType) {
        // The fetched basket's content is discarded. Only success, or an error, is reported.
        final BasketResetResult result = new BasketResetResult();
        result.basketType = basketType;
        NormalBasketDataProvider.getInstance().fetchBasket().observeOn(AndroidSchedulers.mainThread()).subscribe(new Consumer<BasketDTO>() {
            @Override
            public void accept(BasketDTO basket) throws Exception {
                post(Enums.NotificationNames.RESET_BASKET_RESULT, result);
            }
        }, new Consumer<Throwable>() {
            @Override
            public void accept(Throwable throwable) throws Exception {
                result.error = new BasketError();
                post(Enums.NotificationNames.RESET_BASKET_RESULT, result);
            }
        });
    }

    public void addItemToBasket(int article, String saleLocationId, String sessionId, BasketDataModel.BasketType basketType) {
        // Each call changes the count by exactly 1. The basket type goes to the provider as its
        // toString text.
        changeCount(NormalBasketDataProvider.getInstance().addItem(card(article), 1, basketType.toString()), article, basketType);
    }

    public void removeItemFromBasket(int article, String saleLocationId, String sessionId, BasketDataModel.BasketType basketType) {
        // Posts under BASKET_ADD_ITEM_RESULT like an add, so observers cannot tell the two apart
        // by name.
        changeCount(NormalBasketDataProvider.getInstance().removeItem(card(article), 1, basketType.toString()), article, basketType);
    }

    /**
     * The article is stored before the call, so a failure post still names the item. The
     * SetCountJM returned on success is not read.
     */
    private void changeCount(Observable<SetCountJM> call, int article, BasketDataModel.BasketType basketType) {
        final AddItemResponse response = new AddItemResponse();
        response.basketType = basketType;
        response.result = new AddItemResult();
        response.result.article = article;
        call.observeOn(AndroidSchedulers.mainThread()).subscribe(new Consumer<SetCountJM>() {
            @Override
            public void accept(SetCountJM setCountJM) throws Exception {
                post(Enums.NotificationNames.BASKET_ADD_ITEM_RESULT, response);
            }
        }, new Consumer<Throwable>() {
            @Override
            public void accept(Throwable throwable) throws Exception {
                response.error = new BasketError();
                post(Enums.NotificationNames.BASKET_ADD_ITEM_RESULT, response);
            }
        });
    }

    /**
     * Bare card holding only the article, which is all the provider receives.
     */
    private static ItemCard card(int article) {
        ItemCard card = new ItemCard();
        card.article = article;
        return card;
    }

    private static BasketStateResult buildState(BasketDTO dto) {
        BasketStateResult state = new BasketStateResult();
        // A finished basket maps to "quick_done" and any other to "open".
        state.stateName = dto.finished ? "quick_done" : "open";
        state.orderId = dto.orderId;
        state.basket = new Basket();
        state.basket.totalPrice = dto.total;
        state.basket.items = new ArrayList<>();
        // dto.items is iterated directly and must be non-null. Each line becomes a BasketItem with
        // a bare card and its quantity, in server order.
        for (BasketItemDTO line : dto.items) {
            BasketItem item = new BasketItem();
            item.itemCard = card(line.article);
            item.count = line.quantity;
            state.basket.items.add(item);
        }
        return state;
    }

    /**
     * A new map is built for each post, holding the result under
     * ConstantsHolder.Keys.NOTIFICATION_DATA.
     */
    private static void post(int name, Object result) {
        HashMap<Object, Object> data = new HashMap<>();
        data.put(ConstantsHolder.Keys.NOTIFICATION_DATA, result);
        NotificationCenter.getInstance().postNotification(name, data);
    }
}
