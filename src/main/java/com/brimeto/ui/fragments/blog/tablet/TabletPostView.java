/*
 * Shows one blog post as a tablet card: a date line with a clock icon, the title, a plain-text
 * body and an image. setPostToShow stores the post and fills the views through updatePost. In
 * landscape the body text is set right away. In portrait each measure pass calls
 * adjustLinesIfPortrait, which waits until the title has text and a layout, then picks the body's
 * line limit from the title's line count and sets the body text. Touch dispatch dims the card
 * during a press, and the delayed dim callback is removed again on release and on detach.
 */
package com.brimeto.ui.fragments.blog.tablet;

import android.content.Context;
import android.content.res.Configuration;
import android.support.v4.content.ContextCompat;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.ImageSpan;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.ViewConfiguration;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.brimeto.AppContextHolder;
import com.brimeto.R;
import com.brimeto.core.CoreUtils;
import com.brimeto.core.FontManager;
import com.brimeto.core.data.blog.BlogItem;
import com.brimeto.ui.customViews.MMPhotoView;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.TimeZone;

import org.androidannotations.annotations.AfterInject;
import org.androidannotations.annotations.EViewGroup;
import org.androidannotations.annotations.ViewById;

@EViewGroup(R.layout.tablet_post_view)
public class TabletPostView extends LinearLayout {


    @ViewById(R.id.titleTextView)
    TextView titleView;
    @ViewById(R.id.subjectTextView)
    TextView subjectView;
    @ViewById(R.id.dateTime)
    TextView dateView;
    @ViewById(R.id.postImageView)
    MMPhotoView imageView;

    private BlogItem post;

    /**
     * Holds the most recent delayed dim action so that a later release, cancel or detach can
     * remove it.
     */
    private Runnable pendingRunnable;

    public TabletPostView(Context context) {
        super(context);
    }

    public TabletPostView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public TabletPostView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public TabletPostView(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
    }

    @AfterInject
    void afterInject(){

    }
    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // Until a post with an image has been set, no progress view is shown.
        if(this.post == null || this.post.imageURL == null) this.imageView.setShowProgressView(false);
        // Typefaces are applied on every attach, not once at construction.
        this.titleView.setTypeface(FontManager.loadTypeface(FontManager.Font.Regular));
        this.subjectView.setTypeface(FontManager.loadTypeface(FontManager.Font.Light));
    }

    public void setPostToShow(BlogItem item){
        this.post = item;
        // The progress view is turned on before loading, so it covers the image while loadImage
        // runs.
        this.imageView.setShowProgressView(true);

        updatePost();
    }
    public void setLinesCount(int linesCount){
        this.subjectView.setMaxLines(linesCount);
    }
    private void updatePost(){
        if(this.post != null){
            Calendar calendar = Calendar.getInstance(TimeZone.getDefault());
            // The stored value is treated as seconds and multiplied by 1000 to get the
            // milliseconds Calendar expects, so 1,000 seconds becomes 1,000,000 ms.
            calendar.setTimeInMillis(post.dateOfPublished *1000);

            // the leading "X" is replaced by the clock icon
            String datetime = "X " + new SimpleDateFormat("dd MMMM yyyy").format(calendar.getTime());
            SpannableString stringDate = new SpannableString(datetime);
            ImageSpan image = new ImageSpan(AppContextHolder.context, R.drawable.icon_timework, ImageSpan.ALIGN_BASELINE);
            // The span covers index 0 to 1 only, so just the placeholder character is drawn as the
            // icon and the date text stays as text.
            stringDate.setSpan(image, 0, 1, Spanned.SPAN_INCLUSIVE_EXCLUSIVE);

            this.dateView.setText(stringDate);
            this.dateView.setTypeface(FontManager.loadTypeface(FontManager.Font.Light));
            String subject = CoreUtils.htmlToText(post.content);

            if(post.imageURL != null) {

                // The layout width is passed for both requested dimensions, so the image is asked
                // for as a square.
                this.imageView.loadImage(post.imageURL, this.imageView.getLayoutParams().width, this.imageView.getLayoutParams().width, null);
            }else{
                this.imageView.setImageDrawable(ContextCompat.getDrawable(AppContextHolder.context, R.drawable.ic_launcher));
            }
            this.titleView.setText(post.title);

            // In portrait the body is left empty here and filled later by updateSubjectText, once
            // the title has been measured.
            if(getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
                this.subjectView.setText(subject);
            }

        }
    }
    private void adjustLinesIfPortrait(){
        // A non-empty title shows that a post has already been bound, so this does nothing before
        // setPostToShow.
        if(getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT
                && this.titleView.getText().length() > 0) {

            // Any exception while adjusting lines is only logged at debug level, so measuring
            // continues.
            try{
                updateSubjectText();
            }catch (Exception e){
                CoreUtils.logDebug(TabletPostView.class.getSimpleName(), "Exception!!!!");
            }

        }
    }
    // the fewer lines the title takes, the more lines the subject may use
    private void updateSubjectText(){
        if(this.titleView.getLayout() != null
                && post != null
                && post.content != null) {
				// Title and body share a budget of lines: a 3-line title gives the body 3 lines, 2
				// gives 4, and 1 gives 5. A title of 4 or more lines leaves the previous limit
				// unchanged.
				if(titleView.getLayout().getLineCount() == 3) {
                    setLinesCount(3);
                } else if (titleView.getLayout().getLineCount() == 2) {
                    setLinesCount(4);
                } else if (titleView.getLayout().getLineCount() == 1) {
                    setLinesCount(5);
                }
            String subject = CoreUtils.htmlToText(post.content);
            this.subjectView.setText(subject);
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        // Runs after super.onMeasure, so the title's layout exists when updateSubjectText reads
        // its line count.
        adjustLinesIfPortrait();
    }


    // dims the view while it is pressed
    @Override
    public boolean dispatchTouchEvent(MotionEvent event) {
        if(event.getAction() == MotionEvent.ACTION_DOWN){
            pendingRunnable =  new Runnable() {
                @Override
                public void run() {
                    setAlpha(0.3f);
                }
            };
            // The dim only happens if the press lasts longer than the tap timeout; an up or cancel
            // before then removes the callback and the card never dims.
            postDelayed(pendingRunnable, ViewConfiguration.getTapTimeout());
        }else if(event.getAction() == MotionEvent.ACTION_CANCEL || event.getAction() == MotionEvent.ACTION_UP){
            removeCallbacks(pendingRunnable);

            // Alpha is reset whether or not the delayed dim ran.
            if(getAlpha() != 1f){
                setAlpha(1f);
            }

        }
        // The event is still passed on to the children, so dimming never consumes a touch.
        return super.dispatchTouchEvent(event);
    }

    @Override
    protected void onDetachedFromWindow() {
        // Removing the pending callback stops a dim from running after the view has left the
        // window.
        removeCallbacks(pendingRunnable);

        super.onDetachedFromWindow();
    }
}
