/*
 * Subclass of DoubleSeekbarView that inflates the double_seekbar layout into itself and binds the
 * five view fields from it. The fields stay null until onFinishInflate runs, so create calls it
 * right after construction, and configure should only be used after that. During construction,
 * injectViewsAndInit makes this instance's notifier current just long enough to register this view
 * and run onInit, then restores the previous notifier. The viewsInjected flag stops a second
 * onFinishInflate from inflating the layout again. notifyViewChanged then calls onViewChanged,
 * which looks up each field by id.
 */
package com.brimeto.ui.customViews;

import android.content.Context;
import android.view.View;
import android.widget.TextView;

import com.brimeto.R;

import org.androidannotations.api.view.HasViews;
import org.androidannotations.api.view.OnViewChangedListener;
import org.androidannotations.api.view.OnViewChangedNotifier;

public final class DoubleSeekbarView_ extends DoubleSeekbarView
    implements HasViews, OnViewChangedListener
{

    private boolean viewsInjected = false;
    private final OnViewChangedNotifier viewChangedNotifier = new OnViewChangedNotifier();

    public DoubleSeekbarView_(Context context) {
        super(context);
        injectViewsAndInit();
    }

    public static DoubleSeekbarView create(Context context) {
        DoubleSeekbarView_ instance = new DoubleSeekbarView_(context);
        instance.onFinishInflate();
        return instance;
    }

    @Override
    public void onFinishInflate() {
        if (!viewsInjected) {
            viewsInjected = true;
            inflate(getContext(), R.layout.double_seekbar, this);
            viewChangedNotifier.notifyViewChanged(this);
        }
        super.onFinishInflate();
    }

    private void injectViewsAndInit() {
        OnViewChangedNotifier previousNotifier = OnViewChangedNotifier.replaceNotifier(viewChangedNotifier);
        OnViewChangedNotifier.registerOnViewChangedListener(this);
        onInit();
        OnViewChangedNotifier.replaceNotifier(previousNotifier);
    }

    @Override
    public <T extends View> T internalFindViewById(int id) {
        return ((T) findViewById(id));
    }

    @Override
    public void onViewChanged(HasViews hasViews) {
        this.fromLabel = ((TextView) hasViews.internalFindViewById(R.id.fromSeekbarText));
        this.fromValueInput = ((StandardEditText) hasViews.internalFindViewById(R.id.fromSeekbarValue));
        this.toLabel = ((TextView) hasViews.internalFindViewById(R.id.toSeekbarText));
        this.toValueInput = ((StandardEditText) hasViews.internalFindViewById(R.id.toSeekbarValue));
        this.rangeSeekbar = ((CrystalRangeSeekbar) hasViews.internalFindViewById(R.id.crystal));
    }

}
