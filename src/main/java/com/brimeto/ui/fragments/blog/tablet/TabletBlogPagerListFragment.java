/*
 * Shows blog posts on a tablet as pages of four in a swipeable pager, with a category picker in
 * the toolbar title and a spinning refresh button. On view creation it loads categories, then the
 * first 12 posts of the current category. Selecting a page near the end requests four more. Each
 * posts result goes to the adapter, and swiping stays off until the adapter reports the pages
 * built. Choosing a category or pressing refresh empties the adapter and starts from page one.
 * Subscriptions are tracked so they can be dropped on a category change or when the view is
 * destroyed.
 */
package com.brimeto.ui.fragments.blog.tablet;

import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
import android.database.DataSetObserver;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.Toolbar;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.animation.RotateAnimation;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.caverock.androidsvg.SVGImageView;
import com.brimeto.AppContextHolder;
import com.brimeto.R;
import com.brimeto.core.CoreUtils;
import com.brimeto.core.FontManager;
import com.brimeto.core.GoogleTagTracker;
import com.brimeto.core.data.blog.BlogCategoryTable;
import com.brimeto.core.data.blog.BlogItem;
import com.brimeto.core.dataModels.BlogDataModel;
import com.brimeto.newCore.dataTransferObjects.BlogPostListDTO;
import com.brimeto.ui.activities.NavigationActivity;
import com.brimeto.ui.customViews.CustomViewPager;
import com.brimeto.ui.customViews.SVGButton;
import com.brimeto.ui.fragments.NavigationFragment;
import com.brimeto.ui.fragments.blog.postsList.CategoriesListFragment;

import io.reactivex.Observer;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.CompositeDisposable;
import io.reactivex.disposables.Disposable;
import io.reactivex.schedulers.Schedulers;

import java.util.ArrayList;

