/*
 * Shows the user's order history. When the view is created it sets up a visible progress bar, the
 * empty label, the list with its adapter and an add-order link, adds its own back button and title
 * on tablets, and then requests orders once if the network is up. The order model's results arrive
 * on the main thread. A non-empty result is sorted newest first and handed to the adapter with a
 * UserInfoDescriptor built from the response, while an empty result or an error hides the spinner
 * and shows the empty label. The model listener is re-attached on resume and cleared, together
 * with the subscription, when the view is destroyed.
 */
package com.brimeto.ui.fragments.orders;

import android.graphics.Typeface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;

import com.brimeto.AppContextHolder;
import com.brimeto.R;
import com.brimeto.core.CoreUtils;
import com.brimeto.core.FontManager;
import com.brimeto.core.GoogleTagTracker;
import com.brimeto.core.error.ErrorDescriptor;
import com.brimeto.core.data.user.UserInfoDescriptor;
import com.brimeto.core.dataModels.bunny.OrderDataModel;
import com.brimeto.core.notificationObjects.OrderItemNotificationData;
import com.brimeto.ui.activities.NavigationActivity;
import com.brimeto.ui.customViews.CustomProgressBar;
import com.brimeto.ui.fragments.NavigationFragment;

import io.reactivex.Observable;
import io.reactivex.Observer;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

public class OrdersListFragment extends NavigationFragment implements OrderDataModel.OrderListener {

    private final static String TAG = OrdersListFragment.class.getSimpleName();

    private ListView ordersListView;
    private OrdersAdapter ordersAdapter;
    private TextView emptyHistoryLabel;
    private TextView addPackingListLabel;
    private CustomProgressBar progressBar;

    /**
     * Created only by loadOrders, and only when the network is available, so it stays null
     * otherwise; the lifecycle methods check for that.
     */
    private OrderDataModel notificationManager;

    /**
     * Assigned in onSubscribe and disposed in onDestroyView, so late results do not touch views
     * that are gone.
     */
    private Disposable ordersDisposable;

