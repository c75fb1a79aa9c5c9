/*
 * Feeds a RecyclerView with product cards shown as a plain or detailed list or as a plain or
 * detailed grid. It appends a white filler cell to pad a short last grid row, and a progress-bar
 * cell while fewer cards are held than the reported total. Binding the progress-bar cell asks the
 * weakly held delegate for more cards, which come back through setItems or addItems. Card button
 * taps pass through this adapter, which marks the card's article in a per-action pending set
 * before forwarding the tap. Those sets drive the busy state of the buttons on every bind and are
 * emptied by setItems, by dropping the delegate, or per article by the reset methods and
 * checkItems.
 */
package com.brimeto.ui.fragments.items.itemsList;

import android.content.res.Configuration;
import android.graphics.Color;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;

import com.brimeto.AppContextHolder;
import com.brimeto.R;
import com.brimeto.core.data.item.ItemCard;
import com.brimeto.core.CoreUtils;
import com.brimeto.ui.customViews.ListProgressBarView;
import com.brimeto.ui.customViews.UpdatedListItem;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;

@SuppressWarnings("unused")
public class UpdatedItemsListAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> implements UpdatedListItem.ItemActionListener {

    /**
     * View type codes that getItemViewType returns and onCreateViewHolder switches on.
     */
    public static final int VIEW_TYPE_LIST_ITEM = 1;
    public static final int VIEW_TYPE_GRID_ITEM = 2;
    public static final int VIEW_TYPE_EMPTY_GRID_ITEM = 3;
    public static final int VIEW_TYPE_PROGRESS_BAR = 0;

    private static final String TAG = UpdatedItemsListAdapter.class.getSimpleName();
    /**
     * Cards in display order; adapter positions below items.size() map one to one to indexes here,
     * and filler or spinner cells only ever follow them. Null until the first setItems.
     */
    private ArrayList<ItemCard> items;
    private Mode mode = Mode.LIST;
    /**
     * Total number of cards the source reports; while items.size() differs from it a trailing
     * spinner cell is counted.
     */
    private long totalItemsCount;
    /**
     * Time of the last setItems or addItems call, exposed through getDateOfActuality.
     */
    private Date dateOfActuality;

    /**
     * Held weakly so the adapter does not keep its owner alive; every forwarding method checks for
     * null, so taps are silently dropped once the delegate is gone.
     */
    private WeakReference<UpdatedItemsListAdapterDelegate> delegate = new WeakReference<>(null);
    private String parentScreenName;

    /**
     * Articles whose favorite, buy or compare request is pending; a card whose article is in a set
     * is bound with that button in its progress state.
     */
    private HashSet<Integer> itemsInFavoritesProcess = new HashSet<>();
    private HashSet<Integer> itemsInBuyProcess = new HashSet<>();
    private HashSet<Integer> itemsInComparisonProcess = new HashSet<>();
    /**
     * Adapter position highlighted in GRID mode only; -1 means none.
     */
    private int currentSelectedPosition = -1;

