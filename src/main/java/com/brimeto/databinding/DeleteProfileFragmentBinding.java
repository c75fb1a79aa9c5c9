/*
 * Gives typed access to a delete-profile screen: an error view, two info texts, a password input
 * and a delete button under a LinearLayout root, plus the PseudoNavbarBinding of the included
 * navbar. mapBindings builds the navbar binding in slot 1 from sIncludes and puts the plain views
 * in slots 2 to 6. The constructor links that binding as contained, so this binding's invalidate,
 * pending-check and execute steps each run on the navbar after its own step. Instances are only
 * made through bind, which checks the root tag.
 */
package com.brimeto.databinding;

import android.databinding.DataBindingComponent;
import android.databinding.ViewDataBinding;
import android.util.SparseIntArray;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.brimeto.R;
import com.brimeto.ui.customViews.MaterialInputField;
import com.brimeto.ui.customViews.MaterialStandardButton;
import com.brimeto.ui.fragments.basket.ApplicationErrorView;

/**
 * Binding for delete_profile_fragment. It nests a PseudoNavbarBinding, so invalidateAll(), hasPendingBindings() and executeBindings() also
 * reach the included binding.
 */
public class DeleteProfileFragmentBinding
        extends ViewDataBinding {
    /**
     * 7 matches the slot count passed to mapBindings() in the constructor.
     */
    private static final ViewDataBinding.IncludedLayouts sIncludes = new ViewDataBinding.IncludedLayouts(7);
    /**
     * Holds slots 2 to 6; slot 1 goes to the included navbar through sIncludes, and slot 0 to the
     * root.
     */
    private static final SparseIntArray sViewsWithIds;
    public final TextView deleteCardInfo;
    public final MaterialStandardButton deleteUserButton;
    public final TextView deleteUserInfo;
    public final ApplicationErrorView errorView;
    public final PseudoNavbarBinding includedNavbar;
    public final MaterialInputField passwordInputField;
    private long mDirtyFlags = -1L;
    private final LinearLayout rootLayout;

    static {
        // the pseudo_navbar layout is included under the root view at index 1
        sIncludes.setIncludes(0, new String[]{"pseudo_navbar"}, new int[]{1}, new int[]{R.layout.pseudo_navbar});
        sViewsWithIds = new SparseIntArray();
        sViewsWithIds.put(R.id.errorView, 2);
        sViewsWithIds.put(R.id.deleteUserInfo, 3);
        sViewsWithIds.put(R.id.deleteCardInfo, 4);
        sViewsWithIds.put(R.id.passwordInputField, 5);
        sViewsWithIds.put(R.id.deleteUserButton, 6);
    }

    public DeleteProfileFragmentBinding(DataBindingComponent bindingComponent, View root) {
        // The third argument is the local field count, 1 here where the other bindings in this
        // package pass 0; onFieldChange still returns false.
        super(bindingComponent, root, 1);
        // Slot 1 comes back as a PseudoNavbarBinding, not a view, which is why os[1] is cast to a
        // binding below.
        Object[] os = mapBindings(bindingComponent, root, 7, sIncludes, sViewsWithIds);
        this.deleteCardInfo = ((TextView) os[4]);
        this.deleteUserButton = ((MaterialStandardButton) os[6]);
        this.deleteUserInfo = ((TextView) os[3]);
        this.errorView = ((ApplicationErrorView) os[2]);
        this.rootLayout = ((LinearLayout) os[0]);
        this.rootLayout.setTag(null);
        this.passwordInputField = ((MaterialInputField) os[5]);
        this.includedNavbar = ((PseudoNavbarBinding) os[1]);
        // Links the navbar to this binding, so a rebind the navbar asks for is sent up through
        // this one.
        setContainedBinding(this.includedNavbar);
        setRootTag(root);
        // Has to come after includedNavbar is assigned, because invalidateAll calls into the
        // navbar and would fail on a null field.
        invalidateAll();
    }

    @Override
    public boolean setVariable(int variableId, Object variable) {
        // Rejects every variable id by returning false.
        return false;
    }

    @Override
    protected boolean onFieldChange(int localFieldId, Object object, int fieldId) {
        return false;
    }

    @Override
    public void invalidateAll() {
        synchronized (this) {
            // This uses 2 instead of 1. hasPendingBindings() only tests for nonzero, so either value reads as
            // pending.
            this.mDirtyFlags = 2L;
        }
        // Marks the included navbar as well, so its own hasPendingBindings() also turns true.
        this.includedNavbar.invalidateAll();
        requestRebind();
    }

    @Override
    public boolean hasPendingBindings() {
        synchronized (this) {
            if (this.mDirtyFlags != 0L) {
                return true;
            }
        }
        // Runs after this binding's lock is released, so the navbar check never runs while that
        // lock is held.
        if (this.includedNavbar.hasPendingBindings()) {
            return true;
        }
        return false;
    }

    @Override
    protected void executeBindings() {
        synchronized (this) {
            long localDirtyFlags = this.mDirtyFlags;
            this.mDirtyFlags = 0L;
        }
        // Runs the navbar's pending work after this binding's flag is cleared, outside the
        // synchronized block.
        executeBindingsOn(this.includedNavbar);
    }

    public static DeleteProfileFragmentBinding bind(View view, DataBindingComponent bindingComponent) {
        // Rejects any root whose tag is not layout/delete_profile_fragment_0, a null tag included,
        // by throwing with the tag it found.
        if (!"layout/delete_profile_fragment_0".equals(view.getTag())) {
            throw new RuntimeException("view tag isn't correct on view:" + view.getTag());
        }
        return new DeleteProfileFragmentBinding(bindingComponent, view);
    }
}
