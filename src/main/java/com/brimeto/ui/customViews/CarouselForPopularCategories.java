/*
 * Shows a list of categories as a horizontal strip of `GridCell` tiles, four per screen width,
 * with each tile's height scaled to keep the dimension-resource aspect ratio. `setGroupToShow`
 * first computes the tile size and the strip height, then hands the list to the adapter, which
 * builds cells at that size. A tap on a tile reports its category, its position and the fixed
 * screen name to a listener held only weakly, so the caller must keep its own reference to that
 * listener.
 */
package com.brimeto.ui.customViews;

import android.content.Context;
import android.support.v7.widget.DefaultItemAnimator;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;

import com.brimeto.AppContextHolder;
import com.brimeto.R;
import com.brimeto.core.CoreUtils;
import com.brimeto.core.data.catalog.Category;
import com.brimeto.ui.fragments.catalog.cell.GridCell;

import java.lang.ref.WeakReference;
import java.util.ArrayList;

public class CarouselForPopularCategories extends RecyclerView {

    private static final String TAG = CarouselForPopularCategories.class.getSimpleName();

    /**
     * Read from resources once, when the class loads. They serve only as the reference ratio for
     * scaling, not as the drawn size.
     */
    private static final int cellWidth = (int) AppContextHolder.context.getResources().getDimension(R.dimen.catalog_grid_cell_width);
    private static final int cellHeight = (int) AppContextHolder.context.getResources().getDimension(R.dimen.catalog_grid_cell_height);

    /**
     * Starts with a null referent, so taps before `setDelegate` is called are ignored.
     */
    private WeakReference<CategorySelectionListener> delegateRef = new WeakReference<>(null);
    private ArrayList<Category> groupItems = null;
    private CategoryAdapter adapter;
    /**
     * Set by `setGroupToShow` and read when the adapter creates holders. The adapter only creates
     * holders once it has items, which it receives after these are set.
     */
    private int cellWidthPx;
    private int cellHeightPx;
    private final String screenName = "PopularCategories";

    public interface CategorySelectionListener {
        void onCategorySelected(Category category, int position, String screenName);
    }

    public CarouselForPopularCategories(Context context) {
        super(context);
        initialize();
    }

    public CarouselForPopularCategories(Context context, AttributeSet attrs) {
        super(context, attrs);
        initialize();
    }

    public CarouselForPopularCategories(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initialize();
    }

    private void initialize() {
        setHasFixedSize(true);
        CoreUtils.disableOverScroll(this);
        CustomLinearLayoutManager linearLayoutManager = new CustomLinearLayoutManager((AppContextHolder.context));
        linearLayoutManager.setOrientation(LinearLayoutManager.HORIZONTAL);
        setLayoutManager(linearLayoutManager);
        setItemAnimator(new DefaultItemAnimator());

        if (adapter == null) {
            adapter = new CategoryAdapter();
            setAdapter(adapter);
        }
    }

    public void setDelegate(CategorySelectionListener delegate) {
        this.delegateRef = new WeakReference<>(delegate);
    }

    /**
     * The view must already have layout params, because its height is written into them here. The
     * list is kept by reference, so later changes to it are not shown until this method or a
     * notify call runs again. Example: a 1080 px screen gives a width of 270. With `cellWidth` 300
     * and `cellHeight` 400, the scale is 0.9 and the height is 360.
     */
    public void setGroupToShow( ArrayList<Category> group) {
        groupItems = group;
        // Four cells per screen width; the height keeps the cell's aspect ratio.
        int width = CoreUtils.getScreenWidth() / 4;
        float scale = width / (float) cellWidth;
        cellWidthPx = width;
        cellHeightPx = (int) (cellHeight * scale);
        this.getLayoutParams().height = cellHeightPx;
        // Holders created before this call keep their old size, since binding does not touch their
        // layout params.
        adapter.setItems(groupItems);
        // Applies the new strip height.
        requestLayout();
    }

    /**
     * Returns 0 when no list has been set.
     */
    public int getItemsCount() {
        return adapter != null ? adapter.getItemCount() : 0;
    }


    /**
     * Captures the category and position at bind time. A rebind installs a new listener, so a
     * reused cell reports its current item.
     */
    private class CategoryClickListener implements View.OnClickListener {

        private Category category;
        private int position = 0;

        CategoryClickListener(Category category, int position) {
            this.category = category;
            this.position = position;
        }

        @Override
        public void onClick(View v) {
            // With no delegate, or one that has been collected, the tap is dropped.
            if (delegateRef.get() != null) {
                delegateRef.get().onCategorySelected(category, position, screenName);
            }
        }
    }

    private class CategoryAdapter extends RecyclerView.Adapter<CategoryAdapter.CategoryViewHolder> {

        private ArrayList<Category> items;

        @Override
        public CategoryViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            return createHolder(parent, viewType);
        }

        @Override
        public void onBindViewHolder(CategoryViewHolder holder, int position) {
            bindHolder(holder, position);
        }

        public void setItems(ArrayList<Category> items) {
            this.items = items;
            notifyDataSetChanged();
        }

        public CategoryViewHolder createHolder(ViewGroup parent, int viewType) {

            // Every tile gets the size last computed by `setGroupToShow`.
            RecyclerView.LayoutParams layoutParams = new RecyclerView.LayoutParams(cellWidthPx, cellHeightPx);

            GridCell cell = new GridCell(AppContextHolder.context);
            cell.setDrawBottomLine(true);
            cell.setDrawLeftLine(false);
            cell.setLayoutParams(layoutParams);
            return new CategoryViewHolder(cell);
        }

        public void bindHolder(CategoryViewHolder holder, int position) {
            // The position is always below `getItemCount`, so `items` is non-null and the index is
            // in range here.
            holder.cellView.setCategory(items.get(position));
            holder.cellView.setOnClickListener(new CategoryClickListener(items.get(position), position));
        }

        @Override
        public int getItemCount() {
            // Gives 0 while no list is set, so nothing is created or bound.
            return items != null ? items.size() : 0;
        }

        public class CategoryViewHolder extends RecyclerView.ViewHolder {

            public GridCell cellView;

            public CategoryViewHolder(GridCell itemView) {
                super(itemView);
                cellView = itemView;
            }
        }
    }



}
