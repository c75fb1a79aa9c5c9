/*
 * Lays out up to four ItemButtonsView slots in a row and draws a 1dp gray line along its bottom,
 * with a right end that depends on how many items were last set. setItems binds cards to slots in
 * order and hides the unused slots. dispatchDraw then paints the line over the children.
 */
package com.brimeto.ui.fragments.items.itemsList.tablet;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;

import com.brimeto.R;
import com.brimeto.core.data.item.ItemCard;
import com.brimeto.core.DisplayUtils;

import java.util.ArrayList;

public class ItemGridButtonsRowView	extends LinearLayout {

    private static final int LEFT_STRIPE_MARGIN = DisplayUtils.dpToPx(20);
    private static final int RIGHT_STRIPE_MARGIN_FOR_FEW_ITEMS = DisplayUtils.dpToPx(17);
    private static final int RIGHT_STRIPE_MARGIN_FOR_ONE_ITEM = DisplayUtils.dpToPx(0);

    /**
     * Set by setItems to 0 for a single item and 17dp otherwise; it keeps its default 0 until
     * setItems gets a non-empty list.
     */
    private int RIGHT_STRIPE_MARGIN;

	private ItemButtonsView[] itemButtonsViews = new ItemButtonsView[4];
    private Paint paint;

	public ItemGridButtonsRowView(Context context) {
		super(context);
		init();
	}

	public ItemGridButtonsRowView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init();
	}

	public ItemGridButtonsRowView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}

	private void init() {
	    LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		inflater.inflate(R.layout.item_grid_buttons_row_view, this, true);

        paint = new Paint();
        paint.setColor(getResources().getColor(R.color.lines_gray_color));

        itemButtonsViews[0] = (ItemButtonsView)this.findViewById(R.id.item0);
        itemButtonsViews[1] = (ItemButtonsView)this.findViewById(R.id.item1);
        itemButtonsViews[2] = (ItemButtonsView)this.findViewById(R.id.item2);
        itemButtonsViews[3] = (ItemButtonsView)this.findViewById(R.id.item3);
	}

	public void setItems(ArrayList<ItemCard> items) {
		for (int i = 0; i < items.size(); i++) {
			ItemCard itemCard = items.get(i);

			// A null card hides its slot but keeps its space, while slots past the list end are
			// removed from layout by the loop below.
			if (itemCard == null)
				itemButtonsViews[i].setVisibility(View.INVISIBLE);
			else {
				itemButtonsViews[i].setItemCard(itemCard);
				itemButtonsViews[i].setVisibility(View.VISIBLE);
			}

			if (items.size() == 1) {
				itemButtonsViews[i].setButtonsEnabled(false);
                RIGHT_STRIPE_MARGIN = RIGHT_STRIPE_MARGIN_FOR_ONE_ITEM;
			}
			else {
				itemButtonsViews[i].setButtonsEnabled(true);
                RIGHT_STRIPE_MARGIN = RIGHT_STRIPE_MARGIN_FOR_FEW_ITEMS;
			}
		}

		for (int i = items.size(); i < itemButtonsViews.length; i++)
			itemButtonsViews[i].setVisibility(View.GONE);
	}

	@Override
	protected void dispatchDraw(Canvas canvas) {
		super.dispatchDraw(canvas);
		// Drawn after the children so it sits on top, spanning x from 20dp to the width minus the
		// right margin, over the bottom 1dp.
		canvas.drawRect(LEFT_STRIPE_MARGIN, getMeasuredHeight() - DisplayUtils.dpToPx(1), getMeasuredWidth() - RIGHT_STRIPE_MARGIN, getMeasuredHeight(), paint);
	}

}
