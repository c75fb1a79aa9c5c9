/*
 * Shows one order's details and runs the first steps of a return request for it. setOrderData must
 * be called before the view is created, because onViewCreated reads orderId, orderNumber and
 * userInfo to load the order and fill the header. The loaded OrderDetailsNotificationData fills
 * the status, payments, address, item rows and total. The return button works in two steps. The
 * first press splits multi-unit items into one row per unit and builds the flag lists in
 * returnState that showItems reads. Item rows then report selections through onReturnStateChanged,
 * which gathers ReturnGridMetrics in returnItems, and the second press passes those to the
 * create-return screen.
 */
package com.brimeto.ui.fragments.orders;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.brimeto.AppContextHolder;
import com.brimeto.R;
import com.brimeto.core.CoreUtils;
import com.brimeto.core.FontManager;
import com.brimeto.core.UserSettingsManager;
import com.brimeto.core.data.user.UserInfoDescriptor;
import com.brimeto.core.dataModels.bunny.OrderDataModel;
import com.brimeto.core.error.ErrorDescriptor;
import com.brimeto.core.notificationObjects.bunny.OrderDetailsItem;
import com.brimeto.core.notificationObjects.bunny.OrderDetailsNotificationData;
import com.brimeto.ui.activities.NavigationActivity;
import com.brimeto.ui.customViews.MaterialStandardButton;
import com.brimeto.ui.customViews.PriceView;
import com.brimeto.ui.fragments.NavigationFragment;
import com.brimeto.ui.fragments.orderReturn.CreateOrderReturnFragment;
import com.brimeto.ui.fragments.orderReturn.ReturnGridMetrics;

import io.reactivex.Observer;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;

public class OrderDetailsFragment extends NavigationFragment implements OrderDataModel.OrderListener, CreateOrderReturnFragment.ReturnCallback, OrderHistoryItemView.ReturnButtonListener {

    private static final String TAG = OrderDetailsFragment.class.getSimpleName();
    /**
     * Holds the item list, total, per-row returnable flags and per-row selected flags; showItems
     * reads the flag lists by row position, so they must stay aligned with items.
     */
    private OrdersCart returnState = new OrdersCart();

    /**
     * Hidden in initScrollView and revealed only by showOrderDetails, once details have arrived.
     */
    private ScrollView mainScrollView;
    private FrameLayout progressContainer;

    private TextView orderStatusLabel, orderStatusValue, paymentsLabel, paymentTypeValue,
            deliveryAddressLabel, deliveryAddressValue;

    private TextView userLabel, customerInfoValue, phoneLabel,
            phoneValue, emailLabel, emailValue;

    private LinearLayout itemsLayout;

    private TextView orderSummaryTitle;
    private PriceView orderSummaryValue;

    private MaterialStandardButton returnButton;

    /**
     * Created lazily in loadOrderDetails and then reused; its listener is cleared in onDestroyView
     * and set again in onResume.
     */
    private OrderDataModel orderDetailsLoader;

    private UserInfoDescriptor userInfo;
    /**
     * Last load result, or null after a failed load; the first return-button press edits its items
     * list in place.
     */
    private OrderDetailsNotificationData orderDetails;

    /**
     * While null, loadOrderDetails requests nothing and the second return-button press does
     * nothing.
     */
    private String orderId = null;
    private String orderNumber = "";

    /**
     * Starts empty, so showOrderDetails gives returnState an empty flag list and rows show no
     * return controls; after the first press it is the same list object as
     * returnState.canBeReturnedFlags.
     */
    private ArrayList<Boolean> returnFlags = new ArrayList<>();
    /**
     * Created on the first return-button press with one FALSE per row; onReturnStateChanged sets
     * entries by row index.
     */
    private ArrayList<Boolean> selectedStates;
    /**
     * Null until the first onReturnStateChanged call; afterwards holds one entry per currently
     * selected row and is passed on by the second press.
     */
    private ArrayList<ReturnGridMetrics> returnItems;

    /**
     * Disposed in onDestroyView so the load result is no longer delivered once the view is gone.
     */
    private Disposable detailsDisposable;

