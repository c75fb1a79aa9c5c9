/*
 * Sticky-list adapter for shops, with optional distance section headers and, on tablets, numbered
 * titles and a highlighted selection. setItems keeps only complete, non-virtual entries.
 * getHeaderId and getHeaderTitle both bucket each entry's distance into the same bands, and the
 * bottom-stripe choice compares neighbouring buckets so no separator sits right above a section
 * header. Taps report the row's SaleLocation to the weakly held listener.
 */
package com.brimeto.ui.fragments.shops;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;

import com.brimeto.AppContextHolder;
import com.brimeto.core.data.salelocation.SaleLocation;
import com.brimeto.core.CoreUtils;
import com.brimeto.ui.customViews.CatalogSectionView;
import com.brimeto.ui.customViews.ShopListItemView;
import se.emilsjolander.stickylistheaders.StickyListHeadersAdapter;

import java.lang.ref.WeakReference;
import java.util.ArrayList;

public class ShopListAdapter extends ArrayAdapter implements StickyListHeadersAdapter {

    private WeakReference<ShopSelectionListener> listener;

    private ArrayList<ShopEntry> items;
    /**
     * -1 means no row is selected. The value is read only on tablets.
     */
    private int selectedPosition = -1;
    private boolean headersEnabled = false;

    public ShopListAdapter(Context context) {
        super(context, 0);
        this.listener = new WeakReference<>(null);
    }

    @Override
    public int getCount() {
        return items != null ? items.size() : 0;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ShopEntry entry = items.get(position);

        if (convertView == null) {
            convertView = new ShopListItemView(AppContextHolder.context);
        }

        ShopListItemView itemView = (ShopListItemView) convertView;

        CharSequence title = buildTitle(entry, position);
        CharSequence address = buildAddress(entry);
        CharSequence timeWork = buildTimeWork(entry);

        boolean drawBottomStripe = shouldDrawBottomStripe(position);

        itemView.setTitle(title);
        itemView.setAddress(address);
        itemView.setTimeWork(timeWork);
        itemView.setDrawBottomStripe(drawBottomStripe);
        if (CoreUtils.isTablet()) {
            // Only tablets show highlighting; phone rows never call setHighlited.
            itemView.setHighlited(isSelected(position));
        }

        convertView.setOnClickListener(new ItemClickListener(entry.saleLocation));

        return convertView;
    }

    @Override
    public View getHeaderView(int position, View convertView, ViewGroup parent) {
        CatalogSectionView sectionView=null;
        if (headersEnabled) {
            String title = getHeaderTitle(position);
            sectionView = new CatalogSectionView(AppContextHolder.context);
            sectionView.setText(title);
        }
        // Returns null when headers are disabled, although getHeaderId still groups rows by
        // distance.
        return sectionView;
    }

    @Override
    public long getHeaderId(int position) {
        return getDistanceGroup(position);
    }




    public void setListener(ShopSelectionListener listener) {
        this.listener = new WeakReference<>(listener);
    }

    public void setItems(ArrayList<ShopEntry> items) {
        // Builds a fresh list, so the caller's list is left unchanged. An entry is dropped if it
        // is null, is virtual, or lacks a title, address or open hours.
        this.items = new ArrayList<>();
        for (int i = 0; i < items.size(); i++) {
            ShopEntry entry = items.get(i);
            if (entry != null && entry.saleLocation != null &&  entry.saleLocation.title != null && entry.saleLocation.location != null &&
                    entry.saleLocation.location.address != null && entry.saleLocation.openHours != null && !entry.saleLocation.isVirtual) {
                this.items.add(entry);
            }
        }
        notifyDataSetChanged();
    }

    public ArrayList<ShopEntry> getItems() {
        return items;
    }

    public void setSelectedPosition(int selectedPosition) {
        this.selectedPosition = selectedPosition;
        notifyDataSetChanged();
    }

    public void clearItems() {
        // A null list makes getCount return 0 and the header helpers return their defaults.
        this.items = null;
        notifyDataSetChanged();
    }

