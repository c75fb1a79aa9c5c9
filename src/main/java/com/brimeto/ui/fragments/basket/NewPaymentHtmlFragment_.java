/*
 * Adds view binding to NewPaymentHtmlFragment. onCreate registers this instance with its own
 * OnViewChangedNotifier. onCreateView keeps the root view, inflating new_payment_html_fragment
 * when the superclass returns none. onViewCreated then fires the notifier, so onViewChanged looks
 * up the web view and calls setupWebView. internalFindViewById searches only the kept root, so
 * lookups return null before onCreateView and after onDestroyView.
 */
package com.brimeto.ui.fragments.basket;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.brimeto.R;

import org.androidannotations.api.view.HasViews;
import org.androidannotations.api.view.OnViewChangedListener;
import org.androidannotations.api.view.OnViewChangedNotifier;

public final class NewPaymentHtmlFragment_
    extends NewPaymentHtmlFragment
    implements HasViews, OnViewChangedListener
{

    private View rootView_;
    private final OnViewChangedNotifier viewChangedNotifier_ = new OnViewChangedNotifier();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // The notifier is current only while super.onCreate runs, so the listener registered below
        // lands on this instance's notifier; the previous notifier is restored afterwards.
        OnViewChangedNotifier previousNotifier = OnViewChangedNotifier.replaceNotifier(viewChangedNotifier_);
        registerViewListener(savedInstanceState);
        super.onCreate(savedInstanceState);
        OnViewChangedNotifier.replaceNotifier(previousNotifier);
    }

    @Override
    public < T extends View >T internalFindViewById(int id) {
        return ((T)(rootView_ == null?null:rootView_.findViewById(id)));
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView_ = super.onCreateView(inflater, container, savedInstanceState);
        if (rootView_ == null) {
            rootView_ = inflater.inflate(R.layout.new_payment_html_fragment, container, false);
        }
        return rootView_;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        rootView_ = null;
        // Clearing webView together with the root drops every reference to the destroyed view
        // hierarchy while the fragment itself lives on.
        webView = null;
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
        webView = hasViews.internalFindViewById(R.id.new_payment_html_fragment_web_view);
        setupWebView();
    }

}
