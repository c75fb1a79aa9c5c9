/*
 * Shows an item's HTML description under a compact item header with a buy button, and hides or
 * shows the app's tab bar as the user scrolls. setItemCard and setItemDetail must be called before
 * the view is created and resumed, because onViewCreated and onResume read the card and the
 * detail. A buy tap goes to the price screen for display items, to the preorder screen for
 * preorders, and otherwise to the model's basket add. Failures of that add can open dialogs whose
 * button callbacks return here and may start a new basket or open login or checkout.
 * isItemIsAddingInBasket links the basket add to scrolling: the tab bar does not hide while an add
 * runs.
 */
package com.brimeto.ui.fragments.items.currentItem.itemDetails;

import android.os.Bundle;
import android.support.v4.widget.NestedScrollView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.TextView;

import com.brimeto.AppContextHolder;
import com.brimeto.BasketUtils;
import com.brimeto.R;
import com.brimeto.core.CoreUtils;
import com.brimeto.core.FontManager;
import com.brimeto.core.data.item.ItemCard;
import com.brimeto.core.data.item.ItemDetail;
import com.brimeto.core.data.item.StockAvailability;
import com.brimeto.newCore.exceptions.IncompatibleBasketStateException;
import com.brimeto.newCore.exceptions.UnauthorizedUserException;
import com.brimeto.ui.activities.NavigationActivity;
import com.brimeto.ui.customViews.CustomScrollView;
import com.brimeto.ui.customViews.SmallItemHeaderPhone;
import com.brimeto.ui.fragments.CustomDialogFragment;
import com.brimeto.ui.fragments.NavigationFragment;

import io.reactivex.Observer;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;
import io.reactivex.observers.DisposableObserver;

import java.util.ArrayList;

/**
 * Class represents layout for detail product description
 */
