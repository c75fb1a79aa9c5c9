/*
 * Holds typed references to the views of one accessory entry: an image, a name, a star rating with
 * a vote count, a current and an old price, and a show-in-shop label, all inside a LinearLayout
 * root. The constructor gets every view in one pass of mapBindings over the inflated tree and
 * casts each array slot to its field. No variable or observable field is bound. The only state is
 * mDirtyFlags: the constructor and invalidateAll set it, executeBindings clears it, and
 * hasPendingBindings reads it. The static inflate and bind methods are the ways to obtain an
 * instance.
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
import android.widget.LinearLayout;
import android.widget.TextView;

import com.brimeto.R;
import com.brimeto.ui.customViews.MMItemImageView;
import com.brimeto.ui.customViews.OldPriceViewBlock;
import com.brimeto.ui.customViews.PriceView;
import com.brimeto.ui.customViews.StarRatingView;

public class AccessoryItemViewBinding
        extends ViewDataBinding {
    /**
     * Null, since this layout contains no included binding layouts.
     */
    private static final ViewDataBinding.IncludedLayouts sIncludes = null;
    /**
     * View id to array slot, read by mapBindings; slot 0 stays for the root.
     */
    private static final SparseIntArray sViewsWithIds;
    public final MMItemImageView accessoryImage;
    public final TextView accessoryName;
    public final OldPriceViewBlock accessoryOldPrice;
    public final PriceView accessoryPrice;
    public final StarRatingView accessoryRating;
    /**
     * -1 sets every bit, so hasPendingBindings() is true from construction until executeBindings() runs.
     */
    private long mDirtyFlags = -1L;
    private final LinearLayout rootLayout;
    public final ImageView showInShopLabel;
    public final TextView votesNumber;

    static {
        sViewsWithIds = new SparseIntArray();
        sViewsWithIds.put(R.id.accessoryImage, 1);
        sViewsWithIds.put(R.id.accessoryName, 2);
        sViewsWithIds.put(R.id.accessoryRating, 3);
        sViewsWithIds.put(R.id.votesNumber, 4);
        sViewsWithIds.put(R.id.accessoryPrice, 5);
        sViewsWithIds.put(R.id.accessoryOldPrice, 6);
        // The view with this id is exposed as showInShopLabel at slot 7, under a field name that
        // differs from the id.
        sViewsWithIds.put(R.id.accessoryPrice_show_in_shop_label, 7);
    }

    public AccessoryItemViewBinding(DataBindingComponent bindingComponent, View root) {
        super(bindingComponent, root, 0);
        // 8 slots: the root at index 0 and the seven ids mapped above at indexes 1 to 7. Any id
        // missing from the inflated tree leaves a null slot and so a null field.
        Object[] os = mapBindings(bindingComponent, root, 8, sIncludes, sViewsWithIds);
        this.accessoryImage = ((MMItemImageView) os[1]);
        this.accessoryName = ((TextView) os[2]);
        this.accessoryOldPrice = ((OldPriceViewBlock) os[6]);
        this.accessoryPrice = ((PriceView) os[5]);
        this.showInShopLabel = ((ImageView) os[7]);
        this.accessoryRating = ((StarRatingView) os[3]);
        this.rootLayout = ((LinearLayout) os[0]);
        // Removes the tag that identified the root during mapping. setRootTag then attaches this
        // binding to the root view in its place.
        this.rootLayout.setTag(null);
        this.votesNumber = ((TextView) os[4]);
        setRootTag(root);
        invalidateAll();
    }

    @Override
    public boolean setVariable(int variableId, Object variable) {
        // Always returns false, so no variable id is accepted.
        return false;
    }

    @Override
    protected boolean onFieldChange(int localFieldId, Object object, int fieldId) {
        // Returns false for every change; the super call passed 0 local fields, so there is
        // nothing to observe.
        return false;
    }

    @Override
    public void invalidateAll() {
        synchronized (this) {
            // Marks the binding as needing executeBindings(). hasPendingBindings() stays true until that happens.
            this.mDirtyFlags = 1L;
        }
        // Queues a later call to executeBindings rather than running it now.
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
            // Resetting to zero makes hasPendingBindings() return false until the next invalidateAll().
            this.mDirtyFlags = 0L;
            return;
        }
    }

    public static AccessoryItemViewBinding inflate(LayoutInflater inflater, ViewGroup root, boolean attachToRoot) {
        // Same as the overload below, using DataBindingUtil's default component.
        return inflate(inflater, root, attachToRoot, DataBindingUtil.getDefaultComponent());
    }

    public static AccessoryItemViewBinding inflate(LayoutInflater inflater, ViewGroup root, boolean attachToRoot, DataBindingComponent bindingComponent) {
        // Inflates accessory_item_view under root, attached only if attachToRoot is true; the
        // returned binding is of this class for that layout.
        return (AccessoryItemViewBinding) DataBindingUtil.inflate(inflater, R.layout.accessory_item_view, root, attachToRoot, bindingComponent);
    }

    public static AccessoryItemViewBinding bind(View view, DataBindingComponent bindingComponent) {
        // A view whose tag is not exactly layout/accessory_item_view_0, including one with no tag,
        // makes this throw before any mapping happens.
        if (!"layout/accessory_item_view_0".equals(view.getTag())) {
            throw new RuntimeException("view tag isn't correct on view:" + view.getTag());
        }
        return new AccessoryItemViewBinding(bindingComponent, view);
    }
}
