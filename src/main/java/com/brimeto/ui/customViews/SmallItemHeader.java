/*
 * Product header with a marquee title, a price and a buy button. setItemCard fills the views and
 * chooses the button's state from the item's flags. A click forwards the item to a weakly held
 * BuyDelegate and, unless the item is a preorder, disables the button. setBuyButtonLoading then
 * re-derives the button's state from the same item.
 */
package com.brimeto.ui.customViews;

import android.content.Context;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.brimeto.BasketUtils;
import com.brimeto.R;
import com.brimeto.core.CoreUtils;
import com.brimeto.core.FontManager;
import com.brimeto.core.error.ErrorDescriptor;
import com.brimeto.core.data.item.ItemCard;

import java.lang.ref.WeakReference;

public class SmallItemHeader extends RelativeLayout {
	private BuyButton buyButton;
	private TextView titleView;
	private PriceView priceView;
	private WeakReference<BuyDelegate> delegate = new WeakReference<>(null);
	private ItemCard itemCard;

	public SmallItemHeader(Context context) {
		super(context);
		init();
	}

	public SmallItemHeader(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}

	public SmallItemHeader(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init();
	}

	private void init() {
		LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		inflater.inflate(R.layout.small_item_header, this, true);

		titleView = (TextView) findViewById(R.id.item_title_view);
		titleView.setTypeface(FontManager.loadTypeface(FontManager.Font.Regular));
		// A marquee scrolls only when the text is single-line, scrolls horizontally and is
		// selected; a repeat limit of -1 repeats forever.
		titleView.setSingleLine(true);
		titleView.setHorizontallyScrolling(true);
		titleView.setEllipsize(TextUtils.TruncateAt.MARQUEE);
		titleView.setMarqueeRepeatLimit(-1);
		titleView.setFreezesText(true);
		titleView.setFocusable(true);
		titleView.setFocusableInTouchMode(true);
		titleView.setSelected(true);

		buyButton = (BuyButton) findViewById(R.id.buy_button);
		buyButton.setVisibility(GONE);
		buyButton.setOnClickListener(new BuyButtonClickListener());

		priceView = (PriceView) findViewById(R.id.item_price);
		priceView.setTextHeight(CoreUtils.dpToPx(25));
	}

	public void setDelegate(BuyDelegate delegate) {
		this.delegate = new WeakReference<SmallItemHeader.BuyDelegate>(delegate);
	}

	public void setItemCard(ItemCard item) {
		this.itemCard = item;
		titleView.setText(item.buildTitle());
		// The int cast drops any fractional part of the price.
		priceView.setPrice((int) item.price.price);
		// INVISIBLE rather than GONE keeps the layout from shifting when the price is hidden.
		if (item.price.price > 0 && !itemCard.isItemNotInStock()) {
			this.priceView.setVisibility(View.VISIBLE);
		} else {
			this.priceView.setVisibility(View.INVISIBLE);
		}

		// The checks run in order, so a preorder item takes the preorder state even if it is also
		// coming soon or cannot be bought.
		if (itemCard.isPreorder()) {
			buyButton.setShowProgressInDisable(false);
			buyButton.setEnabled(true);
			buyButton.setPreorderState();
		} else if (itemCard.isComingSoon()) {
			buyButton.setShowProgressInDisable(false);
			buyButton.setEnabled(false);
			buyButton.setComingSoonState();
		} else if (itemCard.isCertWarrantyPlus()) {
			buyButton.setVisibility(View.GONE);
		} else if (!itemCard.userCanBuy()) {
			buyButton.setShowProgressInDisable(false);
			buyButton.setEnabled(false);
		} else {
			buyButton.setShowProgressInDisable(true);
			buyButton.setEnabled(true);
		}
	}

	public void setBuyButtonLoading(boolean value) {
		if (value) {
			buyButton.setShowProgressInDisable(true);
			buyButton.setEnabled(false);
		} else {
			// Reads itemCard, so this must be called only after setItemCard, or the null item
			// throws.
			if (!itemCard.userCanBuy()) {
				buyButton.setShowProgressInDisable(false);
				buyButton.setEnabled(false);
			} else {
				buyButton.setShowProgressInDisable(true);
				buyButton.setEnabled(true);
			}
		}
	}

	private class BuyButtonClickListener implements OnClickListener {

		@Override
		public void onClick(View v) {
			// Without a delegate or a network, a snackbar shows the description of ErrorDescriptor
			// code 3 instead.
			if (delegate.get() != null && CoreUtils.isNetworkAvailable()) {
				if (SmallItemHeader.this.itemCard != null) {
					// An empty store id is passed to the delegate.
					delegate.get().buyButtonClicked(SmallItemHeader.this.itemCard, "");
					// A preorder skips the basket animation and keeps the button enabled; other
					// items stay disabled until setBuyButtonLoading(false) or setItemCard.
					if (!itemCard.isPreorder()) {
						BasketUtils.animateAddToBasket(buyButton, false, false);
						buyButton.setShowProgressInDisable(true);
						buyButton.setEnabled(false);
					}
				}
			} else {
				CoreUtils.showSnackbar(new ErrorDescriptor(3).errorDescription);
			}
		}
	}

	public interface BuyDelegate {
		public void buyButtonClicked(ItemCard itemCard, String storeId);
	}
}
