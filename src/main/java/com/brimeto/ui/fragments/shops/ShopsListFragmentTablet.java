/*
 * Shows the shops of the current sale location group as a list beside a clustered map with
 * numbered pins. It opens a shop's detail in a bottom sheet and draws a route fetched from the
 * Google Directions web service. Group data arrives through SaleLocationManager callbacks and
 * flows into populateList and fitMapToShops, which fill the list adapter and the ClusterManager.
 * List taps and marker taps both run the same select-and-expand animation. Shared flags
 * (isCameraLocked, canAutoScroll, isOrientationChanging, mapFitPending) coordinate the sheet
 * animations, the scroll callbacks and the GoogleMap, which arrives asynchronously. A route is
 * built by a download task that hands its JSON to a parse task, and the parse task draws the
 * result on the main thread.
 */
package com.brimeto.ui.fragments.shops;

import android.animation.Animator;
import android.animation.ObjectAnimator;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.drawable.Drawable;
import android.location.Criteria;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.Settings;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.content.ContextCompat;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapView;
import com.google.android.gms.maps.MapsInitializer;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.Projection;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.Polyline;
import com.google.android.gms.maps.model.PolylineOptions;
import com.google.maps.android.clustering.Cluster;
import com.google.maps.android.clustering.ClusterItem;
import com.google.maps.android.clustering.ClusterManager;
import com.google.maps.android.clustering.view.DefaultClusterRenderer;
import com.google.maps.android.ui.IconGenerator;
import com.brimeto.AppContextHolder;
import com.brimeto.R;
import com.brimeto.core.AsyncTaskExecutor;
import com.brimeto.core.CoreUtils;
import com.brimeto.core.Enums;
import com.brimeto.core.FontManager;
import com.brimeto.core.GoogleTagTracker;
import com.brimeto.core.NotificationCenter;
import com.brimeto.core.UserSettingsManager;
import com.brimeto.core.error.ErrorDescriptor;
import com.brimeto.core.dataModels.SaleLocationManager;
import com.brimeto.core.data.salelocation.SaleLocation;
import com.brimeto.core.data.salelocation.SaleLocationGroup;
import com.brimeto.core.data.support.SaleLocationGroupInfo;
import com.brimeto.core.notificationObjects.OrientationChangeNotificationData;
import com.brimeto.newCore.jsonMirrors.salelocation.PickupLocationAllShortJM;
import com.brimeto.ui.activities.NavigationActivity;
import com.brimeto.ui.customViews.CustomListView;
import com.brimeto.ui.customViews.CustomProgressBar;
import com.brimeto.ui.customViews.CustomScrollView;
import com.brimeto.ui.customViews.DividedListView;
import com.brimeto.ui.customViews.ShopHeader;
import com.brimeto.ui.fragments.NavigationFragment;
import com.brimeto.ui.fragments.catalog.CategoryListAdapter;
import se.emilsjolander.stickylistheaders.StickyListHeadersListView;

import io.reactivex.Observer;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

import org.json.JSONObject;

/**
 * Registers itself as the listener of its own SaleLocationManager, group adapter, shop adapter and
 * scroll view, so fetch results, taps and scroll offsets all arrive as callbacks on this one
 * object.
 */
