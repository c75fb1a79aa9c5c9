/*
 * Generated AndroidAnnotations subclass that inflates the tablet preorder layout and binds the
 * annotated view fields. onCreate temporarily installs its own OnViewChangedNotifier and registers
 * itself as a listener. onViewCreated then fires that notifier, and onViewChanged looks up each
 * view by id and finally runs initViews. onDestroyView clears the root view and every bound field
 * after the parent's cleanup.
 */
package com.brimeto.ui.fragments.basket.preorder;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.brimeto.R;
import com.brimeto.ui.customViews.StandardButton;
import com.brimeto.ui.fragments.basket.ApplicationErrorView;

import org.androidannotations.api.view.HasViews;
import org.androidannotations.api.view.OnViewChangedListener;
import org.androidannotations.api.view.OnViewChangedNotifier;

public final class MakePreorderFragmentTablet_

    extends MakePreorderFragmentTablet

    implements HasViews, OnViewChangedListener

{

    private View rootView;

    private final OnViewChangedNotifier notifier = new OnViewChangedNotifier();


    @Override
    public void onCreate(Bundle savedInstanceState) {
        // The previous notifier is restored after super.onCreate, so the registration applies only
        // to this instance's notifier.
        OnViewChangedNotifier previousNotifier = OnViewChangedNotifier.replaceNotifier(notifier);
        registerViewChangedListener(savedInstanceState);
        super.onCreate(savedInstanceState);
        OnViewChangedNotifier.replaceNotifier(previousNotifier);
    }

    @Override
    public <T extends View> T internalFindViewById(int id) {
        // Returns null before onCreateView and after onDestroyView, so binding outside that window
        // leaves the fields null.
        return (rootView == null? null :(T) rootView.findViewById(id));
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Keeps the parent's view if it returns one; otherwise it inflates without attaching,
        // leaving attachment to the fragment manager.
        rootView = super.onCreateView(inflater, container, savedInstanceState);
        if (rootView == null) {
            rootView = inflater.inflate(R.layout.make_preorder_fragment_tablet, container, false);
        }
        return rootView;
    }

    @Override
    public void onDestroyView() {
        // The parent runs first, so its cleanup still sees the bound views before they are nulled.
        super.onDestroyView();
        rootView = null;
        mainContainer = null;
        leftPlaceholder = null;
        separator = null;
        rightPlaceholder = null;
        criticalStateContainer = null;
        criticalBackButton = null;
        criticalTitle = null;
        criticalError = null;
        makeOrderButton = null;
    }

    private void registerViewChangedListener(Bundle savedInstanceState) {
        OnViewChangedNotifier.registerOnViewChangedListener((OnViewChangedListener) this);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        notifier.notifyViewChanged(this);
    }

    @Override
    public void onViewChanged(HasViews hasViews) {
        mainContainer = ((LinearLayout) hasViews.internalFindViewById(R.id.makePreorderTabletMainContainer));
        leftPlaceholder = ((FrameLayout) hasViews.internalFindViewById(R.id.makePreorderTabletLeftPlaceholder));
        separator = ((View) hasViews.internalFindViewById(R.id.makePreorderSeparator));
        rightPlaceholder = ((FrameLayout) hasViews.internalFindViewById(R.id.makePreorderTabletRightPlaceholder));
        criticalStateContainer = ((FrameLayout) hasViews.internalFindViewById(R.id.makePreorderTabletCriticalStateContainer));
        criticalBackButton = ((ImageButton) hasViews.internalFindViewById(R.id.makePreorderTabletCriticalStatePseudoNavbarBackButton));
        criticalTitle = ((TextView) hasViews.internalFindViewById(R.id.makePreorderTabletCriticalStatePseudoNavbarTitle));
        criticalError = ((ApplicationErrorView) hasViews.internalFindViewById(R.id.makePreorderTabletCriticalError));
        makeOrderButton = ((StandardButton) hasViews.internalFindViewById(R.id.makePreorderTabletMakeOrderButton));
        initViews();
    }

}
