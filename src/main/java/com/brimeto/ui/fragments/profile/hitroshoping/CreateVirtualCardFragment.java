/*
 * Screen that collects gender and birthday and then requests a virtual card. initViews runs once
 * the annotated views are bound: it loads the saved user info, preselects the spinner and birthday
 * from it, and wires the next button and the agreement switch. Pressing next validates both fields
 * and writes them into freshly loaded user info. It then either calls
 * UserInfoDataModel.getVirtualCard directly when the phone is verified, popping back to the
 * profile screen on success, or opens phone confirmation with that user info. The gender adapter
 * also drives the hint, indicator and focus around the spinner.
 */
package com.brimeto.ui.fragments.profile.hitroshoping;

import android.content.Context;
import android.graphics.Color;
import android.os.Build;
import android.support.v4.content.ContextCompat;
import android.text.InputType;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextPaint;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.ArrayAdapter;
import android.widget.CompoundButton;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.TextView;

import com.brimeto.AppContextHolder;
import com.brimeto.R;
import com.brimeto.core.CoreUtils;
import com.brimeto.core.FontManager;
import com.brimeto.core.UserSettingsManager;
import com.brimeto.core.error.ErrorDescriptor;
import com.brimeto.core.data.user.UserInfoDescriptor;
import com.brimeto.core.dataModels.bunny.UserInfoDataModel;
import com.brimeto.core.notificationObjects.bunny.VirtualCardJM;
import com.brimeto.newCore.OAuth2TokenManager;
import com.brimeto.ui.activities.NavigationActivity;
import com.brimeto.ui.customViews.MaterialInputField;
import com.brimeto.ui.customViews.MaterialStandardButton;
import com.brimeto.ui.customViews.SwitchButton;
import com.brimeto.ui.fragments.NavigationFragment;
import com.brimeto.ui.fragments.basket.ApplicationErrorView;
import com.brimeto.ui.fragments.profile.ProfileFragment;

import io.reactivex.Observer;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;

import org.androidannotations.annotations.AfterViews;
import org.androidannotations.annotations.EFragment;
import org.androidannotations.annotations.ViewById;

/**
 * Create virtual card screen fragment. Contains fields with birthday and gender.
 */
