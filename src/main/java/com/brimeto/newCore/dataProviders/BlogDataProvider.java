/*
 * Loads blog categories and paged post lists from the basket API, caches each fetched result in
 * the local database and records the save time in user settings. getCategories filters the server
 * list and prepends a synthetic popular-articles entry with id "-1"; getBlogPosts treats that same
 * "-1", or null, as no category filter. Both go through processObservable, so the database writes
 * in doOnNext run on the IO scheduler and request errors arrive already converted to user-facing
 * exceptions.
 */
package com.brimeto.newCore.dataProviders;

import com.brimeto.core.UserSettingsManager;
import com.brimeto.core.data.blog.BlogCategoryTable;
import com.brimeto.core.data.blog.BlogItem;
import com.brimeto.core.database.DatabaseProvider;
import com.brimeto.newCore.BunnyServiceProvider;
import com.brimeto.newCore.dataTransferObjects.BlogPostListDTO;

import io.reactivex.Observable;
import io.reactivex.ObservableSource;
import io.reactivex.annotations.NonNull;
import io.reactivex.functions.Consumer;
import io.reactivex.functions.Function;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

public class BlogDataProvider extends BaseDataProvider {
    private static BlogDataProvider instance;

    /**
     * Creates the shared instance on the first call and returns that same instance afterwards.
     */
    public static BlogDataProvider getInstance() {
        if (instance == null) {
            instance = new BlogDataProvider();
        }

        return instance;
    }

    // =============================================================================================

    public Observable<ArrayList<BlogCategoryTable>> getCategories() {
        // The map and doOnNext are chained after processObservable, so an exception thrown inside
        // them reaches subscribers as is, without toUserException conversion.
        return processObservable(BunnyServiceProvider.getBasketApi().getCategories())
                .map(new Function<ArrayList<BlogCategoryTable>, ArrayList<BlogCategoryTable>>() {
                    @Override
                    public ArrayList<BlogCategoryTable> apply(@NonNull ArrayList<BlogCategoryTable> blogCategories) throws Exception {
                        // Iterator.remove lets entries be dropped during the loop; categories with
                        // no articles and two categories with fixed names are removed.
                        Iterator<BlogCategoryTable> iterator = blogCategories.iterator();
                        while(iterator.hasNext()) {
                            BlogCategoryTable blogCategory = iterator.next();
                            if (blogCategory.articlesCount == 0 ||
                                blogCategory.name.equals("Акции") ||
                                blogCategory.name.equals("Разное")) {
                                iterator.remove();
                            }
                        }

                        // Synthetic first category with id "-1", which getBlogPosts recognizes and
                        // does not send as a filter.
                        BlogCategoryTable categoryTable = new BlogCategoryTable();
                        categoryTable.categoryId = "-1";
                        categoryTable.name = "Популярные статьи";
                        blogCategories.add(0, categoryTable);

                        return blogCategories;
                    }
                })
                .doOnNext(new Consumer<ArrayList<BlogCategoryTable>>() {
                    @Override
                    public void accept(@NonNull ArrayList<BlogCategoryTable> blogCategoryTables) throws Exception {
                        DatabaseProvider.getProvider().writeBlogCategory(blogCategoryTables);
                        // The timestamp is stored only after the database write succeeds, so it
                        // marks when the cached categories were last saved.
                        UserSettingsManager.getInstance().putLong(System.currentTimeMillis(), UserSettingsManager.SettingsKeys.TIME_SAVED_CATEGORY_BLOG);
                    }
                });
    }


    public Observable<BlogPostListDTO> getBlogPosts(final int page, final int perPage, final String categoryId) {
        Map<String, Object> data = new HashMap<>();
        data.put("page", page);
        data.put("per_page", perPage);
        // A null id or "-1" requests posts from all categories by leaving the category key out.
        if (categoryId != null && !categoryId.equals("-1")) {
            data.put("category", categoryId);
        }

        return processObservable(BunnyServiceProvider.getBasketApi().getPosts(data))
                .doOnNext(new Consumer<ArrayList<BlogItem>>() {
                    @Override
                    public void accept(@NonNull ArrayList<BlogItem> blogItems) throws Exception {
                        // Each fetched page is written to the database before being wrapped, and
                        // the list save time is updated with it.
                        DatabaseProvider.getProvider().writeBlogsInDB(blogItems);
                        UserSettingsManager.getInstance().putLong(System.currentTimeMillis(), UserSettingsManager.SettingsKeys.TIME_SAVED_LISTS_OF_BLOG);
                    }
                })
                .flatMap(new Function<ArrayList<BlogItem>, ObservableSource<BlogPostListDTO>>() {
                    @Override
                    public ObservableSource<BlogPostListDTO> apply(@NonNull ArrayList<BlogItem> blogItems) throws Exception {
                        BlogPostListDTO blogPostListDTO = new BlogPostListDTO();
                        blogPostListDTO.posts = blogItems;
                        blogPostListDTO.perPage = perPage;
                        blogPostListDTO.page = page;
                        // A page shorter than perPage marks the end of the list: with perPage 20,
                        // 13 posts sets isBottomList, while exactly 20 leaves it false, so the
                        // next page request may come back empty.
                        if (blogItems.size() < perPage) {
                            blogPostListDTO.isBottomList = true;
                        }
                        // categoryId stays unset for the all-categories case, mirroring the
                        // request filter.
                        if (categoryId != null && !categoryId.equals("-1")) {
                            blogPostListDTO.categoryId = categoryId;
                        }
                        return Observable.just(blogPostListDTO);
                    }
                });
    }

    // =============================================================================================
}
