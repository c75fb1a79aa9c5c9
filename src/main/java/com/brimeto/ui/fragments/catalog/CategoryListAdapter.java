package com.brimeto.ui.fragments.catalog;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.ArrayAdapter;

import com.brimeto.AppContextHolder;
import com.brimeto.core.CoreUtils;
import com.brimeto.core.data.catalog.Category;
import com.brimeto.ui.activities.NavigationActivity;
import com.brimeto.ui.fragments.catalog.cell.ContactView;
import com.brimeto.ui.fragments.catalog.cell.ListCell;

import java.lang.ref.WeakReference;
import java.util.ArrayList;

/**
 * Адаптер, который управляет таблицей категорий.
 */
public class CategoryListAdapter extends ArrayAdapter {
    private static final String logTag = CategoryListAdapter.class.getSimpleName();

    /**
     * Флаг что нажата кнопка Магазины в таблице категорий
     */
    public static boolean shopsButtonPressed = false;

    /**
     * Массив данных
     */
    private ArrayList<Category> categories;

    /**
     * Номер выбранной категории
     */
    private int selectedPosition;

    /**
     * Ссылка на обьект, ожидающий нажатие на ячейку в таблице категорий.
     */
    private WeakReference<CategorySelectionListener> listener = new WeakReference<>(null);

    public CategoryListAdapter(Context context) {
        super(context, 0);
    }

    /**
     * Обработчик нажатия на ячейку категории
     */
    private class ListCellClickListener implements View.OnClickListener {
        private final ListViewHolder holder;

        public ListCellClickListener(ListViewHolder holder) {
            this.holder = holder;
        }

        @Override
        public void onClick(View v) {
            // Tapping the already selected row does nothing. The listener is notified before the
            // selection moves, and the shops button state is cleared.
            if (listener.get() != null && selectedPosition != holder.position) {
                listener.get().onCategorySelected(CatalogFragment.CatalogViewType.List, categories.get(holder.position));
                selectedPosition = holder.position;
                shopsButtonPressed = false;
                notifyDataSetChanged();
            }
        }
    }

    /**
     * На планшете к категориям добавляются две служебные ячейки: сверху и снизу
     */
    @Override
    public int getCount() {
        // Example on a tablet: 5 categories give 7 rows. Row 0 is the shops cell, rows 1–5 are
        // categories and row 6 is the empty cell. A null list gives 0 rows on any device.
        return categories == null ? 0 : CoreUtils.isTablet() ? categories.size() + 2 : categories.size();
    }

    /**
     * Три типа: ячейка категории, верхняя ячейка с кнопкой "Магазины", нижняя пустая ячейка
     */
    @Override
    public int getViewTypeCount() {
        return 3;
    }

    /**
     * На планшете в зависимости от первого или последнего элемента возвращает 1, 2 или 0
     * 0 - обычная ячейка
     * 1 - первый элемент в списке
     * 2 - последней элемент в списке
     */
    @Override
    public int getItemViewType(int position) {

        // The getCount check must come after the position 0 check. A tablet list with no
        // categories has 2 rows, typed 1 and 2.
        return CoreUtils.isTablet() ? position == 0 ?
                1 :
                position == getCount() - 1 ?
                        2 :
                        0 :
                0;
    }

    private class ListViewHolder {
        public int position = -1;
    }

    /**
     * На планшете первый элемент - ячейка с кнопкой "Магазины", последний - пустая ячейка
     */
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View itemView;

        int realItemPosition;
        if (CoreUtils.isTablet()) {
            // On tablets the shops cell shifts every category down one row, so row N shows
            // category N − 1.
            realItemPosition = position - 1;
        }
        else {
            realItemPosition = position;
        }

        switch (getItemViewType(position)) {
            case 0: {
                Category category = categories.get(realItemPosition);
                ListViewHolder holder;

                if (convertView == null) {
                    itemView = new ListCell(AppContextHolder.context);
                    itemView.setLayoutParams(new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT, CoreUtils.dpToPx(50.0)));
                    holder = new ListViewHolder();
                    itemView.setOnClickListener(new ListCellClickListener(holder));
                }
                else {
                    itemView = convertView;
                    holder = (ListViewHolder) itemView.getTag();
                }

                /* установка категории в ячейку */
                ListCell listCell = (ListCell) itemView;
                listCell.setCategory(category);

                // selectedPosition counts categories, not rows, so it is compared with the shifted
                // index.
                if (selectedPosition == realItemPosition) {
                    listCell.setCurrent(true);
                }
                else {
                    listCell.setCurrent(false);
                }

                holder.position = realItemPosition;

                itemView.setTag(holder);
                break;
            }
            case 1: {
                ListViewHolder holder;

                if (convertView == null) {
                    itemView = new ContactView(AppContextHolder.context);
                    holder = new ListViewHolder();
                }
                else {
                    itemView = convertView;
                    holder = (ListViewHolder) itemView.getTag();
                }

                ContactView contactView = (ContactView) itemView;
                // A new shops listener is set on every bind, so a recycled header always has one.
                contactView.setClickListenerForShopsButton(new ShopsButtonClickListener());
                if (shopsButtonPressed) {
                    contactView.setShopsButtonPressed(true);
                }
                else {
                    contactView.setShopsButtonPressed(false);
                }

                // The header row's holder always stores 0. Its clicks go through the shops
                // listener and do not use this holder.
                holder.position = 0;

                itemView.setTag(holder);
                break;
            }
            case 2: {
                if (convertView == null) {
                    itemView = new ContactView(AppContextHolder.context);
                }
                else {
                    itemView = convertView;
                }

                ContactView contactView = (ContactView) itemView;
                // The footer reuses ContactView with the contact part hidden, giving an empty
                // trailing cell.
                contactView.hideContact();
                break;
            }
            default: {
                itemView = convertView;
                break;
            }
        }
        return itemView;
    }

    private class ShopsButtonClickListener implements View.OnClickListener {
        @Override
        public void onClick(View v) {
            /* переход к магазинам и сброс выбранной категории */
            NavigationActivity.getInstance().showShops();
            // Setting -1 leaves no category marked current while the shops screen is shown.
            selectedPosition = -1;
            shopsButtonPressed = true;
            notifyDataSetChanged();
        }
    }

    /**
     * Устанавливает обратный вызов при выборе элемента в таблице категорий.
     * @param listener_ объект обратного вызова
     */
    public void setListener(CategorySelectionListener listener_) {
        listener = new WeakReference<>(listener_);
    }

    /**
     * Устанавливает данные для таблицы
     * @param categories_ массив данных
     * @param selectedPosition_ номер выбранного элемента
     */
    public void setCategories(ArrayList<Category> categories_, int selectedPosition_) {
        categories = categories_;
        selectedPosition = selectedPosition_;
        notifyDataSetChanged();
    }

    /**
     * Изменяет вид таблицы когда нажата кнопка магазин
     * @param press true - кнопка нажата
     */
    public void setShopsButtonPressed(boolean press) {
        // Changes the static flag, so every instance shows the new state on its next redraw.
        shopsButtonPressed = press;
        notifyDataSetChanged();
    }
}
