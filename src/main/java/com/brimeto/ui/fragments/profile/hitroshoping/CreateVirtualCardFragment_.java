/*
 * Subclass that supplies the layout and view binding for CreateVirtualCardFragment through the
 * AndroidAnnotations notifier. onCreate registers it with its own notifier, and onCreateView
 * returns the base view or inflates the fragment layout. onViewCreated then fires the notifier,
 * whose onViewChanged looks up each annotated field and calls initViews. onDestroyView clears
 * those references again, which is why the base class checks getView before touching views.
 */
package com.brimeto.ui.fragments.profile.hitroshoping;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.TextView;

import com.brimeto.R;
import com.brimeto.ui.customViews.MaterialInputField;
import com.brimeto.ui.customViews.MaterialStandardButton;
import com.brimeto.ui.customViews.SwitchButton;
import com.brimeto.ui.fragments.basket.ApplicationErrorView;

import org.androidannotations.api.view.HasViews;
import org.androidannotations.api.view.OnViewChangedListener;
import org.androidannotations.api.view.OnViewChangedNotifier;

public final class CreateVirtualCardFragment_
	extends CreateVirtualCardFragment
	implements HasViews, OnViewChangedListener {

  private final OnViewChangedNotifier onViewChangedNotifier_ = new OnViewChangedNotifier();
  private View contentView_;

  @Override
  public void onCreate(Bundle savedInstanceState) {
    // The listener must register while this fragment's notifier is the current global one, so that
    // notifier is swapped in around registration and the previous one is restored afterwards.
    OnViewChangedNotifier previousNotifier = OnViewChangedNotifier.replaceNotifier(onViewChangedNotifier_);
    registerListener(savedInstanceState);
    super.onCreate(savedInstanceState);
    OnViewChangedNotifier.replaceNotifier(previousNotifier);
  }

  @Override
  public <T extends View> T internalFindViewById(int id) {
    // Before onCreateView and after onDestroyView there is no content view, so lookups return
    // null.
    if (contentView_ == null) {
      return null;
    }
    return (T) contentView_.findViewById(id);
  }

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    contentView_ = super.onCreateView(inflater, container, savedInstanceState);
    // Inflates with attachToRoot false because the fragment manager adds the returned view to the
    // container itself.
    if (contentView_ == null) {
      contentView_ = inflater.inflate(R.layout.create_virtual_card_fragment, container, false);
    }
    return contentView_;
  }

  @Override
  public void onDestroyView() {
    super.onDestroyView();
    // Dropping these references once the view is destroyed keeps the fragment from holding on to
    // the old view tree.
    contentView_ = null;
    errorView = null;
    genderHint = null;
    genderSpinner = null;
    genderIndicator = null;
    birthdayField = null;
    nextButton = null;
    focusableView = null;
    cardSwitch = null;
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
    errorView = (ApplicationErrorView) hasViews.internalFindViewById(R.id.error_view);
    genderHint = (TextView) hasViews.internalFindViewById(R.id.genderFieldPseudoHint);
    genderSpinner = (Spinner) hasViews.internalFindViewById(R.id.genderField);
    genderIndicator = (ImageView) hasViews.internalFindViewById(R.id.genderValidationIndicator);
    birthdayField = (MaterialInputField) hasViews.internalFindViewById(R.id.birthdayField);
    nextButton = (MaterialStandardButton) hasViews.internalFindViewById(R.id.nextScreenButton);
    focusableView = hasViews.internalFindViewById(R.id.focusable_view);
    cardSwitch = (SwitchButton) hasViews.internalFindViewById(R.id.create_virtual_card_switcher);
    // initViews runs only after every field above is bound, because its setup methods use those
    // fields.
    initViews();
  }
}
