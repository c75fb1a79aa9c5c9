/*
 * Pages through comparison pairs, creating a new CompareItemFragment for each CompareData entry
 * and serving as those fragments' delegate. Clear, buy and buy-buffer calls are forwarded to a
 * weakly held outer delegate and are dropped, or answer false, once that delegate is gone.
 * setDataForPageFragment must run before the pager asks for the count, since getCount reads the
 * list directly. The compare-type switch is pushed into every existing CompareItemFragment found
 * in the parent fragment's child manager and is remembered for pages created later.
 */
package com.brimeto.ui.fragments.comparing;

import android.os.Parcelable;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;

import com.brimeto.core.data.bunnyObjects.CompareData;
import com.brimeto.core.data.item.ItemCard;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

public class ComparePagerAdapter extends FragmentStatePagerAdapter implements CompareItemAdapter.CompareItemAdapterDelegate,
        CompareItemFragment.CompareItemFragmentDelegate {
    private final static String TAG = ComparePagerAdapter.class.getSimpleName();

    FragmentManager mFragmentManager;
    private ArrayList<CompareData> compareItemResult;

    private WeakReference<CompareItemFragment.CompareItemFragmentDelegate> delegateForCompareItemView =
            new WeakReference<CompareItemFragment.CompareItemFragmentDelegate>(null);

    /**
     * Read by getItem for new pages and updated by compareTypeClicked, so pages built after a
     * switch match it.
     */
    public boolean showAllCharacteristics = true;

    private Fragment parentFragment;
    CompareItemFragment compareItemFragment;

    public ComparePagerAdapter(FragmentManager fm, Fragment context) {
        super(fm);
        mFragmentManager = fm;
        parentFragment = context;

        if (compareItemFragment == null) {
            compareItemFragment = new CompareItemFragment();
            compareItemFragment.setDelegate(this);
        }
    }

    @Override
    public Fragment getItem(int position) {
        // Each call builds a fresh fragment for the pair at this position and wires the adapter in
        // as its delegate.
        CompareItemFragment fragment = new CompareItemFragment();
        fragment.setComparablePair(compareItemResult.get(position));
        fragment.setShowAllChars(showAllCharacteristics);
        fragment.setDelegate(this);

        return fragment;
    }

    @Override
    public int getItemPosition(Object object) {
        // POSITION_NONE makes every notifyDataSetChanged drop and recreate all pages, so a
        // replaced list is always shown.
        return POSITION_NONE;
    }

    @Override
    public int getCount() {
        return compareItemResult.size();
    }

    @Override
    public Parcelable saveState() {
        // Returning null means no page state is kept when the pager saves its state.
        return null;
    }

    @Override
    public void clearItem(ItemCard itemCard) {
        if (delegateForCompareItemView.get() != null) {
            delegateForCompareItemView.get().clearItem(itemCard);
        }
    }

    @Override
    public void compareTypeClicked(boolean showAllCharacteristics) {
        this.showAllCharacteristics = showAllCharacteristics;

        if (parentFragment != null) {
            // Pages are looked up through the parent's child fragment manager; getFragments may
            // return null, which the check below handles.
            List<Fragment> fragments = parentFragment.getChildFragmentManager().getFragments();

            if (fragments != null && !fragments.isEmpty()) {
                for (Fragment fragment : fragments) {
                    if (fragment instanceof CompareItemFragment) {
                        ((CompareItemFragment) fragment).setShowAllChars(this.showAllCharacteristics);
                        ((CompareItemFragment) fragment).userClickedOnSwitchButton();
                    }
                }
            }
        }
    }

    @Override
    public void userClickedOnBuyButton(ItemCard itemCard, String source) {
        if (delegateForCompareItemView.get() != null) {
            delegateForCompareItemView.get().userClickedOnBuyButton(itemCard, source);
        }
    }

    @Override
    public boolean isItemInBuyProcess(int position) {
        // Answers false when the outer delegate has been collected.
        return delegateForCompareItemView.get() != null ? delegateForCompareItemView.get().isItemInBuyProcess(position) : false;
    }

    @Override
    public void addToItemsInBuyProcessBuffer(int position) {
        if (delegateForCompareItemView.get() != null) {
            delegateForCompareItemView.get().addToItemsInBuyProcessBuffer(position);
        }
    }

    @Override
    public void removeFromItemsInBuyProcessBuffer(int position) {
        if (delegateForCompareItemView.get() != null) {
            delegateForCompareItemView.get().removeFromItemsInBuyProcessBuffer(position);
        }
    }

    public void setDelegate(CompareItemFragment.CompareItemFragmentDelegate delegate) {
        delegateForCompareItemView = new WeakReference<>(delegate);
    }

    public void setDataForPageFragment(ArrayList<CompareData> compareItemResult) {
        // Stores the caller's list reference, then notifies so the pager rebuilds every page from
        // it.
        this.compareItemResult = compareItemResult;

        notifyDataSetChanged();
    }
}
