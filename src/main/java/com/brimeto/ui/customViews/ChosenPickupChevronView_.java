/*
 * A subclass of PickupPointChevronView that inflates the chosen_pickup_chevron_view layout into
 * itself. It then fills the inherited view fields from that layout. Each constructor registers the
 * instance as a listener on its own OnViewChangedNotifier. On the first onFinishInflate, the
 * layout is inflated and the notifier calls onViewChanged, which binds the fields and applies
 * fonts. The fields stay unset until onFinishInflate has run.
 */
package com.brimeto.ui.customViews;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.brimeto.R;

import org.androidannotations.api.view.HasViews;
import org.androidannotations.api.view.OnViewChangedListener;
import org.androidannotations.api.view.OnViewChangedNotifier;

public final class ChosenPickupChevronView_ extends PickupPointChevronView
    implements HasViews, OnViewChangedListener
{

    /**
     * Guards inflation so that a repeated onFinishInflate call does not add the layout's children
     * a second time.
     */
    private boolean viewsInflated = false;

    private final OnViewChangedNotifier viewChangedNotifier = new OnViewChangedNotifier();

    public ChosenPickupChevronView_(Context context) {
        super(context);
        setupViewChangedListener();
    }

    public ChosenPickupChevronView_(Context context, AttributeSet attrs) {
        super(context, attrs);
        setupViewChangedListener();
    }

    public ChosenPickupChevronView_(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        setupViewChangedListener();
    }

    @Override
    public void onFinishInflate() {
        // Inflation and field binding run before super.onFinishInflate, so the parent's code sees
        // the fields already set.
        if (!viewsInflated) {
            viewsInflated = true;
            inflate(getContext(), R.layout.chosen_pickup_chevron_view, this);
            viewChangedNotifier.notifyViewChanged(this);
        }
        super.onFinishInflate();
    }

    private void setupViewChangedListener() {
        // Temporarily makes this instance's notifier the current one so that the registration
        // lands on it. The previous notifier is then restored, leaving any other notifier
        // unchanged.
        OnViewChangedNotifier newViewChangedNotifier = OnViewChangedNotifier.replaceNotifier(viewChangedNotifier);
        OnViewChangedNotifier.registerOnViewChangedListener(this);
        OnViewChangedNotifier.replaceNotifier(newViewChangedNotifier);
    }

    @Override
    public <T extends View> T internalFindViewById(int id) {
        return findViewById(id);
    }

    @Override
    public void onViewChanged(HasViews hasViews) {
        shopName = (TextView) hasViews.internalFindViewById(R.id.pickupShopName);
        shopAddress = (TextView) hasViews.internalFindViewById(R.id.pickupShopAddress);
        subwayStation = (TextView) hasViews.internalFindViewById(R.id.pickupSubwayStation);
        subwayLayout = (FrameLayout) hasViews.internalFindViewById(R.id.subwayLayout);
        bottomViewsLayout = (LinearLayout) hasViews.internalFindViewById(R.id.pickupBottomViewsLayout);
        pickupDate = (TextView) hasViews.internalFindViewById(R.id.pickupPickupDate);
        paymentTypes = (TextView) hasViews.internalFindViewById(R.id.pickupPaymentTypes);
        hintText = (TextView) hasViews.internalFindViewById(R.id.pickupHintTV);
        shopCost = (TextView) hasViews.internalFindViewById(R.id.pickupShopCost);
        applyFonts();
    }
}
