/*
 * Renders one basket line. init inflates the row and sets up minus and plus SVG buttons plus a
 * whole-row click; each click is forwarded, with the current BasketItem, to a weakly held
 * BasketItemListener. setItemToShow fills the image, label, count and price, and adds or removes
 * an error message view below the row depending on the item's errors. A held press dims the row,
 * and dispatchDraw adds a hairline divider along the bottom.
 */
package com.brimeto.ui.fragments.basket;

import android.animation.LayoutTransition;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.brimeto.App;
import com.brimeto.R;
import com.brimeto.core.DisplayUtils;
import com.brimeto.core.FontManager;
import com.brimeto.core.data.bunnyObjects.BasketItem;
import com.brimeto.ui.customViews.InfoMessageView;
import com.brimeto.ui.customViews.MMItemImageView;
import com.brimeto.ui.customViews.PriceView;
import com.brimeto.ui.customViews.SVGButton;

import java.lang.ref.WeakReference;
import java.util.ArrayList;

public class BasketItemView extends LinearLayout
{
	private static final String TAG = BasketItemView.class.getSimpleName();

	/**
	 * One paint shared by all rows, set up once in the static block with the line colour from
	 * resources.
	 */
	private static Paint dividerPaint = new Paint();

	static
	{
		dividerPaint.setAntiAlias(true);
		dividerPaint.setColor(App.instance.getResources().getColor(R.color.lines_gray_color));
	}

	private SVGButton decreaseButton;
	private SVGButton increaseButton;

	private MMItemImageView imageView;
	private TextView labelView;
	private TextView countView;

	private PriceView priceView;

	private BasketItem item;
	private InfoMessageView errorView;

	public interface BasketItemListener
	{
		public void onItemClick(BasketItem item);

		public void onIncreaseClick(BasketItem item);

		public void onDecreaseClick(BasketItem item);
	}

	private WeakReference<BasketItemListener> delegate = new WeakReference<BasketItemListener>(null);

	public BasketItemView(Context context)
	{
		super(context);
		init();
	}

	public BasketItemView(Context context, AttributeSet attrs, int defStyle)
	{
		super(context, attrs, defStyle);
		init();
	}

	public void init()
	{
		LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		inflater.inflate(R.layout.basket_item_order, this, true);

		// The 9 dp bottom padding leaves space between the content, including any added error
		// view, and the divider drawn at the very bottom edge.
		setPadding(0, 0, 0, DisplayUtils.dp(9));

		setOrientation(LinearLayout.VERTICAL);
		// With a LayoutTransition, adding or removing the error view in setItemToShow is animated
		// instead of jumping.
		setLayoutTransition(new LayoutTransition());

		imageView = (MMItemImageView) findViewById(R.id.item_basket_image);
		labelView = (TextView) findViewById(R.id.basket_item_label);

		decreaseButton = (SVGButton) findViewById(R.id.decrease_items);
		decreaseButton.setImageUrls("images/decrease_label.svg", "images/decrease_label_pressed.svg");
		increaseButton = (SVGButton) findViewById(R.id.increase_items);
		increaseButton.setImageUrls("images/increase_label.svg", "images/increase_label_pressed.svg");

		decreaseButton.setOnClickListener(new OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				// Each handler passes whatever item was last given to setItemToShow, which is null
				// until the first call. Nothing is sent if the listener has been
				// garbage-collected.
				if (delegate.get() != null)
					delegate.get().onDecreaseClick(item);
			}
		});
		increaseButton.setOnClickListener(new OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				if (delegate.get() != null)
					delegate.get().onIncreaseClick(item);
			}
		});

		setOnClickListener(new OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				if (delegate.get() != null)
					delegate.get().onItemClick(item);
			}
		});
		countView = (TextView) findViewById(R.id.count_of_items);
		countView.setTypeface(FontManager.getTypeface(FontManager.Font.Light));

		priceView = (PriceView) findViewById(R.id.basket_item_price);
		if (DisplayUtils.isTablet())
			priceView.setTextHeight(DisplayUtils.dp(39));
		else
			priceView.setTextHeight(DisplayUtils.dp(17));
	}

	@Override
	protected void onDetachedFromWindow()
	{
		super.onDetachedFromWindow();
		removeCallbacks(pressRunnable);
	}

	@Override
	protected void dispatchDraw(Canvas canvas)
	{
		super.dispatchDraw(canvas);
		// The divider is inset on both sides, 20 dp on tablets and 15 dp on phones, and is half a
		// dp high at the bottom edge.
		int left = DisplayUtils.isTablet() ? DisplayUtils.dp(20) : DisplayUtils.dp(15);
		canvas.drawRect(left, getMeasuredHeight() - DisplayUtils.dp(.5f), getMeasuredWidth() - left, getMeasuredHeight(), dividerPaint);
	}

	private Runnable pressRunnable;

	/**
	 * Handled in onTouchEvent, so the row only sees events that no child consumed, such as presses
	 * that miss the plus and minus buttons.
	 */
	@Override
	public boolean onTouchEvent(MotionEvent event)
	{
		// Dimming to 30% alpha is posted after the tap timeout; release or cancel removes the
		// pending dim and resets alpha to 1.
		if (event.getAction() == MotionEvent.ACTION_DOWN)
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
		else if (event.getAction() == MotionEvent.ACTION_CANCEL
				|| event.getAction() == MotionEvent.ACTION_UP)
		{
			removeCallbacks(pressRunnable);
			if (getAlpha() != 1f)
			{
				setAlpha(1f);
			}
		}
		return super.onTouchEvent(event);
	}

	public void setDelegate(BasketItemListener listener)
	{
		delegate = new WeakReference<BasketItemListener>(listener);
	}

	public void setItemToShow(BasketItem basketItem)
	{
		item = basketItem;

		imageView.loadImage(basketItem.itemCard.article, true);

		labelView.setText(basketItem.itemCard.info.brandTitle + " " + basketItem.itemCard.info.title);
		// Tablets show the count with a lower-case unit suffix and phones with an upper-case one.
		countView.setText(basketItem.count + (DisplayUtils.isTablet() ? " шт." : " ШТ."));
		// The price is truncated to an int before display.
		priceView.setPrice((int) basketItem.itemCard.price.price);

		// With no errors, the error view is removed and dropped, so the next item with errors
		// creates a new one.
		if (basketItem.itemErrors == null || basketItem.itemErrors.isEmpty())
		{
			removeView(errorView);
			errorView = null;
		}
		else
		{
			// An existing error view is reused; if it is already attached, only its text and
			// layout params change.
			if (errorView == null)
				errorView = new InfoMessageView(App.instance);
			ArrayList<String> errors = basketItem.itemErrors;
			// Errors are joined with line breaks, so two errors "A" and "B" give "A\nB".
			String text = "";
			for (int i = 0; i < errors.size(); i++)
			{
				if (text.equals(""))
					text += errors.get(i);
				else
					text += ("\n" + errors.get(i));
			}
			errorView.setText(text);
			// Full width, with 15 dp left, 10 dp right and 9 dp top margins; the view is added as
			// the last child, below the inflated row.
			LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
			params.leftMargin = DisplayUtils.dp(15);
			params.rightMargin = DisplayUtils.dp(10);
			params.topMargin = DisplayUtils.dp(9);
			errorView.setLayoutParams(params);
			// Adding only when the view has no parent avoids adding it twice, which would throw.
			if (errorView.getParent() == null)
				addView(errorView);
		}
	}
}
