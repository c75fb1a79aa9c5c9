/*
 * Builds the collapsible product header for the phone item page: name, current and old price, buy,
 * share, favorite and compare buttons, photo gallery, rating, article number and an optional promo
 * badge. setItemCard fills the views from an ItemCard; relayout then derives the expanded-state
 * offsets from the measured name height, and getMaxHeight gives the expanded height stored in
 * initialHeight. Whenever the host resizes the header, onSizeChanged calls doAnimationStep, which
 * moves, resizes and fades the children between their initial and end values using a factor taken
 * from the current height. Favorite changes go through FavoritesDataProvider observables whose
 * disposables live in disposableContainer; buy and share taps go to a weakly held delegate.
 * onDetachedFromWindow, also reached through setDelegate(null), clears the subscriptions and nulls
 * every child field, so the view is not meant to be reused afterwards.
 */
package com.brimeto.ui.fragments.items.currentItem.phone;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.Uri;
import android.os.AsyncTask;
import android.support.v4.app.FragmentManager;
import android.support.v4.view.ViewPager;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.brimeto.R;
import com.brimeto.AppContextHolder;
import com.brimeto.BasketUtils;
import com.brimeto.core.CompareManager;
import com.brimeto.core.FontManager;
import com.brimeto.core.CoreUtils;
import com.brimeto.core.error.ErrorDescriptor;
import com.brimeto.core.data.category.CategoryForCompare;
import com.brimeto.core.data.item.ItemCard;
import com.brimeto.core.data.item.ItemDetail;
import com.brimeto.core.data.item.PromoRule;
import com.brimeto.newCore.dataProviders.FavoritesDataProvider;
import com.brimeto.newCore.jsonMirrors.StatusOnlyJM;
import com.brimeto.ui.activities.NavigationActivity;
import com.brimeto.ui.customViews.BuyButton;
import com.brimeto.ui.customViews.InfoMessageView;
import com.brimeto.ui.customViews.PageControllerView;
import com.brimeto.ui.customViews.PriceView;
import com.brimeto.ui.customViews.ShowcaseItemView;
import com.brimeto.ui.customViews.StarRatingView;

import io.reactivex.Observer;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.CompositeDisposable;
import io.reactivex.disposables.Disposable;

import java.io.InputStream;
import java.lang.ref.WeakReference;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collection;

public class ItemHeaderView extends RelativeLayout {

    private static final String TAG = ItemHeaderView.class.getSimpleName();

    /**
     * Every static dimension below reads AppContextHolder.context when the class is initialised,
     * so that context must already be set before this class is first loaded.
     */
    private static final int MINIMAL_HEIGHT = (int) AppContextHolder.context.getResources().getDimension(R.dimen.panel_min_height);

    private static final int NAME_INITIAL_TOP_MARGIN = (int) AppContextHolder.context.getResources().getDimension(R.dimen.item_name_initial_top_margin);
    private static final int NAME_END_TOP_MARGIN = (int) AppContextHolder.context.getResources().getDimension(R.dimen.item_name_end_top_margin);
    private static final int NAME_INITIAL_LEFT_MARGIN = (int) AppContextHolder.context.getResources().getDimension(R.dimen.item_name_initial_left_margin);
    private static final int NAME_END_LEFT_MARGIN = (int) AppContextHolder.context.getResources().getDimension(R.dimen.item_name_end_left_margin);
    private static final int NAME_INITIAL_RIGHT_MARGIN = (int) AppContextHolder.context.getResources().getDimension(R.dimen.item_name_initial_right_margin);
    private static final int NAME_END_RIGHT_MARGIN = (int) AppContextHolder.context.getResources().getDimension(R.dimen.item_name_end_right_margin);
    private static final int NAME_INITIAL_FONT_SIZE = (int) AppContextHolder.context.getResources().getDimension(R.dimen.item_name_initial_font_size);
    private static final int NAME_END_FONT_SIZE = (int) AppContextHolder.context.getResources().getDimension(R.dimen.item_name_end_font_size);

    private static final int RATING_TOP_MARGIN_FROM_NAME = (int) AppContextHolder.context.getResources().getDimension(R.dimen.rating_top_margin_from_name);

    private static final int PRICE_INITIAL_TOP_MARGIN_FROM_NAME = (int) AppContextHolder.context.getResources().getDimension(R.dimen.price_initial_top_margin_from_name);
    private static final int PRICE_END_TOP_MARGIN = (int) AppContextHolder.context.getResources().getDimension(R.dimen.price_end_top_margin);
    private static final int PRICE_INITIAL_RIGHT_MARGIN = (int) AppContextHolder.context.getResources().getDimension(R.dimen.price_initial_right_margin);
    private static final int PRICE_END_LEFT_MARGIN = (int) AppContextHolder.context.getResources().getDimension(R.dimen.price_end_left_margin);
    private static final int PRICE_INITIAL_HEIGHT = (int) AppContextHolder.context.getResources().getDimension(R.dimen.price_initial_height);
    private static final int PRICE_END_HEIGHT = (int) AppContextHolder.context.getResources().getDimension(R.dimen.price_end_height);

    /**
     * Expanded gallery height is a fixed 138dp rather than a dimension resource; doAnimationStep
     * shrinks it towards IMAGE_END_HEIGHT.
     */
    private static final int IMAGE_INITIAL_HEIGHT = CoreUtils.dpToPx(138);
    private static final int IMAGE_END_HEIGHT = (int) AppContextHolder.context.getResources().getDimension(R.dimen.image_end_height);
    private static final int IMAGE_INITIAL_RIGHT_MARGIN = (int) AppContextHolder.context.getResources().getDimension(R.dimen.image_initial_right_margin);
    /**
     * In a screen-wide header this right margin leaves a 140dp-wide strip at the left edge for the
     * collapsed gallery.
     */
    private static final int IMAGE_END_RIGHT_MARGIN = CoreUtils.getScreenWidth() - CoreUtils.dpToPx(140);
    private static final int IMAGE_TOP_MARGIN_FROM_NAME = (int) AppContextHolder.context.getResources().getDimension(R.dimen.image_initial_top_margin);
    private static final int IMAGE_END_TOP_MARGIN = (int) AppContextHolder.context.getResources().getDimension(R.dimen.image_end_top_margin);

