/*
 * Lays out one list row holding up to two item cells, stacked in list style or side by side in
 * grid style. setCellStyle sets orientation, margins and weights, and setItems binds the items;
 * both apply the same rule for a missing second item. Taps on either cell are forwarded to a
 * weakly held delegate along with the item bound to that cell.
 */
package com.brimeto.ui.customViews;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;

import com.brimeto.R;
import com.brimeto.core.DisplayUtils;
import com.brimeto.core.data.item.ItemCard;
import com.brimeto.ui.fragments.items.itemsList.phone.ItemsListAdapter;

import java.lang.ref.WeakReference;

public class ItemCellsWrapper extends LinearLayout
{
    private static final String TAG = ItemCellsWrapper.class.getSimpleName();

    private ItemListCellView firstCell;
    private ItemListCellView secondCell;

    private ItemCard firstItem;
    private ItemCard secondItem;

    private ItemsListAdapter.Style cellStyle;

    /**
     * Receiver for taps on an item; FavoriteItemView reports its row taps through it too.
     */
    public interface ItemClickListener
    {
        void itemClicked(ItemCard clickedItem);
    }

    /**
     * Held weakly so the row does not keep its listener alive; until setDelegate is called, taps
     * are dropped.
     */
    private WeakReference<ItemClickListener> delegate = new WeakReference<>(null);

    public ItemCellsWrapper(Context context)
    {
        super(context);
        setUpCells();
    }

    public ItemCellsWrapper(Context context, AttributeSet attrs, int defStyle)
    {
        super(context, attrs, defStyle);
        setUpCells();
    }

    private void setUpCells()
    {
        LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        inflater.inflate(R.layout.item_cells_wrapper, this, true);

        setBaselineAligned(false);
        setBackgroundColor(Color.WHITE);

        firstCell = (ItemListCellView) findViewById(R.id.first_cell);
        firstCell.setOnClickListener(new OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                if (delegate.get() != null)
                {
                    // Sends the item stored by the last setItems call, which may be null.
                    delegate.get().itemClicked(firstItem);
                }
            }
        });
        secondCell = (ItemListCellView) findViewById(R.id.second_cell);
        secondCell.setOnClickListener(new OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                if (delegate.get() != null)
                {
                    delegate.get().itemClicked(secondItem);
                }
            }
        });
    }

    public void setDelegate(ItemClickListener delegate)
    {
        this.delegate = new WeakReference<>(delegate);
    }

    /**
     * A null first item leaves the first cell's content and visibility as they were. A null second
     * item hides the second cell. In grid style it becomes INVISIBLE, which keeps its half of the
     * width so the first cell does not stretch. In other styles it becomes GONE, which removes it.
     * Before setCellStyle runs, cellStyle is null and counts as non-grid.
     */
    public void setItems(ItemCard newFirstItem, ItemCard newSecondItem)
    {
        firstItem = newFirstItem;
        secondItem = newSecondItem;

        if (firstItem != null)
        {
            firstCell.setItem(newFirstItem);
            firstCell.setVisibility(VISIBLE);
        }

        if (secondItem != null)
        {
            secondCell.setItem(newSecondItem);
            secondCell.setVisibility(VISIBLE);
        }
        else
        {
            if (cellStyle == ItemsListAdapter.Style.grid)
            {
                secondCell.setVisibility(INVISIBLE);
            }
            else
            {
                secondCell.setVisibility(GONE);
            }
        }
    }

    public ItemsListAdapter.Style getCellStyle()
    {
        return cellStyle;
    }

    /**
     * The casts assume the cells' layout params are LinearLayout params.
     */
    public void setCellStyle(ItemsListAdapter.Style cellStyle)
    {
        this.cellStyle = cellStyle;
        LayoutParams params;
        if (this.cellStyle == ItemsListAdapter.Style.grid)
        {
            setOrientation(HORIZONTAL);
            params = (LayoutParams) firstCell.getLayoutParams();
            params.leftMargin = DisplayUtils.dpToPx(15);
            // Width 0 with weight 1 on both cells splits the space equally after the margins,
            // which are 15 dp at the left, between the cells and at the right.
            params.width = 0;
            params.weight = 1;
            firstCell.setLayoutParams(params);
            params = (LayoutParams) secondCell.getLayoutParams();
            params.leftMargin = DisplayUtils.dpToPx(15);
            params.rightMargin = DisplayUtils.dpToPx(15);
            params.width = 0;
            params.weight = 1;
            secondCell.setLayoutParams(params);
        }
        else
        {
            // List style resets the grid margins and weights, so the row can switch back and forth
            // between styles.
            setOrientation(VERTICAL);
            params = (LayoutParams) firstCell.getLayoutParams();
            params.leftMargin = 0;
            params.width = LayoutParams.MATCH_PARENT;
            params.weight = 0;
            firstCell.setLayoutParams(params);
            params = (LayoutParams) secondCell.getLayoutParams();
            params.leftMargin = 0;
            params.rightMargin = 0;
            params.width = LayoutParams.MATCH_PARENT;
            params.weight = 0;
            secondCell.setLayoutParams(params);
        }
        firstCell.setCellStyle(cellStyle);
        secondCell.setCellStyle(cellStyle);

        // Repeats the rule from setItems because the choice between INVISIBLE and GONE depends on
        // the style just set.
        if (secondItem != null)
        {
            secondCell.setVisibility(VISIBLE);
        }
        else
        {
            if (this.cellStyle == ItemsListAdapter.Style.grid)
            {
                secondCell.setVisibility(INVISIBLE);
            }
            else
            {
                secondCell.setVisibility(GONE);
            }
        }
    }
}
