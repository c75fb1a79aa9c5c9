/*
 * Lays out a list of item cards as a grid in a RecyclerView, where each grid row takes two
 * consecutive positions: an even one for the items' info and an odd one for their buttons. Both
 * cells of a row are bound from the same slice of the list, sized by the current items per row,
 * which depends on shrinked mode and screen orientation. setItems replaces the list and addItems
 * appends pages to it. Binding either of the last two positions asks the delegate for more while
 * fewer items are loaded than the reported total.
 */
package com.brimeto.ui.fragments.items.itemsList.tablet;

import android.content.res.Configuration;
import android.support.v7.widget.RecyclerView;
import android.view.ViewGroup;

import com.brimeto.App;
import com.brimeto.core.data.item.ItemCard;
import com.brimeto.ui.fragments.items.itemsList.ItemsListAdapterDelegate;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Date;

public class ItemsAdapter extends RecyclerView.Adapter<ItemsAdapter.ViewHolder> implements ItemsRowView.ItemsRowViewDelegate {

  private static final int CELL_TYPE_ITEM_INFO = 0;
  private static final int CELL_TYPE_BUTTONS = 1;

  /**
   * Held weakly so the adapter does not keep its delegate alive; every use checks for a cleared
   * reference.
   */
  private WeakReference<ItemsListAdapterDelegate> delegate = new WeakReference<>(null);

  // data
  private ArrayList<ItemCard> items;
  private boolean shrinkedMode = false;
  private Date dateOfActuality;
  /**
   * Total reported by the caller; compared with the loaded count to decide whether reaching the
   * bottom should request more.
   */
  private long totalItemsCount;