    public void clearSelection() {
        setSelectedPosition(-1);
    }

    public void setHeadersEnabled(boolean headersEnabled) {
        this.headersEnabled = headersEnabled;
        notifyDataSetChanged();
    }

    private CharSequence buildTitle(ShopEntry entry, int position) {
        String title = entry.saleLocation != null && entry.saleLocation.title != null ? entry.saleLocation.title : "";
        if(entry.saleLocation != null && entry.saleLocation.title != null && CoreUtils.isTablet()){
            // Tablet titles are numbered from 1. For example, position 0 with title "Mall" becomes
            // "1. Mall", and HTML is converted after the prefix is added.
            title=String.valueOf(position+1)+". "+title;
        }
        return CoreUtils.htmlToText(title);
    }

    private CharSequence buildAddress(ShopEntry entry) {
        String address = entry.saleLocation != null && entry.saleLocation.location != null && entry.saleLocation.location.address != null ?
                entry.saleLocation.location.address : "";

        return CoreUtils.htmlToText(address);
    }

    private CharSequence buildTimeWork(ShopEntry entry) {
        String timeWork = entry.saleLocation != null && entry.saleLocation.openHours != null ? entry.saleLocation.openHours : "";
        return CoreUtils.htmlToText(timeWork);
    }

    private String getHeaderTitle(int position) {
        String section = "";

        if (items != null && position < items.size() && items.get(position) != null) {
            int distance = distanceOf(items.get(position));
            // The bands match getDistanceGroup. For example, 3.7 truncates to 3 and gets the first
            // label, and 10.9 truncates to 10 and gets the second. A value of -1 (no distance)
            // gives an empty title.
            if (distance > 0 && distance <= 5) {
                section = "РЯДОМ";
            }
            else if (distance > 5 && distance <= 10) {
                section = "ОТ 5 ДО 10 КМ";
            }
            else if (distance > 10) {
                section = "ОТ 10 КМ";
            }
        }

        return section;
    }

    /**
     * Header ids: 1 for 1 to 5, 2 for 6 to 10, 3 above 10, and 0 for a missing distance or an
     * out-of-range position. Rows in the same band share a sticky header.
     */
    private int getDistanceGroup(int position) {
        int itemDistance = 0;

        if (items != null && position < items.size() && items.get(position) != null) {
            int distance = distanceOf(items.get(position));
            if (distance > 0 && distance <= 5) {
                itemDistance = 1;
            }
            else if (distance > 5 && distance <= 10) {
                itemDistance = 2;
            }
            else if (distance > 10) {
                itemDistance = 3;
            }
        }

        return itemDistance;
    }

    private int distanceOf(ShopEntry entry) {
        // Truncates the distance toward zero but lifts any positive distance below 1 to 1, so 0.3
        // counts as 1 and lands in the nearest band. A zero or negative distance returns -1.
        return entry.distance > 0 ? Math.max(1, (int) entry.distance) : -1;
    }

    private boolean shouldDrawBottomStripe(int position) {
        // The last row always gets a stripe; the short-circuit keeps position + 1 from being
        // looked up. Any other row gets one only when the next row shares its header id. For
        // example, distances 4, 6 give ids 1 and 2, so row 0 has no stripe.
        return position == items.size() - 1 || getHeaderId(position) == getHeaderId(position + 1);
    }

    private boolean isSelected(int position) {
        return selectedPosition == position;
    }

    public interface ShopSelectionListener {
        void onLocationSelected(SaleLocation location);
    }

    private class ItemClickListener implements View.OnClickListener {

        private SaleLocation location;

        /**
         * Holds the location of the row being bound, and a new listener is attached on each bind,
         * so a recycled view reports its current shop.
         */
        private ItemClickListener(SaleLocation location) {
            this.location = location;
        }

        @Override
        public void onClick(View v) {
            if (listener.get() != null && location != null) {
                listener.get().onLocationSelected(location);
            }
        }
    }

}
