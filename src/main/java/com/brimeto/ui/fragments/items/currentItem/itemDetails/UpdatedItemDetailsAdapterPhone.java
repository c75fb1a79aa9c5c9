/*
 * Supplies a RecyclerView with one row per feature group: each row shows the group's name in upper
 * case and, below it, one FeatureStrokeView per feature in that group. Info taps from these views
 * come back to this adapter and are passed on to a delegate held through a weak reference.
 */
package com.brimeto.ui.fragments.items.currentItem.itemDetails;

import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.brimeto.AppContextHolder;
import com.brimeto.R;
import com.brimeto.core.FontManager;
import com.brimeto.core.data.item.Feature;
import com.brimeto.core.data.item.FeatureGroup;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Iterator;

public class UpdatedItemDetailsAdapterPhone extends RecyclerView.Adapter<UpdatedItemDetailsAdapterPhone.ViewHolder> implements FeatureStrokeView.FeatureStrokeViewDelegate {

    public interface UpdatedItemDetailsAdapterPhoneDelegate {
        void infoViewOpened(String title);
    }

    /**
     * Starts as an empty reference so infoViewOpened is a no-op until setDelegate is called; the
     * weak reference lets the delegate be collected while the adapter lives.
     */
    private WeakReference<UpdatedItemDetailsAdapterPhoneDelegate> delegate = new WeakReference<>(null);
    private ArrayList<FeatureGroup> featureGroups;

    @Override
    public UpdatedItemDetailsAdapterPhone.ViewHolder onCreateViewHolder(ViewGroup viewGroup, int viewType) {
        View v = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.updated_feature_cell_view_phone, viewGroup, false); // Create new View

        ViewHolder vh = new ViewHolder(v);

        return vh;
    }

    public void setDelegate(UpdatedItemDetailsAdapterPhoneDelegate delegate) {
        this.delegate = new WeakReference<>(delegate);
    }

    /**
     * Stores the list itself and rebinds every row; passing null leaves the list with zero rows.
     */
    public void setFeatureGroups(ArrayList<FeatureGroup> featureGroups) {
        this.featureGroups = featureGroups;
        notifyDataSetChanged();
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        // Assumes featureGroups is non-null here, which holds whenever getItemCount has reported
        // rows.
        final FeatureGroup featureGroup = featureGroups.get(position);

        holder.characteristicsTextView.setText(featureGroup.groupName.toUpperCase());
        // A recycled holder still holds feature views from the group it last showed, so they are
        // removed before this group's features are added.
        if (holder.characteristicsContainer.getChildCount() > 0) {
            holder.characteristicsContainer.removeAllViews();
        }

        for (Iterator<Feature> iterator = featureGroup.features.iterator(); iterator.hasNext(); ) {
            final Feature feature = iterator.next();

            // New feature views are made on every bind, each with this adapter as delegate so its
            // info taps reach infoViewOpened.
            final FeatureStrokeView featureStrokeView = new FeatureStrokeView(AppContextHolder.context);
            featureStrokeView.setDelegate(UpdatedItemDetailsAdapterPhone.this);
            featureStrokeView.setData(feature);

            holder.characteristicsContainer.addView(featureStrokeView);

        }

        holder.upperFeatureView.setVisibility(View.VISIBLE);
    }

    @Override
    public int getItemCount() {
        return featureGroups == null ? 0 : featureGroups.size();
    }

    /**
     * Does nothing if no delegate was set or it has been garbage collected.
     */
    @Override
    public void infoViewOpened(String title) {
        if (delegate.get() != null) {
            delegate.get().infoViewOpened(title);
        }
    }

    /**
     * Looks up the row's views once when the holder is created and sets the group name font, so
     * binding only changes text and children.
     */
    public class ViewHolder extends RecyclerView.ViewHolder {

        private View upperFeatureView;
        private View upperFeatureViewBottom;
        private TextView characteristicsTextView;
        private LinearLayout characteristicsContainer;

        public ViewHolder(View v) {
            super(v);

            upperFeatureView = v.findViewById(R.id.upper_feature_view);
            upperFeatureViewBottom = v.findViewById(R.id.upper_feature_view_bottom);

            characteristicsTextView = (TextView) v.findViewById(R.id.feature_group_name);
            characteristicsTextView.setTypeface(FontManager.loadTypeface(FontManager.Font.MMTextProWebTTSemibold));

            characteristicsContainer = (LinearLayout) v.findViewById(R.id.characteristics_container);
        }
    }

}