    private static final int BUY_BUTTON_INITIAL_TOP_MARGIN_FROM_NAME = (int) AppContextHolder.context.getResources().getDimension(R.dimen.buy_button_initial_top_margin);
    private static final int BUY_BUTTON_END_TOP_MARGIN = (int) AppContextHolder.context.getResources().getDimension(R.dimen.buy_button_end_top_margin);

    private static final int PAGE_CONTROLLER_INITIAL_TOP_MARGIN_FROM_NAME = (int) AppContextHolder.context.getResources().getDimension(R.dimen.page_controller_initial_top_margin_from_name);

    private static final int VIEW_BOTTOM_PADDING = (int) AppContextHolder.context.getResources().getDimension(R.dimen.item_header_bottom_padding);

    /**
     * Header height at which the collapse factor is 0; set from getMaxHeight in setItemCard, or
     * from the first measured height in onSizeChanged.
     */
    private int initialHeight;
    /**
     * These upper-case fields are per-instance and change: relayout recomputes them from the
     * measured name height and price width each time it runs.
     */
    private int PRICE_END_RIGHT_MARGIN;
    private int PRICE_INITIAL_TOP_MARGIN;
    private int IMAGE_INITIAL_TOP_MARGIN;
    private int BUY_BUTTON_INITIAL_TOP_MARGIN;
    private int PAGE_CONTROLLER_INITIAL_TOP_MARGIN;

    private TextView itemName;
    private PriceView itemPrice;
    private PriceView itemOldPrice;
    private BuyButton buyButton;
    private Button shareButton;
    private Button favoriteButton;
    private Button compareButton;
    private ItemPhotoViewPager imagesGallery;
    private TextView articleView;
    private StarRatingView ratingView;
    private InfoMessageView infoMessageView;
    private PriceView fakePriceView;
    private PageControllerView pageControllerView;
    private ImageView imageLabelView;
    private ShowcaseItemView showcaseItemView;
    private ItemCard itemCardToShow;
    /**
     * Starts as an empty reference so delegate.get() can be called without a null check; being
     * weak, it does not keep the delegate alive.
     */
    private WeakReference<ItemHeaderViewDelegate> delegate = new WeakReference<>(null);
    /**
     * Replaced on each setCardForPhoto or setAdditionalInfo call; the gallery keeps only the
     * latest adapter.
     */
    ItemGalleryAdapter itemGalleryAdapter;
	/**
	 * Holds the favorite-request subscriptions so that onDetachedFromWindow can dispose any still
	 * in flight.
	 */
	protected CompositeDisposable disposableContainer = new CompositeDisposable();

    public ItemHeaderView(Context context) {
        super(context);
        init();
    }

