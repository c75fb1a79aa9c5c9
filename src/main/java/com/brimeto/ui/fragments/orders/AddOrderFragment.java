/*
 * Lets the user enter an order number and an order date, validates both fields, and asks
 * OrderDataModel for the order file, sending the date converted to server format. The buy button
 * and the Done action on the date field both go through submitOrder, which either shows the
 * collected validation errors or starts the request. The request's result is observed on the main
 * thread: success shows a non-cancelable dialog whose buttons lead two screens back, while failure
 * shows the exception message and re-enables the button. On tablets the layout's own toolbar is
 * wired up; on phones the navigation bar getters supply the back button and title.
 */
package com.brimeto.ui.fragments.orders;

import android.os.Bundle;
import android.text.InputType;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.ImageButton;
import android.widget.TextView;

import com.brimeto.R;
import com.brimeto.core.FontManager;
import com.brimeto.core.CoreUtils;
import com.brimeto.core.error.ErrorDescriptor;
import com.brimeto.core.dataModels.bunny.OrderDataModel;
import com.brimeto.ui.activities.NavigationActivity;
import com.brimeto.ui.customViews.MaterialInputField;
import com.brimeto.ui.customViews.MaterialStandardButton;
import com.brimeto.ui.fragments.CustomDialogFragment;
import com.brimeto.ui.fragments.EmptyDialogListener;
import com.brimeto.ui.fragments.NavigationFragment;
import com.brimeto.ui.fragments.basket.ApplicationErrorView;

import io.reactivex.Observer;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;

import java.util.ArrayList;
import java.util.Date;

import okhttp3.ResponseBody;

public class AddOrderFragment extends NavigationFragment implements OrderDataModel.OrderListener {

    private MaterialStandardButton buyButton;
    private ApplicationErrorView errorView;


    private MaterialInputField numberField;
    private MaterialInputField dateField;
    /**
     * Stays null until the first submission and is replaced on each later one; it is kept in a
     * field so onDestroyView can detach this fragment as its listener.
     */
    private OrderDataModel addOrderService;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup parent, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.add_order_fragment, parent, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // On tablets the navigation bar getters below defer to the superclass, so the layout's
        // pseudo navbar provides back and title; on phones those getters build them instead.
        if (CoreUtils.isTablet()) {
            setupToolbar();
        }

        // Each view must be looked up before the button or the Done action can call submitOrder,
        // which dereferences errorView, both fields and buyButton.
        initErrorView();

