/*
 * Exposes the product header layout new_item_header_view as typed fields: a
 * CollapsingToolbarLayout root holding a gallery RecyclerView, price blocks, action icons, a promo
 * area, a Toolbar, a buy area and an out-of-stock block. Construction maps 23 slots in one pass,
 * slot 0 being the root and 1 to 22 the ids in sViewsWithIds, then requests a rebind. The binding
 * has no variables or observed fields, so the rebind cycle only moves dirtyFlags from set to zero.
 * inflate() and bind() are the two entry points, and both reach the public constructor.
 */
package com.brimeto.databinding;

import android.support.design.widget.CollapsingToolbarLayout;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.util.SparseIntArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.brimeto.R;
import com.brimeto.ui.customViews.MaterialStandardButton;
import com.brimeto.ui.customViews.OldPriceViewBlock;
import com.brimeto.ui.customViews.PriceView;

public class ItemHeaderViewBinding extends android.databinding.ViewDataBinding {

    /**
     * No included layouts are declared, so null is passed to mapBindings.
     */
    private static final android.databinding.ViewDataBinding.IncludedLayouts sIncludes = null;

    /**
     * Slot numbers must stay in step with the bindings indexes read in the constructor; for
     * example the id buyButton has slot 20 and the field buyButton is read from bindings[20].
     */
    private static final SparseIntArray sViewsWithIds = new SparseIntArray();

    static {
        sViewsWithIds.put(R.id.topHeaderLayout, 1);
        sViewsWithIds.put(R.id.galleryList, 2);
        sViewsWithIds.put(R.id.priceLayout, 3);
        sViewsWithIds.put(R.id.shopOnly, 4);
        sViewsWithIds.put(R.id.priceSubLayout, 5);
        sViewsWithIds.put(R.id.newHeaderPrice, 6);
        sViewsWithIds.put(R.id.newHeaderOldPrice, 7);
        // The snake-case ids here and at slot 19 back the fields newHeaderShowPriceLabelImage and
        // buyPriceShowLabelImage.
        sViewsWithIds.put(R.id.new_header_show_price_label_image, 8);
        sViewsWithIds.put(R.id.finalSaleText, 9);
        sViewsWithIds.put(R.id.favoriteButton, 10);
        sViewsWithIds.put(R.id.compareButton, 11);
        sViewsWithIds.put(R.id.sharingButton, 12);
        sViewsWithIds.put(R.id.itemPromoLayout, 13);
        sViewsWithIds.put(R.id.toolbar, 14);
        sViewsWithIds.put(R.id.buyLayout, 15);
        sViewsWithIds.put(R.id.buyPriceLayout, 16);
        sViewsWithIds.put(R.id.buyShopOnly, 17);
        sViewsWithIds.put(R.id.buyButtonPrice, 18);
        sViewsWithIds.put(R.id.buy_price_layout_new_header_show_price_label_image, 19);
        sViewsWithIds.put(R.id.buyButton, 20);
        sViewsWithIds.put(R.id.notInStockLayout, 21);
        sViewsWithIds.put(R.id.notInStockText, 22);
    }

    public final MaterialStandardButton buyButton;
    public final PriceView buyButtonPrice;
    public final LinearLayout buyLayout;
    public final LinearLayout buyPriceLayout;
    public final ImageView buyPriceShowLabelImage;
    public final TextView buyShopOnly;
    public final CollapsingToolbarLayout collapsingToolbar;
    public final ImageView compareButton;
    public final ImageView favoriteButton;
    public final TextView finalSaleText;
    public final RecyclerView galleryList;
    public final LinearLayout itemPromoLayout;
    public final OldPriceViewBlock newHeaderOldPrice;
    public final PriceView newHeaderPrice;
    public final ImageView newHeaderShowPriceLabelImage;
    public final FrameLayout notInStockLayout;
    public final TextView notInStockText;
    public final LinearLayout priceLayout;
    public final LinearLayout priceSubLayout;
    public final ImageView sharingButton;
    public final TextView shopOnly;
    public final Toolbar toolbar;
    public final FrameLayout topHeaderLayout;

