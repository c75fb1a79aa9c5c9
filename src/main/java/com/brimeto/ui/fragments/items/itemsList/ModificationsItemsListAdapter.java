/*
 * RecyclerView adapter that shows ItemCard rows in one of four list or grid modes. After the items
 * it can append two extra cells: a filler cell in grid modes when the last row is short, and a
 * progress-bar cell while fewer items are held than totalItemsCount. Binding the progress cell
 * asks the delegate for the next page, which is then handed back through addItems. Clicks from
 * item views go to a weakly held delegate. Favorite, buy and compare clicks also put the item's
 * article into a per-action in-progress set, which binding reads to show a busy state. The reset
 * methods, setItems and a null delegate clear those marks.
 */
package com.brimeto.ui.fragments.items.itemsList;

import android.content.res.Configuration;
import android.graphics.Color;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;

import com.brimeto.R;
import com.brimeto.AppContextHolder;
import com.brimeto.core.data.item.ItemCard;
import com.brimeto.core.CoreUtils;
import com.brimeto.ui.customViews.UpdatedListItem;
import com.brimeto.ui.customViews.ListProgressBarView;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;

public class ModificationsItemsListAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> implements UpdatedListItem.ItemActionListener {

    private static final String TAG = ModificationsItemsListAdapter.class.getSimpleName();

    public static final int VIEW_TYPE_PROGRESS_BAR = 0;
    public static final int VIEW_TYPE_LIST_ITEM = 1;
    public static final int VIEW_TYPE_GRID_ITEM = 2;
    /**
     * Filler cell that pads an incomplete last grid row.
     */
    public static final int VIEW_TYPE_EMPTY_GRID_ITEM = 3;

    /**
     * Caller's list stored by reference and appended to by addItems; null or empty gives an item
     * count of 0.
     */
    private ArrayList<ItemCard> items;
    /**
     * Compared with items.size() to decide whether the progress cell is shown.
     */
    private long totalItemsCount;

    /**
     * Time of the last setItems or addItems call.
     */
    private Date dateOfActuality;
    private Mode mode;
    /**
     * Held weakly, and every forward checks get() for null, so events are dropped once the
     * delegate is gone.
     */
    private WeakReference<UpdatedItemsListAdapterDelegate> delegate;
    /**
     * These three sets hold article numbers whose favorite, buy or compare action is in progress;
     * onBindViewHolder reads them to set each button's busy state.
     */
    private HashSet<Integer> itemsInFavoritesProcess;
    private HashSet<Integer> itemsInBuyProcess;
    private HashSet<Integer> itemsInComparisonProcess;

    /**
     * Only GRID mode highlights this position; -1 means nothing is selected.
     */
    private int currentSelectedPosition;
    private String parentScreenName;

