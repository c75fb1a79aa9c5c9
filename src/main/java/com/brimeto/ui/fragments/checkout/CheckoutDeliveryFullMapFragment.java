/*
 * Shows one pickup point on a full-screen map during checkout, and fills a custom info window with
 * its details when the marker is tapped. onViewCreated wires up the map view and inflates a shared
 * info-window layout. showPickupPointOnMap then obtains the GoogleMap asynchronously, installs the
 * marker-click and info-window handlers, and places the single marker. The inflated marker layout
 * and the map instance are fields shared between those handlers, and the fragment forwards resume,
 * pause and destroy to the MapView. On tablets inside checkout, a pseudo navigation bar in the
 * layout supplies the back button and logo.
 */
package com.brimeto.ui.fragments.checkout;

import android.content.Context;
import android.graphics.Point;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.caverock.androidsvg.SVGImageView;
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
import com.brimeto.AppContextHolder;
import com.brimeto.R;
import com.brimeto.core.FontManager;
import com.brimeto.core.CoreUtils;
import com.brimeto.newCore.dataTransferObjects.PickupPointDTO;
import com.brimeto.ui.activities.NavigationActivity;
import com.brimeto.ui.customViews.NavigationView;
import com.brimeto.ui.fragments.NavigationFragment;
import com.brimeto.ui.fragments.basket.PickupPointsAdapter;

/**
 * Callers must give the point through setPickupPoint before onViewCreated runs, because the point
 * is only read there; otherwise the map stays empty.
 */
public class CheckoutDeliveryFullMapFragment extends NavigationFragment {

    private static final String TAG = CheckoutDeliveryFragment.class.getSimpleName();

    /**
     * Pixel offset subtracted on phones when recentring on a tapped marker; it is computed once,
     * when the class loads.
     */
    private static final int markerOffset = CoreUtils.dpToPx(35.0);

    /**
     * Fixed pixel width of the logo added to the tablet pseudo navigation bar.
     */
    private static final int centerLogoWidth = CoreUtils.dpToPx(300.0);

    private MapView mapView;
    /**
     * Set in the async map callback and reset in onDestroyView; null means no map has been
     * obtained for the current view.
     */
    private GoogleMap googleMap;
    /**
     * One view reused for every info window: getInfoWindow fills it and the marker click handler
     * attaches its touch listeners.
     */
    private ViewGroup markerView;
    private LinearLayout markerContainer;
    private ImageView closeMarkerButton;
    private PressFeedbackTouchListener closeButtonListener;

    /**
     * Wrapper that receives the map and, on each click, the marker with its window view; its own
     * handling is outside this class.
     */
    private MapWrapperLayout mapWrapper;

    private PickupPointDTO pickupPoint;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.checkout_delivery_full_map_fragment, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // isCheckoutFragment is inherited; only tablets inside checkout get the in-layout
        // navigation bar.
        if (CoreUtils.isTablet() && isCheckoutFragment) {
            setupNavigationBar();
        }

        // The map view must be set before showPickupPointOnMap, which does nothing while mapView
        // is null; the marker layout must exist before the click and adapter callbacks use it.
        initMap(savedInstanceState);
        inflateMarkerView();

