/*
 * Decides, for blog categories and for paged blog posts, whether to answer from the local database
 * or from BlogDataProvider's network calls. Each method reads the database first. Inside an RxJava
 * flatMap it then weighs emptiness, a save timestamp kept in UserSettingsManager and network
 * availability. Only when one of these calls for it does the result switch to the provider's
 * Observable. Both freshness checks compare elapsed seconds against intervals read from resources
 * once, at class load.
 */
package com.brimeto.core.dataModels;

import com.brimeto.AppContextHolder;
import com.brimeto.R;
import com.brimeto.core.CoreUtils;
import com.brimeto.core.UserSettingsManager;
import com.brimeto.core.data.blog.BlogCategoryTable;
import com.brimeto.core.data.blog.BlogItem;
import com.brimeto.core.database.DatabaseProvider;
import com.brimeto.newCore.dataProviders.BlogDataProvider;
import com.brimeto.newCore.dataTransferObjects.BlogPostListDTO;

import io.reactivex.Observable;
import io.reactivex.ObservableSource;
import io.reactivex.annotations.NonNull;
import io.reactivex.functions.Function;

import java.util.ArrayList;
import java.util.ListIterator;

public class BlogDataModel {
    private static final String TAG       = BlogDataModel.class.getSimpleName();
    /**
     * Read when the class is first loaded, so AppContextHolder.context must already be set by
     * then; both intervals are compared against elapsed seconds.
     */
    private static final int categoriesActualityInterval = AppContextHolder.context.getResources().getInteger(R.integer.intervals_of_actuality_of_blog_categories);
    private static final int itemsActualityInterval     = AppContextHolder.context.getResources().getInteger(R.integer.intervals_of_actuality_of_blog_items);

    public enum RequestType{
        Force, IfNeeded
    }

    public Observable<ArrayList<BlogCategoryTable>> loadCategories(){

        // Observable.just evaluates its argument immediately, so the database query runs on the
        // calling thread when loadCategories is called, not on subscription.
        return Observable.just(DatabaseProvider.getProvider().getCategoryBlogs()).flatMap(new Function<ArrayList<BlogCategoryTable>, ObservableSource<ArrayList<BlogCategoryTable>>>() {
            @Override
            public ObservableSource<ArrayList<BlogCategoryTable>> apply(@NonNull ArrayList<BlogCategoryTable> blogCategoryTables) throws Exception {

                if (blogCategoryTables != null) {
                    ListIterator<BlogCategoryTable> tableIterator = blogCategoryTables.listIterator();
                    while (tableIterator != null && tableIterator.hasNext()){
                        BlogCategoryTable category = tableIterator.next();
                        // Categories with order 0 are dropped before the emptiness test, so a
                        // cache holding only such rows counts as empty and forces a download.
                        if (category.order == 0) {
                            tableIterator.remove();
                        }
                    }
                }

                boolean needToDowmload = blogCategoryTables == null || blogCategoryTables.isEmpty();
                long savedTime = UserSettingsManager.getInstance().getLong(UserSettingsManager.SettingsKeys.TIME_SAVED_CATEGORY_BLOG);
                // -1 is treated as no recorded save; the elapsed-time arithmetic below still runs,
                // but the flag is already set.
                if (savedTime == -1){
                    needToDowmload = true;
                }
                // Example: a save 900,000 ms ago gives 900 s; if that exceeds
                // categoriesActualityInterval and the network is up, the cache is refreshed.
                // Offline, a stale but non-empty cache is still returned.
                long milliFromLastSave = System.currentTimeMillis() - savedTime;
                long secondsFromLastSave = milliFromLastSave / 1000;
                if (secondsFromLastSave > categoriesActualityInterval && CoreUtils.isNetworkAvailable()){
                    needToDowmload = true;
                }

                if (needToDowmload){
                    return  BlogDataProvider.getInstance().getCategories();
                }
                // The list returned here no longer holds order-0 entries.
                return Observable.just(blogCategoryTables);
            }
        });
    }

    /**
     * page is 1-based: the cache offset is (page - 1) * pageSize, so page 3 with pageSize 20 reads
     * from offset 40. Force always goes to the provider.
     */
    public Observable<BlogPostListDTO> loadBlogPosts(final int page, final int pageSize , RequestType requestType, final String categoryId){
        if (requestType == RequestType.Force){
            return BlogDataProvider.getInstance().getBlogPosts(page, pageSize,categoryId);
        }else{
            return Observable.just(DatabaseProvider.getProvider().readBlogsForCurrentCategory(categoryId, pageSize, (page - 1) * pageSize)).flatMap(new Function<ArrayList<BlogItem>, ObservableSource<BlogPostListDTO>>() {
                @Override
                public ObservableSource<BlogPostListDTO> apply(@NonNull ArrayList<BlogItem> blogItems) throws Exception {
                    // Any short page, including a last page with fewer than pageSize posts, counts
                    // as incomplete and is fetched from the network.
                    boolean needToDowmload = blogItems == null || blogItems.size() != pageSize;
                    long savedTime = UserSettingsManager.getInstance().getLong(UserSettingsManager.SettingsKeys.TIME_SAVED_LISTS_OF_BLOG);
                    if (savedTime == -1) {
                        needToDowmload = true;
                    }
                    long milliFromLastSave = System.currentTimeMillis() - savedTime;
                    long secondsFromLastSave = milliFromLastSave / 1000;
                    if (secondsFromLastSave > itemsActualityInterval && CoreUtils.isNetworkAvailable()) {
                        needToDowmload = true;
                    }

                    if (needToDowmload){
                        return BlogDataProvider.getInstance().getBlogPosts(page, pageSize,categoryId);
                    }
                    // Cached answers fill only posts; the DTO's other fields keep their defaults.
                    BlogPostListDTO blogPostListDTO = new BlogPostListDTO();
                    blogPostListDTO.posts = blogItems;
                    return Observable.just(blogPostListDTO);
                }
            });
        }
    }

}
