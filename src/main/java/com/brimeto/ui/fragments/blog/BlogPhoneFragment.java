/*
 * Shows blog posts in a two-column staggered list that loads ten posts per page, with
 * pull-to-refresh and a title that opens a category picker. Loading starts with the category list;
 * its result (or failure) triggers the first page of posts, and later pages load as the footer
 * progress row scrolls into view. postsObserver and categoriesObserver deliver results on the main
 * thread and share the fields pageNum, categoryId, loading and skipReload with the scroll and
 * refresh listeners. Opening a post sets skipReload so that a rebuilt view shows the kept adapter
 * instead of reloading.
 */
package com.brimeto.ui.fragments.blog;

import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.StaggeredGridLayoutManager;
import android.support.v7.widget.Toolbar;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.RotateAnimation;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.caverock.androidsvg.SVGImageView;
import com.brimeto.AppContextHolder;
import com.brimeto.R;
import com.brimeto.core.CoreUtils;
import com.brimeto.core.FontManager;
import com.brimeto.core.GoogleTagTracker;
import com.brimeto.core.error.ErrorDescriptor;
import com.brimeto.core.data.blog.BlogCategoryTable;
import com.brimeto.core.data.blog.BlogItem;
import com.brimeto.core.dataModels.BlogDataModel;
import com.brimeto.newCore.dataTransferObjects.BlogPostListDTO;
import com.brimeto.ui.activities.NavigationActivity;
import com.brimeto.ui.customViews.CustomStaggeredGridLayoutManager;
import com.brimeto.ui.customViews.ListProgressBarView;
import com.brimeto.ui.customViews.pullToRefresh.PullToRefreshView;
import com.brimeto.ui.fragments.NavigationFragment;
import com.brimeto.ui.fragments.blog.postsList.CategoriesListFragment;
import com.brimeto.ui.fragments.blog.postsList.PostsAdapter;

import io.reactivex.Observer;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;
import io.reactivex.schedulers.Schedulers;

import java.util.ArrayList;

import org.androidannotations.annotations.EFragment;
import org.androidannotations.annotations.ViewById;

@EFragment(R.layout.blog_phone_fragment)
public class BlogPhoneFragment extends NavigationFragment implements CategoriesListFragment.CategoryChoiceCallback, PostsAdapter.PostClickListener {

    private static final String TAG = BlogPhoneFragment.class.getSimpleName();

    @ViewById(R.id.blogPostsRecyclerView) RecyclerView postsRecyclerView;
    @ViewById(R.id.swipeToRefreshComponent)
    PullToRefreshView pullToRefreshView;
    /**
     * Page index for the next request, starting at 1; it is reset to 1 whenever the list is
     * cleared.
     */
    private int pageNum = 1;
    /**
     * Sum of downward scroll deltas since the last upward scroll, used to decide when to hide the
     * bottom navigation.
     */
    private int scrollOffset = 0;
    private BlogDataModel dataModel;
    private TextView titleView;
    private ImageView arrowView;
    private SVGImageView logoView;
    private PostsAdapter adapter;
    /**
     * Reused as the output array for findLastVisibleItemPositions, so it is not reallocated on
     * each scroll event.
     */
    int[] visiblePositions;
    /**
     * "-1" matches the placeholder category built in onViewCreated, so the first loads use that
     * default category.
     */
    private String categoryId = "-1";
    private String categoryTitle;
    /**
     * Starts true, so paging and pull-to-refresh are ignored until the first posts response or
     * error arrives.
     */
    private boolean loading = true;
    private ArrayList<BlogCategoryTable> categories;
    /**
     * Set when a post is opened; while true, a rebuilt view shows existing items and the next
     * category result is consumed without reloading posts.
     */
    private boolean skipReload = false;
    private boolean categoryMenuOpen = false;

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        dataModel = new BlogDataModel();

        // The adapter survives view destruction, so returning to this fragment keeps already
        // loaded posts.
        if(adapter == null){
            adapter = new PostsAdapter();
            adapter.setClickListener(this);
        }

        final CustomStaggeredGridLayoutManager layoutManager = new CustomStaggeredGridLayoutManager(2, StaggeredGridLayoutManager.VERTICAL);

        // onViewCreated runs before the @ViewById fields are bound, so the views are looked up
        // directly when still null.
        if (postsRecyclerView == null) {
            postsRecyclerView = (RecyclerView)getSelfLayout().findViewById(R.id.blogPostsRecyclerView) ;
        }

        if (pullToRefreshView == null) {
            pullToRefreshView =  (PullToRefreshView) getSelfLayout().findViewById(R.id.swipeToRefreshComponent);
        }

