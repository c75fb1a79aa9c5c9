/*
 * Shows one basket line (a warranty, service or gift item) as a row with a title and a price,
 * greys itself out once the line's count has reached its maximum, and passes taps to a weakly held
 * delegate. The constructor inflates the row and registers the view as its own click listener. One
 * of setWarranty, setService or setGift then stores the line and fills the row. Each of them ends
 * with updateAvailability, which drives the overridden setEnabled that recolours background and
 * text.
 */
package com.brimeto.ui.fragments.basket;

import android.content.Context;
import android.graphics.Typeface;
import android.support.v4.content.ContextCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.brimeto.AppContextHolder;
import com.brimeto.R;
import com.brimeto.core.FontManager;
import com.brimeto.newCore.dataTransferObjects.BasketItemDTO;
import com.brimeto.newCore.dataTransferObjects.BasketLineDTO;
import com.brimeto.newCore.dataTransferObjects.BasketServiceDTO;
import com.brimeto.newCore.dataTransferObjects.BasketWarrantyDTO;
import com.brimeto.ui.customViews.MMItemImageView;

import java.lang.ref.WeakReference;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class BasketLineView extends LinearLayout implements View.OnClickListener {

    private static final String TAG = BasketLineView.class.getSimpleName();

    private MMItemImageView image;
    private TextView titleView;
    private TextView priceView;

    /**
     * Held weakly so this row does not keep the delegate alive; onClick checks both the reference
     * and its referent before calling.
     */
    private WeakReference<BasketLineDelegate> delegate;
    /**
     * Null until one of the three setters runs; onClick hands it back as is, so a tap before any
     * setter reports null.
     */
    private BasketLineDTO line;

    public BasketLineView(Context context) {
        super(context);
        initViews();
    }

    private void initViews() {
        LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // attachToRoot is true, so the inflated children are added to this layout and the
        // findViewById calls below can find them.
        inflater.inflate(R.layout.availabilities_list_item, this, true);
        image = (MMItemImageView) findViewById(R.id.availabilities_list_item_image_view);
        titleView = (TextView) findViewById(R.id.availabilities_list_item_title_view);
        priceView = (TextView) findViewById(R.id.availabilities_list_item_price_view);
        // Must follow the lookups above, because setTypeface writes to titleView and priceView.
        setTypeface(FontManager.loadTypeface(FontManager.Font.Light));
        setOnClickListener(this);
    }

    public void setDelegate(BasketLineDelegate delegate) {
        this.delegate = new WeakReference<>(delegate);
    }

    public void setWarranty(BasketWarrantyDTO warranty) {
        this.line = warranty;
        image.setVisibility(View.GONE);
        setTitle(warranty.buildTitle());
        setFixPrice(warranty.price);
        updateAvailability(warranty);
        invalidate();
    }

    public void setService(BasketServiceDTO service) {
        this.line = service;
        image.setVisibility(View.GONE);
        setTitle(service.buildTitle());
        // Services get the minimum-price form with the "от" prefix; warranties and gifts get a
        // fixed price.
        setMinPrice(service.price);
        updateAvailability(service);
        invalidate();
    }

    public void setGift(BasketItemDTO item) {
        this.line = item;
        // Only gifts load and show an image; the other setters hide it, so a recycled row never
        // keeps an old picture.
        image.loadImage(item.article, true);
        image.setVisibility(View.VISIBLE);
        setTitle(item.buildTitle());
        setFixPrice(item.price);
        updateAvailability(item);
        invalidate();
    }

    /**
     * Enabled only while count is below maxCount; for example count 2 and maxCount 2 gives false
     * and the greyed colours.
     */
    public void updateAvailability(BasketLineDTO line) {
        setEnabled(line.count < line.maxCount);
    }

    public void setTypeface(Typeface typeface) {
        titleView.setTypeface(typeface);
        priceView.setTypeface(typeface);
    }

    public void setTextColor(int color) {
        titleView.setTextColor(color);
        priceView.setTextColor(color);
    }

    @Override
    public void setEnabled(boolean enabled) {
        super.setEnabled(enabled);
        if (enabled) {
                setBackgroundColor(0xffffffff);
                setTextColor(0xff000000);
        } else {
                setBackgroundColor(ContextCompat.getColor(AppContextHolder.context, R.color.updated_light_color));
                setTextColor(ContextCompat.getColor(AppContextHolder.context, R.color.light_lines_color));
        }
    }

    @Override
    public void onClick(View v) {
        if (delegate != null && delegate.get() != null) {
            delegate.get().onLineClick(line);
        }
    }

    private void setTitle(String title) {
        String validatedTitle;

        // The pattern can match an empty string at position 0, so find always succeeds and only
        // leading spaces (not tabs) are dropped; since '.' stops at a line break, text after the
        // first break is dropped too, e.g. "  Гарантия" becomes "Гарантия".
        Pattern p = Pattern.compile("^[ ]*(.*)");
        Matcher m = p.matcher(title);
        if (m.find()) {
            validatedTitle = m.group(1);
        } else {
            validatedTitle = title;
        }

        titleView.setText(validatedTitle);
    }

    private void setMinPrice(int price) {
        // For 500 this gives "от 500.-"; setFixPrice gives "500.-".
        priceView.setText("от " + price + ".-");
    }

    private void setFixPrice(int price) {
        priceView.setText(price + ".-");
    }

    public interface BasketLineDelegate {
        void onLineClick(BasketLineDTO line);
    }
}
