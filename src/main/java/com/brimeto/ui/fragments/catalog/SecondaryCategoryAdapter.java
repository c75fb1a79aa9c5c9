/*
 * Feeds a sticky-header list of second-level categories. setData stores the list and the selected
 * index, setGrouped switches group headers on or off, and getView binds each row's title,
 * selection state and bottom divider. getHeaderId keys headers by the hash of groupName, so
 * consecutive rows with the same group share one header. getHeaderView fills a CatalogSectionView
 * with that name only while grouped is true. A row tap goes through a holder-bound listener to the
 * weakly held CategorySelectionListener as a List selection. Divider visibility is set in several
 * steps near the end of getView, and each later step overrides the earlier ones.
 */
package com.brimeto.ui.fragments.catalog;

import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.brimeto.AppContextHolder;
import com.brimeto.R;
import com.brimeto.core.CoreUtils;
import com.brimeto.core.FontManager;
import com.brimeto.core.data.catalog.Category;
import com.brimeto.ui.customViews.CatalogSectionView;
import se.emilsjolander.stickylistheaders.StickyListHeadersAdapter;

import java.lang.ref.WeakReference;
import java.util.ArrayList;

/**
 * Адаптер списка категорий второго уровня с заголовками групп
 */
public class SecondaryCategoryAdapter extends ArrayAdapter implements StickyListHeadersAdapter {
    private static final String logTag = SecondaryCategoryAdapter.class.getSimpleName();

    private ArrayList<Category> categories;
    private int selectedPosition;
    /**
     * When false, getHeaderView returns an empty view and no group headers are built.
     */
    private boolean grouped; /* для задания режима отображения хедеров */

    public SecondaryCategoryAdapter(Context context) {
        super(context, 0);
    }

    /**
     * Ссылка на обьект, ожидающий нажатие на секцию в категории
     */
    private WeakReference<CategorySelectionListener> listener = new WeakReference<>(null);

    /** Обработчик нажатия на ячейку категории */
    private class SecondaryCellClickListener implements View.OnClickListener {
        private final SecondaryViewHolder holder;

        public SecondaryCellClickListener(SecondaryViewHolder holder_) {
            holder = holder_;
        }

        @Override public void onClick(View v) {
            if (listener.get() != null) {
                listener.get().onCategorySelected(CatalogFragment.CatalogViewType.List, categories.get(holder.position));
            }
        }
    }

    /** Заголовок группы */
    @Override public View getHeaderView(int position, View convertView, ViewGroup parent) {
        // When grouped is false, this bare View is the header.
        View headerView = new View(AppContextHolder.context);
        if (grouped) {
            // A convertView of another type, such as the bare View from ungrouped mode, is not
            // reused.
            if (!(convertView instanceof CatalogSectionView)) {
                headerView = new CatalogSectionView(AppContextHolder.context);
            }
            else {
                headerView = (CatalogSectionView) convertView;
            }

            ((CatalogSectionView) headerView).setText(categories.get(position).groupName);
            ((CatalogSectionView) headerView).setTitleFont(FontManager.loadTypeface(FontManager.Font.Bold));
            // The header's font and size style are applied again on every bind, because reused
            // headers may come from either layout.
            if (!CoreUtils.isTablet()) {
                ((CatalogSectionView) headerView).applySmallStyle();
            }
            else {
                ((CatalogSectionView) headerView).applyLargeStyle();
            }
        }

        return headerView;
    }

    @Override public long getHeaderId(int position) {
        // Rows without a group share header id 0, and rows with equal group names share one id.
        return categories.get(position).groupName == null ? 0 : categories.get(position).groupName.hashCode();
    }

    /**  возвращает количество категорий */
    @Override public int getCount() {
        // Gives an empty list until setData has supplied a list.
        return categories == null ? 0 : categories.size();
    }

    private class SecondaryViewHolder {
        public TextView nameView;
        public FrameLayout dividerView;
        public int dividerLeftMargin;
        public int position = -1;
    }