    public UpdatedItemsListAdapter(String parentScreenName) {
        this.parentScreenName = parentScreenName;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(final ViewGroup parent, final int viewType) {

        RecyclerView.ViewHolder vh;
        // The default branch covers VIEW_TYPE_EMPTY_GRID_ITEM as well as any unknown type,
        // building a blank white full-width view.
        switch (viewType) {

            case VIEW_TYPE_LIST_ITEM:
                final UpdatedListItem view = new UpdatedListItem(AppContextHolder.context);
                vh = new ListItemViewHolder(view);
                break;
            case VIEW_TYPE_GRID_ITEM:
                // The grid card's layout mode is fixed from the adapter mode at creation, but
                // onBindViewHolder sets it again, so recycled holders follow later setMode calls.
                final UpdatedListItem gridView = new UpdatedListItem(AppContextHolder.context, mode.equals(Mode.GRID_DETAILED) ? UpdatedListItem.Mode.GRID_DETAILED : UpdatedListItem.Mode.GRID);
                vh = new GridItemViewHolder(gridView);
                break;
            default:
                final ViewGroup.LayoutParams mLayoutParams = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                final View emptyView = new View(AppContextHolder.context);
                emptyView.setLayoutParams(mLayoutParams);
                emptyView.setBackgroundColor(Color.WHITE);
                vh = new EmptyGridItemViewHolder(emptyView);
                break;
            case VIEW_TYPE_PROGRESS_BAR:
                final ListProgressBarView progressBarView = new ListProgressBarView(AppContextHolder.context);
                vh = new ProgressBarViewHolder(progressBarView);
                break;
        }
        return vh;
    }

    /**
     * Real cards are rebound from the pending sets every time, so a button's busy state survives
     * recycling and scrolling.
     */
    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        if (holder instanceof ListItemViewHolder) {

            final ItemCard item = items.get(position);
            // Writes the list name and position onto the ItemCard object itself, so the card
            // carries where it was shown when it is later passed to the delegate.
            item.listName = parentScreenName;
            item.position = position;
            ((ListItemViewHolder) holder).listItem.setItem(item);
            ((ListItemViewHolder) holder).listItem.setDelegate(this);

            ((ListItemViewHolder) holder).listItem.setFavoriteButtonInProgressState(itemsInFavoritesProcess.contains(item.article));

            ((ListItemViewHolder) holder).listItem.setBuyButtonInProgressState(itemsInBuyProcess.contains(item.article));

            ((ListItemViewHolder) holder).listItem.setCompareButtonInProgressState(itemsInComparisonProcess.contains(item.article));

            // List cards are never drawn selected.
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

            final ItemCard item = items.get(position);
            item.listName = parentScreenName;
            item.position = position;
            ((GridItemViewHolder) holder).listItem.setItem(item);
            ((GridItemViewHolder) holder).listItem.setDelegate(this);

            ((GridItemViewHolder) holder).listItem.setFavoriteButtonInProgressState(itemsInFavoritesProcess.contains(item.article));
            ((GridItemViewHolder) holder).listItem.setBuyButtonInProgressState(itemsInBuyProcess.contains(item.article));
            ((GridItemViewHolder) holder).listItem.setCompareButtonInProgressState(itemsInComparisonProcess.contains(item.article));

            switch (mode) {
                case GRID:
                    ((GridItemViewHolder) holder).listItem.setMode(UpdatedListItem.Mode.GRID);
                    // Only the plain grid shows selection; after setCurrentSelectedPosition(3) the
                    // card at position 3 is drawn selected and every other card is cleared.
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
        } else {

            // Binding the spinner cell means the user has reached the end of the loaded cards, so
            // the delegate is asked for more; the filler cell needs no binding.
            if (holder instanceof ProgressBarViewHolder) {
                if (delegate.get() != null) {
                    delegate.get().userScrolledToBottom();
                }
            }
        }
    }

    /**
     * Decides the kind of cell at a position, in step with getItemCount. In GRID on a phone (span
     * 2) with 5 of 20 cards loaded, the count is 7: positions 0 to 4 are cards, 5 is filler, and
     * 6, being last while 5 differs from 20, is the spinner. With 5 of 5 loaded the count is 6,
     * and the last position 5 is filler since 5 is not below items.size().
     */
    @Override
    public int getItemViewType(int position) {
        int type = VIEW_TYPE_LIST_ITEM;
        //Обработка видов последнего элемента ленты (с progressBar, например)
        if (position == getItemCount() - 1) {

            //Если загружены не все элементы, то отображаем спинер
            if (items == null || (items != null && items.size() != totalItemsCount)) {
                return VIEW_TYPE_PROGRESS_BAR;
            }
            //Если ничего не грузится, то проверяем режим
            else {

                // Last position with everything loaded: a card if it still lies inside the list,
                // otherwise the filler closing a short row.
                if (mode.equals(Mode.GRID) || mode.equals(Mode.GRID_DETAILED))
                    return (position < items.size() ? VIEW_TYPE_GRID_ITEM : VIEW_TYPE_EMPTY_GRID_ITEM);

                return type;
            }
        } else {

            //Обработка видов остального списка для сетки
            if (mode.equals(Mode.GRID) || mode.equals(Mode.GRID_DETAILED)) {
                type = VIEW_TYPE_GRID_ITEM;

                //Случай, когда последний ряд не заполнен до конца
                if (position >= items.size()) {
                    type = VIEW_TYPE_EMPTY_GRID_ITEM;
                }
            } else {
                type = VIEW_TYPE_LIST_ITEM;
            }
        }
        return type;
    }

    /**
     * Counts the cards plus at most one filler and one spinner; an empty or null list yields 0, so
     * no spinner is counted even if totalItemsCount is positive.
     */
    @Override
    public int getItemCount() {
        int itemsCount = 0;

        if (items != null && !items.isEmpty()) {
            itemsCount = items.size();

            // A single filler cell is counted whatever the gap; getEmptyGridItemSpan gives how
            // many columns it must cover.
            boolean needToAddEmptyItems = (mode.equals(Mode.GRID) || mode.equals(Mode.GRID_DETAILED)) && items.size() % getSpanCount() != 0;
            if (needToAddEmptyItems) {
                itemsCount++;
            }

            // items is non-null here, so the spinner depends only on the held count differing from
            // the reported total.
            boolean needToAddSpinner = items == null || items.size() != totalItemsCount;
            if (needToAddSpinner) {
                itemsCount++;
            }
        }

        return itemsCount;
    }

    /**
     * The delegate receives the tapped card together with the list field held here.
     */
    @Override
    public void itemClicked(ItemCard item) {
        if (delegate.get() != null) {
            delegate.get().itemClicked(item, items);
        }
    }

    /**
     * Marked pending before forwarding so the next bind shows the favorite button busy; it stays
     * marked until resetFavoritesButton, setItems or setDelegate(null).
     */
    @Override
    public void addToFavoritesButtonClicked(ItemCard item) {
        itemsInFavoritesProcess.add(item.article);

        if (delegate.get() != null) {
            delegate.get().addToFavoritesButtonClicked(item);
        }
    }

    /**
     * Removal uses the same pending set as adding, since both act on the same favorite button.
     */
    @Override
    public void removeFromFavoritesButtonClicked(ItemCard item) {
        itemsInFavoritesProcess.add(item.article);

        if (delegate.get() != null) {
            delegate.get().removeFromFavoritesButtonClicked(item);
        }
    }

    /**
     * Preorder cards are forwarded without being marked pending, so their buy button is not put in
     * the busy state.
     */
    public void buyButtonClicked(ItemCard item) {
        //Если товар не предзаказ, то блокируем кнопку и ждем
        if (!item.isPreorder())
            itemsInBuyProcess.add(item.article);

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

    /**
     * Only forwarded; nothing is marked pending for opening the comparison screen.
     */
    @Override
    public void openCompareScreenForItem(ItemCard item) {
        if (delegate.get() != null) {
            delegate.get().openCompareScreenForItem(item);
        }
    }

    /**
     * Passing null wipes all three pending sets, so every button is bound idle at its next bind;
     * no redraw is requested here.
     */
    public void setDelegate(UpdatedItemsListAdapterDelegate delegate) {
        this.delegate = new WeakReference<>(delegate);

        //Если делегат сброшен, то все операции надо распрцессить и убрать из пулов процессов
        if (this.delegate.get() == null) {
            itemsInFavoritesProcess.clear();
            itemsInBuyProcess.clear();
            itemsInComparisonProcess.clear();
        }
    }

    /**
     * Pending sets are always cleared, but the list and total are only replaced, with a full
     * redraw, when the new list is null, none is held yet, or the lists differ by
     * ArrayList.equals. Passing an equal list keeps the old totalItemsCount. The list is kept by
     * reference.
     */
    public void setItems(ArrayList<ItemCard> items, long totalItemsCount) {
        this.dateOfActuality = new Date();

        itemsInFavoritesProcess.clear();
        itemsInBuyProcess.clear();
        itemsInComparisonProcess.clear();

        if (items == null || this.items == null || !this.items.equals(items)) {
            this.items = items;
            this.totalItemsCount = totalItemsCount;
            notifyDataSetChanged();
        }
    }

    public ArrayList<ItemCard> getItems() {
        return items;
    }

    /**
     * Appends in place to the ArrayList object that was given to setItems, so that caller's list
     * grows too, and keeps the pending sets. With no list held it falls back to setItems, which
     * clears them.
     */
    public void addItems(ArrayList<ItemCard> itemsToAdd, long totalItemsCount) {
        if (this.items == null) {
            setItems(itemsToAdd, totalItemsCount);
        } else {
            this.dateOfActuality = new Date();

            items.addAll(itemsToAdd);
            this.totalItemsCount = totalItemsCount;
            notifyDataSetChanged();
        }
    }

    /**
     * Number of actual cards, excluding the filler and spinner cells that getItemCount adds.
     */
    public int getRealItemsCount() {
        return (this.items != null) ? this.items.size() : 0;
    }

    /**
     * A full redraw rebinds both the previously and the newly highlighted cell.
     */
    public void setCurrentSelectedPosition(int currentSelectedPosition) {
        this.currentSelectedPosition = currentSelectedPosition;
        notifyDataSetChanged();
    }

    public void clear() {
        setItems(null, 0);
    }

    public Date getDateOfActuality() {
        return dateOfActuality;
    }

    /**
     * A full redraw is needed because the mode changes both the cell types and the filler count.
     */
    public void setMode(Mode mode) {
        this.mode = mode;
        notifyDataSetChanged();
    }

    public Mode getMode() {
        return mode;
    }


    /**
     * Columns per row. The condition groups as (phone and GRID) or GRID_DETAILED; any other case
     * returns 1, which includes the list modes and a tablet in plain GRID. Otherwise a tablet gets
     * 4 columns in landscape and 3 in portrait, and a phone gets 2.
     */
    public int getSpanCount() {
        final int orientation = AppContextHolder.context.getResources().getConfiguration().orientation;

        if (!(!CoreUtils.isTablet() && Mode.GRID.equals(mode) || Mode.GRID_DETAILED.equals(mode))) {
            return 1;
        }

        if (CoreUtils.isTablet()) {
            return (orientation == Configuration.ORIENTATION_LANDSCAPE) ? 4 : 3;
        }

        return 2;
    }

    /**
     * Columns the filler must cover to finish the last row; for 10 cards over 4 columns it returns
     * 4 - 2 = 2. With no cards it returns 1.
     */
    public int getEmptyGridItemSpan() {
        return (items != null && !items.isEmpty()) ? (getSpanCount() - (items.size() % getSpanCount())) : 1;
    }

    /**
     * Brings the buy-pending set in line with the articles now in the cart. A card in the cart is
     * kept marked pending and a card no longer in the cart is released. Only cards whose state
     * changed are redrawn one by one. Returns at once when no cards are held.
     */
    public void checkItems(ArrayList<Integer> itemsArticles) {
        if (items == null || !(items != null && !items.isEmpty()))
            return;

        //Пробегаем по всем товарам, которые есть
        for (ItemCard itemCard : items) {

            //Проверяем, что товар уже добавлен как находящийся в процессе добавления в корзину
            boolean containsInBuyProcess = itemsInBuyProcess.contains(itemCard.article);

            //Проверяем, что товар находится в корзине
            boolean containsInCart = itemsArticles.contains(itemCard.article);

            boolean addedOrRemovedFromBuyProcess = false;

            //Если товар находится в корзине, а его не отображаем все еще, как в процессе добавления в корзину
            if (containsInCart && !containsInBuyProcess) {
                itemsInBuyProcess.add(itemCard.article);
                addedOrRemovedFromBuyProcess = true;
            }
            //Если товар не находится в корзине, а отображают, что он все еще добавляется, то убираем из обработки
            if (!containsInCart && containsInBuyProcess) {
                itemsInBuyProcess.remove(itemCard.article);
                addedOrRemovedFromBuyProcess = true;
            }

            //Если что-то изменилось, то перерисовываем только 1 ячейку
            if (addedOrRemovedFromBuyProcess) {
                // A card's index in items equals its adapter position, because extra cells only
                // follow the cards.
                final int position = getItemPosition(itemCard.article);
                if (position != -1) {
                    notifyItemChanged(position);
                }
            }
        }
    }

    /**
     * Buy-pending state is cleared only when cards are held, but a full redraw happens whenever a
     * list is held, even an empty one.
     */
    public void resetAllBuyButtons() {
        if (items != null) {
            if (items != null && !items.isEmpty()) {
                itemsInBuyProcess.clear();
            }
            notifyDataSetChanged();
        }
    }

    /**
     * Releases one article and redraws only its cell; an article not in the list is released
     * without a redraw.
     */
    public void resetFavoritesButton(int article) {
        itemsInFavoritesProcess.remove(article);

        final int position = getItemPosition(article);
        if (position != -1) {
            notifyItemChanged(position);
        }
    }

    public void resetBuyButton(int article) {
        itemsInBuyProcess.remove(article);

        final int position = getItemPosition(article);
        if (position != -1) {
            notifyItemChanged(position);
        }
    }

    public void resetCompareButton(int article) {
        itemsInComparisonProcess.remove(article);

        final int position = getItemPosition(article);
        if (position != -1) {
            notifyItemChanged(position);
        }
    }

    /**
     * Linear scan returning the first card with this article, or -1 when there is none or no list
     * is held; later duplicates of an article are never found.
     */
    private int getItemPosition(int article) {
        if (items != null) {
            for (int i = 0; i < items.size(); i++) {
                final ItemCard item = items.get(i);
                if (item.article == article)
                    return i;
            }
        }
        return -1;
    }

    /**
     * List and grid holders wrap the same card view class; the separate holder classes let
     * onBindViewHolder tell the two layouts apart.
     */
    private static class ListItemViewHolder extends RecyclerView.ViewHolder {
        public final UpdatedListItem listItem;

        public ListItemViewHolder(UpdatedListItem view) {
            super(view);
            this.listItem = view;
        }
    }

    private static class GridItemViewHolder extends RecyclerView.ViewHolder {
        public final UpdatedListItem listItem;

        public GridItemViewHolder(UpdatedListItem view) {
            super(view);
            this.listItem = view;
        }
    }

    private static class EmptyGridItemViewHolder extends RecyclerView.ViewHolder {

        public EmptyGridItemViewHolder(View view) {
            super(view);
        }
    }

    /**
     * The spinner cell gets its gray background once, when the holder is created.
     */
    private static class ProgressBarViewHolder extends RecyclerView.ViewHolder {
        public final ListProgressBarView progressBarView;

        public ProgressBarViewHolder(ListProgressBarView view) {
            super(view);
            view.setBackgroundColor(ContextCompat.getColor(AppContextHolder.context, R.color.another_gray_color));
            this.progressBarView = view;
        }
    }

    /**
     * Receives the taps the adapter forwards and its request for more cards.
     */
    public interface UpdatedItemsListAdapterDelegate {
        void userScrolledToBottom();

        void itemClicked(ItemCard item, ArrayList<ItemCard> items);

        void buyButtonClicked(ItemCard item);

        void addToFavoritesButtonClicked(ItemCard item);

        void removeFromFavoritesButtonClicked(ItemCard item);

        void itemLoaded(ItemCard item);

        void addToCompareButtonClicked(ItemCard item);

        void openCompareScreenForItem(ItemCard item);
    }

    /**
     * Layout modes of the adapter; each carries a numeric code from 0 to 3, readable through
     * getCode.
     */
    public enum Mode {
        LIST(0), LIST_DETAILED(1), GRID(2), GRID_DETAILED(3);

        int code;

        Mode(int code) {
            this.code = code;
        }

        public int getCode() {
            return code;
        }
    }
}
