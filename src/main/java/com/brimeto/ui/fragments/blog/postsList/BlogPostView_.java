/*
 * Subclass of BlogPostView that inflates blog_post_view into itself and fills the parent's view
 * fields once that inflation is done. create builds the view and calls onFinishInflate directly.
 * That call inflates the layout on its first run only, then notifies the listener registered in
 * the constructor, so onViewChanged looks up the title, subject, date, image and container views.
 * Those fields stay null until onFinishInflate has run, so callers should obtain instances through
 * create.
 */
package com.brimeto.ui.fragments.blog.postsList;

import android.content.Context;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.brimeto.R;
import com.brimeto.ui.customViews.MMPhotoView;

import org.androidannotations.api.view.HasViews;
import org.androidannotations.api.view.OnViewChangedListener;
import org.androidannotations.api.view.OnViewChangedNotifier;

public final class BlogPostView_ extends BlogPostView
        implements HasViews, OnViewChangedListener {

    /**
     * Guards against inflating twice when onFinishInflate runs both from create and from the
     * framework.
     */
    private boolean alreadyInflated_ = false;

    private final OnViewChangedNotifier onViewChangedNotifier_ = new OnViewChangedNotifier();

    public BlogPostView_(Context context) {
        super(context);
        init_();
    }

    public static BlogPostView create(Context context) {
        BlogPostView_ view = new BlogPostView_(context);
        view.onFinishInflate();
        return view;
    }

    @Override
    public void onFinishInflate() {
        if (!alreadyInflated_) {
            alreadyInflated_ = true;
            inflate(getContext(), R.layout.blog_post_view, this);
            onViewChangedNotifier_.notifyViewChanged(this);
        }
        super.onFinishInflate();
    }

    private void init_() {
        // Makes this view's own notifier current just long enough to register on it, then restores
        // the previous one, so the registration lands on onViewChangedNotifier_ rather than
        // whatever notifier was current.
        OnViewChangedNotifier previousNotifier = OnViewChangedNotifier.replaceNotifier(onViewChangedNotifier_);
        OnViewChangedNotifier.registerOnViewChangedListener(this);
        OnViewChangedNotifier.replaceNotifier(previousNotifier);
    }

    @Override
    public <T extends View> T internalFindViewById(int id) {
        return findViewById(id);
    }

    @Override
    public void onViewChanged(HasViews hasViews) {
        titleView = ((TextView) hasViews.internalFindViewById(R.id.titleTextView));
        subjectView = ((TextView) hasViews.internalFindViewById(R.id.subjectTextView));
        dateView = ((TextView) hasViews.internalFindViewById(R.id.dateTime));
        imageView = ((MMPhotoView) hasViews.internalFindViewById(R.id.postImageView));
        container = ((LinearLayout) hasViews.internalFindViewById(R.id.blogContainer));
    }
}
