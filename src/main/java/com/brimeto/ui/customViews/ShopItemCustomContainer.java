/*
 * Draws one row of a shop list. init inflates a layout into this container, finds the name,
 * address and hours text views, renders a chevron SVG asset to a Picture and loads a clock icon
 * bitmap. Callers then fill the row through the setters. dispatchDraw paints the chevron near the
 * right edge, plus optional hairline stripes, on top of the inflated children. The highlight
 * background changes at once, while the stripe flags are only read on the next draw.
 */
package com.brimeto.ui.customViews;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Picture;
import android.graphics.RectF;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.style.ImageSpan;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.caverock.androidsvg.SVG;
import com.brimeto.App;
import com.brimeto.R;
import com.brimeto.core.DisplayUtils;
import com.brimeto.core.FontManager;

public class ShopItemCustomContainer extends RelativeLayout
{
	/**
	 * Shared by all rows and decoded only on the first init, so later rows reuse the same bitmap.
	 */
	private static Bitmap timeWorkIcon;

	private RelativeLayout highlightedContainer;
	private TextView labelShop;
	private TextView addressShop;
	private TextView timeWorkShop;
	private RectF chevronBounds = new RectF();
	private Paint linePaint;

	/**
	 * Stripes start 15 dp in from the left edge and run to the full measured width.
	 */
	private static final int stripeStartX = DisplayUtils.dp(15);
	private boolean drawTopStripe;
	private boolean drawBottomStripe;
	private Picture chevronPicture;
	private int chevronWidth;
	private int chevronHeight;

	public void init()
	{
		// The chevron is drawn from a Picture, which older hardware-accelerated canvases do not
		// support, so the row renders in software.
		setLayerType(View.LAYER_TYPE_SOFTWARE, null);

		LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		inflater.inflate(R.layout.shop_item_custom_container, this, true);

		highlightedContainer = (RelativeLayout) findViewById(R.id.shop_item_highlighted_container);

		labelShop = (TextView) findViewById(R.id.label_shop);

		addressShop = (TextView) findViewById(R.id.address_shop);
		addressShop.setTypeface(FontManager.getTypeface(FontManager.Font.Regular));

		timeWorkShop = (TextView) findViewById(R.id.time_work_shop);
		timeWorkShop.setTypeface(FontManager.getTypeface(FontManager.Font.Regular));

		this.linePaint = new Paint();
		linePaint.setColor(getResources().getColor(R.color.lines_gray_color));

		// If the asset cannot be read or parsed, the exception is only printed, leaving
		// chevronPicture null and both chevron sizes at 0.
		try
		{
			SVG svg = SVG.getFromAsset(App.instance.getAssets(), "images/chevron.svg");
			chevronPicture = svg.renderToPicture();
			chevronWidth = chevronPicture.getWidth();
			chevronHeight = chevronPicture.getHeight();
		}
		catch (Exception ex)
		{
			ex.printStackTrace();
		}

		if (timeWorkIcon == null)
		{
			timeWorkIcon = BitmapFactory.decodeResource(getResources(), R.drawable.shop_list_timework);
		}
	}

	public void setDrawTopStripe(boolean state)
	{
		drawTopStripe = state;
	}

	public void setDrawBottomStripe(boolean state)
	{
		drawBottomStripe = state;
	}

	/**
	 * True sets the inverted selector drawable as the inner container's background and false sets
	 * the normal one; the change applies immediately.
	 */
	public void setHighlitedItem(boolean state)
	{
		if (state)
			highlightedContainer.setBackgroundResource(R.drawable.shop_item_cell_selector_inverted);
		else
			highlightedContainer.setBackgroundResource(R.drawable.shop_item_cell_selector);
	}

	public ShopItemCustomContainer(Context context, AttributeSet attrs, int defStyle)
	{
		super(context, attrs, defStyle);
		init();

	}

	public ShopItemCustomContainer(Context context)
	{
		super(context);
		init();
	}

	public void setLabelShop(String string)
	{
		labelShop.setText(string);
		// The light typeface is applied again each time the name is set.
		labelShop.setTypeface(FontManager.getTypeface(FontManager.Font.Light));

	}

	public void setLabelAdress(String address)
	{
		addressShop.setText(address);
	}

	/**
	 * Builds the text as a one-character placeholder "x" covered by an ImageSpan of the shared
	 * clock icon, followed by a space and the hours. For example, "9:00-21:00" becomes icon,
	 * space, "9:00-21:00". timeWorkIcon must already have been loaded by init.
	 */
	public void setTimeWorkShop(String stringTimeWork)
	{
		SpannableStringBuilder stringImage = new SpannableStringBuilder("");
		ImageSpan operatorImage = new ImageSpan(App.instance, timeWorkIcon, ImageSpan.ALIGN_BASELINE);
		stringImage.append("x");
		stringImage.setSpan(operatorImage, 0, 1, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
		stringImage.append(" ").append(stringTimeWork);
		timeWorkShop.setText(stringImage);
	}

	@Override
	protected void dispatchDraw(Canvas canvas)
	{
		// Children are drawn first, so the chevron and stripes appear over them.
		super.dispatchDraw(canvas);

		// The chevron's left edge sits 23 dp from the right edge and its top 13 dp down. The
		// bounds use the picture's own width and height, so it is drawn unscaled.
		float startX = getMeasuredWidth() - DisplayUtils.dp(23);
		float startY = DisplayUtils.dp(13);
		chevronBounds.left = startX;
		chevronBounds.top = startY;
		chevronBounds.right = startX + chevronWidth;
		chevronBounds.bottom = startY + chevronHeight;
		canvas.drawPicture(chevronPicture, chevronBounds);

		// Each stripe is half a dp tall: the top one starts at y=0 and the bottom one ends at the
		// measured height.
		if (drawTopStripe)
			canvas.drawRect(stripeStartX, 0, getMeasuredWidth(), DisplayUtils.dp(.5f), linePaint);

		if (drawBottomStripe)
			canvas.drawRect(stripeStartX, getMeasuredHeight() - DisplayUtils.dp(.5f), getMeasuredWidth(), getMeasuredHeight(), linePaint);

	}

}
