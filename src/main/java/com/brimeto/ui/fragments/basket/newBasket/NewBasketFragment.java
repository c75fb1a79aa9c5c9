/*
 * Shows the shopping basket screen and sends basket edits through a BasketManager whose RxJava
 * results are observed on the main thread. onViewCreated looks up and styles each section,
 * subscribes the two carousels to article ids the manager reports, and calls reloadBasket, which
 * shows a spinner and then runs loadBasketView. Each loaded basket is reduced to a State by
 * resolveState. showBasket uses that State to switch between the progress, empty and content
 * sections, rebuild the line list, and set the coupon block and continue button. Quantity, service
 * and removal edits mark the continue button as loading, call the manager, and reload the basket
 * view on success. A global layout listener watches for the soft keyboard so that a coupon hint
 * popup can be shown under the coupon block while a split preview is on screen.
 */
package com.brimeto.ui.fragments.basket.newBasket;

import android.graphics.Rect;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.content.ContextCompat;
import android.support.v4.widget.NestedScrollView;
import android.text.InputType;
import android.util.TypedValue;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.inputmethod.EditorInfo;
import android.widget.CompoundButton;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.brimeto.AppContextHolder;
import com.brimeto.BasketUtils;
import com.brimeto.R;
import com.brimeto.core.AnalyticsHelper;
import com.brimeto.core.CoreUtils;
import com.brimeto.core.FontManager;
import com.brimeto.core.GoogleTagTracker;
import com.brimeto.core.UserSettingsManager;
import com.brimeto.core.data.item.ItemCard;
import com.brimeto.newCore.dataProviders.NormalBasketDataProvider;
import com.brimeto.newCore.dataTransferObjects.BasketCouponDTO;
import com.brimeto.newCore.dataTransferObjects.BasketDTO;
import com.brimeto.newCore.dataTransferObjects.BasketDeliveryDTO;
import com.brimeto.newCore.dataTransferObjects.BasketItemDTO;
import com.brimeto.newCore.dataTransferObjects.BasketLineDTO;
import com.brimeto.newCore.dataTransferObjects.BasketServiceDTO;
import com.brimeto.newCore.dataTransferObjects.BasketWarrantyDTO;
import com.brimeto.newCore.exceptions.IncompatibleBasketStateException;
import com.brimeto.newCore.exceptions.MultiChannelException;
import com.brimeto.newCore.exceptions.UnauthorizedUserException;
import com.brimeto.ui.activities.NavigationActivity;
import com.brimeto.ui.customViews.AnotationBasketContainer;
import com.brimeto.ui.customViews.CarouselPager;
import com.brimeto.ui.customViews.CustomScrollView;
import com.brimeto.ui.customViews.MaterialInputField;
import com.brimeto.ui.customViews.MaterialStandardButton;
import com.brimeto.ui.customViews.PriceView;
import com.brimeto.ui.customViews.SimpleButtonWithChevron;
import com.brimeto.ui.customViews.StandardButton;
import com.brimeto.ui.customViews.UpdatedBasketListItem;
import com.brimeto.ui.fragments.CustomDialogFragment;
import com.brimeto.ui.fragments.EmptyDialogListener;
import com.brimeto.ui.fragments.NavigationFragment;
import com.brimeto.ui.fragments.basket.ApplicationErrorView;

import io.reactivex.Observer;
import io.reactivex.SingleObserver;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;
import io.reactivex.functions.Consumer;
import io.reactivex.observers.DisposableObserver;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Set;

public class NewBasketFragment extends NavigationFragment implements AnotationBasketContainer.AnotationActionListener, CarouselPager.CarouselPagerListener, UpdatedBasketListItem.BasketActionListener, CustomDialogFragment.CustomDialogListener {

