/*
 * Builds the thank-you header at the top of the order confirmation list. It inflates
 * check_header_view into a vertical LinearLayout, sets fonts and padding by device type, and keeps
 * the order-number label so that setOrderId can fill it on every bind.
 */
package com.brimeto.ui.fragments.basket.check;

import android.content.Context;
import android.view.LayoutInflater;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.brimeto.R;
import com.brimeto.core.CoreUtils;
import com.brimeto.core.FontManager;

public class HeaderView extends LinearLayout {

    private TextView orderNumberLabel;

    public HeaderView(Context context) {
        super(context);
        initViews();
    }

    private void initViews() {
        LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        inflater.inflate(R.layout.check_header_view, this, true);
        setOrientation(LinearLayout.VERTICAL);
        if (CoreUtils.isTablet()) {
            // Tablets get 35 dp left, 30 dp right and 9 dp bottom padding; phones get only 5 dp at
            // the bottom.
            setPadding(CoreUtils.dpToPx(35), 0, CoreUtils.dpToPx(30), CoreUtils.dpToPx(9));
        } else {
            setPadding(0, 0, 0, CoreUtils.dpToPx(5));
        }

        TextView thanksLabel = (TextView) findViewById(R.id.thanks_label);
        thanksLabel.setTypeface(FontManager.loadTypeface(FontManager.Font.Regular));

        TextView blablaLabel = (TextView) findViewById(R.id.blabla_label);
        blablaLabel.setTypeface(FontManager.loadTypeface(FontManager.Font.Light));

        orderNumberLabel = (TextView) findViewById(R.id.order_number_label);
        orderNumberLabel.setTypeface(FontManager.loadTypeface(FontManager.Font.Light));

    }

    public void setOrderId(String orderIdText) {
        // String concatenation turns a null order id into the text "null".
        orderNumberLabel.setText("Номер заказа: " + orderIdText);
    }
}
