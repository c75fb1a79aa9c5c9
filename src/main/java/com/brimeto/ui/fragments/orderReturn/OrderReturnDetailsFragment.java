/*
 * Shows one return request in detail: onViewCreated looks up each caption and value TextView,
 * gives captions the regular typeface and values the light one, and copies the request's shop,
 * date, order numbers, payment and refund method, reason, customer data and bank account into the
 * values. The request must already be in returnItem, with its customer and account objects
 * present, before the view is created. On a tablet the layout's own back button and title are set
 * up and the bar-item getters defer to NavigationFragment; on a phone the getters build a back
 * button and title and leave the other slots null.
 */
package com.brimeto.ui.fragments.orderReturn;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.TextView;

import com.brimeto.R;
import com.brimeto.core.CoreUtils;
import com.brimeto.core.FontManager;
import com.brimeto.core.notificationObjects.OrderReturnsJM;
import com.brimeto.ui.activities.NavigationActivity;
import com.brimeto.ui.fragments.NavigationFragment;

public class OrderReturnDetailsFragment extends NavigationFragment {


    /**
     * Source of every value shown; it is read only in onViewCreated, so changes made after the
     * view exists do not reach the screen.
     */
    private OrderReturnsJM.OrderReturnItemJM returnItem;
    /**
     * Captions (…Label) and their values (…Information) are kept as fields, though each is written
     * once in onViewCreated; the section headers dataOrderLabel, dataClientLabel and
     * dataAccountLabel have no value partner.
     */
    private TextView dataOrderLabel, shopLabel, shopInformation,
            dateOrderLabel, dateOrderInformation, numberOrderLabel,
            numberOrderInformation, numberOrderPackingLabel, numberOrderPackingInformation,
            paymentTypeLabel, paymentTypeInformation, typeReturnMoneyLabel, typeReturnMoneyInformation,
            reasonReturnLabel, reasonReturnInformation, dataClientLabel, surnameLabel,
            surnameInformation, nameLabel, nameInformation, fatherLabel, fatherInformation,
            addressLabel, addressInformation, phoneLabel, phoneInformation, emailLabel, emailInformation, dataAccountLabel,
            nameRecieverLabel, nameRecieverInformation, personalAccountLabel, personalAccountInformation,
            corrAccountLabel, corrAccountInformation, bikBankLabel, bikBankInformation, nameBankLabel,
            nameBankInformation;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflated without attaching to container; the fragment machinery adds the returned view
        // itself.
        return inflater.inflate(R.layout.order_return_details_fragment, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        // NavigationFragment's own setup runs before any lookup through getSelfLayout() below.
        super.onViewCreated(view, savedInstanceState);

        // Each caption and value pair follows one pattern: find the view, apply FontManager's
        // Regular typeface to captions and Light to values, then set the value text from
        // returnItem; captions keep the text given in the layout.
        dataOrderLabel = (TextView) getSelfLayout().findViewById(R.id.data_order_label);
        dataOrderLabel.setTypeface(FontManager.loadTypeface(FontManager.Font.Regular));

        shopLabel = (TextView) getSelfLayout().findViewById(R.id.shop_label);
        shopLabel.setTypeface(FontManager.loadTypeface(FontManager.Font.Regular));

        shopInformation = (TextView) getSelfLayout().findViewById(R.id.shop_information);
        shopInformation.setTypeface(FontManager.loadTypeface(FontManager.Font.Light));
        // The raw field goes straight to setText; a null field shows an empty view rather than
        // throwing.
        shopInformation.setText(returnItem.saleLocationName);


        dateOrderLabel = (TextView) getSelfLayout().findViewById(R.id.date_order_label);
        dateOrderLabel.setTypeface(FontManager.loadTypeface(FontManager.Font.Regular));

        dateOrderInformation = (TextView) getSelfLayout().findViewById(R.id.date_order_information);
        dateOrderInformation.setTypeface(FontManager.loadTypeface(FontManager.Font.Light));
        // Unlike the list rows, which use "dd MMMM yyyy", this date uses "yyyy-MM-dd", so the
        // month appears as two digits instead of a name.
        dateOrderInformation.setText(CoreUtils.formatDate(returnItem.createdDate, "yyyy-MM-dd"));

        numberOrderLabel = (TextView) getSelfLayout().findViewById(R.id.number_order_label);
        numberOrderLabel.setTypeface(FontManager.loadTypeface(FontManager.Font.Regular));

        numberOrderInformation = (TextView) getSelfLayout().findViewById(R.id.number_order_information);
        numberOrderInformation.setTypeface(FontManager.loadTypeface(FontManager.Font.Light));
        numberOrderInformation.setText(returnItem.orderId);

        numberOrderPackingLabel = (TextView) getSelfLayout().findViewById(R.id.number_order_packing_label);
        numberOrderPackingLabel.setTypeface(FontManager.loadTypeface(FontManager.Font.Regular));

        numberOrderPackingInformation = (TextView) getSelfLayout().findViewById(R.id.number_order_packing_information);
        numberOrderPackingInformation.setTypeface(FontManager.loadTypeface(FontManager.Font.Light));
        numberOrderPackingInformation.setText(returnItem.wwsNumber);

        paymentTypeLabel = (TextView) getSelfLayout().findViewById(R.id.payment_type_label);
        paymentTypeLabel.setTypeface(FontManager.loadTypeface(FontManager.Font.Regular));

        paymentTypeInformation = (TextView) getSelfLayout().findViewById(R.id.payment_type_information);
        paymentTypeInformation.setTypeface(FontManager.loadTypeface(FontManager.Font.Light));
        paymentTypeInformation.setText(returnItem.paymentType);

        typeReturnMoneyLabel = (TextView) getSelfLayout().findViewById(R.id.type_return_money_label);
        typeReturnMoneyLabel.setTypeface(FontManager.loadTypeface(FontManager.Font.Regular));

        typeReturnMoneyInformation = (TextView) getSelfLayout().findViewById(R.id.type_return_money_information);
        typeReturnMoneyInformation.setTypeface(FontManager.loadTypeface(FontManager.Font.Light));
        // The refund method and, below, the return reason are shown exactly as received, with no
        // mapping to display text.
        typeReturnMoneyInformation.setText(returnItem.receivingMethod);

        reasonReturnLabel = (TextView) getSelfLayout().findViewById(R.id.reason_return_label);
        reasonReturnLabel.setTypeface(FontManager.loadTypeface(FontManager.Font.Regular));

        reasonReturnInformation = (TextView) getSelfLayout().findViewById(R.id.reason_return_information);
        reasonReturnInformation.setTypeface(FontManager.loadTypeface(FontManager.Font.Light));
        reasonReturnInformation.setText(returnItem.returnReason);

        // Client section: the values below all come from returnItem.customerHistoryOrders, which
        // must be non-null or the first access throws a NullPointerException.
        dataClientLabel = (TextView) getSelfLayout().findViewById(R.id.data_client_label);
        dataClientLabel.setTypeface(FontManager.loadTypeface(FontManager.Font.Regular));

        surnameLabel = (TextView) getSelfLayout().findViewById(R.id.surname_label);
        surnameLabel.setTypeface(FontManager.loadTypeface(FontManager.Font.Regular));

        surnameInformation = (TextView) getSelfLayout().findViewById(R.id.surname_information);
        surnameInformation.setTypeface(FontManager.loadTypeface(FontManager.Font.Light));
        surnameInformation.setText(returnItem.customerHistoryOrders.customerSurname);

        nameLabel = (TextView) getSelfLayout().findViewById(R.id.name_label);
        nameLabel.setTypeface(FontManager.loadTypeface(FontManager.Font.Regular));

        nameInformation = (TextView) getSelfLayout().findViewById(R.id.name_information);
        nameInformation.setTypeface(FontManager.loadTypeface(FontManager.Font.Light));
        nameInformation.setText(returnItem.customerHistoryOrders.customerName);

        fatherLabel = (TextView) getSelfLayout().findViewById(R.id.father_label);
        fatherLabel.setTypeface(FontManager.loadTypeface(FontManager.Font.Regular));

        fatherInformation = (TextView) getSelfLayout().findViewById(R.id.father_information);
        fatherInformation.setTypeface(FontManager.loadTypeface(FontManager.Font.Light));
        fatherInformation.setText(returnItem.customerHistoryOrders.middleName);

        addressLabel = (TextView) getSelfLayout().findViewById(R.id.address_label);
        addressLabel.setTypeface(FontManager.loadTypeface(FontManager.Font.Regular));

        addressInformation = (TextView) getSelfLayout().findViewById(R.id.address_information);
        addressInformation.setTypeface(FontManager.loadTypeface(FontManager.Font.Light));
        addressInformation.setText(returnItem.customerHistoryOrders.addressUser);

        phoneLabel = (TextView) getSelfLayout().findViewById(R.id.phone_label);
        phoneLabel.setTypeface(FontManager.loadTypeface(FontManager.Font.Regular));

        // The value view's id is phone_label_information, not phone_information; a layout rename
        // has to keep this id in step.
        phoneInformation = (TextView) getSelfLayout().findViewById(R.id.phone_label_information);
        phoneInformation.setTypeface(FontManager.loadTypeface(FontManager.Font.Light));
        phoneInformation.setText(returnItem.customerHistoryOrders.customerPhone);

        emailLabel = (TextView) getSelfLayout().findViewById(R.id.email_label);
        emailLabel.setTypeface(FontManager.loadTypeface(FontManager.Font.Regular));

        emailInformation = (TextView) getSelfLayout().findViewById(R.id.email_information);
        emailInformation.setTypeface(FontManager.loadTypeface(FontManager.Font.Light));
        emailInformation.setText(returnItem.customerHistoryOrders.customerEmail);

        // Account section: the values below come from returnItem.orderReturnAccount, which
        // likewise must be non-null.
        dataAccountLabel = (TextView) getSelfLayout().findViewById(R.id.data_account_label);
        dataAccountLabel.setTypeface(FontManager.loadTypeface(FontManager.Font.Regular));

        nameRecieverLabel = (TextView) getSelfLayout().findViewById(R.id.name_reciever_label);
        nameRecieverLabel.setTypeface(FontManager.loadTypeface(FontManager.Font.Regular));

        nameRecieverInformation = (TextView) getSelfLayout().findViewById(R.id.name_reciever_information);
        nameRecieverInformation.setTypeface(FontManager.loadTypeface(FontManager.Font.Light));
        nameRecieverInformation.setText(returnItem.orderReturnAccount.beneficiaryName);

        personalAccountLabel = (TextView) getSelfLayout().findViewById(R.id.personal_account_label);
        personalAccountLabel.setTypeface(FontManager.loadTypeface(FontManager.Font.Regular));

        personalAccountInformation = (TextView) getSelfLayout().findViewById(R.id.personal_account_information);
        personalAccountInformation.setTypeface(FontManager.loadTypeface(FontManager.Font.Light));
        personalAccountInformation.setText(returnItem.orderReturnAccount.bankAccount);

        corrAccountLabel = (TextView) getSelfLayout().findViewById(R.id.corr_account_label);
        corrAccountLabel.setTypeface(FontManager.loadTypeface(FontManager.Font.Regular));


        corrAccountInformation = (TextView) getSelfLayout().findViewById(R.id.corr_account_information);
        corrAccountInformation.setTypeface(FontManager.loadTypeface(FontManager.Font.Light));
        corrAccountInformation.setText(returnItem.orderReturnAccount.bankCorrAccount);

        bikBankLabel = (TextView) getSelfLayout().findViewById(R.id.bik_bank_label);
        bikBankLabel.setTypeface(FontManager.loadTypeface(FontManager.Font.Regular));

        bikBankInformation = (TextView) getSelfLayout().findViewById(R.id.bik_bank_information);
        bikBankInformation.setTypeface(FontManager.loadTypeface(FontManager.Font.Light));
        bikBankInformation.setText(returnItem.orderReturnAccount.bik);

        nameBankLabel = (TextView) getSelfLayout().findViewById(R.id.name_bank_label);
        nameBankLabel.setTypeface(FontManager.loadTypeface(FontManager.Font.Regular));

        nameBankInformation = (TextView) getSelfLayout().findViewById(R.id.name_bank_information);
        nameBankInformation.setTypeface(FontManager.loadTypeface(FontManager.Font.Light));
        nameBankInformation.setText(returnItem.orderReturnAccount.bankName);

        // On a tablet the navigation controls sit inside this layout, so they are wired here; on a
        // phone the bar items come from the getters below instead.
        if (CoreUtils.isTablet()) {
            setupNavBar();
        }
    }

