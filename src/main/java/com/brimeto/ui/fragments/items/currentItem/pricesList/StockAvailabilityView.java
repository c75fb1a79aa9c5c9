/*
 * A table-row view that shows one shop's stock availability for an item: shop name, short address,
 * opening hours with a clock icon, a display-item label and a price. It inflates its layout and
 * wires its children in init, then setInfo fills them from a StockAvailability and a SaleLocation.
 * A tap on the row opens that shop's info. dispatchTouchEvent dims the row while it is held, and
 * dispatchDraw paints a bottom separator line. The clock bitmap, its span, the hours builder and
 * the line paint are static, so every instance shares them.
 */
package com.brimeto.ui.fragments.items.currentItem.pricesList;

import android.annotation.TargetApi;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.support.v4.content.ContextCompat;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.text.style.ImageSpan;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.caverock.androidsvg.SVGImageView;
import com.brimeto.AppContextHolder;
import com.brimeto.R;
import com.brimeto.core.CoreUtils;
import com.brimeto.core.FontManager;
import com.brimeto.core.data.item.ItemPrice;
import com.brimeto.core.data.item.StockAvailability;
import com.brimeto.core.data.salelocation.SaleLocation;
import com.brimeto.ui.activities.NavigationActivity;
import com.brimeto.ui.customViews.PriceView;

/**
 * Вспомогательный кастомный класс, используемый в виде ячейки таблицы
 */
public class StockAvailabilityView extends LinearLayout {



    /**
     * Container shown only when setUpperSeparatorForFirstCell(true) marks this row as the first
     * one in the list.
     */
    private LinearLayout firstCellLabel;
    private View upperDividerView;
    private TextView finalSaleLabel;
    /**
     * Лейбл, отображающий название магазина
     */
    private TextView shopName;
    /**
     * Лейбл, отображающий адрес магазина
     */
    private TextView shopAddress;
    /**
     * Лейбл, отображающий время работы магазины
     */
    private TextView shopWorkTime;
    /**
     * Лейбл, который отвечает, что товар выставлен для раз данной акции
     */
    private TextView onceItemLabel;
    /**
     * Лейбл, который показывает, что товар есть в наличии
     */
    private TextView itemInStockLabel;
    /**
     * Цена товара
     */
    private PriceView priceView;

    /**
     * Используются для построения строки времени работы с картинкой часов
     */
    private static SpannableStringBuilder stringBuilder;
    /**
     * Created once, together with timeWorkImage, and reused by every instance for the clock icon
     * in front of the hours text.
     */
    private static ImageSpan imageSpan;
    private static Bitmap timeWorkImage;

    /**
     * Информация о наличии товара в магазине, приходит в виде {@linkplain StockAvailability}
     */
    private StockAvailability stockAvailabilityItem;
    /**
     * Используется для перехода по нажатию на ячейку
     */
    private SaleLocation saleLocation;

    /**
     * Shared by all instances to draw the one-pixel bottom line in dispatchDraw.
     */
    private static Paint paint = new Paint();

    static {
        // The static block reads AppContextHolder.context when the class first loads, so that
        // context must already be set before any instance is created.
        paint.setAntiAlias(true);
        paint.setColor(AppContextHolder.context.getResources().getColor(R.color.lines_gray_color));
    }

