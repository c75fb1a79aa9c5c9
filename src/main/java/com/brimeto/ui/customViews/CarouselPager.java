package com.brimeto.ui.customViews;

import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Handler;
import android.os.Message;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;
import android.view.ViewGroup;

import com.brimeto.AppContextHolder;
import com.brimeto.core.CoreUtils;
import com.brimeto.core.GoogleTagTracker;
import com.brimeto.core.NotificationCenter;
import com.brimeto.core.data.item.ItemCard;
import com.brimeto.ui.fragments.mainScreen.HeroItemView;

import java.lang.ref.WeakReference;
import java.util.ArrayList;

/**
 * Horizontal RecyclerView that shows one of three adapters at a time: CarouselPagerAdapter
 * (showCarouselItems), ViewedItemsAdapter (showViewedItems) or CarouselAdapter (showItems).
 * Whichever show method ran last sets items, listName and itemWidth for all of them. Card clicks
 * from every adapter end up in onArticleClicked.
 */
public class CarouselPager extends RecyclerView implements CarouselItemView.CarouselItemDelegate {

    private static final String LOG_TAG = CarouselPager.class.getSimpleName();
    /**
     * Converted once, when the class loads. It is the left margin of every card and the extra
     * right margin of the last card.
     */
    private static final int CARD_MARGIN = CoreUtils.dpToPx(8.0);

    /**
     * Starts as an empty reference rather than null, so delegate.get() checks never throw before a
     * delegate is set.
     */
    private WeakReference<CarouselPagerListener> delegate = new WeakReference<>(null);
    private CarouselPagerAdapter pagerAdapter = new CarouselPagerAdapter();
    private ViewedItemsAdapter viewedItemsAdapter = new ViewedItemsAdapter();
    private CarouselAdapter carouselAdapter;

    private ArrayList<ItemCard> items;
    private String listName;
    private int itemWidth;
    private MessageHandler messageHandler = new MessageHandler();
    private int textSize;
    private Typeface typeface;

    public CarouselPager(Context context) {
        this(context, null);
    }

    public CarouselPager(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public CarouselPager(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);

        setup();   // Set up the horizontal layout manager
    }

    private void setup() {

        final CustomLinearLayoutManager linearLayoutManager =
                new CustomLinearLayoutManager(AppContextHolder.context);
        linearLayoutManager.setOrientation(LinearLayoutManager.HORIZONTAL);
        setLayoutManager(linearLayoutManager);

        // The pager's own size does not depend on adapter contents. After itemWidth changes, the
        // show methods call requestLayout explicitly.
        setHasFixedSize(true);

        CoreUtils.disableOverScroll(this);
    }


    /**
     * Delegate setup/cleanup.
     * @param aDelegate interface implementation or null if disconnecting
     */
    public void setDelegate(CarouselPagerListener aDelegate) {

        // Passing null tears everything down. The handler is unregistered and later recreated only
        // by showViewedItems.
        // Adapters are nulled and later recreated only by showCarouselItems, showViewedItems or
        // showItems.
        this.delegate = new WeakReference<>(aDelegate);
        if (aDelegate == null) {
            NotificationCenter.getInstance().removeHandler(messageHandler);
            messageHandler = null;
            setAdapter(null);
            pagerAdapter = null;
            viewedItemsAdapter = null;
            carouselAdapter = null;
            removeAllViews();
        }
    }


    /**
     * Sets text size for the item cards.
     * @param textSize Text size
     */
    public void setTextSize(final int textSize) {

        this.textSize = textSize;
    }


    /**
     * Sets typeface for the item cards.
     * @param typeface Typeface to set.
     */
    public void setTypeface(final Typeface typeface) {

        this.typeface = typeface;
    }


    /**
     * @return Number of items in list.
     */
    public int getItemsCount() {

        if (items == null) {
            return 0;
        }
        return items.size();
    }