    private static final String TAG = NewBasketFragment.class.getSimpleName();
    /**
     * Popup that holds the coupon hint. showCouponPopup creates it and hideCouponPopup dismisses
     * it and sets it back to null, so null means no hint is on screen.
     */
    PopupWindow couponPopup;
    /**
     * Scroll view around the whole basket content. A vertical scroll of at least 3 dp hides the
     * keyboard and the coupon popup, and showError scrolls it to the relevant banner.
     */
    private CustomScrollView mainContainer;
    /**
     * General error banner. showError(message, false) fills and shows it, and hideErrors empties
     * and hides it.
     */
    private ApplicationErrorView errorView;
    private AnotationBasketContainer swipeAnnotationContainer;
    private AnotationBasketContainer digitalAnnotationContainer;
    /**
     * Built lazily inside showCouponPopup. It is dropped together with its delegate link whenever
     * the popup is hidden or the view is destroyed, so each new popup gets a fresh container.
     */
    private AnotationBasketContainer couponAnnotationContainer;
    /**
     * Banner placed near the coupon field. It is used only for coupon errors, and showError
     * scrolls to it.
     */
    private ApplicationErrorView couponErrorView;
    /**
     * List of rendered basket rows and dividers, rebuilt from scratch by renderBasketItems.
     * closeSwipesExcept, updateItemButtons and registerRightPanelViews all walk its children and
     * act only on the UpdatedBasketListItem rows.
     */
    private LinearLayout orderContainer;
    private RelativeLayout summaryContainer;
    private PriceView totalPriceView;
    private PriceView oldTotalPriceView;
    private MaterialStandardButton continueButton;
    private LinearLayout couponBlock;
    private MaterialInputField couponField;
    /**
     * Neutral view that takes focus after a coupon is submitted, so that the coupon field loses
     * focus.
     */
    private View focusableView;
    private TextView accessoriesTitle;
    private CarouselPager accessoriesCarousel;
    private TextView favoritesTitle;
    private CarouselPager favoritesCarousel;
    /**
     * Source of all basket data and edit requests. Error paths read the last known basket from its
     * basket subject and pass it to resolveState, which returns UNDEFINED when nothing has loaded
     * yet.
     */
    private BasketManager basketManager = new BasketManager();
    /**
     * True while the displayed basket is a split preview. showBasket sets it, and the keyboard
     * listener shows the coupon popup only when it is true.
     */
    private boolean splitPreviewShown = false;
    /**
     * Kept separately from the other subscriptions so that onDestroyView can dispose it.
     */
    private DisposableObserver<ArrayList<Integer>> basketIdsSubscription;
    /**
     * Remove-confirmation dialog currently on screen. RemoveItemDialogListener sets it back to
     * null when any button is pressed or the dialog is cancelled.
     */
    private CustomDialogFragment dialog;
    private FrameLayout progressBarContainer;
    private RelativeLayout emptyStateContainer;
    /**
     * Keyboard watcher. It is created on first registration and is nulled again by
     * unregisterLayoutListener, so a later registerLayoutListener builds a new one.
     */
    private ViewTreeObserver.OnGlobalLayoutListener globalLayoutListener;
    /**
     * Listener for the latest remove dialog. It holds the line that the positive button will
     * remove.
     */
    private RemoveItemDialogListener removeItemListener;
    /**
     * Cards that the carousels report as loaded. They are de-duplicated by article and list name
     * in bufferItemCard.
     */
    private Set<ItemCard> itemCardsBuffer;
    /**
     * The layout is inflated without attaching it to the container, and the view lookups happen
     * later in onViewCreated.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.new_basket_fragment, container, false);
    }


    @Override
    public void onViewCreated(View view, Bundle savedInstanceState){
        super.onViewCreated(view, savedInstanceState);
        // A fragment that returns from the back stack keeps its fields, so an existing buffer is
        // emptied rather than replaced.
        if (itemCardsBuffer == null) {
            itemCardsBuffer = new HashSet<>();
        }
        else itemCardsBuffer.clear();
        // Sends the basket screen event once for each view creation, unless the inherited flag
        // says the data was already sent.
        sendCheckoutAnalytics();
        // Only the tablet layout contains the pseudo navbar that setupToolbar wires up.
        if (CoreUtils.isTablet()) {
            setupToolbar();
        }
        // Every view-lookup step must finish before subscribeBasketIds and reloadBasket. Their
        // callbacks, and showBasket in particular, touch the progress, empty, annotation, summary,
        // coupon, carousel and button views without null checks.
        initProgressBar();
        initEmptyState();
        initScrollView();
        initErrorViews();
        initSwipeAnnotation();
        initDigitalAnnotation();
        initReserved();
        initSummary();
        initCoupon();
        initAccessories();
        initFavorites();
        initContinueButton();
        subscribeBasketIds();

        // Marks the provider's cached basket as stale, so the reload after returning to this
        // screen fetches the basket again instead of showing an older copy.
        if (restoredFromBackStack) {
            NormalBasketDataProvider.getInstance().setBasketCached(false);
        }

        // The keyboard listener is registered before the first load, so the coupon hint can react
        // as soon as a split preview appears.
        registerLayoutListener();

        reloadBasket();
    }

    //region lifecycle

    private void initProgressBar() {
        progressBarContainer = (FrameLayout)getSelfLayout().findViewById(R.id.new_basket_fragment_progress_bar_container);
    }

    /**
     * Sets up the empty-basket panel. Its only button leaves the basket for the main screen.
     */
    private void initEmptyState() {

        emptyStateContainer = (RelativeLayout)getSelfLayout().findViewById(R.id.new_basket_fragment_empty_state_container);

        TextView emptyTitle = (TextView)emptyStateContainer.findViewById(R.id.new_basket_fragment_empty_state_title);
        emptyTitle.setTypeface(FontManager.loadTypeface(FontManager.Font.Regular));

        StandardButton goToMainButton = (StandardButton)emptyStateContainer.findViewById(R.id.new_basket_fragment_go_to_main_button);
        goToMainButton.setTypeface(FontManager.loadTypeface(FontManager.Font.Regular));
        goToMainButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                NavigationActivity.getInstance().goToMainScreen();
            }
        });
    }

    private void initScrollView() {
        mainContainer = (CustomScrollView)getSelfLayout().findViewById(R.id.new_basket_fragment_main_container);
        mainContainer.setOnScrollChangeListener(new NestedScrollView.OnScrollChangeListener() {
            @Override
            public void onScrollChange(NestedScrollView view, int scrollX, int scrollY, int laskOldScrollX, int laskOldScrollY) {
                // Uses the vertical distance since the previous callback, so the keyboard is
                // closed by the speed of a scroll step and not by the total scroll position.
                int deltaY = Math.abs(scrollY - laskOldScrollY);
                // Movements smaller than 3 dp, as converted by dpToPx, are ignored, so tiny layout
                // shifts while typing a coupon do not close the keyboard.
                if (deltaY >= CoreUtils.dpToPx(3)) {
                    CoreUtils.hideKeyboard();
                    hideCouponPopup();
                }
            }
        });
    }

    private void initErrorViews() {
        errorView = (ApplicationErrorView)getSelfLayout().findViewById(R.id.new_basket_fragment_error_view);
        couponErrorView = (ApplicationErrorView)getSelfLayout().findViewById(R.id.new_basket_fragment_coupon_error_view);
    }

    /**
     * Registers this fragment as delegate so that closing the swipe hint reaches onSwipeClose.
     */
    private void initSwipeAnnotation() {
        swipeAnnotationContainer = (AnotationBasketContainer)getSelfLayout().findViewById(R.id.new_basket_fragment_swipe_annotation_container);
        swipeAnnotationContainer.setDelegate(this);
        swipeAnnotationContainer.setAnotationMode(AnotationBasketContainer.AnotationMode.SWIPE_ANOTATION);
    }

    /**
     * Registers this fragment as delegate so that closing the digital hint reaches onDigitalClose.
     */
    private void initDigitalAnnotation() {
        digitalAnnotationContainer = (AnotationBasketContainer)getSelfLayout().findViewById(R.id.new_basket_fragment_digital_annotation_container);
        digitalAnnotationContainer.setDelegate(this);
        digitalAnnotationContainer.setAnotationMode(AnotationBasketContainer.AnotationMode.DIGITAL_ANOTAITION);

    }

    private void initReserved() {
    }

    /**
     * Saves the dismissal so that updateSwipeAnnotation keeps the hint hidden on later loads. The
     * digital hint's margins depend on whether the swipe hint is visible, so they are recomputed
     * here.
     */
    @Override
    public void onSwipeClose() {
        swipeAnnotationContainer.setVisibility(View.GONE);
        UserSettingsManager.getInstance().putBoolean(false, UserSettingsManager.SettingsKeys.IS_SWIPE_ANOTATION_NEED_SHOWING);
        updateDigitalMargins();
    }

    /**
     * Clears the saved coupon-hint flag, which stops the keyboard listener from showing the popup
     * again.
     */
    @Override
    public void onCouponClose() {
        UserSettingsManager.getInstance().putBoolean(false, UserSettingsManager.SettingsKeys.IS_COUPON_ANOTATION_SHOWING);
        hideCouponPopup();
    }
    /**
     * Clears BASKET_ID_CHANGED. showBasket reads that flag to decide whether the digital hint
     * appears in a split preview, so closing the hint keeps it hidden until the flag is set again.
     */
    @Override
    public void onDigitalClose() {
        UserSettingsManager.getInstance().putBoolean(false, UserSettingsManager.SettingsKeys.BASKET_ID_CHANGED);
        digitalAnnotationContainer.setVisibility(View.GONE);
        updateAnnotationMargins();
    }

    /**
     * Spacing for the swipe hint used when the basket is not a split preview. If the digital hint
     * is visible or absent, the swipe hint gets 8 dp on top and 0 dp below; otherwise it gets 17
     * dp on top and 20 dp below. showBasket hides the digital hint before rendering a basket that
     * is not a split preview, so that path takes the 17 and 20 dp branch.
     */
    private void updateSwipeMargins(){
        if (swipeAnnotationContainer != null) {
            LinearLayout.LayoutParams swipeAnnotationContainerParams = (LinearLayout.LayoutParams) swipeAnnotationContainer.getLayoutParams();
            if ((digitalAnnotationContainer == null || digitalAnnotationContainer.getVisibility() == View.VISIBLE)
                    ) {
                swipeAnnotationContainerParams.topMargin = CoreUtils.dpToPx(8);
                swipeAnnotationContainerParams.bottomMargin = CoreUtils.dpToPx(0);
            } else {
                swipeAnnotationContainerParams.topMargin = CoreUtils.dpToPx(17);
                swipeAnnotationContainerParams.bottomMargin = CoreUtils.dpToPx(20);
            }
            swipeAnnotationContainer.requestLayout();
        }
    }


    /**
     * The top margin is 17 dp in both cases. Only the bottom margin changes: 8 dp when the swipe
     * hint is visible below it, and 0 dp when it is not.
     */
    private void updateDigitalMargins(){
        if (digitalAnnotationContainer != null) {
            LinearLayout.LayoutParams digitalAnnotationContainerParams = (LinearLayout.LayoutParams) digitalAnnotationContainer.getLayoutParams();

            if ((swipeAnnotationContainer != null  && swipeAnnotationContainer.getVisibility() == View.VISIBLE)
                    ) {
                    digitalAnnotationContainerParams.topMargin = CoreUtils.dpToPx(17);
                    digitalAnnotationContainerParams.bottomMargin = CoreUtils.dpToPx(8);
            } else {
                digitalAnnotationContainerParams.topMargin = CoreUtils.dpToPx(17);
                digitalAnnotationContainerParams.bottomMargin = CoreUtils.dpToPx(0);
            }
            digitalAnnotationContainer.requestLayout();
        }
    }

    /**
     * Spacing for split previews and for when the digital hint is closed. Nothing happens unless
     * both hint views exist. The digital hint's margins change only when both hints are visible;
     * in the other two cases only the swipe hint gets 17 dp on top and 0 dp below.
     */
    private void updateAnnotationMargins() {
        if (digitalAnnotationContainer != null && swipeAnnotationContainer != null) {
            if (swipeAnnotationContainer.getVisibility() == View.VISIBLE) {

                if ( digitalAnnotationContainer.getVisibility() == View.VISIBLE) {
                    // swipe annotation visible, digital annotation visible

                    LinearLayout.LayoutParams swipeAnotationLayoutParams = (LinearLayout.LayoutParams) swipeAnnotationContainer.getLayoutParams();
                    swipeAnotationLayoutParams.topMargin = CoreUtils.dpToPx(0);
                    swipeAnotationLayoutParams.bottomMargin = CoreUtils.dpToPx(0);

                    LinearLayout.LayoutParams digitalAnotationLayoutParams = (LinearLayout.LayoutParams) digitalAnnotationContainer.getLayoutParams();
                    digitalAnotationLayoutParams.topMargin = CoreUtils.dpToPx(17);
                    digitalAnotationLayoutParams.bottomMargin = CoreUtils.dpToPx(8);
                    digitalAnnotationContainer.requestLayout();

                } else {
                    // swipe annotation visible, digital annotation hidden
                    LinearLayout.LayoutParams swipeAnotationLayoutParams = (LinearLayout.LayoutParams) swipeAnnotationContainer.getLayoutParams();
                    swipeAnotationLayoutParams.topMargin = CoreUtils.dpToPx(17);
                    swipeAnotationLayoutParams.bottomMargin = CoreUtils.dpToPx(0);
                }

                swipeAnnotationContainer.requestLayout();

            } else {
                // swipe annotation hidden
                LinearLayout.LayoutParams swipeAnotationLayoutParams = (LinearLayout.LayoutParams) swipeAnnotationContainer.getLayoutParams();
                swipeAnotationLayoutParams.topMargin = CoreUtils.dpToPx(17);
                swipeAnotationLayoutParams.bottomMargin = CoreUtils.dpToPx(0);
                swipeAnnotationContainer.requestLayout();
            }
        }
    }

    private void initSummary() {
        orderContainer = (LinearLayout)getSelfLayout().findViewById(R.id.new_basket_fragment_order_container);
        // Turns on drawing for this LinearLayout, which as a ViewGroup would otherwise skip its
        // own onDraw.
        orderContainer.setWillNotDraw(false);
        summaryContainer = (RelativeLayout)getSelfLayout().findViewById(R.id.new_basket_fragment_summary_container);

        TextView baskerTotalTitle = (TextView)getSelfLayout().findViewById(R.id.new_basket_fragment_summary_label);
        baskerTotalTitle.setTypeface(FontManager.loadTypeface(FontManager.Font.MMTextProWebTTSemibold));
        baskerTotalTitle.setAllCaps(true);

        // The current total is drawn at 30 dp. The pre-discount total is styled as an old price at
        // a smaller 25 dp, and updateTotals shows it only when it differs from the current total.
        totalPriceView = (PriceView)getSelfLayout().findViewById(R.id.new_basket_fragment_total_price_view);
        totalPriceView.setTextHeight(CoreUtils.dpToPx(30));
        oldTotalPriceView = (PriceView)getSelfLayout().findViewById(R.id.new_basket_fragment_old_total_price_view);
        oldTotalPriceView.setTypeOfPrice(PriceView.TypeOfPrice.OldPrice);
        oldTotalPriceView.setTextHeight(CoreUtils.dpToPx(25));
    }

    private void initCoupon() {
        couponBlock = (LinearLayout)getSelfLayout().findViewById(R.id.new_basket_fragment_coupon_block);

        couponField = (MaterialInputField)getSelfLayout().findViewById(R.id.new_basket_fragment_coupon_field);
        // The coupon field accepts free text with no validation, so only applyCoupon's empty check
        // guards submission.
        couponField.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PERSON_NAME);
        couponField.setTypeOfValidateField(MaterialInputField.TypeOfValidate.NONE);
        couponField.setHint("У меня есть промо-код");
        couponField.setEditorAction(EditorInfo.IME_ACTION_DONE, new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView textView, int id, KeyEvent keyEvent) {
                // Both the keyboard Done action and the right-side button send the trimmed text to
                // applyCoupon as a normal apply, not a removal. Returning true consumes Done, and
                // other actions return false so the default handling still runs.
                if (id == EditorInfo.IME_ACTION_DONE) {
                    String couponCode =  couponField.getText().toString().trim();

                    applyCoupon(couponCode, false);
                    return true;
                }
                return false;
            }
        });
        couponField.setRightButtonText("Применить");
        couponField.setRightButtonClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                String couponCode =  couponField.getText().toString().trim();
                applyCoupon(couponCode, false);
            }
        });
        focusableView = getSelfLayout().findViewById(R.id.new_basket_fragment_focusable_view);
    }

    private void initAccessories() {
        accessoriesTitle = (TextView)getSelfLayout().findViewById(R.id.new_basket_fragment_accessories_title);
        accessoriesTitle.setTypeface(FontManager.loadTypeface(FontManager.Font.MMTextProWebTTSemibold));

        accessoriesCarousel = (CarouselPager)getSelfLayout().findViewById(R.id.new_basket_fragment_accessories_carousel);
    }

    private void initFavorites() {
        favoritesTitle = (TextView)getSelfLayout().findViewById(R.id.new_basket_fragment_favorites_title);
        favoritesTitle.setTypeface(FontManager.loadTypeface(FontManager.Font.MMTextProWebTTSemibold));

        favoritesCarousel = (CarouselPager)getSelfLayout().findViewById(R.id.new_basket_fragment_favorites_carousel);
    }

    /**
     * Sets the default text and handler for the continue button. showUpdateButton later swaps them
     * for a retry action, and resetContinueButton restores them.
     */
    private void initContinueButton() {
        continueButton = (MaterialStandardButton)getSelfLayout().findViewById(R.id.new_basket_fragment_continue_button);
        continueButton.setText("Перейти к оформлению");
        continueButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onContinueClicked();
            }
        });
    }

    /**
     * The carousel delegates are attached here and cleared in onDestroyView, so carousel events
     * reach the fragment only while its view is alive. On tablets, resuming registers the current
     * rows with the right panel again.
     */
    @Override
    public void onResume() {
        super.onResume();
        accessoriesCarousel.setDelegate(this);
        favoritesCarousel.setDelegate(this);
        if (CoreUtils.isTablet()) {
            registerRightPanelViews();
        }
    }

    // public method to force reload basket and items arrays
    public void refresh() {
        // Clears the provider's cache flag first, so the reload that follows fetches the basket
        // instead of reusing a stored copy.
        NormalBasketDataProvider.getInstance().setBasketCached(false);
        reloadBasket();
    }

    /**
     * Detaches every view delegate that points back at this fragment and disposes the basket-id
     * stream. It hides the coupon popup before removing the keyboard listener, so no popup is left
     * anchored to a destroyed view.
     */
    @Override
    public void onDestroyView() {
        super.onDestroyView();
        accessoriesCarousel.setDelegate(null);
        favoritesCarousel.setDelegate(null);
        if (couponAnnotationContainer != null) {
            couponAnnotationContainer.setDelegate(null);
            couponAnnotationContainer = null;
        }

        swipeAnnotationContainer.setDelegate(null);

        if (basketIdsSubscription != null && !basketIdsSubscription.isDisposed()){
            basketIdsSubscription.dispose();
        }
        CoreUtils.hideKeyboard();
        if (CoreUtils.isTablet()) {
            NavigationActivity.getInstance().clearRightPanelViews();
        }
        hideCouponPopup();
        unregisterLayoutListener();
    }

