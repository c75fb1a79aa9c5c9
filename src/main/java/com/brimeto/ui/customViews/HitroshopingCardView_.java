/*
 * A subclass of HitroshopingCardView wired through the AndroidAnnotations view API. Each
 * constructor registers the view as a listener on its own notifier and calls init().
 * onFinishInflate then inflates the card layout into the view once and fires the notifier, which
 * calls onViewChanged to bind the parent's view fields by id. Because binding happens only after
 * inflation, init() runs while those fields are still unassigned.
 */
package com.brimeto.ui.customViews;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

import com.brimeto.R;

import org.androidannotations.api.view.HasViews;
import org.androidannotations.api.view.OnViewChangedListener;
import org.androidannotations.api.view.OnViewChangedNotifier;

public final class HitroshopingCardView_
        extends HitroshopingCardView
        implements HasViews, OnViewChangedListener {

    private final OnViewChangedNotifier notifier = new OnViewChangedNotifier();
    /**
     * Guards against inflating the layout a second time if onFinishInflate is called again.
     */
    private boolean inflated = false;

    public HitroshopingCardView_(Context context) {
        super(context);
        init_();
    }

    public HitroshopingCardView_(Context context, AttributeSet attrs) {
        super(context, attrs);
        init_();
    }

    public HitroshopingCardView_(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init_();
    }

    @Override
    public void onFinishInflate() {
        if (!inflated) {
            inflated = true;
            // Passing this as the root attaches the layout's children directly to this view.
            inflate(getContext(), R.layout.hitroshoping_card_view, this);
            // Calls onViewChanged on every listener registered with this notifier, including this
            // view.
            notifier.notifyViewChanged(this);
        }
        super.onFinishInflate();
    }

    private void init_() {
        // Makes this view's notifier the current one so registration attaches to it, and restores
        // the previous notifier afterwards so the current one is unchanged once construction ends.
        OnViewChangedNotifier previousNotifier = OnViewChangedNotifier.replaceNotifier(notifier);
        OnViewChangedNotifier.registerOnViewChangedListener(this);
        init();
        OnViewChangedNotifier.replaceNotifier(previousNotifier);
    }

    @Override
    public <T extends View> T internalFindViewById(int id) {
        // The cast is unchecked, so an id whose view has another type fails with
        // ClassCastException at the caller's assignment, not here.
        return (T) findViewById(id);
    }

    @Override
    public void onViewChanged(HasViews hasViews) {
        // Each field is found by id in the inflated layout, and an id absent from that layout
        // leaves its field null.
        barcodeLayout = (android.support.v7.widget.CardView) hasViews.internalFindViewById(R.id.cardBarcodeLayout);
        flipButton = (android.widget.TextView) hasViews.internalFindViewById(R.id.flipButton);
        barcodeImage = (android.widget.ImageView) hasViews.internalFindViewById(R.id.barcodeImageView);
        balanceLayout = (android.support.v7.widget.CardView) hasViews.internalFindViewById(R.id.cardBalanceLayout);
        anotherFlipButton = (android.widget.TextView) hasViews.internalFindViewById(R.id.anotherFlipButton);
        cardBalance = (android.widget.TextView) hasViews.internalFindViewById(R.id.cardBalance);
        ballLabel = (android.widget.TextView) hasViews.internalFindViewById(R.id.ball_label);
        inactiveCardBalance = (android.widget.TextView) hasViews.internalFindViewById(R.id.inactiveCardBalance);
        inactiveBalanceLabel = (android.widget.TextView) hasViews.internalFindViewById(R.id.inactive_balance_label);
        backgroundImage = (android.widget.ImageView) hasViews.internalFindViewById(R.id.backGroundImage);
        ableBonuses = (android.widget.TextView) hasViews.internalFindViewById(R.id.ableBonuses);
        inactiveBalance = (android.widget.TextView) hasViews.internalFindViewById(R.id.inactiveBalance);
    }
}
