package com.brimeto.ui.activities;

import android.animation.Animator;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.location.Criteria;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.content.ContextCompat;
import android.support.v4.widget.DrawerLayout;
import android.view.Gravity;
import android.view.View;
import android.view.ViewStub;
import android.view.animation.DecelerateInterpolator;
import android.view.inputmethod.EditorInfo;
import android.widget.CompoundButton;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.android.debug.hv.ViewServer;
import com.brimeto.AppContextHolder;
import com.brimeto.BasketUtils;
import com.brimeto.GcmRegistration;
import com.brimeto.R;
import com.brimeto.core.AnalyticsHelper;
import com.brimeto.core.CompareManager;
import com.brimeto.core.CoreUtils;
import com.brimeto.core.Countdown;
import com.brimeto.core.FontManager;
import com.brimeto.core.GoogleTagTracker;
import com.brimeto.core.NotificationCenter;
import com.brimeto.core.AppsFlyerTracker;
import com.brimeto.core.SaleLocationHolder;
import com.brimeto.core.SearchHistory;
import com.brimeto.core.SubscriptionSubtypes;
import com.brimeto.core.UserSettingsManager;
import com.brimeto.core.broadcastReceivers.BonusCardReceiver;
import com.brimeto.core.broadcastReceivers.MvideoModeReciever;
import com.brimeto.core.broadcastReceivers.ShowArticlePriceAtStore;
import com.brimeto.core.data.blog.BlogCategoryTable;
import com.brimeto.core.data.blog.BlogItem;
import com.brimeto.core.data.bunnyObjects.SearchSuggestion;
import com.brimeto.core.data.catalog.Category;
import com.brimeto.core.data.category.CategoryForCompare;
import com.brimeto.core.data.item.ItemCard;
import com.brimeto.core.data.item.ItemDetail;
import com.brimeto.core.data.item.StockAvailability;
import com.brimeto.core.data.promo.BannerInfo;
import com.brimeto.core.data.salelocation.SaleLocation;
import com.brimeto.core.data.salelocation.SaleLocationGroup;
import com.brimeto.core.data.support.AppVersions;
import com.brimeto.core.data.support.SaleLocationGroupInfo;
import com.brimeto.core.data.user.UserInfoDescriptor;
import com.brimeto.core.dataModels.CatalogDataModel;
import com.brimeto.core.dataModels.EmptyCatalogListener;
import com.brimeto.core.dataModels.SaleLocationListenerAdapter;
import com.brimeto.core.dataModels.SaleLocationManager;
import com.brimeto.core.dataModels.bunny.AccountDataModel;
import com.brimeto.core.dataModels.bunny.UserInfoDataModel;
import com.brimeto.core.database.DatabaseProvider;
import com.brimeto.core.downloading.DownloadManager;
import com.brimeto.core.error.ErrorDescriptor;
import com.brimeto.core.notificationObjects.ArticlePriceInStoreNotificationData;
import com.brimeto.core.notificationObjects.MvideoModeNotificationData;
import com.brimeto.core.notificationObjects.OrientationChangeNotificationData;
import com.brimeto.core.notificationObjects.VersionsNotificationData;
import com.brimeto.newCore.dataProviders.NormalBasketDataProvider;
import com.brimeto.newCore.dataProviders.SearchDataProvider;
import com.brimeto.newCore.dataProviders.UserInfoDataProvider;
import com.brimeto.newCore.dataTransferObjects.BasketDTO;
import com.brimeto.newCore.dataTransferObjects.PickupPointDTO;
import com.brimeto.newCore.exceptions.UnauthorizedUserException;
import com.brimeto.newCore.jsonMirrors.question.QuestionJM;
import com.brimeto.newCore.jsonMirrors.question.QuestionListJM;
import com.brimeto.social.ShareManager;
import com.brimeto.social.TwitterHelper;
import com.brimeto.ui.customViews.DrawerLayoutHorizontalSupport;
import com.brimeto.ui.customViews.ItemInfoView;
import com.brimeto.ui.customViews.NavigationView;
import com.brimeto.ui.customViews.StandardButton;
import com.brimeto.ui.customViews.TabBarView;
import com.brimeto.ui.fragments.BaseFragment;
import com.brimeto.ui.fragments.CustomDialogFragment;
import com.brimeto.ui.fragments.EmptyDialogListener;
import com.brimeto.ui.fragments.LotteryFragment;
import com.brimeto.ui.fragments.LotteryFragment_;
import com.brimeto.ui.fragments.NavigationFragment;
import com.brimeto.ui.fragments.ScannerFragment;
import com.brimeto.ui.fragments.TabletCenterPopover;
import com.brimeto.ui.fragments.TabletInfoPopoverFragment;
import com.brimeto.ui.fragments.about.AboutApplicationFragment;
import com.brimeto.ui.fragments.basket.AgreementFragment;
import com.brimeto.ui.fragments.basket.NewPaymentHtmlFragment;
import com.brimeto.ui.fragments.basket.NewPaymentHtmlFragment_;
import com.brimeto.ui.fragments.basket.OneClickBuyFragment;
import com.brimeto.ui.fragments.basket.OneClickCheckFragment;
import com.brimeto.ui.fragments.basket.OneClickCheckFragment_;
import com.brimeto.ui.fragments.basket.check.NewCheckFragment;
import com.brimeto.ui.fragments.basket.newBasket.AvailabilitiesFragment;
import com.brimeto.ui.fragments.basket.newBasket.AvailabilitiesPresenter;
import com.brimeto.ui.fragments.basket.newBasket.NewBasketFragment;
import com.brimeto.ui.fragments.basket.preorder.MakePreorderFragment;
import com.brimeto.ui.fragments.basket.preorder.MakePreorderFragmentTablet;
import com.brimeto.ui.fragments.basket.preorder.MakePreorderFragmentTablet_;
import com.brimeto.ui.fragments.blog.BlogPhoneFragment;
import com.brimeto.ui.fragments.blog.BlogPhoneFragment_;
import com.brimeto.ui.fragments.blog.PostDetailsFragment;
import com.brimeto.ui.fragments.blog.PostDetailsFragment_;
import com.brimeto.ui.fragments.blog.postsList.CategoriesListFragment;
import com.brimeto.ui.fragments.blog.postsList.CategoriesListFragment_;
import com.brimeto.ui.fragments.blog.tablet.TabletBlogPagerListFragment;
import com.brimeto.ui.fragments.campaigns.CampaignFragment;
import com.brimeto.ui.fragments.campaigns.CampaignsListFragment;
import com.brimeto.ui.fragments.catalog.CatalogFragment;
import com.brimeto.ui.fragments.catalog.phone.CatalogFragmentPhone;
import com.brimeto.ui.fragments.catalog.tablet.CatalogFragmentTablet;
import com.brimeto.ui.fragments.checkout.AddressSuggestRepository;
import com.brimeto.ui.fragments.checkout.CheckoutDeliveryFragment;
import com.brimeto.ui.fragments.checkout.CheckoutDeliveryFullMapFragment;
import com.brimeto.ui.fragments.checkout.CheckoutMainFragment;
import com.brimeto.ui.fragments.checkout.CheckoutPaymentFragment;
import com.brimeto.ui.fragments.checkout.ConfirmPaymentBonusesFragment;
import com.brimeto.ui.fragments.checkout.NewPickupsFragment;
import com.brimeto.ui.fragments.checkout.NewPickupsFragmentModel;
import com.brimeto.ui.fragments.checkout.ServiceAddressFragment;
import com.brimeto.ui.fragments.checkout.tablet.UpdatedCheckoutFragmentTablet;
import com.brimeto.ui.fragments.comments.AddCommentFragment;
import com.brimeto.ui.fragments.comments.CommentsFragment;
import com.brimeto.ui.fragments.comparing.ChooseCompareCategoryFragment;
import com.brimeto.ui.fragments.comparing.CompareFragment;
import com.brimeto.ui.fragments.items.currentItem.gallery.PhotoGalleryFragment;
import com.brimeto.ui.fragments.items.currentItem.gallery.VideoGalleryFragment;
import com.brimeto.ui.fragments.items.currentItem.itemDetails.ItemDescriptionFragment;
import com.brimeto.ui.fragments.items.currentItem.itemDetails.ItemDetailFragment;
import com.brimeto.ui.fragments.items.currentItem.itemDetails.UpdatedItemDescriptionFragmentPhone;
import com.brimeto.ui.fragments.items.currentItem.itemDetails.UpdatedItemDetailFragmentPhone;
import com.brimeto.ui.fragments.items.currentItem.phone.AccesuarsListFragmentPhone;
import com.brimeto.ui.fragments.items.currentItem.phone.ItemsPagerFragmentPhone;
import com.brimeto.ui.fragments.items.currentItem.phone.ModificationsListFragmentPhone;
import com.brimeto.ui.fragments.items.currentItem.pricesList.PricesFragment;
import com.brimeto.ui.fragments.items.currentItem.pricesList.UpdatedPricesFragmentPhone;
import com.brimeto.ui.fragments.items.currentItem.tablet.GiftItemTabletFragment;
import com.brimeto.ui.fragments.items.currentItem.tablet.ItemsPagerFragmentTablet;
import com.brimeto.ui.fragments.items.itemsList.ItemsListFragmentInterface;
import com.brimeto.ui.fragments.items.itemsList.phone.ItemsListFragmentPhone;
import com.brimeto.ui.fragments.items.itemsList.tablet.BaseItemsListFragmentTablet;
import com.brimeto.ui.fragments.items.itemsList.tablet.ItemsListFragmentTablet;
import com.brimeto.ui.fragments.items.itemsList.tablet.SimpleItemsListFragmentTablet;
import com.brimeto.ui.fragments.mainScreen.MainScreenFragment;
import com.brimeto.ui.fragments.orderReturn.CreateOrderReturnFragment;
import com.brimeto.ui.fragments.orderReturn.OrderReturnListFragment;
import com.brimeto.ui.fragments.orderReturn.ReturnGridMetrics;
import com.brimeto.ui.fragments.orders.AddOrderFragment;
import com.brimeto.ui.fragments.orders.OrderDetailsFragment;
import com.brimeto.ui.fragments.orders.OrdersListFragment;
import com.brimeto.ui.fragments.profile.ChatFragmentTabletRedisign;
import com.brimeto.ui.fragments.profile.CreateUserImageFragment;
import com.brimeto.ui.fragments.profile.DeleteProfileFragment;
import com.brimeto.ui.fragments.profile.OrderStatusFragment_;
import com.brimeto.ui.fragments.profile.ProfileFragment;
import com.brimeto.ui.fragments.profile.RegistrationFragment;
import com.brimeto.ui.fragments.profile.WebViewFragment;
import com.brimeto.ui.fragments.profile.favorites.FavoritesFragmentPhone;
import com.brimeto.ui.fragments.profile.favorites.FavoritesFragmentTablet;
import com.brimeto.ui.fragments.profile.hitroshoping.AddBonusCardFragment;
import com.brimeto.ui.fragments.profile.hitroshoping.BalanceBonusCardFragment;
import com.brimeto.ui.fragments.profile.hitroshoping.ChooseCardActivationFragment;
import com.brimeto.ui.fragments.profile.hitroshoping.ChooseCardActivationFragment_;
import com.brimeto.ui.fragments.profile.hitroshoping.ConfirmPhoneForCardFragment;
import com.brimeto.ui.fragments.profile.hitroshoping.CreateVirtualCardFragment;
import com.brimeto.ui.fragments.profile.hitroshoping.CreateVirtualCardFragment_;
import com.brimeto.ui.fragments.profile.passwordRecovery.PasswordRecoveryListFragment;
import com.brimeto.ui.fragments.profile.passwordRecovery.RecoverPasswordByEmailFragment;
import com.brimeto.ui.fragments.profile.passwordRecovery.SignInWithSMSFragment;
import com.brimeto.ui.fragments.profile.passwordRecovery.SignInWithSMSSetPhoneFragment;
import com.brimeto.ui.fragments.profile.settings.ChangePasswordFragment;
import com.brimeto.ui.fragments.profile.settings.ConfirmChangeActionFragment;
import com.brimeto.ui.fragments.profile.settings.ProfileSettingsFragment;
import com.brimeto.ui.fragments.questions.AnswersListScreenFragment;
import com.brimeto.ui.fragments.questions.AskQuestionsScreenFragment;
import com.brimeto.ui.fragments.questions.QuestionsListScreenFragment;
import com.brimeto.ui.fragments.questions.UserAnswerFormScreenFragment;
import com.brimeto.ui.fragments.search.RecentQueriesAdapter;
import com.brimeto.ui.fragments.search.SearchFragmentPhone;
import com.brimeto.ui.fragments.search.SearchFragmentTablet;
import com.brimeto.ui.fragments.search.SearchSuggestionAdapter;
import com.brimeto.ui.fragments.shops.LocationGroupsFragment;
import com.brimeto.ui.fragments.shops.ShopDetailFragment;
import com.brimeto.ui.fragments.shops.ShopsListFragmentPhone;
import com.brimeto.ui.fragments.shops.ShopsListFragmentTablet;
import com.brimeto.ui.fragments.shops.YandexAppListFragment;
import se.emilsjolander.stickylistheaders.StickyListHeadersListView;

import io.reactivex.Observable;
import io.reactivex.Observer;
import io.reactivex.Single;
import io.reactivex.SingleObserver;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;
import io.reactivex.schedulers.Schedulers;

