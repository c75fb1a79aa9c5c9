/*
 * Lets the user enter or pick a service address during checkout, shows address suggestions while
 * they type, and checks the address by loading the basket for it. After the views are bound,
 * loadCurrentAddress fills the input from the device location, a saved address or the repository's
 * current address, and then starts the suggestion stream through setLoading. Taps on suggestions
 * come back through the AddressSuggestListener callbacks. The calculate button or the keyboard's
 * done action runs calculateDelivery or applyAddress; on success, onAddressChosen turns the text
 * into a Location and navigates back. The repository in presenter supplies all data, and
 * searchDisposable holds the one live suggestion subscription.
 */
package com.brimeto.ui.fragments.checkout;

import android.location.Location;
import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.DividerItemDecoration;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.TextView;

import com.brimeto.AppContextHolder;
import com.brimeto.BasketUtils;
import com.brimeto.R;
import com.brimeto.core.AnalyticsHelper;
import com.brimeto.core.CoreUtils;
import com.brimeto.core.FontManager;
import com.brimeto.newCore.dataTransferObjects.AddressFragmentDTO;
import com.brimeto.newCore.dataTransferObjects.AddressSuggestDTO;
import com.brimeto.newCore.dataTransferObjects.BasketDTO;
import com.brimeto.newCore.exceptions.MultiChannelException;
import com.brimeto.ui.activities.NavigationActivity;
import com.brimeto.ui.customViews.CustomLinearLayoutManager;
import com.brimeto.ui.customViews.TextWithProgressBarView;
import com.brimeto.ui.fragments.CustomDialogFragment;
import com.brimeto.ui.fragments.EmptyDialogListener;
import com.brimeto.ui.fragments.NavigationFragment;
import com.brimeto.ui.fragments.basket.ApplicationErrorView;
import com.brimeto.ui.fragments.basket.newBasket.NewBasketFragment;

import io.reactivex.Observer;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;

import java.util.ArrayList;

public class ServiceAddressFragment extends NavigationFragment implements AddressSuggestAdapter.AddressSuggestListener {
  private static final String TAG = ServiceAddressFragment.class.getSimpleName();

  /**
   * Created in the constructor and final, so it exists before any view callback. It supplies
   * labels, suggestions, the current address and the basket lookups.
   */
  private final AddressSuggestRepository presenter;

  private EditText addressInput;
  private RecyclerView suggestsView;

  private AddressSuggestAdapter suggestsAdapter;
  private ApplicationErrorView errorView;
  /**
   * Set either by the tablet pseudo navbar or by getSecondRightItem, whichever builds it. The load
   * and submit observers switch it between text and a progress bar.
   */
  private TextWithProgressBarView calculateButton;
  private AddressDialogListener dialogListener;
  /**
   * The one live suggestion subscription. setLoading replaces it and onDestroyView disposes it.
   */
  private Disposable searchDisposable;

  /**
   * Checked first in fillAddress. When true, the device's current address wins over savedAddress
   * and over the repository's address.
   */
  public boolean useCurrentLocation = false;
  /**
   * Second in fillAddress's order. A non-empty value is shown unless useCurrentLocation is set,
   * and the empty default lets the repository address through.
   */
  public String savedAddress = "";

