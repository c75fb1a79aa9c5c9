/*
 * Feeds a view pager with one item fragment per card, choosing the phone or tablet fragment class
 * at each call. The adapter keeps its own copy of the card list, and getCount reports zero while
 * no list is set. saveState and restoreState are overridden so that no pager state is saved or
 * restored.
 */
package com.brimeto.ui.fragments.items.currentItem;

import android.os.Parcelable;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;

import com.brimeto.core.CoreUtils;
import com.brimeto.core.data.item.ItemCard;
import com.brimeto.ui.fragments.BaseFragment;
import com.brimeto.ui.fragments.items.currentItem.phone.ItemFragmentPhone;
import com.brimeto.ui.fragments.items.currentItem.tablet.ItemFragmentTablet;

import java.util.ArrayList;

public class ItemsAdapter extends FragmentStatePagerAdapter {

    /**
     * Null until setCardsToShow is called and again after clear(), which getCount treats as zero
     * pages.
     */
    private ArrayList<ItemCard> cardsToShow;

    public ItemsAdapter(FragmentManager fm) {
        super(fm);
    }

    @Override
    public Fragment getItem(int position) {

        // Because getCount is zero while the list is null, the pager asks for an item only after a
        // list has been set.
        ItemCard cardToShow = cardsToShow.get(position);
        BaseFragment fragment;

        // Decided on every call, so each page is built for the current device type. Both branches
        // pass the same position and card.
        if (!CoreUtils.isTablet()) {
            ItemFragmentPhone itemFragment = new ItemFragmentPhone();
            itemFragment.setPosition(position);
            itemFragment.setCardToShow(cardToShow);
            fragment = itemFragment;
        } else {
            ItemFragmentTablet itemFragment = new ItemFragmentTablet();
            itemFragment.setPosition(position);
            itemFragment.setCardToShow(cardToShow);
            fragment = itemFragment;
        }

        return fragment;
    }

    @Override
    public int getCount() {
        return (cardsToShow != null) ? cardsToShow.size() : 0;
    }

    /**
     * Copies the entries into the adapter's own list, so later changes to the caller's list do not
     * affect the pages. A null argument makes addAll throw NullPointerException, and that happens
     * after any old entries have been cleared.
     */
    public void setCardsToShow(ArrayList<ItemCard> cardsToShow) {

        if (this.cardsToShow != null) {
            this.cardsToShow.clear();
        } else {
            this.cardsToShow = new ArrayList<>();
        }

        this.cardsToShow.addAll(cardsToShow);

        notifyDataSetChanged();
    }

    /**
     * Returning null means the pager keeps no saved state, so restoreState has nothing to apply
     * and does nothing.
     */
    @Override
    public Parcelable saveState() {
        return null;
    }

    @Override
    public void restoreState(Parcelable parcelable, ClassLoader loader) {
    }

    /**
     * Sets the list to null after clearing it, so the pager is told the count is zero.
     */
    public void clear() {
        if (cardsToShow != null) {
            cardsToShow.clear();
        }
        cardsToShow = null;
        notifyDataSetChanged();
    }
}