    /**
     * Wires the in-layout back button to NavigationActivity's goBack and sets the title's typeface
     * and text; called only on tablets, where the pseudo_navbar views are looked up in this
     * layout.
     */
    private void setupNavBar() {
        ImageButton backButton = (ImageButton) getSelfLayout().findViewById(R.id.pseudo_navbar_back_button);
        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Reaches the activity through its static getInstance, so the back step is handled
                // by NavigationActivity rather than by this fragment.
                NavigationActivity.getInstance().goBack();
            }
        });

        TextView title = (TextView) getSelfLayout().findViewById(R.id.pseudo_navbar_title);
        title.setTypeface(FontManager.loadTypeface(FontManager.Font.Regular));
        // Same title text as the phone bar built in getCenterItem, so both layouts read alike.
        title.setText("Детали заявки на возврат");
    }

    @Override
    public void onResume() {
        // Runs on every resume, so coming back to this screen reports it again through
        // trackScreen.
        super.onResume();
        //Отслеживаем экран
        trackScreen("Профиль | Детали заявки на возврат");
    }

    @Override
    protected NavigationBarMode setNavigationBarMode() {
        // Same TopView bar mode as the return-request list fragment.
        return NavigationBarMode.TopView;
    }

    @Override
    protected View getLeftItem() {
        // On a phone the bar's left slot is a back button from buildBackButton; on a tablet the
        // superclass's item is used, since the layout's own back button is wired in setupNavBar.
        return CoreUtils.isTablet() ? super.getLeftItem() : buildBackButton();
    }

    @Override
    protected View getSecondLeftItem() {
        // On a phone this slot returns null; on a tablet the superclass's item is used.
        return CoreUtils.isTablet() ? super.getSecondLeftItem() : null;
    }

    @Override
    protected View getCenterItem() {
        // The phone title is built by buildTextView with the same text that setupNavBar puts in
        // the tablet title.
        return CoreUtils.isTablet() ? super.getCenterItem() : buildTextView("Детали заявки на возврат");
    }

    @Override
    protected View getRightItem() {
        // Both right slots follow one rule: null on a phone, the superclass's item on a tablet.
        return CoreUtils.isTablet() ? super.getRightItem() : null;
    }

    @Override
    protected View getSecondRightItem() {
        return CoreUtils.isTablet() ? super.getSecondRightItem() : null;
    }
}
