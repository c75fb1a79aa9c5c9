/*
 * Shows one row of the shop list: title, address and working hours from an inflated layout. After
 * the children are drawn, it adds a right-side chevron and, if asked, thin separator lines at the
 * top and bottom. The separator paint and the clock icon are static and loaded once through the
 * application context. The separator flags are read only while drawing, so a new value appears on
 * the next draw of the row.
 */
package com.brimeto.ui.customViews;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Picture;
import android.graphics.RectF;
import android.support.v4.content.ContextCompat;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.style.DynamicDrawableSpan;
import android.text.style.ImageSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.caverock.androidsvg.SVG;
import com.brimeto.AppContextHolder;
import com.brimeto.R;
import com.brimeto.core.CoreUtils;
import com.brimeto.core.FontManager;

/**
 * Класс представления для элемента списка в активити со списком магазинов
 */
public class ShopListItemView extends LinearLayout {

    /**
     * Set up when the class loads, so AppContextHolder.context must already be set by then.
     */
    private static final Paint stripePaint;
    private static final int stripeInset = CoreUtils.dpToPx(15.0);
    private static final Bitmap timeWorkIcon;

    static {
        stripePaint = new Paint();
        stripePaint.setColor(ContextCompat.getColor(AppContextHolder.context, R.color.lines_gray_color));

        //Иконка для таймВорка
        timeWorkIcon = BitmapFactory.decodeResource(AppContextHolder.context.getResources(), R.drawable.icon_timework);
    }

    private View colorView;
    private TextView titleView, addressView, timeWorkView;
    private RectF chevronBounds = new RectF();
    private Picture chevronPicture;
    private int chevronWidth, chevronHeight;
    private boolean drawTopStripe, drawBottomStripe;

    public ShopListItemView(Context context) {
        super(context);
        initViews();
    }

    public void initViews() {
        // Drawing the chevron Picture onto the canvas goes through software rendering for this
        // view.
        setLayerType(View.LAYER_TYPE_SOFTWARE, null); //will draw chevron
        LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        inflater.inflate(R.layout.shops_list_item, this, true);

        colorView = findViewById(R.id.shops_list_item_front_color_view);

        titleView = (TextView) findViewById(R.id.shops_list_item_title);
        titleView.setTypeface(FontManager.loadTypeface(FontManager.Font.Light));

        addressView = (TextView) findViewById(R.id.shops_list_item_address);
        addressView.setTypeface(FontManager.loadTypeface(FontManager.Font.Light));

        timeWorkView = (TextView) findViewById(R.id.shops_list_item_time_work);
        timeWorkView.setTypeface(FontManager.loadTypeface(FontManager.Font.Light));

        // If the SVG asset cannot be loaded or rendered, chevronPicture stays null and its size
        // stays 0, so dispatchDraw skips the chevron.
        try {
            SVG chevron = SVG.getFromAsset(AppContextHolder.context.getAssets(), "images/chevron.svgz");
            chevronPicture = chevron.renderToPicture();
            chevronWidth = chevronPicture.getWidth();
            chevronHeight = chevronPicture.getHeight();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    //отрисовка всех элементов
    @Override
    protected void dispatchDraw(Canvas canvas) {
        // The chevron and separators are drawn after the children, so they appear on top of them.
        super.dispatchDraw(canvas);

        //Стрелка на итеме списка
        final float cLeft = getMeasuredWidth() - CoreUtils.dpToPx(23.0);
        // Integer division centers the chevron vertically: a row 49 px high with a 20 px chevron
        // gives 24 - 10 = 14.
        final float cTop = getMeasuredHeight() / 2 - chevronHeight / 2;
        chevronBounds.left = cLeft;
        chevronBounds.top = cTop;
        chevronBounds.right = cLeft + chevronWidth;
        chevronBounds.bottom = cTop + chevronHeight;
        if (chevronPicture != null) {
            canvas.drawPicture(chevronPicture, chevronBounds);
        }

        //Разделитель верхней границы
        if (drawTopStripe) {
            // The separator starts 15 dp from the left so it lines up with the text, and runs to
            // the right edge, 0.5 dp high.
            canvas.drawRect(stripeInset, 0, getMeasuredWidth(), CoreUtils.dpToPx(0.5), stripePaint);
        }

        //Разделитель нижней границы
        if (drawBottomStripe) {
            // Same as the top separator, but at the bottom edge.
            canvas.drawRect(stripeInset, getMeasuredHeight() - CoreUtils.dpToPx(0.5), getMeasuredWidth(), getMeasuredHeight(), stripePaint);
        }
    }

    //заполняет заголовок
    public void setTitle(CharSequence title) {
        titleView.setText(title);
    }

    //заполняет адресс
    public void setAddress(CharSequence address) {
        addressView.setText(address);
    }

    //заполняет время работы - проверяет, что строка не пустая
    public void setTimeWork(CharSequence timeWork) {
        // timeWork must not be null. An empty value hides the line completely instead of showing
        // the icon alone.
        if (timeWork.length() == 0) {
            timeWorkView.setVisibility(GONE);
        } else {
            ImageSpan imageSpan = new ImageSpan(AppContextHolder.context, timeWorkIcon, DynamicDrawableSpan.ALIGN_BASELINE);
            // The "x" is only there to be covered: the image span over index 0 to 1 draws the
            // clock icon in its place, and the space separates the icon from the text.
            SpannableStringBuilder stringBuilder = new SpannableStringBuilder().append("x ").append(timeWork);
            stringBuilder.setSpan(imageSpan, 0, 1, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            timeWorkView.setText(stringBuilder);
            timeWorkView.setVisibility(VISIBLE);
        }
    }

    //статус изображения для верхней границы
    public void setDrawTopStripe(boolean value) {
        drawTopStripe = value;
    }

    //статус изображения для нижней границы
    public void setDrawBottomStripe(boolean value) {
        drawBottomStripe = value;
    }

    //устанавливает в цветовой отображение, если фокус
    public void setHighlited(boolean highlight) {
        if (highlight) {
            // Highlight covers the row with partly transparent white; without it, the overlay is
            // fully transparent.
            colorView.setBackgroundColor(Color.parseColor("#aaffffff"));
        } else {
            colorView.setBackgroundColor(0x00000000);
        }
        this.invalidate();
    }
}
