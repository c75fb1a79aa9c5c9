/*
 * Holds typed references to the views of a preorder screen under a LinearLayout root. The views
 * are a navbar view, a scroll container with an error view, contact texts, a delivery title and
 * DeliveryTypeView, an order title and container, total price and old price, a subscribe switch,
 * an agreement text and an order button. One mapBindings pass fills 18 array slots, and the
 * constructor casts each slot to its field. No variable or observable field is bound, so
 * executeBindings only resets mDirtyFlags. The class offers no inflate method; instances come from
 * bind.
 */
package com.brimeto.databinding;

import android.databinding.DataBindingComponent;
import android.databinding.ViewDataBinding;
import android.support.v7.widget.SwitchCompat;
import android.util.SparseIntArray;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.brimeto.R;
import com.brimeto.ui.customViews.DeliveryTypeView;
import com.brimeto.ui.customViews.MaterialStandardButton;
import com.brimeto.ui.customViews.PriceView;
import com.brimeto.ui.fragments.basket.ApplicationErrorView;

public class MakePreorderFragmentBinding
        extends ViewDataBinding {
    /**
     * Null, as this layout includes no other binding layout.
     */
    private static final ViewDataBinding.IncludedLayouts sIncludes = null;
    /**
     * Assigns the 17 child ids to slots 1 to 17, in the order the entries below list them.
     */
    private static final SparseIntArray sViewsWithIds;
    public final TextView makePreorderAgreementView;
    public final MaterialStandardButton makePreorderButton;
    public final TextView makePreorderDeliveryTitle;
    public final DeliveryTypeView makePreorderDeliveryView;
    public final ApplicationErrorView makePreorderErrorView;
    /**
     * Typed as plain View, so only View methods are available on it without a further cast.
     */
    public final View makePreorderNavBar;
    public final LinearLayout makePreorderOrderContainer;
    public final TextView makePreorderOrderTitle;
    public final ScrollView makePreorderScrollContainer;
    public final SwitchCompat makePreorderSubscribeSwitchButton;
    public final TextView makePreorderTotalLabel;
    public final PriceView makePreorderTotalOldPrice;
    public final PriceView makePreorderTotalPrice;
    /**
     * Read and written only inside synchronized(this) blocks in this class.
     */
    private long mDirtyFlags = -1L;
    private final LinearLayout rootLayout;
    public final TextView preorderContactsMail;
    public final TextView preorderContactsName;
    public final TextView preorderContactsPhone;
    public final TextView preorderContactsTitle;

    static {
        sViewsWithIds = new SparseIntArray();
        sViewsWithIds.put(R.id.makePreorderNavBar, 1);
        sViewsWithIds.put(R.id.makePreorderScrollContainer, 2);
        sViewsWithIds.put(R.id.makePreorderErrorView, 3);
        sViewsWithIds.put(R.id.preorderContactsTitle, 4);
        sViewsWithIds.put(R.id.preorderContactsMail, 5);
        sViewsWithIds.put(R.id.preorderContactsName, 6);
        sViewsWithIds.put(R.id.preorderContactsPhone, 7);
        sViewsWithIds.put(R.id.makePreorderDeliveryTitle, 8);
        sViewsWithIds.put(R.id.makePreorderDeliveryView, 9);
        sViewsWithIds.put(R.id.makePreorderOrderTitle, 10);
        sViewsWithIds.put(R.id.makePreorderOrderContainer, 11);
        sViewsWithIds.put(R.id.makePreorderTotalLabel, 12);
        sViewsWithIds.put(R.id.makePreorderTotalPrice, 13);
        sViewsWithIds.put(R.id.makePreorderTotalOldPrice, 14);
        sViewsWithIds.put(R.id.makePreorderSubscribeSwitchButton, 15);
        sViewsWithIds.put(R.id.makePreorderAgreementView, 16);
        sViewsWithIds.put(R.id.makePreorderButton, 17);
    }

    public MakePreorderFragmentBinding(DataBindingComponent bindingComponent, View root) {
        super(bindingComponent, root, 0);
        // 18 slots: the root at 0 and the 17 mapped ids. An id missing from the tree leaves its
        // slot and field null.
        Object[] os = mapBindings(bindingComponent, root, 18, sIncludes, sViewsWithIds);
        this.makePreorderAgreementView = ((TextView) os[16]);
        this.makePreorderButton = ((MaterialStandardButton) os[17]);
        this.makePreorderDeliveryTitle = ((TextView) os[8]);
        this.makePreorderDeliveryView = ((DeliveryTypeView) os[9]);
        this.makePreorderErrorView = ((ApplicationErrorView) os[3]);
        this.rootLayout = ((LinearLayout) os[0]);
        // Removes the layout tag used to find the root; setRootTag later stores this binding on
        // the root instead.
        this.rootLayout.setTag(null);
        // The cast to View always succeeds for whatever view sits in slot 1, so no particular
        // widget type is required there.
        this.makePreorderNavBar = ((View) os[1]);
        this.makePreorderOrderContainer = ((LinearLayout) os[11]);
        this.makePreorderOrderTitle = ((TextView) os[10]);
        this.makePreorderScrollContainer = ((ScrollView) os[2]);
        this.makePreorderSubscribeSwitchButton = ((SwitchCompat) os[15]);
        this.makePreorderTotalLabel = ((TextView) os[12]);
        this.makePreorderTotalOldPrice = ((PriceView) os[14]);
        this.makePreorderTotalPrice = ((PriceView) os[13]);
        this.preorderContactsMail = ((TextView) os[5]);
        this.preorderContactsName = ((TextView) os[6]);
        this.preorderContactsPhone = ((TextView) os[7]);
        this.preorderContactsTitle = ((TextView) os[4]);
        setRootTag(root);
        // Sets the flag and requests the first rebind, which runs later.
        invalidateAll();
    }

    @Override
    public boolean setVariable(int variableId, Object variable) {
        // Returns false for every id; no variable is declared for this layout.
        return false;
    }

    @Override
    protected boolean onFieldChange(int localFieldId, Object object, int fieldId) {
        // Never asks for a rebind, since the super call registered 0 observed fields.
        return false;
    }

    @Override
    public void invalidateAll() {
        synchronized (this) {
            // Any nonzero value marks the binding as pending; 1 is used because there are no
            // per-variable bits.
            this.mDirtyFlags = 1L;
        }
        // Hands off to the framework to run executeBindings later.
        requestRebind();
    }

    @Override
    public boolean hasPendingBindings() {
        synchronized (this) {
            // Nonzero means pending: -1 after construction and 1 after invalidateAll().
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
            // Resetting to zero leaves hasPendingBindings() false until the next invalidateAll().
            this.mDirtyFlags = 0L;
            return;
        }
    }

    public static MakePreorderFragmentBinding bind(View view, DataBindingComponent bindingComponent) {
        // Throws unless the root carries the tag layout/make_preorder_fragment_0; a view without a
        // tag fails as well, since equals returns false for null.
        if (!"layout/make_preorder_fragment_0".equals(view.getTag())) {
            throw new RuntimeException("view tag isn't correct on view:" + view.getTag());
        }
        return new MakePreorderFragmentBinding(bindingComponent, view);
    }
}
