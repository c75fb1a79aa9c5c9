/*
 * Feeds a RecyclerView with pickup points. Each row shows a type label with an optional icon and
 * the distance from the stored location, plus the name, availability date, price, subway stations
 * and a divider. setPickupPoints replaces the list, arrow flag and sort type, then triggers a full
 * rebind. showArrow is read only when a view holder is created, so later changes reach only
 * holders built afterwards. Taps go to a weakly held listener. The static helpers for dates,
 * prices, distances and map markers are public so other screens can format points the same way.
 */
package com.brimeto.ui.fragments.basket;

import android.graphics.drawable.Drawable;
import android.support.annotation.DrawableRes;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.RecyclerView;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.ImageSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.brimeto.AppContextHolder;
import com.brimeto.R;
import com.brimeto.core.CoreUtils;
import com.brimeto.core.FontManager;
import com.brimeto.newCore.dataTransferObjects.PickupPointDTO;
import com.brimeto.ui.fragments.checkout.NewPickupsFragmentModel;
import com.brimeto.ui.fragments.checkout.PickupLocationStore;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;

public class PickupPointsAdapter extends RecyclerView.Adapter<PickupPointsAdapter.PickupPointViewHolder> {

    /**
     * Starts as an empty reference so delegate.get() is callable before setListener.
     */
    private WeakReference<PickupPointSelectListener> delegate = new WeakReference<>(null);

    /**
     * Null until setPickupPoints; getItemCount then returns 0, so binding never touches it.
     */
    private ArrayList<PickupPointDTO> pickupPoints;
    private boolean showArrow = false;
    /**
     * Chooses which formatted field groups rows for the divider logic in onBindViewHolder.
     */
    private NewPickupsFragmentModel.SortType sortType = NewPickupsFragmentModel.SortType.BY_DATE;

    /**
     * Captures the point at bind time; a fresh listener is set on every bind, so a recycled row
     * reports its current point.
     */
    private class PickupPointClickListener implements View.OnClickListener {
        private PickupPointDTO point;

        public PickupPointClickListener(PickupPointDTO point) {
            this.point = point;
        }

        @Override
        public void onClick(View v) {
            if (delegate.get() != null) {
                delegate.get().onPickupPointSelected(point);
            }
        }
    }

