/*
 * Lets the user look up an order's status by order number and order date, showing either the reply
 * or the errors on the same screen. initViews runs once the annotated views are bound; it
 * configures the fields and the button, and on tablets it also wires the pseudo navbar inside the
 * layout. The submit button and the date field's done action both call requestOrderStatus, which
 * validates locally and then asks OrderDataModel for the status. The model answers through the
 * OrderListener callbacks, which are registered in onResume and cleared in onDestroyView.
 */
package com.brimeto.ui.fragments.profile;

import android.text.InputType;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.ImageButton;
import android.widget.TextView;

import com.brimeto.R;
import com.brimeto.core.CoreUtils;
import com.brimeto.core.FontManager;
import com.brimeto.core.error.ErrorDescriptor;
import com.brimeto.core.dataModels.bunny.OrderDataModel;
import com.brimeto.ui.activities.NavigationActivity;
import com.brimeto.ui.customViews.MaterialInputField;
import com.brimeto.ui.customViews.MaterialMaskedInputField;
import com.brimeto.ui.customViews.MaterialStandardButton;
import com.brimeto.ui.fragments.NavigationFragment;
import com.brimeto.ui.fragments.basket.ApplicationErrorView;

import java.util.ArrayList;
import java.util.Date;

import org.androidannotations.annotations.AfterViews;
import org.androidannotations.annotations.EFragment;
import org.androidannotations.annotations.ViewById;

@EFragment(R.layout.order_status_fragment)
public class OrderStatusFragment extends NavigationFragment implements OrderDataModel.OrderListener {

    private static final String TAG = OrderStatusFragment.class.getSimpleName();

    @ViewById(R.id.error_view)
    ApplicationErrorView errorView;

    @ViewById(R.id.order_id_field)
    MaterialMaskedInputField orderIdField;

    @ViewById(R.id.birth_date_field)
    MaterialInputField birthDateField;

    @ViewById(R.id.get_status_button)
    MaterialStandardButton submitButton;

    @ViewById(R.id.status_text)
    TextView statusText;

    /**
     * Each fragment has its own model instance, and its listener is set on every resume, so
     * callbacks reach this fragment only after the first onResume.
     */
    private OrderDataModel orderStatusService = new OrderDataModel();

    @AfterViews
    void initViews() {
        if (CoreUtils.isTablet()) {
            // Only tablets use the back button and title that live in the fragment's own layout;
            // phones show them through getLeftItem and getCenterItem.
            setupNavigationBar();
        }

        setupOrderIdField();
        setupBirthDateField();
        setupSubmitButton();
        setupStatusText();
    }

    private void setupNavigationBar() {
        ImageButton navbarBackBtn = (ImageButton) getSelfLayout().findViewById(R.id.pseudo_navbar_back_button);
        navbarBackBtn.setOnClickListener(new View.OnClickListener() {

            @Override public void onClick(View view) {
                NavigationActivity.getInstance().goBack();
            }
        });

        TextView navbarTitle = (TextView) getSelfLayout().findViewById(R.id.pseudo_navbar_title);
        navbarTitle.setTypeface(FontManager.loadTypeface(FontManager.Font.Regular));
        navbarTitle.setText("Статус заказа");
    }

    private void setupOrderIdField() {
        orderIdField.setInputType(InputType.TYPE_CLASS_NUMBER);
        orderIdField.setTypeOfValidateField(MaterialMaskedInputField.TypeOfValidate.ORDER);
        orderIdField.setHint("Номер заказа");
    }

