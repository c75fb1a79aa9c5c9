/*
 * Shows one item card in the tablet grid: image, brand plus title, benefit paragraphs, price and a
 * showcase badge. setItemCard fills these views and skips the work when given a card equal to the
 * one already shown. dispatchTouchEvent dims the whole cell while a press is in progress.
 */
package com.brimeto.ui.fragments.items.itemsList.tablet;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.brimeto.R;
import com.brimeto.core.FontManager;
import com.brimeto.core.data.item.ItemCard;
import com.brimeto.core.data.item.ItemPrice;
import com.brimeto.core.DisplayUtils;
import com.brimeto.ui.customViews.BenefitsView;
import com.brimeto.ui.customViews.MMItemImageView;
import com.brimeto.ui.customViews.PriceView;
import com.brimeto.ui.customViews.ShowcaseItemView;

public class ItemGridCellView extends LinearLayout {

	private static final String TAG = ItemGridCellView.class.getSimpleName();

	/**
	 * The size passed to the image loader, converted from 292 by 161 dp to pixels.
	 */
	private static final int IMAGE_RESOURCE_WIDTH = DisplayUtils.dpToPx(292);
	private static final int IMAGE_RESOURCE_HEIGHT = DisplayUtils.dpToPx(161);

	private MMItemImageView itemImage;
	private TextView itemTitle;
	private BenefitsView benefitsView;
	private PriceView priceView;
	private ShowcaseItemView showcaseItemView;
	
	private ItemCard itemCardToShow;

	public ItemGridCellView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init();
	}

	public ItemGridCellView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}

	public ItemGridCellView(Context context) {
		super(context);
		init();
	}

	private void init() {
	    LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		inflater.inflate(R.layout.item_grid_cell_view, this, true);
		setOrientation(VERTICAL);

		itemTitle = (TextView)this.findViewById(R.id.item_title);
		itemTitle.setTypeface(FontManager.getTypeface(FontManager.Font.Regular));

		benefitsView = (BenefitsView)this.findViewById(R.id.benefits_view);
	    benefitsView.setMainTextColor(Color.BLACK);
		benefitsView.setMainTextSize(14);
		benefitsView.setMainTextTypeFace(FontManager.getTypeface(FontManager.Font.Light));
	    benefitsView.setBulletColor(Color.rgb(153, 153, 153));
	    benefitsView.setBulletSize(14);
	    benefitsView.setBulletTypeFace(FontManager.getTypeface(FontManager.Font.Regular));
	    benefitsView.setParagraphMargin(DisplayUtils.dpToPx(9));

		itemImage = (MMItemImageView)this.findViewById(R.id.item_image);
		itemImage.setNeedMaxImage(false);
		
		priceView = (PriceView)this.findViewById(R.id.price_view);
		priceView.setTextHeight(DisplayUtils.dpToPx(47));

        showcaseItemView = (ShowcaseItemView)this.findViewById(R.id.showcase_item_view);
        showcaseItemView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 16);
	}

	public void setItemCard(ItemCard itemCard) {
		// Rebinding an equal card returns early, so the image is not loaded again when a list
		// rebinds the same row.
		if (itemCard != null && itemCardToShow != null && itemCardToShow.equals(itemCard))
			return;

		itemCardToShow = itemCard;

		// A null card clears only the title and benefits, and the image, price and showcase badge
		// keep whatever the previous card set.
		if (itemCardToShow == null) {
			itemTitle.setText("");
			benefitsView.setParagraphs(null);
		}
		else {
			itemTitle.setText(itemCardToShow.info.brandTitle + " " + itemCardToShow.info.title);
			benefitsView.setParagraphs(itemCardToShow.info.benefits);
			itemImage.loadImage(itemCardToShow.article, 0, IMAGE_RESOURCE_WIDTH, IMAGE_RESOURCE_HEIGHT, false);
			
			// The price shows only when it is at least 1, and the cast truncates, so 1999.9
			// displays as 1999; otherwise it is INVISIBLE and keeps its space.
			if (itemCardToShow != null && itemCardToShow.price != null && !(itemCardToShow.price.price < 1)) {
				priceView.setPrice((int)itemCardToShow.price.price);
				priceView.setVisibility(View.VISIBLE);
			}
			else
				priceView.setVisibility(View.INVISIBLE);

            // The badge appears only for DISPLAY_ITEM stock status and is GONE otherwise, so
            // unlike the price it frees its space.
            if (itemCardToShow.price != null && itemCardToShow.price.stockStatus == ItemPrice.StockStatus.DISPLAY_ITEM)
                showcaseItemView.setVisibility(View.VISIBLE);
            else
                showcaseItemView.setVisibility(View.GONE);
		}
	}

	public ItemCard getItemCard() {
		return itemCardToShow;
	}
	
	public void setBenefitsEnabled(boolean enabled) {
		// GONE removes the benefits from layout, so the cell gets shorter.
		if (!enabled)
			benefitsView.setVisibility(View.GONE);
		else
			benefitsView.setVisibility(View.VISIBLE);
	}

	@Override
	public boolean dispatchTouchEvent(MotionEvent ev) {
		// The pressed look applies only when a child or this view consumed the event, and a touch
		// that nothing consumes leaves alpha unchanged.
		boolean consumed = super.dispatchTouchEvent(ev);
		if (consumed) {
			// Down dims the cell to 0.3, and up or cancel restores full opacity, so a press cut
			// short, for example by a scroll, does not leave the cell faded.
			if (ev.getAction() == MotionEvent.ACTION_DOWN)
				setAlpha(0.3f);
			else if (ev.getAction() == MotionEvent.ACTION_CANCEL || ev.getAction() == MotionEvent.ACTION_UP) {
				if (getAlpha() != 1)
					setAlpha(1f);
			}
		}
		return consumed;
	}

}