    /**
     * /************************************ Fragment Lifecycle *************************************
     */

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.orders_list_fragment, container, false);
        return view;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // These must run before loadOrders, because its callbacks use progressBar,
        // emptyHistoryLabel, ordersListView and ordersAdapter, which these calls assign.
        this.initProgressBar();
        this.initEmptyLabel();
        this.initOrdersList();
        this.initAddPackingButton();

        // On tablets the navigation bar keeps its default items, so the layout's own pseudo navbar
        // supplies the back button and title.
        if (CoreUtils.isTablet()) {
            this.initNavbar();
        }

        this.loadOrders();
    }

    private void initProgressBar() {

        final CustomProgressBar progressBar = (CustomProgressBar) getSelfLayout().findViewById(R.id.progress_bar);
        final int visibility = View.VISIBLE;
        // The spinner starts visible; only the load callbacks hide it.
        progressBar.setVisibility(visibility);
        this.progressBar = progressBar;
    }

    private void initEmptyLabel() {

        emptyHistoryLabel = (TextView) getSelfLayout().findViewById(R.id.empty_history_label);
        final Typeface regularFont = FontManager.loadTypeface(FontManager.Font.Regular);
        emptyHistoryLabel.setTypeface(regularFont);
    }

    private void initOrdersList() {

        // Если список заказов уже создан, то ничего не будем делать, а просто используем его
        if(ordersAdapter == null) {

            ordersAdapter = new OrdersAdapter(AppContextHolder.context);
        }

        // The ListView is looked up on every view creation because a recreated view holds a new
        // one, while the adapter and its data stay on the fragment.
        ListView ordersListView = (ListView) getSelfLayout().findViewById(R.id.history_order_list_view);
        ordersListView.setAdapter(ordersAdapter);

        CoreUtils.disableOverScroll(ordersListView);
        this.ordersListView = ordersListView;
    }

    private void initAddPackingButton() {

        // Текст
        final TextView addPackingListLabel = (TextView) getSelfLayout().findViewById(R.id.add_packing_list);
        final Typeface regularFont = FontManager.loadTypeface(FontManager.Font.Regular);
        addPackingListLabel.setTypeface(regularFont);
        this.addPackingListLabel = addPackingListLabel;

        // Действие
        this.addPackingListLabel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                NavigationActivity.getInstance().showAddOrder();
            }
        });
    }

    private void initNavbar() {

        // Кнопка Back
        ImageButton buttonBack = (ImageButton) getSelfLayout().findViewById(R.id.pseudo_navbar_back_button);
        buttonBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                NavigationActivity.getInstance().goBack();
            }
        });

        // Текст в меню
        TextView title = (TextView) getSelfLayout().findViewById(R.id.pseudo_navbar_title);
        Typeface mediumTypeface = FontManager.loadTypeface(FontManager.Font.Regular);
        title.setTypeface(mediumTypeface);
        title.setText("Мои покупки");
    }

    @Override
    public void onResume() {
        super.onResume();
        // Only re-attaches a model that loadOrders already created; resuming never sends a new
        // request.
        if (notificationManager != null) notificationManager.setListener(this);
        this.trackScreen("Профиль | Мои покупки");

        sendOrdersAnalytics();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Clearing the listener stops model callbacks from reaching a fragment whose views are
        // gone.
        if (notificationManager != null) notificationManager.setListener(null);
        if (ordersDisposable != null) ordersDisposable.dispose();
    }

    /**
     * /************************************ NavigationFragment *************************************
     */

    @Override
    protected NavigationBarMode setNavigationBarMode() {

        return NavigationBarMode.TopView;
    }

    @Override
    protected View getLeftItem() {

        // На телефонах будем отображать кнопку назад, на планшетах стандартное меню как по умолчанию
        return CoreUtils.isTablet() ? super.getLeftItem() : this.buildBackButton();
    }


    @Override
    protected View getSecondLeftItem() {

        // На телефонах ничего отображать не будем
        return CoreUtils.isTablet() ? super.getSecondLeftItem() : null;
    }

    @Override
    protected View getCenterItem() {

        // На телефонах будем отображать текст, на планшетах стандартное меню как по умолчанию
        return CoreUtils.isTablet() ? super.getCenterItem() : this.buildTextView("Мои покупки");
    }

    @Override
    protected View getRightItem() {

        // На телефонах ничего отображать не будем
        return CoreUtils.isTablet() ? super.getRightItem() : null;
    }

    @Override
    protected View getSecondRightItem() {

        // На телефонах ничего отображать не будем

        return CoreUtils.isTablet() ? super.getSecondRightItem() : null;
    }

    /**
     * /***************************************** Helpers *******************************************
     */

    private void loadOrders() {

        // Проверем наличие интернета перед запросом
        if (CoreUtils.isNetworkAvailable()) {

            // Подгружаем заказы
            notificationManager = new OrderDataModel();
            // The listener is attached before the request, so the model's status callbacks, both
            // empty here, reach this fragment.
            notificationManager.setListener(this);
            Observable<OrderItemNotificationData> ordersNotificationObservable = notificationManager.getOrderItems();
            // observeOn moves onNext and onError to the main thread, where the view updates inside
            // them must run.
            ordersNotificationObservable
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe(new Observer<OrderItemNotificationData>() {
                        @Override
                        public void onSubscribe(Disposable d) { ordersDisposable = d; }

                        @Override
                        public void onNext(OrderItemNotificationData value) {

                            handleOrders(value);
                        }

                        @Override
                        public void onError(Throwable e) {

                            CoreUtils.showSnackbar(e.getMessage());

                            // Ends the same way as an empty result: the list stays hidden and the
                            // empty label appears.
                            progressBar.setVisibility(View.GONE);
                            emptyHistoryLabel.setVisibility(View.VISIBLE);
                        }

                        @Override
                        public void onComplete() { }

                        private void handleOrders(OrderItemNotificationData data) {

                            final ArrayList<OrderItemNotificationData.OrderItem> orders = data.orders;
                            // A null or empty list hides the spinner and shows the empty label,
                            // with no message.
                            if (orders != null && orders.isEmpty() == false) {

                                // Сортируем сначала самые новые, по дате оформления
                                Collections.sort(orders, new Comparator() {

                                    @Override
                                    public int compare(Object o1, Object o2) {
                                        return this.compareOrders((OrderItemNotificationData.OrderItem) o1, (OrderItemNotificationData.OrderItem) o2);
                                    }

                                    private int compareOrders(OrderItemNotificationData.OrderItem o1, OrderItemNotificationData.OrderItem o2) {

                                        // A later date returns -1 so it sorts first, and an
                                        // earlier one returns 1. Equal dates return 0, and since
                                        // Collections.sort is stable they keep the response order.
                                        // Every order needs a non-null createdDate.
                                        if (o1.createdDate.after(o2.createdDate)) {

                                            return -1;
                                        } else if (o1.createdDate.before(o2.createdDate)) {

                                            return 1;
                                        } else {

                                            // Даты одинаковые
                                            return 0;
                                        }
                                    }
                                });

                                progressBar.setVisibility(View.GONE);

                                // The list was sorted in place, so the adapter holds the
                                // response's own list in newest-first order.
                                ordersAdapter.setOrders(orders);

                                // Built from the response's contact fields so that each row's tap
                                // can open order details.
                                final UserInfoDescriptor userInfo = new UserInfoDescriptor();
                                userInfo.name = data.name;
                                userInfo.surname = data.surname;
                                userInfo.email = data.email;
                                userInfo.mobilePhone = data.mobilePhone;
                                ordersAdapter.setUserInfo(userInfo);
                                ordersListView.setVisibility(View.VISIBLE);

                            } else {

                                progressBar.setVisibility(View.GONE);
                                emptyHistoryLabel.setVisibility(View.VISIBLE);
                            }
                        }
                    });
        } else {
            // Показываем ошибку
            ErrorDescriptor errorDescriptor = new ErrorDescriptor(3);
            // No model is created and neither callback runs, so the spinner stays visible behind
            // the message.
            CoreUtils.showSnackbar(errorDescriptor.errorDescription);
        }
    }

    /**
     * Left empty, because status updates do not change this list.
     */
    @Override
    public void orderStatusChanged(String orderId, String orderNumber) {
    }

    @Override
    public void orderStatusFailed(String orderNumber, ErrorDescriptor errorDescriptor, ArrayList<ErrorDescriptor> errorDescriptors) {
    }

    /**
     * /************************************** Analytics ********************************************
     */

    private void sendOrdersAnalytics() {

        // dataForGoogleTagWasSended comes from NavigationFragment. While it is false, every resume
        // sends the Orders/Profile screen event with the remaining fields null.
        if (!dataForGoogleTagWasSended) {
            GoogleTagTracker.getInstance().sendScreenEvent("Orders", "Profile", null, null,
                    null, null, null, null, null, null, null, null, null, null, null);
        }
    }
}
