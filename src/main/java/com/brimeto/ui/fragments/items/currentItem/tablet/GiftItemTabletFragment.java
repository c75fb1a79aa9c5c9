/*
 * Shows a gift product on the tablet with its image, name, a zero price and the crossed-out
 * regular price. The card is handed in with setData before the view exists, and onViewCreated
 * binds the views and then fills them through updatedItemData. Taps on the root container or on
 * the close button go back, while a tap on the main container closes this fragment and opens the
 * full product page for the same article.
 */
package com.brimeto.ui.fragments.items.currentItem.tablet;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.brimeto.R;
import com.brimeto.core.CoreUtils;
import com.brimeto.core.FontManager;
import com.brimeto.core.data.item.ItemCard;
import com.brimeto.ui.activities.NavigationActivity;
import com.brimeto.ui.customViews.MMItemImageView;
import com.brimeto.ui.customViews.OldPriceViewBlock;
import com.brimeto.ui.customViews.PriceView;
import com.brimeto.ui.fragments.BaseFragment;

/**
 * Gift Item Fragment for tablet
 */
public class GiftItemTabletFragment extends BaseFragment {

    private LinearLayout mainContainer; //main container with gift product 
    private ItemCard currentItemCard; //model card  of the current product
    private MMItemImageView giftItemImage; //Gift product image
    private TextView giftItemTitle; //Gift product name
    private PriceView giftItemPrice; //Gift product price
    private OldPriceViewBlock giftItemOldPriceBlock; //block with old price and profit percent
    private FrameLayout rootContainer; // root container for addGift Fragment
    private FrameLayout navbarLayout;
    private TextView navbarLabel;
    private ImageView closeButton;


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        return inflater.inflate(R.layout.gift_item_tablet_fragment, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        rootContainer = (FrameLayout) getSelfLayout().findViewById(R.id.root_container);
        rootContainer.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                NavigationActivity.getInstance().goBack();
            }
        });


        mainContainer = (LinearLayout) getSelfLayout().findViewById(R.id.gift_item_tablet_main_container);
        mainContainer.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                NavigationActivity.getInstance().removeFragment(GiftItemTabletFragment.this);
                // The fragment is removed first and the product page is then opened with
                // currentItemCard's article and title, so a card must have been set through
                // setData before the user can tap here.
                NavigationActivity.getInstance().showItemMinimal(currentItemCard.article, currentItemCard.buildTitle(), 0,
                        "ProductPage", "ProductPage");
            }
        });

        navbarLayout = (FrameLayout) getSelfLayout().findViewById(R.id.gift_item_tablet_fragment_navbar_layout);
        navbarLabel = (TextView) getSelfLayout().findViewById(R.id.gift_item_tablet_fragment_navbar_title);
        navbarLabel.setTypeface(FontManager.loadTypeface(FontManager.Font.Regular));
        closeButton = (ImageView) getSelfLayout().findViewById(R.id.gift_item_tablet_fragment_title_close_button);
        closeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                NavigationActivity.getInstance().goBack();
            }
        });

        giftItemImage = (MMItemImageView) getSelfLayout().findViewById(R.id.gift_item_tablet_fragment_gift_item_image);

        giftItemTitle = (TextView) getSelfLayout().findViewById(R.id.gift_item_tablet_fragment_gift_item_name);
        giftItemTitle.setTypeface(FontManager.loadTypeface(FontManager.Font.Regular));

        giftItemPrice = (PriceView) getSelfLayout().findViewById(R.id.gift_item_tablet_fragment_item_gift_price);
        // Heights are given in pixels, converted from dp so they look the same size at every
        // screen density.
        giftItemPrice.setTextHeight(CoreUtils.dpToPx(36.0));

        giftItemOldPriceBlock = (OldPriceViewBlock) getSelfLayout().findViewById(R.id.gift_item_tablet_fragment_item_gift_oldPrice);
        giftItemOldPriceBlock.setHeight(CoreUtils.dpToPx(24.0));

        // Fills the views with the card stored by setData; if no card was set, the views keep
        // their layout defaults.
        updatedItemData(currentItemCard);
    }

    /*set the gift item card to show*/
    public void setData(ItemCard itemCard) {
        // Only stores the card and does not touch any views, so call it before the view is
        // created, or call updatedItemData afterwards to redraw.
        currentItemCard = itemCard;
    }

    /**
     * Update appearance with new card data
     *
     * @param itemCard new card data
     */
    public void updatedItemData(@Nullable ItemCard itemCard) {
        // A null card leaves every view unchanged. For a non-null card the views must already be
        // bound, so this method only works after onViewCreated has run.
        if (itemCard != null) {
            giftItemImage.loadImage(itemCard.article, true);
            giftItemTitle.setText(itemCard.info.brandTitle + " " + itemCard.info.title);
            // The gift is shown at price 0, and the card's real price goes to the old-price block.
            // The int cast truncates it, so 1299.9 is shown as 1299.
            giftItemPrice.setPrice(0);
            giftItemOldPriceBlock.setOldPriceView((int) itemCard.price.price);
            // The percent difference is passed through unchanged as the profit label next to the
            // old price.
            giftItemOldPriceBlock.setProfiltPrice(itemCard.price.oldPricePercentDifference);
        }
    }

}
