/*
 * Shows one blog post as an image with a title and reports taps on the image to a listener held by
 * weak reference. The owner sets the post and the listener through setBlogPost and setDelegate
 * before the view is attached. The views are filled only in onAttachedToWindow, so a post set
 * after attachment is not shown until the next attach. Touch dispatch dims the whole view once the
 * tap timeout passes with a finger down, and restores full opacity on release or cancel.
 */
package com.brimeto.ui.customViews;

import android.content.Context;
import android.support.v4.content.ContextCompat;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.brimeto.AppContextHolder;
import com.brimeto.R;
import com.brimeto.core.CoreUtils;
import com.brimeto.core.FontManager;
import com.brimeto.core.data.blog.BlogItem;

import java.lang.ref.WeakReference;

import org.androidannotations.annotations.EViewGroup;
import org.androidannotations.annotations.ViewById;

@EViewGroup(value = R.layout.blog_carousel_view)
public class BlogCarouselView extends FrameLayout
{
    private static final String TAG = BlogCarouselView.class.getSimpleName();
    /**
     * Pending dim action posted on ACTION_DOWN; it is kept in a field so that up, cancel and
     * detach can remove it before it runs.
     */
    private Runnable pressRunnable;

    public interface BlogClickListener
    {
        void onBlogItemClicked(final BlogItem blogPost);
    }

    @ViewById(R.id.blogImage)
    MMPhotoView photo;

    @ViewById(R.id.titleBlog)
    TextView title;

    private BlogItem blogPost;
    /**
     * Starts as an empty reference, so delegate.get() is always callable. The weak reference does
     * not keep the listener alive.
     */
    private WeakReference<BlogClickListener> delegate = new WeakReference<BlogClickListener>(null);

    public BlogCarouselView(final Context context)
    {
        super(context);
    }

    @Override
    protected void onAttachedToWindow()
    {
        super.onAttachedToWindow();

        int width = CoreUtils.getScreenWidth();
        // The image is requested at half the screen width and 60% of the screen height less 60 dp.
        // For example, a width of 1080 and a usable height of 1740 give a request of 540 by (int)
        // 1044.0 = 1044.
        int usableScreenHeight = CoreUtils.getScreenHeight() - CoreUtils.dpToPx(60.0);

        title.setTypeface(FontManager.loadTypeface(FontManager.Font.Regular));

        // With no post set, nothing is bound and the photo gets no click listener.
        if (blogPost != null)
        {
            if (blogPost.title != null)
            {
                title.setText(blogPost.title);
            }

            if (blogPost.imageURL != null)
            {
                photo.loadImage(blogPost.imageURL, width / 2, (int) (usableScreenHeight * 0.6), null);
            } else
            {
                // Posts without an image URL show the launcher icon instead.
                photo.setImageDrawable(ContextCompat.getDrawable(AppContextHolder.context, R.drawable.ic_launcher));
            }

            photo.setOnClickListener(new OnClickListener()
            {
                @Override
                public void onClick(View arg0)
                {
                    // The listener may never have been set or may already be collected; either way
                    // the tap is ignored.
                    if (delegate.get() != null)
                    {
                        delegate.get().onBlogItemClicked(blogPost);
                    }
                }
            });
        }
    }

    @Override
    protected void onDetachedFromWindow()
    {
        // Removes a pending dim so it cannot run after the view leaves the window.
        removeCallbacks(pressRunnable);
        super.onDetachedFromWindow();
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent event)
    {
        if (event.getAction() == MotionEvent.ACTION_DOWN)
        {
            pressRunnable = new Runnable()
            {
                @Override
                public void run()
                {
                    setAlpha(0.3f);
                }
            };
            // A touch that ends within the tap timeout removes this action before it runs, so
            // short taps never dim the view.
            postDelayed(pressRunnable, ViewConfiguration.getTapTimeout());
        } else if (event.getAction() == MotionEvent.ACTION_CANCEL
                || event.getAction() == MotionEvent.ACTION_UP)
        {
            removeCallbacks(pressRunnable);
            if (getAlpha() != 1.0f)
            {
                setAlpha(1.0f);
            }
        }
        // Every event is still passed on, so the photo's click listener fires; the alpha handling
        // only observes the touch.
        return super.dispatchTouchEvent(event);
    }

    public void setDelegate(BlogClickListener delegate)
    {
        this.delegate = new WeakReference<BlogClickListener>(delegate);
    }

    public void setBlogPost(BlogItem blogPost)
    {
        this.blogPost = blogPost;
    }
}
