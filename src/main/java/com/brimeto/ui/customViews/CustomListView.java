/*
 * Sticky-header list view that tracks its own vertical scroll offset in pixels and reports it to a
 * weakly held ScrollCallback while the user scrolls, along with the previous offset and an
 * estimated total height. Heights of rows seen at the top are cached in itemHeights so that the
 * offset can be summed from them. On non-tablet devices a ResizableHeader is added as a header
 * view. A Handler, registered with NotificationCenter only while the view is attached, re-applies
 * that header's real height as the sticky header top offset. The offset and the cached heights are
 * kept across instance-state save and restore through SavedState.
 */
package com.brimeto.ui.customViews;

import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.os.Parcel;
import android.os.Parcelable;
import android.util.AttributeSet;
import android.view.View;
import android.widget.AbsListView;

import com.brimeto.AppContextHolder;
import com.brimeto.core.CoreUtils;
import com.brimeto.core.NotificationCenter;
import se.emilsjolander.stickylistheaders.StickyListHeadersListView;

import java.lang.ref.WeakReference;
import java.util.ArrayList;

public class CustomListView extends StickyListHeadersListView {

    private final static String TAG = CustomListView.class.getSimpleName();

    public interface ScrollCallback {

        void onScrollChanged(CustomListView list, int position, int oldPosition, int totalHeight);
    }

    /**
     * Held weakly so the list does not keep the callback's owner alive; init sets an empty
     * reference, so get() returns null until setDelegate is called.
     */
    private WeakReference<ScrollCallback> delegate;
    /**
     * Pixel heights of rows indexed by adapter position, taken when each row was the topmost
     * visible child; positions not yet seen are filled with the height of the row on top at that
     * moment.
     */
    private ArrayList<Integer> itemHeights;
    /**
     * Offset last reported to the delegate, passed to it as oldPosition on the next scroll event.
     */
    private int scrollPosition;
    /**
     * Latest state from ScrollListener; offsets are computed only while this is not idle.
     */
    private int scrollState;
    /**
     * Created only when the device is not a tablet, as is headerHandler; the methods that read
     * header expect that case.
     */
    private ResizableHeader header;
    private HeaderHandler headerHandler;

    public CustomListView(Context context) {
        super(context);
        init();
    }