    /** правило оформления таблицы */
    @Override public View getView(int position, View convertView, ViewGroup parent) {
        View view;
        SecondaryViewHolder holder;

        // getView is only asked for positions below getCount, so the list is non-null here.
        Category category = categories.get(position);
        if (convertView == null) {
            LayoutInflater inflater = (LayoutInflater) AppContextHolder.context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            view = inflater.inflate(R.layout.catalog_secondary_level_cell_view, parent, false);
            holder = new SecondaryViewHolder();
            holder.nameView = (TextView) view.findViewById(R.id.category_name);
            holder.nameView.setTypeface(FontManager.loadTypeface(FontManager.Font.Light));
            holder.dividerView = (FrameLayout) view.findViewById(R.id.bottom_divider);
            // The divider's original left margin from the layout is saved once per inflated row,
            // so it can be restored after the last row has set it to zero in ungrouped mode.
            holder.dividerLeftMargin = ((FrameLayout.LayoutParams) (holder.dividerView.getLayoutParams())).leftMargin;
        }
        else {
            view = convertView;
            holder = (SecondaryViewHolder) view.getTag();
        }

        // The selected row is shown as selected and pressed. On tablets it is also disabled and
        // not clickable, so tapping the current category does nothing. A new listener on the same
        // holder is set in both branches.
        if (position == selectedPosition) {
            /* select this cell */
            view.setOnClickListener(new SecondaryCellClickListener(holder));
            view.setSelected(true);
            view.setPressed(true);
            if (CoreUtils.isTablet()) {
                view.setClickable(false);
                view.setEnabled(false);
            }
        }
        else {
            /* deselect */
            view.setOnClickListener(new SecondaryCellClickListener(holder));
            view.setSelected(false);
            view.setPressed(false);
            // A reused view may have been the disabled selected row on a tablet, so clickability
            // and enabled state are restored explicitly.
            view.setClickable(true);
            view.setEnabled(true);
        }

        /* название категории */
        holder.nameView.setText(category.title);

        /* настройка разделителя снизу (только на телефоне) */
        if (!CoreUtils.isTablet()) {
            // In grouped mode the divider depends on whether the next row is in the same group, as
            // decided by shouldShowDivider.
            if (grouped) {
                /* проверяем принадлежность категории к группе */
                if (shouldShowDivider(position)) {
                    holder.dividerView.setVisibility(View.VISIBLE);
                }
                else {
                    holder.dividerView.setVisibility(View.GONE);
                }
            }
            else {
                /* отрисовка разделительной полоски снизу */
                holder.dividerView.setVisibility(View.VISIBLE);
                /* обнуляется лефтМаржин у последней строчке и отрисовка на всю ячейку */
                FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) (holder.dividerView.getLayoutParams());
                // Example with five rows: position 4 gets margin 0, so its divider spans the full
                // width. Positions 0 to 3 get the saved margin back, which undoes the zero on
                // reused views.
                params.leftMargin = position == getCount() - 1 ? 0 : holder.dividerLeftMargin;
                holder.dividerView.setLayoutParams(params);
            }

            /* у выбранной ячейки полоска снизу скрывается */
            if (position == selectedPosition) {
                // Hiding the divider of the selected row overrides both earlier steps.
                holder.dividerView.setVisibility(View.GONE);
            }
        }

        // Keeps the click listener bound to this row's current position.
        holder.position = position;
        view.setTag(holder);

        // This step runs on both phones and tablets, after the selection step. Example with groups
        // A, A, B: the divider of row 1 is hidden because row 2 starts group B, while row 0 keeps
        // its divider.
        if (position + 1 < categories.size()) {
            if (!TextUtils.equals(categories.get(position + 1).groupName, categories.get(position).groupName)) {
                /* если следующий элемент в другой группе, то скрываем разделитель */
                holder.dividerView.setVisibility(View.GONE);
            }
        }

        return view;
    }

    /**
     * Устанавливает источник данных для списка
     * @param categories_ массив данных
     * @param selectedPosition_ выбранный индекс
     */
    public void setData(ArrayList<Category> categories_, int selectedPosition_) {
        // The list is kept by reference, and the selected index must be a position in it for a row
        // to appear selected.
        categories = categories_;
        selectedPosition = selectedPosition_;
        notifyDataSetChanged();
    }

    /**
     * Устанавливает обратный вызов при нажатии на секции в категории
     */
    public void setListener(CategorySelectionListener listener_) {
        listener = new WeakReference<>(listener_);
    }

    /**
     * Включает или выключает отображение заголовков групп
     */
    public void setGrouped(boolean grouped_) {
        grouped = grouped_;
        // The refresh rebuilds headers and dividers for the new mode.
        notifyDataSetChanged();
    }

    /**
     * определяет нужно ли отрисовывать полоску
     * @param position номер ячейки
     * @return полоску надо показать или скрыть
     */
    private boolean shouldShowDivider(int position) {
        // Example with groups A, A, B: row 0 gets true because its next row is also A, and row 1
        // gets false because its next row is B. The last row reads no next row and keeps the
        // default title.
        String sectionTitle = categories.get(position).groupName;
        String nextSectionTitle = "";
        if (position < getCount() - 1) {
            nextSectionTitle = categories.get(position + 1).groupName;
        }
        return TextUtils.isEmpty(nextSectionTitle) || TextUtils.equals(sectionTitle, nextSectionTitle) ? true : false;
    }
}