  public ServiceAddressFragment() {
    // Set before any view is made, because onViewCreated reads it to decide whether the tablet
    // pseudo navbar is shown.
    isCheckoutFragment = true;
    presenter = new AddressSuggestRepository();
  }

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    return inflater.inflate(R.layout.service_address_fragment, container, false);
  }

  @Override
  public void onViewCreated(View view, Bundle savedInstanceState) {
    super.onViewCreated(view, savedInstanceState);

    bindErrorView();
    setupAddressInput();
    setupSuggests();
    // Tablets draw their own navbar inside this layout only for checkout use. On phones the button
    // comes from getSecondRightItem instead.
    if (CoreUtils.isTablet() && isCheckoutFragment) {
      setupPseudoNavbar();
    }

    if (CoreUtils.isTablet()) {
      NavigationActivity.getInstance().setBottomNavVisible(false);
    }

    // Runs last because its observer touches addressInput and calculateButton, which the setup
    // steps above must already have bound.
    loadCurrentAddress();
  }

  private void setupPseudoNavbar() {
    FrameLayout pseudoNavbar = (FrameLayout) (getSelfLayout().findViewById(R.id.service_address_fragment_pseudo_navbar));
    pseudoNavbar.setVisibility(View.VISIBLE);

    ImageButton backButton = (ImageButton) (getSelfLayout().findViewById(R.id.service_address_fragment_pseudo_navbar_back_button));
    backButton.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        NavigationActivity.getInstance().goBack();
      }
    });

    TextView titleView = (TextView) getSelfLayout().findViewById(R.id.service_address_fragment_pseudo_navbar_title);
    titleView.setTypeface(FontManager.loadTypeface(FontManager.Font.Regular));
    titleView.setText(presenter.getAddressLabel());

    calculateButton = (TextWithProgressBarView) getSelfLayout().findViewById(R.id.service_address_fragment_pseudo_navbar_calculate_button);
    // This button is fixed to the calculate action, unlike getSecondRightItem, which can also
    // choose applyAddress.
    calculateButton.setText("Рассчитать");
    calculateButton.setPadding(CoreUtils.dpToPx(9.0), 0, CoreUtils.dpToPx(9.0), 0);
    calculateButton.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        calculateDelivery();
      }
    });
  }

  private void bindErrorView() {
    errorView = (ApplicationErrorView) (getSelfLayout().findViewById(R.id.service_address_fragment_application_error_view));
  }

  private void setupAddressInput() {
    addressInput = (EditText) (getSelfLayout().findViewById(R.id.service_address_fragment_input_address));
    addressInput.setImeOptions(EditorInfo.IME_ACTION_DONE);
    addressInput.setTypeface(FontManager.loadTypeface(FontManager.Font.Light));
    addressInput.setOnEditorActionListener(new TextView.OnEditorActionListener() {
      @Override
      public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
        // Only the done action submits. Returning false for other actions lets the EditText handle
        // them as usual.
        if (actionId == EditorInfo.IME_ACTION_DONE) {
          calculateDelivery();

          return true;
        }

        return false;
      }
    });
  }

  private void setupSuggests() {
    CustomLinearLayoutManager layoutManager = new CustomLinearLayoutManager(AppContextHolder.context);
    layoutManager.setOrientation(LinearLayoutManager.VERTICAL);

    suggestsAdapter = new AddressSuggestAdapter();
    suggestsAdapter.setListener(this);

    suggestsView = (RecyclerView) getSelfLayout().findViewById(R.id.service_address_fragment_suggests_recyclerview);
    suggestsView.setLayoutManager(layoutManager);
    // Fixed size lets the RecyclerView skip re-measuring itself when the adapter swaps in a new
    // suggestion list.
    suggestsView.setHasFixedSize(true);
    suggestsView.setAdapter(suggestsAdapter);
    // The adapter builds the divider from the RecyclerView's own context so it matches that view's
    // theme.
    DividerItemDecoration divider = suggestsAdapter.createDivider(suggestsView.getContext());
    suggestsView.addItemDecoration(divider);
  }

  @Override
  protected NavigationBarMode setNavigationBarMode() {
    return NavigationBarMode.TopView;
  }

  @Override
  protected View getLeftItem() {
    return buildBackButton();
  }

  @Override
  protected View getSecondLeftItem() {
    return null;
  }

  @Override
  protected View getCenterItem() {
    return buildTextView(presenter.getAddressLabel());
  }

  @Override
  protected View getRightItem() {
    return null;
  }

  @Override
  protected View getSecondRightItem() {
    final String label = presenter.getCalculateLabel();
    // Also reassigns the shared calculateButton field, so the load and submit observers drive this
    // view.
    calculateButton = buildPingClickableTextWithProgressBar(label);
    calculateButton.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        // The label is captured once when the item is built. "Рассчитать" runs calculateDelivery,
        // and any other label runs applyAddress, which skips the analytics event.
        if (label.equals("Рассчитать")) {
          calculateDelivery();
        } else {
          applyAddress();
        }
      }
    });

    return calculateButton;
  }

  @Override
  public void onDestroyView() {
    // Ends the suggestion stream with the view, so its observer stops writing to the adapter after
    // the views are gone.
    if (searchDisposable != null) {
      searchDisposable.dispose();
      searchDisposable = null;
    }
    super.onDestroyView();
  }

  @Override
  public void onResume() {
    super.onResume();

    // Checks for null before comparing, because the label comes from the repository's provider and
    // may be unset here.
    if (presenter.getCalculateLabel() != null && presenter.getCalculateLabel().equals("Применить")) {
      AnalyticsHelper.trackScreen("Выбор адреса список точек самовывоза");
    } else {
      AnalyticsHelper.trackScreen("Корзина | Добавление адреса доставки/установки");
    }
  }

  /**
   * Passes the provider to the repository. Labels and lookups read later depend on this being
   * called before the view is shown.
   */
  public void setCallback(AddressSuggestRepository.AddressProvider callback) {
    presenter.setProvider(callback);
  }

  @Override
  public void onSuggestionSelected(String address) {
    // An empty suggestion leaves the current text as it is. Otherwise the cursor moves to the end,
    // so for a 12-character address the selection is 12.
    if (!address.equals("")) {
      addressInput.setText(address);
      addressInput.setSelection(address.length());
    }
  }

  @Override
  public void onLocationRequested() {
    presenter.getLocationAddress()
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe(new Observer<Object>() {
              @Override
              public void onSubscribe(Disposable d) {
                // Hides the keyboard as soon as the location lookup starts, before any result
                // arrives.
                CoreUtils.hideKeyboard();
              }

              @Override
              public void onNext(Object address) {
                setLocationAddress((String) address);
              }

              @Override
              public void onError(Throwable e) {
                CoreUtils.showSnackbar("Не удалось определить местоположение!");
              }

              @Override
              public void onComplete() {
              }

              private void setLocationAddress(String address) {
                // Restarts the suggestion stream with looping off before replacing the text. The
                // error paths of the submit methods pass true instead.
                setLoading(false);
                addressInput.setText(address);
              }
            });
  }

  private void loadCurrentAddress() {
    // Subscribes once per view creation. Both onNext and onError end by enabling the input and
    // starting the suggestion stream.
    presenter.observeCurrentAddress()
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe(new Observer<Object>() {
              @Override
              public void onSubscribe(Disposable d) {
                // Blocks typing and shows progress until the current address arrives or fails.
                addressInput.setEnabled(false);
                calculateButton.setShowingMode(TextWithProgressBarView.TextShowingMode.PROGRESS_BAR);
              }

              @Override
              public void onNext(Object dto) {
                showCurrentAddress((AddressFragmentDTO) dto);
              }

              @Override
              public void onError(Throwable e) {
                showError(e.getMessage());

                setLoading(false);
                addressInput.setEnabled(true);
                // With null, fillAddress can still show the device location or savedAddress;
                // otherwise the input is cleared.
                fillAddress(null);
                calculateButton.setShowingMode(TextWithProgressBarView.TextShowingMode.TEXT);
              }

              @Override
              public void onComplete() {
              }

              private void showCurrentAddress(AddressFragmentDTO dto) {
                setLoading(false);
                addressInput.setEnabled(true);
                fillAddress(dto.currentAddress);
                calculateButton.setShowingMode(TextWithProgressBarView.TextShowingMode.TEXT);
              }
            });
  }

  private void fillAddress(String currentAddress) {
    if (useCurrentLocation) {
      String currentLocation = CoreUtils.getCurrentAddress();
      // An empty result counts as not found. An error is shown and the input keeps whatever text
      // it had.
      if (currentLocation.isEmpty()) {
        showError("Не удалось определить адрес");
      } else {
        addressInput.setText(currentLocation);
      }
    } else if (!savedAddress.isEmpty()) {
      addressInput.setText(savedAddress);
    } else if (currentAddress != null) {
      addressInput.setText(currentAddress);
    } else {
      addressInput.setText("");
    }
  }

  // Subscribes to address suggestions for the text typed into the address input
  private void setLoading(boolean enableLoop) {
    // enableLoop is passed straight to the repository. Each call makes a new subscription, which
    // onSubscribe below swaps in.
    presenter.observeSearchText(addressInput, enableLoop)
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe(new Observer<Object>() {
              @Override
              public void onSubscribe(Disposable d) {
                // setLoading runs after every load and every failed submit. Without this dispose,
                // each call would leave another observer updating the adapter.
                if (searchDisposable != null) {
                  searchDisposable.dispose();
                }
                searchDisposable = d;
              }

              @Override
              public void onNext(Object suggestions) {
                // The stream emits Object, so the cast assumes the repository sends lists of
                // AddressSuggestDTO.
                handleSuggestions((ArrayList<AddressSuggestDTO>) suggestions);
              }

              @Override
              public void onError(Throwable e) {

              }

              @Override
              public void onComplete() {

              }

              public void handleSuggestions(ArrayList<AddressSuggestDTO> dto) {
                showSuggests(dto);
              }
            });
  }

  private void clearSuggests() {
    // Clearing the repository's cache before a submit keeps stale suggestions from being reused
    // for the new address.
    presenter.clearCache();
  }

  private void showSuggests(ArrayList<AddressSuggestDTO> addresses) {
    suggestsAdapter.setSuggestions(addresses);
  }


  private void calculateDelivery() {
    // Reads the text once, at call time. Edits made while the request runs do not change the
    // address used in onAddressChosen.
    final String address = addressInput.getText().toString();
    presenter.loadBasketForAddress(address)
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe(new Observer<Object>() {

              @Override
              public void onSubscribe(Disposable d) {
                CoreUtils.hideKeyboard();
                hideError();
                calculateButton.setShowingMode(TextWithProgressBarView.TextShowingMode.PROGRESS_BAR);
                // Suggestions are cleared as the request starts, so the list does not stay open
                // over the result.
                clearSuggests();
              }

              @Override
              public void onNext(Object dto) {
                handleBasket((BasketDTO) dto);
              }

              public void handleBasket(BasketDTO dto) {
                // A basket that arrives with an error is routed into onError, so it goes through
                // the same multi-channel and message handling as a stream failure.
                if (dto.error == null) {
                  AnalyticsHelper.trackEventAndSocial("Корзина", "Оформление доставки", dto.deliveryOfferId);
                  onAddressChosen(address);
                } else {
                  onError(dto.error);
                }
              }

              @Override
              public void onError(Throwable e) {
                // A multi-channel failure shows the dialog instead of the inline error. It ends
                // here only if a fragment manager is available; otherwise it falls through to
                // showError.
                if (e instanceof MultiChannelException) {
                  NavigationActivity.getInstance().hideProgressOverlay();

                  MultiChannelException exc = new MultiChannelException();
                  if (getFragmentManager() != null) {
                    if (dialogListener == null) {
                      dialogListener = new AddressDialogListener();
                    }
                    BasketUtils.showMultiChannelDialog(exc, getFragmentManager(), dialogListener, null);

                    // The cache is cleared after the dialog so the next lookup is not served old
                    // data.
                    if (presenter != null) {
                      presenter.clearCache();
                    }
                    return;
                  }
                }

                // The button goes back to text and suggestions restart with looping on, so the
                // user can edit the address and retry.
                showError(e.getMessage());
                calculateButton.setShowingMode(TextWithProgressBarView.TextShowingMode.TEXT);
                setLoading(true);
              }

              @Override
              public void onComplete() {

              }
            });
  }

  private void applyAddress() {
    final String address = addressInput.getText().toString();
    presenter.loadBasketForAddress(address)
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe(new Observer<Object>() {

              @Override
              public void onSubscribe(Disposable d) {
                CoreUtils.hideKeyboard();
                hideError();
                calculateButton.setShowingMode(TextWithProgressBarView.TextShowingMode.PROGRESS_BAR);
                clearSuggests();
              }

              @Override
              public void onNext(Object dto) {
                handleBasket((BasketDTO) dto);
              }

              public void handleBasket(BasketDTO dto) {
                // Same flow as calculateDelivery, except no analytics event is sent on success.
                if (dto.error == null) {
                  onAddressChosen(address);
                } else {
                  this.onError(dto.error);
                }
              }

              @Override
              public void onError(Throwable e) {
                if (e instanceof MultiChannelException) {
                  NavigationActivity.getInstance().hideProgressOverlay();

                  MultiChannelException exc = new MultiChannelException();
                  if (getFragmentManager() != null) {
                    if (dialogListener == null) {
                      dialogListener = new AddressDialogListener();
                    }
                    BasketUtils.showMultiChannelDialog(exc, getFragmentManager(), dialogListener, null);

                    if (presenter != null) {
                      presenter.clearCache();
                    }
                    return;
                  }
                }

                showError(e.getMessage());
                calculateButton.setShowingMode(TextWithProgressBarView.TextShowingMode.TEXT);
                setLoading(true);
              }

              @Override
              public void onComplete() {

              }
            });
  }

  /**
   * Geocodes the typed text. The screen closes only when a Location is found; otherwise an inline
   * error is shown and the screen stays open.
   */
  private void onAddressChosen(String address) {
    Location location = CoreUtils.getLocationFromAddress(address);
    if (location != null) {
      // Saves the point only when the screen runs in apply mode ("Применить"), which is the
      // pickup-point selection flow.
      if (presenter.getCalculateLabel().equals("Применить")) {
        PickupLocationStore.getInstance().save(location, address);
      }

      NavigationActivity.getInstance().goBack();
    } else {
      showError("Не удалось получить информацию о адресе");
    }
  }

  private void showError(String text) {
    errorView.setText(text);
    errorView.setVisibility(View.VISIBLE);

    // Scrolls the suggestion list to the top so the error shown above it is not hidden by an old
    // scroll position.
    suggestsView.scrollTo(0, 0);
  }

  private void hideError() {
    errorView.setVisibility(View.GONE);
  }

  /**
   * Handles the buttons of the multi-channel dialog. It is created lazily and reused across
   * submits.
   */
  private class AddressDialogListener extends EmptyDialogListener {
    @Override
    public void positiveButtonClicked(CustomDialogFragment dialogFragment) {
      dialogFragment.dismiss();
      // Navigates only when the positive button reads "Ок". Any other positive label just closes
      // the dialog.
      if ("Ок".equals(dialogFragment.getPositiveButtonText())) {
        if (CoreUtils.isTablet()) {
          // Flag 1 is POP_BACK_STACK_INCLUSIVE, so the basket entry itself is popped as well.
          // showBasket then shows the basket again on tablets.
          getActivity().getSupportFragmentManager().popBackStackImmediate(NewBasketFragment.class.getCanonicalName(), 1);

          NavigationActivity.getInstance().showBasket();
        } else {
          // Flag 0 pops the entries above the basket entry but keeps the basket entry, so the
          // phone ends up back on the basket.
          getActivity().getSupportFragmentManager().popBackStackImmediate(NewBasketFragment.class.getCanonicalName(), 0);
        }
      }
    }

    @Override
    public void negativeButtonClicked(CustomDialogFragment dialogFragment) {
      dialogFragment.dismiss();
    }
  }
}
