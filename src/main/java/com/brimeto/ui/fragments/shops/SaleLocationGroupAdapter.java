/*
 * Sticky-list adapter for sale-location groups (regions) that marks the current one and asks for
 * confirmation before switching. updateGroups pins two fixed ids to the top, sorts the rest by
 * name and records the selected id. A tap stores the tapped group in selectedGroup and shows a
 * yes/no dialog. The adapter acts as that dialog's listener, so a positive answer refreshes the
 * navigation activity's basket count and then passes the stored group to the weakly held listener.
 * Every row shares one header id, so the sticky list shows a single empty section.
 */
package com.brimeto.ui.fragments.shops;

import android.content.Context;
import android.graphics.Color;
import android.support.v4.content.ContextCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.brimeto.AppContextHolder;
import com.brimeto.R;
import com.brimeto.core.FontManager;
import com.brimeto.core.data.salelocation.SaleLocationGroup;
import com.brimeto.ui.activities.NavigationActivity;
import com.brimeto.ui.fragments.CustomDialogFragment;
import se.emilsjolander.stickylistheaders.StickyListHeadersAdapter;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

public class SaleLocationGroupAdapter extends ArrayAdapter implements CustomDialogFragment.CustomDialogListener, StickyListHeadersAdapter {

    private String selectedId;
    /**
     * One shared instance serves every row. It finds its row through the holder set as the
     * container's tag.
     */
    private GroupClickListener itemClickListener;
    private WeakReference<GroupSelectionListener> listener;
    private ArrayList<SaleLocationGroup> groups;

    /**
     * Set on tap and read only by positiveButtonClicked, so it carries the choice across the
     * confirmation dialog.
     */
    private SaleLocationGroup selectedGroup;


    public SaleLocationGroupAdapter(Context context) {
        super(context, 0);
        listener = new WeakReference<>(null);
        itemClickListener = new GroupClickListener();
        groups=new ArrayList<SaleLocationGroup>();
    }

    public void setListener(GroupSelectionListener listener) {
        this.listener = new WeakReference<>(listener);
    }

    // "city_45" and "city_40" are pinned to the top, the remaining groups follow sorted by name
    public void updateGroups(ArrayList<SaleLocationGroup> groups,String selectedId) {
        // Both indexes stay at -1 when their id is absent. If an id appears more than once, the
        // last match wins, and only that one is moved.
        int indexToRemove1=-1;
        int indexToRemove2=-1;
        for(int i=0;i<groups.size();i++){
            SaleLocationGroup group=groups.get(i);
            if(group.id.equals("city_45")){
                indexToRemove1=i;
            }
            else if(group.id.equals("city_40")) {
                indexToRemove2 = i;
            }
        }
        // Removing the first pinned entry shifts later items down by one. If "city_45" is at index
        // 2 and "city_40" at 5, the second removal must use index 4.
        if(indexToRemove1>=0 && indexToRemove2>indexToRemove1){
            indexToRemove2--;
        }
        if(indexToRemove1>=0){
            // Removes the entries from the caller's list as well. The later sort also reorders
            // that list in place, so the argument is changed by this call.
            this.groups.add(groups.remove(indexToRemove1));
        }
        if(indexToRemove2>=0){
            this.groups.add(groups.remove(indexToRemove2));
        }
        Collections.sort(groups,new NameComparator());
        // Appending places the sorted rest right after the pinned entries. This assumes groups
        // held nothing before those adds.
        this.groups.addAll(groups);
        this.selectedId = selectedId;
        notifyDataSetChanged();
    }


    @Override
    public void clear() {
        // Clears ArrayAdapter's internal list as well as the groups this adapter actually counts
        // and draws.
        super.clear();
        groups.clear();
        notifyDataSetChanged();
    }

    public ArrayList<SaleLocationGroup> getGroups() {
        return groups;
    }

    @Override
    public int getCount() {
        return groups == null ? 0 : groups.size();
    }


    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        SaleLocationGroup group=groups.get(position);
        GroupViewHolder holder;
        if (convertView == null) {
            LayoutInflater inflater = (LayoutInflater) AppContextHolder.context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            convertView = inflater.inflate(R.layout.salelocation_group_item, null);

            holder = new GroupViewHolder();
            holder.label = (TextView) convertView.findViewById(R.id.location_group_label);
            holder.label.setTypeface(FontManager.loadTypeface(FontManager.Font.Light));
            holder.checkIcon = (ImageView) convertView.findViewById(R.id.checked_position);
            holder.container = (RelativeLayout) convertView.findViewById(R.id.root_location_container);
            holder.highlight = (RelativeLayout) convertView.findViewById(R.id.location_group_highlighted);
            holder.container.setOnClickListener(itemClickListener);


        } else {
            holder = (GroupViewHolder) convertView.getTag();
        }