        initNumberField();
        initDateField();
        initBuyButton();
    }

    private void setupToolbar() {
        final ImageButton back = (ImageButton) getSelfLayout().findViewById(R.id.pseudo_navbar_back_button);
        back.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                NavigationActivity.getInstance().goBack();
            }
        });

        TextView tv = (TextView) getSelfLayout().findViewById(R.id.pseudo_navbar_title);
        tv.setTypeface(FontManager.getTypeface(FontManager.Font.Regular));
        tv.setText("Добавить накладную");
    }



    private void initErrorView() {
        errorView = (ApplicationErrorView) getSelfLayout().findViewById(R.id.error_view);
    }

    private void initNumberField() {
        numberField = (MaterialInputField) getSelfLayout().findViewById(R.id.number_order_field);
        // Phone-style keyboard for the number; the field is only checked to be non-empty.
        numberField.setInputType(InputType.TYPE_CLASS_PHONE);
        numberField.setTypeOfValidateField(MaterialInputField.TypeOfValidate.NON_NULL);
        numberField.setHint("Номер заказа");
    }



    private void initDateField() {
        dateField = (MaterialInputField) getSelfLayout().findViewById(R.id.date_order_input_field);
        // TYPE_NULL keeps the soft keyboard from editing the text directly; what counts as a valid
        // date is left to the NEW_ORDER_DATE validation type.
        dateField.setInputType(InputType.TYPE_NULL);
        dateField.setTypeOfValidateField(MaterialInputField.TypeOfValidate.NEW_ORDER_DATE);
        dateField.setHint("Дата заказа");
        dateField.setEditorAction(EditorInfo.IME_ACTION_DONE, new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                boolean handled = false;
                // Only Done submits; returning false for any other action leaves it to the default
                // handling.
                if (actionId == EditorInfo.IME_ACTION_DONE) {
                    submitOrder();
                    handled = true;
                }
                return handled;
            }
        });
    }

    private void initBuyButton() {
        buyButton = (MaterialStandardButton) getSelfLayout().findViewById(R.id.add_buy_button);
        buyButton.setText("Добавить покупку");
        buyButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
               submitOrder();
            }
        });
    }

    @Override
    public void onResume() {
        super.onResume();
        trackScreen("Профиль | Добавить товарную накладную");
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();

        // The model exists only after a submission; clearing its listener stops order status
        // callbacks from reaching a fragment whose views are gone.
        if (addOrderService != null)
            addOrderService.setListener(null);
    }


    @Override
    protected NavigationBarMode setNavigationBarMode() {
        return NavigationBarMode.TopView;
    }

    @Override
    protected View getLeftItem() {
        // Phones get a built back button and title and empty remaining slots; tablets keep
        // whatever the superclass returns.
        return CoreUtils.isTablet() ? super.getLeftItem() : buildBackButton();
    }

    @Override
    protected View getSecondLeftItem() {
        return CoreUtils.isTablet() ? super.getSecondLeftItem() : null;
    }

    @Override
    protected View getCenterItem() {
        return CoreUtils.isTablet() ? super.getCenterItem() : buildTextView("Добавить накладную");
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
     * Status callbacks are left empty; the outcome of a submission is handled by the Observer in
     * submitOrder instead.
     */
    @Override
    public void orderStatusChanged(String orderId, String newStatus) {
    }

    @Override
    public void orderStatusFailed(String orderId, ErrorDescriptor error, ArrayList<ErrorDescriptor> fullList) {
    }


    private void submitOrder() {
        CoreUtils.hideKeyboard();
        // The button shows loading at once; the validation and request error paths call enable to
        // restore it, while success leaves it loading because the screen is then left.
        buyButton.showLoading();

        ArrayList<ErrorDescriptor> errors = new ArrayList<ErrorDescriptor>();

        // Both fields are validated even when the first fails, so an empty number and a bad date
        // yield two entries, each with its description replaced by a field-specific message.
        ErrorDescriptor error = numberField.validate(true);
            if (error != null) {
                error.errorDescription = "Неверный номер заказа";
                errors.add(error);
            }

          error = dateField.validate(true);
            if (error != null) {
                error.errorDescription = "Неверная дата заказа";
                errors.add(error);
            }


        // With any error the request is skipped, the list is shown, and the button is re-enabled
        // for another try.
        if (!errors.isEmpty()) {
            errorView.setErrors(errors);
            errorView.setVisibility(View.VISIBLE);
            buyButton.enable();
            return;
        }

        String number = numberField.getText().toString();

        String dateStr = dateField.getText().toString();

        String formattedDate = null;
        // Input in day.month.year form is reordered to year-month-day; when parsing returns null,
        // the raw text is sent unchanged.
        Date date = CoreUtils.parseDate(dateStr, "dd.MM.yyyy");
        if (date != null) {
            formattedDate = CoreUtils.formatDate(date, "yyyy-MM-dd");
        }

        // Send the raw input if it could not be converted to the server format
        String orderDate = formattedDate != null ? formattedDate : dateStr;

        // A fresh model is built for every submission and this fragment becomes its listener.
        addOrderService = new OrderDataModel();
        addOrderService.setListener(this);
        // observeOn moves the callbacks to the main thread before they touch any views.
        addOrderService.getOrderFile(number, orderDate)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Observer<ResponseBody>() {
                    @Override
                    public void onSubscribe(Disposable d) {

                    }

                    @Override
                    public void onNext(ResponseBody i) {
                        // Not disposed on leaving, so the order is still attached.
                        if (getView() == null)
                            return;
                        // Any error left visible from an earlier attempt is hidden before the
                        // success dialog appears.
                        errorView.setVisibility(View.GONE);
                        showSuccessDialog();
                    }

                    @Override
                    public void onError(Throwable e) {
                        // Same detached-view check as in onNext; otherwise the exception message
                        // is shown and the button is re-enabled so the user can retry.
                        if (getView() == null)
                            return;
                        errorView.setText(e.getMessage());
                        errorView.setVisibility(View.VISIBLE);
                        buyButton.enable();
                    }

                    @Override
                    public void onComplete() {

                    }
                });
    }

    /**
     * Held in a field so the listener object is kept for as long as the dialog may call it.
     */
    private OrderDialogListener dialogListener;
    /**
     * Each way out of the dialog (positive, negative or cancel) dismisses it and then calls goBack
     * twice, leaving this screen and the one before it.
     */
    private class OrderDialogListener extends EmptyDialogListener {

        @Override
        public void positiveButtonClicked(CustomDialogFragment fragment) {
            fragment.dismiss();
            NavigationActivity.getInstance().goBack();
            NavigationActivity.getInstance().goBack();
        }
        @Override
        public void negativeButtonClicked(CustomDialogFragment fragment) {
            fragment.dismiss();
            NavigationActivity.getInstance().goBack();
            NavigationActivity.getInstance().goBack();
        }
        @Override
        public void fragmentCancelled(CustomDialogFragment fragment) {
            fragment.dismiss();
            NavigationActivity.getInstance().goBack();
            NavigationActivity.getInstance().goBack();
        }

    }



    private void showSuccessDialog() {
        dialogListener = new OrderDialogListener();

        CustomDialogFragment fragment = new CustomDialogFragment();
        fragment.setListener(dialogListener);

        fragment.setTitle("Товарная накладная успешно добавлена");
        fragment.setShowTitle(true);
        // Only the positive button is shown, and its text closes the dialog.
        fragment.setShowNegativeButton(false);
        fragment.setPositiveButtonText("Закрыть");

        // Back press and outside touches do not dismiss the dialog, so the button is the expected
        // exit; fragmentCancelled still behaves the same as the buttons.
        fragment.setCancelable(false);
        // Shown through the child fragment manager, so the dialog belongs to this fragment; the
        // tag is empty.
        fragment.show(getChildFragmentManager(), "");
    }

}
