/*
 * Binds the layout views for PostDetailsFragment. During onCreate it makes its own notifier the
 * current one just long enough to register this fragment as the listener, then restores the
 * previous notifier. onCreateView inflates post_details_fragment when the parent returns no view.
 * onViewCreated fires the notifier, and onViewChanged looks up webView and progressBar by id and
 * then runs setupWebView. onDestroyView clears those references, so the client's callbacks see
 * null.
 */
package com.brimeto.ui.fragments.blog;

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

public final class PostDetailsFragment_
    extends PostDetailsFragment
    implements HasViews, OnViewChangedListener
{


    private View postDetailsRootView;
    private final OnViewChangedNotifier postDetailsNotifier = new OnViewChangedNotifier();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // replaceNotifier returns the notifier that was current. It is put back after
        // super.onCreate, so only this fragment's registration lands on postDetailsNotifier.
        OnViewChangedNotifier previousNotifier = OnViewChangedNotifier.replaceNotifier(postDetailsNotifier);
        registerViewChangedListener(savedInstanceState);
        super.onCreate(savedInstanceState);
        OnViewChangedNotifier.replaceNotifier(previousNotifier);
    }

    @SuppressWarnings({
        "unchecked",
        "TypeParameterUnusedInFormals"
    })
    @Override
    public<T extends View> T internalFindViewById(int id) {
        // Returns null before onCreateView and after onDestroyView.
        return ((T)(postDetailsRootView == null ? null : postDetailsRootView.findViewById(id)));
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        postDetailsRootView = super.onCreateView(inflater, container, savedInstanceState);
        if (postDetailsRootView == null) {
            postDetailsRootView = inflater.inflate(R.layout.post_details_fragment, container, false);
        }
        return postDetailsRootView;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        postDetailsRootView = null;
        // Cleared after super.onDestroyView, so a page that finishes late skips showContent and
        // the script.
        webView = null;
        progressBar = null;
    }

    private void registerViewChangedListener(Bundle savedInstanceState) {
        OnViewChangedNotifier.registerOnViewChangedListener(this);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        postDetailsNotifier.notifyViewChanged(this);
    }

    @Override
    public void onViewChanged(HasViews hasViews) {
        webView = ((WebView) hasViews.internalFindViewById(R.id.postDetailsView));
        progressBar = ((CustomProgressBar) hasViews.internalFindViewById(R.id.progressBar));
        // The views are assigned before setupWebView, because that method uses webView directly.
        setupWebView();
    }

}
