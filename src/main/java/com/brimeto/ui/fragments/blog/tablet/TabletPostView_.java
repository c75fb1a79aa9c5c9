/*
 * Binds a post view to its layout with AndroidAnnotations. Each constructor runs updatePost, which
 * registers this view with its own notifier and calls afterInject. onFinishInflate later inflates
 * the layout into the view and has the notifier call onViewChanged, which fills the title,
 * subject, date and image fields by id.
 */
package com.brimeto.ui.fragments.blog.tablet;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.TextView;

import com.brimeto.R;
import com.brimeto.ui.customViews.MMPhotoView;

import org.androidannotations.api.view.HasViews;
import org.androidannotations.api.view.OnViewChangedListener;
import org.androidannotations.api.view.OnViewChangedNotifier;

public final class TabletPostView_
  extends TabletPostView
  implements HasViews, OnViewChangedListener
{
  private final OnViewChangedNotifier notifier = new OnViewChangedNotifier();
  private boolean initialized = false;
  
  public TabletPostView_(Context context) {
    super(context);
    this.updatePost();
  }

  public TabletPostView_(Context context, AttributeSet attrs) {
    super(context, attrs);
    this.updatePost();
  }

  public TabletPostView_(Context context, AttributeSet attrs, int defStyle) {
    super(context, attrs, defStyle);
    this.updatePost();
  }

  public TabletPostView_(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
    super(context, attrs, defStyleAttr, defStyleRes);
    this.updatePost();
  }

  @Override
  public void onFinishInflate() {
    // The flag makes the inflate happen once even if onFinishInflate is called again. The view
    // fields are set before the superclass method runs.
    if (!this.initialized) {
      this.initialized = true;
      inflate(getContext(), R.layout.tablet_post_view, this);
      this.notifier.notifyViewChanged(this);
    }
    super.onFinishInflate();
  }

  private void updatePost() {
    // The static current notifier is swapped in for the registration and put back afterwards, so
    // only this view's notifier holds the listener and an outer notifier is left as it was.
    OnViewChangedNotifier previousNotifier = OnViewChangedNotifier.replaceNotifier(this.notifier);
    OnViewChangedNotifier.registerOnViewChangedListener(this);
    this.afterInject();
    OnViewChangedNotifier.replaceNotifier(previousNotifier);
  }

  @Override
  public <T extends View> T internalFindViewById(int id) {
    // The cast is unchecked, so the caller's expected type decides T, and a mismatched id and type
    // fails at the caller's assignment.
    return (T) findViewById(id);
  }

  @Override
  public void onViewChanged(HasViews hasViews) {
    this.titleView = ((TextView) hasViews.internalFindViewById(R.id.titleTextView));
    this.subjectView = ((TextView) hasViews.internalFindViewById(R.id.subjectTextView));
    this.dateView = ((TextView) hasViews.internalFindViewById(R.id.dateTime));
    this.imageView = ((MMPhotoView) hasViews.internalFindViewById(R.id.postImageView));
  }
}