import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class NavigationActivity extends BaseActivity implements CatalogDataModel.CategoryListener, AccountDataModel.LoginListener, AccountDataModel.UserInfoListener, TabBarView.TabBarDelegate, CatalogFragment.CategoryChangeListener, RecentQueriesAdapter.QueryClickListener, SearchSuggestionAdapter.SuggestionClickListener {
	private static final String TAG = NavigationActivity.class.getSimpleName();

	/**
	 * Assigned only in the constructor and never cleared, so it points to the most recently
	 * constructed activity. Static helpers such as getCurrentFragment and getOrCreateFragment go
	 * through it; if no activity exists yet, the resulting exception is caught inside them and
	 * they return null.
	 */
	private static NavigationActivity instance;
	/**
	 * Holds the activity-private preferences and is shared by clearCompareListOnUpgrade,
	 * showRateAppDialogIfNeeded and RateAppDialogListener. Its keys are versionCode strings, so
	 * each app version gets its own boolean flag.
	 */
	private static SharedPreferences preferences;
	private static SharedPreferences.Editor preferencesEditor;


	/**
	 * Callers across the app assume this is non-null, which holds once the activity has been
	 * constructed.
	 */
	public static NavigationActivity getInstance() {
		return instance;
	}

	/**
	 * fragmentsPlaceholder receives screens pushed by addFragment; centerPopoverHolder exists only
	 * in the tablet layout; searchHintsLayout stays null until setupSearchHints inflates its
	 * ViewStub, which is why the hint methods check it for null.
	 */
	private FrameLayout
			fragmentsPlaceholder,
			centerPopoverHolder,
			searchHintsLayout;
	private ItemInfoView scannerButton;
	private StickyListHeadersListView hintsList;

	/**
	 * Public so fragments can drive the bars directly. onDestroy sets both to null, so any call
	 * that reaches them after destruction throws.
	 */
	public NavigationView navigationView;
	public TabBarView tabBar;

	/**
	 * Both adapters are created only on tablets and only in normal mode, so every use of them has
	 * to sit on a tablet path.
	 */
	private RecentQueriesAdapter recentQueriesAdapter;
	private SearchSuggestionAdapter suggestionAdapter;

	/**
	 * Views of the two expandable sections on the mvideoMode screen. The click listeners are
	 * attached in setupExpandableGroups before setupExpandableChildren assigns the child layouts,
	 * so the listeners read the fields at click time and check them for null.
	 */
	private LinearLayout group1Children, group2Children;
	private ImageView group1Arrow, group2Arrow;
	private View group1Divider, group2Divider;

	private CatalogDataModel catalogDataModel;
	/**
	 * A listener with no behaviour, handed to the catalog model by showMainScreen when a tablet
	 * still needs the catalog downloaded.
	 */
	private CatalogDataModel.CatalogListener catalogListener = new EmptyCatalogListener();

	/**
	 * hidingTabBar and showingTabBar are true only while the matching animation runs and turn
	 * repeated calls into no-ops. askRegionChange, regionDialogShown and regionDialogPending steer
	 * CityChangeTask and onResume. locationGroupsOpened makes back presses on
	 * LocationGroupsFragment do nothing after the unsupported-region dialog opened it, until
	 * resetCityChangeFlag clears it.
	 */
	private boolean
			hidingTabBar = false,
			showingTabBar = false,
			askRegionChange = true,
			regionDialogShown = false,
			regionDialogPending = false,
			locationGroupsOpened = false;

	private UserInfoDataModel userInfoDataModel;

	/**
	 * The tab highlighted in tabBar. addFragment copies it into each pushed fragment's tabName,
	 * and back navigation reads it back from the revealed fragment.
	 */
	public TabBarView.TabName currentTab;
	/**
	 * Time of the last back press on the bottom screen; a second press within 3000 ms finishes the
	 * activity.
	 */
	private long lastBackPressTime;

	private ArrayList<SaleLocationGroup> saleLocationGroups;
	/**
	 * The nearest group recorded when the user ticks the do-not-ask box, so CityChangeTask stays
	 * silent while the user is still nearest to that same group.
	 */
	private SaleLocationGroup lastCityGroup;

	private ProgressBar progressIndicator;
	/**
	 * The progress cover is looked up only in the normal-mode branch of onCreate, so the overlay
	 * methods and the phone back-press check need normal mode.
	 */
	private FrameLayout overlay;
	/**
	 * Two reusable parameter objects because the overlay's parent is a FrameLayout on tablets and
	 * a RelativeLayout on phones; the show methods rewrite their margins before each use.
	 */
	private RelativeLayout.LayoutParams relativeOverlayParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
	private FrameLayout.LayoutParams frameOverlayParams = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT);

	/**
	 * Tablet-only drawer; on phones it stays null, so every use of it sits behind an isTablet
	 * check or a null check.
	 */
	private DrawerLayoutHorizontalSupport rightPanel;
	private FrameLayout rightPanelHolder;
	/**
	 * rightPanelOpen is set only by DrawerStateListener callbacks, so it changes after the drawer
	 * animation, not when openDrawer or closeDrawer is called. basketPanelShown is set at once by
	 * showBasketPanel and cleared by hideRightPanel and onDrawerClosed.
	 */
	public boolean rightPanelOpen = false;
	public boolean basketPanelShown = false;

	private SaleLocationManager saleLocationManager;
	private SaleLocationListenerAdapter saleLocationListener;
	/**
	 * cityChangeHandler is created the first time sale location groups arrive together with a
	 * known location. locationTimeoutHandler stops location updates whenever any message reaches
	 * it, which is how startLocationRequest bounds the request in time; it is created during
	 * construction, so it runs on the main thread.
	 */
	private Handler
			cityChangeHandler,
			locationTimeoutHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			locationManager.removeUpdates(locationListener);
		}
	};
	/**
	 * Non-null once the daily region check has been scheduled; LocationGroupsListener checks it so
	 * that the check starts only once per activity, and onDestroy uses it to remove the pending
	 * run.
	 */
	private CityChangeTask cityChangeTask;
	private CustomDialogFragment
			regionChangeDialog,
			unsupportedRegionDialog,
			rateAppDialog;
	private RegionChangeDialogListener regionChangeListener;
	private LocationGroupsDialogListener locationGroupsDialogListener;
	private RateAppDialogListener rateAppListener;
	private ForceUpdateDialogListener forceUpdateListener;
	private OptionalUpdateDialogListener optionalUpdateListener;
	/**
	 * The primary tab screen on display, or null when the top screen is secondary. Show methods
	 * compare against it so that choosing an already current primary screen does not push a second
	 * copy.
	 */
	private BaseFragment currentFragment = null;

	// set when the basket panel is reopened from the back stack and has to refresh its content
	private boolean
			pendingBasketRefresh = false;

	/**
	 * The versionCode as a string, filled in by clearCompareListOnUpgrade and used as the
	 * preference key for both the compare-list reset and the rate-dialog flag.
	 */
	private String appVersionCode = "";

	/**
	 * Obtained from the application context while the activity is being constructed, so it is
	 * available before onCreate.
	 */
	private LocationManager locationManager = (LocationManager) AppContextHolder.context.getSystemService(Context.LOCATION_SERVICE);
	private LocationUpdateListener locationListener = new LocationUpdateListener();

	private boolean tabBarHidden = false;

	/**
	 * bonusCardHandler is created only on tablets by scheduleBonusCardUpdates. The PendingIntents
	 * are kept so the cancel methods can remove exactly the alarms that were set.
	 */
	private BonusCardHandler bonusCardHandler;
	private PendingIntent bonusCardPendingIntent;
	private PendingIntent priceInShopPendingIntent;
	private PendingIntent mvideoPendingIntent;

	/**
	 * Three independent timers created lazily by their set listener methods and kept on the
	 * activity so they outlive fragment changes; countdown1 and countdown3 start with 60 and
	 * countdown2 with 300.
	 */
	private Countdown
			countdown1,
			countdown2,
			countdown3;

	/**
	 * onCreate overwrites this from settings before anything reads it; while it is true most
	 * normal-mode fields stay null.
	 */
	boolean mvideoMode = true;

	/**
	 * One observer reused for every suggestion request. Errors and completion are ignored, so a
	 * failed request leaves the previous hints on screen.
	 */
	private Observer<ArrayList<SearchSuggestion>> suggestionsObserver = new Observer<ArrayList<SearchSuggestion>>() {
		@Override
		public void onSubscribe(Disposable d) {

		}

		@Override
		public void onNext(ArrayList<SearchSuggestion> suggestions) {
			showSuggestions(suggestions);
		}

		// On tablets suggestions go into the dropdown under the search field together with the
		// current field text; on phones they go to the phone search screen, and only when that
		// screen is the top entry of the back stack.
		private void showSuggestions(ArrayList<SearchSuggestion> suggestions) {
			if (CoreUtils.isTablet()) {
				if (hintsList != null) {
					suggestionAdapter.setSuggestions(suggestions, NavigationFragment.searchField.getText().toString());
					hintsList.setAdapter(suggestionAdapter);
				}
			} else {
				SearchFragmentPhone searchFragment = (SearchFragmentPhone) getSupportFragmentManager().findFragmentByTag(SearchFragmentPhone.class.getCanonicalName());
				if (searchFragment != null) {
					// The search fragment may exist lower in the stack; in that case the top
					// lookup finds another fragment and the suggestions are dropped.
					FragmentManager.BackStackEntry backStackEntry = getSupportFragmentManager().getBackStackEntryAt(getSupportFragmentManager().getBackStackEntryCount() - 1);
					Fragment topFragment = getSupportFragmentManager().findFragmentByTag(backStackEntry.getName());
					if (topFragment instanceof SearchFragmentPhone) {
						((SearchFragmentPhone) topFragment).onSuggestionsFound(suggestions);
					}
				}
			}
		}

		@Override
		public void onError(Throwable e) {

		}

		@Override
		public void onComplete() {

		}
	};

	/**
	 * Dialog listeners are kept as fields and reused; the unauthorized-item listener also carries
	 * the item across the dialog.
	 */
	private UnauthorizedItemDialogListener unauthorizedItemListener = new UnauthorizedItemDialogListener();
	private SiteDialogListener siteDialogListener = new SiteDialogListener();
	private VersionCheckHandler versionCheckHandler = new VersionCheckHandler();
	private ShowPriceInShopHandler priceInShopHandler = new ShowPriceInShopHandler();
	private MvideoModeHandler mvideoHandler = new MvideoModeHandler();

	/**
	 * Publishes the activity as the static instance before onCreate, so code that runs during
	 * creation can already use getInstance.
	 */
	public NavigationActivity() {
		instance = this;
	}

	/**
	 * Always throws, so the activity cannot be copied through clone.
	 */
	@Override
	public Object clone() throws CloneNotSupportedException {
		throw new CloneNotSupportedException();
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// Passing null instead of the saved state means the support library does not restore saved
		// fragments; the back stack is rebuilt from showMainScreen on every creation.
		super.onCreate(null);

		setContentView(R.layout.navigation_activity);

		navigationView = (NavigationView) findViewById(R.id.navigation_view);
		tabBar = (TabBarView) findViewById(R.id.tab_bar);
		tabBar.setDelegate(this);
		fragmentsPlaceholder = (FrameLayout) findViewById(R.id.fragments_placeholder);
		// The center popover holder and the right panel exist only in the tablet layout; on phones
		// these fields stay null.
		if (CoreUtils.isTablet()) {
			centerPopoverHolder = (FrameLayout) findViewById(R.id.tablet_center_popover_fragments_holder);
		}
		if (CoreUtils.isTablet()) {
			rightPanel = (DrawerLayoutHorizontalSupport) findViewById(R.id.right_panel);
			if (rightPanel != null) {
				// The drawer starts locked closed; showRightPanel and showBasketPanel unlock it
				// when they open it, and onDrawerClosed locks it again.
				rightPanel.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED);
				rightPanel.setDrawerListener(new DrawerStateListener());
				rightPanelHolder = (FrameLayout) findViewById(R.id.right_panel_fragments_holder);
				hideRightPanel();
			}
		}

		// In partner mode none of the data models below are created, so the normal-mode calls in
		// onResume and the show methods are kept away from that mode.
		mvideoMode = UserSettingsManager.getInstance().getBoolean(UserSettingsManager.SettingsKeys.MVIDEO_MODE);
		if(mvideoMode){
			showMvideoScreen();
		}else{
			if (CoreUtils.isTablet()) {
				suggestionAdapter = new SearchSuggestionAdapter(AppContextHolder.context);
				suggestionAdapter.setListener(this);
				recentQueriesAdapter = new RecentQueriesAdapter(AppContextHolder.context);
				recentQueriesAdapter.setListener(this);
			}

			// Order matters: the models exist before showMainScreen, which needs catalogDataModel
			// on tablets, and before handleIntent, whose catalog deep links call
			// catalogDataModel.fetchCategory.
			userInfoDataModel = new UserInfoDataModel();
			AccountDataModel.getInstance().addListener(this);
			saleLocationManager = new SaleLocationManager();
			saleLocationListener = new LocationGroupsListener();
			saleLocationManager.setListener(saleLocationListener);
			catalogDataModel = new CatalogDataModel();
			catalogDataModel.setCategoryListener(this);

			// Each started check registers its NotificationCenter handler before its request goes
			// out, so an early answer still reaches a handler.
			clearCompareListOnUpgrade();
			startShowPriceInShopUpdates();
			startMvideoModeCheck();
			checkAppVersion();
			startLocationRequest();
			// Pushes the first back stack entry; with exactly one entry left, onBackPressed
			// switches to its exit-confirmation branch.
			showMainScreen();

			overlay = (FrameLayout) findViewById(R.id.half_transparent_screen_with_indicator);
			overlay.setEnabled(false);
			progressIndicator = (ProgressBar) findViewById(R.id.pink_progress_icon);
			progressIndicator.setIndeterminateDrawable(ContextCompat.getDrawable(AppContextHolder.context, R.drawable.ping_progress_indicator_rotate));

			// handleIntent may push another screen over the main screen, replace the main screen,
			// or hand the link to StartActivity and finish this activity.
			handleIntent(getIntent());

			// Registers the window with the view-hierarchy debug server; onDestroy removes it
			// again.
			ViewServer.get(this).addWindow(this);

			try {
				// The database read runs while Single.just is built, on the calling main thread;
				// the Rx chain only delivers the value, and on an error in delivery an empty
				// SaleLocationGroupInfo is used instead. An exception from the read itself lands
				// in the outer catch and is ignored.
				Single.just(DatabaseProvider.getProvider().getMySaleLocationGroupInfo())
						.retry(5L)
						.subscribeOn(Schedulers.io())
						.onErrorReturnItem(new SaleLocationGroupInfo())
						.observeOn(AndroidSchedulers.mainThread())
						.subscribe(new SingleObserver<SaleLocationGroupInfo>() {
							@Override
							public void onSubscribe(Disposable d) {
							}

							@Override
							public void onSuccess(SaleLocationGroupInfo saleLocationGroupInfo) {
								setSaleLocationInfo(saleLocationGroupInfo);
							}

							@Override
							public void onError(Throwable e) {
							}

							// Publishes the group info statically through SaleLocationHolder so
							// other screens can read it without querying the database.
							public void setSaleLocationInfo(SaleLocationGroupInfo saleLocationGroupInfo) {
								SaleLocationHolder.saleLocationGroupInfo = saleLocationGroupInfo;
							}
						});
			} catch (Exception e) {
			}
		}

	}

	@Override
	protected void onResume() {
		super.onResume();
		GcmRegistration.registerIfNeeded();

		ShareManager.getInstance().onResume();

		// In mvideoMode the normal-mode models do not exist, so everything that uses them is
		// skipped.
		if (!mvideoMode) {
			SubscriptionSubtypes.getInstance().register();

			// Refreshes the basket badge each time the activity comes to the front.
			observeBasketCount();

			// Also added in onCreate and removed in onDestroy and showMvideoScreen.
			AccountDataModel.getInstance().addListener(this);

			// The listener is set again because showMvideoScreen and onDestroy clear it. The fetch
			// lets LocationGroupsListener schedule the daily region check once groups arrive.
			saleLocationManager.setListener(saleLocationListener);
			saleLocationManager.fetchSaleLocationGroups();

			// A stored user id marks a signed-in user: the bonus refresh is scheduled and the
			// account status requested. Otherwise the tablet header is switched to the logged-out
			// state.
			if (UserSettingsManager.getInstance().getString(UserSettingsManager.SettingsKeys.USER_ID) != null) {
				scheduleBonusCardUpdates();
				AccountDataModel.getInstance().getStatus();
			} else {
				setUserLogin("");
			}
			// the region dialog was postponed because the window had no focus
			if (!regionDialogShown && regionDialogPending && !UserSettingsManager.getInstance().getBoolean(UserSettingsManager.SettingsKeys.IS_DIALOG_CHANGE_REGION_AGAIN)) {
				// The dialog is created lazily because its positive, negative and cancel handlers
				// set regionChangeDialog to null after each use.
				if (regionChangeDialog == null) {
					createRegionChangeDialog();
				}
				regionChangeDialog.show(getSupportFragmentManager(), "");
				regionDialogShown = true;
				regionDialogPending = false;
			}

			ViewServer.get(this).setFocusedWindow(this);
		}
	}

	/**
	 * Replaces the normal UI with the fixed partner screen: it hides the navigation, tab bar,
	 * catalog and gallery holders, detaches the activity from the models so their callbacks stop,
	 * empties the back stack and wires the info screen's buttons. It can run from onCreate,
	 * handleIntent or MvideoModeHandler, so the model fields may still be null here, hence the
	 * null checks.
	 */
	public void showMvideoScreen(){
		CoreUtils.logDebug("PARTNER_MODE", "Меняем экран на альфатех!");
		fragmentsPlaceholder.setVisibility(View.GONE);
		navigationView.setVisibility(View.GONE);
		((FrameLayout)findViewById(R.id.place_for_catalog)).setVisibility(View.GONE);
		((FrameLayout)findViewById(R.id.place_for_gallery)).setVisibility(View.GONE);
		tabBar.setVisibility(View.GONE);
		if(CoreUtils.isTablet()){
			// rightPanel is looked up in onCreate before this runs, and only on tablets.
			rightPanel.setVisibility(View.GONE);
		}
		AccountDataModel.getInstance().removeListener(this);
		if (saleLocationManager != null) {
			saleLocationManager.setListener(null);
		}
		if (catalogDataModel != null) {
			catalogDataModel.setCategoryListener(null);
		}

		// Popping inclusively (flag 1 is FragmentManager.POP_BACK_STACK_INCLUSIVE) back to the
		// first entry removes every screen, including the main screen.
		if (getSupportFragmentManager().getBackStackEntryCount() != 0) {
			String tag = getSupportFragmentManager().getBackStackEntryAt(0).getName();
			getSupportFragmentManager().popBackStackImmediate(tag, 1);
		}
		((LinearLayout)findViewById(R.id.mvideo_layout)).setVisibility(View.VISIBLE);
		((TextView)findViewById(R.id.mvideo_title)).setTypeface(FontManager.loadTypeface(FontManager.Font.Bold));
		((TextView)findViewById(R.id.mvideo_text)).setTypeface(FontManager.loadTypeface(FontManager.Font.Regular));
		((StandardButton) findViewById(R.id.write_anketa_button)).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Any failure to open the browser, such as no app handling the link, is swallowed,
				// so the button then does nothing.
				try {
					Intent browserIntent = new Intent(Intent.ACTION_VIEW,
							Uri.parse("http://mm.alfatech.example?utm_source=mmapp&utm_medium=referral&utm_campaign=android&utm_term=bonuscard"));
					startActivity(browserIntent);
				} catch (Exception e) {
				}
			}
		});
		// The expandable sections are wired only after the partner layout is visible.
		setupExpandableGroups();
	}

	/**
	 * Each header toggles its child block between GONE and VISIBLE, swapping the arrow image and
	 * hiding the divider while the block is open.
	 */
	private void setupExpandableGroups() {
		((LinearLayout)findViewById(R.id.expandable_group1)).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// group1Children is assigned in setupExpandableChildren, after this listener has
				// been attached, so it is read at click time.
				if(group1Children != null){
					if(group1Children.getVisibility() == View.GONE){
						group1Children.setVisibility(View.VISIBLE);
						group1Arrow.setImageResource(R.drawable.expandable_up_arrow);
						group1Divider.setVisibility(View.GONE);
					}else{
						group1Children.setVisibility(View.GONE);
						group1Arrow.setImageResource(R.drawable.expandable_down_arrow);
						group1Divider.setVisibility(View.VISIBLE);
					}
				}
			}
		});

		TextView expandableGroup1Label = (TextView) findViewById(R.id.expandable_group1_layout_label);
		expandableGroup1Label.setText("У меня есть подарочная карта «Омнишоп»");
		expandableGroup1Label.setTypeface(FontManager.loadTypeface(FontManager.Font.Regular));
		group1Arrow = (ImageView)findViewById(R.id.arrow_group1);
		group1Divider = findViewById(R.id.availabilities_group1_top_delimeter);

		((LinearLayout)findViewById(R.id.expandable_group2_layout)).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if(group2Children != null){
					if(group2Children.getVisibility() == View.GONE){
						group2Children.setVisibility(View.VISIBLE);
						group2Arrow.setImageResource(R.drawable.expandable_up_arrow);
						group2Divider.setVisibility(View.GONE);
					}else{
						group2Children.setVisibility(View.GONE);
						group2Arrow.setImageResource(R.drawable.expandable_down_arrow);
						group2Divider.setVisibility(View.VISIBLE);
					}
				}
			}
		});

		TextView expandableGroup2Label = (TextView) findViewById(R.id.expandable_group2_layout_label);
		expandableGroup2Label.setText("У меня есть бонусная карта «Omnishop Club»");
		expandableGroup2Label.setTypeface(FontManager.loadTypeface(FontManager.Font.Regular));
		group2Arrow = (ImageView)findViewById(R.id.arrow_group2);
		group2Divider = findViewById(R.id.availabilities_group2_top_delimeter);
		// Must run after the listeners above, since they act on the views this call looks up.
		setupExpandableChildren();
	}


	/**
	 * Looks up the two child blocks, sets their texts and fonts, and gives each button a browser
	 * link; a failure to start the browser is swallowed.
	 */
	private void setupExpandableChildren() {
		group1Children = (LinearLayout)findViewById(R.id.expandable_child_layout1);
		TextView childText1 = (TextView) findViewById(R.id.expandable_child_layout_text1);
		childText1.setText("Обменяйте ее на виртуальную подарочную карту «Альфатех» такого же номинала");
		childText1.setTypeface(FontManager.loadTypeface(FontManager.Font.Regular));

		StandardButton childButton1 = (StandardButton) findViewById(R.id.expandable_child_layout_button1);
		childButton1.setText("Обменять карту");
		childButton1.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				try {
					Intent browserIntent = new Intent(Intent.ACTION_VIEW,
							Uri.parse("http://mmgift.alfatech.example?utm_source=mmapp&utm_medium=referral&utm_campaign=android&utm_term=giftcard"));
					startActivity(browserIntent);
				} catch (Exception e) {
				}
			}
		});

		group2Children = (LinearLayout)findViewById(R.id.expandable_child_layout2);
		TextView childText2 = (TextView) findViewById(R.id.expandable_child_layout_text2);
		childText2.setText("Заполните анкету и мы переведем накопления на вашу карту «Альфатех Бонус» или выпустим для вас новую виртуальную Бонусную карту Альфатех. А еще подарим промокод на 2000 р!");
		childText2.setTypeface(FontManager.loadTypeface(FontManager.Font.Regular));

		StandardButton childButton2 = (StandardButton) findViewById(R.id.expandable_child_layout_button2);
		childButton2.setText("Заполнить анкету");
		childButton2.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				try {
					Intent browserIntent = new Intent(Intent.ACTION_VIEW,
							Uri.parse("http://mm.alfatech.example?utm_source=mmapp&utm_medium=referral&utm_campaign=android&utm_term=bonuscard"));
					startActivity(browserIntent);
				} catch (Exception e) {
				}
			}
		});
	}


	/**
	 * Clears the cached flag so fetchBasket loads fresh data, then puts the item count on the
	 * basket badge on the main thread; errors leave the badge unchanged.
	 */
	public void observeBasketCount() {
		NormalBasketDataProvider.getInstance().setBasketCached(false);
		NormalBasketDataProvider.getInstance().fetchBasket().observeOn(AndroidSchedulers.mainThread()).subscribe(new Observer<BasketDTO>() {
			@Override
			public void onSubscribe(Disposable d) {

			}

			@Override
			public void onNext(BasketDTO basketDTO) {
				updateBasketBadge(basketDTO);
			}

			private void updateBasketBadge(BasketDTO basketDTO){
				int counter = basketDTO.getItemsCount();
				// Goes through getInstance rather than the enclosing activity, so the badge goes
				// to whichever activity was constructed last.
				NavigationActivity.getInstance().setTabBadge(TabBarView.TabName.BASKET, counter);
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
	protected void onPause() {
		// Location updates and the version handler are removed on pause; onResume does not add
		// either of them back.
		super.onPause();
		ShareManager.getInstance().onPause();
		locationManager.removeUpdates(locationListener);
		NotificationCenter.getInstance().removeHandler(versionCheckHandler);
	}

	@Override
	protected void onDestroy() {
		// Cancels the alarms, detaches listeners and sets view fields to null; public methods that
		// touch navigationView or tabBar therefore cannot be used after this.
		super.onDestroy();

		ShareManager.getInstance().onDestroy();

		cancelBonusCardUpdates();
		cancelPriceInShopUpdates();
		cancelMvideoCheck();

		AccountDataModel.getInstance().removeListener(this);

		if (saleLocationManager != null) {
			saleLocationManager.setListener(null);
		}

		if (catalogDataModel != null) {
			catalogDataModel.setCategoryListener(null);
			catalogDataModel.setListener(null);
		}

		if (suggestionAdapter != null) {
			suggestionAdapter.setListener(null);
		}

		currentFragment = null;

		// Removes the pending daily region check so it cannot run against a destroyed activity.
		if (cityChangeHandler != null) {
			cityChangeHandler.removeCallbacks(cityChangeTask);
			cityChangeTask = null;
		}

		navigationView = null;
		currentTab = null;
		tabBar = null;
		hintsList = null;
		searchHintsLayout = null;
		fragmentsPlaceholder = null;
		centerPopoverHolder = null;
		rightPanel = null;

		ViewServer.get(this).removeWindow(this);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		ShareManager.getInstance().onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onNewIntent(Intent intent) {
		// setIntent makes later getIntent calls, such as the one in categoryHasntBeenFound, see
		// the new link. Callbacks whose data host is twitter-callback go to TwitterHelper; every
		// other intent is routed like a launch intent.
		super.onNewIntent(intent);
		setIntent(intent);
		if (intent != null && intent.getData() != null
				&& "twitter-callback".equals(intent.getData().getHost())) {

			TwitterHelper.getInstance().onNewIntent(intent);
		}
		else {
			handleIntent(intent);
		}
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);

		// Broadcasts the new configuration under notification id 12 so listening fragments can
		// react, then resizes the tablet search hints for the new orientation.
		OrientationChangeNotificationData data = new OrientationChangeNotificationData();
		data.newConfig = newConfig;
		HashMap notificationData = new HashMap<>();
		notificationData.put(NotificationCenter.Keys.NOTIFICATION_DATA, data);
		NotificationCenter.getInstance().postNotification(12, notificationData);

		if (CoreUtils.isTablet()) {
			updateSearchHintsLayout();
		}
	}

	/**
	 * At the top of a list (old offset 0) the navigation view is enlarged; otherwise its size
	 * changes only when the offset moved by more than pxToDp(25). If that threshold comes out at
	 * 25, moving from 100 to 40 (a difference of 60) shrinks the view because the offset
	 * decreased, while moving from 100 to 110 does nothing.
	 */
	public void onListScrolled(int oldTopScrollOffset, int newTopScrollOffset) {
		if (oldTopScrollOffset == 0) {
			navigationView.enlarge();
		} else if (Math.abs(oldTopScrollOffset - newTopScrollOffset) > CoreUtils.pxToDp(25)) {
			if (newTopScrollOffset < oldTopScrollOffset) {
				navigationView.shrink();
			} else if (newTopScrollOffset > oldTopScrollOffset) {
				navigationView.enlarge();
			}
		}
	}

	/**
	 * Slides the tab bar down by its own height while the placeholder's bottom margin animates to
	 * 0 over 300 ms, so content grows into the freed space. hidingTabBar is raised when the
	 * animation starts and lowered when it ends.
	 */
	public void hideTabBar() {
		if (!hidingTabBar) {
			ValueAnimator marginAnimator = createBottomMarginResetAnimator();
			ObjectAnimator yAxisAnimator = ObjectAnimator.ofFloat(tabBar, "translationY", tabBar.getHeight());
			yAxisAnimator.setInterpolator(new DecelerateInterpolator());

			ArrayList<Animator> animators = new ArrayList<>();
			animators.add(marginAnimator);
			animators.add(yAxisAnimator);

			AnimatorSet animatorSet = new AnimatorSet();
			animatorSet.addListener(new Animator.AnimatorListener() {
				@Override
				public void onAnimationStart(Animator animation) {
					hidingTabBar = true;
				}

				@Override
				public void onAnimationEnd(Animator animation) {
					hidingTabBar = false;
					tabBarHidden = true;
				}

				@Override
				public void onAnimationCancel(Animator animation) {

				}

				@Override
				public void onAnimationRepeat(Animator animation) {

				}
			});

			animatorSet.playTogether(animators);
			animatorSet.setDuration(300L);
			animatorSet.start();
		}
	}

	public void collapseNavigation() {
		navigationView.shrink();
	}

	public void expandNavigation() {
		navigationView.enlarge();
	}

	/**
	 * Animates from the current bottomMargin to 0. The params object is the one the view uses, so
	 * each update only needs a requestLayout; the null check skips the relayout once onDestroy has
	 * cleared the placeholder.
	 */
	private ValueAnimator createBottomMarginResetAnimator() {
		final RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) fragmentsPlaceholder.getLayoutParams();
		ValueAnimator marginAnimator = ValueAnimator.ofInt(params.bottomMargin, 0);
		marginAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
			@Override
			public void onAnimationUpdate(ValueAnimator animation) {
				params.bottomMargin = (Integer) animation.getAnimatedValue();

				if (fragmentsPlaceholder != null) {
					fragmentsPlaceholder.requestLayout();
				}
			}
		});
		marginAnimator.setInterpolator(new DecelerateInterpolator());
		return marginAnimator;
	}

	/**
	 * The reverse of hideTabBar: the bar returns to translation 0 while the bottom margin animates
	 * back to tab_bar_height, also over 300 ms.
	 */
	public void showTabBar() {
		if (!showingTabBar) {
			ValueAnimator marginAnimator = createBottomMarginTabBarAnimator();
			ObjectAnimator yAxisAnimator = ObjectAnimator.ofFloat(tabBar, "translationY", 0.0F);
			yAxisAnimator.setInterpolator(new DecelerateInterpolator());

			ArrayList<Animator> animators = new ArrayList<>();
			animators.add(marginAnimator);
			animators.add(yAxisAnimator);

			AnimatorSet animatorSet = new AnimatorSet();
			animatorSet.addListener(new Animator.AnimatorListener() {
				@Override
				public void onAnimationStart(Animator animation) {
					showingTabBar = true;
				}

				@Override
				public void onAnimationEnd(Animator animation) {
					showingTabBar = false;
					tabBarHidden = false;
				}

				@Override
				public void onAnimationCancel(Animator animation) {

				}

				@Override
				public void onAnimationRepeat(Animator animation) {

				}
			});

			animatorSet.playTogether(animators);
			animatorSet.setDuration(300L);
			animatorSet.start();
		}
	}

	/**
	 * Targets tab_bar_height; unlike the reset animator, it skips the margin update entirely once
	 * onDestroy has cleared the placeholder.
	 */
	private ValueAnimator createBottomMarginTabBarAnimator() {
		final RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) fragmentsPlaceholder.getLayoutParams();
		ValueAnimator marginAnimator = ValueAnimator.ofInt(params.bottomMargin, (int) getResources().getDimension(R.dimen.tab_bar_height));
		marginAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
			@Override
			public void onAnimationUpdate(ValueAnimator animation) {
				if (fragmentsPlaceholder != null) {
					params.bottomMargin = (Integer) animation.getAnimatedValue();
					fragmentsPlaceholder.requestLayout();
				}
			}
		});
		marginAnimator.setInterpolator(new DecelerateInterpolator());
		return marginAnimator;
	}


	/**
	 * Same rule as onListScrolled but with a wider threshold of pxToDp(80); the log line converts
	 * the distance in the other direction only for debug output.
	 */
	public void onBottomBarScrolled(int oldTopScrollOffset, int newTopScrollOffset) {
		if (oldTopScrollOffset == 0) {
			navigationView.enlarge();
		} else {
			CoreUtils.logDebug(TAG, "distance of Scroll " + CoreUtils.dpToPx((double) Math.abs(oldTopScrollOffset - newTopScrollOffset)));
			if (Math.abs(oldTopScrollOffset - newTopScrollOffset) > CoreUtils.pxToDp(80)) {
				if (newTopScrollOffset < oldTopScrollOffset) {
					navigationView.shrink();
				} else if (newTopScrollOffset > oldTopScrollOffset) {
					navigationView.enlarge();
				}
			}
		}
	}

	public void goBack() {
		onBackPressed();
	}

	/**
	 * Reads the name of the top back stack entry and looks the fragment up by that tag, which
	 * works because most transactions here use the same string for both. Throws when the back
	 * stack is empty.
	 */
	public Fragment getTopFragment(){
		FragmentManager.BackStackEntry entry = getSupportFragmentManager().getBackStackEntryAt(getSupportFragmentManager().getBackStackEntryCount() - 1);
		Fragment fragment = getSupportFragmentManager().findFragmentByTag(entry.getName());
		return fragment;
	}

	/**
	 * True for the three phone checkout steps; onBackPressed uses it to send a login screen
	 * restored over checkout back to the basket.
	 */
	public boolean isCheckoutStep(Fragment fragment){
		return fragment instanceof CheckoutMainFragment || fragment instanceof CheckoutDeliveryFragment || fragment instanceof CheckoutPaymentFragment;
	}

	/**
	 * Runs a chain of special cases for the top fragment, and any of them may consume the press
	 * and return. If none does, it prepares the fragment that will be revealed (tab, panels, bars,
	 * reload) and lets super.onBackPressed pop the back stack. Exceptions are logged and still
	 * fall through to the default pop.
	 */
	@Override
	public void onBackPressed() {

		try {

			// on phones a visible progress overlay blocks navigation
			if (!CoreUtils.isTablet()) {
				boolean done = isProgressOverlayVisible();
				if (done) {
					return;
				}
			}

			// Every press that gets past the overlay check re-expands the navigation view and
			// reshows the center popover holder, even when a later branch consumes the press.
			navigationView.enlarge();
			setCenterPopoverVisible(true);

			// An open tablet hint list is closed first, and that consumes the press.
			if (searchHintsLayout != null && searchHintsLayout.getVisibility() == View.VISIBLE) {
				searchHintsLayout.setVisibility(View.GONE);
				navigationView.requestFocusOnItem();
				return;
			}


			// With a single entry left (the main screen), the press goes to the exit confirmation
			// in the else branch.
			if (getSupportFragmentManager().getBackStackEntryCount() > 1) {

				Fragment topFragment = getTopFragment();
				// The check screen decides itself whether and how to close.
				if (topFragment instanceof NewCheckFragment) {
					final NewCheckFragment f = (NewCheckFragment) topFragment;
					f.onCloseRequested();
					return;
				}
				// OneClickCheckFragment_ is the concrete class that showCheck creates;
				// popTwoScreens also removes the step below it.
				if(topFragment instanceof OneClickCheckFragment_){
					((OneClickCheckFragment) topFragment).popTwoScreens();
					return;
				}
				// Only consumes the press when a drawer was actually open; otherwise handling
				// continues.
				if(topFragment instanceof CommentsFragment){
					if(((CommentsFragment) topFragment).closeDrawerIfOpen()){
						return;
					}
				}
				// A popover hosting the one-click check has its own entry popped here, and the
				// rest of the method still runs, including the default pop at the end.
				if(topFragment instanceof TabletCenterPopover){
					if(OneClickCheckFragment_.class.getCanonicalName().equals(((TabletCenterPopover) topFragment).fragmentTag)){
						FragmentManager manager = getSupportFragmentManager();
						manager.popBackStack(manager.getBackStackEntryAt(manager.getBackStackEntryCount() - 1).getName(), 1);
					}
				}
				// On tablets the payment page asks for confirmation instead of closing; on phones
				// it is popped like any other screen.
				if (topFragment instanceof NewPaymentHtmlFragment) {
					if(CoreUtils.isTablet()) {
						((NewPaymentHtmlFragment) topFragment).showCancelDialog();
						return;
					}
				}

				// A tablet list that was shrunk from a list view returns to its list state before
				// anything is popped.
				if (topFragment instanceof BaseItemsListFragmentTablet) {
					if(((BaseItemsListFragmentTablet) topFragment).isShrinkFromList() && ((BaseItemsListFragmentTablet) topFragment).cameFromList()) {
						((BaseItemsListFragmentTablet) topFragment).showList();
						return;
					}
				}
				// tablet checkout screens keep their own nested back stack
				if (topFragment instanceof UpdatedCheckoutFragmentTablet || topFragment instanceof MakePreorderFragmentTablet){
					// While the child stack has more than two entries, back pops one child step;
					// at two or fewer, the whole checkout or preorder screen is left.
					FragmentManager childManager = topFragment.getChildFragmentManager();
					if(childManager.getBackStackEntryCount() > 2){
						childManager.popBackStack();
						return;
					}

				}

				// Index count - 2 is the entry that will be visible after this press; the count is
				// at least 2 in this branch.
				int backStackTag = getSupportFragmentManager().getBackStackEntryCount() - 2;
				FragmentManager.BackStackEntry prevBackStackEntry = getSupportFragmentManager().getBackStackEntryAt(backStackTag);
				Fragment prevFragment = getSupportFragmentManager().findFragmentByTag(prevBackStackEntry.getName());
				// leaving the login screen opened from a preorder without an active account skips the preorder too
				if (topFragment instanceof ProfileFragment && (prevFragment instanceof MakePreorderFragment)){
					// An account counts as active only with a non-empty user id and the confirmed
					// flag. Otherwise the pop goes inclusively to the entry below the login
					// screen, so the login and the preorder screen are both removed.
					String userId = UserSettingsManager.getInstance().getString(UserSettingsManager.SettingsKeys.USER_ID);
					boolean userIsConfirmed = UserSettingsManager.getInstance().getBoolean(UserSettingsManager.SettingsKeys.USER_IS_CONFIRMED);

					if(userId == null || userId.isEmpty() || !userIsConfirmed){
						FragmentManager manager = getSupportFragmentManager();
						manager.popBackStack(manager.getBackStackEntryAt(manager.getBackStackEntryCount() - 2).getName(), 1);
						return;
					}
				}
				// A login screen restored over a checkout step returns to the basket: flag 0 pops
				// everything above the basket entry and keeps the basket.
				if ( isCheckoutStep(prevFragment) && (topFragment instanceof ProfileFragment ) && ((ProfileFragment) topFragment).restoredFromBackStack) {
					getSupportFragmentManager().popBackStack(NewBasketFragment.class.getCanonicalName(), 0);
					return;
				}

				// From here the press pops normally, and this block prepares the revealed
				// navigation fragment before super.onBackPressed runs.
				if (prevFragment instanceof NavigationFragment){
					NavigationFragment navFrag = (NavigationFragment) prevFragment;
					// Leaving a tablet checkout or preorder screen brings back the navigation and
					// tab bar that those screens hide.
					if (topFragment instanceof UpdatedCheckoutFragmentTablet || topFragment instanceof MakePreorderFragmentTablet){
						setBottomNavVisible(true);
					}
					// Checkout screens keep the bottom bar hidden, and so does a center popover
					// closing over a tablet checkout; any other revealed screen shows it.
					if (navFrag.isCheckoutFragment) {
						animateBottomBar(false);
					} else {
						if (topFragment instanceof TabletCenterPopover && (prevFragment instanceof UpdatedCheckoutFragmentTablet || topFragment instanceof MakePreorderFragmentTablet)) {
							animateBottomBar(false);
						}else{
							animateBottomBar(true);
						}
					}
					// These flags tell the revealed fragment that it is coming back from the stack
					// and that its analytics event should be sent again.
					navFrag.restoredFromBackStack = true;
					navFrag.dataForGoogleTagWasSended = false;
					// Only primary tab screens become currentFragment, matching what the show
					// methods store.
					if (navFrag.isPrimary) {
						currentFragment = navFrag;
					} else {
						currentFragment = null;
					}
					currentTab = navFrag.tabName;
					tabBar.setCurrentTab(currentTab);

					// The right panel stays open only when the revealed fragment itself lives
					// there. A revealed basket or availability screen reopens in the wider basket
					// panel and, through pendingBasketRefresh, refreshes once that panel has
					// opened.
					if (!navFrag.addedOnTabletRightPanel) {
						hideRightPanel();
					} else {
						if (CoreUtils.isTablet() && (prevFragment instanceof NewBasketFragment || prevFragment instanceof AvailabilitiesFragment)) {
							pendingBasketRefresh = true;
							showBasketPanel();
						} else {
							showRightPanel();
						}
					}

					// On tablets the navbar's basket button stays selected only while the revealed
					// screen is the basket or the availability screen.
					if (CoreUtils.isTablet()) {
						if (prevFragment instanceof NewBasketFragment || prevFragment instanceof AvailabilitiesFragment) {
							NavigationFragment navigationFragment = (NavigationFragment) prevFragment;
							NavigationFragment.navbarSecondRightTabletItem.setBasketButtonSelected(true);
						} else {
							navigationView.deselectBasket();
						}
					}

					// On phones the main screen drives the navigation view itself, except when it
					// is reached again by leaving the phone catalog.
					if (!CoreUtils.isTablet()) {
						if ((topFragment instanceof CatalogFragmentPhone) && (prevFragment instanceof MainScreenFragment)) {
							((MainScreenFragment) prevFragment).setModifyNavBar(false);
						} else if ((prevFragment instanceof MainScreenFragment)) {
							((MainScreenFragment) prevFragment).setModifyNavBar(true);
						}
					}

					// Revealed lottery, favourites and chat screens load their content again when
					// they come back to the front.
					if (prevFragment instanceof LotteryFragment_) {
						((LotteryFragment) prevFragment).loadLottery();
					} else if (prevFragment instanceof FavoritesFragmentTablet) {
						((FavoritesFragmentTablet) prevFragment).reloadFavorites();
					} else if (prevFragment instanceof ChatFragmentTabletRedisign) {
						((ChatFragmentTabletRedisign) prevFragment).loadDialog();
					}
				}

				FragmentManager.BackStackEntry lastBackStackEntry = getSupportFragmentManager().getBackStackEntryAt(getSupportFragmentManager().getBackStackEntryCount() - 1);
				Fragment lastFragment = getSupportFragmentManager().findFragmentByTag(lastBackStackEntry.getName());
				CoreUtils.logDebug(TAG, "NA goBack");
				// After the unsupported-region dialog opened the location groups screen, back does
				// nothing there until resetCityChangeFlag lifts the block, so a region has to be
				// chosen.
				if(lastFragment instanceof LocationGroupsFragment){
					if(locationGroupsOpened){
						return;
					}
				}
				// Leaving the tablet avatar editor unlocks the drawer that showCreateUserImage
				// locked open.
				if(CoreUtils.isTablet() && lastFragment instanceof CreateUserImageFragment){
					rightPanel.setDrawerLockMode(DrawerLayout.LOCK_MODE_UNLOCKED);
				}else if (lastFragment instanceof TabletCenterPopover) {
					// A popover with inner history pops one inner screen instead of being removed,
					// unless its top screen is the check screen.
					final TabletCenterPopover topPopover = (TabletCenterPopover) lastFragment;
					Fragment tabFragment = topPopover.getTopFragment();
					if (topPopover.canGoBack() && tabFragment != null && !(tabFragment instanceof NewCheckFragment)) {
						topPopover.popFragment();
						return;
					}
				} else if(lastFragment instanceof VideoGalleryFragment){
					((VideoGalleryFragment) lastFragment).setVideoInFullscreenModeOff(false);
				}

			} else {

				// a second back press within three seconds closes the app
				if ((System.currentTimeMillis() - lastBackPressTime) <= 3000L) {
					// finish ends the activity directly instead of popping the last entry.
					finish();
				} else {
					// The first press only records the time and shows the hint; a press more than
					// 3000 ms later starts the window again.
					lastBackPressTime = System.currentTimeMillis();
					CoreUtils.showSnackbar("Нажмите еще раз для выхода из приложения");
				}
				return;

			}
		} catch (Exception e) {
			// Any exception in the chain is logged and the press then falls through to the default
			// pop below.
			CoreUtils.logDebug(TAG, e.getMessage());
		}

		// Pops the top back stack entry, or finishes the activity when the stack is empty.
		super.onBackPressed();
	}

	/**
	 * Runs when the tablet drawer closes: it pops every consecutive top entry added to the right
	 * panel, then restores tab, currentFragment and panel state from the first entry below them.
	 * With [main(0), list(1), profile(2, panel), settings(3, panel)] it pops settings, sees
	 * profile at index 2 and continues, pops profile, sees list at index 1 and stops. The loop
	 * never inspects below index 0.
	 */
	private void popRightPanelFragments() {

		int backStackTag = getSupportFragmentManager().getBackStackEntryCount() - 1;
		FragmentManager.BackStackEntry backStackEntry = getSupportFragmentManager().getBackStackEntryAt(backStackTag);
		Fragment topViewOnRightPanel = getSupportFragmentManager().findFragmentByTag(backStackEntry.getName());
		// If the top entry is not a right-panel screen, nothing belongs to the drawer and nothing
		// is popped.
		if (!(topViewOnRightPanel instanceof NavigationFragment && ((NavigationFragment) topViewOnRightPanel).addedOnTabletRightPanel)) {
			return;
		}

		Fragment nextFragmentInBackStack;
		do {
			// Popping immediately keeps the back stack count in step with backStackTag for the
			// next lookup.
			getSupportFragmentManager().popBackStackImmediate();

			backStackTag -= 1;
			FragmentManager.BackStackEntry backStackEntry1 = getSupportFragmentManager().getBackStackEntryAt(backStackTag);
			nextFragmentInBackStack = getSupportFragmentManager().findFragmentByTag(backStackEntry1.getName());
		} while (nextFragmentInBackStack instanceof NavigationFragment && ((NavigationFragment) nextFragmentInBackStack).addedOnTabletRightPanel && backStackTag > 0);

		// The loop usually stops at a screen outside the panel, so hideRightPanel runs; the else
		// branch covers stopping at index 0 while still on a panel screen.
		if (nextFragmentInBackStack instanceof NavigationFragment) {
			NavigationFragment destFrag = (NavigationFragment) nextFragmentInBackStack;
			if (destFrag.isPrimary) {
				currentFragment = destFrag;
			} else {
				currentFragment = null;
			}
			destFrag.restoredFromBackStack = true;
			destFrag.dataForGoogleTagWasSended = false;
			currentTab = destFrag.tabName;
			tabBar.setCurrentTab(currentTab);
			if (!destFrag.addedOnTabletRightPanel) {
				hideRightPanel();
			} else {
				if (nextFragmentInBackStack instanceof NewBasketFragment || nextFragmentInBackStack instanceof AvailabilitiesFragment) {
					showBasketPanel();
				} else {
					showRightPanel();
				}
			}
		}

		// The basket selection is always cleared here, even when the revealed screen is the
		// basket.
		navigationView.deselectBasket();

		if (nextFragmentInBackStack instanceof LotteryFragment_) {
			((LotteryFragment) nextFragmentInBackStack).loadLottery();
		} else if (nextFragmentInBackStack instanceof FavoritesFragmentTablet) {
			((FavoritesFragmentTablet) nextFragmentInBackStack).reloadFavorites();
		} else if (nextFragmentInBackStack instanceof ChatFragmentTabletRedisign) {
			((ChatFragmentTabletRedisign) nextFragmentInBackStack).loadDialog();
		}

		// A popover left on top afterwards also steps back one inner screen.
		FragmentManager.BackStackEntry topBackStackEntry = getSupportFragmentManager().getBackStackEntryAt(getSupportFragmentManager().getBackStackEntryCount() - 1);
		Fragment topFragment = getSupportFragmentManager().findFragmentByTag(topBackStackEntry.getName());
		if (topFragment instanceof TabletCenterPopover) {
			TabletCenterPopover topPopover = (TabletCenterPopover) topFragment;
			if (topPopover.canGoBack()) {
				topPopover.popFragment();
			}
		}
	}

	/**
	 * Used before a right-panel screen opens: a popover on top is dismissed through goBack, and a
	 * navigation fragment on top re-applies its navigation view. On tablets the tab is taken from
	 * that fragment before the tab bar is updated.
	 */
	public void syncTabWithTopFragment() {
		Fragment topFragment = getCurrentFragment();
		if (topFragment != null) {
			if(topFragment instanceof TabletCenterPopover){
				goBack();
			}
			if (topFragment instanceof NavigationFragment) {
				((NavigationFragment) topFragment).adjustNavigationView();
				if(CoreUtils.isTablet()){
					currentTab = ((NavigationFragment) topFragment).tabName;
				}
			}
			tabBar.setCurrentTab(currentTab);
		}
	}

	public View getFragmentsPlaceholder() {
		return fragmentsPlaceholder;
	}

	/**
	 * Removes the BELOW rule and pins the placeholder to the parent's top, so content can run
	 * under the navigation view. The layout is requested only when the rule was actually set,
	 * since getRules reports 0 for an unset rule.
	 */
	public void resetFragmentsBottomOffset() {
		RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) fragmentsPlaceholder.getLayoutParams();
		int[] rules = params.getRules();
		if (rules[RelativeLayout.BELOW] != 0) {
			params.addRule(RelativeLayout.BELOW, 0);
			params.addRule(RelativeLayout.ALIGN_PARENT_TOP, 1);
			fragmentsPlaceholder.requestLayout();
		}
	}

	/**
	 * The opposite of resetFragmentsBottomOffset: the placeholder is placed below navigationView,
	 * again with a relayout only when the rule changes.
	 */
	public void anchorFragmentsToNavigation() {
		RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) fragmentsPlaceholder.getLayoutParams();
		int[] rules = params.getRules();
		if (rules[RelativeLayout.BELOW] != navigationView.getId()) {
			params.addRule(RelativeLayout.BELOW, navigationView.getId());
			params.addRule(RelativeLayout.ALIGN_PARENT_TOP, 0);
			fragmentsPlaceholder.requestLayout();
		}
	}

	/**
	 * Hides or shows both bars at once. On phones the placeholder's bottom margin becomes 0 or
	 * tab_bar_height so content never sits under a hidden bar or behind a visible one; the
	 * parameter class depends on the parent layout, hence the three casts.
	 */
	public void setBottomNavVisible(boolean visible) {
		if (!visible) {
			tabBar.setVisibility(View.GONE);
			navigationView.setVisibility(View.GONE);
			if (!CoreUtils.isTablet()) {
				if (fragmentsPlaceholder.getLayoutParams() instanceof FrameLayout.LayoutParams) {
					((FrameLayout.LayoutParams) fragmentsPlaceholder.getLayoutParams()).bottomMargin = 0;
				} else if (fragmentsPlaceholder.getLayoutParams() instanceof DrawerLayout.LayoutParams) {
					((DrawerLayout.LayoutParams) fragmentsPlaceholder.getLayoutParams()).bottomMargin = 0;
				} else {
					((RelativeLayout.LayoutParams) fragmentsPlaceholder.getLayoutParams()).bottomMargin = 0;
				}
			}
		} else {
			if (navigationView.getVisibility() != View.VISIBLE) {
				navigationView.setVisibility(View.VISIBLE);
			}
			if (tabBar.getVisibility() != View.VISIBLE) {
				tabBar.setVisibility(View.VISIBLE);
			}

			if (!CoreUtils.isTablet()) {
				if (fragmentsPlaceholder.getLayoutParams() instanceof FrameLayout.LayoutParams) {
					((FrameLayout.LayoutParams) fragmentsPlaceholder.getLayoutParams()).bottomMargin = (int) getResources().getDimension(R.dimen.tab_bar_height);
				} else if (fragmentsPlaceholder.getLayoutParams() instanceof DrawerLayout.LayoutParams) {
					((DrawerLayout.LayoutParams) fragmentsPlaceholder.getLayoutParams()).bottomMargin = (int) getResources().getDimension(R.dimen.tab_bar_height);
				} else {
					((RelativeLayout.LayoutParams) fragmentsPlaceholder.getLayoutParams()).bottomMargin = (int) getResources().getDimension(R.dimen.tab_bar_height);
				}
			}
		}

		fragmentsPlaceholder.requestLayout();
	}

	public void disableNavigationClicks() {
		navigationView.setClickable(false);
	}

	public void enableNavigationClicks() {
		navigationView.setClickable(true);
	}

	/**
	 * On tablets the tab bar only toggles visibility. On phones the margin is set at once and then
	 * the slide animation starts, so content resizes immediately while the bar slides; a layout is
	 * requested only when the margin really changed.
	 */
	public void animateBottomBar(boolean show) {

		// works like setBottomNavVisible, but animates the tab bar on phones
		RelativeLayout.LayoutParams layoutParams;

		boolean changedLayout = false;

		if (!show) {
			if (CoreUtils.isTablet()) {
				tabBar.setVisibility(View.GONE);
			}

			if (!CoreUtils.isTablet()) {
				layoutParams = (RelativeLayout.LayoutParams) fragmentsPlaceholder.getLayoutParams();
				if (layoutParams.bottomMargin != 0) {
					layoutParams.bottomMargin = 0;
					changedLayout = true;
				}
				NavigationActivity.getInstance().hideTabBar();
			}
		} else {
			if (CoreUtils.isTablet()) {
				tabBar.setVisibility(View.VISIBLE);
			}

			if (!CoreUtils.isTablet()) {
				layoutParams = (RelativeLayout.LayoutParams) fragmentsPlaceholder.getLayoutParams();
				if (layoutParams.bottomMargin != (int) getResources().getDimension(R.dimen.tab_bar_height)) {
					layoutParams.bottomMargin = (int) getResources().getDimension(R.dimen.tab_bar_height);
					changedLayout = true;
				}
				NavigationActivity.getInstance().showTabBar();
			}
		}

		if (changedLayout) {
			fragmentsPlaceholder.requestLayout();
		}
	}

	/**
	 * On tablets the basket count goes to the navbar's basket item rather than the tab bar. tabBar
	 * is checked for null because badge updates can arrive after onDestroy has cleared it.
	 */
	public void setTabBadge(TabBarView.TabName tab, int counter) {
		if (CoreUtils.isTablet()) {
			if (tab == TabBarView.TabName.BASKET) {
				NavigationFragment.navbarSecondRightTabletItem.setBasketItemsCount(counter);
			} else if (tabBar != null) {
				tabBar.setBadgeCount(tab, counter);
			}
		} else {
			if (tabBar != null) {
				tabBar.setBadgeCount(tab, counter);
			}
		}
	}

	/**
	 * Lets fragments ask the tab bar to rebuild its tabs; a no-op after onDestroy.
	 */
	public void onTabsChanged() {
		if (tabBar != null) {
			tabBar.onTabsUpdated();
		}
	}

	/**
	 * Acts only when a panel is open or the basket panel was requested. basketPanelShown is
	 * cleared at once, but the drawer closes 200 ms later on a fresh Handler (5 is Gravity.RIGHT),
	 * and onDrawerClosed then pops the panel's fragments.
	 */
	public void hideRightPanel() {
		if (CoreUtils.isTablet()) {
			if (rightPanelOpen || basketPanelShown) {
				CoreUtils.logDebug(TAG, "hideRightPanel Mode");
				basketPanelShown = false;
				navigationView.deselectBasket();
				new Handler().postDelayed(new Runnable() {
					@Override
					public void run() {
						rightPanel.closeDrawer(5);
						rightPanel.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED);
					}
				}, 200L);

			}
		}
	}

	/**
	 * Opens a 400 dp panel, closing any open one first; nothing happens when a standard panel is
	 * already open. The opening is delayed 200 ms so it comes after the close that hideRightPanel
	 * posts, and a login screen on top reloads once the drawer has opened.
	 */
	public void showRightPanel() {
		if (CoreUtils.isTablet()) {
			if (!rightPanelOpen || basketPanelShown) {
				hideRightPanel();
				DrawerLayout.LayoutParams params = (DrawerLayout.LayoutParams) rightPanelHolder.getLayoutParams();
				params.width = CoreUtils.dpToPx(400.0);
				rightPanelHolder.setLayoutParams(params);
				rightPanel.invalidate();
				new Handler().postDelayed(new Runnable() {
					@Override
					public void run() {
						rightPanel.openDrawer(5);
						rightPanel.setDrawerLockMode(DrawerLayout.LOCK_MODE_UNLOCKED);

						Fragment topFragment = getCurrentFragment();
						if (topFragment != null && (topFragment instanceof ProfileFragment)) {
							((ProfileFragment) topFragment).reload();
						}
					}
				}, 200L);

			}
		}
	}

	/**
	 * Opens a 500 dp panel for the basket. The pendingBasketRefresh flag set in onBackPressed
	 * makes a revealed basket refresh exactly once after opening, and the flag is cleared before
	 * the refresh.
	 */
	public void showBasketPanel() {

		if (CoreUtils.isTablet()) {
			if (!basketPanelShown) {
				hideRightPanel();
				basketPanelShown = true;
				DrawerLayout.LayoutParams params = (DrawerLayout.LayoutParams) rightPanelHolder.getLayoutParams();
				params.width = CoreUtils.dpToPx(500.0);
				rightPanelHolder.setLayoutParams(params);
				rightPanel.invalidate();
				CoreUtils.logDebug(TAG, "ShowRightPanel in BasketMode");
				new Handler().postDelayed(new Runnable() {
					@Override
					public void run() {
						rightPanel.openDrawer(5);
						rightPanel.setDrawerLockMode(DrawerLayout.LOCK_MODE_UNLOCKED);
						Fragment topFragment = getCurrentFragment();
						if (topFragment != null && (topFragment instanceof NewBasketFragment)) {
							if (pendingBasketRefresh) {
								pendingBasketRefresh = false;
								((NewBasketFragment) topFragment).refresh();
							}
						}
					}
				}, 200L);
			}
		}
	}

	/**
	 * Forwards a view to the drawer's horizontal-view list; a no-op on phones where rightPanel is
	 * null.
	 */
	public void registerViewInRightPanel(View view) {
		if (rightPanel != null) {
			rightPanel.addHorizontalView(view);
		}
	}

	public void clearRightPanelViews() {
		if (rightPanel != null) {
			rightPanel.clearHorizontalViews();
		}
	}

	/**
	 * Removes the 44 dp top offset that setRightPanelTopMargin applies; tablet only, since
	 * rightPanel has to be non-null.
	 */
	public void resetRightPanelTopMargin() {
		FrameLayout.LayoutParams layoutParams = (FrameLayout.LayoutParams) rightPanel.getLayoutParams();
		layoutParams.topMargin = 0;
		rightPanel.setLayoutParams(layoutParams);
	}

	public void setRightPanelTopMargin() {
		FrameLayout.LayoutParams layoutParams = (FrameLayout.LayoutParams) rightPanel.getLayoutParams();
		layoutParams.topMargin = CoreUtils.dpToPx(44.0);
		rightPanel.setLayoutParams(layoutParams);
	}

	// returns the fragment already registered under the class name or a new instance
	@SuppressWarnings("unchecked")
	public static <T> T getOrCreateFragment(Class<T> fragmentClass) {
		// Reusing an instance returns a fragment that may still be in the back stack, with its
		// state, and the caller then adds it again. newInstance needs a public no-argument
		// constructor, and any failure returns null, which the callers do not check.
		Object result;
		try {
			String tag = fragmentClass.getCanonicalName();
			result = getInstance().getSupportFragmentManager().findFragmentByTag(tag);
			if (result == null){
				result = fragmentClass.newInstance();
			}
		} catch (Exception e) {
			e.printStackTrace();
			result = null;
		}

		return (T) result;
	}

	/**
	 * The fragment of the top back stack entry, or null when the stack is empty or no activity
	 * exists, since every Throwable is swallowed.
	 */
	public static Fragment getCurrentFragment() {
		Fragment fragment = null;
		try {
			FragmentManager manager = instance.getSupportFragmentManager();
			fragment = manager.findFragmentByTag(manager.getBackStackEntryAt(manager.getBackStackEntryCount() - 1).getName());
		} catch (Throwable t) {
		}
		return fragment;
	}

	/**
	 * The central push: it closes the right panel, shows or hides the bottom bar by fragment type,
	 * closes an open tablet catalog and popover, then replaces the placeholder's content and adds
	 * a back stack entry named after the class. commitAllowingStateLoss lets this run even after
	 * the state has been saved.
	 */
	private void addFragment(NavigationFragment fragment) {
		try {
			if (rightPanelOpen || basketPanelShown) {
				hideRightPanel();
			}

			// Checkout screens hide the bar, except the login screen and the two card screens that
			// a checkout can open.
			if ((fragment.isCheckoutFragment && !(fragment instanceof ProfileFragment) && !(fragment instanceof ConfirmPhoneForCardFragment) && !(fragment instanceof ChooseCardActivationFragment))) {
				animateBottomBar(false);
			} else {
				animateBottomBar(true);
			}
			// on tablets an open catalog is closed before another screen is added
			FragmentManager manager = getSupportFragmentManager();
			if (manager.getBackStackEntryCount() != 0) {

				FragmentManager.BackStackEntry entry = manager.getBackStackEntryAt(manager.getBackStackEntryCount() - 1);
				String topFragmentTag = entry.getName();
				Fragment topFragment = manager.findFragmentByTag(topFragmentTag);
				if (topFragment instanceof CatalogFragment) {
					if (CoreUtils.isTablet()) {
						// super.onBackPressed bypasses this class's override, so the catalog entry
						// is popped without any of the special cases.
						super.onBackPressed();
					}
				}

			}
			if (CoreUtils.isTablet()) {
				closeTabletPopover();
			}
			FragmentTransaction fragmentTransaction = manager.beginTransaction();
			// Using one string for the entry name and the tag lets getTopFragment and
			// onBackPressed find this fragment from its entry.
			fragmentTransaction.addToBackStack(fragment.getClass().getCanonicalName());
			fragmentTransaction.replace(R.id.fragments_placeholder, fragment, fragment.getClass().getCanonicalName());
			fragmentTransaction.commitAllowingStateLoss();
			// Records the tab that was active when the screen opened so back navigation can
			// restore it; the commit is asynchronous, so these fields are set before the fragment
			// is attached.
			fragment.tabName = currentTab;
			fragment.restoredFromBackStack = false;
			fragment.dataForGoogleTagWasSended = false;
			navigationView.enlarge();
		} catch (Exception e) {
			CoreUtils.logDebug(TAG, "addFragment exception !!! " + e.toString());
		}
	}

	/**
	 * Shows a fragment in the single TabletCenterPopover: an existing popover puts it onto its own
	 * inner stack, otherwise a new popover is added with one back stack entry. One-click buy and
	 * one-click check are set to fill the screen.
	 */
	private void showTabletPopover(BaseFragment fragment) {
		if (rightPanelOpen) {
			hideRightPanel();
		}

		if (fragment instanceof NavigationFragment) {
			((NavigationFragment) fragment).setAddedAsTabletCenterPopover(true);
			((NavigationFragment) fragment).setModifyNavBar(false);
		}
		String popoverTag = TabletCenterPopover.class.getCanonicalName();

		NavigationActivity activity = NavigationActivity.getInstance();
		TabletCenterPopover popover = (TabletCenterPopover) activity.getSupportFragmentManager().findFragmentByTag(popoverTag);

		if (popover != null) {
			if (fragment instanceof OneClickBuyFragment || fragment instanceof OneClickCheckFragment) {
				popover.setFitToScreen(true);
			}
			popover.showFragment(fragment);
		} else {
			popover = new TabletCenterPopover();
			if (fragment instanceof OneClickBuyFragment || fragment instanceof OneClickCheckFragment) {
				popover.setFitToScreen(true);
			}
			popover.showFragment(fragment);
			FragmentTransaction fragmentTransaction = getSupportFragmentManager().beginTransaction();
			fragmentTransaction.addToBackStack(popover.getClass().getCanonicalName());
			fragmentTransaction.replace(R.id.tablet_center_popover_fragments_holder, popover, popover.getClass().getCanonicalName());
			fragmentTransaction.commitAllowingStateLoss();
		}
	}

	/**
	 * Tablet only; on phones it does nothing. A popover on top is dismissed first, the fragment is
	 * marked as a right-panel screen so back handling and popRightPanelFragments recognise it, the
	 * panel opens at the matching width, and the fragment goes into the drawer's holder with its
	 * own back stack entry.
	 */
	private void showRightPanelFragment(BaseFragment fragment) {

		if (CoreUtils.isTablet()) {

			Fragment topFragment = getCurrentFragment();
			if (topFragment != null && (
					(topFragment instanceof NavigationFragment && ((NavigationFragment) topFragment).addedAsTabletCenterPopover)
							|| topFragment instanceof TabletCenterPopover)
					) {
				syncTabWithTopFragment();
			}

			if (fragment instanceof NavigationFragment) {
				((NavigationFragment) fragment).setModifyNavBar(false);
				((NavigationFragment) fragment).setAddedOnTabletRightPanel(true);
			}

			if (fragment instanceof NewBasketFragment || fragment instanceof AvailabilitiesFragment) {
				showBasketPanel();
			} else {
				showRightPanel();
			}
			FragmentTransaction fragmentTransaction = getSupportFragmentManager().beginTransaction();
			fragmentTransaction.addToBackStack(fragment.getClass().getCanonicalName());
			fragmentTransaction.replace(R.id.right_panel_fragments_holder, fragment, fragment.getClass().getCanonicalName());
			fragmentTransaction.commitAllowingStateLoss();
		}
	}

	/**
	 * Removes the fragment and pops one entry: tablets pop asynchronously, phones at once. On
	 * tablets updateTabFromBackStack therefore still sees the stack from before the pop when it
	 * picks the second entry from the top.
	 */
	public void removeFragment(Fragment fragment) {
		FragmentManager manager = getSupportFragmentManager();
		FragmentTransaction fragmentTransaction = manager.beginTransaction();
		fragmentTransaction.remove(fragment);
		fragmentTransaction.commitAllowingStateLoss();
		if (CoreUtils.isTablet()) {
			manager.popBackStack();
		} else {
			manager.popBackStackImmediate();
		}
		updateTabFromBackStack();
	}

	/**
	 * Pops the top entry inclusively by name, which also removes any entries above an earlier
	 * entry with the same name.
	 */
	public void popCurrentFragment() {
		FragmentManager manager = getSupportFragmentManager();
		FragmentManager.BackStackEntry topBackStackEntry = manager.getBackStackEntryAt(manager.getBackStackEntryCount() - 1);
		manager.popBackStack(topBackStackEntry.getName(), 1);
	}


	/**
	 * Takes the tab from the second entry from the top; a fragment that is not a navigation
	 * fragment resets all tabs, and an index below 0 throws and is ignored.
	 */
	public void updateTabFromBackStack() {
		try {
			FragmentManager manager = getSupportFragmentManager();
			int backStackTag = manager.getBackStackEntryCount() - 2;
			FragmentManager.BackStackEntry backStackEntry = manager.getBackStackEntryAt(backStackTag);
			String tag = backStackEntry.getName();
			Fragment fragment = manager.findFragmentByTag(tag);
			if (fragment instanceof NavigationFragment) {
				currentTab = ((NavigationFragment) fragment).tabName;
				tabBar.setCurrentTab(currentTab);
			} else {
				tabBar.setCurrentTab(TabBarView.TabName.RESET_ALL_TABS);
			}
		} catch (Exception e) {

		}
	}

	/**
	 * Only a popover found by its tag is removed; without one nothing happens.
	 */
	public void closeTabletPopover() {
		String popoverTag = TabletCenterPopover.class.getCanonicalName();
		TabletCenterPopover popover = (TabletCenterPopover) getSupportFragmentManager().findFragmentByTag(popoverTag);
		if (popover != null) {
			removeFragment(popover);
		}
	}

	/**
	 * On a tablet whose catalog was never downloaded, the catalog load starts first with an empty
	 * listener. The main screen is always pushed as a new primary fragment on the items tab.
	 */
	public void showMainScreen() {
		if (CoreUtils.isTablet() && !UserSettingsManager.getInstance().getBoolean(UserSettingsManager.SettingsKeys.IS_CATALOG_DOWNLOADED)) {
			catalogDataModel.setListener(catalogListener);
			catalogDataModel.loadCatalog();
		}

		MainScreenFragment fragment = new MainScreenFragment();
		fragment.isPrimary = true;
		currentTab = TabBarView.TabName.ITEMS;
		tabBar.setCurrentTab(currentTab);
		if (!CoreUtils.isTablet()) {
			fragment.setModifyNavBar(true);
		}
		addFragment(fragment);
		currentFragment = fragment;

	}

	public TabBarView.TabName getCurrentTab() {
		return currentTab;
	}

	/**
	 * Opens a campaign banner as a secondary screen; a reused fragment gets the new banner before
	 * it is added.
	 */
	public void showCampaignBanner(String campaignCode, BannerInfo bannerInfo) {
		CampaignFragment fragment = NavigationActivity.getOrCreateFragment(CampaignFragment.class);
		fragment.setBanner(bannerInfo, campaignCode);
		addFragment(fragment);
		currentFragment = null;
	}

	public void showCampaignsList(String campaignCode) {
		CampaignsListFragment fragment = new CampaignsListFragment();
		fragment.isPrimary = true;
		fragment.setCampaignCode(campaignCode);
		currentTab = TabBarView.TabName.CAMPAIGNS;
		tabBar.setCurrentTab(currentTab);
		addFragment(fragment);
		currentFragment = fragment;
	}

	/**
	 * Returns early when the login screen is already on top, so it is not stacked twice. The
	 * pending values let the login screen continue to the intended action after signing in.
	 */
	public void showProfile(boolean hasPendingUserId, boolean hasPendingCoupon, ItemCard pendingItem) {
		Fragment topFragment = getCurrentFragment();
		if (topFragment != null && topFragment instanceof ProfileFragment) {
			return;
		}
		ProfileFragment fragment = NavigationActivity.getOrCreateFragment(ProfileFragment.class);
		fragment.setPendingNavigation(hasPendingUserId, hasPendingCoupon, pendingItem);
		if (!CoreUtils.isTablet()) {
			// Most show methods follow this split: phones push into the main placeholder, tablets
			// open the right panel, and currentFragment is cleared because the screen is not a
			// primary tab.
			addFragment(fragment);
		} else {
			showRightPanelFragment(fragment);
		}

		currentFragment = null;
	}

	public void showProfileForItem(boolean hasPendingUserId, ItemCard item) {
		Fragment topFragment = getCurrentFragment();
		if (topFragment != null && topFragment instanceof ProfileFragment) {
			return;
		}
		ProfileFragment fragment = NavigationActivity.getOrCreateFragment(ProfileFragment.class);
		// The item is passed as pending navigation so the login screen can return to it once the
		// account is confirmed.
		fragment.setShowItemIfConfirmed(hasPendingUserId);
		fragment.setPendingNavigation(true, false, item);
		if (!CoreUtils.isTablet()) {
			addFragment(fragment);
		} else {
			showRightPanelFragment(fragment);
		}
		currentFragment = null;
	}

	public void showRegistration() {
		RegistrationFragment fragment = NavigationActivity.getOrCreateFragment(RegistrationFragment.class);
		if (!CoreUtils.isTablet()) {
			addFragment(fragment);
		} else {
			showRightPanelFragment(fragment);
		}
		currentFragment = null;
	}

	public void showProfileSettings(UserInfoDescriptor userInfo) {
		ProfileSettingsFragment fragment = new ProfileSettingsFragment();
		fragment.setUserInfo(userInfo);
		if (!CoreUtils.isTablet()) {
			addFragment(fragment);
		} else {
			showRightPanelFragment(fragment);
		}
		currentFragment = null;
	}

	public void showConfirmChangeAction(String action, Observable<String> fetchCodeRequest, String verificationId, int delay) {
		ConfirmChangeActionFragment fragment = NavigationActivity.getOrCreateFragment(ConfirmChangeActionFragment.class);
		fragment.configure(action, fetchCodeRequest, verificationId, delay);
		if (!CoreUtils.isTablet()) {
			addFragment(fragment);
		} else {
			showRightPanelFragment(fragment);
		}
		currentFragment = null;
	}

	public void showChangePassword(UserInfoDescriptor userInfo) {
		ChangePasswordFragment fragment = NavigationActivity.getOrCreateFragment(ChangePasswordFragment.class);
		fragment.setUserInfo(userInfo);
		if (!CoreUtils.isTablet()) {
			addFragment(fragment);
		} else {
			showRightPanelFragment(fragment);
		}
		currentFragment = null;
	}

	public void showDeleteProfile() {
		DeleteProfileFragment fragment = new DeleteProfileFragment();
		if (!CoreUtils.isTablet()) {
			addFragment(fragment);
		} else {
			showRightPanelFragment(fragment);
		}
	}

	/**
	 * On tablets the drawer is locked open so it cannot be swiped closed while the image is being
	 * edited; onBackPressed unlocks it when this screen is left.
	 */
	public void showCreateUserImage(Bitmap bitmap, int width, int height) {
		CreateUserImageFragment fragment = NavigationActivity.getOrCreateFragment(CreateUserImageFragment.class);
		fragment.setSourceBitmap(bitmap);
		fragment.setTargetSize(width, height);
		if (!CoreUtils.isTablet()) {
			addFragment(fragment);
		} else {
			rightPanel.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_OPEN);
			showRightPanelFragment(fragment);
		}
		currentFragment = null;
	}

	public void showPasswordRecovery() {
		PasswordRecoveryListFragment fragment = NavigationActivity.getOrCreateFragment(PasswordRecoveryListFragment.class);
		if (!CoreUtils.isTablet()) {
			addFragment(fragment);
		} else {
			showRightPanelFragment(fragment);
		}
		currentFragment = null;
	}

	public void showRecoverPasswordByEmail() {
		RecoverPasswordByEmailFragment fragment = NavigationActivity.getOrCreateFragment(RecoverPasswordByEmailFragment.class);
		if (!CoreUtils.isTablet()) {
			addFragment(fragment);
		} else {
			showRightPanelFragment(fragment);
		}
		currentFragment = null;
	}

	public void showSignInWithSmsSetPhone() {
		SignInWithSMSSetPhoneFragment fragment = NavigationActivity.getOrCreateFragment(SignInWithSMSSetPhoneFragment.class);
		if (!CoreUtils.isTablet()) {
			addFragment(fragment);
		} else {
			showRightPanelFragment(fragment);
		}
		currentFragment = null;
	}

	public void showSignInWithSms(String phoneNumber) {
		SignInWithSMSFragment fragment = NavigationActivity.getOrCreateFragment(SignInWithSMSFragment.class);
		fragment.setPhone(phoneNumber);
		if (!CoreUtils.isTablet()) {
			addFragment(fragment);
		} else {
			showRightPanelFragment(fragment);
		}
		currentFragment = null;
	}

	public void showChooseCardActivation(UserInfoDescriptor userInfo, boolean isCheckoutFragment) {
		// The concrete ChooseCardActivationFragment_ is created. isCheckoutFragment is only ever
		// set to true here, so a reused instance keeps true from an earlier checkout visit.
		ChooseCardActivationFragment fragment = NavigationActivity.getOrCreateFragment(ChooseCardActivationFragment_.class);
		fragment.setUserInfo(userInfo);
		if (isCheckoutFragment) {
			fragment.isCheckoutFragment = true;
		}
		if (!CoreUtils.isTablet()) {
			addFragment(fragment);
		} else {
			showRightPanelFragment(fragment);
		}
		currentFragment = null;
	}

	public void showAddBonusCard() {
		AddBonusCardFragment fragment = NavigationActivity.getOrCreateFragment(AddBonusCardFragment.class);
		if (!CoreUtils.isTablet()) {
			addFragment(fragment);
		} else {
			showRightPanelFragment(fragment);
		}
		currentFragment = null;
	}

	public void showCreateVirtualCard() {
		CreateVirtualCardFragment fragment = NavigationActivity.getOrCreateFragment(CreateVirtualCardFragment_.class);
		if (!CoreUtils.isTablet()) {
			addFragment(fragment);
		} else {
			showRightPanelFragment(fragment);
		}
		currentFragment = null;
	}

	public void showConfirmPhoneForCard(UserInfoDescriptor userInfo, ConfirmPhoneForCardFragment.ConfirmationMode mode, boolean isCheckoutFragment) {
		// As with card activation, isCheckoutFragment is only raised here, and addFragment keeps
		// the bottom bar visible for this screen either way.
		ConfirmPhoneForCardFragment fragment = NavigationActivity.getOrCreateFragment(ConfirmPhoneForCardFragment.class);
		fragment.setUserInfo(userInfo);
		fragment.setMode(mode);
		if (isCheckoutFragment) {
			fragment.isCheckoutFragment = true;
		}
		if (!CoreUtils.isTablet()) {
			addFragment(fragment);
		} else {
			showRightPanelFragment(fragment);
		}
		currentFragment = null;
	}

	/**
	 * Always pushed through addFragment, also on tablets.
	 */
	public void showConfirmPaymentBonuses(int orderId) {
		ConfirmPaymentBonusesFragment fragment = NavigationActivity.getOrCreateFragment(ConfirmPaymentBonusesFragment.class);
		fragment.setOrderId(orderId);
		addFragment(fragment);
		currentFragment = null;
	}

	public void showBalanceBonusCard(UserInfoDescriptor userInfo) {
		BalanceBonusCardFragment fragment = NavigationActivity.getOrCreateFragment(BalanceBonusCardFragment.class);
		fragment.userInfo = userInfo;
		if (!CoreUtils.isTablet()) {
			addFragment(fragment);
		} else {
			showRightPanelFragment(fragment);
		}
		currentFragment = null;
	}

	public void showOrdersList() {
		OrdersListFragment fragment = NavigationActivity.getOrCreateFragment(OrdersListFragment.class);
		if (!CoreUtils.isTablet()) {
			addFragment(fragment);
		} else {
			showRightPanelFragment(fragment);
		}
		currentFragment = null;
	}

	public void showOrderDetails(String orderId, String status, UserInfoDescriptor userInfo) {
		OrderDetailsFragment fragment = new OrderDetailsFragment();
		fragment.setOrderData(orderId, status, userInfo);
		if (!CoreUtils.isTablet()) {
			addFragment(fragment);
		} else {
			showRightPanelFragment(fragment);
		}
		currentFragment = null;
	}

	public void showAddOrder() {
		AddOrderFragment fragment = NavigationActivity.getOrCreateFragment(AddOrderFragment.class);
		if (!CoreUtils.isTablet()) {
			addFragment(fragment);
		} else {
			showRightPanelFragment(fragment);
		}
		currentFragment = null;
	}

	/**
	 * Does nothing when the lottery is already the current primary screen; tablets have a game
	 * tab, phones show it under the items tab.
	 */
	public void showLottery() {
		LotteryFragment fragment = NavigationActivity.getOrCreateFragment(LotteryFragment_.class);
		if (fragment != currentFragment) {
			if (CoreUtils.isTablet()) {
				currentTab = TabBarView.TabName.GAME;
			} else {
				currentTab = TabBarView.TabName.ITEMS;
			}
			tabBar.setCurrentTab(currentTab);
			addFragment(fragment);
			currentFragment = fragment;
		}
	}

	/**
	 * On tablets a favourites screen already on top is not pushed again and the favourites tab is
	 * selected; on phones it is pushed each time.
	 */
	public void showFavorites() {
		NavigationFragment fragment;
		if (CoreUtils.isTablet()) {
			fragment = NavigationActivity.getOrCreateFragment(FavoritesFragmentTablet.class);

			if (getCurrentFragment() == fragment) {
				return;
			}

			currentTab = TabBarView.TabName.FAVORITES;
			tabBar.setCurrentTab(currentTab);
		} else {
			fragment = NavigationActivity.getOrCreateFragment(FavoritesFragmentPhone.class);
		}

		addFragment(fragment);
		currentFragment = null;
	}

	/**
	 * Opens comparison at the first page for the given category; onCompareSelected calls this when
	 * exactly one category is available.
	 */
	public void showCompare(CategoryForCompare category) {
		CompareFragment fragment = NavigationActivity.getOrCreateFragment(CompareFragment.class);
		fragment.setCategory(category);
		fragment.setBeginPageOfViewPager(0);
		addFragment(fragment);
		currentFragment = null;
	}

	public void showChooseCompareCategory() {
		ChooseCompareCategoryFragment fragment = NavigationActivity.getOrCreateFragment(ChooseCompareCategoryFragment.class);
		if (!CoreUtils.isTablet()) {
			addFragment(fragment);
		} else {
			showTabletPopover(fragment);
		}
		currentFragment = null;
	}

	public void showOrderStatus() {
		OrderStatusFragment_ fragment = new OrderStatusFragment_();
		if (!CoreUtils.isTablet()) {
			addFragment(fragment);
		} else {
			showRightPanelFragment(fragment);
		}
		currentFragment = null;
	}

	public void showLocationGroups() {
		LocationGroupsFragment fragment = NavigationActivity.getOrCreateFragment(LocationGroupsFragment.class);
		if (!CoreUtils.isTablet()) {
			addFragment(fragment);
		} else {
			showRightPanelFragment(fragment);
		}
		currentFragment = null;
	}

	public void showOrderReturnList() {
		OrderReturnListFragment fragment = NavigationActivity.getOrCreateFragment(OrderReturnListFragment.class);
		if (!CoreUtils.isTablet()) {
			addFragment(fragment);
		} else {
			showRightPanelFragment(fragment);
		}
		currentFragment = null;
	}

	/**
	 * Sends an analytics event with the order number before the return screen opens.
	 */
	public void showCreateOrderReturn(String orderNumber, ArrayList<ReturnGridMetrics> returnGridMetrics) {
		HashMap params = new HashMap<>();
		params.put("id", orderNumber);
		GoogleTagTracker.getInstance().sendOwoxEvent("Interactions", "click", "refund", null, orderNumber, null, null, null, null, null, null, null, null, params);
		CreateOrderReturnFragment fragment = NavigationActivity.getOrCreateFragment(CreateOrderReturnFragment.class);
		fragment.setOrderData(orderNumber, returnGridMetrics);
		if (!CoreUtils.isTablet()) {
			addFragment(fragment);
		} else {
			showRightPanelFragment(fragment);
		}
		currentFragment = null;
	}

	public void showAboutApplication() {
		AboutApplicationFragment fragment = NavigationActivity.getOrCreateFragment(AboutApplicationFragment.class);
		if (!CoreUtils.isTablet()) {
			addFragment(fragment);
		} else {
			showRightPanelFragment(fragment);
		}
		currentFragment = null;
	}

	/**
	 * The URL and screen name are set on a possibly reused fragment before it is added.
	 */
	public void showWebView(String url, String screenName) {
		WebViewFragment fragment = NavigationActivity.getOrCreateFragment(WebViewFragment.class);
		fragment.setScreenName(screenName);
		fragment.setPageUrl(url);
		addFragment(fragment);
		currentFragment = null;
	}

	/**
	 * Always creates a new list fragment; the tablet variant also gets the filter-button flag, and
	 * the items tab is selected.
	 */
	public void showItemsList(Category category, Category portal, boolean hasFilter, boolean goBack) {
		ItemsListFragmentInterface fragment;
		if (!CoreUtils.isTablet()) {
			fragment = new ItemsListFragmentPhone();
		} else {
			fragment = new ItemsListFragmentTablet();
			((ItemsListFragmentTablet) fragment).setFiltersButtonEnabled(hasFilter);
		}
		fragment.setCategory(category);
		fragment.setPortal(portal);
		fragment.setNeedDrawBackButtonInNavbar(goBack);
		currentTab = TabBarView.TabName.ITEMS;
		tabBar.setCurrentTab(currentTab);
		addFragment((NavigationFragment) fragment);
		currentFragment = null;
	}

	public void showAccessories(ItemCard itemCard, String resultScreenName) {
		AccesuarsListFragmentPhone fragment = NavigationActivity.getOrCreateFragment(AccesuarsListFragmentPhone.class);
		fragment.setItemCardForThisFragment(itemCard, resultScreenName);
		addFragment(fragment);
		currentFragment = null;
	}

	public void showModifications(ItemCard itemCard) {
		ModificationsListFragmentPhone fragment = NavigationActivity.getOrCreateFragment(ModificationsListFragmentPhone.class);
		fragment.setDataForModificationsScreen(itemCard);
		addFragment(fragment);
		currentFragment = null;
	}

	public void showItemsPager(ArrayList<ItemCard> items, int index, String categoryName, String what) {

		// items from campaigns or outside the main catalog lose their catalog position
		if(items != null && !items.isEmpty()){
			for (ItemCard item : items) {
				// Campaign items lose portal and category, and so does any item whose category id
				// lacks the main catalog prefix; only items inside the main catalog keep their
				// position.
				if (item.portal != null && item.portal.id != null && item.portal.id.equals("campaigns")) {
					item.portal = null;
					item.category = null;
				} else if (item.category != null && item.category.id != null && !item.category.id.startsWith("mediamarktcataloginternet")) {
					item.portal = null;
					item.category = null;
				}
			}
		}

		// On phones the pager is committed directly, bypassing addFragment, so the bottom bar,
		// right panel and tabName handling there do not apply.
		if (!CoreUtils.isTablet()) {
			ItemsPagerFragmentPhone fragment = new ItemsPagerFragmentPhone();
			fragment.setItemsToShow(items, index, what, categoryName);

			FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
			transaction.addToBackStack(fragment.getClass().getCanonicalName());
			transaction.replace(R.id.fragments_placeholder, fragment, fragment.getClass().getCanonicalName());
			transaction.commitAllowingStateLoss();
		} else {
			SimpleItemsListFragmentTablet fragment = new SimpleItemsListFragmentTablet();
			fragment.setItemsToShow(items, index, what, categoryName);
			addFragment(fragment);
		}

		currentTab = TabBarView.TabName.ITEMS;
		tabBar.setCurrentTab(currentTab);
		currentFragment = null;
	}

	/**
	 * Linear search with equals; if nothing matches, nothing is shown. For items [a, b, c] and
	 * selected b the pager opens at index 1.
	 */
	public void showItemsPagerAt(ArrayList<ItemCard> items, ItemCard selectedItem, String categoryName, String what) {
		int n = items.size();
		for (int i = 0; i < n; i++) {
			ItemCard itemCard = items.get(i);
			if (itemCard.equals(selectedItem)) {
				showItemsPager(items, i, categoryName, what);
				break;
			}
		}
	}

	/**
	 * Opens an item from just its article id, name and price. Tablets use addFragment; phones
	 * commit directly, as showItemsPager does.
	 */
	public void showItemMinimal(int articleId, String name, float price, String categoryName, String what) {
		if (CoreUtils.isTablet()) {
			ItemsPagerFragmentTablet fragment = new ItemsPagerFragmentTablet();
			fragment.setMinimalItemData(articleId, name, price, what, categoryName);
			currentTab = TabBarView.TabName.ITEMS;
			tabBar.setCurrentTab(currentTab);
			addFragment(fragment);
		} else {
			ItemsPagerFragmentPhone fragment = new ItemsPagerFragmentPhone();
			fragment.setMinimalItemData(articleId, name, price, what, categoryName);
			currentTab = TabBarView.TabName.ITEMS;
			tabBar.setCurrentTab(currentTab);
			FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
			transaction.addToBackStack(fragment.getClass().getCanonicalName());
			transaction.replace(R.id.fragments_placeholder, fragment, fragment.getClass().getCanonicalName());
			transaction.commitAllowingStateLoss();
		}


		currentFragment = null;
	}

	public void showItemDetail(ItemCard itemCard, ItemDetail itemDetail) {
		ItemDetailFragment fragment = NavigationActivity.getOrCreateFragment(ItemDetailFragment.class);
		fragment.setItemCard(itemCard);
		fragment.setItemDetail(itemDetail);
		if (!CoreUtils.isTablet()) {
			addFragment(fragment);
		} else {
			showTabletPopover(fragment);
		}
		currentFragment = null;
	}

	/**
	 * Phone-only variant that also passes the stock promos; always pushed through addFragment.
	 */
	public void showUpdatedItemDetail(ItemCard itemCard, ItemDetail itemDetail, ArrayList<StockAvailability> promos) {
		UpdatedItemDetailFragmentPhone fragment = NavigationActivity.getOrCreateFragment(UpdatedItemDetailFragmentPhone.class);
		fragment.setItemCard(itemCard, promos);
		fragment.setItemDetail(itemDetail);
		addFragment(fragment);
		currentFragment = null;
	}

	public void showItemDescription(ItemCard itemCard, ItemDetail itemDetail) {
		ItemDescriptionFragment fragment = NavigationActivity.getOrCreateFragment(ItemDescriptionFragment.class);
		fragment.setItemCard(itemCard);
		fragment.setItemDetail(itemDetail);
		if (!CoreUtils.isTablet()) {
			addFragment(fragment);
		} else {
			showTabletPopover(fragment);
		}
		currentFragment = null;
	}

	public void showUpdatedItemDescription(ItemCard itemCard, ItemDetail itemDetail, ArrayList<StockAvailability> promos) {
		UpdatedItemDescriptionFragmentPhone fragment = NavigationActivity.getOrCreateFragment(UpdatedItemDescriptionFragmentPhone.class);
		fragment.setItemCard(itemCard, promos);
		fragment.setItemDetail(itemDetail);
		addFragment(fragment);
		currentFragment = null;
	}

	/**
	 * A new comments fragment is created each time, unlike most item screens.
	 */
	public void showComments(ItemCard itemCard) {
		CommentsFragment fragment = new CommentsFragment();
		fragment.setItemCard(itemCard);
		if (!CoreUtils.isTablet()) {
			addFragment(fragment);
		} else {
			showTabletPopover(fragment);
		}
		currentFragment = null;
	}

	public void showAddComment(ItemCard itemCard, boolean editComment) {
		AddCommentFragment fragment = NavigationActivity.getOrCreateFragment(AddCommentFragment.class);
		fragment.setItem(itemCard, editComment);
		if (!CoreUtils.isTablet()) {
			addFragment(fragment);
		} else {
			showTabletPopover(fragment);
		}
		currentFragment = null;
	}

	public void showAskQuestion(ItemCard itemCard) {
		AskQuestionsScreenFragment fragment = NavigationActivity.getOrCreateFragment(AskQuestionsScreenFragment.class);
		fragment.setItem(itemCard);
		if (!CoreUtils.isTablet()) {
			addFragment(fragment);
		} else {
			showTabletPopover(fragment);
		}
		currentFragment = null;
	}

	public void showQuestionsList(ItemCard itemCard) {
		QuestionsListScreenFragment fragment = NavigationActivity.getOrCreateFragment(QuestionsListScreenFragment.class);
		fragment.setItem(itemCard);
		if (!CoreUtils.isTablet()) {
			addFragment(fragment);
		} else {
			showTabletPopover(fragment);
		}
		currentFragment = null;
	}

	public void showAnswersList(QuestionJM question, QuestionListJM.Stats stats, boolean myAnswer, String itemSlug) {
		AnswersListScreenFragment fragment = NavigationActivity.getOrCreateFragment(AnswersListScreenFragment.class);
		fragment.setData(question, stats, myAnswer, itemSlug);
		if (!CoreUtils.isTablet()) {
			addFragment(fragment);
		} else {
			showTabletPopover(fragment);
		}
		currentFragment = null;
	}

	public void showUserAnswerForm(String questionId, String itemId, QuestionListJM.Stats stats) {
		UserAnswerFormScreenFragment fragment = NavigationActivity.getOrCreateFragment(UserAnswerFormScreenFragment.class);
		fragment.setQuestionData(questionId, itemId, stats);
		if (!CoreUtils.isTablet()) {
			addFragment(fragment);
		} else {
			showTabletPopover(fragment);
		}
		currentFragment = null;
	}

	/**
	 * Goes into the gallery holder with its own back stack entry, outside addFragment.
	 */
	public void showGiftItem(ItemCard itemCard) {
		GiftItemTabletFragment fragment = NavigationActivity.getOrCreateFragment(GiftItemTabletFragment.class);
		fragment.setData(itemCard);
		FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
		transaction.addToBackStack(fragment.getClass().getCanonicalName());
		transaction.replace(R.id.place_for_gallery, fragment, fragment.getClass().getCanonicalName());
		transaction.commitAllowingStateLoss();
		currentFragment = null;
	}

	/**
	 * Ignored when there are no photos or the gallery is already on top. The fragment goes into
	 * the separate gallery holder and does not change the navigation view.
	 */
	public void showPhotoGallery(int itemId, int countPhotos, int currentImage, ArrayList<String> urls, boolean fit) {
		if (countPhotos != 0 && !(getTopFragment() instanceof PhotoGalleryFragment)) {
			PhotoGalleryFragment fragment = NavigationActivity.getOrCreateFragment(PhotoGalleryFragment.class);
			fragment.setModifyNavBar(false);
			fragment.setData(itemId, countPhotos, currentImage, urls, fit);
			FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
			transaction.addToBackStack(fragment.getClass().getCanonicalName());
			transaction.replace(R.id.place_for_gallery, fragment, fragment.getClass().getCanonicalName());
			transaction.commitAllowingStateLoss();
			currentFragment = null;
		}
	}

	/**
	 * Nothing happens for zero videos; a new instance is made by reflection each time, and a
	 * failure there leaves the call without effect.
	 */
	public void showVideoGallery(int itemId, int countVideo, int currentVideo, ArrayList<String> articleSlug, boolean fit) {
		if (countVideo == 0) {
			return;
		}

		VideoGalleryFragment fragment;
		try {
			fragment = VideoGalleryFragment.class.newInstance();
		} catch (Exception e) {
			e.printStackTrace();
			fragment = null;
		}
		if (fragment != null) {
			fragment.setModifyNavBar(false);
			fragment.setData(itemId, countVideo, currentVideo, articleSlug, fit);

			FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
			transaction.addToBackStack(fragment.getClass().getCanonicalName());
			transaction.replace(R.id.place_for_gallery, fragment, fragment.getClass().getCanonicalName());
			transaction.commitAllowingStateLoss();
			currentFragment = null;
		}
	}

	public void showPrices(ItemCard itemCard, ArrayList<StockAvailability> promos) {
		if (itemCard != null) {
			PricesFragment fragment = NavigationActivity.getOrCreateFragment(PricesFragment.class);
			fragment.setItemCard(itemCard, promos);
			if (!CoreUtils.isTablet()) {
				addFragment(fragment);
			} else {
				showTabletPopover(fragment);
			}
			currentFragment = null;
		}
	}

	public void showUpdatedPrices(ItemCard itemCard, ArrayList<StockAvailability> promos) {
		if (itemCard != null) {
			UpdatedPricesFragmentPhone fragment = NavigationActivity.getOrCreateFragment(UpdatedPricesFragmentPhone.class);
			fragment.setItemCard(itemCard, promos);
			addFragment(fragment);
			currentFragment = null;
		}
	}

	public void showOneClickBuy(ItemCard itemCard) {
		OneClickBuyFragment fragment = NavigationActivity.getOrCreateFragment(OneClickBuyFragment.class);
		fragment.setItemCard(itemCard);
		if (!CoreUtils.isTablet()) {
			addFragment(fragment);
		} else {
			showTabletPopover(fragment);
		}
		currentFragment = null;
	}

	/**
	 * Three outcomes: without a user id an unauthorized dialog offers a login that later returns
	 * to this item; an unconfirmed user gets a dialog that offers the website; otherwise the
	 * preorder screen opens. The user id comes from UserInfoDataProvider while confirmation comes
	 * from settings.
	 */
	public void showPreorder(final ItemCard itemCard) {
		String userId = UserInfoDataProvider.getInstance().getUserId();
		boolean userIsConfirmed = UserSettingsManager.getInstance().getBoolean(UserSettingsManager.SettingsKeys.USER_IS_CONFIRMED);
		if (userId == null || userId.isEmpty()) {
			String message = "Для оформления предзаказа, необходимо авторизоваться.";
			UnauthorizedUserException e = new UnauthorizedUserException(itemCard, message);
			unauthorizedItemListener.setItem(itemCard);
			BasketUtils.showUnauthorizedDialog(e, getSupportFragmentManager(), unauthorizedItemListener);
			return;
		}

		if (!userIsConfirmed) {
			String message = "Для оформления предзаказа, пожалуйста, активируйте ваш аккаунт по ссылке из письма. Вы можете отправить письмо еще раз на сайте omnishop.example";
			UnauthorizedUserException e = new UnauthorizedUserException(itemCard, message, UnauthorizedUserException.UnauthorizedExceptionType.UNCONFIRMED_USER);
			BasketUtils.showUnauthorizedDialog(e, getSupportFragmentManager(), siteDialogListener);
		} else {
			if (CoreUtils.isTablet()) {
				MakePreorderFragmentTablet fragmentTablet = new MakePreorderFragmentTablet_();
				fragmentTablet.setItem(itemCard);
				addFragment(fragmentTablet);

			} else {
				MakePreorderFragment fragment = new MakePreorderFragment();
				fragment.setItemCard(itemCard);
				addFragment(fragment);
			}
		}
	}

	/**
	 * Availability screens use the basket panel on tablets, because showRightPanelFragment chooses
	 * the panel by fragment type.
	 */
	public void showAvailabilities(AvailabilitiesPresenter.AvailabilitiesProducer producer) {
		AvailabilitiesFragment availabilitiesFragment = new AvailabilitiesFragment();
		availabilitiesFragment.setProducer(producer);
		if (CoreUtils.isTablet()) {
			showRightPanelFragment(availabilitiesFragment);
		} else {
			addFragment(availabilitiesFragment);
		}
	}

	/**
	 * On tablets the basket opens in the basket panel with the navbar button selected; on phones
	 * the basket tab is selected and a new basket is pushed.
	 */
	public void showBasket() {
		NewBasketFragment fragment = new NewBasketFragment();
		if (CoreUtils.isTablet()) {
			NavigationFragment.navbarSecondRightTabletItem.setBasketButtonSelected(true);
			showRightPanelFragment(fragment);
		} else {
			currentTab = TabBarView.TabName.BASKET;
			tabBar.setCurrentTab(currentTab);
			addFragment(fragment);
		}
		currentFragment = null;
	}

	/**
	 * Pops everything above the basket entry and keeps the basket (flag 0).
	 */
	public void handleSoftSplit() {
		getSupportFragmentManager().popBackStack(NewBasketFragment.class.getCanonicalName(), 0);
	}

	/**
	 * On tablets a checkout that is already the current screen is not pushed again; otherwise a
	 * new one becomes currentFragment with all tabs cleared.
	 */
	public void showUpdatedCheckout() {
		if (CoreUtils.isTablet()) {
			UpdatedCheckoutFragmentTablet fragmentTablet = (UpdatedCheckoutFragmentTablet) getSupportFragmentManager().findFragmentByTag(UpdatedCheckoutFragmentTablet.class.getCanonicalName());
			if (fragmentTablet != null && fragmentTablet == currentFragment) {
				return;
			}
			tabBar.setCurrentTab(TabBarView.TabName.RESET_ALL_TABS);
			fragmentTablet = new UpdatedCheckoutFragmentTablet();
			addFragment(fragmentTablet);
			currentFragment = fragmentTablet;
		} else {
			showCheckoutMain();
		}
	}

	/**
	 * Phone only; on tablets this does nothing, because the tablet checkout screen holds its steps
	 * in its own child stack.
	 */
	public void showCheckoutMain() {
		CheckoutMainFragment fragment = new CheckoutMainFragment();
		if(!CoreUtils.isTablet()){
			addFragment(fragment);
		}
	}

	public void showCheckoutMainWithUser(UserInfoDescriptor userInfo) {
		CheckoutMainFragment fragment = new CheckoutMainFragment();
		fragment.setUserInfo(userInfo);
		if(!CoreUtils.isTablet()){
			addFragment(fragment);
		}
	}

	public void showCheckoutDelivery() {
		CheckoutDeliveryFragment fragment = new CheckoutDeliveryFragment();
		if(!CoreUtils.isTablet()){
			addFragment(fragment);
		}
	}

	public void showServiceAddress(AddressSuggestRepository.AddressProvider addressProvider) {
		ServiceAddressFragment fragment = new ServiceAddressFragment();
		fragment.setCallback(addressProvider);
		if(!CoreUtils.isTablet()){
			addFragment(fragment);
		}
	}

	/**
	 * Unlike showServiceAddress this runs on tablets too, where isCheckoutFragment is cleared so
	 * the bottom bar stays visible.
	 */
	public void showServiceAddressWithCallback(AddressSuggestRepository.AddressProvider addressProvider, boolean requestAddress, String address) {
		ServiceAddressFragment fragment = new ServiceAddressFragment();
		fragment.setCallback(addressProvider);
		fragment.useCurrentLocation = requestAddress;
		fragment.savedAddress = address;
		if (CoreUtils.isTablet()) {
			fragment.isCheckoutFragment = false;
		}
		addFragment(fragment);
	}

	public void showCheckoutPayment() {
		CheckoutPaymentFragment fragment = new CheckoutPaymentFragment();
		if(!CoreUtils.isTablet()){
			addFragment(fragment);
		}
	}

	/**
	 * Marked as a checkout screen, so addFragment hides the bottom bar.
	 */
	public void showPickupFullMap(PickupPointDTO point) {
		CheckoutDeliveryFullMapFragment fragment = new CheckoutDeliveryFullMapFragment();
		fragment.setPickupPoint(point);
		fragment.isCheckoutFragment = true;
		addFragment(fragment);
		currentFragment = null;
	}

	/**
	 * On tablets the caller chooses the right panel or the center popover.
	 */
	public void showAgreement(boolean rightPanel, boolean isCheckoutFragment) {
		AgreementFragment fragment = NavigationActivity.getOrCreateFragment(AgreementFragment.class);

		fragment.isCheckoutFragment = isCheckoutFragment;

		if (CoreUtils.isTablet()) {
			if (rightPanel) {
				showRightPanelFragment(fragment);
			} else {
				showTabletPopover(fragment);
			}
		} else {
			addFragment(fragment);
		}
		currentFragment = null;
	}

	/**
	 * Always pushed through addFragment, whatever the device.
	 */
	public void showPickups(NewPickupsFragmentModel.PickupsFragmentCallbacks callbacks, ItemCard card, boolean isOneClickFlow, boolean isCheckoutFragment) {
		NewPickupsFragment fragment = new NewPickupsFragment();
		fragment.isCheckoutFragment = isCheckoutFragment;
		fragment.setPickupsSource(callbacks);
		fragment.setCardContext(card, isOneClickFlow);
		addFragment(fragment);
	}

	public void showPaymentHtml(BasketDTO basketDTO) {
		NewPaymentHtmlFragment fragment = new NewPaymentHtmlFragment_();
		fragment.setBasketData(basketDTO);
		addFragment(fragment);
	}

	/**
	 * Non-cash payment opens the check screen as a checkout step; cash on delivery opens the
	 * one-click check, which is not a checkout step, so addFragment keeps the bottom bar visible.
	 */
	public void showCheck(BasketDTO basketDTO, boolean cashOnDilevery, boolean checkoutFragment) {
		NavigationFragment navigationFragment;

		if (!cashOnDilevery) {
			navigationFragment = NavigationActivity.getOrCreateFragment(NewCheckFragment.class);
			navigationFragment.isCheckoutFragment = true;
			((NewCheckFragment) navigationFragment).setBasketInfo(basketDTO, cashOnDilevery, checkoutFragment);
		} else {
			navigationFragment = NavigationActivity.getOrCreateFragment(OneClickCheckFragment_.class);
			navigationFragment.isCheckoutFragment = false;
			((OneClickCheckFragment) navigationFragment).setBasket(basketDTO);
		}

		if (!CoreUtils.isTablet()) {
			addFragment(navigationFragment);
		} else {
			showTabletPopover(navigationFragment);
		}

		currentFragment = null;
	}

	/**
	 * Always pushes a new search screen with filters off; query may be null, for example when
	 * called from searchFromHints.
	 */
	public void showSearch(String query) {
		if (CoreUtils.isTablet()) {
			SearchFragmentTablet fragment = new SearchFragmentTablet();
			fragment.setQuery(query);
			fragment.setFilterSearch(false, null);
			addFragment(fragment);
		} else {
			SearchFragmentPhone fragment = new SearchFragmentPhone();
			fragment.setInitialQuery(query);
			fragment.setPresetSearch(false, null);
			addFragment(fragment);
		}

		currentFragment = null;
	}

	/**
	 * Opens a filter-only search; handleIntent builds these filters from catalog links.
	 */
	public void showSearchWithFilters(Map<String, Object> filters) {
		if (CoreUtils.isTablet()) {
			SearchFragmentTablet fragment = new SearchFragmentTablet();
			fragment.setFilterSearch(true, filters);
			addFragment(fragment);
		} else {
			SearchFragmentPhone fragment = new SearchFragmentPhone();
			fragment.setPresetSearch(true, filters);
			addFragment(fragment);
		}

		currentFragment = null;
	}

	/**
	 * cardMode tells the scanner whether it scans a card or an item code.
	 */
	public void showScanner(boolean card) {
		ScannerFragment fragment = NavigationActivity.getOrCreateFragment(ScannerFragment.class);
		fragment.cardMode = card;
		addFragment(fragment);
		currentFragment = null;
	}

	/**
	 * Added with a null tag and a null entry name, so tag-based lookups of the top entry do not
	 * find it.
	 */
	public void showTabletInfoPopover(int x, int y, String infoText) {
		TabletInfoPopoverFragment fragment = NavigationActivity.getOrCreateFragment(TabletInfoPopoverFragment.class);
		fragment.setPosition(x, y);
		fragment.setServiceInfo(infoText);
		FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
		transaction.addToBackStack(null);
		transaction.replace(R.id.place_for_gallery, fragment, null);
		transaction.commitAllowingStateLoss();
	}

	/**
	 * On phones the blog tab is not pushed again while already current; on tablets choosing it
	 * again rewinds the pager to the first page instead.
	 */
	public void showBlog() {
		NavigationFragment fragment;
		if (!CoreUtils.isTablet()) {

			BlogPhoneFragment tmpFragment = (BlogPhoneFragment) getSupportFragmentManager().findFragmentByTag(BlogPhoneFragment_.class.getCanonicalName());
			if (tmpFragment != null && tmpFragment == currentFragment) {
				return;
			}
			fragment = new BlogPhoneFragment_();
		} else {

			TabletBlogPagerListFragment tmpFragment = (TabletBlogPagerListFragment) getSupportFragmentManager().findFragmentByTag(TabletBlogPagerListFragment.class.getCanonicalName());
			if (tmpFragment != null && tmpFragment == currentFragment) {
				tmpFragment.resetToFirstPage();
				return;
			}
			fragment = new TabletBlogPagerListFragment();
		}
		fragment.isPrimary = true;
		currentTab = TabBarView.TabName.BLOG;
		tabBar.setCurrentTab(currentTab);
		addFragment(fragment);
		currentFragment = fragment;
	}

	/**
	 * Also added with a null tag and entry name into the gallery holder.
	 */
	public void showCategories(ArrayList<BlogCategoryTable> categories, CategoriesListFragment.CategoryChoiceCallback listener, String currentCategory) {
		CategoriesListFragment fragment = NavigationActivity.getOrCreateFragment(CategoriesListFragment_.class);
		fragment.setListener(listener);
		fragment.setCategories(categories);
		fragment.setChosenCategory(currentCategory);
		FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
		transaction.addToBackStack(null);
		transaction.replace(R.id.place_for_gallery, fragment, null);
		transaction.commitAllowingStateLoss();
	}

	public void showPostDetails(BlogItem blogItem) {
		AnalyticsHelper.trackEventAndSocial("Пост блога", blogItem.title, "");
		PostDetailsFragment fragment = NavigationActivity.getOrCreateFragment(PostDetailsFragment_.class);
		fragment.setBlogItem(blogItem);
		addFragment(fragment);
		currentTab = TabBarView.TabName.BLOG;
		tabBar.setCurrentTab(currentTab);
	}

	/**
	 * On phones a shops list that is already current is not pushed again. On a tablet, choosing it
	 * again closes a catalog sitting on top and rebuilds the catalog button instead of pushing a
	 * copy.
	 */
	public void showShops() {
		if (!CoreUtils.isTablet()) {
			ShopsListFragmentPhone tmpFragment = (ShopsListFragmentPhone) getSupportFragmentManager().findFragmentByTag(ShopsListFragmentPhone.class.getCanonicalName());
			if (tmpFragment != null && tmpFragment == currentFragment) {
				return;
			}
			ShopsListFragmentPhone fragment = new ShopsListFragmentPhone();
			fragment.isPrimary = true;
			currentTab = TabBarView.TabName.SHOPS;
			tabBar.setCurrentTab(currentTab);
			addFragment(fragment);
			currentFragment = fragment;
		} else {
			ShopsListFragmentTablet tmpFragment = (ShopsListFragmentTablet) getSupportFragmentManager().findFragmentByTag(ShopsListFragmentTablet.class.getCanonicalName());
			if (tmpFragment != null && tmpFragment == currentFragment) {
				int backStackTag = getSupportFragmentManager().getBackStackEntryCount() - 1;
				if (backStackTag >= 0) {
					FragmentManager.BackStackEntry backStackEntry = getSupportFragmentManager().getBackStackEntryAt(backStackTag);
					Fragment topFragment = getSupportFragmentManager().findFragmentByTag(backStackEntry.getName());
					if (topFragment instanceof CatalogFragment) {
						getSupportFragmentManager().popBackStack();
						NavigationFragment.buildCatalogButton();
					}
				}
				return;
			}
			ShopsListFragmentTablet fragment = new ShopsListFragmentTablet();
			fragment.isPrimary = true;
			tabBar.setCurrentTab(TabBarView.TabName.RESET_ALL_TABS);
			addFragment(fragment);
			currentFragment = fragment;
		}
	}

	/**
	 * Tablet variant that carries a pending location to focus; an already current list only closes
	 * a catalog on top.
	 */
	public void showShopsWithLocation(Location userLocation, SaleLocation saleLocation) {

		ShopsListFragmentTablet tmpFragment = (ShopsListFragmentTablet) getSupportFragmentManager().findFragmentByTag(ShopsListFragmentTablet.class.getCanonicalName());
		if (tmpFragment != null && tmpFragment == currentFragment) {
			int backStackTag = getSupportFragmentManager().getBackStackEntryCount() - 1;
			if (backStackTag >= 0) {
				FragmentManager.BackStackEntry backStackEntry = getSupportFragmentManager().getBackStackEntryAt(backStackTag);
				Fragment topFragment = getSupportFragmentManager().findFragmentByTag(backStackEntry.getName());
				if (topFragment instanceof CatalogFragment) {
					getSupportFragmentManager().popBackStack();
					NavigationFragment.buildCatalogButton();
				}
			}
			return;
		}
		ShopsListFragmentTablet fragment = new ShopsListFragmentTablet();
		fragment.isPrimary = true;
		fragment.hasPendingLocation = true;
		fragment.setLastLocation(userLocation, saleLocation);
		tabBar.setCurrentTab(TabBarView.TabName.RESET_ALL_TABS);
		addFragment(fragment);
		currentFragment = fragment;
	}

	public void showShopInfo(SaleLocation saleLocation) {
		ShopDetailFragment fragment = NavigationActivity.getOrCreateFragment(ShopDetailFragment.class);
		fragment.saleLocation = saleLocation;
		addFragment(fragment);
		currentFragment = null;
	}

	/**
	 * Opens a new phone shops list focused on the given shop.
	 */
	public void showShopPhone(SaleLocation saleLocation) {
		ShopsListFragmentPhone fragment = new ShopsListFragmentPhone();
		fragment.showShopOnMap(saleLocation);
		addFragment(fragment);
		currentFragment = null;
	}

	/**
	 * Passes the shop, the user's location and the resolved apps to a list in the gallery holder,
	 * with its own back stack entry.
	 */
	public void showYandexApps(SaleLocation location, Location currentLocation, ArrayList<ResolveInfo> resolvedApps, ShopsListFragmentTablet tabletListFragment) {
		YandexAppListFragment fragment = NavigationActivity.getOrCreateFragment(YandexAppListFragment.class);
		fragment.saleLocation = location;
		fragment.currentLocation = currentLocation;
		fragment.resolvedApps = resolvedApps;
		fragment.tabletListFragment = tabletListFragment;
		FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
		transaction.addToBackStack(fragment.getClass().getCanonicalName());
		transaction.replace(R.id.place_for_gallery, fragment, fragment.getClass().getCanonicalName());
		transaction.commitAllowingStateLoss();
		currentFragment = null;
	}

	/**
	 * Non-null queries go into the history. On tablets a search screen on top reruns the query
	 * from page 1 with filters off, otherwise a new search opens; on phones only the history is
	 * written.
	 */
	public void searchFromHints(String query) {

		if (query != null) {
			SearchHistory.getInstance().addSearchRequest(query);
		}

		if (CoreUtils.isTablet()) {
			searchHintsLayout.setVisibility(View.GONE);
			navigationView.requestFocusOnItem();
			BaseFragment topFragment = (BaseFragment) NavigationActivity.getCurrentFragment();
			if (topFragment != null && topFragment instanceof SearchFragmentTablet) {
				((SearchFragmentTablet) topFragment).setFilterSearch(false, null);
				((SearchFragmentTablet) topFragment).search(query, 1);
			} else {
				showSearch(query);
			}
		}
	}

	/**
	 * An empty query switches the tablet hint list back to recent queries. The request runs on a
	 * new thread and results reach suggestionsObserver on the main thread.
	 */
	public void loadSearchSuggestions(String query) {
		if (!query.isEmpty()) {
			SearchDataProvider.getInstance()
					.getSearchSuggestions(query)
					.observeOn(AndroidSchedulers.mainThread())
					.subscribeOn(Schedulers.newThread())
					.subscribe(suggestionsObserver);
		} else if (CoreUtils.isTablet() && hintsList != null) {
			hintsList.setAdapter(recentQueriesAdapter);
		}
	}

	@Override
	public void onQueryClicked(String query) {
		// Writes the query into the shared search field before searching, so field and results
		// match.
		NavigationFragment.searchField.setText(query);
		searchFromHints(query);
	}

	@Override
	public void onCategorySelected(SearchSuggestion category) {
		onSearchQuerySelected(category);
	}

	/**
	 * Opens the item, then goBack; while the hint list is visible, that back press only hides the
	 * list.
	 */
	@Override
	public void onArticleSelected(SearchSuggestion item) {
		NavigationFragment.searchField.setText(item.name);
		showItemMinimal(item.article, item.name, 0.0F, "Поиск", "SearchResults");
		goBack();
	}

	/**
	 * Simulates the keyboard's search action so the field's own handler runs the search.
	 */
	@Override
	public void onSearchQuerySelected(SearchSuggestion searchSuggestion) {
		NavigationFragment.searchField.setText(searchSuggestion.name);
		NavigationFragment.searchField.getEditText().onEditorAction(EditorInfo.IME_ACTION_SEARCH);
	}

	/**
	 * Tablet only, since recentQueriesAdapter exists only there; the right panel is closed before
	 * the list shows recent queries.
	 */
	public void showSearchHints() {
		hideRightPanel();
		setupSearchHints();
		recentQueriesAdapter.setRecentQueries(SearchHistory.getInstance().getSearchRequests());
		updateSearchHintsLayout();
	}

	/**
	 * The ViewStub is inflated once; later calls only make the layout visible again. Both the
	 * background and the scanner button hide the list and return focus to the navigation view.
	 */
	private void setupSearchHints() {
		if (searchHintsLayout == null) {
			searchHintsLayout = (FrameLayout) ((ViewStub) findViewById(R.id.search_hints_list_stub)).inflate();
			searchHintsLayout.findViewById(R.id.background).setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					searchHintsLayout.setVisibility(View.GONE);
					navigationView.requestFocusOnItem();
				}
			});
			scannerButton = (ItemInfoView) searchHintsLayout.findViewById(R.id.scanner_button);
			scannerButton.setMainTextSize(18);
			scannerButton.setMainText("Сканировать штрихкод");
			scannerButton.setDrawChevron(true);
			scannerButton.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					searchHintsLayout.setVisibility(View.GONE);
					navigationView.requestFocusOnItem();
					showScanner(false);
				}
			});
			hintsList = (StickyListHeadersListView) searchHintsLayout.findViewById(R.id.hints_list);
		} else {
			searchHintsLayout.setVisibility(View.VISIBLE);
		}
		hintsList.setAdapter(recentQueriesAdapter);
	}

	/**
	 * Portrait gives the list half the screen height and a 220 dp right offset; landscape gives a
	 * third and 235 dp. On a 1920 px tall portrait screen the list is 960 px. The scanner button
	 * takes the first 44 dp and the list starts below it.
	 */
	private void updateSearchHintsLayout() {
		if (searchHintsLayout != null) {
			int catalogTreeWidth = (int) getResources().getDimension(R.dimen.item_list_filters_list_width);
			int searchFieldOffset = CoreUtils.dpToPx(44.0);
			int listHeight;
			int rightOffset;

			if (AppContextHolder.context.getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
				listHeight = CoreUtils.getScreenHeight() / 2;
				rightOffset = CoreUtils.dpToPx(220.0);
			} else {
				listHeight = CoreUtils.getScreenHeight() / 3;
				rightOffset = CoreUtils.dpToPx(235.0);
			}

			FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(catalogTreeWidth, searchFieldOffset, Gravity.RIGHT);
			params.rightMargin = rightOffset;
			scannerButton.setLayoutParams(params);

			params = new FrameLayout.LayoutParams(catalogTreeWidth, listHeight, Gravity.RIGHT);
			params.topMargin = searchFieldOffset;
			params.rightMargin = rightOffset;
			hintsList.setLayoutParams(params);
		}
	}

	public void hideSearchHints() {
		if (searchHintsLayout != null) {
			searchHintsLayout.setVisibility(View.GONE);
		}
		if (navigationView != null) {
			navigationView.requestFocusOnItem();
		}
	}

	/**
	 * Acts as a toggle: if the catalog is on top it is closed (tablets pop it and rebuild the
	 * catalog button), otherwise a new catalog opens, preselecting the top screen's category when
	 * that screen implements CurrentCategoryProvider. Tablets add it to the catalog holder with
	 * its own entry; phones go through addFragment.
	 */
	public void showCatalog() {

		hideRightPanel();

		int backStackTag = getSupportFragmentManager().getBackStackEntryCount() - 1;
		if (backStackTag < 0) {
			return;
		}

		CatalogFragment catalogFragment;
		if (!CoreUtils.isTablet()) {
			catalogFragment = (CatalogFragment) getSupportFragmentManager().findFragmentByTag(CatalogFragmentPhone.class.getCanonicalName());
		} else {
			catalogFragment = (CatalogFragment) getSupportFragmentManager().findFragmentByTag(CatalogFragmentTablet.class.getCanonicalName());
		}
		FragmentManager.BackStackEntry entry = getSupportFragmentManager().getBackStackEntryAt(backStackTag);
		Fragment topFragment = getSupportFragmentManager().findFragmentByTag(entry.getName());


		if (catalogFragment != null && topFragment instanceof CatalogFragment) {
			if (CoreUtils.isTablet()) {
				getSupportFragmentManager().popBackStack();
				NavigationFragment.buildCatalogButton();
			} else {
				goBack();
			}
		} else {

			CatalogFragment newCatalogFragment;

			if (!CoreUtils.isTablet()) {
				newCatalogFragment = new CatalogFragmentPhone();
			} else {
				newCatalogFragment = new CatalogFragmentTablet();
				hideSearchHints();
			}

			Category selectedCategory;
			if (topFragment instanceof CurrentCategoryProvider) {
				selectedCategory = ((CurrentCategoryProvider) topFragment).getCurrentCategory();
			} else {
				// From the tablet shops list the catalog opens with every category shown.
				if (topFragment instanceof ShopsListFragmentTablet) {
					newCatalogFragment.setShowAll(true);
				}
				selectedCategory = null;
			}

			newCatalogFragment.setCategory(selectedCategory);
			newCatalogFragment.setListener(this);

			if (CoreUtils.isTablet()) {
				FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
				transaction.addToBackStack(newCatalogFragment.getClass().getCanonicalName());
				transaction.replace(R.id.place_for_catalog, newCatalogFragment, newCatalogFragment.getClass().getCanonicalName());
				transaction.commitAllowingStateLoss();
			} else {
				newCatalogFragment.setModifyNavBar(true);
				addFragment(newCatalogFragment);
				currentFragment = newCatalogFragment;
			}
		}
	}

	/**
	 * Always builds the phone catalog, even on tablets, and asks it to load the given category
	 * while preselecting the top screen's category.
	 */
	public void showCatalogCategory(Category category) {
		CatalogFragment catalogFragment = (CatalogFragment) getSupportFragmentManager().findFragmentByTag(CatalogFragmentPhone.class.getCanonicalName());
		int backStackTag = getSupportFragmentManager().getBackStackEntryCount() - 1;
		if (backStackTag < 0) {
			return;
		}
		FragmentManager.BackStackEntry entry = getSupportFragmentManager().getBackStackEntryAt(backStackTag);
		Fragment topFragment = getSupportFragmentManager().findFragmentByTag(entry.getName());
		if (catalogFragment != null && topFragment instanceof CatalogFragment) {
			if (CoreUtils.isTablet()) {
				getSupportFragmentManager().popBackStack();
			} else {
				goBack();
			}
		} else {

			CatalogFragment newCatalogFragment = new CatalogFragmentPhone();

			Category selectedCategory = topFragment instanceof CurrentCategoryProvider
					? ((CurrentCategoryProvider) topFragment).getCurrentCategory() : null;

			newCatalogFragment.loadCategory(category);
			newCatalogFragment.setCategory(selectedCategory);
			newCatalogFragment.setListener(this);

			if (CoreUtils.isTablet()) {
				FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
				transaction.addToBackStack(newCatalogFragment.getClass().getCanonicalName());
				transaction.replace(R.id.place_for_catalog, newCatalogFragment, newCatalogFragment.getClass().getCanonicalName());
				transaction.commitAllowingStateLoss();
			} else {
				addFragment(newCatalogFragment);
				currentFragment = newCatalogFragment;
			}
		}
	}

	/**
	 * Tablet only. The bonus count is the integer part of the active balance, so 1250.7 shows as
	 * 1250, and it is shown only for a user with an id, an email and an active card with a
	 * non-negative balance.
	 */
	private void updateUserHeader(UserInfoDescriptor userInfo) {
		if (CoreUtils.isTablet()) {
			NavigationActivity.getInstance().setUserLogin(userInfo.name);
			if (userInfo.userId != null && !userInfo.userId.equals("") && userInfo.email != null && !userInfo.email.equals("") && userInfo.activeCard != null && userInfo.activeCard.activeBalance >= 0.0F) {
				String bonusesString = String.valueOf((int) userInfo.activeCard.activeBalance);
				NavigationActivity.getInstance().setUserBonuses(bonusesString);
			}
		}
	}

	@Override
	public void onUserInfoLoaded(UserInfoDescriptor userInfo) {
		updateUserHeader(userInfo);
	}

	@Override
	public void onUserInfoFailure(ErrorDescriptor errorDescriptor, ArrayList<ErrorDescriptor> descriptors, UserInfoDescriptor userInfo) {

	}

	@Override
	public void onLoggedIn(UserInfoDescriptor userInfo) {
		updateUserHeader(userInfo);
	}

	@Override
	public void onLoginFailure(ErrorDescriptor errorDescriptor, ArrayList<ErrorDescriptor> descriptors) {

	}

	@Override
	public void onLogoutSuccess() {
		// Logout clears bonuses and login in the tablet header.
		NavigationActivity.getInstance().setUserBonuses("");
		NavigationActivity.getInstance().setUserLogin("");
	}

	@Override
	public void onLogoutFailure(ErrorDescriptor errorDescriptor, ArrayList<ErrorDescriptor> descriptors) {

	}

	/**
	 * A null category is ignored; any failure while opening the list is printed and not rethrown.
	 */
	@Override
	public void onCategoriesChanged(Category category, Category portal) {
		if (category != null) {
			try {
				showItemsList(category, portal, true, false);
			} catch (Exception ex) {
				ex.printStackTrace();
			}
		}
	}

	/**
	 * Throws if the back stack is empty, since the top entry is read unconditionally.
	 */
	@Override
	public void onItemsSelected() {

		MainScreenFragment fragment = (MainScreenFragment) getSupportFragmentManager().findFragmentByTag(MainScreenFragment.class.getCanonicalName());

		FragmentManager.BackStackEntry backStackEntry = getSupportFragmentManager().getBackStackEntryAt(getSupportFragmentManager().getBackStackEntryCount() - 1);
		Fragment lastFragment = getSupportFragmentManager().findFragmentByTag(backStackEntry.getName());

		if (fragment == null || (fragment != currentFragment) || lastFragment instanceof LotteryFragment_ || lastFragment instanceof PostDetailsFragment_) {
			// the main screen is opened again only when it is closed or when leaving the lottery or a blog post
			if (fragment == null) {
				fragment = new MainScreenFragment();
				fragment.isPrimary = true;
			}
			currentTab = TabBarView.TabName.ITEMS;
			tabBar.setCurrentTab(currentTab);
			if (!CoreUtils.isTablet()) {
				fragment.setModifyNavBar(true);
			}

			addFragment(fragment);
			currentFragment = fragment;

		}
	}

	/**
	 * Pushes a new campaigns list unless the list is the current primary screen;
	 * hasPendingCampaign is passed on to it.
	 */
	@Override
	public void onCampaignsSelected(boolean hasPendingCampaign) {
		CampaignsListFragment fragment = (CampaignsListFragment) getSupportFragmentManager().findFragmentByTag(CampaignsListFragment.class.getCanonicalName());
		if (fragment == null || fragment != currentFragment) {
			fragment = new CampaignsListFragment();
			fragment.isPrimary = true;
			fragment.hasPendingCampaign = hasPendingCampaign;
			currentTab = TabBarView.TabName.CAMPAIGNS;
			tabBar.setCurrentTab(currentTab);
			addFragment(fragment);
			currentFragment = fragment;
		}
	}

	/**
	 * Pops down to the main screen at once, keeping it (flag 0); with one entry or fewer nothing
	 * happens.
	 */
	public void goToMainScreen() {
		if (getSupportFragmentManager().getBackStackEntryCount() > 1) {
			getSupportFragmentManager().popBackStackImmediate(MainScreenFragment.class.getCanonicalName(), 0);
		}
	}

	@Override
	public void onShopsSelected() {
		showShops();
	}

	@Override
	public void onFavoritesSelected() {
		showFavorites();
	}

	@Override
	public void onGameSelected() {
		showLottery();
	}

	/**
	 * An empty comparison list only shows a message; more than one category opens the category
	 * chooser, exactly one opens the comparison directly.
	 */
	@Override
	public void onCompareSelected() {
		ArrayList<CategoryForCompare> categories = CompareManager.getInstance().getCategoriesForCompare();

		if (categories.size() == 0) {
			CoreUtils.showSnackbar("В списке сравнения нет товаров");
		} else {
			currentTab = TabBarView.TabName.COMPARE;
			tabBar.setCurrentTab(currentTab);
			if (categories.size() > 1) {
				getInstance().showChooseCompareCategory();
			} else if (categories.size() == 1) {
				CategoryForCompare category = categories.get(0);
				getInstance().showCompare(category);
			}
		}

	}

	@Override
	public void onBlogSelected() {
		showBlog();
	}

	@Override
	public void categoryHasBeenFound(Category category) {
		// Callback for a successful category lookup by path, opening the items list with the
		// filter button on.
		showItemsList(category, null, true, false);
	}

	@Override
	public void categoryHasntBeenFound() {
		// A catalog web link that could not be resolved opens the catalog instead. Without link
		// data the main screen is rebuilt, unless it is already on top.
		Intent intent = getIntent();
		if (intent != null && intent.getDataString() != null && !intent.getDataString().isEmpty()) {
			if (intent.getDataString().contains("https://www.omnishop.example/catalog")) {
				showCatalog();
			}
		} else if (!(getTopFragment() instanceof MainScreenFragment)) {
			getSupportFragmentManager().popBackStackImmediate(MainScreenFragment.class.getCanonicalName(), 1);
			showMainScreen();
		}
	}

	/**
	 * Requests fresh updates only when the last known location is missing, less accurate than the
	 * user_location_low_accuracy threshold, or older than last_known_location_time_to_live. The
	 * TTL is multiplied by 1000 because the age is in milliseconds.
	 */
	private void startLocationRequest() {
		Location lastKnownLocation = CoreUtils.getLastKnownLocation();
		long locationAge = lastKnownLocation != null ? new Date().getTime() - lastKnownLocation.getTime() : 0L;
		// a fresh location is requested when the known one is missing, inaccurate or outdated
		if (lastKnownLocation == null || lastKnownLocation.getAccuracy()
				> getResources().getInteger(R.integer.user_location_low_accuracy) || locationAge
				> getResources().getInteger(R.integer.last_known_location_time_to_live) * 1000) {
			Criteria criteria = new Criteria();
			criteria.setAccuracy(Criteria.ACCURACY_FINE);
			criteria.setPowerRequirement(Criteria.POWER_LOW);
			criteria.setSpeedRequired(false);
			criteria.setCostAllowed(true);
			String bestProvider = locationManager.getBestProvider(criteria, true);
			// The timeout messages at 5000 ms and 7000 ms each remove the updates, ending the
			// request whether or not an accurate fix arrived.
			locationTimeoutHandler.sendEmptyMessageDelayed(0, 5000L);
			locationManager.removeUpdates(locationListener);
			if (bestProvider != null) {
				// Asks the best enabled provider for updates every 1000 ms with no minimum
				// distance; LocationUpdateListener stops them early once a fix is accurate enough.
				locationManager.requestLocationUpdates(bestProvider, 1000L, 0.0F, locationListener);
			}
		}
		locationTimeoutHandler.sendEmptyMessageDelayed(0, 7000L);
	}

	/**
	 * Builds the dialog once with both buttons and a do-not-ask checkbox; the listener handles the
	 * checkbox and resets the fields afterwards.
	 */
	private void createRegionChangeDialog() {
		if (regionChangeDialog == null) {
			regionChangeListener = new RegionChangeDialogListener();
			regionChangeDialog = new CustomDialogFragment();
			regionChangeDialog.setListener(regionChangeListener);
			regionChangeDialog.setShowNegativeButton(true);
			regionChangeDialog.setNegativeButtonText("Отмена");
			regionChangeDialog.setShowPositiveButton(true);
			regionChangeDialog.setPositiveButtonText("Смена региона");
			regionChangeDialog.setTitle("Ваше местоположение не совпадает с выбранным ранее. \nВыберите Ваш регион.");
			regionChangeDialog.setShowDontShowAgain(true);
		}
	}

	public void setCenterPopoverVisible(boolean visible) {
		if (centerPopoverHolder != null) {
			if (!visible) {
				centerPopoverHolder.setVisibility(View.GONE);
			} else {
				centerPopoverHolder.setVisibility(View.VISIBLE);
			}
		}
	}

	/**
	 * The dialog cannot be cancelled and offers only the positive button, which opens the location
	 * groups screen and blocks back there.
	 */
	public void showUnsupportedRegionDialog(String groupName) {

		locationGroupsDialogListener = new LocationGroupsDialogListener();

		unsupportedRegionDialog = new CustomDialogFragment();
		unsupportedRegionDialog.setShowNegativeButton(false);
		unsupportedRegionDialog.setShowPositiveButton(true);
		unsupportedRegionDialog.setPositiveButtonText("Смена региона");
		unsupportedRegionDialog.setTitle(
				"Выбранный регион " + groupName + " не поддерживается. Выберите другой регион");
		unsupportedRegionDialog.setListener(locationGroupsDialogListener);
		unsupportedRegionDialog.setCancelable(false);
		unsupportedRegionDialog.show(getSupportFragmentManager(), "");
	}

	public void resetCityChangeFlag() {
		locationGroupsOpened = false;
	}

	/**
	 * Shows the rating dialog while the version key holds true. clearCompareListOnUpgrade writes
	 * true for each new version and the no-thanks button writes false, so the dialog stops for
	 * that version only.
	 */
	public void showRateAppDialogIfNeeded() {
		preferences = getPreferences(Context.MODE_PRIVATE);
		if (preferences.getBoolean(appVersionCode, false)) {
			rateAppListener = new RateAppDialogListener();
			rateAppDialog = new CustomDialogFragment();
			rateAppDialog.setTitle("Если Вам понравилось наше приложение, пожалуйста проголосуйте за него.\n Спасибо!");
			rateAppDialog.setShowNegativeThirdButton(true);
			rateAppDialog.setPositiveButtonText("Проголосовать");
			rateAppDialog.setNegativeButtonText("Напомнить позже");
			rateAppDialog.setNegativeThirdButtonText("Нет, спасибо");
			rateAppDialog.setCancelable(false);
			rateAppDialog.setListener(rateAppListener);
			rateAppDialog.show(getSupportFragmentManager(), "");
		}
	}

	/**
	 * Tablet only. Each call registers the handler for notification ids 89 and 33 and sets a
	 * repeating RTC alarm that first fires an hour from now and then every 3600000 ms; the
	 * PendingIntent is built once and reused.
	 */
	public void scheduleBonusCardUpdates() {
		if (CoreUtils.isTablet()) {
			if (bonusCardHandler == null) {
				bonusCardHandler = new BonusCardHandler();
			}
			NotificationCenter.getInstance().addObserver(bonusCardHandler, 89);
			NotificationCenter.getInstance().addObserver(bonusCardHandler, 33);
			if (bonusCardPendingIntent == null) {
				Intent intent = new Intent(AppContextHolder.context, BonusCardReceiver.class);
				intent.setAction("bonusCardUpdatingProcess");
				bonusCardPendingIntent = PendingIntent.getBroadcast(AppContextHolder.context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
			}
			((AlarmManager) AppContextHolder.context.getSystemService(Context.ALARM_SERVICE))
					.setRepeating(AlarmManager.RTC, System.currentTimeMillis() + 3600000L, 3600000L, bonusCardPendingIntent);
		}
	}

	/**
	 * Only acts when a PendingIntent exists; it removes the handler, cancels the PendingIntent and
	 * the alarm, and clears both fields so a later schedule builds them again.
	 */
	public void cancelBonusCardUpdates() {
		if (bonusCardPendingIntent != null) {
			if (bonusCardHandler != null) {
				NotificationCenter.getInstance().removeHandler(bonusCardHandler);
				bonusCardHandler = null;
			}
			AlarmManager am = (AlarmManager) AppContextHolder.context.getSystemService(Context.ALARM_SERVICE);
			bonusCardPendingIntent.cancel();
			am.cancel(bonusCardPendingIntent);
			bonusCardPendingIntent = null;
		}
	}

	/**
	 * Registers the handler for notification id 136 and sets the alarm for the mode check;
	 * exceptions from AlarmManager are only logged.
	 */
	public void startMvideoModeCheck() {
		if (mvideoHandler == null) {
			mvideoHandler = new MvideoModeHandler();
		}
		NotificationCenter.getInstance().addObserver(mvideoHandler, 136);

		if (mvideoPendingIntent == null) {
			Intent intent = new Intent(AppContextHolder.context, MvideoModeReciever.class);
			intent.setAction("detectThatNeedToTurnInMvideoMode");
			mvideoPendingIntent = PendingIntent.getBroadcast(AppContextHolder.context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
		}

		try {
			AlarmManager am = (AlarmManager) AppContextHolder.context.getSystemService(Context.ALARM_SERVICE);
			if (Build.VERSION.SDK_INT >= 23) {
				am.setExactAndAllowWhileIdle(AlarmManager.RTC, 600000L, mvideoPendingIntent);
			} else if (Build.VERSION.SDK_INT >= 19) {
				am.setExact(AlarmManager.RTC, 600000L, mvideoPendingIntent);
			} else {
				am.setRepeating(AlarmManager.RTC, System.currentTimeMillis(), 600000L, mvideoPendingIntent);
			}
		} catch (Exception e) {
			CoreUtils.logDebug("TEST_TIMER", "Exception !!!ShowPriceInShopUpdateProcess" + e.getLocalizedMessage());
		}
	}

	/**
	 * Removes the handler and cancels the alarm; the nulled handler is recreated by a later
	 * startMvideoModeCheck.
	 */
	public void cancelMvideoCheck() {
		if (mvideoHandler != null) {
			if (mvideoHandler != null) {
				NotificationCenter.getInstance().removeHandler(mvideoHandler);
				mvideoHandler = null;
			}
			if (mvideoPendingIntent != null) {
				AlarmManager am = (AlarmManager) AppContextHolder.context.getSystemService(Context.ALARM_SERVICE);
				mvideoPendingIntent.cancel();
				am.cancel(mvideoPendingIntent);
				mvideoPendingIntent = null;
			}
			CoreUtils.logDebug("PARTNER_MODE", "stopProcessToTurnOnMvideoMode() ");
		}
	}

	/**
	 * Same pattern as the mode check, listening on notification id 135.
	 */
	public void startShowPriceInShopUpdates() {
		if (priceInShopHandler == null) {
			priceInShopHandler = new ShowPriceInShopHandler();
		}
		NotificationCenter.getInstance().addObserver(priceInShopHandler, 135);

		if (priceInShopPendingIntent == null) {
			Intent intent = new Intent(AppContextHolder.context, ShowArticlePriceAtStore.class);
			intent.setAction("showPriceInShopUpdateProcess");
			priceInShopPendingIntent = PendingIntent.getBroadcast(AppContextHolder.context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
		}

		CoreUtils.logDebug("TEST_TIMER", "ShowPriceInShopUpdateProcess");
		try {
			AlarmManager am = (AlarmManager) AppContextHolder.context.getSystemService(Context.ALARM_SERVICE);
			if (Build.VERSION.SDK_INT >= 23) {
				am.setExactAndAllowWhileIdle(AlarmManager.RTC, 600000L, priceInShopPendingIntent);
			} else if (Build.VERSION.SDK_INT >= 19) {
				am.setExact(AlarmManager.RTC, 600000L, priceInShopPendingIntent);
			} else {
				am.setRepeating(AlarmManager.RTC, System.currentTimeMillis(), 600000L, priceInShopPendingIntent);
			}
		} catch (Exception e) {
			CoreUtils.logDebug("TEST_TIMER", "Exception !!!ShowPriceInShopUpdateProcess" + e.getLocalizedMessage());
		}
	}

	/**
	 * Cancels both the PendingIntent and the alarm, then clears the field so a later start builds
	 * a new one.
	 */
	public void cancelPriceInShopUpdates() {
		if (priceInShopPendingIntent != null) {
			if (priceInShopHandler != null) {
				NotificationCenter.getInstance().removeHandler(priceInShopHandler);
				priceInShopHandler = null;
			}
			AlarmManager am = (AlarmManager) AppContextHolder.context.getSystemService(Context.ALARM_SERVICE);
			if (priceInShopPendingIntent != null) {
				priceInShopPendingIntent.cancel();
				if(am != null) {
					am.cancel(priceInShopPendingIntent);
				}
			}
			priceInShopPendingIntent = null;
		}
	}

	/**
	 * Tablet only; the header is updated through the top navigation fragment, and an empty or null
	 * login switches it to the logged-out state.
	 */
	public void setUserLogin(String login) {
		if (CoreUtils.isTablet()) {
			Fragment topFragment = getCurrentFragment();
			if (topFragment != null && topFragment instanceof NavigationFragment) {
				if (login != null && !login.equals("")) {
					((NavigationFragment) topFragment).setUserLogined(login);
				} else {
					((NavigationFragment) topFragment).setUserLogouted();
				}
			}
		}
	}

	/**
	 * Tablet only, and only when the top screen is a navigation fragment.
	 */
	public void setUserBonuses(String bonuses) {
		if (CoreUtils.isTablet()) {
			Fragment topFragment = getCurrentFragment();
			if (topFragment != null && topFragment instanceof NavigationFragment) {
				((NavigationFragment) topFragment).setUserBonuses(bonuses);
			}
		}
	}

	public void setCountdown1Listener(Countdown.CountdownListener listener) {
		if (countdown1 == null) {
			countdown1 = new Countdown();
		}
		countdown1.setListener(listener);
	}

	public void clearCountdown1Listener() {
		if (countdown1 != null) {
			countdown1.clearListener();
		}
	}

	/**
	 * Creates the timer if needed, swaps in the listener and starts it with 60.
	 */
	public void startCountdown1(Countdown.CountdownListener listener) {
		setCountdown1Listener(listener);
		countdown1.start(60);
	}

	/**
	 * False both when the timer was never created and when it has stopped.
	 */
	public boolean isCountdown1Running(){
		if (countdown1 != null){
			if (countdown1.isRunning()){
				return true;
			}else{
				return false;
			}
		}else{
			return false;
		}
	}

	public void setCountdown2Listener(Countdown.CountdownListener listener) {
		if (countdown2 == null) {
			countdown2 = new Countdown();
		}
		countdown2.setListener(listener);
	}

	public void clearCountdown2Listener() {
		if (countdown2 != null) {
			countdown2.clearListener();
		}
	}

	public void startCountdown2(Countdown.CountdownListener listener) {
		setCountdown2Listener(listener);
		countdown2.start(300);
	}

	/**
	 * countdown2 must already exist, because stop is called without a null check.
	 */
	public void resetCountdown2() {
		clearCountdown2Listener();
		countdown2.stop();
	}

	public boolean isCountdown2Running(){
		if (countdown2 != null){
			if (countdown2.isRunning()){
				return true;
			}else{
				return false;
			}
		}else{
			return false;
		}
	}

	public void setCountdown3Listener(Countdown.CountdownListener listener) {
		if (countdown3 == null) {
			countdown3 = new Countdown();
		}
		countdown3.setListener(listener);
	}

	/**
	 * Unlike resetCountdown2, this checks for a missing timer first.
	 */
	public void resetCountdown3() {
		if (countdown3 != null) {
			countdown3.clearListener();
			countdown3.stop();
		}
	}

	public void startCountdown3(Countdown.CountdownListener listener) {
		setCountdown3Listener(listener);
		countdown3.start(60);
	}

	public boolean isCountdown3Running(){
		if (countdown3 != null){
			if (countdown3.isRunning()){
				return true;
			}else{
				return false;
			}
		}else{
			return false;
		}
	}

	/**
	 * Covers the whole screen with no margins and makes the overlay focusable and clickable, so
	 * touches do not reach the views below.
	 */
	public void showProgressOverlay() {
		if (CoreUtils.isTablet()) {
			frameOverlayParams.setMargins(0, 0, 0, 0);
			overlay.setLayoutParams(frameOverlayParams);
		} else {
			relativeOverlayParams.setMargins(0, 0, 0, 0);
			overlay.setLayoutParams(relativeOverlayParams);
		}
		overlay.setVisibility(View.VISIBLE);
		overlay.setFocusableInTouchMode(true);
		overlay.setClickable(true);
		overlay.setBackgroundColor(Color.parseColor("#cdffffff"));
	}

	/**
	 * With belowNavigation a 39 dp strip at the top stays uncovered; the caller chooses the
	 * background color.
	 */
	public void showProgressOverlay(int backgroundColor, boolean belowNavigation) {
		if (belowNavigation) {
			if (CoreUtils.isTablet()) {
				frameOverlayParams.setMargins(0, CoreUtils.dpToPx(39.0), 0, 0);
				overlay.setLayoutParams(frameOverlayParams);
			} else {
				relativeOverlayParams.setMargins(0, CoreUtils.dpToPx(39.0), 0, 0);
				overlay.setLayoutParams(relativeOverlayParams);
			}
		} else if (CoreUtils.isTablet()) {
			frameOverlayParams.setMargins(0, 0, 0, 0);
			overlay.setLayoutParams(frameOverlayParams);
		} else {
			relativeOverlayParams.setMargins(0, 0, 0, 0);
			overlay.setLayoutParams(relativeOverlayParams);
		}
		overlay.setVisibility(View.VISIBLE);
		overlay.setFocusableInTouchMode(true);
		overlay.setClickable(true);
		overlay.setBackgroundColor(backgroundColor);
	}

	/**
	 * Only hides the overlay; its layout parameters stay as last set.
	 */
	public void hideProgressOverlay() {
		overlay.setVisibility(View.GONE);
	}

	/**
	 * On phones onBackPressed ignores presses while this returns true.
	 */
	public boolean isProgressOverlayVisible() {
		return overlay.getVisibility() == View.VISIBLE;
	}

	// the compare list is cleared once after every app update
	private void clearCompareListOnUpgrade() {
		// A versionCode key absent from preferences marks the first launch of this version: the
		// key is stored as true, which also enables the rate dialog, and a non-empty compare list
		// is emptied.
		try {
			appVersionCode = String.valueOf(getPackageManager().getPackageInfo(getPackageName(), 0).versionCode);
			preferences = getPreferences(Context.MODE_PRIVATE);
			if (!preferences.contains(appVersionCode)) {
				preferencesEditor = preferences.edit();
				preferencesEditor.putBoolean(appVersionCode, true);
				preferencesEditor.apply();
				if (CompareManager.getInstance().getCompareArticleIds().size() > 0) {
					ArrayList<String> compareList = UserSettingsManager.getInstance().getStringList(UserSettingsManager.SettingsKeys.COMPARE_LIST);
					compareList.clear();
					UserSettingsManager.getInstance().putStringList(UserSettingsManager.SettingsKeys.COMPARE_LIST, compareList);
				}
			}
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
	}

	/**
	 * When the last check lies within intervals_of_actuality_of_version seconds, or there is no
	 * network, cached versions are used: a version at or above the minimum needs no request, and
	 * one below the actual version shows the optional dialog once per actual version. Otherwise,
	 * or when nothing is cached, the main request is enqueued and VersionCheckHandler listens on
	 * notification id 52.
	 */
	private void checkAppVersion() {
		try {
			boolean needsToUpdate = true;
			String appVersionCheckTime = UserSettingsManager.getInstance().getString(UserSettingsManager.SettingsKeys.APP_VERSION_CHECK_TIME);
			if (appVersionCheckTime != null) {
				Date appVersionCheckDate = CoreUtils.parseDate(appVersionCheckTime, "yyyy-MM-dd'T'HH:mm:ssZ");
				if (CoreUtils.secondsBetween(new Date(), appVersionCheckDate) <= getInstance().getResources().getInteger(R.integer.intervals_of_actuality_of_version) || !CoreUtils.isNetworkAvailable()) {
					String appActualVersion = UserSettingsManager.getInstance().getString(UserSettingsManager.SettingsKeys.ACTUAL_VERSION);
					String appMinimalVersion = UserSettingsManager.getInstance().getString(UserSettingsManager.SettingsKeys.MINIMAL_VERSION);

					if (appMinimalVersion != null && appActualVersion != null) {
						String version = getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
						if (compareVersions(version, appMinimalVersion) >= 0) {
							needsToUpdate = false;
						}
						if (compareVersions(version, appMinimalVersion) >= 0 && compareVersions(version, appActualVersion) < 0) {
							String lastAlertedVersion = UserSettingsManager.getInstance().getString(UserSettingsManager.SettingsKeys.LAST_ALERTED_VERSION);
							if (lastAlertedVersion == null || !lastAlertedVersion.equals(appActualVersion)) {
								// putString takes the value first and the key second, so this
								// records the actual version as the last one alerted.
								UserSettingsManager.getInstance().putString(appActualVersion, UserSettingsManager.SettingsKeys.LAST_ALERTED_VERSION);
								showVersionUpdateDialog(UserSettingsManager.getInstance().getString(UserSettingsManager.SettingsKeys.ACTUAL_VERSION_TEXT));
							}
						}
					}
				}
			}
			if (needsToUpdate) {
				NotificationCenter.getInstance().addObserver(versionCheckHandler, 52);
				DownloadManager.getInstance().enqueueMainRequest();
			} else {
				// With fresh cached data the handler is unregistered, so no dialog can come from
				// an older answer.
				NotificationCenter.getInstance().removeObserver(versionCheckHandler, 52);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Compares numerically part by part; a missing part counts as 0, and the sign of the result is
	 * what matters. '1.10' against '1.9' gives 10 - 9 = 1, so 1.10 is newer; '2.0' equals '2'. A
	 * null argument throws, which the callers catch.
	 */
	private static int compareVersions(String first, String second) {
		String[] a = first.split("\\.");
		String[] b = second.split("\\.");
		for (int i = 0; i < Math.max(a.length, b.length); i++) {
			int diff = versionPart(a, i) - versionPart(b, i);
			if (diff != 0) {
				return diff;
			}
		}
		return 0;
	}

	/**
	 * Only the leading digits of a part count: '3-beta' reads as 3, and a part with no leading
	 * digit reads as 0.
	 */
	private static int versionPart(String[] parts, int index) {
		if (index >= parts.length) {
			return 0;
		}
		Matcher matcher = Pattern.compile("^\\d+").matcher(parts[index]);
		return matcher.find() ? Integer.parseInt(matcher.group()) : 0;
	}

	/**
	 * Enqueues the config request unless the last stamped check is within
	 * intervals_of_actuality_of_show_price_in_shop seconds or there is no network;
	 * ShowPriceInShopHandler stamps the time when an answer succeeds.
	 */
	public void checkPriceInShopActuality() {

		try {
			boolean needsToUpdate = true;
			CoreUtils.logDebug("TEST_TIMER", "checkArticlePriceAtStoreActualityAndDoRequestIFNeeded");

			String showPriceItemsInCheckTime = UserSettingsManager.getInstance().getString(UserSettingsManager.SettingsKeys.SHOW_PRICE_ITEMS_IN_CHECK_TIME);
			if (showPriceItemsInCheckTime != null) {
				Date checkDate = CoreUtils.parseDate(showPriceItemsInCheckTime, "yyyy-MM-dd'T'HH:mm:ssZ");
				if (CoreUtils.secondsBetween(new Date(), checkDate) <= getInstance().getResources().getInteger(R.integer.intervals_of_actuality_of_show_price_in_shop) || !CoreUtils.isNetworkAvailable()) {
					needsToUpdate = false;
				}
			}

			if (needsToUpdate) {
				NotificationCenter.getInstance().addObserver(priceInShopHandler, 135);
				DownloadManager.getInstance().enqueueConfigRequest();
			}
		} catch (Exception e) {
			CoreUtils.logDebug("TEST_TIMER", "checkArticlePriceAtStoreActualityAndDoRequestIFNeeded Exception!!! " + e.getLocalizedMessage());
		}

	}

	/**
	 * Only runs in normal mode and reuses the price-in-shop interval; MvideoModeHandler stamps
	 * MVIDEO_MODE_CHECK_TIME after a negative answer.
	 */
	public void checkMvideoModeActuality() {

		try {
			boolean needsToUpdate = true;
			if(!mvideoMode) {
				CoreUtils.logDebug("PARTNER_MODE", "checkArticlePriceAtStoreActualityAndDoRequestIFNeeded");

				String mvideoModeCheckTime = UserSettingsManager.getInstance().getString(UserSettingsManager.SettingsKeys.MVIDEO_MODE_CHECK_TIME);
				if (mvideoModeCheckTime != null) {
					Date checkDate = CoreUtils.parseDate(mvideoModeCheckTime, "yyyy-MM-dd'T'HH:mm:ssZ");
					if (CoreUtils.secondsBetween(new Date(), checkDate) <= getInstance().getResources().getInteger(R.integer.intervals_of_actuality_of_show_price_in_shop) || !CoreUtils.isNetworkAvailable()) {
						needsToUpdate = false;
					}
				}

				if (needsToUpdate) {
					CoreUtils.logDebug("PARTNER_MODE", "делаем гет запрос");
					NotificationCenter.getInstance().addObserver(mvideoHandler, 136);
					DownloadManager.getInstance().enqueueLocationsRequest();
				}
			}
		} catch (Exception e) {
			CoreUtils.logDebug("PARTNER_MODE", "checkRequestifMvideoIFNeeded Exception!!! " + e.getLocalizedMessage());
		}

	}

	/**
	 * A new listener and dialog are built for each display; the optional dialog can be dismissed
	 * with the negative button.
	 */
	private void showVersionUpdateDialog(String actualVersionText) {
		optionalUpdateListener = new OptionalUpdateDialogListener();

		CustomDialogFragment optionalUpdateDialog = new CustomDialogFragment();
		optionalUpdateDialog.setListener(optionalUpdateListener);
		optionalUpdateDialog.setTitle(actualVersionText);
		optionalUpdateDialog.setShowPositiveButton(true);
		optionalUpdateDialog.setShowNegativeButton(true);
		optionalUpdateDialog.setPositiveButtonText("Обновить сейчас");
		optionalUpdateDialog.setNegativeButtonText("Обновить позже");
		optionalUpdateDialog.show(getSupportFragmentManager(), "");
	}

	/**
	 * Every button and cancellation finishes the activity through ForceUpdateDialogListener.
	 */
	private void showForceUpdateDialog(String minimalVersionText) {
		forceUpdateListener = new ForceUpdateDialogListener();

		CustomDialogFragment forceUpdateDialog = new CustomDialogFragment();
		forceUpdateDialog.setListener(forceUpdateListener);
		forceUpdateDialog.setTitle(minimalVersionText);
		forceUpdateDialog.setShowPositiveButton(true);
		forceUpdateDialog.setShowNegativeButton(true);
		forceUpdateDialog.setPositiveButtonText("Обновить сейчас");
		forceUpdateDialog.setNegativeButtonText("Обновить позже");
		forceUpdateDialog.show(getSupportFragmentManager(), "");

	}

	/**
	 * Returns false only in mvideoMode or when the intent has no action; callers here ignore the
	 * result. Known actions are two push actions, OPEN_BASKET, which goes to the main screen, and
	 * VIEW links; any other action counts as handled without doing anything.
	 */
	private boolean handleIntent(Intent intent) {
		int deepLinkType = 0;
		String action = intent.getAction();
		mvideoMode = UserSettingsManager.getInstance().getBoolean(UserSettingsManager.SettingsKeys.MVIDEO_MODE);
		boolean handled;
		if (mvideoMode) {
			showMvideoScreen();
			handled = false;
		} else if (action != null) {
			switch (action) {
				case "OPEN_CAMPAIGN_IN_PUSH_NOTIFICATION":
					openCampaignsFromPush(intent);
					handled = true;
					break;
				case "OPEN_ONE_CAMPAIGN_PUSH_NOTIFICATION":
					openCampaignFromPush(intent);
					handled = true;
					break;
				case "OPEN_BASKET":
					goToMainScreen();
					handled = true;
					break;
				case Intent.ACTION_VIEW: {
					String host = intent.getData().getHost();
					String dataString = intent.getDataString();
					// links to the web shop are mapped onto the app's own link hosts
					if (intent.getData().getHost().contains("omnishop.example")) {
						// Web-shop paths are mapped to link hosts: an empty path opens the app,
						// promo becomes action, basket becomes cart, item becomes item with the
						// second segment as data, catalog becomes catalog, and anything else uses
						// the first segment as the host.
						List<String> pathSegments = intent.getData().getPathSegments();
						if (pathSegments.isEmpty()) {
							host = "open";
						} else {
							switch (pathSegments.get(0)) {
								case "promo":
									host = "action";
									break;
								case "basket":
									host = "cart";
									break;
								case "item":
									host = "item";
									if (pathSegments.size() > 1) {
										dataString = pathSegments.get(1);
									}
									break;
								case "catalog":
									host = "catalog";
									break;
								default:
									host = intent.getData().getPathSegments().get(0);
									break;
							}
						}
					}
					try {
						try {
							// The whole data string is decoded; for a web item link it is only the
							// item id segment.
							String decodedData = URLDecoder.decode(dataString, "UTF-8");
							String saleLocationId = UserSettingsManager.getInstance().getString(UserSettingsManager.SettingsKeys.SALE_LOCATION_ID);
							// Links are handled only once a sale location is stored; otherwise the
							// else branch passes the link to StartActivity.
							if (saleLocationId != null && !saleLocationId.isEmpty()) {
								// Host to type: action stays 0 (campaigns), catalog 1, item 2,
								// cart 3, stat 4, open 5, anything else -1. Types 5 and -1 end up
								// in the default branch, which rebuilds the main screen.
								switch (host) {
									case "action":
										break;
									case "cart":
										deepLinkType = 3;
										break;
									case "item":
										deepLinkType = 2;
										break;
									case "open":
										deepLinkType = 5;
										break;
									case "stat":
										deepLinkType = 4;
										break;
									case "catalog":
										deepLinkType = 1;
										break;
									default:
										deepLinkType = -1;
										break;
								}
								switch (deepLinkType) {
									case 0:
										if (decodedData != null && !decodedData.isEmpty()) {
											// The campaign code is the first path segment that
											// ends right before '?' or '#'. In '/promo/sale?x=1'
											// the match is '/sale?' and the code is 'sale';
											// without a match the full campaign list opens.
											Matcher matcher = Pattern.compile("(\\/[^\\/]*[?]|\\/[^\\/]*[#])", Pattern.DOTALL)
													.matcher(decodedData);
											if (matcher.find()) {
												String campaignSegment = matcher.group();
												showCampaignsList(campaignSegment.substring(1, campaignSegment.length() - 1));
												break;
											}
											showCampaignsList("");
											break;
										}
										showCampaignsList("");
										break;
									case 1: {
										// The catalog path is the text after the last occurrence
										// of the host; for '.../catalog/tv/oled?x=1' it is
										// '/tv/oled?x=1'.
										String catalogPath = decodedData.substring(decodedData.lastIndexOf(host) + host.length());
										if (catalogPath.contains("/with_params")) {
											// Every key=value pair in the link becomes a filter,
											// and bracketed values become arrays: 'brand=[a,b]'
											// gives brand mapped to [a, b], while 'price=100'
											// gives price mapped to "100".
											Matcher matcher = Pattern.compile("(\\w+)=([^&]+)", Pattern.DOTALL).matcher(decodedData);
											Map<String, Object> filters = new HashMap<>();
											while (matcher.find()) {
												if (matcher.group(2).contains("[") && matcher.group(2).contains("]")) {
													filters.put(matcher.group(1),
															matcher.group(2).replace("[", "").replace("]", "").split(","));
													continue;
												}
												filters.put(matcher.group(1), matcher.group(2));
											}
											showSearchWithFilters(filters);
											break;
										}
										// The full path, query included, goes to fetchCategory,
										// which yields search filters; on error the category is
										// looked up by the path without its query, and the answer
										// comes back through categoryHasBeenFound or
										// categoryHasntBeenFound.
										final String categoryPath = catalogPath.contains("?") ? catalogPath.substring(0, catalogPath.indexOf("?")) : catalogPath;
										catalogDataModel.fetchCategory("/catalog" + catalogPath).subscribe(new SingleObserver<Map<String, Object>>() {
											@Override
											public void onSubscribe(Disposable d) {
											}

											@Override
											public void onSuccess(Map<String, Object> filters) {
												showFilters(filters);
											}

											public void showFilters(Map<String, Object> filters) {
												NavigationActivity.this.showSearchWithFilters(filters);
											}

											@Override
											public void onError(Throwable e) {
												NavigationActivity.this.catalogDataModel.findCategory(categoryPath);
											}
										});
										break;
									}
									case 2:
										// The article id is the text after the last '/'; a
										// non-numeric tail throws NumberFormatException, and the
										// catch below falls back to the main screen.
										showItemMinimal(Integer.valueOf(decodedData.substring(decodedData.lastIndexOf('/') + 1)).intValue(), null,
												0.0F, "(not_set)", "(not_set)");
										break;
									case 3:
										goToMainScreen();
										break;
									case 4: {
										// only pages of the web shop open in the app; any other address leads to the main screen
										String pageUrl = decodedData.substring(decodedData.lastIndexOf(host) + host.length() + 1);
										String pageHost = Uri.parse(pageUrl).getHost();
										if (pageHost != null && (pageHost.equals("omnishop.example") || pageHost.endsWith(".omnishop.example"))) {
											showWebView(pageUrl, null);
											break;
										}
									}
									default:
										// The main screen is rebuilt: everything from the main
										// screen up is popped inclusively and a fresh one is
										// pushed, unless it is already on top.
										if (!(getTopFragment() instanceof MainScreenFragment)) {
											getSupportFragmentManager().popBackStackImmediate(MainScreenFragment.class.getCanonicalName(), 1);
											showMainScreen();
										}
										break;
								}
							} else {
								// without a chosen shop the link is handed over to the start screen
								Intent startIntent = new Intent(AppContextHolder.context, StartActivity.class);
								// The same action and data are handed to StartActivity, and finish
								// then ends this activity.
								startIntent.setAction(action);
								startIntent.setData(intent.getData());
								startActivity(startIntent);
								finish();
							}
						} catch (Exception e) {
							if (!(getTopFragment() instanceof MainScreenFragment)) {
								getSupportFragmentManager().popBackStackImmediate(MainScreenFragment.class.getCanonicalName(), 1);
								showMainScreen();
							}
							e.printStackTrace();
						}
					} catch (Throwable t) {
					}
					// VIEW intents count as handled whatever happened inside the try blocks.
					handled = true;
					break;
				}
				default:
					handled = true;
					break;
			}
		} else {
			handled = false;
		}
		return handled;
	}

	/**
	 * Records the push start; only the extra value new_acts opens the campaigns list, with a
	 * pending campaign.
	 */
	public void openCampaignsFromPush(Intent intent) {
		AppsFlyerTracker.trackStartedFromPush();
		String stringExtra = intent.getStringExtra("INTENT_CAMPAIGN_PUSH_NOTIFICATION");
		if (stringExtra != null && stringExtra.equals("new_acts")) {
			getInstance().onCampaignsSelected(true);
		}
	}

	/**
	 * A promo_list push opens the list at the given campaign code; any other type falls back to
	 * openCampaignsFromPush.
	 */
	public void openCampaignFromPush(Intent intent) {
		AppsFlyerTracker.trackStartedFromPush();
		String stringExtra = intent.getStringExtra("INTENT_ONE_CAMPAIGN_PUSH_NOTIFICATION_TYPE");
		if (stringExtra != null && stringExtra.equals("promo_list")) {
			showCampaignsList(intent.getStringExtra("INTENT_ONE_CAMPAIGN_PUSH_NOTIFICATION_CAMPAIGN_CODE"));
		} else {
			openCampaignsFromPush(intent);
		}
	}

	/**
	 * Used for the unconfirmed-account dialog: the positive button opens the shop's website in the
	 * web view screen.
	 */
	private class SiteDialogListener extends EmptyDialogListener {

		@Override
		public void positiveButtonClicked(CustomDialogFragment dialog) {
			dialog.dismiss();
			NavigationActivity.getInstance().showWebView("https://www.omnishop.example/", "Сайт Omnishop");
		}

		@Override
		public void negativeButtonClicked(CustomDialogFragment dialog) {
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
		public void customViewClicked(CustomDialogFragment dialog, View view) {
		}
	}

	/**
	 * Carries the item set by showPreorder, so that after the user agrees to log in the profile
	 * screen can return to that item.
	 */
	private class UnauthorizedItemDialogListener extends EmptyDialogListener {
		private ItemCard item;

		public void setItem(ItemCard item) {
			this.item = item;
		}

		@Override
		public void positiveButtonClicked(CustomDialogFragment dialog) {
			dialog.dismiss();
			NavigationActivity.getInstance().showProfileForItem(true, item);
		}

		@Override
		public void negativeButtonClicked(CustomDialogFragment dialog) {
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
		public void customViewClicked(CustomDialogFragment dialog, View view) {
		}
	}

	/**
	 * Keeps rightPanelOpen in step with the real drawer. Every close, by swipe or by
	 * hideRightPanel, locks the drawer again and pops the right-panel fragments.
	 */
	private class DrawerStateListener implements DrawerLayout.DrawerListener {

		@Override
		public void onDrawerSlide(View drawerView, float slideOffset) {
		}

		@Override
		public void onDrawerOpened(View drawerView) {
			rightPanelOpen = true;
		}

		@Override
		public void onDrawerClosed(View drawerView) {
			rightPanelOpen = false;
			basketPanelShown = false;
			rightPanel.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED);
			popRightPanelFragments();
		}

		@Override
		public void onDrawerStateChanged(int newState) {

		}

	}

	/**
	 * finish runs before the store is opened; the market URI is tried first and the store's web
	 * page is used when no app handles it. Declining or cancelling also finishes the activity.
	 */
	private class ForceUpdateDialogListener extends EmptyDialogListener {

		@Override
		public void positiveButtonClicked(CustomDialogFragment dialog) {
			dialog.dismiss();
			NavigationActivity.getInstance().finish();
			String packageName = getPackageName();
			try {
				startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + packageName)));
			} catch (ActivityNotFoundException e) {
				startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("http://play.google.com/store/apps/details?id=" + packageName)));
			}
		}

		@Override
		public void negativeButtonClicked(CustomDialogFragment dialog) {
			dialog.dismiss();
			NavigationActivity.getInstance().finish();
		}

		@Override
		public void fragmentCancelled(CustomDialogFragment dialog) {
			dialog.dismiss();
			NavigationActivity.getInstance().finish();
		}
	}

	/**
	 * Updating now finishes the activity and opens the store the same way; later or cancel only
	 * dismiss the dialog.
	 */
	private class OptionalUpdateDialogListener extends EmptyDialogListener {

		@Override
		public void positiveButtonClicked(CustomDialogFragment dialog) {
			dialog.dismiss();
			NavigationActivity.getInstance().finish();
			String packageName = getPackageName();
			try {
				startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + packageName)));
			} catch (ActivityNotFoundException e) {
				startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("http://play.google.com/store/apps/details?id=" + packageName)));
			}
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

	/**
	 * Unregisters itself on the first message. On success it caches versions and texts and stamps
	 * the check time; on error it falls back to the cached values. Below the minimum the force
	 * dialog shows; between minimum and actual the optional dialog shows once per actual version,
	 * tracked in LAST_ALERTED_VERSION.
	 */
	private class VersionCheckHandler extends Handler {

		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			try {
				VersionsNotificationData data = (VersionsNotificationData) ((HashMap) msg.obj).get(NotificationCenter.Keys.NOTIFICATION_DATA);
				NotificationCenter.getInstance().removeHandler(versionCheckHandler);
				// Compares against versionName, the same string checkAppVersion uses.
				String version = getPackageManager().getPackageInfo(NavigationActivity.this.getPackageName(), 0).versionName;

				if (data.errorDescriptor == null) {
					AppVersions appVersions = data.appVersions;
					String appActualVersion = appVersions.actualVersion.version;
					String appActualVersionText = appVersions.actualVersion.text;
					String appMinimalVersion = appVersions.minimalVersion.version;
					String appMinimalVersionText = appVersions.minimalVersion.text;

					UserSettingsManager.getInstance().putString(appActualVersion, UserSettingsManager.SettingsKeys.ACTUAL_VERSION);
					UserSettingsManager.getInstance().putString(appActualVersionText, UserSettingsManager.SettingsKeys.ACTUAL_VERSION_TEXT);
					UserSettingsManager.getInstance().putString(appMinimalVersion, UserSettingsManager.SettingsKeys.MINIMAL_VERSION);
					UserSettingsManager.getInstance().putString(appMinimalVersionText, UserSettingsManager.SettingsKeys.MINIMAL_VERSION_TEXT);

					String checkTime = CoreUtils.formatDate(new Date(), "yyyy-MM-dd'T'HH:mm:ssZ");
					UserSettingsManager.getInstance().putString(checkTime, UserSettingsManager.SettingsKeys.APP_VERSION_CHECK_TIME);

					if (compareVersions(version, appMinimalVersion) < 0) {
						showForceUpdateDialog(appMinimalVersionText);
					} else if (compareVersions(version, appMinimalVersion) >= 0 && compareVersions(version, appActualVersion) < 0) {
						String lastAlertedVersion = UserSettingsManager.getInstance().getString(UserSettingsManager.SettingsKeys.LAST_ALERTED_VERSION);
						if (lastAlertedVersion == null || !lastAlertedVersion.equals(appActualVersion)) {
							showVersionUpdateDialog(appVersions.actualVersion.text);
							UserSettingsManager.getInstance().putString(appActualVersion, UserSettingsManager.SettingsKeys.LAST_ALERTED_VERSION);
						}
					}
				} else {
					String appActualVersion = UserSettingsManager.getInstance().getString(UserSettingsManager.SettingsKeys.ACTUAL_VERSION);
					String appActualVersionText = UserSettingsManager.getInstance().getString(UserSettingsManager.SettingsKeys.ACTUAL_VERSION_TEXT);
					String appMinimalVersion = UserSettingsManager.getInstance().getString(UserSettingsManager.SettingsKeys.MINIMAL_VERSION);
					String appMinimalVersionText = UserSettingsManager.getInstance().getString(UserSettingsManager.SettingsKeys.MINIMAL_VERSION_TEXT);
					if (compareVersions(version, appMinimalVersion) < 0) {
						showForceUpdateDialog(appMinimalVersionText);
					} else if (compareVersions(version, appMinimalVersion) >= 0 && compareVersions(version, appActualVersion) < 0) {
						String lastAlertedVersion = UserSettingsManager.getInstance().getString(UserSettingsManager.SettingsKeys.LAST_ALERTED_VERSION);
						if (lastAlertedVersion == null || !lastAlertedVersion.equals(appActualVersion)) {
							showVersionUpdateDialog(appActualVersionText);
							UserSettingsManager.getInstance().putString(appActualVersion, UserSettingsManager.SettingsKeys.LAST_ALERTED_VERSION);
						}
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * A true answer persists the mode, stops the periodic check and switches to the partner
	 * screen. A false answer stamps the check time that checkMvideoModeActuality compares against.
	 * Errors and exceptions are ignored.
	 */
	private class MvideoModeHandler extends Handler {

		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			try {
				MvideoModeNotificationData data = (MvideoModeNotificationData) ((HashMap) msg.obj).get(NotificationCenter.Keys.NOTIFICATION_DATA);

				if (data.errorDescriptor == null) {
					CoreUtils.logDebug("PARTNER_MODE", "альфатех режим " + data.mvideoMode);
					if (data.mvideoMode) {
						UserSettingsManager.getInstance().putBoolean(true, UserSettingsManager.SettingsKeys.MVIDEO_MODE);
						cancelMvideoCheck();
						showMvideoScreen();
					} else {
						String checkTime = CoreUtils.formatDate(new Date(), "yyyy-MM-dd'T'HH:mm:ssZ");
						UserSettingsManager.getInstance().putString(checkTime, UserSettingsManager.SettingsKeys.MVIDEO_MODE_CHECK_TIME);
					}
				}
			} catch (Exception e) {
			}
		}
	}

	/**
	 * A successful answer stamps the time that checkPriceInShopActuality compares against; an
	 * error shows a snackbar.
	 */
	private class ShowPriceInShopHandler extends Handler {

		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			try {
				ArticlePriceInStoreNotificationData data = (ArticlePriceInStoreNotificationData) ((HashMap) msg.obj).get(NotificationCenter.Keys.NOTIFICATION_DATA);

				if (data.errorDescriptor == null) {
					String checkTime = CoreUtils.formatDate(new Date(), "yyyy-MM-dd'T'HH:mm:ssZ");
					UserSettingsManager.getInstance().putString(checkTime, UserSettingsManager.SettingsKeys.SHOW_PRICE_ITEMS_IN_CHECK_TIME);
				} else {
					CoreUtils.showSnackbar("Что-то пошло не так");
				}
				CoreUtils.logDebug("TEST_TIMER", "ShowPriceInShopUpdateHandler");
			} catch (Exception e) {
				CoreUtils.logDebug("TEST_TIMER", "ShowPriceInShopUpdateHandler Exception is " + e.getLocalizedMessage());
			}
		}
	}

	/**
	 * Runs on the notification ids registered in scheduleBonusCardUpdates. The balance is
	 * refreshed only for a confirmed user with a card; without an id or a card the header is
	 * cleared, an unconfirmed user sees a masked bonus count, and in these cases the alarm is
	 * cancelled.
	 */
	private class BonusCardHandler extends Handler {

		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);

			UserInfoDescriptor userInfo = UserSettingsManager.getInstance().loadUserInfo();

			if (userInfo.userId != null) {
				if (userInfo.crmCardId != null && !userInfo.crmCardId.isEmpty()) {
					if (userInfo.isConfirmed) {

						// A failed fetch on a tablet reschedules the refresh, so the hourly cycle
						// continues.
						userInfoDataModel.getUserInfo().observeOn(AndroidSchedulers.mainThread()).subscribe(new Observer<UserInfoDescriptor>() {
							@Override
							public void onSubscribe(Disposable d) {
							}

							@Override
							public void onNext(UserInfoDescriptor userInfoDescriptor) {
								onUserInfoReceived(userInfoDescriptor);
							}

							@Override
							public void onError(Throwable e) {
								if (CoreUtils.isTablet()) {
									scheduleBonusCardUpdates();
								}
							}

							@Override
							public void onComplete() {
							}

							private void onUserInfoReceived(UserInfoDescriptor newUserInfo) {
								// activeCard has to be non-null here; its number is saved before
								// the header is refreshed and the alarm set again.
								UserSettingsManager.getInstance().putString(newUserInfo.activeCard.cardNumber, UserSettingsManager.SettingsKeys.CRM_CARD_ID);
								updateUserHeader(newUserInfo);
								if (CoreUtils.isTablet()) {
									scheduleBonusCardUpdates();
								}
							}
						});
					} else {
						setUserBonuses("*** бонусов");
						cancelBonusCardUpdates();
					}
				} else {
					setUserBonuses("");
					cancelBonusCardUpdates();
				}
			} else {
				setUserBonuses("");
				cancelBonusCardUpdates();
			}
		}
	}

	/**
	 * The remind-later button only dismisses, so the version key stays true and the dialog can
	 * show again.
	 */
	private class RateAppDialogListener extends EmptyDialogListener {

		@Override
		public void positiveButtonClicked(CustomDialogFragment dialog) {
			dialog.dismiss();
			String packageName = getPackageName();
			String uri = "market://details?id=" + packageName;
			String uri1 = "http://play.google.com/store/apps/details?id=" + packageName;
			try {
				Intent marketIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(uri));
				startActivity(marketIntent);
			} catch (ActivityNotFoundException e2) {
				Intent marketIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(uri1));
				startActivity(marketIntent);
			}
		}

		@Override
		public void negativeButtonClicked(CustomDialogFragment dialog) {
			dialog.dismiss();
		}

		@Override
		public void negativeThirdButtonClicked(CustomDialogFragment dialog) {
			// Writing false under the version key stops showRateAppDialogIfNeeded for this
			// version; preferences and appVersionCode were assigned before the dialog was shown.
			preferencesEditor = preferences.edit();
			preferencesEditor.putBoolean(appVersionCode, false);
			preferencesEditor.apply();
			dialog.dismiss();
		}
	}

	/**
	 * Raises locationGroupsOpened before opening the groups screen, so back presses there are
	 * ignored until resetCityChangeFlag.
	 */
	private class LocationGroupsDialogListener extends EmptyDialogListener {

		@Override
		public void positiveButtonClicked(CustomDialogFragment dialog) {
			locationGroupsOpened = true;
			dialog.dismiss();
			showLocationGroups();
		}
	}

	// checks once a day whether the user is in another region than the chosen one
	private class CityChangeTask implements Runnable {

		/**
		 * The groups fetched when the task was created; later fetches do not replace them.
		 */
		private ArrayList<SaleLocationGroup> groups;

		CityChangeTask(ArrayList<SaleLocationGroup> groups) {
			this.groups = groups;
		}

		/**
		 * Posts its work to the UI thread. With the do-not-ask setting off, it compares the saved
		 * group with the group nearest to the last location; a mismatch shows the dialog when the
		 * window has focus, or marks it pending for onResume. It then runs again in 86400000 ms
		 * (24 hours); with the setting on, it stops rescheduling.
		 */
		@Override
		public void run() {
			CoreUtils.logDebug(TAG, "TimeToChangeCityTask is worked");
			runOnUiThread(new Runnable() {

				@Override
				public void run() {
					if (!UserSettingsManager.getInstance().getBoolean(UserSettingsManager.SettingsKeys.IS_DIALOG_CHANGE_REGION_AGAIN)) {
						SaleLocationGroupInfo saleLocationGroupInfo = DatabaseProvider.getProvider().getMySaleLocationGroupInfo();

						if (saleLocationGroupInfo != null && CityChangeTask.this.groups != null) {
							Location lastKnownLocation = CoreUtils.getLastKnownLocation();
							if (lastKnownLocation != null) {
								String locationGroupId = SaleLocationGroup.getNearestSaleLocationGroup(lastKnownLocation, CityChangeTask.this.groups).id;
								if (!saleLocationGroupInfo.group.id.equals(locationGroupId) && !regionDialogShown
										&& CoreUtils.getLastKnownLocation() != null) {
									// The user opted out while nearest to this same group, so the
									// dialog is skipped and the next check is one day later.
									if (lastCityGroup != null && !askRegionChange && lastCityGroup.id.equals(locationGroupId)) {
										cityChangeHandler.postDelayed(cityChangeTask, 86400000L);
										return;
									}
									// Without window focus the dialog is deferred; onResume shows
									// it when regionDialogPending is set.
									if (hasWindowFocus()) {
										if (regionChangeDialog == null) {
											createRegionChangeDialog();
										}
										regionChangeDialog.show(getSupportFragmentManager(), "");
										regionDialogShown = true;
									} else {
										regionDialogShown = false;
										regionDialogPending = true;
									}
								}
							}
						}
						cityChangeHandler.postDelayed(cityChangeTask, 86400000L);
					}
				}
			});
		}
	}

	/**
	 * Ticking the box persists the opt-out and remembers the current nearest group; unticking
	 * clears both. Every closing path resets regionDialogShown and drops the dialog so that
	 * createRegionChangeDialog builds a fresh one.
	 */
	private class RegionChangeDialogListener extends EmptyDialogListener {

		@Override
		public void checkBoxIsChanged(CompoundButton buttonView, boolean isChecked) {
			if (isChecked) {
				askRegionChange = false;
				UserSettingsManager.getInstance().putBoolean(true, UserSettingsManager.SettingsKeys.IS_DIALOG_CHANGE_REGION_AGAIN);
				if (saleLocationGroups != null) {
					Location lastKnownLocation = CoreUtils.getLastKnownLocation();
					if (lastKnownLocation != null) {
						lastCityGroup = SaleLocationGroup.getNearestSaleLocationGroup(lastKnownLocation, saleLocationGroups);
					}
				}
			}else {
				askRegionChange = true;
				lastCityGroup = null;
				UserSettingsManager.getInstance().putBoolean(false, UserSettingsManager.SettingsKeys.IS_DIALOG_CHANGE_REGION_AGAIN);
			}
		}

		@Override
		public void positiveButtonClicked(CustomDialogFragment dialog) {
			regionDialogShown = false;
			dialog.dismiss();
			showLocationGroups();
			regionChangeDialog = null;
		}

		@Override
		public void negativeButtonClicked(CustomDialogFragment dialog) {
			dialog.dismiss();
			regionDialogShown = false;
			regionChangeDialog = null;
		}

		@Override
		public void fragmentCancelled(CustomDialogFragment dialog) {
			dialog.dismiss();
			regionDialogShown = false;
			regionChangeDialog = null;
		}
	}

	/**
	 * Stops updates at the first fix more accurate than the threshold, or when the provider is
	 * disabled; the fix itself is not stored here.
	 */
	private class LocationUpdateListener implements LocationListener {

		@Override
		public void onLocationChanged(Location location) {
			int accuracyThreshold = getResources().getInteger(R.integer.user_location_low_accuracy);
			if (location.getAccuracy() < accuracyThreshold) {
				locationManager.removeUpdates(locationListener);
			}
		}

		@Override
		public void onStatusChanged(String provider, int status, Bundle extras) {

		}

		@Override
		public void onProviderEnabled(String provider) {

		}

		@Override
		public void onProviderDisabled(String provider) {
			locationManager.removeUpdates(locationListener);
		}
	}

	/**
	 * Starts the daily region check on the first groups fetch that comes with a known location,
	 * posting the first run right away; later fetches do nothing while cityChangeTask exists.
	 */
	private class LocationGroupsListener extends SaleLocationListenerAdapter {

		@Override
		public void locationGroupsFetched(ArrayList<SaleLocationGroup> groups, String changedCityName) {
			if (CoreUtils.getLastKnownLocation() != null && cityChangeTask == null) {
				createRegionChangeDialog();
				saleLocationGroups = groups;
				cityChangeTask = new CityChangeTask(groups);
				cityChangeHandler = new Handler();
				cityChangeHandler.post(cityChangeTask);
			}
		}
	}

	/**
	 * Implemented by screens that know their current category, so showCatalog and
	 * showCatalogCategory can open the catalog on it.
	 */
	public interface CurrentCategoryProvider {
		Category getCurrentCategory();
	}
}
