/*
 * Compact phone header for one item. It inflates its layout into itself and binds the child views
 * once during construction. setItemCard then fills the title, price, buy button and image from an
 * ItemCard. Buy taps go through an inner listener that checks the network and passes the stored
 * card to a delegate held only by a weak reference, so the caller must keep its own strong
 * reference to the delegate. updateBuyButton reads the card stored by setItemCard, so setItemCard
 * has to be called first.
 */
package com.brimeto.ui.customViews;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.brimeto.BasketUtils;
import com.brimeto.R;
import com.brimeto.core.CoreUtils;
import com.brimeto.core.FontManager;
import com.brimeto.core.error.ErrorDescriptor;
import com.brimeto.core.data.item.ItemCard;
import com.brimeto.ui.activities.NavigationActivity;
import com.brimeto.ui.fragments.items.currentItem.pricesList.UpdatedPricesFragmentPhone;

import java.lang.ref.WeakReference;

public class SmallItemHeaderPhone extends RelativeLayout {

    /**
     * Receives buy taps. The listener in this view always passes an empty string as the second
     * argument.
     */
    public interface BuyButtonDelegate {

        void buyButtonClicked(ItemCard itemCard, String chooseShopAfterSuccessLabel);
    }

    private TextView titleView;
    private PriceView priceView;
    private ImageView priceShowInShopLabel;

    private MMItemImageView itemImageView;

    private MaterialStandardButton buyButton;
    private FrameLayout buyButtonContainer;

    private LinearLayout priceContainer;
    private TextView displayItemLabel;
    private FrameLayout notInStockLayout;
    private TextView notInStockText;

    private LinearLayout preorderTillContainer;
    private LinearLayout preorderTillTitleLayout;
    private PriceView comingSoonPriceView;
    private TextView preorderTillTitle;
    private FrameLayout preorderCountdownBlock;
    private CountdownView preorderCountdown;

    private ItemCard itemCard;

    /**
     * Starts as a reference to null so onClick can call get() without first checking the reference
     * itself. Only the referent can be null, for example after the delegate has been garbage
     * collected.
     */
    private WeakReference<BuyButtonDelegate> delegateRef =
            new WeakReference<>(null);

    public SmallItemHeaderPhone(Context context) {
        super(context);
        initViews();
    }

    public SmallItemHeaderPhone(Context context, AttributeSet attrs) {
        super(context, attrs);
        initViews();
    }

    public SmallItemHeaderPhone(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initViews();
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // Each attach installs a new listener instance, which pairs with the clearing in
        // onDetachedFromWindow.
        if (buyButton != null)
            buyButton.setOnClickListener(new BuyButtonClickListener());
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        // Removing the listener on detach stops the button from holding the inner listener, and
        // through it this view.
        if (buyButton != null)
            buyButton.setOnClickListener(null);
    }

    /**
     * Set delegate on buy button click event
     * @param delegate receiver of buy button clicks
     */
    public void setDelegate(BuyButtonDelegate delegate) {
        // Replaces any earlier delegate. Passing null turns off forwarding, because onClick checks
        // get() for null.
        delegateRef = new WeakReference<BuyButtonDelegate>(delegate);
    }

    private void initViews() {
        // Inflating with attachToRoot true makes the layout a child of this view, so the
        // findViewById calls below search it.
        LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        inflater.inflate(R.layout.small_item_header_phone, this, true);

        titleView = (TextView) findViewById(R.id.item_title_view);
        titleView.setTypeface(FontManager.loadTypeface(FontManager.Font.Regular));

        priceView = (PriceView) findViewById(R.id.small_item_header_phone_priceview);
        priceView.setTextHeight(CoreUtils.dpToPx(30));

        priceShowInShopLabel = (ImageView) findViewById(R.id.price_show_in_shop_label);

        itemImageView = (MMItemImageView) findViewById(R.id.header_item_imageview);
        priceContainer = (LinearLayout) findViewById(R.id.small_item_header_phone_price_container);
        displayItemLabel = (TextView) findViewById(R.id.small_item_header_phone_display_item_label);
        displayItemLabel.setTypeface(FontManager.loadTypeface(FontManager.Font.Regular));
        displayItemLabel.setVisibility(View.GONE);

        buyButtonContainer = (FrameLayout) findViewById(R.id.framelayout_buy_button_container);
        // Hidden until setItemCard takes the priced path and the current screen is not the prices
        // list.
        buyButtonContainer.setVisibility(View.GONE);

        initPreorderViews();

        initBuyButton();

        initNotInStock();
    }

