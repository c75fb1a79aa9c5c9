/*
 * Shows a compact product tile. init inflates the layout, finds the price, name and image views,
 * and sizes the text differently for phones and tablets. setItem later fills these views from an
 * ItemCard. A click reports the item's article number to a weakly held listener set through
 * setDelegate, and touch handling dims the tile while a press is held.
 */
package com.brimeto.ui.customViews;

import android.content.Context;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.brimeto.R;
import com.brimeto.core.DisplayUtils;
import com.brimeto.core.FontManager;
import com.brimeto.core.data.item.ItemCard;

import java.lang.ref.WeakReference;

public class SmallItemView extends RelativeLayout
{
	private static final String TAG = SmallItemView.class.getSimpleName();

	/**
	 * Held weakly, so the tile does not keep the listener alive; it starts empty, so clicks before
	 * setDelegate do nothing.
	 */
	private WeakReference<ItemClickListener> delegate = new WeakReference<ItemClickListener>(null);

	private PriceView priceView;
	private TextView nameView;
	private MMItemImageView imageView;
	private Runnable pressRunnable;

	private ItemCard item;

	public SmallItemView(Context context)
	{
		super(context);
		init();
	}

	public SmallItemView(Context context, AttributeSet attrs, int defStyle)
	{
		super(context, attrs, defStyle);
		init();
	}

	public void init()
	{
		LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		inflater.inflate(R.layout.small_item_view, this, true);

		imageView = (MMItemImageView) findViewById(R.id.item_image);

		setOnClickListener(new OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				// Clicks before setItem, or after the listener has been garbage-collected, are
				// ignored.
				if (delegate.get() != null && item != null)
				{
					delegate.get().onArticleSelected(item.article);
				}
			}
		});

		priceView = (PriceView) findViewById(R.id.price);

		if (!DisplayUtils.isTablet())
			priceView.setTextHeight(DisplayUtils.dp(30));
		else
			priceView.setTextHeight(DisplayUtils.dp(45));

		nameView = (TextView) findViewById(R.id.item_name);
		nameView.setTypeface(FontManager.getTypeface(FontManager.Font.Light));

		if (!DisplayUtils.isTablet())
		{
			nameView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 9);
			nameView.setMaxLines(2);
		}
		else
		{
			nameView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
			nameView.setMaxLines(1);
		}
		// Assigns a generated id when none came from the layout, so the tile has an id after init.
		if (this.getId() == View.NO_ID)
			this.setId(DisplayUtils.generateViewId());
	}

	@Override
	protected void onDetachedFromWindow()
	{
		super.onDetachedFromWindow();
		// Removes any pending dim so it cannot run after the tile is detached.
		removeCallbacks(pressRunnable);
	}

	@Override
	public boolean dispatchTouchEvent(MotionEvent ev)
	{
		// On press, dimming to 30% alpha is scheduled after the tap timeout, so a quick tap
		// releases before it fires and the tile does not flicker. On release or cancel, the
		// pending dim is removed and full opacity is restored.
		if (ev.getAction() == MotionEvent.ACTION_DOWN)
		{
			pressRunnable = new Runnable()
			{
				@Override
				public void run()
				{
					setAlpha(.3f);
				}
			};

			postDelayed(pressRunnable, ViewConfiguration.getTapTimeout());

		}
		else if (ev.getAction() == MotionEvent.ACTION_CANCEL
				|| ev.getAction() == MotionEvent.ACTION_UP)
		{
			removeCallbacks(pressRunnable);
			if (getAlpha() != 1f)
			{
				setAlpha(1f);
			}
		}
		// The event still goes through normal dispatch, so the click listener fires as usual.
		return super.dispatchTouchEvent(ev);
	}

	public static interface ItemClickListener
	{
		public void onArticleSelected(int article);
	}

	public void setDelegate(ItemClickListener bestSellerCell)
	{
		this.delegate = new WeakReference<ItemClickListener>(bestSellerCell);
	}

	public void setItem(ItemCard item)
	{
		this.item = item;

		// item must not be null here. The price is truncated to an int, and the name is the brand
		// title and the title joined by a space.
		priceView.setPrice((int) this.item.price.price);
		nameView.setText(this.item.info.brandTitle + " " + this.item.info.title);

		imageView.loadArticle(this.item.article, 0);
	}
}
