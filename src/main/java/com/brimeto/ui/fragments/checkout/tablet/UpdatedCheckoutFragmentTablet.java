/*
 * Coordinates a two-pane tablet checkout. Two child fragments sit in a left and a right
 * placeholder and are obtained through CheckoutFragmentNavigator. This fragment answers their
 * callbacks by issuing basket, payment and contacts requests through CheckoutTabletRepository.
 * Each request is observed on the Android main thread, and its result goes back into one or both
 * children, switching their buttons between progress, enabled and error states. Startup runs
 * through onViewCreated, which binds views, resolves the children and loads the basket and then
 * the contacts; onDestroyView nulls the child references, while the saved step, the contacts and
 * the repository stay with the fragment instance across view recreation.
 */
package com.brimeto.ui.fragments.checkout.tablet;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.brimeto.BasketUtils;
import com.brimeto.R;
import com.brimeto.core.AnalyticsHelper;
import com.brimeto.core.CoreUtils;
import com.brimeto.core.FontManager;
import com.brimeto.newCore.dataProviders.BaseBasketDataProvider;
import com.brimeto.newCore.dataProviders.NormalBasketDataProvider;
import com.brimeto.newCore.dataTransferObjects.BasketDTO;
import com.brimeto.newCore.dataTransferObjects.CheckoutPaymentFragmentDTO;
import com.brimeto.newCore.dataTransferObjects.ContactsDataDTO;
import com.brimeto.newCore.dataTransferObjects.DeliveryIntervalDTO;
import com.brimeto.newCore.dataTransferObjects.PickupPointDTO;
import com.brimeto.newCore.exceptions.MultiChannelException;
import com.brimeto.newCore.exceptions.UnauthorizedUserException;
import com.brimeto.ui.activities.NavigationActivity;
import com.brimeto.ui.customViews.StandardButton;
import com.brimeto.ui.fragments.CustomDialogFragment;
import com.brimeto.ui.fragments.EmptyDialogListener;
import com.brimeto.ui.fragments.NavigationFragment;
import com.brimeto.ui.fragments.basket.ApplicationErrorView;
import com.brimeto.ui.fragments.basket.newBasket.BasketReviewSplitter;
import com.brimeto.ui.fragments.basket.newBasket.NewBasketFragment;
import com.brimeto.ui.fragments.checkout.AddressSuggestRepository;
import com.brimeto.ui.fragments.checkout.NewPickupsFragment;
import com.wdullaer.materialdatetimepicker.date.DatePickerDialog;

import io.reactivex.ObservableSource;
import io.reactivex.Observer;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.annotations.NonNull;
import io.reactivex.disposables.Disposable;
import io.reactivex.functions.Function;

import java.util.Calendar;
import java.util.Date;

/**
 * Implements the callback interfaces of the pickup list, the order summary fragment and the order
 * form fragment, so all three report user actions to this one container.
 */
