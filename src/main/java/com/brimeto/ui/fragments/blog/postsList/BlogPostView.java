/*
 * Shows one blog post as a card in a staggered grid: image, title, plain-text summary, and publish
 * date with a clock icon. bind and setIsBigSpan store their values and call refresh, which fills
 * in the texts and the image. onAttachedToWindow sets the padding by column and sizes the image to
 * a quarter or half of the screen width, so the real image size is known only after attachment.
 * Taps go to a weakly held listener, and a press held longer than the tap timeout dims the card
 * until release.
 */
package com.brimeto.ui.fragments.blog.postsList;

import android.content.Context;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.StaggeredGridLayoutManager;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.ImageSpan;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.brimeto.AppContextHolder;
import com.brimeto.R;
import com.brimeto.core.CoreUtils;
import com.brimeto.core.FontManager;
import com.brimeto.core.data.blog.BlogItem;
import com.brimeto.ui.customViews.MMPhotoView;

import java.lang.ref.WeakReference;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.TimeZone;

import org.androidannotations.annotations.EViewGroup;
import org.androidannotations.annotations.ViewById;

/**
 * The layout's child views are bound into the annotated fields below.
 */
@EViewGroup(R.layout.blog_post_view)
public class BlogPostView extends FrameLayout {

    public interface BlogPostClickListener {
        void onPostClicked(BlogItem blogItem, int postPosition);
    }

    @ViewById(R.id.titleTextView)
    TextView titleView;

    @ViewById(R.id.subjectTextView)
    TextView subjectView;
    
    @ViewById(R.id.dateTime)
    TextView dateView;

    @ViewById(R.id.postImageView)
    MMPhotoView imageView;

    @ViewById(R.id.blogContainer)
    LinearLayout container;

    private BlogItem blogItem;
    /**
     * Held weakly, so the card does not keep the listener alive. It starts empty, so taps before
     * setDelegate do nothing.
     */
    private WeakReference<BlogPostClickListener> delegateRef = new WeakReference<>(null);
    /**
     * Stays -1 until bind is called.
     */
    private int position = -1;
    private Runnable pressRunnable;
    /**
     * Null until the first attach. Until then refresh shows the launcher icon in place of the post
     * image.
     */
    private LinearLayout.LayoutParams imageLayoutParams;
    private boolean isBigSpan = false;

