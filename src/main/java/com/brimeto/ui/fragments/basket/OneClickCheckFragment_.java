/*
 * Adds view binding to OneClickCheckFragment. onCreate registers this instance with its own
 * notifier. onCreateView keeps the root view, inflating one_click_check_fragment if the superclass
 * returns none. onViewCreated fires the notifier, so onViewChanged fills the five annotated fields
 * from that root and then runs setupViews. onDestroyView clears the root and those fields, so they
 * are null outside the lifetime of a view.
 */
package com.brimeto.ui.fragments.basket;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.brimeto.R;
import com.brimeto.ui.customViews.MaterialStandardButton;
import com.brimeto.ui.customViews.UpdatedBasketListItem;

import org.androidannotations.api.view.HasViews;
import org.androidannotations.api.view.OnViewChangedListener;
import org.androidannotations.api.view.OnViewChangedNotifier;

public final class OneClickCheckFragment_
    extends OneClickCheckFragment
    implements HasViews, OnViewChangedListener
{

    private View rootView_;
    private final OnViewChangedNotifier viewChangedNotifier_ = new OnViewChangedNotifier();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // The notifier is current only during super.onCreate, so the registration below is tied to
        // this instance; the previous notifier is put back afterwards.
        OnViewChangedNotifier previousNotifier = OnViewChangedNotifier.replaceNotifier(viewChangedNotifier_);
        registerViewListener(savedInstanceState);
        super.onCreate(savedInstanceState);
        OnViewChangedNotifier.replaceNotifier(previousNotifier);
    }

    @Override
    public < T extends View >T internalFindViewById(int id) {
        // Returns null before onCreateView and after onDestroyView, since the lookup goes through
        // rootView_ only.
        return ((T)(rootView_ == null?null:rootView_.findViewById(id)));
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView_ = super.onCreateView(inflater, container, savedInstanceState);
        if (rootView_ == null) {
            rootView_ = inflater.inflate(R.layout.one_click_check_fragment, container, false);
        }
        return rootView_;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        rootView_ = null;
        titleView = null;
        hintView = null;
        itemCell = null;
        shareButton = null;
        checkToMainButton = null;
    }

    private void registerViewListener(Bundle savedInstanceState) {
        OnViewChangedNotifier.registerOnViewChangedListener(this);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        viewChangedNotifier_.notifyViewChanged(this);
    }

    @Override
    public void onViewChanged(HasViews hasViews) {
        titleView = ((TextView) hasViews.internalFindViewById(R.id.oneClickTitle));
        hintView = ((TextView) hasViews.internalFindViewById(R.id.oneClickHint));
        itemCell = ((UpdatedBasketListItem) hasViews.internalFindViewById(R.id.itemCell));
        shareButton = ((MaterialStandardButton) hasViews.internalFindViewById(R.id.oneClickCheckShareButton));
        checkToMainButton = ((TextView) hasViews.internalFindViewById(R.id.checkToMainScreenButton));
        // setupViews must come after the lookups because it dereferences each of these fields.
        setupViews();
    }

}
