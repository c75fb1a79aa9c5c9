/*
 * Left pane of the preorder tablet screen. It shows delivery options and customer contacts from a
 * basket and reports user choices to a PreorderLeftListener. The owner sets the listener before
 * views are bound, and initViews then calls onViewsReady so the owner can start loading. The owner
 * pushes baskets back through showDeliveryOptions and showContacts. Delivery view callbacks are
 * translated into pickup, delivery and reset requests, and each callback first checks that the
 * weakly held listener still exists.
 */
package com.brimeto.ui.fragments.basket.preorder;

import android.view.View;
import android.widget.ImageButton;
import android.widget.TextView;

import com.brimeto.R;
import com.brimeto.core.FontManager;
import com.brimeto.newCore.dataTransferObjects.BasketDTO;
import com.brimeto.newCore.dataTransferObjects.DeliveryIntervalDTO;
import com.brimeto.newCore.dataTransferObjects.PickupPointDTO;
import com.brimeto.ui.activities.NavigationActivity;
import com.brimeto.ui.customViews.DeliveryTypeView;
import com.brimeto.ui.fragments.NavigationFragment;
import com.brimeto.ui.fragments.basket.ApplicationErrorView;

import java.lang.ref.WeakReference;
import java.util.Calendar;
import java.util.Date;

import org.androidannotations.annotations.AfterViews;
import org.androidannotations.annotations.EFragment;
import org.androidannotations.annotations.ViewById;

@EFragment(R.layout.make_preorder_tablet_left_fragment)
public class MakePreorderTabletLeftFragment extends NavigationFragment implements DeliveryTypeView.DeliveryTypeListener {

    @ViewById(R.id.makePreorderTabletDeliveryView)
    DeliveryTypeView deliveryView;

    @ViewById(R.id.makePreorderLeftFragmentBackButton)
    ImageButton backButton;

    @ViewById(R.id.preorderContactsTitle)
    TextView contactsTitle;

    @ViewById(R.id.preorderContactsMail)
    TextView contactsMail;

    @ViewById(R.id.preorderContactsName)
    TextView contactsName;

    @ViewById(R.id.preorderContactsPhone)
    TextView contactsPhone;

    @ViewById(R.id.makePreorderLeftFragmentTitle)
    TextView title;

    @ViewById(R.id.makePreorderTabletErrorView)
    ApplicationErrorView errorView;

    @ViewById(R.id.makePreorderLeftFragmentContactsTitle)
    TextView contactsHeader;

    /**
     * Starts empty, so callbacks arriving before setListener are dropped. Being weak, it does not
     * keep the owner alive.
     */
    private WeakReference<PreorderLeftListener> listenerRef = new WeakReference<>(null);


