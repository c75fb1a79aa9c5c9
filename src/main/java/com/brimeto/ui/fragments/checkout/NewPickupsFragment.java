/*
 * Shows pickup points for an order either as a sectioned list or as clustered markers on a Google
 * map, and lets the user sort them, filter them by point type and payment method, enter an
 * address, and pick one point. Each load, sort or filter goes through an Rx observable from
 * NewPickupsFragmentModel, is observed on the main thread, and its result is pushed through
 * updateEmptyState, updatePickupList, setupMarkers and updateListState. The filter drawer only
 * previews counts as toggles change, using currentPickups and the three count fields; nothing is
 * sent to the model until the apply button is pressed. The map and cluster manager are built
 * lazily on the first setupMarkers call and reused after that, unless googleMap is cleared.
 * Choosing a point, from a list row or from a marker's take-here button, ends in
 * onPickupPointSelected, which stops a second request while one is running.
 */
package com.brimeto.ui.fragments.checkout;

import android.content.Context;
import android.content.res.Configuration;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.drawable.Drawable;
import android.location.Location;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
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
import com.google.maps.android.clustering.Cluster;
import com.google.maps.android.clustering.ClusterItem;
import com.google.maps.android.clustering.ClusterManager;
import com.google.maps.android.clustering.algo.GridBasedAlgorithm;
import com.google.maps.android.clustering.view.DefaultClusterRenderer;
import com.google.maps.android.ui.IconGenerator;
import com.brimeto.AppContextHolder;
import com.brimeto.BasketUtils;
import com.brimeto.R;
import com.brimeto.core.AnalyticsHelper;
import com.brimeto.core.CoreUtils;
import com.brimeto.core.FontManager;
import com.brimeto.core.GoogleTagTracker;
import com.brimeto.core.data.item.ItemCard;
import com.brimeto.newCore.dataTransferObjects.PickupPointDTO;
import com.brimeto.newCore.exceptions.MultiChannelException;
import com.brimeto.newCore.jsonMirrors.StatusOnlyJM;
import com.brimeto.ui.activities.NavigationActivity;
import com.brimeto.ui.customViews.CustomLinearLayoutManager;
import com.brimeto.ui.customViews.MaterialStandardButton;
import com.brimeto.ui.customViews.SwitcherView;
import com.brimeto.ui.fragments.CustomDialogFragment;
import com.brimeto.ui.fragments.EmptyDialogListener;
import com.brimeto.ui.fragments.NavigationFragment;
import com.brimeto.ui.fragments.basket.PickupPointsAdapter;
import com.brimeto.ui.fragments.basket.SectionHeaderDecoration;
import com.brimeto.ui.fragments.basket.newBasket.NewBasketFragment;

import io.reactivex.Observer;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;

import java.util.ArrayList;

