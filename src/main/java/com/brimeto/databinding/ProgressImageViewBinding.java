/*
 * Binds the progress_image_view layout, a FrameLayout root over an ImageView and a
 * ContentLoadingProgressBar, which are published as fields. Either inflate() creates the views
 * through DataBindingUtil or bind() wraps a root tagged "layout/progress_image_view_0". Both run
 * the constructor, which maps three slots, registers the binding on the root and requests a
 * rebind. executeBindings() then just zeroes dirtyFlags.
 */
package com.brimeto.databinding;

import android.support.v4.widget.ContentLoadingProgressBar;
import android.util.SparseIntArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.brimeto.R;

public class ProgressImageViewBinding extends android.databinding.ViewDataBinding {

    private static final android.databinding.ViewDataBinding.IncludedLayouts sIncludes = null;

    /**
     * imageView takes slot 1 and progressbar slot 2; slot 0 is kept for the root, giving the array
     * size 3.
     */
    private static final SparseIntArray sViewsWithIds = new SparseIntArray();

    static {
        sViewsWithIds.put(R.id.imageView, 1);
        sViewsWithIds.put(R.id.progressbar, 2);
    }

    public final ImageView imageView;
    public final ContentLoadingProgressBar progressbar;
    private final FrameLayout rootView;

    /**
     * Starts at -1 and becomes 0x1 once the constructor calls invalidateAll().
     */
    private long dirtyFlags = -1;

    public ProgressImageViewBinding(android.databinding.DataBindingComponent bindingComponent, View root) {
        super(bindingComponent, root, 0);
        final Object[] bindings = mapBindings(bindingComponent, root, 3, sIncludes, sViewsWithIds);
        this.imageView = (ImageView) bindings[1];
        this.rootView = (FrameLayout) bindings[0];
        // Clears the root's layout tag after bind() has matched it.
        this.rootView.setTag(null);
        this.progressbar = (ContentLoadingProgressBar) bindings[2];
        setRootTag(root);
        // Called last so requestRebind() sees a fully built binding.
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
        // Overwrites any earlier value with the single bit 0x1; requestRebind() follows outside
        // the lock.
        synchronized (this) {
            dirtyFlags = 0x1L;
        }
        requestRebind();
    }

    @Override
    public boolean hasPendingBindings() {
        synchronized (this) {
            // True while any bit is set: from construction until executeBindings() clears it, and again after
            // each invalidateAll().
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

    public static ProgressImageViewBinding inflate(LayoutInflater inflater, ViewGroup root, boolean attachToRoot) {
        // Passes DataBindingUtil.getDefaultComponent() on to the four-argument form.
        return inflate(inflater, root, attachToRoot, android.databinding.DataBindingUtil.getDefaultComponent());
    }
    public static ProgressImageViewBinding inflate(LayoutInflater inflater, ViewGroup root, boolean attachToRoot, android.databinding.DataBindingComponent bindingComponent) {
        return (ProgressImageViewBinding)android.databinding.DataBindingUtil.inflate(inflater, R.layout.progress_image_view, root, attachToRoot, bindingComponent);
    }
    public static ProgressImageViewBinding bind(View view, android.databinding.DataBindingComponent bindingComponent) {
        // Any other tag, or none, throws RuntimeException naming the tag found.
        if (!"layout/progress_image_view_0".equals(view.getTag())) {
            throw new RuntimeException("view tag isn't correct on view:" + view.getTag());
        }
        return new ProgressImageViewBinding(bindingComponent, view);
    }
}
