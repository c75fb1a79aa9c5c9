package com.brimeto.ui.fragments.catalog;

import com.brimeto.core.data.catalog.Category;

/**
 * Колбэк при выборе категории в списке<br>
 * Используется CategoryListAdapter, GridCategoryAdapter, SecondaryCategoryAdapter
 */
public interface CategorySelectionListener {
    /**
     * @param viewType тип отображения
     * @param category выбранная категория
     */
    void onCategorySelected(CatalogFragment.CatalogViewType viewType, Category category);
}
