/*
 * Drives the account screen, which shows one of three states: signed out with a login form, signed
 * in with the email unconfirmed, or signed in and confirmed. It switches among them using stored
 * settings and AccountDataModel callbacks. On view creation the init methods bind every view, then
 * checkUserState picks a state from the saved user id and network availability, either loading the
 * profile or falling back to the cached user. Login, logout and profile-load results arrive
 * through the listener methods, which call setState to rebind the user, the badge counters and the
 * bonus card button. After a password login, a fingerprint path stores encrypted credentials, and
 * it replays them once PlaybackConnector reports a connection. A shared dialog field blocks the
 * guarded taps until a dialog callback clears it.
 */
package com.brimeto.ui.fragments.profile;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.KeyguardManager;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.content.ContextCompat;
import android.support.v4.util.ArrayMap;
import android.support.v4.hardware.fingerprint.FingerprintManagerCompat;
import android.support.v4.widget.SwipeRefreshLayout;
import android.text.InputType;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.ImageSpan;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.brimeto.AppContextHolder;
import com.brimeto.R;
import com.brimeto.core.AnalyticsHelper;
import com.brimeto.core.AesCipher;
import com.brimeto.core.CompareManager;
import com.brimeto.core.Countdown;
import com.brimeto.core.CoreUtils;
import com.brimeto.core.FontManager;
import com.brimeto.core.GoogleTagTracker;
import com.brimeto.core.UserSettingsManager;
import com.brimeto.core.error.ErrorDescriptor;
import com.brimeto.core.data.catalog.Category;
import com.brimeto.core.data.filter.FilterGroup;
import com.brimeto.core.data.filter.FilterSelector;
import com.brimeto.core.data.item.ItemCard;
import com.brimeto.core.data.support.ItemCardList;
import com.brimeto.core.data.user.UserInfoDescriptor;
import com.brimeto.core.dataModels.ItemListDataModel;
import com.brimeto.core.dataModels.PlaybackConnector;
import com.brimeto.core.dataModels.SaleLocationManager;
import com.brimeto.core.dataModels.bunny.AccountDataModel;
import com.brimeto.core.dataModels.bunny.UserInfoDataModel;
import com.brimeto.newCore.dataProviders.FavoritesDataProvider;
import com.brimeto.newCore.dataProviders.NormalBasketDataProvider;
import com.brimeto.newCore.dataProviders.UserInfoDataProvider;
import com.brimeto.newCore.dataTransferObjects.BasketDTO;
import com.brimeto.newCore.jsonMirrors.StatusOnlyJM;
import com.brimeto.BasketUtils;
import com.brimeto.ui.CircleBitmapDrawable;
import com.brimeto.ui.activities.NavigationActivity;
import com.brimeto.ui.customViews.BadgeButton;
import com.brimeto.ui.customViews.CustomScrollView;
import com.brimeto.ui.customViews.MaterialInputField;
import com.brimeto.ui.customViews.MaterialPasswordInputField;
import com.brimeto.ui.customViews.MaterialStandardButton;
import com.brimeto.ui.customViews.SimpleButtonWithChevron;
import com.brimeto.ui.customViews.StandardButton;
import com.brimeto.ui.customViews.SwitcherView;
import com.brimeto.ui.fragments.CustomDialogFragment;
import com.brimeto.ui.fragments.EmptyDialogListener;
import com.brimeto.ui.fragments.NavigationFragment;
import com.brimeto.ui.fragments.basket.ApplicationErrorView;
import com.brimeto.ui.fragments.orders.OrderDetailsFragment;
import com.brimeto.ui.fragments.orders.OrdersListFragment;
import com.brimeto.ui.fragments.profile.hitroshoping.ConfirmPhoneForCardFragment;
import com.samsung.android.sdk.SsdkVendorCheck;
import com.samsung.android.sdk.pass.Spass;

import io.reactivex.Observer;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;

/**
 * Registers itself with several models as their listener. Each interface's callbacks are grouped
 * further down, and the lifecycle methods attach and detach these registrations.
 */
