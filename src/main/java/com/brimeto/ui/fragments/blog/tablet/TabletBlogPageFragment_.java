/*
 * Subclass of TabletBlogPageFragment that inflates tablet_blog_page_fragment when the parent
 * supplies no view, binds the view fields and then calls populateViews. onCreate registers this
 * fragment on its own notifier, and onViewCreated fires that notifier. onViewChanged then looks
 * the views up in rootView and fills the fields, so populateViews runs after every view creation,
 * including the direct onViewCreated call on orientation change. onDestroyView clears rootView and
 * every bound field.
 */
package com.brimeto.ui.fragments.blog.tablet;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.brimeto.R;
import com.brimeto.ui.customViews.HalfTransparentClickableFrameLayout;
import com.brimeto.ui.customViews.MMPhotoView;

import org.androidannotations.api.view.HasViews;
import org.androidannotations.api.view.OnViewChangedListener;
import org.androidannotations.api.view.OnViewChangedNotifier;

public final class TabletBlogPageFragment_ extends TabletBlogPageFragment
        implements HasViews, OnViewChangedListener {

    private View rootView;

    private final OnViewChangedNotifier onViewChangedNotifier_ = new OnViewChangedNotifier();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // This fragment's notifier is current only while it registers and while the parent's
        // onCreate runs; the previous notifier is restored afterwards.
        OnViewChangedNotifier previousNotifier = OnViewChangedNotifier.replaceNotifier(onViewChangedNotifier_);
        registerListener(savedInstanceState);
        super.onCreate(savedInstanceState);
        OnViewChangedNotifier.replaceNotifier(previousNotifier);
    }

    @Override
    public <T extends View> T internalFindViewById(int id) {
        // rootView is null before onCreateView and after onDestroyView, so lookups at those times
        // return null.
        return (rootView == null ? null : rootView.findViewById(id));
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = super.onCreateView(inflater, container, savedInstanceState);
        // When the parent returns no view, the layout is inflated here without attaching it to the
        // container.
        if (rootView == null) {
            rootView = inflater.inflate(R.layout.tablet_blog_page_fragment, container, false);
        }
        return rootView;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Dropping the root and field references after view destruction keeps the fragment from
        // holding the old view hierarchy.
        rootView = null;
        mainImage = null;
        mainTitle = null;
        secondBlog = null;
        thirdBlog = null;
        fourthBlog = null;
        dateView = null;
        firstBlog = null;
    }

    private void registerListener(Bundle savedInstanceState) {
        OnViewChangedNotifier.registerOnViewChangedListener(this);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        onViewChangedNotifier_.notifyViewChanged(this);
    }

    @Override
    public void onViewChanged(HasViews hasViews) {
        mainImage = (MMPhotoView) hasViews.internalFindViewById(R.id.firstBlogImage);
        mainTitle = (TextView) hasViews.internalFindViewById(R.id.firstTitleBlog);
        secondBlog = (TabletPostView) hasViews.internalFindViewById(R.id.secondBlog);
        thirdBlog = (TabletPostView) hasViews.internalFindViewById(R.id.thirdBlog);
        fourthBlog = (TabletPostView) hasViews.internalFindViewById(R.id.fourthBlog);
        dateView = (TextView) hasViews.internalFindViewById(R.id.dateTime);
        firstBlog = (HalfTransparentClickableFrameLayout) hasViews.internalFindViewById(R.id.firstBlog);
        populateViews();
    }
}
