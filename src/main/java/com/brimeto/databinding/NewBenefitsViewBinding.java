/*
 * Holds typed references to a benefits section: an article number text, a BenefitsView, an
 * empty-state text and a read-all button, all under a LinearLayout root. The constructor collects
 * the views with one mapBindings pass and casts each slot to its field. Nothing is bound through
 * variables, so executeBindings only clears mDirtyFlags. Instances come from the static inflate or
 * bind methods.
 */
package com.brimeto.databinding;

import android.databinding.DataBindingComponent;
import android.databinding.DataBindingUtil;
import android.databinding.ViewDataBinding;
import android.util.SparseIntArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.brimeto.R;
import com.brimeto.ui.customViews.BenefitsView;

public class NewBenefitsViewBinding
        extends ViewDataBinding {
    /**
     * Null because no binding layout is included here.
     */
    private static final ViewDataBinding.IncludedLayouts sIncludes = null;
    /**
     * Slot table for mapBindings: the four child ids take slots 1 to 4.
     */
    private static final SparseIntArray sViewsWithIds;
    public final TextView articleNumber;
    public final BenefitsView benefitsView;
    public final TextView emptyBenefitsStub;
    private long mDirtyFlags = -1L;
    private final LinearLayout rootLayout;
    public final TextView readAllBtn;

    static {
        sViewsWithIds = new SparseIntArray();
        sViewsWithIds.put(R.id.articleNumber, 1);
        sViewsWithIds.put(R.id.benefitsView, 2);
        sViewsWithIds.put(R.id.emptyBenefitsStub, 3);
        sViewsWithIds.put(R.id.readAllBtn, 4);
    }

    public NewBenefitsViewBinding(DataBindingComponent bindingComponent, View root) {
        super(bindingComponent, root, 0);
        // 5 slots: the root at 0 plus four views, each left null if it is absent from the tree.
        Object[] os = mapBindings(bindingComponent, root, 5, sIncludes, sViewsWithIds);
        this.articleNumber = ((TextView) os[1]);
        this.benefitsView = ((BenefitsView) os[2]);
        this.emptyBenefitsStub = ((TextView) os[3]);
        this.rootLayout = ((LinearLayout) os[0]);
        // Clears the layout tag on the root so that setRootTag can put this binding there.
        this.rootLayout.setTag(null);
        this.readAllBtn = ((TextView) os[4]);
        setRootTag(root);
        invalidateAll();
    }

    @Override
    public boolean setVariable(int variableId, Object variable) {
        // Every variable id is refused with false.
        return false;
    }

    @Override
    protected boolean onFieldChange(int localFieldId, Object object, int fieldId) {
        // Returns false; with 0 observed fields passed to super, no field change reaches this
        // binding.
        return false;
    }

    @Override
    public void invalidateAll() {
        synchronized (this) {
            // Nonzero means pending; executeBindings sets it back to 0.
            this.mDirtyFlags = 1L;
        }
        // Only schedules executeBindings; the binding pass happens later.
        requestRebind();
    }

    @Override
    public boolean hasPendingBindings() {
        synchronized (this) {
            // The initial -1 and the 1 set by invalidateAll() both count as pending.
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
            // From here, hasPendingBindings() reads false until invalidateAll() runs.
            this.mDirtyFlags = 0L;
            return;
        }
    }

    public static NewBenefitsViewBinding inflate(LayoutInflater inflater, ViewGroup root, boolean attachToRoot) {
        // Calls the overload below with DataBindingUtil's default component.
        return inflate(inflater, root, attachToRoot, DataBindingUtil.getDefaultComponent());
    }

    public static NewBenefitsViewBinding inflate(LayoutInflater inflater, ViewGroup root, boolean attachToRoot, DataBindingComponent bindingComponent) {
        // Inflates new_benefits_view, attached to root only if attachToRoot is true, and casts the
        // resulting binding to this class.
        return (NewBenefitsViewBinding) DataBindingUtil.inflate(inflater, R.layout.new_benefits_view, root, attachToRoot, bindingComponent);
    }

    public static NewBenefitsViewBinding bind(View view, DataBindingComponent bindingComponent) {
        // Only a root tagged layout/new_benefits_view_0 passes; any other tag, or none, throws
        // with the found tag in the message.
        if (!"layout/new_benefits_view_0".equals(view.getTag())) {
            throw new RuntimeException("view tag isn't correct on view:" + view.getTag());
        }
        return new NewBenefitsViewBinding(bindingComponent, view);
    }
}
