/*
 * Draws one row of the check, showing a basket item's image, brand and title, count, price and
 * article number, with a gray divider beneath. initViews inflates the layout and sets padding,
 * fonts and price text size by device type. setItemToShow then fills every field from the given
 * item and can be called again to reuse the row for another item.
 */
package com.brimeto.ui.fragments.basket.check;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.brimeto.App;
import com.brimeto.R;
import com.brimeto.core.DisplayUtils;
import com.brimeto.core.FontManager;
import com.brimeto.core.data.bunnyObjects.BasketItem;
import com.brimeto.ui.customViews.MMItemImageView;
import com.brimeto.ui.customViews.PriceView;

import java.util.ArrayList;

public class CheckItemView extends RelativeLayout {

    /**
     * One paint shared by every row, built when the class loads from App.instance resources.
     */
    private static Paint dividerPaint = new Paint();
    static {
        dividerPaint.setAntiAlias(true);
        dividerPaint.setColor(App.instance.getResources().getColor(R.color.lines_gray_color));
    }

    private TextView itemLabel;
    private TextView countLabel;
    private PriceView priceView;

    private MMItemImageView itemImage;

    private BasketItem basketItem;
    private TextView articleIdLabel;

    /**
     * Views listed here are removed from the row whenever a new item is shown.
     */
    private ArrayList<View> addedViews = new ArrayList<View>();

    public CheckItemView(Context context) {
        super(context);
        initViews();
    }

    public CheckItemView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initViews();
    }

    public CheckItemView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initViews();
    }

    /**
     * Each constructor runs this. The lookups below only work after the layout has been inflated
     * into this view.
     */
    public void initViews() {
        LayoutInflater inflater = (LayoutInflater) getContext()
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        inflater.inflate(R.layout.check_item_view, this, true);

        // On tablets the horizontal insets match CheckHeaderView's, so their divider lines start
        // and end at the same x.
        if(DisplayUtils.isTablet()) {
            setPadding(DisplayUtils.dp(35), DisplayUtils.dp(9), DisplayUtils.dp(30), DisplayUtils.dp(9));
        }else {
            setPadding(0, 0, 0, DisplayUtils.dp(9));
        }

        itemImage = (MMItemImageView) findViewById(R.id.item_basket_image);

        itemLabel = (TextView) findViewById(R.id.basket_item_label);

        countLabel = (TextView) findViewById(R.id.count_of_items);
        countLabel.setTypeface(FontManager.getTypeface(FontManager.Font.Light));

        priceView = (PriceView) findViewById(R.id.basket_item_price);

        articleIdLabel = (TextView) findViewById(R.id.article_id_view);
        articleIdLabel.setTypeface(FontManager.getTypeface(FontManager.Font.Light));

        if(DisplayUtils.isTablet()) {
            priceView.setTextHeight(DisplayUtils.dp(39));
        }else {
            priceView.setTextHeight(DisplayUtils.dp(17));
        }

    }

    protected void dispatchDraw(Canvas canvas)
    {
        // The divider is painted after the children so it sits above them, with the same geometry
        // as CheckHeaderView.
        super.dispatchDraw(canvas);

        if(DisplayUtils.isTablet()) {
            canvas.drawRect(getPaddingLeft(), getMeasuredHeight() - DisplayUtils.dp(1),
                    getMeasuredWidth() - getPaddingRight(), getMeasuredHeight(), dividerPaint);
        }else {
            canvas.drawRect(DisplayUtils.dp(15), getMeasuredHeight() - DisplayUtils.dp(0.5f), getMeasuredWidth(), getMeasuredHeight(),
                    dividerPaint);
        }
    }

    public void setItemToShow(BasketItem newBasketItem)
    {
        // Expects an item whose card, info and price are all present.
        basketItem = newBasketItem;

        itemImage.loadImage(basketItem.itemCard.article, true);
        itemLabel.setText(basketItem.itemCard.info.brandTitle + " " + basketItem.itemCard.info.title);
        // The unit suffix is lowercase on tablets and uppercase on phones, so a count of 3 reads
        // "3 шт." or "3 ШТ.".
        countLabel.setText(basketItem.count + (DisplayUtils.isTablet() ?" шт." : " ШТ."));
        // The cast drops the fraction, so a price of 249.9 is shown as 249.
        priceView.setPrice((int) basketItem.itemCard.price.price);
        articleIdLabel.setText("Арт. " + basketItem.itemCard.article);

        // Clears views left from an earlier item before the row is reused.
        for (View addedView : addedViews) {
            removeView(addedView);
        }
    }
}