public class NewPickupsFragment extends NavigationFragment
        implements SwitcherView.Delegate, PickupPointsAdapter.PickupPointSelectListener {
    /**
     * Log tag used only in the debug log calls made by the cluster click handlers.
     */
    private static final String TAG = NewPickupsFragment.class.getSimpleName();
    /**
     * Vertical pixel offset added when re-centering the camera on a tapped marker, so the info
     * window drawn above the marker stays on screen.
     */
    private static final int MARKER_TOP_OFFSET = CoreUtils.dpToPx(35);
    /**
     * Height in pixels of the date or price section headers drawn by SectionHeaderDecoration over
     * the list.
     */
    static final int HEADER_HEIGHT = CoreUtils.dpToPx(47);
    /**
     * Holds the pickup data, sort type, filter flags and search helper; every load, sort and
     * filter request in this class goes through it.
     */
    private NewPickupsFragmentModel model = new NewPickupsFragmentModel();
    /**
     * Per-type counts shared by updateListState and recountPickups and read by updateApplyButton.
     * recountPickups resets them, so after a recount they hold only the points that pass the
     * payment toggles currently shown in the drawer.
     */
    int shopCount = 0;
    int pickupPointCount = 0;
    int postomatCount = 0;
    /**
     * Button inside markerView; it is replaced on each inflateMarkerView call and gets a new touch
     * listener each time a marker is tapped.
     */
    Button takeHereButton;
    /**
     * Decoration currently attached to recyclerView; it is kept so updatePickupList can remove it
     * before adding a new one, which stops headers from being drawn twice.
     */
    com.brimeto.ui.fragments.basket.SectionHeaderDecoration sectionDecoration;
    /**
     * Last list passed to updateListState with counting on. The filter toggles recount against it
     * so the apply button can preview a result before anything is requested from the model.
     */
    ArrayList<PickupPointDTO> currentPickups;
    /**
     * Null until the first onMapReady. Setting it back to null makes the next setupMarkers call
     * request the map again and register fresh listeners and a fresh info window adapter.
     */
    private GoogleMap googleMap;
    private MapView mapView;
    private MapWrapperLayout mapWrapper;
    /**
     * Created once per view inside onMapReady and reused on later map callbacks; onDestroyView
     * clears its items and drops it.
     */
    private ClusterManager<PickupClusterItem> clusterManager;

    private RecyclerView recyclerView;
    private PickupPointsAdapter pickupsAdapter;
    private LinearLayout markerContainer;
    /**
     * Single view reused as the info window for every pickup marker; getInfoWindow fills it with
     * the tapped point's data each time it is shown.
     */
    private ViewGroup markerView;
    private AddressPickListener addressPickListener;
    private TextView emptyLabel;
    private SwitcherView modeSwitcher;
    private FrameLayout inputContainer;
    private TextView inputAddressView;
    private View dividerView;
    private TextView deliveryTypeLabel;
    private TextView paymentTypeLabel;
    private ImageView closeDrawerButton;
    private ImageView closeMarkerButton;
    private PressFeedbackTouchListener closeMarkerListener;
    private PressFeedbackTouchListener takeHereListener;
    private PickupFilterView shopsFilter;
    private PickupFilterView pickupPointsFilter;
    private PickupFilterView postomatsFilter;
    private PickupFilterView cashFilter;
    private PickupFilterView bankCardFilter;
    private PickupFilterView creditFilter;
    private PickupFilterView giftCardFilter;
    private MaterialStandardButton applyFiltersButton;
    private DrawerLayout drawerLayout;
    private ImageView filterButton;
    private ProgressBar progressBar;
    private RelativeLayout listContainer;
    private View mapButton;
    /**
     * Which container is visible; restoreMode reads it so the chosen mode survives view recreation
     * and tablet configuration changes.
     */
    private enum PickupPointMode {
        LIST, MAP;
    }
    /**
     * True from subscription until onNext or onError of a selection request, so a second tap on a
     * point is ignored while the first selection is in flight.
     */
    private boolean pickupRequestPending = false;
    private PickupPointMode pointMode = PickupPointMode.LIST;
    /**
     * Point category that recountPickups passes to countPointIfMatches to choose which counter to
     * increase.
     */
    private enum TypeOfPoint{
        SHOPS, PICKUPPOINT, POSTOMAT;
    }

    /**
     * Set through setCardContext; onResume uses it and fromCheckout to choose which screen name is
     * sent to analytics.
     */
    private ItemCard selectedCard;
    private boolean fromCheckout;
    /**
     * Background color passed to the activity's progress overlay while pickups load.
     */
    private int progressColor = Color.parseColor("#fafafa");
    private TextView mapInputText;
    private ImageButton showInputButton;
    private ImageButton showFilterButton;
    /**
     * Created lazily the first time a multi-channel error dialog is shown, then reused for later
     * dialogs.
     */
    private DialogResultListener dialogListener;
    private ImageView clearMapInputButton;
    private ImageView clearInputButton;
    private FrameLayout mapInputContainer;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.new_pickups_fragment, container, false);
    }

    /**
     * Builds every view part in a fixed order and then starts the first load. setupInputContainer
     * runs before setupInputAddress because the latter attaches a click listener to
     * inputContainer; restoreMode runs last because it reads mapButton, mapView and the input
     * panel, which the earlier steps set up.
     */
    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // On tablets in checkout the fragment draws its own title bar with a back button and a map
        // toggle instead of the activity's navigation bar.
        if(CoreUtils.isTablet() && isCheckoutFragment) {
            setupPseudoNavbar();
        }
        if(CoreUtils.isTablet()){
            NavigationActivity.getInstance().setBottomNavVisible(false);
        }
        setupModeSwitcher();
        setupInputContainer();
        setupProgressBar();
        setupEmptyLabel();
        setupPickupList();
        setupMap(savedInstanceState);
        setupDrawer();
        setupInputAddress();
        setupMapInputAddress();
        setupFilterPanelButtons();

        // The model chooses between a full reload followed by the current filters and a direct
        // load of the already filtered list; both end in the same UI updates.
        if (model.isRefiltered()) {
            subscribePickups();
        } else {
            subscribeFilteredPickups();
        }
        restoreMode();

    }

    /**
     * Shows the in-layout navigation bar, wires its back arrow to the activity's back navigation,
     * and sets a title that depends on whether this screen is part of checkout.
     */
    private void setupPseudoNavbar(){
        FrameLayout pseudoNavbarFrameLayout = (FrameLayout) getSelfLayout().findViewById(R.id.new_pickups_fragment_pseudo_navbar);
        pseudoNavbarFrameLayout.setVisibility(View.VISIBLE);
        ImageButton arrowBackButton = (ImageButton) getSelfLayout().findViewById(R.id.new_pickups_fragment_pseudo_navbar_back_button);
        arrowBackButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                NavigationActivity.getInstance().goBack();
            }
        });
        TextView titleTextView = (TextView) getSelfLayout().findViewById(R.id.new_pickups_fragments_pseudo_navbar_title);
        titleTextView.setTypeface(FontManager.loadTypeface(FontManager.Font.Regular));
        if(isCheckoutFragment){
            titleTextView.setText("Выберите точку самовывоза");
        } else{
            titleTextView.setText("Точки самовывоза");
        }
        setupNavbarMapButton();
    }

    /**
     * The navbar map button toggles between list and map mode; keeping it in the mapButton field
     * lets showListMode, showMapMode and the enable/disable helpers reach the same view on tablets
     * as on phones.
     */
    private void setupNavbarMapButton(){
        ImageButton mapButton = (ImageButton) getSelfLayout().findViewById(R.id.filter_map_navbar_button);
        mapButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(pointMode == PickupPointMode.LIST){
                    showMapMode();
                } else{
                    showListMode();
                }
            }
        });
        this.mapButton = mapButton;
    }

    /**
     * On tablets the input container click prefers this listener; when it is null the activity's
     * address screen is opened instead.
     */
    public void setAddressPickListener(AddressPickListener addressPickListener) {
        this.addressPickListener = addressPickListener;
    }


    /**
     * A saved address in PickupLocationStore means the user entered a location earlier; this turns
     * on distance sorting and shows the clear buttons and the location marker.
     */
    private boolean hasCheckoutLocation(){
        return PickupLocationStore.getInstance().getAddress() != null;
    }

    private void setupEmptyLabel(){
        emptyLabel = (TextView) getSelfLayout().findViewById(R.id.new_pickups_fragment_empty_label);
    }

    /**
     * Replaces the default spinner with the app's rotating drawable for the in-layout progress
     * bar.
     */
    private void setupProgressBar() {
        progressBar = (ProgressBar) getSelfLayout().findViewById(R.id.new_pickups_fragment_progress_bar);
        Drawable progressDrawable = ContextCompat.getDrawable(
                AppContextHolder.context, R.drawable.ping_progress_indicator_rotate);
        progressBar.setIndeterminateDrawable(progressDrawable);
    }

    /**
     * Left button means sort by date and right button means sort by cost. The initial state
     * mirrors the model's sort type: BY_COST selects the right button, and any other value falls
     * back to the left one.
     */
    private void setupModeSwitcher(){
        modeSwitcher = (SwitcherView) getSelfLayout().findViewById(R.id.new_pickups_fragment_mode_switcher);
        modeSwitcher.setDelegate(this);
        modeSwitcher.setLeftButtonText("Быстрее");
        modeSwitcher.setRightButtonText("Дешевле");
        // Setting the state here happens before the user touches the switcher, so it only reflects
        // the model and does not start a sort request.
        if (model.getSortType() == NewPickupsFragmentModel.SortType.BY_DATE) {
            modeSwitcher.setState(SwitcherView.State.LeftButtonSelected);
        } else if (model.getSortType() == NewPickupsFragmentModel.SortType.BY_COST) {
            modeSwitcher.setState(SwitcherView.State.RightButtonSelected);
        } else {
            modeSwitcher.setState(SwitcherView.State.LeftButtonSelected);
        }
        if(CoreUtils.isTablet()) {
            modeSwitcher.setTextSize(18);
        }
        dividerView = getSelfLayout().findViewById(R.id.new_pickups_fragment_divider_before_input_address);
    }

    private void setupInputContainer(){
        inputContainer =(FrameLayout) getSelfLayout().findViewById(R.id.new_pickups_fragment_input_container);
    }

    /**
     * Creates the adapter, registers this fragment as its selection listener, and attaches a
     * vertical layout manager. Fixed size is turned on only on phones.
     */
    private void setupPickupList() {
        listContainer = (RelativeLayout) getSelfLayout().findViewById(R.id.new_pickups_fragment_list_container);
        pickupsAdapter = new PickupPointsAdapter();
        pickupsAdapter.setListener(this);
        recyclerView = (RecyclerView) getSelfLayout().findViewById(R.id.new_pickups_fragment_recycler_view);
        layoutManager = new CustomLinearLayoutManager(AppContextHolder.context);
        layoutManager.setOrientation(LinearLayoutManager.VERTICAL);

        recyclerView.setLayoutManager(layoutManager);
        recyclerView.setAdapter(pickupsAdapter);
        CoreUtils.disableOverScroll(recyclerView);
        if(!CoreUtils.isTablet()) {
            recyclerView.setHasFixedSize(true);
        }
    }
    /**
     * Kept as a field so onDestroyView can remove its views and release it.
     */
    CustomLinearLayoutManager layoutManager;
    /**
     * Builds the callback that tells SectionHeaderDecoration where headers go and what they say.
     * It captures the exact list given to the adapter, so it must be rebuilt whenever that list
     * changes, and it reads the model's sort type each time a header is drawn.
     */
    private SectionHeaderDecoration.SectionCallback createSectionCallback(final ArrayList<PickupPointDTO> pickups) {
        return new SectionHeaderDecoration.SectionCallback() {
            @Override
            public boolean isSectionStart(int position) {
                if (model.getSortType() == NewPickupsFragmentModel.SortType.BY_DATE) {

                    // By date, a new section starts when the formatted date differs from the
                    // previous row's. Example: rows dated the 5th, the 5th and the 6th give
                    // headers at positions 0 and 2 only. At position 0 prevDate stays null and the
                    // short-circuit on position == 0 keeps it from being dereferenced.
                    String prevDate = (position == 0) ? null : PickupPointsAdapter.formatDate(pickups.get(position - 1).dateTimeAvailable);
                    String currDate = PickupPointsAdapter.formatDate(pickups.get(position).dateTimeAvailable);

                    return (position == 0) || !prevDate.equals(currDate);

                } else if (model.getSortType() == NewPickupsFragmentModel.SortType.BY_COST) {

                    // By cost, a header is placed wherever the price changes from the previous
                    // row, so equal prices share one section titled with that price.
                    return (position == 0) || pickups.get(position).price != (pickups.get(position - 1).price);

                }

                return false;
            }

            @Override
            public CharSequence getSectionTitle(int position) {

                if (model.getSortType() == NewPickupsFragmentModel.SortType.BY_DATE) {

                    CharSequence sectionTitle = PickupPointsAdapter.formatDate(pickups.get(position).dateTimeAvailable).toUpperCase();
                    return sectionTitle;

                } else if (model.getSortType() == NewPickupsFragmentModel.SortType.BY_COST) {

                    return PickupPointsAdapter.formatRubles(pickups.get(position).price).toUpperCase();

                }

                return "";
            }
        };
    }

    /**
     * Forwards the saved state to MapView.onCreate, which has to be called before the map can be
     * requested, then creates the marker info window view.
     */
    private void setupMap(Bundle savedInstanceState){
        mapView = (MapView) getSelfLayout().findViewById(R.id.new_pickups_fragment_map_view);
        // MapView needs its lifecycle calls forwarded by hand; onResume, onPause and onDestroyView
        // in this class do the rest.
        mapView.onCreate(savedInstanceState);
        mapView.setDrawingCacheEnabled(true);
        mapWrapper = (MapWrapperLayout) getSelfLayout().findViewById(R.id.map_relative_layout);
        inflateMarkerView();
        }

    /**
     * Inflates a fresh info window view without a parent and refreshes markerContainer and
     * takeHereButton to point into it. When the inflater service is not available the previous
     * views are kept.
     */
    private void inflateMarkerView(){
        LayoutInflater inflater =
                (LayoutInflater) AppContextHolder.context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        if (inflater != null) {
            markerView = (ViewGroup) inflater.inflate(R.layout.pickup_map_marker, null);
            markerContainer = (LinearLayout) markerView.findViewById(R.id.main_marker_container);
            takeHereButton = (Button) markerView.findViewById(R.id.pickup_map_marker_take_here_button);
        }
    }

    /**
     * Drops the map reference only; the next setupMarkers call then goes through getMapAsync again
     * and rebinds every map listener with the new pickup list.
     */
    private void clearGoogleMap(){
        googleMap = null;
    }

    /**
     * Sets up the right-side filter drawer and keeps filterButton's selected state matching the
     * drawer whether it is opened by the button or by a swipe.
     */
    private void setupDrawer() {
        drawerLayout = (DrawerLayout) getSelfLayout().findViewById(R.id.new_pickups_fragment_drawer_layout);
        drawerLayout.setBackgroundColor(Color.WHITE);
        drawerLayout.addDrawerListener(new DrawerLayout.DrawerListener() {
            @Override
            public void onDrawerSlide(View drawerView, float slideOffset) {

            }

            // filterButton is assigned later, in setupInputAddress, but drawer events only arrive
            // after setup has finished, so the field is set by then.
            @Override
            public void onDrawerOpened(View drawerView) {
                filterButton.setSelected(true);
            }

            @Override
            public void onDrawerClosed(View drawerView) {
                filterButton.setSelected(false);
            }

            @Override
            public void onDrawerStateChanged(int newState) {

            }
        });
        setupDrawerHeader();
        setupFilterButtons();
    }

    /**
     * Styles the two section labels in the drawer and wires the close icon to close the drawer.
     */
    private void setupDrawerHeader(){
        deliveryTypeLabel = (TextView) getSelfLayout().findViewById(R.id.new_pickups_fragment_delivery_type_label);
        deliveryTypeLabel.setTypeface(FontManager.loadTypeface(FontManager.Font.Medium));
        paymentTypeLabel = (TextView) getSelfLayout().findViewById(R.id.new_pickups_fragment_payment_type_label);
        paymentTypeLabel.setTypeface(FontManager.loadTypeface(FontManager.Font.Medium));
        closeDrawerButton = (ImageView) getSelfLayout().findViewById(R.id.pickups_fragment_close_drawer_layout);
        closeDrawerButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                drawerLayout.closeDrawers();
            }
        });
    }

    /**
     * Wires the list-mode address field, the filter button and the clear button. When a saved
     * address exists, the field shows it and distance sorting is turned on in the model.
     */
    private void setupInputAddress(){
        inputAddressView = (TextView) getSelfLayout().findViewById(R.id.new_pickups_fragment_input_address);
        inputAddressView.setTypeface(FontManager.loadTypeface(FontManager.Font.Light));
        inputContainer.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AddressSuggestRepository.AddressProvider baseSearch = model.getSearchHelper();
                // When the field still shows the default hint text, an empty string is passed so
                // the address search starts blank instead of prefilled with the hint.
                String text = inputAddressView.getText().equals(AppContextHolder.context.getResources().getString(R.string.inputed_adresses_default_text))
                        ? "" : inputAddressView.getText().toString();
                // Phones always open the activity's address screen; tablets use
                // addressPickListener when one was set and fall back to the activity otherwise.
                if(!CoreUtils.isTablet()){
                    NavigationActivity.getInstance().showServiceAddressWithCallback(baseSearch, false, text);
                }
                else{
                    if(addressPickListener != null) {
                        addressPickListener.pickAddress(baseSearch, false, text);
                    }
                    else{
                        NavigationActivity.getInstance().showServiceAddressWithCallback(baseSearch, false, text);
                    }
                }
            }
        });

        // Toggles the right drawer. The button's selected state is set here as well as in the
        // drawer listener, so the icon updates even before the drawer animation ends.
        filterButton = (ImageView) getSelfLayout().findViewById(R.id.new_pickups_filter_button);
        filterButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(drawerLayout.isDrawerOpen(Gravity.RIGHT)){
                    filterButton.setSelected(false);
                    drawerLayout.closeDrawers();
                }
                else {
                    filterButton.setSelected(true);
                    drawerLayout.openDrawer(Gravity.RIGHT);
                }
            }
        });

        // The clear button gets its click handler only when an address is already saved; otherwise
        // it starts invisible.
        clearInputButton = (ImageView) getSelfLayout().findViewById(R.id.new_pickups_clear_text_button);
        if(hasCheckoutLocation()){
            inputAddressView.setText(PickupLocationStore.getInstance().getAddress());
            model.setDistanceSortEnabled(true);
            setupClearTextButton();
        }
        else{
            clearInputButton.setVisibility(View.INVISIBLE);
        }
    }

    /**
     * Wires the two small buttons shown on the map when its input panel is collapsed: one brings
     * the panel back and the other toggles the filter drawer the same way filterButton does.
     */
    private void setupFilterPanelButtons(){
        showInputButton = (ImageButton) getSelfLayout().findViewById(R.id.new_pickups_fragment_show_input_panel_button);
        showInputButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showInputPanel();
            }
        });
        showFilterButton = (ImageButton) getSelfLayout().findViewById(R.id.new_pickups_fragment_show_filter_panel_button);
        showFilterButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(drawerLayout.isDrawerOpen(Gravity.RIGHT)){
                    filterButton.setSelected(false);
                    drawerLayout.closeDrawers();
                }
                else {
                    filterButton.setSelected(true);
                    drawerLayout.openDrawer(Gravity.RIGHT);
                }
            }
        });
    }

    /**
     * Map-mode copy of the address input. It follows the same rules as setupInputAddress, and its
     * clear button also resets the list-mode field, so both inputs always show the same address
     * state.
     */
    private void setupMapInputAddress(){
        mapInputContainer = (FrameLayout) getSelfLayout().findViewById(R.id.new_pickups_fragment_map_input_container);
        mapInputContainer.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AddressSuggestRepository.AddressProvider baseSearch = model.getSearchHelper();
                String text = mapInputText.getText().equals(AppContextHolder.context.getResources().getString(R.string.inputed_adresses_default_text))
                        ? "" : mapInputText.getText().toString();
                if(!CoreUtils.isTablet()){
                    NavigationActivity.getInstance().showServiceAddressWithCallback(baseSearch, false, text);
                }
                else{
                    if(addressPickListener != null) {
                        addressPickListener.pickAddress(baseSearch, false, text);
                    }
                    else{
                        NavigationActivity.getInstance().showServiceAddressWithCallback(baseSearch, false, text);
                    }
                }
            }
        });
        mapInputText = (TextView)getSelfLayout().findViewById(R.id.new_pickups_fragment_map_input_address);
        mapInputText.setTypeface(FontManager.loadTypeface(FontManager.Font.Light));
        clearMapInputButton = (ImageView) getSelfLayout().findViewById(R.id.new_pickups_clear_text_button_map);
        // Clearing puts the hint text back in both fields, hides both clear buttons, forgets the
        // saved location, turns distance sorting off, removes every marker from the map, and
        // reloads the pickups.
        clearMapInputButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                    inputAddressView.setText(AppContextHolder.context.getResources().getString(R.string.inputed_adresses_default_text));
                    mapInputText.setText(AppContextHolder.context.getResources().getString(R.string.inputed_adresses_default_text));
                    clearMapInputButton.setVisibility(View.INVISIBLE);
                    clearInputButton.setVisibility(View.INVISIBLE);
                    // The store is cleared before reloading, so hasCheckoutLocation and
                    // showUserLocation no longer find an address or location during the reload.
                    PickupLocationStore.getInstance().clear();
                    model.resetDistanceSortEnabled();
                    if(googleMap != null){
                        googleMap.clear();
                    }
                    // Same choice as at first load: a refiltered model reloads everything and then
                    // reapplies the current filters.
                    if(model.isRefiltered()){
                        subscribePickups();
                    }
                    else {
                        subscribeFilteredPickups();
                    }
            }
        });
        // Fills the map field from the saved address; this repeats the distance-sort call made in
        // setupInputAddress, which has no effect beyond setting the flag again.
        if(hasCheckoutLocation()){
            mapInputText.setText(PickupLocationStore.getInstance().getAddress());
            model.setDistanceSortEnabled(true);
            setupClearTextButton();
        } else{
            clearMapInputButton.setVisibility(View.INVISIBLE);
        }
    }

    /**
     * Click handler for the list-mode clear button; it does the same reset and reload as the
     * map-mode clear button.
     */
    private void setupClearTextButton(){
        clearInputButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                inputAddressView.setText(AppContextHolder.context.getResources().getString(R.string.inputed_adresses_default_text));
                mapInputText.setText(AppContextHolder.context.getResources().getString(R.string.inputed_adresses_default_text));
                clearInputButton.setVisibility(View.INVISIBLE);
                clearMapInputButton.setVisibility(View.INVISIBLE);
                PickupLocationStore.getInstance().clear();
                model.resetDistanceSortEnabled();
                if(googleMap != null){
                    googleMap.clear();
                }
                if(model.isRefiltered()){
                    subscribePickups();
                }
                else {
                    subscribeFilteredPickups();
                }
            }
        });
    }

    /**
     * Builds the three point-type toggles, the four payment toggles, and the apply button inside
     * the drawer.
     */
    private void setupFilterButtons(){
        setupShopsFilter();
        setupPickupPointsFilter();
        setupPostomatsFilter();
        setupCashFilter();
        setupBankCardFilter();
        setupCreditFilter();
        setupGiftCardFilter();
        setupApplyFiltersButton();
    }

    /**
     * Toggling a type filter changes only its view state; recountPickups then updates the apply
     * button's preview count from currentPickups without asking the model.
     */
    private void setupShopsFilter(){
        shopsFilter = (PickupFilterView) getSelfLayout().findViewById(R.id.new_pickups_shops_filter_button);
        shopsFilter.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A null currentPickups means no counted load has finished yet, so there is
                // nothing to recount against.
                boolean newFilterState = !shopsFilter.isActive();
                setShopsSelected(newFilterState);
                if(currentPickups != null){
                    recountPickups(currentPickups);
                }
            }
        });

    }

    /**
     * Same toggle-and-recount behaviour as the shops filter, for pickup points and terminals.
     */
    private void setupPickupPointsFilter(){
        pickupPointsFilter = (PickupFilterView) getSelfLayout().findViewById(R.id.new_pickups_fragment_pickup_points_button);
        pickupPointsFilter.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                boolean newFilterState = !pickupPointsFilter.isActive();
                setPickupPointsSelected(newFilterState);
                if(currentPickups != null){
                    recountPickups(currentPickups);
                }
            }
        });
    }

    /**
     * Postomat toggle; it is the last item in its group, so its divider is hidden.
     */
    private void setupPostomatsFilter(){
        postomatsFilter = (PickupFilterView) getSelfLayout().findViewById(R.id.new_pickups_fragment_postomats_button);
        postomatsFilter.setDividerVisible(false);
        postomatsFilter.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                boolean newFilterState = !postomatsFilter.isSelected();
                setPostomatsSelected(newFilterState);
                if(currentPickups != null){
                    recountPickups(currentPickups);
                }
            }
        });
    }

    /**
     * Payment toggles set their label here and change only the view state on click. The recount
     * then counts a point if it accepts any active payment type.
     */
    private void setupCashFilter(){
        cashFilter = (PickupFilterView) getSelfLayout().findViewById(R.id.new_pickups_fragment_cash_button);
        cashFilter.setTextFilter("Наличными");
        cashFilter.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                boolean newFilterState = !cashFilter.isActive();
                cashFilter.setFilterSelected(newFilterState);
                if(currentPickups != null){
                    recountPickups(currentPickups);
                }
            }
        });
    }

    /**
     * Bank card toggle; in counting it matches points that list either a card-payment tag or a
     * cash-on-delivery-by-card tag.
     */
    private void setupBankCardFilter(){
        bankCardFilter = (PickupFilterView) getSelfLayout().findViewById(R.id.new_pickups_fragment_bank_card_button);
        bankCardFilter.setTextFilter("Банковской картой");
        bankCardFilter.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                boolean newFilterState = !bankCardFilter.isActive();
                bankCardFilter.setFilterSelected(newFilterState);
                if(currentPickups != null){
                    recountPickups(currentPickups);
                }
            }
        });
    }

    /**
     * Credit toggle; in counting it matches points with the financing payment tag.
     */
    private void setupCreditFilter() {
        creditFilter = (PickupFilterView) getSelfLayout().findViewById(R.id.new_pickups_fragment_credit_button);
        creditFilter.setTextFilter("В кредит");
        creditFilter.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                boolean newFilterState = !creditFilter.isActive();
                creditFilter.setFilterSelected(newFilterState);
                if(currentPickups != null){
                    recountPickups(currentPickups);
                }
            }
        });
    }

    /**
     * Gift card toggle; it is the last payment item, so its divider is hidden.
     */
    private void setupGiftCardFilter(){
        giftCardFilter = (PickupFilterView) getSelfLayout().findViewById(R.id.new_pickups_fragment_gift_card_button);
        giftCardFilter.setTextFilter("Подарочной картой");
        giftCardFilter.setDividerVisible(false);
        giftCardFilter.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                boolean newFilterState = !giftCardFilter.isActive();
                giftCardFilter.setFilterSelected(newFilterState);
                if(currentPickups != null){
                    recountPickups(currentPickups);
                }
            }
        });
    }

    /**
     * Sends the current drawer selection to the model as a new filter; applyFilterSelection then
     * closes the drawer and redraws the list and markers.
     */
    private void setupApplyFiltersButton(){
        applyFiltersButton = (MaterialStandardButton) getSelfLayout().findViewById(R.id.new_pickups_fragment_apply_filters_button);
        applyFiltersButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                applyFilterSelection(shopsFilter.isActive(), pickupPointsFilter.isActive(), postomatsFilter.isSelected(), cashFilter.isActive(),
                        bankCardFilter.isActive(), creditFilter.isActive(), giftCardFilter.isActive());
            }
        });
    }

    /**
     * Runs when a request starts. The header controls are hidden and the map and filter buttons
     * disabled only while the adapter is still empty, such as on first load, so a list that is
     * already shown stays usable during a reload.
     */
    private void hideContentIfEmpty() {
        if (pickupsAdapter.getItemCount() == 0) {
            modeSwitcher.setVisibility(View.GONE);
            dividerView.setVisibility(View.GONE);
            inputContainer.setVisibility(View.GONE);
            disableButtons();
        }
    }

    /**
     * mapButton has to be set by this time, either by setupNavbarMapButton or by
     * getSecondRightItem.
     */
    private void disableButtons() {
        mapButton.setEnabled(false);
        filterButton.setEnabled(false);
    }

    /**
     * Shows the controls again once data arrives; the divider stays hidden here as well.
     */
    private void showContent() {
        modeSwitcher.setVisibility(View.VISIBLE);
        dividerView.setVisibility(View.GONE);
        inputContainer.setVisibility(View.VISIBLE);
        enableButtons();
    }

    private void enableButtons() {
        mapButton.setEnabled(true);
        filterButton.setEnabled(true);
    }

    /**
     * Resumes the MapView and sends a screen view. The product-card context takes priority, then
     * checkout, then the basket.
     */
    @Override
    public void onResume() {
        super.onResume();
        if (mapView != null) {
            mapView.onResume();
        }
        if(selectedCard != null){
            trackCardScreen(GoogleTagTracker.getBrand(selectedCard), GoogleTagTracker.getProductName(selectedCard));
        } else if(fromCheckout){
            trackScreen("Оформление предзаказа | Выбор точек самовывоза");
        } else{
            trackScreen("Корзина | Выбор точек самовывоза");
        }
    }

    /**
     * A null brand or name falls back to the generic product-card screen name instead of one with
     * null in it.
     */
    private void trackCardScreen(String brand, String name){
        if(brand == null || name == null) {
            trackScreen("Карточка товара | Точки самовывоза");
        } else{
            trackScreen("Карточка товара | " + brand + " " + name + " | Точки самовывоза");
        }
    }

    /**
     * Forwards the pause to the MapView as its lifecycle requires.
     */
    @Override
    public void onPause() {
        super.onPause();
        if (mapView != null) {
            mapView.onPause();
        }
    }

    /**
     * Releases views and listeners that would otherwise keep the destroyed view alive: it destroys
     * the MapView, drops the map and decoration, clears the cluster manager, and detaches the
     * list's adapter and layout manager.
     */
    @Override
    public void onDestroyView() {
        super.onDestroyView();

        if (mapView != null) {
            mapView.onDestroy();
            mapView = null;
        }

        googleMap = null;

        sectionDecoration = null;

        // The item click listener is removed and the items cleared before the manager is dropped,
        // so it no longer refers to this fragment or its pickups.
        if (clusterManager != null) {
            clusterManager.setOnClusterItemClickListener(null);
            clusterManager.clearItems();
        }
        clusterManager = null;

        if (mapButton != null) {
            mapButton.setOnClickListener(null);
        }
        if (filterButton != null) {
            filterButton.setOnClickListener(null);
        }
        if (inputContainer != null) {
            inputContainer.setOnClickListener(null);
        }


        // The layout manager is emptied and released before the RecyclerView is detached from it.
        if (layoutManager != null) {
            layoutManager.removeAllViews();
            layoutManager = null;
        }
        if (recyclerView != null) {
            recyclerView.setLayoutManager(null);
            recyclerView.setAdapter(null);
            recyclerView.removeAllViews();
        }

        // Removing the adapter's listener stops a late row click from reaching this fragment after
        // its view is gone.
        if (pickupsAdapter != null) {
            pickupsAdapter.setListener(null);
            pickupsAdapter = null;
        }

    }

    /**
     * Only on tablets, reapplies the current list or map mode and reloads the filtered pickups
     * after a rotation or size change; phones change nothing here.
     */
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        if(CoreUtils.isTablet()){
            restoreMode();
            subscribeFilteredPickups();
        }
    }

    @Override
    protected NavigationBarMode setNavigationBarMode() {
        return NavigationBarMode.TopView;
    }

    @Override
    protected View getLeftItem() {
        return buildBackButton();
    }

    @Override
    protected View getSecondLeftItem() {
        return null;
    }

    @Override
    protected View getCenterItem() {
        if(isCheckoutFragment){
            return buildTextView("Выберите точку самовывоза", 15.0f);
        } else{
            return buildTextView("Точки самовывоза", 15.0f);
        }
    }

    @Override
    protected View getRightItem() {
        return null;
    }

    /**
     * Builds the map toggle for the activity's navigation bar and stores it in mapButton so the
     * mode and enable methods use it.
     */
    @Override
    protected View getSecondRightItem() {
        mapButton = buildMapButtonForCheckout();
        mapButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(pointMode == PickupPointMode.LIST){
                    showMapMode();
                } else{
                    showListMode();
                }
            }
        });
        return mapButton;
    }

    /**
     * The left switcher button sorts by date; rightButtonSelected sorts by cost, and the center
     * button has no action.
     */
    @Override
    public void leftButtonSelected() {
        applySortType(NewPickupsFragmentModel.SortType.BY_DATE);
    }

    @Override
    public void centerButtonSelected() {

    }

    @Override
    public void rightButtonSelected() {
        applySortType(NewPickupsFragmentModel.SortType.BY_COST);
    }

    /**
     * Shared path for choosing a point from a list row or from a marker's take-here button. On
     * success it records an analytics event with the delivery offer id and navigates back.
     */
    @Override
    public void onPickupPointSelected(final PickupPointDTO pickupPoint) {
        // Taps that arrive while a selection request is pending are ignored.
        if (!pickupRequestPending) {
            model.selectPickupPoint(pickupPoint)
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe(new Observer<StatusOnlyJM>() {
                        @Override
                        public void onSubscribe(Disposable d) {
                            // The flag is raised in onSubscribe, before any result can arrive, so
                            // a second tap made right after the first is also blocked.
                            pickupRequestPending = true;
                        }

                        @Override
                        public void onNext(StatusOnlyJM statusJM) {
                            pickupRequestPending = false;

                            AnalyticsHelper.trackEventAndSocial("Корзина", "Выбор точки самовывоза", pickupPoint.deliveryOfferId);
                            NavigationActivity.getInstance().goBack();
                        }

                        @Override
                        public void onError(Throwable e) {
                            pickupRequestPending = false;
                            // A multi-channel error shows a dialog and asks the model to refresh
                            // its pickups instead of showing a snackbar. Without a fragment
                            // manager the code falls through to the snackbar with the error
                            // message.
                            if (e instanceof MultiChannelException) {
                                NavigationActivity.getInstance().hideProgressOverlay();
                                MultiChannelException multiChannelException = new MultiChannelException();
                                if (getFragmentManager() != null) {
                                    if (dialogListener == null) {
                                        dialogListener = new DialogResultListener();
                                    }
                                    BasketUtils.showMultiChannelDialog(multiChannelException, getFragmentManager(), dialogListener, null);
                                    // The refresh runs after the dialog is shown; pressing its
                                    // "Ок" button can then pop back to the basket through
                                    // DialogResultListener.
                                    if (model != null) {
                                        model.refreshPickups();
                                    }
                                    return;
                                }
                            }
                            CoreUtils.showSnackbar(e.getMessage());
                        }

                        @Override
                        public void onComplete() {

                        }
                    });
        }
    }

    /**
     * Passes the provider of pickup data to the model; it is meant to be called before the view is
     * created, since onViewCreated starts loading at once.
     */
    public void setPickupsSource(NewPickupsFragmentModel.PickupsFragmentCallbacks callbacks){
        model.setPickupsSource(callbacks);
    }

    /**
     * Stores the analytics context read in onResume.
     */
    public void setCardContext(ItemCard card, boolean isFromCheckout){
        selectedCard = card;
        fromCheckout = isFromCheckout;
    }

    /**
     * Loads the list that the model has already filtered and shows it. The overlay appears when
     * the request starts, and the list, markers and filter counts are updated together when it
     * arrives.
     */
    private void subscribeFilteredPickups(){
        model.loadFilteredPickups()
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Observer<ArrayList<PickupPointDTO>>() {
                    @Override
                    public void onSubscribe(Disposable d) {
                        NavigationActivity.getInstance().showProgressOverlay(progressColor, true);
                        hideContentIfEmpty();
                    }

                    @Override
                    public void onNext(ArrayList<PickupPointDTO> pickups) {
                        NavigationActivity.getInstance().hideProgressOverlay();
                        showContent();
                        // The order is empty label, adapter and section headers, markers, then
                        // drawer counts; updateListState also stores currentPickups for later
                        // recounts.
                        updateEmptyState(pickups);
                        updatePickupList(pickups);
                        setupMarkers(pickups);
                        updateListState(DrawerLayout.LOCK_MODE_UNLOCKED, true, pickups);
                    }

                    @Override
                    public void onError(Throwable e) {
                        // Errors show the message and remove the overlay, but leave the previous
                        // content as it was.
                        CoreUtils.showSnackbar(e.getMessage());
                        e.printStackTrace();
                        NavigationActivity.getInstance().hideProgressOverlay();
                    }

                    @Override
                    public void onComplete() {

                    }
                });
    }

    /**
     * Full reload. The drawer is locked closed on phones while it runs so filters cannot be
     * changed against stale data.
     */
    private void subscribePickups(){
        model.loadPickups()
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Observer<ArrayList<PickupPointDTO>>() {
                    @Override
                    public void onSubscribe(Disposable d) {
                        NavigationActivity.getInstance().showProgressOverlay(progressColor, true);
                        hideContentIfEmpty();
                        updateListState(DrawerLayout.LOCK_MODE_LOCKED_CLOSED, false, null);
                    }

                    @Override
                    public void onNext(final ArrayList<PickupPointDTO> pickups) {
                            NavigationActivity.getInstance().hideProgressOverlay();
                            showContent();
                            updateEmptyState(pickups);
                            updateListState(DrawerLayout.LOCK_MODE_UNLOCKED, true, pickups);

                            // When the model holds a custom filter, the fresh data is passed
                            // through applyCurrentFilters, which also redraws the list and
                            // markers; otherwise the raw list is shown directly.
                            if(model.isRefiltered()){
                                applyCurrentFilters();
                            }
                            else{
                                updatePickupList(pickups);
                                setupMarkers(pickups);
                            }
                    }

                    @Override
                    public void onError(Throwable e) {
                        CoreUtils.showSnackbar(e.getMessage());
                        e.printStackTrace();
                        NavigationActivity.getInstance().hideProgressOverlay();
                    }

                    @Override
                    public void onComplete() {

                    }
                });
    }

    /**
     * Sends the drawer toggles' current view states to the model as the filter; it is used after a
     * full reload so the user's selection is kept.
     */
    private void applyCurrentFilters(){
        applyFilterSelection(shopsFilter.isActive(), pickupPointsFilter.isActive(), postomatsFilter.isActive(),  cashFilter.isActive(),
                bankCardFilter.isActive(), creditFilter.isActive(), giftCardFilter.isActive());
    }

    /**
     * Reapplies pointMode to the views. In map mode the address panel is opened as well when a
     * saved address exists, so the user sees the location they entered.
     */
    private void restoreMode(){
        if(pointMode == PickupPointMode.LIST){
            showListMode();
        }
        else{
            showMapMode();
            if(hasCheckoutLocation()){
                showInputPanel();
            }
        }
    }

    /**
     * The mode methods also set the mode switcher to match the model's sort type.
     */
    private void showListMode(){
        // Called on mode changes from the navbar buttons and from restoreMode; it needs mapButton,
        // mapView, mapWrapper and listContainer to be set already.
        mapButton.setSelected(false);
        pointMode = PickupPointMode.LIST;
        modeSwitcher.setState(model.getSortType() == NewPickupsFragmentModel.SortType.BY_COST ? SwitcherView.State.RightButtonSelected : SwitcherView.State.LeftButtonSelected);
        mapView.setVisibility(View.GONE);
        mapWrapper.setVisibility(View.GONE);
        listContainer.setVisibility(View.VISIBLE);
    }

    /**
     * Collapses the map address panel into the two small buttons; it does nothing when the panel
     * is already hidden.
     */
    private void hideInputPanel(){
        if(mapInputContainer.getVisibility() == View.VISIBLE){
            mapInputContainer.setVisibility(View.GONE);
            showInputButton.setVisibility(View.VISIBLE);
            showFilterButton.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Shows the map and hides the list; markers come from the latest setupMarkers call, whichever
     * mode was visible at that time.
     */
    private void showMapMode(){
        mapButton.setSelected(true);
        pointMode = PickupPointMode.MAP;
        modeSwitcher.setState(model.getSortType() == NewPickupsFragmentModel.SortType.BY_COST ? SwitcherView.State.RightButtonSelected : SwitcherView.State.LeftButtonSelected);
        listContainer.setVisibility(View.GONE);
        mapView.setVisibility(View.VISIBLE);
        mapWrapper.setVisibility(View.VISIBLE);
    }

    /**
     * Opens the map address panel and hides the two small buttons that stand in for it.
     */
    private void showInputPanel(){
            mapInputContainer.setVisibility(View.VISIBLE);
            showInputButton.setVisibility(View.INVISIBLE);
            showFilterButton.setVisibility(View.INVISIBLE);
    }

    /**
     * The empty label depends only on the list passed in; an empty result after filtering shows it
     * too.
     */
    private void updateEmptyState(ArrayList<PickupPointDTO> pickups){
        if(pickups.isEmpty()){
            emptyLabel.setVisibility(View.VISIBLE);
        } else{
            emptyLabel.setVisibility(View.GONE);
        }
    }

    /**
     * Gives the new list to the adapter with the sort type so rows match the sections, then
     * replaces the header decoration with one built around the same list object. Nothing happens
     * after onDestroyView has dropped the adapter.
     */
    private void updatePickupList(final ArrayList<PickupPointDTO> pickups){
                if(pickupsAdapter != null){
                    pickupsAdapter.setPickupPoints(pickups, isCheckoutFragment, model.getSortType());
                    // Removing the old decoration first matters: two decorations would both draw
                    // headers, each from a different list.
                    if(sectionDecoration != null){
                        recyclerView.removeItemDecoration(sectionDecoration);
                    }
                    sectionDecoration = new SectionHeaderDecoration(HEADER_HEIGHT, true, createSectionCallback(pickups));
                    recyclerView.addItemDecoration(sectionDecoration);
                }
    }

    /**
     * Reloads the pickups and then sorts. When the model is refiltered, the drawer filters are
     * reapplied first so the sort works on the filtered list. The loaded list itself is not used;
     * the later steps read from the model.
     */
    private void applySortType(final NewPickupsFragmentModel.SortType sortType) {
            model.loadPickups()
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe(new Observer<ArrayList<PickupPointDTO>>() {
                        @Override
                        public void onSubscribe(Disposable d) {
                            hideContentIfEmpty();
                            updateListState(DrawerLayout.LOCK_MODE_LOCKED_CLOSED, false, null);
                        }

                        @Override
                        public void onNext(ArrayList<PickupPointDTO> pickups) {
                            // Example: with shops filtered out and "Дешевле" pressed,
                            // applyFiltersAndSort keeps the shop filter and then sorts by cost,
                            // instead of showing every point sorted by cost.
                            if (model.isRefiltered()) {
                                applyFiltersAndSort(sortType);
                            } else {
                                applySort(sortType);
                            }
                        }

                        @Override
                        public void onError(Throwable e) {
                            // On failure the drawer is unlocked again so the screen does not stay
                            // locked after the error.
                            updateListState(DrawerLayout.LOCK_MODE_UNLOCKED, false, null);
                            CoreUtils.showSnackbar(e.getMessage());
                        }

                        @Override
                        public void onComplete() {

                        }
                    });
    }

    /**
     * Reapplies the drawer's current toggles through the model and then sorts the result; the
     * drawer is closed at the start so the user cannot change filters halfway through.
     */
    private void applyFiltersAndSort(final NewPickupsFragmentModel.SortType sortType) {
        model.applyFilters(shopsFilter.isActive(), pickupPointsFilter.isActive(), postomatsFilter.isActive(), cashFilter.isActive(),
                bankCardFilter.isActive(), creditFilter.isActive(), giftCardFilter.isActive())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Observer<ArrayList<PickupPointDTO>>() {
                    @Override
                    public void onSubscribe(Disposable d) {
                        drawerLayout.closeDrawers();
                        filterButton.setSelected(false);
                        updateListState(DrawerLayout.LOCK_MODE_LOCKED_CLOSED, false, null);
                    }

                    @Override
                    public void onNext(ArrayList<PickupPointDTO> pickups) {
                        applySort(sortType);
                    }

                    @Override
                    public void onError(Throwable e) {
                        updateListState(DrawerLayout.LOCK_MODE_UNLOCKED, false, null);
                        CoreUtils.showSnackbar(e.getMessage());
                    }

                    @Override
                    public void onComplete() {

                    }
                });

    }

    /**
     * Asks the model for the list in the given order and redraws the list, headers and markers.
     * The counts are not recomputed, because sorting does not change which points are in the list.
     */
    private void applySort(NewPickupsFragmentModel.SortType sortType) {
        model.applySortType(sortType)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Observer<ArrayList<PickupPointDTO>>() {
                    @Override
                    public void onSubscribe(Disposable d) {
                        updateListState(DrawerLayout.LOCK_MODE_LOCKED_CLOSED, false, null);
                    }

                    @Override
                    public void onNext(ArrayList<PickupPointDTO> pickups) {
                        updateEmptyState(pickups);
                        updatePickupList(pickups);
                        setupMarkers(pickups);
                        updateListState(DrawerLayout.LOCK_MODE_UNLOCKED, false, pickups);
                    }

                    @Override
                    public void onError(Throwable e) {
                        updateListState(DrawerLayout.LOCK_MODE_UNLOCKED, false, null);
                        CoreUtils.showSnackbar(e.getMessage());
                    }

                    @Override
                    public void onComplete() {

                    }
                });
    }

    /**
     * Applies a new filter. The marker view is inflated again and the map reference dropped so the
     * next setupMarkers call builds a fresh info window adapter that sees the filtered list; the
     * drawer closes and stays locked until the result arrives.
     */
    private void applyFilterSelection(boolean isShops, boolean isPickuppoints, boolean isPostomats, boolean isCash, boolean isCard,
                                      boolean isCredit, boolean isGiftCard){
        model.applyFilters(isShops, isPickuppoints, isPostomats, isCash, isCard, isCredit, isGiftCard)
        .observeOn(AndroidSchedulers.mainThread())
        .subscribe(new Observer<ArrayList<PickupPointDTO>>() {
            @Override
            public void onSubscribe(Disposable d) {
                // A fresh info window view means leftovers from the last filtered set, such as a
                // hidden take-here button or old touch listeners, do not carry over.
                inflateMarkerView();
                // With googleMap null, setupMarkers in onNext goes through getMapAsync, which
                // rebinds the info window adapter to the new pickups list.
                clearGoogleMap();
                drawerLayout.closeDrawers();
                filterButton.setSelected(false);
                updateListState(DrawerLayout.LOCK_MODE_LOCKED_CLOSED, false, null);
            }

            @Override
            public void onNext(ArrayList<PickupPointDTO> pickups) {
                updateEmptyState(pickups);
                updatePickupList(pickups);
                setupMarkers(pickups);
                updateListState(DrawerLayout.LOCK_MODE_UNLOCKED, false, pickups);
            }

            @Override
            public void onError(Throwable e) {
                updateListState(DrawerLayout.LOCK_MODE_UNLOCKED, false, null);
                CoreUtils.showSnackbar(e.getMessage());
            }

            @Override
            public void onComplete() {

            }
        });
    }

    // Locks the filter drawer while a request runs; optionally recounts points and payment filters, then syncs filter states with the model.
    private void updateListState(int drawerLockMode, boolean updateCounts, ArrayList<PickupPointDTO> pickups){
        // The drawer lock is applied only on phones; on tablets the drawer stays usable while a
        // request runs.
        if(!CoreUtils.isTablet()){
            drawerLayout.setDrawerLockMode(drawerLockMode, Gravity.RIGHT);
        }
        // Counting runs only when asked and when a list is given; a null list means only the lock
        // mode and the filter states are updated.
        if(updateCounts && pickups != null) {
            boolean hasCash = false;
            boolean hasCard = false;
            boolean hasFin = false;
            boolean hasGc = false;

            for(PickupPointDTO dto : pickups) {
                switch (dto.type) {
                    case "shop":
                        shopCount++;
                        break;
                    case "store":
                        shopCount++;
                        break;
                    case "pickuppoint":
                        pickupPointCount++;
                        break;
                    case "terminal":
                        pickupPointCount++;
                        break;
                    case "streetpostomat":
                        postomatCount++;
                        break;
                    case "postamat":
                        postomatCount++;
                        break;
                    default:
                        break;
                }
                // The loop over payment tags stops early once all four payment kinds have been
                // seen, since later tags cannot add anything. Matching is case-insensitive through
                // toLowerCase.
                for(String paymentType : dto.paymentTypes){
                    if(hasCash && hasCard && hasFin && hasGc){
                        break;
                    }
                    else{
                        switch(paymentType.toLowerCase()){
                            case "cash": hasCash = true; break;
                            case "cod" : hasCash = true; break;
                            case "dcod" : hasCard = true; break;
                            case "paymentbycard": hasCard= true; break;
                            case "fin": hasFin= true; break;
                            case "gc": hasGc = true; break;
                            default: break;
                        }
                    }
                }
            }

            // Payment toggles for methods that no point in this list offers are hidden, so the
            // drawer only offers choices that can match something.
            setPaymentFiltersVisibility(hasCash, hasCard, hasFin, hasGc);

            // The type labels use the model's totals and not the per-type counters, so the labels
            // show the whole set while the apply button shows the filtered preview.
            shopsFilter.setTextFilter("Магазины (" + model.getShopCount() + ")");
            pickupPointsFilter.setTextFilter("Пункты самовывоза (" + model.getPickupPointCount() + ")");
            postomatsFilter.setTextFilter("Почтоматы (" + model.getPostomatCount() + ")");
            // Stored so that later toggle clicks can recount the same list without a new request.
            this.currentPickups = pickups;
            recountPickups(pickups);
        }
        // The toggles are set back from the model, so view states that were changed but not
        // applied are dropped whenever a request ends or a load starts.
        setShopsSelected(model.isShowShops());
        setPickupPointsSelected(model.isShowPickupPoints());
        setPostomatsSelected(model.isShowPostomats());
        boolean isCash = model.isPayCash();
        cashFilter.setFilterSelected(isCash);
        boolean isCard = model.isPayCard();
        bankCardFilter.setFilterSelected(isCard);
        boolean isCredit = model.isPayInvoice();
        creditFilter.setFilterSelected(isCredit);
        boolean isGiftCard = model.isPayGiftCard();
        giftCardFilter.setFilterSelected(isGiftCard);
    }

    /**
     * Each payment toggle is shown only when at least one point offers that method; GONE also
     * removes the toggle's space from the drawer.
     */
    private void setPaymentFiltersVisibility(boolean hasCash, boolean hasCard, boolean hasFin, boolean hasGc){
         if(hasCash){
            cashFilter.setVisibility(View.VISIBLE);
         }
         else{
            cashFilter.setVisibility(View.GONE);
         }

        if(hasCard){
            bankCardFilter.setVisibility(View.VISIBLE);
        }
        else {
            bankCardFilter.setVisibility(View.GONE);
        }

        if(hasFin){
            creditFilter.setVisibility(View.VISIBLE);
        }
        else{
            creditFilter.setVisibility(View.GONE);
        }

        if(hasGc){
            giftCardFilter.setVisibility(View.VISIBLE);
        }
        else{
            giftCardFilter.setVisibility(View.GONE);
        }
    }

    /**
     * Recomputes the three counts against the payment toggles currently shown in the drawer, then
     * updates the apply button. Points of unknown type are skipped and add to no count.
     */
    private void recountPickups(ArrayList<PickupPointDTO> pickups){
        boolean isCash = cashFilter.isActive();
        boolean isCard = bankCardFilter.isActive();
        boolean isCredit = creditFilter.isActive();
        boolean isGiftCard = giftCardFilter.isActive();

        // The counts are reset before counting, so they always reflect only the list passed in. On
        // an empty list they stay zero and the apply button shows that nothing was found.
        shopCount = 0;
        pickupPointCount = 0;
        postomatCount = 0;

        // An empty list leaves all counts at zero and goes straight to the button update.
        if(pickups.isEmpty()){
            updateApplyButton();
            return;
        }
        else{
            // Shop and store count as shops, pickuppoint and terminal as pickup points, and the
            // two postomat spellings as postomats, the same grouping updateListState uses.
            for(PickupPointDTO dto : pickups){
                switch(dto.type){
                    case "shop":
                        countPointIfMatches(dto.paymentTypes, isCash, isCard, isCredit, isGiftCard, TypeOfPoint.SHOPS);
                        break;
                    case "store":
                        countPointIfMatches(dto.paymentTypes, isCash, isCard, isCredit, isGiftCard, TypeOfPoint.SHOPS);
                        break;
                    case "pickuppoint":
                        countPointIfMatches(dto.paymentTypes, isCash, isCard, isCredit, isGiftCard, TypeOfPoint.PICKUPPOINT);
                        break;
                    case "terminal":
                        countPointIfMatches(dto.paymentTypes, isCash, isCard, isCredit, isGiftCard, TypeOfPoint.PICKUPPOINT);
                        break;
                    case "streetpostomat":
                        countPointIfMatches(dto.paymentTypes, isCash, isCard, isCredit, isGiftCard, TypeOfPoint.POSTOMAT);
                        break;
                    case "postamat":
                        countPointIfMatches(dto.paymentTypes, isCash, isCard, isCredit, isGiftCard, TypeOfPoint.POSTOMAT);
                        break;
                }
            }
            updateApplyButton();
        }
    }

    /**
     * Adds the point to the counter for its category when it passes the payment toggles. With no
     * payment toggle active every point counts; otherwise a point counts if it offers at least one
     * of the active methods.
     */
    private void countPointIfMatches(ArrayList<String> paymentTypes, boolean isCash, boolean isCard, boolean isCredit, boolean isGiftCard, TypeOfPoint point){
        boolean hasCash = false;
        boolean hasCard = false;
        boolean hasFin = false;
        boolean hasGc = false;

            // Tags are reduced to four flags: cash and cod mean cash, dcod and paymentbycard mean
            // card, fin means credit, gc means gift card. Unknown tags are ignored.
            for(String tag : paymentTypes){
                switch(tag.toLowerCase()){
                    case "cash": hasCash = true; break;
                    case "dcod": hasCard = true; break;
                    case "paymentbycard": hasCard = true; break;
                    case "fin": hasFin = true; break;
                    case "gc": hasGc =true; break;
                    case "cod": hasCash = true; break;
                    default: break;
                }
            }

            // No payment toggle active means payment is not filtered, so the point counts whatever
            // its tags are.
            if(!isCash && !isCard && !isCredit && !isGiftCard){
                if(point == TypeOfPoint.SHOPS){
                    shopCount = shopCount + 1;
                }
                else if(point == TypeOfPoint.PICKUPPOINT){
                    pickupPointCount = pickupPointCount + 1;
                }
                else if(point == TypeOfPoint.POSTOMAT){
                    postomatCount = postomatCount + 1;
                }
            }
            else{
                // Each clause needs the toggle to be on and the point to have that method, so the
                // clauses are joined by OR. Example: cash and credit active and a point with only
                // "COD" gives hasCash true, so the point is counted; a point with only "GC" is
                // not.
                if((isCash && isCash == hasCash) || (isCard && isCard == hasCard)
                        || (isCredit == hasFin && isCredit) || (isGiftCard == hasGc && isGiftCard)){
                    if(point == TypeOfPoint.SHOPS){
                        shopCount = shopCount + 1;
                    }
                    else if(point == TypeOfPoint.PICKUPPOINT){
                        pickupPointCount = pickupPointCount + 1;
                    }
                    else if(point == TypeOfPoint.POSTOMAT){
                        postomatCount = postomatCount + 1;
                    }
                }
            }
    }

    /**
     * Thin setters over the type toggles' view state; they do not touch the model or the counts.
     */
    private void setShopsSelected(boolean isActive){
        shopsFilter.setFilterSelected(isActive);
    }

    private void setPickupPointsSelected(boolean isActive){
        pickupPointsFilter.setFilterSelected(isActive);
    }

    private void setPostomatsSelected(boolean isActive){
        postomatsFilter.setFilterSelected(isActive);
    }

    /**
     * Previews the result of pressing apply: it adds the counts only for type toggles that are
     * active. Example: shops on with 3, pickup points off with 5, postomats on with 2 gives 5,
     * shown as "Показать 5 точек".
     */
    private void updateApplyButton(){
        boolean _shopsFilterOn = shopsFilter.isActive();
        boolean _pickupPointFilterOn = pickupPointsFilter.isActive();
        boolean _postomatsPointFilterOn = postomatsFilter.isActive();
        int countShops = _shopsFilterOn ? shopCount : 0;
        int countPickupPoint = _pickupPointFilterOn ? pickupPointCount : 0;
        int countPostomats = _postomatsPointFilterOn ? postomatCount : 0;
        int totalCount = countShops + countPickupPoint + countPostomats;
        // A zero total disables the button and shows "Ничего не найдено", so an empty filter
        // cannot be applied from the drawer.
        if(totalCount == 0){
            applyFiltersButton.setText("Ничего не найдено");
            applyFiltersButton.disable();
        } else{
            applyFiltersButton.enable();
            String wordForm = getPointWordForm(totalCount);
            applyFiltersButton.setText("Показать " + totalCount + " " + wordForm);
        }
    }

    /**
     * Returns the Russian plural of "точка" for a count, as used after "Показать". Examples: 1, 21
     * and 101 give "точку"; 2, 3, 4 and 22 give "точки"; 5, 11, 12, 14, 111 and 0 give "точек".
     */
    public static String getPointWordForm(int i){
        String wordForm;
        // The teens 11 to 14 in every hundred are checked first, because their last digit would
        // otherwise pick the singular or paucal form; 112 needs "точек", not "точки".
        if (i % 100 > 10 && i % 100 < 15) {
            wordForm = "точек";
        } else {
            // For the remaining counts only the last digit matters: 1 is singular, 2 to 4 are
            // paucal, and everything else, including 0, takes the genitive plural.
            switch (i % 10) {
                case 1:
                    wordForm = "точку";
                    break;
                case 2:
                    wordForm = "точки";
                    break;
                case 3:
                    wordForm = "точки";
                    break;
                case 4:
                    wordForm = "точки";
                    break;
                default:
                    wordForm = "точек";
                    break;
            }
        }
        return wordForm;
    }

    /**
     * Draws the given list on the map. The first call, and any call after googleMap has been
     * cleared, requests the map asynchronously and binds every map listener before fitting the
     * camera; later calls only fit the camera and re-add the cluster items.
     */
    private void setupMarkers(final ArrayList<PickupPointDTO> pickups) {
        if (mapView != null) {
            // The MapView is resumed here as well, since markers can be set up while the map is
            // hidden in list mode.
            mapView.onResume();
            // The listeners and the info window adapter set below capture this call's pickups, so
            // they stay bound to that list until googleMap is cleared and this branch runs again.
            if (googleMap == null) {
                mapView.getMapAsync(new OnMapReadyCallback() {
                    @Override
                    public void onMapReady(GoogleMap __googleMap) {

                        try {

                            googleMap = __googleMap;

                            // The manager is kept between map callbacks, so its grid algorithm and
                            // custom renderer are set only once.
                            if (clusterManager == null) {
                                clusterManager = new ClusterManager<PickupClusterItem>(AppContextHolder.context, googleMap);
                                clusterManager.setAlgorithm(new GridBasedAlgorithm<PickupClusterItem>());
                                clusterManager.setRenderer(new PickupClusterRenderer(AppContextHolder.context, googleMap, clusterManager));
                            }

                            // A cluster tap zooms the camera to the bounds of the points in that
                            // cluster and consumes the click, so no info window opens.
                            clusterManager.setOnClusterClickListener(new ClusterManager.OnClusterClickListener<PickupClusterItem>() {
                                @Override
                                public boolean onClusterClick(Cluster<PickupClusterItem> cluster) {

                                    CoreUtils.logDebug(TAG, "Кластерклик!");

                                    LatLngBounds.Builder bounds = new LatLngBounds.Builder();

                                    ArrayList<PickupPointDTO> pickups = new ArrayList();

                                    for (PickupClusterItem item : cluster.getItems()) {
                                        LatLng itemPostion = new LatLng(item.getPickupPoint().latitude, item.getPickupPoint().longitude);
                                        bounds.include(itemPostion);
                                        pickups.add(item.getPickupPoint());
                                    }

                                    // These two values are given to newLatLngBounds as the width
                                    // and height in pixels of the area to fit. Example: a phone
                                    // 1080 px wide with 30dp equal to 90 px gives a width of 990;
                                    // a tablet in checkout uses 60% of the screen width.
                                    int MAP_PADDING_HORIZONTAL = (CoreUtils.isTablet() && isCheckoutFragment) ? (int) (CoreUtils.getScreenWidth() - CoreUtils.getScreenWidth() * 0.4) : CoreUtils.getScreenWidth() - CoreUtils.dpToPx(30);
                                    int MAP_PADDING_VERTICAL = CoreUtils.getScreenHeight() - CoreUtils.getNavigationViewLargeSize() - CoreUtils.getTabBarHeight() - CoreUtils.dpToPx(60);
                                    int PADDING = CoreUtils.dpToPx(35);
                                    CameraUpdate cameraUpdate = CameraUpdateFactory.newLatLngBounds(
                                            bounds.build(),
                                            MAP_PADDING_HORIZONTAL,
                                            MAP_PADDING_VERTICAL,
                                            PADDING);

                                    googleMap.moveCamera(cameraUpdate);

                                    return true;
                                }
                            });

                            // A tap on a single marker opens the shared info window for it, moves
                            // the camera so the window fits, and wires the window's buttons to
                            // that marker.
                            clusterManager.setOnClusterItemClickListener(new ClusterManager.OnClusterItemClickListener<PickupClusterItem>() {
                                @Override
                                public boolean onClusterItemClick(PickupClusterItem item) {
                                    return onClusterItemSelected(item);
                                }

                                public boolean onClusterItemSelected(final PickupClusterItem item) {

                                    CoreUtils.logDebug(TAG, "КластерИтемкликлистенер!");

                                    // The marker is set by the renderer when the item is drawn; an
                                    // item not yet drawn has none, and the click then returns
                                    // false so the map's default handling applies.
                                    final Marker marker_ = item.getMarker();

                                    if (marker_ != null && item != null && item.getPickupPoint().title != null) {

                                        marker_.showInfoWindow();

                                        LatLng markerLatLng_ = item.position;
                                        if (markerLatLng_ != null) {

                                            LatLng markerLatLng = new LatLng(markerLatLng_.latitude, markerLatLng_.longitude);

                                            CameraUpdate cameraUpdate;

                                            // On phones the target point is moved up on screen, so
                                            // the marker ends up lower than the center and the
                                            // info window above it fits under the mode switcher.
                                            // Example: a 120 px switcher, 35dp and 25dp added on a
                                            // 3x screen moves the center 300 px up.
                                            if (CoreUtils.isTablet() == false) {

                                                Point mapCenter = googleMap.getProjection().toScreenLocation(markerLatLng);

                                                if (!item.getPickupPoint().title.equals(PickupLocationStore.getInstance().getAddress())) {

                                                    // The larger 25dp gap is used only when the
                                                    // take-here button is shown, because that button
                                                    // makes the info window taller.
                                                    int markerOffset = modeSwitcher.getHeight() + MARKER_TOP_OFFSET;
                                                    int buttonOffset = model.needsTakeHereButton() ? CoreUtils.dpToPx(25) : CoreUtils.dpToPx(15);

                                                    // Screen y grows downward, so subtracting moves the
                                                    // camera center above the marker before it is turned
                                                    // back into a LatLng.
                                                    mapCenter.y -= markerOffset + buttonOffset;

                                                    LatLng adjustedMarkerLatLng = googleMap.getProjection().fromScreenLocation(mapCenter);

                                                    cameraUpdate = CameraUpdateFactory.newLatLng(adjustedMarkerLatLng);

                                                } else {
                                                    cameraUpdate = CameraUpdateFactory.newLatLng(markerLatLng);
                                                }
                                            } else {
                                                cameraUpdate = CameraUpdateFactory.newLatLng(markerLatLng);
                                            }

                                            googleMap.moveCamera(cameraUpdate);

                                            // The info window container consumes every touch. It
                                            // restores full alpha on press and release, and on
                                            // press it hides the window when the tapped marker is
                                            // the user's own address marker.
                                            markerContainer.setOnTouchListener(new View.OnTouchListener() {
                                                @Override
                                                public boolean onTouch(View v, MotionEvent event) {

                                                    if (event.getAction() == MotionEvent.ACTION_DOWN) {
                                                        markerView.setAlpha(1.0f);
                                                        if (item.getPickupPoint().title.equals(PickupLocationStore.getInstance().getAddress())) {
                                                            marker_.hideInfoWindow();
                                                        }

                                                    } else if (event.getAction() == MotionEvent.ACTION_CANCEL
                                                            || event.getAction() == MotionEvent.ACTION_UP) {
                                                        markerView.setAlpha(1.0f);

                                                    }
                                                    return true;
                                                }
                                            });

                                            markerView.setOnTouchListener(new View.OnTouchListener() {
                                                @Override
                                                public boolean onTouch(View v, MotionEvent event) {
                                                    return false;
                                                }
                                            });

                                            // Buttons are wired only for pickup markers; the
                                            // user's address marker has no take-here or close
                                            // button.
                                            if (!marker_.getTitle().equals(PickupLocationStore.getInstance().getAddress())) {

                                                closeMarkerButton = (ImageView) markerView.findViewById(R.id.pickup_map_marker_close_marker);

                                                closeMarkerListener = new PressFeedbackTouchListener(closeMarkerButton,
                                                        R.drawable.marker_button_close,
                                                        R.drawable.marker_button_close_pressed) {
                                                    @Override
                                                    protected void onLongPress(View v, Marker marker) {
                                                        marker.hideInfoWindow();
                                                    }
                                                };

                                                // The take-here listener hides the window and looks
                                                // the point up by marker title, which the renderer
                                                // sets to the pickup id, then runs the same
                                                // selection as a list tap.
                                                takeHereListener = new PressFeedbackTouchListener(takeHereButton,
                                                        R.drawable.standard_button_pickuppoint_enabled,
                                                        R.drawable.standard_button_pickuppoint_pressed) {
                                                    @Override
                                                    protected void onLongPress(View v, Marker marker) {
                                                        marker.hideInfoWindow();
                                                        PickupPointDTO pickupPoint = model.findPickupById(marker.getTitle());
                                                        if (pickupPoint != null) {
                                                            onPickupPointSelected(pickupPoint);
                                                        }
                                                    }
                                                };

                                                closeMarkerButton.setOnTouchListener(closeMarkerListener);
                                                closeMarkerListener.setMarker(marker_);

                                                takeHereButton.setOnTouchListener(takeHereListener);
                                                takeHereListener.setMarker(marker_);

                                                // Gives the marker and its view to mapWrapper, which
                                                // the touch listeners above depend on to receive
                                                // touches on the drawn window.
                                                mapWrapper.setMarkerInfoWindow(marker_, markerView);
                                            }
                                        }

                                        return true;
                                    }

                                    return false;
                                }
                            });

                            // The cluster manager acts as the camera-idle listener so it
                            // reclusters after zoom changes, and as the marker click listener so
                            // it can route taps to the cluster and item listeners above.
                            googleMap.setOnCameraIdleListener(clusterManager);
                            googleMap.setOnMarkerClickListener(clusterManager);

                            mapWrapper.setMap(googleMap, CoreUtils.dpToPx(59));

                            googleMap.setMapType(GoogleMap.MAP_TYPE_NORMAL);

                            googleMap.setMyLocationEnabled(false);
                            googleMap.getUiSettings().setMyLocationButtonEnabled(true);
                            googleMap.getUiSettings().setZoomControlsEnabled(false);
                            googleMap.getUiSettings().setMapToolbarEnabled(false);
                            googleMap.getUiSettings().setRotateGesturesEnabled(false);
                            // The top padding keeps the map's controls and camera fitting clear of
                            // the area under the 40dp strip at the top.
                            googleMap.setPadding(0, CoreUtils.dpToPx(40), 0, 0);

                            // Tapping empty map space collapses the address panel to give the map
                            // more room.
                            googleMap.setOnMapClickListener(new GoogleMap.OnMapClickListener() {
                                @Override
                                public void onMapClick(LatLng latLng) {
                                    hideInputPanel();
                                }
                            });

                            googleMap.setOnInfoWindowCloseListener(new GoogleMap.OnInfoWindowCloseListener() {
                                @Override
                                public void onInfoWindowClose(Marker marker) {
                                    marker.hideInfoWindow();
                                }
                            });

                            // Builds the whole info window instead of only its contents. Google
                            // Maps calls getInfoContents only when getInfoWindow returns null, and
                            // since that also returns null here, the default window is drawn for
                            // markers without a title.
                            googleMap.setInfoWindowAdapter(new GoogleMap.InfoWindowAdapter() {

                                @Override
                                public View getInfoWindow(Marker marker) {

                                    // The shared markerView is returned even when no pickup
                                    // matches, so it can show data left over from the previously
                                    // tapped marker.
                                    View view = markerView;

                                    if (!pickups.isEmpty()) {
                                        if (marker.getTitle() == null) return null;
                                        // The user's address marker is recognized by its title
                                        // matching the saved address; it gets a small freshly
                                        // inflated view showing only the address.
                                        if(marker.getTitle() != null && marker.getTitle().equals(PickupLocationStore.getInstance().getAddress())){
                                            LayoutInflater inflater = (LayoutInflater) AppContextHolder.context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                                            if (inflater != null) {
                                                ViewGroup inputAdressView = (ViewGroup) inflater.inflate(R.layout.input_adress_marker, null);
                                                TextView inputAdressTitle = (TextView) inputAdressView.findViewById(R.id.input_adress_marker_title);
                                                inputAdressTitle.setTypeface(FontManager.loadTypeface(FontManager.Font.Regular));
                                                inputAdressTitle.setText(marker.getTitle());
                                                return inputAdressView;
                                            }
                                        }
                                        // Finds the pickup whose id equals the marker title and
                                        // fills markerView with its type, metro stations, title,
                                        // price, date, payment methods and hours.
                                        for (PickupPointDTO pick : pickups) {
                                            if (pick.id != null && marker.getTitle() != null && marker.getTitle().equals(pick.id)) {
                                                String title = pick.title;
                                                String price = PickupPointsAdapter.formatRubles(pick.price);
                                                String date = PickupPointsAdapter.formatDate(pick.dateTimeAvailable);

                                                String workingHours = pick.getWorkingHoursForMarkerPickupPointScreen();

                                                ImageView type_icon = ((ImageView) view.findViewById(R.id.pickup_map_marker_type_icon));
                                                TextView type_text = (TextView) view.findViewById(R.id.pickup_map_marker_type_text);
                                                type_text.setTypeface(FontManager.loadTypeface(FontManager.Font.Medium));

                                                FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) type_text.getLayoutParams();

                                                String typeText = "";

                                                // Shops and stores show an icon and a brand text
                                                // chosen by the address object name; the other types
                                                // hide the icon and use a left margin that depends
                                                // on whether the device is a tablet, so their text
                                                // lines up.
                                                switch (pick.type) {
                                                    case "shop":
                                                        if (pick.addresObjectName != null && pick.addresObjectName.equalsIgnoreCase("METRO")) {
                                                            typeText = "Магазин METRO Cash&Carry";
                                                            type_icon.setImageResource(R.drawable.icon_pickup_mmetro);
                                                        } else {
                                                            typeText = "Магазин TechStore";
                                                            type_icon.setImageResource(R.drawable.pink_progress_indicator);
                                                        }
                                                        type_icon.setVisibility(View.VISIBLE);
                                                        params.leftMargin = CoreUtils.dpToPx(8);
                                                        type_text.setLayoutParams(params);
                                                        break;
                                                    case "store":
                                                        if (pick.addresObjectName != null && pick.addresObjectName.equalsIgnoreCase("METRO")) {
                                                            typeText = "Магазин METRO Cash&Carry";
                                                            type_icon.setImageResource(R.drawable.icon_pickup_mmetro);
                                                        } else {
                                                            typeText = "Магазин TechStore";
                                                            type_icon.setImageResource(R.drawable.pink_progress_indicator);
                                                        }
                                                        type_icon.setVisibility(View.VISIBLE);
                                                        params.leftMargin = CoreUtils.dpToPx(8);
                                                        type_text.setLayoutParams(params);
                                                        break;
                                                    case "pickuppoint":
                                                        typeText = "Пункт самовывоза";
                                                        if (!CoreUtils.isTablet()) {
                                                            params.leftMargin = CoreUtils.dpToPx(11);
                                                        } else {
                                                            params.leftMargin = CoreUtils.dpToPx(7);
                                                        }
                                                        type_text.setLayoutParams(params);
                                                        type_icon.setVisibility(View.GONE);
                                                        break;
                                                    case "terminal":
                                                        typeText = "Пункт самовывоза";
                                                        if (!CoreUtils.isTablet()) {
                                                            params.leftMargin = CoreUtils.dpToPx(11);
                                                        } else {
                                                            params.leftMargin = CoreUtils.dpToPx(7);
                                                        }
                                                        type_text.setLayoutParams(params);
                                                        type_icon.setVisibility(View.GONE);
                                                        break;
                                                    case "streetpostomat":
                                                        typeText = "Почтомат";
                                                        if (!CoreUtils.isTablet()) {
                                                            params.leftMargin = CoreUtils.dpToPx(11);
                                                        } else {
                                                            params.leftMargin = CoreUtils.dpToPx(7);
                                                        }
                                                        type_text.setLayoutParams(params);
                                                        type_icon.setVisibility(View.GONE);
                                                        break;
                                                    case "postamat":
                                                        typeText = "Почтомат";
                                                        if (!CoreUtils.isTablet()) {
                                                            params.leftMargin = CoreUtils.dpToPx(11);
                                                        } else {
                                                            params.leftMargin = CoreUtils.dpToPx(7);
                                                        }
                                                        type_text.setLayoutParams(params);
                                                        type_icon.setVisibility(View.GONE);
                                                        break;
                                                }

                                                type_text.setText(typeText);

                                                ImageView subway_ststation_image = (ImageView) view.findViewById(R.id.pickup_map_marker_subway_image);
                                                TextView subway_station = (TextView) view.findViewById(R.id.pickup_map_marker_SubwayStation);
                                                subway_station.setTypeface(FontManager.loadTypeface(FontManager.Font.Regular));
                                                // The metro row is shown only when the point lists
                                                // at least one station; the names are joined into
                                                // one line.
                                                if (pick.subwayStations != null && !pick.subwayStations.isEmpty()) {
                                                    subway_ststation_image.setVisibility(View.VISIBLE);
                                                    subway_station.setVisibility(View.VISIBLE);
                                                    subway_station.setText(CoreUtils.joinStrings(pick.subwayStations));
                                                }else{
                                                    subway_ststation_image.setVisibility(View.GONE);
                                                    subway_station.setVisibility(View.GONE);
                                                }

                                                TextView titleView = ((TextView) view.findViewById(R.id.pickup_map_marker_title));
                                                titleView.setTypeface(FontManager.loadTypeface(FontManager.Font.Regular));
                                                titleView.setText(title);

                                                TextView priceLabelView = ((TextView) view.findViewById(R.id.pickup_map_marker_price_label));
                                                priceLabelView.setTypeface(FontManager.loadTypeface(FontManager.Font.Regular));

                                                TextView priceView = ((TextView) view.findViewById(R.id.pickup_map_marker_price_value));
                                                priceView.setTypeface(FontManager.loadTypeface(FontManager.Font.Medium));
                                                priceView.setText(price);

                                                TextView dateLabelView = ((TextView) view.findViewById(R.id.pickup_map_marker_date_label));
                                                dateLabelView.setTypeface(FontManager.loadTypeface(FontManager.Font.Regular));

                                                TextView dateView = ((TextView) view.findViewById(R.id.pickup_map_marker_date_value));
                                                dateView.setTypeface(FontManager.loadTypeface(FontManager.Font.Medium));
                                                dateView.setText(date);

                                                TextView paymentTypesView = (TextView) view.findViewById(R.id.pickup_map_marker_payments_label);
                                                paymentTypesView.setTypeface(FontManager.loadTypeface(FontManager.Font.Regular));
                                                paymentTypesView.setText("Способы оплаты: " + pick.buildAnnotation());

                                                TextView workingHoursView = ((TextView) view.findViewById(R.id.pickup_map_marker_working_hours_label));
                                                workingHoursView.setTypeface(FontManager.loadTypeface(FontManager.Font.Regular));
                                                workingHoursView.setText("Время работы: " + workingHours);

                                                // The take-here button is hidden when the model does
                                                // not need it. It is not shown again on this view,
                                                // and the view is inflated again on each filter
                                                // apply.
                                                if (!model.needsTakeHereButton()) {
                                                    takeHereButton.setVisibility(View.GONE);
                                                }
                                                break;
                                            }
                                        }
                                    }

                                    return view;
                                }

                                @Override
                                public View getInfoContents(Marker marker) {
                                    return null;
                                }
                            });

                            MapsInitializer.initialize(AppContextHolder.context);

                            // The camera is fitted inside the ready callback because the map is
                            // only usable after onMapReady.
                            fitCamera(pickups);

                        } catch (Exception e) {
                            // Any failure while setting up the map is logged and reported with a
                            // generic message; the map is left as far as setup got.
                            CoreUtils.logDebug(TAG, "Exception!!!" + e.getMessage());
                            CoreUtils.showSnackbar("Невозможно проинициализировать карту");
                        }
                    }

                });
            } else {
                // The map already exists, so only the camera and items are refreshed; the
                // listeners stay bound to the list of the call that created them.
                fitCamera(pickups);
            }
        }
    }

    /**
     * Adds the user's marker and centers on it only when a saved location exists and there is at
     * least one pickup, since fitCameraToLocation reads the nearest point at index 0.
     */
    private void showUserLocation(ArrayList<PickupPointDTO> pickups){
        if(PickupLocationStore.getInstance().getLocation() != null && !pickups.isEmpty()){
            Location location = PickupLocationStore.getInstance().getLocation();
            fitCameraToLocation(location, pickups);
        }
    }

    /**
     * Fits the camera to all points, redraws the cluster items, and then adds the user's location
     * marker. Null or empty lists leave the map unchanged.
     */
    private void fitCamera(ArrayList<PickupPointDTO> pickups) {
        if (googleMap != null && pickups != null && !pickups.isEmpty()) {
            LatLngBounds.Builder bounds = new LatLngBounds.Builder();
            for (PickupPointDTO pick : pickups) {
                LatLng itemPosition = new LatLng(pick.latitude, pick.longitude);
                bounds.include(itemPosition);
            }
            int size = pickups.size();
            if(size > 0) {

                // Same width and height rules as the cluster click, except that phones use the
                // full screen width here.
                int MAP_PADDING_HORIZONTAL = (CoreUtils.isTablet() && isCheckoutFragment) ? (int) (CoreUtils.getScreenWidth() - CoreUtils.getScreenWidth() * 0.4) : CoreUtils.getScreenWidth();
                int MAP_PADDING_VERTICAL = CoreUtils.getScreenHeight() - CoreUtils.getNavigationViewLargeSize() - CoreUtils.getTabBarHeight() - CoreUtils.dpToPx(60);
                int PADDING = CoreUtils.dpToPx(35);

                CameraUpdate cameraUpdate = CameraUpdateFactory.newLatLngBounds(bounds.build(), MAP_PADDING_HORIZONTAL, MAP_PADDING_VERTICAL, PADDING);

                // A single point gives a bounding box with no size, so the camera animates to it
                // at zoom 11 instead.
                if(pickups.size() == 1) {
                    googleMap.animateCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(pickups.get(0).latitude, pickups.get(0).longitude), 11f));
                } else{
                    googleMap.moveCamera(cameraUpdate);
                }

                // addClusterItems clears the whole map before adding items, which is why the
                // user's marker is added after it; in the reverse order the marker would be wiped.
                addClusterItems(pickups);
            }
            showUserLocation(pickups);
        }
    }

    /**
     * Drops a rose marker at the saved location titled with the saved address, then centers on it
     * at a zoom chosen so that the nearest pickup point fits within roughly half the map width.
     */
    private void fitCameraToLocation(Location location, ArrayList<PickupPointDTO> pickups){
        LatLng target = new LatLng(location.getLatitude(), location.getLongitude());
        // Only the first element of the distance-sorted list is used, which is the pickup nearest
        // to the saved location.
        ArrayList<PickupPointDTO> sortedPickups = model.sortPickupsByDistance(pickups);
        LatLng nearestPoint = new LatLng(sortedPickups.get(0).latitude, sortedPickups.get(0).longitude);
        // The marker's title is the saved address; getInfoWindow and the touch handlers tell it
        // apart from pickup markers by comparing titles with that address.
        Marker currentMarker = googleMap.addMarker(new MarkerOptions()
                .position(target)
                .icon(BitmapDescriptorFactory.defaultMarker(BitmapDescriptorFactory.HUE_ROSE))
                .anchor(0.5f, 0.5f)
                .title(PickupLocationStore.getInstance().getAddress()));
        currentMarker.setPosition(target);
        DisplayMetrics displayMetrics = AppContextHolder.context.getResources().getDisplayMetrics();
        float width;
        // The width is in dp: the screen width divided by density, times 0.48. Example: a 1080 px
        // phone at density 3 gives 360 dp times 0.48, which is 172.8. On tablets, 60% of the
        // screen width is used before the same factor.
        if(!CoreUtils.isTablet()){
            width = (float) (CoreUtils.getScreenWidth() / displayMetrics.density * 0.48);
        } else{
            int tabletWidth = (int) ((CoreUtils.getScreenWidth() - CoreUtils.getScreenWidth() * 0.4) / displayMetrics.density);
            CoreUtils.logDebug(TAG, "width Tablet is " + tabletWidth);
            width = (float) ((float) tabletWidth * 0.48);
        }
        // The distance in meters is truncated to an int before choosing the zoom.
        int distance = (int) distanceBetween(target.latitude, target.longitude, nearestPoint.latitude, nearestPoint.longitude);
        int zoom = zoomLevelFor(distance, width);
        googleMap.moveCamera(CameraUpdateFactory.newLatLngZoom(target, zoom));
    }

    // Picks the zoom level at which the given distance fits into the given map width.
    public static int zoomLevelFor(double distanceMeters, double mapWidthPixels) {
        // Very large distances take fixed low zoom levels; anything above 300000 m returns 5 or
        // less without entering the loop.
        double w = 21282;
        int z = 1;
        if (distanceMeters > 5000000) {z = 1; return z;}
        if (distanceMeters > 2500000) {z = 2; return z;}
        if (distanceMeters > 1250000) {z = 3; return z;}
        if (distanceMeters > 625000) {z = 4; return z;}
        if (distanceMeters > 300000) {z = 5; return z;}
        // Each step halves w and raises the zoom by one while w times the width still exceeds the
        // distance, with 19 as the highest zoom. Example: 1000 m and width 200 stop after 13
        // halvings, when w is about 2.6 and 2.6 times 200 is no longer above 1000, giving zoom 14.
        while (w * mapWidthPixels > distanceMeters && z != 19) {
            w /= 2;
            z++;
        }
        return z;
    }


    /**
     * Uses Location.distanceTo, which returns the distance in meters between the two coordinates;
     * the two Location objects are only carriers for the coordinates.
     */
    public static double distanceBetween(double lat1, double long1, double lat2, double long2){
        Location locationA = new Location("");
        locationA.setLatitude(lat1);
        locationA.setLongitude(long1);
        Location locationB = new Location("");
        locationB.setLatitude(lat2);
        locationB.setLongitude(long2);
        double distance = locationA.distanceTo(locationB);
        return distance;
    }

    /**
     * Empties the manager and the map first so points from an earlier list do not remain, adds the
     * new items, and reclusters to draw them. The map clear also removes the user's marker, which
     * fitCamera adds back afterwards.
     */
    private void addClusterItems(ArrayList<PickupPointDTO> pickups) {
        clusterManager.clearItems();
        googleMap.clear();
        addItems(pickups);
        clusterManager.cluster();
    }

    /**
     * Wraps each point in a cluster item; the renderer draws them once cluster is called.
     */
    private void addItems(ArrayList<PickupPointDTO> pickups) {
        int count = pickups.size();
        for (int i = 0; i < count; i++) {
            PickupClusterItem offsetItem = new PickupClusterItem(pickups.get(i));
            clusterManager.addItem(offsetItem);
        }
    }

    /**
     * Draws each single point with an icon for its type and titled with its pickup id, stores the
     * drawn marker on its item, and draws groups of three or more as a numbered pin.
     */
    private class PickupClusterRenderer extends DefaultClusterRenderer<PickupClusterItem> {
        public PickupClusterRenderer(Context context, GoogleMap map, ClusterManager<PickupClusterItem> clusterManager) {
            super(context, map, clusterManager);
        }

        /**
         * The icon resource comes from the adapter's type mapping and is decoded into a bitmap;
         * the title set here is the pickup id that the info window and take-here lookups match
         * against.
         */
        protected void applyItemOptions(PickupClusterItem item, MarkerOptions markerOptions) {
            int drawable = PickupPointsAdapter.getMarkerIcon(item.getPickupPoint());
            LatLng postion = new LatLng(item.getPickupPoint().latitude, item.getPickupPoint().longitude);
            markerOptions.icon(BitmapDescriptorFactory.fromBitmap(BitmapFactory.decodeResource(AppContextHolder.context.getResources(), drawable)));
            markerOptions.title(item.getPickupPoint().id);
            markerOptions.position(postion);
            super.onBeforeClusterItemRendered(item, markerOptions);
        }

        @Override
        protected void onBeforeClusterItemRendered(PickupClusterItem item, MarkerOptions markerOptions) {
            applyItemOptions(item, markerOptions);
        }

        /**
         * Storing the marker on the item lets the item click handler open its info window and wire
         * the buttons to it.
         */
        protected void bindItemMarker(PickupClusterItem item, Marker marker){
            item.setMarker(marker);
            super.onClusterItemRendered(item, marker);
        }

        @Override
        protected void onClusterItemRendered(PickupClusterItem clusterItem, Marker marker) {
            bindItemMarker(clusterItem, marker);
        }

        /**
         * Groups of one or two points are drawn as separate markers; three or more become a
         * cluster pin.
         */
        @Override
        protected boolean shouldRenderAsCluster(Cluster<PickupClusterItem> cluster) {
            return cluster.getSize() > 2;
        }

        /**
         * Builds a pin showing the cluster size. The left padding shrinks as the number gets more
         * digits so the text stays centered, for example 17dp for 7 points and 14dp for 42. Any
         * exception is caught, and the options then keep the icon they had before this call.
         */
        @Override
        protected void onBeforeClusterRendered(Cluster<PickupClusterItem> cluster, MarkerOptions markerOptions) {
            try {
                final Drawable clusterIcon = AppContextHolder.context.getResources()
                        .getDrawable(R.drawable.cluster_pins);
                final IconGenerator mClusterIconGenerator = new IconGenerator(AppContextHolder.context);
                mClusterIconGenerator.setBackground(clusterIcon);
                mClusterIconGenerator.setTextAppearance(R.style.MyCustomTextAppearance);
                if (cluster.getSize() < 10) {
                    mClusterIconGenerator.setContentPadding(CoreUtils.dpToPx(17), CoreUtils.dpToPx(12), 0, 0);
                } else if (cluster.getSize() < 100) {
                    mClusterIconGenerator.setContentPadding(CoreUtils.dpToPx(14), CoreUtils.dpToPx(12), 0, 0);
                } else if (cluster.getSize() < 1000) {
                    mClusterIconGenerator.setContentPadding(CoreUtils.dpToPx(10), CoreUtils.dpToPx(12), 0, 0);
                } else {
                    mClusterIconGenerator.setContentPadding(CoreUtils.dpToPx(8), CoreUtils.dpToPx(10), 0, 0);
                }
                markerOptions.icon(BitmapDescriptorFactory.fromBitmap(mClusterIconGenerator.makeIcon(String.valueOf(cluster.getSize()))));
            } catch (Exception e) {

            }
        }
    }

    /**
     * Cluster item holding one pickup point, its fixed position, and the marker the renderer drew
     * for it, which stays null until the item is rendered.
     */
    private class PickupClusterItem implements ClusterItem {
        private final LatLng position;
        private PickupPointDTO dto;
        private Marker marker;

        /**
         * The position is computed once from the point's coordinates and is not updated if the
         * point object changes later.
         */
        public PickupClusterItem(PickupPointDTO _dto) {
            LatLng postion = new LatLng(_dto.latitude, _dto.longitude);
            position = postion;
            dto = _dto;
        }

        @Override
        public LatLng getPosition() {
            return position;
        }

        public PickupPointDTO getPickupPoint() {
            return dto;
        }

        public void setMarker(Marker _marker) {
            marker = _marker;
        }

        public Marker getMarker() {
            return marker;
        }
    }

    /**
     * Lets a tablet host show its own address picker; the arguments are the same search helper,
     * immediate flag and starting text that the activity's address screen receives.
     */
    public interface AddressPickListener {
        void pickAddress(AddressSuggestRepository.AddressProvider search, boolean immediate, String text);
    }

    /**
     * Handles the multi-channel error dialog. The positive button returns to the basket only when
     * its text is exactly "Ок"; any other positive text just closes the dialog.
     */
    private class DialogResultListener extends EmptyDialogListener {
        @Override
        public void positiveButtonClicked(CustomDialogFragment fragment) {
            fragment.dismiss();
            boolean goBack = "Ок".equals(fragment.getPositiveButtonText());
            try {
                if (goBack) {
                    if(!(CoreUtils.isTablet())){
                        // On phones the back stack is popped down to the basket entry and the
                        // basket stays; on tablets the flag 1 is POP_BACK_STACK_INCLUSIVE, so the
                        // basket entry is popped too and the activity shows the basket again.
                        getActivity().getSupportFragmentManager().popBackStack(NewBasketFragment.class.getCanonicalName(), 0);
                    }
                    else{
                        getActivity().getSupportFragmentManager().popBackStack(NewBasketFragment.class.getCanonicalName(), 1);
                        NavigationActivity.getInstance().showBasket();
                    }
                }
            } catch (Exception e) {

            }
        }

        /**
         * The negative button only closes the dialog and leaves the pickup screen as it is.
         */
        @Override
        public void negativeButtonClicked(CustomDialogFragment fragment) {
            fragment.dismiss();
        }
    }

}
