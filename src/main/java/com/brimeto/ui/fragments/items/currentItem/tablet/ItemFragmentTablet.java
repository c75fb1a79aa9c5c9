/*
 * Renders one product's detail page inside a tablet pager and keeps it current as data arrives. It
 * first shows what the passed-in ItemCard holds, then asks the data models for full details,
 * comments and questions; their listener callbacks fill the price, gallery, characteristics,
 * comments and questions blocks. Carousels, the viewed-item record and screen analytics are
 * started from itemFetched only when the parent ItemsPagerFragmentTablet reports this fragment's
 * position as current. Basket actions go through ItemFragmentModel observables, and a shared
 * buffer of articles being added drives the buy button's loading state. The view lifecycle decides
 * which views exist: onViewCreated builds them in a fixed order, onConfigurationChanged rebinds
 * the price block for the new orientation, and onDestroyView cancels downloads, detaches listeners
 * and drops references.
 */
package com.brimeto.ui.fragments.items.currentItem.tablet;

import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Parcelable;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.CardView;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.google.android.flexbox.FlexboxLayout;
import com.brimeto.AppContextHolder;
import com.brimeto.BasketUtils;
import com.brimeto.R;
import com.brimeto.core.AnalyticsHelper;
import com.brimeto.core.AppsFlyerTracker;
import com.brimeto.core.AsyncTaskExecutor;
import com.brimeto.core.CompareManager;
import com.brimeto.core.CoreUtils;
import com.brimeto.core.FontManager;
import com.brimeto.core.GoogleTagTracker;
import com.brimeto.core.ViewedItemsManager;
import com.brimeto.core.error.ErrorDescriptor;
import com.brimeto.core.data.category.CategoryForCompare;
import com.brimeto.core.data.comments.Comment;
import com.brimeto.core.data.item.ColorVariant;
import com.brimeto.core.data.item.ItemCard;
import com.brimeto.core.data.item.ItemDetail;
import com.brimeto.core.data.item.ItemPromo;
import com.brimeto.core.data.item.PromoRule;
import com.brimeto.core.data.item.RelationGroup;
import com.brimeto.core.data.item.StockAvailability;
import com.brimeto.core.data.salelocation.SaleLocation;
import com.brimeto.core.data.support.SaleLocationGroupInfo;
import com.brimeto.core.dataModels.ItemDataModel;
import com.brimeto.core.dataModels.SaleLocationListenerAdapter;
import com.brimeto.core.dataModels.SaleLocationManager;
import com.brimeto.core.dataModels.bunny.CommentsDataModel;
import com.brimeto.core.dataModels.bunny.DeliveryInfoDataModel;
import com.brimeto.core.database.DatabaseProvider;
import com.brimeto.core.downloading.DownloadManager;
import com.brimeto.core.notificationObjects.bunny.Injection;
import com.brimeto.newCore.dataProviders.FavoritesDataProvider;
import com.brimeto.newCore.dataProviders.PromoDataProvider;
import com.brimeto.newCore.exceptions.IncompatibleBasketStateException;
import com.brimeto.newCore.exceptions.UnauthorizedUserException;
import com.brimeto.newCore.jsonMirrors.StatusOnlyJM;
import com.brimeto.newCore.jsonMirrors.promo.CampaignJM;
import com.brimeto.newCore.jsonMirrors.question.QuestionJM;
import com.brimeto.newCore.jsonMirrors.question.QuestionListJM;
import com.brimeto.ui.activities.NavigationActivity;
import com.brimeto.ui.customViews.BenefitsView;
import com.brimeto.ui.customViews.CarouselPager;
import com.brimeto.ui.customViews.CustomViewPager;
import com.brimeto.ui.customViews.ItemInfoView;
import com.brimeto.ui.customViews.MMItemImageView;
import com.brimeto.ui.customViews.MaterialStandardButton;
import com.brimeto.ui.customViews.PageControllerView;
import com.brimeto.ui.customViews.PriceView;
import com.brimeto.ui.customViews.SVGButton;
import com.brimeto.ui.customViews.StandardButton;
import com.brimeto.ui.customViews.StarRatingView;
import com.brimeto.ui.customViews.TabletShowCaseView;
import com.brimeto.ui.fragments.BaseFragment;
import com.brimeto.ui.fragments.CustomDialogFragment;
import com.brimeto.ui.fragments.EmptyDialogListener;
import com.brimeto.ui.fragments.comments.CommentsListItem;
import com.brimeto.ui.fragments.items.currentItem.ItemFragmentModel;
import com.brimeto.ui.fragments.items.currentItem.itemDetails.ItemDescriptionView;
import com.brimeto.ui.fragments.items.currentItem.phone.ItemGalleryAdapter;
import com.brimeto.ui.fragments.items.currentItem.phone.ItemPhotoViewPager;
import com.brimeto.ui.fragments.questions.QuestionApi;
import com.brimeto.ui.fragments.questions.QuestionListItemView;

import io.reactivex.Observer;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;
import io.reactivex.observers.DisposableObserver;
import io.reactivex.schedulers.Schedulers;

import java.io.InputStream;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

/**
 * Serves as the listener for every data model and UI component it owns. Callbacks that arrive
 * after onDestroyView find most view fields null; many of them guard on that, and the listener
 * detachment in onDestroyView stops most of them from arriving at all.
 */
