package com.brimeto.ui.fragments.catalog;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import com.brimeto.R;
import com.brimeto.core.CoreUtils;
import com.brimeto.core.GoogleTagTracker;
import com.brimeto.core.error.ErrorDescriptor;
import com.brimeto.core.data.catalog.Category;
import com.brimeto.core.dataModels.CatalogDataModel;
import com.brimeto.ui.fragments.NavigationFragment;

import java.lang.ref.WeakReference;
import java.util.ArrayList;

/**
 * Базовый класс для списка категорий<br>
 * Загружает категории по запросу
 */
public abstract class CatalogFragment extends NavigationFragment implements CatalogDataModel.CatalogListener, CategorySelectionListener {
    /**
     * Used as this class's log tag.
     */
    private static final String logTag = CatalogFragment.class.getSimpleName();

    /**
     * Режим отображения категорий
     */
    public enum CatalogViewType {
        Grid,

        List;
    }

    /**
     * Колбэк используемый для уведомления о смене текущей категории
     */
    public interface CategoryChangeListener {
        /**
         * @param fromCategory старая категория
         * @param toCategory новая категория
         */
        void onCategoriesChanged(Category fromCategory, Category toCategory);
    }

    /**
     * Ссылка на объект, который будет уведомлен о смене текущей категории
     */
    protected WeakReference<CategoryChangeListener> listener = new WeakReference<>(null);
    /**
     * Ссылка на объект, управляющий скачиванием каталога
     */
    protected CatalogDataModel dataModel;

    /**
     * Категория портала, используется при отправке события Портал
     */
    protected Category portalCategory;

    /**
     * Начальная категория
     */
    protected Category selectedCategory;

    /**
     * Списки, используемые для отображения категорий
     */
    protected final ArrayList<ScrollAwareListView> listViews = new ArrayList<>();

    /**
     * Список категорий
     */
    protected ListView listView;

    /** Адаптер таблицы категорий*/
    protected CategoryListAdapter listAdapter;

    /**
     * Флаг сообщающий что нужно загрузить полный список категорий
     */
    protected boolean showAll = false;

    /**
     * Field initializers have already run here, so each fragment starts with its own
     * CatalogDataModel.
     */
    public CatalogFragment() {
        if (dataModel == null) {
            dataModel = new CatalogDataModel();
        }
    }

    /**
     * Устанавливает обратный вызов, который будет вызван после выбора пользователем новой категории
     * @param listener - обьект обратного вызова
     */
    public void setListener(CategoryChangeListener listener) {
        // Held weakly, so the fragment does not keep the listener alive; the caller must keep its
        // own reference or callbacks silently stop.
        this.listener = new WeakReference<>(listener);
    }

    /**
     * Устанавливает начальную категорию
     * @param category начальная категория
     */
    public void setCategory(Category category) {
        // Only stores the category; nothing is loaded until loadCategory is called.
        selectedCategory = category;
    }

    /**
     * Устанавливает флаг загрузки полного списка категорий
     * @param all - флаг
     */
    public void setShowAll(boolean all) {
        // Only stores the flag; it takes effect on the next load done by the subclass.
        showAll = all;
    }

    /**
     * Начать загрузку категорий.
     */
    public abstract void loadCategory(Category category);

    /**
     * Ошибка скачивания каталога.<br>
     * Показывает сообщение об ошибке
     * @param errorDescriptor - описывает ошибку
     */
    @Override public void catalogError(ErrorDescriptor errorDescriptor) {
        // The error descriptor is ignored; every download failure shows the same message.
        CoreUtils.showSnackbar("Что-то пошло не так при скачивании каталога");
    }

    /** Создаёт разметку экрана */
    @Override public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // attachToRoot is false because the fragment manager attaches the returned view to the
        // container itself.
        return inflater.inflate(R.layout.catalog_fragment, container, false);
    }

    @Override public void onResume() {
        super.onResume();

        // Sent on every resume, so returning to this screen counts as a new screen view.
        trackScreen("Каталог");
    }

    /** Перед закрытием экрана отвязываемся от модели данных */
    @Override public void onDestroyView() {
        super.onDestroyView();

        // убираем все связки
        if (dataModel != null) {
            // Detaching the data model stops catalog callbacks from reaching a fragment that no
            // longer has a view.
            dataModel.setListener((CatalogDataModel.CatalogListener) null);
        }

        // On tablets only, the catalog button is rebuilt once this screen's view is gone.
        if (CoreUtils.isTablet()) {
            NavigationFragment.buildCatalogButton();
        }
    }

    /**
     * Отправить событие Портал в GTM
     */
    protected void trackPortal() {
        // Guarded by the inherited flag; this method reads it but never sets it, so repeated calls
        // send again until something else sets it.
        if (!dataForGoogleTagWasSended) {

            // Falls back to the main portal title when there is no portal category or it has no
            // title.
            if (portalCategory != null && portalCategory.title != null) {
                // Only the third argument differs between the two branches; all remaining
                // arguments are null.
                GoogleTagTracker.getInstance().sendScreenEvent("Portal",
                        "Portal",
                        portalCategory.title,
                        null,
                        null,
                        null,
                        null,
                        null,
                        null,
                        null,
                        null,
                        null,
                        null,
                        null,
                        null);
            }
            else {
                GoogleTagTracker.getInstance().sendScreenEvent("Portal",
                        "Portal",
                        "Главный портал",
                        null,
                        null,
                        null,
                        null,
                        null,
                        null,
                        null,
                        null,
                        null,
                        null,
                        null,
                        null);
            }
        }
    }
}
