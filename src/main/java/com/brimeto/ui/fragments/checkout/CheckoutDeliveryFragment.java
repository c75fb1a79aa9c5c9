/*
 * Runs the delivery step of checkout: it shows pickup or courier delivery options, date and
 * interval pickers, any installation services and a small pickup-point map, then moves on to
 * payment. onViewCreated binds every view and only then asks the view model for a valid basket.
 * Each basket it gets back opens a basket-state subscription through the shared basketObserver,
 * which redraws the screen via updateBasket. Later date and interval choices feed into that same
 * observer. Subscriptions kept in disposables are cleared in onDestroyView, and listener delegates
 * are attached in onResume and detached there too.
 */
package com.brimeto.ui.fragments.checkout;

import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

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
import com.brimeto.BasketUtils;
import com.brimeto.R;
import com.brimeto.core.AnalyticsHelper;
import com.brimeto.core.CoreUtils;
import com.brimeto.core.FontManager;
import com.brimeto.newCore.dataProviders.NormalBasketDataProvider;
import com.brimeto.newCore.dataTransferObjects.BasketDTO;
import com.brimeto.newCore.dataTransferObjects.BasketItemDTO;
import com.brimeto.newCore.dataTransferObjects.BasketServiceDTO;
import com.brimeto.newCore.dataTransferObjects.DeliveryIntervalDTO;
import com.brimeto.newCore.dataTransferObjects.PickupPointDTO;
import com.brimeto.newCore.exceptions.MultiChannelException;
import com.brimeto.ui.activities.NavigationActivity;
import com.brimeto.ui.customViews.CheckoutStepIndicator;
import com.brimeto.ui.customViews.DeliveryTypeView;
import com.brimeto.ui.customViews.MaterialStandardButton;
import com.brimeto.ui.customViews.SimpleButtonWithChevron;
import com.brimeto.ui.customViews.UpdatedBasketListItem;
import com.brimeto.ui.fragments.CustomDialogFragment;
import com.brimeto.ui.fragments.EmptyDialogListener;
import com.brimeto.ui.fragments.NavigationFragment;
import com.brimeto.ui.fragments.basket.ApplicationErrorView;
import com.brimeto.ui.fragments.basket.PickupPointsAdapter;
import com.brimeto.ui.fragments.basket.newBasket.BasketReviewSplitter;
import com.brimeto.ui.fragments.basket.newBasket.NewBasketFragment;
import com.wdullaer.materialdatetimepicker.date.DatePickerDialog;

import io.reactivex.Observer;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.CompositeDisposable;
import io.reactivex.disposables.Disposable;

import java.util.Calendar;
import java.util.Date;

/**
 * Serves as the step indicator's delegate and the delivery type view's listener. Both are
 * registered in onResume and cleared in onDestroyView, so callbacks arrive from the first resume
 * until the view is destroyed.
 */
