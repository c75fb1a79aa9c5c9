/*
 * Subclass that inflates order_status_fragment when the base returns no view, binds the @ViewById
 * fields from the created view and then calls initViews. It registers itself with its own
 * OnViewChangedNotifier during onCreate and triggers that notifier in onViewCreated. In
 * onDestroyView it clears the root and view fields, so they are bound again on the next view
 * creation.
 */
package com.brimeto.ui.fragments.profile;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.brimeto.R;
import com.brimeto.ui.customViews.MaterialInputField;
import com.brimeto.ui.customViews.MaterialMaskedInputField;
import com.brimeto.ui.customViews.MaterialStandardButton;
import com.brimeto.ui.fragments.basket.ApplicationErrorView;

import org.androidannotations.api.view.HasViews;
import org.androidannotations.api.view.OnViewChangedListener;
import org.androidannotations.api.view.OnViewChangedNotifier;

public final class OrderStatusFragment_ extends OrderStatusFragment implements HasViews, OnViewChangedListener {

    private View rootView;
    private final OnViewChangedNotifier viewChangedNotifier = new OnViewChangedNotifier();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // The static current notifier is swapped for this fragment's own only while registering
        // and running super.onCreate, then the previous one is restored, so the registration lands
        // on this instance's notifier.
        OnViewChangedNotifier previousNotifier = OnViewChangedNotifier.replaceNotifier(viewChangedNotifier);
        registerViewChangedListener(savedInstanceState);
        super.onCreate(savedInstanceState);
        OnViewChangedNotifier.replaceNotifier(previousNotifier);
    }

    @Override
    public <T extends View> T internalFindViewById(int id) {
        // Returns null before onCreateView or after onDestroyView, so lookups outside that window
        // leave the fields null.
        return (rootView == null) ? null : (T) rootView.findViewById(id);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = super.onCreateView(inflater, container, savedInstanceState);
        if (rootView == null) {
            rootView = inflater.inflate(R.layout.order_status_fragment, container, false);
        }
        return rootView;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // The views are cleared after super.onDestroyView, so the base method, which removes the
        // model listener, still runs with the fields set.
        rootView = null;
        errorView = null;
        orderIdField = null;
        birthDateField = null;
        submitButton = null;
        statusText = null;
    }

    private void registerViewChangedListener(Bundle savedInstanceState) {
        OnViewChangedNotifier.registerOnViewChangedListener(this);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Notifying after super.onViewCreated binds the fields and runs initViews each time a view
        // is created, after the base class has finished its own setup.
        viewChangedNotifier.notifyViewChanged(this);
    }

    @Override
    public void onViewChanged(HasViews hasViews) {
        errorView = (ApplicationErrorView) hasViews.internalFindViewById(R.id.error_view);
        orderIdField = (MaterialMaskedInputField) hasViews.internalFindViewById(R.id.order_id_field);
        birthDateField = (MaterialInputField) hasViews.internalFindViewById(R.id.birth_date_field);
        submitButton = (MaterialStandardButton) hasViews.internalFindViewById(R.id.get_status_button);
        statusText = (TextView) hasViews.internalFindViewById(R.id.status_text);
        // Called last so initViews sees all five fields already looked up; a view missing from the
        // layout leaves its field null.
        initViews();
    }
}
