/*
 * Supplies the pages of a ViewPager for one article. Positions below the photo count become photo
 * pages, and any later positions become video pages, one for each URL in arrayVideoURL. The owning
 * fragment sets the public arrayVideoURL and immediately fields before attaching the adapter.
 * getCount adds the video count to the photo count, and getItem subtracts the photo count to find
 * the video URL. For example, 3 photos and 2 URLs give 5 pages, and index 4 maps to URL 1.
 */
package com.brimeto.ui.fragments.items.currentItem.gallery;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;

import com.brimeto.ui.fragments.items.currentItem.phone.ItemVideoFragment;

import java.util.ArrayList;

public class PhotoAdapter extends FragmentStatePagerAdapter {

    /**
     * Article id passed to every photo page so it can build its image URL.
     */
    private int mArticle;
    private int mPhotoCount;
    public ArrayList<String> arrayVideoURL;
    /**
     * Autoplay flag handed to each video page, both as a factory argument and through its
     * needPlayVideoImmediately field.
     */
    public boolean immediately;
    public int currentItemIndex;

    public PhotoAdapter(FragmentManager fragmentManager, int aArticle, int aPhotoCount) {
        super(fragmentManager);
        this.mArticle = aArticle;
        this.mPhotoCount = aPhotoCount;
    }

    @Override
    public Fragment getItem(int aIndex) {
        Fragment fragment;
        if (arrayVideoURL != null && arrayVideoURL.size() > 0) {
            // getCount() minus the video count is the photo count, so this branch covers exactly
            // the trailing video positions.
            if (aIndex >= (getCount() - arrayVideoURL.size())) {
                fragment = ItemVideoFragment.newInstance(arrayVideoURL.get(aIndex - (getCount() - arrayVideoURL.size())), aIndex, immediately);
                ((ItemVideoFragment) fragment).needPlayVideoImmediately = immediately;
            } else {
                fragment = PhotoPageFragment.newInstance(mArticle, aIndex);
            }
        } else {
            fragment = PhotoPageFragment.newInstance(mArticle, aIndex);
        }
        return fragment;

    }

    @Override
    public int getCount() {
        return mPhotoCount + (arrayVideoURL != null ? arrayVideoURL.size() : 0);
    }

    @Override
    public int getItemPosition(Object object) {
        // POSITION_NONE: pages are always recreated
        return -2;
    }

}