public class CheckoutDeliveryFragment extends NavigationFragment
        implements CheckoutStepIndicator.StepSelectionDelegate, DeliveryTypeView.DeliveryTypeListener
{
    /**
     * Tag used only for the debug log lines written while the pickup map is set up.
     */
    private static final String TAG = CheckoutDeliveryFragment.class.getSimpleName();
    private ApplicationErrorView errorView;
    private ScrollView contentContainer;
    private TextView deliveryLabel;
    private DeliveryTypeView deliveryTypeView;

    private LinearLayout servicesContainer;
    private TextView serviceLabel;
    private SimpleButtonWithChevron serviceAddressButton;
    private CheckoutStepIndicator stepIndicator;
    private MaterialStandardButton continueButton;
    private DatePickerDialog datePickerDialog;
    private MapView mapView;
    /**
     * Created once in the constructor and never replaced, so the same model outlives view
     * recreation. It is also handed to the pickup list screen, which therefore works on this
     * fragment's basket state.
     */
    private final CheckoutBasketModel viewModel;
    private GoogleMap googleMap;
    private TextView centerTitle;
    private LinearLayout routeInformationContainer;
    private TextView routeLabel;
    private TextView routeText;
    /**
     * One instance for a 1dp-high, full-width line, reused by every divider that addServiceItem
     * appends.
     */
    private final LinearLayout.LayoutParams dividerLayoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, CoreUtils.dpToPx(1.0));
    private RelativeLayout pickupPointContainer;
    private View profileButton;
    /**
     * Created on the first multichannel error and then reused by all three error handlers that
     * show the multichannel dialog.
     */
    private CheckoutDialogListener dialogListener;
    private FrameLayout mapClickableContainer;
    /**
     * Holds the subscriptions from subscribeBasketUpdates and from basketObserver, so
     * onDestroyView can cancel them before the views they write to are gone.
     */
    private final CompositeDisposable disposables = new CompositeDisposable();

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        // attachToRoot is false because the fragment manager attaches the returned view itself.
        return inflater.inflate(R.layout.checkout_delivery_fragment, container, false);
    }

    @Override
    public void onViewCreated(final View view, Bundle savedInstanceState)
    {
        super.onViewCreated(view, savedInstanceState);

        // Every view is bound before any subscription starts, because the basket callbacks write
        // to the error view, delivery view, service views and continue button without null checks.
        bindErrorView();
        bindContentContainer();
        bindStepIndicator();
        bindContinueButton();
        // savedInstanceState is passed on because MapView needs its lifecycle forwarded, starting
        // with onCreate here and continuing in onResume, onPause and onDestroyView.
        bindMap(savedInstanceState);
        bindRouteViews();
        // Runs before the basket request so the model's loading state is settled first when the
        // view is rebuilt from the back stack.
        resumeCheckoutIfRestored();
        subscribeBasketUpdates();
    }

    private void resumeCheckoutIfRestored()
    {
        // Both conditions must hold: restoredFromBackStack comes from the superclass, and a
        // non-null basket id in the shared splitter means a basket is already in progress. On a
        // fresh open nothing happens here.
        if (restoredFromBackStack && BasketReviewSplitter.getInstance().getBasketId() != null)
        {
            viewModel.hideBasketLoading();
        }
    }

    private void bindErrorView()
    {
        errorView = (ApplicationErrorView) getSelfLayout().findViewById(R.id.checkout_delivery_fragment_error_view);
    }

    public CheckoutDeliveryFragment()
    {
        // The superclass flag is set in the constructor, so it is already true when the first
        // lifecycle callback runs.
        isCheckoutFragment = true;
        viewModel = new CheckoutBasketModel();
    }

    private void bindContentContainer()
    {
        contentContainer = (ScrollView) getSelfLayout().findViewById(R.id.checkout_delivery_fragment_content_container);
        // Resets the scroll position every time the view is bound, so a rebuilt view opens at the
        // top.
        contentContainer.scrollTo(0, 0);
        bindDeliveryViews();
        bindServiceViews();
    }

    private void bindMap(Bundle savedInstanceState)
    {
        pickupPointContainer = (RelativeLayout) getSelfLayout().findViewById(R.id.extras_pickup_point_container);
        mapClickableContainer = (FrameLayout) getSelfLayout().findViewById(R.id.checkout_delivery_fragment_map_clickable_container);
        mapView = (MapView) getSelfLayout().findViewById(R.id.checkout_delivery_mapview);
        // Creates the map view only. The GoogleMap object is fetched lazily in showPickupMap when
        // a pickup point first needs showing.
        mapView.onCreate(savedInstanceState);
        mapView.setDrawingCacheEnabled(true);
    }

    private void bindRouteViews()
    {
        routeInformationContainer = (LinearLayout) getSelfLayout().findViewById(R.id.checkout_delivery_fragment_route_information_container);

        routeLabel = (TextView) getSelfLayout().findViewById(R.id.checkout_delivery_fragment_route_label);
        routeLabel.setTypeface(FontManager.loadTypeface(FontManager.Font.Regular));

        routeText = (TextView) getSelfLayout().findViewById(R.id.checkout_delivery_fragment_route_text);
        routeText.setTypeface(FontManager.loadTypeface(FontManager.Font.Regular));
    }

    private void bindDeliveryViews()
    {
        deliveryLabel = (TextView) getSelfLayout().findViewById(R.id.checkout_delivery_fragment_delivery_label);
        deliveryLabel.setTypeface(FontManager.loadTypeface(FontManager.Font.Regular));

        deliveryTypeView = (DeliveryTypeView) getSelfLayout().findViewById(R.id.checkout_delivery_fragment_delivery_type_view);
    }

    private void bindServiceViews()
    {
        servicesContainer = (LinearLayout) getSelfLayout().findViewById(R.id.servicesContainer);
        serviceLabel = (TextView) getSelfLayout().findViewById(R.id.checkout_delivery_fragment_service_label);
        serviceLabel.setTypeface(FontManager.loadTypeface(FontManager.Font.Regular));

        serviceAddressButton = (SimpleButtonWithChevron) getSelfLayout().findViewById(R.id.checkout_delivery_fragment_service_address_button);
        // Lets a long installation address wrap onto as many lines as it needs instead of being
        // cut off.
        serviceAddressButton.setMaxLines(Integer.MAX_VALUE);
        serviceAddressButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                // Reads the input from the model on each click, so the address screen always gets
                // the model's current service-address input.
                AddressSuggestRepository.AddressProvider addressInput = viewModel.getServiceAddressInput();
                NavigationActivity.getInstance().showServiceAddress(addressInput);
            }
        });
    }

    private void bindStepIndicator()
    {
        stepIndicator = (CheckoutStepIndicator) getSelfLayout().findViewById(R.id.checkout_step_indicator);
        // Marks this screen as step 2. onStepSelected only reacts to step 1, which goes back to
        // the previous screen.
        stepIndicator.setStep(2);
    }

    private void bindContinueButton()
    {
        continueButton = (MaterialStandardButton) getSelfLayout().findViewById(R.id.checkout_delivery_fragment_continue_button);
        continueButton.setText("Продолжить");
        continueButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                CheckoutDeliveryFragment.this.onContinueClicked();
            }
        });
    }

    private void subscribeBasketUpdates()
    {
        // Marks the shared basket provider as needing a refresh before the request is made.
        NormalBasketDataProvider.getInstance().setBasketNeedsRefresh(true);

        // Results are delivered on the main thread because every callback touches views.
        viewModel.requestValidBasket()
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Observer<BasketDTO>()
                {
                    @Override
                    public void onSubscribe(Disposable d)
                    {
                        disposables.add(d);
                    }

                    @Override
                    public void onNext(BasketDTO basketDTO)
                    {
                        handleBasket(basketDTO);
                    }

                    @Override
                    public void onError(Throwable e)
                    {
                        // For a multichannel error the progress overlay is hidden, and the
                        // multichannel dialog is shown through the shared dialogListener. The
                        // continue button is then re-enabled and the model's basket reset, and the
                        // method returns. If there is no fragment manager, it falls through to the
                        // generic error path.
                        if (e instanceof MultiChannelException)
                        {
                            NavigationActivity.getInstance().hideProgressOverlay();
                            MultiChannelException multiChannelException = new MultiChannelException();
                            if (getFragmentManager() != null)
                            {
                                if (dialogListener == null)
                                {
                                    dialogListener = new CheckoutDialogListener();
                                }
                                BasketUtils.showMultiChannelDialog(multiChannelException, getFragmentManager(), dialogListener, null);

                                continueButton.enable();

                                if (viewModel != null)
                                {
                                    viewModel.resetBasket();
                                }
                                return;
                            }
                        }
                        // Any other failure shows the message in the error view and disables the
                        // delivery type view.
                        showErrorAndDisableDelivery(e.getMessage());
                    }

                    @Override
                    public void onComplete()
                    {
                        // empty
                    }

                    private void handleBasket(BasketDTO basket)
                    {
                        // Each basket emitted draws the service section and then opens another
                        // requestBasketState subscription through basketObserver. Two emissions
                        // would therefore produce two basket-state subscriptions.
                        showServices(basket);
                        subscribeDeliveryBasket();
                    }
                });

    }

    @Override
    public void onResume()
    {
        super.onResume();

        if (mapView != null)
        {
            // Forwards the resume to the map view, as MapView requires. showPickupMap also calls
            // it again when a pickup point appears.
            mapView.onResume();
        }

        if (deliveryTypeView != null)
        {
            // Registers this fragment for delivery option and step callbacks. onDestroyView clears
            // both again.
            deliveryTypeView.setDelegate(this);
        }

        if (stepIndicator != null)
        {
            stepIndicator.setDelegate(this);
        }
    }

    @Override
    public void onDestroyView()
    {
        super.onDestroyView();

        // Cancels the tracked subscriptions first, so no basket callback reaches views that are
        // being torn down.
        disposables.clear();

        if (mapView != null)
        {
            mapView.onDestroy();
            // mapView and googleMap are both cleared, so after the view is recreated showPickupMap
            // requests a fresh map through getMapAsync.
            mapView = null;
        }
        googleMap = null;

        if (deliveryTypeView != null)
        {
            deliveryTypeView.setDelegate(null);
        }

        if (stepIndicator != null)
        {
            stepIndicator.setDelegate(null);
        }
    }

    @Override
    protected NavigationBarMode setNavigationBarMode()
    {
        return NavigationBarMode.TopView;
    }

    @Override
    protected View getLeftItem()
    {
        // Tablets keep the superclass navigation items. Phones get a back button, a title and a
        // profile button, and the other slots are left empty.
        return CoreUtils.isTablet() ? super.getLeftItem() : buildBackButton();
    }

    @Override
    protected View getSecondLeftItem()
    {
        return CoreUtils.isTablet() ? super.getSecondLeftItem() : null;
    }

    @Override
    protected View getCenterItem()
    {
        if (CoreUtils.isTablet())
        {
            return super.getCenterItem();
        }
        else
        {
            // Kept in a field so basketObserver can later add the current and total order counters
            // to this title. On tablets it stays null and the counter update is skipped.
            centerTitle = (TextView)(buildTextView("Оформление заказа"));
            return centerTitle;
        }
    }

    @Override
    protected View getRightItem()
    {
        return CoreUtils.isTablet() ? super.getRightItem() : null;
    }

    @Override
    protected View getSecondRightItem()
    {
        if (CoreUtils.isTablet())
        {
            return super.getSecondRightItem();
        }
        else
        {
            profileButton = buildProfileButton();

            profileButton.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View v)
                {
                    // With a basket id present in the splitter, the profile opens only after the
                    // model's basket loading emits or fails. Either outcome opens it. Without a
                    // basket id it opens at once.
                    if (BasketReviewSplitter.getInstance().getBasketId() != null)
                    {
                        viewModel.observeBasketLoading()
                                .observeOn(AndroidSchedulers.mainThread())
                                .subscribe(new Observer<BasketDTO>()
                                {

                                    @Override
                                    public void onSubscribe(Disposable d)
                                    {
                                        // empty
                                    }

                                    @Override
                                    public void onNext(BasketDTO basketDTO)
                                    {
                                        handleBasket(basketDTO);
                                    }

                                    @Override
                                    public void onError(Throwable e)
                                    {
                                        NavigationActivity.getInstance().showProfile(false, false, null);
                                    }

                                    @Override
                                    public void onComplete()
                                    {
                                        // empty
                                    }

                                    private void handleBasket(BasketDTO basket)
                                    {
                                        NavigationActivity.getInstance().showProfile(false, false, null);
                                    }
                                });
                    }
                    else
                    {
                        NavigationActivity.getInstance().showProfile(false, false, null);
                    }
                }
            });

            return profileButton;
        }
    }

    @Override
    public void onPickupSelected(PickupPointDTO pickupPoint)
    {
        // An error is shown only when no pickup point was passed and the view's pickup secondary
        // text is exactly a single dash. Any other case opens the pickup list with this fragment's
        // model.
        if (pickupPoint == null && deliveryTypeView.getPickupsSecondaryText() != null && deliveryTypeView.getPickupsSecondaryText().equals("-"))
        {
            showErrorAndDisableDelivery("Для данного товара нет доступных точек самовывоза");
        }
        else
        {
            // Passes this fragment's view model, so the pickup screen updates the same basket
            // state this screen later reads.
            NavigationActivity.getInstance().showPickups(viewModel, null, false, true);
        }
    }

    @Override
    public void onDeliverySelected(String deliveryAddress)
    {
        // Same rule as onPickupSelected: a null address together with a dash as the delivery
        // secondary text means no delivery is available. Otherwise the address screen opens with
        // the model's delivery-address input.
        if (deliveryAddress == null && deliveryTypeView.getDeliverySecondaryText() != null && deliveryTypeView.getDeliverySecondaryText()
                .equals("-"))
        {
            showErrorAndDisableDelivery("Для данного товара доставка недоступна");
        }
        else
        {
            AddressSuggestRepository.AddressProvider addressInput = viewModel.getDeliveryAddressInput();
            NavigationActivity.getInstance().showServiceAddress(addressInput);
        }
    }

    @Override
    public void onDateSelected(Calendar[] disabledDates, Date deliveryDate)
    {
        Date today = new Date();
        Date selectedDate;
        if (deliveryDate == null)
        {
            // Picks the date the dialog opens on. A passed delivery date wins. Otherwise the first
            // entry of disabledDates is used, or today if the array is empty. For example, with no
            // delivery date and an empty array the picker opens on today.
            selectedDate = disabledDates.length > 0 && (disabledDates[0].getTime() != null) ? disabledDates[0].getTime() : today;
        }
        else
        {
            selectedDate = deliveryDate;
        }

        Calendar selectedCalendar = Calendar.getInstance();
        selectedCalendar.setTime(selectedDate);
        // The preselected year, month and day come from the same Calendar fields that the listener
        // below writes back, so month indexing is identical in both directions.
        datePickerDialog = DatePickerDialog.newInstance(new DatePickerDialog.OnDateSetListener()
        {
            @Override
            public void onDateSet(DatePickerDialog datePickerDialog, int year, int monthOfYear, int dayOfMonth)
            {
                Calendar selected = Calendar.getInstance();
                selected.set(year, monthOfYear, dayOfMonth);

                // Only year, month and day are overwritten, so the date sent to the model carries
                // the current time of day.
                Calendar date = Calendar.getInstance();
                date.set(Calendar.YEAR, year);
                date.set(Calendar.MONTH, monthOfYear);
                date.set(Calendar.DAY_OF_MONTH, dayOfMonth);
                // The delivery view is locked and its date button and the continue button show
                // progress until basketObserver answers. updateBasket re-enables them on success,
                // and onError clears the date button's progress state.
                CheckoutDeliveryFragment.this.deliveryTypeView.setEnabled(false);
                CheckoutDeliveryFragment.this.deliveryTypeView.setDeliveryDateButtonInProgressState(true);
                CheckoutDeliveryFragment.this.continueButton.showLoading();

                viewModel.selectDeliveryDate(date.getTime())
                        .observeOn(AndroidSchedulers.mainThread())
                        .subscribe(CheckoutDeliveryFragment.this.basketObserver);
            }
        }, selectedCalendar.get(Calendar.YEAR), selectedCalendar.get(Calendar.MONTH), selectedCalendar.get(Calendar.DAY_OF_MONTH));
        // The array named disabledDates is passed as the selectable days, so the picker lets the
        // user choose only those dates.
        datePickerDialog.setSelectableDays(disabledDates);

        datePickerDialog.setVersion(DatePickerDialog.Version.VERSION_1);
        // 2 equals Calendar.MONDAY in java.util.Calendar, so weeks in the picker start on Monday.
        datePickerDialog.setFirstDayOfWeek(2);


        // Shown through the activity's fragment manager under the dialog's class name as its tag.
        datePickerDialog.show(NavigationActivity.getInstance().getFragmentManager(), DatePickerDialog.class.getSimpleName());
    }

    @Override
    public void onPause()
    {
        super.onPause();

        if (datePickerDialog != null)
        {
            // The picker is dismissed on every pause, so after returning the user reopens it
            // through onDateSelected.
            datePickerDialog.dismiss();
        }

        if (mapView != null)
        {
            mapView.onPause();
        }
    }

    @Override
    public void onIntervalSelected(DeliveryIntervalDTO selectedInterval)
    {
        // Sends the chosen interval to the model and routes the resulting basket through
        // basketObserver, the same path used by date changes.
        viewModel.selectDeliveryInterval(selectedInterval)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(CheckoutDeliveryFragment.this.basketObserver);
    }

    @Override
    public void onBack()
    {
        final CheckoutDeliveryFragment self = this;

        viewModel.confirmBasket()
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Observer<BasketDTO>()
                {
                    @Override
                    public void onSubscribe(Disposable d)
                    {
                        // Before any result arrives, the delivery view is disabled and reset and
                        // the pickup map is hidden. updateBasket re-enables the view on success,
                        // and onError re-enables it on failure.
                        self.deliveryTypeView.setEnabled(false);
                        self.deliveryTypeView.resetState();
                        self.pickupPointContainer.setVisibility(View.GONE);
                    }

                    @Override
                    public void onNext(BasketDTO basketDTO)
                    {
                        handleBasket(basketDTO);
                    }

                    @Override
                    public void onError(Throwable e)
                    {
                        showErrorView(e.getMessage());
                        self.deliveryTypeView.setEnabled(true);
                    }

                    @Override
                    public void onComplete()
                    {
                        // empty
                    }

                    private void handleBasket(BasketDTO basket)
                    {
                        // The basket is drawn first. A basket that carries an error is then sent
                        // to onError, so the error message replaces the error view that
                        // updateBasket has just hidden.
                        updateBasket(basket);
                        if (basket.error != null)
                        {
                            onError(basket.error);
                        }
                    }
                });
    }

    @Override
    public void onStepSelected(int step)
    {
        // Only step 1 is handled, by navigating back. Any other step number is ignored.
        switch (step)
        {
            case 1 :
                NavigationActivity.getInstance().goBack();
                break;
        }
    }

    private void subscribeDeliveryBasket()
    {
        // Subscribes basketObserver to the model's basket state. Its onSubscribe adds the
        // subscription to disposables and starts the continue button's loading state.
        viewModel.requestBasketState()
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(basketObserver);
    }

    /**
     * Shared by subscribeDeliveryBasket, the date picker and interval selection. Every basket
     * change from these paths goes through this one handler.
     */
    private Observer<BasketDTO> basketObserver = new Observer<BasketDTO>()
    {
        @Override
        public void onSubscribe(Disposable d)
        {
            // Each subscription is tracked so onDestroyView can cancel it. The continue button
            // stays in its loading state until updateBasket or onError enables it again.
            disposables.add(d);
            continueButton.showLoading();
        }

        @Override
        public void onNext(BasketDTO basketDTO)
        {
            handleBasket(basketDTO);
        }

        @Override
        public void onError(Throwable e)
        {
            if (e instanceof MultiChannelException)
            {
                NavigationActivity.getInstance().hideProgressOverlay();
                MultiChannelException multiChannelException = new MultiChannelException();
                if (getFragmentManager() != null)
                {
                    if (dialogListener == null)
                    {
                        dialogListener = new CheckoutDialogListener();
                    }
                    BasketUtils.showMultiChannelDialog(multiChannelException, getFragmentManager(), dialogListener, null);

                    continueButton.enable();

                    if (viewModel != null)
                    {
                        viewModel.resetBasket();
                    }
                    return;
                }
            }
            // After the error is shown, the continue button is enabled again and all four
            // in-progress states of the delivery view are cleared, so a failed request leaves no
            // spinner running.
            showErrorAndDisableDelivery(e.getMessage());

            continueButton.enable();
            deliveryTypeView.setPickupButtonInProgressState(false);
            deliveryTypeView.setDeliveryButtonInProgressState(false);
            deliveryTypeView.setDeliveryIntervalButtonInProgressState(false);
            deliveryTypeView.setDeliveryDateButtonInProgressState(false);
        }

        @Override
        public void onComplete()
        {
            // empty
        }

        private void handleBasket(BasketDTO basket)
        {
            // The counter is added only when the splitter reports a positive total. For example,
            // with current index 2 and total 3 the title gets "(2 из 3)" appended. A total of 0
            // leaves the title unchanged.
            if (centerTitle != null && BasketReviewSplitter.getInstance().getTotal() > 0)
            {
                centerTitle.setText("Оформление заказа (" + BasketReviewSplitter.getInstance().getCurrentIndex() +
                        " из " + BasketReviewSplitter.getInstance().getTotal() + ")");
            }

            // updateBasket hides the error view and enables the controls. A basket error is then
            // sent to onError, which shows the error view again and disables the delivery view.
            updateBasket(basket);

            if (basket.error != null)
            {
                onError(basket.error);
            }
        }
    };

    private void showErrorAndDisableDelivery(final String errorText)
    {
        showErrorView(errorText);

        // Disables the delivery view but leaves the continue button alone. Callers that need the
        // button enabled do that themselves.
        deliveryTypeView.setEnabled(false);
    }

    private void updateBasket(BasketDTO basket)
    {
        // Clears any earlier error, redraws delivery options and services, then unlocks the
        // delivery view and continue button. Callers rely on this to end the loading states they
        // started.
        hideErrorView();
        bindDeliveryOptions(basket);
        showServices(basket);
        deliveryTypeView.setEnabled(true);
        continueButton.enable();
    }

    private void bindDeliveryOptions(BasketDTO basketDTO)
    {
        if (basketDTO != null)
        {
            // In the checks below, a pickup count of zero or less is treated as no pickup points,
            // and a negative minimum delivery price as no priced delivery.
            final int pickupsCount = basketDTO.getPickupPointsCount();
            final int deliveryCost = basketDTO.getDeliveryMinPrice();
            final String pickupAddress = basketDTO.getPickupAddress();
            final String deliveryAddress = basketDTO.getDeliveryAddress();

            // A chosen pickup address takes priority over a delivery address. The count and price
            // buttons are shown only when neither has been chosen yet.
            if (pickupAddress != null)
            {
                deliveryTypeView.setPickupData(basketDTO.getPickupPoint());
                deliveryTypeView.setEnabled(true);
                deliveryTypeView.setVisibility(View.VISIBLE);
            }
            else if (deliveryAddress != null)
            {
                deliveryTypeView.setDeliveryData(basketDTO);
                deliveryTypeView.setEnabled(true);
                deliveryTypeView.setVisibility(View.VISIBLE);
            }
            else
            {
                // Example: 0 pickups and a price of -1 show the missing-data error and hide the
                // view. 3 pickups and a price of -1 show the pickup button with 3 and the delivery
                // button without a price.
                if (pickupsCount <= 0 && deliveryCost < 0)
                {
                    showErrorView("Отсутствуют данные о доставке и самовывозе");
                    deliveryTypeView.setVisibility(View.GONE);
                }
                else
                {
                    if (pickupsCount > 0)
                    {
                        deliveryTypeView.showPickupButton(pickupsCount);
                    }
                    else
                    {
                        deliveryTypeView.showPickupButtonWithoutPrice();
                    }

                    if (deliveryCost >= 0)
                    {
                        deliveryTypeView.showDeliveryButton(deliveryCost);
                    }
                    else
                    {
                        deliveryTypeView.showDeliveryButtonWithoutPrice();
                    }

                    deliveryTypeView.setEnabled(true);
                    deliveryTypeView.setVisibility(View.VISIBLE);
                }
            }

            // Runs on every branch, so the map appears only for a chosen pickup point and is
            // hidden otherwise.
            showPickupMap(pickupAddress, basketDTO.getPickupPoint());
        }
    }

    private void showPickupMap(String pickupAddress, final PickupPointDTO pickupPoint)
    {
        // The map is shown only when both the address and the point are present. If mapView is
        // already null, nothing changes.
        if (pickupAddress != null && pickupPoint != null)
        {
            if (mapView != null)
            {
                // The map view is resumed here as well as in onResume, because this may run after
                // the map was not yet needed.
                mapView.onResume();

                pickupPointContainer.setVisibility(View.VISIBLE);
                // The map itself has gestures and clicks turned off. Taps are handled by this
                // container, which opens the full map for the same pickup point.
                mapClickableContainer.setOnClickListener(new View.OnClickListener()
                {
                    @Override
                    public void onClick(View v)
                    {
                        NavigationActivity.getInstance().showPickupFullMap(pickupPoint);
                    }
                });

                if (googleMap == null)
                {
                    // A map is requested only once per view. Later calls reuse googleMap and just
                    // redraw the marker.
                    mapView.setClickable(false);
                    mapView.getMapAsync(new OnMapReadyCallback()
                    {
                        @Override
                        public void onMapReady(GoogleMap googleMap)
                        {
                            try
                            {
                                CheckoutDeliveryFragment.this.googleMap = googleMap;

                                CheckoutDeliveryFragment.this.googleMap.setMapType(GoogleMap.MAP_TYPE_NORMAL);
                                CheckoutDeliveryFragment.this.googleMap.setMyLocationEnabled(false);
                                CheckoutDeliveryFragment.this.googleMap.getUiSettings().setMyLocationButtonEnabled(false);
                                CheckoutDeliveryFragment.this.googleMap.getUiSettings().setZoomControlsEnabled(false);
                                CheckoutDeliveryFragment.this.googleMap.getUiSettings().setMapToolbarEnabled(false);
                                CheckoutDeliveryFragment.this.googleMap.getUiSettings().setAllGesturesEnabled(false);

                                // Any exception during configuration, initialization or marker
                                // placement is caught. The catch hides the whole pickup container
                                // and shows a snackbar instead.
                                MapsInitializer.initialize(AppContextHolder.context);

                                showPickupMarker(pickupPoint);

                            }
                            catch(Exception ex)
                            {
                                pickupPointContainer.setVisibility(View.GONE);
                                CoreUtils.logDebug(TAG, "Exception!!!! " + ex.getLocalizedMessage());
                                CoreUtils.showSnackbar("Невозможно проинициализировать карту");
                            }
                        }
                    });
                }
                else
                {
                    CoreUtils.logDebug(TAG, "MAP!=null!!!!");
                    // The map is already available, so the marker is replaced right away.
                    showPickupMarker(pickupPoint);
                }

                // Route text is updated on both branches, whether or not the map has finished
                // loading.
                showRouteText(pickupPoint);
            }
        }
        else
        {
            pickupPointContainer.setVisibility(View.GONE);
        }
    }

    private void showRouteText(PickupPointDTO pickupPoint)
    {
        // The route block is visible only for non-empty pedestrian route text. Null and empty text
        // both hide it.
        if (pickupPoint.pedestrainRouteText != null && !pickupPoint.pedestrainRouteText.isEmpty())
        {
            routeInformationContainer.setVisibility(View.VISIBLE);
            routeText.setText(pickupPoint.pedestrainRouteText);
        }
        else
        {
            routeInformationContainer.setVisibility(View.GONE);
        }
    }

    private void showPickupMarker(PickupPointDTO pickupPoint)
    {
        if (googleMap != null)
        {
            // Does nothing until the map is ready, and the async callback calls it again once the
            // map is ready. Clearing first keeps exactly one marker on the map.
            googleMap.clear();
            LatLngBounds.Builder builder = new LatLngBounds.Builder();

            LatLng pickupLatLng = new LatLng(pickupPoint.latitude, pickupPoint.longitude);
            int markerIconResource = PickupPointsAdapter.getMarkerIcon(pickupPoint);

            Marker marker = googleMap.addMarker(new MarkerOptions().position(pickupLatLng).icon(BitmapDescriptorFactory.fromResource(markerIconResource)));
            marker.setPosition(pickupLatLng);

            builder.include(pickupLatLng);

            // The camera is centered on the pickup point at zoom level 11 without animation.
            googleMap.moveCamera(CameraUpdateFactory.newLatLngZoom(pickupLatLng, 11));
        }
    }

    private void showServices(BasketDTO basketDTO)
    {
        // With no basket, or a basket without services, the label and address button are hidden
        // and the service list is emptied.
        if (basketDTO != null && basketDTO.hasServices())
        {

            // An empty or null service address shows the prompt to enter an installation address
            // instead.
            if (basketDTO.serviceAddress != null && !basketDTO.serviceAddress.equals(""))
            {
                serviceAddressButton.setMainText(basketDTO.serviceAddress);
            }
            else
            {
                serviceAddressButton.setMainText("Укажите адрес установки");
            }

            serviceLabel.setVisibility(View.VISIBLE);
            serviceAddressButton.setVisibility(View.VISIBLE);

            // The list is rebuilt from scratch on every call, so repeated basket updates do not
            // duplicate rows.
            servicesContainer.removeAllViews();
            for (BasketItemDTO item : basketDTO.items)
            {
                if (item.services != null && item.services.size() > 0)
                {
                    for (BasketServiceDTO service : item.services)
                    {
                        addServiceItem(service);
                    }
                }
            }
            // The basket-level service margin, when present, is added after all item services as
            // the last row.
            if (basketDTO.serviceMargin != null)
            {
                addServiceItem(basketDTO.serviceMargin);
            }
        }
        else
        {
            serviceLabel.setVisibility(View.GONE);
            serviceAddressButton.setVisibility(View.GONE);
            servicesContainer.removeAllViews();
        }
    }

    private void addServiceItem(BasketServiceDTO service)
    {
        // Each service row is followed by a divider, including the last one.
        UpdatedBasketListItem itemView = new UpdatedBasketListItem(AppContextHolder.context, service, UpdatedBasketListItem.Mode.CHECKOUT_DELIVERY, false);
        servicesContainer.addView(itemView);

        View divider = new View(AppContextHolder.context);
        divider.setBackgroundColor(ContextCompat.getColor(AppContextHolder.context, R.color.light_lines_color));
        // Every divider reuses the same layout params instance defined as a field.
        divider.setLayoutParams(dividerLayoutParams);
        servicesContainer.addView(divider);
    }

    private void onContinueClicked()
    {
        // Validates the checkout before moving on. On success the payment screen opens. On failure
        // the error is shown and the button is re-enabled.
        viewModel.validateCheckout()
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Observer<BasketDTO>()
                {
                    @Override
                    public void onSubscribe(Disposable d)
                    {
                        hideErrorView();
                        continueButton.showLoading();
                    }

                    @Override
                    public void onNext(BasketDTO basketDTO)
                    {
                        handleBasket(basketDTO);
                    }

                    @Override
                    public void onError(Throwable e)
                    {
                        if (e instanceof MultiChannelException)
                        {
                            NavigationActivity.getInstance().hideProgressOverlay();
                            MultiChannelException multiChannelException = new MultiChannelException();
                            if (getFragmentManager() != null)
                            {
                                if (dialogListener == null)
                                {
                                    dialogListener = new CheckoutDialogListener();
                                }
                                BasketUtils.showMultiChannelDialog(multiChannelException, getFragmentManager(), dialogListener, null);

                                continueButton.enable();

                                if (viewModel != null)
                                {
                                    viewModel.resetBasket();
                                }
                                return;
                            }
                        }
                        showErrorView(e.getMessage());
                        continueButton.enable();
                    }

                    @Override
                    public void onComplete()
                    {
                        // empty
                    }

                    private void handleBasket(BasketDTO basket)
                    {
                        // Checkout step 2 is reported to analytics before the payment screen
                        // opens.
                        AnalyticsHelper.trackCheckout(basket, false, 2);
                        NavigationActivity.getInstance().showCheckoutPayment();
                    }
                });
    }

    private void showErrorView(final String errorText)
    {
        errorView.setText(errorText);
        errorView.setVisibility(View.VISIBLE);
        // Scrolls the content back to the top whenever an error is shown.
        contentContainer.scrollTo(0, 0);
    }

    private void hideErrorView()
    {
        errorView.setVisibility(View.GONE);
    }

    /**
     * Handles the multichannel dialog buttons. Both buttons dismiss the dialog, and only the
     * positive one can navigate.
     */
    private class CheckoutDialogListener extends EmptyDialogListener
    {
        @Override
        public void positiveButtonClicked(CustomDialogFragment dialog)
        {
            dialog.dismiss();

            // Navigates only when the positive button's text equals "Ок". Any other positive label
            // just dismisses.
            if ("Ок".equals(dialog.getPositiveButtonText()))
            {
                // With flags 0 the back stack is popped down to the basket fragment's entry, and
                // that entry itself stays, so the user returns to the basket screen.
                CheckoutDeliveryFragment.this.getActivity().getSupportFragmentManager().popBackStackImmediate(NewBasketFragment.class.getCanonicalName(), 0);

            }
        }

        @Override
        public void negativeButtonClicked(CustomDialogFragment dialog)
        {
            dialog.dismiss();
        }
    }
}