    /**
     * @return ArrayList of items, based upon which the list is currently built.
     */
    public ArrayList<ItemCard> getItems() {

        // This is the same list object that was passed to the last show method, not a copy.
        return items;
    }


    /**
     * Clear CarouselPager and its adapters.
     */
    public void clearAll() {

        // Adapters are kept and only emptied, so a later show method reuses them.
        items = null;

        if (pagerAdapter != null) {
            pagerAdapter.setItems(null, null, false);
            pagerAdapter.clearViews();
            pagerAdapter.notifyDataSetChanged();
        }
        if (carouselAdapter != null) {
            carouselAdapter.setItems(null);
            carouselAdapter.clearViews();
            carouselAdapter.notifyDataSetChanged();
        }
        if (viewedItemsAdapter != null) {
            viewedItemsAdapter.setItemsAndListName(null, null);
            viewedItemsAdapter.clearViews();
            viewedItemsAdapter.notifyDataSetChanged();
        }
    }


    /**
     * Binds list to the CarouselPagerAdapter, that shows multiple carousel items in one line.
     * @param products List of items of type {@link ItemCard}
     * @param list List name for delegate
     * @param theme Theme passed to the item cards
     * @param hasBanner Expanded flag passed to the item cards
     */
    public void showCarouselItems(final ArrayList<ItemCard> products,
                                  final String list,
                                  final String theme,
                                  final boolean hasBanner) {

        items = products;
        listName = list;
        // Width must be computed before the adapter is set, because card holders read itemWidth
        // when they are created and bound.
        itemWidth = computeItemWidth(getNumberOfCarouselItemsToShow());

        requestLayout();

        // pagerAdapter is null after setDelegate(null).
        if (pagerAdapter == null) {
            pagerAdapter = new CarouselPagerAdapter();
        } else {
            pagerAdapter.clearViews();
        }
        // Set before setItems, whose notifyDataSetChanged leads to rebinds that read these values.
        pagerAdapter.setTextSize(textSize);
        pagerAdapter.setTypeface(typeface);
        pagerAdapter.setItems(items, theme, hasBanner);
        setAdapter(pagerAdapter);
    }


    /**
     * Binds list to the {@link ViewedItemsAdapter}, that shows recently viewed items and,
     * for lists of at least 100 items, a loading view at the end.
     * @param products List of items of type {@link ItemCard}
     * @param list List name for delegate
     * @param theme Theme passed to the item cards
     */
    public void showViewedItems(final ArrayList<ItemCard> products,
                                final String list,
                                final String theme) {

        items = products;
        listName = list;
        itemWidth = computeItemWidth(getNumberOfCarouselItemsToShow());

        requestLayout();

        if (messageHandler == null) {
            messageHandler = new MessageHandler();
        }
        if (viewedItemsAdapter == null) {
            viewedItemsAdapter = new ViewedItemsAdapter();
        } else {
            viewedItemsAdapter.clearViews();
        }
        viewedItemsAdapter.setTextSize(textSize);
        viewedItemsAdapter.setTypeface(typeface);
        viewedItemsAdapter.setItemsAndListName(products == null ? null : new ArrayList<>(products), theme);
        // A list of at least 100 products is taken as a full page, so a trailing loading cell is
        // shown. Binding that cell asks the delegate for more.
        viewedItemsAdapter.setLoadMoreEnabled(products != null && products.size() >= 100);
        setAdapter(viewedItemsAdapter);
    }


    /**
     * Extends recently viewed items list. Duplicate items are not filtered.
     * @param products List of items of type {@link ItemCard}
     */
    public void appendViewedItems(ArrayList<ItemCard> products) {

        // products must not be null; clone() on it throws NullPointerException.
        if (items == null) {
            items = new ArrayList<>();
        }
        items.addAll((ArrayList) products.clone());

        if (viewedItemsAdapter != null) {
            // A batch of fewer than 100 is treated as the last page and removes the loading cell.
            if (products.size() < 100) {
                viewedItemsAdapter.setLoadMoreEnabled(false);
            } else {
                viewedItemsAdapter.setLoadMoreEnabled(true);
            }
            viewedItemsAdapter.appendItems((ArrayList)products.clone());
        }
    }


