/*
 * Shows a rating, a buy button and a compare button for one item card in the tablet list.
 * setItemCard binds the card and resets the buttons. A buy click sends the card to a fresh
 * BasketDataModel and keeps the button disabled until its listener reports a result for the same
 * article. The listener is removed on detach and set again on attach, so replies reach the view
 * only while it is in a window. The compare button either opens the comparison screen or adds the
 * card to CompareManager.
 */
package com.brimeto.ui.fragments.items.itemsList.tablet;

import android.content.Context;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.brimeto.R;
import com.brimeto.App;
import com.brimeto.CompareAnimator;
import com.brimeto.core.FontManager;
import com.brimeto.core.CompareManager;
import com.brimeto.core.errors.BasketError;
import com.brimeto.core.data.bunnyObjects.AddItemResult;
import com.brimeto.core.data.bunnyObjects.BasketStateResult;
import com.brimeto.core.data.item.ItemCard;
import com.brimeto.core.dataModels.bunny.BasketDataModel;
import com.brimeto.core.DisplayUtils;
import com.brimeto.ui.activities.NavigationActivity;
import com.brimeto.ui.customViews.ProgressSVGButton;
import com.brimeto.ui.customViews.StarRatingView;

import java.util.ArrayList;

public class ItemButtonsView	extends LinearLayout {

	/**
	 * Created on each buy click and kept so the attach and detach callbacks can rewire the
	 * listener; both stay null until the first click.
	 */
	private InnerBasketDataModelDelegate innerBasketDataModelDelegate;
	private ItemCard itemCardToShow;
	private BasketDataModel basketDataModel;

	private LinearLayout buttonsContainer;
	private StarRatingView starRatingView;
	private ProgressSVGButton buyButton;
	private Button compareButton;

	public ItemButtonsView(Context context) {
		super(context);
		init();
	}