    /**
     * -1 until the constructor's invalidateAll() sets it to 0x1; executeBindings() then zeroes it.
     */
    private long dirtyFlags = -1;

    /**
     * Casts each slot to the field's view type, so a layout whose view at an id has another type
     * throws ClassCastException here. The root has no id entry and sits at slot 0.
     */
    public ItemHeaderViewBinding(android.databinding.DataBindingComponent bindingComponent, View root) {
        super(bindingComponent, root, 0);
        final Object[] bindings = mapBindings(bindingComponent, root, 23, sIncludes, sViewsWithIds);
        this.buyButton = (MaterialStandardButton) bindings[20];
        this.buyButtonPrice = (PriceView) bindings[18];
        this.buyLayout = (LinearLayout) bindings[15];
        this.buyPriceLayout = (LinearLayout) bindings[16];
        this.buyPriceShowLabelImage = (ImageView) bindings[19];
        this.buyShopOnly = (TextView) bindings[17];
        // The root is the CollapsingToolbarLayout, so it serves as collapsingToolbar instead of a
        // separate rootView field.
        this.collapsingToolbar = (CollapsingToolbarLayout) bindings[0];
        // Removes the layout-name tag that bind() tests for.
        this.collapsingToolbar.setTag(null);
        this.compareButton = (ImageView) bindings[11];
        this.favoriteButton = (ImageView) bindings[10];
        this.finalSaleText = (TextView) bindings[9];
        this.galleryList = (RecyclerView) bindings[2];
        this.itemPromoLayout = (LinearLayout) bindings[13];
        this.newHeaderOldPrice = (OldPriceViewBlock) bindings[7];
        this.newHeaderPrice = (PriceView) bindings[6];
        this.newHeaderShowPriceLabelImage = (ImageView) bindings[8];
        this.notInStockLayout = (FrameLayout) bindings[21];
        this.notInStockText = (TextView) bindings[22];
        this.priceLayout = (LinearLayout) bindings[3];
        this.priceSubLayout = (LinearLayout) bindings[5];
        this.sharingButton = (ImageView) bindings[12];
        this.shopOnly = (TextView) bindings[4];
        this.toolbar = (Toolbar) bindings[14];
        this.topHeaderLayout = (FrameLayout) bindings[1];
        // Stores the binding on the root view before the first rebind is requested.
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
            // Sets only bit 0x1, the sole flag this binding uses. requestRebind() runs outside the
            // synchronized block.
            dirtyFlags = 0x1L;
        }
        requestRebind();
    }

    @Override
    public boolean hasPendingBindings() {
        synchronized (this) {
            // Any set bit counts, so both the initial -1 and the 0x1 from invalidateAll() read as pending.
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

    public static ItemHeaderViewBinding inflate(LayoutInflater inflater, ViewGroup root, boolean attachToRoot) {
        // Differs from the four-argument form only in taking the component from android.databinding.DataBindingUtil.getDefaultComponent().
        return inflate(inflater, root, attachToRoot, android.databinding.DataBindingUtil.getDefaultComponent());
    }
    public static ItemHeaderViewBinding inflate(LayoutInflater inflater, ViewGroup root, boolean attachToRoot, android.databinding.DataBindingComponent bindingComponent) {
        // Uses R.layout.new_item_header_view; the cast assumes DataBindingUtil maps that layout to
        // this class.
        return (ItemHeaderViewBinding)android.databinding.DataBindingUtil.inflate(inflater, R.layout.new_item_header_view, root, attachToRoot, bindingComponent);
    }
    public static ItemHeaderViewBinding bind(View view, android.databinding.DataBindingComponent bindingComponent) {
        // Requires the root's tag to be "layout/new_item_header_view_0"; any other tag, a null one
        // included, throws RuntimeException quoting the tag.
        if (!"layout/new_item_header_view_0".equals(view.getTag())) {
            throw new RuntimeException("view tag isn't correct on view:" + view.getTag());
        }
        return new ItemHeaderViewBinding(bindingComponent, view);
    }
}