    /**
     * Binds list to the CarouselAdapter, that shows multiple items in one line.
     * @param products List of items of type {@link ItemCard}
     * @param list List name for delegate
     */
    public void showItems(final ArrayList<ItemCard> products,
                          final String list) {

        items = products;
        listName = list;
        // Two cards per width. Only landscape tablets use the longer screen side. Example: a 1080
        // px short side with CARD_MARGIN 24 px gives (1080 - 3 * 24) / 2 = 504 px.
        if (!CoreUtils.isTablet()) {
            itemWidth = computeItemWidth((float)2);

        } else if (getResources().getConfiguration().orientation
                == Configuration.ORIENTATION_LANDSCAPE) {

            itemWidth = computeMaxItemWidth((float)2);
        } else {
            itemWidth = computeItemWidth((float)2);

        }

        requestLayout();


        // Unlike the other two adapters, this one is recreated on every call.
        carouselAdapter = new CarouselAdapter();
        carouselAdapter.setItems(items);
        setAdapter(carouselAdapter);

    }


    /**
     * Updates in-progress status for the pager adapter.
     * @param articles {@link java.util.ArrayList} of articles, that are currently working in background.
     */
    public void setInProgressArticles(ArrayList<Integer> articles) {

        if (pagerAdapter != null) {
            pagerAdapter.markInProgress(articles);
        }
    }


    /**
     * Item click callback of {@link CarouselItemView}.
     * @param article Article of clicked item used to determine the index of item in the items list
     */
    @Override
    public void onArticleClicked(int article) {

        // Finds the first item with the clicked article. If none matches, index 0 is reported.
        if (delegate.get() != null && items != null) {
            int index = 0;
            for (int i = 0; i < items.size(); ++i) {
                if (items.get(i).article == article) {
                    index = i;
                    break;
                }
            }
            delegate.get().openItemsFromCarouselClicked(items, index, listName);
        }
    }


    /**
     * Gives the visible count of carousel items.
     * @return Floating point number of displayed carousel items, which may include a partially
     *         visible item, used for calculation of the carousel item width.
     */
    private float getNumberOfCarouselItemsToShow() {

        // The fractional count leaves part of the next card visible at the edge.
        final float result;
        if (CoreUtils.isTablet()) {
            result = 3.6f;
        } else {
            result = 2.8f;
        }
        return result;
    }


    /**
     * Computes width in pixels of a single carousel item by the following formula:
     *      itemWidth = (min(screenWidth, screenHeight)
     *                   - (round(displayedItems) + 1) * CARD_MARGIN) / displayedItems
     *
     * Every card has a left margin of CARD_MARGIN, the last card also a right margin of CARD_MARGIN.
     *
     * @param displayedItems Number of items as floating point to show on the carousel
     * @return Computed carousel item width
     */
    private int computeItemWidth(final float displayedItems) {

        // Example: a phone uses 2.8, rounded to 3, so there are 4 margins. With a 1080 px short
        // side and 24 px margin: (1080 - 96) / 2.8 = 351.4, truncated to 351. Using the shorter
        // side keeps the width the same in both orientations.
        final int leftAndRightMargins = (int) Math.round((double) displayedItems) + 1;
        return (int) ((float)(Math.min(CoreUtils.getScreenWidth(), CoreUtils.getScreenHeight())
                - leftAndRightMargins * CARD_MARGIN) / displayedItems);
    }


