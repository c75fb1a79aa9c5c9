/*
 * Implements CustomDialogFragment.CustomDialogListener with every callback left empty, so it can
 * be passed wherever a dialog needs a listener and button clicks, cancellation, custom-view clicks
 * and checkbox changes are ignored.
 */
package com.brimeto.ui.fragments;

import android.view.View;
import android.widget.CompoundButton;

public class EmptyDialogListener implements CustomDialogFragment.CustomDialogListener {

  @Override
  public void positiveButtonClicked(CustomDialogFragment dialog) {

  }

  @Override
  public void negativeButtonClicked(CustomDialogFragment dialog) {

  }

  @Override
  public void negativeThirdButtonClicked(CustomDialogFragment dialog) {

  }

  @Override
  public void fragmentCancelled(CustomDialogFragment dialog) {
  }

  @Override
  public void customViewClicked(CustomDialogFragment dialog, View pressedView) {

  }

  @Override
  public void checkBoxIsChanged(CompoundButton compoundButton, boolean checked) {

  }
}
