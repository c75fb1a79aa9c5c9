/*
 * Shows the shops of the current sale-location group in one of two faces, a list or a map, and
 * flips between them with an animation. On view creation the fragment registers with a
 * SaleLocationManager and asks it for the current group. The fetched info is stored, and
 * refreshLocation then has populateShopList fill the adapter, sorted by distance when a fresh,
 * accurate device location exists and in group order otherwise. drawMapMarkers reads those adapter
 * items back to place markers and frame the camera. When opened for one location,
 * DirectionsDownloadTask feeds RouteDrawTask to draw a route, and LocationUpdateListener
 * re-requests it after a precise fix.
 */
package com.brimeto.ui.fragments.shops;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.location.Criteria;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.Settings;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapView;
import com.google.android.gms.maps.MapsInitializer;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.Polyline;
import com.google.android.gms.maps.model.PolylineOptions;
import com.brimeto.App;
import com.brimeto.R;
import com.brimeto.core.DisplayUtils;
import com.brimeto.core.Enums;
import com.brimeto.core.FontManager;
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
import com.brimeto.ui.customViews.NavigationView;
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
import java.util.Iterator;
import java.util.List;

import org.json.JSONObject;

/**
 * Acts as the manager's data callback, the list's scroll delegate and the adapter's selection
 * listener, so all three sources funnel into this one fragment.
 */
public class ShopsFlipFragment extends NavigationFragment implements SaleLocationManager.SaleLocationListener, CustomListView.ScrollCallback, ShopListAdapter.ShopSelectionListener {

    private static final String TAG = ShopsFlipFragment.class.getSimpleName();

    /**
     * Registered with NotificationCenter for connection-status changes in onViewCreated and
     * removed in onDestroyView; every message it gets only re-evaluates the bottom warning panel.
     */
    private class UpdateHandler extends Handler {
        @Override
        public void handleMessage(Message msg) {
            updateBottomPanel();
        }
    }


    // UI references
    private CustomListView listView;
    /**
     * Holds the ShopEntry rows built by populateShopList; drawMapMarkers also reads these rows, so
     * the map shows exactly what the list holds.
     */
    private ShopListAdapter adapter;
    /**
     * Front face of the flip, holding the list; hidden with GONE while the map is shown, which
     * runFlipAnimation checks to pick the flip direction.
     */
    private RelativeLayout frontLayout;
    /**
     * Back face of the flip, holding the map and the bottom panel.
     */
    private RelativeLayout backLayout;
    private MapView mapView;
    private RelativeLayout bottomPanel;
    private Button settingsButton;
    private TextView bottomLabel;
    private ShopHeader shopHeader;

    // Data
    private SaleLocationGroupInfo saleLocationGroupInfo;
    /**
     * Route target; a non-null value makes onResume request location updates and makes each
     * accepted fix request a fresh route.
     */
    private LatLng destinationLatLng;

    /**
     * Static, so it is shared by every instance and survives fragment recreation; it is written by
     * setPreselectedLocation before the view exists and reset to false once the route has been
     * requested.
     */
    private static boolean openedFromLocation = false;

    /**
     * Taken from the application context at field initialisation, so it is usable before the view
     * exists and in updateBottomPanel.
     */
    private LocationManager locationManager = (LocationManager) App.context.getSystemService(Context.
            LOCATION_SERVICE);
    /**
     * One instance for the fragment's lifetime, so removeUpdates in onStop and inside the listener
     * itself unregister the same object that was registered.
     */
    private LocationUpdateListener locationListener = new LocationUpdateListener();


    public enum fragmentMode {
        map,
        list
    }




    /**
     * Starts in list mode; only showListMode and showMapMode change it, and onResume reads it to
     * restore the map face.
     */
    private fragmentMode mode = fragmentMode.list;
    private UpdateHandler handler = new UpdateHandler();

    /**
     * Fetched lazily from mapView in setupMap and set back to null in onStop and showListMode, so
     * the next setupMap fetches it again; the null checks in drawing code depend on this.
     */
    private GoogleMap map;
    /**
     * Each fragment owns its own manager; its listener is cleared in onDestroyView so late results
     * do not reach a dead view.
     */
    private SaleLocationManager saleLocationModel = new SaleLocationManager();
    private SaleLocation selectedSaleLocation = null;


    @Override
    protected NavigationBarMode setNavigationBarMode() {
        return NavigationBarMode.Overlay;
    }

