/*
 * Extends ArticleImageView with a view that inflates the new_mm_image_view layout into itself and
 * binds the inherited image and progressBar fields. Each constructor registers the view as a
 * listener on its own OnViewChangedNotifier. When onFinishInflate runs, the layout is inflated
 * once and the notifier calls onViewChanged, which looks the two children up by id. The fields are
 * assigned only on that path.
 */
package com.brimeto.ui.customViews;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;

import com.brimeto.R;

import org.androidannotations.api.view.HasViews;
import org.androidannotations.api.view.OnViewChangedListener;
import org.androidannotations.api.view.OnViewChangedNotifier;

public final class NewMMImageView_
    extends ArticleImageView
    implements HasViews, OnViewChangedListener
{

    private boolean initialized_ = false;
    private final OnViewChangedNotifier onViewChangedNotifier_ = new OnViewChangedNotifier();

    public NewMMImageView_(Context context) {
        super(context);
        init_();
    }

    public NewMMImageView_(Context context, AttributeSet attrs) {
        super(context, attrs);
        init_();
    }

    public NewMMImageView_(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init_();
    }

    @Override
    public void onFinishInflate() {
        // The flag makes the inflation and field binding happen at most once even if
        // onFinishInflate is called again.
        if (!initialized_) {
            initialized_ = true;
            inflate(getContext(), R.layout.new_mm_image_view, this);
            onViewChangedNotifier_.notifyViewChanged(this);
        }
        super.onFinishInflate();
    }

    private void init_() {
        // The globally current notifier is swapped for this view's own only while registering,
        // then restored, so the listener lands on this instance's notifier.
        OnViewChangedNotifier previousNotifier = OnViewChangedNotifier.replaceNotifier(onViewChangedNotifier_);
        OnViewChangedNotifier.registerOnViewChangedListener(this);
        OnViewChangedNotifier.replaceNotifier(previousNotifier);
    }

    @Override
    public <T extends View> T internalFindViewById(int id) {
        return (T)findViewById(id);
    }

    @Override
    public void onViewChanged(HasViews hasViews) {
        // Both lookups go through internalFindViewById, and their casts require the layout to hold
        // an ImageView and a CustomProgressBar under these ids.
        image = ((ImageView) hasViews.internalFindViewById(R.id.newMMImage));
        progressBar = ((CustomProgressBar) hasViews.internalFindViewById(R.id.newMMProgressbar));
    }

}