    /**
     * Set item data to UI
     * @param itemCard Filled ItemCard object
     */
    public void setItemCard(ItemCard itemCard) {

        // Kept for the click listener and updateBuyButton, which both read it later.
        this.itemCard = itemCard;

        titleView.setText(itemCard.buildTitle());

        // The int cast truncates any fractional part, so 19.99 would display as 19.
        priceView.setPrice((int) itemCard.price.price);

        // if a product has a price and the product must show DisplayButton
        if(itemCard.price.price > 0 && itemCard.isNeedShowDisplayButton()) {

            // if price is shown in shop
            if(BasketUtils.isPriceShownInShop(String.valueOf(itemCard.article))){

                // When the shop shows the price, the number is replaced by a label image. The
                // article is looked up by its string form.
                priceView.setVisibility(View.GONE);

                priceShowInShopLabel.setVisibility(View.VISIBLE);
            }
            else {


                priceView.setPrice((int) itemCard.price.price);
                priceView.setTypeOfPrice(PriceView.TypeOfPrice.Price);
                priceView.setVisibility(View.VISIBLE);

                priceShowInShopLabel.setVisibility(View.GONE);
            }


            // The result depends on whichever fragment NavigationActivity reports at the moment
            // this runs. On the prices list screen the buy button stays hidden.
            if(!(NavigationActivity.getCurrentFragment() instanceof UpdatedPricesFragmentPhone)) {
                buyButtonContainer.setVisibility(View.VISIBLE);
                buyButton.showInStock();
            }
            else
                buyButtonContainer.setVisibility(View.GONE);

        } else {

            // Reached when the price is zero or negative, or when the display button is not
            // needed. INVISIBLE still reserves the price view's space, while its container is
            // removed from layout entirely.
            priceView.setVisibility(View.INVISIBLE);

            priceContainer.setVisibility(View.GONE);
        }

        // The image is requested at the size declared in the image view's layout params.
        itemImageView.loadImage(itemCard.article,
                itemImageView.getLayoutParams().width,
                itemImageView.getLayoutParams().height,
                false);
    }

    public void setPriceLabelVisible(boolean visible) {
    }

    public void setPriceDetailVisible(boolean visible) {
    }

    private void initBuyButton() {

        buyButton = (MaterialStandardButton) findViewById(R.id.updated_item_detail_fragment_buy_button);
        buyButton.setOnClickListener(new BuyButtonClickListener());
        buyButton.setDrawChevron(false);
    }

    private void initNotInStock() {

        notInStockLayout = (FrameLayout) findViewById(R.id.notInStockLayout);
        notInStockLayout.setVisibility(View.GONE);
        notInStockText = (TextView) findViewById(R.id.notInStockText);
        notInStockText.setTypeface(FontManager.loadTypeface(FontManager.Font.Medium));
    }

    private void initPreorderViews() {
        preorderTillContainer = (LinearLayout) findViewById(R.id.small_item_header_phone_preorder_till_container);
        preorderTillTitleLayout = (LinearLayout) findViewById(R.id.small_item_header_phone_preorder_till_title_layout);
        comingSoonPriceView = (PriceView) findViewById(R.id.small_item_header_phone_coming_soon_price);
        comingSoonPriceView.setTextHeight(CoreUtils.dpToPx(20));
        preorderTillTitle = (TextView) findViewById(R.id.small_item_header_phone_preorder_till_title);
        preorderTillTitle.setTypeface(FontManager.loadTypeface(FontManager.Font.MMHeadlineProWebTTRegular));
        preorderCountdownBlock = (FrameLayout) findViewById(R.id.small_item_header_phone_preorder_countdown_block);
        preorderCountdownBlock.setVisibility(View.GONE);
        preorderCountdown = (CountdownView) findViewById(R.id.small_item_header_phone_preorder_countdown);
    }

    /**
     * Inner class, so it reads the current itemCard and delegate when tapped rather than when it
     * was created.
     */
    private class BuyButtonClickListener implements OnClickListener {

        @Override
        public void onClick(View v) {

            // When offline, the delegate is not called and a snackbar shows the description from
            // ErrorDescriptor 3.
            if (CoreUtils.isNetworkAvailable()) {

                // The tap is ignored unless both a live delegate and a card from setItemCard
                // exist.
                if (delegateRef.get() != null && itemCard != null) {

                    delegateRef.get().buyButtonClicked(itemCard, "");
                }
            }
            else {
                ErrorDescriptor error = new ErrorDescriptor(3);
                CoreUtils.showSnackbar(error.errorDescription);
            }
        }
    }

    /**
     * Update loading state of buy button
     * @param isBuyButtonLoading Is button LOADING now
     */
    public void updateBuyButton(boolean isBuyButtonLoading) {

        // Loading takes priority. Otherwise the card's userCanBuy chooses between disabled and
        // enabled, so itemCard must already be set.
        if (isBuyButtonLoading)
            buyButton.showLoading();
        else if(!itemCard.userCanBuy())
            buyButton.disable();
        else
            buyButton.enable();
    }
}