@EFragment(R.layout.create_virtual_card_fragment)
public class CreateVirtualCardFragment
	extends NavigationFragment
{
	/**
	 * Loaded in initViews and read by the spinner and birthday setup; it is replaced by a fresh
	 * load on each submit that passes validation.
	 */
	private UserInfoDescriptor userInfo;

	@AfterViews void initViews()
	{
		// The pseudo navigation bar is wired only on tablets.
		if ( CoreUtils.isTablet() )
			setupNavBar();

		// Must be loaded before the two setup calls below, because both read gender and birthday
		// from it.
		userInfo = UserSettingsManager.getInstance().loadUserInfo();

		setupGenderSpinner();
		setupBirthday();
		setupNextButton();
		setupSwitch();
	}

	private void setupNavBar()
	{
		final ImageButton navbarBackButton = (ImageButton) getSelfLayout().findViewById( R.id.pseudo_navbar_back_button );
		navbarBackButton.setOnClickListener( new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				NavigationActivity.getInstance().goBack();
			}
		} );

		final TextView navbarTitle = (TextView) getSelfLayout().findViewById( R.id.pseudo_navbar_title );
		navbarTitle.setTypeface( FontManager.loadTypeface( FontManager.Font.Regular ) );
		navbarTitle.setText( getResources().getString( R.string.activate_virtual_card ) );
	}

	@ViewById(R.id.error_view) ApplicationErrorView errorView;

	private void setupGenderSpinner()
	{
		GenderSpinnerAdapter adapter = new GenderSpinnerAdapter( AppContextHolder.context, android.R.layout.simple_spinner_item, getResources().getStringArray( R.array.gender ) );
		genderSpinner.setAdapter( adapter );
		// Index 0 is the placeholder entry. A saved gender maps case-insensitively to index 1 for
		// male and 2 for female, so a stored "Male" selects 1, while any other value leaves the
		// placeholder selected.
		genderSpinner.setSelection( 0 );

		if ( userInfo.gender != null && !userInfo.gender.isEmpty() )
		{
			if ( "male".equalsIgnoreCase( userInfo.gender ) )
				genderSpinner.setSelection( 1 );

			if ( "female".equalsIgnoreCase( userInfo.gender ) )
				genderSpinner.setSelection( 2 );
		}
	}

	private void setupBirthday()
	{
		String str = "Дата рождения";

		birthdayField.setHint( str );
		// With TYPE_NULL the field is not edited as ordinary keyboard text.
		birthdayField.setInputType( InputType.TYPE_NULL );
		birthdayField.setTypeOfValidateField( MaterialInputField.TypeOfValidate.BIRTHDAY_DATE );
		// The keyboard's done action acts like tapping the next button and reports the event as
		// handled; any other action is passed on.
		birthdayField.setEditorAction( EditorInfo.IME_ACTION_DONE, new TextView.OnEditorActionListener()
		{
			@Override
			public boolean onEditorAction(TextView textView, int actionId, KeyEvent keyEvent)
			{
				boolean handled = false;

				if ( actionId == EditorInfo.IME_ACTION_DONE )
				{
					// callOnClick exists only from API 15, so older devices fall back to
					// performClick.
					if ( android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.ICE_CREAM_SANDWICH_MR1 )
						nextButton.callOnClick();
					else
						nextButton.performClick();

					handled = true;
				}

				return handled;
			}
		} );

		// The saved birthday string is prefilled as is.
		if ( userInfo.birthday != null && !userInfo.birthday.isEmpty() )
			birthdayField.setText( userInfo.birthday );
	}

	@ViewById(R.id.nextScreenButton)
	MaterialStandardButton nextButton;

	@ViewById(R.id.birthdayField) MaterialInputField birthdayField;

	private void setupNextButton()
	{
		nextButton.setText( "Создать карту" );
		nextButton.setOnClickListener( new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				CoreUtils.hideKeyboard();

				nextButton.showLoading();

				// The placeholder label means no gender was chosen. Each failed check shows its
				// message and re-enables the button so the user can try again.
				final String selectedGenderStr = genderSpinner.getSelectedItem().toString();
				//validate fields
				if ( selectedGenderStr.equals( "Пол" ) )
				{
					errorView.setText( "Укажите пол" );
					errorView.setVisibility( View.VISIBLE );
					nextButton.enable();
				}
				else
				{
					// A null result means the birthday passed the BIRTHDAY_DATE check.
					final ErrorDescriptor error = birthdayField.validate( true );
					if ( error != null )
					{
						errorView.setText( error.errorDescription );
						errorView.setVisibility( View.VISIBLE );
						nextButton.enable();
					}
					else
					{
						errorView.setVisibility( View.GONE );
						// Reloads the stored user info so that only gender and birthday differ
						// from what is saved. Any label other than the male one is stored as
						// female.
						userInfo = UserSettingsManager.getInstance().loadUserInfo();
						userInfo.gender = selectedGenderStr.equalsIgnoreCase( "Мужчина" ) ? "male" : "female";
						userInfo.birthday = birthdayField.getText().toString();

						// A verified phone skips confirmation and requests the card right away;
						// otherwise the filled user info goes to the phone confirmation screen in
						// VIRTUAL_CARD mode.
						if ( OAuth2TokenManager.isPhoneVerified() )
						{
							// if phone is pre-verified, create virtual card directly
							new UserInfoDataModel().getVirtualCard( userInfo )
													.observeOn( AndroidSchedulers.mainThread() )
													.subscribe( new Observer<VirtualCardJM>()
													{
														@Override
														public void onComplete()
														{
														}

														@Override
														public void onSubscribe(Disposable d)
														{
															errorView.setVisibility( View.GONE );
														}

														@Override
														public void onNext(VirtualCardJM virtualCardJM)
														{
															// Callbacks arrive on the main thread but can come
															// after the view is destroyed, when
															// CreateVirtualCardFragment_ has nulled the view
															// fields; the getView checks skip UI work in that
															// case.
															if ( getView() != null )
																onCardCreated( virtualCardJM );
														}

														@Override
														public void onError(Throwable e)
														{
															if ( getView() == null )
																return;
															// Shows the throwable's message and re-enables next
															// for another attempt.
															errorView.setText( e.getMessage() );
															errorView.setVisibility( View.VISIBLE );
															nextButton.enable();
														}
													} );
						}
						else
						{
							// Position 1 maps to male and 2 to female; any other position keeps
							// the gender set above.
							switch ( genderSpinner.getSelectedItemPosition() )
							{
								case 1:
									userInfo.gender = "male";
									break;
								case 2:
									userInfo.gender = "female";
									break;
								default:
									break;
							}

							userInfo.birthday = birthdayField.getText().toString();

							NavigationActivity.getInstance().showConfirmPhoneForCard( userInfo, ConfirmPhoneForCardFragment.ConfirmationMode.VIRTUAL_CARD, false );
						}
					}
				}
			}
		} );
	}

	private void onCardCreated(final VirtualCardJM response)
	{
		// Pops every back stack entry above the one named by ProfileFragment's canonical name and
		// leaves that entry on top.
		NavigationActivity.getInstance().getSupportFragmentManager().popBackStack( ProfileFragment.class.getCanonicalName(), 0 );
		// popBackStack is queued rather than run at once, so the button still exists here and is
		// re-enabled.
		nextButton.enable();
	}

	@ViewById(R.id.create_virtual_card_switcher) SwitchButton cardSwitch;

	private void setupSwitch()
	{
		cardSwitch.setEnabled( true );
		cardSwitch.setOnCheckedChangeListener( new CompoundButton.OnCheckedChangeListener()
		{
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked)
			{
				// Checking the switch enables next, and unchecking it disables next.
				if ( isChecked )
					nextButton.enable();
				else
					nextButton.disable();
			}
		} );

		try
		{
			// Copies the switch label into a spannable so that part of it can act as a link.
			final Spannable spannableString = new SpannableString( cardSwitch.getText().toString() );

			// clickable part of the switch label
			ClickableSpan clickableSpan = new ClickableSpan()
			{
				@Override
				public void updateDrawState(TextPaint ds)
				{
					super.updateDrawState( ds );
					ds.setUnderlineText( false );
					// The link is drawn in the standard pink color resource, without an underline.
					ds.setColor( ContextCompat.getColor( AppContextHolder.context, R.color.standard_pink_color ) );
				}

				@Override
				public void onClick(View textView)
				{
					// Tapping the link disables the switch and opens the agreement screen.
					cardSwitch.setEnabled( false );
					NavigationActivity.getInstance().showAgreement( CoreUtils.isTablet(), false );
				}
			};
			// Characters 14 up to 45 of the label become the link. If the label is shorter than
			// that, setSpan throws, the catch below prints the error, and the label stays plain.
			spannableString.setSpan( clickableSpan, 14, 45, Spanned.SPAN_INCLUSIVE_EXCLUSIVE );

			cardSwitch.setText( spannableString );
			// LinkMovementMethod routes taps on the label to the ClickableSpan; without it the
			// span would not receive clicks.
			cardSwitch.setMovementMethod( LinkMovementMethod.getInstance() );
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
	}


	//////////////////////////////////////////////////////////////////
	// Methods for handling navigation bar
	//////////////////////////////////////////////////////////////////

	@Override
	protected NavigationBarMode setNavigationBarMode()
	{
		return null;
	}

	@Override
	protected View getLeftItem()
	{
		return buildBackButton();
	}

	@Override
	protected View getCenterItem()
	{
		// Tablets keep the base class's center item, and other devices show the screen title text.
		return CoreUtils.isTablet() ? super.getCenterItem() : buildTextView( "Создать виртуальную карту" );
	}

	@Override
	protected View getRightItem()
	{
		return null;
	}

	@Override
	protected View getSecondRightItem()
	{
		return null;
	}

	//////////////////////////////////////////////////////////////////
	// Methods for spinner, dropdown list etc.
	//////////////////////////////////////////////////////////////////

	@ViewById(R.id.genderFieldPseudoHint) TextView genderHint;
	@ViewById(R.id.genderField) Spinner genderSpinner;
	@ViewById(R.id.genderValidationIndicator) ImageView genderIndicator;
	/**
	 * The view that getDropDownView moves focus to while the gender list is open.
	 */
	@ViewById(R.id.focusable_view) View focusableView;

	/**
	 * Adapter whose entry 0 is a disabled placeholder. Both of its view methods style the rows and
	 * also update genderHint, genderIndicator and focus, so they rely on those fragment fields
	 * being bound.
	 */
	private class GenderSpinnerAdapter
		extends ArrayAdapter<String>
	{
		private GenderSpinnerAdapter(Context context, int resource, String[] objects)
		{
			super( context, resource, objects );
		}

		@Override
		public boolean isEnabled(int position)
		{
			// Keeps the placeholder from being picked in the dropdown.
			return position != 0;
		}

		@Override
		public View getDropDownView(int position, View convertView, ViewGroup parent)
		{
			TextView view = (TextView) super.getDropDownView( position, convertView, parent );
			view.setTypeface( FontManager.loadTypeface( FontManager.Font.Light ) );
			view.setTextSize( 17 );

			if ( position == 0 )
				view.setTextColor( ContextCompat.getColor( AppContextHolder.context, R.color.text_tablet_gray_color ) );
			else
				view.setTextColor( Color.BLACK );

			// Padding of 7 dp at the sides and 9 dp at top and bottom, converted to pixels.
			view.setPadding( CoreUtils.dpToPx( 7.0 ), CoreUtils.dpToPx( 9.0 ), CoreUtils.dpToPx( 7.0 ), CoreUtils.dpToPx( 9.0 ) );
			// This runs for each dropdown row as the list is shown, so opening the list turns the
			// hint pink and moves focus off the spinner and birthday field onto focusableView.
			genderHint.setVisibility( View.VISIBLE );
			genderHint.setTextColor( ContextCompat.getColor( AppContextHolder.context, R.color.standard_pink_color ) );

			genderSpinner.clearFocus();
			birthdayField.clearFocus();
			focusableView.requestFocus();

			return view;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent)
		{
			TextView view = (TextView) super.getView( position, convertView, parent );

			// The closed spinner shows the selected row. With the placeholder selected, the hint
			// and indicator are hidden; otherwise both are shown and the hint turns gray.
			if ( position == 0 )
			{
				view.setTextColor( ContextCompat.getColor( AppContextHolder.context, R.color.text_tablet_gray_color ) );
				genderHint.setVisibility( View.INVISIBLE );
				genderIndicator.setVisibility( View.INVISIBLE );
			}
			else
			{
				view.setTypeface( FontManager.loadTypeface( FontManager.Font.Light ) );
				view.setTextColor( Color.BLACK );
				view.setTextSize( 17 );

				genderHint.setTextColor( ContextCompat.getColor( AppContextHolder.context, R.color.text_tablet_gray_color ) );
				genderHint.setVisibility( View.VISIBLE );
				genderIndicator.setVisibility( View.VISIBLE );
			}

			return view;
		}
	}
}
