/*
 * Shows one product card on a phone as a page inside an ItemsPagerFragmentPhone parent. The
 * constructor creates the item, delivery and question data models, and onCreateView finds and sets
 * up every view. onViewCreated starts the item load, and itemFetched then swaps in the full card
 * and fills the header, colour variants, modifications and characteristics. Only the page at the
 * pager's current position records the item as viewed, sends analytics and loads the accessory and
 * recommendation carousels; once both have answered, the viewed-items carousel is loaded.
 * setCardToShow and setPosition must be called before the view is created, and onDestroyView
 * detaches every listener and disposes pending requests.
 */
package com.brimeto.ui.fragments.items.currentItem.phone;

import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.support.design.widget.TabLayout;
import android.support.v4.content.ContextCompat;
import android.support.v4.widget.NestedScrollView;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.brimeto.AppContextHolder;
import com.brimeto.BasketUtils;
import com.brimeto.R;
import com.brimeto.core.AnalyticsHelper;
import com.brimeto.core.CoreUtils;
import com.brimeto.core.FontManager;
import com.brimeto.core.GoogleTagTracker;
import com.brimeto.core.AppsFlyerTracker;
import com.brimeto.core.ViewedItemsManager;
import com.brimeto.core.error.ErrorDescriptor;
import com.brimeto.core.data.item.ColorVariant;
import com.brimeto.core.data.item.ItemCard;
import com.brimeto.core.data.item.ItemDetail;
import com.brimeto.core.data.item.ItemPrice;
import com.brimeto.core.data.item.ItemPromo;
import com.brimeto.core.data.item.RelationGroup;
import com.brimeto.core.data.item.StockAvailability;
import com.brimeto.core.data.salelocation.SaleLocation;
import com.brimeto.core.data.support.SaleLocationGroupInfo;
import com.brimeto.core.dataModels.ItemDataModel;
import com.brimeto.core.dataModels.SaleLocationListenerAdapter;
import com.brimeto.core.dataModels.SaleLocationManager;
import com.brimeto.core.dataModels.bunny.DeliveryInfoDataModel;
import com.brimeto.core.dataModels.bunny.QuestionsDataModel;
import com.brimeto.core.database.DatabaseProvider;
import com.brimeto.core.notificationObjects.bunny.Injection;
import com.brimeto.core.notificationObjects.bunny.Question;
import com.brimeto.newCore.exceptions.IncompatibleBasketStateException;
import com.brimeto.newCore.exceptions.UnauthorizedUserException;
import com.brimeto.newCore.jsonMirrors.item.CommentsJM;
import com.brimeto.newCore.jsonMirrors.question.QuestionListJM;
import com.brimeto.ui.activities.NavigationActivity;
import com.brimeto.ui.customViews.BenefitsView;
import com.brimeto.ui.customViews.CarouselPager;
import com.brimeto.ui.customViews.CustomScrollView;
import com.brimeto.ui.customViews.MMItemImageView;
import com.brimeto.ui.customViews.SimpleButtonWithChevron;
import com.brimeto.ui.fragments.CustomDialogFragment;
import com.brimeto.ui.fragments.EmptyDialogListener;
import com.brimeto.ui.fragments.NavigationFragment;
import com.brimeto.ui.fragments.comments.CommentsDataProvider;
import com.brimeto.ui.fragments.items.currentItem.ItemFragmentModel;
import com.brimeto.ui.fragments.items.currentItem.tablet.CustomTabLayout;
import com.brimeto.ui.fragments.questions.QuestionApi;

import io.reactivex.Observer;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;
import io.reactivex.observers.DisposableObserver;
import io.reactivex.schedulers.Schedulers;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The fragment registers itself as the listener of its data models, carousels, dialogs, scroll
 * view and header, so each callback below runs on this one instance, and most of them update the
 * views found in onCreateView.
 */