    private void setupBirthDateField() {
        birthDateField.setInputType(InputType.TYPE_NULL);
        birthDateField.setTypeOfValidateField(MaterialInputField.TypeOfValidate.DATE);
        birthDateField.setHint("Дата заказа");
        birthDateField.setEditorAction(EditorInfo.IME_ACTION_DONE, new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // Returns true only for IME_ACTION_DONE, marking that event as consumed after
                // starting a request; other actions fall through to default handling.
                boolean handled = false;
                if (actionId == EditorInfo.IME_ACTION_DONE) {
                    requestOrderStatus();
                    handled = true;
                }
                return handled;
            }
        });
    }

    private void setupSubmitButton() {
        submitButton.setText("Узнать статус");
        submitButton.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View view) {
                requestOrderStatus();
            }
        });
    }

    private void setupStatusText() {
        statusText.setTypeface(FontManager.loadTypeface(FontManager.Font.Regular));
    }

    @Override
    public void onResume() {
        super.onResume();
        trackScreen("Экран статус заказа");
        orderStatusService.setListener(this);
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Clearing the listener when the view goes away keeps orderStatusChanged and
        // orderStatusFailed from touching view fields that OrderStatusFragment_ nulls right after
        // this call returns.
        if (orderStatusService != null) {
            orderStatusService.setListener((OrderDataModel.OrderListener) null);
        }
    }

    @Override
    protected NavigationBarMode setNavigationBarMode() {
        return NavigationBarMode.TopView;
    }

    @Override
    protected View getLeftItem() {
        // On tablets the base class supplies every bar item and the in-layout pseudo navbar
        // carries back and title, while on phones only a back button and a title text are built.
        return CoreUtils.isTablet() ? super.getLeftItem() : buildBackButton();
    }

    @Override
    protected View getSecondLeftItem() {
        return CoreUtils.isTablet() ? super.getSecondLeftItem() : null;
    }

    @Override
    protected View getCenterItem() {
        return CoreUtils.isTablet() ? super.getCenterItem() : buildTextView("Статус заказа");
    }

    @Override
    protected View getRightItem() {
        return CoreUtils.isTablet() ? super.getRightItem() : null;
    }

    @Override
    protected View getSecondRightItem() {
        return CoreUtils.isTablet() ? super.getSecondRightItem() : null;
    }

    @Override
    public void orderStatusChanged(String orderId, String orderStatus) {
        // A successful reply shows the status text and re-enables the button that
        // requestOrderStatus left loading; the error view is not touched here.
        statusText.setVisibility(View.VISIBLE);
        statusText.setText(orderStatus);
        submitButton.enable();
     }

    @Override
    public void orderStatusFailed(String orderId, ErrorDescriptor errorDescriptor, ArrayList<ErrorDescriptor> errorDescriptors) {
        // Picks the most detailed error available: a non-empty list first, then a single
        // descriptor that has a description, and otherwise a descriptor constructed with 4, the
        // same one requestOrderStatus uses for a bad date.
        if(errorDescriptors != null && !errorDescriptors.isEmpty()) {
            errorView.setErrors(errorDescriptors);
            errorView.setVisibility(View.VISIBLE);
        } else if(errorDescriptor != null && errorDescriptor.errorDescription != null) {
            errorView.setText(errorDescriptor.errorDescription);
            errorView.setVisibility(View.VISIBLE);
        } else {
            errorDescriptor = new ErrorDescriptor(4);
            errorView.setText(errorDescriptor.errorDescription);
            errorView.setVisibility(View.VISIBLE);
        }
        submitButton.enable();
    }

    private void requestOrderStatus() {
        // Hides the keyboard, removes the previous status and puts the button into loading before
        // validating, so each exit below either re-enables the button or leaves that to the
        // model's callbacks.
        CoreUtils.hideKeyboard();
        statusText.setVisibility(View.GONE);
        submitButton.showLoading();

        ArrayList<ErrorDescriptor> errors = new ArrayList<ErrorDescriptor>();

        // Validations
        String orderId = orderIdField.getText().toString().trim();
        // validate(true) returns null when the field is acceptable; the trimmed text, not the raw
        // field text, is what gets sent.
        ErrorDescriptor error = orderIdField.validate(true);
        if (error != null) {
            errors.add(error);
        }

        // Parsed before validation so both checks can run, and a null parse result counts as a
        // format error only when validation itself passed.
        Date birthDate = CoreUtils.parseDate(birthDateField.getText().toString(), "dd.MM.yyyy");
        error = birthDateField.validate(true);
        if (error != null) {
            // The validator's own description is replaced, so every date-field validation failure
            // reads as a missing order date.
            error.errorDescription = "Укажите дату заказа";
            errors.add(error);
        }else if (birthDate == null) {
            error = new ErrorDescriptor(4);
            error.errorDescription = "Неверный формат даты";
            errors.add(error);
        }

        // Errors from both fields are gathered first and shown together, so an empty order number
        // plus an unparsable date yields two entries in one setErrors call.
        if (!errors.isEmpty()) {
            errorView.setErrors(errors);
            errorView.setVisibility(View.VISIBLE);
            submitButton.enable();
            return;
        }else {
            errorView.setVisibility(View.GONE);
        }
        // birthDate is non-null here, since a null parse result would have added an error above.
        orderStatusService.trackOrderStatus(orderId, birthDate);
    }
}
