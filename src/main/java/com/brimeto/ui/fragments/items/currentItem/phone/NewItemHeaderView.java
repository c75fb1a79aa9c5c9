/*
 * Builds a collapsing item header with a horizontal photo and video gallery, promo badges,
 * compare, favourite and share buttons, and a price block with a buy button, all updated as the
 * AppBarLayout collapses. setData fills the gallery adapter and sets the price, toolbar and button
 * states from an ItemCard and an ItemDetail. The offset listener turns each scroll offset into a
 * collapse fraction; adjustViews uses it to resize gallery items, fade overlays, shade the toolbar
 * and animate the buy button's layout weight. The fraction is also kept in previousPercent, which
 * the gallery's layout manager reads so that swiping works only at zero. Badge and favourite
 * requests run through RxJava with results on the main thread, and their subscriptions share one
 * CompositeDisposable that onDetachedFromWindow disposes along with listeners and the adapter.
 */
package com.brimeto.ui.fragments.items.currentItem.phone;

import android.animation.ObjectAnimator;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.Uri;
import android.os.AsyncTask;
import android.support.design.widget.AppBarLayout;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.util.AttributeSet;
import android.view.ContextThemeWrapper;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;

import com.brimeto.R;
import com.brimeto.databinding.ItemHeaderViewBinding;
import com.brimeto.AppContextHolder;
import com.brimeto.core.FontManager;
import com.brimeto.core.CompareManager;
import com.brimeto.core.data.category.CategoryForCompare;
import com.brimeto.core.data.item.ItemCard;
import com.brimeto.core.data.item.ItemDetail;
import com.brimeto.core.data.item.PromoRule;
import com.brimeto.core.CoreUtils;
import com.brimeto.BasketUtils;
import com.brimeto.newCore.dataProviders.FavoritesDataProvider;
import com.brimeto.newCore.dataProviders.PromoDataProvider;
import com.brimeto.newCore.jsonMirrors.ArticleInjectionsJM;
import com.brimeto.newCore.jsonMirrors.StatusOnlyJM;
import com.brimeto.ui.activities.NavigationActivity;
import com.brimeto.ui.customViews.MMItemImageView;
import com.brimeto.ui.customViews.MaterialStandardButton;
import com.brimeto.ui.customViews.PriceView;
import com.brimeto.ui.customViews.VideoThumbnailView;
import com.brimeto.ui.customViews.ProgressImageView;
import com.brimeto.ui.fragments.items.currentItem.gallery.PhotoRecyclerAdapter;

import io.reactivex.Observer;
import io.reactivex.SingleObserver;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.CompositeDisposable;
import io.reactivex.disposables.Disposable;
import io.reactivex.schedulers.Schedulers;

import java.io.InputStream;
import java.lang.ref.WeakReference;
import java.net.URL;
import java.util.List;

public class NewItemHeaderView extends AppBarLayout {

    /**
     * The card last passed to setData, possibly null; the compare, favourite and promo code and
     * adjustViews read it, and every click handler checks it for null before use.
     */
    private ItemCard itemCardToShow;
    /**
     * Collects the promo and favourite subscriptions so onDetachedFromWindow can cancel them all
     * at once.
     */
    protected CompositeDisposable disposableContainer = new CompositeDisposable();
    /**
     * Handle of the current badge request, kept so a new setData call can remove, and thereby
     * dispose, the previous request before starting another.
     */
    private Disposable promoDisposable;
    private ItemHeaderViewBinding binding;
    private LinearLayoutManager manager;
    /**
     * Last collapse fraction, from 0 (fully expanded) to 1 (fully collapsed); the offset listener
     * compares against it to skip repeated values, and the gallery's layout manager reads it.
     */
    private float previousPercent = 0;

    /**
     * Single animation target shared by shrink and expand; it is nulled on detach.
     */
    private ViewWeightAnimationWrapper animationWrapper = new ViewWeightAnimationWrapper();