        if (pickupPoint != null) {
            showPickupPointOnMap(pickupPoint);
        }
    }

    private void setupNavigationBar() {
        // Makes the in-layout bar visible and gives it a back button that calls the activity's
        // goBack.
        FrameLayout fakeNavigationBarView = (FrameLayout) getSelfLayout().findViewById(R.id.checkout_delivery_full_map_fragment_pseudo_navbar);
        fakeNavigationBarView.setVisibility(View.VISIBLE);

        ImageButton backbtn = (ImageButton) getSelfLayout().findViewById(R.id.new_pickups_fragment_pseudo_navbar_back_button);
        backbtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                NavigationActivity.getInstance().goBack();
            }
        });

        LinearLayout centerAreaTablet = (LinearLayout) getSelfLayout().findViewById(R.id.checkout_delivery_full_map_fragment_center_tablet_navbarcontainer);

        // The logo is built in code from an SVG asset, with a fixed width and a height that fills
        // the bar container.
        SVGImageView logoView = new SVGImageView(AppContextHolder.context);
        logoView.setImageAsset("images/navigationView/center_logo.svgz");

        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                centerLogoWidth,
                ViewGroup.LayoutParams.MATCH_PARENT
        );

        logoView.setLayoutParams(params);

        centerAreaTablet.addView(logoView);
    }

    private void initMap(Bundle savedInstanceState) {
        mapView = (MapView) getSelfLayout().findViewById(R.id.checkout_delivery_full_map_fragment_map_view);
        // MapView needs its lifecycle forwarded; this onCreate is matched by the onResume, onPause
        // and onDestroy calls further down.
        mapView.onCreate(savedInstanceState);
        mapView.setDrawingCacheEnabled(true);

        mapWrapper = (MapWrapperLayout) getSelfLayout().findViewById(R.id.map_relative_layout);
    }

    private void inflateMarkerView() {
        // Uses the application context; if no inflater comes back, markerView stays null.
        LayoutInflater inflater = (LayoutInflater) AppContextHolder.context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        if (inflater != null) {
            // Inflated without a parent because the view is handed out as an info window and is
            // not attached to this fragment's hierarchy here.
            markerView = (ViewGroup) inflater.inflate(R.layout.pickup_map_marker, null);
            markerContainer = (LinearLayout) markerView.findViewById(R.id.main_marker_container);

            Button markerButton = (Button) markerView.findViewById(R.id.pickup_map_marker_take_here_button);
            // The take-here button is hidden, so the window only shows the point's details.
            markerButton.setVisibility(View.GONE);
        }
    }

    private void showPickupPointOnMap(final PickupPointDTO pickup) {
        if (mapView != null) {
            // Resumes the map view before the map is requested, just as the fragment's onResume
            // does.
            mapView.onResume();

            // Only the first call for a view requests a map; onDestroyView resets googleMap, so a
            // recreated view asks again.
            if (googleMap == null) {
                mapView.getMapAsync(new OnMapReadyCallback() {
                    @Override
                    public void onMapReady(GoogleMap map) {
                        // Any exception here ends the setup and shows an error snackbar; steps
                        // after the failing one, including placing the marker, are skipped.
                        try {
                            googleMap = map;

                            mapWrapper.setMap(googleMap, CoreUtils.dpToPx(59.0));

                            googleMap.setMapType(GoogleMap.MAP_TYPE_NORMAL);
                            // Without location permission this throws SecurityException. It is
                            // caught here so the rest of the setup still runs without the location layer.
                            try {
                                googleMap.setMyLocationEnabled(true);
                            } catch (SecurityException ignored) {
                            }
                            googleMap.getUiSettings().setMapToolbarEnabled(false);
                            // Top padding of 40 dp moves the map controls and the camera's visible
                            // centre down by that amount.
                            googleMap.setPadding(0, CoreUtils.dpToPx(40.0), 0, 0);

                            // Returning true consumes the click, so the map's default centring and
                            // window display do not run; this handler shows the window and moves
                            // the camera itself.
                            googleMap.setOnMarkerClickListener(new GoogleMap.OnMarkerClickListener() {
                            @Override
                            public boolean onMarkerClick(Marker marker) {
                                marker.showInfoWindow();

                                LatLng point = marker.getPosition();
                                double latitude = point.latitude;
                                double longitude = point.longitude;
                                LatLng position = new LatLng(latitude, longitude);

                                CameraUpdate cameraUpdate;
                                // On phones the camera target is a point above the marker, so the
                                // marker ends up below the map centre.
                                if (!CoreUtils.isTablet()) {
                                    Point markerPoint = googleMap.getProjection().toScreenLocation(position);

                                    // Shift the camera target up by the marker offset and the navigation bar height
                                    int navigationBarPadding = NavigationView.getInstance().getViewHeight()
                                            + CoreUtils.dpToPx(60.0);

                                    // For example, with markerOffset at 70 px, a bar height of 112
                                    // px and 60 dp at 120 px, a marker at screen y 800 gives a
                                    // target at y 498. That is 302 px above it, so the marker sits
                                    // that far below centre.
                                    markerPoint.y -= (markerOffset + navigationBarPadding);

                                    LatLng movedPosition = googleMap.getProjection().fromScreenLocation(markerPoint);
                                    cameraUpdate = CameraUpdateFactory.newLatLng(movedPosition);
                                } else {
                                    // Tablets centre the camera exactly on the marker.
                                    cameraUpdate = CameraUpdateFactory.newLatLng(position);
                                }

                                googleMap.moveCamera(cameraUpdate);

                                // Touches on the window's main container are consumed (true is
                                // returned), and the marker view is kept at full opacity on press,
                                // release and cancel.
                                markerContainer.setOnTouchListener(new View.OnTouchListener() {
                                    @Override
                                    public boolean onTouch(View v, MotionEvent event) {
                                        if (event.getAction() == MotionEvent.ACTION_DOWN) {
                                            markerView.setAlpha(1.0f);
                                        } else if (event.getAction() == MotionEvent.ACTION_CANCEL || event.getAction() == MotionEvent.ACTION_UP) {
                                            markerView.setAlpha(1.0f);
                                        }
                                        return true;
                                    }
                                });

                                // Returning false leaves touches on the rest of the window
                                // unconsumed.
                                markerView.setOnTouchListener(new View.OnTouchListener() {
                                    @Override
                                    public boolean onTouch(View v, MotionEvent event) {
                                        return false;
                                    }
                                });

                                closeMarkerButton = (ImageView) markerView.findViewById(R.id.pickup_map_marker_close_marker);
                                // The listener receives the close button with its normal and
                                // pressed drawables; the onLongPress override hides the window of
                                // whatever marker setMarker gives it.
                                closeButtonListener = new PressFeedbackTouchListener(closeMarkerButton, R.drawable.marker_button_close, R.drawable.marker_button_close_pressed) {
                                    @Override
                                    protected void onLongPress(View v, Marker m) {
                                        m.hideInfoWindow();
                                    }
                                };

                                closeMarkerButton.setOnTouchListener(closeButtonListener);
                                // The listener is rebuilt and rebound on every click, so it always
                                // targets the marker just tapped.
                                closeButtonListener.setMarker(marker);

                                // Hands the tapped marker and the shared window view to the
                                // wrapper.
                                mapWrapper.setMarkerInfoWindow(marker, markerView);

                                return true;
                            }
                        });
                        googleMap.setInfoWindowAdapter(new GoogleMap.InfoWindowAdapter() {
                            @Override
                            public View getInfoWindow(Marker marker) {
                                // The content comes from the captured pickup, not from the marker
                                // argument; this matches the single marker that placeMarker leaves
                                // on the map.
                                String title = pickup.title;
                                String price = PickupPointsAdapter.formatRubles(pickup.price);
                                String date = PickupPointsAdapter.formatDate(pickup.dateTimeAvailable);
                                String hours = pickup.getWorkingHoursForMarkerPickupPointScreen();

                                ImageView markerType = (ImageView) markerView.findViewById(R.id.pickup_map_marker_type_icon);
                                TextView markerTypeText = (TextView) markerView.findViewById(R.id.pickup_map_marker_type_text);
                                markerTypeText.setTypeface(FontManager.loadTypeface(FontManager.Font.Medium));
                                FrameLayout.LayoutParams textMarkerParams = (FrameLayout.LayoutParams) markerTypeText.getLayoutParams();

                                String text = "";
                                // Each group of type strings picks a label and an icon layout. An
                                // unmatched type leaves the label empty and the icon's visibility
                                // as it was on the previous call, since markerView is reused.
                                switch (pickup.type) {
                                    case "pickuppoint":
                                    case "terminal":
                                        text = "Пункт самовывоза";
                                        // With the type icon hidden, the label moves closer to the
                                        // left edge: 11 dp on phones, 7 dp on tablets.
                                        if (!CoreUtils.isTablet()) {
                                            textMarkerParams.leftMargin = CoreUtils.dpToPx(11.0);
                                        } else {
                                            textMarkerParams.leftMargin = CoreUtils.dpToPx(7.0);
                                        }
                                        markerTypeText.setLayoutParams(textMarkerParams);
                                        markerType.setVisibility(View.GONE);
                                        break;

                                    case "streetpostomat":
                                    case "postamat":
                                        text = "Почтомат";
                                        if (!CoreUtils.isTablet()) {
                                            textMarkerParams.leftMargin = CoreUtils.dpToPx(11.0);
                                        } else {
                                            textMarkerParams.leftMargin = CoreUtils.dpToPx(7.0);
                                        }
                                        markerTypeText.setLayoutParams(textMarkerParams);
                                        markerType.setVisibility(View.GONE);
                                        break;

                                    case "shop":
                                    case "store":
                                        // A null addresObjectName falls to the else branch; only
                                        // names containing the checked substring select the first
                                        // label and icon.
                                        if (pickup.addresObjectName != null && pickup.addresObjectName.contains("METRO")) {
                                            text = "Магазин METRO Cash&Carry";
                                            markerType.setImageResource(R.drawable.icon_pickup_mmetro);
                                        } else {
                                            text = "Магазин MediaMarkt";
                                            markerType.setImageResource(R.drawable.pink_progress_indicator);
                                        }
                                        // Shops always show an icon, so the label uses an 8 dp
                                        // margin on both device types.
                                        markerType.setVisibility(View.VISIBLE);
                                        textMarkerParams.leftMargin = CoreUtils.dpToPx(8.0);
                                        markerTypeText.setLayoutParams(textMarkerParams);
                                        break;
                                }
                                markerTypeText.setText(text);

                                ImageView subwayImageView = (ImageView) markerView.findViewById(R.id.pickup_map_marker_subway_image);
                                TextView subwayStationTextView = (TextView) markerView.findViewById(R.id.pickup_map_marker_SubwayStation);

                                subwayStationTextView.setTypeface(FontManager.loadTypeface(FontManager.Font.Regular));
                                // A null or empty station list hides both the subway icon and the
                                // text; otherwise the names are joined into one line.
                                if (pickup.subwayStations != null && !pickup.subwayStations.isEmpty()) {
                                    subwayImageView.setVisibility(View.VISIBLE);
                                    subwayStationTextView.setVisibility(View.VISIBLE);
                                    subwayStationTextView.setText(CoreUtils.joinStrings(pickup.subwayStations));
                                } else {
                                    subwayImageView.setVisibility(View.GONE);
                                    subwayStationTextView.setVisibility(View.GONE);
                                }

                                TextView titleTextView = (TextView) markerView.findViewById(R.id.pickup_map_marker_title);
                                titleTextView.setTypeface(FontManager.loadTypeface(FontManager.Font.Regular));
                                titleTextView.setText(title);

                                TextView priceLabel = (TextView) markerView.findViewById(R.id.pickup_map_marker_price_label);
                                priceLabel.setTypeface(FontManager.loadTypeface(FontManager.Font.Regular));

                                TextView priceTextView = (TextView) markerView.findViewById(R.id.pickup_map_marker_price_value);
                                priceTextView.setTypeface(FontManager.loadTypeface(FontManager.Font.Medium));
                                priceTextView.setText(price);

                                TextView dateLabel = (TextView) markerView.findViewById(R.id.pickup_map_marker_date_label);
                                dateLabel.setTypeface(FontManager.loadTypeface(FontManager.Font.Regular));

                                TextView dateTextView = (TextView) markerView.findViewById(R.id.pickup_map_marker_date_value);
                                dateTextView.setTypeface(FontManager.loadTypeface(FontManager.Font.Medium));
                                dateTextView.setText(date);

                                TextView paymentsLabel = (TextView) markerView.findViewById(R.id.pickup_map_marker_payments_label);
                                paymentsLabel.setTypeface(FontManager.loadTypeface(FontManager.Font.Regular));
                                paymentsLabel.setText("Способы оплаты: " + pickup.buildAnnotation());

                                TextView workingHoursLabel = (TextView) markerView.findViewById(R.id.pickup_map_marker_working_hours_label);
                                workingHoursLabel.setTypeface(FontManager.loadTypeface(FontManager.Font.Regular));
                                workingHoursLabel.setText("Время работы: " + hours);

                                // Because this returns a non-null view, the map uses it as the
                                // whole window and does not consult getInfoContents.
                                return markerView;
                            }

                            @Override
                            public View getInfoContents(Marker marker) {
                                return null;
                            }
                        });
                        // Ensures the maps library is initialised before BitmapDescriptorFactory
                        // is used in placeMarker.
                        MapsInitializer.initialize(AppContextHolder.context);

                        placeMarker(pickup);
                        } catch (Exception e) {
                            CoreUtils.showSnackbar("Невозможно проинициализировать карту");
                        }
                    }
                });
            }
        }
    }

    private void placeMarker(PickupPointDTO mapPointsBundle) {

        if (googleMap != null) {
            // clear removes any earlier markers, so exactly one marker remains after each call.
            googleMap.clear();

            LatLngBounds.Builder builder = new LatLngBounds.Builder();

            LatLng position = new LatLng(mapPointsBundle.latitude, mapPointsBundle.longitude);
            // The icon resource is chosen from the point by PickupPointsAdapter.
            int markerIcon = PickupPointsAdapter.getMarkerIcon(mapPointsBundle);
            googleMap.addMarker(new MarkerOptions()
                    .position(position)
                    .icon(BitmapDescriptorFactory.fromResource(markerIcon)))
                    .setPosition(position);

            builder.include(position);

            // The camera jumps without animation to the point, at a fixed zoom level of 14.
            CameraUpdate cameraUpdate = CameraUpdateFactory.newLatLngZoom(position, 14);
            googleMap.moveCamera(cameraUpdate);
        }
    }

    /**
     * Only onViewCreated reads this field, so a point set after the view exists is not shown.
     */
    public void setPickupPoint(PickupPointDTO pickupPoint) {
        this.pickupPoint = pickupPoint;
    }

    @Override
    public void onPause() {
        super.onPause();
        // The null check covers calls after onDestroyView, which clears mapView.
        if (mapView != null) {
            mapView.onPause();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        if (mapView != null) {
            mapView.onResume();
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        if (mapView != null) {
            // Destroys the map view and clears both references, so a later view creation requests
            // a fresh map instead of using the old one.
            mapView.onDestroy();
            mapView = null;
        }
        googleMap = null;
    }

    @Override
    protected NavigationBarMode setNavigationBarMode() {
        return NavigationBarMode.TopView;
    }

    @Override
    protected View getLeftItem() {
        // Phones get a back button in the shared navigation bar; tablets keep the superclass item,
        // and the in-layout bar supplies the back action.
        return CoreUtils.isTablet() ? super.getLeftItem() : buildBackButton();
    }

    @Override
    protected View getSecondLeftItem() {
        return null;
    }

    @Override
    protected View getCenterItem() {
        return buildCenterLogo();
    }

    @Override
    protected View getRightItem() {
        return null;
    }

    @Override
    protected View getSecondRightItem() {
        return null;
    }
}