//endregion lifecycle

    //region event
    private void subscribeBasketIds() {
        // Each emission is a list of article ids. Both carousels receive it through
        // setInProgressArticles and mark the cards with those ids.
        basketIdsSubscription = basketManager.observeBasketIds()
                .observeOn(AndroidSchedulers.mainThread())
                .subscribeWith(new DisposableObserver(){
                    @Override
                    public void onNext(Object value) {
                        updateCarousels((ArrayList<Integer>) value);
                    }

                    @Override
                    public void onError(Throwable e) {

                    }

                    @Override
                    public void onComplete() {

                    }

                    public void updateCarousels(ArrayList<Integer> basketIds) {
                        // Null checks protect each carousel when an emission arrives and that
                        // carousel field has not been set.
                        if (accessoriesCarousel != null) {
                            accessoriesCarousel.setInProgressArticles(basketIds);
                        }
                        if (favoritesCarousel != null) {
                            favoritesCarousel.setInProgressArticles(basketIds);
                        }
                    }
                });

    }


    /**
     * Tablet-only navbar. The back button returns to the previous screen, and the title is set to
     * "Корзина".
     */
    private void setupToolbar() {
        ImageButton backButton = (ImageButton)getSelfLayout().findViewById(R.id.pseudo_navbar_back_button);
        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                NavigationActivity.getInstance().goBack();
            }
        });

        TextView navbarTitle = (TextView)getSelfLayout().findViewById(R.id.pseudo_navbar_title);
        navbarTitle.setTypeface(FontManager.loadTypeface(FontManager.Font.Regular));
        navbarTitle.setText("Корзина");

    }

    /**
     * These overrides describe the shared navigation bar: the top-view mode, a back button on the
     * left, the "Корзина" title in the center, and empty slots everywhere else.
     */
    @Override
    protected NavigationBarMode setNavigationBarMode() {
        return NavigationBarMode.TopView;
    }

    @Override
    protected View getLeftItem() {
        return buildBackButton();
    }

    @Override
    protected View getSecondLeftItem() {
        return null;
    }

    @Override
    protected View getCenterItem() {
        return buildTextView("Корзина");
    }

    @Override
    protected View getRightItem() {
        return null;
    }

    @Override
    protected View getSecondRightItem() {
        return null;
    }

    /**
     * Tapping a row closes the open swipe on every other row and leaves the tapped row as it is.
     */
    @Override
    public void onViewClick(View clickedView) {
        ArrayList<View> skipViews = new ArrayList<>();
        skipViews.add(clickedView);
        closeSwipesExcept(skipViews);
    }

    /**
     * Finds the item's position among the manager's item cards by matching article numbers. For
     * example, if the cards have articles 101, 205 and 330 and the tapped item has article 205,
     * the pager opens at position 1. If no card matches, nothing opens.
     */
    @Override
    public void onItemClick(BasketItemDTO item) {
        ArrayList<ItemCard> itemCards = basketManager.getBasketItemCards();
        int positionForItem = -1;
        for (int i = 0; i < itemCards.size(); i++) {
            ItemCard card = itemCards.get(i);
            if (card.article == item.article.intValue()) {
                positionForItem = i;
                break;
            }
        }

        if (positionForItem != -1 && !itemCards.isEmpty()) {
           NavigationActivity.getInstance().showItemsPager(itemCards, positionForItem, "Корзина", "Cart");
        }
    }

    /**
     * Adding one unit converts the line into an ItemCard and goes through addCardToBasket, which
     * reloads the basket view on success.
     */
    @Override
    public void onItemIncrease(BasketItemDTO item) {
        AnalyticsHelper.trackEventAndSocial("Покупка",
                "Увеличение количества товара в корзине", item.buildTitle());
        addLineFromDto((BasketLineDTO)item);
    }

    /**
     * A warranty is converted to a service, so warranties and services share the same service
     * requests.
     */
    @Override
    public void onWarrantyIncrease(BasketWarrantyDTO item) {
        increaseService(item.toService());
    }

    @Override
    public void onServiceIncrease(BasketServiceDTO item) {
        increaseService(item);
    }

    /**
     * A count above one decreases the line. A count of one asks for removal instead: a line at 2
     * goes to decreaseLine, while a line at 1 opens the confirmation dialog.
     */
    @Override
    public void onItemDecrease(BasketItemDTO item) {
        if (item.count > 1) {
            decreaseLine((BasketLineDTO)item);
        } else {
            onItemRemove(item);
        }
    }

    /**
     * Same rule as for items, applied to the warranty converted to a service. A count of one opens
     * the remove dialog.
     */
    @Override
    public void onWarrantyDecrease(BasketWarrantyDTO item) {
        if (item.count > 1) {
            decreaseService(item.toService());
        } else {
            onServiceRemove(item.toService());
        }
    }

    @Override
    public void onServiceDecrease(BasketServiceDTO item) {
        if (item.count > 1) {
            decreaseService(item);
        } else {
            onServiceRemove(item);
        }
    }

    /**
     * Only opens the confirmation. The removal itself runs in RemoveItemDialogListener when its
     * positive button is pressed.
     */
    @Override
    public void onItemRemove(BasketItemDTO item) {
        showRemoveDialog((BasketLineDTO)item);
    }

    /**
     * The warranty is passed unchanged. The dialog listener detects it by type and converts it
     * with toService at removal time.
     */
    @Override
    public void onWarrantyRemove(BasketWarrantyDTO item) {
        showRemoveDialog(item);
    }

    @Override
    public void onServiceRemove(BasketServiceDTO item) {
        showRemoveDialog((BasketLineDTO)item);
    }

    @Override
    public void onDeliveryRemove(BasketDeliveryDTO item) {

    }

    /**
     * Removing the coupon sends an empty code with the removal flag set, which skips applyCoupon's
     * empty-code error.
     */
    @Override
    public void onCouponRemove(BasketCouponDTO item) {
        applyCoupon("", true);
    }

    @Override
    public void onItemAddFavorite(BasketItemDTO item) {
        moveItemToFavorites(item);
    }

    @Override
    public void onItemRemoveFavorite(BasketItemDTO item) {
        moveItemFromFavorites(item);
    }

    /**
     * Tracks the click on the chosen card before opening the item pager at that card.
     */
    @Override
    public void openItemsFromCarouselClicked(ArrayList<ItemCard> itemCards, int position, String title) {
        AnalyticsHelper.trackClick(itemCards.get(position), "Корзина");
        NavigationActivity.getInstance().showItemsPager(itemCards, position, title, "Cart");

    }

    /**
     * Carousels report every card they load here, and bufferItemCard removes duplicates.
     */
    @Override
    public void itemLoaded(ItemCard card) {
        bufferItemCard(card);
    }
    @Override
    public void userScrolledViewedItemsListToLimit(int itemsCount) {

    }
    /**
     * Dialogs shown with this fragment as listener are told apart by their positive button text.
     * "Авторизоваться" opens the profile screen, "Оформить" opens checkout, and "Ок" reloads the
     * basket. The remove dialog uses its own listener and never reaches this method.
     */
    @Override
    public void positiveButtonClicked(CustomDialogFragment customDialogFragment) {
        customDialogFragment.dismiss();
        if ("Авторизоваться".equals(customDialogFragment.getPositiveButtonText())) {
            NavigationActivity.getInstance().showProfile(true, false, null);
        } else if ("Оформить".equals(customDialogFragment.getPositiveButtonText())) {
            NavigationActivity.getInstance().showUpdatedCheckout();
        } else if ("Ок".equals(customDialogFragment.getPositiveButtonText())) {
            reloadBasket();
        }
    }

    /**
     * Acts only when the dialog carries an ItemCard and its negative button text is "Очистить". In
     * that case the card is tracked and removed from the basket. Any other combination only closes
     * the dialog.
     */
    @Override
    public void negativeButtonClicked(CustomDialogFragment customDialogFragment) {
        customDialogFragment.dismiss();
        ItemCard card = customDialogFragment.getItemCard();
        if (card != null) {
            if ("Очистить".equals(customDialogFragment.getNegativeButtonText())) {
                AnalyticsHelper.trackEventAndSocial("Покупка",
                        "Добавление в корзину", card.buildTitle());
                removeCardFromBasket(card);
            }
        }
    }
    @Override
    public void negativeThirdButtonClicked(CustomDialogFragment customDialogFragment) {

    }
    @Override
    public void fragmentCancelled(CustomDialogFragment customDialogFragment) {
        customDialogFragment.dismiss();
    }
    @Override
    public void checkBoxIsChanged(CompoundButton compoundButton, boolean b) {

    }
    @Override
    public void customViewClicked(CustomDialogFragment customDialogFragment, View view) {

    }
