/*
 * Shows one page of up to four blog posts in a fixed tablet layout: a large first post with title,
 * date and image, plus three smaller TabletPostView slots. setBlogs must supply the list before
 * the views are bound, because populateViews reads it. It maps list indices 0 to 3 onto the four
 * slots, skips null entries and ignores anything past index 3. Image sizes come from the screen
 * size minus 60dp and the current orientation. onOrientationChange reinflates the layout into the
 * existing root and calls onViewCreated again, so the slots are repopulated with sizes for the new
 * orientation. A click on any slot reports its BlogItem to a weakly held OnBlogClickListener.
 */
package com.brimeto.ui.fragments.blog.tablet;

import android.content.res.Configuration;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.DynamicDrawableSpan;
import android.text.style.ImageSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.brimeto.AppContextHolder;
import com.brimeto.R;
import com.brimeto.core.CoreUtils;
import com.brimeto.core.FontManager;
import com.brimeto.core.data.blog.BlogItem;
import com.brimeto.ui.activities.NavigationActivity;
import com.brimeto.ui.customViews.HalfTransparentClickableFrameLayout;
import com.brimeto.ui.customViews.MMPhotoView;
import com.brimeto.ui.fragments.BaseFragment;

import java.lang.ref.WeakReference;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.TimeZone;

import org.androidannotations.annotations.AfterViews;
import org.androidannotations.annotations.EFragment;
import org.androidannotations.annotations.ViewById;

@EFragment(R.layout.tablet_blog_page_fragment)
public class TabletBlogPageFragment extends BaseFragment {


    @ViewById(R.id.firstBlogImage)
    MMPhotoView mainImage;

    @ViewById(R.id.firstTitleBlog)
    TextView mainTitle;

    @ViewById(R.id.secondBlog)
    TabletPostView secondBlog;

    @ViewById(R.id.thirdBlog)
    TabletPostView thirdBlog;

    @ViewById(R.id.fourthBlog)
    TabletPostView fourthBlog;

    @ViewById(R.id.dateTime)
    TextView dateView;

    @ViewById(R.id.firstBlog)
    HalfTransparentClickableFrameLayout firstBlog;

    /**
     * Posts for this page, set by setBlogs; only indices 0 to 3 are displayed.
     */
    private ArrayList<BlogItem> blogs;

    /**
     * Weak so the fragment does not keep its listener alive; it starts empty, so clicks do nothing
     * until setOnBlogClickListener is called.
     */
    private WeakReference<OnBlogClickListener> listener = new WeakReference<>(null);

    @AfterViews
    void populateViews() {

        final int screenWidthInPx = CoreUtils.getScreenWidth();
        // Usable height leaves 60dp off the full screen height, and every image height below is a
        // fraction of it.
        final int screenHeightInPx = CoreUtils.getScreenHeight() - CoreUtils.dpToPx(60.0);

        mainTitle.setTypeface(FontManager.loadTypeface(FontManager.Font.Regular));

        if (blogs != null && blogs.size() > 0) {

            // The list index alone decides the slot, so a null entry leaves its slot with the
            // layout's default content.
            for (int i = 0; i < blogs.size(); i++) {

                if (blogs.get(i) == null) {
                    continue;
                }

                final BlogItem blogItem = blogs.get(i);

                switch (i) {

                    case 0:

                        mainTitle.setText(blogs.get(i).title);

                        if (blogItem != null && blogItem != null) {

                            Calendar c = Calendar.getInstance (TimeZone.getDefault());
                            // dateOfPublished is treated as seconds; 1000L keeps the conversion to
                            // milliseconds in long arithmetic.
                            c.setTimeInMillis(blogItem.dateOfPublished * 1000L);

                            // the leading "X" is replaced by the clock icon span below
                            String text = "X " + new SimpleDateFormat("dd MMMM yyyy").format(c.getTime());

                            SpannableString ss = new SpannableString(text);

                            // The icon is tinted white, and its bounds must be set before wrapping
                            // it in an ImageSpan, since a drawable without bounds draws at zero
                            // size.
                            Drawable d = CoreUtils.getTintedDrawable(R.drawable.icon_timework, android.R.color.white);
                            d.setBounds(0, 0, d.getIntrinsicWidth(), d.getIntrinsicHeight());
                            ImageSpan span = new ImageSpan(d, DynamicDrawableSpan.ALIGN_BASELINE);
                            // The span covers only the character from index 0 to 1.
                            ss.setSpan(span, 0, 1, Spannable.SPAN_INCLUSIVE_EXCLUSIVE);

                            dateView.setText(ss);

                            dateView.setTypeface(FontManager.loadTypeface(FontManager.Font.Light));

                            if (blogItem != null && blogItem.imageURL != null) {

                                // The main image is half the screen width wide; its height is 70%
                                // of the usable height in landscape and 60% in portrait, so a
                                // usable height of 1000px gives 700 or 600.
                                if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
                                    mainImage.loadImage(blogItem.imageURL, screenWidthInPx/2, (int)(screenHeightInPx*0.7), null);
                                }
                                else {
                                    mainImage.loadImage(blogItem.imageURL, screenWidthInPx/2, (int) (screenHeightInPx*0.6), null);
                                }
                            } else {
                                // Without an image URL, the launcher icon is shown instead.
                                mainImage.setImageDrawable(ContextCompat.getDrawable(AppContextHolder.context, R.drawable.ic_launcher));
                            }

                            firstBlog.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    if (listener.get() != null) {
                                        listener.get().onBlogClick(blogItem);
                                    }
                                }
                            });
                        }