public class UpdatedItemDescriptionFragmentPhone extends NavigationFragment implements CustomScrollView.ScrollListener,
        SmallItemHeaderPhone.BuyButtonDelegate, CustomDialogFragment.CustomDialogListener {
    private static final String TAG = UpdatedItemDescriptionFragmentPhone.class.getSimpleName();

    /**
     * Scroll thresholds in dp, read from resources when the class loads, so the application
     * context must already be set by then; they are converted to pixels on each scroll event.
     */
    private static final int MIN_DELTA_FOR_SCROLL_DOWN = AppContextHolder.context.getResources().getInteger(R.integer.min_delta_for_scroll_down);
    private static final int MIN_DELTA_FOR_SCROLL_UP = AppContextHolder.context.getResources().getInteger(R.integer.min_delta_for_scroll_up);

    /**
     * Passed unchanged to the price screen when the buy button is tapped for a display item.
     */
    private ArrayList<StockAvailability> stockAvailabilities;

    private ItemCard itemCard;
    private ItemDetail itemDetail;

    private SmallItemHeaderPhone smallItemHeader;
    private NestedScrollView scrollView;

    /**
     * True from subscribing to a basket add until it completes or fails. While true, scrolling down keeps
     * the bottom bar visible.
     */
    private boolean isItemIsAddingInBasket = false;
    /**
     * Kept only so onDestroyView can dispose the buffer subscription.
     */
    private DisposableObserver<ArrayList<Integer>> addingArticlesBufferObserver;
    /**
     * Each fragment instance has its own model, which supplies both basket adds and the articles
     * buffer.
     */
    private ItemDescriptionFragmentModel itemDescriptionFragmentModel = new ItemDescriptionFragmentModel();

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.updated_item_description_fragment_phone, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        scrollView = (NestedScrollView) getSelfLayout().findViewById(R.id.updated_item_description_fragment_scroll);
        CoreUtils.disableOverScroll(scrollView);

        // The description is optional; without a detail or a description, the text view keeps its
        // layout contents.
        if (itemDetail != null && itemDetail.description != null) {
            CharSequence description = CoreUtils.htmlToSpanned(itemDetail.description);
            TextView textView = (TextView) getSelfLayout().findViewById(R.id.updated_item_description_container);
            textView.setTypeface(FontManager.loadTypeface(FontManager.Font.Regular));
            textView.setText(description);
        }

        scrollView.setOnScrollChangeListener(new NestedScrollView.OnScrollChangeListener() {
            @Override
            public void onScrollChange(NestedScrollView v, int scrollX, int scrollY, int oldScrollX, int oldScrollY) {
                // dY is positive when scrolling down. Example: if a threshold converts to 24 px, a
                // 30 px step down hides the tab bar unless a basket add is running, a 10 px step
                // changes nothing, and a 30 px step up shows the bar again. Small moves in either
                // direction never toggle the bar.
                int dY = scrollY - oldScrollY;
                if (dY > 0) {   //down
                    if (Math.abs(dY) > CoreUtils.dpToPx(MIN_DELTA_FOR_SCROLL_DOWN)
                            && !isItemIsAddingInBasket) {
                        NavigationActivity.getInstance().hideTabBar();
                    }
                } else if (dY < 0) {  //up
                    if (Math.abs(dY) > CoreUtils.dpToPx(MIN_DELTA_FOR_SCROLL_UP)) {
                        NavigationActivity.getInstance().showTabBar();
                    }
                }
            }
        });

        // Init item header
        smallItemHeader = (SmallItemHeaderPhone) getSelfLayout().findViewById(R.id.header_view);
        // itemCard must be set by this point; the header reports buy taps back to this fragment
        // through the delegate.
        smallItemHeader.setItemCard(itemCard);
        smallItemHeader.setDelegate(this);
        smallItemHeader.setPriceLabelVisible(true);

        subscribeOnArticlesInAddingProcessBuffer();
    }

    /**
     * Subscribes to the model's buffer of article numbers being added and delivers it on the main
     * thread; the returned observer is stored so it can be disposed.
     */
    private void subscribeOnArticlesInAddingProcessBuffer() {
        addingArticlesBufferObserver = itemDescriptionFragmentModel.getArticlesInAddingProcessBuffer()
                .observeOn(AndroidSchedulers.mainThread()).subscribeWith(new DisposableObserver<ArrayList<Integer>>() {
                    @Override
                    public void onNext(ArrayList<Integer> addingArticleNumbers) {}

                    @Override
                    public void onError(Throwable e) {}

                    @Override
                    public void onComplete() {}
                });
    }

    @Override
    public void onResume() {
        super.onResume();
        trackItem();
    }

    /**
     * Reads itemCard, so the card must be set before the fragment resumes.
     */
    private void trackItem() {
        trackScreen("Карточка товара | " + itemCard.buildTitle() + " | Описание");
    }

    /**
     * Disposes the buffer subscription and detaches the scroll listener and the header delegate so
     * they no longer reach this fragment. It then shows the tab bar again, since scrolling here
     * may have hidden it.
     */
    @Override
    public void onDestroyView() {
        super.onDestroyView();
        if (addingArticlesBufferObserver != null && !addingArticlesBufferObserver.isDisposed()) {
            addingArticlesBufferObserver.dispose();
        }
        if (scrollView != null) {
            scrollView.removeAllViews();
            scrollView.setOnScrollChangeListener((NestedScrollView.OnScrollChangeListener) null);
        }
        if (smallItemHeader != null) {
            smallItemHeader.setDelegate(null);
            smallItemHeader = null;
        }
        NavigationActivity.getInstance().showTabBar();
    }

    /**
     * Callback from CustomScrollView, separate from the NestedScrollView listener; it passes the
     * current and previous vertical offsets to the activity.
     */
    @Override
    public void onScrollChanged(CustomScrollView scrollView, int x, int y, int oldx, int oldy, int maxy) {
        NavigationActivity.getInstance().onListScrolled(y, oldy);
    }

    @Override
    protected NavigationBarMode setNavigationBarMode() {
        return NavigationBarMode.TopView;
    }

    /**
     * On tablets the navigation bar items come from the base class; on phones this screen shows a
     * back button, a title and no extra left or right item.
     */
    @Override
    protected View getLeftItem() {
        return CoreUtils.isTablet() ? super.getLeftItem() : buildBackButton();
    }

    @Override
    protected View getSecondLeftItem() {
        return CoreUtils.isTablet() ? super.getSecondLeftItem() : null;
    }

    @Override
    protected View getCenterItem() {
        return !CoreUtils.isTablet() ? buildTextView("Описание") : super.getCenterItem();
    }

    @Override
    protected View getRightItem() {
        return CoreUtils.isTablet() ? super.getRightItem() : null;
    }

    /**
     * The search button appears on phones and tablets alike.
     */
    @Override
    protected View getSecondRightItem() {
        return buildSearchButton();
    }

    public void setItemCard(ItemCard itemCard, ArrayList<StockAvailability> stockAvailabilities) {
        this.itemCard = itemCard;
        this.stockAvailabilities = stockAvailabilities;
    }

    public void setItemDetail(ItemDetail itemDetail) {
        this.itemDetail = itemDetail;
    }

    @Override
    public void buyButtonClicked(ItemCard itemCard, String tag) {
        NavigationActivity.getInstance().showTabBar();
        if (itemCard.isDisplayItem()) {
            NavigationActivity.getInstance().showUpdatedPrices(itemCard, stockAvailabilities);
        } else if (itemCard.isPreorder()) {
            NavigationActivity.getInstance().showPreorder(itemCard);
        } else {
            addItemToBasket(itemCard);
        }
    }

    @Override
    public void positiveButtonClicked(CustomDialogFragment fragment) {
        fragment.dismiss();
        if ("Авторизоваться".equals(fragment.getPositiveButtonText())) {
            NavigationActivity.getInstance().showProfile(true, false, null);
        } else if ("Оформить".equals(fragment.getPositiveButtonText())) {
            NavigationActivity.getInstance().showUpdatedCheckout();
        }
    }

    @Override
    public void negativeButtonClicked(CustomDialogFragment fragment) {
        ItemCard itemCard = fragment.getItemCard();
        if (itemCard != null && "Очистить".equals(fragment.getNegativeButtonText())) {
            addItemToNewBasket(itemCard);
        }
        fragment.dismiss();
    }

    /**
     * The remaining dialog callbacks need no action on this screen.
     */
    @Override
    public void negativeThirdButtonClicked(CustomDialogFragment dialogFragment) {
    }

    @Override
    public void fragmentCancelled(CustomDialogFragment dialogFragment) {
    }

    @Override
    public void checkBoxIsChanged(android.widget.CompoundButton buttonView, boolean isChecked) {
    }

    @Override
    public void customViewClicked(CustomDialogFragment dialog, View view) {
    }

    /**
     * Runs the model's add and handles its events on the main thread. onSubscribe puts the buy
     * button in its busy state and sets the adding flag, onNext restores the button, and
     * onComplete or onError clears the flag.
     */
    private void addItemToBasket(ItemCard itemCard) {
        itemDescriptionFragmentModel.addItemToBasket(itemCard)
                .observeOn(AndroidSchedulers.mainThread()).subscribe(new Observer<Integer>() {
                    @Override
                    public void onSubscribe(Disposable disposable) {
                        // The flag is set only when the header exists.
                        if (smallItemHeader != null) {
                            smallItemHeader.updateBuyButton(true);
                            isItemIsAddingInBasket = true;
                        }
                    }

                    @Override
                    public void onNext(Integer orderItemsCount) {
                        if (smallItemHeader != null) {
                            smallItemHeader.updateBuyButton(false);
                        }
                    }

                    @Override
                    public void onError(Throwable throwable) {
                        isItemIsAddingInBasket = false;
                        // Login and incompatible-basket errors open dialogs with this fragment as
                        // listener, so their buttons come back to positiveButtonClicked and
                        // negativeButtonClicked. Any other error shows its message in a snackbar
                        // and restores the buy button.
                        if (throwable instanceof UnauthorizedUserException) {
                            BasketUtils.showUnauthorizedDialog(((UnauthorizedUserException) throwable), getFragmentManager(), UpdatedItemDescriptionFragmentPhone.this);
                        } else if (throwable instanceof IncompatibleBasketStateException) {
                            BasketUtils.showIncompatibleBasketDialog(((IncompatibleBasketStateException) throwable), getFragmentManager(), UpdatedItemDescriptionFragmentPhone.this);
                        } else {
                            CoreUtils.showSnackbar(throwable.getMessage());
                            if (smallItemHeader != null) {
                                smallItemHeader.updateBuyButton(false);
                            }
                        }
                    }

                    @Override
                    public void onComplete() {
                        isItemIsAddingInBasket = false;
                    }
                });
    }

    /**
     * Same flow as addItemToBasket but through the model's new-basket add; here the flag is set
     * even without a header, and each emitted count opens checkout.
     */
    private void addItemToNewBasket(ItemCard itemCard) {
        itemDescriptionFragmentModel.addItemToNewBasket(itemCard)
                .observeOn(AndroidSchedulers.mainThread()).subscribe(new Observer<Integer>() {
                    @Override
                    public void onSubscribe(Disposable disposable) {
                        isItemIsAddingInBasket = true;
                        if (smallItemHeader != null) {
                            smallItemHeader.updateBuyButton(true);
                        }
                    }

                    @Override
                    public void onNext(Integer orderItemsCount) {
                        NavigationActivity.getInstance().showUpdatedCheckout();
                        if (smallItemHeader != null) {
                            smallItemHeader.updateBuyButton(false);
                        }
                    }

                    @Override
                    public void onError(Throwable throwable) {
                        isItemIsAddingInBasket = false;
                        CoreUtils.showSnackbar(throwable.getMessage());
                        if (smallItemHeader != null) {
                            smallItemHeader.updateBuyButton(false);
                        }
                    }

                    @Override
                    public void onComplete() {
                        isItemIsAddingInBasket = false;
                    }
                });
    }
}
