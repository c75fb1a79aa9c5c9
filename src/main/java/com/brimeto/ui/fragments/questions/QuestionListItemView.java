/*
 * Custom row for one question in the list. It inflates question_list_item into itself, shows the
 * question text and an answer count, draws a thin divider along its bottom edge, and dims itself
 * while pressed. QuestionListAdapter fills it through setDataForThisCells. Through setLastCell,
 * the adapter also tells the row whether its divider starts at the left edge or after the 16dp
 * inset.
 */
package com.brimeto.ui.fragments.questions;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Picture;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.support.v4.content.ContextCompat;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.ViewConfiguration;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.caverock.androidsvg.SVG;
import com.brimeto.AppContextHolder;
import com.brimeto.BasketUtils;
import com.brimeto.R;
import com.brimeto.core.CoreUtils;
import com.brimeto.core.FontManager;
import com.brimeto.newCore.jsonMirrors.question.QuestionJM;

import io.reactivex.annotations.NonNull;

public class QuestionListItemView extends LinearLayout{

    private static final String TAG = QuestionListItemView.class.getSimpleName();

    private static final Typeface regularTypeface = FontManager.loadTypeface(FontManager.Font.Regular);
    private TextView questionText;
    private TextView answersCountText;

    private Paint linePaint;
    private boolean showDivider = true;

    /**
     * Left inset of the divider for rows that are not last, converted from 16dp once when the
     * class loads.
     */
    private static final int horizontalPadding = CoreUtils.dpToPx(16.0);

    private Picture chevronPicture;
    private int chevronHeight;
    private int chevronWidth;

    private RectF rect = new RectF();

    /**
     * Held so that ACTION_UP or ACTION_CANCEL can remove the pending dim before it runs.
     */
    private Runnable pressRunnable;

    /**
     * Set by the adapter on every bind and read in dispatchDraw to choose where the divider
     * starts.
     */
    private boolean lastCell;


    public QuestionListItemView(Context context) {
        super(context);
        initViews();
    }

    private void initViews() {
        LayoutInflater layoutInflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // attachToRoot true merges the layout's views into this LinearLayout, so the findViewById
        // calls below search this view's own children.
        layoutInflater.inflate(R.layout.question_list_item, this, true);

        questionText = (TextView)findViewById(R.id.question_list_item_text_question);
        questionText.setTypeface(FontManager.loadTypeface(FontManager.Font.Regular));

        answersCountText = (TextView) findViewById(R.id.question_list_item_count_answers);
        answersCountText.setTypeface(FontManager.loadTypeface(FontManager.Font.Regular));

        linePaint = new Paint();
        linePaint.setColor(getResources().getColor(R.color.lines_gray_color));

        try {
            chevronPicture = SVG.getFromAsset(AppContextHolder.context.getAssets(), "images/chevron.svgz").renderToPicture();
            chevronWidth = chevronPicture.getWidth();
            chevronHeight = chevronPicture.getHeight();
        }
        catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void setLinesCount(int count) {
        questionText.setLines(count);
    }

    public void setMaxLinesCount(int count) {
        questionText.setMaxLines(count);
    }


    /**
     * Switches to an alternate look with a lighter 15dp question font and 13dp count text. It
     * overrides the fonts set in initViews, so call it after construction.
     */
    public void applyStyle() {
        questionText.setTextColor(ContextCompat.getColor(getContext(), R.color.text_dark_gray_color_no_transtparent));
        questionText.setTypeface(FontManager.loadTypeface(FontManager.Font.Light));
        questionText.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 15);
        answersCountText.setTextColor(ContextCompat.getColor(getContext(), R.color.text_dark_updated_gray_color));
        answersCountText.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 13);
    }

    public void setLastCell(boolean lastCell) {
        this.lastCell = lastCell;
    }

    /**
     * With answers, the count is the number plus the word form BasketUtils.declineAnswers picks
     * for it, so 3 answers give "3 " followed by that word. A null or empty list shows a fixed
     * label instead.
     */
    public void setDataForThisCells(@NonNull QuestionJM question) {

        questionText.setText(question.text);

        if (question.arrayListAnswers != null && !question.arrayListAnswers.isEmpty()) {
            answersCountText.setText(question.arrayListAnswers.size() + " " + BasketUtils.declineAnswers(question.arrayListAnswers.size()));
        }
        else {
            answersCountText.setText("Нет ответов");
        }

    }

    @Override
    protected  void dispatchDraw(Canvas canvas) {
        // super runs first so the divider is painted over the child views.
        super.dispatchDraw(canvas);


        if (!lastCell) {

            // The divider is 0.5dp tall at the bottom edge. Inner rows start it after the 16dp
            // inset, and the last row spans the full width.
            canvas.drawRect(horizontalPadding, getMeasuredHeight()-CoreUtils.dpToPx(0.5), getMeasuredWidth(), getMeasuredHeight(), linePaint);
        }
        else {
            canvas.drawRect(0, getMeasuredHeight()-CoreUtils.dpToPx(0.5), getMeasuredWidth(), getMeasuredHeight(), linePaint);
        }


    }

    @Override
    public boolean dispatchTouchEvent(@NonNull MotionEvent event) {

        // Dimming waits one tap timeout, so a quick touch that turns into a scroll does not flash
        // the row; each press replaces the held runnable.
        if (event.getAction() == MotionEvent.ACTION_DOWN) {

            pressRunnable = new Runnable() {
                @Override
                public void run() {
                    QuestionListItemView.this.setAlpha(0.3f);
                }
            };

            postDelayed(pressRunnable, ViewConfiguration.getTapTimeout());
        }
        else if (event.getAction() == MotionEvent.ACTION_CANCEL || event.getAction() == MotionEvent.ACTION_UP) {

            // Cancels a dim that is still pending, and restores full opacity if the dim already
            // ran.
            removeCallbacks(pressRunnable);
            if (getAlpha() != 1.0f) {
                setAlpha(1.0f);
            }

        }
        // Every event is passed on, so children and the row's click listener still receive it.
        return super.dispatchTouchEvent(event);
    }
}
