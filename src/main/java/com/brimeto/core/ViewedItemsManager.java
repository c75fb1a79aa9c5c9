/*
 * Records items the user viewed and loads the viewing history through DatabaseProvider. Both jobs
 * run in AsyncTasks, and results go to an optional listener held by a weak reference. A save is
 * skipped when it repeats the last article this instance saved. Fetches load pages of up to 100
 * items from a given offset. Listener callbacks run in onPostExecute, and nothing is called once
 * the listener has been garbage-collected.
 */
package com.brimeto.core;

import android.os.AsyncTask;

import com.brimeto.core.data.item.ItemCard;
import com.brimeto.core.data.item.ItemViewed;
import com.brimeto.core.database.DatabaseProvider;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.concurrent.RejectedExecutionException;

public class ViewedItemsManager {

    private final static String tag = ViewedItemsManager.class.getSimpleName();

    /**
     * -1 means nothing has been saved yet by this instance.
     */
    private int lastArticle;

    /**
     * Weak, so the manager does not keep the listener alive; it starts out holding null.
     */
    private WeakReference<ViewedItemsListener> listenerRef;

    public ViewedItemsManager() {
        super();
        listenerRef = new WeakReference<>(null);
        lastArticle = -1;
    }

    @Override
    public Object clone() throws CloneNotSupportedException {
        throw new CloneNotSupportedException();
    }

    public void setListener(ViewedItemsListener listener) {
        listenerRef = new WeakReference<>(listener);
    }

    public void saveViewedItem(int article, String title, String categoryId) {

        saveViewedItemAndNotify(article, title, categoryId, false);
    }
    /**
     * Only back-to-back repeats are skipped: views A, B, A save three times, while A, A saves
     * once. lastArticle changes before the task runs, so a save that fails still blocks an
     * immediate repeat of the same article.
     */
    public void saveViewedItemAndNotify(int article, String title, String categoryId, boolean notify) {

        if (lastArticle != article) {
            lastArticle = article;

            ViewedItemSaveTask saveTask = new ViewedItemSaveTask();
            saveTask.article = lastArticle;
            saveTask.title = title;
            saveTask.categoryId = categoryId;
            saveTask.notifyOnSave = notify;
            // попытка использовать отдельный потом, если не получится исп AsyncTask штатный
            if (saveTask.getStatus() != AsyncTask.Status.RUNNING) {
                try {
                    saveTask.executeOnExecutor(AsyncTaskExecutor.getExecutor());
                } catch (Exception ex) {
                    // An AsyncTask can run only once, so a rejected task is copied and the copy
                    // runs on the default executor. Any other exception is dropped.
                    if (ex instanceof RejectedExecutionException) {
                        ViewedItemSaveTask retryTask = new ViewedItemSaveTask();
                        retryTask.article = saveTask.article;
                        retryTask.title = saveTask.title;
                        retryTask.categoryId = saveTask.categoryId;
                        retryTask.notifyOnSave = saveTask.notifyOnSave;
                        retryTask.execute();
                    }
                }
            }
        }
    }

    /**
     * The offset goes back with the items so the listener knows which page arrived.
     */
    public void fetchViewedItems(int offset) {

        ViewedItemsFetchTask fetchTask = new ViewedItemsFetchTask();
        fetchTask.offset = offset;
        fetchTask.executeOnExecutor(AsyncTaskExecutor.getExecutor());

    }

    //
    // ==========       private       ==========
    //

    private class ViewedItemSaveTask extends AsyncTask<Void, Void, Void> {
        private int article;
        private String title;
        private String categoryId;
        private boolean notifyOnSave;

        @Override
        protected Void doInBackground(Void... params) {
            return storeViewedItem(params);
        }


        @SuppressWarnings("MethodOverridesStaticMethodOfSuperclass")
        protected Void storeViewedItem(Void... params) {

            ItemViewed item = new ItemViewed();
            item.articleOfItemViewed = article;
            item.titleItem = title;
            item.categoryId = categoryId;
            // Stamped with wall-clock time when the background save runs.
            item.timeWrite = System.currentTimeMillis();

            DatabaseProvider.getProvider().setViewedItem(item);

            return null;
        }


        @Override
        protected void onPostExecute(Void result) {
            notifyItemSaved(result);
        }


        @SuppressWarnings("MethodOverridesStaticMethodOfSuperclass")
        protected void notifyItemSaved(Void result) {
            // notifyOnSave is false for saves made through saveViewedItem, so those never reach
            // the listener.
            ViewedItemsListener listener = listenerRef.get();
            if (notifyOnSave && listener != null) {
                listener.viewedItemsSaved();
            }
        }
    }

    private class ViewedItemsFetchTask extends AsyncTask<Void, Void, Void> {
        private int offset;
        private ArrayList<ItemCard> items;


        @Override
        protected Void doInBackground(Void... params) {
            return loadViewedItems(params);
        }


        @SuppressWarnings("MethodOverridesStaticMethodOfSuperclass")
        protected Void loadViewedItems(Void... params) {

            // Asks for at most 100 rows starting at offset; onPostExecute hands the listener
            // whatever the provider returns.
            items = DatabaseProvider.getProvider().getViewedItems(offset, 100);

            return null;
        }

        protected void onPostExecute(Void result) {
            notifyItemsFetched(result);
        }

        @SuppressWarnings("MethodOverridesStaticMethodOfSuperclass")
        protected void notifyItemsFetched(Void result) {
            ViewedItemsListener listener = listenerRef.get();
            if (listener != null) {
                listener.viewedItemsFetched(items, offset);
            }

        }
    }

    /**
     * Both callbacks come from onPostExecute, so they run on the main thread.
     */
    public interface ViewedItemsListener {

        void viewedItemsFetched(ArrayList<ItemCard> items, int offset);

        void viewedItemsSaved();

    }
}