    /**
     * Same function as the previous one, but uses width equal to the max value
     * from the screen size. Used for tablets in landscape orientation.
     * @param displayedItems same as in previous function
     * @return Computed carousel item width
     */
    private int computeMaxItemWidth(final float displayedItems) {

        // Example: 2 items on a 1920 px long side with 16 px margin give (1920 - 48) / 2 = 936.
        final int leftAndRightMargins = (int) Math.round((double) displayedItems) + 1;
        return (int) ((float)(Math.max(CoreUtils.getScreenWidth(), CoreUtils.getScreenHeight())
                - leftAndRightMargins * CARD_MARGIN) / displayedItems);
    }


    /**
     * Pager listener.
     */
    public interface CarouselPagerListener {

        public void itemLoaded(ItemCard item);

        /**
         * Called each time the loading cell is bound, with the number of items loaded so far.
         */
        public void userScrolledViewedItemsListToLimit(int actualCount);

        /**
         * Receives the full current list and the index of the clicked item.
         */
        public void openItemsFromCarouselClicked(ArrayList<ItemCard> allItems,
                                                 int indexOfParticularItem, String list);
    }


    /**
     * Handler refreshing the viewed items list on the main thread.
     */
    private class MessageHandler extends Handler {

        /**
         * Created by the field initializer, or by showViewedItems after setDelegate(null), with
         * Handler's no-argument constructor, so it runs on the looper of the thread that creates it.
         * Any message triggers a full refresh;
         * its content is ignored.
         */
        @Override
        public void handleMessage(Message msg) {

            super.handleMessage(msg);
            // The adapter is null after setDelegate(null).
            if (viewedItemsAdapter != null) {
                viewedItemsAdapter.notifyDataSetChanged();
            }
        }
    }


    /**
     * Shows {@link HeroItemView}s in one line.
     */
    private class CarouselAdapter extends RecyclerView.Adapter<CarouselAdapter.CarouselViewHolder> {

        private ArrayList<ItemCard> items;

        @Override
        public CarouselViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {

            return createCardHolder(parent, viewType);
        }

        @Override
        public void onBindViewHolder(CarouselViewHolder holder, int position) {

            bindCardHolder(holder, position);
        }

        @Override
        public int getItemCount() {

            return items != null ? items.size() : 0;
        }

        public void setItems(ArrayList<ItemCard> items) {

            this.items = items;
            notifyDataSetChanged();
        }

        public CarouselViewHolder createCardHolder(ViewGroup parent, int viewType) {

            final HeroItemView cardView = new HeroItemView(AppContextHolder.context);
            // itemWidth is read at creation and again on bind, because recycled holders may
            // predate a width change.
            cardView.setLayoutParams(new RecyclerView.LayoutParams(itemWidth, ViewGroup.LayoutParams.WRAP_CONTENT));
            return new CarouselViewHolder(cardView);
        }

        public void bindCardHolder(CarouselViewHolder holder, int position) {

            final RecyclerView.LayoutParams layoutParams = (RecyclerView.LayoutParams) holder.cardView.getLayoutParams();
            layoutParams.width = itemWidth;
            layoutParams.leftMargin = CARD_MARGIN;
            // Clamps the position to the last index.
            if (position >= items.size() - 1) {
                position = items.size() - 1;
            }
            if (position == items.size() - 1) {
                layoutParams.rightMargin = CARD_MARGIN;
            } else {
                layoutParams.rightMargin = 0;
            }
            holder.cardView.setCardToShow(items.get(position));
        }

        public class CarouselViewHolder extends RecyclerView.ViewHolder {

            public HeroItemView cardView;

            public CarouselViewHolder(HeroItemView itemView) {

                super(itemView);
                cardView = itemView;
            }
        }

        /**
         * removeAllViews here is the pager's own method, since the adapter is not a ViewGroup.
         */
        private void clearViews() {

            removeAllViews();
        }
    }


