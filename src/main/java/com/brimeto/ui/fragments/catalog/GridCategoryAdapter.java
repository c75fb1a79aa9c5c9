/*
 * Supplies the cells of a category grid. setCategories stores the list and refreshes the view, and
 * getView builds or reuses a GridCell for each position, sizes it and decides which of its borders
 * to draw. A GridCellClickListener is bound to each new cell through its holder, so a tap reports
 * the category last bound to that cell to the listener from setListener, as a Grid selection. Cell
 * height is scaled so that four cells fill the screen width while keeping the width-to-height
 * ratio of the two dimension resources.
 */
package com.brimeto.ui.fragments.catalog;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.ArrayAdapter;

import com.brimeto.AppContextHolder;
import com.brimeto.R;
import com.brimeto.core.CoreUtils;
import com.brimeto.core.data.catalog.Category;
import com.brimeto.ui.fragments.catalog.cell.GridCell;

import java.lang.ref.WeakReference;
import java.util.ArrayList;

public class GridCategoryAdapter extends ArrayAdapter {
    private static final String logTag = GridCategoryAdapter.class.getSimpleName();

    /**
     * ширина ячейки
     **/
    private static final int cellWidth = (int) AppContextHolder.context.getResources().getDimension(R.dimen.catalog_grid_cell_width);
    /**
     * Read in pixels from resources and used only together with cellWidth as a ratio when a new
     * cell's height is computed in getView.
     */
    private static final int cellHeight = (int) AppContextHolder.context.getResources().getDimension(R.dimen.catalog_grid_cell_height);

    public GridCategoryAdapter(Context context) {
        super(context, 0);
    }

    /** Массив данных */
    private ArrayList<Category> categories;

    /** Ширина экрана */
    private int screenWidth = CoreUtils.getScreenWidth();

    /** Ссылка на обьект, ожидающий нажатие на ячейку в сетке категорий */
    private WeakReference<CategorySelectionListener> listener = new WeakReference<>(null);

    /** Обработчик нажатия на ячейку категории */
    private class GridCellClickListener implements View.OnClickListener {
        private final GridViewHolder holder;

        public GridCellClickListener(GridViewHolder holder_) {
            holder = holder_;
        }

        @Override public void onClick(View v) {
            // The listener is held weakly, so a tap is ignored once its target has been collected.
            if (listener.get() != null) {
                listener.get().onCategorySelected(CatalogFragment.CatalogViewType.Grid, categories.get(holder.position));
            }
        }

    }

    @Override public int getCount() {
        // Gives an empty grid until setCategories has supplied a list.
        return categories == null ? 0 : categories.size();
    }

    /** правила оформления таблицы */
    @Override public View getView(int position, View convertView, ViewGroup parent) {
        View view;
        Category category;

        // A position past the end of the list gets a null category, which renders an empty cell
        // that cannot be tapped.
        if (position < categories.size()) {
            category = categories.get(position);
        }
        else {
            category = null;
        }
        GridViewHolder holder;
        if (convertView == null) {
            /* высота ячейки при четырёх ячейках на ширину экрана */
            int cellHeight = (int) ((float) (screenWidth / 4) / cellWidth * GridCategoryAdapter.cellHeight);
            // The local cellHeight hides the static field, hence the qualified name. Example: a
            // 1080 px screen gives 1080 / 4 = 270 by integer division; with cellWidth 180 and a
            // resource height of 200 the result is 270 / 180 * 200 = 300 px.
            AbsListView.LayoutParams params = new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT, cellHeight);
            view = new GridCell(AppContextHolder.context);
            view.setLayoutParams(params);
            holder = new GridViewHolder();
            view.setOnClickListener(new GridCellClickListener(holder));
        }
        else {
            view = convertView;
            holder = (GridViewHolder) view.getTag();
        }

        GridCell gridCell = (GridCell) view;
        gridCell.setCategory(category);

        gridCell.setDrawBottomLine(true);
        gridCell.setDrawRightLine(true);
        gridCell.setDrawTopLine(false);
        // Only the first column of each row of four draws a left border (positions 0, 4, 8 and so
        // on). Every other cell relies on its neighbour's right border, so lines are not doubled.
        gridCell.setDrawLeftLine(position % 4 == 0);

        if (category == null) {
            /* отключается таче */
            view.setClickable(false);
        }
        else {
            view.setClickable(true);
            // The holder is shared with this view's click listener, so updating its position here
            // redirects later taps on a reused view to the new category.
            holder.position = position;
            view.setTag(holder);
        }

        return view;
    }

    private class GridViewHolder {
        public int position = -1;
    }

    /**
     * Устанавливает обратный вызов при нажатии на ячейку в сетке категорий
     */
    public void setListener(CategorySelectionListener listener_) {
        listener = new WeakReference<>(listener_);
    }

    /**
     * Устанавливает источник данных
     * @param cats - список категоий
     */
    public void setCategories(ArrayList<Category> cats) {
        // The list is kept by reference, not copied.
        categories = cats;
        notifyDataSetChanged();
    }
}
