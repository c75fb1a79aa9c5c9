/*
 * Shows up to four accessory cards for the current product in fixed slots, with a line over each
 * row and a show-all link when there are more than four accessories. setData picks the title,
 * fills the slots from the front of the list and registers this view as the click listener for
 * each filled slot. onClick finds the tapped card's index in the list and opens the items pager at
 * that index. Slot listeners and the data binding are released when the view leaves the window.
 */
package com.brimeto.ui.fragments.items.currentItem.phone;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;

import com.brimeto.R;
import com.brimeto.core.FontManager;
import com.brimeto.core.data.item.ItemCard;
import com.brimeto.databinding.AccessoriesViewBinding;
import com.brimeto.ui.activities.NavigationActivity;

import java.util.ArrayList;

public class AccessoriesView extends FrameLayout implements View.OnClickListener {

    private AccessoriesViewBinding binding;

    /**
     * Full list given to setData; onClick uses it both as the pager content and to find the tapped
     * card's position.
     */
    private ArrayList<ItemCard> accessories;

    private String openingContext;

    /**
     * Cards for the four slots, taken from list positions 0 to 3; each is assigned only when the
     * list is long enough.
     */
    private ItemCard firstItem;
    private ItemCard secondItem;
    private ItemCard thirdItem;
    private ItemCard fourthItem;

    public AccessoriesView(Context context) {
        super(context);
        init(context);
    }

    public AccessoriesView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public AccessoriesView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(context);
    }

    // Setup
    //=================================================================================================================

    private void init(Context context) {
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // Inflating with attachToParent true makes the layout's root a child of this FrameLayout.
        binding = AccessoriesViewBinding.inflate(inflater, this, true);

        binding.accessoriesTitle.setTypeface(FontManager.loadTypeface(FontManager.Font.MMTextProWebTTSemibold));
        binding.accessoriesShowAll.setTypeface(FontManager.loadTypeface(FontManager.Font.Light));
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();

        // Slot listeners are cleared only where the slot's card is non-null, matching the slots
        // that setData registered.
        binding.accessoriesShowAll.setOnClickListener(null);
        if (firstItem != null) {
            binding.firstItem.setOnClickListener(null);
        }
        if (secondItem != null) {
            binding.secondItem.setOnClickListener(null);
        }
        if (thirdItem != null) {
            binding.thirdItem.setOnClickListener(null);
        }
        if (fourthItem != null) {
            binding.fourthItem.setOnClickListener(null);
        }

        binding.unbind();

        try {
            this.finalize();
        } catch (Throwable throwable) {
            throwable.printStackTrace();
        }
    }

    // Data
    //=================================================================================================================

    public void setData(final ItemCard currentItemCard, final ArrayList<ItemCard> accessories, String openingContext) {
        this.accessories = accessories;
        this.openingContext = openingContext;

        // The title comes from the first card's listName when it is non-null and non-empty; a null
        // or empty list, or a first card whose listName is "", falls back to the default title.
        if (accessories != null && !accessories.isEmpty()
                && accessories.get(0).listName != null && !accessories.get(0).listName.equals("")) {
            binding.accessoriesTitle.setText(accessories.get(0).listName);
        } else {
            binding.accessoriesTitle.setText("Аксессуары");
        }

        binding.accessoriesTitle.setVisibility(VISIBLE);

        // A null or empty list hides the whole view with GONE, not just the slots.
        if (accessories != null && !accessories.isEmpty()) {
            this.setVisibility(VISIBLE);

            // Slots are filled in list order; for example, a list of 3 assigns the first, second
            // and third cards and does not assign the fourth.
            if (accessories.size() > 0) {
                this.firstItem = accessories.get(0);
            }
            if (accessories.size() > 1) {
                this.secondItem = accessories.get(1);
            }
            if (accessories.size() > 2) {
                this.thirdItem = accessories.get(2);
            }
            if (accessories.size() > 3) {
                this.fourthItem = accessories.get(3);
            }

            // The show-all link appears only with five or more accessories, more than the slots
            // can hold, and it opens the full accessory list for the current product with the same
            // opening context.
            if (accessories.size() > 4) {
                binding.accessoriesShowAll.setVisibility(VISIBLE);
                binding.accessoriesShowAll.setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        NavigationActivity.getInstance().showAccessories(currentItemCard, openingContext);
                    }
                });
            }

            // Each row line is shown when either slot in its row has a card; with 3 cards both
            // lines show because the third is non-null.
            if (firstItem != null || secondItem != null) {
                binding.topLine.setVisibility(VISIBLE);
            }
            if (thirdItem != null || fourthItem != null) {
                binding.bottomLine.setVisibility(VISIBLE);
            }
            if (firstItem != null) {
                binding.firstItem.setData(firstItem);
                binding.firstItem.setVisibility(VISIBLE);
                binding.firstItem.setOnClickListener(this);
            }
            if (secondItem != null) {
                binding.secondItem.setData(secondItem);
                binding.secondItem.setVisibility(VISIBLE);
                binding.secondItem.setOnClickListener(this);
            }
            if (thirdItem != null) {
                binding.thirdItem.setData(thirdItem);
                binding.thirdItem.setVisibility(VISIBLE);
                binding.thirdItem.setOnClickListener(this);
            }
            if (fourthItem != null) {
                binding.fourthItem.setData(fourthItem);
                binding.fourthItem.setVisibility(VISIBLE);
                binding.fourthItem.setOnClickListener(this);
            }
        } else {
            this.setVisibility(GONE);
        }
    }

    // User interaction
    //=================================================================================================================

    @Override
    public void onClick(View view) {
        // Maps the clicked slot's view id back to its card and opens the pager over the whole list
        // at that card's index; indexOf compares with equals and returns the first match, so with
        // duplicate cards the first one's index is used.
        switch (view.getId()) {
            case R.id.firstItem:
                NavigationActivity.getInstance().showItemsPager(accessories, accessories.indexOf(firstItem), openingContext, "ProductPage");
                break;
            case R.id.secondItem:
                NavigationActivity.getInstance().showItemsPager(accessories, accessories.indexOf(secondItem), openingContext, "ProductPage");
                break;
            case R.id.thirdItem:
                NavigationActivity.getInstance().showItemsPager(accessories, accessories.indexOf(thirdItem), openingContext, "ProductPage");
                break;
            case R.id.fourthItem:
                NavigationActivity.getInstance().showItemsPager(accessories, accessories.indexOf(fourthItem), openingContext, "ProductPage");
                break;
        }
    }
}