    /**
     * Shows recently viewed {@link ItemCard}s, optionally followed by a loading view.
     */
    private class ViewedItemsAdapter extends RecyclerView.Adapter<ViewedItemsAdapter.ViewedItemsViewHolder>
                                     implements CarouselItemView.CarouselItemDelegate {

        private ArrayList<ItemCard> items;
        private String listName;
        private int textSize;
        private Typeface typeface;
        /**
         * When true, getItemCount adds one trailing loading cell after the items.
         */
        private boolean loadMoreEnabled = false;

        @Override
        public ViewedItemsViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {

            return createCardHolder(parent, viewType);
        }

        @Override
        public void onBindViewHolder(ViewedItemsViewHolder holder, int position) {

            bindCardHolder(holder, position);
        }

        @Override
        public int getItemCount() {

            int count = 0;
            if (items != null) {
                count += items.size();
            }
            if (loadMoreEnabled) {
                count += 1;   // View for the spinner
            }
            return count;
        }

        @Override
        public int getItemViewType(final int position) {

            // Type 1 (loading cell) is only ever the last position, and only while
            // loadMoreEnabled. createCardHolder relies on the same 0/1 values.
            if (position == getItemCount() - 1 && loadMoreEnabled) {
                return 1;   // View for the spinner
            }
            return 0;   // Default view
        }


        public void setTypeface(final Typeface typeface) {

            this.typeface = typeface;
        }


        public void setTextSize(final int textSize) {

            this.textSize = textSize;
        }

        public void setItemsAndListName(ArrayList<ItemCard> items, String theme) {

            this.items = items;
            // The theme argument is stored as listName and later passed to bind.
            this.listName = theme;
            notifyDataSetChanged();
        }

        /**
         * With no list yet, the batch becomes the list. Otherwise it is appended and the refresh
         * is posted through the handler. An empty batch posts nothing.
         */
        public void appendItems(ArrayList<ItemCard> products) {

            if (items == null) {

                setItemsAndListName(products, listName);
            } else {

                items.addAll(products);

                if (products.size() > 0) {

                    messageHandler.sendEmptyMessage(0);   // Update on the main thread
                }
            }
        }


        public void setLoadMoreEnabled(boolean loadMoreEnabled) {

            this.loadMoreEnabled = loadMoreEnabled;
            // After setDelegate(null) the handler is null, so only the flag changes.
            if (messageHandler != null) {
                messageHandler.sendEmptyMessage(0);   // Update on the main thread
            }
        }

        public ViewedItemsViewHolder createCardHolder(ViewGroup parent, int viewType) {

            if (viewType == 0) {
                final CarouselItemView cardView = new CarouselItemView(AppContextHolder.context);
                cardView.setDelegate(this);
                cardView.setLayoutParams(
                        new RecyclerView.LayoutParams(itemWidth, ViewGroup.LayoutParams.WRAP_CONTENT));
                return new ViewedItemsViewHolder(cardView);
            } else {
                final ListProgressBarView loadingView = new ListProgressBarView(AppContextHolder.context);
                loadingView.setBackgroundColor(Color.parseColor("#ffe8e8e8"));
                loadingView.setLayoutParams(
                        new RecyclerView.LayoutParams(itemWidth, ViewGroup.LayoutParams.WRAP_CONTENT));
                return new ViewedItemsViewHolder(loadingView);
            }
        }

        public void bindCardHolder(ViewedItemsViewHolder holder, int position) {

            // Nothing is bound for an empty list, including the loading cell, so the limit
            // callback does not fire.
            if (items == null || items.isEmpty()) {
                return;
            }

            final int cardMarginLeft, cardMarginRight;
            if (getItemViewType(position) == 1) {

                // The loading cell is square. Binding it is the signal that the user scrolled to
                // the end, and it may fire again on each rebind.
                final RecyclerView.LayoutParams layoutParams = (RecyclerView.LayoutParams) holder.loadingView.getLayoutParams();
                layoutParams.width = itemWidth;
                layoutParams.height = itemWidth;
                if (delegate.get() != null) {
                    delegate.get().userScrolledViewedItemsListToLimit(items.size());
                }
            } else {

                if (position >= items.size() - 1) {
                    position = items.size() - 1;
                }
                cardMarginLeft = CARD_MARGIN;
                // Non-last cards reset the right margin to 0, because a recycled holder may carry
                // the last card's margin.
                if (position == items.size() - 1) {
                    cardMarginRight = CARD_MARGIN;
                } else {
                    cardMarginRight = 0;
                }

                final RecyclerView.LayoutParams layoutParams = (RecyclerView.LayoutParams) holder.itemCardView.getLayoutParams();
                layoutParams.width = itemWidth;
                layoutParams.leftMargin = cardMarginLeft;
                layoutParams.rightMargin = cardMarginRight;

                final ItemCard item = items.get(position);
                // Overwrites tracking fields on the shared ItemCard each time it is bound. The
                // list name is a fixed label, not listName.
                item.position = GoogleTagTracker.clampNonNegative(position);
                item.listName = GoogleTagTracker.orNotSet("Вы смотрели");
                holder.itemCardView.bind(item, listName, false, false, false);

                holder.itemCardView.setTextSize(textSize);
                holder.itemCardView.setTypeface(typeface);

                // Exceptions from itemLoaded are logged and swallowed, so tracking never breaks
                // binding.
                if (delegate.get() != null) {
                    try {
                        delegate.get().itemLoaded(item);
                    } catch (Exception e) {
                        CoreUtils.logDebug(LOG_TAG, "GOOGLE TAG: error in CarouselPager.ViewedItemsApapter.ViewHolder.onBindViewHolder(): "
                                + e.getMessage());
                    }
                }
            }
        }

        /**
         * Exactly one of itemCardView and loadingView is set, depending on the constructor used.
         */
        public class ViewedItemsViewHolder extends RecyclerView.ViewHolder {

            public CarouselItemView itemCardView;
            public ListProgressBarView loadingView;

            public ViewedItemsViewHolder(CarouselItemView itemView) {

                super(itemView);
                itemCardView = itemView;
            }

            public ViewedItemsViewHolder(ListProgressBarView v) {

                super(v);
                loadingView = v;
            }
        }


        private void clearViews() {

            removeAllViews();
        }


        /**
         * CarouselItemDelegate method. Handled here.
         * @param article Article of clicked item
         */
        @Override
        public void onArticleClicked(int article) {

            CarouselPager.this.onArticleClicked(article);
        }
    }


