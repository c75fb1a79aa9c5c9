/*
 * Builds the check screen header: it inflates a vertical layout with order-number, thanks and text
 * labels, applies fonts, and draws a thin gray divider along its bottom edge above its children.
 * setBasketStateResult fills in the order number from the basket state result.
 */
package com.brimeto.ui.fragments.basket.check;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.brimeto.App;
import com.brimeto.R;
import com.brimeto.core.DisplayUtils;
import com.brimeto.core.FontManager;
import com.brimeto.core.data.bunnyObjects.BasketStateResult;

public class CheckHeaderView extends LinearLayout {

    private TextView orderNumberLabel;
    /**
     * Shared by all instances and set up once when the class loads. That setup reads a color
     * through App.instance, so App.instance must already exist by then.
     */
    private static Paint dividerPaint = new Paint();
    static {
        dividerPaint.setAntiAlias(true);
        dividerPaint.setColor(App.instance.getResources().getColor(R.color.lines_gray_color));
    }

    private BasketStateResult basketState;

    public CheckHeaderView(Context context)
    {
        super(context);
        initViews();
    }

    public CheckHeaderView(Context context, AttributeSet attrs, int defStyle)
    {
        super(context, attrs, defStyle);
        initViews();
    }

    private void initViews()
    {
        LayoutInflater inflater = (LayoutInflater) getContext()
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        inflater.inflate(R.layout.check_header_view, this, true);

        // Tablets inset the content 35dp on the left, 30dp on the right and 9dp at the bottom;
        // phones only reserve 5dp at the bottom.
        if(DisplayUtils.isTablet()) {
            setPadding(DisplayUtils.dp(35), 0, DisplayUtils.dp(30), DisplayUtils.dp(9));
        }else {
            setPadding(0,0,0,DisplayUtils.dp(5));
        }

        setOrientation(LinearLayout.VERTICAL);

        orderNumberLabel = (TextView) findViewById(R.id.order_number_label);
        orderNumberLabel.setTypeface(FontManager.getTypeface(FontManager.Font.Light));

        TextView thanksLabel = (TextView) findViewById(R.id.thanks_label);
        thanksLabel.setTypeface(FontManager.getTypeface(FontManager.Font.Light));

        TextView blablaLabel = (TextView) findViewById(R.id.blabla_label);
        blablaLabel.setTypeface(FontManager.getTypeface(FontManager.Font.Regular));
    }

    protected void dispatchDraw(Canvas canvas)
    {
        // Drawing after super puts the divider on top of the children.
        super.dispatchDraw(canvas);

        if(DisplayUtils.isTablet()) {
            // On tablets the 1dp line spans only the padded width, starting 35dp from the left and
            // ending 30dp before the right edge.
            canvas.drawRect(getPaddingLeft(), getMeasuredHeight() - DisplayUtils.dp(1),
                    getMeasuredWidth() - getPaddingRight(), getMeasuredHeight(), dividerPaint);
        }else {
            // On phones the line is 0.5dp thick and runs from 15dp to the right edge.
            canvas.drawRect(DisplayUtils.dp(15), getMeasuredHeight() - DisplayUtils.dp(0.5f), getMeasuredWidth(), getMeasuredHeight(),
                    dividerPaint);
        }
    }

    public void setBasketStateResult(BasketStateResult newBasketState)
    {
        basketState = newBasketState;
        // Needs a non-null result. The order id is appended to the fixed prefix, so an id of 1234
        // shows as "Номер заказа: 1234".
        orderNumberLabel.setText("Номер заказа: " + basketState.orderId);
    }
}