    @AfterViews
    void initViews() {
        deliveryView.setDelegate(this);

        title.setTypeface(FontManager.loadTypeface(FontManager.Font.Regular));

        contactsHeader.setTypeface(FontManager.loadTypeface(FontManager.Font.Regular));
        contactsTitle.setTypeface(FontManager.loadTypeface(FontManager.Font.Regular));
        contactsMail.setTypeface(FontManager.loadTypeface(FontManager.Font.Regular));
        contactsName.setTypeface(FontManager.loadTypeface(FontManager.Font.Regular));
        contactsPhone.setTypeface(FontManager.loadTypeface(FontManager.Font.Regular));

        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                NavigationActivity.getInstance().goBack();
            }
        });


        // onViewsReady is sent only if setListener was called before the views were bound; a
        // listener set later never receives it.
        if(listenerRef.get() != null) {
            listenerRef.get().onViewsReady();
        }
    }

    public void setListener(PreorderLeftListener listener) {
        listenerRef = new WeakReference<>(listener);
    }

    @Override
    protected NavigationBarMode setNavigationBarMode()
    {
        return null;
    }

    /**
     * The basket is read without a null check, so callers must pass a loaded one.
     */
    public void showContacts(BasketDTO basket) {
        contactsMail.setText(basket.customerEmail);
        contactsName.setText(basket.customerName);
        contactsPhone.setText(basket.customerPhone);
    }

    /**
     * Picks one state in order: a chosen pickup address, else a chosen delivery address, else
     * buttons for the available options, else hidden. A negative minimum price means no delivery
     * price. For example, no addresses, 3 pickup points and a minimum price of -1 show a pickup
     * button with 3 and a delivery button without a price. No addresses, 0 points and a negative
     * price hide the view. A null basket changes nothing.
     */
    public void showDeliveryOptions(BasketDTO basket) {
        if (basket != null) {
            int pickupPointsCount = basket.getPickupPointsCount();
            int deliveryMinPrice = basket.getDeliveryMinPrice();
            String pickupAddress = basket.getPickupAddress();
            String deliveryAddress = basket.getDeliveryAddress();
            if (pickupAddress != null) {
                deliveryView.setPickupData(basket);
                deliveryView.setEnabled(true);
                deliveryView.setVisibility(View.VISIBLE);
            } else if (deliveryAddress != null) {
                deliveryView.setDeliveryData(basket);
                deliveryView.setEnabled(true);
                deliveryView.setVisibility(View.VISIBLE);
            } else if (pickupPointsCount > 0 || deliveryMinPrice >= 0) {
                if (pickupPointsCount > 0) {
                    deliveryView.showPickupButton(pickupPointsCount);
                }
                else {
                    deliveryView.showPickupButtonWithoutPrice();
                }

                if (deliveryMinPrice >= 0) {
                    deliveryView.showDeliveryButton(deliveryMinPrice);
                }
                else {
                    deliveryView.showDeliveryButtonWithoutPrice();
                }

                deliveryView.setEnabled(true);
                deliveryView.setVisibility(View.VISIBLE);
            } else {
                deliveryView.setVisibility(View.GONE);
            }
        }
    }

    public void setDeliveryEnabled(boolean enabled) {
        deliveryView.setEnabled(enabled);
    }

    public void resetDeliveryView() {
        deliveryView.resetState();
    }

    /**
     * Besides showing the message, it resets the delivery view to buttons without prices, clearing
     * any chosen option.
     */
    public void showError(String message) {
        errorView.setText(message);
        errorView.setVisibility(View.VISIBLE);
        deliveryView.resetState();
        deliveryView.showDeliveryButtonWithoutPrice();
        deliveryView.showPickupButtonWithoutPrice();
    }

    /**
     * Shows only the message and keeps the delivery choice; the owner uses it after a failed
     * submit.
     */
    public void showErrorMessage(String message) {
        errorView.setText(message);
        errorView.setVisibility(View.VISIBLE);
    }

    @Override
    public void onPickupSelected(PickupPointDTO points) {
        // "-" marks a pickup option without data
        if (points == null && (deliveryView.getPickupsSecondaryText() != null && deliveryView.getPickupsSecondaryText().equals("-"))) {
            return;
        }

        if (listenerRef.get() != null) {
            listenerRef.get().onPickupPointRequested(points);
        }
    }

    /**
     * Same guard as for pickup: a null comment while the delivery option shows "-" is ignored.
     */
    @Override
    public void onDeliverySelected(String comment) {
        if (comment == null && (deliveryView.getDeliverySecondaryText() != null && deliveryView.getDeliverySecondaryText().equals("-"))) {
            return;
        }

        if (listenerRef.get() != null) {
            listenerRef.get().onDeliveryRequested(comment);
        }
    }

    @Override
    public void onDateSelected(Calendar[] calendars, Date defaultDate) {

    }

    @Override
    public void onIntervalSelected(DeliveryIntervalDTO interval) {

    }

    /**
     * Back inside the delivery view asks the owner to reset delivery, which then reloads the
     * basket.
     */
    @Override
    public void onBack() {
        if (listenerRef.get() != null) {
            listenerRef.get().onDeliveryReset();
        }
    }


    /**
     * Implemented by MakePreorderFragmentTablet, which registers itself through setListener in
     * initNavigator.
     */
    public interface PreorderLeftListener {

        void onPickupPointRequested(PickupPointDTO pp);

        void onDeliveryRequested(String s);

        void onViewsReady();

        void onDeliveryReset();
    }
}
