/*
 * Gives typed access to the three child views of new_description_view under its FrameLayout root:
 * an empty-state text, the description text and a read-all button. inflate() builds the binding
 * through DataBindingUtil, and bind() wraps an existing tagged root; both end in the constructor,
 * which maps four slots and requests a rebind. With no variables, executeBindings() only resets
 * dirtyFlags.
 */
package com.brimeto.databinding;

import android.util.SparseIntArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.brimeto.R;

public class DescriptionViewBinding extends android.databinding.ViewDataBinding {

    private static final android.databinding.ViewDataBinding.IncludedLayouts sIncludes = null;

    /**
     * Id to slot: emptyDescriptionStub 1, descriptionText 2, readAllBtn 3. Slot 0 is the root,
     * hence the size 4 in the constructor.
     */
    private static final SparseIntArray sViewsWithIds = new SparseIntArray();

    static {
        sViewsWithIds.put(R.id.emptyDescriptionStub, 1);
        sViewsWithIds.put(R.id.descriptionText, 2);
        sViewsWithIds.put(R.id.readAllBtn, 3);
    }

    public final TextView descriptionText;
    public final TextView emptyDescriptionStub;
    public final TextView readAllButton;
    private final FrameLayout rootView;

    /**
     * Set to -1 at creation and narrowed to 0x1 by the constructor's invalidateAll(); both count
     * as pending.
     */
    private long dirtyFlags = -1;

    public DescriptionViewBinding(android.databinding.DataBindingComponent bindingComponent, View root) {
        super(bindingComponent, root, 0);
        final Object[] bindings = mapBindings(bindingComponent, root, 4, sIncludes, sViewsWithIds);
        this.descriptionText = (TextView) bindings[2];
        this.emptyDescriptionStub = (TextView) bindings[1];
        this.rootView = (FrameLayout) bindings[0];
        this.rootView.setTag(null);
        // readAllButton takes the view whose id is readAllBtn.
        this.readAllButton = (TextView) bindings[3];
        // Registering comes after all fields are set and before invalidateAll(), which may
        // schedule executeBindings().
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
            // Any nonzero value, -1 or 0x1, means a rebind is still due.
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

    public static DescriptionViewBinding inflate(LayoutInflater inflater, ViewGroup root, boolean attachToRoot) {
        return inflate(inflater, root, attachToRoot, android.databinding.DataBindingUtil.getDefaultComponent());
    }
    public static DescriptionViewBinding inflate(LayoutInflater inflater, ViewGroup root, boolean attachToRoot, android.databinding.DataBindingComponent bindingComponent) {
        // Inflates R.layout.new_description_view and casts what DataBindingUtil returns;
        // attachToRoot decides whether the view is added to root.
        return (DescriptionViewBinding)android.databinding.DataBindingUtil.inflate(inflater, R.layout.new_description_view, root, attachToRoot, bindingComponent);
    }
    public static DescriptionViewBinding bind(View view, android.databinding.DataBindingComponent bindingComponent) {
        // A root tagged otherwise, or untagged, throws RuntimeException with the tag in the
        // message.
        if (!"layout/new_description_view_0".equals(view.getTag())) {
            throw new RuntimeException("view tag isn't correct on view:" + view.getTag());
        }
        return new DescriptionViewBinding(bindingComponent, view);
    }
}
