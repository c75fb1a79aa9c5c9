/*
 * Shows the basket total and the order button. init inflates the cell, sizes the price text for
 * phone or tablet, sets fonts, and forwards button clicks to a weakly held OrderListener.
 * setBasket updates the displayed total. setButtonState enables or disables the button and sets
 * its progress-indicator flag.
 */
package com.brimeto.ui.fragments.basket;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.brimeto.R;
import com.brimeto.core.DisplayUtils;
import com.brimeto.core.FontManager;
import com.brimeto.core.data.bunnyObjects.Basket;
import com.brimeto.ui.customViews.BasketCustomButton;
import com.brimeto.ui.customViews.PriceView;

import java.lang.ref.WeakReference;

/**
 * кнопка заявка на заказ
 */
public class BasketMakeOrderCell extends FrameLayout
{
	private PriceView priceView;
	private BasketCustomButton makeOrderButton;

	public interface OrderListener
	{
		public void onMakeOrderClick();
	}

	/**
	 * The weak reference starts empty, so presses before setDelegate, or after the listener is
	 * garbage-collected, do nothing.
	 */
	private WeakReference<OrderListener> delegate = new WeakReference<OrderListener>(null);

	public BasketMakeOrderCell(Context context)
	{
		super(context);
		init();
	}

	public BasketMakeOrderCell(Context context, AttributeSet attrs, int defStyle)
	{
		super(context, attrs, defStyle);
		init();
	}

	private void init()
	{
		LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		inflater.inflate(R.layout.basket_make_order_cell, this, true);

		// Leaves 25 dp of space below the cell's content.
		setPadding(0, 0, 0, DisplayUtils.dp(25));
		priceView = (PriceView) findViewById(R.id.price_view);

		// The price text is 39 dp high on tablets and 17 dp on phones, the same sizes used by
		// BasketItemView.
		if (DisplayUtils.isTablet())
			priceView.setTextHeight(DisplayUtils.dp(39));
		else
			priceView.setTextHeight(DisplayUtils.dp(17));

		makeOrderButton = (BasketCustomButton) findViewById(R.id.make_order_button);
		makeOrderButton.setTypeface(FontManager.getTypeface(FontManager.Font.Regular));

		makeOrderButton.setOnClickListener(new OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				if (delegate.get() != null)
					delegate.get().onMakeOrderClick();
			}
		});

		TextView view = (TextView) findViewById(R.id.total_text_view);
		view.setTypeface(FontManager.getTypeface(FontManager.Font.Light));
	}

	public void setBasket(Basket basket)
	{
		priceView.setPrice(basket.totalPrice);
	}

	public void setDelegate(OrderListener listener)
	{
		delegate = new WeakReference<OrderListener>(listener);
	}

	/**
	 * The indicator flag is passed to setShowProgressInDisable before setEnabled is called, so the
	 * flag is already set when the enabled state changes. For example, (false, true) and (false,
	 * false) both disable the button and differ only in that flag.
	 */
	public void setButtonState(boolean enabled, boolean indicator)
	{
		makeOrderButton.setShowProgressInDisable(indicator);
		makeOrderButton.setEnabled(enabled);
	}
}
