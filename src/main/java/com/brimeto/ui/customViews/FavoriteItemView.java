/*
 * Binds one saved item as a row in a favorites list, showing its image, brand and title, price and
 * benefits, with buttons to compare, add to basket and toggle the favorite mark. setItemToShow
 * fills every field from an ItemCard and can be called again on the same view. The button
 * listeners and the async callbacks all read the shared item field, so a reply is applied only if
 * it still concerns the article on screen. Row taps go to a weakly held delegate. Touch handling
 * dims the row after the tap timeout and restores it on release, and a thin inset separator is
 * drawn under the children.
 */
package com.brimeto.ui.customViews;

import android.animation.LayoutTransition;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.brimeto.App;
import com.brimeto.CompareAnimator;
import com.brimeto.R;
import com.brimeto.core.CompareManager;
import com.brimeto.core.DisplayUtils;
import com.brimeto.newCore.dataProviders.FavoritesDataProvider;
import com.brimeto.core.FontManager;
import com.brimeto.core.errors.BasketError;
import com.brimeto.core.data.bunnyObjects.AddItemResult;
import com.brimeto.core.data.bunnyObjects.BasketStateResult;
import com.brimeto.core.data.item.ItemCard;
import com.brimeto.core.dataModels.bunny.BasketDataModel;
import com.brimeto.core.dataModels.bunny.FavoritesDataModel;
import com.brimeto.ui.activities.NavigationActivity;

import java.lang.ref.WeakReference;
import java.util.ArrayList;

public class FavoriteItemView extends LinearLayout
{
    private static final String TAG = FavoriteItemView.class.getSimpleName();
    /**
     * Shared by all instances and set up in the static block, so App.context must already hold a
     * context when this class is first loaded.
     */
    private static Paint linePaint = new Paint();

    private BenefitsView benefitsView;
    private Button compareButton;
    private TextView label;
    private MMItemImageView itemImage;
    private BasketCustomButton buyButton;
    private ProgressSVGButton favoriteButton;
    private PriceView price;

    private Runnable pendingPress;

    private ItemCard item;
    /**
     * Weak so the row does not keep its listener alive; it starts as an empty reference, so row
     * taps are ignored until setDelegate is called.
     */
    private WeakReference<ItemCellsWrapper.ItemClickListener> delegate = new WeakReference<>(null);

    /**
     * Created on the first favorite tap and then reused for every later tap on this view.
     */
    private FavoritesDataModel favoritesModel;
    private FavoritesCallback favoritesListener;
    /**
     * Replaced on each buy tap; these fields keep the model and its callback referenced by this
     * view while the request runs.
     */
    private BasketDataModel basketModel;
    private BasketCallback basketListener;

    static
    {
        linePaint.setAntiAlias(true);
        linePaint.setColor(App.context.getResources().getColor(R.color.lines_gray_color));
    }

    public FavoriteItemView(Context context)
    {
        super(context);
        setUpViews();
    }

    public FavoriteItemView(Context context, AttributeSet attrs, int defStyle)
    {
        super(context, attrs, defStyle);
        setUpViews();
    }