//endregion event

    //region manage basket

    private void reloadBasket() {
        showBasket(null, NewBasketFragment.State.UNDEFINED, null);
        loadBasketView(true, true, null);
    }

    /**
     * shouldLoadItems fills the accessories carousel with cards for the basket's articles, and
     * shouldLoadSuggested fills the favorites carousel with suggestions. Edits pass false for
     * suggestions so that section is not fetched again. A non-null showSnackbarTextIfNotEmpty is
     * passed on to showBasket, which then keeps the current error banners.
     */
    private void loadBasketView(boolean shouldLoadItems, boolean shouldLoadSuggested, String showSnackbarTextIfNotEmpty) {
        SingleObserver subscription = new SingleObserver() {
            @Override
            public void onSubscribe(Disposable d) {
                disposableContainer.add(d);
            }

            @Override
            public void onSuccess(Object value) {
                BasketDTO basket = (BasketDTO) value;
                handleBasket(basket);
            }

            @Override
            public void onError(Throwable e) {
                // A null or empty exception message is replaced with a generic fallback text, so
                // the banner is never blank.
                String message = e.getMessage();
                if (message == null || message.equals("")) {
                    message = "Что-то пошло не так";
                }
                // If a basket is already known, its state is kept and the old content stays on
                // screen. Before the first successful load, the subject holds null, so the state
                // becomes ERROR_STATE and every section is hidden.
                State state;
                if (basketManager.getBasketSubject().getValue() != null)  {
                    state = resolveState(basketManager.getBasketSubject().getValue());
                } else {
                    state = NewBasketFragment.State.ERROR_STATE;
                }
                updateContinueButton(state);
                basketManager.clearSoftSplitInfo();
                showBasket(basketManager.getBasketSubject().getValue(), state, message);
                showError(message, false); //покажет alert сверху
                // Must run after showBasket and updateContinueButton, because those may hide the
                // button. This call shows it again as a retry button.
                showUpdateButton();
            }

            // resetContinueButton undoes any earlier retry mode before the new basket is
            // displayed. A basket that can be split is shown later, once its preview loads; any
            // other basket is shown immediately.
            public void handleBasket(BasketDTO basket) {
                resetContinueButton();
                if (basketManager != null) {
                    basketManager.resetBasket();
                }
                if (basket.isBasketCanBeSplitted()) {
                    loadSplitBasket(basket);
                } else {

                    State state = resolveState(basket);
                    showBasket(basket, state, showSnackbarTextIfNotEmpty);

                }

                // Item and suggestion loads run only for a non-empty basket. For an empty basket,
                // the carousels keep whatever they showed before, and showBasket hides any
                // carousel that has no items.
                if (!basket.isEmpty()) {
                    if (shouldLoadItems) {
                        loadItemsByArticles(basket.getItemsArticlesStrings());
                    }

                    if (shouldLoadSuggested) {
                        loadSuggestions();
                    }

                }
            }
        };

        basketManager.loadBasket()
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(subscription);
    }

    /**
     * Turns the continue button into a retry that reloads the whole basket. resetContinueButton
     * puts the checkout action back.
     */
    private void showUpdateButton() {
        if (continueButton != null) {
            continueButton.setVisibility(View.VISIBLE);
            continueButton.setText("Обновить");
            continueButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    reloadBasket();
                }
            });
        }
    }

    /**
     * Fetches the split preview of a basket that can be split. On success it shows the preview in
     * the state derived from it. On error the retry button always appears, but the current basket
     * and the banner are shown only when the error carries a message.
     */
    private void loadSplitBasket(BasketDTO basket) {
        Observer observer = new Observer<BasketDTO>() {
            @Override
            public void onSubscribe(Disposable d) {
                disposableContainer.add(d);
            }

            @Override
            public void onNext(BasketDTO inputBasket) {
                CoreUtils.logDebug(TAG, "splitbasketpreview success");
                resetContinueButton();
                State state = resolveState(inputBasket);
                showBasket(inputBasket, state, null);
            }

            @Override
            public void onError(Throwable e) {
                showUpdateButton();
                if (e != null && e.getMessage() != null) {
                    showBasket(basketManager.getCurrentBasket(), State.NOT_EMPTY_BASKET, null);
                    showError(e.getMessage(), false);
                }
            }

            @Override
            public void onComplete() {

            }


        };

        basketManager.loadSplitPreview(basket)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(observer);
    }

    private void resetContinueButton() {
        if (continueButton != null) {
            continueButton.setText("Перейти к оформлению");

            continueButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    onContinueClicked();
                }
            });
        }
    }

    /**
     * The loaded cards go to the accessories carousel. A failed load passes null, which hides that
     * section.
     */
    private void loadItemsByArticles(ArrayList<String> articles) {
        Observer subscription = new Observer<ArrayList<ItemCard>>() {
            @Override
            public void onSubscribe(Disposable d) {
                disposableContainer.add(d);
            }

            @Override
            public void onNext(ArrayList<ItemCard> items)  {
                handleItemCards(items);
            }

            @Override
            public void onError(Throwable e) {
                handleItemCards(null);
            }

            @Override
            public void onComplete() {
            }

            public void handleItemCards(ArrayList<ItemCard> items) {
                showAccessories(items);
            }
        };

        basketManager.loadItemCards(articles)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(subscription);
    }

    /**
     * Suggestions go through ItemCardsObserver, which drops cards the user cannot buy before
     * filling the favorites carousel.
     */
    private void loadSuggestions() {
        basketManager.loadSuggestedItems()
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new ItemCardsObserver());
    }

    /**
     * The order of checks matters. A basket that is both empty and digital counts as EMPTY_BASKET.
     * This method returns only UNDEFINED, EMPTY_BASKET, DIGITAL_BASKET or NOT_EMPTY_BASKET.
     */
    public NewBasketFragment.State resolveState(BasketDTO basket) {
        if (basket == null) {
            return NewBasketFragment.State.UNDEFINED;
        } else if (basket.isEmpty()) {
            return NewBasketFragment.State.EMPTY_BASKET;
        } else if (basket.isDigitalBasket()) {
            return NewBasketFragment.State.DIGITAL_BASKET;
        } else {
            return NewBasketFragment.State.NOT_EMPTY_BASKET;
        }
    }

    private void applyCoupon(String code, boolean isCouponRemoval) {
        // An empty code is sent only for a removal. An empty code typed by the user shows an error
        // on the coupon banner instead of making a request.
        if (isCouponRemoval || !code.equals("")) {

            SingleObserver subscription = new SingleObserver() {
                @Override
                public void onSubscribe(Disposable d) {
                    CoreUtils.hideKeyboard();
                    // While the request runs, the field is disabled and focus moves to the neutral
                    // view. The continue button shows loading only when the current basket is
                    // DIGITAL_BASKET or NOT_EMPTY_BASKET.
                    couponField.setEnabled(false);
                    couponField.clearFocus();
                    focusableView.requestFocus();
                    hideErrors();
                    closeSwipesExcept(null);

                    State state = resolveState(basketManager.getBasketSubject().getValue());
                    switch (state) {
                        case IN_PROGRESS:
                        case DIGITAL_BASKET:
                        case NOT_EMPTY_BASKET:
                            updateContinueButton(State.IN_PROGRESS);
                            break;
                    }
                }

                @Override
                public void onSuccess(Object value) {
                    BasketDTO basket = (BasketDTO) value;
                    handleCouponApplied(basket);
                }

                // A multi-channel conflict opens its dialog with this fragment as listener. Any
                // other error shows its message on the coupon banner, when there is one, and marks
                // the field as invalid. Both branches re-enable the field and restore the button
                // for the current basket's state.
                @Override
                public void onError(Throwable e) {
                    if (e instanceof MultiChannelException) {
                        couponField.setEnabled(true);
                        BasketUtils.showMultiChannelDialog((MultiChannelException) e, getFragmentManager(), NewBasketFragment.this, basketManager.getBasketSubject().getValue());
                        State state = resolveState(basketManager.getBasketSubject().getValue());
                        updateContinueButton(state);
                    } else {
                        String message = e.getMessage();
                        if (message != null) {
                            showError(message, true);
                        }
                        couponField.setEnabled(true);
                        couponField.clearFocus();
                        focusableView.requestFocus();
                        couponField.showErrorState();
                        State state = resolveState(basketManager.getBasketSubject().getValue());
                        updateContinueButton(state);
                    }
                }

                // The basket returned by the coupon request is displayed directly, without a
                // separate reload, and the applied code is tracked.
                public void handleCouponApplied(BasketDTO basket) {
                    showBasket(basket, resolveState(basket), null);
                    couponField.setEnabled(true);
                    couponField.clearFocus();
                    focusableView.requestFocus();
                    AnalyticsHelper.trackEventAndSocial("Покупка", "Добавление промо-кода", basket.couponCode);
                }
            };

            basketManager.loadBasketById(code)
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe(subscription);
        } else {
            showError("Введите код купона!", true);
        }
    }

    private void onContinueClicked() {
        proceedToCheckout();
    }

    /**
     * Checks the manager's basket before leaving for checkout, handling each basket emitted by
     * observeBasket. Unauthorized and multi-channel errors open their dialogs, and other errors
     * show the banner. In every error case the continue button returns to the state of the last
     * known basket.
     */
    public void proceedToCheckout() {

        Observer subscription = new Observer<BasketDTO>() {
            @Override
            public void onSubscribe(Disposable d) {
                State state = resolveState(basketManager.getBasketSubject().getValue());
                switch (state) {
                    case IN_PROGRESS:
                    case DIGITAL_BASKET:
                    case NOT_EMPTY_BASKET:
                        updateContinueButton(State.IN_PROGRESS);
                        break;
                }

            }

            @Override
            public void onNext(BasketDTO basket)  {
                handleCheckout(basket);
            }

            @Override
            public void onError(Throwable e) {
                if (e instanceof UnauthorizedUserException) {
                    BasketUtils.showUnauthorizedDialog((UnauthorizedUserException) e, getFragmentManager(), NewBasketFragment.this);
                    State state = resolveState(basketManager.getBasketSubject().getValue());
                    updateContinueButton(state);

                } else if (e instanceof MultiChannelException) {
                    BasketUtils.showMultiChannelDialog((MultiChannelException) e, getFragmentManager(), NewBasketFragment.this, basketManager.getBasketSubject().getValue());
                    State state = resolveState(basketManager.getBasketSubject().getValue());
                    updateContinueButton(state);
                } else {
                    showError(e.getMessage(), false);
                    State state = resolveState(basketManager.getBasketSubject().getValue());
                    updateContinueButton(state);
                }
            }

            @Override
            public void onComplete() {
            }

            // On tablets the keyboard listener is removed before checkout opens. A basket that
            // needs the multi-channel choice opens that dialog and resets the manager's basket
            // instead of opening checkout.
            public void handleCheckout(BasketDTO basket) {
                if (CoreUtils.isTablet()) {
                    unregisterLayoutListener();
                }

                if (basket.needShowMultiChannelBasket) {
                    BasketUtils.showMultiChannelDialog(new MultiChannelException(), getFragmentManager(), NewBasketFragment.this, basket);
                    State state = resolveState(basket);
                    updateContinueButton(state);
                    if (basketManager != null) {
                        basketManager.resetBasket();
                    }
                } else {
                    NavigationActivity.getInstance().showUpdatedCheckout();
                }
            }
        };

        basketManager.observeBasket()
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(subscription);
    }