    public BlogPostView(Context context) {
        super(context);
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();

        // The card must be laid out by a StaggeredGridLayoutManager; any other parameters make
        // this cast throw ClassCastException.
        StaggeredGridLayoutManager.LayoutParams currentLayoutParams = (StaggeredGridLayoutManager.LayoutParams) getLayoutParams();

        if (currentLayoutParams.isFullSpan()) {
            // A full-width card gets 10dp on both sides. Column cards get 10dp on the outer side
            // and 5dp on the inner side, so the gap between two columns adds up to 10dp.
            container.setPadding(CoreUtils.dpToPx(10.0), CoreUtils.dpToPx(7.5), CoreUtils.dpToPx(10.0), CoreUtils.dpToPx(7.5));
        } else {
            // Column 0 is the left one, column 1 the right one
            switch (currentLayoutParams.getSpanIndex()) {
                case 0:
                    container.setPadding(CoreUtils.dpToPx(10.0), CoreUtils.dpToPx(7.5), CoreUtils.dpToPx(5.0), CoreUtils.dpToPx(7.5));
                    break;
                case 1:
                    container.setPadding(CoreUtils.dpToPx(5.0), CoreUtils.dpToPx(7.5), CoreUtils.dpToPx(10.0), CoreUtils.dpToPx(7.5));
                    break;
                default:
                    break;
            }
        }


        if (isBigSpan) {
            // The image height follows the screen width and the int cast truncates. For example, a
            // 1081px screen gives 540px for a big card and 270px (from 270.25) otherwise.
            imageLayoutParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, (int) (CoreUtils.getScreenWidth() * 0.5));
        } else {
            imageLayoutParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, (int) (CoreUtils.getScreenWidth() * 0.25));
        }

        imageView.setLayoutParams(imageLayoutParams);

        if (blogItem != null && blogItem.imageURL != null) {
            // Without a post or an image URL, the launcher icon is shown.
            imageView.loadImage(blogItem.imageURL, imageLayoutParams.width, imageLayoutParams.height, CoreUtils.dpToPx(15.0));
        } else {
            imageView.setImageDrawable(ContextCompat.getDrawable(AppContextHolder.context, R.drawable.ic_launcher));
        }

        titleView.setTypeface(FontManager.loadTypeface(FontManager.Font.Regular));
        subjectView.setTypeface(FontManager.loadTypeface(FontManager.Font.Light));
    }

    public void bind(BlogItem blogItem, int position) {
        this.blogItem = blogItem;
        this.position = position;

        refresh();
    }

    /**
     * refresh reuses the image parameters it already has, so a new height only takes effect on the
     * next attach.
     */
    public void setIsBigSpan(boolean isBigSpan) {
        this.isBigSpan = isBigSpan;
        refresh();
    }

    public void setDelegate(BlogPostClickListener delegate) {
        this.delegateRef = new WeakReference<>(delegate);
    }

    private void refresh() {
        // Nothing happens until bind has given a post.
        if (blogItem != null) {
            Calendar elapsedCalendar = Calendar.getInstance(TimeZone.getDefault());
            // The publish time is stored in seconds, hence the factor 1000L.
            elapsedCalendar.setTimeInMillis(blogItem.dateOfPublished * 1000L);

            // The format is a two-digit day, the full month name in the default locale, and a
            // four-digit year.
            SimpleDateFormat sdf = new SimpleDateFormat("dd MMMM yyyy");
            String clockTime = sdf.format(elapsedCalendar.getTime());

            // The leading "X" is replaced by the clock icon
            String dateTime = "X " + clockTime;
            SpannableString dateTimeSpannable = new SpannableString(dateTime);
            // The span covers index 0 only, so the icon replaces the "X" and the space after it
            // stays as a gap before the date.
            dateTimeSpannable.setSpan(new ImageSpan(AppContextHolder.context, R.drawable.icon_timework, ImageSpan.ALIGN_BASELINE), 0, 1, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            dateView.setText(dateTimeSpannable);
            dateView.setTypeface(FontManager.loadTypeface(FontManager.Font.Light));

            // The summary is the post's HTML content turned into plain text.
            String subject = CoreUtils.htmlToText(blogItem.content);

            if (blogItem != null && blogItem.imageURL != null && imageLayoutParams != null) {
                imageView.loadImage(blogItem.imageURL, imageLayoutParams.width, imageLayoutParams.height, CoreUtils.dpToPx(15.0));
            } else {
                imageView.setImageDrawable(ContextCompat.getDrawable(AppContextHolder.context, R.drawable.ic_launcher));
            }

            titleView.setText(blogItem.title);
            subjectView.setText(subject);

            // Set again on each refresh. The handler reads blogItem and position when it is
            // clicked, so it always reports the latest bind.
            setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (delegateRef.get() != null) {
                        delegateRef.get().onPostClicked(blogItem, position);
                    }
                }
            });
        }
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent event) {
        // The card dims to 30% only if the press lasts longer than the tap timeout, so quick taps
        // don't flicker. UP or CANCEL drops the pending dim and restores full opacity.
        if (event.getAction() == MotionEvent.ACTION_DOWN) {
            pressRunnable = new Runnable() {
                @Override
                public void run() {
                    setAlpha(0.3f);
                }
            };
            postDelayed(pressRunnable, ViewConfiguration.getTapTimeout());
        } else if (event.getAction() == MotionEvent.ACTION_CANCEL || event.getAction() == MotionEvent.ACTION_UP) {
            removeCallbacks(pressRunnable);

            if (getAlpha() != 1.0f) {
                setAlpha(1.0f);
            }
        }

        // The event is always passed on, so the click listener still fires.
        return super.dispatchTouchEvent(event);
    }

    @Override
    protected void onDetachedFromWindow() {
        // Drops a pending dim so that it cannot run after the card is detached.
        removeCallbacks(pressRunnable);
        super.onDetachedFromWindow();
    }
}