    public CustomListView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public CustomListView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init();
    }

    private void init() {
        this.delegate = new WeakReference<>(null);
        this.scrollPosition = 0;
        this.itemHeights = new ArrayList<>();
        this.setOnScrollListener(new ScrollListener());

        // -1 is View.NO_ID; a generated id is given when the layout supplied none, because Android
        // saves and restores view state by id.
        if (getId() == -1) {
            this.setId(CoreUtils.nextCounter());
        }

        this.setFadingEdgeLength(0);
        CoreUtils.disableOverScroll(this);

        if (!CoreUtils.isTablet()) {
            this.header = new ResizableHeader(AppContextHolder.context);
            addHeaderView(header, null, false);
            headerHandler = new HeaderHandler();
        }

        // Matches the offset onScroll computes at rest: with a top padding of 20, the first row's
        // top is 20, so pos = 0 - 20 = -20.
        this.scrollPosition -= getPaddingTop();
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // Registered on attach and removed on detach, so notifications never reach a detached
        // list.
        NotificationCenter.getInstance().addObserver(headerHandler, 3);
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        NotificationCenter.getInstance().removeHandler(headerHandler);
    }

    @Override
    public void onRestoreInstanceState(Parcelable state) {
        if (!(state instanceof SavedState)) {
            // Didn't save the state, so call superclass
            super.onRestoreInstanceState(state);
        } else {
            SavedState customState = (SavedState) state;
            super.onRestoreInstanceState(customState.getSuperState());
            this.scrollPosition = customState.scrollPosition;
            // Restoring the heights along with the offset lets the next scroll event sum the same
            // row heights as before.
            this.itemHeights = customState.savedItemHeights;
        }
    }

    @Override
    public Parcelable onSaveInstanceState() {
        // Get the parcelable instance's state
        Parcelable superState = super.onSaveInstanceState();
        SavedState savedState = new SavedState(superState);

        // Save the list Position
        savedState.scrollPosition = this.scrollPosition;
        savedState.savedItemHeights = this.itemHeights;

        return savedState;
    }

    private static class SavedState extends BaseSavedState {
        // Member List Position
        private int scrollPosition;
        private ArrayList<Integer> savedItemHeights;

        SavedState(Parcelable superState) {
            super(superState);
            scrollPosition = 0;
        }

        /**
         * Fields are read in the same order writeToParcel writes them: the offset first, then the
         * height list.
         */
        private SavedState(Parcel in) {
            super(in);

            scrollPosition = in.readInt();

            savedItemHeights = new ArrayList<>();
            in.readList(savedItemHeights, null);
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            super.writeToParcel(dest, flags);
            dest.writeInt(scrollPosition);
            dest.writeList(savedItemHeights);
        }

        //required field that makes Parcelables from a Parcel
        public static final Creator<SavedState> CREATOR =
                new Creator<SavedState>() {
                    public SavedState createFromParcel(Parcel in) {
                        return new SavedState(in);
                    }

                    public SavedState[] newArray(int size) {
                        return new SavedState[size];
                    }
                };
    }

    public void setDelegate(ScrollCallback delegate) {
        this.delegate = new WeakReference<>(delegate);
    }

    @Override
    public void setPadding(int left, int top, int right, int bottom) {
        int oldPaddingTop = getPaddingTop();
        // Top padding is read before super changes it, so only the difference is applied.
        super.setPadding(left, top, right, bottom);
        // Subtracts only the change in top padding, so repeated calls do not add up.
        this.scrollPosition -= getPaddingTop() - oldPaddingTop;
    }

    private class ScrollListener implements AbsListView.OnScrollListener {

        @Override
        public void onScrollStateChanged(AbsListView view, int scrollState) {
            CustomListView.this.scrollState = scrollState;
        }

        @Override
        public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
            View topmostItem = CustomListView.this.getListChildAt(0);
            // Events while idle, such as those from layout passes, are ignored, so only active
            // scrolling moves the offset.
            if (topmostItem != null && CustomListView.this.scrollState != AbsListView.OnScrollListener.SCROLL_STATE_IDLE) {

                // Copy dynamic list item heights at current scroll position to array
                if (CustomListView.this.itemHeights.size() < firstVisibleItem + 1) {
                    for (int i = 0; i < firstVisibleItem; i++) {
                        CustomListView.this.itemHeights.add(topmostItem.getHeight());
                    }
                } else {
                    // Once the cache reaches this position, its entry is refreshed from the live
                    // row.
                    CustomListView.this.itemHeights.set(firstVisibleItem, topmostItem.getHeight());
                }

                // Calculate current scroll position post layout event
                int pos = 0;
                // Offset is the heights of all rows above plus how far the top row has slid above
                // the list: heights 100 and 120, firstVisibleItem 2 and top -30 give 220 + 30 =
                // 250.
                for (int i = 0; i < firstVisibleItem; i++) {
                    pos += CustomListView.this.itemHeights.get(i);
                }
                pos += -topmostItem.getTop();

                // Notify delegate with current scroll position
                ScrollCallback callback = CustomListView.this.delegate.get();
                if (callback != null) {
                    // Total height is the top row's height times the item count, which is exact
                    // only when every row has that height; scrollPosition still holds the previous
                    // offset here because it is updated after the call.
                    callback.onScrollChanged(CustomListView.this, pos, CustomListView.this.scrollPosition, topmostItem.getHeight() * totalItemCount);
                }

                CustomListView.this.scrollPosition = pos;

            }
        }
    }

    public void setAdditionalHeightComponentForHeader(int additionalHeightComponent) {
        header.setAdditionalHeightComponent(additionalHeightComponent);
        // The sticky header offset is re-applied after the header's height changes so sticky
        // headers stay positioned below it.
        setStickyHeaderTopOffset(header.getRealHeight());
    }

    public int getTopOffset() {
        return header.getRealHeight();
    }

    private class HeaderHandler extends Handler {

        @Override
        public void handleMessage(Message msg) {
            // No layout params means the view has not yet been added to a parent, so the offset
            // update is skipped.
            if (getLayoutParams() != null) {
                setStickyHeaderTopOffset(header.getRealHeight());
            }
        }
    }
}
