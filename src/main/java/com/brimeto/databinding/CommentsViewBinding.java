/*
 * Holds direct references to the fifteen views of the new_comments_view layout, so callers reach
 * them as fields; the layout has no bound variables. A binding is made either by inflate(), which
 * inflates the layout through DataBindingUtil, or by bind() on an already inflated root whose tag
 * names this layout. The constructor resolves every view in one mapBindings pass, then
 * invalidateAll() marks a rebind. executeBindings() later only clears dirtyFlags, and
 * hasPendingBindings() reports whether that has happened yet. dirtyFlags is guarded by the
 * binding's own monitor.
 */
package com.brimeto.databinding;

import android.support.v4.widget.ContentLoadingProgressBar;
import android.util.SparseIntArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.brimeto.R;
import com.brimeto.ui.customViews.StarRatingView;
import com.brimeto.ui.fragments.comments.CommentsListItem;

public class CommentsViewBinding extends android.databinding.ViewDataBinding {

    /**
     * Null because the layout declares no included layouts, so mapBindings has none to resolve.
     */
    private static final android.databinding.ViewDataBinding.IncludedLayouts sIncludes = null;

    /**
     * Maps each view resource id to its slot in the array mapBindings returns. Slot 0 is left for
     * the root, so the ids take 1 to 14 and the array needs 15 entries. A new id needs a new slot
     * number, a larger array size in the constructor and a matching field.
     */
    private static final SparseIntArray sViewsWithIds = new SparseIntArray();

    static {
        sViewsWithIds
                .put(R.id.newCommentsProgressbar, 1);
        sViewsWithIds.put(R.id.emptyCommentsStub, 2);
        sViewsWithIds.put(R.id.emptyCommentsText, 3);
        sViewsWithIds.put(R.id.emptyCommentsRating, 4);
        sViewsWithIds.put(R.id.emptyAddCommentButton, 5);
        sViewsWithIds.put(R.id.newCommentsMainlayout, 6);
        sViewsWithIds.put(R.id.starsHeader, 7);
        sViewsWithIds.put(R.id.newHeaderRatingView, 8);
        sViewsWithIds.put(R.id.newHeaderRatingCount, 9);
        sViewsWithIds.put(R.id.newHeaderRatingCountLabel, 10);
        sViewsWithIds.put(R.id.newAddCommentButton, 11);
        sViewsWithIds.put(R.id.commentsViewBottomDivider, 12);
        sViewsWithIds.put(R.id.newCommentView, 13);
        sViewsWithIds.put(R.id.allCommentsBtn, 14);
    }

    public final TextView allCommentsButton;
    public final View commentsViewBottomDivider;
    public final TextView emptyAddCommentButton;
    public final StarRatingView emptyCommentsRating;
    public final LinearLayout emptyCommentsStub;
    public final TextView emptyCommentsText;
    public final TextView newAddCommentButton;
    public final CommentsListItem newCommentView;
    public final LinearLayout newCommentsMainLayout;
    public final ContentLoadingProgressBar newCommentsProgressbar;
    public final TextView newHeaderRatingCount;
    public final TextView newHeaderRatingCountLabel;
    public final StarRatingView newHeaderRatingView;
    public final RelativeLayout starsHeader;
    private final FrameLayout rootView;

    /**
     * Set to -1, every bit on, at creation; the constructor's invalidateAll() then narrows it to
     * 0x1.
     */
    private long dirtyFlags = -1;

    /**
     * Reads each view out of the mapBindings array by the slot sViewsWithIds gave its id; a view
     * whose type differs from the cast makes this throw ClassCastException. Some field names
     * differ from their ids, for example allCommentsButton comes from allCommentsBtn at slot 14.
     */
    public CommentsViewBinding(android.databinding.DataBindingComponent bindingComponent, View root) {
        super(bindingComponent, root, 0);
        final Object[] bindings = mapBindings(bindingComponent, root, 15, sIncludes, sViewsWithIds);
        this.allCommentsButton = (TextView) bindings[14];
        this.commentsViewBottomDivider = (View) bindings[12];
        this.emptyAddCommentButton = (TextView) bindings[5];
        this.emptyCommentsRating = (StarRatingView) bindings[4];
        this.emptyCommentsStub = (LinearLayout) bindings[2];
        this.emptyCommentsText = (TextView) bindings[3];
        // Slot 0 is the root itself, which must be a FrameLayout.
        this.rootView = (FrameLayout) bindings[0];
        // Clears the layout-name tag that bind() checked on the root.
        this.rootView.setTag(null);
        this.newAddCommentButton = (TextView) bindings[11];
        this.newCommentView = (CommentsListItem) bindings[13];
        this.newCommentsMainLayout = (LinearLayout) bindings[6];
        this.newCommentsProgressbar = (ContentLoadingProgressBar) bindings[1];
        this.newHeaderRatingCount = (TextView) bindings[9];
        this.newHeaderRatingCountLabel = (TextView) bindings[10];
        this.newHeaderRatingView = (StarRatingView) bindings[8];
        this.starsHeader = (RelativeLayout) bindings[7];
        // Registers this binding on the root view; invalidateAll() comes last so a rebind is
        // requested only once every field is set.
        setRootTag(root);
        invalidateAll();
    }

    @Override
    public boolean setVariable(int variableId, Object variable) {
        return false;
    }

    @Override
    protected boolean onFieldChange(int localFieldId, Object object, int fieldId) {
        return false;
    }

    @Override
    public void invalidateAll() {
        synchronized (this) {
            // Only bit 0x1 is ever set. requestRebind() is called after the lock is released.
            dirtyFlags = 0x1L;
        }
        requestRebind();
    }

    @Override
    public boolean hasPendingBindings() {
        synchronized (this) {
            // Stays true until executeBindings() zeroes the flags; after that, only another invalidateAll() makes it true
            // again.
            if (dirtyFlags != 0) {
                return true;
            }
        }
        return false;
    }

    // The layout has no bound variables, so this only clears the dirty flags.
    @Override
    protected void executeBindings() {
        long dirtyFlags = 0;
        synchronized (this) {
            dirtyFlags = this.dirtyFlags;
            this.dirtyFlags = 0;
        }
    }

    /**
     * Uses the default component from DataBindingUtil and otherwise behaves like the four-argument
     * form.
     */
    public static CommentsViewBinding inflate(LayoutInflater inflater, ViewGroup root, boolean attachToRoot) {
        return inflate(inflater, root, attachToRoot, android.databinding.DataBindingUtil.getDefaultComponent());
    }
    /**
     * Inflates R.layout.new_comments_view under root, attaching only when attachToRoot is true,
     * and casts the binding DataBindingUtil builds.
     */
    public static CommentsViewBinding inflate(LayoutInflater inflater, ViewGroup root, boolean attachToRoot, android.databinding.DataBindingComponent bindingComponent) {
        return (CommentsViewBinding)android.databinding.DataBindingUtil.inflate(inflater, R.layout.new_comments_view, root, attachToRoot, bindingComponent);
    }
    /**
     * Accepts only a view whose tag equals "layout/new_comments_view_0"; any other tag, null
     * included, throws RuntimeException naming the tag, e.g. "view tag isn't correct on
     * view:null".
     */
    public static CommentsViewBinding bind(View view, android.databinding.DataBindingComponent bindingComponent) {
        if (!"layout/new_comments_view_0".equals(view.getTag())) {
            throw new RuntimeException("view tag isn't correct on view:" + view.getTag());
        }
        return new CommentsViewBinding(bindingComponent, view);
    }
}
