/*
 * Shows an item's gallery in a ViewPager whose adapter is built from an article id, a page count
 * and an optional list of video URLs. Callers pass these through setData before the view is
 * created. onViewCreated then reads them, or their saved-state copies, to build the adapter and
 * open the pager at the initial index. Selecting a different page in the trailing video range
 * replaces this fragment with a fresh gallery opened at that page with immediate play.
 * setVideoInFullscreenModeOff forwards a full-screen switch to the video page currently shown.
 */
package com.brimeto.ui.fragments.items.currentItem.gallery;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.brimeto.R;
import com.brimeto.core.CoreUtils;
import com.brimeto.ui.activities.NavigationActivity;
import com.brimeto.ui.fragments.NavigationFragment;
import com.brimeto.ui.fragments.items.currentItem.phone.ItemVideoFragment;

import java.util.ArrayList;

public class VideoGalleryFragment extends NavigationFragment {
    private int mArticleId;
    private int mPhotoCount;
    /**
     * Page opened first, and also the page onPageSelected treats as already showing, so selecting
     * it again does not rebuild the gallery.
     */
    private int mInitialIndex;
    private ArrayList<String> mArrayVideoURL;
    private PhotoAdapter mPhotoAdapter = null;
    private ViewPager mViewPager;
    private boolean mImmediatelyPlay;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.photo_gallery_fragment, container, false);
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // Restored values replace anything passed to setData.
        if (savedInstanceState != null) {
            this.mArticleId = savedInstanceState.getInt("article");
            this.mPhotoCount = savedInstanceState.getInt("photoCount");
            this.mInitialIndex = savedInstanceState.getInt("initialIndex");
            this.mArrayVideoURL = savedInstanceState.getStringArrayList("arrayVideoURL");
            this.mImmediatelyPlay = savedInstanceState.getBoolean("immediatelyPlay");
        }

        this.mPhotoAdapter = new PhotoAdapter(getChildFragmentManager(), mArticleId, mPhotoCount);
        // The URL list and the immediate-play flag reach the adapter only when at least one URL
        // exists; for a null or empty list the adapter gets null and its immediate flag is left
        // untouched.
        if (mArrayVideoURL != null && mArrayVideoURL.size() > 0) {
            this.mPhotoAdapter.arrayVideoURL = this.mArrayVideoURL;
            this.mPhotoAdapter.immediately = mImmediatelyPlay;
        } else {
            this.mPhotoAdapter.arrayVideoURL = null;
        }
        mViewPager = (ViewPager) getSelfLayout().findViewById(R.id.viewpager_photo_gallery);
        mViewPager.setPageMargin(CoreUtils.dpToPx(10.0));
        mViewPager.setAdapter(mPhotoAdapter);
        mViewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
            }

            @Override
            public void onPageSelected(int position) {
                CoreUtils.logDebug("PhotoGalleryFragment.class", "ViewPager currentItem = "
                        + mViewPager.getCurrentItem() + "PhotoCount is " + mPhotoCount + "position is " + position);
                // Video pages are the last URL-count pages of the adapter: if getCount returns 5
                // and there are 2 URLs, only positions 3 and 4 qualify.
                if (mArrayVideoURL != null && mArrayVideoURL.size() > 0 && position >= mPhotoAdapter.getCount() - mArrayVideoURL.size()) {
                    if (position != mInitialIndex) {
                        try {
                            // This fragment is removed before the replacement is shown at the
                            // selected position with immediate play forced on; an exception from
                            // either call is only logged.
                            NavigationActivity.getInstance().removeFragment(VideoGalleryFragment.this);
                            NavigationActivity.getInstance().showVideoGallery(mArticleId, mPhotoCount, position, mArrayVideoURL, true);
                        } catch (Exception e) {
                            CoreUtils.logDebug("VideoGalleryFragment", e.getMessage());
                        }
                    }
                }
            }

            @Override
            public void onPageScrollStateChanged(int state) {

            }
        });

        // Set after the listener is attached, so if onPageSelected fires for this call the
        // position equals mInitialIndex and no rebuild happens.
        mViewPager.setCurrentItem(mInitialIndex);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Keys must match those read in onViewCreated; renaming one side alone loses that value
        // after recreation.
        outState.putInt("article", this.mArticleId);
        outState.putInt("photoCount", this.mPhotoCount);
        outState.putInt("initialIndex", this.mInitialIndex);
        outState.putStringArrayList("arrayVideoURL", this.mArrayVideoURL);
        outState.putBoolean("immediatelyPlay", this.mImmediatelyPlay);
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        if (mViewPager != null) {
            // Drops the pager's reference to the adapter when the view is torn down; onViewCreated
            // builds a new adapter for the next view.
            mViewPager.setAdapter(null);
        }
    }

    @Override
    protected NavigationBarMode setNavigationBarMode() {
        return NavigationBarMode.TopView;
    }

    /**
     * Must be called before the view is created, since onViewCreated reads these fields once; a
     * later call does not change an existing pager.
     */
    public void setData(int articleId, int photo, int initialIndex, ArrayList<String> arrayVideoURL, boolean immediately) {
        this.mArticleId = articleId;
        this.mPhotoCount = photo;
        this.mInitialIndex = initialIndex;
        this.mArrayVideoURL = arrayVideoURL;
        this.mImmediatelyPlay = immediately;
    }

    public void setVideoInFullscreenModeOff(boolean switchOff) {
        if (mArrayVideoURL != null && mArrayVideoURL.size() > 0) {
            int index = mViewPager.getCurrentItem();
            // Here the video range is measured from mPhotoCount: with a photo count of 5 and 2
            // URLs, indices 3 and 4 qualify.
            if (index >= mPhotoCount - mArrayVideoURL.size()) {
                // instantiateItem on the pager's adapter yields the page object for the current
                // index; only an ItemVideoFragment receives the switch, and any other page is
                // ignored.
                Fragment fragment = (Fragment) this.mPhotoAdapter.instantiateItem(mViewPager, index);
                if (fragment instanceof ItemVideoFragment) {
                    ItemVideoFragment videoFragment = (ItemVideoFragment) fragment;
                    videoFragment.setFullScreenModeOff(switchOff);
                }
            }
        }
    }
}