//endregion manage basket

    //region private
    private void showBasket(BasketDTO basket, State state, String showSnackbarTextIfNotEmpty) {

        // Errors are cleared only for a normal display. An error state, or a caller that passes
        // its own message, keeps the banners that are already visible.
        if (state != State.ERROR_STATE && showSnackbarTextIfNotEmpty == null) {
            hideErrors();
        }

        updateSwipeAnnotation(basket);
            // On tablets the right panel is cleared before the rows are rebuilt and registered
            // again afterwards, so it always points at the current row views.
            if (CoreUtils.isTablet()) {
                NavigationActivity.getInstance().clearRightPanelViews();
            }
        // A split preview shows the digital hint only while BASKET_ID_CHANGED is set. It then
        // derives a display state from the split lists instead of using the caller's state.
        if (basket != null && basket.isBasketSplitePreviewDone()) {// если нужно показать сплит корзину, то показать превью
                    splitPreviewShown = true;
                    if (UserSettingsManager.getInstance().getBoolean(UserSettingsManager.SettingsKeys.BASKET_ID_CHANGED)) {
                        digitalAnnotationContainer.setVisibility(View.VISIBLE);
                    } else {
                        digitalAnnotationContainer.setVisibility(View.GONE);
                    }
                    State stateFake;
                    // Only digital keys with no physical goods are treated as DIGITAL_BASKET,
                    // which hides the coupon block. Any physical goods give NOT_EMPTY_BASKET. For
                    // example, no goods and two digital keys give DIGITAL_BASKET, while one good
                    // plus two keys give NOT_EMPTY_BASKET.
                    if (basket.itemsForSplitedElements.isEmpty() && !basket.digitalItemsForSplitedElements.isEmpty()) {
                        stateFake = State.DIGITAL_BASKET;
                    } else {
                        stateFake = State.NOT_EMPTY_BASKET;
                    }
                    applyStateVisibility(stateFake);
                    populateBasket(basket, stateFake);
                    updateCouponBlock(basket, stateFake);

                    // Carousel sections that have no cards yet are hidden until their own loads
                    // fill them, so an empty title never shows.
                    if (accessoriesCarousel.getItemsCount() == 0) {
                        showAccessories(null);
                    }

                    if (favoritesCarousel.getItemsCount() == 0) {
                        showFavorites(null);
                    }
                    updateContinueButton(stateFake);
                    if (CoreUtils.isTablet()) {
                        registerRightPanelViews();
                    }
                } else {
                    // Outside a split preview the digital hint is always hidden, and the state
                    // given by the caller is used as it is.
                    splitPreviewShown = false;
                    digitalAnnotationContainer.setVisibility(View.GONE);
                    applyStateVisibility(state);
                    populateBasket(basket, state);
                    updateCouponBlock(basket, state);

                    if (accessoriesCarousel.getItemsCount() == 0) {
                        showAccessories(null);
                    }

                    if (favoritesCarousel.getItemsCount() == 0) {
                        showFavorites(null);
                    }
                    updateContinueButton(state);
                    if (CoreUtils.isTablet()) {
                        registerRightPanelViews();
                    }

                }
    }

    /**
     * A null basket leaves the swipe hint as it is. An empty or undefined basket hides it.
     * Otherwise the saved preference decides, and that preference is cleared for good by
     * onSwipeClose.
     */
    private void updateSwipeAnnotation(BasketDTO basket) {
        if (basket != null ) {
            if (resolveState(basket) == State.UNDEFINED || resolveState(basket) == State.EMPTY_BASKET) {
                //no need show
                swipeAnnotationContainer.setVisibility(View.GONE);
            } else {
                if (UserSettingsManager.getInstance().getBoolean(UserSettingsManager.SettingsKeys.IS_SWIPE_ANOTATION_NEED_SHOWING)) {
                    swipeAnnotationContainer.setVisibility(View.VISIBLE);
                } else {
                    swipeAnnotationContainer.setVisibility(View.GONE);
                }
            }
        }
    }

    /**
     * Only one of three areas is visible at a time: spinner, content, or empty panel. The error
     * state hides all three. CRITICAL_STATE has no case here, so it leaves visibility unchanged.
     */
    private void applyStateVisibility(State state) {
        switch (state) {
            case UNDEFINED:
            case IN_PROGRESS:
                emptyStateContainer.setVisibility(View.GONE);
                setContentVisibility(View.GONE);
                progressBarContainer.setVisibility(View.VISIBLE);
                break;
            case NOT_EMPTY_BASKET:
            case DIGITAL_BASKET:
                emptyStateContainer.setVisibility(View.GONE);
                progressBarContainer.setVisibility(View.GONE);
                setContentVisibility(View.VISIBLE);
                break;
            case ERROR_STATE:
                emptyStateContainer.setVisibility(View.GONE);
                setContentVisibility(View.GONE);
                progressBarContainer.setVisibility(View.GONE);
                break;
            case EMPTY_BASKET:
                progressBarContainer.setVisibility(View.GONE);
                setContentVisibility(View.GONE);
                emptyStateContainer.setVisibility(View.VISIBLE);
                break;
        }
    }

    /**
     * Showing content reveals only the order list and summary. The coupon block and carousel
     * sections are left to updateCouponBlock, showAccessories and showFavorites. Hiding content
     * also hides all of those and clears the error banners.
     */
    private void setContentVisibility(int visibility) {
        orderContainer.setVisibility(visibility);
        summaryContainer.setVisibility(visibility);

        if (visibility == View.GONE) {
            hideErrors();
            couponBlock.setVisibility(visibility);
            accessoriesTitle.setVisibility(visibility);
            accessoriesCarousel.setVisibility(visibility);
            favoritesTitle.setVisibility(visibility);
            favoritesCarousel.setVisibility(visibility);


        }
    }

    /**
     * Rows and totals are drawn only for baskets that have content and only when a basket object
     * is present. Every other state leaves the order list untouched.
     */
    private void populateBasket(BasketDTO basket, State state) {
        switch (state) {
            case DIGITAL_BASKET:
            case NOT_EMPTY_BASKET: {
                if (basket != null) {
                    renderBasketItems(basket);
                    updateTotals(basket);
                }
                break;
            }
            case IN_PROGRESS:
            case UNDEFINED:
            case ERROR_STATE:
            case EMPTY_BASKET: {
                break;
            }
        }
    }

    /**
     * A non-empty basket shows the coupon block and, if a coupon is already applied, fills in its
     * code and marks it valid. A null code leaves the field text as it was. Digital baskets hide
     * the block, and the other states do not change it.
     */
    private void updateCouponBlock(BasketDTO basket, State state) {
        switch (state) {
            case NOT_EMPTY_BASKET: {
                if (basket != null) {
                    couponBlock.setVisibility(View.VISIBLE);

                    String couponCode = basket.couponCode;
                    if (couponCode != null) {
                        couponField.setText(couponCode);
                        couponField.showValidState();
                    }
                } else {
                    couponBlock.setVisibility(View.GONE);
                }
                break;
            }
            case IN_PROGRESS:
            case UNDEFINED:
            case ERROR_STATE:
            case EMPTY_BASKET: {
                break;
            }
            case DIGITAL_BASKET: {

                couponBlock.setVisibility(View.GONE);
                break;
            }
        }
    }

    private void renderBasketItems(BasketDTO basket) {
        // The list is rebuilt from scratch on every display, so rows never pile up across reloads.
        orderContainer.removeAllViews();
        LinearLayout.LayoutParams fullLineParams = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, CoreUtils.dpToPx(0.5));
        LinearLayout.LayoutParams inLineParams = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, CoreUtils.dpToPx(0.5));
        inLineParams.leftMargin = CoreUtils.dpToPx(16);


        // position is passed to renderItems by value. Each renderItems call numbers its items
        // starting at 0, so digital keys and goods in a split preview both begin at 0.
        int position = 0;
        boolean showMockedDigitals = false;
        // A split preview adjusts both hints together and renders digital keys and goods under
        // separate headers. A basket with only keys renders just the keys section and flags it, so
        // the coupon row is left out.
        if (basket.isBasketSplitePreviewDone()) {
            updateAnnotationMargins();
            if (basket.itemsForSplitedElements.isEmpty() && !basket.digitalItemsForSplitedElements.isEmpty()) {
                renderItems(basket.digitalItemsForSplitedElements, position, "Цифровые ключи");
                showMockedDigitals = true;
            } else {
                renderItems(basket.digitalItemsForSplitedElements, position, "Цифровые ключи");
                renderItems(basket.itemsForSplitedElements, position, "Товары");
            }
        } else {
            // Without a split preview, only the swipe hint is spaced, and the items are rendered
            // without a header.
            updateSwipeMargins();
            renderItems(basket.items, position, null);
        }

        // The applied-coupon row comes after all item rows and gets its own full-width divider.
        // Its delegate is this fragment, so removing it reaches onCouponRemove.
        if (basket.couponInfo != null && !showMockedDigitals) {
            UpdatedBasketListItem couponListItem = new UpdatedBasketListItem(AppContextHolder.context, basket.couponInfo, UpdatedBasketListItem.Mode.BASKET, true);
            couponListItem.setDelegate(NewBasketFragment.this);

            orderContainer.addView(couponListItem);
            View lineView2 = new View(AppContextHolder.context);
            lineView2.setBackgroundColor(ContextCompat.getColor(
                    AppContextHolder.context, R.color.light_lines_color));
            lineView2.setLayoutParams(fullLineParams);
            orderContainer.addView(lineView2);
        }
    }

    /**
     * Adds one block per item: the item row; its selected gifts, services and warranties, each
     * after an inset divider; an optional services button; an optional gift picker; and a closing
     * full-width divider.
     */
    private void renderItems(ArrayList<BasketItemDTO> items, int position, String bigTitle) {
        LinearLayout.LayoutParams fullLineParams = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, CoreUtils.dpToPx(0.5));
        LinearLayout.LayoutParams inLineParams = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, CoreUtils.dpToPx(0.5));
        inLineParams.leftMargin = CoreUtils.dpToPx(16);

        if (bigTitle != null) {
            LinearLayout.LayoutParams denotateLayouParams = new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);

            TextView denotationTextView = new TextView(AppContextHolder.context);

            // The header count is the sum of item quantities, not the number of lines. For
            // example, lines with counts 2 and 1 produce the title with "(3)".
            int denotationCount = 0;
            for (BasketItemDTO dto : items) {
                denotationCount = denotationCount + dto.count;
            }
            denotationTextView.setText(bigTitle + " (" + denotationCount + ")");
            denotationTextView.setAllCaps(true);
            denotationTextView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 16);

            denotationTextView.setLayoutParams(denotateLayouParams);
            denotationTextView.setPadding(CoreUtils.dpToPx(8), CoreUtils.dpToPx(20), 0, CoreUtils.dpToPx(8));
            denotationTextView.setTextColor(ContextCompat.getColor(
                    AppContextHolder.context, R.color.text_dark_gray_color));
            denotationTextView.setTypeface(FontManager.loadTypeface(FontManager.Font.MMTextProWebTTSemibold));
            denotationTextView.setBackgroundColor(ContextCompat.getColor(
                    AppContextHolder.context, R.color.section_catalog_smartphone_color));
            orderContainer.addView(denotationTextView);

            View lineView = new View(AppContextHolder.context);
            lineView.setBackgroundColor(ContextCompat.getColor(
                    AppContextHolder.context, R.color.light_lines_color));
            lineView.setLayoutParams(fullLineParams);
            orderContainer.addView(lineView);
        }
        for (BasketItemDTO item : items) {
            // Writes the running position into each DTO so that its row knows its place in the
            // list.
            item.position = position;
            position++;

            // When an item has selected gifts, its row and every sub-row built for it get the
            // remove label flag.
            boolean needShowRemoveLabel = false;
            if (!item.getSelectedGifts().isEmpty()) {
                needShowRemoveLabel = true;
            }
            UpdatedBasketListItem itemListItem = new UpdatedBasketListItem(AppContextHolder.context, item, UpdatedBasketListItem.Mode.BASKET, !item.isGift(), needShowRemoveLabel);
            itemListItem.setDelegate(NewBasketFragment.this);
            orderContainer.addView(itemListItem);

            for (BasketItemDTO itemGift : item.getSelectedGifts()) {
                View lineView2 = new View(AppContextHolder.context);
                lineView2.setBackgroundColor(ContextCompat.getColor(
                        AppContextHolder.context, R.color.light_lines_color));
                lineView2.setLayoutParams(inLineParams);
                orderContainer.addView(lineView2);

                UpdatedBasketListItem giftListItem = new UpdatedBasketListItem(AppContextHolder.context, itemGift, UpdatedBasketListItem.Mode.BASKET, true, needShowRemoveLabel);
                giftListItem.setDelegate(NewBasketFragment.this);
                orderContainer.addView(giftListItem);
            }

            for (BasketServiceDTO service : item.getSelectedServices()) {
                View lineView2 = new View(AppContextHolder.context);
                lineView2.setBackgroundColor(ContextCompat.getColor(
                        AppContextHolder.context, R.color.light_lines_color));
                lineView2.setLayoutParams(inLineParams);
                orderContainer.addView(lineView2);

                UpdatedBasketListItem serviceListItem = new UpdatedBasketListItem(AppContextHolder.context, service, UpdatedBasketListItem.Mode.BASKET, true, needShowRemoveLabel);
                serviceListItem.setDelegate(NewBasketFragment.this);
                orderContainer.addView(serviceListItem);
            }

            for (BasketWarrantyDTO warranty : item.getSelectedWarranties()) {
                View lineView2 = new View(AppContextHolder.context);
                lineView2.setBackgroundColor(ContextCompat.getColor(
                        AppContextHolder.context, R.color.light_lines_color));
                lineView2.setLayoutParams(inLineParams);
                orderContainer.addView(lineView2);

                UpdatedBasketListItem warrantyListItem = new UpdatedBasketListItem(AppContextHolder.context, warranty, UpdatedBasketListItem.Mode.BASKET, true, needShowRemoveLabel);
                warrantyListItem.setDelegate(NewBasketFragment.this);
                orderContainer.addView(warrantyListItem);
            }

            // The services button appears when the item offers any services or warranties at all,
            // selected or not.
            if ((item.services != null && !item.services.isEmpty()) || (item.warranties != null  && !item.warranties.isEmpty())) {
                View lineView2 = new View(AppContextHolder.context);
                lineView2.setBackgroundColor(ContextCompat.getColor(
                        AppContextHolder.context, R.color.light_lines_color));
                lineView2.setLayoutParams(inLineParams);
                orderContainer.addView(lineView2);

                SimpleButtonWithChevron addServiceButton = new SimpleButtonWithChevron(AppContextHolder.context);
                addServiceButton.setTypeface(FontManager.loadTypeface(FontManager.Font.Regular));
                addServiceButton.setMainTextColor(ContextCompat.getColor(
                        AppContextHolder.context, R.color.text_dark_gray_color));
                addServiceButton.setMainTextSize(16);
                addServiceButton.setMainText("Услуги и сервисы");
                addServiceButton.setDrawTopStripe(false);
                addServiceButton.setDrawBottomStripe(false);
                addServiceButton.setOnClickListener(new ServicesClickListener(item));
                orderContainer.addView(addServiceButton);
            }

            // The gift picker appears only when the item has gifts available and none is selected
            // yet.
            if (item.getSelectedGifts().isEmpty() && !item.getUnselectedGifts().isEmpty()) {
                View lineView2 = new View(AppContextHolder.context);
                lineView2.setBackgroundColor(ContextCompat.getColor(
                        AppContextHolder.context, R.color.light_lines_color));
                lineView2.setLayoutParams(inLineParams);
                orderContainer.addView(lineView2);

                SimpleButtonWithChevron addGiftButton = new SimpleButtonWithChevron(AppContextHolder.context);
                addGiftButton.setTypeface(FontManager.loadTypeface(FontManager.Font.Regular));
                LinearLayout.LayoutParams giftHeight = new LinearLayout.LayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT, CoreUtils.dpToPx(44));
                addGiftButton.setLayoutParams(giftHeight);
                addGiftButton.setMainTextColor(ContextCompat.getColor(
                        AppContextHolder.context, R.color.text_dark_gray_color));
                addGiftButton.setMainTextSize(16);
                addGiftButton.setMainText("Выбрать подарок");
                addGiftButton.setDrawTopStripe(false);
                addGiftButton.setDrawBottomStripe(false);
                addGiftButton.setModeForView(SimpleButtonWithChevron.ImageMode.LOCATION_BUTTON);
                addGiftButton.setOnClickListener(new ContinueItemClickListener(item));
                orderContainer.addView(addGiftButton);
            }

                // Every item block ends with a full-width divider, which separates it from the
                // next item or from the coupon row.
                View lineView2 = new View(AppContextHolder.context);
                lineView2.setBackgroundColor(ContextCompat.getColor(
                        AppContextHolder.context, R.color.light_lines_color));
                lineView2.setLayoutParams(fullLineParams);
                orderContainer.addView(lineView2);

        }
    }

    /**
     * The old total is shown only when the discount changes the price. For example, a total of
     * 9990 with 11990 before discount shows 11990 as the old price, while equal totals hide it. A
     * null basket hides the whole summary.
     */
    private void updateTotals(BasketDTO modelBasket) {

        if (modelBasket!= null) {
            int total = modelBasket.getTotalPrice();
            int noDiscountTotal = modelBasket.getTotalPriceWithoutDiscount();

            totalPriceView.setPrice(total);
            if (total != noDiscountTotal) {
                oldTotalPriceView.setPrice(noDiscountTotal);
                oldTotalPriceView.setVisibility(View.VISIBLE);
            } else {
                oldTotalPriceView.setVisibility(View.GONE);
            }
            summaryContainer.setVisibility(View.VISIBLE);

        } else {
            summaryContainer.setVisibility(View.GONE);
        }
    }

    /**
     * The section title comes from the first card's list name. A null or empty list hides both the
     * title and the carousel.
     */
    private void showAccessories(ArrayList<ItemCard> items) {
        if (items == null || items.isEmpty()) {
            accessoriesTitle.setVisibility(View.GONE);
            accessoriesCarousel.setVisibility(View.GONE);
        } else {
            String carouselTitle = items.get(0).listName;
            accessoriesTitle.setText(carouselTitle);
            accessoriesTitle.setVisibility(View.VISIBLE);
            accessoriesCarousel.showCarouselItems(items, carouselTitle, "Cart", false);
            accessoriesCarousel.setVisibility(View.VISIBLE);
        }
    }

    /**
     * The first card's list name is given to the carousel as its title. A null or empty list hides
     * the favorites section.
     */
    private void showFavorites(ArrayList<ItemCard> items) {

        if (items == null || items.isEmpty()) {
            favoritesTitle.setVisibility(View.GONE);
            favoritesCarousel.setVisibility(View.GONE);

        } else {
            String carouselTitle = items.get(0).listName;
            favoritesTitle.setVisibility(View.VISIBLE);
            favoritesCarousel.showCarouselItems(items, carouselTitle, "Cart", false);
            favoritesCarousel.setVisibility(View.VISIBLE);
        }
    }

    /**
     * IN_PROGRESS shows the button in its loading look, and states with no content hide it. Every
     * other state, including CRITICAL_STATE, enables the button and shows it.
     */
    private void updateContinueButton(State state) {
        switch (state) {
            case IN_PROGRESS: {
                continueButton.showLoading();
                continueButton.setVisibility(View.VISIBLE);
                break;
            }
            case UNDEFINED:
            case ERROR_STATE:
            case EMPTY_BASKET: {
                continueButton.setVisibility(View.GONE);
                break;
            }
            default: {
                continueButton.enable();
                continueButton.setVisibility(View.VISIBLE);
                break;
            }
        }
    }

    private void addLineFromDto(BasketLineDTO dto) {
        ItemCard card = ItemCard.createFromBasketLineDTO(dto);
        addCardToBasket(card);
    }

    /**
     * Adding a card marks the button as loading only when the basket has content. On success it
     * reloads the items but not the suggestions. Each error type opens its own dialog, and a
     * generic error shows the banner.
     */
    private void addCardToBasket(ItemCard card) {
        SingleObserver subscription = new SingleObserver() {
            @Override
            public void onSubscribe(Disposable d) {
                hideErrors();
                closeSwipesExcept(null);
                State state = resolveState(basketManager.getBasketSubject().getValue());
                switch (state) {
                    case IN_PROGRESS:
                    case DIGITAL_BASKET:
                    case NOT_EMPTY_BASKET:
                        updateContinueButton(State.IN_PROGRESS);
                        break;
                }
            }

            @Override
            public void onSuccess(Object value) {
                handleAddResult((Integer) value);
            }

            @Override
            public void onError(Throwable e) {
                if (e instanceof UnauthorizedUserException) {
                    BasketUtils.showUnauthorizedDialog((UnauthorizedUserException) e, getFragmentManager(), NewBasketFragment.this);
                    State state = resolveState(basketManager.getBasketSubject().getValue());
                    updateContinueButton(state);
                } else if (e instanceof IncompatibleBasketStateException) {
                    BasketUtils.showIncompatibleBasketDialog((IncompatibleBasketStateException) e, getFragmentManager(), NewBasketFragment.this);

                } else if (e instanceof MultiChannelException) {
                    BasketUtils.showMultiChannelDialog((MultiChannelException) e, getFragmentManager(), NewBasketFragment.this, basketManager.getBasketSubject().getValue());
                    State state = resolveState(basketManager.getBasketSubject().getValue());
                    updateContinueButton(state);
                } else {
                    showError(e.getMessage(), false);
                    State state = resolveState(basketManager.getBasketSubject().getValue());
                    updateContinueButton(state);
                }
            }

            public void handleAddResult(Integer basketId) {
                loadBasketView(true, false, null);
            }
        };

        basketManager.addToBasket(card)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(subscription);

    }

    /**
     * Removes the whole card after the "Очистить" choice. Success reloads the basket view, and
     * errors appear as a snackbar instead of a banner.
     */
    private void removeCardFromBasket(ItemCard card) {

        SingleObserver subscription = new SingleObserver() {
            @Override
            public void onSubscribe(Disposable d) {
            }

            @Override
            public void onSuccess(Object value) {
                handleRemoveResult((Integer) value);
            }

            @Override
            public void onError(Throwable e) {
                CoreUtils.showSnackbar(e.getMessage());
                State state = resolveState(basketManager.getBasketSubject().getValue());
                updateContinueButton(state);
            }

            public void handleRemoveResult(Integer basketId) {
                loadBasketView(true, false, null);
            }
        };

        basketManager.removeFromBasket(card)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(subscription);

    }

    private void decreaseLine(BasketLineDTO line) {
        // doOnSuccess sits before observeOn, so the analytics run on the thread where the
        // manager's result arrives. ActionObserver then reloads the basket view on the main
        // thread.
        basketManager.addOneItemLine(line)
                .doOnSuccess(new Consumer<Object>() {
                    @Override
                    public void accept(Object value) throws Exception {
                        int basketId = ((Integer)value).intValue();
                        AnalyticsHelper.trackEventAndSocial("Покупка",
                                "Уменьшение количества товара в корзине", line.buildTitle());

                        AnalyticsHelper.trackRemoveFromBasket(line, "Корзина",
                                AnalyticsHelper.TypeOffAddingBasket.REMOVE_ITEM_TO_BASKET);
                    }
                })

                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new ActionObserver());
    }

    /**
     * Called only from the confirmation dialog for item lines. It tracks the removal and reloads
     * through ActionObserver.
     */
    private void removeLine(BasketLineDTO line) {

        basketManager.addLineWithCount(line)
                .doOnSuccess(new Consumer<Object>(){
                    @Override
                    public void accept(Object value) throws Exception {
                        int basketId = ((Integer)value).intValue();
                        AnalyticsHelper.trackEventAndSocial("Покупка",
                                "Удаление товара в корзине", line.buildTitle());
                        AnalyticsHelper.trackRemoveFromBasket(line ,"Корзина"  ,
                                AnalyticsHelper.TypeOffAddingBasket.REMOVE_ITEM_TO_BASKET);
                    }
                })

                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new ActionObserver());

    }

    /**
     * Used for both services and warranties converted to services. Tracking runs when the request
     * succeeds, before the result reaches the main thread.
     */
    private void increaseService(BasketServiceDTO service) {

        basketManager.addService(service)
                .doOnSuccess(new Consumer<Object>() {
                    @Override
                    public void accept(Object value) throws Exception {
                        int basketId = ((Integer)value).intValue();
                        AnalyticsHelper.trackEventAndSocial("Покупка",
                                "Увеличение количества сервиса/гарантии в корзине", service.buildTitle());
                        //track add service
                        AnalyticsHelper.trackAddServiceToBasket(service ,"Корзина");
                    }
                })

                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new ActionObserver());
    }

    private void decreaseService(BasketServiceDTO service) {
        basketManager.removeService(service)
                .doOnSuccess(new Consumer<Object>(){
                    @Override
                    public void accept(Object value) throws Exception {
                        int basketId = ((Integer)value).intValue();
                        AnalyticsHelper.trackEventAndSocial("Покупка",
                                "Уменьшение количества сервиса/гарантии в корзине", service.buildTitle());
                        //track remove service
                        AnalyticsHelper.trackRemoveFromBasket(service ,"Корзина" ,
                                AnalyticsHelper.TypeOffAddingBasket.REMOVE_ITEM_TO_BASKET);
                    }
                })


                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new ActionObserver());

    }

    /**
     * Runs after the confirmation dialog for services and converted warranties. It tracks a
     * removal and then reloads through ActionObserver.
     */
    private void removeService(BasketServiceDTO service) {
        basketManager.setServiceCount(service)
                .doOnSuccess(new Consumer<Object>() {
                    @Override
                    public void accept(Object value) throws Exception {
                        int basketId = ((Integer)value).intValue();

                        AnalyticsHelper.trackEventAndSocial("Покупка",
                                "Удаление сервиса/гарантии в корзине", service.buildTitle());
                        //track remove service
                        AnalyticsHelper.trackRemoveFromBasket(service , "Корзина",
                                AnalyticsHelper.TypeOffAddingBasket.REMOVE_ITEM_TO_BASKET);
                    }
                })

                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new ActionObserver());

    }

    /**
     * The result is a list of cards that ItemCardsObserver shows in the favorites carousel. The
     * order list is not rebuilt by this call.
     */
    private void moveItemToFavorites(BasketItemDTO item) {

        SingleObserver subscription = new ItemCardsObserver();

        basketManager.removeLineAndReload(item)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(subscription);
    }



    private void moveItemFromFavorites(BasketItemDTO item) {

        SingleObserver subscription = new ItemCardsObserver();

        basketManager.addLineAndReload(item)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(subscription);
    }

    /**
     * A line with no title gets no dialog. Each dialog gets a new listener bound to its line, so
     * pressing "Да" removes exactly that line.
     */
    private void showRemoveDialog(BasketLineDTO item) {
        if (item != null){
            String content = item.buildTitle();
            if (content != null && !content.equals("")) {
                removeItemListener = new RemoveItemDialogListener();
                removeItemListener.setBasketLine(item);
                dialog = new CustomDialogFragment();
                dialog.setListener(removeItemListener);
                dialog.setShowNegativeButton(true);
                dialog.setShowPositiveButton(true);
                dialog.setPositiveButtonText("Да");
                dialog.setNegativeButtonText("Нет");
                dialog.setTitle("Вы действительно хотите удалить "
                        + content + " из корзины ?");
                dialog.show(getChildFragmentManager(), "");
            }
        }
    }


    /**
     * A general error scrolls the page to the top, where its banner sits. A coupon error scrolls
     * to the coupon banner's offset inside the scroll view.
     */
    private void showError(String message, boolean isCouponError) {
        int scrollTo = 0;
        if (!isCouponError) {
            errorView.setText(message);
            if (errorView.getVisibility() == View.GONE) {
                errorView.setVisibility(View.VISIBLE);
            }
        } else {
            couponErrorView.setText(message);
            if (couponErrorView.getVisibility() == View.GONE) {
                couponErrorView.setVisibility(View.VISIBLE);
            }
            scrollTo = CoreUtils.getTopOffset(couponErrorView, mainContainer);
        }

        mainContainer.scrollTo( 0, scrollTo);
    }

    private void hideErrors() {
        errorView.setVisibility(View.GONE);
        errorView.setText("");
        couponErrorView.setVisibility(View.GONE);
        couponErrorView.setText("");
    }

    //endregion private

    //region SwipeContainer Listener
    private void closeSwipesExcept(ArrayList<View> exceptViews) {
        if (orderContainer != null) {
            for (int i = 0; i < orderContainer.getChildCount(); i++) {
                View view = orderContainer.getChildAt(i);
                if (view != null) {
                    if (view instanceof UpdatedBasketListItem) {
                        boolean canClose = true;
                        if (exceptViews != null) {
                            for (View exView : exceptViews) {
                                if (exView.equals(view)) {
                                    canClose = false;
                                    break;
                                }
                            }
                        }
                        if (canClose) {
                            ((UpdatedBasketListItem) view).closeSwipe();
                        }
                    }
                }
            }
        }
    }
    //endregion SwipeContainer Listener

    //region RemoveItem Listener
    private class RemoveItemDialogListener  extends EmptyDialogListener {

        private BasketLineDTO itemLine;

        @Override
        public void positiveButtonClicked(CustomDialogFragment customDialogFragment) {
            customDialogFragment.dismiss();
            dialog = null;
            if (itemLine != null) {
                // Item lines are removed through removeLine. Warranties are converted to services
                // first, so both warranties and services go through removeService.
                if (itemLine instanceof BasketItemDTO) {
                    removeLine(itemLine);

                } else if (itemLine instanceof BasketWarrantyDTO) {
                    removeService(((BasketWarrantyDTO)itemLine).toService());

                } else if (itemLine instanceof BasketServiceDTO) {
                    removeService((BasketServiceDTO)itemLine);

                }
            }
        }

        @Override
        public void negativeButtonClicked(CustomDialogFragment customDialogFragment) {
            customDialogFragment.dismiss();
            dialog = null;
        }

        @Override
        public void fragmentCancelled(CustomDialogFragment customDialogFragment) {
            customDialogFragment.dismiss();
            dialog = null;

        }

        public void  setBasketLine(BasketLineDTO line) {
            this.itemLine = line;
        }
    }
    //endregion RemoveItem Listener

    //region Add Line Listener
    private class ActionObserver<T> implements SingleObserver<T> {
        @Override
        public void onSubscribe(Disposable d) {
            disposableContainer.add(d);
            hideErrors();
            closeSwipesExcept(null);
            State state = resolveState(basketManager.getBasketSubject().getValue());
            switch (state) {
                case IN_PROGRESS:
                case DIGITAL_BASKET:
                case NOT_EMPTY_BASKET:
                    updateContinueButton(State.IN_PROGRESS);
                    break;
            }
        }

        @Override
        public void onSuccess(T value) {
            loadBasketView(true, false, null);
        }

        @Override
        public void onError(Throwable e) {
            if (e instanceof MultiChannelException) {
                BasketUtils.showMultiChannelDialog((MultiChannelException) e, getFragmentManager(), NewBasketFragment.this, basketManager.getBasketSubject().getValue());
                State state = resolveState(basketManager.getBasketSubject().getValue());
                updateContinueButton(state);
            } else {
                // The error text is passed into the reload as well, so that for a basket displayed
                // without split preview, showBasket skips hideErrors and the banner survives the
                // refresh.
                showError(e.getMessage(), false);
                loadBasketView(true, false, e.getMessage());
                State state = resolveState(basketManager.getBasketSubject().getValue());
                updateContinueButton(state);
            }
        }
    }
    //endregion Add Line Listener

    //region loadItemCards Listener
    private class ItemCardsObserver implements SingleObserver {
        @Override
        public void onSubscribe(Disposable d) {
            disposableContainer.add(d);
            hideErrors();
            closeSwipesExcept(null);
            State state = resolveState(basketManager.getBasketSubject().getValue());
            switch (state) {
                case IN_PROGRESS:
                case DIGITAL_BASKET:
                case NOT_EMPTY_BASKET:
                    updateContinueButton(State.IN_PROGRESS);
                    break;
            }

        }

        @Override
        public void onSuccess(Object value) {
            ArrayList<ItemCard> items = (ArrayList<ItemCard>)value;
            handleItemCards(items);
        }

        @Override
        public void onError(Throwable e) {
            showError(e.getMessage(), false);
            State state = resolveState(basketManager.getBasketSubject().getValue());
            updateContinueButton(state);
        }

        public void handleItemCards(ArrayList<ItemCard> items) {
            State state;
            // Cards the user cannot buy are collected first and removed afterwards, so the list is
            // never changed while it is being walked. For example, five suggestions with two
            // unbuyable ones leave three in the carousel.
            if (!items.isEmpty()) {

                ArrayList<ItemCard> toRemove = new ArrayList<>();

                for (int i = 0; i < items.size(); i++) {
                    ItemCard card = items.get(i);
                    if (!card.userCanBuy()) {
                            toRemove.add(card);
                    }
                }
                items.removeAll(toRemove);
            }
            showFavorites(items);
            // After the favorites section changes, each row's buttons are measured again, and the
            // continue button returns to the state of the current basket.
            updateItemButtons();
            state = resolveState(basketManager.getBasketSubject().getValue());
            updateContinueButton(state);
        }

        private void updateItemButtons() {
            if (orderContainer != null) {
                int childCount = orderContainer.getChildCount();
                if (childCount > 0) {
                    for (int i = 0; i < childCount; i++) {
                        View view = orderContainer.getChildAt(i);
                        if (view != null) {
                            if (view instanceof UpdatedBasketListItem) {
                                ((UpdatedBasketListItem)view).updateButtonsWidth();
                            }
                        }
                    }
                }
            }
        }
    }
    //endregion loadItemCards Listener

    //region Actions Listener
    private class ContinueItemClickListener implements View.OnClickListener {

        private final BasketItemDTO item;

        public ContinueItemClickListener(BasketItemDTO item) {
            this.item = item;
        }

        @Override
        public void onClick(View v) {
            AvailabilitiesPresenter.AvailabilitiesProducer actionsProducer =  basketManager.createGiftActions(item,
                    "Выберите подарок");
            NavigationActivity.getInstance().showAvailabilities(actionsProducer);
        }
    }

    /**
     * Opens the availabilities screen with the service and warranty choices the manager builds for
     * this item.
     */
    private class ServicesClickListener implements View.OnClickListener {

        private final BasketItemDTO item;

        public ServicesClickListener(BasketItemDTO item) {
            this.item = item;
        }

        @Override
        public void onClick(View v) {
            AvailabilitiesPresenter.AvailabilitiesProducer actionsProducer =  basketManager.createItemActions(item, "Услуги и сервисы");
            NavigationActivity.getInstance().showAvailabilities(actionsProducer);
        }
    }
    /**
     * Replaces the right panel's registrations with the current item rows and both carousels. It
     * must run again after each rebuild of the order list.
     */
    private void registerRightPanelViews()
    {
        NavigationActivity.getInstance().clearRightPanelViews();
        if (orderContainer != null) {
            int childCount = orderContainer.getChildCount();
            if (childCount > 0) {
                for (int i = 0; i < childCount; i++) {
                    View v = orderContainer.getChildAt(i);
                    if (v instanceof UpdatedBasketListItem)
                        NavigationActivity.getInstance().registerViewInRightPanel(v);
                }
            }
        }
        NavigationActivity.getInstance().registerViewInRightPanel(favoritesCarousel);
        NavigationActivity.getInstance().registerViewInRightPanel(accessoriesCarousel);
    }
    /**
     * resolveState produces UNDEFINED, EMPTY_BASKET, DIGITAL_BASKET and NOT_EMPTY_BASKET.
     * IN_PROGRESS is passed directly to updateContinueButton while a request runs, and ERROR_STATE
     * comes from a failed load that had no earlier basket.
     */
    public enum State {
        UNDEFINED,
        IN_PROGRESS,
        ERROR_STATE,
        EMPTY_BASKET,
        DIGITAL_BASKET,
        NOT_EMPTY_BASKET,
        CRITICAL_STATE,
    }