    /**
     * Set true once the header reaches full collapse and the buy button has been shrunk, so the
     * matching expand runs only once when the header starts opening again.
     */
    boolean headerExpanded;
    private boolean buyOnly = true;

    private Context context;

    /**
     * Held weakly so this view does not keep its delegate alive; it starts empty, so every call
     * site checks get() for null.
     */
    private WeakReference<NewItemHeaderViewDelegate> delegate =
            new WeakReference<NewItemHeaderViewDelegate>(null);

    /**
     * Callbacks to the owner for share and buy taps and for whether the header is fully expanded.
     */
    public interface NewItemHeaderViewDelegate {

        void shareItemClicked();

        void buyButtonPressed();

        /**
         * Receives true when the collapse fraction is exactly zero and false for any other value,
         * on every change of the fraction.
         */
        void scrolledToEnd(boolean scrolledToEnd);

    }

    /**
     * Both constructors inflate the layout and wire listeners through init.
     */
    public NewItemHeaderView(Context context) {
        super(context);
        init(context);
    }

    public NewItemHeaderView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }


    /**
     * Undoes what init set up: cancels pending subscriptions, drops click listeners on buttons,
     * gallery items and promo badges, stops image loads still running in gallery items,
     * unregisters the offset listener, and detaches the layout manager and adapter.
     */
    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();

        // Disposing first stops badge and favourite callbacks from reaching the binding while the
        // rest is being torn down.
        disposableContainer.dispose();
        binding.compareButton.setOnClickListener(null);
        binding.favoriteButton.setOnClickListener(null);
        binding.sharingButton.setOnClickListener(null);

        for (int i = 0; i < binding.galleryList.getChildCount(); i++) {
            binding.galleryList.getChildAt(i).setOnClickListener(null);
            if (binding.galleryList.getChildAt(i) instanceof MMItemImageView) {
                ((MMItemImageView) binding.galleryList.getChildAt(i)).cancelLoad();
            }
        }

        for (int j = 0; j < binding.itemPromoLayout.getChildCount(); j++) {
            binding.itemPromoLayout.getChildAt(j).setOnClickListener(null);
        }

        removeOnOffsetChangedListener(offsetChangedListener);
        offsetChangedListener = null;

        binding.buyButton.setOnClickListener(null);

        if (animationWrapper != null) {
            animationWrapper.view = null;
        }
        animationWrapper = null;

        // The manager and adapter are nulled here, and setData and adjustViews expect both to be
        // set, so those calls belong before a detach.
        manager.removeAllViews();
        manager = null;

        binding.galleryList.setLayoutManager(null);
        binding.galleryList.setAdapter(null);
        binding.galleryList.removeAllViews();

        if (adapter != null) {
            adapter.clear();
            adapter = null;
        }
    }

    /**
     * Runs after super(), so field initializers such as offsetChangedListener are already set when
     * it registers them. It inflates the binding as a child of this AppBarLayout, then sets up the
     * buttons, price view sizes, fonts and the gallery.
     */
    private void init(Context context) {
        this.context = context;
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        binding = ItemHeaderViewBinding.inflate(inflater, this, true);
        addOnOffsetChangedListener(offsetChangedListener);
        binding.compareButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                if (itemCardToShow != null) {
                    // A tap on an article already in compare opens the compare screen for its
                    // category. Otherwise the card is added only if it lists at least one
                    // category, and the button is then refreshed to show the selected state.
                    if (CompareManager.getInstance().containsArticle(itemCardToShow.article)) {
                        CategoryForCompare categoryForCompare =
                                CompareManager.getInstance().getCategoryForArticle(itemCardToShow.article);
                        NavigationActivity.getInstance().showCompare(categoryForCompare);
                    } else {
                        if (itemCardToShow.info != null &&
                                itemCardToShow.info.categories != null &&
                                !itemCardToShow.info.categories.isEmpty()) {
                            CompareManager.getInstance().addToCompare(itemCardToShow, "ProductPage");
                            adjustCompareButton();
                        }
                    }
                }
            }
        });

        binding.favoriteButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                if (itemCardToShow != null) {
                    if (binding.favoriteButton != null) {
                        // The button is disabled at once so a repeated tap cannot start a second
                        // request; the add or remove callback re-enables it.
                        binding.favoriteButton.setEnabled(false);
                    }
                    if (FavoritesDataProvider.getInstance().isFavorite(itemCardToShow.article)) {
                        removeItemFromFavorites(itemCardToShow);
                    } else {
                        addItemToFavorites(itemCardToShow);
                    }
                }
            }
        });

        binding.sharingButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                // Share and buy taps only forward to the delegate; nothing happens if none is set
                // or it has been collected.
                if (delegate.get() != null) {
                    delegate.get().shareItemClicked();
                }
            }
        });

        binding.newHeaderPrice.setTextHeight(CoreUtils.dpToPx(33));
        binding.newHeaderOldPrice.setHeight(CoreUtils.dpToPx(25));
        binding.newHeaderOldPrice.setProfitTextSize(12.5f);
        binding.buyButtonPrice.setTextHeight(CoreUtils.dpToPx(28));
        binding.buyButton.setTypeface(FontManager.getTypeface(FontManager.Font.MMTextProWebTTSemibold));

        binding.buyButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                if (delegate.get() != null) {
                    delegate.get().buyButtonPressed();
                }
            }
        });

        // The gallery can only be swiped while the header is fully expanded
        manager = new LinearLayoutManager(getContext(), LinearLayoutManager.HORIZONTAL, false) {
            @Override
            public boolean canScrollHorizontally() {
                return previousPercent == 0;
            }
        };

        binding.galleryList.setLayoutManager(manager);
        // The adapter is created here and cleared on detach; adjustViews and setData assume it is
        // non-null.
        adapter = new PhotoRecyclerAdapter();
        binding.galleryList.setAdapter(adapter);

        binding.notInStockText.setTypeface(FontManager.getTypeface(FontManager.Font.Medium));
        binding.buyShopOnly.setTypeface(FontManager.getTypeface(FontManager.Font.Regular));
        binding.shopOnly.setTypeface(FontManager.getTypeface(FontManager.Font.Regular));
        binding.finalSaleText.setTypeface(FontManager.getTypeface(FontManager.Font.Regular));
        binding.buyButton.setText("");
        binding.buyButton.setAllCaps(true);
    }

    public void setDelegate(NewItemHeaderViewDelegate delegate) {
        this.delegate = new WeakReference<NewItemHeaderViewDelegate>(delegate);
    }

    private PhotoRecyclerAdapter adapter;

    /**
     * Converts the vertical offset, which runs from zero when expanded down to minus the total
     * scroll range when collapsed, into a fraction; an offset of -150 with a range of 300 gives
     * 0.5. Only changed values reach adjustViews.
     */
    private AppBarLayout.OnOffsetChangedListener offsetChangedListener =
            new AppBarLayout.OnOffsetChangedListener() {
                @Override
                public void onOffsetChanged(AppBarLayout appBarLayout, int i) {
                    int totalScroll = appBarLayout.getTotalScrollRange();
                    float percentageScrolled = ((float) Math.abs(i)) / ((float) totalScroll);
                    if (previousPercent != percentageScrolled) {
                        previousPercent = percentageScrolled;
                        adjustViews(percentageScrolled);
                    }
                }
            };

    /**
     * Applies one collapse fraction to the whole header: gallery item size and alpha, overlay
     * fades, toolbar shade, the delegate callback and the buy button's weight animation.
     */
    private void adjustViews(float percentageScrolled) {
        // Gallery items shrink linearly from 240 dp to zero; at 0.25 collapsed they are 75% of the
        // 240 dp pixel size. The adapter gets the size for items bound later, while the loop
        // resizes items already on screen.
        int dp = (int) (CoreUtils.dpToPx(240) * (1 - percentageScrolled));
        adapter.setHeight(dp);

        int itemCount = binding.galleryList.getChildCount();

        View child;
        for (int i = 0; i < itemCount; i++) {
            child = (binding.galleryList.getChildAt(i));
            if (child instanceof MMItemImageView) {
                ((MMItemImageView) child).setDisplaySize(dp, dp);
            }
            if (child instanceof VideoThumbnailView) {
                ((VideoThumbnailView) child).setSize(dp);
            }
        }
        binding.galleryList.setAlpha(1 - percentageScrolled);
        // Overlay buttons fade out five times faster than the gallery
        float alpha = 1 - percentageScrolled * 5;
        // With the factor of five, the overlays reach alpha 0 at 0.2 collapsed; at 0.1 alpha is
        // 0.5, and past 0.2 alpha is negative, which hides them below.
        binding.itemPromoLayout.setAlpha(alpha);
        binding.compareButton.setAlpha(alpha);
        binding.favoriteButton.setAlpha(alpha);
        binding.sharingButton.setAlpha(alpha);
        // At exactly 0.2 the alpha is 0, so the overlays stay VISIBLE but transparent; only a
        // negative alpha sets GONE.
        if (alpha < 0) {
            binding.itemPromoLayout.setVisibility(GONE);
            binding.compareButton.setVisibility(GONE);
            binding.favoriteButton.setVisibility(GONE);
            binding.sharingButton.setVisibility(GONE);
        } else {
            binding.itemPromoLayout.setVisibility(VISIBLE);
            binding.compareButton.setVisibility(VISIBLE);
            binding.favoriteButton.setVisibility(VISIBLE);
            binding.sharingButton.setVisibility(VISIBLE);
        }

        if (itemCardToShow != null){
            if (!itemCardToShow.isNeedShowDisplayButton()){
                // The gray level steps from 245 to 255 in whole tenths: at 0.37 collapsed, (int)
                // 3.7 = 3 gives 248, and full collapse gives 255, plain white. It is applied only
                // when the card has no display button; otherwise the toolbar color is left as set.
                int cc = (int) (percentageScrolled * 10) + 245;
                binding.toolbar.setBackgroundColor(Color.argb(255, cc, cc, cc));
            }
        }

        if (delegate.get() != null) {
            if (percentageScrolled == 0) {
                delegate.get().scrolledToEnd(true);
            } else {
                delegate.get().scrolledToEnd(false);
            }
        }
        // Full collapse animates the buy button's weight from 0 to 1 once; any later fraction
        // below 1, with headerExpanded set, runs the reverse animation and clears the flag, so
        // each crossing animates only once.
        if (percentageScrolled == 1){
            shrink(binding.buyButton);
            headerExpanded = true;

        } else if (headerExpanded){
            expand(binding.buyButton);
            headerExpanded = false;
        }
    }

    /**
     * Does nothing when both arguments are null. The card is stored first because
     * adjustLabelOnProduct and the compare and favourite helpers read it from the field. With a
     * detail, the gallery gets its image count and video URLs; with only a card, it shows a single
     * image for the card's article. Promo labels and toolbar state need both objects, and the
     * price block needs the card.
     */
    public void setData(ItemCard itemCard, ItemDetail itemDetail) {
        if (itemCard != null || itemDetail != null) {
            itemCardToShow = itemCard;
            // Resets the item size to the full 240 dp of an expanded header before the new data is
            // bound.
            adapter.setHeight(CoreUtils.dpToPx(240));
            if (itemDetail != null) {
                adapter.setData(itemDetail.imageCount, itemDetail.videoURLs, itemDetail.article);
                if (itemCard != null) {
                    adjustLabelOnProduct();
                    adjustToolbar(itemCard);
                }

            } else {
                adapter.setData(1, null, itemCard.article);
            }
            if (itemCard != null) {
                adjustPriceBlock(itemCard);
            }
            adjustCompareButton();
            adjustFavoritesButton();
        }
    }

    /**
     * Animates the given view's layout weight from 0 to 1 over 200 ms; expand runs the same
     * animation from 1 to 0. Both use the shared wrapper, so starting one points the wrapper at
     * the new view.
     */
    private void shrink(View view) {
        animationWrapper.view = view;
        ObjectAnimator anim = ObjectAnimator.ofFloat(
                animationWrapper, "weight",
                new float[]{0f, 1f});
        anim.setDuration(200);
        anim.start();
    }

    private void expand(View view) {
        animationWrapper.view = view;
        ObjectAnimator anim = ObjectAnimator.ofFloat(
                animationWrapper, "weight",
                new float[]{1f, 0f});
        anim.setDuration(200 );
        anim.start();
    }

    /**
     * Returns the buy button itself, so callers can change its state directly.
     */
    public MaterialStandardButton getBuyButton() {
        return binding.buyButton;


    }


    /**
     * Items with a display button get a visible buy button in its in-stock state and a visible
     * price layout. All others hide the buy and price layouts, show the not-in-stock layout on a
     * light gray toolbar (245), and replace that layout's text only when the item is out of stock.
     */
    private void adjustToolbar(ItemCard itemCard) {
        binding.buyButton.setDrawChevron(false);
        if (itemCard.isNeedShowDisplayButton()){
            binding.buyButton.setVisibility(VISIBLE);
            binding.buyButton.showInStock();
            binding.priceLayout.setVisibility(VISIBLE);

        } else {
            if (itemCard.isItemNotInStock()){
                binding.notInStockText.setText("Нет в наличии");
            }
            binding.notInStockLayout.setVisibility(VISIBLE);
            binding.buyLayout.setVisibility(GONE);
            binding.priceLayout.setVisibility(GONE);
            binding.toolbar.setBackgroundColor(Color.argb(255, 245, 245, 245));
        }
    }

    /**
     * There are three cases. A missing price, or one below 1, hides the price views. A card with a
     * display button shows its prices. Any other card leaves the views untouched. Prices are cast
     * to int, so 99.9 is shown as 99.
     */
    private void adjustPriceBlock(ItemCard itemCard){
        if (itemCard.price == null || itemCard.price.price < 1){
            binding.priceLayout.setVisibility(GONE);
            binding.newHeaderPrice.setVisibility(INVISIBLE);
            binding.newHeaderOldPrice.setVisibility(INVISIBLE);
            // A light gray toolbar (245, 245, 245) marks archived and out-of-stock items, the same
            // shade adjustViews uses at a collapse fraction of zero.
            if (itemCard.isInArchive() || itemCard.isItemNotInStock()){
                binding.toolbar.setBackgroundColor(Color.argb(255, 245, 245, 245));
            }
        } else if (itemCard.isNeedShowDisplayButton()){
            binding.priceLayout.setVisibility(VISIBLE);
            // For articles whose price is shown only in the shop, numeric prices are hidden and
            // label images are shown instead; the same check also hides the old price below.
            if (BasketUtils.isPriceShownInShop(String.valueOf(itemCard.article))){
                CoreUtils.logDebug("TestTest","article is " + itemCard.article);
                binding.newHeaderPrice.setVisibility(GONE);
                binding.buyButtonPrice.setVisibility(GONE);
                binding.newHeaderOldPrice.setVisibility(GONE);
                binding.newHeaderShowPriceLabelImage.setVisibility(VISIBLE);
                binding.buyPriceShowLabelImage.setVisibility(VISIBLE);
            } else {
                binding.newHeaderShowPriceLabelImage.setVisibility(GONE);
                binding.buyPriceShowLabelImage.setVisibility(GONE);
                binding.newHeaderPrice.setTypeOfPrice(PriceView.TypeOfPrice.Price);
                binding.newHeaderPrice.setPrice((int)itemCard.price.price);
                binding.newHeaderPrice.setVisibility(VISIBLE);
                binding.buyButtonPrice.setTypeOfPrice(PriceView.TypeOfPrice.Price);
                binding.buyButtonPrice.setPrice((int)itemCard.price.price);
            }
            // The old price and discount appear only if the old price is at least 1, the
            // percentage text is non-empty and the price is not shop-only.
            if (itemCard.price.oldPrice < 1 || itemCard.price.oldPricePercentDifference == null ||
                    itemCard.price.oldPricePercentDifference.isEmpty()){
                binding.newHeaderOldPrice.setVisibility(GONE);
            } else {
                if (BasketUtils.isPriceShownInShop(String.valueOf(itemCard.article))){
                    binding.newHeaderOldPrice.setVisibility(GONE);
                } else {
                    binding.newHeaderOldPrice.setOldPriceView((int) itemCard.price.oldPrice);
                    binding.newHeaderOldPrice.setProfiltPrice(itemCard.price.oldPricePercentDifference);
                    binding.newHeaderOldPrice.setVisibility(VISIBLE);
                }
            }

            // Archive is checked before stock, but either one hides the price layout and grays the
            // toolbar, even after the prices were filled above.
            if (itemCard.isInArchive()){
                binding.priceLayout.setVisibility(GONE);
                binding.toolbar.setBackgroundColor(Color.argb(255, 245, 245, 245));
            } else if (itemCard.isItemNotInStock()){
                binding.priceLayout.setVisibility(GONE);
                binding.toolbar.setBackgroundColor(Color.argb(255, 245, 245, 245));

            }
        }

    }

    /**
     * There are three states: an article already in compare is selected and enabled, one that
     * CompareManager allows is enabled but not selected, and anything else, including no card, is
     * disabled.
     */
    private void adjustCompareButton() {
        if (itemCardToShow != null) {
            if (CompareManager.getInstance().containsArticle(itemCardToShow.article)) {
                binding.compareButton.setSelected(true);
                binding.compareButton.setEnabled(true);
            } else {
                if (CompareManager.getInstance().isAllowedArticle(itemCardToShow.article)) {
                    binding.compareButton.setSelected(false);
                    binding.compareButton.setEnabled(true);
                } else {
                    binding.compareButton.setSelected(false);
                    binding.compareButton.setEnabled(false);
                }
            }
        } else {
            binding.compareButton.setSelected(false);
            binding.compareButton.setEnabled(false);
        }
    }

    /**
     * Selection mirrors whether the article is a favourite. The button is enabled whenever a card
     * exists, which is how the favourite callbacks restore it after a request.
     */
    private void adjustFavoritesButton() {
        if (itemCardToShow != null) {
            if (FavoritesDataProvider.getInstance().isFavorite(itemCardToShow.article)) {
                binding.favoriteButton.setSelected(true);
                binding.favoriteButton.setEnabled(true);
            } else {
                binding.favoriteButton.setSelected(false);
                binding.favoriteButton.setEnabled(true);
            }
        } else {
            binding.favoriteButton.setEnabled(false);
        }
    }

    /**
     * Rebuilds the badge column. It clears the old views, cancels the previous request (remove on
     * a CompositeDisposable disposes it), adds the local new label if the card is new, then
     * fetches the article's promo injections on an io thread and adds badge images on the main
     * thread.
     */
    private void adjustLabelOnProduct() {
        binding.itemPromoLayout.removeAllViews();
        if (promoDisposable != null) {
            disposableContainer.remove(promoDisposable);
        }
        if (itemCardToShow.isNew) {
            ProgressImageView newLabel = new ProgressImageView(getContext());
            newLabel.setImageBitmap(BitmapFactory.decodeResource(getResources(), R.drawable.new_label));
            newLabel.setClickable(false);
            binding.itemPromoLayout.addView(newLabel);
        }

        PromoDataProvider.getInstance().getArticleInjections(itemCardToShow.article)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new SingleObserver<ArticleInjectionsJM>() {
                    @Override
                    public void onSubscribe(Disposable disposable) {
                        promoDisposable = disposable;
                        disposableContainer.add(disposable);
                    }

                    @Override
                    public void onSuccess(ArticleInjectionsJM articleInjectionsJM) {

                        List<ArticleInjectionsJM.Injection> injections = articleInjectionsJM.injections;
                        int injectionsSize = injections.size();
                        for (int i = 0; i < injectionsSize; i++) {
                            final ArticleInjectionsJM.Injection item = injections.get(i);
                            List<ArticleInjectionsJM.Badge> badges = item.badges;
                            int badgesSize = badges.size();
                            for (int j = 0; j < badgesSize; j++) {
                                ArticleInjectionsJM.Badge badge = badges.get(j);
                                // Only badges meant for the item page and of the show-badge type
                                // become views; a badge with a null destination is skipped.
                                if (badge.destination != null && badge.destination.equals(PromoRule
                                        .BadgeDestination.ITEM_PAGE.toString()) && badge.type.equals(PromoRule.PromoRuleType
                                        .SHOW_BADGE.toString())) {
                                    // At most four labels are shown on the product image
                                    if (binding.itemPromoLayout.getChildCount() < 4) {
                                        // The new label counts toward the limit of four, so a new
                                        // item shows at most three remote badges. Each badge view
                                        // is created with the application context held in
                                        // AppContextHolder.
                                        ProgressImageView imageView = new ProgressImageView(AppContextHolder
                                                .context);
                                        LinearLayout.LayoutParams iconLayoutParams = new LinearLayout.LayoutParams(LinearLayout
                                                .LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                                        // Every badge placed after an existing child, including
                                        // after the new label, gets an 8 dp gap above it.
                                        if (binding.itemPromoLayout.getChildCount() > 0) {
                                            iconLayoutParams.topMargin = CoreUtils.dpToPx(8);
                                        }
                                        imageView.setLayoutParams(iconLayoutParams);
                                        // Tapping a badge opens a dialog with the title and text
                                        // of the injection that holds it.
                                        imageView.setOnClickListener(new OnClickListener() {
                                            @Override
                                            public void onClick(View v) {
                                                showBadgeDialog(item);
                                            }
                                        });


                                        // The image loads in an AsyncTask; the view is added empty
                                        // now and sized when its bitmap arrives.
                                        new DownloadImageTask(imageView).execute(badge.src);

                                        binding.itemPromoLayout.addView(imageView);
                                    }
                                }
                            }
                        }
                    }

                    // Errors are ignored, so on a failed request the column keeps only the new
                    // label, if any.
                    @Override
                    public void onError(Throwable throwable) {

                    }
                });

    }

    /**
     * Adds the card to favourites. On the first status, or after showing a fixed snackbar text on
     * error, the button is re-enabled and its selection re-read from FavoritesDataProvider.
     */
    private void addItemToFavorites(ItemCard item) {
        FavoritesDataProvider.getInstance().addFavorite(item)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Observer<StatusOnlyJM>() {
                    @Override
                    public void onSubscribe(Disposable disposable) {
                        // Adding keeps the button disabled until a result or an error, like
                        // removing.
                        if (binding.favoriteButton != null) {
                            binding.favoriteButton.setEnabled(false);
                        }
                        disposableContainer.add(disposable);
                    }

                    @Override
                    public void onNext(StatusOnlyJM statusOnlyJM) {
                        if (binding.favoriteButton != null) {
                            binding.favoriteButton.setEnabled(true);
                            adjustFavoritesButton();
                        }
                    }

                    @Override
                    public void onError(Throwable throwable) {
                        CoreUtils.showSnackbar("Что-то пошло не так");
                        if (binding.favoriteButton != null) {
                            binding.favoriteButton.setEnabled(true);
                            adjustFavoritesButton();
                        }
                    }

                    @Override
                    public void onComplete() {

                    }
                });
    }

    /**
     * Mirrors addItemToFavorites for removal; the button stays disabled during the request because
     * the click handler disabled it before the call.
     */
    private void removeItemFromFavorites(ItemCard item) {
        FavoritesDataProvider.getInstance().removeFavorite(item)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Observer<StatusOnlyJM>() {
                    @Override
                    public void onSubscribe(Disposable disposable) {
                        disposableContainer.add(disposable);
                    }

                    @Override
                    public void onNext(StatusOnlyJM statusOnlyJM) {
                        if (binding.favoriteButton != null) {
                            binding.favoriteButton.setEnabled(true);
                            adjustFavoritesButton();
                        }
                    }

                    @Override
                    public void onError(Throwable throwable) {
                        CoreUtils.showSnackbar("Что-то пошло не так");
                        if (binding.favoriteButton != null) {
                            binding.favoriteButton.setEnabled(true);
                            adjustFavoritesButton();
                        }
                    }

                    @Override
                    public void onComplete() {

                    }
                });
    }

    // Target of the "weight" property animation used by shrink() and expand()
    public class ViewWeightAnimationWrapper {
        /**
         * Set by shrink and expand before each animation; setWeight does nothing while it is null.
         */
        private View view;

        /**
         * ObjectAnimator calls this on each frame through the "weight" property name. The view's
         * layout params must be LinearLayout.LayoutParams for the cast to work, and requestLayout
         * makes the parent apply the new weight.
         */
        public void setWeight(float weight) {
            if (view != null) {
                final LinearLayout.LayoutParams lp =
                        (LinearLayout.LayoutParams) view.getLayoutParams();
                lp.weight = weight;
                view.requestLayout();
            }
        }
    }

    /**
     * Builds a cancelable themed dialog from the injection's title and text, with a single button
     * that dismisses it.
     */
    private void showBadgeDialog(final ArticleInjectionsJM.Injection badge) {
        final AlertDialog.Builder alertBuilder =
                new AlertDialog.Builder(
                        new ContextThemeWrapper(context, R.style.AlertDialogTheme));
        alertBuilder.setCancelable(true);

        alertBuilder.setTitle(badge.title);
        alertBuilder.setMessage(badge.text);
        alertBuilder.setPositiveButton("Закрыть", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });

        alertBuilder.show();
    }

    /**
     * Loads one badge bitmap from a URL off the main thread, then shows it in the given view on
     * the main thread.
     */
    private class DownloadImageTask extends AsyncTask<String, Void, Bitmap> {
        ProgressImageView bmImage;

        public DownloadImageTask(ProgressImageView bmImage) {
            this.bmImage = bmImage;
        }

        @Override
        protected Bitmap doInBackground(String... urls) {
            // Only urls[0] is used; the task is executed with a single URL.
            String urlDisplay = urls[0];

            // Only the file name part of the URL is encoded
            String[] items = urlDisplay.split("/");
            String lastPart = Uri.encode(items[items.length - 1]);

            StringBuilder builder = new StringBuilder("");
            int i = 0;
            for (String item : items) {
                if (i == items.length - 1) {
                    builder.append(lastPart);
                } else {
                    builder.append(item).append("/");
                }
                i++;
            }

            urlDisplay = builder.toString();
            Bitmap mIcon11 = null;
            // Any failure to open or decode leaves the result null; try-with-resources closes the
            // stream either way.
            try (InputStream in = new URL(urlDisplay).openStream()) {
                mIcon11 = BitmapFactory.decodeStream(in);
            } catch (Exception e) {
                e.printStackTrace();
            }
            return mIcon11;
        }

        @Override
        protected void onPostExecute(Bitmap result) {
            // A null bitmap leaves the view empty. The bitmap's pixel size is treated as dp, so a
            // 40 by 20 image is shown at dpToPx(40) by dpToPx(20).
            if (result != null) {
                LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams) bmImage.getLayoutParams();
                layoutParams.width = CoreUtils.dpToPx(result.getWidth());
                layoutParams.height = CoreUtils.dpToPx(result.getHeight());
                bmImage.setLayoutParams(layoutParams);
                bmImage.setImageBitmap(result);
            }
        }
    }
}
