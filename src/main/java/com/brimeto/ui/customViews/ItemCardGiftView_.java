/*
 * An AndroidAnnotations subclass of ItemCardGiftView. Each constructor registers the view with its
 * own notifier through refresh. onFinishInflate inflates the gift card layout into the view once
 * and fires the notifier, and onViewChanged then binds the parent's fields by id and calls init().
 * As a result, init() sees the views already bound.
 */
package com.brimeto.ui.customViews;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

import com.brimeto.R;

import org.androidannotations.api.view.HasViews;
import org.androidannotations.api.view.OnViewChangedListener;
import org.androidannotations.api.view.OnViewChangedNotifier;

public final class ItemCardGiftView_
        extends ItemCardGiftView
        implements HasViews, OnViewChangedListener {

    private final OnViewChangedNotifier notifier = new OnViewChangedNotifier();
    /**
     * Guards against inflating the layout again if onFinishInflate is called more than once.
     */
    private boolean inflated = false;

    public ItemCardGiftView_(Context context) {
        super(context);
        refresh();
    }

    public ItemCardGiftView_(Context context, AttributeSet attrs) {
        super(context, attrs);
        refresh();
    }

    public ItemCardGiftView_(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        refresh();
    }

    @Override
    public void onFinishInflate() {
        if (!inflated) {
            inflated = true;
            inflate(getContext(), R.layout.item_card_gift_view, this);
            notifier.notifyViewChanged(this);
        }
        super.onFinishInflate();
    }

    /**
     * Registers this view while its notifier is temporarily current, then restores the previous
     * notifier. Initialisation does not happen here; it waits for onViewChanged.
     */
    private void refresh() {
        OnViewChangedNotifier previousNotifier = OnViewChangedNotifier.replaceNotifier(notifier);
        OnViewChangedNotifier.registerOnViewChangedListener(this);
        OnViewChangedNotifier.replaceNotifier(previousNotifier);
    }

    @Override
    public <T extends View> T internalFindViewById(int id) {
        return (T) findViewById(id);
    }

    @Override
    public void onViewChanged(HasViews hasViews) {
        titleLayout = (android.widget.FrameLayout) hasViews.internalFindViewById(R.id.itemCardGiftTitleLayout);
        titleText = (android.widget.TextView) hasViews.internalFindViewById(R.id.itemCardGiftTitle);
        titleCloseButton = (android.widget.ImageView) hasViews.internalFindViewById(R.id.titleCloseButton);
        itemImage = (com.brimeto.ui.customViews.MMItemImageView) hasViews.internalFindViewById(R.id.giftItemImage);
        itemName = (android.widget.TextView) hasViews.internalFindViewById(R.id.giftItemName);
        detailsLayout = (android.widget.LinearLayout) hasViews.internalFindViewById(R.id.itemGiftDetailsLayout);
        giftIcon = (android.widget.ImageView) hasViews.internalFindViewById(R.id.giftIcon);
        // Both dividers are kept as plain View, so no cast is applied.
        topDivider = hasViews.internalFindViewById(R.id.topDivider);
        bottomDivider = hasViews.internalFindViewById(R.id.botDivider);
        price = (PriceView) hasViews.internalFindViewById(R.id.itemGiftPrice);
        oldPrice = (OldPriceViewBlock) hasViews.internalFindViewById(R.id.itemGiftOldPrice);

        // Runs only after every field above has been assigned, and at most once because the
        // inflated flag allows a single notification.
        init();
    }
}
