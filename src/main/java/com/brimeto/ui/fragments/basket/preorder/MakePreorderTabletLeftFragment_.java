/*
 * Extends MakePreorderTabletLeftFragment by inflating its layout when the parent supplies none and
 * binding its view fields once the view exists. During onCreate it swaps in its own notifier so
 * that registering itself as a listener attaches to that notifier. After onViewCreated, the
 * notifier calls onViewChanged, which looks up each view by id against rootView and then calls
 * initViews. onDestroyView clears rootView and every bound field, so lookups return null until the
 * next onCreateView.
 */
package com.brimeto.ui.fragments.basket.preorder;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.TextView;

import com.brimeto.R;
import com.brimeto.ui.customViews.DeliveryTypeView;
import com.brimeto.ui.fragments.basket.ApplicationErrorView;

import org.androidannotations.api.view.HasViews;
import org.androidannotations.api.view.OnViewChangedListener;
import org.androidannotations.api.view.OnViewChangedNotifier;

public final class MakePreorderTabletLeftFragment_
    extends MakePreorderTabletLeftFragment
    implements HasViews, OnViewChangedListener
{

    private View rootView;
    private final OnViewChangedNotifier viewChangedNotifier = new OnViewChangedNotifier();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // The swap lasts only for this onCreate. The previous notifier is restored afterwards, so
        // only registrations made in between attach to this instance's notifier.
        OnViewChangedNotifier previousNotifier = OnViewChangedNotifier.replaceNotifier(viewChangedNotifier);
        registerViewListener(savedInstanceState);
        super.onCreate(savedInstanceState);
        OnViewChangedNotifier.replaceNotifier(previousNotifier);
    }

    @Override
    public <T extends View> T internalFindViewById(int id) {
        // rootView is set only between onCreateView and onDestroyView, so lookups outside that
        // window yield null instead of throwing.
        if (rootView == null) {
            return null;
        }
        return ((T) rootView.findViewById(id));
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = super.onCreateView(inflater, container, savedInstanceState);
        // A null from the superclass means it builds no view itself. The layout is then inflated
        // without attaching, because the fragment manager adds the returned view to container.
        if (rootView == null) {
            rootView = inflater.inflate(R.layout.make_preorder_tablet_left_fragment, container, false);
        }
        return rootView;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Dropping these references lets the destroyed view hierarchy be released while the
        // fragment instance itself survives.
        rootView = null;
        deliveryView = null;
        backButton = null;
        contactsTitle = null;
        contactsMail = null;
        contactsName = null;
        contactsPhone = null;
        title = null;
        errorView = null;
        contactsHeader = null;
    }

    private void registerViewListener(Bundle savedInstanceState) {
        OnViewChangedNotifier.registerOnViewChangedListener(this);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // This runs after rootView was assigned in onCreateView, so the lookups in onViewChanged
        // can succeed.
        viewChangedNotifier.notifyViewChanged(this);
    }

    @Override
    public void onViewChanged(HasViews hasViews) {
        deliveryView = ((DeliveryTypeView) hasViews.internalFindViewById(R.id.makePreorderTabletDeliveryView));
        backButton = ((ImageButton) hasViews.internalFindViewById(R.id.makePreorderLeftFragmentBackButton));
        contactsTitle = ((TextView) hasViews.internalFindViewById(R.id.preorderContactsTitle));
        contactsMail = ((TextView) hasViews.internalFindViewById(R.id.preorderContactsMail));
        contactsName = ((TextView) hasViews.internalFindViewById(R.id.preorderContactsName));
        contactsPhone = ((TextView) hasViews.internalFindViewById(R.id.preorderContactsPhone));
        title = ((TextView) hasViews.internalFindViewById(R.id.makePreorderLeftFragmentTitle));
        errorView = ((ApplicationErrorView) hasViews.internalFindViewById(R.id.makePreorderTabletErrorView));
        contactsHeader = ((TextView) hasViews.internalFindViewById(R.id.makePreorderLeftFragmentContactsTitle));
        // initViews runs only after all fields are assigned. Any of them may be null if its id is
        // absent from the inflated layout.
        initViews();
    }

}