    public StockAvailabilityView(Context context) {
        super(context);
        init();
    }
    public StockAvailabilityView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }
    public StockAvailabilityView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }
    @TargetApi(21)
    public StockAvailabilityView(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        init();
    }
    /**
     * Every constructor calls this, so each view's child references are set before setInfo or
     * setUpperSeparatorForFirstCell can use them.
     */
    private void init(){
        LayoutInflater layoutInflater = (LayoutInflater)getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        layoutInflater.inflate(R.layout.stock_availability_view,this, true);
        firstCellLabel = (LinearLayout)findViewById(R.id.first_cell_container);
        finalSaleLabel = (TextView)findViewById(R.id.final_sale_label);
        finalSaleLabel.setTypeface(FontManager.getTypeface(FontManager.Font.Bold));
        upperDividerView = findViewById(R.id.upper_divider_label);
        shopName = (TextView)findViewById(R.id.label_shop);
        shopName.setTypeface(FontManager.getTypeface(FontManager.Font.Regular));
        shopAddress = (TextView)findViewById(R.id.address_shop);
        shopAddress.setTypeface(FontManager.getTypeface(FontManager.Font.Light));
        shopWorkTime = (TextView)findViewById(R.id.time_work_shop);
        shopWorkTime.setTypeface(FontManager.getTypeface(FontManager.Font.Light));
        onceItemLabel = (TextView)findViewById(R.id.once_item_label);
        onceItemLabel.setTypeface(FontManager.getTypeface(FontManager.Font.Light));
        itemInStockLabel = (TextView)findViewById(R.id.item_in_stock_label);
        itemInStockLabel.setTypeface(FontManager.getTypeface(FontManager.Font.Regular));
        // Builds the in-stock label once here because its text never changes. setInfo only toggles
        // its visibility.
        adjustItemInStockLabel();
        priceView = (PriceView)findViewById(R.id.price_view);
        priceView.setTextHeight(CoreUtils.dpToPx(34.0));

        // Only the first instance decodes the bitmap and builds the span. Later instances find
        // timeWorkImage non-null and reuse both.
        if(timeWorkImage == null) {
            timeWorkImage = BitmapFactory.decodeResource(getResources(), R.drawable.icon_timework);
            imageSpan = new ImageSpan(AppContextHolder.context, timeWorkImage, ImageSpan.ALIGN_BASELINE);
        }
        // Магазин может быть ещё не задан, поэтому проверяем на null, чтобы не вызвать NPE
        setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // The click can arrive before setInfo has stored a shop, so with no shop the tap
                // does nothing.
                if(saleLocation != null){
                    NavigationActivity.getInstance().showShopInfo(saleLocation);
                }
            }
        });
        FrameLayout frameLayout2 = (FrameLayout)findViewById(R.id.container_for_title_and_chevron);
        // The chevron is added by code as a 9x13 dp child pinned to the top-right of the title
        // container, 9 dp from the top and 15 dp from the right edge.
        final SVGImageView chevronImageView = new SVGImageView(AppContextHolder.context);
        chevronImageView.setImageAsset("images/chevron.svgz");
        FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(CoreUtils.dpToPx(9.0), CoreUtils.dpToPx(13.0));
        layoutParams.gravity = Gravity.RIGHT;
        layoutParams.topMargin = CoreUtils.dpToPx(9.0);
        layoutParams.rightMargin = CoreUtils.dpToPx(15.0);
        chevronImageView.setLayoutParams(layoutParams);
        frameLayout2.addView(chevronImageView);
        upperSeparatorView = findViewById(R.id.stock_availability_view_upper_feature_view);
    }


    private void adjustItemInStockLabel(){
        SpannableStringBuilder spannableStringBuilder = new SpannableStringBuilder();
        // The label is black text followed by a red asterisk, joined in one builder so each part
        // keeps its own colour span.
        SpannableString labelSpannableString = new SpannableString("Есть в наличии");
        labelSpannableString.setSpan(new ForegroundColorSpan(Color.parseColor("#000000")), 0, labelSpannableString.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        spannableStringBuilder.append(labelSpannableString);
        SpannableString asteriskSpannableString = new SpannableString("*");
        asteriskSpannableString.setSpan(new ForegroundColorSpan(ContextCompat.getColor(AppContextHolder.context, R.color.mm_red_color)), 0, asteriskSpannableString.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        spannableStringBuilder.append(asteriskSpannableString);
        itemInStockLabel.setText(spannableStringBuilder);
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        // Drops a pending dimming runnable so it cannot run after the view has left the window.
        removeCallbacks(alphaEffectRunnable);
    }

    /**
     * Метод, который заполняет UI информацией про
     * часы работы, адрес магазина и цену
     */
    public void setInfo(final StockAvailability stockAvailabilityItem, final SaleLocation saleLocation){
        this.stockAvailabilityItem = stockAvailabilityItem;
        this.saleLocation = saleLocation;
        String saleLocationName   = CoreUtils.htmlToText(this.stockAvailabilityItem.saleLocationTitle) ;

        // Unlike the click listener, this line reads saleLocation without a null check, so setInfo
        // needs a non-null SaleLocation.
        String saleLocationShortTitle = CoreUtils.htmlToText(this.saleLocation.shortTitle);
        shopName.setText(saleLocationName);
        shopAddress.setText(saleLocationShortTitle);
        itemInStockLabel.setVisibility(View.VISIBLE);
        // Only the DISPLAY_ITEM status shows the once-item label. Every other status hides it,
        // which also resets a recycled row.
        if(stockAvailabilityItem.stockStatus == ItemPrice.StockStatus.DISPLAY_ITEM) {
            onceItemLabel.setVisibility(View.VISIBLE);
        }else{
            onceItemLabel.setVisibility(View.GONE);
        }


        // Null or empty hours clear the text, so a reused row never keeps the previous shop's
        // hours.
        if(this.saleLocation.openHours != null && !this.saleLocation.openHours.equals("")) {
            // The builder is static and shared, so it is cleared before reuse instead of being
            // allocated on each call.
            if(stringBuilder == null) {
                stringBuilder = new SpannableStringBuilder();
            }else{
                stringBuilder.clear();
            }
            final String openHours = CoreUtils.htmlToText(this.saleLocation.openHours);
            // The "x" is a placeholder character that the image span at range 0..1 draws as the
            // clock. For hours "9:00-21:00" the text becomes "x 9:00-21:00", shown as the icon, a
            // space and the hours.
            stringBuilder.append("x");
            stringBuilder.setSpan(imageSpan, 0, 1, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            stringBuilder.append(" " + openHours);
            shopWorkTime.setText(stringBuilder);
        }else {
            shopWorkTime.setText("");
        }
        // The price is narrowed to int before PriceView receives it.
        priceView.setPrice((int)this.stockAvailabilityItem.price);
    }
    private Runnable alphaEffectRunnable;
    @Override
    public boolean dispatchTouchEvent(MotionEvent event) {
        // The dimming logic runs only when a child or this view handled the event. Unhandled
        // touches leave the alpha alone.
        boolean b = super.dispatchTouchEvent(event);
        if(b) {
            if (event.getAction() == MotionEvent.ACTION_DOWN) {
                // Dimming to 0.3 is delayed by the system tap timeout, so a quick tap that ends
                // sooner is cancelled at ACTION_UP and never flickers.
                alphaEffectRunnable = new Runnable() {
                    @Override
                    public void run() {
                        setAlpha(0.3f);
                    }
                };
                postDelayed(alphaEffectRunnable, ViewConfiguration.getTapTimeout());
            } else if (event.getAction() == MotionEvent.ACTION_CANCEL || event.getAction() == MotionEvent.ACTION_UP) {
                // On release or cancel, the pending dim is removed and full opacity is restored if
                // the runnable has already fired.
                removeCallbacks(alphaEffectRunnable);
                if(getAlpha() != 1.0f) {
                    setAlpha(1.0f);
                }
            }
        }
        return b;
    }
    @Override
    protected void dispatchDraw(Canvas canvas) {
        // The line is drawn after the children so it sits on top of them along the last pixel row.
        super.dispatchDraw(canvas);
        int leftPadding = CoreUtils.dpToPx(15.0);
        // On phones the line runs to the right edge. On tablets it stops 15 dp short, matching the
        // 15 dp left inset. At 3x density and 1080 px width, that spans x 45 to 1035.
        int rightPadding = CoreUtils.isTablet() ? CoreUtils.dpToPx(15.0) : 0;
        int top = getMeasuredHeight() - 1;
        int bottom = getMeasuredHeight();
        canvas.drawRect(leftPadding, top,getMeasuredWidth() - rightPadding, bottom, paint);
    }

    private View upperSeparatorView;
    /**
     * Passing true shows the first-cell container and shows its divider only on phones. Passing
     * false hides the container and leaves upperDividerView's visibility unchanged.
     */
    public void setUpperSeparatorForFirstCell(boolean b){
        if(b){
            firstCellLabel.setVisibility(View.VISIBLE);
            if(CoreUtils.isTablet()){
                upperDividerView.setVisibility(View.GONE);
            }else{
                upperDividerView.setVisibility(View.VISIBLE);
            }
        }else{
            firstCellLabel.setVisibility(View.GONE);
        }
    }
}
