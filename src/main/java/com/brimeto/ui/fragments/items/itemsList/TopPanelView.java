/*
 * Abstract base for the white header strip above an item list. It inflates a shared layout with an
 * upper-cased category label and draws a 1 dp gray line along its bottom edge after its children.
 * The button-related setters are empty here, so they do nothing unless a subclass overrides them.
 * None of the constructors call init, and categoryName and paint are only created there, so
 * setText and getTextLabel need init to have run first.
 */
package com.brimeto.ui.fragments.items.itemsList;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.brimeto.R;
import com.brimeto.core.FontManager;
import com.brimeto.core.CoreUtils;

import java.lang.ref.WeakReference;

public abstract class TopPanelView extends FrameLayout {

    private static final String TAG = TopPanelView.class.getSimpleName();

    protected TextView categoryName;
    protected Paint paint;

    /**
     * Starts as an empty weak reference; setDelegate replaces it without keeping the delegate
     * alive.
     */
    protected WeakReference<TopPanelViewDelegate> delegate = new WeakReference<>(null);

    public TopPanelView(Context context) {
        super(context);

    }

    public TopPanelView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public TopPanelView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    /**
     * Inflates the panel layout into this view, fonts the label, and creates the paint used for
     * the bottom line.
     */
    protected void init() {
        LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        inflater.inflate(R.layout.items_list_top_panel_view, this, true);

        categoryName = (TextView) this.findViewById(R.id.category_name);
        categoryName.setTypeface(FontManager.loadTypeface(FontManager.Font.Regular));

        // A clickable view consumes the touches it receives, so taps on the panel are not passed
        // on to the views behind it.
        setClickable(true);
        setBackgroundColor(Color.WHITE);

        paint = new Paint();
        paint.setColor(getResources().getColor(R.color.lines_gray_color));
    }

    public void setDelegate(TopPanelViewDelegate delegate) {
        this.delegate = new WeakReference<>(delegate);
    }

    public void setText(String text) {
        // Null becomes an empty label; the upper-casing uses the default locale.
        String upperCaseText = text != null ? text.toUpperCase() : "";
        categoryName.setText(upperCaseText);
    }

    public String getTextLabel() {
        // Returns the label as displayed, that is, already upper-cased.
        return categoryName.getText().toString();
    }

    /**
     * This and the following setters are empty here and only act if a subclass overrides them.
     */
    public void setListMode(UpdatedItemsListAdapter.Mode mode) {
        // empty
    }

    public void setSortButtonsEnabled(boolean sortButtonsEnabled) {
        // empty
    }

    public void setFilterButtonsEnabled(boolean filterButtonsEnabled) {
        // empty
    }

    public void setListModeButtonEnabled(boolean listModeButtonEnabled) {
        // empty
    }

    public void setUpdateButtonEnabled(boolean updateButtonEnabled) {
        // empty
    }

    public void setUpdateButtonVisibility(int visibility) {
        // empty
    }

    public void startAnimateUpdateButton() {
        // empty
    }

    public void stopAnimateUpdateButton() {
        // empty
    }

    public void setPaddingForSortingButton() {
        // empty
    }

    public void setBackButtonVisibility(int visibility) {
        // empty
    }

    @Override
    protected void dispatchDraw(Canvas canvas) {
        super.dispatchDraw(canvas);

        // Drawn after the children so the line sits on top: a full-width rectangle covering the
        // last 1 dp of the measured height.
        canvas.drawRect(0, getMeasuredHeight() - CoreUtils.dpToPx(1.0), getMeasuredWidth(), getMeasuredHeight(), paint);
    }

    public interface TopPanelViewDelegate {
        void listTypeButtonClicked();

        void sortButtonClicked();

        void filterButtonClicked();

        void updateListClicked(TopPanelView view);

        void backButtonClicked();
    }
}
