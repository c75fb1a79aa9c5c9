/*
 * Binds the simple navigation-bar layout, which has only a back button, a cancel button, a title
 * and a save button under a FrameLayout root. It maps five slots and hands them to
 * PseudoNavbarBinding, passing null for the six fields its layout lacks. It then clears the root
 * tag, registers itself and requests a rebind; executeBindings() only zeroes dirtyFlags.
 */
package com.brimeto.databinding;

import android.util.SparseIntArray;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.TextView;

import com.brimeto.R;

public class PseudoNavbarSimpleBinding extends PseudoNavbarBinding {

    private static final android.databinding.ViewDataBinding.IncludedLayouts sIncludes = null;

    /**
     * Back button 1, cancel 2, title 3, save 4; with the root at 0 the array holds 5 entries.
     */
    private static final SparseIntArray sViewsWithIds = new SparseIntArray();

    static {
        sViewsWithIds.put(R.id.pseudo_navbar_back_button, 1);
        sViewsWithIds.put(R.id.pseudo_navbar_cancel_button, 2);
        sViewsWithIds.put(R.id.pseudo_navbar_title, 3);
        sViewsWithIds.put(R.id.pseudo_navbar_save_button, 4);
    }

    /**
     * Initialised after the super constructor returns, just before invalidateAll() replaces -1
     * with 0x1.
     */
    private long dirtyFlags = -1;

    public PseudoNavbarSimpleBinding(android.databinding.DataBindingComponent bindingComponent, View root) {
        // mapBindings runs in the this(...) argument because the superclass call must be the first
        // statement and already needs the mapped views.
        this(bindingComponent, root, mapBindings(bindingComponent, root, 5, sIncludes, sViewsWithIds));
    }
    private PseudoNavbarSimpleBinding(android.databinding.DataBindingComponent bindingComponent, View root, Object[] bindings) {
        // Argument order follows PseudoNavbarBinding's parameters. Nulls go to centerContainer,
        // backButtonTablet, centerRightTitle, specialTitle, tabletBackLayout and tabletBackLabel.
        super(bindingComponent, root, 0
            , null
            , (FrameLayout) bindings[0]
            , (ImageButton) bindings[1]
            , null
            , (TextView) bindings[2]
            , null
            , (TextView) bindings[4]
            , null
            , null
            , null
            , (TextView) bindings[3]
        );
        this.rootView.setTag(null);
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
}
