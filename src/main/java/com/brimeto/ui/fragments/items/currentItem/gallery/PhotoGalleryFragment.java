/*
 * Shows a full-screen, swipeable gallery of an article's photos followed by its videos. setData
 * must run before the view is created, or the fields must be restored from saved state, because
 * onViewCreated builds the PhotoAdapter from these fields. When the user swipes onto a video
 * position other than the starting one, this fragment removes itself and asks NavigationActivity
 * for the video gallery at that position. The fields are saved in onSaveInstanceState and read
 * back on recreation. setVideoInFullscreenModeOff forwards a flag to the video page being shown.
 */
package com.brimeto.ui.fragments.items.currentItem.gallery;

import android.os.Bundle;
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

public class PhotoGalleryFragment extends NavigationFragment {

    private int mArticleId;
    private int mPhotoCount;
    private int mInitialIndex;
    private ArrayList<String> mArrayVideoURL;
    private boolean mImmediatelyPlay;

    private PhotoAdapter mPhotoAdapter = null;
    private ViewPager mViewPager;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View aSelfLayout = inflater.inflate(R.layout.photo_gallery_fragment, container, false);

        return aSelfLayout;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // After recreation the saved values replace whatever setData had set, so the adapter is
        // rebuilt with the same pages.
        if (savedInstanceState != null) {
            mArticleId = savedInstanceState.getInt("article");
            mPhotoCount = savedInstanceState.getInt("photoCount");
            mInitialIndex = savedInstanceState.getInt("initialIndex");
            mArrayVideoURL = savedInstanceState.getStringArrayList("arrayVideoURL");
            mImmediatelyPlay = savedInstanceState.getBoolean("immediatelyPlay");
        }

        mPhotoAdapter = new PhotoAdapter(getChildFragmentManager(), mArticleId, mPhotoCount);
        // The adapter gets the list only when it has entries, so an empty list behaves exactly
        // like having no videos.
        if (mArrayVideoURL != null && mArrayVideoURL.size() > 0) {
            mPhotoAdapter.arrayVideoURL = mArrayVideoURL;
            mPhotoAdapter.immediately = mImmediatelyPlay;
        } else {
            mPhotoAdapter.arrayVideoURL = null;
        }
        mViewPager = (ViewPager) getSelfLayout().findViewById(R.id.viewpager_photo_gallery);
        // Leaves a gap of 10 dp between neighbouring pages.
        mViewPager.setPageMargin(CoreUtils.dpToPx(10.0));

        mViewPager.setAdapter(mPhotoAdapter);
        mViewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int i, float v, int i2) {

            }

            @Override
            public void onPageSelected(int position) {
                CoreUtils.logDebug("PhotoGalleryFragment.class", "ViewPager currentItem = " + mViewPager.getCurrentItem() + "PhotoCount is " + mPhotoCount + "position is " + position);
                if (mArrayVideoURL != null && mArrayVideoURL.size() > 0) {
                    // getCount minus the video count equals mPhotoCount. With 4 photos and 2
                    // videos, positions 4 and 5 are handled here.
                    if (position >= mPhotoAdapter.getCount() - mArrayVideoURL.size()) {
                        // The starting index is excluded so that setCurrentItem below, which can
                        // fire this listener, does not immediately redirect to the video gallery.
                        if (position != mInitialIndex) {
                            try {
                                // Removes this gallery first, then opens the video gallery at the
                                // same position with autoplay on.
                                NavigationActivity.getInstance().removeFragment(PhotoGalleryFragment.this);
                                NavigationActivity.getInstance().showVideoGallery(mArticleId, mPhotoCount, position, mArrayVideoURL, true);
                            } catch (Exception ex) {
                                CoreUtils.logDebug("PhotoGalleryFragment", ex.getMessage());
                            }
                        }
                    }
                }
            }

            @Override
            public void onPageScrollStateChanged(int i) {

            }
        });
        // Runs after the listener is attached, so the initial selection passes through the guard
        // above.
        mViewPager.setCurrentItem(mInitialIndex);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putInt("article", mArticleId);
        outState.putInt("photoCount", mPhotoCount);
        outState.putInt("initialIndex", mInitialIndex);
        outState.putStringArrayList("arrayVideoURL", mArrayVideoURL);
        outState.putBoolean("immediatelyPlay", mImmediatelyPlay);
    }


    @Override
    public void onDestroyView() {
        super.onDestroyView();
        if (mViewPager != null) {
            // Detaches the adapter when the view is torn down; a new one is created in the next
            // onViewCreated.
            mViewPager.setAdapter(null);
        }
    }

    @Override
    protected NavigationFragment.NavigationBarMode setNavigationBarMode() {
        return NavigationFragment.NavigationBarMode.TopView;
    }

    public void setData(int aArticle, int aPhotoCount, int aIndex, ArrayList<String> aArrayVideoURL, boolean aAutoplayVideo) {
        mArticleId = aArticle;
        // On tablets the caller's count includes the videos, so they are subtracted: 7 with 2 URLs
        // gives 5 photos. On other devices the count is taken as given.
        if (CoreUtils.isTablet()) {
            mPhotoCount = aPhotoCount - ((aArrayVideoURL != null && !aArrayVideoURL.isEmpty()) ? aArrayVideoURL.size() : 0);
        } else {
            mPhotoCount = aPhotoCount;
        }
        mInitialIndex = aIndex;
        mArrayVideoURL = aArrayVideoURL;
        mImmediatelyPlay = aAutoplayVideo;
    }

    public void setVideoInFullscreenModeOff(boolean aOff) {
        if (mArrayVideoURL != null && mArrayVideoURL.size() > 0) {
            int currentIndex = mViewPager.getCurrentItem();
            // Only positions at or past mPhotoCount minus the video count are checked.
            // instantiateItem hands back the fragment for that position, and only an
            // ItemVideoFragment receives the flag.
            if (currentIndex >= mPhotoCount - mArrayVideoURL.size()) {
                Fragment f = (Fragment) mPhotoAdapter.instantiateItem(mViewPager, currentIndex);
                if (f instanceof ItemVideoFragment) {
                    ((ItemVideoFragment) f).setFullScreenModeOff(aOff);
                }
            }
        }
    }
}