    /**
     * Starts in LIST mode with an empty delegate reference and no selection. The screen name is
     * written onto each bound item as its list name.
     */
    public ModificationsItemsListAdapter(String screenName) {
        mode = Mode.LIST;
        delegate = new WeakReference<>(null);
        itemsInFavoritesProcess = new HashSet<>();
        itemsInBuyProcess = new HashSet<>();
        itemsInComparisonProcess = new HashSet<>();
        currentSelectedPosition = -1;
        this.parentScreenName = screenName;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(final ViewGroup parent, final int viewType) {
        RecyclerView.ViewHolder holder;

        switch (viewType) {
            case VIEW_TYPE_PROGRESS_BAR:
                ListProgressBarView progressView = new ListProgressBarView(AppContextHolder.context);
                holder = new ProgressBarViewHolder(progressView);
                break;

            case VIEW_TYPE_LIST_ITEM:
                UpdatedListItem listItem = new UpdatedListItem(AppContextHolder.context);
                holder = new ListItemViewHolder(listItem);
                break;

            case VIEW_TYPE_GRID_ITEM:
                // The grid cell's mode is fixed when it is created, and binding sets it again from
                // the current mode.
                UpdatedListItem gridListItem = new UpdatedListItem(AppContextHolder.context, mode.equals(Mode.GRID_DETAILED) ? UpdatedListItem.Mode.GRID_DETAILED : UpdatedListItem.Mode.GRID);
                holder = new GridItemViewHolder(gridListItem);
                break;

            default:
                // создание пустого вью
                ViewGroup.LayoutParams lp = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                View emptyGridItem = new View(AppContextHolder.context);
                emptyGridItem.setLayoutParams(lp);
                emptyGridItem.setBackgroundColor(Color.WHITE);

                holder = new EmptyGridItemViewHolder(emptyGridItem);
                break;
        }

        return holder;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, final int position) {
        if (holder instanceof ListItemViewHolder) {
            ItemCard currentItem = items.get(position);
            currentItem.listName = parentScreenName;
            currentItem.position = position;

            ((ListItemViewHolder) holder).listItem.setItem(currentItem);
            ((ListItemViewHolder) holder).listItem.setDelegate(this);

            ((ListItemViewHolder) holder).listItem.setFavoriteButtonInProgressState(itemsInFavoritesProcess.contains(currentItem.article));
            ((ListItemViewHolder) holder).listItem.setBuyButtonInProgressState(itemsInBuyProcess.contains(currentItem.article));
            ((ListItemViewHolder) holder).listItem.setCompareButtonInProgressState(itemsInComparisonProcess.contains(currentItem.article));

            // List rows are always shown unselected; only the grid branch uses
            // currentSelectedPosition.
            switch (mode) {
                case LIST:
                    ((ListItemViewHolder) holder).listItem.setMode(UpdatedListItem.Mode.LIST);
                    ((ListItemViewHolder) holder).listItem.setSelected(false);
                    break;
                case LIST_DETAILED:
                    ((ListItemViewHolder) holder).listItem.setMode(UpdatedListItem.Mode.LIST_DETAILED);
                    ((ListItemViewHolder) holder).listItem.setSelected(false);
                    break;
            }
        } else if (holder instanceof GridItemViewHolder) {
            ItemCard currentItem = items.get(position);
            currentItem.listName = parentScreenName;
            currentItem.position = position;

            ((GridItemViewHolder) holder).listItem.setItem(currentItem);
            ((GridItemViewHolder) holder).listItem.setDelegate(this);

            ((GridItemViewHolder) holder).listItem.setFavoriteButtonInProgressState(itemsInFavoritesProcess.contains(currentItem.article));
            ((GridItemViewHolder) holder).listItem.setBuyButtonInProgressState(itemsInBuyProcess.contains(currentItem.article));
            ((GridItemViewHolder) holder).listItem.setCompareButtonInProgressState(itemsInComparisonProcess.contains(currentItem.article));

            switch (mode) {
                case GRID:
                    ((GridItemViewHolder) holder).listItem.setMode(UpdatedListItem.Mode.GRID);
                    // Only GRID mode marks the selected cell; GRID_DETAILED always clears the
                    // selection.
                    if (position == currentSelectedPosition) {
                        ((GridItemViewHolder) holder).listItem.setSelected(true);
                    } else {
                        ((GridItemViewHolder) holder).listItem.setSelected(false);
                    }
                    break;

                case GRID_DETAILED:
                    ((GridItemViewHolder) holder).listItem.setMode(UpdatedListItem.Mode.GRID_DETAILED);
                    ((GridItemViewHolder) holder).listItem.setSelected(false);
                    break;
            }
        } else if (holder instanceof ProgressBarViewHolder) {
            // Binding the progress cell is what requests the next page, and it does so each time
            // that cell is bound.
            if (delegate.get() != null) {
                delegate.get().userScrolledToBottom();
            }
        }
    }

    @Override
    public int getItemViewType(int position) {
        int viewType;

        if (position == getItemCount() - 1) {
            // Compares an int size with a long total; when they differ the last cell is always the
            // progress bar.
            if (items == null || items.size() != totalItemsCount) {
                viewType = VIEW_TYPE_PROGRESS_BAR;
            } else {
                if (mode == Mode.GRID || mode == Mode.GRID_DETAILED) {
                    if (position < items.size()) {
                        viewType = VIEW_TYPE_GRID_ITEM;
                    } else {
                        viewType = VIEW_TYPE_EMPTY_GRID_ITEM;
                    }
                } else {
                    viewType = VIEW_TYPE_LIST_ITEM;
                }
            }
        } else {
            if (mode == Mode.GRID || mode == Mode.GRID_DETAILED) {
                if (position < items.size()) {
                    viewType = VIEW_TYPE_GRID_ITEM;
                } else {
                    viewType = VIEW_TYPE_EMPTY_GRID_ITEM;
                }
            } else {
                viewType = VIEW_TYPE_LIST_ITEM;
            }
        }

        return viewType;
    }

    @Override
    public int getItemCount() {
        int count;

        if (items == null || items.isEmpty()) {
            count = 0;
        } else {
            count = items.size();

            // On a tablet GRID mode has a span of 1, so the remainder is always 0 and no filler is
            // added.
            boolean needEmptyGridItems = (mode.equals(Mode.GRID) || mode.equals(Mode.GRID_DETAILED)) && (items.size() % getSpanCount() != 0);

            if (needEmptyGridItems) {
                count++;
            }

            boolean needProgressBar = items.size() != totalItemsCount;

            if (needProgressBar) {
                count++;
            }
        }

        return count;
    }

    @Override
    public void itemClicked(ItemCard item) {
        if (delegate.get() != null) {
            delegate.get().itemClicked(item, items);
        }
    }

    @Override
    public void addToFavoritesButtonClicked(final ItemCard item) {
        // The mark stays until resetFavoritesButton, setItems or a null delegate clears it.
        itemsInFavoritesProcess.add(item.article);
        if (delegate.get() != null) {
            delegate.get().addToFavoritesButtonClicked(item);
        }
    }

    @Override
    public void removeFromFavoritesButtonClicked(final ItemCard item) {
        // Removal uses the same favorites set as adding, because a row shows one busy state for
        // its favorite button.
        itemsInFavoritesProcess.add(item.article);
        if (delegate.get() != null) {
            delegate.get().removeFromFavoritesButtonClicked(item);
        }
    }

    public void buyButtonClicked(ItemCard item) {
        // Preorder items are forwarded without a buy mark, so their button never shows the busy
        // state.
        if (!item.isPreorder()) {
            itemsInBuyProcess.add(item.article);
        }

        if (delegate.get() != null) {
            delegate.get().buyButtonClicked(item);
        }
    }

    @Override
    public void addToCompareButtonClicked(ItemCard item) {
        itemsInComparisonProcess.add(item.article);
        if (delegate.get() != null) {
            delegate.get().addToCompareButtonClicked(item);
        }
    }

    @Override
    public void openCompareScreenForItem(ItemCard item) {
        if (delegate.get() != null) {
            delegate.get().openCompareScreenForItem(item);
        }
    }

    /**
     * Passing null clears all three in-progress sets.
     */
    public void setDelegate(UpdatedItemsListAdapterDelegate listAdapterDelegate) {
        this.delegate = new WeakReference<>(listAdapterDelegate);

        if (this.delegate.get() == null) {
            itemsInFavoritesProcess.clear();
            itemsInBuyProcess.clear();
            itemsInComparisonProcess.clear();
        }
    }

    /**
     * Progress marks are always cleared and the date stamped. The list and total are replaced,
     * with a full rebind, only when either list is null or the two lists differ by equals. If the
     * contents are equal, the new total is ignored and no rebind happens.
     */
    public void setItems(final ArrayList<ItemCard> items, final long totalItemsCount) {
        this.dateOfActuality = new Date();

        itemsInFavoritesProcess.clear();
        itemsInBuyProcess.clear();
        itemsInComparisonProcess.clear();

        boolean needUpdate = items == null || this.items == null || !this.items.equals(items);

        if (needUpdate) {
            this.items = items;
            this.totalItemsCount = totalItemsCount;

            notifyDataSetChanged();
        }
    }

    /**
     * Returns the internal list itself, not a copy.
     */
    public ArrayList<ItemCard> getItems() {
        return items;
    }

    /**
     * The first call with no list goes through setItems. Later calls append into the stored list,
     * which is the caller's list from setItems, so the items argument must not be null there.
     */
    public void addItems(final ArrayList<ItemCard> items, final long totalItemsCount) {

        if (this.items == null) {
            setItems(items, totalItemsCount);
        } else {
            this.dateOfActuality = new Date();
            this.items.addAll(items);

            this.totalItemsCount = totalItemsCount;

            notifyDataSetChanged();
        }
    }

    /**
     * Counts only real items, leaving out the filler and progress cells.
     */
    public int getRealItemsCount() {
        return items != null ? items.size() : 0;
    }

    public void setCurrentSelectedPosition(int position) {
        currentSelectedPosition = position;
        notifyDataSetChanged();
    }

    /**
     * Always rebinds, because a null list forces setItems to update.
     */
    public void clear() {
        setItems(null, 0);
    }

    public Date getDateOfActuality() {
        return dateOfActuality;
    }

    public void setMode(Mode mode) {
        this.mode = mode;
        notifyDataSetChanged();
    }

    public Mode getMode() {
        return mode;
    }

    /**
     * Phone GRID gives 2 spans. GRID_DETAILED gives 4 in landscape or 3 in portrait on tablets,
     * and 2 on phones. LIST, LIST_DETAILED and tablet GRID give 1. The starting value of 2 is
     * overwritten on every path.
     */
    public int getSpanCount() {
        int spanCount = 2;
        int orientation = AppContextHolder.context.getResources().getConfiguration().orientation;

        if ((!CoreUtils.isTablet() && Mode.GRID.equals(mode)) || Mode.GRID_DETAILED.equals(mode)) {

            if (CoreUtils.isTablet()) {
                spanCount = orientation == Configuration.ORIENTATION_LANDSCAPE ? 4 : 3;
            } else {
                spanCount = 2;
            }
        } else {
            spanCount = 1;
        }


        return spanCount;
    }

    /**
     * Example: 3 spans and 7 items give 3 - (7 % 3) = 2 spans for the filler; no items gives 1.
     */
    public int getEmptyGridItemSpan() {
        return items == null || items.isEmpty() ? 1 : getSpanCount() - (items.size() % getSpanCount());
    }

    /**
     * Brings the buy marks in line with a list of basket articles, adding marks for articles in
     * the basket and removing the others. Only rows whose mark changed are rebound. itemsBasket
     * must not be null.
     */
    public void checkItems(ArrayList<Integer> itemsBasket) {
        if (items == null || items == null || items.isEmpty()) return;
        for (ItemCard item : items) {
            boolean isCurrentItemInBasket = itemsInBuyProcess.contains(item.article);
            // The int article is boxed to an Integer and matched by equals.
            boolean isCurrentItemNeedInBasket = itemsBasket.contains(item.article);

            boolean basketNeedUpdate = false;

            if (isCurrentItemNeedInBasket && !isCurrentItemInBasket) {
                itemsInBuyProcess.add(item.article);
                basketNeedUpdate = true;
            }

            if (!isCurrentItemNeedInBasket && isCurrentItemInBasket) {
                itemsInBuyProcess.remove(item.article);
                basketNeedUpdate = true;
            }

            if (basketNeedUpdate) {
                // An index in items equals its adapter position, because real items always come
                // before the extra cells.
                int position = getItemPosition(item.article);

                if (position != -1) {
                    notifyItemChanged(position);
                }
            }
        }
    }

    /**
     * Returns without rebinding when there is no list; otherwise it drops every buy mark and
     * rebinds all rows.
     */
    public void resetAllBuyButtons() {
        if (items == null) return;
        if (items != null && !items.isEmpty()) {
            itemsInBuyProcess.clear();
        }

        notifyDataSetChanged();
    }

    /**
     * Each reset removes one article's mark and rebinds its row only if that article is in the
     * current list.
     */
    public void resetFavoritesButton(final int article) {
        itemsInFavoritesProcess.remove(article);

        int position = getItemPosition(article);
        if (position != -1) {
            notifyItemChanged(position);
        }
    }

    public void resetBuyButton(final int article) {
        itemsInBuyProcess.remove(article);

        int position = getItemPosition(article);
        if (position != -1) {
            notifyItemChanged(position);
        }
    }

    public void resetCompareButton(final int article) {
        itemsInComparisonProcess.remove(article);

        int position = getItemPosition(article);
        if (position != -1) {
            notifyItemChanged(position);
        }
    }

    /**
     * Linear scan returning the first index with this article, or -1 when it is absent or there is
     * no list.
     */
    private int getItemPosition(int article) {
        int position = -1;

        if (items != null) {
            for (int i = 0; i < items.size(); i++) {
                ItemCard currentItem = items.get(i);
                if (currentItem.article == article) {
                    position = i;
                    break;
                }
            }
        }

        return position;
    }

    private static class ProgressBarViewHolder extends RecyclerView.ViewHolder {
        public final ListProgressBarView progressBarView;

        public ProgressBarViewHolder(ListProgressBarView progressBarView) {
            super(progressBarView);

            // The progress cell's gray background is set once, when the holder is created.
            progressBarView.setBackgroundColor(ContextCompat.getColor(AppContextHolder.context, R.color.another_gray_color));

            this.progressBarView = progressBarView;
        }
    }

    private static class ListItemViewHolder extends RecyclerView.ViewHolder {
        public final UpdatedListItem listItem;

        public ListItemViewHolder(UpdatedListItem listItem) {
            super(listItem);
            this.listItem = listItem;
        }
    }

    private static class GridItemViewHolder extends RecyclerView.ViewHolder {
        public final UpdatedListItem listItem;

        public GridItemViewHolder(UpdatedListItem listItem) {
            super(listItem);
            this.listItem = listItem;
        }
    }

    private static class EmptyGridItemViewHolder extends RecyclerView.ViewHolder {

        public EmptyGridItemViewHolder(View view) {
            super(view);
        }
    }

    /**
     * Each mode carries a fixed integer code, 0 to 3, that getCode returns.
     */
    public enum Mode {
        LIST(0),
        LIST_DETAILED(1),
        GRID(2),
        GRID_DETAILED(3);

        int code;

        Mode(int code) {
            this.code = code;
        }

        public int getCode() {
            return code;
        }
    }

    /**
     * Callbacks that the adapter forwards to; itemClicked also receives the full item list.
     */
    public interface UpdatedItemsListAdapterDelegate {
        void itemClicked(ItemCard item, ArrayList<ItemCard> itemCardArrayList);

        void userScrolledToBottom();

        void addToFavoritesButtonClicked(ItemCard itemCard);

        void removeFromFavoritesButtonClicked(ItemCard itemCard);

        void buyButtonClicked(ItemCard itemCard);

        void itemLoaded(ItemCard itemCard);

        void addToCompareButtonClicked(ItemCard itemCard);

        void openCompareScreenForItem(ItemCard itemCard);
    }
}