  @Override
  public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
    ViewHolder viewHolder = null;
    if (viewType == CELL_TYPE_ITEM_INFO) {
      // Only info rows get this adapter as delegate, so item clicks are reported from these rows
      // alone.
      ItemsRowView itemsRowView = new ItemsRowView(App.context);
      itemsRowView.setDelegate(this);
      itemsRowView.setLayoutParams(new RecyclerView.LayoutParams(
          ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
      viewHolder = new ViewHolder(itemsRowView);
    } else if (viewType == CELL_TYPE_BUTTONS) {
      ItemGridButtonsRowView itemsRowView = new ItemGridButtonsRowView(App.context);
      itemsRowView.setLayoutParams(new RecyclerView.LayoutParams(
          ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
      viewHolder = new ViewHolder(itemsRowView);
    }
    return viewHolder;
  }

  @Override
  public void onBindViewHolder(ViewHolder holder, int position) {
    // clamp position to item index of items array.
    int clampedPosition = position / 2;
    // Example in landscape (4 per row) with 10 items: position 5 gives row 2, starting at item 8;
    // two slots are filled and two padded with null, and 5 is odd so the buttons row is bound.
    int formerItemsCount = clampedPosition * getNumberOfItemsInRow();
    ArrayList<ItemCard> itemChunk = new ArrayList<>(getNumberOfItemsInRow());

    // The last row may be partial; the minimum keeps the copy inside the list.
    int filledItemSlots = Math.min(items.size() - formerItemsCount, getNumberOfItemsInRow());
    for (int i = formerItemsCount; i < formerItemsCount + filledItemSlots; i++) {
      itemChunk.add(items.get(i));
    }

    // Padding with null keeps the chunk at exactly the row width, which the row views use to
    // decide which cells to show.
    for (int i = filledItemSlots; i < getNumberOfItemsInRow(); i++) {
      itemChunk.add(null);
    }

    if (getItemViewType(position) == CELL_TYPE_ITEM_INFO) {
      holder.itemsRowView.setItems(itemChunk);
    } else if (getItemViewType(position) == CELL_TYPE_BUTTONS) {
      holder.itemGridButtonsRowView.setItems(itemChunk);
    }

    // Scrolled to bottom
    if ((position == getItemCount() - 2) || (position == getItemCount() - 1)) {
      // While loaded and total counts differ, every bind of the last row calls the delegate again,
      // so it may receive repeated requests.
      if (getItemsCount() != totalItemsCount) {
        if (delegate.get() != null) {
          delegate.get().userScrolledToBottom();
        }
      }
    }
  }

  @Override
  public int getItemCount() {
    // Every row of items uses 2 RecyclerView cells: one for the item info and one for the buttons.
    if (items == null) {
      return 0;
    }
    int numberOfItemsInRow = getNumberOfItemsInRow();
    // Rounds up: 10 items at 3 per row give 3 full rows plus a partial one, so 4 rows and 8 cells.
    int rows = items.size() / numberOfItemsInRow;
    if (items.size() % numberOfItemsInRow > 0) {
      rows++;
    }
    return 2 * rows;
  }

  @Override
  public int getItemViewType(int position) {
    // Even positions are info cells and odd ones buttons cells, matching the two type constants.
    return position % 2;
  }

  public void setDelegate(ItemsListAdapterDelegate delegate) {
    this.delegate = new WeakReference<>(delegate);
  }

  //
  // Data Handling and Click listener
  //

  public void setItems(ArrayList<ItemCard> itemCardList, long totalItemsCount) {
    // The total and the timestamp are updated even when the list itself is unchanged.
    this.totalItemsCount = totalItemsCount;
    this.dateOfActuality = new Date();

    if (items != null) {
      // Skips a full redraw when the new list has equal elements.
      if (!items.equals(itemCardList)) {
        this.items = itemCardList;
        notifyDataSetChanged();
      }
    } else {
      this.items = itemCardList;
      notifyDataSetChanged();
    }
  }

  public void addItems(ArrayList<ItemCard> itemCardList, long totalItemsCount) {
    if (items == null) {
      setItems(itemCardList, totalItemsCount);
    } else {
      this.dateOfActuality = new Date();

      // calculate former itemCount
      int oldItemCount = getItemCount();

      // add new items
      items.addAll(itemCardList);
      this.totalItemsCount = totalItemsCount;

      // notify UI: the former last row may have been partial, so its two cells are redrawn too
      if (oldItemCount > 0) notifyItemRangeChanged(oldItemCount - 2, 2);
      // With 10 items at 4 per row (6 cells), adding 3 gives 13 items, 4 rows and 8 cells, so two
      // cells are inserted at position 6.
      notifyItemRangeInserted(oldItemCount, getItemCount() - oldItemCount);
    }
  }

  public void clear() {
    this.items = null;
    notifyDataSetChanged();
  }

  public boolean isShrinkedMode() {
    return shrinkedMode;
  }

  public void setShrinkedMode(boolean shrinkedMode) {
    // The mode changes the items per row and so every row's contents, hence the full redraw;
    // setting the same value does nothing.
    if (this.shrinkedMode != shrinkedMode) {
      this.shrinkedMode = shrinkedMode;
      notifyDataSetChanged();
    }
  }

  public ArrayList<ItemCard> getItems() {
    return items;
  }

  public Date getDateOfActuality() {
    return dateOfActuality;
  }

  public int getItemsCount() {
    return items != null ? items.size() : 0;
  }


  public long getTotalItemsCount() {
    return totalItemsCount;
  }

  //
  // ItemsRowViewDelegate
  //

  @Override
  public void itemClicked(ItemCard itemCard) {
    if (delegate.get() != null) {
      // Passes the whole loaded list along with the clicked card.
      delegate.get().userClickedItem(items, itemCard);
    }
  }

  //
  // Private
  //

  private int getNumberOfItemsInRow() {
    // Read on each call, so after a rotation the grid changes on the next count or bind.
    return shrinkedMode ? 1 : (App.context.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE ? 4 : 3);
  }

  //
  // ViewHolder
  //

  public class ViewHolder extends RecyclerView.ViewHolder {

    /**
     * Only one of these two fields is set, depending on which constructor the cell type used.
     */
    public ItemsRowView itemsRowView;
    public ItemGridButtonsRowView itemGridButtonsRowView;

    public ViewHolder(ItemsRowView itemsRowView) {
      super(itemsRowView);
      this.itemsRowView = itemsRowView;
    }

    public ViewHolder(ItemGridButtonsRowView itemGridButtonsRowView) {
      super(itemGridButtonsRowView);
      this.itemGridButtonsRowView = itemGridButtonsRowView;
    }
  }
}
