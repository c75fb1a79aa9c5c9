/*
 * Binds the @ViewById fields of BlogPhoneFragment and supplies its layout. During onCreate it
 * installs its own notifier so that this instance registers as a view-change listener. After the
 * base onViewCreated has run, it notifies the listener, which fills postsRecyclerView and
 * pullToRefreshView from the root view. onDestroyView clears those references along with the root
 * view.
 */
package com.brimeto.ui.fragments.blog;

import android.os.Bundle;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.brimeto.R;
import com.brimeto.ui.customViews.pullToRefresh.PullToRefreshView;

import org.androidannotations.api.view.HasViews;
import org.androidannotations.api.view.OnViewChangedListener;
import org.androidannotations.api.view.OnViewChangedNotifier;

public final class BlogPhoneFragment_
        extends BlogPhoneFragment
        implements HasViews, OnViewChangedListener
{

    private final OnViewChangedNotifier onViewChangedNotifier_ = new OnViewChangedNotifier();
    private View rootView_;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // The notifier is swapped only around super.onCreate so that registration lands on this
        // instance's notifier, then the previous one is restored.
        OnViewChangedNotifier previousNotifier = OnViewChangedNotifier.replaceNotifier(onViewChangedNotifier_);
        registerViewChangedListener(savedInstanceState);
        super.onCreate(savedInstanceState);
        OnViewChangedNotifier.replaceNotifier(previousNotifier);
    }

    @Override
    public <T extends View> T internalFindViewById(int id) {
        // Lookups before onCreateView or after onDestroyView return null instead of failing.
        if (rootView_ == null) {
            return null;
        }
        return ((T)rootView_.findViewById(id));
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView_ = super.onCreateView(inflater, container, savedInstanceState);
        // The layout is inflated here only when the base class supplies no view.
        if (rootView_ == null) {
            rootView_ = inflater.inflate(R.layout.blog_phone_fragment, container, false);
        }
        return rootView_;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        postsRecyclerView = null;
        pullToRefreshView = null;
        rootView_ = null;
    }

    private void registerViewChangedListener(Bundle savedInstanceState) {
        OnViewChangedNotifier.registerOnViewChangedListener(this);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        // The base onViewCreated runs before the fields are bound, which is why it looks the views
        // up itself when they are null.
        super.onViewCreated(view, savedInstanceState);
        onViewChangedNotifier_.notifyViewChanged(this);
    }

    @Override
    public void onViewChanged(HasViews hasViews) {
        // Both fields are filled from the root view's ids, replacing any references the base class
        // found earlier.
        postsRecyclerView = ((RecyclerView) hasViews.internalFindViewById(R.id.blogPostsRecyclerView));
        pullToRefreshView = ((PullToRefreshView) hasViews.internalFindViewById(R.id.swipeToRefreshComponent));
    }
}
