/*
 * Displays one catalog ItemCard as a list or grid cell with image, promo badge, showcase label,
 * prices, title, benefits, rating, and favorite, buy and compare buttons. The Mode passed to the
 * constructor picks which layout is inflated. Each bind method looks up its child views lazily on
 * first use, then sets their content and visibility from the card. Binding runs on setItem and
 * again on each attach. Taps on the cell and on the favorite and compare buttons go to an
 * ItemActionListener held by weak reference, and the buy button opens the item pager. The
 * in-progress flags keep the favorite and compare buttons disabled until the owner clears them.
 */
package com.brimeto.ui.customViews;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.DataSource;
import com.bumptech.glide.load.engine.GlideException;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.target.Target;
import com.brimeto.AppContextHolder;
import com.brimeto.BasketUtils;
import com.brimeto.R;
import com.brimeto.core.CompareManager;
import com.brimeto.core.CoreUtils;
import com.brimeto.core.FontManager;
import com.brimeto.core.error.ErrorDescriptor;
import com.brimeto.core.data.item.ItemCard;
import com.brimeto.core.data.item.PromoRule;
import com.brimeto.newCore.dataProviders.FavoritesDataProvider;
import com.brimeto.ui.activities.NavigationActivity;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Iterator;

public class UpdatedListItem extends FrameLayout
{

    /**
     * Implemented by the owner; each callback receives the ItemCard the tapped listener was built
     * with.
     */
    public interface ItemActionListener
    {
        void openCompareScreenForItem(ItemCard item);

        void addToCompareButtonClicked(ItemCard item);

        void addToFavoritesButtonClicked(ItemCard item);

        void removeFromFavoritesButtonClicked(ItemCard item);

        void itemClicked(ItemCard item);
    }

    /**
     * GRID and GRID_DETAILED inflate the grid layout and the other two the list layout; only the
     * DETAILED variants show benefits.
     */
    public enum Mode
    {
        LIST, LIST_DETAILED, GRID, GRID_DETAILED
    }

    /**
     * Starts as an empty reference, so delegate.get() can always be called; a collected or unset
     * listener makes taps do nothing.
     */
    private WeakReference<ItemActionListener> delegate = new WeakReference<ItemActionListener>(null);
    private Mode mode;
    private ItemCard item;
    /**
     * Set by the click handlers and by the setters below; while true, the matching bind method
     * shows that button unselected and disabled.
     */
    private boolean favoriteInProgress = false;
    private boolean buyInProgress = false;
    private boolean compareInProgress = false;

    public UpdatedListItem(Context context)
    {
        this(context, Mode.LIST);
    }

    public UpdatedListItem(Context context, Mode mode)
    {
        super(context);
        this.mode = mode;
        LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        switch (mode)
        {
            case GRID:
            case GRID_DETAILED:
                inflater.inflate(R.layout.updated_grid_item, this, true);
                break;
            case LIST:
            case LIST_DETAILED:
            // Every mode other than the two grid ones gets the list layout.
            default:
                inflater.inflate(R.layout.updated_list_item, this, true);
        }
    }

    @Override
    protected void onAttachedToWindow()
    {
        super.onAttachedToWindow();

        // Rebinds from the stored item on each attach, so favorites, compare list and
        // shown-in-shop state that changed meanwhile are read again. In GRID mode on a phone,
        // applyGridPadding reads card.position, so the item must be set before attaching.
        final ItemCard card = item;

        applyGridPadding(card);
        bindImage(card);
        bindCampaignLabel(card);
        bindShowcaseLabel(card);
        bindPrice(card);
        bindOldPrice(card);
        bindTitle(card);
        bindBenefits(card);
        bindRating(card);
        bindFavoriteButton(card);
        bindBuyButton(card);
        bindCompareButton(card);

        // A new click listener is made on each attach and dropped on detach.
        itemClickListener = new ItemClickListener();
        this.setOnClickListener(itemClickListener);
    }

    @Override
    protected void onDetachedFromWindow()
    {
        // Clears every listener made during binding, since these inner-class listeners hold this
        // view. It also cancels any Glide load into the campaign badge. A later setItem or attach
        // creates the listeners again.
        super.onDetachedFromWindow();
        itemClickListener = null;
        this.setOnClickListener(null);
        if (favoriteButton != null)
        {
            favoriteButton.setOnClickListener(null);
        }
        if (buyButton != null)
        {
            buyButton.setOnClickListener(null);
        }
        if (compareButton != null)
        {
            compareButton.setOnClickListener(null);
        }
        favoriteClickListener = null;
        buyClickListener = null;
        compareClickListener = null;

        if (campaignLabel != null)
        {
            Glide.with(AppContextHolder.context).clear(campaignLabel);
        }
    }