                        break;

                    case 1:

                        // Landscape makes the second image a square of 30% of the usable height
                        // and allows 4 text lines; portrait uses 40% by a quarter of it, so a
                        // usable height of 1000px gives 300x300 or 400x250.
                        if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
                            secondBlog.imageView.setLayoutParams(new LinearLayout.LayoutParams((int)(screenHeightInPx*0.3), (int)(screenHeightInPx*0.3)));
                            secondBlog.setLinesCount(4);
                        }
                        else {
                            secondBlog.imageView.setLayoutParams(new LinearLayout.LayoutParams((int)(screenHeightInPx * 0.4), screenHeightInPx/4));
                        }

                        secondBlog.setPostToShow(blogItem);

                        secondBlog.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                if (listener.get() != null) {
                                    listener.get().onBlogClick(blogItem);
                                }
                            }
                        });

                        break;

                    case 2:

                        // The third and fourth slots share sizing: a quarter of the width by half
                        // the usable height with 8 lines in landscape, and half the width by a
                        // quarter of the height in portrait.
                        if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
                            thirdBlog.imageView.setLayoutParams(new LinearLayout.LayoutParams(screenWidthInPx / 4, screenHeightInPx/2));
                            thirdBlog.setLinesCount(8);
                        }
                        else {
                            thirdBlog.imageView.setLayoutParams(new LinearLayout.LayoutParams(screenWidthInPx/2, screenHeightInPx/4));
                        }

                        thirdBlog.setPostToShow(blogs.get(i));

                        thirdBlog.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                if (listener.get() != null) {
                                    listener.get().onBlogClick(blogItem);
                                }
                            }
                        });

                        break;

                    case 3:

                        if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
                            fourthBlog.imageView.setLayoutParams(new LinearLayout.LayoutParams(screenWidthInPx/4, screenHeightInPx/2));
                            fourthBlog.setLinesCount(8);
                        }
                        else {
                            fourthBlog.imageView.setLayoutParams(new LinearLayout.LayoutParams(screenWidthInPx / 2, screenHeightInPx / 4));
                        }

                        fourthBlog.setPostToShow(blogs.get(i));

                        fourthBlog.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                if (listener.get() != null) {
                                    listener.get().onBlogClick(blogItem);
                                }
                            }
                        });

                        break;
                }
            }
        }

        // Runs after every population, leaving the main image and the three smaller slots disabled
        // until setViewsEnabled(true) is called.
        setViewsEnabled(false);
    }

    @Override
    protected void onOrientationChange(Configuration newConfiguration) {
        super.onOrientationChange(newConfiguration);

        LayoutInflater inflater = LayoutInflater.from(getActivity());

        ((ViewGroup)getView()).removeAllViewsInLayout();

        onViewCreated(inflater.inflate(R.layout.tablet_blog_page_fragment, (ViewGroup)getView()), Bundle.EMPTY);
    }



    /**
     * Covers the main image and the three TabletPostView slots only; the firstBlog frame and its
     * click listener are untouched.
     */
    public void setViewsEnabled(boolean flag) {
        mainImage.setEnabled(flag);
        secondBlog.setEnabled(flag);
        thirdBlog.setEnabled(flag);
        fourthBlog.setEnabled(flag);
    }

    /**
     * Stores the reference only; the views change only when populateViews next runs.
     */
    public void setBlogs(ArrayList<BlogItem> items) {
        blogs = items;
    }

    public void setOnBlogClickListener(OnBlogClickListener listener) {
        this.listener = new WeakReference<OnBlogClickListener>(listener);
    }

    public interface OnBlogClickListener {
        void onBlogClick(BlogItem item);
    }
}