    /**
     * Carousel adapter showing {@link com.brimeto.ui.customViews.CarouselItemView}s
     * with a buy button in-progress state.
     */
    private class CarouselPagerAdapter extends RecyclerView.Adapter<CarouselPagerAdapter.CarouselPagerViewHolder>
                                       implements CarouselItemView.CarouselItemDelegate {

        private ArrayList<ItemCard> items;
        private String listName;
        private boolean expanded;
        private int textSize;
        /**
         * Articles whose buy button shows progress. setItems empties it.
         */
        private ArrayList<Integer> inProgressArticles = new ArrayList<>();
        private Typeface typeface;


        @Override
        public CarouselPagerViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {

            return createCardHolder(parent, viewType);
        }


        @Override
        public void onBindViewHolder(CarouselPagerViewHolder holder, int position) {

            bindCardHolder(holder, position);
        }


        @Override
        public int getItemCount() {

            return items != null ? items.size() : 0;
        }


        public void setItems(ArrayList<ItemCard> items, String theme, boolean expanded) {

            this.items = items;
            this.expanded = expanded;
            this.listName = theme;
            inProgressArticles.clear();
            notifyDataSetChanged();
        }


        public void setTextSize(final int textSize) {

            this.textSize = textSize;
        }

        public void setTypeface(final Typeface typeface) {

            this.typeface = typeface;
        }


        /**
         * Diffs articles against the current progress set and notifies only the positions that
         * changed. Articles not in items are ignored. articles must be non-null whenever items is
         * non-empty.
         */
        public void markInProgress(ArrayList<Integer> articles) {

            if (items == null || items.isEmpty()) {
                return;
            }
            boolean inArr, inProc, changed;

            for (ItemCard pi: items) {
                changed = false;
                inProc = inProgressArticles.contains(pi.article);
                inArr = articles.contains(pi.article);
                if (inArr && !inProc) {
                    inProgressArticles.add(pi.article);
                    changed = true;
                }
                if (!inArr && inProc) {
                    // The cast selects remove(Object); an int argument would remove by index
                    // instead.
                    inProgressArticles.remove((Integer) pi.article);
                    changed = true;
                }
                if (changed) {
                    int pos = indexOfArticle(pi.article);
                    if (pos != -1) {
                        notifyItemChanged(pos);
                    }
                }
            }
        }


        public CarouselPagerViewHolder createCardHolder(ViewGroup parent, int viewType) {

            final RecyclerView.LayoutParams layoutParams = new RecyclerView.LayoutParams(
                    itemWidth, ViewGroup.LayoutParams.WRAP_CONTENT);
            final CarouselItemView cardView = new CarouselItemView(AppContextHolder.context);
            cardView.setLayoutParams(layoutParams);
            cardView.setDelegate(this);
            return new CarouselPagerViewHolder(cardView);
        }


        public void bindCardHolder(CarouselPagerViewHolder holder, int position) {

            if (items == null || items.isEmpty()) {
                return;
            }

            final int cardMarginLeft, cardMarginRight;

            if (position >= items.size() - 1) {
                position = items.size() - 1;
            }
            cardMarginLeft = CARD_MARGIN;
            if (position == items.size() - 1) {
                cardMarginRight = CARD_MARGIN;
            } else {
                cardMarginRight = 0;
            }

            final RecyclerView.LayoutParams layoutParams = (RecyclerView.LayoutParams) holder.cardView.getLayoutParams();
            layoutParams.width = itemWidth;
            layoutParams.leftMargin = cardMarginLeft;
            layoutParams.rightMargin = cardMarginRight;

            final ItemCard item = items.get(position);
            boolean isInProgress = inProgressArticles.contains(item.article);
            holder.cardView.bind(item, listName, true, expanded, !expanded);
            // Applied on every bind because recycled holders keep the previous card's state.
            holder.cardView.setBuyButtonInProgress(isInProgress);
            holder.cardView.setTextSize(textSize);
            holder.cardView.setTypeface(typeface);

            if (delegate.get() != null) {
                try {
                    // Tracking fields are set only when a delegate exists. They use the pager's
                    // listName, not this adapter's listName, which holds the theme.
                    item.position = GoogleTagTracker.clampNonNegative(position);
                    item.listName = GoogleTagTracker.orNotSet(CarouselPager.this.listName);
                    delegate.get().itemLoaded(item);
                } catch(Exception e) {
                    CoreUtils.logDebug(LOG_TAG, "GOOGLE TAG: error in CarouselPager.CarouselPagerAdapter.ViewHolder.onBindViewHolder(): "
                    + e.getMessage());
                }
            }
        }

        public class CarouselPagerViewHolder extends RecyclerView.ViewHolder {

            public CarouselItemView cardView;

            public CarouselPagerViewHolder(CarouselItemView itemView) {

                super(itemView);
                cardView = itemView;
            }
        }


        public void clearViews() {

            removeAllViews();
        }


        /**
         * Returns the first matching index, or -1 for a missing article or an empty list.
         */
        private int indexOfArticle(int article) {

            if (items == null || items.isEmpty()) {
                return -1;
            }

            int i = 0;
            for (ItemCard pi : items) {
                if (pi.article == article) {
                    return i;
                }
                i++;
            }

            return -1;
        }


        /**
         * Item click callback of {@link CarouselItemView}.
         * @param article Article of clicked item used to determine the index of item in the items list
         */
        @Override
        public void onArticleClicked(int article) {

            CarouselPager.this.onArticleClicked(article);
        }
    }
}
