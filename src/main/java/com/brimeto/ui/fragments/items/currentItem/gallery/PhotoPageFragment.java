/*
 * Displays one zoomable photo of an article, loaded with Glide from a URL built from the article
 * id and page index, with a progress bar shown until the load succeeds or fails. It works together
 * with PhotoPageViewAttacher: drags call updateBackgroundColor, while flings and finger releases
 * at minimum zoom call close with a threshold. close measures how far the photo's vertical centre
 * has moved from the view's centre and presses back when that factor is at or below the threshold.
 * The closed flag lets each view creation trigger back at most once.
 */
package com.brimeto.ui.fragments.items.currentItem.gallery;

import android.animation.ArgbEvaluator;
import android.app.Activity;
import android.graphics.Color;
import android.graphics.RectF;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.bumptech.glide.request.target.SimpleTarget;
import com.bumptech.glide.request.transition.Transition;
import com.brimeto.GlideHelper;
import com.brimeto.BasketUtils;
import com.brimeto.R;
import com.brimeto.ui.customViews.CustomProgressBar;
import com.brimeto.ui.fragments.BaseFragment;

import uk.co.senab.photoview.PhotoView;

public class PhotoPageFragment extends BaseFragment {

    private PhotoView mPhotoView;
    private PhotoPageViewAttacher mPhotoPageViewAttacher;
    private CustomProgressBar mProgressBar;

    private int mArticle;
    private int mIndex;
    private int mHeight;
    private boolean closed;
    private float mPhotoMininumScale;
    private ArgbEvaluator mArgbEvaluator;
    private BitmapDrawable drawableToDraw;
    private String imageURL;

    private boolean resourceRequested = false;
    private boolean errorReceived = false;

