/*
 * Implements a block showing an old, struck price next to a profit percentage. initViews inflates
 * the layout into this LinearLayout, marks the inner PriceView as an old price and sets the profit
 * fonts. Callers then fill it through setOldPriceView and setProfiltPrice, and can size it with
 * setHeight and setProfitTextSize.
 */
package com.brimeto.ui.customViews;

import android.content.Context;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.brimeto.R;
import com.brimeto.core.FontManager;

public class OldPriceViewBlock extends LinearLayout {

    private PriceView priceView;
    private TextView profitLabel;
    private TextView profitCount;
    private LinearLayout profitBlock;

    // region Lifecycle

    public OldPriceViewBlock(Context context) {
        super(context);

        initViews();
    }

    public OldPriceViewBlock(Context context, AttributeSet attrs) {
        super(context, attrs);

        initViews();
    }

    public OldPriceViewBlock(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);

        initViews();
    }

    private void initViews() {
        LayoutInflater inflater = (LayoutInflater) this.getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // attachToRoot is true, so the block's children live directly inside this view and the
        // init helpers below can find them.
        inflater.inflate(R.layout.old_price_view_block, this, true);
        initPriceView();
        initProfitLabel();
        initProfitCount();
        initProfitBlock();
    }

    public void setHeight(float _height) {
        // The float is truncated to an int before reaching PriceView, e.g. 17.9 becomes 17.
        priceView.setTextHeight((int)_height);
    }

    public void setProfitTextSize(float _size) {
        // Only the label's size changes; the count keeps the 18dip set in initProfitCount.
        profitLabel.setTextSize(TypedValue.COMPLEX_UNIT_DIP, _size);
    }


    // endregion

    private void initPriceView() {
        priceView = (PriceView)findViewById(R.id.old_price_view_block_old_price);
        priceView.setTypeOfPrice(PriceView.TypeOfPrice.OldPrice);
    }

    private void initProfitLabel() {
        profitLabel = (TextView)findViewById(R.id.old_price_view_block_profit_label);
        profitLabel.setTypeface(FontManager.loadTypeface(FontManager.Font.MMHeadlineProWebTTRegular));
    }

    private void initProfitCount(){
        profitCount = (TextView)findViewById(R.id.old_price_view_block_profit_count);
        profitCount.setTypeface(FontManager.loadTypeface(FontManager.Font.MMHeadlineProWebTTRegular));
        profitCount.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 18);
    }

    private void initProfitBlock() {
        profitBlock = (LinearLayout)findViewById(R.id.old_price_view_block_profit_block);
    }

    public void setOldPriceView(int oldPrice) {
        priceView.setPrice(oldPrice);
    }

    public void setProfiltPrice(String profit) {
        // A null value, the literal text "null" or an empty string leaves the current profit text
        // unchanged.
        if (profit != null && !profit.equals("null") && !profit.isEmpty()) {
            try {
                // The sign is dropped, so "-15" shows as "15%". Unparseable input clears the text.
                int realProfit = Math.abs(Integer.parseInt(profit));
                String totalProfit = String.valueOf(realProfit) + "%";
                profitCount.setText(totalProfit);
            }
            catch (Exception ex) {
                profitCount.setText("");
            }
        }
    }
}
