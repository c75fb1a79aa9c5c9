/*
 * Shows an article picture with a progress bar until it arrives. ImageLoader turns the article id,
 * image type and size into a URL, and Glide loads that URL into one shared target. The target
 * shows the drawable and hides the progress bar, or shows the no-image stub when the load fails.
 * The target's callbacks use the injected views, so a load should start only after
 * AndroidAnnotations has bound them.
 */
package com.brimeto.ui.customViews;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.target.SimpleTarget;
import com.bumptech.glide.request.transition.Transition;
import com.brimeto.R;
import com.brimeto.core.imageCacheManager.ImageLoader;

import org.androidannotations.annotations.EViewGroup;
import org.androidannotations.annotations.ViewById;

@EViewGroup(R.layout.new_mm_image_view)
public class ArticleImageView extends FrameLayout {

    @ViewById(R.id.newMMImage)
    ImageView image;

    @ViewById(R.id.newMMProgressbar)
    CustomProgressBar progressBar;

    /**
     * One target for this view is reused by every request, so later loads draw into the same image
     * and progress bar.
     */
    private SimpleTarget<Drawable> imageTarget = new SimpleTarget<Drawable>() {
        @Override
        public void onLoadStarted(Drawable placeholder) {
        }

        @Override
        public void onResourceReady(Drawable resource, Transition<? super Drawable> glideAnimation) {
            showDrawable(resource, glideAnimation);
        }

        @Override
        public void onLoadFailed(Drawable errorDrawable) {
            // On failure the stub replaces any earlier image, and the progress bar is hidden so
            // the view does not stay in a loading state.
            image.setImageResource(R.drawable.no_image_stub);
            image.setVisibility(View.VISIBLE);
            progressBar.setVisibility(View.GONE);
        }

        public void showDrawable(final Drawable drawable, Transition<? super Drawable> glideAnimation) {
            image.setVisibility(VISIBLE);
            image.setImageDrawable(drawable);
            progressBar.setVisibility(GONE);
        }
    };

    public ArticleImageView(Context context) {
        super(context);
    }

    public ArticleImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public ArticleImageView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public void setArticleId(int articleId) {
        // Uses image type 0 and the current measured size, which is 0 by 0 if the view has not
        // been measured yet.
        requestImage(articleId, 0, getMeasuredWidth(), getMeasuredHeight());
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
    }

    public void showImage(int articleId, int imageType, int width, int height) {
        requestImage(articleId, imageType, width, height);
    }

    private void requestImage(int articleId, int imageType, int width, int height) {
        String url = ImageLoader.getInstance().loadImage(articleId, imageType, width, height, false);
        Glide.with(getContext()).load(url).into(imageTarget);
    }
}
