/*
 * Stands in for ChooseCardActivationFragment, finding each @ViewById view in the inflated layout
 * and then calling setupViews. During onCreate it installs its own OnViewChangedNotifier as the
 * current one, so the registration in registerNotifier attaches this fragment to it, and then puts
 * back the previous notifier. onCreateView keeps the root view, onViewCreated fires the notifier,
 * and onViewChanged looks up the four views through internalFindViewById before running
 * setupViews. onDestroyView drops the root and every bound view.
 */
package com.brimeto.ui.fragments.profile.hitroshoping;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.brimeto.R;

import org.androidannotations.api.view.HasViews;
import org.androidannotations.api.view.OnViewChangedListener;
import org.androidannotations.api.view.OnViewChangedNotifier;

public final class ChooseCardActivationFragment_
    extends ChooseCardActivationFragment
    implements HasViews, OnViewChangedListener
{

    private final OnViewChangedNotifier onViewChangedNotifier_ = new OnViewChangedNotifier();
    private View contentView_;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // The notifier is swapped only for the length of this call; restoring the previous one
        // afterwards leaves any outer notifier untouched for other objects.
        OnViewChangedNotifier previousNotifier = OnViewChangedNotifier.replaceNotifier(onViewChangedNotifier_);
        registerNotifier(savedInstanceState);
        super.onCreate(savedInstanceState);
        OnViewChangedNotifier.replaceNotifier(previousNotifier);
    }

    @Override
    public <T extends View> T internalFindViewById(int id) {
        // Before onCreateView and after onDestroyView there is no root view, so lookups return
        // null instead of throwing.
        if (contentView_ == null) {
            return null;
        }
        return ((T) contentView_.findViewById(id));
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        contentView_ = super.onCreateView(inflater, container, savedInstanceState);
        // When the parent class supplies no view, the layout from the @EFragment annotation is
        // inflated; attachToRoot is false because the fragment manager adds the view to the
        // container itself.
        if (contentView_ == null) {
            contentView_ = inflater.inflate(R.layout.choose_card_activation_fragment, container, false);
        }
        return contentView_;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // The root and all bound views are dropped after super.onDestroyView, so the fragment
        // keeps no reference to a view tree that has been torn down.
        contentView_ = null;
        activateNormalCardButton = null;
        activateVirtualCardButton = null;
        activateNormalCardText = null;
        activateVirtualCardText = null;
    }

    private void registerNotifier(Bundle savedInstanceState) {
        OnViewChangedNotifier.registerOnViewChangedListener(this);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Fires onViewChanged with this fragment as the view source, so binding and setupViews
        // repeat every time a new view is created.
        onViewChangedNotifier_.notifyViewChanged(this);
    }

    @Override
    public void onViewChanged(HasViews hasViews) {
        // Each cast assumes the id is of that widget type in the layout; a different type throws
        // ClassCastException here.
        activateNormalCardButton = ((FrameLayout) hasViews.internalFindViewById(R.id.activate_normal_card_button));
        activateVirtualCardButton = ((FrameLayout) hasViews.internalFindViewById(R.id.activate_virtual_card_button));
        activateNormalCardText = ((TextView) hasViews.internalFindViewById(R.id.activate_normal_card_text));
        activateVirtualCardText = ((TextView) hasViews.internalFindViewById(R.id.activate_virtual_card_text));
        // setupViews is called only after all four fields have been assigned.
        setupViews();
    }

}
