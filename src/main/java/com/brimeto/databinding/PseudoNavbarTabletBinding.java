/*
 * Binds the tablet navigation-bar layout, which fills every PseudoNavbarBinding field: back
 * controls, cancel and save buttons, a title and a center container with two more titles. The
 * public constructor maps eleven slots and forwards them to a private one that casts each into the
 * superclass fields. That constructor then clears the root tag, registers the binding and requests
 * a rebind. No variables are bound, so executeBindings() only resets dirtyFlags.
 */
package com.brimeto.databinding;

import android.util.SparseIntArray;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.brimeto.R;

public class PseudoNavbarTabletBinding extends PseudoNavbarBinding {

    private static final android.databinding.ViewDataBinding.IncludedLayouts sIncludes = null;

    /**
     * Ten ids take slots 1 to 10 and the root takes slot 0, giving 11. The id
     * pseudo_navbar_tablet_back_button at slot 2 is cast to LinearLayout and fills
     * tabletBackLayout.
     */
    private static final SparseIntArray sViewsWithIds = new SparseIntArray();

    static {
        sViewsWithIds.put(R.id.pseudo_navbar_back_button, 1);
        sViewsWithIds.put(R.id.pseudo_navbar_tablet_back_button, 2);
        sViewsWithIds.put(R.id.pseudo_navbar_back_button_tablet, 3);
        sViewsWithIds.put(R.id.pseudo_navbar_tablet_back_label, 4);
        sViewsWithIds.put(R.id.pseudo_navbar_cancel_button, 5);
        sViewsWithIds.put(R.id.pseudo_navbar_title, 6);
        sViewsWithIds.put(R.id.center_container, 7);
        sViewsWithIds.put(R.id.pseudo_navbar_special_title, 8);
        sViewsWithIds.put(R.id.pseudo_navbar_center_right_title, 9);
        sViewsWithIds.put(R.id.pseudo_navbar_save_button, 10);
    }

    /**
     * -1 until the constructor's invalidateAll(), and zero after each executeBindings().
     */
    private long dirtyFlags = -1;

    public PseudoNavbarTabletBinding(android.databinding.DataBindingComponent bindingComponent, View root) {
        // Mapping happens in the this(...) argument so the views exist before the superclass call,
        // which must come first.
        this(bindingComponent, root, mapBindings(bindingComponent, root, 11, sIncludes, sViewsWithIds));
    }
    private PseudoNavbarTabletBinding(android.databinding.DataBindingComponent bindingComponent, View root, Object[] bindings) {
        // Arguments follow the superclass parameter order, not slot order: slot 7 feeds
        // centerContainer first, and slot 0 the root second.
        super(bindingComponent, root, 0
            , (LinearLayout) bindings[7]
            , (FrameLayout) bindings[0]
            , (ImageButton) bindings[1]
            , (ImageView) bindings[3]
            , (TextView) bindings[5]
            , (TextView) bindings[9]
            , (TextView) bindings[10]
            , (TextView) bindings[8]
            , (LinearLayout) bindings[2]
            , (TextView) bindings[4]
            , (TextView) bindings[6]
        );
        // rootView was set by the superclass from slot 0; its layout tag is cleared here.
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