    @Override
    public void setSelected(boolean selected)
    {
        super.setSelected(selected);
        // A selected cell is not clickable and is dimmed to 30% alpha, and ItemClickListener also
        // ignores it.
        this.setClickable(!selected);
        this.setDimmed(selected);
    }

    public void setDelegate(ItemActionListener delegate)
    {
        this.delegate = new WeakReference<ItemActionListener>(delegate);
    }

    public void setItem(ItemCard item)
    {
        // Binds at once, whether the view is attached or not; the next attach binds the same item
        // again.
        this.item = item;

        final ItemCard card = item;

        applyGridPadding(card);
        bindImage(card);
        bindCampaignLabel(card);
        bindShowcaseLabel(card);
        bindPrice(card);
        bindOldPrice(card);
        bindTitle(card);
        bindBenefits(card);
        bindRating(card);
        bindFavoriteButton(card);
        bindBuyButton(card);
        bindCompareButton(card);

        requestLayout();
    }

    private void applyGridPadding(ItemCard card)
    {
        // Only plain GRID on a non-tablet gets these paddings, with 10 dp top and bottom. An even
        // position, such as 4, gets 12 dp left and 6 dp right; an odd position, such as 5, gets 6
        // dp left and 10 dp right. GRID_DETAILED keeps the layout's own padding.
        if (Mode.GRID == mode && !CoreUtils.isTablet())
        {
            if (card.position % 2 == 0)
            {
                findViewById(R.id.updatedGridItemLayout).setPadding(CoreUtils.dpToPx(12.0), CoreUtils.dpToPx(10.0), CoreUtils.dpToPx(6.0), CoreUtils.dpToPx(10.0));
            } else
            {
                findViewById(R.id.updatedGridItemLayout).setPadding(CoreUtils.dpToPx(6.0), CoreUtils.dpToPx(10.0), CoreUtils.dpToPx(10.0), CoreUtils.dpToPx(10.0));
            }
        }
    }

    /**
     * The owner calls this with false once its favorites request ends, so the button is enabled
     * again. It rebinds from the stored item.
     */
    public void setFavoriteButtonInProgressState(boolean favoriteInProgress)
    {
        this.favoriteInProgress = favoriteInProgress;
        bindFavoriteButton(item);
    }

    public void setBuyButtonInProgressState(boolean buyInProgress)
    {
        this.buyInProgress = buyInProgress;
        bindBuyButton(item);
    }

    public void setCompareButtonInProgressState(boolean compareInProgress)
    {
        this.compareInProgress = compareInProgress;
        bindCompareButton(item);
    }

    /**
     * Changes only the field read by applyGridPadding and bindBenefits. The layout inflated in the
     * constructor stays, and nothing is rebound until the next setItem or attach.
     */
    public void setMode(Mode mode) {
        this.mode = mode;
        requestLayout();
    }

    private FrameLayout imageContainer;
    private MMItemImageView image;
    private ImageView campaignLabel;

    private void bindImage(ItemCard item)
    {
        if (imageContainer == null)
        {
            imageContainer = (FrameLayout) findViewById(R.id.updated_list_item_image_container);
        }
        if (image == null)
        {
            image = (MMItemImageView) findViewById(R.id.updated_list_item_image);
        }
        // For a null card or an article of zero or below, the image view is not touched.
        if (item != null && item.article > 0)
        {
            image.loadImage(item.article, false);
        }
    }

