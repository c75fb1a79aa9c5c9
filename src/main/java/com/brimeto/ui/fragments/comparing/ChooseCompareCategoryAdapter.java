/*
 * Shows the categories available for comparison as a list of chevron buttons, each with the
 * category title and its item count, and reports taps to a delegate. setData stores the list and
 * refreshes the view, and getCount and getView read that same list. Each bound row gets a click
 * listener tied to its category. That listener forwards taps through a weak reference, so a tap is
 * dropped if no delegate is set or the delegate has been collected.
 */
package com.brimeto.ui.fragments.comparing;

import android.content.Context;
import android.graphics.Color;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;

import com.brimeto.AppContextHolder;
import com.brimeto.core.data.category.CategoryForCompare;
import com.brimeto.core.CoreUtils;
import com.brimeto.ui.customViews.SimpleButtonWithChevron;

import java.lang.ref.WeakReference;
import java.util.ArrayList;

public class ChooseCompareCategoryAdapter extends ArrayAdapter {
    public interface ChooseCompareCategoryDelegate {
        void categoryForCompareClicked(CategoryForCompare categoryForCompare);
    }

    /**
     * Starts as an empty reference so that taps before setDelegate find null and are ignored
     * instead of failing.
     */
    private WeakReference<ChooseCompareCategoryDelegate> delegate = new WeakReference<>(null);

    public ChooseCompareCategoryAdapter(Context context) {
        super(context, 0);
    }

    /**
     * Holds the caller's list itself, not a copy; null until setData is called.
     */
    private ArrayList<CategoryForCompare> categories;

    public View getView(final int position, View convertView, ViewGroup parent) {
        if (convertView == null) {
            // Recycled views are cast below on the assumption they are SimpleButtonWithChevron,
            // which holds as long as this is the only view type created here.
            convertView = new SimpleButtonWithChevron(AppContextHolder.context);
        }

        CategoryForCompare categoryForCompare = categories.get(position);
        String title = categoryForCompare.title;
        String itemCount = String.valueOf(categoryForCompare.count);

        // Every row except the last gets a separator; with 3 categories, positions 0 and 1 draw it
        // and position 2 does not.
        boolean drawBottomStripe = position < getCount() - 1;

        SimpleButtonWithChevron buttonWithChevron = (SimpleButtonWithChevron) convertView;
        buttonWithChevron.setMainTextSize(CoreUtils.isTablet() ? 22 : 15);
        buttonWithChevron.setSecondaryTextSize(CoreUtils.isTablet() ? 19 : 15);
        buttonWithChevron.setMainText(title);
        buttonWithChevron.setSecondaryText(itemCount);
        buttonWithChevron.setBackgroundColor(Color.WHITE);
        buttonWithChevron.setDrawBottomStripe(drawBottomStripe);
        // A new listener is attached on every bind, so a recycled row reports its current category
        // rather than the one it first showed.
        convertView.setOnClickListener(new CategoryForItemClickListener(categoryForCompare));

        return convertView;
    }

    public int getCount() {
        // Before setData, or after setData(null), the list reports no rows, so getView is not
        // asked for any position.
        return categories != null ? categories.size() : 0;
    }

    public void setDelegate(ChooseCompareCategoryDelegate delegate) {
        this.delegate = new WeakReference<>(delegate);
    }

    public void setData(ArrayList<CategoryForCompare> categories) {
        this.categories = categories;
        notifyDataSetChanged();
    }

    private class CategoryForItemClickListener implements View.OnClickListener {
        private final CategoryForCompare categoryForCompare;

        CategoryForItemClickListener(CategoryForCompare categoryForCompare) {
            this.categoryForCompare = categoryForCompare;
        }

        @Override
        public void onClick(View v) {
            if (delegate.get() != null)
                delegate.get().categoryForCompareClicked(categoryForCompare);
        }
    }
}
