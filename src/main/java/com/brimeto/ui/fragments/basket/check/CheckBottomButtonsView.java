/*
 * Shows the basket total at the bottom of the check screen and, on phones, two actions: sharing
 * the highest-priced item in the basket and returning to the main screen. setBasket stores the
 * basket and fills the price view, and the share click later reads that same basket. The
 * main-screen click is forwarded to a delegate held through a weak reference. On tablets the
 * buttons and their container are never looked up, so only the price part is set up.
 */
package com.brimeto.ui.fragments.basket.check;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.brimeto.R;
import com.brimeto.core.DisplayUtils;
import com.brimeto.core.FontManager;
import com.brimeto.core.data.bunnyObjects.Basket;
import com.brimeto.core.data.item.ItemCard;
import com.brimeto.ui.activities.NavigationActivity;
import com.brimeto.ui.customViews.PriceView;

import java.lang.ref.WeakReference;

public class CheckBottomButtonsView extends FrameLayout {

    private Button shareButton;
    private Button goToMainButton;

    private Basket basket;
    /**
     * Starts as an empty reference, so clicks before setDelegate find null and are ignored.
     */
    private WeakReference<CheckBottomButtonsDelegate> delegate = new WeakReference<CheckBottomButtonsDelegate>(null);

    private PriceView priceView;
    private LinearLayout buttonsContainer;

    /**
     * initViews reads this during construction, when it still holds true, so the container starts
     * visible.
     */
    private boolean showButtons = true;

    public CheckBottomButtonsView(Context context)
    {
        super(context);
        initViews();
    }

    public CheckBottomButtonsView(Context context, AttributeSet attrs, int defStyle)
    {
        super(context, attrs, defStyle);
        initViews();
    }

    private void initViews()
    {
        LayoutInflater inflater = (LayoutInflater) getContext()
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // Attaching to this view makes the inflated layout its children, which the findViewById
        // calls below rely on.
        inflater.inflate(R.layout.check_bottom_buttons_view, this, true);

        // Phones get 25dp of extra bottom padding; tablets get none added here.
        if(!DisplayUtils.isTablet()) {
            setPadding(0,0,0, DisplayUtils.dp(25));
        }

        // Fonts
        priceView = (PriceView) findViewById(R.id.price_view);
        // Text height is 39dp on tablets and 17dp on phones, the same sizes CheckItemView uses for
        // its prices.
        priceView.setTextHeight(DisplayUtils.isTablet() ? DisplayUtils.dp(39) : DisplayUtils.dp(17));

        TextView totalLabelView = (TextView) findViewById(R.id.total_text_view);
        totalLabelView.setTypeface(FontManager.getTypeface(FontManager.Font.Light));

        if(!DisplayUtils.isTablet()) {
            shareButton = ((Button) findViewById(R.id.share_button));
            shareButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Clicks that come before setBasket has been called do nothing.
                    if (basket != null) {
                        // Starting at negative infinity lets any real price win. Ties keep the
                        // earlier item, so prices 100, 250, 250 pick the second item. An empty
                        // basket leaves hiPriceItem null, and that null is what shareItem
                        // receives.
                        double price = Double.NEGATIVE_INFINITY;
                        ItemCard hiPriceItem = null;
                        for (int i = 0; i < basket.items.size(); i++) {
                            if (basket.items.get(i).itemCard.price.price > price) {
                                // The stored maximum keeps the full price, so 249.9 is kept as 249.9
                                // for later comparisons.
                                price = basket.items.get(i).itemCard.price.price;
                                hiPriceItem = basket.items.get(i).itemCard;
                            }
                        }
                        NavigationActivity.getInstance().shareItem(hiPriceItem, null, true);
                    }
                }
            });

            goToMainButton = ((Button) findViewById(R.id.go_to_main_button));
            goToMainButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The referenced delegate may already have been garbage-collected, in which
                    // case the click is dropped.
                    if (delegate.get() != null) {
                        delegate.get().onGoToMainClicked();
                    }
                }
            });

            buttonsContainer = ((LinearLayout) findViewById(R.id.buttons_container));
            if (showButtons) {
                buttonsContainer.setVisibility(View.VISIBLE);
            } else {
                buttonsContainer.setVisibility(View.GONE);
            }
        }
    }

    public void setDelegate(CheckBottomButtonsDelegate newDelegate)
    {
        // The weak reference does not keep the delegate alive, and passing null clears it.
        delegate = new WeakReference<CheckBottomButtonsDelegate>(newDelegate);
    }

    public void setBasket(Basket newBasket)
    {
        basket = newBasket;

        // Needs a non-null basket. The total is shown at once, and the share button reads this
        // same basket on its next click.
        priceView.setPrice(basket.totalPrice);
    }

    /**
     * Updates the stored flag and the container's visibility; GONE also removes the container's
     * space from the layout. The container is only looked up on phones.
     */
    public void setShowButtons(boolean show)
    {
        showButtons = show;
        if (showButtons) {
            buttonsContainer.setVisibility(View.VISIBLE);
        } else {
            buttonsContainer.setVisibility(View.GONE);
        }
    }

    /**
     * Implemented by the owner of this view to handle the go-to-main button.
     */
    public interface CheckBottomButtonsDelegate
    {
        public void onGoToMainClicked();
    }
}
