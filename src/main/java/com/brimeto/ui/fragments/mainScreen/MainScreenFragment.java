/*
 * Builds and fills the app's home screen: a looping banner pager, a top item carousel, popular
 * categories on phones, tappable advantage tiles with popovers on tablets, a heroes carousel, a
 * blog strip, a viewed-items carousel and an item-of-the-day block. onViewCreated finds the views
 * through the setup methods, fills whatever the promo model already holds via loadContent, and
 * subscribes to the item of the day. onResume then asks the promo and catalog models to load, and
 * their callbacks (onDataChanged, onLoaded, catalogFetched) refill sections through
 * reloadAllSections and the update methods. Item and banner impressions collect in two sets that
 * are reset when the view is created and flushed as one tag event when the view is destroyed,
 * guarded by the dataForGoogleTagWasSended flag.
 */
package com.brimeto.ui.fragments.mainScreen;

import android.content.res.Configuration;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.brimeto.AppContextHolder;
import com.brimeto.R;
import com.brimeto.core.AnalyticsHelper;
import com.brimeto.core.CoreUtils;
import com.brimeto.core.FontManager;
import com.brimeto.core.GoogleTagTracker;
import com.brimeto.core.UserSettingsManager;
import com.brimeto.core.ViewedItemsManager;
import com.brimeto.core.error.ErrorDescriptor;
import com.brimeto.core.data.blog.BlogItem;
import com.brimeto.core.data.catalog.Category;
import com.brimeto.core.data.item.ItemCard;
import com.brimeto.core.data.promo.BannerInfo;
import com.brimeto.core.data.promo.ItemCollection;
import com.brimeto.core.dataModels.BlogDataModel;
import com.brimeto.core.dataModels.CatalogDataModel;
import com.brimeto.core.dataModels.PromoDataModel;
import com.brimeto.newCore.dataTransferObjects.BlogPostListDTO;
import com.brimeto.newCore.dataTransferObjects.ItemOfTheDayDTO;
import com.brimeto.ui.activities.NavigationActivity;
import com.brimeto.ui.customViews.BlogCarouselView;
import com.brimeto.ui.customViews.BlogCarouselViewImpl;
import com.brimeto.ui.customViews.CarouselForPopularCategories;
import com.brimeto.ui.customViews.CarouselPager;
import com.brimeto.ui.customViews.CustomViewPager;
import com.brimeto.ui.customViews.ItemOfTheDayView;
import com.brimeto.ui.customViews.PageControllerView;
import com.brimeto.ui.customViews.pullToRefresh.PullToRefreshView;
import com.brimeto.ui.fragments.NavigationFragment;

import io.reactivex.Observer;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;
import io.reactivex.schedulers.Schedulers;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Listens to the catalog, promo and viewed-items models and acts as delegate for the carousels,
 * the item-of-the-day countdown and the blog cards, so most screen updates arrive as callbacks
 * from those objects rather than from direct calls.
 */
