/*
 * Drives the tablet checkout screen's fragment swaps: most screens replace whatever is in the
 * primary container, while the order summary is added into the secondary container. Each show or
 * get method first asks getOrCreateFragment for an instance, configures it, and then commits it
 * with replaceFragment or addFragment. Both commit helpers tag the fragment and its back-stack
 * entry with the class's canonical name, which is the same tag that getOrCreateFragment looks up,
 * so reopening a screen reuses the live instance. clearBackStack unwinds every entry those commits
 * pushed.
 */
package com.brimeto.ui.fragments.checkout.tablet;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;

import com.brimeto.newCore.dataTransferObjects.PickupPointDTO;
import com.brimeto.ui.fragments.basket.preorder.MakePreorderTabletLeftFragment;
import com.brimeto.ui.fragments.basket.preorder.MakePreorderTabletLeftFragment_;
import com.brimeto.ui.fragments.checkout.AddressSuggestRepository;
import com.brimeto.ui.fragments.checkout.CheckoutDeliveryFullMapFragment;
import com.brimeto.ui.fragments.checkout.ConfirmPaymentBonusesFragment;
import com.brimeto.ui.fragments.checkout.NewPickupsFragment;
import com.brimeto.ui.fragments.checkout.NewPickupsFragmentModel;
import com.brimeto.ui.fragments.checkout.ServiceAddressFragment;

public class CheckoutFragmentNavigator {

    private int primaryContainerId;
    private int secondaryContainerId;

    private FragmentManager fragmentManager;

    /**
     * The container ids must belong to views in the layout the fragment manager hosts, or commits
     * into them will fail.
     */
    public CheckoutFragmentNavigator(int primaryContainerId, int secondaryContainerId, FragmentManager fragmentManager) {
        this.primaryContainerId = primaryContainerId;
        this.secondaryContainerId = secondaryContainerId;
        this.fragmentManager = fragmentManager;
    }

    public void showServiceAddress(AddressSuggestRepository.AddressProvider callbacks) {
        ServiceAddressFragment serviceAddressFragment = getOrCreateFragment(ServiceAddressFragment.class);
        serviceAddressFragment.setCallback(callbacks);
        replaceFragment(serviceAddressFragment);
    }

    public void showServiceAddressWithDetails(AddressSuggestRepository.AddressProvider callbacks,
                                              boolean useCurrentLocation, String savedAddress) {
        // A reused instance keeps whatever fields it already had, so both detail fields are
        // written on every call to overwrite values left by an earlier call.
        ServiceAddressFragment serviceAddressFragment = getOrCreateFragment(ServiceAddressFragment.class);
        serviceAddressFragment.setCallback(callbacks);
        serviceAddressFragment.useCurrentLocation = useCurrentLocation;
        serviceAddressFragment.savedAddress = savedAddress;
        replaceFragment(serviceAddressFragment);
    }

    public void showNewPickups(NewPickupsFragmentModel.PickupsFragmentCallbacks pickupsCallbacks,
                               NewPickupsFragment.AddressPickListener addressPickListener,
                               boolean needDrawTakeHereButton) {
        NewPickupsFragment pickupsFragment = getOrCreateFragment(NewPickupsFragment.class);
        // Besides flagging checkout mode, the card context is cleared to null, so the fragment
        // depends only on the listener, the pickup source and the button flag set here.
        pickupsFragment.isCheckoutFragment = true;
        pickupsFragment.setAddressPickListener(addressPickListener);
        pickupsFragment.setPickupsSource(pickupsCallbacks);
        pickupsFragment.setCardContext(null, needDrawTakeHereButton);
        replaceFragment(pickupsFragment);
    }

    public void showDeliveryFullMap(PickupPointDTO pickupPoint) {
        // This screen is always built fresh rather than looked up by tag, so each call shows only
        // the pickup point passed in.
        CheckoutDeliveryFullMapFragment fullMapFragment = new CheckoutDeliveryFullMapFragment();
        fullMapFragment.setPickupPoint(pickupPoint);
        fullMapFragment.isCheckoutFragment = true;
        replaceFragment(fullMapFragment);
    }

    public void showConfirmPaymentBonuses(int orderId) {
        ConfirmPaymentBonusesFragment confirmFragment = getOrCreateFragment(ConfirmPaymentBonusesFragment.class);
        confirmFragment.setOrderId(orderId);
        replaceFragment(confirmFragment);
    }

    public UpdatedCheckoutFragmentTabletOrderFragment getOrderFragment() {
        UpdatedCheckoutFragmentTabletOrderFragment fragment = getOrCreateFragment(UpdatedCheckoutFragmentTabletOrderFragment.class);
        // Unlike the other screens, the order summary is added into the secondary container and
        // returned, so callers can keep talking to it while the primary container changes.
        addFragment(fragment);
        return fragment;
    }

    public UpdatedCheckoutTabletMakeOrderFragment getMakeOrderFragment() {
        UpdatedCheckoutTabletMakeOrderFragment fragment = getOrCreateFragment(UpdatedCheckoutTabletMakeOrderFragment.class);
        replaceFragment(fragment);
        return fragment;
    }

    public MakePreorderTabletLeftFragment getPreorderFragment() {
        MakePreorderTabletLeftFragment tabletLeftFragment = getOrCreateFragment(MakePreorderTabletLeftFragment_.class);
        replaceFragment(tabletLeftFragment);
        return tabletLeftFragment;
    }

    private void replaceFragment(Fragment fragment) {
        // Putting the entry on the back stack lets the back key restore the screen that was in the
        // primary container before this one.
        fragmentManager
                .beginTransaction()
                .addToBackStack(fragment.getClass().getCanonicalName())
                .replace(primaryContainerId, fragment, fragment.getClass().getCanonicalName())
                .commit();
    }

    private void addFragment(Fragment fragment) {
        // A reused instance may already be attached to the manager, and adding an attached
        // fragment again makes the transaction throw, so that case returns without committing.
        if (fragment.isAdded()) {
            return;
        }
        fragmentManager
                .beginTransaction()
                .addToBackStack(fragment.getClass().getCanonicalName())
                .add(secondaryContainerId, fragment, fragment.getClass().getCanonicalName())
                .commit();
    }

    // Reuses the fragment registered under the class's canonical name, else creates a new one.
    private <T> T getOrCreateFragment(Class<T> clazz) {
        String name = clazz.getCanonicalName();
        // The lookup matches any fragment the manager holds under this tag, including one still
        // sitting on the back stack.
        Object result = fragmentManager.findFragmentByTag(name);
        if (result == null) {
            try {
                result = clazz.newInstance();
            } catch (InstantiationException e) {
                e.printStackTrace();
            } catch (IllegalAccessException e) {
                e.printStackTrace();
            } catch (Throwable e) {
                // any other failure leaves the result null
            }
        }
        // The cast is unchecked: a fragment of another type stored under this tag would fail at
        // the caller, and a failed instantiation is returned as null.
        return (T) result;
    }

    public void clearBackStack() {
        if (fragmentManager != null) {
            // Each pop runs at once and lowers the count, so the loop stops after exactly as many
            // pops as there were entries.
            while (fragmentManager.getBackStackEntryCount() > 0) {
                fragmentManager.popBackStackImmediate();
            }
        }
    }
}