    private void bindCampaignLabel(final ItemCard item)
    {
        if (campaignLabel == null)
        {
            campaignLabel = (ImageView) findViewById(R.id.updated_list_item_campaign_label);
        }
        if (item != null && item.promo != null && item.promo.promoRules != null && !item.promo.promoRules.isEmpty())
        {
            // Finds the first rule with the ITEM_LIST destination and checks only that rule's
            // type, so a later SHOW_BADGE rule is never used.
            PromoRule rule = null;
            boolean stickerFound = false;
            Iterator<PromoRule> iterator = item.promo.promoRules.iterator();
            while (iterator.hasNext())
            {
                rule = iterator.next();
                if (PromoRule.BadgeDestination.ITEM_LIST.equals(rule.destination))
                {
                    stickerFound = true;
                    break;
                }
            }
            if (stickerFound && PromoRule.PromoRuleType.SHOW_BADGE.equals(rule.type))
            {
                campaignLabel.setVisibility(VISIBLE);
                // The badge is made visible before loading. onLoadFailed hides it and returns
                // true, which stops Glide from applying its own failure handling to the target.
                // onResourceReady returns false, so Glide sets the drawable.
                Glide.with(AppContextHolder.context).load(rule.src).listener(new RequestListener<Drawable>()
                {
                    @Override
                    public boolean onLoadFailed(GlideException e, Object model, Target<Drawable> target, boolean isFirstResource)
                    {
                        campaignLabel.setVisibility(GONE);
                        return true;
                    }

                    @Override
                    public boolean onResourceReady(Drawable resource, Object model, Target<Drawable> target, DataSource dataSource, boolean isFirstResource)
                    {
                        return false;
                    }
                }).into(campaignLabel);
            } else
            {
                campaignLabel.setVisibility(GONE);
            }
        } else
        {
            campaignLabel.setVisibility(GONE);
        }
    }

    private TextView showcaseLabel;

    private void bindShowcaseLabel(final ItemCard item)
    {
        if (showcaseLabel == null)
        {
            showcaseLabel = (TextView) findViewById(R.id.updated_list_item_showcase_label);
            // The typeface is set once, when the label is first looked up.
            showcaseLabel.setTypeface(FontManager.loadTypeface(FontManager.Font.Light));
        }

        if (item != null && item.isDisplayItem())
        {
            showcaseLabel.setVisibility(VISIBLE);
        } else
        {
            showcaseLabel.setVisibility(GONE);
        }
    }

    private PriceView price;
    private ImageView showInShopLabel;

    private void bindPrice(ItemCard item)
    {
        if (price == null)
        {
            price = (PriceView) findViewById(R.id.updated_list_item_price);
            price.setTextHeight(CoreUtils.isTablet() ? CoreUtils.dpToPx(40.0) : CoreUtils.dpToPx(22.0));
        }

        if (showInShopLabel == null)
        {
            showInShopLabel = (ImageView) findViewById(R.id.price_show_in_shop_label);
        }

        // A price shows only if it is above zero, the item is in stock and isNeedShowDisplayButton
        // is true. If BasketUtils marks the article as shown in the shop, the shop label replaces
        // the price.
        if (item != null && item.price != null && item.price.price > 0 && !item.isItemNotInStock() && item.isNeedShowDisplayButton())
        {
            if (BasketUtils.isPriceShownInShop(String.valueOf(item.article)))
            {
                price.setVisibility(GONE);
                showInShopLabel.setVisibility(VISIBLE);
            } else
            {
                price.setPrice((int) item.price.price);
                price.setVisibility(VISIBLE);
                showInShopLabel.setVisibility(GONE);
            }
        } else
        {
            price.setVisibility(GONE);
            showInShopLabel.setVisibility(GONE);
        }
    }

    private PriceView oldPrice;

    private void bindOldPrice(ItemCard item)
    {
        if (oldPrice == null)
        {
            oldPrice = (PriceView) findViewById(R.id.updated_list_item_old_price);
            oldPrice.setTypeOfPrice(PriceView.TypeOfPrice.OldPrice);
            oldPrice.setTextHeight(CoreUtils.isTablet() ? CoreUtils.dpToPx(40.0) : CoreUtils.dpToPx(22.0));
        }
        if (item != null && item.price != null && item.price.oldPrice > 0 && !item.isItemNotInStock() && item.isNeedShowDisplayButton())
        {
            // Uses showInShopLabel, which bindPrice looked up just before in both binding
            // sequences. This branch also forces that label visible, while the else branch leaves
            // the label as bindPrice set it.
            if (BasketUtils.isPriceShownInShop(String.valueOf(item.article)))
            {
                oldPrice.setVisibility(GONE);
                showInShopLabel.setVisibility(VISIBLE);
            } else
            {
                oldPrice.setPrice((int) item.price.oldPrice);
                oldPrice.setVisibility(VISIBLE);
            }
        } else
        {
            oldPrice.setVisibility(GONE);
        }
    }

    private LinearLayout infoContainer;
    private TextView title;

    private void bindTitle(ItemCard item)
    {
        if (infoContainer == null)
        {
            infoContainer = (LinearLayout) findViewById(R.id.updated_list_item_info_container);
        }

        if (title == null)
        {
            title = (TextView) findViewById(R.id.updated_list_item_title);
            title.setTypeface(FontManager.loadTypeface(FontManager.Font.Medium));
        }
        if (item != null)
        {
            String titleText = item.buildTitle();
            // A missing title keeps whatever text the view already had.
            if (titleText != null)
            {
                title.setText(titleText);
            }
        }
    }

