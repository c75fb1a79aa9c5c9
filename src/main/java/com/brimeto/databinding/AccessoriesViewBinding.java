/*
 * Holds typed references to the views of the accessories_view layout: a title, a show-all label,
 * two row containers and four AccessoryItemView children under a FrameLayout root. The constructor
 * walks the inflated tree once with mapBindings, which uses sViewsWithIds to place each view at a
 * fixed array slot, and then casts each slot to its field. setVariable accepts no variable, so
 * executeBindings writes nothing to the views and only clears mDirtyFlags. invalidateAll and
 * executeBindings set and clear that flag, and hasPendingBindings reads it. Instances come from
 * the static inflate or bind methods.
 */
package com.brimeto.databinding;

import android.databinding.DataBindingComponent;
import android.databinding.DataBindingUtil;
import android.databinding.ViewDataBinding;
import android.util.SparseIntArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.brimeto.R;
import com.brimeto.ui.customViews.AccessoryItemView;

public class AccessoriesViewBinding
        extends ViewDataBinding {
    /**
     * Null because this layout pulls in no other binding layout, so mapBindings has no included
     * bindings to build.
     */
    private static final ViewDataBinding.IncludedLayouts sIncludes = null;
    /**
     * Maps each view id to its slot in the array that mapBindings returns. Slot 0 is reserved for
     * the root, so the ids start at 1.
     */
    private static final SparseIntArray sViewsWithIds;
    public final TextView accessoriesShowAll;
    public final TextView accessoriesTitle;
    public final LinearLayout bottomLine;
    public final AccessoryItemView firstItem;
    public final AccessoryItemView fourthItem;
    public final LinearLayout linearLayout;
    /**
     * This starts at -1 so that hasPendingBindings() reports pending work until the first executeBindings() clears it.
     */
    private long mDirtyFlags = -1L;
    /**
     * Private, so callers reach the root through getRoot() rather than through this field.
     */
    private final FrameLayout rootLayout;
    public final AccessoryItemView secondItem;
    public final AccessoryItemView thirdItem;
    public final LinearLayout topLine;

    static {
        sViewsWithIds = new SparseIntArray();
        sViewsWithIds.put(R.id.linearLayout, 1);
        sViewsWithIds.put(R.id.accessoriesTitle, 2);
        sViewsWithIds.put(R.id.accessoriesShowAll, 3);
        sViewsWithIds.put(R.id.topLine, 4);
        sViewsWithIds.put(R.id.firstItem, 5);
        sViewsWithIds.put(R.id.secondItem, 6);
        sViewsWithIds.put(R.id.bottomLine, 7);
        sViewsWithIds.put(R.id.thirdItem, 8);
        sViewsWithIds.put(R.id.fourthItem, 9);
    }

    public AccessoriesViewBinding(DataBindingComponent bindingComponent, View root) {
        super(bindingComponent, root, 0);
        // 10 is the slot count: the root at 0 plus the nine ids in sViewsWithIds. A view whose id
        // is not found in the tree leaves its slot null, so the matching field is null too.
        Object[] os = mapBindings(bindingComponent, root, 10, sIncludes, sViewsWithIds);
        this.accessoriesShowAll = ((TextView) os[3]);
        this.accessoriesTitle = ((TextView) os[2]);
        this.bottomLine = ((LinearLayout) os[7]);
        this.firstItem = ((AccessoryItemView) os[5]);
        this.fourthItem = ((AccessoryItemView) os[9]);
        this.linearLayout = ((LinearLayout) os[1]);
        this.rootLayout = ((FrameLayout) os[0]);
        // Clears the layout tag that marked the root. setRootTag below then stores this binding on
        // the root view so it can be looked up from that view later.
        this.rootLayout.setTag(null);
        this.secondItem = ((AccessoryItemView) os[6]);
        this.thirdItem = ((AccessoryItemView) os[8]);
        this.topLine = ((LinearLayout) os[4]);
        setRootTag(root);
        // Requests the first pass through executeBindings; requestRebind schedules it rather than
        // running it inside the constructor.
        invalidateAll();
    }

    @Override
    public boolean setVariable(int variableId, Object variable) {
        // Returns false for every id, so any variable passed in is ignored.
        return false;
    }

    @Override
    protected boolean onFieldChange(int localFieldId, Object object, int fieldId) {
        return false;
    }

    @Override
    public void invalidateAll() {
        synchronized (this) {
            this.mDirtyFlags = 1L;
        }
        // Schedules executeBindings for a later frame instead of running it during this call.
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
            // From here on, hasPendingBindings() returns false until invalidateAll() sets the flag again.
            this.mDirtyFlags = 0L;
            return;
        }
    }

    public static AccessoriesViewBinding inflate(LayoutInflater inflater, ViewGroup root, boolean attachToRoot) {
        // Delegates to the four-argument overload, passing the process-wide default component held
        // by DataBindingUtil.
        return inflate(inflater, root, attachToRoot, DataBindingUtil.getDefaultComponent());
    }

    public static AccessoriesViewBinding inflate(LayoutInflater inflater, ViewGroup root, boolean attachToRoot, DataBindingComponent bindingComponent) {
        // DataBindingUtil inflates accessories_view, attaching it to root only when attachToRoot
        // is true, and builds the binding. The cast holds because that layout maps to this class.
        return (AccessoriesViewBinding) DataBindingUtil.inflate(inflater, R.layout.accessories_view, root, attachToRoot, bindingComponent);
    }

    public static AccessoriesViewBinding bind(View view, DataBindingComponent bindingComponent) {
        // The root of this layout carries the tag layout/accessories_view_0. Any other tag, null
        // included, makes equals return false and the view is rejected.
        if (!"layout/accessories_view_0".equals(view.getTag())) {
            throw new RuntimeException("view tag isn't correct on view:" + view.getTag());
        }
        return new AccessoriesViewBinding(bindingComponent, view);
    }
}
