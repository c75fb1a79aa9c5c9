/*
 * Shows the shops of the current sale-location group either as a list or as clustered markers on a
 * Google map, flipping between the two layouts. On view creation it binds views, picks the mode
 * (map when showShopOnMap preselected a shop) and asks SaleLocationManager for the group info;
 * saleLocationGroupInfoFetched stores it and refreshShopList fills the adapter, whose entries
 * fitMapToShops and showClusters then place on the map. onResume starts location updates, a
 * 45-second timeout and a connection-status observer, and onStop tears them down. For a
 * preselected shop, a route from the last known position is downloaded and parsed on background
 * AsyncTasks and drawn as a polyline.
 */
package com.brimeto.ui.fragments.shops;

import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.BitmapFactory;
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
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.Toolbar;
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
import com.brimeto.core.error.ErrorDescriptor;
import com.brimeto.core.data.salelocation.SaleLocation;
import com.brimeto.core.data.salelocation.SaleLocationGroup;
import com.brimeto.core.data.support.SaleLocationGroupInfo;
import com.brimeto.core.dataModels.SaleLocationManager;
import com.brimeto.ui.activities.NavigationActivity;
import com.brimeto.ui.customViews.CustomListView;
import com.brimeto.ui.customViews.CustomProgressBar;
import com.brimeto.ui.customViews.FlipAnimation;
import com.brimeto.ui.customViews.ShopHeader;
import com.brimeto.ui.fragments.NavigationFragment;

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
 * The fragment is its own location listener, sale-location callback target, list scroll delegate
 * and shop selection listener, so the LocationManager, SaleLocationManager and adapter all call
 * back into this one instance.
 */
public class ShopsListFragmentPhone extends NavigationFragment implements LocationListener, SaleLocationManager.SaleLocationListener, CustomListView.ScrollCallback, ShopListAdapter.ShopSelectionListener {

	private static final String TAG = ShopsListFragmentPhone.class.getSimpleName();

	/**
	 * Selects which layout is visible, which toggle button sits in the toolbar and which screen
	 * name is tracked.
	 */
	public enum ScreenMode {
		MAP,
		LIST
	}

	private CustomProgressBar progressBar;
	private CustomListView shopsListView;
	private RelativeLayout backLayout;
	private MapView mapView;
	private GoogleMap googleMap;
	private LinearLayout bottomPanel;
	private TextView bottomPanelLabel;
	private Button bottomPanelSettingsButton;
	private FrameLayout leftItemContainer;
	private View mapButton;
	private View shopsListButton;
	private ShopHeader shopHeader;

	/**
	 * Kept as a fragment field, so the last mode is reused when the view is recreated; showMap,
	 * showList and showShopOnMap change it.
	 */
	private ScreenMode screenMode = ScreenMode.LIST;
	private SaleLocationGroupInfo saleLocationGroupInfo;
	/**
	 * When set, the view always opens in map mode, the toolbar shows a back button instead of the
	 * toggle, and the map shows only this shop's marker plus a route instead of clusters.
	 */
	private SaleLocation selectedSaleLocation = null;
	private RelativeLayout listModeLayout;
	private ShopListAdapter shopsAdapter;
	/**
	 * At most one route is on the map: drawRoute removes this polyline before adding the new one.
	 */
	private Polyline routePolyline = null;
	/**
	 * Destination of the last requestDirections call; onLocationChanged re-requests the route to
	 * it once an accurate fix arrives, and drawRoute frames the camera around it.
	 */
	private LatLng directionsTarget;
	private RefreshHandler notificationObserver;
	private LocationManager locationManager;
	/**
	 * Posts a delayed message that stops location updates; replaced on each onResume and cancelled
	 * in onStop.
	 */
	private Handler locationTimeoutHandler;

	/**
	 * Nulled in onStop to drop its listener, and recreated by loadSaleLocationGroup when the view
	 * is built again.
	 */
	private SaleLocationManager saleLocationModel = new SaleLocationManager();