    private BenefitsView benefits;

    private void bindBenefits(ItemCard item)
    {
        if (benefits == null)
        {
            benefits = (BenefitsView) findViewById(R.id.updated_list_item_benefits);
        }
        // Benefits appear only in the DETAILED modes and only with a non-empty benefit list;
        // otherwise they are hidden.
        if ((Mode.LIST_DETAILED.equals(mode) || Mode.GRID_DETAILED.equals(mode))
                && item != null && item.info != null && item.info.benefits != null && !item.info.benefits.isEmpty())
        {
            benefits.setParagraphs(item.info.benefits);
            benefits.setVisibility(VISIBLE);
        } else
        {
            benefits.setVisibility(GONE);
        }
    }

    private StarRatingView rating;

    private void bindRating(ItemCard item)
    {
        if (rating == null)
        {
            rating = (StarRatingView) findViewById(R.id.updated_list_item_rating);
            // Row, text and size styles are set once, at first lookup; tablets get the larger
            // size.
            rating.setRowStyle(StarRatingView.RowStyle.Single);
            rating.setTextStyle(StarRatingView.TextStyle.Short);
            rating.setSizeStyle(
                    CoreUtils.isTablet()
                            ? StarRatingView.SizeStyle.VeryBig
                            : StarRatingView.SizeStyle.Big
            );
        }
        // Without a rating, the stars and comment count keep their previous values.
        if (item != null && item.rating != null)
        {
            rating.setCurrentRating(item.rating.stars);
            rating.setNumberOfComments(item.rating.commentsCount);
        }
    }

    private Button favoriteButton;
    private FavoriteClickListener favoriteClickListener;

    private void bindFavoriteButton(ItemCard item)
    {
        if (favoriteButton == null)
        {
            favoriteButton = (Button) findViewById(R.id.updated_list_item_favorite_button);
        }
        // A new listener captures the card bound now, so a click acts on that card.
        favoriteClickListener = new FavoriteClickListener(item);
        favoriteButton.setOnClickListener(favoriteClickListener);
        // The in-progress state wins over the favorite state. After that, a valid article is
        // enabled and selected if it is already a favorite; anything else is disabled.
        if (favoriteInProgress)
        {
            favoriteButton.setSelected(false);
            favoriteButton.setEnabled(false);
        } else if (item != null && item.article > 0)
        {
            if (FavoritesDataProvider.getInstance().isFavorite(item.article))
            {
                favoriteButton.setSelected(true);
                favoriteButton.setEnabled(true);
            } else
            {
                favoriteButton.setSelected(false);
                favoriteButton.setEnabled(true);
            }
        } else
        {
            favoriteButton.setSelected(false);
            favoriteButton.setEnabled(false);
        }
    }

    private BuyButton buyButton;
    private CompareListClickListener buyClickListener;

    private void bindBuyButton(ItemCard item)
    {
        // Runs before the buy button is looked up. On the very first bind, only the favorite
        // button, bound just before, is reset; the compare and buy fields are still null.
        resetButtonVisibility();
        if (buyButton == null)
        {
            buyButton = (BuyButton) findViewById(R.id.updated_list_item_buy_button);
        }
        // The buy button's listener opens the item pager for this card rather than calling the
        // delegate.
        buyClickListener = new CompareListClickListener(item);
        buyButton.setOnClickListener(buyClickListener);
        // Enabled when isNeedShowDisplayButton is true; otherwise it is disabled and reset by
        // init().
        if (item != null && item.isNeedShowDisplayButton())
        {
            buyButton.setShowProgressInDisable(true);
            buyButton.setEnabled(true);
            buyButton.setDetailsWithMarginState();
        } else
        {
            buyButton.setShowProgressInDisable(false);
            buyButton.setEnabled(false);
            buyButton.init();
        }
    }

    private void resetButtonVisibility()
    {
        if (favoriteButton != null)
        {
            favoriteButton.setVisibility(VISIBLE);
        }
        if (compareButton != null)
        {
            compareButton.setVisibility(VISIBLE);
        }
        if (buyButton != null)
        {
            buyButton.setPadding(0, 0, 0, 0);
        }
    }

    private Button compareButton;
    private CompareButtonClickListener compareClickListener;