public class UpdatedCheckoutFragmentTablet extends NavigationFragment implements NewPickupsFragment.AddressPickListener,
        UpdatedCheckoutFragmentTabletOrderFragment.OrderActionListener, UpdatedCheckoutTabletMakeOrderFragment.OrderListener {

    /**
     * Tag for CoreUtils.logDebug in the cash-payment branch of onSubmitOrder.
     */
    private static final String logTag = UpdatedCheckoutFragmentTablet.class.getSimpleName();
    /**
     * Made visible by bindProgressBar and by every loadBasket subscription. Hidden again when that
     * request emits or fails.
     */
    private FrameLayout progressBarContainer;
    /**
     * Holds the error text, the back button, the title and the refresh button. showCriticalError
     * makes it visible, and loadBasket hides it again on subscribe and on success.
     */
    private FrameLayout criticalStateContainer;
    /**
     * Hosts both child placeholders. It is hidden while the basket loads and in the critical
     * state, and shown once the basket arrives.
     */
    private LinearLayout mainContainer;
    /**
     * Set by resolveChildFragments in onViewCreated and set to null in onDestroyView. Asynchronous
     * handlers read this field when they run, which is why most of them check it for null first.
     */
    private UpdatedCheckoutFragmentTabletOrderFragment orderFragment;
    /**
     * Same lifecycle as orderFragment: resolved in onViewCreated and nulled in onDestroyView, and
     * onDestroyView reads its step and contacts just before dropping it.
     */
    private UpdatedCheckoutTabletMakeOrderFragment makeOrderFragment;
    /**
     * Created in setUpFragmentPlaceholders with both placeholder ids and the child fragment
     * manager. It supplies both children and performs each screen switch the callbacks request:
     * pickups, addresses, map, bonus confirmation and back-stack clearing.
     */
    private CheckoutFragmentNavigator fragmentSwitcher;
    /**
     * Form step recorded in onDestroyView. It starts at -1 and is handed back to the form through
     * setCurrentStep when contacts are fetched after the view is recreated.
     */
    private int checkoutStep = -1;
    private FrameLayout leftPlaceholder;
    private FrameLayout rightPlaceholder;
    /**
     * Lives in the critical state container. showCriticalError relabels it and makes it retry the
     * basket load.
     */
    private StandardButton makeOrderButton;
    private ApplicationErrorView criticalErrorView;
    /**
     * Contacts kept across view recreation. They are filled from the form in onDestroyView and
     * from a returned basket by applyBasket or the card-payment redirect. When non-null,
     * loadContactsIfMissing hands them to the form instead of fetching again.
     */
    private ContactsDataDTO contactsData;
    private ImageView navbarBackButton;
    private TextView navbarTitle;
    /**
     * Created the first time a multi-channel error needs a dialog and reused by later
     * multi-channel dialogs. The unauthorized dialog in onSubmitOrder gets a fresh instance
     * instead.
     */
    private UpdatedCheckoutFragmentTablet.OkCancelDialogListener dialogListener;
    /**
     * Last picker opened by onDateSelected, kept so onPause can dismiss it.
     */
    private DatePickerDialog datePickerDialog;

    /**
     * Request phase handed to the children's state methods: IN_PROGRESS when a request subscribes,
     * DATA_FETCHED with its result and ERROR when it fails.
     */
    public static enum State {
        UNDEFINED, ERROR, DATA_FETCHED, IN_PROGRESS
    }

    /**
     * Serves the multi-channel and unauthorized dialogs. Both buttons dismiss the dialog first,
     * and the positive one then leaves checkout for a screen chosen by the dialog's positive
     * button text.
     */
    private class OkCancelDialogListener extends EmptyDialogListener {

        @Override
        public void positiveButtonClicked(CustomDialogFragment dialog) {
            dialog.dismiss();
            // A positive label equal to "Ок" returns to the basket. Any other label opens the
            // profile screen.
            if ("Ок".equals(dialog.getPositiveButtonText())) {
                // 1: pop the basket entry inclusively
                getActivity().getSupportFragmentManager().popBackStackImmediate(NewBasketFragment.class.getCanonicalName(), 1);
                // The pop is immediate, so the basket entry and everything above it are already
                // gone from the back stack when showBasket is called.
                NavigationActivity.getInstance().showBasket();
            } else {
                NavigationActivity.getInstance().showProfile(true, false, null);
            }
        }

        @Override
        public void negativeButtonClicked(CustomDialogFragment dialog) {
            // The negative button only closes the dialog and leaves checkout as it was.
            dialog.dismiss();
        }
    }

    /**
     * Created with the fragment instance rather than in onViewCreated. The same repository object
     * therefore serves every request before and after the view is recreated, and clearBasket calls
     * act on it.
     */
    private CheckoutTabletRepository checkoutProvider = new CheckoutTabletRepository();

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflated without attaching. The child views are looked up later in onViewCreated through
        // getSelfLayout.
        return inflater.inflate(R.layout.updated_checkout_fragment_tablet, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Hides the bottom navigation and the right panel and blocks navigation clicks while
        // checkout is shown. onDestroyView re-enables the clicks.
        NavigationActivity.getInstance().setBottomNavVisible(false);

        NavigationActivity.getInstance().hideRightPanel();
        NavigationActivity.getInstance().disableNavigationClicks();

        // Order matters here. The containers must be bound before loadBasket, whose onSubscribe
        // toggles their visibility, and setUpFragmentPlaceholders must resolve both children
        // before loadBasket sets listeners on them; otherwise those calls hit null fields.
        bindProgressBar();
        bindMainContainer();
        bindCriticalStateViews();
        setUpFragmentPlaceholders();
        loadBasket();
        // ADJUST_RESIZE makes the window shrink above the soft keyboard while checkout is on
        // screen. onDestroyView switches back to ADJUST_PAN.
        NavigationActivity.getInstance().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
    }

    private void bindProgressBar() {
        progressBarContainer = getSelfLayout().findViewById(R.id.updated_checkout_fragment_tablet_progress_bar_container);
        // Visible straight away, before the basket request subscribes.
        progressBarContainer.setVisibility(View.VISIBLE);
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // The step and contacts are read from the form before the references are dropped, so they
        // survive into the next onViewCreated. This needs makeOrderFragment to have been resolved
        // in onViewCreated.
        checkoutStep = makeOrderFragment.getCurrentStep();
        contactsData = makeOrderFragment.collectContactsData();
        // Once both children are null, late results reaching a null-checking handler skip their UI
        // updates.
        makeOrderFragment = null;
        orderFragment = null;
        NavigationActivity.getInstance().enableNavigationClicks();
        NavigationActivity.getInstance().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN);
    }

    @Override
    protected NavigationBarMode setNavigationBarMode() {
        return null;
    }

    private void bindMainContainer() {
        mainContainer = getSelfLayout().findViewById(R.id.updated_checkout_fragment_tablet_main_container_with_fragments);
    }

    private void bindCriticalStateViews() {
        criticalStateContainer = getSelfLayout().findViewById(R.id.updated_checkout_fragment_tablet_critical_state_container);
        makeOrderButton = getSelfLayout().findViewById(R.id.updated_checkout_fragment_tablet_make_order_button);
        criticalErrorView = getSelfLayout().findViewById(R.id.updated_checkout_fragment_tablet_critical_error);

        // Back button and title shown with the critical error. The button navigates back through
        // the activity, the same way onBackPressed does.
        navbarBackButton = getSelfLayout().findViewById(R.id.updated_checkout_fragment_tablet_critical_state_pseudo_navbar_back_button);
        navbarBackButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                NavigationActivity.getInstance().goBack();
            }
        });
        navbarTitle = getSelfLayout().findViewById(R.id.updated_checkout_fragment_tablet_critical_state_pseudo_navbar_title);
        navbarTitle.setTypeface(FontManager.loadTypeface(FontManager.Font.Regular));
    }

    private void setUpFragmentPlaceholders() {
        // The navigator gets both placeholder ids and the child fragment manager, so the children
        // and each later screen it shows live inside this fragment's view.
        fragmentSwitcher = new CheckoutFragmentNavigator(R.id.updated_checkout_fragment_tablet_left_placeholder, R.id.updated_checkout_fragment_tablet_right_placeholder, getChildFragmentManager());
        leftPlaceholder = getSelfLayout().findViewById(R.id.updated_checkout_fragment_tablet_left_placeholder);
        rightPlaceholder = getSelfLayout().findViewById(R.id.updated_checkout_fragment_tablet_right_placeholder);
        resolveChildFragments();
    }

    private void resolveChildFragments() {
        // Both children come from the navigator. loadBasket and onDestroyView dereference them
        // without checks afterwards.
        makeOrderFragment = fragmentSwitcher.getMakeOrderFragment();
        orderFragment = fragmentSwitcher.getOrderFragment();
    }

    private void loadBasket() {
        // Listeners go onto both children before the request starts. Retries and applyBasket run
        // this again, which just sets the same listener.
        makeOrderFragment.setOrderListener(UpdatedCheckoutFragmentTablet.this);
        orderFragment.setActionListener(UpdatedCheckoutFragmentTablet.this);
        // Observing on the main thread is needed because each handler changes views. Every request
        // in this class follows the same pattern.
        checkoutProvider.fetchBasket().observeOn(AndroidSchedulers.mainThread()).subscribe(new Observer<BasketDTO>() {
            @Override
            public void onSubscribe(Disposable d) {
                // Each subscription resets the screen to the loading layout, including retries
                // from the critical state and reloads from applyBasket.
                progressBarContainer.setVisibility(View.VISIBLE);
                criticalStateContainer.setVisibility(View.GONE);
                mainContainer.setVisibility(View.GONE);
            }

            @Override
            public void onNext(BasketDTO value) {
                progressBarContainer.setVisibility(View.GONE);
                criticalStateContainer.setVisibility(View.GONE);
                mainContainer.setVisibility(View.VISIBLE);

                // Only a non-null, empty item list counts as empty: it shows a snackbar and leaves
                // the children untouched. A null list falls to the else branch and is shown like
                // any other basket. Example: items = [] gives the snackbar; items = null calls
                // showBasket.
                if (value.items != null && value.items.isEmpty()) {
                    CoreUtils.showSnackbar("Корзина пуста");
                } else {
                    // One null check covers both children because onDestroyView clears them
                    // together. A result arriving after teardown is dropped.
                    if (orderFragment != null) {
                        orderFragment.setActionListener(UpdatedCheckoutFragmentTablet.this);
                        orderFragment.showBasket(value);
                        makeOrderFragment.onBasketUpdated(value);
                        // Contacts are requested after a non-empty basket has been shown. An empty
                        // basket or a failed request leaves the form without them.
                        loadContactsIfMissing();
                    }
                }
            }

            @Override
            public void onError(Throwable e) {
                progressBarContainer.setVisibility(View.GONE);
                // A basket failure replaces the screen with the critical state. The text comes
                // straight from the exception and may be null.
                showCriticalError(e.getMessage());
            }

            @Override
            public void onComplete() {

            }
        });
    }

    private void showCriticalError(String message) {
        criticalStateContainer.setVisibility(View.VISIBLE);
        mainContainer.setVisibility(View.GONE);
        criticalErrorView.setText(message);
        // Each call replaces the previous click listener, so repeated failures leave one retry
        // action on the button.
        makeOrderButton.setText("Обновить");
        makeOrderButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                retryLoadBasket();
            }
        });
    }

    /**
     * A retry runs the full loadBasket again, including re-attaching listeners and, on success,
     * loading contacts.
     */
    private void retryLoadBasket() {
        loadBasket();
    }

    /**
     * Gives the form its contacts. Saved contacts, from a previous view or from applyBasket, are
     * reused directly; otherwise they are fetched from the repository.
     */
    private void loadContactsIfMissing() {
        if (makeOrderFragment != null) {
            makeOrderFragment.setOrderListener(this);
        }
        // The saved checkoutStep is restored only on the fetch path below; the reuse branch sets
        // contacts alone.
        if (contactsData != null && makeOrderFragment != null) {
            makeOrderFragment.setContactsData(contactsData);
        } else {
            checkoutProvider.fetchContactsData().observeOn(AndroidSchedulers.mainThread()).subscribe(new Observer<ContactsDataDTO>() {
                @Override
                public void onSubscribe(Disposable d) {
                }

                @Override
                public void onNext(@NonNull ContactsDataDTO value) {
                    handleContacts(value);
                }

                public void handleContacts(@NonNull ContactsDataDTO dto) {
                    if (makeOrderFragment != null) {
                        makeOrderFragment.setContactsData(dto);
                        // checkoutStep stays -1 until onDestroyView records a step, so the first
                        // load of a fresh fragment passes -1 to the form.
                        makeOrderFragment.setCurrentStep(checkoutStep);
                    }
                }

                @Override
                public void onError(Throwable e) {
                    // A contacts failure is handled like a basket failure. The whole screen
                    // switches to the critical state, and its refresh button reloads the basket,
                    // which then loads contacts again.
                    progressBarContainer.setVisibility(View.GONE);
                    showCriticalError(e.getMessage());
                }

                @Override
                public void onComplete() {

                }
            });
        }
    }

    /**
     * Maps service selection to the order button: at least one selected service enables it, none
     * disables it. Nothing happens without the summary fragment.
     */
    public void onServicesSelectionChanged(boolean anyServiceIsSelected) {
        if (orderFragment != null) {
            if (anyServiceIsSelected) {
                orderFragment.setMakeOrderButtonState(UpdatedCheckoutFragmentTabletOrderFragment.MakeOrderButtonState.ENABEL_STATE);
            } else {
                orderFragment.setMakeOrderButtonState(UpdatedCheckoutFragmentTabletOrderFragment.MakeOrderButtonState.DISABLED_STATE);
            }
        }
    }

    @Override
    public void onBackPressed() {
        NavigationActivity.getInstance().goBack();
    }


    @Override
    public void onPickupAddressSelected(String title) {
        // The title argument is ignored. The navigator opens the pickup list backed by the shared
        // repository, with this fragment as its address-pick listener.
        fragmentSwitcher.showNewPickups(checkoutProvider, this, false);

    }

    /**
     * @param title - unused
     */
    @Override
    public void onDeliveryAddressSelected(String title) {
        // Opens the address screen with the repository's service-address callbacks.
        // onServiceAddressClick below opens the same screen with the pickup callbacks, so the two
        // entry points differ only in the callbacks object they pass.
        AddressSuggestRepository.AddressProvider callbacks = checkoutProvider.getServiceAddressCallbacks();
        fragmentSwitcher.showServiceAddress(callbacks);
    }

    @Override
    public void onServiceAddressClick() {
        AddressSuggestRepository.AddressProvider callbacks = checkoutProvider.getPickupCallbacks();
        fragmentSwitcher.showServiceAddress(callbacks);
    }

    @Override
    public void pickAddress(AddressSuggestRepository.AddressProvider callbacks, boolean deliveryEnabled, String selectedAddress) {
        // Like the two methods above, but it also passes the delivery flag and the currently
        // selected address to the detailed address screen.
        fragmentSwitcher.showServiceAddressWithDetails(callbacks, deliveryEnabled, selectedAddress);
    }

    /**
     * Choose delivery date
     */
    @Override
    public void onDateSelected(Calendar[] deliveryDates, Date selectedDate) {
        // The picker opens on the caller's date, else the first selectable delivery date, else the
        // current date. Example: a null selection with three selectable days opens on the first of
        // them; a null selection with an empty array opens on the current date.
        Date currentDate = new Date();
        if (selectedDate == null) {
            // Checking the length before reading index 0 keeps an empty array from throwing.
            if (deliveryDates.length > 0 && deliveryDates[0].getTime() != null) {
                selectedDate = deliveryDates[0].getTime();
            } else {
                selectedDate = currentDate;
            }
        }
        Calendar calendar1 = Calendar.getInstance();
        calendar1.setTime(selectedDate);
        datePickerDialog = DatePickerDialog.newInstance(new DatePickerDialog.OnDateSetListener() {
            @Override
            public void onDateSet(DatePickerDialog view, int year, int monthOfYear, int dayOfMonth) {
                Calendar calendar = Calendar.getInstance();
                calendar.set(year, monthOfYear, dayOfMonth);
                // calendar1 gets the chosen year, month and day but keeps the current time of day
                // from getInstance, so the date sent to fetchBasketForDate carries the present
                // clock time. monthOfYear goes straight into Calendar.MONTH, matching the
                // zero-based value the dialog was opened with.
                Calendar calendar1 = Calendar.getInstance();
                calendar1.set(Calendar.YEAR, year);
                calendar1.set(Calendar.MONTH, monthOfYear);
                calendar1.set(Calendar.DAY_OF_MONTH, dayOfMonth);

                // The repriced basket goes through the shared basketObserver, which first marks
                // the continue button busy and then refreshes both children.
                checkoutProvider.fetchBasketForDate(calendar1.getTime()).observeOn(AndroidSchedulers.mainThread()).subscribe(basketObserver);
            }
        }, calendar1.get(Calendar.YEAR), calendar1.get(Calendar.MONTH), calendar1.get(Calendar.DAY_OF_MONTH));
        // Only the supplied delivery days can be picked.
        datePickerDialog.setSelectableDays(deliveryDates);
        datePickerDialog.setVersion(DatePickerDialog.Version.VERSION_1);
        // 2 is Calendar.MONDAY, so weeks in the picker start on Monday.
        datePickerDialog.setFirstDayOfWeek(2);
        // Shown on the activity's fragment manager, not this fragment's child manager, so its
        // lifetime is not tied to this fragment; onPause closes it explicitly.
        datePickerDialog.show(NavigationActivity.getInstance().getFragmentManager(), DatePickerDialog.class.getSimpleName());
    }

    /**
     * Shared observer for requests that reprice the whole basket: date and interval choices,
     * delivery edits and the follow-up fetch in placeOrder. It reads the child fields when each
     * event arrives, so after onDestroyView its null checks skip the UI work.
     */
    private Observer<BasketDTO> basketObserver = new Observer<BasketDTO>() {
        @Override
        public void onSubscribe(Disposable d) {
            if (makeOrderFragment != null) {
                makeOrderFragment.updateContinueButton(null, State.IN_PROGRESS);
            }
        }

        @Override
        public void onNext(BasketDTO value) {
            handleBasket(value);
        }

        public void handleBasket(BasketDTO basketDTO) {
            // One check guards both children because onDestroyView nulls them together.
            if (makeOrderFragment != null) {
                makeOrderFragment.updateContinueButton(basketDTO, UpdatedCheckoutFragmentTablet.State.DATA_FETCHED);
                makeOrderFragment.onBasketUpdated(basketDTO);
                orderFragment.showBasket(basketDTO);
            }
        }

        @Override
        public void onError(Throwable e) {
            // Multi-channel failures get a dialog rather than an inline error. The dialog receives
            // a new MultiChannelException, not the caught one. The caught exception goes onto an
            // otherwise empty BasketDTO so the form can show its ERROR state.
            if (e instanceof MultiChannelException) {
                NavigationActivity.getInstance().hideProgressOverlay();

                MultiChannelException exception = new MultiChannelException();
                // getFragmentManager returns null once the fragment is detached. In that case the
                // dialog is skipped and execution falls through to the generic ERROR update below.
                if (getFragmentManager() != null) {
                    if (dialogListener == null) {
                        dialogListener = new UpdatedCheckoutFragmentTablet.OkCancelDialogListener();
                    }
                    BasketUtils.showMultiChannelDialog(exception, getFragmentManager(), dialogListener, null);
                    BasketDTO basketDTO = new BasketDTO();
                    basketDTO.error = e;
                    if (makeOrderFragment != null) {
                        makeOrderFragment.updateContinueButton(basketDTO, UpdatedCheckoutFragmentTablet.State.ERROR);
                    }
                    if (checkoutProvider != null) {
                        // After the dialog, the repository's basket is cleared. The return stops
                        // the generic error update from running a second time.
                        checkoutProvider.clearBasket();
                    }
                    return;
                }
            }
            // Reached for any other error, or for a multi-channel error with no fragment manager.
            // It marks the continue button as failed with the exception attached.
            BasketDTO basketDTO = new BasketDTO();
            basketDTO.error = e;
            if (makeOrderFragment != null) {
                makeOrderFragment.updateContinueButton(basketDTO, UpdatedCheckoutFragmentTablet.State.ERROR);
            }
        }

        @Override
        public void onComplete() {

        }
    };

    @Override
    public void onPause() {
        super.onPause();
        if (datePickerDialog != null) {
            // Closes any picker opened by onDateSelected. Because the picker is attached to the
            // activity, it would otherwise stay on screen after this fragment pauses.
            datePickerDialog.dismiss();
        }
    }

    @Override
    public void onIntervalSelected(DeliveryIntervalDTO deliveryIntervalDTO) {
        // A delivery interval reprices the basket through the same observer as a date choice.
        checkoutProvider.fetchBasketForInterval(deliveryIntervalDTO).observeOn(AndroidSchedulers.mainThread()).subscribe(basketObserver);
    }

    @Override
    public void onBack() {
        // Refetches the pickup-mode basket. On subscribe it also refreshes the form's delivery
        // view before marking the continue button busy.
        checkoutProvider.fetchPickupBasket().observeOn(AndroidSchedulers.mainThread()).subscribe(new Observer<BasketDTO>() {
            @Override
            public void onSubscribe(Disposable d) {
                if (makeOrderFragment != null) {
                    makeOrderFragment.refreshDeliveryView();
                    makeOrderFragment.updateContinueButton(null, UpdatedCheckoutFragmentTablet.State.IN_PROGRESS);
                }
            }

            @Override
            public void onNext(BasketDTO value) {
                handleBasket(value);
            }

            // Unlike basketObserver, each child is checked separately here.
            public void handleBasket(BasketDTO basketDTO) {
                if (makeOrderFragment != null) {
                    makeOrderFragment.updateContinueButton(basketDTO, UpdatedCheckoutFragmentTablet.State.DATA_FETCHED);
                    makeOrderFragment.onBasketUpdated(basketDTO);
                }
                if (orderFragment != null) {
                    orderFragment.showBasket(basketDTO);
                }
            }

            @Override
            public void onError(Throwable e) {
                // Failures here, multi-channel ones included, only mark the continue button as
                // failed. No dialog is shown and the basket is not cleared.
                if (makeOrderFragment != null) {
                    BasketDTO basketDTO = new BasketDTO();
                    basketDTO.error = e;
                    makeOrderFragment.updateContinueButton(basketDTO, UpdatedCheckoutFragmentTablet.State.ERROR);
                }
            }

            @Override
            public void onComplete() {

            }
        });
    }

    @Override
    public void onMakeOrder() {
        // Runs two requests in sequence. For each delivery basket emitted, the payment details are
        // requested; the delivery basket itself is discarded, and only the payment DTO, which
        // carries its own basket, reaches the observer. A failure in either request ends in
        // onError.
        checkoutProvider.fetchDeliveryBasket().flatMap(new Function<BasketDTO, ObservableSource<CheckoutPaymentFragmentDTO>>() {
            @Override
            public ObservableSource<CheckoutPaymentFragmentDTO> apply(@NonNull BasketDTO d) throws Exception {
                return loadPaymentDetails(d);
            }

            public ObservableSource<CheckoutPaymentFragmentDTO> loadPaymentDetails(@NonNull BasketDTO d) throws Exception {
                return checkoutProvider.fetchPaymentDetails();
            }
        }).observeOn(AndroidSchedulers.mainThread()).subscribe(new Observer<CheckoutPaymentFragmentDTO>() {
            @Override
            public void onSubscribe(Disposable d) {
                if (makeOrderFragment != null) {
                    // Casting null to CheckoutPaymentFragmentDTO makes the call resolve to the
                    // bindPaymentState that takes that type.
                    makeOrderFragment.bindPaymentState((CheckoutPaymentFragmentDTO) null, UpdatedCheckoutFragmentTablet.State.IN_PROGRESS);
                }
                if (orderFragment != null) {
                    orderFragment.setMakeOrderButtonState(UpdatedCheckoutFragmentTabletOrderFragment.MakeOrderButtonState.PROGRESS_STATE);
                }
            }

            @Override
            public void onNext(CheckoutPaymentFragmentDTO value) {
                handlePayment(value);
            }

            public void handlePayment(CheckoutPaymentFragmentDTO paymentDTO) {
                if (orderFragment != null) {
                    orderFragment.setMakeOrderButtonState(UpdatedCheckoutFragmentTabletOrderFragment.MakeOrderButtonState.ENABEL_STATE);
                    // The summary is redrawn from the basket inside the payment DTO, not from the
                    // delivery basket fetched first.
                    orderFragment.showBasket(paymentDTO.basket);
                }
                if (makeOrderFragment != null) {
                    makeOrderFragment.bindPaymentState(paymentDTO, UpdatedCheckoutFragmentTablet.State.DATA_FETCHED);
                }
            }

            @Override
            public void onError(Throwable e) {
                // Same multi-channel handling as basketObserver. Before returning, it also
                // re-enables the order button and puts the payment section into ERROR.
                if (e instanceof MultiChannelException) {
                    NavigationActivity.getInstance().hideProgressOverlay();

                    MultiChannelException exception = new MultiChannelException();
                    if (getFragmentManager() != null) {
                        if (dialogListener == null) {
                            dialogListener = new UpdatedCheckoutFragmentTablet.OkCancelDialogListener();
                        }
                        BasketUtils.showMultiChannelDialog(exception, getFragmentManager(), dialogListener, null);
                        BasketDTO basketDTO = new BasketDTO();
                        basketDTO.error = e;
                        if (makeOrderFragment != null) {
                            makeOrderFragment.updateContinueButton(basketDTO, UpdatedCheckoutFragmentTablet.State.ERROR);
                        }
                        if (checkoutProvider != null) {
                            checkoutProvider.clearBasket();
                        }
                        if (orderFragment != null) {
                            orderFragment.setMakeOrderButtonState(UpdatedCheckoutFragmentTabletOrderFragment.MakeOrderButtonState.ENABEL_STATE);
                        }
                        if (makeOrderFragment != null) {
                            makeOrderFragment.bindPaymentState((CheckoutPaymentFragmentDTO) null, UpdatedCheckoutFragmentTablet.State.ERROR);
                        }
                        return;
                    }
                }
                // Generic failures re-enable the order button and mark payment as failed, leaving
                // the last summary on screen.
                if (orderFragment != null) {
                    orderFragment.setMakeOrderButtonState(UpdatedCheckoutFragmentTabletOrderFragment.MakeOrderButtonState.ENABEL_STATE);
                }
                if (makeOrderFragment != null) {
                    makeOrderFragment.bindPaymentState((CheckoutPaymentFragmentDTO) null, UpdatedCheckoutFragmentTablet.State.ERROR);
                }
            }

            @Override
            public void onComplete() {

            }
        });
    }

    @Override
    public void onContactsSubmitted(final String name, final String email, final String phone) {
        // At form step 2, the preorder basket is fetched and bound as services before the order is
        // placed. At any other step, or with no form, the order is placed at once. Example: step 2
        // runs fetchPreorderBasket, then bindServices, then placeOrder; step 1 runs placeOrder
        // directly.
        if (makeOrderFragment != null && makeOrderFragment.getCurrentStep() == 2) {
            checkoutProvider.fetchPreorderBasket().observeOn(AndroidSchedulers.mainThread()).subscribe(new Observer<BasketDTO>() {

                @Override
                public void onSubscribe(Disposable d) {

                }

                @Override
                public void onNext(BasketDTO value) {
                    handleBasket(value);
                }

                public void handleBasket(BasketDTO dto) {
                    if (makeOrderFragment != null) {
                        makeOrderFragment.bindServices(dto);
                        // placeOrder runs after the services are bound, and only while the form
                        // still exists.
                        placeOrder(name, email, phone);
                    }
                }

                @Override
                public void onError(Throwable e) {
                    // A preorder failure shows its message on the form, and the order is not
                    // placed.
                    if (makeOrderFragment != null) {
                        makeOrderFragment.showGeneralError(e.getMessage());
                    }
                }

                @Override
                public void onComplete() {

                }
            });
        } else {
            placeOrder(name, email, phone);
        }
    }

    @Override
    public void onStepVisibilityChanged(boolean shortForm) {
    }

    @Override
    public void onContactsEdit() {
        // Refetches the tablet basket and redraws both children. Errors appear as a general form
        // error, with no multi-channel dialog.
        checkoutProvider.fetchTabletBasket().observeOn(AndroidSchedulers.mainThread()).subscribe(new Observer<BasketDTO>() {
            @Override
            public void onSubscribe(@NonNull Disposable d) {

            }

            @Override
            public void onNext(@NonNull BasketDTO value) {
                handleBasket(value);
            }

            public void handleBasket(@NonNull BasketDTO dto) {
                if (makeOrderFragment != null) {
                    makeOrderFragment.updateContinueButton(dto, UpdatedCheckoutFragmentTablet.State.DATA_FETCHED);
                    makeOrderFragment.onBasketUpdated(dto);
                    // orderFragment is not checked on its own because it is cleared together with
                    // makeOrderFragment.
                    orderFragment.showBasket(dto);
                }
            }

            @Override
            public void onError(@NonNull Throwable e) {
                if (makeOrderFragment != null) {
                    makeOrderFragment.showGeneralError(e.getMessage());
                }
            }

            @Override
            public void onComplete() {

            }
        });
    }

    /**
     * Sends the contacts with the basket. On success it refetches the tablet basket into
     * basketObserver to redraw both children. The repository takes email, name and phone in that
     * order, while this method receives name, email and phone.
     */
    private void placeOrder(String name, String email, String phone) {
        checkoutProvider.fetchBasketWithAddress(email, name, phone).observeOn(AndroidSchedulers.mainThread()).subscribe(new Observer<BasketDTO>() {
            @Override
            public void onSubscribe(Disposable d) {
            }

            @Override
            public void onNext(BasketDTO value) {
                handleBasket(value);
            }

            public void handleBasket(BasketDTO dto) {
                // The basket returned by the contacts request is not rendered; the second fetch
                // supplies what the children show. The summary error is cleared straight away.
                checkoutProvider.fetchTabletBasket().observeOn(AndroidSchedulers.mainThread()).subscribe(basketObserver);
                if (orderFragment != null) {
                    orderFragment.hideError();
                }

            }

            @Override
            public void onError(Throwable e) {
                if (e instanceof MultiChannelException) {
                    NavigationActivity.getInstance().hideProgressOverlay();

                    MultiChannelException exception = new MultiChannelException();
                    if (getFragmentManager() != null) {
                        if (dialogListener == null) {
                            dialogListener = new UpdatedCheckoutFragmentTablet.OkCancelDialogListener();
                        }
                        BasketUtils.showMultiChannelDialog(exception, getFragmentManager(), dialogListener, null);
                        BasketDTO basketDTO = new BasketDTO();
                        basketDTO.error = e;
                        if (makeOrderFragment != null) {
                            makeOrderFragment.updateContinueButton(basketDTO, UpdatedCheckoutFragmentTablet.State.ERROR);
                        }
                        if (checkoutProvider != null) {
                            checkoutProvider.clearBasket();
                        }
                        return;
                    }
                }
                // Generic errors, and multi-channel errors with no fragment manager, show as a
                // general error on the form.
                if (makeOrderFragment != null) {
                    makeOrderFragment.showGeneralError(e.getMessage());
                }
            }

            @Override
            public void onComplete() {

            }
        });
    }

    @Override
    public void onDeliveryEdit() {
        // Delivery edits reprice the basket through the shared basketObserver.
        checkoutProvider.fetchTabletBasket().observeOn(AndroidSchedulers.mainThread()).subscribe(basketObserver);
    }

    @Override
    public void onPaymentTypeSelected(final BaseBasketDataProvider.PaymentType paymentType) {
        // paymentType is final so the observer can report the same type with every state. The
        // message argument is empty except on error, where it carries the exception message.
        checkoutProvider.fetchPaymentByType(paymentType).observeOn(AndroidSchedulers.mainThread()).subscribe(new Observer<CheckoutPaymentFragmentDTO>() {
            @Override
            public void onSubscribe(Disposable d) {
                if (makeOrderFragment != null) {
                    makeOrderFragment.onPaymentTypeState(UpdatedCheckoutFragmentTablet.State.IN_PROGRESS, paymentType, "");
                }
                if (orderFragment != null) {
                    orderFragment.setMakeOrderButtonState(UpdatedCheckoutFragmentTabletOrderFragment.MakeOrderButtonState.PROGRESS_STATE);
                }
            }

            @Override
            public void onNext(CheckoutPaymentFragmentDTO value) {
                handlePayment(value);
            }

            public void handlePayment(CheckoutPaymentFragmentDTO dto) {
                if (makeOrderFragment != null) {
                    makeOrderFragment.onPaymentTypeState(UpdatedCheckoutFragmentTablet.State.DATA_FETCHED, paymentType, "");
                    makeOrderFragment.bindPaymentState(dto, UpdatedCheckoutFragmentTablet.State.DATA_FETCHED);
                }
                if (orderFragment != null) {
                    // The summary is redrawn from the basket carried inside the payment DTO.
                    orderFragment.showBasket(dto.basket);
                    orderFragment.setMakeOrderButtonState(UpdatedCheckoutFragmentTabletOrderFragment.MakeOrderButtonState.ENABEL_STATE);
                }
            }

            @Override
            public void onError(Throwable e) {
                if (e instanceof MultiChannelException) {
                    NavigationActivity.getInstance().hideProgressOverlay();

                    MultiChannelException exception = new MultiChannelException();
                    if (getFragmentManager() != null) {
                        if (dialogListener == null) {
                            dialogListener = new UpdatedCheckoutFragmentTablet.OkCancelDialogListener();
                        }
                        BasketUtils.showMultiChannelDialog(exception, getFragmentManager(), dialogListener, null);
                        BasketDTO basketDTO = new BasketDTO();
                        basketDTO.error = e;
                        if (makeOrderFragment != null) {
                            makeOrderFragment.updateContinueButton(basketDTO, UpdatedCheckoutFragmentTablet.State.ERROR);
                        }
                        if (checkoutProvider != null) {
                            checkoutProvider.clearBasket();
                        }
                        // Besides the shared multi-channel steps, the payment type is marked
                        // failed with the caught exception's message and the order button is
                        // re-enabled.
                        if (makeOrderFragment != null) {
                            makeOrderFragment.onPaymentTypeState(UpdatedCheckoutFragmentTablet.State.ERROR, paymentType, e.getMessage());
                        }
                        if (orderFragment != null) {
                            orderFragment.setMakeOrderButtonState(UpdatedCheckoutFragmentTabletOrderFragment.MakeOrderButtonState.ENABEL_STATE);
                        }
                        return;
                    }
                }
                if (makeOrderFragment != null) {
                    makeOrderFragment.onPaymentTypeState(UpdatedCheckoutFragmentTablet.State.ERROR, paymentType, e.getMessage());
                }
                if (orderFragment != null) {
                    orderFragment.setMakeOrderButtonState(UpdatedCheckoutFragmentTabletOrderFragment.MakeOrderButtonState.ENABEL_STATE);
                }
            }

            @Override
            public void onComplete() {

            }
        });
    }

    @Override
    public void onCouponApplied(String couponCode) {
        // Outside the success handler, both children are used here without null checks, so this
        // must only run while the view exists.
        checkoutProvider.fetchBasketByCode(couponCode).observeOn(AndroidSchedulers.mainThread()).subscribe(new Observer<BasketDTO>() {

            @Override
            public void onSubscribe(Disposable d) {
                makeOrderFragment.renderBasketState((BasketDTO) null, UpdatedCheckoutFragmentTablet.State.IN_PROGRESS);
                orderFragment.setMakeOrderButtonState(UpdatedCheckoutFragmentTabletOrderFragment.MakeOrderButtonState.PROGRESS_STATE);
            }

            @Override
            public void onNext(BasketDTO value) {
                handleBasket(value);
            }

            public void handleBasket(BasketDTO dto) {
                // The event is tracked with the code from the returned basket before any null
                // check, so it is sent even when the view is already gone.
                AnalyticsHelper.trackEventAndSocial("Покупка", "Добавление промо-кода", dto.couponCode);
                if (makeOrderFragment != null) {
                    makeOrderFragment.renderBasketState(dto, UpdatedCheckoutFragmentTablet.State.DATA_FETCHED);
                }
                if (orderFragment != null) {
                    orderFragment.showBasket(dto);
                    orderFragment.setMakeOrderButtonState(UpdatedCheckoutFragmentTabletOrderFragment.MakeOrderButtonState.ENABEL_STATE);
                }
            }

            @Override
            public void onError(Throwable e) {
                // A multi-channel error with no fragment manager only hides the overlay, so the
                // order button keeps the progress state set on subscribe. Other errors render the
                // form in ERROR and re-enable the button.
                if (e instanceof MultiChannelException) {
                    NavigationActivity.getInstance().hideProgressOverlay();

                    MultiChannelException exception = new MultiChannelException();
                    if (getFragmentManager() != null) {
                        if (dialogListener == null) {
                            dialogListener = new UpdatedCheckoutFragmentTablet.OkCancelDialogListener();
                        }
                        BasketUtils.showMultiChannelDialog(exception, getFragmentManager(), dialogListener, null);
                        BasketDTO basketDTO = new BasketDTO();
                        basketDTO.error = e;
                        if (makeOrderFragment != null) {
                            makeOrderFragment.updateContinueButton(basketDTO, UpdatedCheckoutFragmentTablet.State.ERROR);
                        }
                        if (checkoutProvider != null) {
                            checkoutProvider.clearBasket();
                        }
                        orderFragment.setMakeOrderButtonState(UpdatedCheckoutFragmentTabletOrderFragment.MakeOrderButtonState.ENABEL_STATE);
                    }
                } else {
                    BasketDTO basketDTO = new BasketDTO();
                    basketDTO.error = e;
                    makeOrderFragment.renderBasketState(basketDTO, UpdatedCheckoutFragmentTablet.State.ERROR);
                    orderFragment.setMakeOrderButtonState(UpdatedCheckoutFragmentTabletOrderFragment.MakeOrderButtonState.ENABEL_STATE);
                }
            }

            @Override
            public void onComplete() {

            }
        });
    }

    @Override
    public void onBonusesApplied(final int bonuses) {
        if (orderFragment != null) {
            // The order button is disabled before the bonus confirmation screen opens. The bonus
            // amount is passed through unchanged.
            orderFragment.setMakeOrderButtonState(UpdatedCheckoutFragmentTabletOrderFragment.MakeOrderButtonState.DISABLED_STATE);
        }
        fragmentSwitcher.showConfirmPaymentBonuses(bonuses);
    }

    @Override
    public void onPickupSelected(PickupPointDTO pickupPointDTO) {
        // Opens the full map for the chosen pickup point.
        fragmentSwitcher.showDeliveryFullMap(pickupPointDTO);
    }

    @Override
    public void onFormOn() {
        // Fetches the basket summary. The delivery data from it is applied to the form before the
        // general basket update, and the order button is busy until the request ends.
        checkoutProvider.fetchBasketSummary().observeOn(AndroidSchedulers.mainThread()).subscribe(new Observer<BasketDTO>() {
            @Override
            public void onSubscribe(Disposable d) {
                if (orderFragment != null) {
                    orderFragment.setMakeOrderButtonState(UpdatedCheckoutFragmentTabletOrderFragment.MakeOrderButtonState.PROGRESS_STATE);
                }
            }

            @Override
            public void onNext(BasketDTO value) {
                handleBasket(value);
            }

            public void handleBasket(BasketDTO dto) {
                if (makeOrderFragment != null) {
                    makeOrderFragment.applyBasketDelivery(dto);
                    makeOrderFragment.onBasketUpdated(dto);
                }
                if (orderFragment != null) {
                    orderFragment.setMakeOrderButtonState(UpdatedCheckoutFragmentTabletOrderFragment.MakeOrderButtonState.ENABEL_STATE);
                    orderFragment.showBasket(dto);
                }
            }

            @Override
            public void onError(Throwable e) {
                // The order button is re-enabled first, for every error type. Only multi-channel
                // errors with a fragment manager get further handling; other errors show nothing
                // else.
                if (orderFragment != null) {
                    orderFragment.setMakeOrderButtonState(UpdatedCheckoutFragmentTabletOrderFragment.MakeOrderButtonState.ENABEL_STATE);
                }
                if (e instanceof MultiChannelException) {
                    NavigationActivity.getInstance().hideProgressOverlay();

                    MultiChannelException exception = new MultiChannelException();
                    if (getFragmentManager() != null) {
                        if (dialogListener == null) {
                            dialogListener = new UpdatedCheckoutFragmentTablet.OkCancelDialogListener();
                        }
                        BasketUtils.showMultiChannelDialog(exception, getFragmentManager(), dialogListener, null);
                        BasketDTO basketDTO = new BasketDTO();
                        basketDTO.error = e;
                        if (makeOrderFragment != null) {
                            makeOrderFragment.updateContinueButton(basketDTO, UpdatedCheckoutFragmentTablet.State.ERROR);
                        }
                        if (checkoutProvider != null) {
                            checkoutProvider.clearBasket();
                        }
                    }
                }
            }

            @Override
            public void onComplete() {

            }
        });
    }

    @Override
    public void onFormOff() {
        // Fetches the updated basket, redraws both children and clears the summary error.
        checkoutProvider.fetchBasketUpdate().observeOn(AndroidSchedulers.mainThread()).subscribe(new Observer<BasketDTO>() {
            @Override
            public void onSubscribe(Disposable d) {

            }

            @Override
            public void onNext(BasketDTO value) {
                handleBasket(value);
            }

            public void handleBasket(BasketDTO dto) {
                if (makeOrderFragment != null) {
                    makeOrderFragment.onBasketUpdated(dto);
                }
                if (orderFragment != null) {
                    orderFragment.showBasket(dto);
                    orderFragment.hideError();
                }
            }

            @Override
            public void onError(Throwable e) {
                // Only multi-channel errors with a fragment manager are handled. Other failures
                // leave the screen as it was.
                if (e instanceof MultiChannelException) {
                    NavigationActivity.getInstance().hideProgressOverlay();

                    MultiChannelException exception = new MultiChannelException();
                    if (getFragmentManager() != null) {
                        if (dialogListener == null) {
                            dialogListener = new UpdatedCheckoutFragmentTablet.OkCancelDialogListener();
                        }
                        BasketUtils.showMultiChannelDialog(exception, getFragmentManager(), dialogListener, null);
                        BasketDTO basketDTO = new BasketDTO();
                        basketDTO.error = e;
                        if (makeOrderFragment != null) {
                            makeOrderFragment.updateContinueButton(basketDTO, UpdatedCheckoutFragmentTablet.State.ERROR);
                        }
                        if (checkoutProvider != null) {
                            checkoutProvider.clearBasket();
                        }
                    }
                }
            }

            @Override
            public void onComplete() {

            }
        });
    }

    @Override
    public void onPaymentTypeRequired() {
        if (makeOrderFragment != null) {
            makeOrderFragment.showPaymentNotSelected();
        }
    }

    @Override
    public void onSubmitOrder(boolean payByCard) {
        // makeOrderFragment is used without a check, so this must run while the view exists. A
        // null contacts DTO sends no request and leaves the screen unchanged.
        final ContactsDataDTO dto = makeOrderFragment.collectContactsData();
        if (dto != null) {
            // Sends the normalized phone together with the payByCard flag.
            checkoutProvider.fetchBasketWithAddressFlag(dto.email, dto.name, dto.phoneNormalized, payByCard).observeOn(AndroidSchedulers.mainThread()).subscribe(new Observer<BasketDTO>() {
                @Override
                public void onSubscribe(Disposable d) {
                    // Shows the overlay, marks the order button busy and hides the keyboard during
                    // submission. Each outcome below hides the overlay again.
                    NavigationActivity.getInstance().showProgressOverlay();
                    if (orderFragment != null) {
                        orderFragment.setMakeOrderButtonState(UpdatedCheckoutFragmentTabletOrderFragment.MakeOrderButtonState.PROGRESS_STATE);
                    }
                    CoreUtils.hideKeyboard();
                }

                @Override
                public void onNext(BasketDTO value) {
                    handleBasket(value);
                }

                public void handleBasket(BasketDTO dto) {
                    if (orderFragment != null) {
                        orderFragment.setMakeOrderButtonState(UpdatedCheckoutFragmentTabletOrderFragment.MakeOrderButtonState.ENABEL_STATE);
                    }

                    NavigationActivity.getInstance().hideProgressOverlay();
                    // Either card-payment type with payment HTML saves the contacts, clears the
                    // child back stack and opens the payment page. Without HTML, and for every
                    // other payment type, a non-empty review list reloads checkout through
                    // applyBasket; otherwise the check screen opens.
                    if (NormalBasketDataProvider.getInstance().isCreditCardPayment(dto.paymentTypeId)
                            || NormalBasketDataProvider.getInstance().isMastercardPayment(dto.paymentTypeId)) {
                        if (dto.paymentHTML != null) {
                            // The contacts go into contactsData, where loadContactsIfMissing finds
                            // them if the view is recreated.
                            contactsData = BasketUtils.storeContactsData(dto);
                            fragmentSwitcher.clearBackStack();
                            NavigationActivity.getInstance().showPaymentHtml(dto);
                        } else {
                            // Example: a review list holding one entry calls applyBasket; a null
                            // or empty list calls showCheck.
                            if (BasketReviewSplitter.getInstance().getReviews() != null && !BasketReviewSplitter.getInstance().getReviews().isEmpty()) {
                                applyBasket(dto);
                            } else {
                                NavigationActivity.getInstance().showCheck(dto, false, true);
                            }
                        }
                    } else {
                        if (BasketReviewSplitter.getInstance().getReviews() != null && !BasketReviewSplitter.getInstance().getReviews().isEmpty()) {
                            CoreUtils.logDebug(logTag, "Переход на первый шаг чекаута Оплата наличными");
                            applyBasket(dto);
                        } else {
                            NavigationActivity.getInstance().showCheck(dto, false, true);
                        }
                    }
                }

                @Override
                public void onError(Throwable e) {
                    // An unauthorized user gets a dialog asking them to log in, with its own fresh
                    // OkCancelDialogListener. Its positive button goes to the basket or the
                    // profile depending on the button text, and the order button is re-enabled.
                    if (e instanceof UnauthorizedUserException) {
                        NavigationActivity.getInstance().hideProgressOverlay();
                        UnauthorizedUserException unauthorizedException = new UnauthorizedUserException(null, "Пожалуйста, авторизуйтесь чтобы оформить этот заказ ");
                        if (getFragmentManager() != null) {
                            BasketUtils.showUnauthorizedDialog(unauthorizedException, getFragmentManager(), new UpdatedCheckoutFragmentTablet.OkCancelDialogListener());
                        }
                        if (orderFragment != null) {
                            orderFragment.setMakeOrderButtonState(UpdatedCheckoutFragmentTabletOrderFragment.MakeOrderButtonState.ENABEL_STATE);
                        }

                    } else {
                        if (e instanceof MultiChannelException) {
                            NavigationActivity.getInstance().hideProgressOverlay();

                            MultiChannelException exception = new MultiChannelException();
                            if (getFragmentManager() != null) {
                                if (dialogListener == null) {
                                    dialogListener = new UpdatedCheckoutFragmentTablet.OkCancelDialogListener();
                                }
                                // Same multi-channel handling as the other requests, plus
                                // re-enabling the order button before returning.
                                BasketUtils.showMultiChannelDialog(exception, getFragmentManager(), dialogListener, null);
                                BasketDTO basketDTO = new BasketDTO();
                                basketDTO.error = e;
                                if (makeOrderFragment != null) {
                                    makeOrderFragment.updateContinueButton(basketDTO, UpdatedCheckoutFragmentTablet.State.ERROR);
                                }
                                if (checkoutProvider != null) {
                                    checkoutProvider.clearBasket();
                                }
                                if (orderFragment != null) {
                                    orderFragment.setMakeOrderButtonState(UpdatedCheckoutFragmentTabletOrderFragment.MakeOrderButtonState.ENABEL_STATE);
                                }
                                NavigationActivity.getInstance().hideProgressOverlay();
                                return;
                            }
                        }
                        // Any other error, or a multi-channel error with no fragment manager,
                        // re-enables the order button and shows the message in the order summary.
                        if (orderFragment != null) {
                            orderFragment.setMakeOrderButtonState(UpdatedCheckoutFragmentTabletOrderFragment.MakeOrderButtonState.ENABEL_STATE);
                            orderFragment.showError(e.getMessage());
                        }
                        NavigationActivity.getInstance().hideProgressOverlay();
                    }
                }

                @Override
                public void onComplete() {

                }
            });
        }
    }

    /**
     * Stores the contacts carried by the submitted basket, marks the form's digital basket as
     * pending and reloads the whole checkout. When storeContactsData returns non-null, the reload
     * hands those contacts straight to the form instead of fetching them.
     */
    private void applyBasket(BasketDTO dto) {
        contactsData = BasketUtils.storeContactsData(dto);
        refreshAfterBasketChange();
        loadBasket();
    }

    private void refreshAfterBasketChange() {
        // Skipped when the form is already gone, for example after onDestroyView.
        if (makeOrderFragment != null) {
            makeOrderFragment.markDigitalBasketPending();
        }
    }
}