    /**
     * Packs the article and index into the arguments so the fragment can be rebuilt from them by
     * the framework.
     */
    static PhotoPageFragment newInstance(int aArticle, int aIndex) {
        PhotoPageFragment fragment = new PhotoPageFragment();
        Bundle args = new Bundle();
        args.putInt("article", aArticle);
        args.putInt("index", aIndex);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle args = getArguments();
        if (args != null) {
            // A missing key yields -1.
            mArticle = args.getInt("article", -1);
            mIndex = args.getInt("index", -1);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater,
                             ViewGroup container,
                             Bundle savedInstanceState) {

        ViewGroup aSelfLayout = (ViewGroup) inflater.inflate(R.layout.photo_page_fragment, container, false);
        return aSelfLayout;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        mArgbEvaluator = ArgbEvaluator.getInstance();
        mPhotoView = (PhotoView) getSelfLayout().findViewById(R.id.photo_page_image_view);
        // The attacher keeps only a weak reference back to this fragment for its gesture
        // callbacks.
        mPhotoPageViewAttacher = new PhotoPageViewAttacher(mPhotoView, this);
        // Captured once so later scale checks can tell whether the photo is at its fitted,
        // unzoomed size.
        mPhotoMininumScale = mPhotoPageViewAttacher.getMinimumScale();

        mProgressBar = (CustomProgressBar) getSelfLayout().findViewById(R.id.photo_page_progress_bar);
        mProgressBar.setVisibility(View.VISIBLE);

        // The URL asks BasketUtils.buildImageUrl for a 1000 by 1000 image of this article's page
        // at mIndex.
        imageURL = BasketUtils.buildImageUrl(mArticle, mIndex, 1000, 1000);
        // The result arrives in imageTarget, which stores the drawable and calls updateImage.
        GlideHelper.getGlideRequests(getContext()).load(imageURL).into(imageTarget);

        // Reset on each view creation so that close can trigger again.
        closed = false;
    }


    @Override
    public void onDetach() {
        super.onDetach();
        try {
            // Cancels the pending load for this target. Any exception is swallowed, so detaching
            // never fails because of it.
            GlideHelper.getGlideRequests(getContext()).clear(imageTarget);
        } catch (Exception ex) {

        }
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // Only sets the flag when an article is set and neither a request nor an error is
        // recorded; no load starts here.
        if (mArticle != 0 && !resourceRequested && !errorReceived) {
            resourceRequested = true;
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Drops the attacher's listeners and the drawable when the fragment is finally destroyed.
        mPhotoPageViewAttacher.cleanup();
        mPhotoView.setImageDrawable(null);
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
    }

    private final SimpleTarget<Drawable> imageTarget = new SimpleTarget<Drawable>() {
        @Override
        public void onResourceReady(Drawable drawable, Transition<? super Drawable> aTransition) {
            // The cast assumes Glide delivers a BitmapDrawable.
            drawableToDraw = (BitmapDrawable) drawable;
            resourceRequested = false;
            updateImage();
        }

        @Override
        public void onLoadFailed(Drawable drawable) {
            super.onLoadFailed(drawable);

            // The fallback icon is stored and shown through updateImage.
            drawableToDraw = (BitmapDrawable) getResources().getDrawable(
                    R.drawable.ic_launcher);
            // Recorded so that onAttach does not mark a new request after a failure.
            errorReceived = true;
            updateImage();
        }
    };


    public void updateImage() {
        // Before the view exists this does nothing; the drawable stays in drawableToDraw.
        if (mPhotoView != null) {
            mPhotoView.setImageDrawable(drawableToDraw);
            mProgressBar.setVisibility(View.GONE);
            // Lets the attacher recompute its matrix for the new drawable's size.
            mPhotoPageViewAttacher.update();
        }
    }

    public void close(float aFactor) {
        // Refreshed first so that getDisplayRect reflects the current drawable and zoom.
        mPhotoPageViewAttacher.update();
        RectF aRect = mPhotoPageViewAttacher.getDisplayRect();
        if (aRect != null) {
            ViewGroup aLayout = getSelfLayout();
            // Content height without padding; integer halving below drops any odd pixel.
            mHeight = aLayout.getHeight() - aLayout.getPaddingTop() - aLayout.getPaddingBottom();

            float imageHeightCenter = (aRect.bottom + aRect.top) / 2;
            float viewCenterY = mHeight / 2;
            if (imageHeightCenter < 0) {
                imageHeightCenter = 0;
            } else if (imageHeightCenter > mHeight) {
                imageHeightCenter = mHeight;
            }

            // The factor is 1 when the photo's centre is at mid-height and falls linearly to 0 at
            // either edge. With mHeight 1000, a centre at 750 gives 2 - 1.5 = 0.5, and a centre at
            // 200 gives 200 / 500 = 0.4.
            float factor = imageHeightCenter > viewCenterY ? 2 - (2 * imageHeightCenter / mHeight) : imageHeightCenter / viewCenterY;
            // A threshold of 1 closes even for a centred photo, while 0.25 requires the centre to
            // be within one eighth of the height from the top or bottom.
            if (factor > aFactor || closed) {
                return;
            }
            // Set before pressing back so that repeated gesture callbacks cannot trigger back
            // twice.
            closed = true;
            getActivity().onBackPressed();
            mPhotoPageViewAttacher.cleanup();
            return;
        }
    }

    public void updateBackgroundColor(){
        // Only tracked while unzoomed, since panning a zoomed photo is not a dismiss gesture.
        if (mPhotoPageViewAttacher.getScale() == mPhotoMininumScale) {
            ViewGroup aLayout = getSelfLayout();
            mHeight = aLayout.getHeight() - aLayout.getPaddingTop() - aLayout.getPaddingBottom();

            RectF aRect = mPhotoPageViewAttacher.getDisplayRect();
            float imageHeightCenter = (aRect.bottom + aRect.top) / 2;
            float viewCenterY = mHeight / 2;
            if (imageHeightCenter < 0) {
                imageHeightCenter = 0;
            } else if (imageHeightCenter > mHeight) {
                imageHeightCenter = mHeight;
            }

            float factor = imageHeightCenter > viewCenterY ? 2 - (2 * imageHeightCenter / mHeight) : imageHeightCenter / viewCenterY;

            // Blends white from fully transparent at factor 0 to fully opaque at factor 1.
            Integer newColor = (Integer) mArgbEvaluator.evaluate(factor, Color.argb(0, 255, 255, 255), Color.argb(255, 255, 255, 255));
        }
    }

    public void resetBackgroundColor(){
    }
}