    public ItemHeaderView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public ItemHeaderView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init();
    }

    /**
     * Inflates the layout into this view, looks up and styles each child, and wires the click
     * listeners. It finishes with relayout, so the expanded positions exist before any card
     * arrives; at that point the name is empty and the offsets are computed for an empty label.
     */
    private void init() {
        LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        inflater.inflate(R.layout.item_header_view, this, true);

        itemName = (TextView) findViewById(R.id.item_name);
        itemName.setTypeface(FontManager.loadTypeface(FontManager.Font.Regular));

        itemPrice = (PriceView) findViewById(R.id.item_price);
        itemPrice.setTextHeight(PRICE_INITIAL_HEIGHT);

        itemOldPrice = (PriceView) findViewById(R.id.item_old_price);
        itemOldPrice.setTextHeight(PRICE_INITIAL_HEIGHT);

        imagesGallery = (ItemPhotoViewPager) findViewById(R.id.images_gallery);
        imagesGallery.getLayoutParams().height = IMAGE_INITIAL_HEIGHT;
        CoreUtils.disableOverScroll(imagesGallery);

        imageLabelView = (ImageView) findViewById(R.id.label_on_product_view);

        buyButton = (BuyButton) findViewById(R.id.buy_button);
        buyButton.setTextSize(14);

        compareButton = (Button) findViewById(R.id.compare_button);

        compareButton.setTypeface(FontManager.loadTypeface(FontManager.Font.Regular));

        // Compare tap: if the article is already being compared, opens the compare screen for its
        // category. Otherwise it adds the card only when the card has at least one category, then
        // refreshes the button. With no card shown the tap does nothing.
        compareButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (itemCardToShow != null) {

                    if (CompareManager.getInstance().containsArticle(itemCardToShow.article)) {
                        CategoryForCompare category = CompareManager.getInstance().getCategoryForArticle(itemCardToShow.article);

                        NavigationActivity.getInstance().showCompare(category);
                    } else if (itemCardToShow.info != null && itemCardToShow.info.categories != null && !itemCardToShow.info.categories.isEmpty()) {
                        CompareManager.getInstance().addToCompare(itemCardToShow, "ProductPage");

                        adjustCompareButton();
                    }
                }
            }
        });
        // No card is set yet, so this leaves the compare button unselected and disabled until
        // setItemCard runs.
        adjustCompareButton();

        shareButton = (Button) findViewById(R.id.share_button);
        shareButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (delegate.get() != null) {
                    delegate.get().shareItemClicked();
                }
            }
        });
        favoriteButton = (Button) findViewById(R.id.favorite_button);

        // With no card yet this disables the favorite button; setItemCard enables it again.
        adjustFavoritesButton();

        favoriteButton.setOnClickListener(new FavoritesButtonClickListener());

        articleView = (TextView) findViewById(R.id.article_view);
        articleView.setTypeface(FontManager.loadTypeface(FontManager.Font.Regular));

        ratingView = (StarRatingView) findViewById(R.id.rating_view);
        ratingView.setRowStyle(StarRatingView.RowStyle.Single);
        ratingView.setTextStyle(StarRatingView.TextStyle.Short);
        ratingView.setSizeStyle(StarRatingView.SizeStyle.Big);

        infoMessageView = (InfoMessageView) findViewById(R.id.item_info_view);

        showcaseItemView = (ShowcaseItemView) findViewById(R.id.showcase_item_view);
        showcaseItemView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 13);
        showcaseItemView.setTypeface(FontManager.loadTypeface(FontManager.Font.Regular));

        pageControllerView = (PageControllerView) findViewById(R.id.page_controller);
        // The indicator stays hidden until setAdditionalInfo knows the page count, and it hides
        // itself again when there is only one page.
        pageControllerView.setHideForSinglePage(true);
        pageControllerView.setOnColor(getResources().getColor(R.color.standard_pink_color));
        pageControllerView.setOffColor(Color.rgb(222, 222, 222));
        pageControllerView.setIndicatorDiameter(CoreUtils.dpToPx(8));
        pageControllerView.setIndicatorSpace(CoreUtils.dpToPx(8));
        pageControllerView.setVisibility(View.INVISIBLE);

        setPadding(0, 0, 0, VIEW_BOTTOM_PADDING);

        setBackgroundColor(Color.WHITE);

        relayout();
    }

    /**
     * Three states: selected and enabled when the article is already in the compare list;
     * unselected and enabled when CompareManager allows the article; disabled otherwise, which
     * also covers having no card.
     */
    private void adjustCompareButton() {
        if (itemCardToShow != null ) {
            if (CompareManager.getInstance().containsArticle(itemCardToShow.article)) {
                compareButton.setSelected(true);
                compareButton.setEnabled(true);
            } else {
                if (CompareManager.getInstance().isAllowedArticle(itemCardToShow.article)) {
                    compareButton.setSelected(false);
                    compareButton.setEnabled(true);
                } else {
                    compareButton.setSelected(false);
                    compareButton.setEnabled(false);
                }
            }
        } else {
            compareButton.setSelected(false);
            compareButton.setEnabled(false);
        }
    }

    /**
     * Disposes pending favorite requests and drops listeners, delegates and child references so
     * that nothing keeps the view tree alive. Because every child field becomes null, later calls
     * that touch children, such as setItemCard or doAnimationStep, must not happen after this.
     */
    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();

        disposableContainer.clear();

        if (compareButton != null) {
            compareButton.setOnClickListener(null);
        }
        if (favoriteButton != null) {
            favoriteButton.setOnClickListener(null);
        }
        if (buyButton != null) {
            buyButton.setOnClickListener(null);
        }
        if (shareButton != null) {
            shareButton.setOnClickListener(null);
        }
        setOnClickListener(null);
        // may already be cleared when setDelegate(null) ran before the real detach
        if (imagesGallery != null) {
            imagesGallery.setScrollableDelegate(null);
            imagesGallery.clearOnPageChangeListeners();
        }

        itemName = null;
        itemPrice = null;
        itemOldPrice = null;
        buyButton = null;
        compareButton = null;
        shareButton = null;
        favoriteButton = null;
        imagesGallery = null;
        articleView = null;
        ratingView = null;
        infoMessageView = null;
        fakePriceView = null;
        pageControllerView = null;
        showcaseItemView = null;
        imageLabelView = null;
    }

    /**
     * Disables the button while a request is running so repeated taps cannot send overlapping add
     * and remove calls. The request callbacks enable it again.
     */
    private class FavoritesButtonClickListener implements OnClickListener {

        @Override
        public void onClick(View v) {
            if (itemCardToShow != null) {
                if (favoriteButton != null) {
                    favoriteButton.setEnabled(false);
                }
                if (FavoritesDataProvider.getInstance().isFavorite(itemCardToShow.article)) {
                    removeItemFromFavorites(itemCardToShow);
                } else {
                    addItemToFavorites(itemCardToShow);
                }
            }
        }
    }

    /**
     * When offline, only a snackbar built from ErrorDescriptor is shown and the delegate is not
     * called. When online, a non-preorder item plays the add-to-basket animation and the button
     * switches to a disabled progress state until setEnabledBuyButton or updateBuyButtonState
     * changes it. Preorders skip the animation and go straight to the delegate with an empty
     * caller string.
     */
    private class BuyButtonClickListener implements OnClickListener {

        @Override
        public void onClick(View v) {
            if (CoreUtils.isNetworkAvailable()) {
                if (!itemCardToShow.isPreorder()) {
                    BasketUtils.animateAddToBasket(buyButton, false, false);
                    if (buyButton != null) {
                        buyButton.setShowProgressInDisable(true);
                        buyButton.setEnabled(false);
                    }
                }

                if (delegate.get() != null) {
                    delegate.get().userClickedBuyButton(itemCardToShow, "");
                }
            } else {
                ErrorDescriptor errorDescriptor = new ErrorDescriptor(3);
                CoreUtils.showSnackbar(errorDescriptor.errorDescription);
            }
        }
    }

    /**
     * The first size (old size 0x0), or any size while initialHeight is still 0, is stored as the
     * expanded height instead of being animated. Later changes run one animation step;
     * requestLayout is posted so the changed layout params are applied in a fresh pass, not inside
     * the one that reported this size. Nothing happens before a card is set.
     */
    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        if (itemCardToShow != null) {
            if ((oldw == 0 && oldh == 0) || initialHeight == 0) {
                initialHeight = h;
            } else {
                doAnimationStep(h);
                post(new Runnable() {
                    @Override
                    public void run() {
                        requestLayout();
                    }
                });
            }
        }
    }

    /**
     * Passing null is the teardown path: it runs onDetachedFromWindow at once, without waiting for
     * the real detach.
     */
    public void setDelegate(ItemHeaderViewDelegate delegate) {
        this.delegate = new WeakReference<>(delegate);
        if (delegate == null) {
            onDetachedFromWindow();
        }
    }

    /**
     * Disabling shows the button's progress state; enabling restores the normal buy state.
     */
    public void setEnabledBuyButton(boolean enabled) {
    	buyButton.setShowProgressInDisable(!enabled);
    	buyButton.setEnabled(enabled);
    	
    	if (enabled) {
            buyButton.setBuyState();
    	}
    }
    
    public void setScrollableDelegate(ScrollView delegate) {
        if (imagesGallery != null) {
            imagesGallery.setScrollableDelegate(delegate);
        }
    }

    /**
     * Fills every child from the card, recomputes the expanded layout, and resets initialHeight to
     * the new expanded height. A null card is only logged; the views keep their old contents,
     * although itemCardToShow becomes null.
     */
    public void setItemCard(ItemCard itemCardToShow) {

        this.itemCardToShow = itemCardToShow;
        if (itemCardToShow == null) {
            CoreUtils.logDebug(TAG, "error - setItemCard called with null parameter!!!");
        } else {

            // A price below 1 counts as no price, so 0.5 hides the price view. The value is cast
            // to int, which truncates: 1999.99 is shown as 1999.
            if (itemCardToShow.price != null && !(itemCardToShow.price.price < 1)) {
                itemPrice.setTypeOfPrice(PriceView.TypeOfPrice.Price);
                itemPrice.setPrice((int) itemCardToShow.price.price);
                itemPrice.setVisibility(View.VISIBLE);

                if (itemCardToShow.price.oldPrice < 1) {
                    itemOldPrice.setVisibility(View.INVISIBLE);
                } else {
                    itemOldPrice.setTypeOfPrice(PriceView.TypeOfPrice.OldPrice);
                    itemOldPrice.setPrice((int) itemCardToShow.price.oldPrice);
                    itemOldPrice.setVisibility(View.VISIBLE);
                }
                // A missing stock status or an out-of-stock item hides both prices, even when they
                // are valid.
                if (itemCardToShow.price.stockStatus == null || itemCardToShow.isItemNotInStock()) {
                    itemPrice.setVisibility(View.INVISIBLE);
                    itemOldPrice.setVisibility(View.INVISIBLE);
                }
            } else {
                itemPrice.setVisibility(View.INVISIBLE);
            }

            // The showcase label and info message appear only for display items; getMaxHeight and
            // relayout add 50dp for such items to make room.
            if (this.itemCardToShow.isDisplayItem()) {
                showcaseItemView.setVisibility(View.VISIBLE);
                infoMessageView.setVisibility(View.VISIBLE);
            } else {
                showcaseItemView.setVisibility(View.GONE);
                infoMessageView.setVisibility(View.GONE);
            }

            itemName.setText(itemCardToShow.buildTitle());

            // Items of this kind have no buy button, so the compare button gets a fixed 15dp right
            // margin instead.
            if (itemCardToShow.isCertWarrantyPlus()) {

                RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) compareButton.getLayoutParams();
                params.rightMargin = CoreUtils.dpToPx(15);
                compareButton.setLayoutParams(params);

                buyButton.setVisibility(View.GONE);
            } else {
                // Order of checks: preorder (enabled, preorder label), then coming soon
                // (disabled), then normal buying. Normal buying is allowed only for items that are
                // not display items and that the user can buy; otherwise the button is disabled,
                // and reset through init() when out of stock.
                if (itemCardToShow.isPreorder()) {
                    buyButton.setShowProgressInDisable(false);
                    buyButton.setEnabled(true);
                    buyButton.setPreorderState();
                } else if (itemCardToShow.isComingSoon()) {
                    buyButton.setShowProgressInDisable(false);
                    buyButton.setEnabled(false);
                    buyButton.setComingSoonState();
                } else {
                    if (!itemCardToShow.isDisplayItem() && itemCardToShow.userCanBuy()) {
                        buyButton.setShowProgressInDisable(true);
                        buyButton.setEnabled(true);
                        buyButton.setBuyState();
                    } else {
                        buyButton.setShowProgressInDisable(false);
                        buyButton.setEnabled(false);

                        if (itemCardToShow.isItemNotInStock()) {
                            buyButton.init();
                        }
                    }
                }
            }

            // A new listener is attached on every call and replaces the previous one.
            buyButton.setOnClickListener(new BuyButtonClickListener());

            articleView.setText("Арт. " + itemCardToShow.article);

            // When the card has no rating, the rating view keeps whatever it showed before.
            if (itemCardToShow.rating != null) {
                ratingView.setCurrentRating(itemCardToShow.rating.stars);
                ratingView.setNumberOfComments(itemCardToShow.rating.commentsCount);
            }

            adjustCompareButton();

            // The badge is only set up when promo rules exist; without them imageLabelView is left
            // unchanged.
            if (itemCardToShow.promo != null && itemCardToShow.promo.promoRules != null && !itemCardToShow.promo.promoRules.isEmpty()) {
                adjustLabelOnProduct(itemCardToShow.promo.promoRules);
            }

            adjustFavoritesButton();
            relayout();

            // Must follow relayout, because getMaxHeight measures the name text that was just set.
            initialHeight = getMaxHeight();

            // If the header was already measured, for example when the card arrives after the
            // first layout, the current height is applied at once so the collapse state matches
            // it.
            if (getMeasuredHeight() != 0) {
                doAnimationStep(getMeasuredHeight());
                requestLayout();
                invalidate();
            }
        }
    }

    /**
     * Shows a single-page gallery for the current card until setAdditionalInfo supplies the real
     * image count. Does nothing before setItemCard.
     */
    public void setCardForPhoto(FragmentManager fragmentManager) {
        if (itemCardToShow != null) {
            itemGalleryAdapter = new ItemGalleryAdapter(fragmentManager, itemCardToShow.article, 1, null);
            imagesGallery.setAdapter(itemGalleryAdapter);
        }
    }

    /**
     * When userCanBuy is true the button goes into a disabled progress state. When false, the
     * button follows the card's own userCanBuy(): disabled without progress if it returns false,
     * otherwise enabled in buy state. This branch reads itemCardToShow, so a card must be set.
     */
    public void updateBuyButtonState(boolean userCanBuy) {
        if (buyButton != null) {
            if (userCanBuy) {
                buyButton.setShowProgressInDisable(true);
                buyButton.setEnabled(false);
            } else {
                if (!itemCardToShow.userCanBuy()) {
                    buyButton.setShowProgressInDisable(false);
                    buyButton.setEnabled(false);
                } else {
                    buyButton.setShowProgressInDisable(true);
                    buyButton.setEnabled(true);
                    buyButton.setBuyState();
                }
            }
        }
    }

    /**
     * The result is delivered on the main thread. Success and error both enable the button again
     * and call adjustFavoritesButton, which reads the provider's current state rather than
     * assuming the add succeeded. The null checks cover callbacks that arrive after detach has
     * cleared the field.
     */
    private void addItemToFavorites(ItemCard card) {
        FavoritesDataProvider.getInstance().addFavorite(card)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Observer<StatusOnlyJM>() {
                    @Override
                    public void onSubscribe(Disposable d) {
                        disposableContainer.add(d);
                    }

                    @Override
                    public void onNext(StatusOnlyJM statusOnlyJM) {
                        if (favoriteButton != null) {
                            favoriteButton.setEnabled(true);
                            adjustFavoritesButton();
                        }
                    }

                    @Override
                    public void onError(Throwable e) {
                        CoreUtils.showSnackbar("Что-то пошло не так");
                        if (favoriteButton != null) {
                            favoriteButton.setEnabled(true);
                            adjustFavoritesButton();
                        }
                    }

                    @Override
                    public void onComplete() {

                    }
                });
    }

    /**
     * Mirrors addItemToFavorites: the subscription is tracked for disposal on detach, and on
     * success or error the button is enabled again and redrawn from the provider's state.
     */
    private void removeItemFromFavorites(ItemCard card) {
        FavoritesDataProvider.getInstance().removeFavorite(card)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Observer<StatusOnlyJM>() {
                    @Override
                    public void onSubscribe(Disposable d) {
                        disposableContainer.add(d);
                    }

                    @Override
                    public void onNext(StatusOnlyJM statusOnlyJM) {
                        if (favoriteButton != null) {
                            favoriteButton.setEnabled(true);
                            adjustFavoritesButton();
                        }
                    }

                    @Override
                    public void onError(Throwable e) {
                        CoreUtils.showSnackbar("Что-то пошло не так");
                        if (favoriteButton != null) {
                            favoriteButton.setEnabled(true);
                            adjustFavoritesButton();
                        }
                    }

                    @Override
                    public void onComplete() {

                    }
                });
    }

    /**
     * Uses the first rule whose destination is ITEM_PAGE, and shows a badge only if that rule's
     * type is SHOW_BADGE. The badge is placed below the rating view and pinned to a corner 15dp
     * from its edge by the rule's position; any other position keeps only the BELOW rule. The
     * image is then downloaded in the background.
     */
    private void adjustLabelOnProduct(Collection<PromoRule> promoRules) {
        PromoRule foundRule = null;
        for (PromoRule promoRule : promoRules) {
            if (promoRule.destination != null && promoRule.destination.equals(PromoRule.BadgeDestination.ITEM_PAGE)) {
                foundRule = promoRule;
                break;
            }
        }

        if (foundRule != null && foundRule.destination != null && foundRule.destination.equals(PromoRule.BadgeDestination.ITEM_PAGE) && foundRule.type.equals(PromoRule.PromoRuleType.SHOW_BADGE)) {
            RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) imageLabelView.getLayoutParams();
            params.addRule(RelativeLayout.BELOW, ratingView.getId());
            switch (foundRule.position) {
                case ITEM_IMAGE_LEFT_TOP:
                    params.leftMargin = CoreUtils.dpToPx(15);
                    break;
                case ITEM_IMAGE_LEFT_BOTTOM:
                    params.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
                    params.leftMargin = CoreUtils.dpToPx(15);
                    break;
                case ITEM_IMAGE_RIGHT_BOTTOM:
                    params.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
                    params.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
                    params.rightMargin = CoreUtils.dpToPx(15);
                    break;
                case ITEM_IMAGE_RIGHT_TOP:
                    params.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
                    params.rightMargin = CoreUtils.dpToPx(15);
                    break;
            }
            imageLabelView.setLayoutParams(params);
            imageLabelView.setVisibility(View.VISIBLE);
            new DownloadImageTask(imageLabelView).execute(foundRule.src);
        }
    }

    /**
     * The gallery page count is images plus videos; for example, 5 images and 2 videos give 7
     * pages. Null arguments are ignored. Each call adds another page listener;
     * onDetachedFromWindow clears them all.
     */
    public void setAdditionalInfo(FragmentManager fragmentManager, ItemDetail itemDetail) {
        if (fragmentManager != null && itemDetail != null) {
            ArrayList<String> videoUrls = itemDetail.videoURLs;
            int numberOfImages = (videoUrls != null && videoUrls.size() > 0) ?
                    itemDetail.imageCount + videoUrls.size() : itemDetail.imageCount;
            CoreUtils.logDebug(TAG, "setAdditionalInfo");
            CoreUtils.logDebug(TAG, "Передаем картинки на загрузку");
            itemGalleryAdapter = new ItemGalleryAdapter(fragmentManager, itemDetail.article, numberOfImages, videoUrls);
            imagesGallery.setAdapter(itemGalleryAdapter);
            pageControllerView.setVisibility(View.VISIBLE);
            pageControllerView.setNumberOfPages(numberOfImages);
            // The indicator counts pages from 1, while ViewPager positions start at 0.
            pageControllerView.setCurrentPage(imagesGallery.getCurrentItem() + 1);

            imagesGallery.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
                @Override
                public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

                }

                @Override
                public void onPageSelected(int position) {
                    pageControllerView.setCurrentPage(position + 1);
                }

                @Override
                public void onPageScrollStateChanged(int state) {

                }
            });
        }
    }

    /**
     * Expanded height = name top margin + buy-button offset from the name + buy-button height +
     * measured name height + bottom padding. Display items get 50dp more, matching the extra
     * offset that relayout gives the buy button.
     */
    public int getMaxHeight() {
        int fullHeight = NAME_INITIAL_TOP_MARGIN + BUY_BUTTON_INITIAL_TOP_MARGIN_FROM_NAME + buyButton.getLayoutParams().height + getNameLabelInitialHeight() + getPaddingBottom();
        return itemCardToShow != null && itemCardToShow.isDisplayItem() ? fullHeight + CoreUtils.dpToPx(50) : fullHeight;
    }

    public ItemPhotoViewPager getImagesGallery() {
        return imagesGallery;
    }

    /**
     * Downloads the promo badge bitmap off the main thread and places it in the given ImageView
     * when done.
     */
    private class DownloadImageTask extends AsyncTask<String, Void, Bitmap> {
        ImageView imageView;

        public DownloadImageTask(ImageView imageView) {
            this.imageView = imageView;
        }

        /**
         * Only the last path segment is percent-encoded, so the separators elsewhere stay intact:
         * "a/b/c d.png" is rebuilt as "a/b/c%20d.png". String.split drops trailing empty segments,
         * so a trailing slash is not kept. Any failure is printed and gives a null bitmap.
         */
        protected Bitmap doInBackground(String... urls) {
            String[] splittedUrl = urls[0].split("/");
            String last = splittedUrl[splittedUrl.length - 1];
            last = Uri.encode(last);   // кодим ссылочку
            StringBuilder builder = new StringBuilder("");
            int countFor = 0;
            for (String url : splittedUrl) {
                if (countFor == splittedUrl.length - 1) {
                    builder.append(last);
                } else {
                    builder.append(url).append("/");
                }
                countFor++;
            }
            Bitmap mIcon11 = null;
            try (InputStream in = new URL(builder.toString()).openStream()) {
                mIcon11 = BitmapFactory.decodeStream(in);
            } catch (Exception e) {
                e.printStackTrace();
            }
            return mIcon11;
        }

        /**
         * A null bitmap leaves the view untouched. Otherwise the view is sized by passing the
         * bitmap's pixel width and height through dpToPx, so a 40x20 bitmap is laid out as 40x20
         * dp.
         */
        protected void onPostExecute(Bitmap result) {
            if (result != null) {
                RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) imageView.getLayoutParams();
                params.width = CoreUtils.dpToPx(result.getWidth());
                params.height = CoreUtils.dpToPx(result.getHeight());
                imageView.setLayoutParams(params);
                imageView.setImageBitmap(result);
            }

        }
    }

    /**
     * The factor is 0 at initialHeight and 1 at MINIMAL_HEIGHT. For example, with initialHeight
     * 600, MINIMAL_HEIGHT 200 and newHeight 400, it is 1 - 200/400 = 0.5. Nothing clamps it, so
     * heights outside that range give factors below 0 or above 1, and every interpolated value
     * overshoots in the same way. Requires initialHeight to differ from MINIMAL_HEIGHT.
     */
    private void doAnimationStep(int newHeight) {
        float distanceDifferenceFactor = 1 - ((float) (newHeight - MINIMAL_HEIGHT)) / ((float) (initialHeight - MINIMAL_HEIGHT));

        RelativeLayout.LayoutParams param = (RelativeLayout.LayoutParams) imagesGallery.getLayoutParams();
        param.height = (int) getNewValue(IMAGE_INITIAL_HEIGHT, IMAGE_END_HEIGHT, distanceDifferenceFactor);
        param.rightMargin = (int) getNewValue(IMAGE_INITIAL_RIGHT_MARGIN, IMAGE_END_RIGHT_MARGIN, distanceDifferenceFactor);
        param.topMargin = (int) getNewValue(IMAGE_INITIAL_TOP_MARGIN, IMAGE_END_TOP_MARGIN, distanceDifferenceFactor);

        RelativeLayout.LayoutParams nameParam = (RelativeLayout.LayoutParams) itemName.getLayoutParams();
        nameParam.leftMargin = (int) getNewValue(NAME_INITIAL_LEFT_MARGIN, NAME_END_LEFT_MARGIN, distanceDifferenceFactor);

        // Items without a buy button keep the name's right margin unchanged.
        if (itemCardToShow != null && !itemCardToShow.isCertWarrantyPlus()) {
            nameParam.rightMargin = (int) getNewValue(NAME_INITIAL_RIGHT_MARGIN, NAME_END_RIGHT_MARGIN, distanceDifferenceFactor);
        }
        nameParam.topMargin = (int) getNewValue(NAME_INITIAL_TOP_MARGIN, NAME_END_TOP_MARGIN, distanceDifferenceFactor);

        // The four buttons move together by translation, not by layout margin, so no layout pass
        // is needed for them.
        int newTranslationY = (int) getNewValue(BUY_BUTTON_INITIAL_TOP_MARGIN, BUY_BUTTON_END_TOP_MARGIN, distanceDifferenceFactor);
        buyButton.setTranslationY(newTranslationY);
        shareButton.setTranslationY(newTranslationY);
        favoriteButton.setTranslationY(newTranslationY);
        compareButton.setTranslationY(newTranslationY);

        int newPageControllerTranslationY = (int) getNewValue(PAGE_CONTROLLER_INITIAL_TOP_MARGIN, BUY_BUTTON_END_TOP_MARGIN, distanceDifferenceFactor);
        pageControllerView.setTranslationY(newPageControllerTranslationY);

        RelativeLayout.LayoutParams priceParam = (RelativeLayout.LayoutParams) itemPrice.getLayoutParams();
        RelativeLayout.LayoutParams oldPriceParam = (RelativeLayout.LayoutParams) itemOldPrice.getLayoutParams();

        int newTopMargin = (int) getNewValue(PRICE_INITIAL_TOP_MARGIN, PRICE_END_TOP_MARGIN, distanceDifferenceFactor);

        // oldPrice view is visible, price has to move up a little
        if (itemOldPrice.getVisibility() == View.VISIBLE) {
            itemPrice.setTranslationY(newTopMargin - CoreUtils.dpToPx(3) - PRICE_INITIAL_HEIGHT);

            float translatedPriceY = CoreUtils.dpToPx(itemPrice.getY());
            if (translatedPriceY <= PRICE_INITIAL_HEIGHT + PRICE_END_TOP_MARGIN) {
                itemPrice.setY(CoreUtils.dpToPx(32));
            }
        } else {
            itemPrice.setTranslationY(newTopMargin);
        }
        itemOldPrice.setTranslationY(newTopMargin);

        CoreUtils.logDebug(TAG, "translation in animation is " + (newTopMargin - CoreUtils.dpToPx(3) - PRICE_INITIAL_HEIGHT));

        // Old-price visibility is worked out again from the card on every step, using the same
        // rule as setItemCard except for the stock-status check.
        if (itemCardToShow != null && itemCardToShow.price != null && itemCardToShow.price.oldPrice >= 1 && !itemCardToShow.isItemNotInStock()) {
            CoreUtils.logDebug(TAG, "oldPrice is " + itemCardToShow.price.oldPrice);
            itemOldPrice.setVisibility(View.VISIBLE);
        } else {
            itemOldPrice.setVisibility(View.INVISIBLE);
        }

        // In the collapsed state the price right margin comes from relayout, which puts the
        // price's left edge at PRICE_END_LEFT_MARGIN.
        oldPriceParam.rightMargin = priceParam.rightMargin = (int) getNewValue(PRICE_INITIAL_RIGHT_MARGIN, PRICE_END_RIGHT_MARGIN, distanceDifferenceFactor);

        float priceViewNewHeight = getNewValue(PRICE_INITIAL_HEIGHT, PRICE_END_HEIGHT, distanceDifferenceFactor);
        itemPrice.setTextHeight((int) priceViewNewHeight);
        itemOldPrice.setTextHeight((int) priceViewNewHeight);


        // The gallery fades out linearly: at factor 0.5 its alpha is 0.5.
        imagesGallery.setAlpha(1 - distanceDifferenceFactor);

        // The secondary views fade out faster and are fully transparent at factor 0.28: at 0.14
        // the alpha is 1 - 0.5 = 0.5, and at 0.5 it would be negative, so it is clamped to 0.
        float fadeFactor = (-1 / .28f) * distanceDifferenceFactor + 1;
        favoriteButton.setAlpha(Math.max(0, fadeFactor));
        shareButton.setAlpha(Math.max(0, fadeFactor));
        compareButton.setAlpha(Math.max(0, fadeFactor));
        ratingView.setAlpha(Math.max(0, fadeFactor));
        imageLabelView.setAlpha(Math.max(0, fadeFactor));
        articleView.setAlpha(Math.max(0, fadeFactor));
        infoMessageView.setAlpha(Math.max(0, fadeFactor));
        showcaseItemView.setAlpha(Math.max(0, fadeFactor));
        pageControllerView.setAlpha(Math.max(0, fadeFactor));
        itemOldPrice.setAlpha(Math.max(0, fadeFactor));

        // From factor 0.6 onwards the name becomes a single marquee line at the collapsed font
        // size. Selecting and focusing the TextView is what makes the marquee scroll. Below 0.6
        // the name wraps again at the expanded size.
        if (distanceDifferenceFactor >= 0.60) {
            itemName.setSingleLine(true);
            itemName.setHorizontallyScrolling(true);
            itemName.setEllipsize(TextUtils.TruncateAt.MARQUEE);
            itemName.setMarqueeRepeatLimit(-1);
            itemName.setFreezesText(true);

            itemName.setFocusable(true);
            itemName.setFocusableInTouchMode(true);
            itemName.setSelected(true);

            itemName.setTextSize(TypedValue.COMPLEX_UNIT_PX, NAME_END_FONT_SIZE);
        } else {
            itemName.setSingleLine(false);
            itemName.setEllipsize(null);
            itemName.setTextSize(TypedValue.COMPLEX_UNIT_PX, NAME_INITIAL_FONT_SIZE);
        }
    }

    /**
     * Linear interpolation: factor 0 gives initialValue and 1 gives endValue. For example, from
     * 100 to 40 at factor 0.5 gives 0.5 * (40 - 100) + 100 = 70.
     */
    private float getNewValue(int initialValue, int endValue, float distanceDifferenceFactor) {
        return distanceDifferenceFactor * (endValue - initialValue) + initialValue;
    }

    /**
     * Sets the expanded (factor 0) positions from the current name and price. It recomputes the
     * per-instance offsets, applies them to prices, gallery, buttons, page indicator and rating,
     * and sets the header's own height to getMaxHeight when layout params exist.
     */
    private void relayout() {
        int nameLabelHeight = getNameLabelInitialHeight();

        // Right margin that leaves exactly the collapsed price width to the right of
        // PRICE_END_LEFT_MARGIN: with a screen of 1080, left margin 48 and width 200, it is 832.
        PRICE_END_RIGHT_MARGIN = CoreUtils.getScreenWidth() - PRICE_END_LEFT_MARGIN - getPriceEndWidth();

        PRICE_INITIAL_TOP_MARGIN = PRICE_INITIAL_TOP_MARGIN_FROM_NAME + nameLabelHeight + NAME_INITIAL_TOP_MARGIN;
        IMAGE_INITIAL_TOP_MARGIN = IMAGE_TOP_MARGIN_FROM_NAME + nameLabelHeight + NAME_INITIAL_TOP_MARGIN;

        if (itemCardToShow != null && itemCardToShow.isDisplayItem()) {
            BUY_BUTTON_INITIAL_TOP_MARGIN = BUY_BUTTON_INITIAL_TOP_MARGIN_FROM_NAME + NAME_INITIAL_TOP_MARGIN + nameLabelHeight + CoreUtils.dpToPx(50);
        } else {
            BUY_BUTTON_INITIAL_TOP_MARGIN = BUY_BUTTON_INITIAL_TOP_MARGIN_FROM_NAME + NAME_INITIAL_TOP_MARGIN + nameLabelHeight;
        }
        PAGE_CONTROLLER_INITIAL_TOP_MARGIN = PAGE_CONTROLLER_INITIAL_TOP_MARGIN_FROM_NAME + NAME_INITIAL_TOP_MARGIN + nameLabelHeight;

        // Whichever price is visible sits at the expanded price offset, and the other is placed
        // one line plus 3dp above it.
        if (itemOldPrice.getVisibility() == View.VISIBLE) {
            itemPrice.setTranslationY(PRICE_INITIAL_TOP_MARGIN - CoreUtils.dpToPx(3) - PRICE_INITIAL_HEIGHT);
            itemOldPrice.setTranslationY(PRICE_INITIAL_TOP_MARGIN);
        } else {
            itemPrice.setTranslationY(PRICE_INITIAL_TOP_MARGIN);
            itemOldPrice.setTranslationY(PRICE_INITIAL_TOP_MARGIN - CoreUtils.dpToPx(3) - PRICE_INITIAL_HEIGHT);
        }

        RelativeLayout.LayoutParams param = (RelativeLayout.LayoutParams) imagesGallery.getLayoutParams();
        param.topMargin = IMAGE_INITIAL_TOP_MARGIN;

        buyButton.setTranslationY(BUY_BUTTON_INITIAL_TOP_MARGIN);
        shareButton.setTranslationY(BUY_BUTTON_INITIAL_TOP_MARGIN);
        favoriteButton.setTranslationY(BUY_BUTTON_INITIAL_TOP_MARGIN);
        compareButton.setTranslationY(BUY_BUTTON_INITIAL_TOP_MARGIN);
        pageControllerView.setTranslationY(PAGE_CONTROLLER_INITIAL_TOP_MARGIN);

        RelativeLayout.LayoutParams rateParam = (RelativeLayout.LayoutParams) ratingView.getLayoutParams();
        rateParam.topMargin = nameLabelHeight + NAME_INITIAL_TOP_MARGIN + RATING_TOP_MARGIN_FROM_NAME;
        ViewGroup.LayoutParams layoutParams = this.getLayoutParams();
        if (layoutParams != null) {
            layoutParams.height = getMaxHeight();
        }

        requestLayout();
    }

    /**
     * Measures an off-screen copy of the name with the same paint, padding and expanded font size,
     * at the expanded width (screen minus the left margin on both sides). The 100000 AT_MOST
     * height makes the result the full wrapped height. A new TextView is built on every call.
     */
    private int getNameLabelInitialHeight() {
        int nameWidth = CoreUtils.getScreenWidth() - (NAME_INITIAL_LEFT_MARGIN * 2);
        TextView fakeName = new TextView(AppContextHolder.context);
        fakeName.setText(itemName.getText());
        fakeName.getPaint().set(itemName.getPaint());
        fakeName.setTextSize(TypedValue.COMPLEX_UNIT_PX, NAME_INITIAL_FONT_SIZE);
        fakeName.setPadding(itemName.getPaddingLeft(), itemName.getPaddingTop(), itemName.getPaddingRight(), itemName.getPaddingBottom());
        fakeName.measure(MeasureSpec.makeMeasureSpec(nameWidth, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(100000, MeasureSpec.AT_MOST));

        return fakeName.getMeasuredHeight();
    }

    /**
     * Reuses one lazily created PriceView and measures the current price at the collapsed text
     * height; the width feeds PRICE_END_RIGHT_MARGIN.
     */
    private int getPriceEndWidth() {
        if (fakePriceView == null) {
            fakePriceView = new PriceView(AppContextHolder.context);
        }
        fakePriceView.setTextHeight(PRICE_END_HEIGHT);
        fakePriceView.setPrice(itemPrice.getPrice());

        fakePriceView.measure(
                MeasureSpec.makeMeasureSpec(10000, MeasureSpec.AT_MOST),
                MeasureSpec.makeMeasureSpec(10000, MeasureSpec.AT_MOST));

        return fakePriceView.getMeasuredWidth();
    }

    /**
     * Enabled and selected according to whether the provider lists the article as a favorite;
     * disabled when no card is shown. It reads favoriteButton directly, so it must not run after
     * detach has cleared that field.
     */
    private void adjustFavoritesButton() {
        if (itemCardToShow != null) {
            //adjust favorites stuff
            if (FavoritesDataProvider.getInstance().isFavorite(itemCardToShow.article)) {
                favoriteButton.setSelected(true);
                favoriteButton.setEnabled(true);
            } else {
                favoriteButton.setSelected(false);
                favoriteButton.setEnabled(true);
            }
        } else {
            favoriteButton.setEnabled(false);
        }
    }

    /**
     * Host callbacks for actions this view cannot complete itself; caller is passed as an empty
     * string by the buy listener.
     */
    public interface ItemHeaderViewDelegate {
        void shareItemClicked();

        void userClickedBuyButton(ItemCard itemCardToShow, String caller);
    }
}
