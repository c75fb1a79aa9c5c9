/*
 * Displays a chosen pickup point: a type heading, address, joined subway stations, availability
 * date, cost, payment methods and a storage hint. The view uses AndroidAnnotations, so the
 * generated subclass inflates chosen_pickup_chevron_view, fills the @ViewById fields and then
 * calls applyFonts; setPickupPoint must come after that. Binding shows or hides most rows
 * depending on whether their source value is present, so rows without data take no space.
 */
package com.brimeto.ui.customViews;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.brimeto.R;
import com.brimeto.core.CoreUtils;
import com.brimeto.core.FontManager;
import com.brimeto.newCore.dataTransferObjects.PickupPointDTO;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;

import org.androidannotations.annotations.AfterViews;
import org.androidannotations.annotations.EViewGroup;
import org.androidannotations.annotations.ViewById;

@EViewGroup(R.layout.chosen_pickup_chevron_view)
public class PickupPointChevronView
        extends LinearLayout {

    /**
     * Package-private so the generated subclass can assign these fields; they stay null until
     * injection runs.
     */
    @ViewById(R.id.pickupShopName)
    TextView shopName;
    @ViewById(R.id.pickupShopAddress)
    TextView shopAddress;
    @ViewById(R.id.pickupSubwayStation)
    TextView subwayStation;
    @ViewById(R.id.subwayLayout)
    FrameLayout subwayLayout;
    @ViewById(R.id.pickupBottomViewsLayout)
    LinearLayout bottomViewsLayout;
    @ViewById(R.id.pickupPickupDate)
    TextView pickupDate;
    @ViewById(R.id.pickupPaymentTypes)
    TextView paymentTypes;
    @ViewById(R.id.pickupHintTV)
    TextView hintText;
    @ViewById(R.id.pickupShopCost)
    TextView shopCost;

    public PickupPointChevronView(Context context) {
        super(context);
    }

    public PickupPointChevronView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public PickupPointChevronView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    /**
     * Runs once after the fields are injected. Phones get extra right and bottom padding on the
     * hint, while tablets keep the layout's padding.
     */
    @AfterViews
    void applyFonts() {
        shopName.setTypeface(FontManager.getTypeface(FontManager.Font.Medium));
        shopAddress.setTypeface(FontManager.getTypeface(FontManager.Font.Regular));
        subwayStation.setTypeface(FontManager.getTypeface(FontManager.Font.Regular));
        pickupDate.setTypeface(FontManager.getTypeface(FontManager.Font.Regular));
        paymentTypes.setTypeface(FontManager.getTypeface(FontManager.Font.Regular));
        hintText.setTypeface(FontManager.getTypeface(FontManager.Font.Regular));
        shopCost.setTypeface(FontManager.getTypeface(FontManager.Font.Regular));

        if (!CoreUtils.isTablet()) {
            hintText.setPadding(0, CoreUtils.dpToPx(0), CoreUtils.dpToPx(15), CoreUtils.dpToPx(7.5f));
        }
    }

    public void setPickupPoint(PickupPointDTO pickupPoint) {
        bindPickupPoint(pickupPoint);
    }

    /**
     * Takes a View visibility constant and applies it to the whole lower block.
     */
    public void setBottomLayoutVisibility(int visibility) {
        bottomViewsLayout.setVisibility(visibility);
    }

    private void bindPickupPoint(PickupPointDTO pickupPoint) {
        // A null point leaves whatever was bound before on screen.
        if (pickupPoint == null) return;

        shopName.setText(getTypeName(pickupPoint.type));
        if (pickupPoint.dateTimeAvailable != null) {
            pickupDate.setText(formatDate(pickupPoint.dateTimeAvailable));
            pickupDate.setVisibility(View.VISIBLE);
        } else {
            pickupDate.setVisibility(View.GONE);
        }
        if (pickupPoint.title != null && !pickupPoint.title.isEmpty()) {
            shopAddress.setText(pickupPoint.title);
            shopAddress.setVisibility(View.VISIBLE);
        } else {
            shopAddress.setVisibility(View.GONE);
        }
        // The joined string is built twice, once for the check and once for the text.
        if (!(joinSubwayStations(pickupPoint.subwayStations)).isEmpty()) {
            subwayStation.setText(joinSubwayStations(pickupPoint.subwayStations));
            subwayLayout.setVisibility(View.VISIBLE);
        } else {
            subwayLayout.setVisibility(GONE);
        }
        // A negative price hides the cost row. Zero shows a free label, and anything above zero
        // shows the number with a currency suffix.
        if (pickupPoint.price >= 0) {
            if (pickupPoint.price == 0) {
                shopCost.setText("Бесплатно");
            } else {
                shopCost.setText(String.valueOf(pickupPoint.price) + " руб.");
            }
            shopCost.setVisibility(View.VISIBLE);
        } else {
            shopCost.setVisibility(GONE);
        }
        // buildAnnotation is called up to three times, and the row shows only for a non-null,
        // non-empty result.
        if (pickupPoint.buildAnnotation() != null && !pickupPoint.buildAnnotation().isEmpty()) {
            paymentTypes.setText("Доступна оплата: " + pickupPoint.buildAnnotation());
            paymentTypes.setVisibility(View.VISIBLE);
        } else {
            paymentTypes.setVisibility(View.GONE);
        }

        // Any non-zero storage duration shows the hint with that number of days.
        if (pickupPoint.maxStorageDuration != 0) {
            String hintString = "Заказ можно забрать в течение " + pickupPoint.maxStorageDuration + " дней c момента поступления на точку самовывоза";
            hintText.setVisibility(VISIBLE);
            hintText.setText(hintString);
        } else {
            hintText.setVisibility(GONE);
        }
    }

    /**
     * Maps several backend type keys onto three headings, and unknown keys give an empty heading.
     * The key must not be null, because a switch on a null String throws NullPointerException.
     */
    private String getTypeName(String typeKey) {
        String result = "";
        switch (typeKey) {
            case "terminal":
            case "pickuppoint": {
                result = "Пункт самовывоза";
                break;
            }
            case "store":
            case "shop": {
                result = "Магазин MediaMarkt";
                break;
            }
            case "streetpostomat":
            case "postamat": {
                result = "Почтомат";
                break;
            }
        }
        return result;
    }

    private String joinSubwayStations(ArrayList<String> subwayStations) {
        String result = "";
        // A null or empty list yields an empty string, which hides the subway row.
        if (subwayStations == null || subwayStations.isEmpty()) return result;

        for (String station : subwayStations) {
            result = result + station + ", ";
        }
        // Cuts off the trailing separator: ["A", "B"] builds "A, B, " and becomes "A, B".
        result = result.substring(0, result.length() - 2);
        return result;
    }

    /**
     * Prefixes "today" when the calendar date matches now, or "tomorrow" when it is one day later.
     * Any other date shows alone.
     */
    public static final String formatDate(Date dateToFormat) {
        Calendar dateToFormatDate = Calendar.getInstance();
        dateToFormatDate.setTime(dateToFormat);
        Calendar nowDate = Calendar.getInstance();
        Calendar tomorrowDate = (Calendar) nowDate.clone();
        // Calendar.add rolls the year over, so on 31 December tomorrow is day 1 of the next year
        // and the check still matches.
        tomorrowDate.add(Calendar.DAY_OF_YEAR, 1);

        if (nowDate.get(Calendar.YEAR) == dateToFormatDate.get(Calendar.YEAR)
                && nowDate.get(Calendar.DAY_OF_YEAR) == dateToFormatDate.get(Calendar.DAY_OF_YEAR)) {
            return "Сегодня (" + CoreUtils.formatDate(dateToFormat, "dd MMM, EEE.") + ")";
        } else if (tomorrowDate.get(Calendar.YEAR) == dateToFormatDate.get(Calendar.YEAR)
                && tomorrowDate.get(Calendar.DAY_OF_YEAR) == dateToFormatDate.get(Calendar.DAY_OF_YEAR)) {
            return "Завтра (" + CoreUtils.formatDate(dateToFormat, "dd MMM, EEE.") + ")";
        } else {
            // Plain dates use the shorter EE weekday pattern, unlike the today and tomorrow
            // branches.
            return CoreUtils.formatDate(dateToFormat, "dd MMM, EE.");
        }
    }

}
