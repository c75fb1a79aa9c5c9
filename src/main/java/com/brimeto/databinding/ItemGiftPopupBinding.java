/*
 * Holds typed references to a gift popup: a title, a close button, a details layout with image,
 * name, price and old price, and a loading bar, all in a LinearLayout root. The constructor gets
 * the views from one mapBindings pass and casts each slot to its field. No variable is bound, so
 * executeBindings only clears mDirtyFlags. Instances come only from bind, which checks the root's
 * layout tag.
 */
package com.brimeto.databinding;

import android.databinding.DataBindingComponent;
import android.databinding.ViewDataBinding;
import android.support.v4.widget.ContentLoadingProgressBar;
import android.util.SparseIntArray;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.brimeto.R;
import com.brimeto.ui.customViews.MMItemImageView;
import com.brimeto.ui.customViews.OldPriceViewBlock;
import com.brimeto.ui.customViews.PriceView;

public class ItemGiftPopupBinding
        extends ViewDataBinding {
    /**
     * Null because the popup layout includes no other binding layout.
     */
    private static final ViewDataBinding.IncludedLayouts sIncludes = null;
    /**
     * Id-to-slot table for mapBindings, with slots 1 to 8; 0 is the root.
     */
    private static final SparseIntArray sViewsWithIds;
    public final ImageView giftPopupCloseBtn;
    public final LinearLayout giftPopupDetailsLayout;
    public final MMItemImageView giftPopupImage;
    public final TextView giftPopupName;
    public final OldPriceViewBlock giftPopupOldPrice;
    public final PriceView giftPopupPrice;
    public final TextView giftPopupTitle;
    public final ContentLoadingProgressBar giftProgressbar;
    private long mDirtyFlags = -1L;
    private final LinearLayout rootLayout;

    static {
        sViewsWithIds = new SparseIntArray();
        sViewsWithIds.put(R.id.giftPopupTitle, 1);
        sViewsWithIds.put(R.id.giftPopupCloseBtn, 2);
        sViewsWithIds.put(R.id.giftPopupDetailsLayout, 3);
        sViewsWithIds.put(R.id.giftPopupImage, 4);
        sViewsWithIds.put(R.id.giftPopupName, 5);
        sViewsWithIds.put(R.id.giftPopupPrice, 6);
        sViewsWithIds.put(R.id.giftPopupOldPrice, 7);
        sViewsWithIds.put(R.id.giftProgressbar, 8);
    }

    public ItemGiftPopupBinding(DataBindingComponent bindingComponent, View root) {
        super(bindingComponent, root, 0);
        // 9 slots in total. A view missing from the tree leaves its slot, and so its field, null.
        Object[] os = mapBindings(bindingComponent, root, 9, sIncludes, sViewsWithIds);
        this.giftPopupCloseBtn = ((ImageView) os[2]);
        this.giftPopupDetailsLayout = ((LinearLayout) os[3]);
        this.giftPopupImage = ((MMItemImageView) os[4]);
        this.giftPopupName = ((TextView) os[5]);
        this.giftPopupOldPrice = ((OldPriceViewBlock) os[7]);
        this.giftPopupPrice = ((PriceView) os[6]);
        this.giftPopupTitle = ((TextView) os[1]);
        this.giftProgressbar = ((ContentLoadingProgressBar) os[8]);
        this.rootLayout = ((LinearLayout) os[0]);
        // Removes the layout tag that located the root, then setRootTag puts this binding on it.
        this.rootLayout.setTag(null);
        setRootTag(root);
        // Marks the binding pending and requests the first rebind.
        invalidateAll();
    }

    @Override
    public boolean setVariable(int variableId, Object variable) {
        // No variable id is accepted, so this always returns false.
        return false;
    }

    @Override
    protected boolean onFieldChange(int localFieldId, Object object, int fieldId) {
        // Returns false; no observable fields were registered, given 0 in the super call.
        return false;
    }

    @Override
    public void invalidateAll() {
        synchronized (this) {
            // 1 is enough here, since the flag only has to be nonzero to read as pending.
            this.mDirtyFlags = 1L;
        }
        // Schedules executeBindings for later instead of running it now.
        requestRebind();
    }

    @Override
    public boolean hasPendingBindings() {
        synchronized (this) {
            // The flag is nonzero from construction (-1) and after invalidateAll() (1).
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
            // Zero here keeps hasPendingBindings() false until invalidateAll() is called.
            this.mDirtyFlags = 0L;
            return;
        }
    }

    public static ItemGiftPopupBinding bind(View view, DataBindingComponent bindingComponent) {
        // The root must carry the tag layout/item_gift_popup_0. Anything else, null included,
        // throws with the tag it found.
        if (!"layout/item_gift_popup_0".equals(view.getTag())) {
            throw new RuntimeException("view tag isn't correct on view:" + view.getTag());
        }
        return new ItemGiftPopupBinding(bindingComponent, view);
    }
}