    private void bindCompareButton(ItemCard item)
    {
        if (compareButton == null)
        {
            compareButton = (Button) findViewById(R.id.updated_list_item_compare_button);
        }
        compareClickListener = new CompareButtonClickListener(item);
        compareButton.setOnClickListener(compareClickListener);
        // When not in progress, a valid article is shown three ways. If it is already in the
        // compare list, the button is selected and enabled, and a tap opens the comparison. If it
        // is allowed, the button is enabled, and a tap adds it. Otherwise the button is disabled.
        if (compareInProgress)
        {
            compareButton.setSelected(false);
            compareButton.setEnabled(false);
        } else if (item != null && item.article > 0)
        {
            if (CompareManager.getInstance().containsArticle(item.article))
            {
                compareButton.setSelected(true);
                compareButton.setEnabled(true);
            } else if (CompareManager.getInstance().isAllowedArticle(item.article))
            {
                compareButton.setSelected(false);
                compareButton.setEnabled(true);
            } else
            {
                compareButton.setSelected(false);
                compareButton.setEnabled(false);
            }
        } else
        {
            compareButton.setSelected(false);
            compareButton.setEnabled(false);
        }
    }

    //code for dimming

    private void setDimmed(boolean dimmed)
    {
        if (dimmed)
        {
            // 0.3 alpha marks a selected cell; setSelected(false) restores full opacity.
            this.setAlpha(0.3f);
        } else
        {
            this.setAlpha(1.0f);
        }
        requestLayout();
    }

    //listeners

    private ItemClickListener itemClickListener;

    private class ItemClickListener implements View.OnClickListener
    {

        @Override
        public void onClick(final View view)
        {
            // Ignores taps with no delegate, no item or a selected cell.
            if (delegate.get() != null && item != null && !isSelected())
            {
                delegate.get().itemClicked(item);
            }
        }
    }

    private class FavoriteClickListener implements OnClickListener
    {

        private ItemCard item;

        public FavoriteClickListener(ItemCard item)
        {
            this.item = item;
        }

        @Override
        public void onClick(View arg0)
        {
            if (item != null && delegate.get() != null)
            {
                // Disables the button at once so repeated taps send no second request. The owner
                // must call setFavoriteButtonInProgressState(false) to enable it again.
                if (arg0 instanceof Button)
                {
                    favoriteInProgress = true;
                    arg0.setSelected(false);
                    arg0.setEnabled(false);
                }
                // The favorites state at click time, not at bind time, decides between remove and
                // add.
                if (FavoritesDataProvider.getInstance().isFavorite(item.article))
                {
                    delegate.get().removeFromFavoritesButtonClicked(item);
                } else
                {
                    delegate.get().addToFavoritesButtonClicked(item);
                }
            }
        }
    }

    private class CompareListClickListener implements OnClickListener
    {

        private ItemCard item;

        public CompareListClickListener(ItemCard item)
        {
            this.item = item;
        }

        @Override
        public void onClick(View v)
        {
            if (item != null)
            {
                // Offline, a snackbar shows the description of ErrorDescriptor(3) instead of
                // opening the pager.
                if (CoreUtils.isNetworkAvailable())
                {
                    // The pager gets a one-element list that starts at this card.
                    ArrayList<ItemCard> items = new ArrayList<ItemCard>();
                    items.add(item);
                    NavigationActivity.getInstance().showItemsPagerAt(items, item, "Сравнение", "ComparisonList");
                } else
                {
                    ErrorDescriptor descriptor = new ErrorDescriptor(3);
                    CoreUtils.showSnackbar(descriptor.errorDescription);
                }
            }
        }
    }

    private class CompareButtonClickListener implements OnClickListener
    {

        private ItemCard item;

        public CompareButtonClickListener(ItemCard item)
        {
            this.item = item;
        }

        @Override
        public void onClick(View arg0)
        {
            if (item != null && delegate.get() != null)
            {
                // Disables the button at once; setCompareButtonInProgressState(false) enables it
                // again.
                if (arg0 instanceof Button)
                {
                    compareInProgress = true;
                    arg0.setSelected(false);
                    arg0.setEnabled(false);
                }
                // Both checks run at click time. If the article is neither compared nor allowed,
                // no callback fires, and the button stays disabled until the owner clears the
                // flag.
                boolean contains = CompareManager.getInstance().containsArticle(item.article);
                boolean isAllowed = CompareManager.getInstance().isAllowedArticle(item.article);
                if (contains)
                {
                    delegate.get().openCompareScreenForItem(item);
                } else if (isAllowed)
                {
                    delegate.get().addToCompareButtonClicked(item);
                }
            }
        }
    }
}