public class MainScreenFragment extends NavigationFragment implements CatalogDataModel.CatalogListener, PromoDataModel.PromoListener,
    ViewedItemsManager.ViewedItemsListener, CarouselForPopularCategories.CategorySelectionListener, CarouselPager.CarouselPagerListener,
    ItemOfTheDayView.CountdownFinishListener, BlogCarouselView.BlogClickListener {
    private TextView bottomCarouselLabel;
    private CarouselPager bottomCarousel;
    /**
     * Holds the list from the latest viewedItemsFetched call; in this class it is only stored and
     * logged, and the carousel keeps its own copy of what it shows.
     */
    private ArrayList<ItemCard> viewedItems;
    private LinearLayout advantageShopsLayout;
    private LinearLayout advantageReturnLayout;

    /**
     * Popular categories to show: the categories whose ids are stored in the UserSettingsManager,
     * in the order of those ids.
     */
    private ArrayList<Category> popularCategories = new ArrayList<>();
    private TextView advantageShopsText;
    private TextView advantageReturnText;
    private TextView advantageDeliveryText;
    private TextView advantageQualityText;
    private ViewedItemsManager viewedItemsModel;
    /**
     * Set from onDataChanged and cleared at the end of reloadAllSections; while it is true,
     * reloadAllSections refills the banner adapter even if it already has pages.
     */
    private boolean dataWasDownloaded;
    /**
     * Banners whose impressions are pending; addBannerImpression keeps at most one entry per
     * bannerId until flushTrackingBuffers empties the set.
     */
    private Set<BannerInfo> bannerBuffer;
    /**
     * Items whose impressions are pending; addItemImpression keeps at most one entry per article
     * and list name pair until flushTrackingBuffers empties the set.
     */
    private Set<ItemCard> itemBuffer;
    private static final String TAG = MainScreenFragment.class.getSimpleName();
    /**
     * Counts sections filled since the last loadContent call; loadContent resets it, and it is
     * read only at the end of loadContent to decide whether to hide the progress bar.
     */
    private int loadedSectionCount = 0;
    private FrameLayout progressBarContainer;
    private LinearLayout advantageDeliveryLayout;
    private LinearLayout advantageQualityLayout;
    private PullToRefreshView pullToRefresh;
    private TextView searchButton;
    private ImageButton scannerButton;
    private CustomViewPager campaignsPager;
    private PageControllerView campaignsPagerController;
    private BannerPagerAdapter campaignsAdapter;
    private MainScreenFragment.PageChangeListener campaignsPageListener;
    private TextView topCarouselLabel;
    private CarouselPager topCarousel;
    private CarouselForPopularCategories popularCategoriesCarousel;
    /**
     * Category ids read from user settings in updatePopularCategories; they select and order the
     * entries of popularCategories.
     */
    private ArrayList<String> popularCategoryIds;
    private ItemOfTheDayView itemOfTheDay;
    private LinearLayout itemOfTheDayContainer;
    /**
     * Parses the start and finish timestamps of the item-of-the-day campaign; a string that does
     * not match this pattern makes showItemOfTheDay hide the block.
     */
    private SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZZZZ");
    private TextView heroesCarouselLabel;
    private CarouselPager heroesCarousel;
    /**
     * Hero items from the promo model, kept so each one can be stamped with a position and list
     * name before its impression is recorded.
     */
    private ArrayList<ItemCard> heroesItems;
    private LinearLayout blogTitleContainer;
    private TextView blogTitle;
    private TextView blogGoToScreen;
    private HorizontalScrollView blogCarouselContainer;
    private LinearLayout blogCarousel;
    /**
     * The three data models are created once per fragment instance, so they live on across view
     * recreation while the view fields are found again in each onViewCreated.
     */
    private PromoDataModel homeDataModel = new PromoDataModel();
    private CatalogDataModel categoryDataModel = new CatalogDataModel();
    private BlogDataModel blogDataModel = new BlogDataModel();

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The view is not attached to the container here; the fragment framework attaches the
        // returned view itself.
        return inflater.inflate(R.layout.main_screen_fragment, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        // The screen tag goes out first, then the impression sets are created or emptied; they
        // must exist before any section fills, because addItemImpression and addBannerImpression
        // iterate them directly.
        super.onViewCreated(view, savedInstanceState);
        sendMainScreenTag();
        resetTrackingBuffers();

        // Pull-to-refresh exists only in the phone layout; a refresh forces a promo reload, sets
        // this fragment as the promo listener again (onDestroyView clears it) and refetches the
        // item of the day on a new thread, with results delivered on the main thread.
        if (!CoreUtils.isTablet()) {
            pullToRefresh = (PullToRefreshView) getSelfLayout().findViewById(R.id.swipe_to_refresh_component);
            pullToRefresh.setOnRefreshListener(new PullToRefreshView.OnRefreshListener() {
                @Override
                public void onRefresh() {
                    homeDataModel.reloadPromos(true);
                    homeDataModel.setListener(MainScreenFragment.this);
                    homeDataModel.fetchItemOfTheDay()
                        .subscribeOn(Schedulers.newThread())
                        .observeOn(AndroidSchedulers.mainThread())
                        .subscribe(itemOfTheDayObserver);
                }
            });
        }
        // The progress overlay stays up until loadContent finds a filled section, a data callback
        // hides it, or a load fails.
        showProgressBar();

        if (!CoreUtils.isTablet())
            setupRefreshFallback();

        // Each setup method looks up and configures its views; they must all run before
        // loadContent, which writes into the banner pager, the top carousel and the
        // popular-categories carousel.
        setupSearchControls();
        setupCampaignsPager();
        setupTopCarousel();
        setupPopularCategories();
        setupAdvantageBlock();
        setupHeroesCarousel();
        setupBlogCarousel();
        setupBottomCarousel();
        loadContent();

        adjustNavigationView();

        // The item-of-the-day views are found before the subscription because itemOfTheDayObserver
        // writes to both of them; unlike the refresh path, no subscribeOn is applied here, only
        // delivery on the main thread.
        itemOfTheDay = (ItemOfTheDayView) getSelfLayout().findViewById(R.id.itemOfTheDay);
        itemOfTheDayContainer = (LinearLayout) getSelfLayout().findViewById(R.id.iotdLayout);
        homeDataModel.setListener(this);
        homeDataModel.fetchItemOfTheDay()
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe(itemOfTheDayObserver);
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Reruns the whole view setup against the current layout, including loading content and
        // fetching the item of the day. Pending impressions are kept across the rerun.
        List<ItemCard> pendingItems = new ArrayList<>(itemBuffer);
        List<BannerInfo> pendingBanners = new ArrayList<>(bannerBuffer);
        // The old page listener is removed before setup adds a new PageChangeListener, so the
        // pager does not end up with two listeners both reporting page changes.
        campaignsPager.removeOnPageChangeListener(campaignsPageListener);
        onViewCreated(null, null);
        itemBuffer.addAll(pendingItems);
        bannerBuffer.addAll(pendingBanners);

        // The countdown on the previously held view is cancelled, the view is found again, and its
        // delegate is cleared; showItemOfTheDay or onResume sets the delegate again.
        itemOfTheDay.cancelCountdown();
        itemOfTheDay = (ItemOfTheDayView) getSelfLayout().findViewById(R.id.itemOfTheDay);
        itemOfTheDay.setDelegate(null);
    }

    private void setupRefreshFallback() {
    }

    private void showProgressBar() {
        // The container is looked up on every call, so the field always refers to the current
        // layout after a rerun of onViewCreated.
        progressBarContainer = (FrameLayout) getSelfLayout().findViewById(R.id.progress_bar_container);
        progressBarContainer.setVisibility(View.VISIBLE);
    }

    /**
     * Search and scanner buttons exist only on phones; on tablets the navigation bar gets a search
     * field from getSecondRightItem instead.
     */
    private void setupSearchControls() {
        if (!CoreUtils.isTablet()) {
            searchButton = (TextView) getSelfLayout().findViewById(R.id.search_button);
            searchButton.setTypeface(FontManager.loadTypeface(FontManager.Font.Regular));
            searchButton.setOnClickListener(new View.OnClickListener() {
                public void onClick(final View v) {
                    // Pull-to-refresh is switched off before leaving for search; in this class it
                    // is switched back on only by the idle-scroll handlers of the top carousel and
                    // the banner pager.
                    pullToRefresh.setEnabled(false);
                    NavigationActivity.getInstance().showSearch((String) null);
                }
            });

            scannerButton = (ImageButton) getSelfLayout().findViewById(R.id.scanner_button);
            scannerButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    pullToRefresh.setEnabled(false);
                    NavigationActivity.getInstance().showScanner(false);
                }
            });
        }
    }

    private void setupCampaignsPager() {
        // A new adapter and page listener are created on every setup, and the listener is what
        // maps pager positions to banner pages and impressions.
        campaignsAdapter = new BannerPagerAdapter(getChildFragmentManager());
        campaignsPageListener = new PageChangeListener();
        campaignsPager = (CustomViewPager) getSelfLayout().findViewById(R.id.campaigns_pager);
        campaignsPager.setClipChildren(false);
        campaignsPager.setAdapter(campaignsAdapter);
        campaignsPager.addOnPageChangeListener(campaignsPageListener);
        CoreUtils.disableOverScroll(campaignsPager);

        // The pager height follows the screen width at a ratio of 2.58 to 1; a screen 1080 px wide
        // gives (int)(1080 / 2.58) = 418 px.
        campaignsPager.getLayoutParams().height = (int) (CoreUtils.getScreenWidth() / 2.58f);
        campaignsPager.requestLayout();

        campaignsPagerController = (PageControllerView) getSelfLayout().findViewById(R.id.campaigns_pager_controller);
        campaignsPagerController.setOffColor(Color.rgb(232, 232, 232));
        campaignsPagerController.setOnColor(Color.rgb(176, 176, 176));
        // With a single banner the dot indicator hides itself, which matches swipe being disabled
        // below for a list of size one.
        campaignsPagerController.setHideForSinglePage(true);

        if (!CoreUtils.isTablet()) {
            // Indicator dots are 5 dp wide and 5 dp apart on phones, 7 dp on tablets.
            campaignsPagerController.setIndicatorSpace(CoreUtils.dpToPx(5));
            campaignsPagerController.setIndicatorDiameter(CoreUtils.dpToPx(5));
        } else {
            campaignsPagerController.setIndicatorSpace(CoreUtils.dpToPx(7));
            campaignsPagerController.setIndicatorDiameter(CoreUtils.dpToPx(7));
        }

        // banners set by promo data model
        ArrayList<BannerInfo> banners = homeDataModel.getBanners2(0);
        if (banners != null && !banners.isEmpty()) {
            // Every banner in the list is marked with the carousel destination before it reaches
            // the adapter.
            for (int i = 0; i < banners.size(); i++)
                banners.get(i).destination = BannerInfo.Destination.CAROUSEL;

            campaignsAdapter.setBanners(banners);

            // Swiping is enabled only when there is more than one banner to move between.
            if (banners.size() > 1)
                campaignsPager.setSwipeEnabled(true);
            else
                campaignsPager.setSwipeEnabled(false);

            // On tablets this also reapplies the height and sets the adapter again; on phones it
            // does nothing.
            refreshCampaignsPager();
            // The pager starts in the middle of its looped range so the user can swipe either way;
            // with 4 banners and a multiplier of 100 it would start at item 200, which
            // onPageSelected maps to page 200 % 4 + 1 = 1.
            campaignsPager.setCurrentItem(banners.size() * (BannerPagerAdapter.loopMultiplier / 2));
        }
    }

    private void setupTopCarousel() {
        // Label and carousel start hidden; reloadAllSections makes them visible when the flyer
        // collection has items.
        topCarouselLabel = (TextView) getSelfLayout().findViewById(R.id.top_carousel_label);
        topCarouselLabel.setTypeface(FontManager.loadTypeface(FontManager.Font.Bold));
        topCarouselLabel.setVisibility(View.GONE);
        topCarousel = (CarouselPager) getSelfLayout().findViewById(R.id.top_carousel);
        topCarousel.setDelegate(this);
        topCarousel.requestLayout();
        topCarousel.setVisibility(View.GONE);

        if (!CoreUtils.isTablet()) {
            // On phones, pull-to-refresh is disabled while the carousel is dragged and enabled
            // again once it goes idle, so a horizontal drag is not taken as a refresh gesture.
            topCarousel.addOnScrollListener(new RecyclerView.OnScrollListener() {
                @Override
                public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                    super.onScrollStateChanged(recyclerView, newState);
                    switch (newState) {
                        case RecyclerView.SCROLL_STATE_IDLE:
                            if (pullToRefresh != null)
                                pullToRefresh.setEnabled(true);
                            break;
                        case RecyclerView.SCROLL_STATE_DRAGGING:
                            if (pullToRefresh != null)
                                pullToRefresh.setEnabled(false);
                            break;
                        default:
                            break;
                    }
                }
            });
        }
    }

    /**
     * On tablets the popular-categories carousel is never looked up and stays null, which the null
     * checks in onResume and updatePopularCategories rely on.
     */
    private void setupPopularCategories() {
        if (!CoreUtils.isTablet())
            popularCategoriesCarousel = (CarouselForPopularCategories) getSelfLayout().findViewById(R.id.carousel_for_popular_categories);
    }

    private void setupHeroesCarousel() {
        heroesCarouselLabel = (TextView) getSelfLayout().findViewById(R.id.heroes_carousel_label);
        heroesCarouselLabel.setTypeface(FontManager.loadTypeface(FontManager.Font.Bold));
        // No delegate is set here; onResume attaches it.
        heroesCarousel = (CarouselPager) getSelfLayout().findViewById(R.id.heroes_carousel);
    }

    private void setupBlogCarousel() {
        blogTitleContainer = (LinearLayout) getSelfLayout().findViewById(R.id.blog_carousel_title_container);
        blogTitle = (TextView) getSelfLayout().findViewById(R.id.blogTitle);
        blogTitle.setTypeface(FontManager.loadTypeface(FontManager.Font.Bold));
        blogGoToScreen = (TextView) getSelfLayout().findViewById(R.id.blogGoToScreen);
        blogGoToScreen.setTypeface(FontManager.loadTypeface(FontManager.Font.Regular));
        blogGoToScreen.setOnClickListener(new View.OnClickListener() {
            public void onClick(final View v) {
                NavigationActivity.getInstance().showBlog();
            }
        });

        blogCarouselContainer = (HorizontalScrollView) getSelfLayout().findViewById(R.id.blog_carousel_container);
        blogCarousel = (LinearLayout) getSelfLayout().findViewById(R.id.blog_carousel);

        // Requests page 1 with 5 posts only while the container has fewer than 5 children; the
        // result is shown by blogObserver on the main thread.
        if (blogCarouselContainer.getChildCount() < 5)
            blogDataModel.loadBlogPosts(1, 5, BlogDataModel.RequestType.IfNeeded, "-1")
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(blogObserver);
    }

    /**
     * The advantage tiles exist only on tablets, and click listeners are attached only when all
     * four text views are found in the current layout.
     */
    private void setupAdvantageBlock() {
        if (CoreUtils.isTablet()) {
            advantageShopsLayout = (LinearLayout) getSelfLayout().findViewById(R.id.advantageShopsLayout);
            advantageReturnLayout = (LinearLayout) getSelfLayout().findViewById(R.id.advantageReturnLayout);
            advantageDeliveryLayout = (LinearLayout) getSelfLayout().findViewById(R.id.advantageDeliveryLayout);
            advantageQualityLayout = (LinearLayout) getSelfLayout().findViewById(R.id.advantageQualityLayout);

            advantageShopsText = (TextView) getSelfLayout().findViewById(R.id.advantageShopsText);
            advantageReturnText = (TextView) getSelfLayout().findViewById(R.id.advantageReturnText);
            advantageDeliveryText = (TextView) getSelfLayout().findViewById(R.id.advantageDeliveryText);
            advantageQualityText = (TextView) getSelfLayout().findViewById(R.id.advantageQualityText);

            if (advantageShopsText != null && advantageReturnText != null && advantageDeliveryText != null && advantageQualityText != null) {
                advantageShopsText.setTypeface(FontManager.loadTypeface(FontManager.Font.Regular));
                advantageReturnText.setTypeface(FontManager.loadTypeface(FontManager.Font.Regular));
                advantageDeliveryText.setTypeface(FontManager.loadTypeface(FontManager.Font.Regular));
                advantageQualityText.setTypeface(FontManager.loadTypeface(FontManager.Font.Regular));

                advantageShopsLayout.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // The popover sits at the tile's left edge; if the tile bottom plus 170 dp
                        // would pass the screen bottom, it is placed 170 dp above the tile top,
                        // otherwise just below the tile overlapping it by 30 dp. For a tile at y =
                        // 1500 px, 200 px tall, at 3x density (510 px) on a 2000 px screen, 2210
                        // exceeds 2000, so y = 990.
                        int[] location = new int[2];
                        advantageShopsLayout.getLocationOnScreen(location);
                        int xShift = location[0];
                        int yShift;
                        if ((location[1] + advantageShopsLayout.getHeight() + CoreUtils.dpToPx(170)) > CoreUtils.getScreenHeight()) {
                            yShift = location[1] - CoreUtils.dpToPx(170);
                        } else {
                            yShift = location[1] + advantageShopsLayout.getHeight() - CoreUtils.dpToPx(30);
                        }
                        // The popover shows a fixed Russian-language text about this advantage.
                        NavigationActivity.getInstance().showTabletInfoPopover(xShift, yShift, "В нашем мобильном приложении и на сайте 200 000 " +
                            "товаров! Забрать заказ можно в любое удобное время в " +
                            "магазине ElectroShop или в ближайшем пункте самовывоза. Кстати, их" +
                            " у нас уже 800!");
                    }
                });

                advantageReturnLayout.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        int[] location = new int[2];
                        advantageReturnLayout.getLocationOnScreen(location);
                        // Same placement rule as the shops tile, but shifted 15 dp to the right
                        // and using 150 dp as the popover height.
                        int xShift = location[0] + CoreUtils.dpToPx(15);
                        int yShift;
                        if (location[1] + advantageReturnLayout.getHeight() + CoreUtils.dpToPx(150) > CoreUtils.getScreenHeight()) {
                            yShift = location[1] - CoreUtils.dpToPx(150);
                        } else {
                            yShift = location[1] + advantageReturnLayout.getHeight() - CoreUtils.dpToPx(30);
                        }
                        NavigationActivity.getInstance().showTabletInfoPopover(xShift, yShift, "Товар не подошёл по габаритам, цвету или " +
                            "комплектации? Не беда! Его можно вернуть или обменять на " +
                            "другой в течении 60 дней со дня покупки (если товар не" +
                            " был в эксплуатации).");
                    }
                });

                advantageDeliveryLayout.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        int[] location = new int[2];
                        advantageDeliveryLayout.getLocationOnScreen(location);
                        // Same placement as the return tile: 15 dp to the right, with 150 dp as
                        // the height for the overflow test.
                        int xShift = location[0] + CoreUtils.dpToPx(15);
                        int yShift;
                        if (location[1] + advantageDeliveryLayout.getHeight() + CoreUtils.dpToPx(150) > CoreUtils.getScreenHeight()) {
                            yShift = location[1] - CoreUtils.dpToPx(150);
                        } else {
                            yShift = location[1] + advantageDeliveryLayout.getHeight() - CoreUtils.dpToPx(30);
                        }
                        NavigationActivity.getInstance().showTabletInfoPopover(xShift, yShift, "Оформить доставку купленного товара можно на" +
                            " любую удобную дату и время. Мы доставим заказ бережно и точно" +
                            " в срок по указанному вами адресу - на дом или на работу.");
                    }
                });

                advantageQualityLayout.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Location of the layout on screen
                        int[] location = new int[2];
                        advantageQualityLayout.getLocationOnScreen(location);
                        // The x position is clamped so the popover, about 315 dp wide, stays on
                        // screen: with a 2560 px screen at 2x density (630 px) and the tile at x =
                        // 2000, min(2630, 1930) gives 1930.
                        int xShift = Math.min(location[0] + CoreUtils.dpToPx(315), CoreUtils.getScreenWidth() - CoreUtils.dpToPx(315));

                        int yShift;
                        // This popover is treated as 230 dp tall, so it flips above the tile
                        // sooner than the others.
                        if (location[1] + advantageQualityLayout.getHeight() + CoreUtils.dpToPx(230) > CoreUtils.getScreenHeight()) {
                            yShift = location[1] - CoreUtils.dpToPx(230);
                        } else {
                            yShift = location[1] + advantageQualityLayout.getHeight() - CoreUtils.dpToPx(30);
                        }
                        NavigationActivity.getInstance().showTabletInfoPopover(xShift, yShift, "Любая из наших услуг по настройке и установке" +
                            " техники производится квалифицированным персоналом, качественно и " +
                            "в срок. А ещё мы принимаем на ремонт бытовую технику и " +
                            "электронику, купленную не только в ElectroShop, но и в любом " +
                            "другом магазине.");
                    }
                });
            }
        }
    }

    private void setupBottomCarousel() {
        bottomCarouselLabel = (TextView) getSelfLayout().findViewById(R.id.bottom_carousel_label);
        bottomCarouselLabel.setTypeface(FontManager.loadTypeface(FontManager.Font.Bold));
        bottomCarousel = (CarouselPager) getSelfLayout().findViewById(R.id.bottom_carousel);
        // The bottom carousel reports item clicks and scroll-to-limit paging back to this
        // fragment.
        bottomCarousel.setDelegate(this);
        bottomCarousel.requestLayout();
    }

    @Override
    public void onResume() {
        super.onResume();

        trackScreen("Главный");

        // When offline, a snackbar with the text of error descriptor 3 is shown, and the promo
        // load is still requested.
        if (!CoreUtils.isNetworkAvailable()) {
            CoreUtils.showSnackbar(new ErrorDescriptor(3).errorDescription);
        }
        // Promos are requested on every resume; results arrive through onDataChanged, onLoaded and
        // onLoadFailed on the listener set in onViewCreated.
        homeDataModel.loadPromos(true);

        // The catalog is loaded only on phones, because only the phone layout shows popular
        // categories.
        if (!CoreUtils.isTablet()) {
            categoryDataModel.setListener(this);
            categoryDataModel.loadCatalog();
        }

        // Delegates are attached again on each resume, because onCountdownFinished and
        // onConfigurationChanged clear the item-of-the-day delegate; each check is needed since
        // some views are missing on tablets or after onDestroyView.
        if (itemOfTheDay != null) itemOfTheDay.setDelegate(this);
        if (bottomCarousel != null) bottomCarousel.setDelegate(this);
        if (topCarousel != null) topCarousel.setDelegate(this);
        if (popularCategoriesCarousel != null) popularCategoriesCarousel.setDelegate(this);
        if (heroesCarousel != null) heroesCarousel.setDelegate(this);
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Pending impressions are sent before the view references are dropped, and the promo
        // listener is detached so later model callbacks do not touch a destroyed view.
        flushTrackingBuffers();
        homeDataModel.setListener(null);

        if (!CoreUtils.isTablet()) {
            // Only the phone layout has pull-to-refresh and a catalog listener, so only there are
            // they detached.
            pullToRefresh.setOnRefreshListener(null);
            pullToRefresh = null;
            if (categoryDataModel != null) categoryDataModel.setListener((CatalogDataModel.CatalogListener) null);
        }

        // Dropping these references lets the destroyed view hierarchy be released; onViewCreated
        // looks all of them up again.
        topCarousel = null;
        bottomCarousel = null;
        topCarouselLabel = null;
        bottomCarouselLabel = null;
        progressBarContainer = null;

        campaignsAdapter = null;
        campaignsPagerController = null;
        campaignsPageListener = null;

        // Blog cards are removed from the container before the fields are cleared.
        blogCarouselContainer.removeAllViews();
        blogCarousel = null;

        blogCarouselContainer = null;
        blogGoToScreen.setOnClickListener(null);
        blogGoToScreen = null;

        // The advantage tiles and texts are assigned only on tablets, so only there are their
        // listeners and children cleared.
        if (CoreUtils.isTablet()) {
            advantageDeliveryLayout.setOnClickListener(null);
            advantageDeliveryLayout.removeAllViews();
            advantageDeliveryText = null;
            advantageDeliveryLayout = null;

            advantageQualityLayout.setOnClickListener(null);
            advantageQualityLayout.removeAllViews();
            advantageQualityText = null;
            advantageQualityLayout = null;

            advantageReturnLayout.setOnClickListener(null);
            advantageReturnLayout.removeAllViews();
            advantageReturnText = null;
            advantageReturnLayout = null;

            advantageShopsLayout.setOnClickListener(null);
            advantageShopsLayout.removeAllViews();
            advantageShopsText = null;
            advantageShopsLayout = null;
        }
    }

    @Override
    protected void onOrientationChange(Configuration newConfig) {
        super.onOrientationChange(newConfig);

        // An orientation change refills every section and, on tablets, recomputes the banner pager
        // height for the new screen width.
        reloadAllSections();
        this.refreshCampaignsPager();
    }

    @Override
    protected NavigationFragment.NavigationBarMode setNavigationBarMode() {
        return NavigationBarMode.TopView;
    }

    @Override
    protected View getRightItem() {
        // Phones have no right item in the navigation bar; tablets get one built by the base
        // class.
        if (!CoreUtils.isTablet())
            return null;
        else
            return buildTabletNavbarSecondRightItem(false);
    }

    @Override
    protected View getSecondRightItem() {
        // Phones show a profile button here, tablets a search field, which is why
        // setupSearchControls skips tablets.
        if (!CoreUtils.isTablet())
            return buildProfileButton();
        else
            return buildSearchField();
    }

    @Override
    public void onDataChanged(boolean wasDownloaded) {
        CoreUtils.logDebug(TAG, "dataModelDidChanged");
        // The refresh spinner is stopped on phones before anything else, so it does not keep
        // spinning when no reload follows.
        if (!CoreUtils.isTablet())
            pullToRefresh.setState(PullToRefreshView.ViewStates.IDLE);
        dataWasDownloaded = wasDownloaded;
        CoreUtils.logDebug(TAG, "dataWasDownloaded = " + wasDownloaded);
        updatePopularCategories();
        // A full reload runs when fresh data was downloaded or the top carousel is still empty;
        // cached data arriving over an already filled carousel leaves the screen as it is.
        if (dataWasDownloaded || topCarousel.getItemsCount() <= 0) {
            progressBarContainer.setVisibility(View.GONE);
            reloadAllSections();
        }
    }

    @Override
    public void onLoadFailed(ErrorDescriptor error) {
        if (!CoreUtils.isTablet())
            pullToRefresh.setState(PullToRefreshView.ViewStates.IDLE);
        progressBarContainer.setVisibility(View.GONE);
        // Any error code other than 69 shows a generic snackbar; code 69 only hides the progress
        // bar.
        if (error.errorCode != 69)
            CoreUtils.showSnackbar("Что-то пошло не так");
    }

    @Override
    public void onLoaded() {
        // Hero items come with the promo data, so the heroes carousel is refilled each time the
        // model reports a load.
        updateHeroesCarousel();

        if (heroesItems != null && !heroesItems.isEmpty()) {
            if (heroesItems.get(0).article == homeDataModel.getItemCards().get(0).article) {
            }
        }
    }

    // Categories ****************************************

    @Override
    public void catalogFetched(boolean wasDownloaded) {
        // Popular categories are refreshed only on phones, when the catalog was freshly downloaded
        // or the carousel is still empty; updatePopularCategories itself also skips a carousel
        // that already has items.
        if (!CoreUtils.isTablet())
            if (wasDownloaded || popularCategoriesCarousel.getItemsCount() <= 0)
                updatePopularCategories();
    }

    private void updatePopularCategories() {
        if (!CoreUtils.isTablet()) {
            // Ids come from the user settings list; with no ids, no carousel, a non-empty carousel
            // or no loaded categories, nothing changes.
            popularCategoryIds = UserSettingsManager.getInstance().getStringList(UserSettingsManager.SettingsKeys.LIST_ID_POPULAR_CATEGORY);
            if (!CoreUtils.isTablet()) {
                if (popularCategoryIds != null && !popularCategoryIds.isEmpty())
                    if (popularCategoriesCarousel != null && popularCategoriesCarousel.getItemsCount() == 0)
                        if (categoryDataModel.getCategories() != null && !categoryDataModel.getCategories().isEmpty()) {
                            filterPopularCategories(categoryDataModel.getCategories(), popularCategoryIds);
                            // This increment only matters if loadContent runs later, since
                            // loadContent resets the count and is the only place that reads it.
                            loadedSectionCount++;
                            popularCategoriesCarousel.setVisibility(View.VISIBLE);
                            popularCategoriesCarousel.setDelegate(this);
                            popularCategoriesCarousel.setGroupToShow(popularCategories);
                        }
            }
        }
    }

    @Override
    public void catalogError(ErrorDescriptor error) {
        // Like onLoadFailed, but the snackbar is shown for every catalog error.
        if (!CoreUtils.isTablet())
            pullToRefresh.setState(PullToRefreshView.ViewStates.IDLE);
        progressBarContainer.setVisibility(View.GONE);
        CoreUtils.showSnackbar("Что-то пошло не так");
    }

    @Override
    public void openItemsFromCarouselClicked(ArrayList<ItemCard> itemsArray, int clickedIndex, String title) {
        // The click is tracked for the item at clickedIndex before navigating, so the index must
        // be inside itemsArray.
        AnalyticsHelper.trackClick(itemsArray.get(clickedIndex), "Главная");

        // The title is compared in upper case with the label the bottom carousel receives in
        // viewedItemsFetched; a null title or that label opens the single item screen, and any
        // other title opens a pager over the whole list.
        if (title != null && !title.toUpperCase().equals("ВЫ СМОТРЕЛИ"))
            NavigationActivity.getInstance().showItemsPager(itemsArray, clickedIndex, title, "Main");
        else {
            ItemCard itemCard = itemsArray.get(clickedIndex);
            NavigationActivity.getInstance().showItemMinimal(itemCard.article, itemCard.buildTitle(), 0.0f, title, "Main");
        }
    }

    @Override
    public void itemLoaded(ItemCard item) {
        // Items reach the impression buffer only when loaded by a carousel; addItemImpression
        // drops those without a list name.
        if (item != null) addItemImpression(item);
    }

    @Override
    public void userScrolledViewedItemsListToLimit(int offset) {
        // Paging for viewed items: the next batch is requested from the given offset and arrives
        // in viewedItemsFetched with that offset.
        CoreUtils.logDebug(TAG, "offset is " + offset);
        if (this.viewedItemsModel != null)
            viewedItemsModel.fetchViewedItems(offset);
    }

    @Override
    public void onCountdownFinished() {
        // When the countdown ends, the block is hidden and its delegate dropped, so the view stops
        // calling back until onResume or showItemOfTheDay attaches it again.
        itemOfTheDayContainer.setVisibility(View.GONE);
        itemOfTheDay.setDelegate(null);
    }

    @Override
    public void onCategorySelected(Category category, int position, String rowName) {
        // The position and row name are ignored; only the category is passed on.
        NavigationActivity.getInstance().showCatalogCategory(category);
    }

    @Override
    public void viewedItemsFetched(ArrayList<ItemCard> arrayList, int offset) {
        // An offset of 0 replaces the carousel contents and shows it only when the list is
        // non-empty, so an empty first page leaves the carousel as it was; any other offset
        // appends a non-null batch.
        viewedItems = arrayList;
        CoreUtils.logDebug(TAG, "viewedItemArray " + (viewedItems != null ? viewedItems.size() : 0));
        if (bottomCarousel != null) {
            if (offset == 0) {
                if (arrayList != null && arrayList.size() > 0) {
                    CoreUtils.logDebug(TAG, "offset = 0!!! " + arrayList.size());
                    bottomCarousel.showViewedItems(arrayList, "Вы смотрели", "Main");

                    bottomCarouselLabel.setVisibility(View.VISIBLE);
                    bottomCarousel.setVisibility(View.VISIBLE);
                }
            } else if (arrayList != null) {
                CoreUtils.logDebug(TAG, "arrayList size " + arrayList.size());
                bottomCarousel.appendViewedItems(arrayList);
            }
        }
    }

    @Override
    public void viewedItemsSaved() {
    }

    @Override
    public void onBlogItemClicked(BlogItem item) {
        NavigationActivity.getInstance().showPostDetails(item);
    }

    private void loadContent() {
        // The count starts at zero so only sections filled by this call decide whether the
        // progress bar is hidden.
        loadedSectionCount = 0;

        // Banners
        ArrayList<BannerInfo> banners = homeDataModel.getBanners2(0);
        if (banners != null && banners.size() > 0) {
            campaignsPagerController.setNumberOfPages(homeDataModel.getBanners2(0).size());
            campaignsAdapter.setBanners(banners);
            if (banners.size() > 1) {
                campaignsPager.setSwipeEnabled(true);
            } else {
                campaignsPager.setSwipeEnabled(false);
            }

            campaignsPagerController.setVisibility(View.VISIBLE);
            campaignsPager.setVisibility(View.VISIBLE);
        } else {
            campaignsPagerController.setVisibility(View.GONE);
            campaignsPager.setVisibility(View.GONE);
        }

        // Flyers
        ItemCollection flayer = homeDataModel.getFlyers();
        if (flayer != null) {
            if (flayer.title != null) topCarouselLabel.setText(flayer.title.toUpperCase());
            if (flayer.items != null && flayer.items.items != null && !flayer.items.items.isEmpty()) {
                topCarousel.showCarouselItems(flayer.items.items, flayer.title, "Main", true);
                loadedSectionCount++;
            } else {
                topCarouselLabel.setVisibility(View.GONE);
                topCarousel.setVisibility(View.GONE);
            }
        } else {
            topCarouselLabel.setVisibility(View.GONE);
            topCarousel.setVisibility(View.GONE);
        }

        // Popular categories
        if (!CoreUtils.isTablet()) {
            // popularCategories keeps its contents from an earlier filterPopularCategories call,
            // so categories found before a view rerun are shown at once.
            if (popularCategories != null && !popularCategories.isEmpty()) {
                popularCategoriesCarousel.setVisibility(View.VISIBLE);
                popularCategoriesCarousel.setDelegate(this);
                popularCategoriesCarousel.setGroupToShow(popularCategories);
                loadedSectionCount++;
            }
        }

        // Viewed items
        viewedItemsModel = new ViewedItemsManager();
        viewedItemsModel.setListener(this);
        viewedItemsModel.fetchViewedItems(0);

        // The progress bar is hidden once at least one section was filled here; on tablets it is
        // always hidden at this point.
        if (loadedSectionCount > 0 || CoreUtils.isTablet())
            progressBarContainer.setVisibility(View.GONE);
    }

    // Popular Categories

    private ArrayList<Category> filterPopularCategories(ArrayList<Category> allCategories, ArrayList<String> popularCategoryIds) {
        // The same list field is cleared and refilled rather than replaced, and it is also
        // returned.
        if (popularCategories == null) popularCategories = new ArrayList<>();
        else popularCategories.clear();

        Category category;

        // Ids drive the outer loop, so the result follows the id order: ids [B, A] over categories
        // [A, B, C] give [B, A]; ids with no match are skipped, and a category that matches twice
        // is added twice.
        for (int i = 0; i < popularCategoryIds.size(); i++) {
            for (int j = 0; j < allCategories.size(); j++) {
                category = allCategories.get(j);
                if (category != null && category.id != null && category.id.equals(popularCategoryIds.get(i)))
                    popularCategories.add(category);
            }
        }

        return popularCategories;
    }

    // Items Of The Day

    View.OnClickListener itemOfTheDayClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            final ItemCard itemCard = ((ItemOfTheDayView) view).getItemToShow();
            NavigationActivity.getInstance().showItemMinimal(itemCard.article, null, 0.0f, "(not_set)", "(not_set)");
        }
    };

    /**
     * Shared by the initial fetch in onViewCreated and the one made on pull-to-refresh; each
     * emitted value redraws the block.
     */
    Observer<ItemOfTheDayDTO> itemOfTheDayObserver = new Observer<ItemOfTheDayDTO>() {
        @Override
        public void onSubscribe(Disposable d) {
        }

        @Override
        public void onNext(ItemOfTheDayDTO itemOfTheDayDTO) {
            showItemOfTheDay(itemOfTheDayDTO);
        }

        @Override
        public void onError(Throwable e) {
            // Any failure in fetching simply hides the block.
            itemOfTheDayContainer.setVisibility(View.GONE);
        }

        @Override
        public void onComplete() {
        }

        void showItemOfTheDay(ItemOfTheDayDTO iotd) {
            // The block is hidden when there is no campaign, no item, or the user cannot buy the
            // item.
            if (iotd.campaignJM == null || iotd.itemCard == null || !iotd.itemCard.userCanBuy()) {
                itemOfTheDayContainer.setVisibility(View.GONE);
            } else {
                Calendar dateFinish = Calendar.getInstance();
                Calendar dateStart = Calendar.getInstance();

                try {
                    // The block is shown only while the current time is between start and finish:
                    // a campaign running from 10:00 to 12:00 checked at 13:00 is after its finish
                    // and gets hidden. Either date failing to parse hides it as well.
                    dateFinish.setTime(dateFormat.parse(iotd.campaignJM.dateFinish));
                    dateStart.setTime(dateFormat.parse(iotd.campaignJM.dateStart));

                    if (Calendar.getInstance().after(dateFinish) || Calendar.getInstance().before(dateStart)) {
                        itemOfTheDayContainer.setVisibility(View.GONE);
                        return;
                    }
                } catch (ParseException e) {
                    itemOfTheDayContainer.setVisibility(View.GONE);
                    return;
                }

                // The view gets this fragment as countdown delegate and the shared click listener
                // each time an item is shown.
                itemOfTheDayContainer.setVisibility(View.VISIBLE);
                itemOfTheDay.setDelegate((ItemOfTheDayView.CountdownFinishListener) MainScreenFragment.this);
                itemOfTheDay.setItem(iotd.itemCard, iotd.campaignJM);
                itemOfTheDay.setOnClickListener(itemOfTheDayClickListener);
            }
        }
    };

    // Blog carousel

    private Observer<BlogPostListDTO> blogObserver = new Observer<BlogPostListDTO>() {
        @Override
        public void onSubscribe(Disposable d) {
        }

        @Override
        public void onNext(BlogPostListDTO blogPostListDTO) {
            showBlogPosts(blogPostListDTO);
        }

        @Override
        public void onError(Throwable e) {
            // A failed blog load shows a generic snackbar and leaves the carousel as it was.
            CoreUtils.showSnackbar("Что-то пошло не так");
        }

        @Override
        public void onComplete() {

        }

        void showBlogPosts(BlogPostListDTO blogPosts) {
            // Old cards are removed first, so a repeat load does not stack duplicates.
            if (blogCarousel != null)
                blogCarousel.removeAllViews();
            // Title and container are shown even when the post list is empty; cards are added only
            // when there are posts.
            if (blogTitleContainer != null) {
                blogTitleContainer.setVisibility(View.VISIBLE);
                if (blogCarouselContainer != null) {
                    blogCarouselContainer.setVisibility(View.VISIBLE);
                    if (blogCarousel != null && blogPosts.posts != null && !blogPosts.posts.isEmpty()) {
                        LinearLayout.LayoutParams params;
                        // Card size is a share of the screen: tablets in landscape use 28% of the
                        // width and 30% of the height, tablets in portrait and phones 40% and 17%;
                        // a 1080 by 1920 phone gives 432 by 326 px.
                        if (CoreUtils.isTablet()) {
                            Configuration config = getResources().getConfiguration();
                            if (config.orientation == Configuration.ORIENTATION_LANDSCAPE)
                                params = new LinearLayout.LayoutParams((int) (CoreUtils.getScreenWidth() * 0.28), (int) (CoreUtils.getScreenHeight() * 0.30));
                            else
                                params = new LinearLayout.LayoutParams((int) (CoreUtils.getScreenWidth() * 0.40), (int) (CoreUtils.getScreenHeight() * 0.17));
                            params.weight = 1.0f;
                            // Tablet cards get 10 dp left and bottom margins, phone cards 2.5 dp.
                            params.setMargins(CoreUtils.dpToPx(10), 0, 0, CoreUtils.dpToPx(10));
                        } else {
                            params = new LinearLayout.LayoutParams((int) (CoreUtils.getScreenWidth() * 0.40), (int) (CoreUtils.getScreenHeight() * 0.17));
                            params.weight = 1.0f;
                            params.setMargins(CoreUtils.dpToPx(2.5), 0, 0, CoreUtils.dpToPx(2.5));
                        }

                        for (BlogItem blogItem : blogPosts.posts) {
                            // One card is created per post, each sharing the same layout params
                            // object and reporting clicks to onBlogItemClicked.
                            BlogCarouselView blogCarouselView = BlogCarouselViewImpl.create(AppContextHolder.context);
                            blogCarouselView.setBlogPost(blogItem);
                            blogCarouselView.setDelegate(MainScreenFragment.this);
                            blogCarouselView.setLayoutParams(params);
                            blogCarousel.addView(blogCarouselView);
                        }
                    }
                }
            }
        }
    };

    // Heroes carousel

    private void updateHeroesCarousel() {
        // An empty or missing list hides the heroes label and carousel.
        heroesItems = homeDataModel.getItemCards();
        if (heroesItems != null && !heroesItems.isEmpty()) {
            CoreUtils.logDebug(TAG, "heroesItems " + heroesItems.size());
            heroesCarouselLabel.setVisibility(View.VISIBLE);
            heroesCarousel.setVisibility(View.VISIBLE);
            heroesCarousel.showItems(heroesItems, "Товары-герои");

            // Each hero gets its index and a fixed list name before its impression is recorded;
            // without the list name addItemImpression would drop it.
            for (int i = 0; i < heroesItems.size(); i++) {
                heroesItems.get(i).position = i;
                heroesItems.get(i).listName = "Товары из нашей рекламы";
                addItemImpression(heroesItems.get(i));
            }
        } else {
            heroesCarouselLabel.setVisibility(View.GONE);
            heroesCarousel.setVisibility(View.GONE);
        }
    }

    // Page change listener

    private class PageChangeListener implements ViewPager.OnPageChangeListener {
        public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
        }

        public void onPageSelected(int position) {
            try {
                // the pager loops over the banners, so map the position to a 1-based banner page
                position = position % homeDataModel.getBanners2(0).size() + 1;
                // With 3 banners, position 301 becomes 301 % 3 + 1 = 3, so the indicator shows its
                // third page.
                campaignsPagerController.setCurrentPage(position);

                if (position == 0) position = 1;

                // The banner's zero-based index is written onto it before its impression is
                // buffered; any exception here, such as from a missing banner list, is printed and
                // the page change is otherwise ignored.
                homeDataModel.getBanners2(0).get(position - 1).position = position - 1;
                addBannerImpression(homeDataModel.getBanners2(0).get(position - 1));
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        public void onPageScrollStateChanged(int state) {
            // Same rule as the top carousel: dragging disables pull-to-refresh on phones, idle
            // enables it again.
            if (!CoreUtils.isTablet()) {
                switch (state) {
                    case ViewPager.SCROLL_STATE_IDLE:
                        CoreUtils.logDebug(TAG, "state  SCROLL_STATE_IDLE");
                        if (pullToRefresh != null)
                            pullToRefresh.setEnabled(true);
                        break;
                    case ViewPager.SCROLL_STATE_DRAGGING:
                        CoreUtils.logDebug(TAG, "state  SCROLL_STATE_DRAGGING");
                        if (pullToRefresh != null)
                            pullToRefresh.setEnabled(false);
                        break;
                    case ViewPager.SCROLL_STATE_SETTLING:
                    default:
                        break;
                }
            }
        }
    }

    private void refreshCampaignsPager() {
        // Only tablets recompute the height and set the adapter again, which makes the pager
        // rebuild its pages for the new size.
        if (CoreUtils.isTablet()) {
            ViewGroup.LayoutParams params = campaignsPager.getLayoutParams();
            params.height = (int) (CoreUtils.getScreenWidth() / 2.58f);
            campaignsPager.setLayoutParams(params);
            campaignsPager.setAdapter(campaignsAdapter);
        }
    }

    private void reloadAllSections() {
        // Nothing runs once the fragment is detached, since the child fragment manager and the
        // views would not be usable.
        if (!isAdded()) return;

        // Banners
        if (homeDataModel.getFlyers() != null && homeDataModel.getBanners2(0) != null) {
            ArrayList<BannerInfo> banners = homeDataModel.getBanners2(0);
            if (banners != null) {
                if (campaignsAdapter == null) campaignsAdapter = new BannerPagerAdapter(getChildFragmentManager());
                // Banners are refilled only after a fresh download or when the adapter is empty,
                // so a cached callback does not reset the page the user is on.
                if (dataWasDownloaded || campaignsAdapter.getCount() == 0) {
                    campaignsPagerController.setNumberOfPages(banners.size());
                    campaignsAdapter.setBanners(banners);

                    if (!banners.isEmpty()) {
                        // The pager is moved to the middle of its looped range, as in
                        // setupCampaignsPager.
                        campaignsPager.setCurrentItem(banners.size() * (BannerPagerAdapter.loopMultiplier / 2));
                        campaignsPagerController.setVisibility(View.VISIBLE);
                        campaignsPager.setVisibility(View.VISIBLE);
                    } else {
                        campaignsPagerController.setVisibility(View.GONE);
                        campaignsPager.setVisibility(View.GONE);
                    }

                    if (banners.size() > 1)
                        campaignsPager.setSwipeEnabled(true);
                    else
                        campaignsPager.setSwipeEnabled(false);
                }
            }

            // Flyers
            ItemCollection flayer = homeDataModel.getFlyers();
            if (flayer.title != null)
                topCarouselLabel.setText(flayer.title.toUpperCase());

            if (flayer.items != null) {
                if (flayer != null && flayer.items != null) {
                    try {
                        // A failure while filling the top carousel is logged and the visibility
                        // below still follows whether the flyer collection has items.
                        topCarousel.showCarouselItems(flayer.items.items, flayer.title, "Main", true);
                        loadedSectionCount++;
                    } catch (Exception e) {
                        CoreUtils.logDebug(TAG, "Exceptions in Flyers!!");
                    }
                    int flyersVisibility = flayer.items.items != null && !flayer.items.items.isEmpty() ? View.VISIBLE : View.GONE;
                    topCarouselLabel.setVisibility(flyersVisibility);
                    topCarousel.setVisibility(flyersVisibility);
                }
            } else {
                topCarouselLabel.setVisibility(View.GONE);
                topCarousel.setVisibility(View.GONE);
            }

            // Viewed items
            viewedItemsModel = new ViewedItemsManager();
            viewedItemsModel.setListener(this);
            viewedItemsModel.fetchViewedItems(0);

            // Heroes carousel
            updateHeroesCarousel();

            // Clearing the flag means the next callback with cached data will not refill the
            // banner pager.
            progressBarContainer.setVisibility(View.GONE);
            dataWasDownloaded = false;
        } else {
            homeDataModel.loadPromos(true);
        }
    }

    // BEGIN Tracking Code ********************************************************************************************************

    private void sendMainScreenTag() {
        // The main-screen event is sent only while the shared flag is false.
        if (!dataForGoogleTagWasSended)
            GoogleTagTracker.getInstance().sendScreenEvent("Main", "Main", null, null, null, null, null, null, null, null, null, null, null, null, null);
    }

    /**
     * Items and banners go into one event under the impressions and promoView keys, with a null
     * list left out; after the send the flag is set, so later calls send nothing while it stays
     * true.
     */
    private void sendImpressions(List<ItemCard> items, List<BannerInfo> banners) {
        if (!dataForGoogleTagWasSended) {
            Map<String, Object> dataForDataLayer = new HashMap<>();

            if (items != null)
                dataForDataLayer.put("impressions", items);
            if (banners != null)
                dataForDataLayer.put("promoView", banners);
            GoogleTagTracker.getInstance().sendOwoxEvent("Non-Interactions", "show", "products", null, null,
                    null, "Main", null, null, null, null, null, null, dataForDataLayer);

            dataForGoogleTagWasSended = true;
        }
    }

    /**
     * An item is buffered only if it has a list name and no buffered item shares both its article
     * and list name, so one product can be counted once per list.
     */
    private void addItemImpression(ItemCard item) {
        if (item == null || item.listName == null)
            return;
        boolean itemWasSentBefore = false;
        Iterator<ItemCard> iterator = itemBuffer.iterator();
        while (iterator.hasNext()) {
            ItemCard i = iterator.next();
            if (i.article == item.article && (i.listName.equals(item.listName))) {
                itemWasSentBefore = true;
                break;
            }
        }
        if (!itemWasSentBefore) {
            if (itemBuffer == null)
                itemBuffer = new HashSet<>();
            itemBuffer.add(item);
        }
    }

    /**
     * A banner is buffered only if no buffered banner has the same bannerId.
     */
    private void addBannerImpression(BannerInfo banner) {
        if (banner == null)
            return;
        boolean bannerWasSentBefore = false;
        Iterator<BannerInfo> iterator = bannerBuffer.iterator();
        while (iterator.hasNext()) {
            if (iterator.next().bannerId == banner.bannerId) {
                bannerWasSentBefore = true;
                break;
            }
        }
        if (!bannerWasSentBefore) {
            if (bannerBuffer == null)
                bannerBuffer = new HashSet<>();
            bannerBuffer.add(banner);
        }
    }

    /**
     * Both sets are copied into lists and emptied before sending; with 3 items and no banners, the
     * items list holds 3 entries, banners stays null, and nothing is sent only when both sets are
     * empty.
     */
    private void flushTrackingBuffers() {
        List<ItemCard> items = null;
        List<BannerInfo> banners = null;
        if (itemBuffer != null && !itemBuffer.isEmpty()) {
            CoreUtils.logDebug(TAG, "GOOGLE TAG: buffer of unsended items size = " + itemBuffer.size());
            items = new ArrayList<>();
            items.addAll(itemBuffer);
            itemBuffer.clear();
        } else {
            CoreUtils.logDebug(TAG, "GOOGLE TAG: buffer of unsended items is empty");
        }
        if (bannerBuffer != null && !bannerBuffer.isEmpty()) {
            CoreUtils.logDebug(TAG, "GOOGLE TAG: buffer of unsended banners size = " + bannerBuffer.size());
            banners = new ArrayList<>();
            banners.addAll(bannerBuffer);
            bannerBuffer.clear();
        } else {
            CoreUtils.logDebug(TAG, "GOOGLE TAG: buffer of unsended banners is empty");
        }
        if (items == null && banners == null)
            return;
        sendImpressions(items, banners);
    }

    /**
     * The sets are created on first use and emptied on later calls, which every impression method
     * relies on.
     */
    private void resetTrackingBuffers() {
        if (itemBuffer == null)
            itemBuffer = new HashSet<>();
        else
            itemBuffer.clear();

        if (bannerBuffer == null)
            bannerBuffer = new HashSet<>();
        else
            bannerBuffer.clear();
    }


}
