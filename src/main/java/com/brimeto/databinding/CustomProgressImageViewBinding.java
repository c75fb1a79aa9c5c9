/*
 * Wraps the new_mm_image_view layout, a FrameLayout root holding a CustomProgressBar and an
 * ImageView, and exposes those two as fields. Here the binding is created only through bind(), on
 * a root already tagged for that layout. The constructor maps three slots and requests a rebind,
 * and executeBindings() just clears dirtyFlags.
 */
package com.brimeto.databinding;

import android.util.SparseIntArray;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.brimeto.R;
import com.brimeto.ui.customViews.CustomProgressBar;

public class CustomProgressImageViewBinding extends android.databinding.ViewDataBinding {

    private static final android.databinding.ViewDataBinding.IncludedLayouts sIncludes = null;

    private static final SparseIntArray sViewsWithIds = new SparseIntArray();

    static {
        // Slot 0 is the root, 1 the progress bar and 2 the image, so mapBindings is asked for 3
        // entries.
        sViewsWithIds.put(R.id.newMMProgressbar, 1);
        sViewsWithIds.put(R.id.newMMImage, 2);
    }

    public final ImageView image;
    public final CustomProgressBar progressBar;
    private final FrameLayout rootView;

    /**
     * Starts at -1 and is replaced by 0x1 when the constructor calls invalidateAll(); either value
     * reads as pending.
     */
    private long dirtyFlags = -1;

    public CustomProgressImageViewBinding(android.databinding.DataBindingComponent bindingComponent, View root) {
        super(bindingComponent, root, 0);
        final Object[] bindings = mapBindings(bindingComponent, root, 3, sIncludes, sViewsWithIds);
        this.rootView = (FrameLayout) bindings[0];
        // Drops the layout tag checked by bind() before the binding registers itself with
        // setRootTag().
        this.rootView.setTag(null);
        this.image = (ImageView) bindings[2];
        this.progressBar = (CustomProgressBar) bindings[1];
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
            dirtyFlags = 0x1L;
        }
        requestRebind();
    }

    @Override
    public boolean hasPendingBindings() {
        synchronized (this) {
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
     * Throws RuntimeException unless the tag is exactly "layout/new_mm_image_view_0"; a null tag
     * also fails.
     */
    public static CustomProgressImageViewBinding bind(View view, android.databinding.DataBindingComponent bindingComponent) {
        if (!"layout/new_mm_image_view_0".equals(view.getTag())) {
            throw new RuntimeException("view tag isn't correct on view:" + view.getTag());
        }
        return new CustomProgressImageViewBinding(bindingComponent, view);
    }
}