    @Override
    public PickupPointViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.pickup_points_list_item, parent, false);
        return new PickupPointViewHolder(view);
    }

    @Override
    public void onBindViewHolder(PickupPointViewHolder holder, int position) {
        PickupPointDTO pickupPoint = pickupPoints.get(position);

        String title;
        // dateTimeAvailable must be non-null; formatDate calls setTime on it directly.
        String time = formatDate(pickupPoint.dateTimeAvailable);
        String price = " " + formatRubles(pickupPoint.price);
        String subwayView = joinStrings(pickupPoint.subwayStations);

        title = pickupPoint.title;

        Drawable icon;
        String type;

        // type must be non-null, since a switch on a null String throws NullPointerException.
        switch (pickupPoint.type) {
            case "shop":
            case "store": {
                // Stores whose addresObjectName is "METRO" (any case) get their own icon and
                // label; other stores share the second pair.
                if (pickupPoint.addresObjectName != null && pickupPoint.addresObjectName.equalsIgnoreCase("METRO")) {
                    icon = ContextCompat.getDrawable(AppContextHolder.context, R.drawable.icon_pickup_mmetro);
                    type = "Магазин METRO Cash&Carry";
                } else {
                    icon = ContextCompat.getDrawable(AppContextHolder.context, R.drawable.pink_progress_indicator);
                    type = "Магазин ElectroHall";
                }
                break;
            }
            case "pickuppoint":
            case "terminal": {
                icon = null;
                type = "Пункт самовывоза";
                break;
            }
            case "streetpostomat":
            case "postamat": {
                icon = null;
                type = "Почтомат";
                break;
            }
            // Unknown types get no icon and an empty label, so only the distance text, if any, is
            // shown.
            default: {
                icon = null;
                type = "";
            }
        }

        String distanceText = "";

        if(PickupLocationStore.getInstance().getLocation() != null) {
            // Added only when a location is stored; e.g. 3.46 km becomes " ~3.5км".
            distanceText = " ~" + formatDistance(CoreUtils.distanceKm(PickupLocationStore.getInstance().getLocation().getLatitude(), PickupLocationStore.getInstance().getLocation().getLongitude(), pickupPoint.latitude, pickupPoint.longitude)) + "км";
        }

        if (icon != null) {
            // The two leading spaces are needed: the first character is replaced by the icon span
            // over range 0..1, and the second separates the icon from the text.
            Spannable stringWithIcon = new SpannableString("  " + type + distanceText);
            icon.setBounds(0, 0, CoreUtils.dpToPx(21), CoreUtils.dpToPx(21));
            ImageSpan span = new ImageSpan(icon, ImageSpan.ALIGN_BOTTOM);
            stringWithIcon.setSpan(span, 0, 1, Spannable.SPAN_INCLUSIVE_EXCLUSIVE);
            holder.typeView.setText(stringWithIcon);

        } else {
            holder.typeView.setText(type + distanceText);
        }

        holder.nameView.setText(title);
        holder.dateView.setText(time);
        holder.priceView.setText(price);


        // joinStrings returns "" for a null or empty list, which hides the subway line.
        if (subwayView.isEmpty()) {
            holder.subwayView.setVisibility(View.GONE);
        } else {
            holder.subwayView.setVisibility(View.VISIBLE);
            Spannable subwayLogo = new SpannableString("  " + subwayView);
            // Reuses icon for the subway logo, drawn at its intrinsic size and aligned to the text
            // baseline.
            icon = ContextCompat.getDrawable(AppContextHolder.context, R.drawable.metro_logo);
            icon.setBounds(0, 0, icon.getIntrinsicWidth(), icon.getIntrinsicHeight());
            ImageSpan spanIcon = new ImageSpan(icon, ImageSpan.ALIGN_BASELINE);
            subwayLogo.setSpan(spanIcon, 0, 1, Spannable.SPAN_EXCLUSIVE_INCLUSIVE);
            holder.subwayView.setText(subwayLogo);
        }

        // Every row except the last gets a 16dp-indented divider, shown only when the next row
        // formats to the same date (BY_DATE) or price (BY_COST), so the final row of each group
        // has none.
        if(position < pickupPoints.size() - 1) {
            LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) holder.dividerView.getLayoutParams();
            params.leftMargin = CoreUtils.dpToPx(16);
            holder.dividerView.setLayoutParams(params);
            if(sortType == NewPickupsFragmentModel.SortType.BY_DATE) {
                if(formatDate(pickupPoints.get(position).dateTimeAvailable).equals(formatDate(pickupPoints.get(position + 1).dateTimeAvailable)))
                    holder.dividerView.setVisibility(View.VISIBLE);
                else
                    holder.dividerView.setVisibility(View.GONE);

            } else if (sortType == NewPickupsFragmentModel.SortType.BY_COST){
                // Compares formatted text, so all zero or negative prices count as one "Бесплатно"
                // group.
                if(formatRubles(pickupPoints.get(position).price).equals(formatRubles(pickupPoints.get(position + 1).price)))
                    holder.dividerView.setVisibility(View.VISIBLE);
                else
                    holder.dividerView.setVisibility(View.GONE);
            }
        } else if(position == pickupPoints.size() - 1) {
            // The last row always gets a visible full-width divider.
            LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) holder.dividerView.getLayoutParams();
            params.leftMargin = 0;
            holder.dividerView.setLayoutParams(params);
            holder.dividerView.setVisibility(View.VISIBLE);
        } else {
            holder.dividerView.setVisibility(View.GONE);
        }

        holder.itemView.setOnClickListener(new PickupPointClickListener(pickupPoint));
    }

    @Override
    public int getItemCount() {
        return pickupPoints != null ? pickupPoints.size() : 0;
    }

    /**
     * For ["A", "B"] the loop builds "A, B, " and the substring cuts the final two characters,
     * giving "A, B".
     */
    private String joinStrings(ArrayList<String> subways) {
        String text = "";
        if (subways != null && !subways.isEmpty()) {
            for (String subway : subways) {
                text = text + subway + ", ";
            }
            text = text.substring(0, text.length() - 2);
        }
        return text;
    }

    public void setListener(PickupPointSelectListener listener) {
        delegate = new WeakReference<>(listener);
    }

    public void setPickupPoints(ArrayList<PickupPointDTO> pickupPoints, boolean showArrow, NewPickupsFragmentModel.SortType sortType) {
        // Stores the caller's list itself, not a copy; later changes to it show up on the next
        // bind.
        this.pickupPoints = pickupPoints;
        this.showArrow = showArrow;
        this.sortType = sortType;
        notifyDataSetChanged();
    }

    public static int getMarkerIcon(PickupPointDTO pointDTO) {
        // Unknown types keep this default marker; as in onBindViewHolder, a null type throws.
        @DrawableRes int icon = R.drawable.spsr_marker;

        switch (pointDTO.type) {
            case "shop":
            case "store": {
                if (pointDTO.addresObjectName != null && pointDTO.addresObjectName.equalsIgnoreCase("METRO")) {
                    icon = R.drawable.pickup_marker_metro;
                } else {
                    icon = R.drawable.pickup_marker;
                }
                break;
            }
            case "pickuppoint":
            case "terminal":
            case "streetpostomat":
            case "postamat": {
                icon = R.drawable.spsr_marker;
                break;
            }
        }

        return icon;
    }

    /**
     * Compares the calendar date, so "tomorrow" also works across the year boundary. Uses the
     * default time zone, and date must be non-null.
     */
    public static final String formatDate(Date date) {
        Calendar dateCalendarInstance = Calendar.getInstance();
        dateCalendarInstance.setTime(date);
        Calendar todayCalendarInstance = Calendar.getInstance();
        // Tomorrow is computed on a clone so today's calendar stays unchanged; adding to
        // DAY_OF_YEAR rolls the year, e.g. Dec 31 gives Jan 1 of the next year.
        Calendar tomorrowCalendarInstance = (Calendar) todayCalendarInstance.clone();
        tomorrowCalendarInstance.add(Calendar.DAY_OF_YEAR, 1);
        if (todayCalendarInstance.get(Calendar.YEAR) == dateCalendarInstance.get(Calendar.YEAR)
                && todayCalendarInstance.get(Calendar.DAY_OF_YEAR) == dateCalendarInstance.get(Calendar.DAY_OF_YEAR)) {
            return "Сегодня";
        } else if (tomorrowCalendarInstance.get(Calendar.YEAR) == dateCalendarInstance.get(Calendar.YEAR)
                && tomorrowCalendarInstance.get(Calendar.DAY_OF_YEAR) == dateCalendarInstance.get(Calendar.DAY_OF_YEAR)) {
            return "Завтра";
        } else {
            return CoreUtils.formatDate(date, "d MMMM");
        }
    }

    public static final String formatRubles(int rubles) {
        // Zero or below reads as free; e.g. 250 gives "250 руб.".
        if (rubles <= 0) {
            return "Бесплатно";
        } else {
            return rubles + " руб.";
        }
    }

    /**
     * -1 yields an empty string. Otherwise the value is rounded to one decimal: 3.46 becomes
     * round(34.6) = 35, then 3.5. String.format uses the default locale, so the separator may be a
     * comma.
     */
    public static final String formatDistance(double distanceKm) {
        if (distanceKm != -1)
            return String.format("%.1f", (double) Math.round(distanceKm * 10) / (double) 10);
        else
            return "";
    }

    public interface PickupPointSelectListener {
        void onPickupPointSelected(PickupPointDTO pickupPoint);
    }

    /**
     * An inner class, so its constructor can read the adapter's showArrow.
     */
    public class PickupPointViewHolder extends RecyclerView.ViewHolder {

        private TextView subwayView;
        private TextView typeView;
        private TextView nameView;
        private ImageView arrowView;
        private TextView dateView;
        private TextView priceView;
        private LinearLayout dateAndPriceContainer;
        private View dividerView;

        public PickupPointViewHolder(View itemView) {
            super(itemView);
            typeView = (TextView) itemView.findViewById(R.id.type_of_pickup_points);
            typeView.setTypeface(FontManager.loadTypeface(FontManager.Font.Medium));
            subwayView = (TextView) itemView.findViewById(R.id.pickup_point_SubwayStation);
            subwayView.setTypeface(FontManager.loadTypeface(FontManager.Font.Regular));
            arrowView = (ImageView) itemView.findViewById(R.id.pickuppoint_item_arrow_right);
            // The arrow and the container's right margin (25dp on tablets, 20dp otherwise, 0
            // without an arrow) are set once here, not on rebinding.
            if (showArrow)
                arrowView.setVisibility(View.VISIBLE);
            else
                arrowView.setVisibility(View.GONE);
            nameView = (TextView) itemView.findViewById(R.id.name_of_pickup_points);
            nameView.setTypeface(FontManager.loadTypeface(FontManager.Font.Regular));
            dateAndPriceContainer = (LinearLayout) itemView.findViewById(R.id.pickup_point_list_item_date_and_price_container);
            // The cast requires the date and price container to sit directly in a FrameLayout.
            FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) dateAndPriceContainer.getLayoutParams();
            if(showArrow) {
                if (CoreUtils.isTablet()) {
                    params.rightMargin = CoreUtils.dpToPx(25);
                } else {
                    params.rightMargin = CoreUtils.dpToPx(20);
                }
            } else {
                params.rightMargin = 0;
            }
            dateAndPriceContainer.setLayoutParams(params);

            dateView = (TextView) itemView.findViewById(R.id.date_available);
            dateView.setTypeface(FontManager.loadTypeface(FontManager.Font.Regular));
            priceView = (TextView) itemView.findViewById(R.id.price_of_pickup_points);
            priceView.setTypeface(FontManager.loadTypeface(FontManager.Font.Regular));
            dividerView = itemView.findViewById(R.id.pickuppoint_item_divider);
        }
    }
}
