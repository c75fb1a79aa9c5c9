/*
 * Shows one product card in a carousel: image, price, old price with discount, title, a buy or
 * comparison button and an optional campaign badge. The constructor inflates the layout and caches
 * the child views once. bind then stores the ItemCard and list title and refreshes each child from
 * it, and setBuyButtonInProgress later switches the button between its progress, preorder,
 * coming-soon and buyable looks. Taps on the card report the article number to a weakly held
 * delegate, while the buy button opens the item pager through the navigation activity. Touch
 * dispatch dims the card during a held press, and attach and detach re-create or drop the button
 * listener and cancel the image load.
 */
package com.brimeto.ui.customViews;

import android.content.Context;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.DataSource;
import com.bumptech.glide.load.engine.GlideException;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.target.Target;
import com.brimeto.AppContextHolder;
import com.brimeto.BasketUtils;
import com.brimeto.R;
import com.brimeto.core.CoreUtils;
import com.brimeto.core.FontManager;
import com.brimeto.core.data.item.ItemCard;
import com.brimeto.core.data.item.PromoRule;
import com.brimeto.core.error.ErrorDescriptor;
import com.brimeto.ui.activities.NavigationActivity;

import java.lang.ref.WeakReference;
import java.util.ArrayList;

public class CarouselItemView extends FrameLayout {

    /**
     * Callback for taps on the card body; it receives ItemCard.article, not a position in the
     * carousel.
     */
    public interface CarouselItemDelegate {
        void onArticleClicked(int article);
    }

    private static final String TAG = CarouselItemView.class.getSimpleName();

    /**
     * Side margins for the square image, converted to pixels once when the class loads; onMeasure
     * uses the larger one on tablets.
     */
    private static final int smallMargin = CoreUtils.dpToPx(10f);
    private static final int largeMargin = CoreUtils.dpToPx(15f);

    private MMItemImageView itemImage;
    private PriceView priceView;
    private OldPriceViewBlock oldPriceBlock;
    private TextView nameText;
    private BuyButton buyButton;
    private ImageView showInShopLabel;
    private ImageView campaignLabel;


    private ItemCard itemCard;
    /**
     * Held weakly so the view never keeps its delegate alive. It starts with no referent, so card
     * taps do nothing until setDelegate is called, and again once the delegate has been collected.
     */
    private WeakReference<CarouselItemDelegate> delegate = new WeakReference<>(null);
    private String listTitle;

    /**
     * Pending dim action from the latest ACTION_DOWN, kept so that UP or CANCEL can remove it.
     */
    private Runnable pressRunnable;

    public CarouselItemView(Context context) {
        super(context);
        setupViews();
    }

