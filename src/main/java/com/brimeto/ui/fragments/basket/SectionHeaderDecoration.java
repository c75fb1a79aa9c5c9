/*
 * Draws section headers over a RecyclerView. getItemOffsets reserves headerHeight above each item
 * the callback marks as a section start. On the first draw, onDrawOver inflates and measures a
 * single header view, then reuses it for every header. For each visible child it sets the label to
 * that child's section title. It draws the header above the child when the title differs from the
 * last drawn one, or when the child starts a section. In reversed mode the header is clamped to
 * the top edge.
 */
package com.brimeto.ui.fragments.basket;

import android.graphics.Canvas;
import android.graphics.Rect;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.brimeto.R;
import com.brimeto.core.CoreUtils;
import com.brimeto.core.FontManager;

public class SectionHeaderDecoration extends RecyclerView.ItemDecoration {

    private static final String TAG = SectionHeaderDecoration.class.getSimpleName();

    /**
     * Created lazily in onDrawOver, because inflating and measuring need the parent; it is
     * measured once, against the parent's size at that first draw.
     */
    private View headerView;
    private TextView headerLabel;
    private final int headerHeight;
    private final boolean reversed;
    private final SectionCallback callback;

    public interface SectionCallback {
        boolean isSectionStart(int position);
        CharSequence getSectionTitle(int position);
    }

    public SectionHeaderDecoration(int headerHeight, boolean reversed, SectionCallback callback) {
        this.headerHeight = headerHeight;
        this.reversed = reversed;
        this.callback = callback;
    }

    @Override
    public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
        super.getItemOffsets(outRect, view, parent, state);

        int position = parent.getChildAdapterPosition(view);
        // getChildAdapterPosition can return NO_POSITION (-1) for views being removed, and the
        // callback receives it unchanged.
        if (callback.isSectionStart(position)) {
            outRect.top = headerHeight;
        }
    }

    @Override
    public void onDrawOver(Canvas c, RecyclerView parent, RecyclerView.State state) {
        super.onDrawOver(c, parent, state);

        if (headerView == null) {
            headerView = inflateHeader(parent);
            headerLabel = (TextView) headerView.findViewById(R.id.stycky_header_label);
            if (CoreUtils.isTablet()){
                // On tablets the label is stretched to the full screen width at the header height.
                headerLabel.setLayoutParams(new LinearLayout.LayoutParams(CoreUtils.getScreenWidth(), headerHeight));
            }
            headerLabel.setTypeface(FontManager.loadTypeface(FontManager.Font.Medium));
            measureHeader(headerView, parent);
        }

        // Starts empty, so the first visible child gets a header whenever its title is non-empty.
        CharSequence previousTitle = "";
        for (int i = 0; i < parent.getChildCount(); i++) {
            View child = parent.getChildAt(i);

            int position = parent.getChildAdapterPosition(child);
            CharSequence title = callback.getSectionTitle(position);
            // The one shared view is relabelled for each child before drawing, so each header
            // shows the text current at its draw call.
            headerLabel.setText(title);
            if (!previousTitle.equals(title) || callback.isSectionStart(position)) {
                drawHeader(c, child, headerView);
                previousTitle = title;
            }


        }
    }

    private void drawHeader(Canvas c, View child, View headerView) {
        c.save();
        // Reversed mode clamps at 0: a child at top 30 with a 48px header draws at 0 instead of
        // -18, keeping the header fully visible.
        if (reversed) {
            c.translate(0, Math.max(0, child.getTop() - headerView.getHeight()));
        } else {
            c.translate(0, child.getTop() - headerView.getHeight());
        }
        headerView.draw(c);
        c.restore();
    }

    private View inflateHeader(RecyclerView parent) {
        return LayoutInflater.from(parent.getContext())
                .inflate(R.layout.recycler_section_header, parent, false);
    }

    private void measureHeader(View header, ViewGroup parent) {
        // The width is exact (parent width minus horizontal padding) and the height is
        // unspecified, so the header takes its height from its layout params; it is laid out at
        // 0,0 and moved into place by drawHeader.
        int widthSpec = View.MeasureSpec.makeMeasureSpec(parent.getWidth(), View.MeasureSpec.EXACTLY);
        int heightSpec = View.MeasureSpec.makeMeasureSpec(parent.getHeight(), View.MeasureSpec.UNSPECIFIED);
        int childWidth = ViewGroup.getChildMeasureSpec(widthSpec, parent.getPaddingLeft() + parent.getPaddingRight(), header.getLayoutParams().width);
        int childHeight = ViewGroup.getChildMeasureSpec(heightSpec, parent.getPaddingTop() + parent.getPaddingBottom(), header.getLayoutParams().height);

        header.measure(childWidth, childHeight);
        header.layout(0, 0, header.getMeasuredWidth(), header.getMeasuredHeight());
    }
}
