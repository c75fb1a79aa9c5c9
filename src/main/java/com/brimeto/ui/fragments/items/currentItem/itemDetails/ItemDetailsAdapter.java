/*
 * Flattens a list of feature groups into one row list for a sticky-header list view: each feature
 * of each group is one row, in group order, and each row's header is its group's name. getCount,
 * getView, getHeaderView and getHeaderId walk the groups the same way and skip groups whose
 * features are null, so a position means the same feature in all four. Rows with a tooltip show an
 * info icon, and a tap on it is passed to a weakly held delegate. setFeatureGroups replaces the
 * data and triggers a redraw.
 */
package com.brimeto.ui.fragments.items.currentItem.itemDetails;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.brimeto.AppContextHolder;
import com.brimeto.R;
import com.brimeto.core.FontManager;
import com.brimeto.core.data.item.Feature;
import com.brimeto.core.data.item.FeatureGroup;
import com.brimeto.ui.customViews.CatalogSectionView;
import se.emilsjolander.stickylistheaders.StickyListHeadersAdapter;

import java.lang.ref.WeakReference;
import java.util.ArrayList;

/**
 * Adapter for current item details
 */
public class ItemDetailsAdapter extends ArrayAdapter implements StickyListHeadersAdapter {

    private static final String TAG = ItemDetailsAdapter.class.getSimpleName();

    /**
     * Weakly held so the adapter does not keep the delegate alive; it starts empty, so taps before
     * setDelegate reach no one.
     */
    private WeakReference<ItemDetailsAdapterDelegate> delegate = new WeakReference<>(null);

    /**
     * Set only through setFeatureGroups; getCount handles null, while the other row methods expect
     * it to be set before the list asks for rows.
     */
    private ArrayList<FeatureGroup> featureGroups;

    public ItemDetailsAdapter(Context context) {
        super(context, 0);
    }

    /**
     * Counts features group by group until the counter reaches position, then labels a section
     * view with that group's name. Example: groups A (2 features), B (null features) and C (3
     * features) give positions 0–1 to A and 2–4 to C, so position 3 gets header C. Returns null
     * when position is past the last feature.
     */
    @Override
    public View getHeaderView(int position, View view, ViewGroup parent) {
        FeatureGroup req = null;
        int index = 0;
        for (int i = 0; i < featureGroups.size(); i++) {
            FeatureGroup rg = featureGroups.get(i);
            if (rg.features == null)
                continue;
            ArrayList<Feature> features = new ArrayList<>(rg.features);
            for (int j = 0; j < features.size(); j++) {
                if (index == position) {
                    req = rg;
                    break;
                }
                index++;
            }
            if (req != null)
                break;
        }
        if (req == null)
            return null;
        // A recycled header view is reused and only its text changes.
        if (view == null) {
            view = new CatalogSectionView(AppContextHolder.context);
        }
        CatalogSectionView tv = (CatalogSectionView) view;
        tv.setText(req.groupName);
        return view;
    }

    /**
     * Uses the group name's hash, so all rows of one group share one id and the list draws one
     * header per group; in the example above, positions 2, 3 and 4 all return C's hash. Groups
     * with equal names share a header id. Returns 0 when position is out of range.
     */
    @Override
    public long getHeaderId(int position) {
        int index = 0;
        for (int i = 0; i < featureGroups.size(); i++) {
            FeatureGroup rg = featureGroups.get(i);
            if (rg.features == null)
                continue;
            ArrayList<Feature> features = new ArrayList<>(rg.features);
            for (int j = 0; j < features.size(); j++) {
                if (index == position) {
                    return rg.groupName.hashCode();
                }
                index++;
            }
        }
        return 0;
    }

    @Override
    public int getCount() {
        if (featureGroups == null || featureGroups.isEmpty()) {
            return 0;
        }
        // Sums feature counts and skips null groups and groups with null features; A (2), B
        // (null), C (3) gives 5.
        int count = 0;
        for (int i = 0; i < featureGroups.size(); i++) {
            FeatureGroup rg = featureGroups.get(i);
            if (rg != null && rg.features != null) {
                count += rg.features.size();
            }
        }
        return count;
    }

    /**
     * Finds the feature at position with the same flattened walk as the header methods, then binds
     * its title and value into a feature_cell_view row.
     */
    @Override
    public View getView(int position, View view, ViewGroup parent) {
        Feature req = null;
        int index = 0;
        for (int i = 0; i < featureGroups.size(); i++) {
            FeatureGroup rg = featureGroups.get(i);
            if (rg.features == null)
                continue;
            ArrayList<Feature> features = new ArrayList<>(rg.features);
            for (int j = 0; j < features.size(); j++) {
                Feature f = features.get(j);
                if (index == position) {
                    req = f;
                    break;
                }
                index++;
            }
            if (req != null)
                break;
        }
        if (req == null)
            return null;
        ViewHolder holder;
        // A new row gets a holder whose views are looked up once and get the light typeface once;
        // a recycled row takes the holder from its tag.
        if (view == null) {
            LayoutInflater inflater = (LayoutInflater) AppContextHolder.context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            view = inflater.inflate(R.layout.feature_cell_view, parent, false);
            holder = new ViewHolder();
            holder.featureName = (TextView) view.findViewById(R.id.feature_name);
            holder.featureName.setTypeface(FontManager.loadTypeface(FontManager.Font.Light));
            holder.featureValue = (TextView) view.findViewById(R.id.feature_value);
            holder.featureValue.setTypeface(FontManager.loadTypeface(FontManager.Font.Light));
            holder.infoView = (ImageView) view.findViewById(R.id.infoView);
        } else
            holder = (ViewHolder) view.getTag();
        holder.featureName.setText(req.title);
        holder.featureValue.setText(req.value);
        // The listener is replaced on every bind, so a recycled row never reports the tooltip of
        // the feature it showed before. INVISIBLE rather than GONE keeps the icon's space, so
        // values line up across rows.
        if (req.toolTip != null && !req.toolTip.isEmpty()) {
            final String toolTip = req.toolTip;
            holder.infoView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (delegate.get() != null) {
                        delegate.get().infoViewOpened(toolTip);
                    }
                }
            });
            holder.infoView.setVisibility(View.VISIBLE);
        } else
            holder.infoView.setVisibility(View.INVISIBLE);
        // Stored after every bind so the next reuse of this view finds its holder.
        view.setTag(holder);
        return view;
    }

    private class ViewHolder {
        public TextView featureName;
        public TextView featureValue;
        public ImageView infoView;
    }

    public void setDelegate(ItemDetailsAdapterDelegate delegate) {
        this.delegate = new WeakReference<>(delegate);
    }

    /**
     * Keeps the given list itself, not a copy, then asks the list view to redraw.
     */
    public void setFeatureGroups(ArrayList<FeatureGroup> featureGroups) {
        this.featureGroups = featureGroups;
        notifyDataSetChanged();
    }

    /**
     * Receives the tooltip text when a row's info icon is tapped.
     */
    public interface ItemDetailsAdapterDelegate {
        void infoViewOpened(String text);
    }
}