        // Rewritten on every bind because the holder travels with a recycled view. The shared
        // click listener reads this value to find the tapped group.
        holder.position = position;
        holder.label.setText(group.name);
        holder.checkIcon.setVisibility(View.INVISIBLE);

        // The selected group gets the inverted style and is made unclickable, so tapping the
        // current region opens no dialog. Each branch resets every property it touches, so a
        // recycled view keeps no stale state.
        if (group.id.equals(selectedId)) {
            holder.container.setBackgroundResource(R.drawable.catalog_white_cell_selector_inverted);
            holder.highlight.setBackgroundColor(Color.TRANSPARENT);
            holder.label.setTextColor(ContextCompat.getColorStateList(AppContextHolder.context,R.color.black_text_selector_inverted));
            holder.container.setClickable(false);
        } else {
            holder.container.setBackgroundResource(R.drawable.text_color_selector_for_locationgroup_list);
            holder.label.setTextColor(Color.rgb(0, 0, 0));
            holder.highlight.setBackgroundColor(Color.TRANSPARENT);
            holder.container.setClickable(true);
        }

        // The holder is tagged on the container, where the click listener reads it, and on the row
        // view, where the recycling branch above reads it.
        holder.container.setTag(holder);

        convertView.setTag(holder);

        return convertView;
    }

    @Override
    public View getHeaderView(int position, View convertView, ViewGroup parent) {
        // Returns a plain empty View, reusing the recycled one if given.
        return convertView != null ? convertView : new View(AppContextHolder.context);
    }

    /**
     * Every row returns header id 0, so the sticky list treats all groups as one section under an
     * empty header view.
     */
    @Override
    public long getHeaderId(int position) {
        return 0;
    }


    private class GroupViewHolder {
        private RelativeLayout container;
        private TextView label;
        private ImageView checkIcon;
        private RelativeLayout highlight;
        private int position = -1;
    }

    private class GroupClickListener implements View.OnClickListener {

        @Override
        public void onClick(View v) {
            GroupViewHolder holder = (GroupViewHolder) v.getTag();

            // Captured before the dialog opens, because the positive callback receives only the
            // dialog, not the row.
            selectedGroup = groups.get(holder.position);

            CustomDialogFragment dialogFragment = new CustomDialogFragment();
            dialogFragment.setShowNegativeButton(true);
            dialogFragment.setNegativeButtonText("Нет");
            dialogFragment.setShowPositiveButton(true);
            dialogFragment.setPositiveButtonText("Да");
            dialogFragment.setTitle("Вы действительно хотите изменить свой регион?");
            dialogFragment.setListener(SaleLocationGroupAdapter.this);
            // The dialog is shown through the activity that the listener supplies, so a listener
            // must be set before any row is tapped.
            dialogFragment.show(listener.get().getFragmentManager2().getSupportFragmentManager(), "");

        }
    }

    @Override
    public void positiveButtonClicked(CustomDialogFragment dialog) {
        dialog.dismiss();
        // The basket count is refreshed before the listener hears of the new group. The refresh is
        // skipped when no navigation activity instance exists.
        if (NavigationActivity.getInstance() != null) {
            NavigationActivity.getInstance().observeBasketCount();
        }

        if (listener.get() != null) {
            listener.get().onGroupSelected(selectedGroup);
        }
    }

    public interface GroupSelectionListener {
        void onGroupSelected(SaleLocationGroup group);

        /**
         * Supplies the activity whose support fragment manager hosts the confirmation dialog.
         */
        android.support.v4.app.FragmentActivity getFragmentManager2();
    }

    @Override
    public void negativeButtonClicked(CustomDialogFragment dialog) {
        dialog.dismiss();
    }

    @Override
    public void negativeThirdButtonClicked(CustomDialogFragment dialog) {

    }


    @Override
    public void fragmentCancelled(CustomDialogFragment dialog) {
        dialog.dismiss();
    }

    @Override
    public void checkBoxIsChanged(CompoundButton buttonView, boolean isChecked) {

    }

    @Override
    public void customViewClicked(CustomDialogFragment dialog, View v) {

    }
    public class NameComparator implements Comparator {
        @Override
        public int compare(Object a, Object b) {
            SaleLocationGroup ac = (SaleLocationGroup) a;
            SaleLocationGroup bc = (SaleLocationGroup) b;
            // Case-insensitive name order, so "moscow" and "Minsk" sort as if both were
            // capitalised.
            return ac.name.compareToIgnoreCase(bc.name);
        }
    }

}
