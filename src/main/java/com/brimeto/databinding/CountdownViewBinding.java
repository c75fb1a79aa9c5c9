/*
 * Holds typed references to a countdown made of four text fields (days, hours, minutes, seconds)
 * and two image dividers, laid out in a ConstraintLayout root. mapBindings collects the views by
 * the slots listed in sViewsWithIds, and the constructor casts each slot to its field. Nothing is
 * bound through data binding expressions, so executeBindings only resets mDirtyFlags. Callers
 * write the values into the public fields themselves.
 */
package com.brimeto.databinding;

import android.databinding.DataBindingComponent;
import android.databinding.DataBindingUtil;
import android.databinding.ViewDataBinding;
import android.support.constraint.ConstraintLayout;
import android.util.SparseIntArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.brimeto.R;

public class CountdownViewBinding
        extends ViewDataBinding {
    /**
     * Null: this layout has no include tags for mapBindings to turn into bindings.
     */
    private static final ViewDataBinding.IncludedLayouts sIncludes = null;
    /**
     * Gives each child view id its slot in the mapped array, starting from 1.
     */
    private static final SparseIntArray sViewsWithIds;
    public final TextView daysCountdown;
    public final ImageView firstTimerDivider;
    public final TextView hoursCountdown;
    public final TextView minutesCountdown;
    /**
     * Read and written only inside synchronized(this) blocks in this class.
     */
    private long mDirtyFlags = -1L;
    private final ConstraintLayout rootLayout;
    public final ImageView secondTimerDivider;
    public final TextView secondsCountdown;

    static {
        sViewsWithIds = new SparseIntArray();
        sViewsWithIds.put(R.id.daysCountdown, 1);
        sViewsWithIds.put(R.id.hoursCountdown, 2);
        sViewsWithIds.put(R.id.firstTimerDivider, 3);
        sViewsWithIds.put(R.id.minutesCountdown, 4);
        sViewsWithIds.put(R.id.secondTimerDivider, 5);
        sViewsWithIds.put(R.id.secondsCountdown, 6);
    }

    public CountdownViewBinding(DataBindingComponent bindingComponent, View root) {
        super(bindingComponent, root, 0);
        // 7 slots, one for the root and six for the ids above; a slot stays null if its view is
        // absent.
        Object[] os = mapBindings(bindingComponent, root, 7, sIncludes, sViewsWithIds);
        this.daysCountdown = ((TextView) os[1]);
        this.firstTimerDivider = ((ImageView) os[3]);
        this.hoursCountdown = ((TextView) os[2]);
        this.rootLayout = ((ConstraintLayout) os[0]);
        // Drops the layout tag from the root; setRootTag then stores this binding on it.
        this.rootLayout.setTag(null);
        this.minutesCountdown = ((TextView) os[4]);
        this.secondTimerDivider = ((ImageView) os[5]);
        this.secondsCountdown = ((TextView) os[6]);
        setRootTag(root);
        invalidateAll();
    }

    @Override
    public boolean setVariable(int variableId, Object variable) {
        // No variable is accepted; every id returns false.
        return false;
    }

    @Override
    protected boolean onFieldChange(int localFieldId, Object object, int fieldId) {
        return false;
    }

    @Override
    public void invalidateAll() {
        synchronized (this) {
            // Any nonzero value marks pending work. 1 is enough because no variable has a bit of
            // its own.
            this.mDirtyFlags = 1L;
        }
        // Asks for executeBindings to run later; it is not run here.
        requestRebind();
    }

    @Override
    public boolean hasPendingBindings() {
        synchronized (this) {
            // Both the initial -1 and the 1 set by invalidateAll() read as pending.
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
            // Clearing to zero makes hasPendingBindings() false until invalidateAll() runs again.
            this.mDirtyFlags = 0L;
            return;
        }
    }

    public static CountdownViewBinding inflate(LayoutInflater inflater, ViewGroup root, boolean attachToRoot) {
        // Passes DataBindingUtil's default component to the overload below.
        return inflate(inflater, root, attachToRoot, DataBindingUtil.getDefaultComponent());
    }

    public static CountdownViewBinding inflate(LayoutInflater inflater, ViewGroup root, boolean attachToRoot, DataBindingComponent bindingComponent) {
        // Inflates countdown_view with DataBindingUtil, attached to root only when attachToRoot is
        // true, and casts the binding it builds.
        return (CountdownViewBinding) DataBindingUtil.inflate(inflater, R.layout.countdown_view, root, attachToRoot, bindingComponent);
    }

    public static CountdownViewBinding bind(View view, DataBindingComponent bindingComponent) {
        // Only a root tagged layout/countdown_view_0 is accepted. A null or different tag throws,
        // and the message shows the tag that was found.
        if (!"layout/countdown_view_0".equals(view.getTag())) {
            throw new RuntimeException("view tag isn't correct on view:" + view.getTag());
        }
        return new CountdownViewBinding(bindingComponent, view);
    }
}