public class TabletBlogPagerListFragment extends NavigationFragment implements CategoriesListFragment.CategoryChoiceCallback,TabletBlogPagerAdapter.PagerCallback {
    private static final String TAG = TabletBlogPagerListFragment.class.getSimpleName();
    private BlogDataModel dataModel;
    private CustomViewPager pager;
    /**
     * Built with the activity's fragment manager when the fragment is constructed; the pager gets
     * it as its adapter in onViewCreated.
     */
    private TabletBlogPagerAdapter pagerAdapter = new TabletBlogPagerAdapter(NavigationActivity.getInstance().getSupportFragmentManager());
    private SVGButton updateButton;
    private TextView pageTextView;
    private FrameLayout progressContainer;
    private ArrayList<BlogCategoryTable> categories;
    private TextView emptyView;
    private TextView titleView;
    private ImageView arrowView;
    private boolean categoriesOpen = false;
    /**
     * Id of the category whose posts are loaded. "-1" matches the default category created in
     * onViewCreated and is used until the user picks another.
     */
    private String categoryId = "-1";
    private String title;
    private boolean firstLoad = true;
    private SVGImageView logoView;
    private ObjectAnimator rotateAnimator;
    private final CompositeDisposable disposables = new CompositeDisposable();
    /**
     * Holds only posts requests, kept apart from disposables so a category change can cancel
     * pending post loads without touching the categories request.
     */
    private final CompositeDisposable postsDisposables = new CompositeDisposable();
    private LinearLayout centerLayout;
    /**
     * Page number passed to loadBlogPosts for full reloads; every full reload sets it back to 1.
     */
    private int currentPage = 1;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.tablet_blog_pager_list_fragment, container, false);
        return rootView;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        dataModel = new BlogDataModel();
        pager = (CustomViewPager) getSelfLayout().findViewById(R.id.blog_tablet_pager);
        CoreUtils.disableOverScroll(pager);
        progressContainer = (FrameLayout) getSelfLayout().findViewById(R.id.progress_bar_container);
        progressContainer.setVisibility(View.VISIBLE);
        emptyView = (TextView) getSelfLayout().findViewById(R.id.emptyView);
        emptyView.setTypeface(FontManager.loadTypeface(FontManager.Font.Light));
        pagerAdapter.setListener(this);
        pagerAdapter.registerDataSetObserver(new DataSetObserver(){
            @Override
            public void onChanged() {
                super.onChanged();
            }
            @Override
            public void onInvalidated() {
                super.onInvalidated();
                CoreUtils.showSnackbar("onInvalidated");
            }
        });
        pager.setAdapter(pagerAdapter);
        pager.addOnPageChangeListener(new PageChangeListener());
        // Until categories load, the list holds only this default entry. The refresh button checks
        // for size 1 to decide whether to retry loading categories.
        BlogCategoryTable defaultCategory = new BlogCategoryTable();
        defaultCategory.categoryId = "-1";
        defaultCategory.name = "Популярные статьи";
        categories = new ArrayList<>();
        categories.add(defaultCategory);
        updateButton = (SVGButton) getSelfLayout().findViewById(R.id.update_button);
        updateButton.setImageUrls("images/itemsList/topPanel/tablet/update_list_indicator.svgz", "images/itemsList/topPanel/tablet/update_list_indicator_pressed.svgz");
        updateButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                emptyView.setVisibility(View.GONE);
                pager.setCurrentItem(0);
                pageTextView.setText("Страница " + "1");
                pager.setVisibility(View.GONE);
                progressContainer.setVisibility(View.VISIBLE);
                // A list still at one entry makes refresh reload categories, whose observer then
                // loads posts. Otherwise refresh forces a fresh load of 12 posts for the current
                // category.
                if((categories == null) || (categories.size() == 1)) {
                    dataModel.loadCategories().subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread()).subscribe(categoriesObserver);
                } else {
                    currentPage = 1;
                    dataModel.loadBlogPosts(currentPage,12, BlogDataModel.RequestType.Force, categoryId).subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread()).subscribe(postsObserver);
                }
                // Results are delivered on the main thread after this click handler returns, so
                // emptying the adapter here still happens before the new posts are added.
                pagerAdapter.clearPosts();
                startUpdateAnimation();
            }
        });
        pageTextView = (TextView) getSelfLayout().findViewById(R.id.page_controller_text_view);
        // The first load starts with categories. Posts follow from onCategoriesLoaded or, if that
        // request fails, from the categories observer's onError.
        dataModel.loadCategories().subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread()).subscribe(categoriesObserver);
        startUpdateAnimation();
    }

    // Loads more posts when paging forward close to the end of the loaded pages
    private class PageChangeListener implements ViewPager.OnPageChangeListener {
        /**
         * Last position reported while scrolling. During a forward swipe this is the page being
         * left, which lets onPageSelected tell forward moves from backward ones.
         */
        int currentPosition = 0;
        @Override
        public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
            currentPosition = position;
        }
        @Override
        public void onPageSelected(int position) {
            if (position != 0 && position > currentPosition) {
                // Requests more when at most two pages follow the selected one. Example: with 12
                // posts the adapter has 3 pages; selecting index 1 gives 3 <= 4, so loadBlogPosts
                // is called with page 4 and size 4.
                if (pagerAdapter.getCount() <= position + 3) {
                    dataModel.loadBlogPosts(position + 3, 4, BlogDataModel.RequestType.IfNeeded, categoryId).subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread()).subscribe(postsObserver);
                    startUpdateAnimation();
                }
            }
            // The label counts from 1 while pager positions count from 0.
            pageTextView.setText("Страница "+String.valueOf(position+1));
        }
        @Override
        public void onPageScrollStateChanged(int state) {
        }
    }

    @Override
    protected View getLeftItem() {
        return null;
    }

    @Override
    protected View getSecondLeftItem() {
        return null;
    }

    @Override
    protected View getRightItem() {
        return null;
    }

    @Override
    protected View getSecondRightItem() {
        return null;
    }

    @Override
    protected NavigationBarMode setNavigationBarMode() {
        return NavigationBarMode.TopView;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Clearing drops pending results so the observers do not touch views of a destroyed
        // layout. CompositeDisposable.clear keeps both containers usable if the view is created
        // again.
        disposables.clear();
        postsDisposables.clear();
        if (rotateAnimator != null) {
            rotateAnimator.cancel();
            rotateAnimator = null;
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // titleView is created in getCenterItem, so this relies on the toolbar center having been
        // built before the fragment resumes.
        trackScreen("Блог | Список | " + titleView.getText());
        sendInfoPageTag();
    }

    public void resetToFirstPage(){
        if(pager!=null){
            pager.setCurrentItem(0);
        }
    }

    @Override
    protected View getCenterItem() {
        // Built once and cached, so later calls return the same layout with its current title and
        // arrow.
        if (centerLayout != null)
            return centerLayout;
        centerLayout = new LinearLayout(AppContextHolder.context);
        centerLayout.setLayoutParams(new Toolbar.LayoutParams(Toolbar.LayoutParams.MATCH_PARENT, Toolbar.LayoutParams.MATCH_PARENT));
        centerLayout.setGravity(Gravity.CENTER);
        centerLayout.setOrientation(LinearLayout.HORIZONTAL);
        centerLayout.setGravity(Gravity.CENTER);
        arrowView = new ImageView(AppContextHolder.context);
        LinearLayout.LayoutParams arrowLayoutParams = new LinearLayout.LayoutParams(CoreUtils.dpToPx(10.0), CoreUtils.dpToPx(10.0));
        arrowLayoutParams.setMargins(CoreUtils.dpToPx(2.0), CoreUtils.dpToPx(2.0), CoreUtils.dpToPx(2.0), CoreUtils.dpToPx(2.0));
        arrowLayoutParams.gravity = Gravity.CENTER;
        arrowView.setRotation(270);
        Drawable arrowDrawable = CoreUtils.getTintedDrawable(R.drawable.navigation_view_back_buton_pressed, R.color.standard_pink_color);
        arrowView.setImageDrawable(arrowDrawable);
        arrowView.setLayoutParams(arrowLayoutParams);
        titleView = new TextView(AppContextHolder.context);
        if(title==null||title.isEmpty())
            title = "Популярные статьи";
        titleView.setText(title);
        titleView.setTextColor(ContextCompat.getColor(AppContextHolder.context, R.color.standard_pink_color));
        titleView.setTypeface(FontManager.loadTypeface(FontManager.Font.Regular));
        titleView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 13);
        titleView.setGravity(Gravity.CENTER);
        centerLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // categoriesOpen flips at the end of each click. One press opens the category list
                // with the current id marked, and the next press closes it through goBack.
                if (categoriesOpen) {
                    NavigationActivity.getInstance().goBack();
                    categoriesOpen = true;
                } else {
                    NavigationActivity.getInstance().showCategories(categories, TabletBlogPagerListFragment.this, categoryId);
                }
                // Plays a half turn around the centre of the 10dp arrow. setRotation then adds 180
                // degrees to the resting angle, so the arrow alternates its facing on every click.
                RotateAnimation an = new RotateAnimation(180, 360, CoreUtils.dpToPx(5.0), CoreUtils.dpToPx(5.0));
                an.setDuration(300);
                arrowView.startAnimation(an);
                arrowView.setRotation(arrowView.getRotation() + 180);
                categoriesOpen = !categoriesOpen;
            }
        });
        // With no category list, the title and arrow stay hidden and only the logo shows.
        if (categories == null || categories.isEmpty()){
            titleView.setVisibility(View.GONE);
            arrowView.setVisibility(View.GONE);
        }
        logoView = new SVGImageView(AppContextHolder.context);
        logoView.setImageAsset("images/navigationView/center_logo.svgz");
        logoView.setId(CoreUtils.nextCounter());
        logoView.setPadding(CoreUtils.dpToPx(0.0), CoreUtils.dpToPx(3.0), CoreUtils.dpToPx(0.0), CoreUtils.dpToPx(6.0));
        Toolbar.LayoutParams parameters = new Toolbar.LayoutParams(CoreUtils.dpToPx(170.0), Toolbar.LayoutParams.MATCH_PARENT);
        parameters.gravity = Gravity.CENTER;
        logoView.setLayoutParams(parameters);
        logoView.setVisibility(View.VISIBLE);
        centerLayout.addView(titleView);
        centerLayout.addView(arrowView);
        centerLayout.addView(logoView);
        return centerLayout;
    }

    /**
     * Shared by all posts requests. Its subscriptions go into postsDisposables, so
     * onCategoryChosen and onDestroyView can cancel them.
     */
    private Observer<BlogPostListDTO> postsObserver = new Observer<BlogPostListDTO>() {
        @Override
        public void onSubscribe(Disposable d) {
            postsDisposables.add(d);
        }
        @Override
        public void onNext(BlogPostListDTO blogPostListDTO) {
            onPostsLoaded(blogPostListDTO);
        }
        @Override
        public void onError(Throwable e) {
            // On failure the spinner stops and the pager is shown again with whatever posts it
            // already had.
            CoreUtils.showSnackbar("Что-то пошло не так");
            progressContainer.setVisibility(View.GONE);
            pager.setVisibility(View.VISIBLE);
            stopUpdateAnimation();
        }

        @Override
        public void onComplete() {
        }
    };

    private void onPostsLoaded(BlogPostListDTO blogPostListDTO){
        pagerAdapter.addPosts(blogPostListDTO.posts);
        // Swiping stays off until onPagesLoaded, which runs after the adapter's next finishUpdate,
        // so paging is blocked between adding posts and the pages being built.
        pager.setSwipeEnabled(false);
        pager.setVisibility(View.VISIBLE);
        progressContainer.setVisibility(View.GONE);
        stopUpdateAnimation();
        pager.setVisibility(View.VISIBLE);
        // The logo gives way to the category title once posts exist.
        logoView.setVisibility(View.GONE);
        titleView.setVisibility(View.VISIBLE);
        arrowView.setVisibility(View.VISIBLE);
    }

    public void startUpdateAnimation(){
        // Stopping first keeps at most one animator on the button when loads overlap.
        stopUpdateAnimation();
        rotateAnimator = ObjectAnimator.ofFloat(updateButton, "rotation", 0, -360);
        rotateAnimator.setInterpolator(new AccelerateDecelerateInterpolator());
        // Spins without end, one turn per 3000 ms, until stopUpdateAnimation. The button is not
        // clickable meanwhile, so refresh cannot be pressed during a load.
        rotateAnimator.setRepeatCount(ValueAnimator.INFINITE);
        rotateAnimator.setDuration(3000);
        rotateAnimator.start();
        updateButton.setClickable(false);
    }

    public void stopUpdateAnimation(){
        if(rotateAnimator != null) {
            rotateAnimator.cancel();
            rotateAnimator = null;
        }
        // Resets the angle because cancel leaves the button wherever the turn stopped. This runs
        // even when no animator was active.
        updateButton.setRotation(0f);
        updateButton.setClickable(true);
    }

    private Observer<ArrayList<BlogCategoryTable>> categoriesObserver = new Observer<ArrayList<BlogCategoryTable>>() {
        @Override
        public void onSubscribe(Disposable d) {
            disposables.add(d);
        }
        @Override
        public void onNext(ArrayList<BlogCategoryTable> list) {
            onCategoriesLoaded(list);
        }
        @Override
        public void onError(Throwable e) {
            CoreUtils.showSnackbar("Что-то пошло не так");
            // Without categories, the posts of the current category id are still loaded.
            // categories keeps its single default entry, so the next refresh retries categories.
            currentPage = 1;
            dataModel.loadBlogPosts(currentPage, 12, BlogDataModel.RequestType.IfNeeded, categoryId).subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread()).subscribe(postsObserver);
            titleView.setVisibility(View.VISIBLE);
            arrowView.setVisibility(View.VISIBLE);
            progressContainer.setVisibility(View.GONE);
            pager.setVisibility(View.VISIBLE);

            progressContainer.setVisibility(View.GONE);
            logoView.setVisibility(View.GONE);
            titleView.setVisibility(View.VISIBLE);
            arrowView.setVisibility(View.VISIBLE);
        }

        @Override
        public void onComplete() {
        }
    };

    private void onCategoriesLoaded(ArrayList<BlogCategoryTable> list){
        // Replaces the default one-entry list, so later refreshes reload posts instead of
        // categories, unless the result also has one entry.
        categories = list;
        currentPage = 1;
        // Loads the first 12 posts, which fill three adapter pages of four.
        dataModel.loadBlogPosts(currentPage, 12, BlogDataModel.RequestType.IfNeeded, categoryId).subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread()).subscribe(postsObserver);
        titleView.setVisibility(View.VISIBLE);
        arrowView.setVisibility(View.VISIBLE);
        progressContainer.setVisibility(View.GONE);
        pager.setVisibility(View.VISIBLE);

        logoView.setVisibility(View.GONE);
        titleView.setVisibility(View.VISIBLE);
        arrowView.setVisibility(View.VISIBLE);
    }

    @Override
    public void onCategoryChosen(String id, String title) {
        // Pending posts requests of the old category are disposed before the adapter is cleared
        // and the new category is loaded, so a late answer cannot add old posts to the new list.
        resetToFirstPage();
        categoriesOpen = false;
        titleView.setText(title);
        categoryId = id;
        this.title = title;
        currentPage = 1;
        postsDisposables.clear();
        pagerAdapter.clearPosts();
        dataModel.loadBlogPosts(currentPage, 12, BlogDataModel.RequestType.IfNeeded, id).subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread()).subscribe(postsObserver);
        pager.setVisibility(View.GONE);
        progressContainer.setVisibility(View.VISIBLE);
        // Turns the arrow back the same way the toolbar click does; categoriesOpen is set false
        // above to match.
        RotateAnimation an = new RotateAnimation(180, 360, CoreUtils.dpToPx(5.0), CoreUtils.dpToPx(5.0));
        an.setDuration(300);
        arrowView.startAnimation(an);
        arrowView.setRotation(arrowView.getRotation() + 180);
    }

    @Override
    public void onSelectionCleared() {
        // Only the arrow and the open flag change; the loaded posts and category stay as they are.
        RotateAnimation an = new RotateAnimation(180, 360, CoreUtils.dpToPx(5.0), CoreUtils.dpToPx(5.0));
        an.setDuration(300);
        arrowView.startAnimation(an);
        arrowView.setRotation(arrowView.getRotation() + 180);
        categoriesOpen = false;
    }

    @Override
    public void onPostSelected(BlogItem item) {
        NavigationActivity.getInstance().showPostDetails(item);
    }
    @Override
    public void onPagesLoaded() {
        // getFragmentAt returns null when no fragment has been built for the current position, and
        // enabling views is then skipped.
        TabletBlogPageFragment fragment = (TabletBlogPageFragment) pagerAdapter.getFragmentAt(pager.getCurrentItem());
        if (fragment != null) {
            fragment.setViewsEnabled(true);
        }
        stopUpdateAnimation();
        // Swiping, turned off in onPostsLoaded, comes back only here.
        pager.setSwipeEnabled(true);
    }

    private void sendInfoPageTag() {
        // Sends the screen event only while the flag is false, then sets it, so later resumes send
        // nothing more.
        if(!dataForGoogleTagWasSended) {
            GoogleTagTracker.getInstance().sendScreenEvent("MediaGuide", "InfoPage", null, null, null, null, null, null, null, null, null, null, null, null, null);
            dataForGoogleTagWasSended = true;
        }
    }
}