public class ProfileFragment extends NavigationFragment implements ItemListDataModel.ItemListListener, AccountDataModel.LoginListener,
        AccountDataModel.VerificationListener, AccountDataModel.UserInfoListener, PlaybackConnector.ConnectionCallbacks, Countdown.CountdownListener,
        SwitcherView.Delegate, CustomDialogFragment.CustomDialogListener {

    private static final String TAG = ProfileFragment.class.getSimpleName();
    private View loadingLayout;
    private View activationLayout;
    private View authorizedLayout;
    private View anonymousLayout;
    private SwipeRefreshLayout refreshLayout;
    private TextView activationInfoLabel;
    private Button sendActivationMailButton;
    private Drawable timeWorkIcon;
    private ImageSpan timeWorkSpan;
    /**
     * Set to true only when loadUserPhoto finds and shows a saved avatar file, and set to false on
     * removal or logout. showPhotoDialog reads it to decide whether the clear-photo button is
     * visible.
     */
    private boolean hasUserPhoto = false;
    private BadgeButton ordersBadgeButton;
    private TextView userContactsLabel;
    private ImageView userLogoImageView;
    private TextView userLogoImageText;
    private TextView userNameLabel;
    /**
     * The current user, or null when signed out or after a failed login. Click handlers read this
     * field at tap time, not when they were attached, so they always see the latest profile.
     */
    private UserInfoDescriptor userInfo;
    private View bonusCardButton;
    private TextView bonusCardButtonLabel;
    private ApplicationErrorView errorView;
    private MaterialInputField emailField;
    private MaterialPasswordInputField passwordField;
    private MaterialStandardButton authorizeButton;
    private TextView timerLabel;
    private Button fingerprintButton;
    /**
     * Non-null while one of the generic dialogs is on screen. The settings, avatar and
     * order-return handlers do nothing while it is set, and every CustomDialogListener callback
     * resets it to null.
     */
    private CustomDialogFragment dialog;
    /**
     * Holds the fingerprint and authorization message dialog. showDialogWithMessage shows a new
     * one only while this is null, so at most one is up at a time.
     */
    private CustomDialogFragment errorDialog;
    private AuthErrorDialogListener authErrorListener;
    private AesCipher aesCipher;
    private CustomScrollView scrollView;
    /**
     * Credentials from the last form submission. onLoggedIn encrypts and stores them only when the
     * fingerprint sensor is ready and both are non-empty. A fingerprint login leaves them
     * unchanged.
     */
    private String pendingEmail = "";
    private String pendingPassword = "";
    /**
     * These three flags and pendingItem are filled through setPendingNavigation and
     * setShowItemIfConfirmed, and only onLoggedIn reads them, to choose the screen to open after a
     * successful login.
     */
    private boolean closeAfterLogin;
    private boolean showItemAfterLogin;
    private ItemCard pendingItem;
    private boolean showItemIfConfirmed;
    private SwitcherView switcherView;
    private BadgeButton gameBadgeButton;
    private BadgeButton favoritesBadgeButton;
    private BadgeButton comparisonBadgeButton;
    private BadgeButton recommendationsBadgeButton;
    private ItemListDataModel itemListDataModel;
    /**
     * Item count reported by itemListDataModel through countOfItemsFetched. The recommendations
     * button opens the list only when this is above zero.
     */
    private int countOfItems;
    private UserInfoDataModel userInfoDataModel;
    private TextView recoverPasswordButton;
    private SimpleButtonWithChevron deliveryPickupButton;
    private SimpleButtonWithChevron addBonusCardButton;
    private SimpleButtonWithChevron orderReturnButton;
    private SimpleButtonWithChevron orderStatusButton;
    private SimpleButtonWithChevron orderStatusButton2;
    private SimpleButtonWithChevron saleLocationButton;
    private SimpleButtonWithChevron privacyPolicyButton;
    private SimpleButtonWithChevron aboutAppButton;
    private StandardButton exitButton;
    private View openSettingsButton;
    private View emptyView;

    /**
     * Both models are built here, before any view exists, so the listener registration in onResume
     * has an object to work with.
     */
    public ProfileFragment() {
        userInfoDataModel = new UserInfoDataModel();
        itemListDataModel = new ItemListDataModel();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself.
        return inflater.inflate(R.layout.profile_fragment, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        sendGoogleTagData();
        // The fragment instance can outlive its view, so a dialog reference from an earlier view
        // is dropped here. Otherwise the guarded click handlers would keep ignoring taps.
        dialog = null;

        loadingLayout = view.findViewById(R.id.loading_layout);
        scrollView = (CustomScrollView) view.findViewById(R.id.profile_scroll_view);
        errorView = (ApplicationErrorView) view.findViewById(R.id.error_view);
        activationLayout = view.findViewById(R.id.activation_layout);
        authorizedLayout = view.findViewById(R.id.authorized_layout);
        anonymousLayout = view.findViewById(R.id.anonim_layout);
        refreshLayout = (SwipeRefreshLayout) view.findViewById(R.id.refreshLayout);
        refreshLayout.setColorSchemeColors(ContextCompat.getColor(getContext(), R.color.standard_pink_color));
        refreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // Passing false keeps the scroll view visible, so the SwipeRefreshLayout spinner
                // is the only indicator. onUserInfoLoaded and onUserInfoFailure stop that spinner.
                loadProfile(false);
            }
        });

        // The init methods must run before checkUserState, because setState touches the fields
        // they look up. Calling setState with any of them still null would throw.
        initSwitcher();
        initBadgeButtons();
        initNavigationButtons();
        initLoginForm();
        initActivationViews();
        initProfileViews();
        initBonusCardViews();
        checkUserState();
        initFingerprintButton();

        // On tablets the navigation bar items come from the superclass (see getLeftItem), so the
        // layout's own back button and title are enabled instead.
        if (CoreUtils.isTablet()) {
            initBackButton();
        }

    }

    @Override
    public void onResume() {
        super.onResume();
        // The activity owns the countdown, and this fragment only receives its ticks. onStop,
        // onDestroyView and the finish or cancel callbacks clear the listener again.
        NavigationActivity.getInstance().setCountdown1Listener((Countdown.CountdownListener) this);
        AccountDataModel.getInstance().addListener(this);

        // The tracked screen name depends only on whether userInfo is already set when the
        // fragment resumes.
        if (userInfo != null) {
            trackScreen("Профиль | Авторизованный");
        } else {
            trackScreen("Профиль | Не авторизованный");
        }
        Category cat = new Category();
        cat.id = "@flyercat";
        cat.title = "Фантастиш предложения";
        itemListDataModel.setListener(this);
        // This load exists only to get a count through countOfItemsFetched. The other
        // ItemListListener callbacks are left empty.
        itemListDataModel.loadItems(cat, ItemListDataModel.RequestType.IfNeeded,
                0, 0, ItemCardList.SortType.Recomendation, new ArrayMap<String, ArrayList<FilterSelector>>(), new ArrayList<String>());

        ensureUserInfoDataModel();

        // The fingerprint button appears only when the sensor is READY, no user id is saved
        // (signed out), and an encrypted email remains from an earlier login. In that case the
        // decrypted email is prefilled into the form.
        if (getSensorState(AppContextHolder.context) == SensorState.READY) {
            if (UserSettingsManager.getInstance().getString(UserSettingsManager.SettingsKeys.USER_ID) == null
                    && UserSettingsManager.getInstance().getString(UserSettingsManager.SettingsKeys.ENCODED_EMAIL) != null) {
                fingerprintButton.setVisibility(View.VISIBLE);
                AesCipher cipher = new AesCipher();
                String encodedEmail = UserSettingsManager.getInstance().getString(UserSettingsManager.SettingsKeys.ENCODED_EMAIL);
                if (encodedEmail != null)
                    emailField.setText(cipher.decrypt(encodedEmail));
            }
        }
    }

    @Override
    public void onStop() {
        super.onStop();
        NavigationActivity.getInstance().clearCountdown1Listener();
        // Stopping disconnects any pending fingerprint connection, so onConnected cannot fire a
        // login while the screen is not visible.
        cancelFingerprint();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();

        // Detaches the switcher, list and account model listeners, so callbacks that arrive after
        // the view is gone do not touch released views.
        switcherView.setDelegate(null);
        itemListDataModel.setListener(null);
        AccountDataModel.getInstance().removeListener(this);
        NavigationActivity.getInstance().clearCountdown1Listener();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // The request codes match the ones passed to startActivityForResult in customViewClicked.
        switch (requestCode) {

            // 10 - image picked from the gallery, 20 - photo taken with the camera
            case 10:
            case 20: {
                // A cancelled picker, or one without result data, is ignored. Any decoding failure
                // is only logged, so the avatar stays unchanged.
                if (resultCode == Activity.RESULT_OK && data != null) {
                    try {
                        handleImageResult(data);
                    } catch (Exception exc) {
                        CoreUtils.logDebug(TAG, "onActivityResult Exception:");
                        CoreUtils.logDebug(TAG, exc.getMessage());
                    }
                }
            }
            break;
        }


    }

    private void cancelFingerprint() {
        // Safe to call when fingerprint auth never started, because the connector field stays null
        // until startFingerprintAuth runs.
        if (playbackConnector != null)
            playbackConnector.disconnect();

    }

    /**
     * Public entry point that re-runs the same stored-user and network check as view creation.
     */
    public void reload() {
        checkUserState();
    }

    /**
     * Used only on tablets. It wires the in-layout pseudo navigation bar to go back and sets its
     * title.
     */
    private void initBackButton() {
        ImageButton backButton = (ImageButton) getSelfLayout().findViewById(R.id.pseudo_navbar_back_button);
        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                NavigationActivity.getInstance().goBack();
            }
        });
        backButton.setVisibility(View.VISIBLE);
        TextView titleLabel = (TextView) getSelfLayout().findViewById(R.id.pseudo_navbar_title);
        titleLabel.setTypeface(FontManager.loadTypeface(FontManager.Font.Regular));
        titleLabel.setText("Личный кабинет");
    }

    private void initSwitcher() {
        switcherView = (SwitcherView) getSelfLayout().findViewById(R.id.profile_switcher_view);
        switcherView.setLeftButtonText("Вход с паролем");
        switcherView.setRightButtonText("Регистрация");
        // Starts on the password-login side. Only rightButtonSelected acts, by opening
        // registration; the other two delegate callbacks are empty.
        switcherView.setState(SwitcherView.State.LeftButtonSelected);
        switcherView.setDelegate(this);
    }

    private void initBadgeButtons() {

        ordersBadgeButton = (BadgeButton) getSelfLayout().findViewById(R.id.history_orders_badge_button);
        ordersBadgeButton.setMainText("Мои покупки");
        ordersBadgeButton.setEnabledStateImageFromAssets("images/profile/icon_cart.svgz");
        ordersBadgeButton.setDisabledStateImageFromAssets("images/profile/icon_cart_disabled.svgz");
        ordersBadgeButton.setBorders(false, true, true, true);
        // Invalidate after changing text, images and borders so the custom view redraws with the
        // new settings.
        ordersBadgeButton.invalidate();

        recommendationsBadgeButton = (BadgeButton) getSelfLayout().findViewById(R.id.recomendations_badge_button);
        recommendationsBadgeButton.setMainText("Предложения");
        recommendationsBadgeButton.setSubText("для Вас");
        recommendationsBadgeButton.setSubTextSize(CoreUtils.dpToPx(14.0));
        recommendationsBadgeButton.setEnabledStateImageFromAssets("images/profile/icon_recomendations.svgz");
        recommendationsBadgeButton.setDisabledStateImageFromAssets("images/profile/icon_recomendations_disabled.svgz");
        recommendationsBadgeButton.setBorders(false, true, true, true);
        recommendationsBadgeButton.invalidate();
        // The button is hidden, but its click handler is still attached, so making it visible
        // again is enough to enable it.
        recommendationsBadgeButton.setVisibility(View.GONE);
        recommendationsBadgeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // countOfItems is still zero until the onResume load reports a count, so a tap
                // before that shows the no-offers snackbar.
                if (countOfItems > 0) {
                    Category cat = new Category();
                    cat.id = "@flyercat";
                    cat.title = "Фантастиш предложения";
                    NavigationActivity.getInstance().showItemsList(cat, null, true, true);
                } else
                    CoreUtils.showSnackbar("К сожалению, в данный момент специальных предложений нет");
            }
        });

        gameBadgeButton = (BadgeButton) getSelfLayout().findViewById(R.id.game_badge_button);
        gameBadgeButton.setMainText("Игра");
        gameBadgeButton.setSubText("Хитрошопинг");
        gameBadgeButton.setSubTextSize(CoreUtils.dpToPx(14.0));
        gameBadgeButton.setEnabled(true);
        gameBadgeButton.setEnabledStateImageFromAssets("images/profile/icon_game.svgz");
        gameBadgeButton.setDisabledStateImageFromAssets("images/profile/icon_game_disabled.svgz");
        gameBadgeButton.setBorders(true, true, true, true);
        gameBadgeButton.invalidate();
        gameBadgeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                NavigationActivity.getInstance().showLottery();
            }
        });

        // These initial counts are refreshed later in setState and by the subscribeFavorites
        // callbacks.
        int favCount = FavoritesDataProvider.getInstance().getFavoritesCount();
        favoritesBadgeButton = (BadgeButton) getSelfLayout().findViewById(R.id.favorites_badge_button);
        favoritesBadgeButton.setMainText("Избранное");
        favoritesBadgeButton.setRightTopText(String.valueOf(favCount));
        favoritesBadgeButton.setEnabledStateImageFromAssets("images/profile/icon_like.svgz");
        favoritesBadgeButton.setDisabledStateImageFromAssets("images/profile/icon_like_disabled.svgz");
        favoritesBadgeButton.setBorders(true, true, true, true);
        favoritesBadgeButton.invalidate();
        favoritesBadgeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                NavigationActivity.getInstance().showFavorites();
            }
        });

        int comCount = CompareManager.getInstance().getCompareArticleIds().size();
        comparisonBadgeButton = (BadgeButton) getSelfLayout().findViewById(R.id.comparison_badge_button);
        comparisonBadgeButton.setMainText("Сравнение");
        comparisonBadgeButton.setRightTopText(String.valueOf(comCount));
        comparisonBadgeButton.setEnabledStateImageFromAssets("images/profile/icon_comparison.svgz");
        comparisonBadgeButton.setDisabledStateImageFromAssets("images/profile/icon_comparison_disabled.svgz");
        comparisonBadgeButton.setBorders(false, true, true, true);
        comparisonBadgeButton.invalidate();
        comparisonBadgeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                NavigationActivity.getInstance().onCompareSelected();
            }
        });
    }

    private void initNavigationButtons() {
        orderStatusButton = (SimpleButtonWithChevron) getSelfLayout().findViewById(R.id.order_status);
        orderStatusButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                NavigationActivity.getInstance().showOrderStatus();
            }
        });

        orderReturnButton = (SimpleButtonWithChevron) getSelfLayout().findViewById(R.id.order_return);
        orderReturnButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Tap is ignored while a dialog is open. Otherwise order returns open only for a
                // confirmed user, and everyone else gets the activation dialog.
                if (dialog == null) {
                    if (userInfo != null && userInfo.isConfirmed) {
                        NavigationActivity.getInstance().showOrderReturnList();
                    } else {
                        showAuthRequiredDialog();
                    }
                }
            }
        });

        emptyView = getSelfLayout().findViewById(R.id.empty_view);

        String locationName = UserSettingsManager.getInstance().getString(UserSettingsManager.SettingsKeys.LOCATION_NAME);
        saleLocationButton = (SimpleButtonWithChevron) getSelfLayout().findViewById(R.id.sale_location_button);
        saleLocationButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                NavigationActivity.getInstance().showLocationGroups();
            }
        });

        // The secondary text is set only when a location name was saved. Otherwise the button
        // keeps its layout default.
        if (locationName != null)
            saleLocationButton.setSecondaryText(locationName);

        // Visible only in the signed-out state (setState case 0). A tap only explains that login
        // is needed.
        addBonusCardButton = (SimpleButtonWithChevron) getSelfLayout().findViewById(R.id.add_bonus_card);
        addBonusCardButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showBonusCardDialog();
            }
        });

        // Signed-out twin of orderStatusButton. setState shows exactly one of the two.
        orderStatusButton2 = (SimpleButtonWithChevron) getSelfLayout().findViewById(R.id.order_status_2);
        orderStatusButton2.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                NavigationActivity.getInstance().showOrderStatus();
            }
        });
        deliveryPickupButton = (SimpleButtonWithChevron) getSelfLayout().findViewById(R.id.delivery_pickup_screen);
        deliveryPickupButton.setVisibility(View.GONE);

        deliveryPickupButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Without a sale location id, the page cannot be built, so only the generic error
                // snackbar appears.
                String saleLocationID = SaleLocationManager.getSaleLocationId();
                if (saleLocationID != null) {
                    String url = "https://www.shop.example/service/delivery?location=" + saleLocationID;
                    NavigationActivity.getInstance().showWebView(url, "Доставка/Самовывоз");
                } else {
                    CoreUtils.showSnackbar("Что-то пошло не так");
                }
            }

        });

        privacyPolicyButton = (SimpleButtonWithChevron) getSelfLayout().findViewById(R.id.privacy_policy_button);
        privacyPolicyButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                NavigationActivity.getInstance().showWebView("http://www.shop.example/info/legal", "Политика конфиденциальности");
            }
        });
        aboutAppButton = (SimpleButtonWithChevron) getSelfLayout().findViewById(R.id.about_application);
        aboutAppButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                NavigationActivity.getInstance().showAboutApplication();
            }
        });
    }

    private void initLoginForm() {

        emailField = (MaterialInputField) getSelfLayout().findViewById(R.id.email_field);
        // TYPE_TEXT_VARIATION_EMAIL_ADDRESS must be combined with TYPE_CLASS_TEXT for the keyboard
        // to apply the email layout.
        emailField.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS);
        emailField.setTypeOfValidateField(MaterialInputField.TypeOfValidate.EMAIL);
        emailField.setHint("Эл. почта");

        passwordField = (MaterialPasswordInputField) getSelfLayout().findViewById(R.id.password_field);
        passwordField.setTypeOfValidateField(MaterialPasswordInputField.TypeOfValidate.AUTHORIZATION_PASSWORD);
        passwordField.setHint("Пароль");
        passwordField.setEditorAction(EditorInfo.IME_ACTION_DONE, new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                if (actionId == EditorInfo.IME_ACTION_DONE) {
                    // Pressing Done on the password keyboard submits the form, the same as tapping
                    // the login button. callOnClick needs API 15, so older versions use
                    // performClick.
                    if (Build.VERSION.SDK_INT >= 15) {
                        authorizeButton.callOnClick();
                    } else {
                        authorizeButton.performClick();
                    }
                    return true;
                }
                return false;
            }
        });

        // Receives focus after submit, so neither input field keeps focus or reopens the keyboard.
        final View focusableView = getSelfLayout().findViewById(R.id.focusable_view);

        authorizeButton = (MaterialStandardButton) getSelfLayout().findViewById(R.id.authorize_button);
        authorizeButton.setText("Войти");
        authorizeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View view) {
                CoreUtils.hideKeyboard();
                emailField.clearFocus();
                passwordField.clearFocus();
                focusableView.requestFocus();
                // Hides the activation panel, so it does not show stale content while a new login
                // is in flight.
                activationLayout.setVisibility(View.GONE);
                ArrayList<ErrorDescriptor> allErrors = new ArrayList<>();
                ErrorDescriptor error = null;

                // The email is lowercased before it is sent and before it is saved as a pending
                // credential, so later encrypted storage holds the same casing.
                String email = emailField.getText().toString().toLowerCase();
                // Both fields are validated even if the first fails, so the error view can list
                // every problem at once.
                error = emailField.validate(true);
                if (error != null)
                    allErrors.add(error);

                String password = passwordField.getText().toString();
                error = passwordField.validate(true);
                if (error != null)
                    allErrors.add(error);

                errorView.setVisibility(View.GONE);

                // Any validation error stops the request. Only a clean form reaches login, and its
                // outcome comes back through onLoggedIn or onLoginFailure, both of which re-enable
                // the button.
                if (!allErrors.isEmpty()) {
                    errorView.setErrors(allErrors);
                    errorView.setVisibility(View.VISIBLE);
                } else {
                    authorizeButton.showLoading();
                    // Stored before login so onLoggedIn can encrypt them for later fingerprint
                    // logins.
                    pendingEmail = email;
                    pendingPassword = password;
                    AccountDataModel.getInstance().login(email, password);

                }

            }
        });

        recoverPasswordButton = (TextView) getSelfLayout().findViewById(R.id.recoverPasswordButton);
        recoverPasswordButton.setTypeface(FontManager.loadTypeface(FontManager.Font.Light));
        recoverPasswordButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                NavigationActivity.getInstance().showPasswordRecovery();
            }
        });

    }

    private void initActivationViews() {

        timeWorkIcon = ContextCompat.getDrawable(getContext(), R.drawable.icon_timework);
        // An ImageSpan draws its drawable within its bounds, so the icon gets its intrinsic size
        // here before it is wrapped.
        timeWorkIcon.setBounds(0, 0, timeWorkIcon.getIntrinsicWidth(), timeWorkIcon.getIntrinsicHeight());
        timeWorkSpan = new ImageSpan(timeWorkIcon, ImageSpan.ALIGN_BASELINE);

        activationInfoLabel = (TextView) activationLayout.findViewById(R.id.activation_info_label);
        activationInfoLabel.setTypeface(FontManager.loadTypeface(FontManager.Font.Light));
        activationInfoLabel.setText("Активируйте аккаунт, " +
                "чтобы воспользоваться всеми возможностями личного кабинета. " +
                "Если Вам не пришло письмо активации, Вы можете выслать его повторно.");
        activationInfoLabel.setEnabled(true);

        timerLabel = (TextView) activationLayout.findViewById(R.id.timer_label);
        timerLabel.setTypeface(FontManager.loadTypeface(FontManager.Font.Light));

        sendActivationMailButton = (Button) activationLayout.findViewById(R.id.send_activation_mail_button);
        sendActivationMailButton.setTypeface(FontManager.loadTypeface(FontManager.Font.Regular));
        // Swaps the hint for the sent message and hides the button immediately. sendActivationMail
        // then starts the countdown that takes over the button's visibility.
        sendActivationMailButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                activationInfoLabel.setText("На Вашу эл. почту отправлено письмо. Перейдите по ссылке в письме для активации аккаунта");
                activationInfoLabel.setEnabled(false);
                sendActivationMailButton.setVisibility(View.GONE);
                sendActivationMail();
            }
        });

    }

    /**
     * Restores the default activation hint and enabled look that the send-mail click replaced.
     */
    private void showActivationHint() {
        activationInfoLabel.setText("Активируйте аккаунт, " +
                "чтобы воспользоваться всеми возможностями личного кабинета. " +
                "Если Вам не пришло письмо активации, Вы можете выслать его повторно.");
        activationInfoLabel.setEnabled(true);
    }

    private void initProfileViews() {

        userNameLabel = (TextView) getSelfLayout().findViewById(R.id.user_name_label);
        userNameLabel.setTypeface(FontManager.loadTypeface(FontManager.Font.Regular));

        userContactsLabel = (TextView) getSelfLayout().findViewById(R.id.user_contacts_label);
        userContactsLabel.setTypeface(FontManager.loadTypeface(FontManager.Font.Regular));

        openSettingsButton = getSelfLayout().findViewById(R.id.open_settings_button);
        openSettingsButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Same guard as the order-return button: no action while a dialog is open, and
                // settings open only for a confirmed user.
                if (dialog == null) {
                    if (userInfo != null && userInfo.isConfirmed) {
                        NavigationActivity.getInstance().showProfileSettings(userInfo);
                    } else {
                        showAuthRequiredDialog();
                    }
                }
            }
        });

        exitButton = (StandardButton) getSelfLayout().findViewById(R.id.exit_button);
        exitButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The result returns through onLogoutSuccess or onLogoutFailure, and both end in
                // the signed-out state.
                AccountDataModel.getInstance().logout();
            }
        });

        userLogoImageView = (ImageView) getSelfLayout().findViewById(R.id.user_logo_image_view);
        userLogoImageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (dialog == null) {
                    if (userInfo != null && userInfo.isConfirmed) {
                        showPhotoDialog();
                    } else {
                        showAuthRequiredDialog();
                    }
                }
            }
        });

        userLogoImageText = (TextView) getSelfLayout().findViewById(R.id.user_logo_image_text);
        userLogoImageText.setTypeface(FontManager.loadTypeface(FontManager.Font.Regular));
    }

    /**
     * Fills the name and contact labels from userInfo, then loads the avatar. The whole body is
     * wrapped, so any exception is only logged and the labels keep their previous text.
     */
    private void bindUserInfo() {
        try {
            String name = userInfo.name + " " + userInfo.surname;
            // Removes a leading +7 before formatting, for example "+79001234567" becomes
            // "9001234567". This changes userInfo.mobilePhone itself, so later readers see the
            // shortened number.
            if(userInfo.mobilePhone != null && userInfo.mobilePhone.startsWith("+7")){
                userInfo.mobilePhone = userInfo.mobilePhone.substring(2,userInfo.mobilePhone.length());
            }
            String mobile = BasketUtils.formatPhone(userInfo.mobilePhone,true);
            String email = userInfo.email;

            // If formatting gives an empty string, only the email is shown. Otherwise both appear,
            // as "<phone>, <email>".
            String subName = mobile.isEmpty() ? email : mobile + ", " + email;
            userNameLabel.setText(name);
            userContactsLabel.setText(subName);

            loadUserPhoto();
        } catch (Exception e) {
            CoreUtils.logDebug(TAG, e.getMessage());
        }
    }

    private void initBonusCardViews() {

        bonusCardButtonLabel = (TextView) getSelfLayout().findViewById(R.id.bonus_card_button_label);
        bonusCardButtonLabel.setTypeface(FontManager.loadTypeface(FontManager.Font.Regular));

        bonusCardButton = getSelfLayout().findViewById(R.id.bonus_card_button);
        bonusCardButton.setEnabled(true);
    }

    /**
     * Bonus card setup for the unconfirmed-email state. With no user the button is hidden. With
     * any card field missing it offers enrollment. A present card that is empty or not exactly
     * "active" leaves the button as it was.
     */
    private void updateBonusCardState() {
        if (userInfo != null) {
            if (userInfo.activeCard != null && userInfo.activeCard.cardNumber != null && userInfo.activeCard.status != null) {
                // The status match is case-sensitive here, while updateBonusCard compares with
                // equalsIgnoreCase.
                if (!userInfo.activeCard.cardNumber.isEmpty() && userInfo.activeCard.status.equals("active")) {
                    if (userInfo.isConfirmed) {
                        bonusCardButton.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                // The handler rechecks userInfo at tap time, because the field may
                                // have been cleared by logout after the listener was attached.
                                if (userInfo == null) {
                                    CoreUtils.showSnackbar("Что-то пошло не так");
                                } else if (userInfo.isMobilePhoneConfirmed) {
                                    NavigationActivity.getInstance().showBalanceBonusCard(userInfo);
                                } else {
                                    if (userInfo != null)
                                        NavigationActivity.getInstance().showConfirmPhoneForCard(userInfo,
                                                ConfirmPhoneForCardFragment.ConfirmationMode.NONE, false);
                                }
                            }
                        });
                        // The balance is truncated to an int, for example 150.7 gives 150,
                        // followed by BasketUtils.declineBonuses(150).
                        bonusCardButtonLabel.setText((int) userInfo.activeCard.activeBalance + " " +
                                BasketUtils.declineBonuses((int) userInfo.activeCard.activeBalance));
                    } else {
                        // An unconfirmed user with an active card sees a masked balance on a
                        // disabled button.
                        bonusCardButton.setEnabled(false);
                        bonusCardButtonLabel.setText("*** бонусов");
                    }
                }
            } else {
                // Enrollment path: the tap requires a confirmed user with a non-empty phone,
                // otherwise it shows the matching dialog.
                bonusCardButtonLabel.setText("Стать участником «Example Rewards»");
                bonusCardButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (userInfo != null && userInfo.isConfirmed) {
                            if (userInfo.mobilePhone != null && !userInfo.mobilePhone.isEmpty()) {
                                NavigationActivity.getInstance().showChooseCardActivation(userInfo, false);
                            } else {
                                showMobilePhoneRequiredDialog();
                            }
                        } else {
                            showAuthRequiredDialog();
                        }
                    }
                });
            }
        } else {
            bonusCardButton.setVisibility(View.GONE);
        }
    }

    /**
     * Bonus card setup used for the confirmed state and after login. It always makes the button
     * visible and picks enrollment or balance from the passed card. The listeners read the
     * fragment's userInfo at tap time.
     */
    private void updateBonusCard(UserInfoDescriptor userInfo) {
        bonusCardButton.setVisibility(View.VISIBLE);
        // A card counts as active only with a non-null, non-empty number and a status equal to
        // "active" in any letter case.
        if (userInfo.activeCard == null || userInfo.activeCard.cardNumber == null || userInfo.activeCard.cardNumber.equals("") || !"active".equalsIgnoreCase(userInfo.activeCard.status)) {
            bonusCardButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    UserInfoDescriptor currentUser = ProfileFragment.this.userInfo;
                    if (currentUser != null && currentUser.isConfirmed) {
                        if (currentUser.mobilePhone != null && !currentUser.mobilePhone.isEmpty()) {
                            NavigationActivity.getInstance().showChooseCardActivation(currentUser, false);
                        } else {
                            showMobilePhoneRequiredDialog();
                        }
                    } else {
                        showAuthRequiredDialog();
                    }
                }
            });
            // Re-enables the button, because an earlier masked-balance path may have disabled it.
            bonusCardButton.setEnabled(true);
            bonusCardButtonLabel.setText("Стать участником «Example Rewards»");
        } else {
            // This branch checks the fragment field, not the parameter, for confirmation. Callers
            // set the field before calling, so both refer to the same user.
            if (this.userInfo != null && this.userInfo.isConfirmed) {
                bonusCardButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        UserInfoDescriptor currentUser = ProfileFragment.this.userInfo;
                        // Balance opens only after the phone is confirmed. Otherwise the phone
                        // confirmation screen opens first.
                        if (currentUser.isMobilePhoneConfirmed) {
                            NavigationActivity.getInstance().showBalanceBonusCard(currentUser);
                        } else {
                            if (currentUser != null) {
                                NavigationActivity.getInstance().showConfirmPhoneForCard(currentUser,
                                        ConfirmPhoneForCardFragment.ConfirmationMode.NONE, false);
                            } else
                                CoreUtils.showSnackbar("Что-то пошло не так");
                        }
                    }
                });
                bonusCardButtonLabel.setText((int) userInfo.activeCard.activeBalance + " " + BasketUtils.declineBonuses((int) userInfo.activeCard.activeBalance));
            } else {
                // An active card on an unconfirmed user shows the masked balance and a disabled
                // button, as in updateBonusCardState.
                bonusCardButton.setEnabled(false);
                bonusCardButtonLabel.setText("*** бонусов");
            }
        }
    }

    /**
     * Called from onLoginFailure before userInfo is cleared, so it sees the user from before the
     * failed attempt. The enrollment button is shown only with that user and a network connection.
     */
    private void updateClubButton() {
        if (userInfo != null && CoreUtils.isNetworkAvailable()) {
            bonusCardButton.setVisibility(View.VISIBLE);
            bonusCardButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (userInfo != null && userInfo.isConfirmed) {
                        if (userInfo.mobilePhone != null && !userInfo.mobilePhone.isEmpty()) {
                            NavigationActivity.getInstance().showChooseCardActivation(userInfo, false);
                        } else {
                            showMobilePhoneRequiredDialog();
                        }
                    } else {
                        showAuthRequiredDialog();
                    }
                }
            });
            bonusCardButtonLabel.setText("Стать участником «Example Rewards»");

        } else
            bonusCardButton.setVisibility(View.GONE);
    }

    /**
     * The profile is requested from the status call, and the answer arrives in onUserInfoLoaded or
     * onUserInfoFailure. With showGlobalIndicator the content is swapped for the full-screen
     * loading layout.
     */
    public void loadProfile(boolean showGlobalIndicator) {
        if (showGlobalIndicator) {
            scrollView.setVisibility(View.GONE);
            loadingLayout.setVisibility(View.VISIBLE);
        }
        // Registers the listener again, because this can run from checkUserState before onResume
        // has registered it.
        AccountDataModel.getInstance().addListener(this);
        AccountDataModel.getInstance().getStatus();
    }

    /**
     * Offline fallback that shows the cached user. It picks state 2 or 1 from the cached email
     * confirmation.
     */
    public void loadUserFromSettings() {
        scrollView.setVisibility(View.GONE);
        loadingLayout.setVisibility(View.VISIBLE);
        userInfo = UserSettingsManager.getInstance().loadUserInfo();

        if (userInfo.isEmailConfirmed)
            setState(2);
        else
            setState(1);
    }

    /**
     * Decides the initial state: no saved user id means signed out, state 0. With a saved id, the
     * profile is loaded when the network is available, otherwise the cached user is shown after an
     * error snackbar.
     */
    private void checkUserState() {

        String userID = UserSettingsManager.getInstance().getString(UserSettingsManager.SettingsKeys.USER_ID);

        if (userID == null) {
            setState(0);
        } else {
            if (CoreUtils.isNetworkAvailable()) {
                loadProfile(true);
            } else {
                // Builds the error text from a numeric code inside ErrorDescriptor, and this
                // method only displays its description.
                ErrorDescriptor error = new ErrorDescriptor(3);
                CoreUtils.showSnackbar(error.errorDescription);
                loadUserFromSettings();
            }
        }
    }

    private void initFingerprintButton() {

        fingerprintButton = (Button) getSelfLayout().findViewById(R.id.fingerprint_button);
        fingerprintButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Starts the connection first, then shows the prompt. onConnected dismisses this
                // prompt once the connection is up.
                startFingerprintAuth();
                showDialogWithMessage("Используйте отпечаток пальца для авторизации");
            }
        });
    }

    /**
     * Classifies fingerprint support into SensorState. Only READY enables the fingerprint flows in
     * onResume, onLoggedIn and onLogoutSuccess.
     */
    @SuppressLint("NewApi")
    private static SensorState getSensorState(Context context) {
        SensorState state;
        if (FingerprintManagerCompat.from(context).isHardwareDetected()) {
            KeyguardManager keyguardManager = (KeyguardManager) context.getSystemService(Context.KEYGUARD_SERVICE);
            // With hardware present but no secure lock screen, the result is NOT_BLOCKED, even if
            // fingerprints are enrolled.
            if (!keyguardManager.isKeyguardSecure()) {
                state = SensorState.NOT_BLOCKED;
            } else {
                FingerprintManagerCompat fingerprintManager = FingerprintManagerCompat.from(context);
                if (!fingerprintManager.hasEnrolledFingerprints()) {
                    state = SensorState.NO_FINGERPRINTS;
                } else {
                    state = SensorState.READY;
                }
            }
        } else if (!SsdkVendorCheck.isSamsungDevice() || Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            state = SensorState.NOT_SUPPORTED;
        } else {
            // Samsung devices are checked through the Samsung Pass SDK
            Spass spass = new Spass();
            try {
                spass.initialize(AppContextHolder.context);
                // Any failure to initialize the vendor SDK is treated as NOT_SUPPORTED instead of
                // crashing the caller.
                state = spass.isFeatureEnabled(Spass.DEVICE_FINGERPRINT) ? SensorState.READY : SensorState.NOT_SUPPORTED;
            } catch (Exception e) {
                e.printStackTrace();
                state = SensorState.NOT_SUPPORTED;
            }
        }
        return state;
    }

    private void startFingerprintAuth() {
        // A new connector is created on every attempt, and only the latest one is kept in the
        // field that cancelFingerprint disconnects.
        playbackConnector = new PlaybackConnector();
        playbackConnector.connect(this);
    }

    /**
     * Rebuilds the user info model only if it was cleared. The constructor normally provides it.
     */
    private void ensureUserInfoDataModel() {
        if (userInfoDataModel == null) {
            userInfoDataModel = new UserInfoDataModel();
        }
    }

    /**
     * Switches the visible layout for state 0 (signed out), 1 (signed in, email unconfirmed) or 2
     * (signed in, confirmed). It resets the loading, error and refresh views, then refreshes the
     * favorites and comparison counters in every state.
     */
    private void setState(int newState) {
        loadingLayout.setVisibility(View.GONE);

        scrollView.setVisibility(View.VISIBLE);
        errorView.setVisibility(View.GONE);
        // Pull-to-refresh is enabled for every state, and case 0 turns it off again, since there
        // is no profile to reload.
        refreshLayout.setEnabled(true);
        switch (newState) {
            case 0:
                refreshLayout.setEnabled(false);
                anonymousLayout.setVisibility(View.VISIBLE);
                activationLayout.setVisibility(View.GONE);
                authorizedLayout.setVisibility(View.GONE);
                // Clears the login form on entering the signed-out state, including after logout.
                emailField.setText("");
                passwordField.setText("");
                // Signed out, the orders badge is disabled and its listener removed, so a previous
                // state's handler cannot fire.
                ordersBadgeButton.setEnabled(false);
                ordersBadgeButton.setOnClickListener(null);
                orderStatusButton.setVisibility(View.GONE);
                orderStatusButton2.setVisibility(View.VISIBLE);
                addBonusCardButton.setVisibility(View.VISIBLE);
                orderReturnButton.setVisibility(View.GONE);
                emptyView.setVisibility(View.VISIBLE);
                break;

            case 1:
                anonymousLayout.setVisibility(View.GONE);
                activationLayout.setVisibility(View.VISIBLE);
                authorizedLayout.setVisibility(View.VISIBLE);
                ordersBadgeButton.setEnabled(true);
                // While the email is unconfirmed, the orders badge stays enabled but only explains
                // that activation is required.
                ordersBadgeButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        showAuthRequiredDialog();
                    }
                });
                showActivationHint();
                orderStatusButton.setVisibility(View.VISIBLE);
                orderStatusButton2.setVisibility(View.GONE);
                addBonusCardButton.setVisibility(View.GONE);
                emptyView.setVisibility(View.GONE);
                break;

            case 2:
                anonymousLayout.setVisibility(View.GONE);
                activationLayout.setVisibility(View.GONE);
                authorizedLayout.setVisibility(View.VISIBLE);
                ordersBadgeButton.setEnabled(true);
                ordersBadgeButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        NavigationActivity.getInstance().showOrdersList();
                    }
                });
                orderStatusButton.setVisibility(View.VISIBLE);
                orderStatusButton2.setVisibility(View.GONE);
                addBonusCardButton.setVisibility(View.GONE);
                emptyView.setVisibility(View.GONE);
                break;
        }

        // Only signed-in states bind the profile. State 1 uses updateBonusCardState and state 2
        // uses updateBonusCard, and both make the order-return button visible.
        if (newState != 0) {
            bindUserInfo();
            if (newState == 1) {
                updateBonusCardState();
            } else {
                updateBonusCard(userInfo);
            }
            orderReturnButton.setVisibility(View.VISIBLE);
        }

        int favCount = FavoritesDataProvider.getInstance().getFavoritesCount();
        favoritesBadgeButton.setRightTopText(String.valueOf(favCount));
        favoritesBadgeButton.invalidate();

        int comCount = CompareManager.getInstance().getCompareArticleIds().size();
        comparisonBadgeButton.setRightTopText(String.valueOf(comCount));
        comparisonBadgeButton.invalidate();

    }

    /**
     * Looks for the avatar saved as <userId>.png in the app-private profile directory, and shows
     * it as a circular drawable in place of the initials label. Nothing happens without a saved
     * user id or a file.
     */
    private void loadUserPhoto() {
        try {
            String userID = UserSettingsManager.getInstance().getString(UserSettingsManager.SettingsKeys.USER_ID);
            if (userID != null && !userID.equals("")) {
                ContextWrapper cw = new ContextWrapper(AppContextHolder.context);
                UserSettingsManager.getInstance();
                File dir = cw.getDir("profile", Context.MODE_PRIVATE);
                File f = new File(dir, userID + ".png");
                // The stream is closed in a finally block so it is released even if decoding
                // throws. A failure while closing is ignored.
                if (f.exists()) {
                    FileInputStream in = new FileInputStream(f);
                    Bitmap b;
                    try {
                        b = BitmapFactory.decodeStream(in);
                    } finally {
                        try {
                            in.close();
                        } catch (IOException ignored) {
                        }
                    }
                    CircleBitmapDrawable roundedDrawable = new CircleBitmapDrawable(b);
                    userLogoImageView.setImageDrawable(roundedDrawable);
                    userLogoImageText.setVisibility(View.GONE);
                    hasUserPhoto = true;
                }
            }
        } catch (FileNotFoundException exc) {
            CoreUtils.logDebug(TAG, exc.getMessage());
        }
    }

    /**
     * Deletes the same <userId>.png file that loadUserPhoto reads, then restores the initials
     * label. Analytics is tracked only when a file actually existed.
     */
    private void removeUserPhoto() {
        try {
            String userID = UserSettingsManager.getInstance().getString(UserSettingsManager.SettingsKeys.USER_ID);
            if (userID != null && !userID.equals("")) {
                ContextWrapper cw = new ContextWrapper(AppContextHolder.context);
                UserSettingsManager.getInstance();
                File dir = cw.getDir("profile", Context.MODE_PRIVATE);
                File f = new File(dir, userID + ".png");
                if (f.exists()) {
                    f.delete();
                    userLogoImageView.setImageBitmap(null);
                    userLogoImageText.setVisibility(View.VISIBLE);
                    hasUserPhoto = false;
                    AnalyticsHelper.trackEventAndSocial("Личный кабинет", "Удаление аватарки", "");
                }
            }
        } catch (Exception exc) {
            CoreUtils.logDebug(TAG, exc.getMessage());
        }
    }


    @Override
    protected NavigationBarMode setNavigationBarMode() {
        return NavigationBarMode.TopView;
    }

    @Override
    protected View getLeftItem() {
        // On phones the fragment supplies its own back button and title in the navigation bar. On
        // tablets every slot defers to the superclass, and the layout's pseudo bar set up by
        // initBackButton is used instead.
        if (CoreUtils.isTablet()) {
            return super.getLeftItem();
        } else {
            return buildBackButton();
        }
    }

    @Override
    protected View getSecondLeftItem() {
        if (CoreUtils.isTablet()) {
            return super.getSecondLeftItem();
        } else {
            return null;
        }
    }

    @Override
    protected View getCenterItem() {
        if (CoreUtils.isTablet()) {
            return super.getCenterItem();
        } else {
            return buildTextView("Личный кабинет");
        }
    }

    @Override
    protected View getRightItem() {
        if (CoreUtils.isTablet()) {

            return super.getRightItem();
        } else {
            return null;
        }
    }

    @Override
    protected View getSecondRightItem() {
        if (CoreUtils.isTablet()) {
            return super.getSecondRightItem();
        } else {
            return null;
        }
    }


    // AccountDataModel.UserInfoListener
    @Override
    public void onUserInfoLoaded(UserInfoDescriptor userInfo) {
        // Stops the pull-to-refresh spinner whatever the outcome.
        refreshLayout.setRefreshing(false);
        this.userInfo = userInfo;
        bonusCardButton.setVisibility(View.VISIBLE);
        // A null user is turned into a failure with error code 4 and sent through
        // onUserInfoFailure, so both paths show errors the same way.
        if (userInfo != null) {

            if (!userInfo.isEmailConfirmed) {
                setState(1);
            } else {
                setState(2);
            }
        } else {
            ErrorDescriptor error = new ErrorDescriptor(4);
            ArrayList<ErrorDescriptor> errors = new ArrayList<>();
            errors.add(error);
            onUserInfoFailure(error, errors, null);
        }

        // Runs on both branches, so the favorites counter is refreshed even when no user came
        // back.
        subscribeFavorites();
    }

    @Override
    public void onUserInfoFailure(ErrorDescriptor error,
                                  ArrayList<ErrorDescriptor> errorsList,
                                  UserInfoDescriptor foundUser) {
        refreshLayout.setRefreshing(false);
        showErrors(error, errorsList);
    }

    // AccountDataModel.VerificationListener
    @Override
    public void onResent() {

    }

    @Override
    public void onResendFailure(ErrorDescriptor error, ArrayList<ErrorDescriptor> errorsList) {
        // Activation mail resend errors are shown as snackbars, and the countdown already started
        // in sendActivationMail keeps running.
        showErrors(error, errorsList);
    }

    @Override
    public void onSent() {
    }

    @Override
    public void onSendFailure(ErrorDescriptor error, ArrayList<ErrorDescriptor> errors) {
    }

    // PlaybackConnector.ConnectionCallbacks

    @Override
    public void onConnected() {
        // Connection succeeded: the fingerprint prompt is dismissed and the stored encrypted
        // credentials are replayed through the normal login. The result then arrives in onLoggedIn
        // or onLoginFailure.
        if (errorDialog != null) {
            errorDialog.dismiss();
            errorDialog = null;
        }

        // The cipher is created lazily, and onLoggedIn also assigns it when it stores credentials.
        if (aesCipher == null)
            aesCipher = new AesCipher();
        String encodedEmail = UserSettingsManager.getInstance().getString(UserSettingsManager.SettingsKeys.ENCODED_EMAIL);
        String email = aesCipher.decrypt(encodedEmail);
        String encodedPass = UserSettingsManager.getInstance().getString(UserSettingsManager.SettingsKeys.ENCODED_PASS);
        String pass = aesCipher.decrypt(encodedPass);

        authorizeButton.showLoading();
        AccountDataModel.getInstance().login(email, pass);

    }

    @Override
    public void onDisconnected() {
        // Always resets errorDialog so the retry message below can be shown. That exact message is
        // what enables the dialog's enter-password button.
        if (errorDialog != null) {
            errorDialog.dismiss();
        }
        errorDialog = null;
        showDialogWithMessage("Ошибка авторизации. \n" +
                " Попробуйте снова");
    }

    @Override
    public void onError(String errorInfo) {
        if (errorDialog != null) {
            errorDialog.dismiss();
        }
        errorDialog = null;
        // String.valueOf turns a null error text into "null" instead of passing null to setTitle.
        showDialogWithMessage(String.valueOf(errorInfo));
    }

    /**
     * Sends the user id to the server (null on logout). On success the basket cache is dropped and
     * refetched. Failures are only logged.
     */
    private void sendCustomerUserId(String userId) {

        UserInfoDataProvider.getInstance().updateBasketStatus(userId)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Observer<StatusOnlyJM>() {
                    @Override
                    public void onSubscribe(Disposable d) {

                    }

                    @Override
                    public void onNext(StatusOnlyJM basket) {
                        handleStatus(basket);
                    }

                    @Override
                    public void onError(Throwable e) {
                        CoreUtils.logDebug(TAG, "Метод setCustomerUserID Error!!!" + e.getMessage());
                    }

                    @Override
                    public void onComplete() {

                    }

                    public void handleStatus(StatusOnlyJM data) {
                        CoreUtils.logDebug(TAG, "Метод setCustomerUserID is" + data.status);
                        // The basket is refetched only after the status call succeeds.
                        subscribeBasket();
                    }
                });
    }

    // Dialogs
    private void showAuthRequiredDialog() {
        // This and the next two dialogs share one pattern: a single OK button, not cancelable, and
        // this fragment as listener. positiveButtonClicked dismisses them and clears the dialog
        // field.
        dialog = new CustomDialogFragment();
        dialog.setShowNegativeButton(false);
        dialog.setShowPositiveButton(true);
        dialog.setPositiveButtonText("Ок");
        dialog.setTitle("Чтобы воспользоваться всеми возможностями личного кабинета, активируйте аккаунт");
        dialog.setListener(this);
        dialog.setCancelable(false);
        dialog.show(getChildFragmentManager(), "");
    }

    private void showMobilePhoneRequiredDialog() {
        dialog = new CustomDialogFragment();
        dialog.setShowNegativeButton(false);
        dialog.setShowPositiveButton(true);
        dialog.setPositiveButtonText("Ок");
        dialog.setTitle("Чтобы добавить карту Example Rewards, пожалуйста, укажите Ваш телефон в профиле");
        dialog.setListener(this);
        dialog.setCancelable(false);
        dialog.show(getChildFragmentManager(), "");
    }

    private void showBonusCardDialog() {
        dialog = new CustomDialogFragment();
        dialog.setShowNegativeButton(false);
        dialog.setShowPositiveButton(true);
        dialog.setPositiveButtonText("Ок");
        dialog.setTitle("Чтобы добавить карту или узнать баланс, авторизуйтесь или зарегистрируйтесь");
        dialog.setListener(this);
        dialog.setCancelable(false);
        dialog.show(getChildFragmentManager(), "");
    }

    /**
     * Action-sheet-style dialog for the avatar. Its buttons come from the custom layout and are
     * handled in customViewClicked. Only this dialog can be cancelled by tapping outside.
     */
    private void showPhotoDialog() {
        dialog = new CustomDialogFragment();
        dialog.setUseIosStyle(true);
        dialog.setShowTitle(false);
        dialog.setShowPositiveButton(false);
        dialog.setShowNegativeThirdButton(false);
        dialog.setShowNegativeButton(true);
        dialog.setNegativeButtonText("Отмена");
        LinearLayout changePhotoView = (LinearLayout) LayoutInflater.from(AppContextHolder.context)
                .inflate(R.layout.change_user_logo_dialog_view, null);
        // The clear-photo button exists in the layout but is shown only when an avatar is
        // currently displayed.
        if (hasUserPhoto) {
            StandardButton clearPhotoButton = (StandardButton) changePhotoView.findViewById(R.id.clear_photo_button);
            clearPhotoButton.setVisibility(View.VISIBLE);
        }
        dialog.setCustomView(changePhotoView);
        dialog.setListener(this);
        dialog.setCancelable(true);
        dialog.show(getChildFragmentManager(), "");

    }

    /**
     * The four dialog callbacks all dismiss and clear the dialog field, which re-enables the
     * guarded click handlers.
     */
    @Override
    public void positiveButtonClicked(CustomDialogFragment customDialog) {
        customDialog.dismiss();
        dialog = null;
    }

    @Override
    public void negativeButtonClicked(CustomDialogFragment customDialog) {
        customDialog.dismiss();
        dialog = null;
    }

    @Override
    public void negativeThirdButtonClicked(CustomDialogFragment customDialog) {
        customDialog.dismiss();
        dialog = null;
    }

    @Override
    public void fragmentCancelled(CustomDialogFragment customDialog) {
        customDialog.dismiss();
        dialog = null;
    }

    @Override
    public void checkBoxIsChanged(CompoundButton compoundButton, boolean checkedState) {
    }

    @Override
    public void customViewClicked(CustomDialogFragment customDialog, View view) {
        // Handles the avatar dialog buttons. Whichever was tapped, the dialog is dismissed
        // afterwards and the field cleared.
        switch (view.getId()) {

            case R.id.clear_photo_button:
                removeUserPhoto();
                if (CoreUtils.isTablet()) {
                    // On tablets the activity is given the user's name again after the avatar is
                    // removed.
                    NavigationActivity.getInstance().setUserLogin(userInfo.name);
                }
                break;

            case R.id.load_from_gallery_button:
                Intent galleryIntent = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
                galleryIntent.setType("image/*");
                // Request code 10 marks a gallery pick and 20 a camera capture. onActivityResult
                // routes both to handleImageResult.
                startActivityForResult(Intent.createChooser(galleryIntent,
                        "Выбор изображения"), 10);
                break;

            case R.id.take_photo_button:
                Intent takePhotoIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
                startActivityForResult(takePhotoIntent, 20);
                break;
        }
        customDialog.dismiss();
        dialog = null;
    }

    // Countdown.CountdownListener

    @Override
    public void onStart2() {
        // Countdown started: the send button is greyed out and hidden, and the timer label takes
        // its place until onFinish or onCancelled.
        sendActivationMailButton.setEnabled(false);
        sendActivationMailButton.setTextColor(Color.parseColor("#999999"));
        timerLabel.setVisibility(View.VISIBLE);
        sendActivationMailButton.setVisibility(View.GONE);
    }

    @Override
    public void onTick(int timeInSeconds) {
        // The prefix ends in three spaces (indices 5 to 7). The span at index 6 replaces the
        // middle one with the time icon, so the icon sits between the word and the formatted time.
        Spannable spannable = new SpannableString("Через   " + BasketUtils.formatSeconds(timeInSeconds) +
                " можно будет выслать письмо активации повторно");
        spannable.setSpan(timeWorkSpan, 6, 7, Spanned.SPAN_EXCLUSIVE_INCLUSIVE);
        timerLabel.setText(spannable);
    }

    @Override
    public void onCancelled() {
        // Cancelling and finishing both clear the listener and restore the send button to white,
        // enabled and visible.
        NavigationActivity.getInstance().clearCountdown1Listener();
        timerLabel.setVisibility(View.GONE);
        sendActivationMailButton.setEnabled(true);
        sendActivationMailButton.setTextColor(Color.WHITE);
        sendActivationMailButton.setVisibility(View.VISIBLE);
    }

    @Override
    public void onFinish() {
        NavigationActivity.getInstance().clearCountdown1Listener();
        timerLabel.setVisibility(View.GONE);
        sendActivationMailButton.setEnabled(true);
        sendActivationMailButton.setTextColor(Color.WHITE);
        sendActivationMailButton.setVisibility(View.VISIBLE);
    }

    /**
     * Called by other screens before opening the profile, so that a successful login can return to
     * them (see onLoggedIn).
     */
    public void setPendingNavigation(boolean closeAfterLogin, boolean showItemAfterLogin, ItemCard pendingItem) {
        this.closeAfterLogin = closeAfterLogin;
        this.showItemAfterLogin = showItemAfterLogin;
        this.pendingItem = pendingItem;
    }

    public void setShowItemIfConfirmed(boolean showItemIfConfirmed) {
        this.showItemIfConfirmed = showItemIfConfirmed;
    }

    /**
     * Fetches favorites and shows the list size on the badge. On error it shows a snackbar and
     * falls back to the provider's stored count.
     */
    private void subscribeFavorites() {
        FavoritesDataProvider.getInstance()
                .getFavorites()
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Observer<ArrayList<ItemCard>>() {
                    @Override
                    public void onSubscribe(Disposable d) {

                    }

                    @Override
                    public void onNext(ArrayList<ItemCard> items) {
                        handleFavorites(items);
                    }

                    @Override
                    public void onError(Throwable e) {
                        CoreUtils.showSnackbar("Что-то пошло не так");
                        int favCount = FavoritesDataProvider.getInstance().getFavoritesCount();
                        favoritesBadgeButton.setRightTopText(String.valueOf(favCount));
                        favoritesBadgeButton.invalidate();
                    }

                    @Override
                    public void onComplete() {

                    }

                    public void handleFavorites(ArrayList<ItemCard> items) {
                        int favCount = items.size();
                        favoritesBadgeButton.setRightTopText(String.valueOf(favCount));
                        favoritesBadgeButton.invalidate();
                    }
                });

    }

    private void subscribeBasket() {
        // Marks the basket cache as stale before fetching, so fetchBasket is made to return fresh
        // data for the new user id.
        NormalBasketDataProvider.getInstance().setBasketCached(false);
        NormalBasketDataProvider.getInstance()
                .fetchBasket()
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Observer<BasketDTO>() {
                    @Override
                    public void onSubscribe(Disposable d) {

                    }

                    @Override
                    public void onNext(BasketDTO basket) {
                        handleBasket(basket);
                    }

                    @Override
                    public void onError(Throwable e) {

                    }

                    @Override
                    public void onComplete() {

                    }

                    public void handleBasket(BasketDTO basket) {
                    }
                });
    }

    /**
     * Turns a picker or camera result into a bitmap and passes it to the activity's avatar editor,
     * along with the size of the current avatar view. Content URIs are decoded with downsampling,
     * and camera results without a URI use the thumbnail in the extras.
     */
    private void handleImageResult(Intent data) throws Exception {

        Bitmap bitmap = null;
        final int REQUIRED_HEIGHT = 900;
        final int REQUIRED_WIDTH = 1200;

        if (data.getData() != null) {
            Uri uriImage = data.getData();
            // URIs with this gallery provider prefix are rewritten to the other package's
            // authority before opening.
            if (uriImage.toString().startsWith("content://com.android.gallery3d.provider")) {
                String wrong = "com.android.gallery3d";
                String right = "com.google.android.gallery3d";
                String uriString = uriImage.toString();
                uriString = uriString.replace(wrong, right);
                uriImage = Uri.parse(uriString);
            }

            InputStream ins = AppContextHolder.context.getContentResolver().openInputStream(uriImage);
            BitmapFactory.Options o = new BitmapFactory.Options();
            // First pass reads only the dimensions, so the sample size can be chosen without
            // loading the full image into memory.
            o.inJustDecodeBounds = true;
            BitmapFactory.decodeStream(ins, null, o);
            int height = o.outHeight;
            int width = o.outWidth;
            int inSampleSize = 1;
            if (height > REQUIRED_HEIGHT || width > REQUIRED_WIDTH) {
                // The sample size doubles until both sides fit, for example 4000x3000: 1 and 2 are
                // too large, 4 gives 1000x750, within 1200x900.
                while ((height / inSampleSize) > REQUIRED_HEIGHT || (width / inSampleSize) > REQUIRED_WIDTH) {
                    inSampleSize *= 2;
                }
            }

            ins.close();
            // The first decode consumed the stream, so it is reopened for the real decode.
            ins = AppContextHolder.context.getContentResolver().openInputStream(uriImage);
            o.inSampleSize = inSampleSize;
            o.inJustDecodeBounds = false;
            bitmap = BitmapFactory.decodeStream(ins, null, o);
            ins.close();
            try {
                // Only media-store URIs are checked for EXIF orientation, since the lookup needs a
                // file path. Any failure keeps the unrotated bitmap.
                if (uriImage.toString().startsWith("content://media")) {
                    ExifInterface exif = new ExifInterface(CoreUtils.getFilePathFromUri(uriImage));
                    int rotation = exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_UNDEFINED);
                    bitmap = CoreUtils.rotateBitmap(bitmap, rotation);
                }
            } catch (Exception exc) {
                CoreUtils.logDebug(TAG, exc.getMessage());
            }
        } else if (data.getExtras() != null) {
            Bundle extras = data.getExtras();
            // The camera intent returns its bitmap under the "data" extra when no output URI was
            // supplied.
            bitmap = (Bitmap) extras.getParcelable("data");
        }

        if (bitmap != null) {
            NavigationActivity.getInstance().showCreateUserImage(bitmap, userLogoImageView.getWidth(), userLogoImageView.getHeight());
        }
    }

    /**
     * Does nothing while the activity's countdown runs, so repeated taps cannot send mail again.
     * Otherwise it resends to the profile email, or to the form email if there is no profile, and
     * starts the countdown even when no email was available.
     */
    private void sendActivationMail() {
        if (!NavigationActivity.getInstance().isCountdown1Running()) {
            String email;
            if (userInfo != null && userInfo.email != null) {
                email = userInfo.email;
            } else {
                email = emailField.getText().toString();
            }

            if (email != null && !email.equals("")) {
                AccountDataModel.getInstance().addListener(this);
                AccountDataModel.getInstance().resendVerification(email);
            }

            NavigationActivity.getInstance().startCountdown1((Countdown.CountdownListener) this);
        }
    }

    /**
     * A non-empty list gets one snackbar per entry. Otherwise the single error is shown, and error
     * code 4 is the fallback when no description exists.
     */
    private void showErrors(ErrorDescriptor error, ArrayList<ErrorDescriptor> errorsList) {
        if (errorsList != null && !errorsList.isEmpty()) {
            for (ErrorDescriptor item : errorsList) {
                CoreUtils.showSnackbar(item.errorDescription);
            }
        } else {
            if (error != null && error.errorDescription != null) {
                CoreUtils.showSnackbar(error.errorDescription);
            } else {
                error = new ErrorDescriptor(4);
                CoreUtils.showSnackbar(error.errorDescription);
            }
        }
    }

    // SwitcherView.Delegate

    @Override
    public void leftButtonSelected() {

    }

    @Override
    public void centerButtonSelected() {

    }

    @Override
    public void rightButtonSelected() {
        NavigationActivity.getInstance().showRegistration();
    }

    /**
     * Shows the authorization message dialog once. show can throw IllegalStateException after the
     * fragment's state is saved, so that case is caught and only printed.
     */
    private void showDialogWithMessage(String errorInfo) {
        try {
            if (errorDialog == null) {
                authErrorListener = new AuthErrorDialogListener();
                errorDialog = new CustomDialogFragment();
                errorDialog.setListener(authErrorListener);
                errorDialog.setShowNegativeButton(true);
                // The enter-password button appears only for the exact retry message that
                // onDisconnected passes. Any other message gets just the cancel button.
                errorDialog.setShowPositiveButton(("Ошибка авторизации. \n" +
                        " Попробуйте снова").equals(errorInfo));
                errorDialog.setCancelable(false);
                errorDialog.setNegativeButtonText("Отмена");
                errorDialog.setPositiveButtonText("Ввести пароль");
                errorDialog.setTitle(errorInfo);
                errorDialog.show(getChildFragmentManager(), null);
            }
        } catch (IllegalStateException exc) {
            exc.printStackTrace();
        }
    }

    @Override
    public void countOfItemsFetched(int count) {
        countOfItems = count;
    }

    @Override
    public void freshItemListFetched(ArrayList<ItemCard> items, ArrayList<FilterGroup> filterGroups, long total) {
    }

    @Override
    public void freshItemListFetchedWithError(ErrorDescriptor error) {
    }

    @Override
    public void newPortionOfItemsFetched(ArrayList<ItemCard> items, long total) {
    }

    @Override
    public void userCanSort() {
    }

    @Override
    public void allItemsCached() {
    }

    /**
     * Refreshes favorites and the server-side user id, then may leave the screen. A pending
     * comment item wins over a pending preorder, which requires a confirmed user, and both win
     * over a plain close.
     */
    @Override
    public void onLoggedIn(UserInfoDescriptor userInfo) {

        subscribeFavorites();
        sendCustomerUserId(userInfo.userId);
        this.userInfo = userInfo;
        if (showItemAfterLogin && pendingItem != null) {
            NavigationActivity.getInstance().goBack();
            NavigationActivity.getInstance().showAddComment(pendingItem, false);
        } else if (showItemIfConfirmed && pendingItem != null && userInfo.isConfirmed) {
            NavigationActivity.getInstance().goBack();
            NavigationActivity.getInstance().showPreorder(pendingItem);
        } else if (closeAfterLogin) {
            NavigationActivity.getInstance().goBack();
        }
        if (userInfo != null) {
            if (!userInfo.isEmailConfirmed) {
                setState(1);
            } else {
                setState(2);
            }
            // updateBonusCard runs again after setState, so the bonus button reflects the freshly
            // logged-in user in both email states.
            updateBonusCard(userInfo);
        } else {
            ErrorDescriptor error = new ErrorDescriptor(4);
            ArrayList<ErrorDescriptor> errors = new ArrayList<>();
            errors.add(error);
            onLoginFailure(error, errors);
        }
        authorizeButton.enable();

        // With a ready sensor and credentials from the form, both are encrypted and saved. This is
        // what later shows the fingerprint button in onResume and onLogoutSuccess.
        if (getSensorState(AppContextHolder.context) == SensorState.READY) {
            if ((pendingEmail != null && !pendingEmail.isEmpty()) && pendingPassword != null && !pendingPassword.isEmpty()) {
                aesCipher = new AesCipher();
                String encodedEmail = aesCipher.encrypt(pendingEmail);
                UserSettingsManager.getInstance().putString(encodedEmail, UserSettingsManager.SettingsKeys.ENCODED_EMAIL);

                String encodedPass = aesCipher.encrypt(pendingPassword);
                UserSettingsManager.getInstance().putString(encodedPass, UserSettingsManager.SettingsKeys.ENCODED_PASS);
            }
        }
    }

    @Override
    public void onLoginFailure(ErrorDescriptor error, ArrayList<ErrorDescriptor> errorsList) {
        // Must run before userInfo is cleared, since updateClubButton checks that field.
        updateClubButton();
        userInfo = null;
        if (errorsList != null && !errorsList.isEmpty()) {
            // Joins the descriptions with line breaks, for example ["A", "B"] becomes "A\nB", and
            // shows them in the form's error view.
            String errorDescriptions = "";
            for (ErrorDescriptor item : errorsList) {
                if (errorDescriptions.equals("")) {
                    errorDescriptions += item.errorDescription;
                } else {
                    errorDescriptions += "\n" + item.errorDescription;
                }
            }
            errorView.setText(errorDescriptions);
            errorView.setVisibility(View.VISIBLE);
        } else {
            errorView.setText(error.errorDescription);
            errorView.setVisibility(View.VISIBLE);
        }
        authorizeButton.enable();
    }

    /**
     * Clears the user, the avatar and the open order screens, switches to state 0, and may show
     * the fingerprint button again.
     */
    @Override
    public void onLogoutSuccess() {
        subscribeFavorites();
        // Sends a null id so the server-side basket status is updated for the signed-out user.
        sendCustomerUserId((String)null);
        userInfo = null;
        userLogoImageView.setImageBitmap(null);
        userLogoImageText.setVisibility(View.VISIBLE);
        hasUserPhoto = false;
        FragmentManager fragmentManager = NavigationActivity.getInstance().getSupportFragmentManager();
        // Walks the activity's fragments and pops back to each orders screen found, so no
        // signed-in order pages remain after logout.
        for (Fragment f : fragmentManager.getFragments()) {
            if (f instanceof OrdersListFragment || f instanceof OrderDetailsFragment) {
                // pop the orders screens including the found entry
                fragmentManager.popBackStackImmediate(f.getClass().getCanonicalName(), 1);
            }
        }
        setState(0);
        // Same fingerprint conditions as onResume: after a logout with saved encrypted
        // credentials, the button returns and the email is prefilled.
        if (getSensorState(AppContextHolder.context) == SensorState.READY) {
            if (UserSettingsManager.getInstance().getString(UserSettingsManager.SettingsKeys.USER_ID) == null
                    && UserSettingsManager.getInstance().getString(UserSettingsManager.SettingsKeys.ENCODED_EMAIL) != null) {
                initFingerprintButton();
                fingerprintButton.setVisibility(View.VISIBLE);
                AesCipher cipher = new AesCipher();
                String encodedEmail = UserSettingsManager.getInstance().getString(UserSettingsManager.SettingsKeys.ENCODED_EMAIL);
                emailField.setText(cipher.decrypt(encodedEmail));


            }
        }
    }

    @Override
    public void onLogoutFailure(ErrorDescriptor error, ArrayList<ErrorDescriptor> errorsList) {
        // A failed logout is still handled locally as signed out, and the errors are shown
        // afterwards.
        onLogoutSuccess();
        showErrors(error, errorsList);
    }

    /**
     * Sends the screen event only once. The flag stays true afterwards, so later view creations
     * skip it.
     */
    private void sendGoogleTagData() {
        if (!dataForGoogleTagWasSended) {
            GoogleTagTracker.getInstance().sendScreenEvent("Profile", "Profile", null, null, null, null, null, null, null, null, null, null, null, null, null);
            dataForGoogleTagWasSended = true;
        }
    }

    /**
     * Result of getSensorState. NOT_BLOCKED means hardware exists but no secure lock screen is
     * set.
     */
    private enum SensorState {
        NOT_SUPPORTED,
        NOT_BLOCKED,
        NO_FINGERPRINTS,
        READY
    }

    // PlaybackConnector

    PlaybackConnector playbackConnector;

    // Listener of the authorization error dialog
    private class AuthErrorDialogListener extends EmptyDialogListener {

        /**
         * Cancel closes the message dialog and disconnects the pending fingerprint connection.
         */
        @Override
        public void negativeButtonClicked(CustomDialogFragment dialog) {
            dialog.dismiss();
            errorDialog = null;
            cancelFingerprint();
        }

        /**
         * Enter-password closes the dialog, stops fingerprint auth and moves focus to the password
         * field for manual entry.
         */
        @Override
        public void positiveButtonClicked(CustomDialogFragment dialog) {
            dialog.dismiss();
            errorDialog = null;
            passwordField.requestFocus();
            cancelFingerprint();
        }

    }

}
