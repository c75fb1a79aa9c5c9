/*
 * Extends PhotoView's gesture attacher so that drags, flings and finger releases on a photo page
 * are reported to its PhotoPageFragment. The fragment is held weakly and checked before each call.
 * A mostly vertical fling at minimum zoom calls close with threshold 1. A release at minimum zoom
 * calls close with 0.25, and a release below minimum zoom refits the image and calls
 * resetBackgroundColor.
 */
package com.brimeto.ui.fragments.items.currentItem.gallery;

import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;

import uk.co.senab.photoview.PhotoViewAttacher;

import java.lang.ref.WeakReference;

public class PhotoPageViewAttacher extends PhotoViewAttacher {

    /**
     * Weak so that the attacher does not keep a destroyed fragment alive; get() may return null at
     * any callback.
     */
    private WeakReference<PhotoPageFragment> mPhotoPageFragment;

    public PhotoPageViewAttacher(ImageView imageView, PhotoPageFragment aFragment) {
        super(imageView);
        mPhotoPageFragment = new WeakReference<PhotoPageFragment>(aFragment);
    }

    @Override
    public void onDrag(float dx, float dy) {
        super.onDrag(dx, dy);

        if (mPhotoPageFragment.get() != null) {
            mPhotoPageFragment.get().updateBackgroundColor();
        }
    }

    @Override
    public void onFling(float startX, float startY, float velocityX, float velocityY) {
        super.onFling(startX, startY, velocityX, velocityY);

        // Despite their names, these compare vertical speed with horizontal speed, so only mostly
        // vertical flings go on to the close check.
        float xDiff = Math.abs(velocityY);
        float yDiff = Math.abs(velocityX);
        if (xDiff > yDiff) {
            if (getScale() == getMinimumScale()) {

                if (mPhotoPageFragment.get() != null) {
                    mPhotoPageFragment.get().close(1f);
                }
            }
        }
    }

    @Override
    public boolean onTouch(View v, MotionEvent ev) {
        // The base class handles the gesture first, and its result is returned unchanged.
        boolean handled = super.onTouch(v, ev);

        switch (ev.getAction()) {
            case MotionEvent.ACTION_UP:
            //falls through
            case MotionEvent.ACTION_CANCEL: {
                float currentScale = getScale();
                float minScale = getMinimumScale();

                if (currentScale < minScale) {
                    // After a pinch below the fitted size, update re-fits the image when the
                    // finger lifts.
                    update();

                    // Reset Background colour
                    if (mPhotoPageFragment.get() != null) {
                        mPhotoPageFragment.get().resetBackgroundColor();
                    }
                    
                } else if (currentScale == minScale) {

                    if (mPhotoPageFragment.get() != null) {
                        // Dismisses only if the drag has moved the photo's centre far enough; see
                        // the threshold rule in PhotoPageFragment.close.
                        mPhotoPageFragment.get().close(0.25f);
                    }
                }

                break;
            }
        }

        return handled;
    }
}