	/**
	 * Created lazily in onMapReady and reused while the view lives; showClusters dereferences it,
	 * so clustering is only possible after the map is ready.
	 */
	private ClusterManager<ClusterItemWrapper> clusterManager;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		NavigationActivity.getInstance().resetFragmentsBottomOffset();
		return inflater.inflate(R.layout.shops_list_fragment, container, false);
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);

		// Order matters: bindViews creates the progress bar the list uses as its empty view,
		// initViews creates the map and bottom panel that showMap and showList touch, and
		// setupButtons builds the views that updateLeftItem inserts.
		bindViews();

		initViews(savedInstanceState);
		setupButtons();

		// A preselected shop overrides the remembered mode.
		if (selectedSaleLocation != null) {
			screenMode = ScreenMode.MAP;
		}

		if (screenMode == ScreenMode.MAP) {
			showMap(false);
		} else {
			showList(false);
		}

		// The fetch is asynchronous; until saleLocationGroupInfoFetched arrives the adapter is
		// empty and the progress bar is shown as the list's empty view.
		loadSaleLocationGroup();
	}

	private void setupButtons() {
		mapButton = buildMapButton();
		mapButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// The map button does nothing until the adapter holds at least one shop, so the
				// map is never opened with nothing to fit.
				if (null != shopsAdapter && shopsAdapter.getCount() > 0) {
					ShopsListFragmentPhone.this.showMap(true);
				}
			}
		});
		shopsListButton = buildShopsListButton();
		shopsListButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				ShopsListFragmentPhone.this.showList(true);
			}
		});
	}

	private void bindViews() {
		listModeLayout = (RelativeLayout) this.getSelfLayout().findViewById(R.id.list_mode_layout);
		setupProgressBar();
		setupListView();
	}

	private void setupProgressBar() {
		progressBar = (CustomProgressBar) this.getSelfLayout().findViewById(R.id.progress_bar);
		progressBar.setStyleOfIndicator(CustomProgressBar.StyleOfIndicator.BIG);
	}

	private void setupListView() {
		shopHeader = ((ShopHeader) this.getSelfLayout().findViewById(R.id.shop_header));
		// Tapping the city header opens the location group chooser.
		shopHeader.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				NavigationActivity.getInstance().showLocationGroups();
			}
		});

		shopsAdapter = new ShopListAdapter(AppContextHolder.context);
		shopsAdapter.setListener(this);

		shopsListView = (CustomListView) this.getSelfLayout().findViewById(R.id.shops_list_view);
		shopsListView.setAreHeadersSticky(true);
		// The progress bar stays visible for as long as the adapter has no items.
		shopsListView.setEmptyView(progressBar);
		shopsListView.setAdapter(shopsAdapter);
		shopsListView.setDelegate(this);
		shopsListView.setAdditionalHeightComponentForHeader(shopHeader.getLayoutParams().height);
		CoreUtils.disableOverScroll(shopsListView);
	}

	private void initViews(Bundle savedInstanceState) {
		backLayout = (RelativeLayout) this.getSelfLayout().findViewById(R.id.back);

		initMap(savedInstanceState);
		initBottomPanel();
	}

	private void initMap(Bundle savedInstanceState) {
		mapView = (MapView) getSelfLayout().findViewById(R.id.mapView);
		// MapView needs the host's lifecycle forwarded: onCreate here, and onResume, onPause,
		// onLowMemory and onDestroy in the matching fragment methods.
		mapView.onCreate(savedInstanceState);
		mapView.setDrawingCacheEnabled(true);
	}

	private void initBottomPanel() {
		bottomPanel = (LinearLayout) this.getSelfLayout().findViewById(R.id.bottom_panel);
		bottomPanelLabel = (TextView) this.getSelfLayout().findViewById(R.id.bottom_panel_label);
		bottomPanelLabel.setTypeface(FontManager.loadTypeface(FontManager.Font.Regular));
		bottomPanelSettingsButton = (Button) this.getSelfLayout().findViewById(R.id.bottom_panel_settings_button);
		bottomPanelSettingsButton.setTypeface(FontManager.loadTypeface(FontManager.Font.Regular));
	}

	@Override
	public void onResume() {
		super.onResume();
		if (mapView != null) {
			mapView.onResume();
		}
		trackScreen3(screenMode);
		registerNotifications();
		// The timeout is armed on every resume, so updates stop after 45 s even when no accurate
		// fix came in.
		startLocationTimeout();
		// onStop nulls locationManager, so updates are requested once per start; while it stays
		// non-null, a resume without a stop does not re-request them.
		if (locationManager == null) {
			locationManager = (LocationManager) AppContextHolder.context.getSystemService(Context.LOCATION_SERVICE);
			Criteria locationCriteria = new Criteria();
			locationCriteria.setAccuracy(Criteria.ACCURACY_FINE);
			locationCriteria.setPowerRequirement(Criteria.POWER_LOW);
			locationCriteria.setSpeedRequired(false);
			locationCriteria.setCostAllowed(true);
			// With enabledOnly true, no provider is returned when none matching the criteria is
			// enabled, and then no updates are requested at all.
			String provider = locationManager.getBestProvider(locationCriteria, true);
			if (null != provider) {
				locationManager.requestLocationUpdates(provider, 1000, 0, this); // minTime=1000msec, minDistance=0
			}
		}
		this.trackInfoPage();
		// onStop nulled googleMap, so map mode needs a fresh getMapAsync to rebind the map and its
		// listeners.
		if (this.screenMode == ScreenMode.MAP) {
			this.loadMap(false);
		}
	}

	@Override
	public void onPause() {
		super.onPause();
		if (mapView != null) {
			mapView.onPause();
		}
	}

	@Override
	public void onLowMemory() {
		super.onLowMemory();
		if (mapView != null) {
			mapView.onLowMemory();
		}
	}

	@Override
	public void onStop() {
		// Undoes what onResume and loadSaleLocationGroup set up; clearing the manager's listener
		// keeps a late group callback from reaching a stopped fragment, and nulling googleMap
		// makes the next loadMap rebuild the map.
		super.onStop();
		unregisterNotifications();
		cancelLocationTimeout();
		if (locationManager != null) {
			locationManager.removeUpdates(this);
			locationManager = null;
		}
		if (saleLocationModel != null) {
			saleLocationModel.setListener(null);
			saleLocationModel = null;
		}
		if (googleMap != null) {
			googleMap.setMyLocationEnabled(false);
			googleMap = null;
		}
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// mapView may already be null here because onDestroyView releases it first.
		if (mapView != null)
			mapView.onDestroy();
	}

	@Override
	public void onDestroyView() {
		// Drops every view reference; the map is destroyed with the view, and the cluster manager
		// is cleared and released because it is bound to the old GoogleMap.
		super.onDestroyView();
		shopHeader = null;
		listModeLayout = null;
		shopsListView = null;
		shopsAdapter = null;
		backLayout = null;
		if (mapView != null) {
			mapView.onDestroy();
		}
		mapView = null;
		googleMap = null;
		bottomPanel = null;
		bottomPanelSettingsButton = null;
		bottomPanelLabel = null;
		leftItemContainer = null;
		mapButton = null;
		shopsListButton = null;
		if (clusterManager != null) {
			clusterManager.clearItems();
		}
		clusterManager = null;
	}

	/**
	 * Scroll positions are not used by this screen.
	 */
	@Override
	public void onScrollChanged(CustomListView listView, int scrollState, int firstVisibleItem, int visibleItemCount) {
	}

	@Override
	protected NavigationBarMode setNavigationBarMode() {
		return NavigationBarMode.Overlay;
	}

	@Override
	protected View getLeftItem() {
		// An empty container whose content updateLeftItem swaps between the map, list and back
		// buttons.
		final Toolbar.LayoutParams lp = new Toolbar.LayoutParams(Toolbar.LayoutParams.WRAP_CONTENT, Toolbar.LayoutParams.MATCH_PARENT);
		leftItemContainer = new FrameLayout(AppContextHolder.context);
		leftItemContainer.setLayoutParams(lp);

		return leftItemContainer;
	}

	@Override
	public void onLocationSelected(SaleLocation location) {
		// Virtual locations are ignored. Shop info opens for the tapped location only when the
		// group's location list holds an entry whose id equals the group's saleLocationId; missing
		// group info, id or list shows an error snackbar, and no matching entry does nothing.
		if (!location.isVirtual) {

			if (saleLocationGroupInfo != null && saleLocationGroupInfo.saleLocationId != null && saleLocationGroupInfo.saleLocations != null && !saleLocationGroupInfo.saleLocations.isEmpty()) {
				ArrayList<SaleLocation> locations = saleLocationGroupInfo.saleLocations;
				for (int i = 0; i < locations.size(); i++) {
					SaleLocation tempSaleLocation = locations.get(i);
					if (tempSaleLocation != null && tempSaleLocation.id != null && tempSaleLocation.id.equals(saleLocationGroupInfo.saleLocationId)) {
						NavigationActivity.getInstance().showShopInfo(location);
						return;
					}
				}
			} else {
				CoreUtils.showSnackbar("Что-то пошло не так");
			}
		}
	}

	@Override
	public void onLocationChanged(Location location) {
		try {
			// Fixes whose accuracy radius is not below the resource threshold are ignored and
			// updates keep running; a good fix stops updates, re-sorts the list by distance,
			// rebinds the map if needed and re-requests the route from the new position. Any
			// exception is swallowed inside this callback.
			int maxRadius = this.getResourcesSafe().getInteger(R.integer.user_location_low_accuracy);
			if (location != null && location.getAccuracy() < maxRadius) {
				if (locationManager != null) {
					locationManager.removeUpdates(ShopsListFragmentPhone.this);
				}
				// Reload shop list
				refreshShopList();

				updateLocationStatus();
				loadMap(false);
				if (directionsTarget != null) {
					LatLng origin = new LatLng(location.getLatitude(), location.getLongitude());
					requestDirections(origin, directionsTarget);
				}
			}
		} catch (Exception ex) {
		}
	}

	/**
	 * The base can be overridden by the "directions.url" system property. For example, origin
	 * 55.75,37.61 and destination 55.76,37.62 give base +
	 * "json?origin=55.75,37.61&destination=55.76,37.62&sensor=false", with each coordinate written
	 * in Java's default double format.
	 */
	private String buildDirectionsUrl(LatLng origin, LatLng dest) {
		String str_origin = "origin=" + origin.latitude + "," + origin.longitude;
		String str_dest = "&destination=" + dest.latitude + "," + dest.longitude;
		return System.getProperty("directions.url", "https://maps.googleapis.com/maps/api/directions/") + "json?" + str_origin + str_dest + "&sensor=false";
	}

	@Override
	public void onStatusChanged(String provider, int status, Bundle extras) {
		updateLocationStatus();
	}

	@Override
	public void onProviderEnabled(String provider) {
		updateLocationStatus();
	}

	@Override
	public void onProviderDisabled(String provider) {
		updateLocationStatus();
		if (locationManager != null) {
			locationManager.removeUpdates(this);
		}
	}

	/**
	 * Group list callbacks are not used by this screen; only the current group's info matters
	 * here.
	 */
	@Override
	public void locationGroupsFetchedWithError(ErrorDescriptor errorDescriptor, ArrayList<ErrorDescriptor> arrayList) {

	}

	@Override
	public void locationGroupsFetched(ArrayList<SaleLocationGroup> locationGroups, String currentSaleLocationGroupId) {

	}

	@Override
	public void saleLocationGroupInfoFetched(SaleLocationGroupInfo saleLocationGroupInfo) {
		this.saleLocationGroupInfo = saleLocationGroupInfo;
		refreshShopList();
	}

	@Override
	public void userSaleLocationIdSetted() {

	}

	@Override
	public void userBindedToSaleLocation(boolean success) {

	}

	@Override
	public void currentSaleLocationFetchedWithError(ErrorDescriptor errorDescriptor) {
		CoreUtils.showSnackbar("Что-то пошло не так");
	}

	/**
	 * Only records state: it takes effect when onViewCreated next picks map mode and onMapReady
	 * reads selectedSaleLocation.
	 */
	public void showShopOnMap(SaleLocation location) {
		screenMode = ScreenMode.MAP;
		selectedSaleLocation = location;
	}

	/**
	 * Internal methods
	 */

	private void trackScreen3(ScreenMode screenMode) {
		// Maps the mode to the screen name sent to tracking; called on animated switches and on
		// each resume.
		switch (screenMode) {
			case LIST:
				this.trackScreen("Список магазинов");
				break;

			case MAP:
				this.trackScreen("Карта");
				break;

			default:
				break;
		}
	}

	private void updateLeftItem(ScreenMode screenMode) {
		// Without a selected shop the toolbar shows the toggle for the other mode; with one, a
		// freshly built back button. removeAllViews runs first because the container must hold
		// only one button.
		if (selectedSaleLocation == null) {
			switch (screenMode) {
				case LIST:
					leftItemContainer.removeAllViews();
					leftItemContainer.addView(mapButton);
					break;

				case MAP:
					leftItemContainer.removeAllViews();
					leftItemContainer.addView(shopsListButton);
					break;

				default:
					break;
			}
		} else {
			leftItemContainer.removeAllViews();
			leftItemContainer.addView(buildBackButton());
		}
	}

	/**
	 * Recreated here because onStop nulls it, and the listener is reattached on every call.
	 */
	private void loadSaleLocationGroup() {
		if (saleLocationModel == null) {
			saleLocationModel = new SaleLocationManager();
		}
		saleLocationModel.setListener(this);
		saleLocationModel.fetchCurrentSaleLocationInfo();
	}

	private void showList(boolean animated) {
		// Animated switches let FlipAnimation change the visible layout; the direct path sets both
		// visibilities itself.
		if (animated) {
			trackScreen3(ScreenMode.LIST);
			animateTransition();
		} else {
			backLayout.setVisibility(View.GONE);
			listModeLayout.setVisibility(View.VISIBLE);
		}
		screenMode = ScreenMode.LIST;
		// Releasing the map means showing the map again goes through getMapAsync and rebuilds
		// markers and listeners.
		if (googleMap != null) {
			googleMap.setMyLocationEnabled(false);
			googleMap = null;
		}
		updateLeftItem(ScreenMode.LIST);
	}

	private void showMap(boolean animated) {
		if (animated) {
			trackScreen3(ScreenMode.MAP);
			animateTransition();
		} else {
			listModeLayout.setVisibility(View.GONE);
			backLayout.setVisibility(View.VISIBLE);
		}
		screenMode = ScreenMode.MAP;
		// loadMap is asynchronous, so googleMap is non-null below only when it was already bound;
		// otherwise onMapReady places the shops itself through fitMapToShops.
		loadMap(false);
		updateLocationStatus();

		// Refresh shop list
		if (googleMap != null) {
			refreshShopList();
		}

		updateLeftItem(ScreenMode.MAP);
	}

	private void animateTransition() {
		// The flip goes from the list to the map side; when the list is already hidden the views
		// are swapped so the animation runs the other way. It animates the whole fragment layout.
		FlipAnimation flipAnimation = new FlipAnimation(listModeLayout, backLayout);

		if (listModeLayout.getVisibility() == View.GONE) {
			flipAnimation.swapViews();
		}

		getSelfLayout().startAnimation(flipAnimation);
	}

	/**
	 * getResources on a fragment that is not attached throws, and location callbacks can arrive
	 * then, so the application context's resources are used instead.
	 */
	private Resources getResourcesSafe() {
		if (this.isAdded()) {
			return this.getResources();
		} else {
			return AppContextHolder.context.getResources();
		}
	}

	/**
	 * Map methods
	 */

	private void loadMap(boolean forceLoad) {
		// mapView.onResume runs on every call; a new getMapAsync is issued only when no map is
		// bound or a reload is forced.
		if (mapView != null) {
			mapView.onResume();
			if (googleMap == null || forceLoad)
				mapView.getMapAsync(new OnMapReadyCallback() {
					@Override
					public void onMapReady(GoogleMap googleMap) {
						try {
							ShopsListFragmentPhone.this.googleMap = googleMap;
							ShopsListFragmentPhone.this.googleMap.setMapType(GoogleMap.MAP_TYPE_NORMAL);
							try {
								// Without location permission the my-location layer is simply
								// skipped and the rest of the setup continues.
								ShopsListFragmentPhone.this.googleMap.setMyLocationEnabled(true);
							} catch (SecurityException ignored) {
							}
							ShopsListFragmentPhone.this.googleMap.getUiSettings().setMyLocationButtonEnabled(true);
							ShopsListFragmentPhone.this.googleMap.getUiSettings().setZoomControlsEnabled(false);
							ShopsListFragmentPhone.this.googleMap.getUiSettings().setMapToolbarEnabled(false);

							// The cluster manager survives reloads, but a new renderer is bound to
							// the current map each time.
							if (clusterManager == null) {
								clusterManager = new ClusterManager<ClusterItemWrapper>(AppContextHolder.context, ShopsListFragmentPhone.this.googleMap);
							}
							clusterManager.setRenderer(new MarkerRenderer(AppContextHolder.context, ShopsListFragmentPhone.this.googleMap, clusterManager));
							// Camera-idle and marker-click events go to the cluster manager so it
							// re-clusters after zooming and handles marker taps.
							ShopsListFragmentPhone.this.googleMap.setOnCameraIdleListener(clusterManager);
							ShopsListFragmentPhone.this.googleMap.setOnMarkerClickListener(clusterManager);

							clusterManager.setOnClusterClickListener(new ClusterManager.OnClusterClickListener<ClusterItemWrapper>() {
								@Override
								public boolean onClusterClick(Cluster<ClusterItemWrapper> cluster) {

									CoreUtils.logDebug(TAG, "Кластерклик!");

									// Zooms to fit every item of the tapped cluster: viewport
									// width is screen width minus 30 dp, height is screen height
									// minus navigation bar, tab bar and 60 dp, padding 40 dp,
									// animated over 400 ms. Returning true consumes the click so
									// the default handling does not run.
									LatLngBounds.Builder builder = new LatLngBounds.Builder();

									for (ClusterItemWrapper item : cluster.getItems()) {
										LatLng shopPosition = new LatLng(item.getShop().saleLocation.location.latitude, item.getShop().saleLocation.location.longitude);
										builder.include(shopPosition);
									}
									CameraUpdate cameraUpdate = CameraUpdateFactory
											.newLatLngBounds(
													builder.build(),
													CoreUtils.getScreenWidth() - CoreUtils.dpToPx(30.0),
													CoreUtils.getScreenHeight() - CoreUtils.getNavigationViewLargeSize() - CoreUtils.getTabBarHeight() - CoreUtils.dpToPx(60.0),
													CoreUtils.dpToPx(40.0)
											);
									ShopsListFragmentPhone.this.googleMap.animateCamera(cameraUpdate, 400, null);
									return true;
								}
							});

							ShopsListFragmentPhone.this.googleMap.setOnInfoWindowClickListener(new GoogleMap.OnInfoWindowClickListener() {
								@Override
								public void onInfoWindowClick(Marker marker) {
									// Info windows carry no shop reference, so the shop is found
									// by coordinates rounded to four decimals: 55.75123 and
									// 55.75118 both round to 557512 and match. The first matching
									// shop in the group list wins.
									if (saleLocationGroupInfo != null && saleLocationGroupInfo.saleLocations != null && !saleLocationGroupInfo.saleLocations.isEmpty()) {
										for (SaleLocation tempSaleLocation : saleLocationGroupInfo.saleLocations) {
											if (tempSaleLocation != null && tempSaleLocation.location != null) {
												// Positions are compared with four decimal places
												double shopLat = Math.round(tempSaleLocation.location.latitude * 10000);
												double shopLng = Math.round(tempSaleLocation.location.longitude * 10000);
												double markerLat = Math.round(marker.getPosition().latitude * 10000);
												double markerLng = Math.round(marker.getPosition().longitude * 10000);
												if (shopLat == markerLat && shopLng == markerLng) {
													onLocationSelected(tempSaleLocation);
													return;
												}
											}
										}
									} else {
										return;
									}
								}
							});

							// Updates the location and zoom of the MapView
							MapsInitializer.initialize(AppContextHolder.context);
							// A selected shop gets a single marker (metro icon when isMetro) and
							// no clusters; with a last known position a route is requested,
							// otherwise the camera centers on the shop at zoom 11.
							if (selectedSaleLocation != null) {
								LatLng position = new LatLng(selectedSaleLocation.location.latitude, selectedSaleLocation.location.longitude);
								if (!selectedSaleLocation.isMetro) {
									ShopsListFragmentPhone.this.googleMap.addMarker(
											new MarkerOptions()
													.position(position)
													.title(selectedSaleLocation.title)
													.snippet(selectedSaleLocation.location.address)
													.icon(BitmapDescriptorFactory.fromResource(R.drawable.marker_in_map))
									);
								} else {
									ShopsListFragmentPhone.this.googleMap.addMarker(
											new MarkerOptions()
													.position(position)
													.title(selectedSaleLocation.title)
													.snippet(selectedSaleLocation.location.address)
													.icon(BitmapDescriptorFactory.fromResource(R.drawable.metro_marker_in_map))
									);
								}

								Location lastKnownLocation = CoreUtils.getLastKnownLocation();
								if (lastKnownLocation != null) {
									LatLng origin = new LatLng(lastKnownLocation.getLatitude(),
											lastKnownLocation.getLongitude());
									LatLng dest = position;
									requestDirections(origin, dest);
								} else {
									ShopsListFragmentPhone.this.googleMap.moveCamera(CameraUpdateFactory.newLatLngZoom(position, 11));
								}
							} else {
								// Without a selected shop, all shops are fitted and clustered.
								fitMapToShops();
							}
						} catch (Exception ex) {
							CoreUtils.showSnackbar("Невозможно проинициализировать карту");
						}
					}
				});
		}
	}

	/**
	 * Checks in priority order: no network first, then both GPS and network providers disabled,
	 * otherwise the panel is hidden. The settings button is rebound each time to open the matching
	 * system screen, and every view is null-checked because this can run after onDestroyView.
	 */
	private void updateLocationStatus() {
		LocationManager locationManager = (LocationManager) AppContextHolder.context.getSystemService(Context.LOCATION_SERVICE);

		if (!CoreUtils.isNetworkAvailable()) {
			if (bottomPanelLabel != null) {
				bottomPanelLabel.setText("Отсутствует подключение к интернету");
			}
			if (bottomPanelSettingsButton != null) {
				bottomPanelSettingsButton.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						startActivity(new Intent(Settings.ACTION_SETTINGS));
					}
				});
			}
			if (bottomPanel != null) {
				bottomPanel.setVisibility(View.VISIBLE);
			}
		} else if (!locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER) &&
				!locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER)) {
			if (bottomPanelLabel != null) {
				bottomPanelLabel.setText("Включите функцию \"Мое местоположение\".");
			}
			if (bottomPanelSettingsButton != null) {
				bottomPanelSettingsButton.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						startActivity(new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS));
					}
				});
			}
			if (bottomPanel != null) {
				bottomPanel.setVisibility(View.VISIBLE);
			}
		} else {
			if (bottomPanel != null) {
				// INVISIBLE keeps the panel's space in the layout while hiding it.
				bottomPanel.setVisibility(View.INVISIBLE);
			}
		}
	}

	private void fitMapToShops() {
		// Needs a bound map, an adapter and group info; otherwise nothing is moved or clustered.
		if (googleMap != null && shopsAdapter != null && saleLocationGroupInfo != null) {
			ArrayList<ShopEntry> shops = shopsAdapter.getItems();
			LatLngBounds.Builder builder = new LatLngBounds.Builder();

			// When the adapter is still unfilled, the list is built from the group info and read
			// again.
			if (shops == null) {
				refreshShopList();
				shops = shopsAdapter.getItems();
			}
			if (shops != null) {
				for (int i = 0; i < shops.size(); i++) {
					ShopEntry entry = shops.get(i);
					// Only non-virtual entries with a title, location and address count toward the
					// camera bounds.
					if (entry != null && entry.saleLocation != null && entry.saleLocation.title != null
							&& entry.saleLocation.location != null && entry.saleLocation.location.address != null
							&& !entry.saleLocation.isVirtual) {
						final LatLng shopCoordinate = new LatLng(entry.saleLocation.location.latitude, entry.saleLocation.location.longitude);
						builder.include(shopCoordinate);
						// The adapter is reassigned for each qualifying entry with the same
						// behaviour, so the last assignment is the one in effect. It inflates
						// custom contents only for markers with one specific title and returns
						// null, meaning default contents, for the others.
						googleMap.setInfoWindowAdapter(new GoogleMap.InfoWindowAdapter() {

							@Override
							public View getInfoWindow(Marker marker) {
								return null;
							}

							@Override
							public View getInfoContents(Marker marker) {
								if ("Магазин МедиаМаркт".equals(marker.getTitle())) {
									return View.inflate(AppContextHolder.context, R.layout.map_info_window, null);
								} else {
									return null;
								}
							}
						});
					}
				}
				// A single shop gets a fixed zoom of 11 and its own cluster item. Otherwise build()
				// needs at least one included coordinate, or it throws IllegalStateException.
				if (shops.size() == 1 && shops.get(0) != null && shops.get(0).saleLocation != null && shops.get(0).saleLocation.location != null) {
					LatLng shopPosition = new LatLng(shops.get(0).saleLocation.location.latitude, shops.get(0).saleLocation.location.longitude);
					googleMap.animateCamera(CameraUpdateFactory.newLatLngZoom(shopPosition, 11));
				} else {
					// moveCamera jumps without animation; the viewport is full screen width and
					// screen height minus navigation bar, tab bar and 60 dp, with 40 dp padding.
					CameraUpdate cameraUpdate = CameraUpdateFactory
							.newLatLngBounds(
									builder.build(),
									CoreUtils.getScreenWidth(),
									CoreUtils.getScreenHeight() - CoreUtils.getNavigationViewLargeSize() - CoreUtils.getTabBarHeight() - CoreUtils.dpToPx(60.0),
									CoreUtils.dpToPx(40.0)
							);
					googleMap.moveCamera(cameraUpdate);
				}
				// Every adapter entry becomes a cluster item, including those left out of the
				// bounds above.
				showClusters(shops);
			}
		}
	}

	/**
	 * Task methods
	 */

	private void refreshShopList() {
		// A fix is stale when older than the time-to-live resource in seconds: with 300 s the
		// limit is 300000 ms, so a 6-minute-old fix gives an unsorted list. A fresh fix with
		// accuracy below the threshold gives a distance-sorted list and stops location updates.
		Location location = CoreUtils.getLastKnownLocation();
		long ageInMillis = 0;
		if (location != null) {
			ageInMillis = new Date().getTime() - location.getTime();
		}

		// Without group info nothing is built; saleLocationGroupInfoFetched calls this again once
		// the info arrives.
		if (saleLocationGroupInfo != null) {
			int maxRadius = this.getResourcesSafe().getInteger(R.integer.user_location_low_accuracy);
			int timeToLive = this.getResourcesSafe().getInteger(R.integer.last_known_location_time_to_live);
			if (location == null || location.getAccuracy() >= maxRadius || ageInMillis > timeToLive * 1000) {
				populateList(null);
			} else {
				if (shopsAdapter != null && shopsAdapter.getCount() >= 0) {
					populateList(location);
				}
				if (locationManager != null) {
					locationManager.removeUpdates(this);
				}
			}
		}
	}

	private void populateList(Location location) {
		// Requires group info with a group name and a location list. Virtual locations are
		// skipped, and distance starts at 0 until a location is known.
		ArrayList<ShopEntry> entries = new ArrayList<ShopEntry>(saleLocationGroupInfo.saleLocations.size());

		shopHeader.setCityLabel(saleLocationGroupInfo.group.name.toUpperCase());

		for (SaleLocation location1 : saleLocationGroupInfo.saleLocations) {
			if (location1.isVirtual == false) {
				ShopEntry entry = new ShopEntry();
				entry.saleLocation = location1;
				entry.distance = 0.0;

				entries.add(entry);
			}
		}

		// An empty result hides both the list and the progress bar and shows the empty-list label
		// instead.
		if (entries.size() == 0) {
			shopsListView.setVisibility(View.GONE);
			progressBar.setVisibility(View.GONE);
			TextView emptyListLabel = (TextView) getSelfLayout().findViewById(R.id.empty_list_label);
			emptyListLabel.setTypeface(FontManager.loadTypeface(FontManager.Font.Regular));
			emptyListLabel.setVisibility(View.VISIBLE);
		} else {
			// With a location, entries get great-circle distances in km and are sorted nearest
			// first, and sticky section headers are enabled; without one, headers are turned off
			// since the order carries no distance meaning.
			if (location != null) {
				for (ShopEntry entry : entries) {
					entry.distance = CoreUtils.distanceKm(location.getLatitude(), location.getLongitude(),
							entry.saleLocation.location.latitude, entry.saleLocation.location.longitude);
				}

				Collections.sort(entries, new Comparator<ShopEntry>() {
					@Override
					public int compare(ShopEntry leftEntry, ShopEntry rightEntry) {
						// Compares explicitly instead of subtracting doubles, returning 0 for
						// equal distances.
						return leftEntry.distance > rightEntry.distance ? 1 : leftEntry.distance < rightEntry.distance ? -1 : 0;
					}
				});

				shopsListView.setAreHeadersSticky(true);
				shopsAdapter.setHeadersEnabled(true);
			} else {
				shopsListView.setAreHeadersSticky(false);
				shopsAdapter.setHeadersEnabled(false);
			}

			shopsAdapter.setItems(entries);
		}
	}

	/**
	 * Receives connection-status notifications and refreshes the bottom warning panel.
	 */
	private class RefreshHandler extends Handler {
		@Override
		public void handleMessage(Message msg) {
			ShopsListFragmentPhone.this.updateLocationStatus();
		}
	}

	private void registerNotifications() {
		// Unregistering first keeps repeated resumes from leaving more than one observer
		// registered.
		unregisterNotifications();
		notificationObserver = new RefreshHandler();
		NotificationCenter.getInstance().addObserver(notificationObserver, Enums.NotificationNames.CONNECTION_STATUS_CHANGED);
	}

	private void unregisterNotifications() {
		if (notificationObserver != null) {
			NotificationCenter.getInstance().removeHandler(notificationObserver);
			notificationObserver = null;
		}
	}

	/**
	 * Stops updates when the timeout fires but leaves locationManager set, so onResume re-requests
	 * updates only after onStop clears it.
	 */
	private class LocationTimeoutHandler extends Handler {
		@Override
		public void handleMessage(Message message) {
			super.handleMessage(message);

			if (locationManager != null) {
				locationManager.removeUpdates(ShopsListFragmentPhone.this);
			}
		}
	}

	private void startLocationTimeout() {
		// A new handler is made each time; cancelLocationTimeout in onStop drops its pending
		// message.
		locationTimeoutHandler = new LocationTimeoutHandler();

		// Через 45 секунд (45000 ms) прекращаем получать обновления местоположения
		locationTimeoutHandler.sendEmptyMessageDelayed(0, 45000);
	}

	private void cancelLocationTimeout() {
		if (locationTimeoutHandler != null) {
			locationTimeoutHandler.removeCallbacksAndMessages(null);
		}
		locationTimeoutHandler = null;
	}

	/**
	 * Downloads the directions JSON in the background, then on the UI thread hands the text to
	 * DirectionsParseTask on the shared executor.
	 */
	private class DirectionsFetchTask extends AsyncTask {

		@Override
		protected Object doInBackground(Object[] urls) {
			return fetchDirectionsJson((String[]) urls);
		}

		@Override
		protected void onPostExecute(Object data) {
			onDirectionsFetched((String) data);
		}

		/**
		 * Returns an empty string when the download fails, after showing an error snackbar.
		 */
		protected String fetchDirectionsJson(String... url) {
			String data = "";

			try {
				// Fetching the data from web service
				data = downloadUrl(url[0]);
			} catch (Exception e) {
				CoreUtils.showSnackbar("Что-то пошло не так");
			}
			return data;
		}

		protected void onDirectionsFetched(String json) {
			super.onPostExecute(json);

			// Parse
			DirectionsParseTask parserTask = new DirectionsParseTask();
			parserTask.executeOnExecutor(AsyncTaskExecutor.getExecutor(), new String[]{json});
		}

		/**
		 * A method to download json data from url
		 */
		private String downloadUrl(String strUrl) throws IOException {
			// Lines are joined without separators, which leaves the JSON content intact. On any
			// error an empty string is returned; the finally block closes the stream and
			// disconnects, and a failing close propagates as IOException.
			String data = "";
			InputStream iStream = null;
			HttpURLConnection urlConnection = null;
			try {
				URL url = new URL(strUrl);

				// Creating an http connection to communicate with url
				urlConnection = (HttpURLConnection) url.openConnection();

				// Connecting to url
				urlConnection.connect();

				// Reading data from url
				iStream = urlConnection.getInputStream();

				BufferedReader br = new BufferedReader(new InputStreamReader(iStream));

				StringBuffer sbuf = new StringBuffer();

				String line = "";
				while ((line = br.readLine()) != null) {
					sbuf.append(line);
				}

				data = sbuf.toString();

				br.close();

			} catch (Exception e) {
				CoreUtils.showSnackbar("Что-то пошло не так");
			} finally {
				if (iStream != null) {
					iStream.close();
				}
				if (urlConnection != null) {
					urlConnection.disconnect();
				}
			}
			return data;
		}
	}

	/**
	 * Turns the JSON into routes, each a list of points stored as maps with "lat" and "lng"
	 * strings, then draws them on the UI thread.
	 */
	private class DirectionsParseTask extends AsyncTask {

		@Override
		protected Object doInBackground(Object[] jsonData) {
			return parseDirections((String[]) jsonData);
		}

		@Override
		protected void onPostExecute(Object data) {
			drawRoute((List<List<HashMap<String, String>>>) data);
		}

		protected List<List<HashMap<String, String>>> parseDirections(String... jsonData) {
			// Stays null when the JSON cannot be parsed, for example for the empty string returned
			// by a failed download.
			List<List<HashMap<String, String>>> routes = null;
			try {
				JSONObject jObject = new JSONObject(jsonData[0]);
				RoutePathParser parser = new RoutePathParser();

				routes = parser.parseRoutes(jObject);
			} catch (Exception e) {
				CoreUtils.showSnackbar("Что-то пошло не так");
			}
			return routes;
		}

		/**
		 * lineOptions is replaced for each route, so the polyline added below carries the points
		 * of the last route only. A null route list throws inside the try and ends in the error
		 * snackbar.
		 */
		protected void drawRoute(List<List<HashMap<String, String>>> routes) {
			PolylineOptions lineOptions = null;

			try {
				// Traversing through all the routes
				for (int i = 0; i < routes.size(); i++) {
					ArrayList<LatLng> points = new ArrayList<LatLng>();
					lineOptions = new PolylineOptions();

					// Fetching i-th route
					List<HashMap<String, String>> path = routes.get(i);

					// Fetching all the points in i-th route
					for (int j = 0; j < path.size(); j++) {
						HashMap point = path.get(j);

						double lat = Double.parseDouble((String) point.get("lat"));
						double lng = Double.parseDouble((String) point.get("lng"));
						LatLng position = new LatLng(lat, lng);

						points.add(position);
					}

					lineOptions.addAll(points);
					// Width is in screen pixels.
					lineOptions.width(4);
					lineOptions.color(ContextCompat.getColor(AppContextHolder.context, R.color.standard_pink_color));
				}

				// The camera is framed around the current position and the stored target, with the
				// height reduced by navigation and tab bars and 30 dp of padding.
				if (googleMap != null) {
					Location currentLocation = CoreUtils.getLastKnownLocation();
					LatLng origin = new LatLng(currentLocation.getLatitude(), currentLocation.getLongitude());
					LatLng dest = ShopsListFragmentPhone.this.directionsTarget;

					LatLngBounds.Builder builder = new LatLngBounds.Builder();
					builder.include(dest);
					builder.include(origin);
					LatLngBounds bounds = builder.build();

					if (ShopsListFragmentPhone.this.routePolyline != null) {
						ShopsListFragmentPhone.this.routePolyline.remove();
					}

					ShopsListFragmentPhone.this.routePolyline = googleMap.addPolyline(lineOptions);

					CameraUpdate update = CameraUpdateFactory.newLatLngBounds(bounds, CoreUtils.getScreenWidth(),
							CoreUtils.getScreenHeight() - CoreUtils.getNavigationViewLargeSize() - CoreUtils.getTabBarHeight(), CoreUtils.dpToPx(30.0));
					googleMap.moveCamera(update);
				}
			} catch (Exception e) {
				CoreUtils.showSnackbar("Что-то пошло не так");
			}
		}
	}

	private void requestDirections(LatLng start, LatLng finish) {
		// Stored before the request so onLocationChanged can re-request the same route and
		// drawRoute can frame it.
		this.directionsTarget = finish;

		String url = buildDirectionsUrl(start, finish);

		DirectionsFetchTask downloadTask = new DirectionsFetchTask();
		downloadTask.executeOnExecutor(AsyncTaskExecutor.getExecutor(), new String[]{url});
	}

	private void trackInfoPage() {
		// The InfoPage event is sent at most once while the flag stays set.
		if (!dataForGoogleTagWasSended) {
			GoogleTagTracker.getInstance().sendScreenEvent("Shops", "InfoPage", null, null, null, null, null, null,
					null, null, null, null, null, null, null);
			dataForGoogleTagWasSended = true;
		}
	}

	/* Nested classes */

	private class ClusterItemWrapper implements ClusterItem {
		private final LatLng position;
		private ShopEntry shop;
		/**
		 * Set by the renderer once the marker for this item is on the map.
		 */
		private Marker marker;

		public ClusterItemWrapper(ShopEntry shop) {
			position = new LatLng(shop.saleLocation.location.latitude,
					shop.saleLocation.location.longitude);
			this.shop = shop;
		}

		@Override
		public LatLng getPosition() {
			return position;
		}

		public ShopEntry getShop() {
			return shop;
		}

		public void setMarker(Marker m) {
			marker = m;
		}
	}

	/**
	 * Draws single shops with the shop or metro pin and groups of three or more as a pin with
	 * their count.
	 */
	private class MarkerRenderer extends DefaultClusterRenderer<ClusterItemWrapper> {

		public MarkerRenderer(Context context, GoogleMap map, ClusterManager<ClusterItemWrapper> clusterManager) {
			super(context, map, clusterManager);
		}

		@Override
		protected void onBeforeClusterItemRendered(ClusterItemWrapper item, MarkerOptions markerOptions) {
			this.configureMarker(item, markerOptions);
		}

		@Override
		protected void onClusterItemRendered(ClusterItemWrapper item, Marker marker) {
			this.bindMarker(item, marker);
		}

		/**
		 * Picks the metro icon when isMetro and fills title, address snippet and position before
		 * the default pre-render step.
		 */
		protected void configureMarker(ClusterItemWrapper item, MarkerOptions markerOptions) {

			final LatLng shopPosition = new LatLng(item.getShop().saleLocation.location.latitude, item.getShop().saleLocation.location.longitude);

			int drawableId;

			if (!item.getShop().saleLocation.isMetro) {
				drawableId = R.drawable.marker_in_map;
			} else {
				drawableId = R.drawable.metro_marker_in_map;
			}

			markerOptions.icon(
					BitmapDescriptorFactory.fromBitmap(BitmapFactory.decodeResource(ShopsListFragmentPhone.this.getResources(), drawableId))
			);

			markerOptions.title(item.getShop().saleLocation.title);
			markerOptions.icon(BitmapDescriptorFactory.fromBitmap(BitmapFactory.decodeResource(ShopsListFragmentPhone.this.getResources(), drawableId)));
			markerOptions.snippet(item.getShop().saleLocation.location.address);
			markerOptions.position(shopPosition);

			super.onBeforeClusterItemRendered(item, markerOptions);
		}

		protected void bindMarker(ClusterItemWrapper item, Marker marker) {
			item.setMarker(marker);

			super.onClusterItemRendered(item, marker);
		}

		@Override
		protected boolean shouldRenderAsCluster(Cluster cluster) {
			return cluster.getSize() > 2;
		}

		@Override
		protected void onBeforeClusterRendered(Cluster cluster, MarkerOptions markerOptions) {
			// The count's left padding shrinks as digits are added so the number stays centered:
			// under 10 gets 17 dp, under 100 14 dp, under 1000 10 dp, and larger counts 8 dp with
			// 10 dp top instead of 12.
			Drawable redClusterPins = getResourcesSafe().getDrawable(R.drawable.cluster_pins);
			IconGenerator clusterIconGenerator = new IconGenerator(AppContextHolder.context);
			clusterIconGenerator.setBackground(redClusterPins);
			clusterIconGenerator.setTextAppearance(R.style.MyCustomTextAppearance);
			if (cluster.getSize() < 10) {
				clusterIconGenerator.setContentPadding(CoreUtils.dpToPx(17.0), CoreUtils.dpToPx(12.0), 0, 0);
			} else if (cluster.getSize() < 100) {
				clusterIconGenerator.setContentPadding(CoreUtils.dpToPx(14.0), CoreUtils.dpToPx(12.0), 0, 0);
			} else if (cluster.getSize() < 1000) {
				clusterIconGenerator.setContentPadding(CoreUtils.dpToPx(10.0), CoreUtils.dpToPx(12.0), 0, 0);
			} else {
				clusterIconGenerator.setContentPadding(CoreUtils.dpToPx(8.0), CoreUtils.dpToPx(10.0), 0, 0);
			}
			markerOptions.icon(
					BitmapDescriptorFactory.fromBitmap(
							clusterIconGenerator.makeIcon(String.valueOf(cluster.getSize()))
					)
			);
		}
	}

	/**
	 * Replaces all items and then re-clusters; requires the cluster manager made in onMapReady.
	 */
	private void showClusters(ArrayList<ShopEntry> shops) {
		clusterManager.clearItems();
		addClusterItems(shops);
		clusterManager.cluster();
	}

	private void addClusterItems(ArrayList<ShopEntry> shopsData) {
		for (int i = 0; i < shopsData.size(); i++) {
			ClusterItemWrapper wrap = new ClusterItemWrapper(shopsData.get(i));
			clusterManager.addItem(wrap);
		}
	}
}
