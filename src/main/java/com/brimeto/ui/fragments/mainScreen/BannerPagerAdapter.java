/*
 * Supplies the pages of a view pager that shows promo banners. setBanners stores the list and
 * signals a data change, and getCount reports the list size times loopMultiplier. getItem maps
 * each position back onto the list with a modulo, so the same banners repeat across a long run of
 * pages, and it hands every page a fresh PromoView that already holds its banner.
 */
package com.brimeto.ui.fragments.mainScreen;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;

import com.brimeto.core.data.promo.BannerInfo;

import java.util.ArrayList;

public class BannerPagerAdapter extends FragmentPagerAdapter {

    private static final String TAG = BannerPagerAdapter.class.getSimpleName();

    private ArrayList<BannerInfo> banners;

    // Repeats the banners so the pager appears endless
    public static int loopMultiplier = 1001;

    public BannerPagerAdapter(FragmentManager fm) {
        super(fm);
    }

    @Override
    public int getCount() {
        int count = 0;
        // An empty or null list gives zero pages, so the multiplier never produces a count for
        // missing data.
        if (banners != null && banners.size() >= 1)
            count = banners.size() * loopMultiplier;
        return count;
    }

    // Builds the page for the given position
    @Override
    public Fragment getItem(int position) {
        PromoView fragment = new PromoView();
        int index;
        if (banners != null && banners.size() > 0) {
            // With 3 banners, position 7 gives index 7 % 3 = 1, the second banner.
            index = position % banners.size();
            BannerInfo banner = banners.get(index);
            fragment.setBanner(banner);
        } else {
            // The null branch is only reached if getItem is called while the list is empty or
            // unset.
            fragment.setBanner(null);
        }
        return fragment;
    }

    public void setBanners(ArrayList<BannerInfo> banners) {
        this.banners = banners;
        notifyDataSetChanged();
    }

}