    @Override
    protected View getRightItem() {
        return buildSearchButton();
    }

    @Override
    protected View getCenterItem() {
        return buildCenterLogo();
    }

    /**
     * mapShown only picks the icon; the click handler reads the mode field at click time, so the
     * toggle stays correct even if the button is stale.
     */
    private View buildModeButton(boolean mapShown) {
        View button = mapShown ? buildShopsListButton() : buildMapButton();
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (mode == fragmentMode.map) {
                    showListMode();
                } else {
                    showMapMode();
                }
            }
        });
        return button;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The tab bar is hidden before inflation, which is why the map camera heights below still
        // subtract the tab bar size only as a layout allowance.
        NavigationActivity.getInstance().hideTabBar();

        return inflater.inflate(R.layout.shops_flip_fragment, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // Tapping the city header leaves this screen for the location-group picker.
        shopHeader = (ShopHeader) getSelfLayout().findViewById(R.id.shop_header);
        shopHeader.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                NavigationActivity.getInstance().showLocationGroups();
            }
        });

        // Init list view
        listView = (CustomListView) getSelfLayout().findViewById(R.id.shop_listView);
        // The big progress bar is the list's empty view, so it spins until populateShopList puts
        // rows into the adapter.
        CustomProgressBar progressBar = (CustomProgressBar) getSelfLayout().findViewById(R.id.empty_view_for_shop_flip_fragment);
        progressBar.setStyleOfIndicator(CustomProgressBar.StyleOfIndicator.BIG);
        adapter = new ShopListAdapter(App.context);
        adapter.setListener(this);
        listView.setEmptyView(progressBar);
        listView.setAdapter(adapter);
        DisplayUtils.setupListView(listView);
        listView.setDelegate(this);
        listView.setAreHeadersSticky(true);
        // The header's height is passed so sticky section headers stop below the shop header
        // instead of under it.
        listView.setAdditionalHeightComponentForHeader(shopHeader.getLayoutParams().height);

        // Init map view
        mapView = (MapView) getSelfLayout().findViewById(R.id.mapView);
        // MapView needs its host's lifecycle forwarded: onCreate here, onResume in setupMap,
        // onLowMemory and onDestroy below.
        mapView.onCreate(savedInstanceState);
        mapView.setDrawingCacheEnabled(true);

        bottomPanel = (RelativeLayout) getSelfLayout().findViewById(R.id.bottom_panel);
        frontLayout = (RelativeLayout) getSelfLayout().findViewById(R.id.front);
        backLayout = (RelativeLayout) getSelfLayout().findViewById(R.id.back);

        NotificationCenter.getInstance().addObserver(handler, Enums.NotificationNames.CONNECTION_STATUS_CHANGED);

        // Because the flag is static, an instance with no selected location forces it off so a
        // flag left by another instance cannot start route mode with a null location.
        if (selectedSaleLocation == null) {
            openedFromLocation = false;
        }
        if (openedFromLocation == true) {

            // Must run after the layouts and mapView above are bound, since showSelectedLocation
            // uses them directly.
            showSelectedLocation(selectedSaleLocation);
            NavigationView.getInstance().setLeftItem(buildBackButton());
        } else {
            NavigationView.getInstance().setLeftItem(buildModeButton(false));
        }

        // The listener is set before the fetch so the result callback reaches this fragment.
        saleLocationModel.setListener(this);
        saleLocationModel.fetchCurrentSaleLocationInfo();

    }

    @Override
    public void onResume() {

        super.onResume();
        updateBottomPanel();
        // Returning to a fragment left in map mode restores the map face without animation and
        // redraws markers from the current adapter rows.
        if (mode == fragmentMode.map) {
            if (!openedFromLocation) {
                NavigationView.getInstance().setLeftItem(buildModeButton(true));
            }
            frontLayout.setVisibility(View.GONE);
            backLayout.setVisibility(View.VISIBLE);
            updateBottomPanel();
            setupMap();
            drawMapMarkers();
        }

        // Live location is only needed when a route is involved. getBestProvider with enabledOnly
        // true returns null when no provider is on, and then no updates are requested; the bottom
        // panel covers that case. Updates arrive at most every 1000 ms with no minimum distance.
        if (openedFromLocation == true || destinationLatLng != null) {
            Criteria criteria = new Criteria();
            criteria.setAccuracy(Criteria.ACCURACY_FINE);
            criteria.setPowerRequirement(Criteria.POWER_LOW);
            criteria.setSpeedRequired(false);
            criteria.setCostAllowed(true);

            String provider = locationManager.getBestProvider(criteria, true);
            if (provider != null) {
                locationManager.requestLocationUpdates(provider, (long) 1000, (float) 0, locationListener);
            }
        }

        // Reports the list screen name on every resume, even when the map face is restored.
        trackScreen("Список магазинов");
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
        mapView.onLowMemory();
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    /**
     * The my-location layer is switched off and the map dropped so setupMap re-fetches it, and
     * location updates stop while the fragment is not visible.
     */
    @Override
    public void onStop() {
        super.onStop();
        if (map != null) {
            map.setMyLocationEnabled(false);
            map = null;
        }

        if ((locationManager != null) && (locationListener != null)) {

            locationManager.removeUpdates(locationListener);

        }

    }

    @Override
    public void onDestroy() {

        super.onDestroy();
        mapView.onDestroy();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Both registrations are undone here because the handler and the listener would otherwise
        // touch views that no longer exist.
        NotificationCenter.getInstance().removeObserver(handler);
        saleLocationModel.setListener((SaleLocationManager.SaleLocationListener) null);

    }

    // --------------------------------
    // SaleLocationManager.SaleLocationListener methods
    // --------------------------------

    @Override
    public void userBindedToSaleLocation(boolean bindingResult) {

    }

    /**
     * Stores the group and rebuilds the list; the map markers follow on the next drawMapMarkers
     * call.
     */
    @Override
    public void saleLocationGroupInfoFetched(SaleLocationGroupInfo saleLocationGroupInfo) {
        this.saleLocationGroupInfo = saleLocationGroupInfo;
        refreshLocation();
    }

    @Override
    public void locationGroupsFetched(ArrayList<SaleLocationGroup> saleLocationsGroupsList, String citiesList) {
        DisplayUtils.log(TAG, "locationGroupsFetched");

    }

    @Override
    public void locationGroupsFetchedWithError(ErrorDescriptor error, ArrayList<ErrorDescriptor> errors) {

    }

    @Override
    public void userSaleLocationIdSetted() {
    }

    @Override
    public void currentSaleLocationFetchedWithError(ErrorDescriptor error) {
        // Only a short toast is shown on failure; the list keeps showing its progress bar.
        Toast.makeText(App.context, "Данных нет,что то пошло не так", Toast.LENGTH_SHORT).show();

    }

    /**
     * Opens the shop screen for the tapped location only if the group's list contains an entry
     * whose id equals the group's saleLocationId. Relies on saleLocationGroupInfo being set, which
     * holds because the adapter is only filled after the group was fetched.
     */
    @Override
    public void onLocationSelected(SaleLocation selectedSaleLocation) {
        ArrayList<SaleLocation> tempSaleLocations = saleLocationGroupInfo.saleLocations;
        for (int i = 0; i < tempSaleLocations.size(); i++) {
            if (tempSaleLocations.get(i).id.equals(saleLocationGroupInfo.saleLocationId)) {
                NavigationActivity
                        .getInstance()
                        .showShopInfo(selectedSaleLocation);
                break;
            }
        }
    }

    /**
     * Must be called before the view is created, because onViewCreated is where both values are
     * read; it writes the static flag, so it affects any instance.
     */
    public void setPreselectedLocation(boolean openedFromLocation, SaleLocation saleLocation) {

        ShopsFlipFragment.openedFromLocation = openedFromLocation;
        this.selectedSaleLocation = saleLocation;
    }

    // --------------------------------
    // CustomListView.ScrollCallback methods
    // --------------------------------

    @Override
    public void onScrollChanged(CustomListView listView, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
        // Scroll position is forwarded so the activity can react to list scrolling.
        NavigationActivity.getInstance().onListScrolled(firstVisibleItem, visibleItemCount);
    }

    // --------------------------------
    // Custom methods
    // --------------------------------

    public void showListMode() {
        // Flips back to the list, swaps the left button to the map icon and releases the map with
        // its my-location layer.
        trackScreen("Список магазинов");
        runFlipAnimation();
        NavigationView.getInstance().setLeftItem(buildModeButton(false));

        mode = fragmentMode.list;
        if (map != null) {
            map.setMyLocationEnabled(false);
            map = null;
        }
    }

    public void showMapMode() {
        // Markers and location refresh run only when setupMap obtained a map; otherwise the map
        // face shows without markers.
        trackScreen("Карта");
        runFlipAnimation();
        NavigationView.getInstance().setLeftItem(buildModeButton(true));

        mode = fragmentMode.map;
        updateBottomPanel();
        setupMap();

        if (map != null) {
            drawMapMarkers();
            refreshLocation();
        }
    }

    /**
     * Called on every switch to the map face, so mapView.onResume runs each time. If getMap
     * returns null, the first map call throws NullPointerException, caught below with a toast. A
     * missing location permission is swallowed so the rest of the setup still runs.
     */
    private void setupMap() {
        mapView.onResume();
        if (map == null) {
            map = mapView.getMap();
        }

        try {
            map.setMapType(GoogleMap.MAP_TYPE_NORMAL);
            try {
                map.setMyLocationEnabled(true);
            } catch (SecurityException ignored) {
            }
            map.getUiSettings().setMyLocationButtonEnabled(true);
            map.getUiSettings().setZoomControlsEnabled(false);

            // Markers carry no link to their location, so a click is matched back by coordinates;
            // only non-virtual locations open the shop screen.
            map.setOnInfoWindowClickListener(new GoogleMap.OnInfoWindowClickListener() {
                @Override
                public void onInfoWindowClick(Marker marker) {

                    if (saleLocationGroupInfo != null) {
                        ArrayList<SaleLocation> saleLocations = saleLocationGroupInfo.saleLocations;

                        Iterator<SaleLocation> iter = saleLocations.iterator();
                        while (iter.hasNext()) {
                            SaleLocation saleLocation = iter.next();
                            // Coordinates are compared after rounding to four decimals via ×10000
                            // and Math.round, e.g. 55.75583 and 55.75579 both become 557558 and
                            // match, absorbing float differences between marker and data.
                            double latitude = Math.round(marker.getPosition().latitude * 10000);
                            double longitude = Math.round(marker.getPosition().longitude * 10000);
                            double tempLatitude = Math.round(saleLocation.location.latitude * 10000);
                            double tempLongitude = Math.round(saleLocation.location.longitude * 10000);
                            if ((tempLatitude == latitude) && (longitude == tempLongitude)) {

                                if (saleLocation.isVirtual == false) {

                                    NavigationView.getInstance().setLeftItem(buildModeButton(true));
                                    ArrayList<SaleLocation> tempSaleLocations = saleLocationGroupInfo.saleLocations;
                                    for (int i = 0; i < tempSaleLocations.size(); i++) {
                                        // Same guard as onLocationSelected: the shop screen opens
                                        // only when the group contains its own saleLocationId.
                                        if (tempSaleLocations.get(i).id.equals(saleLocationGroupInfo.saleLocationId)) {
                                            NavigationActivity.getInstance().showShopInfo(saleLocation);
                                            break;
                                        }
                                    }
                                    break;
                                }
                            }
                        }
                    }
                }
            });
            try {
                MapsInitializer.initialize(App.context);
            } catch (Exception e) {
                e.printStackTrace();
            }
        } catch (NullPointerException e) {

            Toast.makeText(App.context, "Невозможно проинициализировать карту",
                    Toast.LENGTH_SHORT).show();

        }

    }

    /**
     * Views are looked up on every call because handler and location callbacks call it at any
     * time. No network wins over location: only with network present are the GPS and network
     * providers checked, and only when both are off is the location warning shown. Each warning's
     * button opens a different system settings screen.
     */
    private void updateBottomPanel() {

        settingsButton = (Button) getSelfLayout().findViewById(R.id.btn_set_settings);
        settingsButton.setTypeface(FontManager.getTypeface(FontManager.Font.Regular));
        bottomLabel = (TextView) getSelfLayout().findViewById(R.id.bottom_map_label);
        bottomLabel.setTypeface(FontManager.getTypeface(FontManager.Font.Regular));
        if (DisplayUtils.isNetworkAvailable() == false) {
            bottomPanel.setVisibility(View.VISIBLE);
            settingsButton.setText("Настройки");
            bottomLabel.setText("Отсутствует подключение к интернету");
            settingsButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {

                    startActivity(new Intent(Settings.ACTION_SETTINGS));
                }
            });

        } else {
            if ((!locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)) &&
                    (!locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER))) {
                bottomPanel.setVisibility(View.VISIBLE);
                settingsButton.setText("Настройки");
                bottomLabel.setText("Включите функцию \"Мое местоположение\".");
                settingsButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {

                        startActivity(new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS));
                    }
                });
            } else {

                // INVISIBLE rather than GONE keeps the panel's space reserved in the layout.
                bottomPanel.setVisibility(View.INVISIBLE);
            }
        }
    }

    /**
     * Needs both a map and fetched group info, otherwise does nothing. map.clear removes every
     * marker and polyline before markers are rebuilt from the adapter rows; if the adapter has
     * none yet, refreshLocation fills it first.
     */
    private void drawMapMarkers() {
        if ((map != null) && (saleLocationGroupInfo != null)) {
            map.clear();
            ArrayList<ShopEntry> shopsList = adapter.getItems();
            LatLngBounds.Builder bc = new LatLngBounds.Builder();

            if (shopsList == null) {
                refreshLocation();
                shopsList = adapter.getItems();
            }


            for (int i = 0; i < shopsList.size(); i++) {
                ShopEntry shopItem = shopsList.get(i);
                if (shopItem.saleLocation.isVirtual == false) {
                    LatLng latLng = new LatLng(shopItem.saleLocation.location.latitude, shopItem.saleLocation.location.longitude);
                    map.addMarker(new MarkerOptions()
                            .position(latLng)
                            .title(shopItem.saleLocation.title)
                            .snippet(shopItem.saleLocation.location.address)
                            .icon(BitmapDescriptorFactory.
                                    fromResource(R.drawable.marker_in_map)));
                    bc.include(latLng);

                    // The default frame is kept by returning null from getInfoWindow;
                    // getInfoContents inflates the custom layout only for one exact marker title
                    // and returns null for others, which gives the default contents.
                    map.setInfoWindowAdapter(new GoogleMap.InfoWindowAdapter() {

                        // Use default InfoWindow frame
                        @Override
                        public View getInfoWindow(Marker marker) {
                            return null;
                        }

                        // Defines the contents of the InfoWindow
                        @Override
                        public View getInfoContents(Marker marker) {

                            View infoView = null;
                            if (marker.getTitle().equals("Магазин МедиаМаркт")) {
                                infoView = View.inflate(App.context, R.layout.map_info_window, null);
                            }
                            return infoView;
                        }
                    });
                }

            }

            // With several shops the camera fits their bounds into the screen width and a height
            // reduced by the navigation bar, tab bar and 60 dp, with 40 dp padding; one shop is
            // centred at zoom 11; with none the camera stays put.
            if (shopsList.size() > 1) {
                LatLngBounds bounds = bc.build();
                int padding = DisplayUtils.dpToPx(40.0); // offset from edges of the map in pixels
                CameraUpdate cu = CameraUpdateFactory.newLatLngBounds(bounds, DisplayUtils.getScreenWidth(),
                        (int) (DisplayUtils.getScreenHeight() - getResources().getDimension(R.dimen.navigation_view_large_size_phone)
                                - getResources().getDimension(R.dimen.tab_bar_height) - DisplayUtils.dpToPx(60.0)), padding);
                map.moveCamera(cu);
            } else if (shopsList.size() == 1) {
                map.animateCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(shopsList.get(0).saleLocation.location.latitude, shopsList.get(0).saleLocation.location.longitude), 11));
            }
        }
    }

    /**
     * The fix's age is now minus its timestamp in ms. The location counts as unknown when missing,
     * when its accuracy exceeds the low-accuracy resource in metres, or when its age exceeds the
     * time-to-live resource in seconds; with a resource of 300, a 6 minute old fix gives 360000 >
     * 300000 and is unknown.
     */
    private void refreshLocation() {
        Location userLocation = DisplayUtils.getLastKnownLocation();
        long lastKnownLocationTimeToLiveMillis = 0;
        if (userLocation != null) {
            Date currentDateTime = new Date();
            lastKnownLocationTimeToLiveMillis = currentDateTime.getTime() - userLocation.getTime();
        }
        boolean isUnknownLocation = userLocation == null
                || userLocation.getAccuracy() > getResources().getInteger(R.integer.user_location_low_accuracy)
                || lastKnownLocationTimeToLiveMillis > getResources().getInteger(R.integer.last_known_location_time_to_live) * 1000;

        if (isUnknownLocation) {
            if (saleLocationGroupInfo != null) {
                // Without a usable location the list is filled unsorted and without distance
                // headers.
                populateShopList(null);
            }
        } else {
            // Both branches call populateShopList(userLocation), so with a usable location the
            // list is always distance-sorted whatever the adapter holds; nothing happens before
            // group info arrives.
            if (saleLocationGroupInfo != null && adapter.getCount() > 0) {
                populateShopList(userLocation);
            } else if (saleLocationGroupInfo != null && adapter.getCount() == 0) {
                populateShopList(userLocation);
            }

        }
    }

    // --------------------------------
    // Helpers methods
    // --------------------------------

    public void showSelectedLocation(SaleLocation saleLocation) {
        // Shows the map face for a single shop: one marker, plus a route request when opened from
        // a location.
        backLayout.setVisibility(View.VISIBLE);
        updateBottomPanel();
        setupMap();
        LatLng latLng = new LatLng(saleLocation.location.latitude, saleLocation.location.longitude);
        try {
            map.addMarker(new MarkerOptions()
                    .position(latLng)
                    .title(saleLocation.title)
                    .snippet(saleLocation.location.address)
                    .icon(BitmapDescriptorFactory.
                            fromResource(R.drawable.marker_in_map)));
            // The destination is stored first so LocationUpdateListener can re-route even when no
            // last known location exists yet; resetting the static flag makes later views start in
            // normal list mode.
            if (openedFromLocation == true) {
                destinationLatLng = latLng;
                Location userLocation = DisplayUtils.getLastKnownLocation();
                if (userLocation != null) {

                    requestRoute(new LatLng(userLocation.getLatitude(), userLocation.getLongitude()),
                            new LatLng(saleLocation.location.latitude, saleLocation.location.longitude));
                }

                openedFromLocation = false;

            }

        } catch (NullPointerException e) {

            Toast.makeText(App.context, "Невозможно проинициализировать карту",
                    Toast.LENGTH_SHORT).show();

        }
    }

    private void populateShopList(Location userLocation) {
        // Virtual locations are skipped, so the rows contain only physical shops; distance starts
        // at 0 and is only filled when a location is given.
        ArrayList<ShopEntry> shopItems = new ArrayList<>(saleLocationGroupInfo.saleLocations.size());
        shopHeader.setCityLabel(saleLocationGroupInfo.group.name.toUpperCase());


        for (SaleLocation salelocation : saleLocationGroupInfo.saleLocations) {
            ShopEntry item = new ShopEntry();
            item.saleLocation = salelocation;
            item.distance = 0;

            if (item.saleLocation.isVirtual == false) {
                shopItems.add(item);
            }
        }

        // Headers group rows by distance, so they are turned off when there is no location to
        // measure from.
        if (userLocation == null) {
            listView.setAreHeadersSticky(false);
            adapter.setHeadersEnabled(false);
            adapter.setItems(shopItems);
        } else {
            // Calculate distance
            for (ShopEntry item : shopItems) {
                // Distances are in kilometres from the user's fix to each shop, and the sort puts
                // the nearest shop first.
                double distance = distanceKm(userLocation.getLatitude(), userLocation.getLongitude(), item.saleLocation.location.latitude, item.saleLocation.location.longitude);
                item.distance = distance;
            }

            // Sort by distance & populate adapter
            Collections.sort(shopItems, new DistanceComparator());
            listView.setAreHeadersSticky(true);
            adapter.setHeadersEnabled(true);
            adapter.setItems(shopItems);
        }
    }

    /**
     * The destination is stored so RouteDrawTask can frame the camera on it. From API 11 the
     * thread-pool executor runs the download in parallel instead of on the shared serial queue;
     * older versions use plain execute.
     */
    public void requestRoute(LatLng source, LatLng destination) {
        String url = buildDirectionsUrl(source, destination);
        destinationLatLng = destination;
        DirectionsDownloadTask downloadTask = new DirectionsDownloadTask();

        if (Build.VERSION.SDK_INT >= 11)
            downloadTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, url);
        else
            downloadTask.execute(url);
    }

    /**
     * The route currently on the map; each newly drawn route replaces it so only one is shown.
     */
    Polyline routePolyline = null;

    /**
     * Raw Comparator used by Collections.sort in ascending distance order, e.g. 1.2 km vs 3.5 km
     * gives -1; equal distances give 0, and since the sort is stable such shops keep their group
     * order.
     */
    private class DistanceComparator implements Comparator {
        @Override
        public int compare(Object object1, Object object2) {
            ShopEntry item1 = (ShopEntry) object1;
            ShopEntry item2 = (ShopEntry) object2;

            return compareByDistance(item1, item2);
        }

        public int compareByDistance(ShopEntry item1, ShopEntry item2) {
            double d1 = item1.distance;
            double d2 = item2.distance;
            return d1 > d2 ? 1 : d1 < d2 ? -1 : 0;
        }
    }

    /**
     * Builds two Location objects only to use distanceTo, which returns metres as a float;
     * dividing by 1000 gives kilometres, e.g. 2500 m becomes 2.5.
     */
    private double distanceKm(double lat1, double long1, double
            lat2, double long2) {
        Location loc1 = new Location("");
        loc1.setLatitude(lat1);
        loc1.setLongitude(long1);

        Location loc2 = new Location("");
        loc2.setLatitude(lat2);
        loc2.setLongitude(long2);
        float distanceInMeters = loc1.distanceTo(loc2);

        return distanceInMeters / 1000;
    }

    // Flip animation
    private void runFlipAnimation() {
        // The animation is built front-to-back; when the front is already GONE the map is showing,
        // so swapViews reverses it to flip back to the list.
        FlipAnimation animation = new FlipAnimation(frontLayout, backLayout);
        if (frontLayout.getVisibility() == View.GONE) {
            animation.swapViews();
        }

        getSelfLayout().startAnimation(animation);

    }

    // --------------------------------
    // Directions
    // --------------------------------

    private class DirectionsDownloadTask extends AsyncTask<String, Void, String> {

        @Override
        protected void onPreExecute() {
        }

        @Override
        protected String doInBackground(String... urls) {
            String data = "";
            try {
                data = downloadUrl(urls[0]);
            } catch (Exception e) {
                DisplayUtils.log("Background Task", e.toString());
            }
            return data;
        }

        @Override
        protected void onPostExecute(String result) {
            super.onPostExecute(result);
            // onPostExecute runs on the UI thread and hands the raw JSON to a second task so
            // parsing also happens in the background.
            RouteDrawTask parserTask = new RouteDrawTask();
            if (Build.VERSION.SDK_INT >= 11)
                parserTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, result);
            else
                parserTask.execute(result);
        }
    }

    /**
     * Parses the JSON with RoutePathParser into routes, each a list of point maps whose "lat" and
     * "lng" values are decimal strings, then draws on the UI thread.
     */
    private class RouteDrawTask extends AsyncTask<String, Integer, List<List<HashMap<String, String>>>> {
        @Override
        protected List<List<HashMap<String, String>>> doInBackground(String... jsonData) {

            JSONObject jObject;
            List<List<HashMap<String, String>>> routes = null;

            try {
                jObject = new JSONObject(jsonData[0]);
                RoutePathParser parser = new RoutePathParser();
                routes = parser.parseRoutes(jObject);
            } catch (Exception e) {
                e.printStackTrace();
            }
            return routes;
        }

        @Override
        protected void onPostExecute(List<List<HashMap<String, String>>> routes) {

            // Parsing failed (e.g. the download returned nothing)
            if (routes == null) {
                return;
            }

            ArrayList<LatLng> points = null;
            PolylineOptions lineOptions = null;
            // lineOptions is rebuilt for every route, so only the options for the last route in
            // the list reach the map; the polyline is 4 px wide.
            for (int i = 0; i < routes.size(); i++) {
                points = new ArrayList<>();
                lineOptions = new PolylineOptions();
                List<HashMap<String, String>> path = routes.get(i);

                for (int j = 0; j < path.size(); j++) {
                    HashMap<String, String> point = path.get(j);
                    double lat = Double.parseDouble(point.get("lat"));
                    double lng = Double.parseDouble(point.get("lng"));
                    LatLng position = new LatLng(lat, lng);
                    points.add(position);
                }

                lineOptions.addAll(points);
                lineOptions.width(4);
                lineOptions.color(Color.parseColor("#ffed008c"));
            }


            // The camera frames the destination and the last known position with 10 dp padding, in
            // a height that excludes only the navigation and tab bars.
            if (map != null && lineOptions != null) {

                LatLngBounds.Builder latLngBuilder = new LatLngBounds.Builder();
                LatLng origin = destinationLatLng;
                Location startLocation = DisplayUtils.getLastKnownLocation();
                LatLng originBuilder = new LatLng(startLocation.getLatitude(), startLocation.getLongitude());
                latLngBuilder.include(origin);
                latLngBuilder.include(originBuilder);
                int padding = DisplayUtils.dpToPx(10.0); // offset from edges of the map in pixels
                LatLngBounds latLngBounds = latLngBuilder.build();

                // The first route is simply added; later routes first remove the previous
                // polyline.
                if (routePolyline == null) {

                    routePolyline = map.addPolyline(lineOptions);
                    CameraUpdate cu = CameraUpdateFactory.newLatLngBounds(latLngBounds, DisplayUtils.getScreenWidth(),
                            (int) (DisplayUtils.getScreenHeight() - getResources().getDimension(R.dimen.navigation_view_large_size_phone)
                                    - getResources().getDimension(R.dimen.tab_bar_height)), padding);
                    map.moveCamera(cu);

                } else {

                    routePolyline.remove();
                    routePolyline = map.addPolyline(lineOptions);
                    CameraUpdate cu = CameraUpdateFactory.newLatLngBounds(latLngBounds, DisplayUtils.getScreenWidth(),
                            (int) (DisplayUtils.getScreenHeight() - getResources().getDimension(R.dimen.navigation_view_large_size_phone)
                                    - getResources().getDimension(R.dimen.tab_bar_height)), padding);
                    map.moveCamera(cu);
                }
            }

        }
    }

    /**
     * Produces the directions request as base +
     * "json?origin=lat,lng&destination=lat,lng&sensor=false"; doubles are concatenated with
     * Double.toString, e.g. origin=55.7,37.6. The base URL can be overridden with the
     * directions.url system property.
     */
    private String buildDirectionsUrl(LatLng origin, LatLng dest) {
        String str_origin = "origin=" + origin.latitude + "," + origin.longitude;
        String str_dest = "destination=" + dest.latitude + "," + dest.longitude;
        String sensor = "sensor=false";
        String parameters = str_origin + "&" + str_dest + "&" + sensor;
        String output = "json";
        String url = System.getProperty("directions.url", "https://maps.googleapis.com/maps/api/directions/") + output + "?" + parameters;
        return url;
    }

    /**
     * Lines are concatenated without separators, which is harmless for JSON. Errors while
     * connecting or reading are logged and give an empty string, while an IOException from closing
     * the stream in finally propagates to the caller.
     */
    private String downloadUrl(String strUrl) throws IOException {
        String data = "";
        InputStream iStream = null;
        HttpURLConnection urlConnection = null;
        try {
            URL url = new URL(strUrl);
            urlConnection = (HttpURLConnection) url.openConnection();
            urlConnection.connect();

            iStream = urlConnection.getInputStream();
            BufferedReader br = new BufferedReader(new InputStreamReader(iStream));
            StringBuffer sb = new StringBuffer();
            String line = "";
            while ((line = br.readLine()) != null) {
                sb.append(line);
            }

            data = sb.toString();
            br.close();
        } catch (Exception e) {
            DisplayUtils.log("Exception while downloading url", e.toString());
        } finally {
            if (iStream != null) {
                iStream.close();
            }
            urlConnection.disconnect();
        }
        return data;
    }

    /**
     * Receives fixes only while registered in onResume and works as a one-shot: after an accurate
     * fix it unregisters itself.
     */
    private class LocationUpdateListener implements LocationListener {

        @Override
        public void onLocationChanged(Location location) {
            DisplayUtils.log("TAG", "onLocationChanged");

            // A fix is accepted only when its accuracy is strictly below the low-accuracy
            // resource; coarser fixes keep the updates running. The list is then re-sorted and,
            // when a destination exists, a new route is requested from this fix.
            if (location.getAccuracy() < getResources().getInteger(R.integer.user_location_low_accuracy)) {
                locationManager.removeUpdates(locationListener);
                refreshLocation();
                if (destinationLatLng != null) {
                    String url = buildDirectionsUrl(new LatLng(location.getLatitude(), location.getLongitude()), destinationLatLng);
                    DirectionsDownloadTask task = new DirectionsDownloadTask();
                    if (Build.VERSION.SDK_INT >= 11)
                        task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, url);
                    else
                        task.execute(url);
                }
            }
        }

        @Override
        public void onProviderDisabled(String provider) {
            // A disabled provider stops updates entirely; they are only requested again on the
            // next onResume, so enabling the provider afterwards only refreshes the panel.
            updateBottomPanel();
            locationManager.removeUpdates(locationListener);
        }

        @Override
        public void onProviderEnabled(String provider) {
            updateBottomPanel();
        }

        @Override
        public void onStatusChanged(String provider, int status, Bundle extras) {
            updateBottomPanel();
        }
    }

}