    /**
     * Scratch flag reused for each item in the click loop and reset to false after every item.
     */
    boolean hasReturnableItems = false;
    /**
     * True until the first return-button press; after that, presses navigate instead of preparing.
     */
    boolean canPrepareReturn = true;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.order_details_fragment, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // The views must be looked up before loadOrderDetails, because the result handler writes
        // into them.
        initScrollView();
        initProgressContainer();
        initOrderInfoViews();
        initUserInfoViews();
        initItemsLayout();
        initOrderSummary();
        initReturnButton();

        // Tablet layouts carry their own back button and title; on phones the navigation bar items
        // below supply them.
        if (CoreUtils.isTablet()) {
            initPseudoNavbar();
        }

        loadOrderDetails();
    }

    private void initScrollView() {
        mainScrollView = (ScrollView) getSelfLayout().findViewById(R.id.main_scroll_view);
        mainScrollView.setVisibility(View.GONE);
    }

    private void initProgressContainer() {
        progressContainer = (FrameLayout) getSelfLayout().findViewById(R.id.container_with_progressbar);
    }

    private void initOrderInfoViews() {
        orderStatusLabel = (TextView) getSelfLayout().findViewById(R.id.orderStatusLabel);
        // Labels use the Regular font and values the Light font, here and in initUserInfoViews.
        orderStatusLabel.setTypeface(FontManager.getTypeface(FontManager.Font.Regular));

        orderStatusValue = (TextView) getSelfLayout().findViewById(R.id.orderStatus);
        orderStatusValue.setTypeface(FontManager.getTypeface(FontManager.Font.Light));

        paymentsLabel = (TextView) getSelfLayout().findViewById(R.id.pickup_point_map_marker_payments_label);
        paymentsLabel.setTypeface(FontManager.getTypeface(FontManager.Font.Regular));

        paymentTypeValue = (TextView) getSelfLayout().findViewById(R.id.typeOfPayment);
        paymentTypeValue.setTypeface(FontManager.getTypeface(FontManager.Font.Light));

        deliveryAddressLabel = (TextView) getSelfLayout().findViewById(R.id.deiveryAddessLabel);
        deliveryAddressLabel.setTypeface(FontManager.getTypeface(FontManager.Font.Regular));

        deliveryAddressValue = (TextView) getSelfLayout().findViewById(R.id.deliveryAddress);
        deliveryAddressValue.setTypeface(FontManager.getTypeface(FontManager.Font.Light));
    }

    private void initUserInfoViews() {
        userLabel = (TextView) getSelfLayout().findViewById(R.id.user_label);
        userLabel.setTypeface(FontManager.getTypeface(FontManager.Font.Regular));

        customerInfoValue = (TextView) getSelfLayout().findViewById(R.id.customer_information);
        customerInfoValue.setTypeface(FontManager.getTypeface(FontManager.Font.Light));

        phoneLabel = (TextView) getSelfLayout().findViewById(R.id.phone_label);
        phoneLabel.setTypeface(FontManager.getTypeface(FontManager.Font.Regular));

        phoneValue = (TextView) getSelfLayout().findViewById(R.id.phone_number);
        phoneValue.setTypeface(FontManager.getTypeface(FontManager.Font.Light));

        emailLabel = (TextView) getSelfLayout().findViewById(R.id.email_label);
        emailLabel.setTypeface(FontManager.getTypeface(FontManager.Font.Regular));

        emailValue = (TextView) getSelfLayout().findViewById(R.id.email_label_value);
        emailValue.setTypeface(FontManager.getTypeface(FontManager.Font.Light));

        // userInfo only comes from setOrderData, so customer data appears only if that call came
        // before view creation.
        if (userInfo != null) {
            showUserInfo(userInfo);
        }
    }

    private void initItemsLayout() {
        itemsLayout = (LinearLayout) getSelfLayout().findViewById(R.id.itemsListLayout);
    }

    private void initOrderSummary() {
        orderSummaryTitle = (TextView) getSelfLayout().findViewById(R.id.orderSummaryTitle);
        orderSummaryTitle.setTypeface(FontManager.getTypeface(FontManager.Font.Regular));

        orderSummaryValue = (PriceView) getSelfLayout().findViewById(R.id.orderSummaryValue);
        orderSummaryValue.setTypeOfPrice(PriceView.TypeOfPrice.Price);
        // Text height of 25 dp, converted to pixels for the device.
        orderSummaryValue.setTextHeight(CoreUtils.dpToPx(25.0));
    }

    private void initReturnButton() {
        returnButton = (MaterialStandardButton) getSelfLayout().findViewById(R.id.go_to_create_order_return_button);
        returnButton.setOnClickListener(new ReturnButtonClickListener());
        // Default caption; the second caption replaces it once selections exist.
        returnButton.setText("\u0417\u0430\u044f\u0432\u043a\u0430 \u043d\u0430 \u0432\u043e\u0437\u0432\u0440\u0430\u0442");

        // returnItems belongs to the fragment, not the view, so when the view is rebuilt after
        // selections were made, this restores the caption and enabled state. When it is null, the
        // button keeps its default enabled state.
        if (returnItems != null) {
            if (returnItems.size() > 0) {
                returnButton.setText("\u0421\u043e\u0437\u0434\u0430\u0442\u044c \u0437\u0430\u044f\u0432\u043a\u0443 \u043d\u0430 \u0432\u043e\u0437\u0432\u0440\u0430\u0442");
                returnButton.setVisibility(View.VISIBLE);
                returnButton.setEnabled(true);
            } else if (returnItems.size() == 0){
                returnButton.setEnabled(false);
            }
        }
    }

    /**
     * First press (canPrepareReturn true) builds the per-unit rows and flag lists; later presses
     * open the create-return screen with the collected selections.
     */
    private class ReturnButtonClickListener implements View.OnClickListener {
        @Override
        public void onClick(View v) {
            // Not yet in "items selection" mode: prepare the items for selection
            if (canPrepareReturn) {
                // Create temporary data structures
                int[] multiIndexes = new int[orderDetails.items.size()];
                Arrays.fill(multiIndexes, -1);

                // Iterate over order details items
                hasReturnableItems = false;
                for (int j = 0 ; j < orderDetails.items.size(); j++) {
                    OrderDetailsItem currentItem = orderDetails.items.get(j);

                    // If current item is returnable then change the flag to "true"
                    if (currentItem.numberAvailableForReturn >= 1 && orderDetails.status.equals("closed") && currentItem.price != 0) {
                        hasReturnableItems = true;
                    }

                    // Handle multi quantity items
                    if (currentItem.numberAvailableForReturn > 1 && orderDetails.status.equals("closed")) {
                        // Save current item index
                        multiIndexes[j] = j;

                        // The item is split below into one entry per unit, each of qty 1
                        currentItem.qty = 1; // Set qty per item to 1
                    }

                    // Add "can be returned" flag
                    returnState.canBeReturnedFlags.add(hasReturnableItems);

                    // Reset temporary flags
                    hasReturnableItems = false;
                }
                // Set updated items objects
                for (int t = multiIndexes.length - 1; t >= 0; t--) {
                    // Each split item is removed, and its own per-unit entries are inserted
                    // at its position. The same happens in the flag list. Both lists get the same
                    // removals and same-sized insertions, so they keep equal lengths.
                    if (multiIndexes[t] != -1) {

                        // Replace the item in old data structure with its per-unit entries
                        OrderDetailsItem splitItem = orderDetails.items.remove(multiIndexes[t]);
                        // nCopies repeats the same reference, so all unit rows share the one
                        // OrderDetailsItem object whose qty was set to 1.
                        orderDetails.items.addAll(multiIndexes[t], Collections.nCopies(splitItem.numberAvailableForReturn, splitItem));

                        // Replace the flag in old flags structure with one flag per unit
                        Boolean splitFlag = returnState.canBeReturnedFlags.remove(multiIndexes[t]);
                        returnState.canBeReturnedFlags.addAll(multiIndexes[t], Collections.nCopies(splitItem.numberAvailableForReturn, splitFlag));
                    }
                }

                // Get actual "returnable" flags
                returnFlags = returnState.canBeReturnedFlags;

                // Initiate "selected" fields based on "returnable" fields
                selectedStates = new ArrayList<Boolean>(Arrays.asList(new Boolean[returnFlags.size()]));
                Collections.fill(selectedStates, Boolean.FALSE);

                // Finally set returnable values to the model
                returnState.items = orderDetails.items;
                returnState.total = orderDetails.totalPrice;
                returnState.selectedFlags = selectedStates;

                // Redraws every row, now with per-unit rows and return controls driven by the new
                // flags.
                if (orderDetails.items != null) {
                    showItems(orderDetails.items);
                }

                // And change the flag to "we are in selection mode"
                canPrepareReturn = false;

                // Stays disabled until onReturnStateChanged reports a selected row.
                returnButton.setEnabled(false);
            } else if (orderId != null) {
                if (returnItems != null) {
                    // Navigation passes the orderId and the ReturnGridMetrics gathered by
                    // onReturnStateChanged.
                    NavigationActivity.getInstance().showCreateOrderReturn(orderId, returnItems);
                }
            }
        }
    }

    private void initPseudoNavbar() {
        ImageButton navbarBackButton = (ImageButton) getSelfLayout().findViewById(R.id.pseudo_navbar_back_button);
        navbarBackButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                NavigationActivity.getInstance().goBack();
            }
        });

        TextView navbarTitle = (TextView) getSelfLayout().findViewById(R.id.pseudo_navbar_title);
        navbarTitle.setTypeface(FontManager.getTypeface(FontManager.Font.Regular));

        // With a null or empty orderNumber the title keeps its layout text.
        if (orderNumber != null && !orderNumber.equals("")) {
            navbarTitle.setText("\u0417\u0430\u043a\u0430\u0437 \u2116 " + orderNumber);
        }
    }

    private void loadOrderDetails() {
        String userId = UserSettingsManager.getInstance().getString(UserSettingsManager.SettingsKeys.USER_ID);
        // Needs both a stored user id and an orderId; otherwise no request is made and the
        // progress container stays visible.
        if (userId != null && orderId != null) {
            if (orderDetailsLoader == null) {
                orderDetailsLoader = new OrderDataModel();
            }
            orderDetailsLoader.setListener(this);
            orderDetailsLoader.getOrderDetails(orderId)
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe(new Observer<OrderDetailsNotificationData>() {
                        @Override
                        public void onSubscribe(Disposable d) {
                            detailsDisposable = d;
                        }

                        @Override
                        public void onNext(OrderDetailsNotificationData orderDetailsNotificationData) {
                            handleDetails(orderDetailsNotificationData);
                        }

                        @Override
                        public void onError(Throwable e) {
                            // A failed load is routed as null, which takes the snackbar branch in
                            // handleDetails.
                            handleDetails(null);
                        }

                        @Override
                        public void onComplete() {

                        }
                    });
           }
    }

    private void handleDetails(OrderDetailsNotificationData details) {
        // Stored even when null, so a later return-button press sees the failed state.
        orderDetails = details;
        if (details == null) {
            // On failure the progress container stays visible and the content stays hidden.
            CoreUtils.showSnackbar("\u041d\u0435 \u0443\u0434\u0430\u043b\u043e\u0441\u044c \u043f\u043e\u043b\u0443\u0447\u0438\u0442\u044c \u0434\u0435\u0442\u0430\u043b\u0438 \u0437\u0430\u043a\u0430\u0437\u0430");
        } else {
            showOrderDetails(details);
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        trackScreen("\u041f\u0440\u043e\u0444\u0438\u043b\u044c | \u0414\u0435\u0442\u0430\u043b\u0438 \u0437\u0430\u043a\u0430\u0437\u0430");

        // Sets the listener again after onDestroyView cleared it, when the fragment comes back
        // with the same loader.
        if (orderDetailsLoader != null) {
            orderDetailsLoader.setListener(this);
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();

        if (detailsDisposable != null) {
            detailsDisposable.dispose();
        }

        if (orderDetailsLoader != null) {
            orderDetailsLoader.setListener(null);
        }
    }

    @Override
    protected NavigationFragment.NavigationBarMode setNavigationBarMode() {
        return NavigationFragment.NavigationBarMode.TopView;
    }

    @Override
    protected View getLeftItem() {
        // Phones get a back button here; tablets use the base item, since their pseudo navbar has
        // its own back button.
        return CoreUtils.isTablet() ? super.getLeftItem() : buildBackButton();
    }

    @Override
    protected View getSecondLeftItem() {
        return CoreUtils.isTablet() ? super.getSecondLeftItem() : null;
    }

    @Override
    protected View getCenterItem() {
        // The order-number title goes in the bar only on phones and only when a non-empty number
        // was given.
        return CoreUtils.isTablet() || orderNumber == null || orderNumber.equals("") ?
                super.getCenterItem() :
                buildTextView("\u0417\u0430\u043a\u0430\u0437 \u2116 " + orderNumber);
    }

    @Override
    protected View getRightItem() {
        return CoreUtils.isTablet() ? super.getRightItem() : null;
    }

    @Override
    protected View getSecondRightItem() {
        return CoreUtils.isTablet() ? super.getSecondRightItem() : null;
    }

    /**
     * Required by OrderDataModel.OrderListener; this screen does not react to status changes.
     */
    @Override
    public void orderStatusChanged(String newState, String orderId) {

    }

    @Override
    public void orderStatusFailed(String orderId, ErrorDescriptor error, ArrayList<ErrorDescriptor> errors) {

    }

    @Override
    public void onReturnStateChanged(boolean inSelectionMode, int columnCount, float selectedItemElevation, int rowCount) {
        // The list keeps earlier selections; a deselection removes only its own entry.
        if (returnItems == null)
        {
            returnItems = new ArrayList<>();
        }
        if (inSelectionMode)
        {
            returnButton.setEnabled(true);
            returnButton.setText("\u0421\u043e\u0437\u0434\u0430\u0442\u044c \u0437\u0430\u044f\u0432\u043a\u0443 \u043d\u0430 \u0432\u043e\u0437\u0432\u0440\u0430\u0442");
            ReturnGridMetrics returnMetrics = new ReturnGridMetrics();
            returnMetrics.columnCount = columnCount;
            returnMetrics.scale = selectedItemElevation;
            // Each entry stores rowCount 1 whatever the argument is; the argument is used only to
            // index selectedStates.
            returnMetrics.rowCount = 1;
            returnItems.add(returnMetrics);
            selectedStates.set(rowCount, Boolean.TRUE);
            canPrepareReturn = false;
        }
        else
        {
            if (returnItems != null)
            {
                int elementIndex = -1;
                for (int i = 0; i < returnItems.size(); i++)
                {
                    ReturnGridMetrics metrics = returnItems.get(i);
                    // Only the first entry with a matching key is removed, so an earlier selection
                    // with the same key can remain.
                    if (metrics.columnCount == columnCount)
                    {
                        elementIndex = i;
                        break;
                    }
                }
                if (elementIndex != -1)
                {
                    returnItems.remove(elementIndex);
                }
                // The button is disabled only once no selected entries remain.
                if (returnItems.isEmpty()) {
                    returnButton.setEnabled(false);
                }
            }
            selectedStates.set(rowCount, Boolean.FALSE);
        }
    }

    @Override
    public void onFinished() {
        if (returnButton != null) {
            returnButton.setVisibility(View.GONE);
        }
        // Equal, non-empty flag lists are required because showItems indexes both by row position.
        if (returnState != null
                && returnState.canBeReturnedFlags != null
                && !returnState.canBeReturnedFlags.isEmpty()
                && returnState.selectedFlags != null
                && !returnState.selectedFlags.isEmpty()
                && returnState.selectedFlags.size() == returnState.canBeReturnedFlags.size()
                && returnState.items != null) {
            // Reset selected flags
            for (int t = 0; t < returnState.canBeReturnedFlags.size(); t++) {
                returnState.selectedFlags.set(t, false);
            }
            // Show return subviews
            showItems(returnState.items);
        }
    }

    /**
     * Must run before the view is created; onViewCreated reads these fields to load the order and
     * set the title and customer info.
     */
    public void setOrderData(String orderId, String orderNumber, UserInfoDescriptor userInfo) {
        this.orderId = orderId;
        this.orderNumber = orderNumber;
        this.userInfo = userInfo;
    }

    private void showOrderDetails(OrderDetailsNotificationData details) {
        progressContainer.setVisibility(View.GONE);
        mainScrollView.setVisibility(View.VISIBLE);

        // Show order status
        showOrderStatus(details);

        // Show payments
        showPayments(details);

        // Show delivery address
        showDeliveryAddress(details);

        // Show return button
        updateReturnButton(details);

        // Put data to the return state
        returnState.items = details.items;
        returnState.total = details.totalPrice;
        // Before the first return-button press this is the empty returnFlags list, so the first
        // display has no per-row return controls.
        returnState.canBeReturnedFlags = returnFlags;

        // Show items if any
        if (details.items != null) {
            showItems(details.items);
        }

        // Show order total
        orderSummaryValue.setPrice(details.totalPrice);
    }

    private void showUserInfo(UserInfoDescriptor info) {
        // The full name is shown only when both surname and name are present.
        if (info.surname != null && info.name != null) {
            customerInfoValue.setText(info.surname + " " + info.name);
        }

        if (info.mobilePhone != null) {
            phoneValue.setText(info.mobilePhone);
        }

        if (info.email != null) {
            emailValue.setText(info.email);
        }
    }

    private void showOrderStatus(OrderDetailsNotificationData details) {
        if (details.customerOrderStatus != null) {
            orderStatusValue.setText(details.customerOrderStatus);
        }
    }

    private void showPayments(OrderDetailsNotificationData details) {
        if (details.payments != null && !details.payments.isEmpty()) {
            // Builds "name (amount.-), " for each payment with a name; for example, names a and b
            // with amounts 100 and 50 give "a (100.-), b (50.-)" once the ending is cut. Payments
            // without a name are skipped.
            String payments = "";

            for (OrderDetailsNotificationData.Payment payment : details.payments) {
                String paymentName = payment.name;
                String paymentSum = String.valueOf(payment.amount);
                if (paymentName != null) {
                    payments += paymentName + ((paymentSum != null && !paymentSum.isEmpty()) ? " (" + paymentSum + ".-)" : "") + ", ";
                }
            }

            // Strip the trailing separator, if any payment was added
            if (payments.length() >= 2) {
                payments = payments.substring(0, payments.length() - 2);
            }
            paymentTypeValue.setText(payments);
        }
    }

    private void showDeliveryAddress(OrderDetailsNotificationData details) {
        if (details.delivery != null &&
                details.delivery.address != null &&
                !details.delivery.address.equals("")) {

            deliveryAddressValue.setText(details.delivery.address);
            deliveryAddressValue.setVisibility(View.VISIBLE);
            deliveryAddressLabel.setVisibility(View.VISIBLE);
        } else {
            deliveryAddressValue.setVisibility(View.GONE);
            deliveryAddressLabel.setVisibility(View.GONE);
        }
    }

    private void updateReturnButton(OrderDetailsNotificationData details) {
        // The button is shown only if some item can be returned, the status is "closed", the total
        // is nonzero, the order allows returns and availableForReturn is positive.
        if (hasReturnableItems(details) &&
                details.status.equals("closed") && details.totalPrice != 0 &&
                details.canBeReturned &&
                details.availableForReturn > 0) {

            returnButton.setVisibility(View.VISIBLE);
        } else
            returnButton.setVisibility(View.GONE);
    }

    /**
     * Returns true on the first item whose canBeReturned is set; null details or a null or empty
     * item list give false. The same-named field is unrelated.
     */
    private boolean hasReturnableItems(OrderDetailsNotificationData details) {
        boolean hasReturnableItems = false;

        if (details != null && details.items != null && !details.items.isEmpty()) {
            for (int t = 0 ; t < details.items.size(); t++) {
                if (details.items.get(t).canBeReturned) {
                    hasReturnableItems = true;
                    break;
                }
            }
        }

        return hasReturnableItems;
    }

    private void showItems(ArrayList<OrderDetailsItem> items) {
        // Rebuilds all rows on each call. A flag list of size 1 applies its one value to every
        // row; longer lists are read at row position s. Selected flags are read only when the
        // returnable list is non-empty.
        if (itemsLayout != null) {

            // Clean items layout
            itemsLayout.removeAllViews();

            // Add subviews for given items
            for (int s = 0 ; s < items.size(); s++) {
                // Rows are built with the application context held by AppContextHolder.
                final OrderHistoryItemView item = new OrderHistoryItemView(AppContextHolder.context);
                item.bind(items.get(s), s);
                // Registers this fragment as the row's delegate, which is how onReturnStateChanged
                // is reached.
                item.setDelegate(this);

                if (returnState.canBeReturnedFlags.size() > 0) {
                    if (returnState.canBeReturnedFlags.size() == 1) {
                        item.setOrderReturnButtonVisibility(returnState.canBeReturnedFlags.get(0));
                    } else {
                        item.setOrderReturnButtonVisibility(returnState.canBeReturnedFlags.get(s));
                    }

                    if (returnState.selectedFlags.size() > 0) {
                        if (returnState.selectedFlags.size() == 1) {
                            item.setOrderReturnButtonState(returnState.selectedFlags.get(0));
                        } else {
                            item.setOrderReturnButtonState(returnState.selectedFlags.get(s));
                        }
                    }
                }

                itemsLayout.addView(item);
            }
        }
    }
}