        postsRecyclerView.setLayoutManager(layoutManager);
        postsRecyclerView.setAdapter(adapter);
        postsRecyclerView.setOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                scrollOffset += dy;
                // Pull-to-refresh is enabled only when the first column's first visible item is
                // position 0, meaning the list is at its top.
                if (layoutManager.findFirstVisibleItemPositions(null)[0] == 0) {
                    pullToRefreshView.setEnabled(true);
                } else {
                    pullToRefreshView.setEnabled(false);
                }
                // Example: three scrolls of dy 40 give 40, 80, 120; at 120 the bottom navigation
                // hides, and any upward scroll shows it again and resets the sum to 0.
                if (scrollOffset >= 100) {
                    NavigationActivity.getInstance().setBottomNavVisible(false);
                }
                if (dy < 0) {
                    NavigationActivity.getInstance().setBottomNavVisible(true);
                    scrollOffset = 0;
                }

                // load the next page once the footer progress view is shown
                visiblePositions = ((StaggeredGridLayoutManager) recyclerView.getLayoutManager()).findLastVisibleItemPositions(visiblePositions);
                // Paging needs three things: the footer row is a visible ListProgressBarView and no
                // request is in flight. postsObserver hides the footer on the last page, which
                // stops paging.
                if (recyclerView.getLayoutManager().findViewByPosition(visiblePositions[0]) instanceof ListProgressBarView
                        && recyclerView.getLayoutManager().findViewByPosition(visiblePositions[0]).getVisibility() == View.VISIBLE
                        && !loading) {
                    // pageNum is advanced before the request, so a page of 10 posts for page 2, 3
                    // and so on is asked for in turn.
                    pageNum++;
                    dataModel.loadBlogPosts(pageNum, 10, BlogDataModel.RequestType.IfNeeded, categoryId).subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread()).subscribe(postsObserver);
                    // Setting loading after subscribe still blocks a second request, because
                    // results are delivered on the main thread, which is busy running this
                    // listener.
                    loading = true;
                }
            }
        });
        // Placeholder single-entry list, so the category picker has an entry before the server
        // list arrives.
        BlogCategoryTable shortCategory = new BlogCategoryTable();
        shortCategory.categoryId = "-1";
        shortCategory.name = "Популярные статьи";
        categories = new ArrayList<>();
        categories.add(shortCategory);
        pullToRefreshView.setUpdationgText("Список новостей обновляется");
        pullToRefreshView.setOnRefreshListener(new PullToRefreshView.OnRefreshListener() {
            @Override
            public void onRefresh() {
                if (!loading) {
                    // Hiding the footer first prevents the scroll listener from paging while the
                    // refresh runs.
                    adapter.setFooterVisibility(View.GONE);
                    // A size of 1 means only the placeholder is present, so categories are fetched
                    // again; their observer then reloads the posts.
                    if (categories == null || categories.size() == 1) {
                        dataModel.loadCategories().subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread()).subscribe(categoriesObserver);
                    } else {
                        if (!skipReload) {
                            adapter.clearItems();
                            pageNum = 1;
                            // Force is used here, unlike the IfNeeded requests elsewhere, so a
                            // manual refresh asks BlogDataModel for fresh data.
                            dataModel.loadBlogPosts(pageNum, 10, BlogDataModel.RequestType.Force, categoryId).subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread()).subscribe(postsObserver);
                        }
                    }
                }
            }
        });

        // When coming back from a post, the kept adapter is shown at once; otherwise the refresh
        // indicator stays up until posts arrive.
        if (!skipReload) {
            pullToRefreshView.setState(PullToRefreshView.ViewStates.UPDATING);
        } else {
            showContent();
        }
        // Categories load on every view creation; categoriesObserver decides whether posts are
        // reloaded.
        dataModel.loadCategories().subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread()).subscribe(categoriesObserver);
    }

    @Override
    public void onResume() {
        super.onResume();
        // titleView is only created in getCenterItem, so that method must have run before
        // onResume.
        trackScreen("Блог | Список | "  + titleView.getText());
        sendInfoPageAnalytics();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Disposing the container cancels pending category and post requests so their observers do
        // not touch destroyed views.
        disposableContainer.dispose();
        // Restores the bottom navigation, which scrolling may have hidden.
        NavigationActivity.getInstance().setBottomNavVisible(true);
        scrollOffset = 0;
    }

    @Override
    protected NavigationBarMode setNavigationBarMode() {
        return NavigationBarMode.TopView;
    }

    @Override
    protected View getLeftItem() {
        return null;
    }

    @Override
    protected View getCenterItem() {
        // Holds title, arrow and logo; the logo shows while loading, and showContent swaps it for
        // title and arrow.
        LinearLayout centrView = new LinearLayout(AppContextHolder.context);
        centrView.setLayoutParams(new Toolbar.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        centrView.setGravity(Gravity.CENTER);
        centrView.setOrientation(LinearLayout.HORIZONTAL);

        arrowView = new ImageView(AppContextHolder.context);
        // Starts at 270 degrees; each toggle adds 180, so the arrow alternates between two
        // opposite directions.
        arrowView.setRotation(270);
        Drawable backArrow = CoreUtils.getTintedDrawable(R.drawable.navigation_view_back_buton_pressed, R.color.standard_pink_color);
        arrowView.setImageDrawable(backArrow);
        LinearLayout.LayoutParams arrowParams = new LinearLayout.LayoutParams(CoreUtils.dpToPx(10), CoreUtils.dpToPx(10));
        arrowParams.setMargins(CoreUtils.dpToPx(2), CoreUtils.dpToPx(2), CoreUtils.dpToPx(2), CoreUtils.dpToPx(2));
        arrowParams.gravity = Gravity.CENTER;
        arrowView.setLayoutParams(arrowParams);

        titleView = new TextView(AppContextHolder.context);
        titleView.setTypeface(FontManager.loadTypeface(FontManager.Font.Regular));
        titleView.setTextColor(ContextCompat.getColor(AppContextHolder.context, R.color.standard_pink_color));
        titleView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 13);
        titleView.setGravity(Gravity.CENTER);
        // Falls back to the default title when no category was chosen yet, so it matches the
        // placeholder category.
        if (categoryTitle == null || categoryTitle.isEmpty()) {
            categoryTitle = "Популярные статьи";
        }
        titleView.setText(categoryTitle);

        // toggles the category list and flips the arrow
        centrView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (categoryMenuOpen) {
                    NavigationActivity.getInstance().goBack();
                    categoryMenuOpen = true;
                } else {
                    NavigationActivity.getInstance().showCategories(categories, BlogPhoneFragment.this, categoryId);
                }
                // The pivot of 5dp by 5dp is the centre of the 10dp by 10dp arrow, so it spins in
                // place over 300 ms.
                RotateAnimation wholeAnimation = new RotateAnimation(180, 360, CoreUtils.dpToPx(5), CoreUtils.dpToPx(5));
                wholeAnimation.setDuration(300);
                arrowView.startAnimation(wholeAnimation);
                arrowView.setRotation(arrowView.getRotation() + 180);
                categoryMenuOpen = categoryMenuOpen ? false : true;
            }
        });

        // The categories list is set in onViewCreated, so this only hides title and arrow if
        // getCenterItem runs before that.
        if (categories == null || categories.isEmpty()) {
            titleView.setVisibility(View.GONE);
            arrowView.setVisibility(View.GONE);
        }
        logoView = new SVGImageView(AppContextHolder.context);
        logoView.setImageAsset("images/navigationView/center_logo.svgz");
        logoView.setId(CoreUtils.nextCounter());
        logoView.setPadding(CoreUtils.dpToPx(0), CoreUtils.dpToPx(3), CoreUtils.dpToPx(0), CoreUtils.dpToPx(6));
        Toolbar.LayoutParams logoParams = new Toolbar.LayoutParams(CoreUtils.dpToPx(170), ViewGroup.LayoutParams.MATCH_PARENT);
        logoParams.gravity = Gravity.CENTER;
        logoView.setLayoutParams(logoParams);
        logoView.setVisibility(View.VISIBLE);

        centrView.addView(titleView);
        centrView.addView(arrowView);
        centrView.addView(logoView);

        return centrView;
    }

    @Override
    protected View getRightItem() {
        return null;
    }

    @Override
    protected View getSecondRightItem() {
        return null;
    }

    /**
     * Receives post pages for the first load, refreshes and paging; onNext and onError are the
     * only places that clear loading through showContent or directly.
     */
    private Observer<BlogPostListDTO> postsObserver = new Observer<BlogPostListDTO>() {
        @Override
        public void onSubscribe(Disposable d) {
            disposableContainer.add(d);
        }

        @Override
        public void onNext(BlogPostListDTO blogPostListDTO) {
            if (blogPostListDTO != null) {
                // isBottomList marks the last page; hiding the footer means the scroll listener
                // never finds a visible progress row, so paging stops.
                if (blogPostListDTO.isBottomList) {
                    adapter.setFooterVisibility(View.GONE);
                } else {
                    adapter.setFooterVisibility(View.VISIBLE);
                }
                // Items are appended, so callers clear the adapter before a fresh first page.
                adapter.addItems(blogPostListDTO.posts);
                showContent();

            } else {
                // A null page is handled like a failed request.
                onError(new Exception("Что-то пошло не так"));
            }
        }

        @Override
        public void onError(Throwable e) {
            ErrorDescriptor error = new ErrorDescriptor(4);
            CoreUtils.showSnackbar(error.errorDescription);
            pullToRefreshView.setState(PullToRefreshView.ViewStates.IDLE);
            // On failure the list is hidden and the logo is shown again; clearing loading lets a
            // pull-to-refresh retry.
            postsRecyclerView.setVisibility(View.GONE);
            logoView.setVisibility(View.VISIBLE);
            titleView.setVisibility(View.GONE);
            arrowView.setVisibility(View.GONE);
            loading = false;
        }

        @Override
        public void onComplete() {

        }
    };

    /**
     * Receives the category list and, on success or failure, starts the first page of posts.
     */
    private Observer<ArrayList<BlogCategoryTable>> categoriesObserver = new Observer<ArrayList<BlogCategoryTable>>() {
        @Override
        public void onSubscribe(Disposable d) {
            disposableContainer.add(d);
        }

        @Override
        public void onNext(ArrayList<BlogCategoryTable> categoryTables) {
            showCategories(categoryTables);
        }

        @Override
        public void onError(Throwable e) {
            // Without categories, posts still load for the current categoryId, and categories
            // keeps the placeholder, so the next refresh retries categories.
            pageNum = 1;
            dataModel.loadBlogPosts(pageNum, 10, BlogDataModel.RequestType.IfNeeded, categoryId).subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread()).subscribe(postsObserver);
            logoView.setVisibility(View.GONE);
            titleView.setVisibility(View.VISIBLE);
            arrowView.setVisibility(View.VISIBLE);
        }

        @Override
        public void onComplete() {

        }

        // Stores the fetched list for the picker; after a post was opened, the flag is consumed
        // once and the kept posts remain.
        private void showCategories(ArrayList<BlogCategoryTable> list) {
            categories = list;
            if (skipReload) {
                skipReload = false;
            } else {
                adapter.clearItems();
                pageNum = 1;
                dataModel.loadBlogPosts(pageNum, 10, BlogDataModel.RequestType.IfNeeded, categoryId).subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread()).subscribe(postsObserver);
                logoView.setVisibility(View.GONE);
                titleView.setVisibility(View.VISIBLE);
                arrowView.setVisibility(View.VISIBLE);
            }
        }
    };

    /**
     * Ends the loading state: stops the refresh indicator, shows the list and replaces the logo
     * with title and arrow.
     */
    private void showContent() {
        pullToRefreshView.setState(PullToRefreshView.ViewStates.IDLE);
        postsRecyclerView.setVisibility(View.VISIBLE);
        loading = false;
        logoView.setVisibility(View.GONE);
        titleView.setVisibility(View.VISIBLE);
        arrowView.setVisibility(View.VISIBLE);
    }

    @Override
    public void onCategoryChosen(String categoryId, String categoryTitle) {
        postsRecyclerView.setVisibility(View.GONE);
        categoryMenuOpen = false;
        skipReload = false;
        postsRecyclerView.getLayoutManager().scrollToPosition(0);
        titleView.setText(categoryTitle);
        this.categoryId = categoryId;
        pullToRefreshView.setState(PullToRefreshView.ViewStates.UPDATING);
        this.categoryTitle = categoryTitle;
        RotateAnimation wholeAnimation = new RotateAnimation(180, 360, CoreUtils.dpToPx(5), CoreUtils.dpToPx(5));
        wholeAnimation.setDuration(300);
        arrowView.startAnimation(wholeAnimation);
        arrowView.setRotation(arrowView.getRotation() + 180);
    }

    @Override
    public void onSelectionCleared() {
        RotateAnimation wholeAnimation = new RotateAnimation(180, 360, CoreUtils.dpToPx(5), CoreUtils.dpToPx(5));
        wholeAnimation.setDuration(300);
        arrowView.startAnimation(wholeAnimation);
        arrowView.setRotation(arrowView.getRotation() + 180);
        categoryMenuOpen = false;
    }

    @Override
    public void onPostClick(BlogItem item, int position) {
        CoreUtils.logDebug(TAG, "postPressed "  +position);
        // Set before navigating so the view rebuilt on return shows the existing posts instead of
        // reloading.
        skipReload = true;
        NavigationActivity.getInstance().showPostDetails(item);
    }

    private void sendInfoPageAnalytics(){
        // dataForGoogleTagWasSended is checked and set here, so this screen event is sent once
        // until that flag is cleared.
        if (!dataForGoogleTagWasSended) {
            GoogleTagTracker.getInstance().sendScreenEvent("MediaGuide",
                    "InfoPage",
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
                    null,
                    null);
            dataForGoogleTagWasSended = true;
        }
    }
}