public class ItemFragmentTablet extends BaseFragment
        implements ItemDataModel.ItemDataListener, CommentsDataModel.CommentsListener, DeliveryInfoDataModel.DeliveryInfoListener,
        ViewedItemsManager.ViewedItemsListener, CarouselPager.CarouselPagerListener, CustomDialogFragment.CustomDialogListener,
        ItemGalleryAdapter.ItemGalleryAdapterDelegate {

    private static final String TAG = ItemFragmentTablet.class.getSimpleName();
    /**
     * Caps how many comment rows and question rows are rendered on this page. Both render loops
     * take Math.min of the list size and this value, so five received comments give two rows and
     * one comment gives one row.
     */
    private static final int MAX_NUMBER_OF_SHOWING_COMMENTS = 2;
    private CarouselPager viewedItemsCarousel;
    private TextView viewedItemsCarouselLabel;
    private ScrollView benefitsScroll;
    /**
     * Holds the last comments received, or null after a failed request. It is kept because
     * comments can arrive before item details: updateCommentsBlock hides the card until
     * dataWasDownloaded is true, and itemFetched re-renders from this field once details are in.
     */
    private ArrayList<Comment> comments = null;
    /**
     * Written in onDestroyView from the main scroll view and applied again in onActivityCreated.
     * This lets a recreated view reopen at the same vertical offset, for example after the pager
     * has destroyed and rebuilt this page.
     */
    private int savedScrollPosition = 0;
    private CarouselPager accessoriesCarousel;
    private ArrayList<ItemCard> accessories;
    private String accessoriesLabel;
    private LinearLayout accessoriesCarouselContainer;
    private CarouselPager recommendationsCarousel;
    private ArrayList<ItemCard> recommendations;
    private String recommendationsLabel;

    // Flag that indicates that data was downloaded
    public boolean dataWasDownloaded = false;

    private boolean needRequestLogistics = false;

    private LinearLayout carouselsContainer;

    /**
     * Groups the carousel cards reported through itemLoaded by their list name.
     * sendOWOXEventInGoogleTag flattens the groups into one impressions list and reports it once
     * per fragment.
     */
    private HashMap<String, ArrayList<ItemCard>> impressions = new HashMap<>();
    // Flag that indicate that impression was already send
    public boolean impressionsWasSended = false;

    // Whether the basket is opened once the item has been added
    private boolean needOpenBasket = false;

    /**
     * Position of fragment in ViewPager
     */
    private int position;

    /**
     * This model contains methods of adding items to the basket.
     * The methods return RxJava Observables that Fragment has to subscribe in order to execute an
     * adding logic.
     */
    private ItemFragmentModel itemFragmentModel = new ItemFragmentModel();

    /**
     * Data models
     */
    private CommentsDataModel commentsDataModel = new CommentsDataModel();
    private ItemDataModel itemDataModel = new ItemDataModel();
    /**
     * Built with a string tag made from the class name and this fragment's hash code.
     * onDestroyView cancels pending downloads by the hash codes of this model and of the item and
     * comments models, so all three need to stay in these fields until then.
     */
    private DeliveryInfoDataModel logisticsDataModel = new DeliveryInfoDataModel(TAG + hashCode());
    private ViewedItemsManager itemViewedManager = new ViewedItemsManager();
    /**
     * Created in the constructor rather than at the field declaration. Only its listener is
     * touched elsewhere in the shown code: onDestroyView clears it.
     */
    private SaleLocationManager saleLocationDataModel;
    private SaleLocationsDataModelListener saleLocationsDataModelListener;

    /**
     * Views
     */
    private ScrollView mainScroll;
    private CustomTabLayout tabLayout;
    DescribeTabFragment describeTabFragment;
    CharacteristicTabFragment characteristicTabFragment;
    private ItemDescriptionView descriptionView;
    private ImageView shareButton;
    private MaterialStandardButton buyButton;
    private SVGButton favoritesButton;
    private SVGButton compareButton;
    private Button oneClickBuyButton;
    private ViewPager.OnPageChangeListener photoViewPagerListener;
    private CardView commentsCardView;
    StandardButton showAllButton;
    private ItemInfoView pricesOverviewButton;
    private MaterialStandardButton pricesOverviewButtonForDisplayItem;
    StandardButton addCommentButton;
    private TextView ratingCommentLabel;
    private StandardButton showCharacteristicsButton;
    StandardButton askQuestionBottomButton;
    StandardButton showAllQuestionsButton;

    private ImageView showInShopLabel;
    private LinearLayout characteristicsBlockContainer;
    private LinearLayout characteristicsBlockContainerPort;
    private CardView modificationsCardView;

    private ItemDetail itemDetails;
    private ArrayList<StockAvailability> stockAvailabilities;
    private StarRatingView ratingView;
    private TextView itemRatingLabel;
    private StarRatingView itemRating;
    private LinearLayout containerForComments;
    private LinearLayout containerForAskQuestions;
    private CardView askQestionCardView;
    private TextView askQuestionCount;
    private TextView askQuestionButton;
    String textCampaigns;
    private int orientation;
    private PriceView priceView;
    private PriceView oldPriceView;

    private TextView itemTitle;
    private TextView articleIdView;
    private FrameLayout galleryLayout;
    private FlexboxLayout colorsFlexboxLayout;
    private ItemPhotoViewPager photoViewPager;
    private ItemGalleryAdapter itemGalleryAdapter;
    private ImageView itemLabelOnProduct;
    private CommentsListItemDelegate commentsListDelegate;
    private BenefitsView benefitsView;
    private TextView emptyBenefitsStateMessage;
    private MyPagerAdapter viewPagerAdapter;
    private PageControllerView pageControllerView;
    private CardView descriptionCardView;
    private TextView preorderTillTitle;
    private TextView preorderTillValue;
    private TextView releaseDateTitle;
    private TextView releaseDateValue;
    private LinearLayout preorderContainer;
    private LinearLayout preorderTillContainer;
    private LinearLayout preorderReleaseContainer;
    private TextView accessoriesCarouselLabel;
    private TextView recommendationsCarouselLabel;

    private TextView finalSaleText;

    private ViewGroup pricesContainer;
    private LinearLayout itemcardMainLayout;
    private TabletShowCaseView tabletShowCaseView;

    /**
     * Registers the fragment as the viewed-items listener as soon as the object exists.
     * onDestroyView clears that listener and onActivityCreated sets it again, so a recreated view
     * still gets viewedItemsFetched callbacks.
     */
    public ItemFragmentTablet() {
        itemViewedManager.setListener(this);
        saleLocationDataModel = new SaleLocationManager();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        if (CoreUtils.isTablet()) {
            NavigationActivity.getInstance().setBottomNavVisible(true);
        }
        // The layout is inflated without a parent, so the root's XML layout parameters are not
        // resolved against the container. The fragment machinery attaches the returned view
        // itself.
        View view = inflater.inflate(R.layout.item_fragment, null);
        return view;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // The order of these calls matters. initPricesCardView picks pricesContainer, which
        // initShowCaseViews looks into. initSVGButtons and initCharacteristicsBlock create the
        // compare button and viewPagerAdapter, which updateScreen and the show methods use. Data
        // requests come after every view exists, so their callbacks find views to fill.
        initPricesCardView();
        initMainScrollView();
        initTitle();
        initPhotoPager();
        initShowCaseViews();
        initSVGButtons();
        initCharacteristicsBlock();
        initDescriptionBlock();
        initModificationsBlock();
        initCommentsBlock();
        initQuestionBlock();
        initCarouselsContainers();
        updateScreen();
        subscribeOnArticlesInAddingProcessBuffer();
        requestItemDetails();
        requestCommentsList();
        requestQuestionList();
        // Fills the views again from the card, then gives the gallery a single-page adapter built
        // from the card's article. That way one photo shows before the detail request returns.
        // showGalleryOffline reads cardToShow.article without a null check, so setCardToShow must
        // have been called first.
        showInfoFromItemCard();
        showGalleryOffline();
    }

    private void initPricesCardView() {
        // The orientation is read from the application context's configuration and kept in a
        // field. updateScreen reads the same field later to choose between the landscape and
        // portrait characteristics blocks.
        orientation = AppContextHolder.context.getResources().getConfiguration().orientation;
        if (orientation == Configuration.ORIENTATION_LANDSCAPE) {
            // The layout contains both a landscape and a portrait price container. Only the one
            // that fits the orientation is shown, and it becomes pricesContainer. Every following
            // init call searches inside pricesContainer, so buttons and price views are bound to
            // the visible copy.
            pricesContainer = (ViewGroup) getSelfLayout().findViewById(R.id.landShowcase);
            pricesContainer.setVisibility(View.VISIBLE);
            getSelfLayout().findViewById(R.id.portShowcase).setVisibility(View.GONE);
        } else {
            pricesContainer = (ViewGroup) getSelfLayout().findViewById(R.id.portShowcase);
            pricesContainer.setVisibility(View.VISIBLE);
            getSelfLayout().findViewById(R.id.landShowcase).setVisibility(View.GONE);
        }
        initPricesViews();
        initBuyButton();
        initOneClickBuyButton();
        initPriceOverviewButton();
        finalSaleText = (TextView) pricesContainer.findViewById(R.id.finalSaleText);
        finalSaleText.setTypeface(FontManager.loadTypeface(FontManager.Font.Regular));
        initPreorderBlock();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        // The fragment handles orientation changes itself instead of being recreated. It records
        // the new orientation, rebinds the price block to the matching container, and re-renders
        // card and detail data. Because the buy and price views are looked up again, their click
        // listeners are set on the newly visible copies.
        super.onConfigurationChanged(newConfig);

        orientation = newConfig.orientation;
        initPricesCardView();
        updateScreen();
        showInfoFromItemDetail();

    }


    @Override
    public void onDestroyView() {

        super.onDestroyView();

        // Collects the hash codes of the three data models. DownloadManager cancels requests by
        // these tags, so requests from this page stop once its view is gone.
        ArrayList<Integer> tags = new ArrayList<>();
        if (itemDataModel != null) {
            tags.add(itemDataModel.hashCode());
        }
        if (commentsDataModel != null) {
            tags.add(commentsDataModel.hashCode());
        }
        if (logisticsDataModel != null) {
            tags.add(logisticsDataModel.hashCode());
        }

        DownloadManager.getInstance().cancelByTags(tags);
        // The scroll offset is captured before mainScroll is cleared further down. Moving this
        // line below that clearing would read a null reference.
        savedScrollPosition = mainScroll.getScrollY();
        if (commentsDataModel != null) {
            // Listeners are detached so the models and managers stop calling back into a fragment
            // whose views are being dropped. The comments model is re-attached on demand by
            // CommentsListItemDelegate, and the viewed-items manager in onActivityCreated.
            commentsDataModel.setListener((CommentsDataModel.CommentsListener) null);
        }
        if (itemDataModel != null) {
            itemDataModel.setListener(null);
        }
        if (itemViewedManager != null) {
            itemViewedManager.setListener(null);
        }
        if (logisticsDataModel != null) {
            logisticsDataModel.setListener(null);
        }
        if (saleLocationDataModel != null) {
            saleLocationDataModel.setListener((SaleLocationManager.SaleLocationListener) null);
        }

        // Stops the articles-in-adding buffer subscription. Otherwise its onNext would keep
        // updating buy and carousel views after the view is destroyed.
        if (addingArticlesBufferObserver != null) {
            if (!addingArticlesBufferObserver.isDisposed()) {
                addingArticlesBufferObserver.dispose();
            }
        }

        mainScroll.setOnTouchListener(null);
        mainScroll.removeAllViews();
        mainScroll = null;

        tabLayout.removeAllViews();
        tabLayout.clearOnTabSelectedListeners();
        tabLayout.setDelegate(null);
        tabLayout.setupWithViewPager(null);
        tabLayout = null;

        descriptionView = null;

        shareButton.setOnClickListener(null);
        shareButton = null;

        buyButton.setOnClickListener(null);
        buyButton = null;

        favoritesButton.setOnClickListener(null);
        favoritesButton = null;

        compareButton.setOnClickListener(null);
        compareButton = null;

        oneClickBuyButton.setOnClickListener(null);
        oneClickBuyButton = null;

        pricesOverviewButton.setOnClickListener(null);
        pricesOverviewButton = null;
        showCharacteristicsButton.setOnClickListener(null);
        showCharacteristicsButton = null;
        benefitsScroll.setOnTouchListener(null);
        benefitsScroll = null;
        if (showAllButton != null) {
            showAllButton.setOnClickListener(null);
        }
        if (addCommentButton != null) {
            addCommentButton.setOnClickListener(null);
        }
        if (askQuestionBottomButton != null) {
            askQuestionBottomButton.setOnClickListener(null);
        }
        if (showAllQuestionsButton != null) {
            showAllQuestionsButton.setOnClickListener(null);
        }

        benefitsView = null;

        commentsListDelegate = null;

        if (containerForComments != null) {
            containerForComments.removeAllViews();
        }
        containerForComments = null;

        if (containerForAskQuestions != null) {
            containerForAskQuestions.removeAllViews();
        }
        containerForAskQuestions = null;

        accessoriesCarouselLabel = null;
        if (accessoriesCarousel != null) {
            accessoriesCarousel.setDelegate(null);
        }

        accessoriesCarouselContainer.removeAllViews();

        accessoriesCarousel = null;
        recommendationsCarouselLabel = null;

        if (recommendationsCarousel != null) {
            recommendationsCarousel.setDelegate(null);
        }
        recommendationsCarousel = null;
        viewedItemsCarouselLabel = null;
        if (viewedItemsCarousel != null) {
            viewedItemsCarousel.setDelegate(null);
        }
        viewedItemsCarousel = null;

        carouselsContainer.removeAllViews();

        // Flushes collected carousel impressions when they have not been sent yet, but only if the
        // parent pager reports this fragment's position as current. A page the user merely swiped
        // past does not report them.
        if (!impressionsWasSended) {
            if (getParentFragment() != null) {
                if (getParentFragment() instanceof ItemsPagerFragmentTablet) {
                    if (((ItemsPagerFragmentTablet) getParentFragment()).getCurrentPosition() == this.position) {
                        sendOWOXEventInGoogleTag();
                    }
                }
            }
        }
        // Removes the page-change listener created in showInfoFromItemDetail before the pager
        // reference is dropped just below.
        if (photoViewPagerListener != null) {
            photoViewPager.removeOnPageChangeListener(photoViewPagerListener);
            photoViewPagerListener = null;
        }
        if (colorsFlexboxLayout != null) {
            colorsFlexboxLayout.removeAllViews();
        }
        viewPagerAdapter = null;
        characteristicsViewPagerPort.removeAllViews();
        characteristicsViewPagerPort.setAdapter(null);
        characteristicsViewPagerPort.clearOnPageChangeListeners();
        characteristicsViewPagerPort = null;
        characteristicTabFragment = null;
        describeTabFragment = null;
        galleryLayout.removeAllViews();

        // The gallery pager is stripped of its adapter, listeners and children before the
        // reference is cleared. onConfigurationChanged or a later showInfoFromItemDetail would
        // build a new adapter on a new view in any case.
        if (photoViewPager != null) {
            itemGalleryAdapter = null;
            photoViewPager.clearDisappearingChildren();
            photoViewPager.setScrollableDelegate(null);
            photoViewPager.setOnGestureListener(null);
            photoViewPager.setAdapter(null);
            photoViewPager.removeAllViews();
            photoViewPager = null;
        }

        itemcardMainLayout.removeAllViews();

        System.gc();
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {

        super.onActivityCreated(savedInstanceState);

        // The scroll restore is posted so that it runs after the view has been laid out. A
        // scrollTo made before layout has no content height to scroll within. The null check
        // covers a view that is destroyed before the posted runnable runs.
        mainScroll.post(new Runnable() {
            @Override
            public void run() {
                if (mainScroll != null) {
                    mainScroll.scrollTo(0, savedScrollPosition);
                }
            }
        });

        // The listener is registered again here because onDestroyView cleared it on the previous
        // view teardown.
        if (itemViewedManager != null) {
            itemViewedManager.setListener(this);
        }

    }


    private DisposableObserver<ArrayList<Integer>> addingArticlesBufferObserver;


    @Override
    public void itemFetched(ItemCard card, RelationGroup group, ItemDetail details, ArrayList<StockAvailability> stockAvailabilities) {
        // The fetched data is used only when card, details and availabilities are all non-null.
        // Otherwise the error path shows the generic snackbar. On success, fields from the card
        // this page was opened with are merged into the fetched card before it replaces
        // cardToShow.
        if (card != null && details != null && stockAvailabilities != null) {
            // The fetched card takes the original card's portal and category only when both carry
            // an id and a title. A partial portal or category on the original card leaves the
            // fetched values as they are.
            if (cardToShow.portal != null) {
                if (cardToShow.portal.id != null && cardToShow.portal.title != null) {
                    if (cardToShow.category != null) {
                        if (cardToShow.category.id != null && cardToShow.category.title != null) {
                            card.portal = cardToShow.portal;
                            card.category = cardToShow.category;
                        }
                    }
                }
            }

            // The original card's active campaign list is cloned onto the fetched card, creating
            // an ItemPromo if needed. The two cards therefore do not share one list, and campaigns
            // known at open time survive a fetch whose response lacks them.
            if (cardToShow.promo != null && cardToShow.promo.activeCampaigns != null) {
                if (card.promo == null) {
                    card.promo = new ItemPromo();
                }
                card.promo.activeCampaigns = (ArrayList<String>) cardToShow.promo.activeCampaigns.clone();
            }


            // From here on cardToShow is the fetched card, stamped with this page's pager
            // position. showInfoFromItemCard and showInfoFromItemDetail then render card fields
            // and detail fields.
            cardToShow = card;
            cardToShow.position = this.position;
            this.itemDetails = details;
            this.stockAvailabilities = stockAvailabilities;
            dataWasDownloaded = true;
            showInfoFromItemCard();
            showInfoFromItemDetail();
            // Enables comparison only when CompareManager allows this article. This call never
            // disables the button; updateCompareButton does that when the button is initialised.
            if (compareButton != null) {
                if (CompareManager.getInstance().isAllowedArticle(this.cardToShow.article)) {
                    compareButton.setEnabled(true);
                }
            }
            // Comments that arrived before the details were hidden because dataWasDownloaded was
            // false. They are rendered now from the cached list.
            if (comments != null) {
                updateCommentsBlock(comments);
            }
            // Side effects tied to being looked at happen only for the pager's current page:
            // saving the item as viewed, sending the open-screen analytics, and loading the three
            // carousels.
            if (isCurrentScreen()) {
                saveItemAsViewed();
                sendOpenScreenEventInGoogleTag();
                requestDataForCarousels();
            }
        } else {

            ErrorDescriptor errorDescriptor = new ErrorDescriptor(4);
            itemFetchedWithError(errorDescriptor);
        }
    }

    /**
     * True only when the parent is an ItemsPagerFragmentTablet whose current position equals the
     * position set through setPosition. With no parent or another parent type it returns false.
     */
    private boolean isCurrentScreen() {
        if (getParentFragment() != null) {
            if (getParentFragment() instanceof ItemsPagerFragmentTablet) {
                if (((ItemsPagerFragmentTablet) getParentFragment()).getCurrentPosition() == this.position) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Records this article as viewed, with its built title and a category id found by a fallback
     * chain. When every source is missing or empty, categoryName stays null and is passed on as
     * null.
     */
    public void saveItemAsViewed() {

        String title = cardToShow.buildTitle();
        String categoryName = null;

        // The category id is chosen in order: the card's category id, then the first string in
        // info.categories, then the id of the first entry in info.categoriesItems. Empty strings
        // are skipped. For example, with an empty category id and categories holding one non-empty
        // entry, that entry is used.
        if (cardToShow.category != null && cardToShow.category.id != null && !cardToShow.category.id.equals("")) {
            categoryName = cardToShow.category.id;
        } else {
            if (cardToShow.info != null && cardToShow.info.categories != null && !cardToShow.info.categories.isEmpty() && !cardToShow.info.categories.get(0).equals("")) {
                categoryName = cardToShow.info.categories.get(0);
            } else {
                if (cardToShow.info != null && cardToShow.info.categoriesItems != null && !cardToShow.info.categoriesItems.isEmpty() && cardToShow.info.categoriesItems.get(0) != null && cardToShow.info.categoriesItems.get(0).id != null && !cardToShow.info.categoriesItems.get(0).id.equals("")) {
                    categoryName = cardToShow.info.categoriesItems.get(0).id;
                }
            }
        }

        itemViewedManager.saveViewedItem(cardToShow.article, title, categoryName);
    }

    @Override
    public void multipleItemFetched(ArrayList<ItemCard> cardsToShow) {

    }

    @Override
    public void itemFetchedWithError(ErrorDescriptor errorDescriptor) {
        CoreUtils.showSnackbar("Что-то пошло не так");

    }

    @Override
    public void bonusesFetched(int article, float bonuses) {

    }

    @Override
    public void bonusesFetchedWithError(int article, ErrorDescriptor errorDescriptor) {

    }

    @Override
    public void campaignItemsFetched(ArrayList<Injection> injections) {

    }


    private void adjustMarginForPrice() {
    }

    /**
     * Shows a dialog with no buttons whose text is whatever textCampaigns holds at call time. It
     * is shown through the activity's fragment manager, not this fragment's child manager.
     */
    private void showCampaignsPopover() {
        CustomDialogFragment customDialogFragment = new CustomDialogFragment();
        customDialogFragment.setShowNegativeButton(false);
        customDialogFragment.setShowPositiveButton(false);
        customDialogFragment.setText(textCampaigns);
        customDialogFragment.show(NavigationActivity.getInstance().getSupportFragmentManager(), "");
    }

    @Override
    public void campaignItemFetchedWithError(ErrorDescriptor errorDescriptor, ArrayList<ErrorDescriptor> errorDescriptors) {
        CoreUtils.logDebug(TAG, " campaignFetchedWithError  ошибка в получении плашки!!!");
    }

    @Override
    public void openItemsFromCarouselClicked(ArrayList<ItemCard> cards, int clickPosition, String listName) {
        // The click is tracked on the tapped card before navigation.
        AnalyticsHelper.trackClick(cards.get(clickPosition), "Карточка товара");
        // For any list other than the viewed-items one (the same label viewedItemsFetched gives
        // that carousel, compared in upper case), the current card is put in front of the list
        // with its price and old price set to zero, and the pager opens one index further. Tapping
        // index 2 of five cards opens index 3 of six. Setting the prices changes the card this
        // page shows.
        if (listName != null && !listName.toUpperCase().equals("ВЫ СМОТРЕЛИ")) {
            cardToShow.price.price = 0f;
            cardToShow.price.oldPrice = 0f;
            cards.add(0, cardToShow);
            NavigationActivity.getInstance().showItemsPager(cards, clickPosition + 1, listName, "ProductPage");
        } else {
            // Viewed items, and a null list name, open a single item by article and title with a
            // zero price, instead of a pager over the carousel list.
            ItemCard cardToShow = cards.get(clickPosition);
            NavigationActivity.getInstance().showItemMinimal(cardToShow.article, cardToShow.buildTitle(), 0f, listName, "ProductPage");
        }
    }

    @Override
    public void itemLoaded(ItemCard card) {

        // Each card a carousel reports as loaded is recorded for the impressions report; null
        // cards are skipped.
        if (card != null) {
            addItemToImpressions(card);
        }

    }

    // This method is called when user scrolls to limit of fetched items(viewedItems) in carousel
    @Override
    public void userScrolledViewedItemsListToLimit(int currentSize) {
        // Re-registers the listener before paging, because onDestroyView may have cleared it. The
        // next fetch starts one past the current size: a carousel showing 10 items requests from
        // 11.
        itemViewedManager.setListener(this);
        itemViewedManager.fetchViewedItems(currentSize + 1);
    }

    public void userClickedBuyButtonOnCarousel(ItemCard cardToBuy, String categoryName) {
        // Preorder items go to the preorder screen. Everything else is added to the basket
        // directly, and on success the basket is opened only if needOpenBasket is set.
        if (cardToBuy.isPreorder()) {
            NavigationActivity.getInstance().showPreorder(cardToBuy);
        } else {
            addItemToBasket(cardToBuy);
        }

    }

    @Override
    public void viewedItemsFetched(ArrayList<ItemCard> cards, int lastFetchSize) {

        if (viewedItemsCarouselLabel != null && viewedItemsCarousel != null) {
            if (lastFetchSize == 0) {
                if (cards != null && cards.size() > 0) {
                    for (int i = 0; i < cards.size(); i++) {
                        if (cards.get(i).article == cardToShow.article) {
                            cards.remove(i);
                            break;
                        }
                    }
                } else {
                    return;
                }
                // After that removal the list can be empty, for example when the only viewed item
                // is this one. In that case the carousel and label are not shown.
                if (cards.size() > 0) {
                    viewedItemsCarouselLabel.setText("Вы смотрели");
                    viewedItemsCarouselLabel.setVisibility(View.VISIBLE);

                    viewedItemsCarousel.setVisibility(View.VISIBLE);
                    viewedItemsCarousel.showViewedItems(cards, "Вы смотрели", "ProductPage");

                    viewedItemsCarousel.setDelegate(this);

                }
            } else {

                if (cards != null && cards.size() > 0) {
                    for (int i = 0; i < cards.size(); i++) {
                        if (cards.get(i).article == cardToShow.article) {
                            cards.remove(i);
                            break;
                        }
                    }
                } else {
                    return;
                }
                // Appends only what is left after this article is removed. A page that held only
                // this article adds nothing.
                if (cards.size() > 0) {
                    viewedItemsCarousel.appendViewedItems(cards);
                }

            }
        }
    }

    @Override
    public void viewedItemsSaved() {

    }

    @Override
    public void openFullScreenGallery(int itemImageCount, int videoImageCount, int imageVideoCount, ArrayList<String> videoUrls) {
        NavigationActivity.getInstance().showPhotoGallery(itemImageCount, imageVideoCount, videoImageCount, videoUrls, false);
    }

    @Override
    public void baseDeliveryInfoFetched(Date baseDate, int daysFrom, int daysTo, boolean ready) {

    }

    @Override
    public void baseDeliveryInfoFetchedWithError(ErrorDescriptor errorDescriptor) {

    }

    private void updateCommentsBlock(ArrayList<Comment> comments) {
        // The card stays hidden until item details have arrived, even if comments are already
        // here. itemFetched calls this again with the cached comments.
        if (dataWasDownloaded == false) {
            commentsCardView.setVisibility(View.GONE);
        } else {
            // The count shown comes from the card's rating, not from the received list size. A
            // missing rating or a count of 0 or less shows 0.
            int commentsCount = 0;
            if (cardToShow != null) {
                if (cardToShow.rating != null && cardToShow.rating.commentsCount > 0) {
                    commentsCount = cardToShow.rating.commentsCount;
                }
            }
            ratingCommentLabel.setText("на основании \n" + BasketUtils.formatReviewCount(commentsCount));
            ratingCommentLabel.setVisibility(View.VISIBLE);
            ratingView.setNumberOfComments(commentsCount);

            containerForComments.removeAllViews();
            // The container is rebuilt from scratch on every call: a divider, up to two comment
            // rows, then one action button. Repeated callbacks therefore replace the block and do
            // not pile up rows.
            containerForComments.addView(buildCarouselDivider());
            int numberOfItems = comments != null ? comments.size() : 0;
            for (int i = 0; i < Math.min(numberOfItems, MAX_NUMBER_OF_SHOWING_COMMENTS); i++) {
                View res = initCommentView(comments.get(i), i);
                containerForComments.addView(res);
            }

            // More than two comments on the card's rating gives a button that opens the full
            // comments screen. Two or fewer gives a button that adds a review instead. A rating
            // count of 3 with two received comments shows two rows plus the show-all button.
            if (commentsCount > 2) {
                StandardButton showAllButton = createCommentShowAllButton();
                containerForComments.addView(showAllButton);
            } else {
                StandardButton addCommentButton = createAddCommentButton();
                containerForComments.addView(addCommentButton);
            }
            commentsCardView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Does nothing once containerForAskQuestions is null after onDestroyView. Otherwise it
     * rebuilds the question block the same way updateCommentsBlock rebuilds comments.
     */
    private void updateQuestionsBlock(QuestionListJM questionListJM) {
        if (containerForAskQuestions != null) {
            // The header shows questions and answers as a pair: 5 questions with 3 answers reads
            // "(5/3)". A missing list, missing stats or a zero question count reads "(0)".
            if (questionListJM != null && questionListJM.stats != null && questionListJM.stats.questionCount > 0) {
                askQuestionCount.setText("(" + questionListJM.stats.questionCount + "/" + questionListJM.stats.answersCount + ")");
            } else {
                askQuestionCount.setText("(0)");
            }

            containerForAskQuestions.removeAllViews();
            containerForAskQuestions.addView(buildCarouselDivider());
            int numberOfItems = questionListJM != null ? questionListJM.questionsArray.size() : 0;
            for (int i = 0; i < Math.min(numberOfItems, MAX_NUMBER_OF_SHOWING_COMMENTS); i++) {
                View res = initQuestionView(questionListJM.questionsArray.get(i), questionListJM.stats);
                containerForAskQuestions.addView(res);
            }

            // More than two questions gives a show-all button at the bottom and makes the header's
            // ask button visible. Otherwise the bottom gets an ask-question button and the header
            // button becomes INVISIBLE, so it still keeps its space in the header.
            if (questionListJM != null && questionListJM.stats != null && questionListJM.stats.questionCount > 2) {
                StandardButton showAllQuestionsButton = createShowAllQuestionsButton();
                containerForAskQuestions.addView(showAllQuestionsButton);
                askQuestionButton.setVisibility(View.VISIBLE);
            } else {
                StandardButton askQuestionButton = createAskQuestionButton();
                containerForAskQuestions.addView(askQuestionButton);
                this.askQuestionButton.setVisibility(View.INVISIBLE);
            }
            askQestionCardView.setVisibility(View.VISIBLE);

        }
    }

    @Override
    public void commentsReceived(ArrayList<Comment> comments, int lastPageReturned, int requestCommentCount) {
        // The list is cached before rendering so itemFetched can render it again if the details
        // arrive later.
        this.comments = comments;
        this.updateCommentsBlock(comments);
    }

    @Override
    public void commentsReceivedWithError(ErrorDescriptor errorDescriptor, ArrayList<ErrorDescriptor> errorDescriptors) {
        // A failed load clears the cache. The block still renders if details are in, showing the
        // rating count and the add-review or show-all button without rows.
        comments = null;
        this.updateCommentsBlock(comments);
    }

    @Override
    public void commentAdded() {

    }

    @Override
    public void commentsAddedWithError(ErrorDescriptor errorDescriptor, ArrayList<ErrorDescriptor> errorDescriptors) {

    }

    @Override
    public void voteAdded(String commentId, CommentsDataModel.VoteType voteType) {
        // A successful vote reloads comments with the same arguments requestCommentsList uses. The
        // refreshed list then comes back through commentsReceived and rebuilds the block.
        commentsDataModel.loadComments(cardToShow.article, 1, 2);
    }

    @Override
    public void voteAddedWithError(ErrorDescriptor errorDescriptor, ArrayList<ErrorDescriptor> errorDescriptors, String commentId) {
        // A vote failure reported without a descriptor falls back to code 4, the same code
        // itemFetched uses for incomplete data, so the snackbar always has a descriptor to read.
        if (errorDescriptor == null) {
            errorDescriptor = new ErrorDescriptor(4);
        }
        CoreUtils.showSnackbar(errorDescriptor.errorDescription);
    }

    /**
     * Passed to every rendered comment row as its vote listener. Each vote recreates the comments
     * model if needed and re-attaches this fragment as its listener, because onDestroyView
     * detaches it; voteAdded and voteAddedWithError then reach this fragment.
     */
    private class CommentsListItemDelegate implements CommentsListItem.VoteListener {

        @Override
        public void userLikeComment(String commentId) {
            if (commentsDataModel == null) {
                commentsDataModel = new CommentsDataModel();
            }
            commentsDataModel.setListener(ItemFragmentTablet.this);
            commentsDataModel.voteUp(commentId);
        }

        @Override
        public void userDislikeComment(String commentId) {
            if (commentsDataModel == null) {
                commentsDataModel = new CommentsDataModel();
            }
            commentsDataModel.setListener(ItemFragmentTablet.this);
            commentsDataModel.voteDown(commentId);
        }
    }

    private class QuestionListDelegate {

    }

    public void setCardToShow(ItemCard cardToShow) {
        // Must be called before the view is created. onViewCreated starts all requests from this
        // card, and showGalleryOffline reads its article without a null check. itemFetched later
        // replaces it with the fetched card.
        this.cardToShow = cardToShow;
    }


    private ItemCard cardToShow;

    public void setPosition(int position) {
        // The pager index of this page. isCurrentScreen and onDestroyView compare it with the
        // parent pager's current position to decide whether this page is the visible one.
        this.position = position;
    }

    public int getPosition() {
        return position;
    }

    private void initMainScrollView() {

        mainScroll = (ScrollView) getSelfLayout().findViewById(R.id.main_scroll_view);

        // Touching the main scroll lets parents intercept touches from the benefits list again.
        // The benefits list's own listener disallows that interception, so the two listeners
        // together let the inner list scroll on its own while the outer page scrolls elsewhere.
        mainScroll.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {
                benefitsScroll.requestDisallowInterceptTouchEvent(false);
                return false;
            }
        });
        CoreUtils.disableOverScroll(mainScroll);
        itemcardMainLayout = (LinearLayout) getSelfLayout().findViewById(R.id.itemcardMainLayout);
    }


    /**
     * Initialize main screen TextViews
     */
    private void initTitle() {
        itemTitle = (TextView) getSelfLayout().findViewById(R.id.item_title_view);
        itemTitle.setTypeface(FontManager.loadTypeface(FontManager.Font.MMTextProWebTTBold));
        ratingView = (StarRatingView) getSelfLayout().findViewById(R.id.rating_view);
        ratingView.setRowStyle(StarRatingView.RowStyle.Single);
        ratingView.setTextStyle(StarRatingView.TextStyle.Long);
        ratingView.setSizeStyle(StarRatingView.SizeStyle.VeryBig);
        ratingView.setTextSize(CoreUtils.dpToPx(20.0));

        articleIdView = (TextView) getSelfLayout().findViewById(R.id.article_id_view);
        articleIdView.setTypeface(FontManager.loadTypeface(FontManager.Font.Light));

    }

    /**
     * Initialize PhotoViewPager
     */
    private void initPhotoPager() {
        galleryLayout = (FrameLayout) getSelfLayout().findViewById(R.id.galleryLayout);
        photoViewPager = (ItemPhotoViewPager) getSelfLayout().findViewById(R.id.gallery_pager);
        CoreUtils.disableOverScroll(photoViewPager);
        itemLabelOnProduct = (ImageView) getSelfLayout().findViewById(R.id.label_on_product_view);
        pageControllerView = (PageControllerView) getSelfLayout().findViewById(R.id.page_controller);
        // The page indicator hides itself for a single page and starts INVISIBLE.
        // showInfoFromItemDetail makes it visible once the gallery page count is known.
        pageControllerView.setHideForSinglePage(true);

        pageControllerView.setOnColor(getResources().getColor(R.color.standard_pink_color));
        pageControllerView.setOffColor(Color.rgb(222, 222, 222));
        pageControllerView.setIndicatorDiameter(CoreUtils.dpToPx(10.0));
        pageControllerView.setIndicatorSpace(CoreUtils.dpToPx(8.0));
        pageControllerView.setVisibility(View.INVISIBLE);
    }

    private void initShowCaseViews() {
        // Searches pricesContainer, so it depends on initPricesCardView having run first. The view
        // is kept hidden; updateShowcaseView has an empty body.
        tabletShowCaseView = (TabletShowCaseView) pricesContainer.findViewById(R.id.tablet_show_case_view);
        tabletShowCaseView.setVisibility(View.GONE);
    }

    private void initPricesViews() {
        priceView = (PriceView) pricesContainer.findViewById(R.id.price_view);
        priceView.setTypeOfPrice(PriceView.TypeOfPrice.Price);
        // Current and old prices use separate styles with text heights of 47dp and 30dp.
        priceView.setTextHeight(CoreUtils.dpToPx(47.0));

        oldPriceView = (PriceView) pricesContainer.findViewById(R.id.price_old_view);
        oldPriceView.setTypeOfPrice(PriceView.TypeOfPrice.OldPrice);
        oldPriceView.setTextHeight(CoreUtils.dpToPx(30.0));

        showInShopLabel = (ImageView) pricesContainer.findViewById(R.id.price_show_in_shop_label);
    }

    private void initBuyButton() {
        buyButton = (MaterialStandardButton) pricesContainer.findViewById(R.id.buy_button);
        buyButton.setText("Добавить в корзину");
        buyButton.setDrawChevron(true);
        // The buy button's visibility and enabled or loading state are driven by updateBuyButton
        // and by the articles-in-adding subscription, not by this listener.
        buyButton.setOnClickListener(new BuyButtonClickListener());
    }

    private void initOneClickBuyButton() {
        oneClickBuyButton = (Button) pricesContainer.findViewById(R.id.one_click_buy_button);
        oneClickBuyButton.setTypeface(FontManager.loadTypeface(FontManager.Font.Regular));
        // Starts hidden and nothing shown here reveals it. When clicked with a card present, it
        // sends a conversion event and a social event before opening the one-click purchase
        // screen.
        oneClickBuyButton.setVisibility(View.GONE);
        oneClickBuyButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (cardToShow != null) {
                    GoogleTagTracker googleTagTracker = GoogleTagTracker.getInstance();
                    googleTagTracker.sendOwoxEvent("Conversions", "click", "oneClickBuy", null,
                            null, null,
                            null, null,
                            GoogleTagTracker.getCategoryName(cardToShow), GoogleTagTracker.getCategoryId(cardToShow),
                            GoogleTagTracker.getProductName(cardToShow), GoogleTagTracker.getArticleId(cardToShow),
                            GoogleTagTracker.getPrice(cardToShow), null);
                    AnalyticsHelper.trackEventAndSocial("Покупка", "Купить в 1 клик", cardToShow.buildTitle());
                    NavigationActivity.getInstance().showOneClickBuy(cardToShow);

                }
            }
        });
    }

    private void initPriceOverviewButton() {
        pricesOverviewButton = (ItemInfoView) pricesContainer.findViewById(R.id.prices_overview_button);
        pricesOverviewButton.setIconInsets(CoreUtils.dpToPx(27.0), CoreUtils.dpToPx(18.0));
        pricesOverviewButton.setDrawTopStripe(true);
        pricesOverviewButton.setMainTextTypeface(FontManager.loadTypeface(FontManager.Font.Light));
        pricesOverviewButton.setMainTextColor(Color.parseColor("#333333"));
        pricesOverviewButton.setMainTextSize(16);
        pricesOverviewButton.setMainText("В наличии");
        // Starts with a progress bar and hidden. SaleLocationsDataModelListener later sets the
        // shop count or "-" and shows it. Clicking either overview button opens the price screen
        // with the current card and availabilities.
        pricesOverviewButton.showProgressBar();
        pricesOverviewButton.setRightTextTypeface(FontManager.loadTypeface(FontManager.Font.Light));
        pricesOverviewButton.setRightTextColor(Color.parseColor("#999999"));
        pricesOverviewButton.setRightTextSize(16);
        pricesOverviewButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                NavigationActivity.getInstance().showPrices(cardToShow, stockAvailabilities);
            }
        });
        pricesOverviewButton.setVisibility(View.GONE);

        pricesOverviewButtonForDisplayItem = (MaterialStandardButton) pricesContainer.findViewById(R.id.prices_overview_button_for_display_item);
        pricesOverviewButtonForDisplayItem.setText("Наличие в магазинах");
        pricesOverviewButtonForDisplayItem.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                NavigationActivity.getInstance().showPrices(cardToShow, stockAvailabilities);
            }
        });
        pricesOverviewButtonForDisplayItem.setVisibility(View.GONE);

    }

    private void initSVGButtons() {
        initCompareButton();
        initFavoritesButton();
        initShareButton();

        LinearLayout container = (LinearLayout) getSelfLayout().findViewById(R.id.container_for_buttons);
        // Whatever the layout put in the container is removed. The three code-built buttons are
        // then added in a fixed order: compare, favorites, share. The last two carry a 20dp left
        // margin, so they sit spaced to the right of compare.
        container.removeAllViews();
        container.addView(compareButton);
        container.addView(favoritesButton);
        container.addView(shareButton);
    }

    private void initCompareButton() {
        LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(CoreUtils.dpToPx(30.0), CoreUtils.dpToPx(28.0));
        compareButton = new SVGButton(AppContextHolder.context);
        compareButton.setDrawStyle(SVGButton.DrawStyle.ASPECT_FIT);
        compareButton.setLayoutParams(layoutParams);
        compareButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (cardToShow != null) {
                    // An article already in comparison opens the comparison screen for its
                    // category. Otherwise the item is added only when its info lists at least one
                    // category, and the icon switches to the full state without calling
                    // updateCompareButton.
                    if (CompareManager.getInstance().containsArticle(cardToShow.article)) {
                        CategoryForCompare categoryForCompare = CompareManager.getInstance().getCategoryForArticle(cardToShow.article);
                        NavigationActivity.getInstance().showCompare(categoryForCompare);
                    } else {
                        if (cardToShow.info != null && cardToShow.info.categories != null && !cardToShow.info.categories.isEmpty()) {
                            CompareManager.getInstance().addToCompare(cardToShow, "ProductPage");
                            compareButton.setImageUrls("images/tabBar/comparison_full.svgz", "images/tabBar/comparison_pressed.svgz");
                        }

                    }
                }
            }
        });
        // Sets the initial enabled state and icons. At this point it reads whatever card
        // setCardToShow supplied.
        updateCompareButton();
    }

    private void updateCompareButton() {

        // The button is enabled only when the card has info and CompareManager allows the article.
        // The icon shows full or empty depending on whether the article is already in comparison.
        // Without a card the button is disabled and both icon states are empty.
        if (cardToShow != null) {

            if (cardToShow.info != null) {

                if (CompareManager.getInstance().isAllowedArticle(cardToShow.article)) {
                    compareButton.setEnabled(true);
                } else {
                    compareButton.setEnabled(false);
                }
            } else {
                compareButton.setEnabled(false);
            }

            if (CompareManager.getInstance().containsArticle(cardToShow.article)) {
                compareButton.setImageUrls("images/tabBar/comparison_full.svgz", "images/tabBar/comparison_pressed.svgz");
            } else {
                compareButton.setImageUrls("images/tabBar/comparison_empty.svgz", "images/tabBar/comparison_pressed.svgz");

            }
        } else {
            compareButton.setEnabled(false);
            compareButton.setImageUrls("images/tabBar/comparison_empty.svgz", "images/tabBar/comparison_empty.svgz");
        }
    }

    private void initFavoritesButton() {
        LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(CoreUtils.dpToPx(30.0), CoreUtils.dpToPx(28.0));
        layoutParams.leftMargin = CoreUtils.dpToPx(20.0);
        favoritesButton = new SVGButton(AppContextHolder.context);
        favoritesButton.setDrawStyle(SVGButton.DrawStyle.ASPECT_FIT);
        favoritesButton.setLayoutParams(layoutParams);
        favoritesButton.setOnClickListener(new FavoritesButtonClickListener());
        updateFavoritesButton();
    }

    private void updateFavoritesButton() {
        if (cardToShow != null) {
            // The icon reflects FavoritesDataProvider's current state for the article; a missing
            // card shows the empty icon. The add and remove observers call this again after each
            // request so the icon follows the result.
            if (FavoritesDataProvider.getInstance().isFavorite(cardToShow.article)) {
                favoritesButton.setImageUrls("images/tabBar/like_full.svgz", "images/tabBar/like_pressed.svgz");
            } else {
                favoritesButton.setImageUrls("images/tabBar/like_empty.svgz", "images/tabBar/like_pressed.svgz");
            }
        } else {
            favoritesButton.setImageUrls("images/tabBar/like_empty.svgz", "images/tabBar/like_pressed.svgz");
        }
    }

    private void initShareButton() {
        LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(CoreUtils.dpToPx(30.0), CoreUtils.dpToPx(28.0));
        layoutParams.leftMargin = CoreUtils.dpToPx(20.0);
        shareButton = new ImageView(AppContextHolder.context);
        shareButton.setImageResource(R.drawable.new_sharing_button_selector);
        shareButton.setLayoutParams(layoutParams);
        shareButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (cardToShow != null) {
                    // The shared text is the recommendation sentence with the built title, a
                    // newline, then the item page address made from the article number. It is sent
                    // as a plain-text ACTION_SEND intent and the system picks the receiving app.
                    String title = "Рекомендую " + cardToShow.buildTitle() + " в ExampleShop.";
                    String url = "http://www.shop.example/item/" + cardToShow.article;
                    Intent sendIntent = new Intent();
                    sendIntent.setAction(Intent.ACTION_SEND);
                    sendIntent.putExtra(Intent.EXTRA_TEXT, title + "\n" + url);
                    sendIntent.setType("text/plain");
                    startActivity(sendIntent);
                }
            }
        });
    }

    private void initCharacteristicsBlock() {
        characteristicsBlockContainer = (LinearLayout) getSelfLayout().findViewById(R.id.characteristics_block_container_land);
        // In portrait, the portrait price container also serves as the characteristics block, so
        // updateScreen toggles the same view that initPricesCardView chose.
        characteristicsBlockContainerPort = (LinearLayout) getSelfLayout().findViewById(R.id.portShowcase);

        TextView charaterisctics = (TextView) getSelfLayout().findViewById(R.id.characteristics_title);
        charaterisctics.setTypeface(FontManager.loadTypeface(FontManager.Font.Regular));

        benefitsScroll = (ScrollView) getSelfLayout().findViewById(R.id.benefits_scroll);
        // Asks the parent not to intercept the touch, so the inner benefits list scrolls instead
        // of the outer page. initMainScrollView's listener undoes this when the main scroll is
        // touched.
        benefitsScroll.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {
                view.getParent().requestDisallowInterceptTouchEvent(true);
                return false;
            }
        });
        CoreUtils.disableOverScroll(benefitsScroll);
        benefitsView = (BenefitsView) getSelfLayout().findViewById(R.id.benefits_view);
        benefitsView.setMainTextColor(Color.BLACK);
        benefitsView.setMainTextSize(16);
        benefitsView.setBulletColor(getResources().getColor(R.color.standard_pink_color));
        benefitsView.setBulletSize(16);

        benefitsView.setParagraphMargin(CoreUtils.dpToPx(18.0));

        // Converts 4dp into pixels for the current screen density and uses it as extra line
        // spacing, with a multiplier of 1.
        float lineSpace = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 4, getResources().getDisplayMetrics());

        benefitsView.setLineSpacing(lineSpace, 1f);

        emptyBenefitsStateMessage = (TextView) getSelfLayout().findViewById(R.id.empty_benefits_state_message);
        emptyBenefitsStateMessage.setTypeface(FontManager.loadTypeface(FontManager.Font.Light));

        showCharacteristicsButton = (StandardButton) getSelfLayout().findViewById(R.id.show_characteristics_button);
        showCharacteristicsButton.setTypeface(FontManager.loadTypeface(FontManager.Font.Regular));
        showCharacteristicsButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                NavigationActivity.getInstance().showItemDetail(cardToShow, itemDetails);
            }
        });

        // The adapter must exist before updateScreen runs, because updateBenefitsView and
        // showInfoFromItemDetail push benefits and details into it. Swiping is disabled, so only
        // tab selection changes pages.
        viewPagerAdapter = new MyPagerAdapter(getChildFragmentManager());
        characteristicsViewPagerPort = (CustomViewPager) getSelfLayout().findViewById(R.id.characteristics_portrait_pager);
        characteristicsViewPagerPort.setAdapter(viewPagerAdapter);
        characteristicsViewPagerPort.setSwipeEnabled(false); // off scroll

        tabLayout = (CustomTabLayout) getSelfLayout().findViewById(R.id.tab_layout);

        tabLayout.setTabTextColors(Color.parseColor("#333333"), Color.parseColor("#333333"));
        tabLayout.adjustFontAndSizeTab(FontManager.loadTypeface(FontManager.Font.Light), 16.0f);
        tabLayout.setTabGravity(TabLayout.GRAVITY_FILL);
        tabLayout.setTabMode(1);

        // setupWithViewPager creates the tabs from the adapter's page titles. The library also
        // registers its own tab-selected listener there, which the next call removes. Page
        // switching therefore relies on the custom listener added below calling setCurrentItem.
        tabLayout.setupWithViewPager(characteristicsViewPagerPort);
        tabLayout.clearOnTabSelectedListeners();
        tabLayout.addOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {

            // Counts tab selections that were not tracked. Selections made while the tabs are
            // being set up should not be reported as user actions.
            private int selectionEventsCount = 0;

            @Override
            public void onTabSelected(TabLayout.Tab tab) {

                characteristicsViewPagerPort.setCurrentItem(tab.getPosition());

                // With a tab-layout child count of N, the first N+1 selections only raise the
                // counter, from 0 to N+1. From the next selection on, each one sends an
                // interaction event with the tab's text, the article and the price.
                if (selectionEventsCount > tabLayout.getChildCount()) {

                    GoogleTagTracker googleTagTracker = GoogleTagTracker.getInstance();
                    googleTagTracker.sendOwoxEvent("Interactions", "switch", "tab", null,
                            tab.getText().toString(), null,
                            null, null,
                            null, null,
                            null, GoogleTagTracker.getArticleId(cardToShow),
                            GoogleTagTracker.getPrice(cardToShow), null);
                } else {
                    selectionEventsCount++;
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

    private void initDescriptionBlock() {
        descriptionCardView = (CardView) getSelfLayout().findViewById(R.id.description_card_view);
        descriptionView = (ItemDescriptionView) getSelfLayout().findViewById(R.id.description_view);

        TextView descriptionTitle = (TextView) getSelfLayout().findViewById(R.id.description_title);
        descriptionTitle.setTypeface(FontManager.loadTypeface(FontManager.Font.Regular));

    }

    private void initModificationsBlock() {
        modificationsCardView = (CardView) getSelfLayout().findViewById(R.id.modifications_card_view);

        TextView modificationTitle = (TextView) getSelfLayout().findViewById(R.id.modification_title);
        modificationTitle.setTypeface(FontManager.loadTypeface(FontManager.Font.Regular));

        TextView colorVariantsLabel = (TextView) getSelfLayout().findViewById(R.id.color_variants_label);
        colorVariantsLabel.setTypeface(FontManager.loadTypeface(FontManager.Font.Regular));

        colorsFlexboxLayout = (FlexboxLayout) getSelfLayout().findViewById(R.id.colors_flexbox_layout);
    }

    private void initCommentsBlock() {
        commentsCardView = (CardView) getSelfLayout().findViewById(R.id.comments_card_view);

        containerForComments = (LinearLayout) getSelfLayout().findViewById(R.id.comments_container);

        TextView commentsTitle = (TextView) getSelfLayout().findViewById(R.id.comments_title);
        commentsTitle.setTypeface(FontManager.loadTypeface(FontManager.Font.Medium));

        ratingCommentLabel = (TextView) getSelfLayout().findViewById(R.id.rating_comment_label);
        ratingCommentLabel.setTypeface(FontManager.loadTypeface(FontManager.Font.Regular));

        itemRating = (StarRatingView) getSelfLayout().findViewById(R.id.item_rating);
        itemRating.setRowStyle(StarRatingView.RowStyle.Single);
        itemRating.setSizeStyle(StarRatingView.SizeStyle.VeryBig);
        itemRating.setTextStyle(StarRatingView.TextStyle.Short);
        itemRating.setNeedDrawText(false);
        itemRating.setTextSize(CoreUtils.dpToPx(15.0));
        itemRatingLabel = (TextView) getSelfLayout().findViewById(R.id.item_fragment_tablet_comments_rating_count);
        itemRatingLabel.setTypeface(FontManager.loadTypeface(FontManager.Font.Medium));
    }

    private void initQuestionBlock() {
        askQestionCardView = (CardView) getSelfLayout().findViewById(R.id.ask_question_id);

        containerForAskQuestions = (LinearLayout) getSelfLayout().findViewById(R.id.ask_qustion_container);

        TextView askQuestionLabel = (TextView) getSelfLayout().findViewById(R.id.ask_question_label);
        askQuestionLabel.setTypeface(FontManager.loadTypeface(FontManager.Font.Medium));

        this.askQuestionCount = (TextView) getSelfLayout().findViewById(R.id.ask_question_count);
        this.askQuestionCount.setTypeface(FontManager.loadTypeface(FontManager.Font.Light));

        askQuestionButton = (TextView) getSelfLayout().findViewById(R.id.ask_question_button);
        askQuestionButton.setTypeface(FontManager.loadTypeface(FontManager.Font.Regular));
        askQuestionButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (cardToShow != null) {
                    NavigationActivity.getInstance().showAskQuestion(cardToShow);
                }
            }
        });

    }

    /**
     * Creates a row for one comment, sharing one lazily created vote delegate across rows. The row
     * at index 1, the second shown, is bound with true and every other row with false.
     */
    private View initCommentView(Comment comment, int counter) {

        if (commentsListDelegate == null) {
            commentsListDelegate = new CommentsListItemDelegate();
        }

        CommentsListItem res = new CommentsListItem(AppContextHolder.context);
        res.setDelegate(commentsListDelegate);
        if (counter == 1) {
            res.bind(comment, true);
        } else {
            res.bind(comment, false);
        }
        res.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
        return res;
    }

    /**
     * Builds a white question row that is marked as the last cell. Clicking it opens the answers
     * list with the question, the stats and the card's brand slug. The slug is an empty string
     * when the card has no info.
     */
    private View initQuestionView(final QuestionJM question, final QuestionListJM.Stats stats) {

        QuestionListItemView questionListItemView = new QuestionListItemView(AppContextHolder.context);
        questionListItemView.setDataForThisCells(question);
        questionListItemView.setLastCell(true);
        questionListItemView.setBackgroundColor(Color.WHITE);
        questionListItemView.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
        questionListItemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                String brandSlug = "";
                if (cardToShow.info != null) {
                    brandSlug = cardToShow.info.brandSlug;
                }
                NavigationActivity.getInstance().showAnswersList(question, stats, false, brandSlug);
            }
        });
        return questionListItemView;
    }

    /**
     * Kept in a field, not just returned, so onDestroyView can remove its click listener. Each
     * call replaces the previous button reference. The click opens all comments for whatever
     * cardToShow is at click time.
     */
    private StandardButton createCommentShowAllButton() {
        LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, CoreUtils.dpToPx(40.0));
        layoutParams.topMargin = CoreUtils.dpToPx(10.0);
        layoutParams.bottomMargin = CoreUtils.dpToPx(25.0);
        layoutParams.gravity = Gravity.CENTER_HORIZONTAL;

        showAllButton = new StandardButton(AppContextHolder.context);
        showAllButton.setLayoutParams(layoutParams);
        showAllButton.setPadding(CoreUtils.dpToPx(20.0), 0, CoreUtils.dpToPx(20.0), 0);
        showAllButton.setBackgroundResource(R.drawable.white_button_with_pink_text_selector);
        showAllButton.setTypeface(FontManager.loadTypeface(FontManager.Font.Regular));
        showAllButton.setAllCaps(false);
        showAllButton.setTextColor(Color.parseColor("#ed24a3"));
        showAllButton.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 16);
        showAllButton.setText("Показать все отзывы");
        showAllButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                NavigationActivity.getInstance().showComments(cardToShow);
            }
        });
        return showAllButton;
    }

    /**
     * Uses the same style as the show-all button, and the field is kept for the same cleanup in
     * onDestroyView. The click opens the add-comment screen for the current card with false as the
     * second argument.
     */
    private StandardButton createAddCommentButton() {
        LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, CoreUtils.dpToPx(40.0));
        layoutParams.topMargin = CoreUtils.dpToPx(10.0);
        layoutParams.bottomMargin = CoreUtils.dpToPx(25.0);
        layoutParams.gravity = Gravity.CENTER_HORIZONTAL;

        addCommentButton = new StandardButton(AppContextHolder.context);
        addCommentButton.setLayoutParams(layoutParams);
        addCommentButton.setPadding(CoreUtils.dpToPx(20.0), 0, CoreUtils.dpToPx(20.0), 0);
        addCommentButton.setBackgroundResource(R.drawable.white_button_with_pink_text_selector);
        addCommentButton.setTypeface(FontManager.loadTypeface(FontManager.Font.Regular));
        addCommentButton.setAllCaps(false);
        addCommentButton.setTextColor(Color.parseColor("#ed24a3"));
        addCommentButton.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 16);
        addCommentButton.setText("Добавить отзыв");
        addCommentButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                NavigationActivity.getInstance().showAddComment(cardToShow, false);
            }
        });
        return addCommentButton;
    }

    /**
     * Has 12dp vertical margins instead of the 10dp and 25dp used by the comment buttons. The
     * click opens the full question list for the current card.
     */
    private StandardButton createShowAllQuestionsButton() {
        LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, CoreUtils.dpToPx(40.0));
        layoutParams.topMargin = CoreUtils.dpToPx(12.0);
        layoutParams.bottomMargin = CoreUtils.dpToPx(12.0);
        layoutParams.gravity = Gravity.CENTER_HORIZONTAL;

        showAllQuestionsButton = new StandardButton(AppContextHolder.context);
        showAllQuestionsButton.setLayoutParams(layoutParams);
        showAllQuestionsButton.setPadding(CoreUtils.dpToPx(20.0), 0, CoreUtils.dpToPx(20.0), 0);
        showAllQuestionsButton.setBackgroundResource(R.drawable.white_button_with_pink_text_selector);
        showAllQuestionsButton.setTypeface(FontManager.loadTypeface(FontManager.Font.Regular));
        showAllQuestionsButton.setAllCaps(false);
        showAllQuestionsButton.setTextColor(Color.parseColor("#ed24a3"));
        showAllQuestionsButton.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 16);
        showAllQuestionsButton.setText("Показать все вопросы");
        showAllQuestionsButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                NavigationActivity.getInstance().showQuestionsList(cardToShow);
            }
        });
        return showAllQuestionsButton;
    }

    /**
     * Placed at the bottom of the question block when there are two questions or fewer. It does
     * the same as the header's ask button, which updateQuestionsBlock hides in that case.
     */
    private StandardButton createAskQuestionButton() {
        LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, CoreUtils.dpToPx(40.0));
        layoutParams.topMargin = CoreUtils.dpToPx(10.0);
        layoutParams.bottomMargin = CoreUtils.dpToPx(10.0);
        layoutParams.gravity = Gravity.CENTER_HORIZONTAL;

        askQuestionBottomButton = new StandardButton(AppContextHolder.context);
        askQuestionBottomButton.setLayoutParams(layoutParams);
        askQuestionBottomButton.setPadding(CoreUtils.dpToPx(20.0), 0, CoreUtils.dpToPx(20.0), 0);
        askQuestionBottomButton.setBackgroundResource(R.drawable.white_button_with_pink_text_selector);
        askQuestionBottomButton.setTypeface(FontManager.loadTypeface(FontManager.Font.Regular));
        askQuestionBottomButton.setAllCaps(false);
        askQuestionBottomButton.setTextColor(Color.parseColor("#ed24a3"));
        askQuestionBottomButton.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 16);
        askQuestionBottomButton.setText("Задать вопрос об этом товаре");
        askQuestionBottomButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                NavigationActivity.getInstance().showAskQuestion(cardToShow);
            }
        });
        return askQuestionBottomButton;
    }

    private AuthorizedUserDialogDelegate authorizedUserDialogDelegate;

    /**
     * Listener for the authorisation prompt. The positive button opens the profile with the
     * current card as an argument, and the negative button and cancellation only dismiss the
     * dialog.
     */
    private class AuthorizedUserDialogDelegate extends EmptyDialogListener {

        @Override
        public void positiveButtonClicked(CustomDialogFragment fragment) {
            fragment.dismiss();
            NavigationActivity.getInstance().showProfile(false, true, cardToShow);
        }

        @Override
        public void negativeButtonClicked(CustomDialogFragment fragment) {
            fragment.dismiss();
        }

        @Override
        public void fragmentCancelled(CustomDialogFragment dialog) {
            dialog.dismiss();
        }
    }

    /**
     * A cancellable two-button dialog shown through the child fragment manager. Its clicks go to
     * AuthorizedUserDialogDelegate, not to this fragment's own dialog callbacks, so
     * positiveButtonClicked here is not involved.
     */
    private void showNeedAuthorizeDialog() {
        authorizedUserDialogDelegate = new AuthorizedUserDialogDelegate();
        CustomDialogFragment customDialogFragment = new CustomDialogFragment();
        customDialogFragment.setListener(authorizedUserDialogDelegate);
        customDialogFragment.setTitle("Чтобы оставить отзыв необходимо авторизоваться");
        customDialogFragment.setShowNegativeButton(true);
        customDialogFragment.setShowPositiveButton(true);
        customDialogFragment.setNegativeButtonText("Отмена");
        customDialogFragment.setPositiveButtonText("Авторизоваться");
        customDialogFragment.setCancelable(true);
        customDialogFragment.show(getChildFragmentManager(), "");
    }

    private void initCarouselsContainers() {
        accessoriesCarouselContainer = (LinearLayout) getSelfLayout().findViewById(R.id.relation_group_container);
        accessoriesCarouselLabel = (TextView) getSelfLayout().findViewById(R.id.accessoriesCarouselLabel);
        accessoriesCarouselLabel.setTypeface(FontManager.loadTypeface(FontManager.Font.Regular));

        accessoriesCarousel = (CarouselPager) getSelfLayout().findViewById(R.id.accessoriesCarousel);
        carouselsContainer = (LinearLayout) getSelfLayout().findViewById(R.id.recommendations_and_viewed_items_carousels_container);
        viewedItemsCarouselLabel = (TextView) getSelfLayout().findViewById(R.id.viewedItemsCarouselLabel);
        viewedItemsCarouselLabel.setTypeface(FontManager.loadTypeface(FontManager.Font.Regular));

        viewedItemsCarousel = (CarouselPager) getSelfLayout().findViewById(R.id.viewedItemsCarousel);
        recommendationsCarouselLabel = (TextView) getSelfLayout().findViewById(R.id.recommendationsCarouselLabel);

        recommendationsCarouselLabel.setTypeface(FontManager.loadTypeface(FontManager.Font.Regular));
        recommendationsCarousel = (CarouselPager) getSelfLayout().findViewById(R.id.recommendationsCarousel);
    }

    private void initPreorderBlock() {
        preorderContainer = (LinearLayout) pricesContainer.findViewById(R.id.preorderContainer);
        preorderTillContainer = (LinearLayout) pricesContainer.findViewById(R.id.preorderTillContainer);
        preorderReleaseContainer = (LinearLayout) pricesContainer.findViewById(R.id.preorderReleaseContainer);

        preorderTillTitle = (TextView) pricesContainer.findViewById(R.id.preorderTillTitle);
        preorderTillTitle.setTypeface(FontManager.loadTypeface(FontManager.Font.Regular));
        preorderTillValue = (TextView) pricesContainer.findViewById(R.id.preorderTillValue);
        preorderTillValue.setTypeface(FontManager.loadTypeface(FontManager.Font.Regular));

        releaseDateTitle = (TextView) pricesContainer.findViewById(R.id.releaseDateTitle);
        releaseDateTitle.setTypeface(FontManager.loadTypeface(FontManager.Font.Regular));
        releaseDateValue = (TextView) pricesContainer.findViewById(R.id.releaseDateValue);
        releaseDateValue.setTypeface(FontManager.loadTypeface(FontManager.Font.Regular));
    }

    /**
     * Does nothing for a null or empty list. Otherwise the carousel label is the first card's list
     * name, or the accessories default when that name is null or empty.
     */
    private void updateAccessoriesCarousel(ArrayList<ItemCard> accessories) {
        if (accessories != null && !accessories.isEmpty()) {
            String relationGroupName = accessories.get(0).listName;
            if (relationGroupName != null && !relationGroupName.equals("")) {
                buildAccessoriesCarousel(relationGroupName, accessories);
            } else {
                buildAccessoriesCarousel("Аксессуары", accessories);
            }

        }
    }

    /**
     * Works like updateAccessoriesCarousel, but with the recommendations default label and the
     * recommendations carousel.
     */
    private void updateRecommendationsCarousel(ArrayList<ItemCard> recommendations) {
        if (recommendations != null && !recommendations.isEmpty()) {
            String recommendationsCarouselTitle = recommendations.get(0).listName;
            if (recommendationsCarouselTitle != null && !recommendationsCarouselTitle.equals("")) {
                buildRecommendationsCarousel(recommendationsCarouselTitle, recommendations);
            } else {
                buildRecommendationsCarousel("Рекоммендации", recommendations);
            }
        }
    }

    /**
     * Does nothing once the label or carousel is null after onDestroyView. It sets this fragment
     * as the carousel delegate, so clicks, loads and buy taps come back through
     * openItemsFromCarouselClicked, itemLoaded and userClickedBuyButtonOnCarousel.
     */
    private void buildAccessoriesCarousel(String label, ArrayList<ItemCard> ar) {

        if (accessoriesCarouselLabel != null && accessoriesCarousel != null) {
            accessoriesCarouselLabel.setText(label);
            accessoriesCarouselLabel.setVisibility(View.VISIBLE);

            accessoriesCarousel.showCarouselItems(ar, "Список аксессуаров", "ProductPage", false);

            accessoriesCarousel.setDelegate(this);

            accessoriesCarousel.setVisibility(View.VISIBLE);

        }
    }

    private void buildRecommendationsCarousel(String label, ArrayList<ItemCard> ar) {

        if (recommendationsCarouselLabel != null && recommendationsCarousel != null) {
            recommendationsCarouselLabel.setText(label);
            recommendationsCarouselLabel.setVisibility(View.VISIBLE);

            // Unlike the accessories carousel, this one is cleared before new items are shown, so
            // a repeated result replaces the old items instead of being merged with them.
            recommendationsCarousel.clearAll();
            recommendationsCarousel.showCarouselItems(ar, "Рекомендации", "ProductPage", false);

            recommendationsCarousel.setDelegate(this);

            recommendationsCarousel.setVisibility(View.VISIBLE);

        }
    }

    /**
     * Returns a new 1dp full-width grey line on each call. A single view can have only one parent,
     * so every block needs its own instance.
     */
    private View buildCarouselDivider() {
        LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, CoreUtils.dpToPx(1.0));
        View res = new View(AppContextHolder.context);
        res.setLayoutParams(layoutParams);
        res.setBackgroundColor(getResources().getColor(R.color.lines_gray_color));
        return res;
    }

    private void subscribeOnArticlesInAddingProcessBuffer() {
        // Subscribes to the shared list of articles that are being added to the basket, observed
        // on the main thread. The Disposable is kept so onDestroyView can stop it. Each emission
        // updates the buy button and both carousels.
        addingArticlesBufferObserver = itemFragmentModel.getArticlesInAddingProcessBuffer()
                .observeOn(AndroidSchedulers.mainThread())
                .subscribeWith
                        (new DisposableObserver<ArrayList<Integer>>() {
                            @Override
                            public void onNext(ArrayList<Integer> articlesInAddingProcess) {

                                // Reads cardToShow without a null check, so emissions are expected
                                // only while a card is set.
                                boolean containsItem = articlesInAddingProcess.contains(cardToShow.article);

                                if (buyButton != null) {
                                    // Warranty-certificate and display items get no buy button.
                                    // For other items: loading while the article is in the list,
                                    // otherwise enabled or disabled depending on userCanBuy.
                                    if (!cardToShow.isCertWarrantyPlus() && !cardToShow.isDisplayItem()) {
                                        if (containsItem) {
                                            buyButton.showLoading();
                                        } else {

                                            if (cardToShow.userCanBuy()) {
                                                buyButton.enable();
                                            } else {
                                                buyButton.disable();
                                            }
                                        }
                                        buyButton.setVisibility(View.VISIBLE);
                                    } else {
                                        buyButton.setVisibility(View.GONE);
                                    }
                                }

                                // Carousels get the whole list, so their own buy buttons can show
                                // progress for any article being added, not only this page's.
                                if (accessoriesCarousel != null) {
                                    accessoriesCarousel.setInProgressArticles(articlesInAddingProcess);
                                }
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


    private void requestItemDetails() {
        if (cardToShow != null) {
            itemDataModel.setListener(this);
            // IfNeeded leaves the choice between cache and network to ItemDataModel. The result
            // comes back through itemFetched or itemFetchedWithError.
            itemDataModel.loadItem(cardToShow.article, ItemDataModel.RequestType.IfNeeded);
        }
    }

    /**
     * The favorites button was disabled by the click listener. Both success and error enable it
     * again and redraw its icon from the provider's state, so a failed add shows the empty icon
     * again. The null check covers results that arrive after the view is destroyed.
     */
    private void addItemToFavorites(ItemCard cardToAdd) {
        FavoritesDataProvider.getInstance().addFavorite(cardToAdd)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Observer<StatusOnlyJM>() {
                    @Override
                    public void onSubscribe(Disposable d) {

                    }

                    @Override
                    public void onNext(@io.reactivex.annotations.NonNull StatusOnlyJM statusOnly) {
                        if (favoritesButton != null) {
                            favoritesButton.setEnabled(true);
                            updateFavoritesButton();
                        }
                    }

                    @Override
                    public void onError(@io.reactivex.annotations.NonNull Throwable e) {
                        CoreUtils.showSnackbar("Что-то пошло не так");
                        if (favoritesButton != null) {
                            favoritesButton.setEnabled(true);
                            updateFavoritesButton();
                        }
                    }

                    @Override
                    public void onComplete() {

                    }
                });
    }

    /**
     * Mirrors addItemToFavorites for removal, including re-enabling the button and redrawing the
     * icon on both outcomes.
     */
    private void removeItemFromFavorites(ItemCard cardToRemove) {
        FavoritesDataProvider.getInstance().removeFavorite(cardToRemove)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Observer<StatusOnlyJM>() {
                    @Override
                    public void onSubscribe(Disposable d) {

                    }

                    @Override
                    public void onNext(@io.reactivex.annotations.NonNull StatusOnlyJM statusOnly) {
                        if (favoritesButton != null) {
                            favoritesButton.setEnabled(true);
                            updateFavoritesButton();
                        }
                    }

                    @Override
                    public void onError(@io.reactivex.annotations.NonNull Throwable e) {
                        CoreUtils.showSnackbar("Что-то пошло не так");
                        if (favoritesButton != null) {
                            favoritesButton.setEnabled(true);
                            updateFavoritesButton();
                        }
                    }

                    @Override
                    public void onComplete() {

                    }
                });
    }

    private void requestCommentsList() {
        if (cardToShow != null) {
            commentsDataModel.setListener(this);
            // The result arrives through commentsReceived or commentsReceivedWithError. voteAdded
            // repeats this exact request to refresh the block.
            commentsDataModel.loadComments(cardToShow.article, 1, 2);
        }
    }

    private void requestQuestionList() {
        if (cardToShow != null) {
            // The article is sent as a string, with the same two trailing arguments as the
            // comments request. A successful response rebuilds the question block. An error shows
            // the exception's message as a snackbar.
            QuestionApi.getInstance().getQuestions(String.valueOf(cardToShow.article), 1, 2)
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe(new Observer<QuestionListJM>() {
                        @Override
                        public void onSubscribe(Disposable d) {

                        }

                        @Override
                        public void onNext(QuestionListJM questionListJM) {
                            updateQuestionsBlock(questionListJM);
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
    }

    /**
     * Starts three independent loads: top accessories, recommendations, and viewed items from
     * offset 0, where 0 marks the first fetch in viewedItemsFetched. Errors from the first two are
     * ignored, so a failed request leaves that carousel untouched. Each result is rendered on the
     * main thread.
     */
    public void requestDataForCarousels() {
        // аксессуары
        itemFragmentModel.requestTop5Accessories(cardToShow).observeOn(AndroidSchedulers.mainThread()).subscribe(new Observer<ArrayList<ItemCard>>() {
            @Override
            public void onSubscribe(@io.reactivex.annotations.NonNull Disposable d) {

            }

            @Override
            public void onNext(@io.reactivex.annotations.NonNull ArrayList<ItemCard> cards) {
                updateAccessoriesCarousel(cards);
            }

            @Override
            public void onError(@io.reactivex.annotations.NonNull Throwable e) {

            }

            @Override
            public void onComplete() {

            }
        });
        // рекомендации
        itemFragmentModel.requestRecommendations(cardToShow).observeOn(AndroidSchedulers.mainThread()).subscribe(new Observer<ArrayList<ItemCard>>() {
            @Override
            public void onSubscribe(@io.reactivex.annotations.NonNull Disposable d) {

            }

            @Override
            public void onNext(@io.reactivex.annotations.NonNull ArrayList<ItemCard> cards) {
                updateRecommendationsCarousel(cards);
            }

            @Override
            public void onError(@io.reactivex.annotations.NonNull Throwable e) {

            }

            @Override
            public void onComplete() {

            }
        });
        // вы смотрели
        itemViewedManager.fetchViewedItems(0);
    }

    private void updateScreen() {
        // Landscape shows the separate characteristics block and hides the portrait container;
        // portrait does the opposite. Card and detail data are then re-rendered into whichever
        // views are current.
        if (orientation == Configuration.ORIENTATION_LANDSCAPE) {
            characteristicsBlockContainer.setVisibility(View.VISIBLE);
            characteristicsBlockContainerPort.setVisibility(View.GONE);
        } else {
            characteristicsBlockContainer.setVisibility(View.GONE);
            characteristicsBlockContainerPort.setVisibility(View.VISIBLE);
        }
        showInfoFromItemCard();
        showInfoFromItemDetail();
    }

    private void showInfoFromItemCard() {

        // Each update reads only the card; nothing here waits for details. It runs at view
        // creation with the passed-in card and again after itemFetched. updatedPrices runs before
        // updateBuyButton, so an out-of-stock buy state can hide price views that updatedPrices
        // just made visible.
        if (cardToShow != null) {
            updateTitle(cardToShow);
            updateBenefitsView(cardToShow);
            updatedPrices(cardToShow);
            updateShowcaseView(cardToShow);
            updateBuyButton(cardToShow);
            updateOneClickBuyButton(cardToShow);
            updatePricesOverviewButton(cardToShow);

            // A promo label image is requested only when the card has a non-empty rule list.
            if (cardToShow.promo != null) {
                if (cardToShow.promo.promoRules != null && !cardToShow.promo.promoRules.isEmpty()) {
                    requestItemLabelImage(cardToShow.promo.promoRules);
                }
            }

            if (cardToShow.isPreorder() == true) {
                if (cardToShow.promo != null) {
                    if (cardToShow.promo.activeCampaigns != null) {
                        String currentPreorderCampaign = null;
                        // The first active campaign whose lower-cased name contains "preorder" is
                        // selected. If none matches, the variable stays null and is passed on as
                        // is.
                        for (String campaign : cardToShow.promo.activeCampaigns) {
                            if (campaign.toLowerCase().contains("preorder")) {
                                currentPreorderCampaign = campaign;
                                break;
                            }
                        }

                        // The campaign request runs on the IO scheduler and its result is
                        // delivered on the main thread, where updatePreorderBlock fills the dates.
                        // Errors are only logged.
                        PromoDataProvider.getInstance().getCampaignWithoutItems(currentPreorderCampaign).observeOn(AndroidSchedulers.mainThread()).subscribeOn(Schedulers.io()).subscribe(new Observer<CampaignJM>() {
                            @Override
                            public void onSubscribe(@io.reactivex.annotations.NonNull Disposable d) {

                            }

                            @Override
                            public void onNext(@io.reactivex.annotations.NonNull CampaignJM campaignJM) {
                                updatePreorderBlock(campaignJM);
                            }

                            @Override
                            public void onError(@io.reactivex.annotations.NonNull Throwable e) {
                                CoreUtils.logDebug(TAG, e.getMessage());
                            }

                            @Override
                            public void onComplete() {

                            }
                        });
                    }
                }
            }
        }
    }

    private void updatePreorderBlock(CampaignJM campaignJM) {
        if (campaignJM != null) {
            // Dates are shown as day.month.year. The campaign's end date is parsed with a
            // date-time pattern ending in seconds, while the card's release date is parsed as a
            // plain year-month-day date.
            SimpleDateFormat simpleDateFormat = new SimpleDateFormat("dd.MM.yyyy");

            SimpleDateFormat simpleDateFormatFirstDateCase = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss");
            SimpleDateFormat simpleDateFormatSecondDateCase = new SimpleDateFormat("yyyy-MM-dd");

            Date date = null;

            try {
                // Each row is shown only when its source date exists. A missing end date hides the
                // "till" row, and a missing release date hides the release row.
                if (campaignJM.dateFinish != null) {
                    date = simpleDateFormatFirstDateCase.parse(campaignJM.dateFinish);
                    preorderTillValue.setText(simpleDateFormat.format(date));
                    preorderTillContainer.setVisibility(View.VISIBLE);

                } else {
                    preorderTillContainer.setVisibility(View.GONE);
                }

                if (cardToShow.preorderReleaseDate != null) {
                    date = simpleDateFormatSecondDateCase.parse(cardToShow.preorderReleaseDate);
                    releaseDateValue.setText(simpleDateFormat.format(date));
                    preorderReleaseContainer.setVisibility(View.VISIBLE);
                } else {
                    preorderReleaseContainer.setVisibility(View.GONE);
                }
                // The outer preorder container is shown only after both parses succeed. A parse
                // failure jumps to the catch, leaving the container as it was and only printing
                // the stack trace.
                preorderContainer.setVisibility(View.VISIBLE);
            } catch (Exception e) {
                e.printStackTrace();
            }

        }
    }

    private void updateTitle(ItemCard cardToShow) {
        // The article line is prefixed with a separator and the Russian article abbreviation.
        // Rating views are updated only when the card has a rating; otherwise they keep their
        // previous values.
        articleIdView.setText(" | АРТ. " + cardToShow.article);
        itemTitle.setText(cardToShow.buildTitle());
        if (cardToShow.rating != null) {
            ratingView.setCurrentRating(cardToShow.rating.stars);
            ratingView.setNumberOfComments(cardToShow.rating.commentsCount);
            itemRating.setCurrentRating(cardToShow.rating.stars);
            itemRatingLabel.setText(CoreUtils.formatFloat(cardToShow.rating.stars));
        }
    }

    private void updateBenefitsView(ItemCard cardToShow) {
        // Non-empty benefits go to both the visible benefits list and the pager adapter, whose
        // first tab shows them. Missing or empty benefits show the empty-state message instead.
        // The adapter then keeps its earlier benefits, if any.
        if (cardToShow.info != null && cardToShow.info.benefits != null && !cardToShow.info.benefits.isEmpty()) {
            ArrayList<String> benefitsArr = cardToShow.info.benefits;
            benefitsView.setParagraphs(benefitsArr, (char) 0x0020);
            benefitsView.setVisibility(View.VISIBLE);
            viewPagerAdapter.setBenefits(benefitsArr);
            emptyBenefitsStateMessage.setVisibility(View.GONE);
        } else {
            benefitsView.setVisibility(View.GONE);
            emptyBenefitsStateMessage.setVisibility(View.VISIBLE);
        }
    }

    private void updateShowcaseView(ItemCard cardToShow) {
    }

    private void updatedPrices(ItemCard cardToShow) {
        if (cardToShow.price != null) {
            // A price below 1, such as 0 or 0.5, or an out-of-stock item hides both prices. When
            // the price is shown in the shop, the amount is hidden and the in-shop label is shown.
            // The old price is shown only when it is 1 or more.
            if (cardToShow.price.price < 1 || cardToShow.isItemNotInStock()) {
                priceView.setVisibility(View.GONE);
                oldPriceView.setVisibility(View.GONE);
            } else {
                if (BasketUtils.isPriceShownInShop(String.valueOf(cardToShow.article))) {
                    priceView.setVisibility(View.GONE);
                    showInShopLabel.setVisibility(View.VISIBLE);
                } else {
                    // The float price is truncated to int for display: 1999.9 shows as 1999.
                    priceView.setPrice((int) cardToShow.price.price);
                    priceView.setVisibility(View.VISIBLE);
                }
                if (cardToShow.price.oldPrice < 1) {
                    oldPriceView.setVisibility(View.GONE);
                } else {
                    if (BasketUtils.isPriceShownInShop(String.valueOf(cardToShow.article))) {
                        oldPriceView.setVisibility(View.GONE);
                        showInShopLabel.setVisibility(View.VISIBLE);
                    } else {
                        oldPriceView.setPrice((int) cardToShow.price.oldPrice);
                        oldPriceView.setVisibility(View.VISIBLE);
                    }
                }
            }
        }
    }

    private void updateBuyButton(ItemCard cardToShow) {
        if (buyButton != null) {
            // When the card reports the display button, the buy button shows in-stock and is
            // enabled. Otherwise it shows out-of-stock, is disabled, and the prices and final-sale
            // text are hidden, whatever updatedPrices decided.
            if (cardToShow.isNeedShowDisplayButton() == true) {
                buyButton.showInStock();
                buyButton.enable();
            } else {
                buyButton.showOutOfStock();
                buyButton.disable();
                priceView.setVisibility(View.GONE);
                oldPriceView.setVisibility(View.GONE);
                if (this.finalSaleText != null) {
                    this.finalSaleText.setVisibility(View.GONE);
                }
            }
        }
    }

    private void updateOneClickBuyButton(ItemCard cardToShow) {
    }

    private void updatePricesOverviewButton(ItemCard cardToShow) {
    }

    private void showInfoFromItemDetail() {
        // Does nothing until itemFetched has stored details. It then fills the description and
        // characteristics, feeds the tab adapter, and replaces the gallery adapter with one sized
        // to all images and videos.
        if (itemDetails != null) {
            // A non-empty description shows the description card and the characteristics button.
            // Feature groups then decide the button's final visibility: with no feature groups the
            // button is hidden even when a description exists.
            if (itemDetails.description != null && !itemDetails.description.equals("")) {
                descriptionView.setText(cardToShow, itemDetails, stockAvailabilities);
                descriptionCardView.setVisibility(View.VISIBLE);
                showCharacteristicsButton.setVisibility(View.VISIBLE);
            } else {
                descriptionView.setVisibility(View.GONE);
                this.descriptionCardView.setVisibility(View.GONE);
            }

            if (itemDetails.featureGroups != null && !itemDetails.featureGroups.isEmpty()) {
                showCharacteristicsButton.setVisibility(View.VISIBLE);
            } else {
                showCharacteristicsButton.setVisibility(View.GONE);
            }

            viewPagerAdapter.setDataForDescriptionView(cardToShow, itemDetails);
            ArrayList<String> tempVideoURLs = itemDetails.videoURLs;

            // The gallery count is images plus videos: 6 images and 2 videos give 8 pages. With no
            // video list the count is the image count alone.
            int galleryCount = 0;
            if (tempVideoURLs != null && tempVideoURLs.size() > 0) {
                galleryCount = itemDetails.imageCount + tempVideoURLs.size();
            } else {
                galleryCount = itemDetails.imageCount;
            }
            itemGalleryAdapter = new ItemGalleryAdapter(getChildFragmentManager(), itemDetails.article, galleryCount, tempVideoURLs);
            itemGalleryAdapter.setDelegate(this);

            photoViewPager.setAdapter(itemGalleryAdapter);
            pageControllerView.setVisibility(View.VISIBLE);
            pageControllerView.setNumberOfPages(galleryCount);
            // The pager index starts at 0 and the indicator's pages start at 1, so the current
            // item plus one is shown, and onPageSelected applies the same offset.
            pageControllerView.setCurrentPage(photoViewPager.getCurrentItem() + 1);


            // Any listener from an earlier call is removed first. Otherwise every re-render, such
            // as an orientation change, would add another listener updating the indicator.
            if (photoViewPagerListener != null) {
                photoViewPager.removeOnPageChangeListener(photoViewPagerListener);
            }
            photoViewPagerListener = new ViewPager.OnPageChangeListener() {
                @Override
                public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

                }

                @Override
                public void onPageSelected(int position) {
                    pageControllerView.setCurrentPage(position + 1);
                }

                @Override
                public void onPageScrollStateChanged(int state) {

                }
            };


            photoViewPager.addOnPageChangeListener(photoViewPagerListener);

            buildColorVariants();
        }

    }

    /**
     * A one-page gallery built from the card's article alone, so an image shows before details
     * arrive.
     */
    private void showGalleryOffline() {
        itemGalleryAdapter = new ItemGalleryAdapter(getChildFragmentManager(), cardToShow.article, 1, null);
        itemGalleryAdapter.setDelegate(this);
        photoViewPager.setAdapter(itemGalleryAdapter);
    }

    private void buildColorVariants() {
        if (itemDetails != null) {
            if (itemDetails.colorVariants != null && !itemDetails.colorVariants.isEmpty()) {

                // Variant article strings are collected first and parsed to int when each
                // thumbnail is built. Each must therefore be a numeric string, or Integer.parseInt
                // throws.
                Collection<ColorVariant> colorVariants = itemDetails.colorVariants;
                ArrayList<String> variants = new ArrayList<String>();

                Iterator<ColorVariant> iterator = colorVariants.iterator();
                while (iterator.hasNext()) {
                    ColorVariant colorVariant = iterator.next();
                    variants.add(colorVariant.article);
                }

                // Variants also go to the characteristics tab. The flexbox is cleared before
                // rebuilding, so re-rendering after itemFetched or a rotation does not duplicate
                // thumbnails.
                if (!variants.isEmpty()) {
                    viewPagerAdapter.setColorVariants(colorVariants);

                    if (colorsFlexboxLayout != null) {

                        if (colorsFlexboxLayout.getChildCount() > 0) {
                            colorsFlexboxLayout.removeAllViews();
                        }

                        for (int i = 0; i < variants.size(); i++) {
                            MMItemImageView imageView = new MMItemImageView(AppContextHolder.context);
                            imageView.setLayoutParams(new RelativeLayout.LayoutParams(CoreUtils.dpToPx(44.0), CoreUtils.dpToPx(44.0)));
                            // Each variant becomes a 44dp thumbnail centred in a 50dp framed cell.
                            // Tapping it opens that article as a separate item.
                            imageView.loadImage(Integer.parseInt(variants.get(i)), CoreUtils.dpToPx(44.0), CoreUtils.dpToPx(44.0), false);
                            imageView.setOnClickListener(new ColorVariantClickListener(Integer.parseInt(variants.get(i))));
                            RelativeLayout view = new RelativeLayout(AppContextHolder.context);
                            view.setLayoutParams(new LinearLayout.LayoutParams(CoreUtils.dpToPx(50.0), CoreUtils.dpToPx(50.0)));
                            view.setGravity(Gravity.CENTER);
                            view.setBackgroundResource(R.drawable.color_variants);
                            view.addView(imageView);
                            colorsFlexboxLayout.addView(view);
                        }
                    }
                    modificationsCardView.setVisibility(View.VISIBLE);
                }
            }
        }
    }

    /**
     * Backs the two characteristics tabs: index 0 for characteristics and benefits, index 1 for
     * the description. Each setter stores its data and calls notifyDataSetChanged. Because
     * getItemPosition reports POSITION_NONE, the pager then rebuilds both fragments from the
     * latest data.
     */
    public class MyPagerAdapter extends FragmentStatePagerAdapter {

        private ItemCard cardToshow;
        private ItemDetail itemDetail;
        private Collection<ColorVariant> colorVariants;

        private ArrayList<String> benefits;

        public MyPagerAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public int getCount() {
            // The count is fixed at two, whatever data is present; tabs with no data still exist.
            return 2;
        }

        @Override
        public Fragment getItem(int position) {
            // Every created page is also stored in the outer fields, so the fragment holds the
            // latest instances, and onDestroyView clears them. The description page also reads the
            // outer fragment's stockAvailabilities at creation time.
            Fragment result = null;
            switch (position) {
                case 0:
                    characteristicTabFragment = new CharacteristicTabFragment();
                    characteristicTabFragment.setDataForFirstPage(benefits, colorVariants);
                    characteristicTabFragment.setDataForCharacteristicsButton(cardToshow, itemDetail);
                    result = characteristicTabFragment;
                    break;
                case 1:
                    describeTabFragment = new DescribeTabFragment();
                    describeTabFragment.setDataForSecondPage(cardToshow, itemDetail, stockAvailabilities);
                    result = describeTabFragment;
                    break;
            }
            return result;
        }

        @Override
        public Parcelable saveState() {
            return null;
        }

        @Override
        public void restoreState(Parcelable state, ClassLoader loader) {

        }

        @Override
        public int getItemPosition(Object object) {
            return PagerAdapter.POSITION_NONE;
        }

        @Override
        public CharSequence getPageTitle(int position) {
            return position == 0 ? "Характеристики" : "Описание";
        }

        public void setBenefits(ArrayList<String> benefits) {
            this.benefits = benefits;
            notifyDataSetChanged();
        }

        public void setColorVariants(Collection<ColorVariant> colorVariants) {
            this.colorVariants = colorVariants;
            notifyDataSetChanged();
        }

        public void setDataForDescriptionView(ItemCard cardToshow, ItemDetail details) {
            this.cardToshow = cardToshow;
            this.itemDetail = details;
            notifyDataSetChanged();
        }
    }

    private class FavoritesButtonClickListener implements View.OnClickListener {
        @Override
        public void onClick(View view) {
            if (cardToShow != null) {
                // The button is disabled for the duration of the request, so repeated taps cannot
                // start overlapping add and remove calls. The direction depends on the provider's
                // current state for the article.
                favoritesButton.setEnabled(false);
                if (FavoritesDataProvider.getInstance().isFavorite(cardToShow.article)) {
                    removeItemFromFavorites(cardToShow);
                } else {
                    addItemToFavorites(cardToShow);
                }
            }
        }
    }

    private class ColorVariantClickListener implements View.OnClickListener {
        private final int articleForOpen;

        ColorVariantClickListener(int articleForOpen) {
            this.articleForOpen = articleForOpen;
        }

        @Override
        public void onClick(View view) {
            // Opens the variant as a single item with no title, a zero price and its own list name
            // for tracking.
            NavigationActivity.getInstance().showItemMinimal(articleForOpen, null, 0f, "Карточка товара с другим цветом", "ProductPage");
        }
    }

    /**
     * Opens the prices overview once stock availabilities are known
     */
    private class BuyButtonClickListener implements View.OnClickListener {
        @Override
        public void onClick(View view) {
            // Does nothing until itemFetched has stored a non-empty availability list.
            if (cardToShow != null && stockAvailabilities != null && !stockAvailabilities.isEmpty()) {
                NavigationActivity.getInstance().showPrices(cardToShow, stockAvailabilities);
            }
        }
    }

    private void requestItemLabelImage(Collection<PromoRule> promoRuleCollection) {
        // Only the first rule aimed at the item page is considered. It is shown only if it also
        // has a source, a type and a destination, and its type is the show-badge type. The label
        // becomes visible before the image downloads.
        PromoRule labelRule = null;
        Iterator<PromoRule> iterator = promoRuleCollection.iterator();
        while (iterator.hasNext()) {
            PromoRule item = iterator.next();
            if (PromoRule.BadgeDestination.ITEM_PAGE.equals(item.destination)) {
                labelRule = item;
                break;
            }
        }
        if (labelRule != null) {
            if (labelRule.src != null && labelRule.type != null && labelRule.destination != null) {
                if (labelRule.type.equals(PromoRule.PromoRuleType.SHOW_BADGE) && labelRule.destination.equals(PromoRule.BadgeDestination.ITEM_PAGE)) {
                    itemLabelOnProduct.setVisibility(View.VISIBLE);
                    new DownloadImageTask(itemLabelOnProduct).executeOnExecutor(AsyncTaskExecutor.getExecutor(), labelRule.src);
                }
            }

        }

    }

    /**
     * Downloads a badge image off the main thread through the shared executor, then sizes the
     * target view to the bitmap's dimensions converted from dp.
     */
    private class DownloadImageTask extends AsyncTask<String, Void, Bitmap> {
        final ImageView bmImage;

        public DownloadImageTask(ImageView bmImage) {
            this.bmImage = bmImage;
        }

        @Override
        protected Bitmap doInBackground(String... urls) {
            String urlDisplay = urls[0];
            Bitmap mIcon11 = null;
            // Only the last path segment is percent-encoded; the rest is joined again unchanged
            // with slashes. A source ending in "img/a b.png" is requested as "img/a%20b.png", so
            // the earlier parts must already be valid.
            String [] urlParam = urlDisplay.split("/");
            String encodedName = Uri.encode(urlParam[urlParam.length - 1]);
            StringBuilder encodedUrl = new StringBuilder("");
            int i = 0;
            for (String s : urlParam) {
                if (i == urlParam.length - 1) {
                    encodedUrl.append(encodedName);
                } else {
                    encodedUrl.append(s).append("/");
                }
                i++;
            }
            // The stream is closed by try-with-resources. Any failure prints a trace and returns
            // null, which onPostExecute skips.
            try (InputStream in = new URL(encodedUrl.toString()).openStream()) {
                mIcon11 = BitmapFactory.decodeStream(in);
            } catch (Exception e) {
                e.printStackTrace();
            }
            return mIcon11;
        }

        @Override
        protected void onPostExecute(Bitmap result) {
            if (result != null) {
                if (bmImage != null) {
                    FrameLayout.LayoutParams scaleParams = (FrameLayout.LayoutParams) bmImage.getLayoutParams();
                    // The bitmap's pixel width and height are passed to dpToPx, so a 40-pixel-wide
                    // image becomes dpToPx(40) wide. The view's layout params must be FrameLayout
                    // params for the cast to succeed.
                    scaleParams.width = CoreUtils.dpToPx((double) result.getWidth());
                    scaleParams.height = CoreUtils.dpToPx((double) result.getHeight());
                    bmImage.setLayoutParams(scaleParams);
                    bmImage.setImageBitmap(result);
                }
            }
        }
    }

    /**
     * Adds the item to the basket and opens the basket if that was requested
     */
    private void addItemToBasket(ItemCard card) {
        itemFragmentModel.addItemToBasket(card).observeOn(AndroidSchedulers.mainThread()).subscribe(new Observer<Integer>() {
            @Override
            public void onSubscribe(@io.reactivex.annotations.NonNull Disposable d) {

            }

            @Override
            public void onNext(@io.reactivex.annotations.NonNull Integer integer) {
                // if the added item is the one shown on this screen
                if (cardToShow != null && cardToShow.article == integer) {
                    if (needOpenBasket) {
                        NavigationActivity.getInstance().showBasket();
                    }
                }
            }

            @Override
            public void onError(@io.reactivex.annotations.NonNull Throwable e) {
                // Unauthorised users and incompatible basket states get dialogs with this fragment
                // as listener. Their buttons come back through positiveButtonClicked and
                // negativeButtonClicked. Any other error shows its message as a snackbar.
                if (e instanceof UnauthorizedUserException) {
                    BasketUtils.showUnauthorizedDialog((UnauthorizedUserException) e, getFragmentManager(), ItemFragmentTablet.this);
                } else if (e instanceof IncompatibleBasketStateException) {
                    BasketUtils.showIncompatibleBasketDialog((IncompatibleBasketStateException) e, getFragmentManager(), ItemFragmentTablet.this);
                } else {
                    CoreUtils.showSnackbar(e.getMessage());
                }
            }


            @Override
            public void onComplete() {

            }
        });
    }

    /**
     * Makes the basket new, adds the item into it and opens the basket
     */
    private void addItemToNewBasket(ItemCard card) {
        // Used after the user agreed to clear the basket. Each emitted article opens the basket,
        // with no check against the shown item and no check of needOpenBasket.
        itemFragmentModel.addItemToNewBasket(card).observeOn(AndroidSchedulers.mainThread()).subscribe(new Observer<Integer>() {
            @Override
            public void onSubscribe(@io.reactivex.annotations.NonNull Disposable d) {

            }

            @Override
            public void onNext(@io.reactivex.annotations.NonNull Integer integer) {
                // if item/wares was added
                NavigationActivity.getInstance().showBasket();
            }

            @Override
            public void onError(@io.reactivex.annotations.NonNull Throwable e) {
                CoreUtils.showSnackbar(e.getMessage());
            }

            @Override
            public void onComplete() {

            }
        });

    }

    @Override
    public void positiveButtonClicked(CustomDialogFragment customDialogFragment) {
        customDialogFragment.dismiss();
        String positiveButtonText = customDialogFragment.getPositiveButtonText();
        if ("Авторизоваться".equals(positiveButtonText)) {
            NavigationActivity.getInstance().showProfile(true, false, null);
        } else if ("Оформить".equals(customDialogFragment.getPositiveButtonText())) {
            NavigationActivity.getInstance().showBasket();
        }
    }

    @Override
    public void negativeButtonClicked(CustomDialogFragment customDialogFragment) {
        // Only a dialog that carries a card and whose negative button has the clear text starts
        // the new-basket flow. It sets needOpenBasket and then adds the card. The dialog is
        // dismissed in every case.
        ItemCard card = customDialogFragment.getItemCard();
        if (card != null) {
            // if clicked on "clear"
            if ("Очистить".equals(customDialogFragment.getNegativeButtonText())) {
                needOpenBasket = true;
                addItemToNewBasket(card);
            }
        }
        customDialogFragment.dismiss();
    }

    @Override
    public void negativeThirdButtonClicked(CustomDialogFragment dialog) {

    }

    @Override
    public void fragmentCancelled(CustomDialogFragment customDialogFragment) {
    }

    @Override
    public void checkBoxIsChanged(CompoundButton compoundButton, boolean b) {

    }

    @Override
    public void customViewClicked(CustomDialogFragment customDialogFragment, View view) {

    }

    public void sendOpenScreenEventInGoogleTag() {
        // The open-screen analytics run once per fragment, guarded by the same flag
        // sendOWOXEventInGoogleTag sets. trackProductDetail at the end is outside that guard and
        // runs on every call.
        if (dataForGoogleTagWasSended) {
        } else {
            if (cardToShow != null) {
                // cardToShow is replaced with a card that DatabaseProvider has filled with
                // category and portal info, so the events carry those fields. Without a card the
                // method returns before any tracking, including trackProductDetail.
                cardToShow = DatabaseProvider.getProvider().getItemCategoryAndPortalInfo(cardToShow);
            } else {
                return;
            }

            ArrayList<ItemCard> listItems = new ArrayList<>();
            listItems.add(cardToShow);

            Map<String, Object> item = new HashMap<>();
            item.put("products", listItems);
            item.put("list", "ProductPage");

            GoogleTagTracker googleTagTracker = GoogleTagTracker.getInstance();
            googleTagTracker.sendScreenEvent("ProductPage", "ProductPage",
                    GoogleTagTracker.getPortalName(cardToShow), GoogleTagTracker.getCategoryName(cardToShow),
                    GoogleTagTracker.getCategoryId(cardToShow), GoogleTagTracker.getAvailability(cardToShow),
                    GoogleTagTracker.getArticleId(cardToShow), GoogleTagTracker.getProductName(cardToShow),
                    null, null,
                    null, null,
                    null, null,
                    item);

            Map<String, Object> item1 = new HashMap<>();
            item1.put("list", getScreenName());
            item1.put("products", listItems);
            item1.put("clickActionField", true);

            googleTagTracker.sendOwoxEvent("Interactions", "open", "productPage", null,
                    null, GoogleTagTracker.getPosition(cardToShow),
                    getScreenName(), GoogleTagTracker.getPortalName(cardToShow),
                    GoogleTagTracker.getCategoryName(cardToShow), GoogleTagTracker.getCategoryId(cardToShow),
                    GoogleTagTracker.getProductName(cardToShow), GoogleTagTracker.getArticleId(cardToShow),
                    GoogleTagTracker.getPrice(cardToShow), item1);

            // Also sends a named screen view built from the brand and product name, and an
            // item-viewed event through AppsFlyerTracker.
            trackItem(GoogleTagTracker.getBrand(cardToShow), GoogleTagTracker.getProductName(cardToShow));
            AppsFlyerTracker.trackItemViewed(GoogleTagTracker.getArticleId(cardToShow), GoogleTagTracker.getCategoryName(cardToShow), GoogleTagTracker.getPrice(cardToShow), cardToShow.buildTitle());
        }

        AnalyticsHelper.trackProductDetail(cardToShow);
    }

    /**
     * Returns the parent pager's screen name, or null when there is no parent or the parent is
     * another type.
     */
    private String getScreenName() {
        String screenName = null;
        if (getParentFragment() != null) {
            if (getParentFragment() instanceof ItemsPagerFragmentTablet) {
                screenName = ((ItemsPagerFragmentTablet) getParentFragment()).getScreenName();
            }
        }
        return screenName;
    }

    private void trackItem(String brandName, String itemName) {

        String name = "";

        if (brandName != null && itemName != null) {
            name = "Карточка товара";
            name = name + " | " + brandName + " " + itemName;
            String contextOfOpening = getContextOfOpening();
            if (contextOfOpening != null) {
                name = name + " | " + contextOfOpening;
            }
        } else {
            name = "Карточка товара";
        }
        trackScreen(name);
    }

    private String getContextOfOpening() {
        String contextOfOpening = null;

        if (getParentFragment() != null) {
            if (getParentFragment() instanceof ItemsPagerFragmentTablet) {
                contextOfOpening = ((ItemsPagerFragmentTablet) getParentFragment()).getContextOfOpening();
            }
        }
        return contextOfOpening;
    }

    public void sendOWOXEventInGoogleTag() {
        // Reports all collected impressions in one event, then marks the impressions as sent so
        // onDestroyView does not send them again. The guard flag is set even when nothing was
        // sent, which happens when cardToShow is null, and it also blocks
        // sendOpenScreenEventInGoogleTag afterwards.
        if (dataForGoogleTagWasSended) {
        } else {
            ArrayList<ItemCard> impressions = getImpressionsAsList();
            if (cardToShow != null && impressions != null) {
                Map<String, Object> item = new HashMap<>();
                item.put("impressions", impressions);

                GoogleTagTracker.getInstance().sendOwoxEvent("Non-Interactions", "show", "products", null,
                        null, GoogleTagTracker.getPosition(cardToShow),
                        "ProductPage", GoogleTagTracker.getPortalName(cardToShow),
                        GoogleTagTracker.getCategoryName(cardToShow), GoogleTagTracker.getCategoryId(cardToShow),
                        GoogleTagTracker.getProductName(cardToShow), GoogleTagTracker.getArticleId(cardToShow),
                        GoogleTagTracker.getPrice(cardToShow), item);

                this.impressionsWasSended = true;
            }
            dataForGoogleTagWasSended = true;
        }
    }

    private void addItemToImpressions(ItemCard card) {
        // Cards are grouped by list name; a null list name forms its own group. A card equal to
        // one already in its group is skipped. Loading the same card twice adds it once, and a new
        // list name starts a new group.
        if (impressions.containsKey(card.listName)) {
            ArrayList<ItemCard> cardsFromList = impressions.get(card.listName);
            boolean needAdd = true;
            for (ItemCard cardFromList : cardsFromList) {
                if (cardFromList.equals(card)) {
                    needAdd = false;
                    break;
                }
            }
            if (needAdd) {
                cardsFromList.add(card);
            }
        } else {
            ArrayList<ItemCard> cardsList = new ArrayList<>();
            cardsList.add(card);
            impressions.put(card.listName, cardsList);
        }
    }

    private ArrayList<ItemCard> getImpressionsAsList() {
        // Concatenates every group into one new list. It returns an empty list, not null, when
        // nothing was collected.
        ArrayList<ItemCard> impressionsArray = new ArrayList<>();
        if (impressions != null && impressions.isEmpty() == false) {
            Collection<ArrayList<ItemCard>> arrays = impressions.values();
            for (ArrayList<ItemCard> array : arrays) {
                impressionsArray.addAll(array);
            }
        }
        return impressionsArray;
    }

    /**
     * Keeps the stock availabilities whose sale-location id matches one of the fetched locations,
     * then reports their count on the prices overview button. Three availabilities, two of them in
     * fetched locations, show the count for 2.
     */
    private class SaleLocationsDataModelListener extends SaleLocationListenerAdapter {

        @Override
        public void saleLocationGroupInfoFetched(SaleLocationGroupInfo info) {
            ArrayList<SaleLocation> saleLocations = info.saleLocations;
            ArrayList<StockAvailability> availableInLocations = new ArrayList<>();
            // If either list is missing, the result stays empty, and the button shows "-" and is
            // disabled.
            if (saleLocations != null && stockAvailabilities != null) {
                for (int i = 0; i < stockAvailabilities.size(); i++) {
                    StockAvailability availability = stockAvailabilities.get(i);
                    String saleLocationId = availability.saleLocationId;
                    for (int j = 0; j < saleLocations.size(); j++) {
                        if (saleLocations.get(j).id.equals(saleLocationId)) {
                            availableInLocations.add(availability);
                            break;
                        }
                    }
                }
            }
            if (pricesOverviewButton != null) {
                // The button is made visible in both cases, so once this callback runs it never
                // stays hidden. It is clickable only when at least one matching location exists.
                if (!availableInLocations.isEmpty()) {
                    pricesOverviewButton.setRightText(BasketUtils.formatShopCount(availableInLocations.size()));
                    pricesOverviewButton.setEnabled(true);
                    pricesOverviewButton.setVisibility(View.VISIBLE);
                } else {
                    pricesOverviewButton.setRightText("-");
                    pricesOverviewButton.setEnabled(false);
                    pricesOverviewButton.setVisibility(View.VISIBLE);
                }
            }
        }

        @Override
        public void currentSaleLocationFetchedWithError(ErrorDescriptor errorDescriptor) {

        }
    }

    /**
     * The portrait characteristics pager, found in initCharacteristicsBlock and driven only by tab
     * selection because swiping is off. onDestroyView removes its adapter and listeners before
     * clearing it.
     */
    private CustomViewPager characteristicsViewPagerPort;

}