//endregion

    //region TrackPath
    private void sendCheckoutAnalytics() {
        // Skipped when the inherited dataForGoogleTagWasSended flag is already set. Otherwise it
        // reports the basket screen as the "Cart" checkout step with the "Корзина" title and step
        // value 1.
        if (!dataForGoogleTagWasSended) {
            GoogleTagTracker.getInstance().sendScreenEvent("Cart", "Checkout", null, null, null, null, null,
              null, "Корзина", String.valueOf(1), null, null, null, null, null);
        }
    }
    //endregion TrackPath

    //region popup coupon

    private void registerLayoutListener() {
        // Does nothing while the fragment has no view. An existing listener is reused, so calling
        // this again adds the same instance instead of building a new one.
        if (getView() != null) {
            if (globalLayoutListener == null) {
                globalLayoutListener = new ViewTreeObserver.OnGlobalLayoutListener() {
                    @Override
                    public void onGlobalLayout() {
                        Rect r = new Rect();
                        if (getView() != null) { // getView != null // it can be destroyed
                            getView().getWindowVisibleDisplayFrame(r);
                            int screenHeight = getView().getRootView().getHeight();
                            // The difference between the root view height and the visible window
                            // frame is taken as the keyboard height. For example, a 1920 px root
                            // with a 1000 px visible frame gives 920, which counts as open.
                            int heightDiff = screenHeight - (r.bottom - r.top);
                            // the keyboard counts as open when the visible frame is more than 150px smaller than the root view
                            boolean isOpen = heightDiff > 150;
                            if (isOpen) {
                                if (splitPreviewShown) { // превью показано в корзине
                                    if (UserSettingsManager.getInstance().getBoolean(UserSettingsManager.SettingsKeys.IS_COUPON_ANOTATION_SHOWING)) {
                                        if (couponPopup == null || !couponPopup.isShowing()) {
                                            final Handler handler = new Handler();
                                            // Shows the popup after a 400 ms delay, which gives
                                            // the layout time to settle after the keyboard opens.
                                            // The popup is requested only during a split preview,
                                            // while the coupon hint preference is still on and no
                                            // popup is already showing.
                                            handler.postDelayed(new Runnable() {
                                                @Override
                                                public void run() {
                                                    showCouponPopup();
                                                }
                                            }, 400);
                                        }
                                    }
                                }
                            } else {
                                // Any layout pass with the keyboard closed removes the coupon
                                // popup.
                                hideCouponPopup();
                            }
                        }
                    }
                };
            }
            getView().getViewTreeObserver().addOnGlobalLayoutListener(globalLayoutListener);
        }
    }

    private void unregisterLayoutListener() {
        if (getView() != null) {
            // removeOnGlobalLayoutListener exists only from API level 16. On older devices the
            // reference is only dropped and the registration stays in place.
            if (globalLayoutListener != null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                getView().getViewTreeObserver().removeOnGlobalLayoutListener(globalLayoutListener);
            }
            globalLayoutListener = null;
        }
    }

    private void showCouponPopup() {
        try {
            if (couponAnnotationContainer == null) {
                couponAnnotationContainer = new AnotationBasketContainer(AppContextHolder.context);
                couponAnnotationContainer.setAnotationMode(AnotationBasketContainer.AnotationMode.COUPON_ANOTATION);
                couponAnnotationContainer.setDelegate(this);
            }

            // Any popup still on screen is closed before a new one is created, so only one popup
            // shows at a time.
            if (couponPopup != null && couponPopup.isShowing()) {
                couponPopup.dismiss();
            }

            // Width is the fragment width minus 32 dp, height is 65 dp, and the popup is not
            // focusable. The coupon field and the keyboard therefore keep the input focus.
            couponPopup = new PopupWindow(couponAnnotationContainer, getSelfLayout().getWidth() - CoreUtils.dpToPx(32), CoreUtils.dpToPx(65), false);

            if (!CoreUtils.isTablet()) {
                // Shifts the popup 16 dp right and moves it up by twice the block height, minus 11
                // dp. For example, a 100 px block with 11 dp equal to 33 px gives an offset of
                // minus 167 px, which places the popup over the area above the coupon block.
                couponPopup.showAsDropDown(couponBlock, CoreUtils.dpToPx(16), -couponBlock.getMeasuredHeight() - couponBlock.getMeasuredHeight() + CoreUtils.dpToPx(11));
            } else {
                couponPopup.showAsDropDown(couponBlock, CoreUtils.dpToPx(16), -couponBlock.getMeasuredHeight() - couponBlock.getMeasuredHeight() + CoreUtils.dpToPx(11));
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void hideCouponPopup() {
        try {
            // Acts only on a popup that is showing. It also discards the hint container and its
            // delegate, so the next popup builds a new one.
            if (couponPopup != null && couponPopup.isShowing()) {
                if (couponAnnotationContainer != null) {
                    couponAnnotationContainer.setDelegate(null);
                    couponAnnotationContainer = null;
                }
                couponPopup.dismiss();
                couponPopup = null;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
    /**
     * Ignores null cards and cards with no list name. A card is skipped when the buffer already
     * has one with the same article and list name. For example, article 101 from two different
     * lists is kept twice, while a second 101 from the same list is dropped.
     */
    private void bufferItemCard(ItemCard item) {
        CoreUtils.logDebug(TAG,"addItemToSendingBuffer()");
        if (item != null && item.listName != null) {
            boolean contains = false;
            for (ItemCard value : itemCardsBuffer){
                if (value.article == item.article && value.listName.equals(item.listName)) {
                    contains = true;
                    break;
                }
            }
            if (!contains) {
                if (itemCardsBuffer == null) {
                    itemCardsBuffer = new HashSet<>();
                }
                itemCardsBuffer.add(item);
            }
        }
    }
}
