/*
 * Binds the layout's views into LotteryFragment. onCreate registers this instance with a notifier,
 * onViewCreated fires that notifier, and onViewChanged looks up the progress bar and WebView and
 * then calls setupWebView. Destroying the view drops those references, which is why the parent's
 * callbacks check them for null.
 */
package com.brimeto.ui.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;

import com.brimeto.R;
import com.brimeto.ui.customViews.CustomProgressBar;

import org.androidannotations.api.view.HasViews;
import org.androidannotations.api.view.OnViewChangedListener;
import org.androidannotations.api.view.OnViewChangedNotifier;

public final class LotteryFragment_
    extends LotteryFragment
    implements HasViews, OnViewChangedListener
{

    private View rootView;
    private final OnViewChangedNotifier notifier = new OnViewChangedNotifier();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Puts this instance's notifier in place while registering and during the parent's
        // onCreate, then restores the previous one.
        OnViewChangedNotifier previousNotifier = OnViewChangedNotifier.replaceNotifier(notifier);
        registerListener(savedInstanceState);
        super.onCreate(savedInstanceState);
        OnViewChangedNotifier.replaceNotifier(previousNotifier);
    }

    @Override
    public <T extends View> T internalFindViewById(int id) {
        // Returns null before onCreateView has run or after onDestroyView.
        return ((rootView == null)?null:rootView.findViewById(id));
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = super.onCreateView(inflater, container, savedInstanceState);
        // Inflates the fragment's layout when the parent created no view.
        if (rootView == null) {
            rootView = inflater.inflate(R.layout.lottery_fragment, container, false);
        }
        return rootView;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // The references are dropped after super.onDestroyView, so the parent cancels pending
        // requests before the views go.
        rootView = null;
        progressBar = null;
        webView = null;
    }

    private void registerListener(Bundle savedInstanceState) {
        OnViewChangedNotifier.registerOnViewChangedListener(this);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        this.notifier.notifyViewChanged(this);
    }

    @Override
    public void onViewChanged(HasViews hasViews) {
        progressBar = ((CustomProgressBar) hasViews.internalFindViewById(R.id.progress_bar));
        webView = ((WebView) hasViews.internalFindViewById(R.id.lotteryWebView));
        // setupWebView runs only after both views have been looked up, since it uses them right
        // away.
        setupWebView();
    }

}