public class ShopsListFragmentTablet extends NavigationFragment implements SaleLocationManager.SaleLocationListener, CustomListView.ScrollCallback, CustomScrollView.ScrollListener, SaleLocationGroupAdapter.GroupSelectionListener, ShopListAdapter.ShopSelectionListener {
    private static final String logTag = ShopsListFragmentTablet.class.getSimpleName();
    private ShopDetailFragment fragment;
    private FrameLayout detailContainer;
    private ClusterManager<ShopClusterItem> mClusterManager;
    /**
     * Scratch field that fitMapToShops sets to each list entry in turn while building bounds.
     */
    ShopEntry currentItem;
    private ShopHeader shopHeader;
    /**
     * Latitude/longitude shift between the map's center and the middle of the map strip still
     * visible above the expanded sheet. Subtracting it from a shop's coordinates makes the shop
     * land in that strip instead of under the sheet. It is reset to zero whenever the sheet does
     * not cover the map.
     */
    double mapOffsetLongitude;
    double mapOffsetLatitude;
    private CustomProgressBar progressBar;
    CustomProgressBar listProgressBar;
    DividedListView locationGroupListView;
    private View overlayView;
    /**
     * Group picked in the group list whose info fetch is still in flight;
     * saleLocationGroupInfoFetched uses it to tell a group switch from a normal refresh.
     */
    private SaleLocationGroup pendingGroup;
    private RelativeLayout rootContainer;
    private Location pendingLocation;
    private SaleLocation nearestLocation;
    private SaleLocationGroupAdapter locationGroupAdapter;
    /**
     * Height in pixels of the transparent spacer above the sheet content. Expanding scrolls the
     * sheet to this value minus 253dp.
     */
    private int transparentViewHeight;
    private MapView mapView;
    private GoogleMap map;
    private RelativeLayout backButtonLayout;
    private RelativeLayout listModeLayout;
    private StickyListHeadersListView shopsListView;
    private ShopListAdapter shopsAdapter;
    private RelativeLayout screenLayout;
    private Button settingsButton;
    private TextView locationWarning;
    private ArrayList<Marker> markers = new ArrayList<>();
    /**
     * Obtained from AppContextHolder.context when the fragment instance is created, so that
     * context must already be set by then.
     */
    private LocationManager locationManager = (LocationManager) AppContextHolder.context.getSystemService(Context.LOCATION_SERVICE);
    private UserLocationListener locationListener = new UserLocationListener();
    private RefreshHandler refreshHandler = new RefreshHandler();
    /**
     * False while a sheet expand animation runs. In that state onScrollChanged skips its camera
     * work unless the sheet is at least a third expanded, and marker clicks are ignored. It
     * becomes true again when an expand animation ends or is cancelled.
     */
    private boolean isCameraLocked = true;
    /**
     * Shop whose detail was opened last; UserLocationListener builds a route to it once an
     * accurate fix arrives.
     */
    private SaleLocation placeToGo = null;
    /**
     * Cleared while collapseSheet animates, so the scroll callbacks that animation produces cannot
     * start a second collapse.
     */
    private boolean canAutoScroll = true;
    /**
     * Only its saleLocation is used: the camera centers on it and drawRoute uses it as the route
     * destination.
     */
    private ShopEntry selectedDetail = new ShopEntry();
    /**
     * Set by OrientationChangeHandler. The next qualifying scroll callback then reopens the detail
     * and re-expands the sheet, and that expand animation's end clears the flag.
     */
    private boolean isOrientationChanging = false;
    /**
     * Last vertical scroll offset of the sheet in pixels; 0 means collapsed.
     */
    private int scrollY = 0;
    private OrientationChangeHandler orientationHandler = new OrientationChangeHandler();
    /**
     * Id of the shop whose detail is open, or "-1" when none is open. onLocationSelected ignores a
     * repeated selection of this id, and collapseSheet resets it so the same shop can be opened
     * again.
     */
    private String selectedLocationId = "-1";
    /**
     * Set by requestRoute and cleared by onStop; while it is set, onResume subscribes to location
     * updates.
     */
    private boolean routeBuildingInProgress = false;
    /**
     * True when fitMapToShops ran before a GoogleMap was held; onMapReady then repeats the fit.
     */
    private boolean mapFitPending = false;
    private CustomScrollView scrollView;
    private SaleLocationManager saleLocationGroupModel = new SaleLocationManager();
    private SaleLocationGroupInfo saleLocationGroupInfo;
    private View transparentView;
    /**
     * Route currently drawn on the map; drawRoute removes it before adding a new one, so at most
     * one route is shown.
     */
    Polyline route = null;
    /**
     * Set from outside together with setLastLocation; when true, the next group info callback
     * draws a route from pendingLocation to nearestLocation.
     */
    public boolean hasPendingLocation;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.shops_list_fragment, container, false);
        return view;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        locationGroupAdapter = new SaleLocationGroupAdapter(AppContextHolder.context);
        locationGroupAdapter.setListener(this);

        shopHeader = (ShopHeader) getSelfLayout().findViewById(R.id.shop_header);
        // If neither the group list nor its overlay exists, builds and shows them; otherwise
        // removes both and nulls the fields, so the next click rebuilds them.
        shopHeader.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (locationGroupListView == null && overlayView == null) {
                    showLocationGroupList();
                } else {
                    rootContainer.removeView(locationGroupListView);
                    rootContainer.removeView(overlayView);
                    locationGroupListView = null;
                    overlayView = null;
                }
            }
        });

        progressBar = (CustomProgressBar) getSelfLayout().findViewById(R.id.progress_bar);
        progressBar.setStyleOfIndicator(CustomProgressBar.StyleOfIndicator.SMALL);

        shopsAdapter = new ShopListAdapter(AppContextHolder.context);
        shopsAdapter.setListener(this);

        //region Sticky
        shopsListView = (StickyListHeadersListView) getSelfLayout().findViewById(R.id.shops_list_view);
        // The small progress bar is the list's empty view, so it spins until the adapter receives
        // its first items.
        shopsListView.setEmptyView(progressBar);
        shopsListView.setAdapter(shopsAdapter);
        shopsListView.setAreHeadersSticky(true);

        CoreUtils.setupStickyListView(shopsListView);

        scrollView = (CustomScrollView) getSelfLayout().findViewById(R.id.scrollview_for_shop);
        scrollView.setDelegate(this);
        //endregion

        rootContainer = (RelativeLayout) getSelfLayout().findViewById(R.id.root_container_for_tablet_fragment);
        mapView = (MapView) getSelfLayout().findViewById(R.id.mapView);
        // MapView needs its host lifecycle forwarded by hand: onCreate here, onResume through
        // initMap, and onPause and onDestroy further below.
        mapView.onCreate(savedInstanceState);
        mapView.setDrawingCacheEnabled(true);
        screenLayout = (RelativeLayout) getSelfLayout().findViewById(R.id.bottom_panel);
        listModeLayout = (RelativeLayout) getSelfLayout().findViewById(R.id.list_mode_layout);
        backButtonLayout = (RelativeLayout) getSelfLayout().findViewById(R.id.back);

        transparentView = getSelfLayout().findViewById(R.id.transparent_view);
        LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) transparentView.getLayoutParams();
        // Screen height minus the navigation bar and tab bar dimensions. Example: a 1200px screen
        // with a 100px navigation bar and an 80px tab bar gives a 1020px spacer. The same formula
        // is recomputed after rotation and reused as the map height in camera fits.
        params.height = (int) (CoreUtils.getScreenHeight() - getResources().getDimension(R.dimen.navigation_view_large_size_phone) - getResources().getDimension(R.dimen.tab_bar_height));
        transparentViewHeight = params.height;
        transparentView.setLayoutParams(params);

        detailContainer = (FrameLayout) getSelfLayout().findViewById(R.id.place_for_detail_shop_fragment);

        // Connection status changes re-run updateLocationWarning through RefreshHandler.
        NotificationCenter.getInstance().addObserver(refreshHandler, Enums.NotificationNames.CONNECTION_STATUS_CHANGED);
        initMap();
        // Tapping the spacer, which is the map area above the sheet content, collapses the sheet
        // from its current scroll position.
        transparentView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                collapseSheet(scrollY);
            }
        });
        saleLocationGroupModel.setListener(this);
        // First load; the info callback then fills both the list and the map.
        saleLocationGroupModel.fetchCurrentSaleLocationInfo();
        // Registered under notification id 12 and handled by OrientationChangeHandler;
        // onDestroyView removes it again.
        NotificationCenter.getInstance().addObserver(orientationHandler, 12);

    }

    @Override
    public void onResume() {
        super.onResume();


        trackScreen("Список магазинов");

        listModeLayout.setVisibility(View.VISIBLE);

        backButtonLayout.setVisibility(View.VISIBLE);
        updateLocationWarning();

        // Requests the map again when onStop dropped the reference, and forwards onResume to the
        // MapView.
        initMap();

        // Runs only after requestRoute. It asks the best enabled provider for fine-accuracy,
        // low-power fixes every 1000 ms with no minimum distance, and UserLocationListener stops
        // them after the first accurate fix.
        if (routeBuildingInProgress) {
            Criteria criteria = new Criteria();
            criteria.setAccuracy(Criteria.ACCURACY_FINE);
            criteria.setPowerRequirement(Criteria.POWER_LOW);
            criteria.setSpeedRequired(false);
            criteria.setCostAllowed(true);
            String provider = locationManager.getBestProvider(criteria, true);
            locationManager.requestLocationUpdates(
                    provider,
                    1000,
                    0,
                    locationListener);
        }
        trackInfoPage();

    }

    @Override
    public void onStop() {
        super.onStop();

        // Dropping the map reference makes the next initMap call request the map again, and makes
        // fitMapToShops defer its fit until then.
        if (map != null) {
            map.setMyLocationEnabled(false);
            map = null;
        }
        // Stops any updates started in onResume and clears the route flag, so resuming without a
        // new requestRoute does not listen for location again.
        locationManager.removeUpdates(locationListener);
        routeBuildingInProgress = false;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (mapView != null) {
            mapView.onDestroy();
            mapView = null;
        }
        // Clears the route request state set through setLastLocation.
        hasPendingLocation = false;
        pendingLocation = null;
        nearestLocation = null;

    }

    @Override
    public void onPause() {
        super.onPause();
        if (mapView != null) {
            mapView.onPause();
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Handlers and the manager listener are detached so that notifications and fetch results
        // arriving after the view is gone do not reach this fragment.
        NotificationCenter.getInstance().removeHandler(orientationHandler);
        NotificationCenter.getInstance().removeHandler(refreshHandler);

        saleLocationGroupModel.setListener((SaleLocationManager.SaleLocationListener) null);

        detailContainer = null;
        listModeLayout = null;
        backButtonLayout = null;
        transparentView = null;
        CategoryListAdapter.shopsButtonPressed = false;

        // Empties the cluster set; onMapReady creates a new manager for the next view, because the
        // field is nulled here.
        if (mClusterManager != null) {
            mClusterManager.clearItems();
        }

        mClusterManager = null;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // Stored before the superclass call; the measured height is 0 if the container was never
        // laid out.
        if (detailContainer != null) {
            outState.putInt("valueOfHeight", detailContainer.getMeasuredHeight());
        }
        super.onSaveInstanceState(outState);
    }

    @Override
    public void onGroupSelected(SaleLocationGroup group) {
        // Keeps the group until saleLocationGroupInfoFetched confirms the switch. The fetch runs
        // on a new manager, which also becomes the one that all later calls in this class use.
        pendingGroup = group;
        saleLocationGroupModel = new SaleLocationManager();
        saleLocationGroupModel.setListener(this);
        saleLocationGroupModel.fetchSaleLocationInfo(group.id);
    }

    @Override
    public FragmentActivity getFragmentManager2() {
        return getActivity();
    }

    @Override
    public void onLocationSelected(SaleLocation saleLocation) {
        // Linear search for the list entry whose id matches the tapped shop; nothing happens if no
        // entry matches or if that shop is already open.
        ArrayList<ShopEntry> currentItems = shopsAdapter.getItems();
        int size = currentItems.size();

        for (int idx = 0; idx < size; ++idx) {
            SaleLocation selectedLocation = currentItems.get(idx).saleLocation;

            if (selectedLocation.id.equals(saleLocation.id)) {
                if (!selectedLocation.id.equals(selectedLocationId)) {
                    if (locationGroupListView != null) {
                        rootContainer.removeView(locationGroupListView);
                        locationGroupListView = null;
                    }
                    if (overlayView != null) {
                        rootContainer.removeView(overlayView);
                        overlayView = null;
                    }

                    selectedLocationId = selectedLocation.id;

                    showDetailFragment(saleLocation);


                    shopsAdapter.setSelectedPosition(idx);
                    selectedDetail.saleLocation = saleLocation;
                    scrollView.setVisibility(View.VISIBLE);
                    // Expands the sheet by scrolling from 0 to the spacer height minus 253dp over
                    // 600 ms. Example: a 1020px spacer with 253dp = 506px at density 2 gives a
                    // target of 514px.
                    final ObjectAnimator objectAnimator = ObjectAnimator.ofInt(scrollView, "scrollY", 0, transparentViewHeight - CoreUtils.dpToPx(253.0)).setDuration(600);
                    // Unlocked so that the scroll callbacks produced by this animation skip their
                    // camera work while it runs.
                    isCameraLocked = false;
                    objectAnimator.start();
                    objectAnimator.addListener(new Animator.AnimatorListener() {
                        @Override
                        public void onAnimationStart(Animator animation) {
                            isCameraLocked = false;
                        }

                        @Override
                        public void onAnimationEnd(Animator animation) {

                            //region Решение проблемы с смешаением центра карты при переходе сразу со списка
                            mapOffsetLongitude = mapOffsetLatitude = 0;
                            // After the animation, the zoom is set to 15 first, because the offset
                            // measured from the projection depends on the zoom level. Only then is
                            // the offset measured and the camera animated to the shifted target.
                            if (map != null) {
                                if (map.getCameraPosition().zoom != 15) {
                                    CameraUpdate center = CameraUpdateFactory.newLatLngZoom(new LatLng(selectedDetail.saleLocation.location.latitude, selectedDetail.saleLocation.location.longitude), 15);
                                    map.moveCamera(center);
                                }
                                if (scrollY < transparentViewHeight) {

                                    // Offset example: on a 1020px-tall map with a 1020px spacer
                                    // and scrollY 514, the visible strip is 506px high and its
                                    // middle is at y=253. The offset is the coordinate difference
                                    // between y=253 and the center y=510, so centering at shop
                                    // minus offset puts the shop at y=253.
                                    Projection projection = map.getProjection();
                                    LatLng leftTopCorner = projection.fromScreenLocation(new Point(mapView.getMeasuredWidth() / 2, mapView.getMeasuredHeight() / 2));
                                    LatLng rightBottomCorner = projection.fromScreenLocation(new Point(mapView.getMeasuredWidth() / 2, (transparentViewHeight - scrollY) / 2));
                                    mapOffsetLongitude = rightBottomCorner.longitude - leftTopCorner.longitude;
                                    mapOffsetLatitude = rightBottomCorner.latitude - leftTopCorner.latitude;

                                }
                                map.animateCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(selectedDetail.saleLocation.location.latitude - mapOffsetLatitude, selectedDetail.saleLocation.location.longitude - mapOffsetLongitude), 15));
                                //endregion
                                scrollView.setVisibility(View.VISIBLE);
                                isCameraLocked = true;
                            }

                        }

                        @Override
                        public void onAnimationCancel(Animator animation) {
                            isCameraLocked = true;
                        }

                        @Override
                        public void onAnimationRepeat(Animator animation) {

                        }
                    });

                }
                // Stops the search at the first id match, whether or not a new detail was opened.
                break;
            }
        }
    }

    /**
     * Each call creates a new ShopDetailFragment that replaces whatever occupies the detail
     * container, and records the shop in placeToGo for a later route.
     */
    private void showDetailFragment(SaleLocation saleLocation) {
        fragment = new ShopDetailFragment();
        fragment.saleLocation = saleLocation;
        placeToGo = saleLocation;
        // A current location is passed only while the GPS or network provider is enabled; even
        // then, CoreUtils.getLastLocation may return null.
        boolean isOffGPS = (!locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER) && !locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER));
        if (!isOffGPS) {
            Location loc = CoreUtils.getLastLocation();
            fragment.currentLocation = loc;
        } else fragment.currentLocation = null;

        fragment.shopsListFragment = this;
        final FragmentTransaction transaction = getFragmentManager().beginTransaction();
        transaction.replace(R.id.place_for_detail_shop_fragment, fragment, ShopDetailFragment.class.getSimpleName());
        transaction.commit();
    }

    /**
     * The group list, its progress bar and the overlay are built only when absent. Every call then
     * clears the adapter and requests the groups, and locationGroupsFetched fills the list in.
     */
    private void showLocationGroupList() {
        if (locationGroupListView == null) {
            locationGroupListView = new DividedListView(AppContextHolder.context);
            // A 271dp-wide, full-height list placed to the right of the list-mode panel.
            RelativeLayout.LayoutParams locationGroupListViewLayoutParams = new RelativeLayout.LayoutParams(CoreUtils.dpToPx(271.0), ViewGroup.LayoutParams.MATCH_PARENT);
            locationGroupListViewLayoutParams.addRule(RelativeLayout.RIGHT_OF, listModeLayout.getId());
            locationGroupListView.setLayoutParams(locationGroupListViewLayoutParams);
            locationGroupListView.setDividerHeight(0);
            locationGroupListView.setId(CoreUtils.generateViewId());
            CoreUtils.setupListView(locationGroupListView);
            locationGroupListView.setId(CoreUtils.generateViewId());
            rootContainer.addView(locationGroupListView);

            //region ProgressBar
            listProgressBar = new CustomProgressBar(AppContextHolder.context);
            listProgressBar.setStyleOfIndicator(CustomProgressBar.StyleOfIndicator.BIG);
            RelativeLayout.LayoutParams listPBLayoutParams = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            listPBLayoutParams.addRule(RelativeLayout.CENTER_VERTICAL, locationGroupListView.getId());
            // Puts the spinner near the list's horizontal middle: the list-mode panel width plus
            // the half-width dimension for the group list.
            listPBLayoutParams.leftMargin = (int) (getResources().getDimension(R.dimen.half_width_of_location_group_tablet) + listModeLayout.getLayoutParams().width);
            listProgressBar.setLayoutParams(listPBLayoutParams);
            listProgressBar.setVisibility(View.GONE);
            rootContainer.addView(listProgressBar);
            // Because the spinner is the list's empty view, it shows while the cleared adapter
            // waits for groups.
            locationGroupListView.setEmptyView(listProgressBar);
            //endregion


            overlayView = new View(AppContextHolder.context);
            RelativeLayout.LayoutParams overlayViewLayoutParams = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
            // The dimming overlay covers everything to the right of the list; tapping it dismisses
            // both, the same as a second header tap.
            overlayViewLayoutParams.addRule(RelativeLayout.RIGHT_OF, locationGroupListView.getId());
            overlayView.setLayoutParams(overlayViewLayoutParams);
            overlayView.setBackgroundColor(getResources().getColor(R.color.halftransparent_square));
            overlayView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    rootContainer.removeView(locationGroupListView);
                    rootContainer.removeView(overlayView);
                    locationGroupListView = null;
                    overlayView = null;
                }
            });
            rootContainer.addView(overlayView);

            // The same adapter instance is reused across rebuilds, so its listener and data
            // survive until clear() is called below.
            if (locationGroupListView.getAdapter() == null) {
                locationGroupListView.setAdapter(locationGroupAdapter);
            }
        }

        locationGroupAdapter.clear();
        saleLocationGroupModel.fetchSaleLocationGroups();
    }

    /**
     * Closes the group picker and the detail sheet, re-fetches the current group info so distances
     * are recomputed, and clears the list highlight.
     */
    public void hideOverlays() {
        if (locationGroupListView != null) {
            rootContainer.removeView(locationGroupListView);
            locationGroupListView = null;
        }
        if (overlayView != null) {
            rootContainer.removeView(overlayView);
            overlayView = null;
        }

        scrollView.setVisibility(View.INVISIBLE);

        // refresh gps distances
        saleLocationGroupModel.fetchCurrentSaleLocationInfo();

        // hide item selection
        shopsAdapter.clearSelection();
    }

    @Override
    public void userBindedToSaleLocation(boolean forced) {
    }

    @Override
    public void saleLocationGroupInfoFetched(SaleLocationGroupInfo saleLocationGroupInfo) {
        // Group switch path: the pending group is stored as selected, then hideOverlays requests
        // the current info again. A callback arriving after pendingGroup is cleared takes the
        // normal branch and fills the list and map.
        if (pendingGroup != null) {
            // context change
            saleLocationGroupModel.selectSaleLocationGroup(pendingGroup);


            hideOverlays();
            pendingGroup = null;
        } else {
            // normal view mode
            this.saleLocationGroupInfo = saleLocationGroupInfo;

            // Order matters here: refreshDistances fills the adapter, and fitMapToShops then reads
            // it for bounds and clusters.
            refreshDistances();
            fitMapToShops();
        }
        // Draws a route from an externally supplied fix, and only when both that fix and the
        // nearest shop were given.
        if (hasPendingLocation) {
            if (pendingLocation != null && nearestLocation != null) {
                updateRouteFromLocation(pendingLocation, nearestLocation);
            }
        }
    }

    @Override
    public void onScrollChanged(CustomListView listView, int scrollPos, int scrollRange, int scrollExtent) {
    }

    @Override
    public void currentSaleLocationFetchedWithError(ErrorDescriptor errorDescriptor) {
        // Only a fixed error message is reported; the list and map keep whatever they already
        // show.
        CoreUtils.reportError("Данных нет, что-то пошло не так");
    }

    @Override
    public void locationGroupsFetched(final ArrayList<SaleLocationGroup> groups, final String selectedGroupID) {
        if (listProgressBar != null) listProgressBar.setVisibility(View.GONE);
        // After the adapter takes the groups, the selected group's position is looked up so the
        // list scrolls to it. There is no scroll if the id is absent or the list has been closed.
        locationGroupAdapter.updateGroups(groups, selectedGroupID);

        ArrayList<SaleLocationGroup> groups1 = locationGroupAdapter.getGroups();

        for (int index = 0; index < groups1.size(); ++index) {
            SaleLocationGroup group = groups1.get(index);

            if (group.id.equals(selectedGroupID)) {
                if (locationGroupListView != null) {
                    locationGroupListView.setSelection(index);
                }
                break;
            }
        }
    }

    @Override
    public void locationGroupsFetchedWithError(ErrorDescriptor errorDescriptor, ArrayList<ErrorDescriptor> errorDescriptors) {
        //не удалось получить список точек продаж
        CoreUtils.reportError("Что-то пошло не так");
    }

    @Override
    public void userSaleLocationIdSetted() {
        if (saleLocationGroupModel != null) {
            // The group id comes from user settings rather than from pendingGroup.
            String locId = UserSettingsManager.getInstance().getString(UserSettingsManager.SettingsKeys.SALE_LOCATION_GROUP_ID);

            // Results are observed on the main thread. onSubscribe runs as soon as subscribing
            // starts: it pops the back stack from the first entry inclusive (flag 1 is
            // POP_BACK_STACK_INCLUSIVE) and shows the main screen. Received pickup locations go to
            // an empty handler, and onError and onComplete have empty bodies.
            saleLocationGroupModel.getPickupPoints(locId).observeOn(AndroidSchedulers.mainThread()).subscribe(new Observer() {
                @Override
                public void onSubscribe(Disposable d) {
                    CoreUtils.log(logTag, "Пошли запрашивать список точек самовывоза");
                    FragmentManager fm = getActivity().getSupportFragmentManager();
                    fm.popBackStack(fm.getBackStackEntryAt(0).getName(), 1);
                    NavigationActivity.getInstance().showMainScreen();
                }

                @Override
                public void onNext(Object o) {
                    onPickupLocations((ArrayList<PickupLocationAllShortJM>) o);
                }

                public void onPickupLocations(ArrayList<PickupLocationAllShortJM> models) {
                }

                @Override
                public void onError(Throwable e) {

                }

                @Override
                public void onComplete() {

                }
            });

        }
    }

    /**
     * Forwards onResume to the MapView on every call, but requests the map only while none is
     * held, so calls from both onViewCreated and onResume configure it once per fetch.
     */
    private void initMap() {
        mapView.onResume();

        if (map == null) {
            mapView.getMapAsync(new OnMapReadyCallback() {
                @Override
                public void onMapReady(GoogleMap googleMap) {

                    try {
                        map = googleMap;
                        map.setMapType(GoogleMap.MAP_TYPE_NORMAL);
                        try {
                            // Throws SecurityException when location permission is missing; the
                            // map stays usable without the my-location layer.
                            map.setMyLocationEnabled(true);
                        } catch (SecurityException ignored) {
                        }
                        map.getUiSettings().setMyLocationButtonEnabled(true);
                        // The 50dp top padding shifts the controls and the camera's effective
                        // center down by that amount.
                        map.setPadding(0, CoreUtils.dpToPx(50.0), 0, 0);
                        map.getUiSettings().setZoomControlsEnabled(false);


                        // One ClusterManager is reused across map refetches until onDestroyView,
                        // while a new renderer is bound to the new map each time.
                        if (mClusterManager == null) {
                            mClusterManager = new ClusterManager<>(AppContextHolder.context, map);
                        }
                        ShopClusterRenderer renderer = new ShopClusterRenderer(AppContextHolder.context, map, mClusterManager);
                        mClusterManager.setRenderer(renderer);
                        // Camera idle triggers re-clustering for the new zoom. Marker clicks are
                        // routed through the manager to the cluster listener or the item listener
                        // below.
                        map.setOnCameraIdleListener(mClusterManager);
                        map.setOnMarkerClickListener(mClusterManager);
                        mClusterManager.setOnClusterClickListener(new ClusterClickListener());
                        mClusterManager.setOnClusterItemClickListener(new ClusterItemClickListener());

                        MapsInitializer.initialize(AppContextHolder.context);
                        // A fit skipped while no map was held is made now.
                        if (mapFitPending) {
                            fitMapToShops();
                        }
                    } catch (Exception ex) {
                        CoreUtils.reportError("Невозможно проинициализировать карту");
                    }
                }
            });
        }
    }

    /**
     * Stores a fix and a shop for a later route; they are used when the next group info arrives,
     * if hasPendingLocation is set.
     */
    public void setLastLocation(Location loc, SaleLocation saleLocation) {
        pendingLocation = loc;
        nearestLocation = saleLocation;
    }

    /**
     * Also makes the shop the destination that drawRoute uses to fit the camera.
     */
    private void updateRouteFromLocation(Location loc, SaleLocation salLocation) {
        selectedDetail.saleLocation = salLocation;
        requestRoute(new LatLng(loc.getLatitude(), loc.getLongitude()), new LatLng(salLocation.location.latitude, salLocation.location.longitude));
    }

    /**
     * Looks up the panel views on every call and shows one warning at a time: a missing network
     * takes precedence over disabled location. With network and at least one location provider
     * available, the panel is set INVISIBLE, so it still keeps its space.
     */
    private void updateLocationWarning() {
        settingsButton = (Button) getSelfLayout().findViewById(R.id.bottom_panel_settings_button);
        settingsButton.setTypeface(FontManager.loadTypeface(FontManager.Font.Regular));
        locationWarning = (TextView) getSelfLayout().findViewById(R.id.bottom_panel_label);
        locationWarning.setTypeface(FontManager.loadTypeface(FontManager.Font.Regular));
        if (!CoreUtils.isNetworkAvailable()) {
            screenLayout.setVisibility(View.VISIBLE);
            settingsButton.setText("Настройки");
            locationWarning.setText("Отсутствует подключение к интернету");
            settingsButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    startActivity(new Intent(Settings.ACTION_SETTINGS));
                }
            });
        } else if (!locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER) && !locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER)) {
            screenLayout.setVisibility(View.VISIBLE);
            settingsButton.setText("Настройки");
            locationWarning.setText("Включите функцию \"Мое местоположение\".");
            settingsButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    startActivity(new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS));
                }
            });
        } else {
            screenLayout.setVisibility(View.INVISIBLE);
        }
    }

    private void fitMapToShops() {
        // The map arrives asynchronously through getMapAsync and is null again after onStop; the
        // fit is then made in onMapReady.
        mapFitPending = map == null;
        if (map == null) {
            return;
        }
        // There is nothing to fit before the first info callback.
        if (saleLocationGroupInfo == null) return;
        ArrayList<ShopEntry> items = shopsAdapter.getItems();

        // With no item list, the map is cleared and shown at the group's center at zoom 11.
        if (items == null) {
            map.clear();
            map.animateCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(saleLocationGroupInfo.group.latitude, saleLocationGroupInfo.group.longitude), 11));
        } else {
            // The bounds include non-virtual entries only.
            LatLngBounds.Builder builder = new LatLngBounds.Builder();
            for (int i = 0; i < items.size(); ++i) {
                currentItem = items.get(i);
                if (!currentItem.saleLocation.isVirtual)
                    builder.include(new LatLng(currentItem.saleLocation.location.latitude, currentItem.saleLocation.location.longitude));
            }
            // With more than one entry, the bounds are fitted into the map area right of the 261dp
            // list: its width is the screen width minus 261dp, its height matches the spacer, and
            // 40dp padding is added. This size-taking overload of newLatLngBounds can be used
            // before the map view is laid out.
            if (items.size() > 1) {
                LatLngBounds bounds;
                bounds = builder.build();
                int padding = CoreUtils.dpToPx(40.0);
                CameraUpdate cu = CameraUpdateFactory.newLatLngBounds(bounds, CoreUtils.getScreenWidth() - CoreUtils.dpToPx(261.0), (int) (CoreUtils.getScreenHeight() - getResources().getDimension(R.dimen.navigation_view_large_size_phone) - getResources().getDimension(R.dimen.tab_bar_height)), padding);
                map.moveCamera(cu);
            } else {
                // A single entry is centered at zoom 11 instead of being fitted.
                map.animateCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(items.get(0).saleLocation.location.latitude, items.get(0).saleLocation.location.longitude), 11));
            }
            // Clusters are rebuilt from the same list right after the camera move.
            refreshClusters(items);
        }
    }

    /**
     * Decides whether the list is sorted by distance. A fix counts only if it exists, its accuracy
     * radius is within the user_location_low_accuracy resource, and it is at most an hour old
     * (60*60*1000 = 3,600,000 ms). Example: a fix taken 90 minutes ago gives 5,400,000 ms, so the
     * list stays unsorted.
     */
    private void refreshDistances() {
        android.location.Location lastLocation = CoreUtils.getLastLocation();
        Date today = new Date();

        long timeDiff = 0;
        boolean hasLocation = lastLocation != null;

        if (hasLocation) {
            timeDiff = today.getTime() - lastLocation.getTime();
        }
        boolean isLowAccuracy = hasLocation && (lastLocation.getAccuracy() > getResources().getInteger(R.integer.user_location_low_accuracy));

        // check if current location data is available and fresh
        if (!hasLocation || isLowAccuracy || timeDiff > 60 * 60 * 1000) {
            if (saleLocationGroupInfo != null) {
                populateList(null);
            }
        } else {
            // Both branches pass the fix, whatever the adapter's current count is.
            if (saleLocationGroupInfo != null && shopsAdapter.getCount() > 0) {
                populateList(lastLocation);
            } else if (saleLocationGroupInfo != null && shopsAdapter.getCount() == 0) {
                populateList(lastLocation);
            }
        }
    }

    /**
     * Rebuilds the entries from the group's shops with distance 0, dropping virtual shops, and
     * sets the header to the group name in upper case.
     */
    private void populateList(Location location) {
        ArrayList<ShopEntry> items = new ArrayList<>(saleLocationGroupInfo.saleLocations.size());
        shopHeader.setCityLabel(saleLocationGroupInfo.group.name.toUpperCase());
        for (SaleLocation saleLocation : saleLocationGroupInfo.saleLocations) {
            ShopEntry entry = new ShopEntry();
            entry.saleLocation = saleLocation;
            entry.distance = 0;
            if (!entry.saleLocation.isVirtual) items.add(entry);
        }

        TextView emptyTitle = (TextView) getSelfLayout().findViewById(R.id.empty_list_label);
        // An empty result hides the list, shows the empty label and hides the spinner, which would
        // otherwise keep spinning as the list's empty view.
        if (items.size() == 0) {

            shopsListView.setVisibility(View.GONE);
            emptyTitle.setTypeface(FontManager.loadTypeface(FontManager.Font.Regular));
            emptyTitle.setVisibility(View.VISIBLE);
            shopsAdapter.clearItems();
            progressBar.setVisibility(View.GONE);

        } else {
            shopsListView.setVisibility(View.VISIBLE);
            emptyTitle.setVisibility(View.GONE);
            backButtonLayout.setVisibility(View.VISIBLE);
            // Without a usable fix, the list keeps the group's order with headers off.
            if (location == null) {
                shopsListView.setAreHeadersSticky(false);
                shopsAdapter.setHeadersEnabled(false);
                shopsAdapter.setItems(items);
            } else {
                // With a fix, each entry gets its distance from CoreUtils.distanceBetween, and the
                // list is sorted nearest first with sticky headers on.
                for (ShopEntry item : items) {
                    double distanceInKm = CoreUtils.distanceBetween(location.getLatitude(), location.getLongitude(), item.saleLocation.location.latitude, item.saleLocation.location.longitude);
                    item.distance = distanceInKm;
                }
                Collections.sort(items, new DistanceComparator());
                shopsListView.setAreHeadersSticky(true);
                shopsAdapter.setHeadersEnabled(true);
                shopsAdapter.setItems(items);
            }
        }

    }

    @Override
    protected NavigationFragment.NavigationBarMode setNavigationBarMode() {
        return NavigationBarMode.TopView;
    }

    @Override
    public void onScrollChanged(CustomScrollView who, int x, int y, int oldX, int oldY, int differenceY) {
        // Work happens only while the camera is locked or the sheet is at least a third expanded.
        // Example: with a 1020px spacer, y must be 340 or more.
        scrollY = y;
        if (isCameraLocked || y >= transparentViewHeight / 3) {
            // After a rotation, the detail is shown again and the sheet is re-expanded over 50 ms.
            // The animation's end recenters the camera using the last measured offsets and clears
            // isOrientationChanging.
            if (isOrientationChanging) {
                showDetailFragment(selectedDetail.saleLocation);
                isCameraLocked = false;
                final ObjectAnimator objectAnimator = ObjectAnimator.ofInt(scrollView, "scrollY", 0, transparentViewHeight - CoreUtils.dpToPx(253.0)).setDuration(50);

                objectAnimator.start();
                objectAnimator.addListener(new Animator.AnimatorListener() {
                    @Override
                    public void onAnimationStart(Animator animation) {
                        isCameraLocked = false;
                    }

                    @Override
                    public void onAnimationEnd(Animator animation) {
                        isCameraLocked = true;
                        if (map != null)
                            map.animateCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(selectedDetail.saleLocation.location.latitude - mapOffsetLatitude, selectedDetail.saleLocation.location.longitude - mapOffsetLongitude), 15));
                        isOrientationChanging = false;
                    }

                    @Override
                    public void onAnimationCancel(Animator animation) {
                        isCameraLocked = true;
                    }

                    @Override
                    public void onAnimationRepeat(Animator animation) {

                    }
                });

            }
            // Inside this range, a downward move (y shrinking) with 1 < y < spacer/2.5 collapses
            // the sheet; with a 1020px spacer that means y below 408. Otherwise the offsets are
            // measured again and the camera jumps to the shop at zoom 15 if it is not already
            // there.
            if (y <= transparentViewHeight - 253) {
                if ((y < transparentViewHeight / 2.5) && (y > 1) && (y < oldY) && !isOrientationChanging && canAutoScroll) {
                    collapseSheet(y);
                } else {
                    isCameraLocked = true;
                    // A NullPointerException in this block, for example with no map held, is
                    // reported instead of propagating.
                    try {
                        Projection projection = map.getProjection();
                        mapOffsetLongitude = mapOffsetLatitude = 0;
                        if (y < transparentViewHeight) {

                            LatLng leftTopCorner = projection.fromScreenLocation(new Point(mapView.getMeasuredWidth() / 2, mapView.getMeasuredHeight() / 2));
                            LatLng rightBottomCorner = projection.fromScreenLocation(new Point(mapView.getMeasuredWidth() / 2, (transparentViewHeight - y) / 2));
                            mapOffsetLongitude = rightBottomCorner.longitude - leftTopCorner.longitude;
                            mapOffsetLatitude = rightBottomCorner.latitude - leftTopCorner.latitude;

                        }
                        if (map.getCameraPosition().zoom != 15 || isOrientationChanging) {
                            CameraUpdate center = CameraUpdateFactory.newLatLngZoom(new LatLng(selectedDetail.saleLocation.location.latitude, selectedDetail.saleLocation.location.longitude), 15);
                            map.moveCamera(center);
                        }
                    } catch (NullPointerException ex) {
                        CoreUtils.reportError("Невозможно проинициализировать карту");
                    }
                }
            }
        }

    }

    /**
     * Animates the scroll from y to 0 over 500 ms. At the end, the camera moves to the selected
     * shop at zoom 15 without the sheet offset, the sheet becomes GONE, the list highlight is
     * cleared and the open-shop id is reset.
     */
    private synchronized void collapseSheet(int y) {
        canAutoScroll = false;
        final ObjectAnimator pupAnimator = ObjectAnimator.ofInt(scrollView, "scrollY", y, 0).setDuration(500);
        pupAnimator.start();
        pupAnimator.addListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animation) {
            }

            @Override
            public void onAnimationEnd(Animator animation) {
                canAutoScroll = true;
                if (map != null) {
                    map.moveCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(selectedDetail.saleLocation.location.latitude, selectedDetail.saleLocation.location.longitude), 15));
                }
                scrollView.setVisibility(View.GONE);
                shopsAdapter.clearSelection();
                selectedLocationId = "-1";
            }

            @Override
            public void onAnimationCancel(Animator animation) {

            }

            @Override
            public void onAnimationRepeat(Animator animation) {

            }
        });
    }

    /**
     * Collapses the sheet first, then downloads on the shared AsyncTaskExecutor. Setting
     * routeBuildingInProgress makes the next onResume listen for location, so a later accurate fix
     * rebuilds the route to placeToGo.
     */
    public void requestRoute(LatLng from, LatLng to) {
        collapseSheet(scrollY);
        String url = buildDirectionsUrl(from, to);
        DirectionsFetchTask downloadTask = new DirectionsFetchTask();

        // Start downloading json data from Google Directions API
        downloadTask.executeOnExecutor(AsyncTaskExecutor.getExecutor(), new String[]{url});
        routeBuildingInProgress = true;
    }

    /**
     * Example: origin (10.5, 20.25) and destination (11.0, 21.0) give base +
     * "json?origin=10.5,20.25&destination=11.0,21.0&sensor=false". The base defaults to the
     * Directions endpoint and can be overridden with the directions.url system property.
     */
    private String buildDirectionsUrl(LatLng origin, LatLng dest) {
        // Origin of route
        String str_origin = "origin=" + origin.latitude + "," + origin.longitude;
        // Destination of route
        String str_dest = "destination=" + dest.latitude + "," + dest.longitude;
        // Sensor enabled
        String sensor = "sensor=false";
        // Building the parameters to the web service
        String parameters = str_origin + "&" + str_dest + "&" + sensor;
        // Output format
        String output = "json";
        // Building the url to the web service
        String url = System.getProperty("directions.url", "https://maps.googleapis.com/maps/api/directions/") + output + "?" + parameters;
        return url;
    }

    /**
     * Reads the whole response body and joins its lines without separators. Any exception inside
     * the try block is swallowed and "" is returned; the parse task then fails on that empty
     * string, and no route is drawn.
     */
    private String downloadUrl(String urlString) throws IOException {
        String data = "";
        InputStream input = null;
        HttpURLConnection connection = null;
        try {
            URL url = new URL(urlString);
            connection = (HttpURLConnection) url.openConnection();
            connection.connect();
            input = connection.getInputStream();
            BufferedReader reader = new BufferedReader(new InputStreamReader(input));
            StringBuffer buffer = new StringBuffer();
            String line = "";
            while ((line = reader.readLine()) != null) {
                buffer.append(line);
            }
            data = buffer.toString();
            reader.close();
        } catch (Exception e) {
        } finally {
            if (input != null) input.close();
            connection.disconnect();
        }
        return data;
    }

    /**
     * Sends the screen event once; the inherited flag stays set after the first send, so later
     * onResume calls skip it.
     */
    private void trackInfoPage(){
        if(!dataForGoogleTagWasSended) {
            GoogleTagTracker.getInstance()
                    .sendScreenEvent("Shops", "InfoPage", null
                            , null, null, null, null, null, null, null, null, null, null, null, null);
            dataForGoogleTagWasSended = true;
        }
    }

    /**
     * Replaces all cluster items and reclusters immediately instead of waiting for the next camera
     * idle.
     */
    private void refreshClusters(ArrayList<ShopEntry> items) {
        mClusterManager.clearItems();
        addClusterItems(items);
        mClusterManager.cluster();
    }

    /**
     * The label number is the 1-based list position, so pin "3" belongs to the third row. Virtual
     * entries are skipped without renumbering.
     */
    private void addClusterItems(ArrayList<ShopEntry> items) {
        int size = items.size();
        for (int i = 0; i < size; i++) {
            if (!items.get(i).saleLocation.isVirtual) {
                ShopClusterItem component = new ShopClusterItem(items.get(i), i + 1);
                mClusterManager.addItem(component);
            }
        }
    }

    //region Private classes
    private class OrientationChangeHandler extends Handler {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);

            // Expects a HashMap payload whose NOTIFICATION_DATA entry is an
            // OrientationChangeNotificationData. After passing the new configuration to
            // onOrientationChange, it recomputes the spacer for the new screen height and scrolls
            // the sheet to 0, so a following scroll callback reopens the detail.
            HashMap<String, Object> args = (HashMap<String, Object>) msg.obj;
            OrientationChangeNotificationData data = (OrientationChangeNotificationData) args.get(NotificationCenter.Keys.NOTIFICATION_DATA);
            onOrientationChange(data.newConfig);
            isOrientationChanging = true;
            LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) transparentView.getLayoutParams();
            params.height = (int) (CoreUtils.getScreenHeight() - getResources().getDimension(R.dimen.navigation_view_large_size_phone) - getResources().getDimension(R.dimen.tab_bar_height));
            transparentViewHeight = params.height;
            transparentView.setLayoutParams(params);
            scrollView.scrollTo(0, 0);
        }
    }

    private class ClusterClickListener implements ClusterManager.OnClusterClickListener<ShopsListFragmentTablet.ShopClusterItem> {

        @Override
        public boolean onClusterClick(Cluster<ShopsListFragmentTablet.ShopClusterItem> cluster) {
            CoreUtils.log(logTag, "Кластерклик!");
            LatLngBounds.Builder builder = new LatLngBounds.Builder();

            for (ShopsListFragmentTablet.ShopClusterItem item : cluster.getItems()) {
                builder.include(new LatLng(item.getShopItem().saleLocation.location.latitude, item.getShopItem().saleLocation.location.longitude));
            }
            LatLngBounds bounds = builder.build();
            int padding = CoreUtils.dpToPx(40.0);
            CameraUpdate cu = CameraUpdateFactory.newLatLngBounds(bounds, CoreUtils.getScreenWidth() - CoreUtils.dpToPx(261.0), (int) (CoreUtils.getScreenHeight() - getResources().getDimension(R.dimen.navigation_view_large_size_phone) - getResources().getDimension(R.dimen.tab_bar_height)), padding);
            map.moveCamera(cu);
            return true;
        }

    }

    private class ClusterItemClickListener implements ClusterManager.OnClusterItemClickListener {

        @Override
        public boolean onClusterItemClick(ClusterItem clusterItem) {

            return onShopMarkerClicked((ShopsListFragmentTablet.ShopClusterItem) clusterItem);
        }

        /**
         * While a sheet animation runs, the click is still consumed but has no effect. Otherwise
         * the tapped marker is matched to a shop by coordinates rounded to four decimals, for
         * example 12.34567 * 10000 rounds to 123457. The first non-virtual match is then found by
         * id in the list, highlighted, scrolled to and opened with the same expand animation as
         * onLocationSelected.
         */
        public boolean onShopMarkerClicked(ShopsListFragmentTablet.ShopClusterItem item) {
            if (isCameraLocked) {

                for (SaleLocation saleLocation : saleLocationGroupInfo.saleLocations) {
                    // The marker's position comes from bindMarker, which stored the rendered
                    // marker on the item.
                    double itemLatitude = Math.round(item.getMarker().getPosition().latitude * 10000);
                    double itemLongitude = Math.round(item.getMarker().getPosition().longitude * 10000);
                    double saleLatitude = Math.round(saleLocation.location.latitude * 10000);
                    double saleLongitude = Math.round(saleLocation.location.longitude * 10000);
                    if (saleLatitude == itemLatitude && itemLongitude == saleLongitude && !saleLocation.isVirtual) {

                        // The matched id is written into the group info and then used for the list
                        // lookup; unlike onLocationSelected, a shop that is already open is opened
                        // again.
                        saleLocationGroupInfo.saleLocationId = saleLocation.id;
                        ArrayList<ShopEntry> items = shopsAdapter.getItems();

                        for (int i = 0; i < items.size(); i++) {
                            ShopEntry theItem = items.get(i);
                            if (theItem.saleLocation.id.equals(saleLocationGroupInfo.saleLocationId)) {

                                shopsAdapter.setSelectedPosition(i);

                                shopsListView.setSelection(i);
                                selectedLocationId = saleLocation.id;

                                showDetailFragment(saleLocation);
                                final ObjectAnimator objectAnimator = ObjectAnimator.ofInt(scrollView, "scrollY", 0, transparentViewHeight - CoreUtils.dpToPx(253.0)).setDuration(600);
                                selectedDetail.saleLocation = theItem.saleLocation;
                                // During a rotation the sheet's visibility is left unchanged until
                                // the animation end makes it visible.
                                if (!isOrientationChanging)
                                    scrollView.setVisibility(View.VISIBLE);
                                isCameraLocked = false;
                                objectAnimator.start();
                                objectAnimator.addListener(new Animator.AnimatorListener() {
                                    @Override
                                    public void onAnimationStart(Animator animation) {
                                        isCameraLocked = false;
                                    }

                                    @Override
                                    public void onAnimationEnd(Animator animation) {

                                        //region Решение проблемы с смешаением центра карты при переходе сразу со списка
                                        mapOffsetLongitude = mapOffsetLatitude = 0;

                                        if (map.getCameraPosition().zoom != 15) {
                                            CameraUpdate center = CameraUpdateFactory.newLatLngZoom(new LatLng(selectedDetail.saleLocation.location.latitude, selectedDetail.saleLocation.location.longitude), 15);
                                            map.moveCamera(center);
                                        }
                                        if (scrollY < transparentViewHeight) {
                                            Projection projection = map.getProjection();
                                            LatLng leftTopCorner = projection.fromScreenLocation(new Point(mapView.getMeasuredWidth() / 2, mapView.getMeasuredHeight() / 2));
                                            LatLng rightBottomCorner = projection.fromScreenLocation(new Point(mapView.getMeasuredWidth() / 2, (transparentViewHeight - scrollY) / 2));
                                            mapOffsetLongitude = rightBottomCorner.longitude - leftTopCorner.longitude;
                                            mapOffsetLatitude = rightBottomCorner.latitude - leftTopCorner.latitude;
                                        }
                                        map.animateCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(selectedDetail.saleLocation.location.latitude - mapOffsetLatitude, selectedDetail.saleLocation.location.longitude - mapOffsetLongitude), 15));
                                        //endregion
                                        scrollView.setVisibility(View.VISIBLE);
                                        isCameraLocked = true;
                                    }

                                    @Override
                                    public void onAnimationCancel(Animator animation) {
                                        isCameraLocked = true;
                                    }

                                    @Override
                                    public void onAnimationRepeat(Animator animation) {

                                    }
                                });
                                break;
                            }
                        }
                        break;
                    }
                }
                return true;
            }
            return true;
        }
    }

    /**
     * Wraps one list entry for the clusterer with a fixed position, its 1-based label number and
     * the marker attached once it is rendered.
     */
    private class ShopClusterItem implements ClusterItem {
        private final LatLng position;
        private ShopEntry shopItem;
        private Marker marker;
        private int index;


        public ShopClusterItem(ShopEntry shopEntry, int index) {
            position = new LatLng(shopEntry.saleLocation.location.latitude, shopEntry.saleLocation.location.longitude);
            this.shopItem = shopEntry;
            this.index = index;
        }

        @Override
        public LatLng getPosition() {
            return position;
        }


        public ShopEntry getShopItem() {
            return shopItem;
        }

        public void setMarker(Marker gMarker) {
            marker = gMarker;
        }

        public int getIndex() {
            return index;
        }

        public Marker getMarker() {
            return marker;
        }
    }

    /**
     * Draws single shops as numbered pins and groups of three or more shops as bubbles showing the
     * count.
     */
    private class ShopClusterRenderer extends DefaultClusterRenderer<ShopsListFragmentTablet.ShopClusterItem> {


        public ShopClusterRenderer(Context context, GoogleMap map, ClusterManager<ShopsListFragmentTablet.ShopClusterItem> clusterManager) {
            super(context, map, clusterManager);
        }

        /**
         * Picks the metro pin or the normal pin, and draws the label number in white at half the
         * pin's height, so a 60px pin gets 30px text. mergeBitmaps overlays that text on the pin.
         * Title, icon, address snippet and position are then set on the options.
         */
        protected void styleClusterItem(ShopsListFragmentTablet.ShopClusterItem item, MarkerOptions markerOptions) {
            try {
                Bitmap bm;
                if (item.getShopItem().saleLocation.isMetro) {
                    bm = BitmapFactory.decodeResource(AppContextHolder.context.getResources(), R.drawable.pin_location_metro_tablet);
                } else {
                    bm = BitmapFactory.decodeResource(AppContextHolder.context.getResources(), R.drawable.pin_location_tablet);
                }

                // A missing bitmap returns before the base implementation runs; any other
                // exception falls through to it with whatever options were already set.
                if (bm == null) return;
                TextView butsTextView = new TextView(AppContextHolder.context);
                butsTextView.setGravity(Gravity.CENTER_HORIZONTAL);
                butsTextView.setTextSize(TypedValue.COMPLEX_UNIT_PX, (float) (bm.getHeight() * 0.5));
                butsTextView.setText(Integer.toString(item.getIndex()));
                butsTextView.setTextColor(Color.WHITE);
                Bitmap textBm = CoreUtils.renderViewToBitmap(butsTextView, bm.getWidth(), bm.getHeight());
                CoreUtils.log(logTag, "newBm get Width = " + bm.getWidth() + " newBm get Height = " + bm.getHeight());
                Bitmap newBm = CoreUtils.mergeBitmaps(bm, textBm);
                LatLng newPosition = new LatLng(item.getShopItem().saleLocation.location.latitude, item.getShopItem().saleLocation.location.longitude);
                markerOptions.title(item.getShopItem().saleLocation.title);
                markerOptions.icon(BitmapDescriptorFactory.fromBitmap(newBm));
                markerOptions.snippet(item.getShopItem().saleLocation.location.address);
                markerOptions.position(newPosition);
            } catch (Exception ignored) {

            }
            super.onBeforeClusterItemRendered(item, markerOptions);
        }

        /**
         * Stores the marker on its item so that marker clicks can read the marker's position.
         */
        protected void bindMarker(ShopsListFragmentTablet.ShopClusterItem item, Marker marker) {
            item.setMarker(marker);
            super.onClusterItemRendered(item, marker);
        }

        @Override
        protected void onBeforeClusterItemRendered(ShopsListFragmentTablet.ShopClusterItem item, MarkerOptions markerOptions) {
            styleClusterItem(item, markerOptions);
        }

        @Override
        protected void onClusterItemRendered(ShopsListFragmentTablet.ShopClusterItem item, Marker marker) {
            bindMarker(item, marker);

        }

        @Override
        protected boolean shouldRenderAsCluster(Cluster<ShopsListFragmentTablet.ShopClusterItem> cluster) {
            // Groups of one or two shops are drawn as separate pins.
            return cluster.getSize() > 2;
        }

        @Override
        protected void onBeforeClusterRendered(Cluster<ShopsListFragmentTablet.ShopClusterItem> cluster, MarkerOptions markerOptions) {
            Drawable drawableCircle = AppContextHolder.context.getResources().getDrawable(R.drawable.cluster_pin_shop_tablet);
            IconGenerator iconGenerator = new IconGenerator(AppContextHolder.context);
            iconGenerator.setBackground(drawableCircle);
            iconGenerator.setTextAppearance(R.style.TextTabletAppearance);
            // Left padding depends on how many digits the count has: 21dp for 1-9, 17dp for 10-99,
            // 15dp for 100-999, otherwise 11dp, with a 12dp instead of 15dp top.
            if(cluster.getSize()<10) {
                iconGenerator.setContentPadding(CoreUtils.dpToPx(21.0),CoreUtils.dpToPx(15.0),0,0);
            } else if (cluster.getSize()<100){
                iconGenerator.setContentPadding(CoreUtils.dpToPx(17.0),CoreUtils.dpToPx(15.0),0,0);
            } else if (cluster.getSize()<1000) {
                iconGenerator.setContentPadding(CoreUtils.dpToPx(15.0),CoreUtils.dpToPx(15.0),0,0);
            } else {
                iconGenerator.setContentPadding(CoreUtils.dpToPx(11.0),CoreUtils.dpToPx(12.0),0,0);
            }
            markerOptions.icon(BitmapDescriptorFactory.fromBitmap(iconGenerator.makeIcon(String.valueOf(cluster.getSize()))));
        }
    }

    private class RefreshHandler extends Handler {
        @Override
        public void handleMessage(Message msg) {
            // Called for each connection status notification and re-evaluates the bottom warning
            // panel.
            updateLocationWarning();
        }
    }

    private class DistanceComparator implements Comparator {
        @Override
        public int compare(Object lhs, Object rhs) {
            // Ascending by distance; equal distances compare as 0, and Collections.sort is stable,
            // so ties keep the group's order.
            return compareDistances((ShopEntry) lhs, (ShopEntry) rhs);
        }

        public int compareDistances(ShopEntry lhs, ShopEntry rhs) {
            double lhsDistance = lhs.distance;
            double rhsDistance = rhs.distance;

            return (lhsDistance > rhsDistance) ? 1 : (lhsDistance < rhsDistance) ? -1 : 0;
        }
    }

    private class UserLocationListener implements LocationListener {
        @Override
        public void onLocationChanged(Location location) {
            CoreUtils.log("TAG", "onLocationChanged");
            // Fixes whose accuracy radius is at or above the threshold are skipped and updates
            // continue. The first accurate fix stops updates, re-sorts the list and, if a shop has
            // been opened, starts a route download from this fix.
            if (location.getAccuracy() < getResources().getInteger(R.integer.user_location_low_accuracy)) {
                locationManager.removeUpdates(locationListener);
                refreshDistances();
                if (placeToGo != null) {
                    String url = buildDirectionsUrl(new LatLng(location.getLatitude(), location.getLongitude()), new LatLng(placeToGo.location.latitude, placeToGo.location.longitude));
                    DirectionsFetchTask downloadTask = new DirectionsFetchTask();
                    // Start downloading json data from Google Directions API
                    downloadTask.executeOnExecutor(AsyncTaskExecutor.getExecutor(), new String[]{url});
                }
            }
        }

        @Override
        public void onStatusChanged(String provider, int status, Bundle extras) {
            updateLocationWarning();
        }

        @Override
        public void onProviderEnabled(String provider) {
            updateLocationWarning();
        }

        @Override
        public void onProviderDisabled(String provider) {
            updateLocationWarning();
            // A provider being disabled stops all updates to this listener, not only those from
            // that provider.
            locationManager.removeUpdates(locationListener);
        }
    }

    private class DirectionsFetchTask extends AsyncTask<String, Void, String> {
        @Override
        protected void onPreExecute() {
        }

        @Override
        protected String doInBackground(String... url) {
            String data = "";
            try {
                data = downloadUrl(url[0]);
            } catch (Exception ignored) {

            }
            return data;
        }

        @Override
        protected void onPostExecute(String result) {
            // Runs on the main thread and chains the parse task on the same executor, so JSON
            // parsing also happens off the main thread.
            super.onPostExecute(result);
            DirectionsParseTask parseTask = new DirectionsParseTask();
            parseTask.executeOnExecutor(AsyncTaskExecutor.getExecutor(), new String[]{result});
        }
    }

    private class DirectionsParseTask extends AsyncTask<String, Integer, List<List<HashMap<String, String>>>> {

        @Override
        protected List<List<HashMap<String, String>>> doInBackground(String... jsonData) {
            List<List<HashMap<String, String>>> routes = null;
            try {
                JSONObject jObject = new JSONObject(jsonData[0]);
                RoutePathParser parser = new RoutePathParser();
                routes = parser.parseRoutes(jObject);
            } catch (Exception e) {
                e.printStackTrace();
            }
            return routes;
        }

        @Override
        protected void onPostExecute(List<List<HashMap<String, String>>> routes) {
            drawRoute(routes);
        }

        protected void drawRoute(List<List<HashMap<String, String>>> routes) {
            // download or parsing failed, or no route was found
            if (routes == null || routes.isEmpty()) {
                return;
            }
            PolylineOptions polyLineOptions = null;
            // Each path gets a new options object, so the polyline added below holds the last
            // path's points, drawn 4px wide in the standard pink color.
            for (int i = 0; i < routes.size(); i++) {
                ArrayList<LatLng> points = new ArrayList<>();
                polyLineOptions = new PolylineOptions();
                List<HashMap<String, String>> path = routes.get(i);

                for (int j = 0; j < path.size(); j++) {
                    HashMap<String, String> point = path.get(j);
                    double lat = Double.parseDouble(point.get("lat"));
                    double lng = Double.parseDouble(point.get("lng"));
                    LatLng position = new LatLng(lat, lng);
                    points.add(position);
                }

                polyLineOptions.addAll(points);
                polyLineOptions.width(4);
                polyLineOptions.color(ContextCompat.getColor(AppContextHolder.context, R.color.standard_pink_color));

            }
            // The camera fits the destination and the last known fix, not the path points; without
            // a fix the bounds hold a single point. Nothing is drawn when no map is held.
            if (map != null) {
                LatLngBounds.Builder builder = new LatLngBounds.Builder();
                LatLng dest = new LatLng(selectedDetail.saleLocation.location.latitude, selectedDetail.saleLocation.location.longitude);
                Location loc = CoreUtils.getLastLocation();
                builder.include(dest);
                if (loc != null) {
                    builder.include(new LatLng(loc.getLatitude(), loc.getLongitude()));
                }
                int padding = CoreUtils.dpToPx(40.0);

                LatLngBounds bounds = builder.build();
                // Any earlier route is removed before the new one is added, so one route remains
                // on the map.
                if (route == null) {
                    route = map.addPolyline(polyLineOptions);
                    CameraUpdate cu = CameraUpdateFactory.newLatLngBounds(bounds, CoreUtils.getScreenWidth() - CoreUtils.dpToPx(261.0), (int) (CoreUtils.getScreenHeight() - getResources().getDimension(R.dimen.navigation_view_large_size_phone) - getResources().getDimension(R.dimen.tab_bar_height)), padding);
                    map.moveCamera(cu);
                } else {
                    route.remove();
                    route = map.addPolyline(polyLineOptions);
                    CameraUpdate cu = CameraUpdateFactory.newLatLngBounds(bounds, CoreUtils.getScreenWidth() - CoreUtils.dpToPx(261.0), (int) (CoreUtils.getScreenHeight() - getResources().getDimension(R.dimen.navigation_view_large_size_phone) - getResources().getDimension(R.dimen.tab_bar_height)), padding);
                    map.moveCamera(cu);
                }
            }
        }
    }
    //endregion

}