    /**
     * Inflates carousel_pager_item into this view and caches the children. The setup helpers must
     * run after inflation because each one looks its view up by id.
     */
    public void setupViews() {
        LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        inflater.inflate(R.layout.carousel_pager_item, this, true);

        // View.NO_ID is -1, so a view without an id gets one from CoreUtils.nextCounter().
        if (getId() == -1)
            setId(CoreUtils.nextCounter());

        findItemImage();
        setupPrice();
        findShowInShopLabel();
        setupOldPrice();

        setupName();
        setupBuyButton();

        setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // The delegate and item are read at click time, so a tap before bind, or after the
                // delegate is gone, is ignored.
                if (delegate.get() != null && itemCard != null) {
                    delegate.get().onArticleClicked(itemCard.article);
                }
            }
        });


    }


    private void findItemImage() {
        itemImage = (MMItemImageView) findViewById(R.id.carousel_item_image_view);
    }

    private void setupPrice() {
        priceView = (PriceView) findViewById(R.id.carousel_item_price_view);
        priceView.setTextHeight(CoreUtils.dpToPx(30f));
    }

    private void setupOldPrice() {
        oldPriceBlock = (OldPriceViewBlock) findViewById(R.id.carousel_item_old_price_block);
        oldPriceBlock.setHeight(CoreUtils.dpToPx(18f));
    }

    private void findShowInShopLabel() {
        showInShopLabel = (ImageView) findViewById(R.id.carousel_item_show_in_shop_label);
    }

    private void setupName() {
        nameText = (TextView) findViewById(R.id.carousel_item_name);
        nameText.setTypeface(FontManager.getTypeface(FontManager.Font.Regular));
    }

    private void setupBuyButton() {
        buyButton = (BuyButton) findViewById(R.id.carousel_item_buy_button);
        buyButton.setOnClickListener(new ComparisonClickListener());
    }


    /**
     * Dims the card only for presses held past the tap timeout, and never for presses on the buy
     * button. Any action other than UP or CANCEL that lands strictly inside the button's bounds
     * goes straight to the children; those bounds are in this view's coordinates, like the
     * event's. UP and CANCEL always reach the switch, so a pending dim is removed and alpha
     * returns to 1 wherever the finger is lifted.
     */
    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {


        if (ev.getAction() != MotionEvent.ACTION_UP && ev.getAction() != MotionEvent.ACTION_CANCEL && buyButton != null && ev.getX() > buyButton.getX() && ev.getX() < buyButton.getX() + buyButton.getMeasuredWidth() && ev.getY() > buyButton.getY() && ev.getY() < buyButton.getY() + buyButton.getMeasuredHeight()) {

            return super.dispatchTouchEvent(ev);
        }

        switch (ev.getAction()) {
            case MotionEvent.ACTION_DOWN:
                pressRunnable = new Runnable() {
                    @Override
                    public void run() {
                        setAlpha(0.3f);
                    }
                };
                // A tap released before getTapTimeout removes this runnable before it runs, so the
                // card never flashes on a quick tap.
                postDelayed(pressRunnable, ViewConfiguration.getTapTimeout());

                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                // make sure single taps don't get alpha changed
                removeCallbacks(pressRunnable);

                // Alpha is below 1 only when the runnable has already run.
                if (getAlpha() != 1f)
                    setAlpha(1f);
                break;
        }
        return super.dispatchTouchEvent(ev);
    }


    /**
     * Sizes the image to a square that fills the width minus the side margins, before the normal
     * measure pass. The right margin is 1.5 dp larger than the left, so on a phone with a 360 dp
     * wide spec the image becomes about 360 - 10 - 11.5 = 338.5 dp square. New layout params are
     * set on every measure, which replaces any params set on the image elsewhere.
     */
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {

        int margin = CoreUtils.isTablet() ? largeMargin : smallMargin;
        int rightMargin = CoreUtils.dpToPx(1.5f) + margin;

        int width = MeasureSpec.getSize(widthMeasureSpec) - margin - rightMargin;

        LayoutParams params = new LayoutParams(width, width, 1);
        params.setMargins(margin, 0, rightMargin, 0);
        itemImage.setLayoutParams(params);

        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }

    @Override
    protected void onDetachedFromWindow() {

        // Cancels any pending image load and drops the buy button listener so the detached view
        // stops reacting; onAttachedToWindow installs a fresh listener when the view comes back.
        super.onDetachedFromWindow();
        itemImage.cancelLoad();
        buyButton.setOnClickListener(null);
    }

    @Override
    protected void onAttachedToWindow() {

        super.onAttachedToWindow();
        buyButton.setOnClickListener(new ComparisonClickListener());
    }

    public void setDelegate(CarouselItemDelegate delegate) {

        this.delegate = new WeakReference<>(delegate);
    }


    public void setTextSize(int textSize) {

        if (textSize > 0)
            nameText.setTextSize(TypedValue.COMPLEX_UNIT_DIP, textSize);
    }

    public void setTypeface(Typeface typeface) {

        if (typeface != null)
            nameText.setTypeface(typeface);
    }


    /**
     * Stores the item first, because updateBuyButton and both click listeners read the itemCard
     * field rather than the argument. The campaign badge is looked up and refreshed only when
     * old-price tags are shown; otherwise its visibility is left as it was.
     */
    public void bind(
            ItemCard itemCard,
            String listTitle,
            boolean showPriceTag,
            boolean showOldPriceTag,
            boolean showComparisonButton) {

        this.itemCard = itemCard;
        this.listTitle = listTitle;

        loadImage(itemCard);
        updatePrice(itemCard, showPriceTag);
        updateOldPrice(itemCard, showOldPriceTag);
        setTitle(itemCard);
        updateBuyButton(showComparisonButton);

        if (showOldPriceTag) {
            showCampaignLabel(itemCard);
        }

    }

    /**
     * When progress is true, the button is disabled with its progress look whatever the item's
     * state. Otherwise the item picks the look in the order preorder, coming soon, then buyable or
     * not, so a preorder item stays enabled even if userCanBuy is false. With progress false this
     * reads itemCard, so bind must have run first.
     */
    public void setBuyButtonInProgress(boolean progress) {

        if (progress) {
            buyButton.setShowProgressInDisable(true);
            buyButton.setEnabled(false);
        } else if (itemCard.isPreorder()) {
            buyButton.setShowProgressInDisable(false);
            buyButton.setEnabled(true);
            buyButton.setPreorderState();
            buyButton.setPadding(CoreUtils.dpToPx(5), CoreUtils.dpToPx(5), CoreUtils.dpToPx(5), CoreUtils.dpToPx(5));

        } else if (itemCard.isComingSoon()) {
            buyButton.setShowProgressInDisable(false);
            buyButton.setEnabled(false);
            buyButton.setComingSoonState();
            buyButton.setPadding(CoreUtils.dpToPx(5), CoreUtils.dpToPx(5), CoreUtils.dpToPx(5), CoreUtils.dpToPx(5));
        } else {
            if (!itemCard.userCanBuy()) {
                buyButton.setShowProgressInDisable(false);
                buyButton.setEnabled(false);
            } else {
                buyButton.setShowProgressInDisable(true);
                buyButton.setEnabled(true);
            }
        }
    }


    private void loadImage(ItemCard itemCard) {
        itemImage.loadImage(itemCard.article, false);
    }

    /**
     * A missing price, or one at or below zero, counts as 0. When shown and positive, either the
     * in-shop label replaces the price or the price is drawn cut to an int, so 1999.9 becomes
     * 1999. When shown but zero, the price slot is made INVISIBLE so the layout does not shift;
     * when not shown it is removed with GONE.
     */
    private void updatePrice(ItemCard itemCard, boolean show) {

        float price = itemCard.price != null && itemCard.price.price > 0 ? itemCard.price.price : 0;

        if (show) {
            if (price > 0) {
                if (BasketUtils.isPriceShownInShop(String.valueOf((itemCard.article)))) {
                    priceView.setVisibility(View.GONE);
                    showInShopLabel.setVisibility(View.VISIBLE);
                } else {
                    priceView.setPrice((int) price);
                    priceView.setVisibility(View.VISIBLE);
                    showInShopLabel.setVisibility(View.GONE);
                }
            } else {
                priceView.setVisibility(View.INVISIBLE);
            }
        } else {
            priceView.setVisibility(View.GONE);
        }
    }

    /**
     * When old prices should show but the item has no price object, neither the old-price block
     * nor the in-shop label is changed.
     */
    private void updateOldPrice(ItemCard itemCard, boolean show) {

        float oldPrice = itemCard.price != null && itemCard.price.oldPrice > 0 ? itemCard.price.oldPrice : 0;

        if (show) {
            if (itemCard.price != null)
                showOldPrice(oldPrice, itemCard, itemCard.price.oldPricePercentDifference);
        } else {
            oldPriceBlock.setVisibility(View.GONE);
        }
    }

    /**
     * Repeats the in-shop check from updatePrice for the same article. An old price of 0 hides the
     * block with INVISIBLE and keeps its space; the profit string is passed on as given.
     */
    private void showOldPrice(float oldPrice, ItemCard itemCard, String profit) {

        if (oldPrice > 0) {

            if (BasketUtils.isPriceShownInShop(String.valueOf((itemCard.article)))) {
                oldPriceBlock.setVisibility(View.GONE);
                showInShopLabel.setVisibility(View.VISIBLE);
            } else {
                oldPriceBlock.setOldPriceView((int) oldPrice);
                oldPriceBlock.setVisibility(View.VISIBLE);
                oldPriceBlock.setProfiltPrice(profit);
                showInShopLabel.setVisibility(View.GONE);
            }
        } else {
            oldPriceBlock.setVisibility(View.INVISIBLE);
        }
    }


    private void setTitle(ItemCard itemCard) {
        nameText.setText(itemCard.buildTitle());
    }

    /**
     * Called from bind after itemCard is set. When shown, items that need a details button get an
     * enabled details style with margin; all others get the default init style and are disabled.
     */
    private void updateBuyButton(boolean show) {

        if (!show) {
            buyButton.setVisibility(View.GONE);
        } else {

            buyButton.setVisibility(View.VISIBLE);

            if (itemCard != null && itemCard.isNeedShowDisplayButton()) {
                buyButton.setShowProgressInDisable(true);
                buyButton.setEnabled(true);
                buyButton.setDetailsWithMarginState();
            } else {
                buyButton.setShowProgressInDisable(false);
                buyButton.setEnabled(false);
                buyButton.init();
            }
        }
    }

    private void showCampaignLabel(ItemCard itemCard) {
        // The badge view is looked up on the first call and cached after that.
        if (campaignLabel == null) {
            campaignLabel = (ImageView) findViewById(R.id.carousel_item_image_campaign_label);
        }
        if (itemCard != null && itemCard.promo != null && itemCard.promo.promoRules != null && !itemCard.promo.promoRules.isEmpty()) {
            boolean hasItemListBadge = false;
            PromoRule temp = null;
            // Scans every rule without breaking, so when several rules target ITEM_LIST the last
            // one supplies the image.
            for (PromoRule rule : itemCard.promo.promoRules) {
                if (PromoRule.BadgeDestination.ITEM_LIST.equals(rule.destination)) {
                    temp = rule;
                    hasItemListBadge = true;
                }
            }
            if (hasItemListBadge) {
                campaignLabel.setVisibility(VISIBLE);
                // Loads through the context held by AppContextHolder rather than this view's own
                // context.
                Glide.with(AppContextHolder.context)
                        .load(temp.src)
                        .listener(new RequestListener<Drawable>() {
                            @Override
                            public boolean onLoadFailed(GlideException e, Object model, Target<Drawable> target, boolean isFirstResource) {
                                campaignLabel.setVisibility(GONE);
                                return true;
                            }

                            @Override
                            public boolean onResourceReady(Drawable resource, Object model, Target<Drawable> target, DataSource dataSource, boolean isFirstResource) {
                                // Returning false lets Glide put the drawable into the badge as
                                // usual.
                                return false;
                            }
                        })
                        .into(campaignLabel);
            } else {
                campaignLabel.setVisibility(GONE);
            }
        } else {
            campaignLabel.setVisibility(GONE);
        }
    }

    /**
     * Buy button action. With a live delegate, an available network and a bound item, it opens the
     * item pager on a one-item list holding this card; if any of these is missing, it shows the
     * snackbar text of ErrorDescriptor(3) instead.
     */
    private class ComparisonClickListener implements OnClickListener {

        @Override
        public void onClick(View v) {

            if (delegate.get() != null && CoreUtils.isNetworkAvailable() && itemCard != null) {

                ArrayList<ItemCard> list = new ArrayList<>();
                list.add(itemCard);
                NavigationActivity.getInstance().showItemsPagerAt(list, itemCard, "Сравнение", "ComparisonList");

            } else {
                CoreUtils.showSnackbar(new ErrorDescriptor(3).errorDescription);
            }
        }
    }


}
