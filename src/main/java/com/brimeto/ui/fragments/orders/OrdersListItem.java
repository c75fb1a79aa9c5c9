/*
 * Draws one order row: inflated labels for the number and date, the status and the price, with a
 * chevron from an SVG asset on the right and an optional gray stripe along the bottom. The setters
 * only store text or flags. dispatchDraw paints the chevron and stripe over the children after
 * they draw, so the flags must be set before the row is drawn.
 */
package com.brimeto.ui.fragments.orders;

import android.content.Context;
import android.content.res.AssetManager;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Picture;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.caverock.androidsvg.SVG;
import com.brimeto.AppContextHolder;
import com.brimeto.R;
import com.brimeto.core.CoreUtils;
import com.brimeto.core.FontManager;

public class OrdersListItem extends RelativeLayout {

    private final static Typeface regularFont = FontManager.loadTypeface(FontManager.Font.Regular);
    /**
     * The stripe starts 15 dp from the left edge, while the chevron is placed relative to the
     * right edge.
     */
    private final static int stripeStartX = CoreUtils.dpToPx(15.0);

    private TextView orderLabel;
    private TextView statusLabel;
    private TextView priceLabel;

    private Paint linePaint;
    private Picture chevronPicture;
    private int chevronWidth;
    private int chevronHeight;
    private RectF chevronBounds = new RectF();
    private boolean drawBottomStripe;
    /**
     * The chevron is on by default; the stripe stays off until setDrawBottomStripe(true).
     */
    private boolean needChevron = true;

    public OrdersListItem(Context context) {
        super(context);
        initViews();
    }

    public OrdersListItem(Context context, AttributeSet attrs) {
        super(context, attrs);
        initViews();
    }

    public OrdersListItem(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initViews();
    }

    public void initViews() {

        // Set before inflation so the whole row, including the picture drawn in dispatchDraw,
        // renders into a software layer.
        setLayerType(View.LAYER_TYPE_SOFTWARE, null);
        
        LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        inflater.inflate(R.layout.order_history_custom_item, this, true);

        orderLabel = (TextView) findViewById(R.id.numbers_order_label_and_date_of_order_label);
        orderLabel.setTypeface(FontManager.loadTypeface(FontManager.Font.Regular));

        statusLabel = (TextView) findViewById(R.id.status_order_label);
        statusLabel.setTypeface(FontManager.loadTypeface(FontManager.Font.Light));

        priceLabel = (TextView) findViewById(R.id.price_order_label);
        priceLabel.setTypeface(FontManager.loadTypeface(FontManager.Font.Light));

        linePaint = new Paint();
        linePaint.setColor(getResources().getColor(R.color.lines_gray_color));
        // If the asset fails to load or parse, chevronPicture stays null and its size stays 0;
        // dispatchDraw then skips the chevron.
        try {
            AssetManager assetManager = AppContextHolder.context.getAssets();
            SVG svg = SVG.getFromAsset(assetManager, "images/chevron.svgz");
            chevronPicture = svg.renderToPicture();
            // The picture's own pixel size is used unscaled for the drawing bounds.
            chevronWidth = chevronPicture.getWidth();
            chevronHeight = chevronPicture.getHeight();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void setDrawBottomStripe(boolean drawBottomStripe) {
        this.drawBottomStripe = drawBottomStripe;
    }

    public void setNeedTheShevron(boolean needChevron) {
        this.needChevron = needChevron;
    }

    public void setOrderNumberAndDate(String orderNumber, String date) {
        // Produces two lines: for number 1024, "Заказ № 1024" and then "От " followed by the date.
        String s = "Заказ № " + orderNumber + "\nОт " + date;
        orderLabel.setText(s);
    }

    /**
     * Builds exactly the same text as setOrderNumberAndDate.
     */
    public void setOrderHeader(String orderNumber, String date) {
        String s = "Заказ № " + orderNumber + "\nОт " + date;
        orderLabel.setText(s);
    }

    public void setStatusText(String statusText) {
        statusLabel.setText(statusText);
    }

    public void setPriceOrder(String price) {
        priceLabel.setText(price);
    }

    @Override
    protected void dispatchDraw(Canvas canvas) {
        super.dispatchDraw(canvas);

        if (needChevron) {
            // The chevron's left edge sits 23 dp from the right. Integer division centers it
            // vertically: a height of 100 with a chevron height of 15 gives y = 50 - 7 = 43.
            float chevronX = getMeasuredWidth() - CoreUtils.dpToPx(23.0);
            float chevronY = getMeasuredHeight() / 2 - chevronHeight / 2;
            chevronBounds.left = chevronX;
            chevronBounds.top = chevronY;
            chevronBounds.right = chevronX + chevronWidth;
            chevronBounds.bottom = chevronY + chevronHeight;
            if (chevronPicture != null) {
                canvas.drawPicture(chevronPicture, chevronBounds);
            }
        }

        if (drawBottomStripe) {
            // The strip is 0.5 dp tall and runs from stripeStartX to the right edge.
            canvas.drawRect(stripeStartX, getMeasuredHeight() - CoreUtils.dpToPx(0.5), getMeasuredWidth(), getMeasuredHeight(), linePaint);
        }
    }
}