public class ItemFragmentPhone extends NavigationFragment
        implements ItemDataModel.ItemDataListener, DeliveryInfoDataModel.DeliveryInfoListener, QuestionsDataModel.QuestionsListener, ViewedItemsManager.ViewedItemsListener, CarouselPager.CarouselPagerListener, CustomScrollView.ScrollListener,
        CustomDialogFragment.CustomDialogListener, NewItemHeaderView.NewItemHeaderViewDelegate {

    private static final String TAG = ItemFragmentPhone.class.getSimpleName();
    /**
     * Read once, when the class is loaded, from the application context; it is the lower bound
     * that onScrollChanged clamps the panel height to.
     */
    private static final int PANEL_MIN_HEIGHT = (int) (AppContextHolder.context.getResources().getDimension(R.dimen.panel_min_height));
    /**
     * Index of this page in the parent pager; isCurrentScreen compares it with the pager's current
     * position, and itemFetched copies it onto the fetched card.
     */
    private int position;
    /**
     * Starts as the card passed through setCardToShow and is replaced by the full item in
     * itemFetched; its article is read by nearly every request, so it must be set before the view
     * is created.
     */
    private ItemCard cardToShow;
    private int imageCount = 0;
    public boolean dataWasDownloaded = false;
    /**
     * Together with recommendationsWasDownloaded, this gates the viewed-items request: whichever
     * of the two carousel answers arrives second triggers it. Neither flag is reset, so after a
     * pull-to-refresh every carousel answer triggers it again.
     */
    private boolean accessoriesWasDownloaded = false;
    private boolean recommendationsWasDownloaded = false;
    /**
     * Set on pull-to-refresh and when the initial card has no price; itemFetched clears it once
     * the fetched item has a price.
     */
    private boolean needRequestLogistics = false;
    /**
     * Set only by negativeButtonClicked when the user chooses to clear the basket; the
     * add-to-basket success handler opens the basket only while it is true.
     */
    public boolean needOpenBasket = false;

    private CustomTabLayout characteristicsTablayout;
    private CustomTabLayout feedbackTabLayout;

    private LinearLayout characteristicsLayout;
    private ItemPhotoViewPager mImagesGallery;
    private CarouselPager recommendationsCarousel;

    /**
     * Carousel items reported through itemLoaded, grouped by their listName, with no duplicates by
     * equals inside a group; they are flattened and sent once by sendOWOXEventInGoogleTag.
     */
    private HashMap<String, ArrayList<ItemCard>> impressions = new HashMap<>();
    private ItemDataModel itemDataModel;
    private DeliveryInfoDataModel logisticsDataModel;
    private QuestionsDataModel questionDataModel;
    private ViewedItemsManager itemViewedManager;
    /**
     * Becomes true only when the impressions event was actually sent, so onDestroyView sends it at
     * most once for the current page.
     */
    public boolean impressionsWasSended = false;

    private LinearLayout colorVariantsScrollingContainer;
    private SimpleButtonWithChevron priceOverviewButton;

    private FrameLayout progressIndicatorContainer;
    private FrameLayout colorsContainer;

    private TextView recommendationsCarouselLabel;
    private TextView viewedItemsCarouselLabel;
    private TextView colorsTitle;
    private BenefitsView benefitsView;

    private NestedScrollView mainScrollView;

    private SaleLocationsDataModelListener saleLocationsDataModelListener;
    private LinearLayout itemButtonsContainer;
    private NewQuestionsView questionsPage;
    private ArrayList<StockAvailability> stockAvailabilities;
    private View bottomLine;
    private MMItemImageView currentItemColorVariant;
    private SimpleButtonWithChevron modificationsButton;
    private View modificationsDivider;

    private SaleLocationManager saleLocationsDataModel;
    private CarouselPager viewedItemsCarousel;
    private View topBlockFirstDivider;
    private View topBlockSecondDivider;
    private AccessoriesView accessoriesPage;
    private LinearLayout modificationsContainer;

    String textCampaigns;
    private View selfLayout;
    /**
     * Supplies the observables for accessories, recommendations, basket additions and the buffer
     * of articles being added.
     */
    private ItemFragmentModel itemFragmentModel = new ItemFragmentModel();

    private LinearLayout extendedDataContainer;
    /**
     * Used as the top padding of extendedDataContainer and as the upper clamp and full-height
     * reference in onScrollChanged.
     */
    private int initialPanelHeight;
    private ItemDetail itemDetail;
    private SwipeRefreshLayout itemCardSwipeRefresh;
    private NewBenefitsView benefitsPage;
    private NewDescriptionView descriptionPage;
    private NewCommentsView commentsPage;
    private NewItemHeaderView itemHeaderView;
    /**
     * Kept so that onDestroyView can dispose the subscription to the adding-articles buffer.
     */
    private DisposableObserver<ArrayList<Integer>> addingArticlesBufferObserver;
    private AuthorizedUserDialogDelegate authorizedUserDialogDelegate;

    /**
     * The data models are built here, before any view exists, so listeners are in place even
     * before onResume reattaches them. The delivery model is given the tag plus this instance's
     * hash code, which tells instances apart when several item pages live at once.
     */
    public ItemFragmentPhone() {
        itemDataModel = new ItemDataModel();
        itemDataModel.setListener(this);
        logisticsDataModel = new DeliveryInfoDataModel(TAG + this.hashCode());
        logisticsDataModel.setListener(this);
        questionDataModel = new QuestionsDataModel();
        questionDataModel.setListener(this);
        itemViewedManager = new ViewedItemsManager();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        long currentTime = System.currentTimeMillis();
        selfLayout = inflater.inflate(R.layout.item_fragment, container, false);

        itemCardSwipeRefresh = selfLayout.findViewById(R.id.itemCardSwipeRefresh);
        itemCardSwipeRefresh.setColorSchemeColors(ContextCompat.getColor(getContext(), R.color.standard_pink_color));
        // Pull-to-refresh forces a reload of the item rather than the IfNeeded load used on first
        // display, and it also reloads the review count, which in turn reloads questions, and both
        // carousels.
        itemCardSwipeRefresh.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                itemDataModel.loadItem(cardToShow.article, ItemDataModel.RequestType.Force);
                needRequestLogistics = true;
                updateComments();
                requestDataForCarousels();
            }
        });

        // Every init step looks up its views in selfLayout, so they must run after the inflate
        // above. The header is given the current card and whatever itemDetail holds, which is null
        // before the first fetch.
        initScrollView();
        initItemHeaderView();
        initColorsContainer();
        initPricesOveriviewButton();
        initCharacteristicsBlock();
        initCommentsButton();
        initQuestionsAndAnswerButton();
        initCarousels();

        return selfLayout;
    }

    @Override
    protected ViewGroup getSelfLayout() {
        return (ViewGroup) selfLayout;
    }


    /**
     * Subscribes to the adding-articles buffer before loading, so emissions made during the load
     * already reach the recommendations carousel.
     */
    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        long currentTime = System.currentTimeMillis();
        subscribeOnArticlesInAddingProcessBuffer();

        // A card that already carries a price gets its top padding applied at once. A card without
        // one is marked so that delivery info is requested; both branches then load the item with
        // IfNeeded.
        if (cardToShow != null && cardToShow.price != null) {
            adjustViewsPositions();
            requestItemDetails();
        } else {
            needRequestLogistics = true;
            requestItemDetails();
        }
        // Loads the review count; when that request ends, successfully or not, updateQuestions is
        // called, so questions always follow reviews.
        updateComments();
        // Logs how long onViewCreated took, in milliseconds.
        CoreUtils.logDebug("ASDASD", "onViewCreated " + String.valueOf(System.currentTimeMillis() - currentTime));
    }

    /**
     * Hides the navigation tab bar when a single scroll step moves down by more than 20 dp and
     * shows it when a step moves up by more than 10 dp; steps in between change nothing. For
     * example, with 1 px per dp, a step from scrollY 100 to 130 (dy = 30) hides the bar, while 130
     * to 125 (dy = -5) leaves it as it is.
     */
    private void initScrollView() {
        mainScrollView = getSelfLayout().findViewById(R.id.main_scroll_view);
        // Turning off state saving means the scroll position is not restored from saved view
        // state; the page always starts at the top.
        mainScrollView.setSaveEnabled(false);
        mainScrollView.setOnScrollChangeListener(new NestedScrollView.OnScrollChangeListener() {
            @Override
            public void onScrollChange(NestedScrollView v, int scrollX, int scrollY, int oldScrollX, int oldScrollY) {
                final int threshold = 20, touchThreshold = 10;
                int dy = scrollY - oldScrollY;
                if (dy > 0) {
                    if (Math.abs(dy) > CoreUtils.dpToPx(threshold)) {
                        NavigationActivity.getInstance().hideTabBar();
                    }
                } else if (dy < 0) {
                    if (Math.abs(dy) > CoreUtils.dpToPx(touchThreshold)) {
                        NavigationActivity.getInstance().showTabBar();
                    }
                }
            }
        });
        // This container receives the top padding from adjustViewsPositions, and the progress
        // indicator is removed from it once the details arrive.
        extendedDataContainer = getSelfLayout().findViewById(R.id.description_container);

    }

    private void initItemHeaderView() {
        itemHeaderView = getSelfLayout().findViewById(R.id.item_header);
        itemHeaderView.setData(cardToShow, itemDetail);
    }

    private void initColorsContainer() {
        colorsContainer = getSelfLayout().findViewById(R.id.colorsContainer);
        colorsTitle = getSelfLayout().findViewById(R.id.colorsTitle);
        colorsTitle.setTypeface(FontManager.loadTypeface(FontManager.Font.Regular));
        colorVariantsScrollingContainer = getSelfLayout().findViewById(R.id.colorVariantsScrollingContainer);
        currentItemColorVariant = getSelfLayout().findViewById(R.id.currentItemColorVariant);
        modificationsButton = getSelfLayout().findViewById(R.id.modificationsButton);
        modificationsDivider = getSelfLayout().findViewById(R.id.modificationsDivider);
        modificationsContainer = getSelfLayout().findViewById(R.id.modificationsContainer);
    }

    private void initPricesOveriviewButton() {
        priceOverviewButton = getSelfLayout().findViewById(R.id.prices_overview_button);
        itemButtonsContainer = getSelfLayout().findViewById(R.id.itemButtonsContainer);
        itemButtonsContainer.setVisibility(View.GONE);
    }

    /**
     * Tab selection is matched by tab text, so the titles passed to addTab and the strings checked
     * in the listener must stay identical.
     */
    private void initCharacteristicsBlock() {
        characteristicsTablayout = getSelfLayout().findViewById(R.id.characteristicsPhoneTablayout);
        characteristicsLayout = getSelfLayout().findViewById(R.id.characteristicsLayout);
        benefitsPage = getSelfLayout().findViewById(R.id.benefitsPage);
        descriptionPage = getSelfLayout().findViewById(R.id.descriptionPage);

        characteristicsTablayout.addTab(characteristicsTablayout.newTab().setText("Характеристики"));
        characteristicsTablayout.addTab(characteristicsTablayout.newTab().setText("Описание"));
        characteristicsTablayout.setTabTextColors(Color.parseColor("#333333"), Color.parseColor("#333333"));
        characteristicsTablayout.adjustFontAndSizeTab(FontManager.loadTypeface(FontManager.Font.Light), 16f);
        characteristicsTablayout.setTabGravity(TabLayout.GRAVITY_FILL);
        characteristicsTablayout.setTabMode(TabLayout.MODE_FIXED);
        // Clearing first leaves exactly one selection listener, even if this block is set up again
        // on the same layout.
        characteristicsTablayout.clearOnTabSelectedListeners();
        characteristicsTablayout.addOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {
            @Override
            public void onTabSelected(TabLayout.Tab tab) {
                if ("Характеристики".equals(tab.getText()) || "Описание".equals(tab.getText())) {
                    if ("Характеристики".equals(tab.getText())) {
                        descriptionPage.setVisibility(View.GONE);
                        benefitsPage.setVisibility(View.VISIBLE);
                    } else if ("Описание".equals(tab.getText())) {
                        benefitsPage.setVisibility(View.GONE);
                        // The description page takes the benefits page's measured height, so
                        // switching tabs does not change the height of the block.
                        descriptionPage.setLayoutParams(new LinearLayout.LayoutParams
                                (ViewGroup.LayoutParams.MATCH_PARENT, benefitsPage.getMeasuredHeight()));
                        descriptionPage.setVisibility(View.VISIBLE);
                    }
                    // Sends an interaction event for every switch between the two known tabs,
                    // carrying the tab title and the card's article and price.
                    GoogleTagTracker.getInstance().sendOwoxEvent("Interactions", "switch", "tab", null, tab.getText().toString(), null, null, null, null, null, null,
                            GoogleTagTracker.getArticleId(cardToShow), GoogleTagTracker.getPrice(cardToShow), null);
                }
            }

            @Override
            public void onTabUnselected(TabLayout.Tab tab) {
            }

            @Override
            public void onTabReselected(TabLayout.Tab tab) {
            }
        });
    }

    /**
     * Both feedback tabs start with zero counts. updateComments and updateQuestions later rewrite
     * the titles with real counts, which is why the listener matches the titles by prefix and not
     * by exact text.
     */
    private void initCommentsButton() {
        commentsPage = getSelfLayout().findViewById(R.id.commentsPage);
        feedbackTabLayout = getSelfLayout().findViewById(R.id.feedbackTabLayout);
        feedbackTabLayout.setTabTextColors(Color.parseColor("#333333"), Color.parseColor("#333333"));
        feedbackTabLayout.addTab(feedbackTabLayout.newTab().setText("Отзывы (0)"));
        feedbackTabLayout.addTab(feedbackTabLayout.newTab().setText("Вопросы и ответы (0/0)"));
        feedbackTabLayout.addOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {
            @Override
            public void onTabSelected(TabLayout.Tab tab) {
                if (tab.getText().toString().startsWith("Отзывы")) {
                    commentsPage.setVisibility(View.VISIBLE);
                    questionsPage.setVisibility(View.GONE);
                } else if (tab.getText().toString().startsWith("Вопросы")) {
                    questionsPage.setVisibility(View.VISIBLE);
                    commentsPage.setVisibility(View.GONE);
                }
            }

            @Override
            public void onTabUnselected(TabLayout.Tab tab) {
            }

            @Override
            public void onTabReselected(TabLayout.Tab tab) {
            }
        });
    }

    private void initQuestionsAndAnswerButton() {
        questionsPage = getSelfLayout().findViewById(R.id.questionsPage);
    }

    /**
     * The accessories page is looked up first, then the recommendations carousel, then the
     * viewed-items carousel; the look-ups do not depend on each other.
     */
    private void initCarousels() {
        initAccessoriesPage();
        initRecommendationsCarousel();
        initViewedItemsCarousel();
    }

    private void initAccessoriesPage() {
        accessoriesPage = getSelfLayout().findViewById(R.id.accessoriesPage);
    }

    private void initRecommendationsCarousel() {
        recommendationsCarouselLabel = getSelfLayout().findViewById(R.id.recommendationsCarouselLabel);
        recommendationsCarouselLabel.setTypeface(FontManager.loadTypeface(FontManager.Font.Regular));
        recommendationsCarousel = getSelfLayout().findViewById(R.id.recommendationsCarousel);
    }

    /**
     * The viewed-items carousel uses its own label font and a 15 text size for its items.
     */
    private void initViewedItemsCarousel() {
        viewedItemsCarouselLabel = getSelfLayout().findViewById(R.id.viewedItemsCarouselLabel);
        viewedItemsCarouselLabel.setTypeface(FontManager.loadTypeface(FontManager.Font.MMTextProWebTTSemibold));
        viewedItemsCarousel = getSelfLayout().findViewById(R.id.viewedItemsCarousel);
        viewedItemsCarousel.setTextSize(15);
        viewedItemsCarousel.setTypeface(FontManager.loadTypeface(FontManager.Font.Light));
    }

    /**
     * Listeners are attached again on every resume because onDestroyView clears them; the header
     * and the viewed-items manager are wired here only.
     */
    @Override
    public void onResume() {
        super.onResume();
        attachViewsListeners();
        attachDataModelsDelegates();
        itemHeaderView.setDelegate(this);
        itemViewedManager.setListener(this);
    }


    /**
     * The price overview button opens the updated-prices screen for the current card and its stock
     * availabilities, which are read at click time and so reflect the latest fetch.
     */
    private void attachViewsListeners() {
        priceOverviewButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                NavigationActivity.getInstance().showUpdatedPrices(cardToShow, stockAvailabilities);
            }
        });
    }

    /**
     * Repeats the constructor's wiring, since onDestroyView sets all three listeners to null.
     */
    private void attachDataModelsDelegates() {
        itemDataModel.setListener(this);
        logisticsDataModel.setListener(this);
        questionDataModel.setListener(this);
    }

    /**
     * The buffer emits the list of articles that are currently being added to the basket. The list
     * is observed on the main thread and passed to the recommendations carousel so that it can
     * mark those items as in progress.
     */
    private void subscribeOnArticlesInAddingProcessBuffer() {
        addingArticlesBufferObserver = itemFragmentModel.getArticlesInAddingProcessBuffer().observeOn(AndroidSchedulers.mainThread())
                .subscribeWith(new DisposableObserver<ArrayList<Integer>>() {
                    @Override
                    public void onNext(ArrayList<Integer> articlesInAddingProcess) {
                        boolean articleIsInProgress = articlesInAddingProcess.contains(cardToShow.article);
                        if (recommendationsCarousel != null) {
                            recommendationsCarousel.setInProgressArticles(articlesInAddingProcess);
                        }
                    }

                    @Override
                    public void onError(Throwable e) {

                    }

                    @Override
                    public void onComplete() {

                    }
                });
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    /**
     * disposableContainer is disposed first, so pending carousel, comment and question requests
     * cannot call back into views that are nulled below. If this page is the pager's current one
     * and its impressions were not yet sent, they are sent now.
     */
    @Override
    public void onDestroyView() {
        super.onDestroyView();
        disposableContainer.dispose();
        // Only the visible page reports impressions on teardown; other pages of the pager are
        // skipped.
        if (!impressionsWasSended && isCurrentScreen()) {
            sendOWOXEventInGoogleTag();
        }
        // Data model listeners are cleared so that a late answer does not reach the detached
        // fragment; onResume sets them again.
        itemDataModel.setListener(null);
        logisticsDataModel.setListener(null);
        questionDataModel.setListener(null);
        if (saleLocationsDataModelListener != null) {
            saleLocationsDataModelListener = null;
        }
        if (saleLocationsDataModel != null) {
            saleLocationsDataModel.setListener((SaleLocationManager.SaleLocationListener) null);
        }
        saleLocationsDataModel = null;
        recommendationsCarousel.setDelegate(null);
        recommendationsCarousel.clearAll();
        viewedItemsCarousel.setDelegate(null);
        viewedItemsCarousel.clearAll();
        colorVariantsScrollingContainer.removeAllViews();
        colorVariantsScrollingContainer = null;
        priceOverviewButton.setOnClickListener(null);
        // The buffer observer is disposed only if it exists and is still live, and then the field
        // is dropped.
        if (addingArticlesBufferObserver != null && !addingArticlesBufferObserver.isDisposed()) {
            addingArticlesBufferObserver.dispose();
        }
        if (mainScrollView != null) {
            mainScrollView.removeAllViews();
            mainScrollView.setOnScrollChangeListener((NestedScrollView.OnScrollChangeListener) null);
        }
        if (characteristicsTablayout != null) {
            characteristicsTablayout.clearOnTabSelectedListeners();
            characteristicsTablayout = null;
        }
        if (feedbackTabLayout != null) {
            feedbackTabLayout.clearOnTabSelectedListeners();
            feedbackTabLayout = null;
        }

        if (characteristicsTablayout != null) {
            characteristicsTablayout.clearOnTabSelectedListeners();
            characteristicsTablayout = null;
        }
        accessoriesPage = null;
        benefitsPage = null;
        questionsPage = null;
        descriptionPage = null;
        commentsPage = null;
        itemHeaderView.setDelegate(null);
        itemHeaderView = null;
        addingArticlesBufferObserver = null;
        itemCardSwipeRefresh.setOnRefreshListener(null);
        itemViewedManager.setListener(null);
        // The scroll listener may have left the tab bar hidden, so it is shown again when the page
        // goes away.
        NavigationActivity.getInstance().showTabBar();
    }

    /**
     * The panel height is initialPanelHeight - t clamped to [PANEL_MIN_HEIGHT,
     * initialPanelHeight], and the bottom line fades in as the panel shrinks. For example, with
     * initial height 200, minimum 100 and t = 50, the height is 150 and alpha = 1 - 50/100 = 0.5;
     * at t >= 100 the alpha is 1.
     */
    @Override
    public void onScrollChanged(CustomScrollView who, int l, int t, int oldl, int oldt, int scrollRange) {
        int height = initialPanelHeight - t;
        if (height < PANEL_MIN_HEIGHT) {
            height = PANEL_MIN_HEIGHT;
        } else if (height > initialPanelHeight) {
            height = initialPanelHeight;
        }

        if (bottomLine != null) {
            float alpha = 1 - (float) (height - PANEL_MIN_HEIGHT) / (initialPanelHeight - PANEL_MIN_HEIGHT);
            bottomLine.setAlpha(alpha);
        }
    }

    /**
     * A null item, detail or availability list is treated as a failed load and routed to
     * itemFetchedWithError, so nothing below runs with partial data.
     */
    @Override
    public void itemFetched(ItemCard item, RelationGroup itemRelatedGroups, ItemDetail itemRelatedDetails, ArrayList<StockAvailability> itemRelatedAvailabilites) {
        if (item == null || itemRelatedDetails == null || itemRelatedAvailabilites == null) {
            itemFetchedWithError(new ErrorDescriptor(4));
            return;
        }

        // The incoming card's portal and category are copied onto the fetched item only when both
        // have an id and a title; otherwise the fetched item keeps its own.
        if (cardToShow.portal != null && cardToShow.portal.id != null && cardToShow.portal.title != null && cardToShow.category != null && cardToShow.category.id != null && cardToShow.category.title != null) {
            item.portal = cardToShow.portal;
            item.category = cardToShow.category;
        }

        if (cardToShow.promo != null && cardToShow.promo.activeCampaigns != null) {
            if (item.promo == null) {
                item.promo = new ItemPromo();
            }
            // The active campaigns of the incoming card are copied into a new list on the fetched
            // item, creating a promo object if it has none. ArrayList.clone copies only the list,
            // so the campaign objects themselves stay shared.
            item.promo.activeCampaigns = (ArrayList) cardToShow.promo.activeCampaigns.clone();
        }
        // The fetched item replaces the card, and the pager position is copied onto it so that the
        // analytics position calls still have the index.
        this.cardToShow = item;
        this.cardToShow.position = position;
        this.itemDetail = itemRelatedDetails;
        this.stockAvailabilities = itemRelatedAvailabilites;
        this.dataWasDownloaded = true;

        // The modifications button is shown only for a priced card with at least one modification,
        // and its secondary text is the count; for example, three modifications show "3".
        if (cardToShow != null && cardToShow.price != null) {
            if (cardToShow.getModifications() != null && !cardToShow.getModifications().isEmpty()) {
                modificationsButton.setVisibility(View.VISIBLE);
                modificationsButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        NavigationActivity.getInstance().showModifications(cardToShow);
                    }
                });
                modificationsButton.setSecondaryText(String.valueOf(cardToShow.getModifications().size()));
            } else {
                modificationsButton.setVisibility(View.GONE);
            }
        }
        // Called here for the modifications button and again from updateRelationGroupsBlock once
        // the colours container visibility is known; the call that comes last decides the final
        // state.
        adjustModificationsblock();

        showContentFromItemDetails();

        adjustViewsPositions();

        if (item.price != null && needRequestLogistics) {
            needRequestLogistics = false;
        }

        // Only the page at the pager's current position records the view, sends analytics, loads
        // carousels and refreshes the centre header; other pages only fill their views.
        if (isCurrentScreen()) {
            saveItemAsViewed();
            sendOpenScreenEventInGoogleTag();
            requestDataForCarousels();
            adjustCenterItem();
        }
        // Stops the pull-to-refresh spinner; the error path stops it too.
        itemCardSwipeRefresh.setRefreshing(false);
    }

    /**
     * The container is hidden only when both the modifications button and the colours block are
     * hidden. The divider between them is shown only when both are visible: one visible gives a
     * container without a divider.
     */
    private void adjustModificationsblock() {
        if (modificationsButton.getVisibility() != View.VISIBLE && colorsContainer.getVisibility() != View.VISIBLE) {
            modificationsContainer.setVisibility(View.GONE);
        } else {
            modificationsContainer.setVisibility(View.VISIBLE);
        }
        if (modificationsButton.getVisibility() == View.VISIBLE && colorsContainer.getVisibility() == View.VISIBLE){
            modificationsDivider.setVisibility(View.VISIBLE);
        }else{
            modificationsDivider.setVisibility(View.GONE);
        }
    }

    /**
     * The category sent with the viewed item is the first non-empty one from: the card's category
     * id, then the first entry of info.categories, then the id of the first info.categoriesItems
     * entry; if none is set, null is saved.
     */
    public void saveItemAsViewed() {
        String itemTitleToSave = cardToShow.buildTitle();
        String itemCategoryToSave;
        if ((cardToShow.category != null) && (cardToShow.category.id != null) && (!cardToShow.category.id.equals("")))
            itemCategoryToSave = cardToShow.category.id;
        else if ((cardToShow.info.categories != null) && (!cardToShow.info.categories.isEmpty()) && (!cardToShow.info.categories.get(0).equals("")))
            itemCategoryToSave = cardToShow.info.categories.get(0);
        else if ((cardToShow.info.categoriesItems != null) && (!cardToShow.info.categoriesItems.isEmpty()) && (cardToShow.info.categoriesItems.get(0) != null) && (cardToShow.info.categoriesItems.get(0).id != null) && (!cardToShow.info.categoriesItems.get(0).id.equals("")))
            itemCategoryToSave = cardToShow.info.categoriesItems.get(0).id;
        else
            itemCategoryToSave = null;

        itemViewedManager.saveViewedItem(cardToShow.article, itemTitleToSave, itemCategoryToSave);
    }

    /**
     * Any load failure, including the null checks in itemFetched, only stops the spinner and shows
     * a generic snackbar; views keep what they showed before.
     */
    @Override
    public void itemFetchedWithError(ErrorDescriptor error) {
        itemCardSwipeRefresh.setRefreshing(false);
        CoreUtils.showSnackbar("Что-то пошло не так");
    }

    @Override
    public void multipleItemFetched(ArrayList<ItemCard> items) {

    }

    @Override
    public void bonusesFetched(int campaignBonuses, float communicationBonuses) {
    }

    @Override
    public void bonusesFetchedWithError(int article, ErrorDescriptor error) {

    }

    @Override
    public void campaignItemsFetched(ArrayList<Injection> items) {
    }

    @Override
    public void campaignItemFetchedWithError(ErrorDescriptor error, ArrayList<ErrorDescriptor> errors) {
    }

    /**
     * A carousel with no title, or the viewed-items carousel (matched after upper-casing the
     * title), opens the single selected item. Any other carousel opens a pager over all its items,
     * starting at the selected index.
     */
    @Override
    public void openItemsFromCarouselClicked(ArrayList<ItemCard> items, int selectedIndex, String topText) {
        AnalyticsHelper.trackClick(items.get(selectedIndex), "Карточка товара");
        if (topText == null || topText.toUpperCase().equals("ВЫ СМОТРЕЛИ")) {
            ItemCard item = items.get(selectedIndex);
            NavigationActivity.getInstance().showItemMinimal(item.article, item.buildTitle(), (float) 0.0, topText, "ProductPage");
        } else {
            NavigationActivity.getInstance().showItemsPager(items, selectedIndex, topText, "ProductPage");
        }
    }


    /**
     * Each item the carousels report as loaded is collected for the impressions event.
     */
    @Override
    public void itemLoaded(ItemCard item) {
        if (item != null)
            addItemToImpressions(item);
    }

    /**
     * Asks for one item more than the limit the user scrolled to.
     */
    @Override
    public void userScrolledViewedItemsListToLimit(int limit) {
        itemViewedManager.fetchViewedItems(limit + 1);
    }

    public void userClickedBuyButtonOnCarousel(ItemCard item, String listName) {
    }

    /**
     * The current item is removed from the list (first match only) so the card does not list
     * itself. For example, viewed [A, current, B] becomes [A, B]; a list holding only the current
     * item shows nothing.
     */
    @Override
    public void viewedItemsFetched(ArrayList<ItemCard> items, int mode) {
        // offset 0 is the first page; later pages are appended to the carousel
        if (mode == 0) {
            if (items != null && items.size() > 0) {
                for (int i = 0; i < items.size(); i++) {
                    if (items.get(i).article == cardToShow.article) {
                        items.remove(i);
                        break;
                    }
                }
                if (items.size() > 0) {
                    // The label and carousel are made visible and the delegate is set only on the
                    // first page, so later pages rely on this setup having happened.
                    viewedItemsCarouselLabel.setText("Вы смотрели");
                    viewedItemsCarouselLabel.setVisibility(View.VISIBLE);
                    viewedItemsCarousel.setVisibility(View.VISIBLE);
                    viewedItemsCarousel.showViewedItems(items, "Вы смотрели", "ProductPage");
                    viewedItemsCarousel.setDelegate(this);
                }
            }
        } else {
            if (items != null && items.size() > 0) {
                for (int i = 0; i < items.size(); i++) {
                    if (items.get(i).article == cardToShow.article) {
                        items.remove(i);
                        break;
                    }
                }
                if (items.size() > 0) {
                    viewedItemsCarousel.appendViewedItems(items);
                }
            }
        }
    }

    @Override
    public void viewedItemsSaved() {

    }

    @Override
    public void baseDeliveryInfoFetched(Date deliveryDate, int articleQuantity, int articleId, boolean isPickup) {
    }

    @Override
    public void baseDeliveryInfoFetchedWithError(ErrorDescriptor error) {
    }

    /**
     * Must be called before the view is created, since onViewCreated and the init steps read
     * cardToShow.article.
     */
    public void setCardToShow(ItemCard cardToShow) {
        this.cardToShow = cardToShow;
    }

    public void setPosition(int position) {
        this.position = position;
    }

    public int getPosition() {
        return position;
    }

    /**
     * Accessories and recommendations are requested independently, and their disposables go into
     * disposableContainer so onDestroyView can cancel them. An error is passed on as null, which
     * the update methods treat as empty, so the flag pair is still set and viewed items still
     * load.
     */
    public void requestDataForCarousels() {
        itemFragmentModel.requestTop5Accessories(cardToShow)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Observer<ArrayList<ItemCard>>() {
                    @Override
                    public void onSubscribe(Disposable d) {
                        disposableContainer.add(d);
                    }

                    @Override
                    public void onNext(ArrayList<ItemCard> accessories) {
                        updateAccessoriesCarousel(accessories);
                    }

                    @Override
                    public void onError(Throwable e) {
                        CoreUtils.logDebug(TAG, e.getMessage());
                        updateAccessoriesCarousel(null);
                    }

                    @Override
                    public void onComplete() {

                    }
                });

        itemFragmentModel.requestRecommendations(cardToShow)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Observer<ArrayList<ItemCard>>() {
                    @Override
                    public void onSubscribe(Disposable d) {
                        disposableContainer.add(d);
                    }

                    @Override
                    public void onNext(ArrayList<ItemCard> recommendations) {
                        updateRecommendationsCarousel(recommendations);
                    }

                    @Override
                    public void onError(Throwable e) {
                        CoreUtils.logDebug(TAG, e.getMessage());
                        updateRecommendationsCarousel(null);
                    }

                    @Override
                    public void onComplete() {

                    }
                });
    }

    /**
     * The listener is set again before loading, so the result reaches this fragment even if it was
     * cleared; IfNeeded lets the model decide whether a network request is needed.
     */
    private void requestItemDetails() {
        itemDataModel.setListener(this);
        itemDataModel.loadItem(cardToShow.article, ItemDataModel.RequestType.IfNeeded);
    }

    /**
     * Offset 0 asks for the first page of viewed items, which viewedItemsFetched handles as mode
     * 0.
     */
    private void requestViewedItems() {
        itemViewedManager.fetchViewedItems(0);
    }

    /**
     * Without details the characteristics block is hidden. With them, the benefits, description
     * and header are filled from the same card, detail and availabilities, and the colours block
     * is rebuilt.
     */
    private void showContentFromItemDetails() {
        if (itemDetail == null) {
            characteristicsLayout.setVisibility(View.GONE);
        } else {
            characteristicsLayout.setVisibility(View.VISIBLE);
            benefitsPage.setItemData(cardToShow, itemDetail, stockAvailabilities);
            descriptionPage.setData(cardToShow, itemDetail, stockAvailabilities);
            this.itemHeaderView.setData(cardToShow, itemDetail);
            updateRelationGroupsBlock();
            updatePriceOverviewButton();
            extendedDataContainer.removeView(progressIndicatorContainer);
        }
    }

    /**
     * Colour variants are passed on as article strings and parsed back to integers when their
     * thumbnails are built. imageCount is taken from itemDetail, so this method runs only after
     * the non-null check in showContentFromItemDetails.
     */
    private void updateRelationGroupsBlock() {
        if (itemDetail != null && (itemDetail.colorVariants != null) && (!itemDetail.colorVariants.isEmpty())) {
            colorsContainer.setVisibility(View.VISIBLE);
            Collection<ColorVariant> temp = itemDetail.colorVariants;
            ArrayList<String> colorsVariants;
            colorsVariants = new ArrayList<String>();
            for (ColorVariant i : temp)
                colorsVariants.add(i.article);
            buildColorVariants(colorsVariants);

        } else {
            colorsContainer.setVisibility(View.GONE);
        }

        adjustModificationsblock();
        imageCount = itemDetail.imageCount;
    }

    /**
     * The first child of the scrolling container is the current item's thumbnail; every other
     * child is removed before new variants are added, so a refresh does not duplicate them. For
     * example, four children leave one after removeViews(1, 3). Each variant is a 40 dp square
     * that opens its own article when clicked; a non-numeric article string makes Integer.parseInt
     * throw.
     */
    private void buildColorVariants(ArrayList<String> colorVariantsArticles) {
        LinearLayout.LayoutParams linLayoutParam = new LinearLayout.LayoutParams(CoreUtils.dpToPx(40), CoreUtils.dpToPx(40));
        linLayoutParam.gravity = Gravity.CENTER_VERTICAL;
        linLayoutParam.topMargin = CoreUtils.dpToPx(3);
        linLayoutParam.bottomMargin = CoreUtils.dpToPx(3);

        if (colorVariantsScrollingContainer != null) {
            if (colorVariantsScrollingContainer.getChildCount() > 1) {
                colorVariantsScrollingContainer.removeViews(1, colorVariantsScrollingContainer.getChildCount() - 1);
            }
            currentItemColorVariant.loadImage(cardToShow.article, CoreUtils.dpToPx(40), CoreUtils.dpToPx(40), false);

            for (int i = 0; i < colorVariantsArticles.size(); i++) {
                MMItemImageView imgColorVariant = new MMItemImageView(AppContextHolder.context);
                imgColorVariant.setLayoutParams(linLayoutParam);
                imgColorVariant.loadImage(Integer.parseInt(colorVariantsArticles.get(i)), CoreUtils.dpToPx(40), CoreUtils.dpToPx(40),
                        false);
                imgColorVariant.setOnClickListener(new ColorVariantClickListener(Integer.parseInt(colorVariantsArticles.get(i))));
                colorVariantsScrollingContainer.addView(imgColorVariant);
            }
        }
    }

    private void updatePriceOverviewButton() {
    }

    /**
     * Requests page 1 with a page size of 1, sorted by rating in descending order, mainly for the
     * stats count that titles the reviews tab. The observer fields keep the last emission so that
     * onComplete or onError can hand it to the comments page. A missing stats block leaves the
     * count at 0, and both end paths go on to updateQuestions.
     */
    private void updateComments() {
        CommentsDataProvider.getInstance().getReviews(
                cardToShow.article,
                1, 1,
                CommentsDataProvider.SortType.BY_RATING,
                CommentsDataProvider.SortType.DESC,
                null, null)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new io.reactivex.Observer<CommentsJM>() {


                    CommentsJM commentsJM;
                    int commentsCount = 0;

                    @Override
                    public void onSubscribe(io.reactivex.disposables.Disposable d) {
                        disposableContainer.add(d);
                    }

                    @Override
                    public void onNext(CommentsJM comments) {
                        commentsJM = comments;
                        if (comments != null && comments.stats != null && comments.stats.allComments != null) {
                            commentsCount = comments.stats.allComments.count;
                        }
                        // Tab 0 is the reviews tab added first in initCommentsButton; the title is
                        // rebuilt with the current count, for example a count of 12 gives the
                        // reviews title with (12).
                        feedbackTabLayout.getTabAt(0).setText("Отзывы (" + commentsCount + ")");
                    }

                    @Override
                    public void onError(Throwable e) {
                        feedbackTabLayout.getTabAt(0).setText("Отзывы (" + commentsCount + ")");
                        commentsPage.setData(cardToShow, commentsJM);
                        commentsPage.setVisibility(View.VISIBLE);
                        updateQuestions();
                    }

                    @Override
                    public void onComplete() {
                        commentsPage.setData(cardToShow, commentsJM);
                        commentsPage.setVisibility(View.VISIBLE);
                        updateQuestions();
                    }
                });

    }

    /**
     * Loads the first page of three questions for the article and fills the questions page with
     * it. The tab title shows questions/answers, for example (5/7) for 5 questions and 7 answers;
     * on error the page gets null data and both counts stay 0.
     */
    private void updateQuestions() {
        QuestionApi.getInstance().getQuestions(String.valueOf(cardToShow.article),
                1, 3)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new io.reactivex.Observer<QuestionListJM>() {

                    int questionsCount = 0;
                    int answersCount = 0;

                    @Override
                    public void onSubscribe(io.reactivex.disposables.Disposable d) {
                        disposableContainer.add(d);
                    }

                    @Override
                    public void onNext(QuestionListJM questionListJM) {
                        questionsPage.setData(questionListJM, cardToShow);
                        if (questionListJM != null && questionListJM.stats != null) {
                            questionsCount = questionListJM.stats.questionCount;
                            answersCount = questionListJM.stats.answersCount;
                        }
                        feedbackTabLayout.getTabAt(1).setText("Вопросы и ответы (" + String.valueOf(questionsCount) + "/" + String.valueOf(answersCount) + ")");
                    }

                    @Override
                    public void onError(Throwable e) {
                        questionsPage.setData(null, cardToShow);
                        feedbackTabLayout.getTabAt(1).setText("Вопросы и ответы (" + String.valueOf(questionsCount) + "/" + String.valueOf(answersCount) + ")");
                    }

                    @Override
                    public void onComplete() {
                    }
                });
    }

    /**
     * The delegate is kept in a field while the dialog is shown; its positive button opens the
     * profile together with the current card.
     */
    private void showNeedAuthorizeDialog() {
        authorizedUserDialogDelegate = new AuthorizedUserDialogDelegate();
        CustomDialogFragment dialog = new CustomDialogFragment();
        dialog.setListener(authorizedUserDialogDelegate);
        dialog.setTitle("Чтобы оставить отзыв необходимо авторизоваться");
        dialog.setShowNegativeButton(true);
        dialog.setShowPositiveButton(true);
        dialog.setNegativeButtonText("Отмена");
        dialog.setPositiveButtonText("Авторизоваться");
        dialog.setCancelable(true);
        dialog.show(getChildFragmentManager(), "");
    }

    /**
     * Both branches mark accessories as answered, and viewed items are requested only if
     * recommendations have already answered, so whichever answer arrives second triggers the
     * request. An empty or null list leaves the accessories page as it was.
     */
    private void updateAccessoriesCarousel(ArrayList<ItemCard> items) {
        if (items != null && !items.isEmpty()) {
            accessoriesPage.setData(cardToShow, items, "Список аксессуаров");
            accessoriesPage.setVisibility(View.VISIBLE);
            accessoriesWasDownloaded = true;
            if (recommendationsWasDownloaded)
                requestViewedItems();
        } else {
            accessoriesWasDownloaded = true;
            if (recommendationsWasDownloaded)
                requestViewedItems();
        }
    }

    /**
     * The label comes from the first item's listName, or a default title when that is null or
     * empty. The carousel is cleared before new items are shown, so a refresh replaces them rather
     * than appending.
     */
    private void updateRecommendationsCarousel(ArrayList<ItemCard> items) {
        if (items != null && !items.isEmpty()) {
            if (items.get(0).listName != null && !items.get(0).listName.equals("")) {
                recommendationsCarouselLabel.setText(items.get(0).listName);
            } else {
                recommendationsCarouselLabel.setText("Рекомендации");
            }
            recommendationsCarouselLabel.setVisibility(View.VISIBLE);
            recommendationsCarousel.setDelegate(this);
            recommendationsCarousel.clearAll();
            recommendationsCarousel.showCarouselItems(items, "Рекомендации", "ProductPage", false);
            recommendationsCarousel.setVisibility(View.VISIBLE);
            recommendationsCarousel.setDelegate(this);
            recommendationsWasDownloaded = true;
            if (accessoriesWasDownloaded)
                requestViewedItems();
        } else {
            recommendationsWasDownloaded = true;
            if (accessoriesWasDownloaded)
                requestViewedItems();
        }
    }

    /**
     * Pushes the content below the panel by initialPanelHeight, the same height onScrollChanged
     * shrinks from.
     */
    private void adjustViewsPositions() {
        extendedDataContainer.setPadding(0, initialPanelHeight, 0, 0);
    }

    /**
     * True only when the parent is an ItemsPagerFragmentPhone whose current position equals this
     * page's position; any other parent gives false.
     */
    public boolean isCurrentScreen() {
        return (getParentFragment() != null) && (getParentFragment() instanceof ItemsPagerFragmentPhone) && (((ItemsPagerFragmentPhone) getParentFragment()).getCurrentPosition() == position);
    }

    /**
     * True when the card has a price and that price allows the user to order.
     */
    private boolean isCampaignPaymentCardShowing() {
        return cardToShow != null && cardToShow.price != null && cardToShow.price.userCanOrder;

    }

    /**
     * The tab bar is shown and the buy button animated before the request starts. The button shows
     * loading from subscription until a result or an error. The basket is opened only when the
     * emitted article is this card's and needOpenBasket is set.
     */
    private void addItemToBasket(ItemCard item) {
        NavigationActivity.getInstance().showTabBar();
        BasketUtils.animateAddToBasket(this.itemHeaderView.getBuyButton(), false, false);
        itemFragmentModel.addItemToBasket(item)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Observer<Integer>() {
                    @Override
                    public void onSubscribe(Disposable d) {
                        itemHeaderView.getBuyButton().showLoading();
                    }

                    @Override
                    public void onNext(Integer itemArticle) {
                        if (itemHeaderView != null) {
                            itemHeaderView.getBuyButton().enable();
                            if (cardToShow != null && cardToShow.article == itemArticle && needOpenBasket) {
                                itemHeaderView.getBuyButton().enable();
                                NavigationActivity.getInstance().showBasket();
                            }
                        }
                    }

                    @Override
                    public void onError(Throwable e) {
                        if (itemHeaderView != null) {
                            itemHeaderView.getBuyButton().enable();
                        }
                        // Unauthorized and incompatible-basket errors get their own dialogs, which
                        // report back to this fragment's dialog callbacks; any other error shows
                        // its message in a snackbar.
                        if (e instanceof UnauthorizedUserException) {
                            BasketUtils.showUnauthorizedDialog((UnauthorizedUserException) e, getFragmentManager(), ItemFragmentPhone.this);
                        } else if (e instanceof IncompatibleBasketStateException) {
                            BasketUtils.showIncompatibleBasketDialog((IncompatibleBasketStateException) e, getFragmentManager(), ItemFragmentPhone.this);
                        } else
                            CoreUtils.showSnackbar(e.getMessage());
                    }

                    @Override
                    public void onComplete() {

                    }
                });
    }

    /**
     * Used after the user agrees to clear the basket; on success the basket is opened, and on
     * failure the error message is shown.
     */
    private void addItemToNewBasket(ItemCard item) {
        itemFragmentModel.addItemToNewBasket(item)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Observer<Integer>() {
                    @Override
                    public void onSubscribe(Disposable d) {
                        disposableContainer.add(d);
                    }

                    @Override
                    public void onNext(Integer integer) {
                        NavigationActivity.getInstance().showBasket();
                    }

                    @Override
                    public void onError(Throwable e) {
                        CoreUtils.showSnackbar(e.getMessage());
                    }

                    @Override
                    public void onComplete() {

                    }
                });
    }

    @Override
    public void listQuestionFetched(ArrayList<Question> questions) {

    }

    @Override
    public void listQuestionFetchedWithError(ErrorDescriptor error) {

    }

    /**
     * The action is chosen by the dialog's positive button text: the log-in text opens the
     * profile, and the checkout text opens the basket.
     */
    @Override
    public void positiveButtonClicked(CustomDialogFragment dialog) {
        dialog.dismiss();
        if ("Авторизоваться".equals(dialog.getPositiveButtonText())) {
            NavigationActivity.getInstance().showProfile(true, false, null);
        } else if ("Оформить".equals(dialog.getPositiveButtonText())) {

            NavigationActivity.getInstance().showBasket();
        }
    }

    /**
     * Only the clear-basket choice on a dialog that carries a card sets needOpenBasket and adds
     * that card to a new basket; every negative press dismisses the dialog.
     */
    @Override
    public void negativeButtonClicked(CustomDialogFragment dialog) {
        ItemCard itemCardForDialog = dialog.getItemCard();
        if (itemCardForDialog != null) {
            if ("Очистить".equals(dialog.getNegativeButtonText())) {
                needOpenBasket = true;
                addItemToNewBasket(itemCardForDialog);
            }
        }
        dialog.dismiss();
    }

    @Override
    public void negativeThirdButtonClicked(CustomDialogFragment dialog) {

    }

    @Override
    public void fragmentCancelled(CustomDialogFragment dialog) {

    }

    @Override
    public void checkBoxIsChanged(CompoundButton buttonView, boolean isChecked) {
    }

    @Override
    public void customViewClicked(CustomDialogFragment dialog, View customView) {

    }

    /**
     * While dataForGoogleTagWasSended is false, the card is enriched with category and portal data
     * from the database and then reported as a screen view, an open interaction, a tracked screen
     * name and a viewed item. The product-detail call after the guard runs on every call.
     */
    public void sendOpenScreenEventInGoogleTag() {
        if (!dataForGoogleTagWasSended) {
            if (cardToShow == null) return;
            cardToShow = DatabaseProvider.getProvider().getItemCategoryAndPortalInfo(cardToShow);
            List<ItemCard> itemForGoogleTag = new ArrayList<>();
            itemForGoogleTag.add(cardToShow);
            Map<String, Object> optionalParametrs = new HashMap<String, Object>();
            optionalParametrs.put("products", itemForGoogleTag);
            optionalParametrs.put("list", "ProductPage");
            GoogleTagTracker.getInstance().sendScreenEvent("ProductPage", "ProductPage", GoogleTagTracker.getCategoryId(cardToShow), GoogleTagTracker.getCategoryName(cardToShow), GoogleTagTracker.getPortalName(cardToShow), GoogleTagTracker.getAvailability(cardToShow), GoogleTagTracker.getArticleId(cardToShow), GoogleTagTracker.getProductName(cardToShow),
                    null, null, null, null, null, null, optionalParametrs);
            Map<String, Object> optionalParametrs2 = new HashMap<String, Object>();
            optionalParametrs2.put("list", getScreenName());
            optionalParametrs2.put("products", itemForGoogleTag);
            optionalParametrs2.put("clickActionField", true);
            GoogleTagTracker.getInstance().sendOwoxEvent("Interactions", "open", "productPage", null, null, GoogleTagTracker.getPosition(cardToShow), getScreenName(),
                    GoogleTagTracker.getCategoryId(cardToShow), GoogleTagTracker.getCategoryName(cardToShow), GoogleTagTracker.getPortalName(cardToShow), GoogleTagTracker.getProductName(cardToShow), GoogleTagTracker.getArticleId(cardToShow),
                    GoogleTagTracker.getPrice(cardToShow), optionalParametrs2);

            trackItem(GoogleTagTracker.getBrand(cardToShow), GoogleTagTracker.getProductName(cardToShow));

            AppsFlyerTracker.trackItemViewed(GoogleTagTracker.getArticleId(cardToShow), GoogleTagTracker.getCategoryName(cardToShow), GoogleTagTracker.getPrice(cardToShow), cardToShow.buildTitle());
        }
        AnalyticsHelper.trackProductDetail(cardToShow);
    }

    /**
     * Returns the parent pager's screen name, or null when the parent is not an
     * ItemsPagerFragmentPhone.
     */
    private String getScreenName() {
        if (getParentFragment() != null && getParentFragment() instanceof ItemsPagerFragmentPhone)
            return ((ItemsPagerFragmentPhone) getParentFragment()).getScreenName();
        return null;
    }

    /**
     * Builds the screen name from brand and name, adding the opening context when there is one.
     * For example, brand X, name Y and context Z give the card prefix followed by " | X Y | Z"; a
     * missing brand or name leaves only the prefix.
     */
    private void trackItem(String brand, String name) {
        String screenName;
        if (brand != null && name != null) {
            screenName = "Карточка товара | " + brand + " " + name;
            if (getContextOfOpening() != null) {
                screenName += (" | " + getContextOfOpening());
            }
        } else {
            screenName = "Карточка товара";
        }
        trackScreen(screenName);
    }

    private String getContextOfOpening() {
        if (getParentFragment() != null && getParentFragment() instanceof ItemsPagerFragmentPhone)
            return ((ItemsPagerFragmentPhone) getParentFragment()).getContextOfOpening();
        return null;
    }

    /**
     * getImpressionsAsList never returns null, so the event depends only on cardToShow being set.
     * dataForGoogleTagWasSended is set even when nothing was sent, which also stops later
     * open-screen events.
     */
    public void sendOWOXEventInGoogleTag() {
        if (!dataForGoogleTagWasSended) {
            ArrayList<ItemCard> impressionsList = getImpressionsAsList();
            if (cardToShow != null && impressionsList != null) {
                Map<String, Object> optionalParametrs = new HashMap<String, Object>();
                optionalParametrs.put("impressions", impressionsList);
                GoogleTagTracker.getInstance().sendOwoxEvent("Non-Interactions", "show", "products", null, null,
                        GoogleTagTracker.getPosition(cardToShow), "ProductPage", GoogleTagTracker.getCategoryId(cardToShow),
                        GoogleTagTracker.getCategoryName(cardToShow), GoogleTagTracker.getPortalName(cardToShow), GoogleTagTracker.getProductName(cardToShow),
                        GoogleTagTracker.getArticleId(cardToShow), GoogleTagTracker.getPrice(cardToShow), optionalParametrs);
                impressionsWasSended = true;
            }
            dataForGoogleTagWasSended = true;
        }
    }

    /**
     * Items are grouped by listName; a null listName is a valid HashMap key and forms its own
     * group. An item already present in its group, by equals, is not added twice.
     */
    private void addItemToImpressions(ItemCard item) {
        if (impressions.containsKey(item.listName)) {
            ArrayList<ItemCard> impressionsArray = impressions.get(item.listName);
            boolean mayBeAdded = true;
            for (ItemCard impression : impressionsArray) {
                if (impression.equals(item)) {
                    mayBeAdded = false;
                    break;
                }
            }
            if (mayBeAdded) {
                impressionsArray.add(item);
            }
        } else {
            ArrayList<ItemCard> newArray = new ArrayList<>();
            newArray.add(item);
            impressions.put(item.listName, newArray);
        }
    }

    /**
     * Concatenates all groups in the map's iteration order; an empty map gives an empty list,
     * never null.
     */
    private ArrayList<ItemCard> getImpressionsAsList() {
        ArrayList<ItemCard> result = new ArrayList<>();
        if (impressions != null && !impressions.isEmpty()) {
            Collection<ArrayList<ItemCard>> impressionsArrays = impressions.values();
            for (ArrayList<ItemCard> impression : impressionsArrays) {
                result.addAll(impression);
            }
        }
        return result;
    }

    /**
     * Pull-to-refresh follows the flag reported by the scroll view, and the layout is updated only
     * when the value actually changes.
     */
    @Override
    public void scrolledToEnd(boolean scrolledToEnd) {
        if (itemCardSwipeRefresh.isEnabled() != scrolledToEnd) {
            itemCardSwipeRefresh.setEnabled(scrolledToEnd);
        }
    }

    /**
     * The header's buy button opens the updated-prices screen with stock availabilities rather
     * than adding to the basket.
     */
    @Override
    public void buyButtonPressed() {
        if (cardToShow != null) {
            NavigationActivity.getInstance().showUpdatedPrices(cardToShow, stockAvailabilities);
        }
    }

    /**
     * Shares a plain-text message made of the card title and a link ending with the article
     * number.
     */
    @Override
    public void shareItemClicked() {
        if (cardToShow != null) {
            String itemName = "Рекомендую " + cardToShow.buildTitle() + " в Example Shop.";
            String itemUrl = "http://www.shop.example/item/" + cardToShow.article;
            Intent sendIntent = new Intent();
            sendIntent.setAction(Intent.ACTION_SEND);
            sendIntent.putExtra(Intent.EXTRA_TEXT, itemName + "\n" + itemUrl);
            sendIntent.setType("text/plain");
            startActivity(sendIntent);
        }
    }

    @Override
    protected NavigationBarMode setNavigationBarMode() {
        return NavigationBarMode.TopView;
    }

    @Override
    protected View getRightItem() {
        return buildSearchButton();
    }

    @Override
    protected View getLeftItem() {
        return buildBackButton();
    }

    @Override
    protected View getSecondRightItem() {
        return null;
    }

    /**
     * The item title and star rating appear in the centre only on the current page with a card; a
     * missing rating shows 0 stars.
     */
    @Override
    protected View getCenterItem() {
        return (!isCurrentScreen() || cardToShow == null) ? super.getCenterItem() : buildItemHeader(cardToShow.buildTitle(), cardToShow.rating == null ? 0.0f : cardToShow.rating.stars);
    }

    /**
     * Each colour thumbnail gets its own instance, which captures the article that thumbnail
     * opens.
     */
    private class ColorVariantClickListener implements View.OnClickListener {

        private final int articleForOpen;

        private ColorVariantClickListener(int article) {
            articleForOpen = article;
        }

        @Override
        public void onClick(View view) {
            NavigationActivity.getInstance().showItemMinimal(articleForOpen, null, 0.0f, "Карточка товара с другим цветом", "ProductPage");
        }
    }

    /**
     * Counts the stock entries that have quantity > 0, price > 0 and an in-stock or display-item
     * status, and whose sale location id is in the fetched group. For example, three such entries
     * of which two are in the group show a count of 2. A null group shows "-" and disables the
     * button, and no match hides it.
     */
    private class SaleLocationsDataModelListener extends SaleLocationListenerAdapter {

        @Override
        public void saleLocationGroupInfoFetched(SaleLocationGroupInfo group) {
            if (group == null) {
                priceOverviewButton.setSecondaryText("-");
                priceOverviewButton.setEnabled(false);
            } else {
                ArrayList<SaleLocation> saleLocations = group.saleLocations;
                ArrayList<StockAvailability> availablesItems = new ArrayList<>();
                if (saleLocations != null && stockAvailabilities != null) {
                    for (int i = 0; i < stockAvailabilities.size(); i++) {
                        StockAvailability availability = stockAvailabilities.get(i);
                        String saleLocationId = availability.saleLocationId;
                        if (availability.quantity > 0 && availability.price > 0 && (availability.stockStatus == ItemPrice.StockStatus.IN_STOCK || availability.stockStatus == ItemPrice.StockStatus.DISPLAY_ITEM)) {
                            for (int j = 0; j < saleLocations.size(); j++) {
                                if (saleLocations.get(j).id.equals(saleLocationId)) {
                                    availablesItems.add(availability);
                                    break;
                                }
                            }
                        }
                    }
                }
                if (availablesItems.isEmpty()) {
                    priceOverviewButton.setVisibility(View.GONE);
                } else {
                    priceOverviewButton.setSecondaryText(BasketUtils.formatShopCount(availablesItems.size()));
                    priceOverviewButton.setEnabled(true);
                    priceOverviewButton.setVisibility(View.VISIBLE);
                }
            }
        }

        @Override
        public void currentSaleLocationFetchedWithError(ErrorDescriptor error) {

        }
    }

    /**
     * Serves the log-in dialog: the positive button opens the profile with the current card, and
     * the negative button or cancelling only dismisses the dialog.
     */
    private class AuthorizedUserDialogDelegate extends EmptyDialogListener {

        @Override
        public void positiveButtonClicked(CustomDialogFragment dialog) {
            dialog.dismiss();
            NavigationActivity.getInstance().showProfile(false, true, cardToShow);
        }

        @Override
        public void negativeButtonClicked(CustomDialogFragment dialog) {
            dialog.dismiss();
        }

        @Override
        public void fragmentCancelled(CustomDialogFragment dialog) {
            dialog.dismiss();
        }
    }

}