    /**
     * Must run before setItemToShow, since that method uses the views looked up here; the layout
     * is inflated straight into this LinearLayout.
     */
    public void setUpViews()
    {
        LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        inflater.inflate(R.layout.favorite_item_view, this, true);

        // The 9 dp bottom padding leaves the strip where dispatchDraw paints the separator.
        setPadding(0, 0, 0, DisplayUtils.dpToPx(9));
        setOrientation(VERTICAL);
        // Animates child changes such as the price switching between visible and invisible.
        setLayoutTransition(new LayoutTransition());

        itemImage = (MMItemImageView) findViewById(R.id.item_basket_image);
        label = (TextView) findViewById(R.id.basket_item_label);
        label.setTypeface(FontManager.getTypeface(FontManager.Font.Regular));

        setOnClickListener(new OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                if (delegate.get() != null)
                {
                    // Passes the current item, which is still null if setItemToShow has not been
                    // called.
                    delegate.get().itemClicked(item);
                }
            }
        });

        price = (PriceView) findViewById(R.id.basket_item_price);
        price.setTextHeight(DisplayUtils.dpToPx(39));

        buyButton = (BasketCustomButton) findViewById(R.id.buy_button);

        compareButton = (Button) findViewById(R.id.compare_button);
        compareButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                // Tapping an article that is already in compare opens the compare screen.
                // Otherwise the tap adds the article, updates the label and plays the animation.
                if (item != null && CompareManager.getInstance().containsArticle(item.article))
                {
                    NavigationActivity.getInstance().onCompareSelected();
                }
                else
                {
                    if (item != null)
                    {
                        CompareManager.getInstance().addToCompare(item, "WishList");
                        compareButton.setText("К сравнению");
                        CompareAnimator.animate(compareButton);
                    }
                }
            }
        });

        favoriteButton = (ProgressSVGButton) findViewById(R.id.favorite_button);
        // At this point item is null, so the button gets the not-added icon until an item is
        // bound.
        updateFavoriteButton();
        favoriteButton.setOnClickListener(new FavoriteClickListener());

        benefitsView = (BenefitsView) findViewById(R.id.benefits_view);
        benefitsView.setMainTextColor(Color.BLACK);
        benefitsView.setMainTextSize(22);
        benefitsView.setMainTextTypeFace(FontManager.getTypeface(FontManager.Font.Regular));
        benefitsView.setBulletColor(Color.BLACK);
        benefitsView.setBulletSize(22);
        benefitsView.setBulletTypeFace(FontManager.getTypeface(FontManager.Font.Regular));
        benefitsView.setParagraphMargin(DisplayUtils.dpToPx(14));
    }

    @Override
    protected void onDetachedFromWindow()
    {
        super.onDetachedFromWindow();
        // Drops a dimming press that is still waiting, so it cannot fire after the row leaves the
        // window.
        removeCallbacks(pendingPress);
    }

    @Override
    protected void dispatchDraw(Canvas canvas)
    {
        super.dispatchDraw(canvas);

        // Inset of the separator from each side: 20 dp on tablets, 15 dp otherwise.
        int delta = DisplayUtils.dpToPx(DisplayUtils.isTablet() ? 20 : 15);

        // Drawn after the children so it sits on top, as a 0.5 dp strip flush with the bottom
        // edge, running from delta to width minus delta.
        canvas.drawRect(delta, getMeasuredHeight() - DisplayUtils.dpToPx(0.5), getMeasuredWidth() - delta, getMeasuredHeight(), linePaint);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event)
    {
        if (event.getAction() == MotionEvent.ACTION_DOWN)
        {
            // The dimming runs only if the finger stays down past the tap timeout, so quick taps
            // do not flash the row.
            pendingPress = new Runnable()
            {
                @Override
                public void run()
                {
                    FavoriteItemView.this.setAlpha(0.3f);
                }
            };
            postDelayed(pendingPress, ViewConfiguration.getTapTimeout());
        }
        else if (event.getAction() == MotionEvent.ACTION_CANCEL || event.getAction() == MotionEvent.ACTION_UP)
        {
            // Release or cancel aborts a pending dim and undoes one that already ran.
            removeCallbacks(pendingPress);
            if (this.getAlpha() != 1.0f)
            {
                setAlpha(1.0f);
            }
        }

        // The base handler still receives every event, so the click listener set in setUpViews
        // fires normally.
        return super.onTouchEvent(event);
    }

    public void setDelegate(ItemCellsWrapper.ItemClickListener delegate)
    {
        this.delegate = new WeakReference<>(delegate);
    }

    /**
     * newItem must not be null, because its fields are read right away. Rebinding the same article
     * leaves the favorite button as it is, so a view whose favorite request is still running stays
     * disabled. A new article resets the button to enabled.
     */
    public void setItemToShow(ItemCard newItem)
    {
        if (item == null || item.article != newItem.article)
        {
            favoriteButton.setEnabled(true);
        }
        item = newItem;

        itemImage.loadArticleImage(item.article, 0);
        label.setText(item.info.brandTitle + " " + item.info.title);
        // The cast drops the fraction, so a price of 499.9 is passed as 499.
        price.setPrice((int) item.price.price);
        // A price below 1, such as 0 or 0.5, hides the price, and INVISIBLE keeps its space in the
        // layout.
        if (item.price.price < 1)
        {
            price.setVisibility(INVISIBLE);
        }
        else
        {
            price.setVisibility(VISIBLE);
        }

        // An item the user cannot order gets a disabled buy button with no progress outline. An
        // orderable one is enabled and shows the outline once a tap disables it.
        if (!item.price.userCanOrder)
        {
            buyButton.setShowProgressInDisable(false);
            buyButton.setEnabled(false);
        }
        else
        {
            buyButton.setShowProgressInDisable(true);
            buyButton.setEnabled(true);
        }

        // A fresh listener on each bind; it reads the item field when tapped, so it acts on the
        // item bound at that moment.
        buyButton.setOnClickListener(new BuyClickListener());

        // The label follows the compare state of this article at bind time.
        if (CompareManager.getInstance().containsArticle(newItem.article))
        {
            compareButton.setText("К сравнению");
        }
        else
        {
            compareButton.setText("Сравнить");
        }

        updateFavoriteButton();

        benefitsView.setBenefits(item.info.benefits);
    }

    /**
     * Takes the icon from FavoritesDataProvider rather than a local flag and turns the progress
     * outline off. Both icons share the same pressed asset, and with no item bound the not-added
     * icon is shown.
     */
    private void updateFavoriteButton()
    {
        favoriteButton.setShowProgressInDisable(false);

        if (item != null)
        {
            if (FavoritesDataProvider.getInstance().isFavorite(item.article))
            {
                favoriteButton.setImageAssets("images/item/favorites_button_added.svg", "images/item/favorites_button_pressed.svg");
            }
            else
            {
                favoriteButton.setImageAssets("images/item/favorites_button.svg", "images/item/favorites_button_pressed.svg");
            }
        }
        else
        {
            favoriteButton.setImageAssets("images/item/favorites_button.svg", "images/item/favorites_button_pressed.svg");
        }
    }

    /**
     * Toggles the favorite mark for the shown article. The button stays disabled with a moving
     * outline until a FavoritesCallback method for that article re-enables it.
     */
    private class FavoriteClickListener implements OnClickListener
    {
        @Override
        public void onClick(View vw)
        {
            if (item != null)
            {
                favoriteButton.setShowProgressInDisable(true);
                favoriteButton.setEnabled(false);
                if (favoritesModel == null)
                {
                    favoritesModel = new FavoritesDataModel();
                }
                favoritesListener = new FavoritesCallback();
                favoritesModel.setListener(favoritesListener);
                // Whether to add or remove is decided by the provider's current state, the same
                // source updateFavoriteButton reads.
                if (FavoritesDataProvider.getInstance().isFavorite(item.article))
                {
                    favoritesModel.removeItem(item.article);
                }
                else
                {
                    favoritesModel.addItem(item.article);
                }
            }
        }
    }

    /**
     * Success and error replies are handled alike: the button is re-enabled and the icon is
     * re-read from the provider, so after a failure it shows whatever state the provider holds.
     */
    private class FavoritesCallback implements FavoritesDataModel.FavoritesListener
    {
        @Override
        public void itemAdded(int articleAdded)
        {
            // The row may have been rebound to another article while the request ran, so a reply
            // for an article no longer shown is ignored.
            if (item != null && item.article == articleAdded)
            {
                favoriteButton.setEnabled(true);
                updateFavoriteButton();
            }
        }

        @Override
        public void itemAddedWithError(int articleAdded, BasketError error, ArrayList<BasketError> errors)
        {
            if (item != null && item.article == articleAdded)
            {
                favoriteButton.setEnabled(true);
                updateFavoriteButton();
            }
        }

        @Override
        public void itemRemoved(int articleRemoved)
        {
            if (item != null && item.article == articleRemoved)
            {
                favoriteButton.setEnabled(true);
                updateFavoriteButton();
            }
        }

        @Override
        public void itemRemovedWithError(int articleRemoved, BasketError error, ArrayList<BasketError> errors)
        {
            if (item != null && item.article == articleRemoved)
            {
                favoriteButton.setEnabled(true);
                updateFavoriteButton();
            }
        }

        /**
         * This view only adds and removes, so the list-fetch replies are left empty.
         */
        @Override
        public void favoritesListFetсhed(ArrayList<ItemCard> items)
        {
        }

        @Override
        public void favoritesListFetсhedWithError(BasketError error, ArrayList<BasketError> errors)
        {
        }
    }

    /**
     * Disables the buy button with its progress outline and sends the current item to a new
     * BasketDataModel; BasketCallback re-enables the button.
     */
    private class BuyClickListener implements OnClickListener
    {
        @Override
        public void onClick(View v)
        {
            buyButton.setShowProgressInDisable(true);
            buyButton.setEnabled(false);
            basketModel = new BasketDataModel();
            basketListener = new BasketCallback();
            basketModel.setListener(basketListener);
            basketModel.addItem(item);
        }
    }

    /**
     * Of the basket events only the two add results matter here. Both re-enable the button, and
     * only when the reply's article is the one still shown.
     */
    private class BasketCallback implements BasketDataModel.BasketListener
    {
        @Override
        public void currentStateReceived(BasketStateResult basketStateResult)
        {
            // no use
        }

        @Override
        public void itemAdded(AddItemResult result)
        {
            if (item != null && item.article == result.article)
            {
                buyButton.setEnabled(true);
            }
        }

        @Override
        public void itemAddedWithError(BasketError error, ArrayList<BasketError> list, int article)
        {
            if (item != null && item.article == article)
            {
                buyButton.setEnabled(true);
            }
        }

        @Override
        public void basketResetted()
        {
            // no use
        }

        @Override
        public void basketResettedWithError(BasketError basketError, ArrayList<BasketError> list)
        {
            // no use
        }

        @Override
        public void itemNumberInBasketChanged(int number)
        {
            // no use
        }

        @Override
        public void currentStateReceivedWithError(BasketError basketError, ArrayList<BasketError> list)
        {
            // no use
        }

        @Override
        public void quickOrderDone(BasketStateResult result)
        {
            // no use
        }

        @Override
        public void quickOrderDoneWithError(BasketError error, ArrayList<BasketError> errors)
        {
            // no use
        }
    }
}