	public ItemButtonsView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init();
	}

	public ItemButtonsView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}

	private void init() {
		LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(
			    Context.LAYOUT_INFLATER_SERVICE);
		inflater.inflate(R.layout.item_buttons_view, this, true);
		
		starRatingView = (StarRatingView)this.findViewById(R.id.star_view);
		starRatingView.setRowStyle(StarRatingView.RowStyle.Single);
		starRatingView.setSizeStyle(StarRatingView.SizeStyle.VeryBig);
		// The rating is a single very big row with a short caption, its text size converted from
		// 22dp to pixels.
		starRatingView.setTextSize(DisplayUtils.dpToPx(22));
		starRatingView.setTextStyle(StarRatingView.TextStyle.Short);

		buttonsContainer = (LinearLayout)this.findViewById(R.id.buttons_container);

		buyButton = (ProgressSVGButton)this.findViewById(R.id.buy_button);
		// The label is a TextView placed inside the ProgressSVGButton and centred by FrameLayout
		// params, with a colour selector that follows the button's state.
		TextView btnTitlte = new TextView(App.context);
		btnTitlte.setLayoutParams(new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT, Gravity.CENTER));
		btnTitlte.setTypeface(FontManager.getTypeface(FontManager.Font.Regular));
		btnTitlte.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 16);
		btnTitlte.setTextColor(getResources().getColorStateList(R.color.basket_button_text_selector));
		btnTitlte.setText("Купить");
		buyButton.addView(btnTitlte);
		buyButton.setSmallCornerRadius();
		buyButton.setOnClickListener(new BuyButtonClickListener());

		compareButton = (Button)this.findViewById(R.id.compare_button);
		compareButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
			    // If the item is already in the compare list, this opens the comparison screen.
			    // Otherwise it adds the item, updates the label and plays the compare animation.
			    if (itemCardToShow != null) {
                    if (CompareManager.getInstance().containsArticle(itemCardToShow.article)) {
                        NavigationActivity.getInstance().onCompareSelected();
                    } else if (itemCardToShow != null) {
                        CompareManager.getInstance().addToCompare(itemCardToShow, "Catalog");
                        compareButton.setText("К сравнению");
                        CompareAnimator.animate(compareButton);
                    }
			    }
			}
		});
	}

	@Override
	protected void onAttachedToWindow() {
		super.onAttachedToWindow();

		// Restores the listener removed in onDetachedFromWindow, and only once a buy click has
		// created both objects.
		if (basketDataModel != null && innerBasketDataModelDelegate != null)
			basketDataModel.setListener(innerBasketDataModelDelegate);
	}

	@Override
	protected void onDetachedFromWindow() {
		super.onDetachedFromWindow();

		if (basketDataModel != null)
			basketDataModel.setListener(null);
	}

	public void setItemCard(ItemCard itemCard) {
		itemCardToShow = itemCard;
		// Re-enabling here clears the pending state left by a previous card, so a reused view
		// starts with an active button.
		buyButton.setEnabled(true);

		if (itemCardToShow.rating != null) {
			starRatingView.setVisibility(View.VISIBLE);
			starRatingView.setNumberOfComments(itemCardToShow.rating.votes);
			// The cast truncates, so 4.7 stars show as 4.
			starRatingView.setCurrentRating((int)itemCardToShow.rating.stars);
		} else {
			// INVISIBLE rather than GONE keeps the rating's space, so the buttons stay in place
			// whether or not a card has a rating.
			starRatingView.setVisibility(View.INVISIBLE);
		}

		// The label reflects CompareManager at bind time, and afterwards changes only through this
		// view's own compare click.
		if (CompareManager.getInstance().containsArticle(itemCardToShow.article))
			compareButton.setText("К сравнению");
		else
			compareButton.setText("Сравнить");
	}

	public void setButtonsEnabled(boolean enabled) {
		// Hides the whole buttons container rather than disabling the buttons, freeing its space.
		if (!enabled)
			buttonsContainer.setVisibility(View.GONE);
		else
			buttonsContainer.setVisibility(View.VISIBLE);
	}

	private class BuyButtonClickListener implements OnClickListener {

		@Override
		public void onClick(View v) {
			if (itemCardToShow != null) {
				// The button stays disabled, showing progress, until the basket replies or the
				// view is bound to another card.
				buyButton.setShowProgressInDisable(true);
				buyButton.setEnabled(false);

				// Because each click replaces both objects, the attach callback rewires only the
				// latest model.
				basketDataModel = new BasketDataModel();
				innerBasketDataModelDelegate = new InnerBasketDataModelDelegate();
				basketDataModel.setListener(innerBasketDataModelDelegate);
				basketDataModel.addItem(itemCardToShow);
			}
		}
	}

	private class InnerBasketDataModelDelegate	implements BasketDataModel.BasketListener {

		/**
		 * This and the other empty callbacks are required by BasketListener and do nothing here.
		 */
		@Override
		public void currentStateReceived(BasketStateResult basketState) {}

		@Override
		public void currentStateReceivedWithError(BasketError basketError, ArrayList<BasketError> basketInternalErrors) {}

		@Override
		public void itemAdded(AddItemResult result) {
			// Only a reply for the article now shown re-enables the button, so a late reply about
			// a card this view showed earlier leaves the current card's button alone.
			if (itemCardToShow != null && itemCardToShow.article == result.article)
				buyButton.setEnabled(true);
		}

		@Override
		public void itemAddedWithError(BasketError basketError, ArrayList<BasketError> basketInternalErrors, int article) {
			// A failure restores the button the same way, so the user can try again.
			if (itemCardToShow != null && itemCardToShow.article == article)
				buyButton.setEnabled(true);
		}

		@Override
		public void itemNumberInBasketChanged(int number) {}

		@Override
		public void quickOrderDone(BasketStateResult basketState) {}

		@Override
		public void quickOrderDoneWithError(BasketError basketError, ArrayList<BasketError> basketInternalErrors) {}

        @Override
        public void basketResetted() {
        }

        @Override
        public void basketResettedWithError(BasketError basketError, ArrayList<BasketError> basketInternalErrors) {
        }
	}
}
