/*
 * Holds typed references to a video preview: a YouTubeThumbnailView, a play button and a progress
 * bar inside a RelativeLayout root. The constructor maps all three views plus the root in one
 * mapBindings pass. The binding carries no variables, so its only state is mDirtyFlags:
 * invalidateAll sets it, executeBindings clears it, and hasPendingBindings reads it. The static
 * inflate or bind methods build instances.
 */
package com.brimeto.databinding;

import android.databinding.DataBindingComponent;
import android.databinding.DataBindingUtil;
import android.databinding.ViewDataBinding;
import android.util.SparseIntArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.google.android.youtube.player.YouTubeThumbnailView;
import com.brimeto.R;
import com.brimeto.ui.customViews.CustomProgressBar;

public class ItemVideoPreviewViewBinding
        extends ViewDataBinding {
    /**
     * Null: no included layouts to bind.
     */
    private static final ViewDataBinding.IncludedLayouts sIncludes = null;
    /**
     * Maps the three child ids to slots 1 to 3 of the mapped array.
     */
    private static final SparseIntArray sViewsWithIds;
    public final ImageView playVideoButton;
    public final CustomProgressBar progressBarForVideoPreview;
    private long mDirtyFlags = -1L;
    private final RelativeLayout rootLayout;
    public final YouTubeThumbnailView thumbView;

    static {
        sViewsWithIds = new SparseIntArray();
        sViewsWithIds.put(R.id.thumbView, 1);
        sViewsWithIds.put(R.id.playVideoButton, 2);
        sViewsWithIds.put(R.id.progressBarForVideoPreview, 3);
    }

    public ItemVideoPreviewViewBinding(DataBindingComponent bindingComponent, View root) {
        super(bindingComponent, root, 0);
        // 4 slots: the root plus three mapped views; any view that is not found stays null.
        Object[] os = mapBindings(bindingComponent, root, 4, sIncludes, sViewsWithIds);
        this.rootLayout = ((RelativeLayout) os[0]);
        // Clears the root's layout tag so that setRootTag can store this binding there.
        this.rootLayout.setTag(null);
        this.playVideoButton = ((ImageView) os[2]);
        this.progressBarForVideoPreview = ((CustomProgressBar) os[3]);
        this.thumbView = ((YouTubeThumbnailView) os[1]);
        setRootTag(root);
        invalidateAll();
    }

    @Override
    public boolean setVariable(int variableId, Object variable) {
        // Returns false for every variable id.
        return false;
    }

    @Override
    protected boolean onFieldChange(int localFieldId, Object object, int fieldId) {
        return false;
    }

    @Override
    public void invalidateAll() {
        synchronized (this) {
            // Nonzero marks the binding as pending until executeBindings clears it.
            this.mDirtyFlags = 1L;
        }
        // Only requests a rebind; executeBindings runs later, not in this call.
        requestRebind();
    }

    @Override
    public boolean hasPendingBindings() {
        synchronized (this) {
            if (this.mDirtyFlags != 0L) {
                return true;
            }
            return false;
        }
    }

    @Override
    protected void executeBindings() {
        synchronized (this) {
            long localDirtyFlags = this.mDirtyFlags;
            // Cleared so that hasPendingBindings() is false until invalidateAll() runs.
            this.mDirtyFlags = 0L;
            return;
        }
    }

    public static ItemVideoPreviewViewBinding inflate(LayoutInflater inflater, ViewGroup root, boolean attachToRoot) {
        // Forwards to the overload below with DataBindingUtil's default component.
        return inflate(inflater, root, attachToRoot, DataBindingUtil.getDefaultComponent());
    }

    public static ItemVideoPreviewViewBinding inflate(LayoutInflater inflater, ViewGroup root, boolean attachToRoot, DataBindingComponent bindingComponent) {
        // Inflates item_video_preview_view, attaching it to root only when attachToRoot is true,
        // and returns its binding cast to this class.
        return (ItemVideoPreviewViewBinding) DataBindingUtil.inflate(inflater, R.layout.item_video_preview_view, root, attachToRoot, bindingComponent);
    }

    public static ItemVideoPreviewViewBinding bind(View view, DataBindingComponent bindingComponent) {
        // Accepts only a root tagged layout/item_video_preview_view_0; a null or different tag
        // throws with that tag in the message.
        if (!"layout/item_video_preview_view_0".equals(view.getTag())) {
            throw new RuntimeException("view tag isn't correct on view:" + view.getTag());
        }
        return new ItemVideoPreviewViewBinding(bindingComponent, view);
    }
}
