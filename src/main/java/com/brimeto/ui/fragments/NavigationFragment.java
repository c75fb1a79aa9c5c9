/*
 * Builds the navigation bar content that every fragment screen shows, and supplies it as a base
 * class for those fragments. When a fragment's view is created, adjustNavigationView fills the
 * NavigationView singleton's left, second-left, right, second-right and center slots from
 * overridable getters. The getters call static builders, which either create a fresh toolbar view
 * or return one cached in a static field. The cached views are the tablet search field, catalog
 * view, profile button and basket view, and the center logo; these instances are shared by all
 * fragments and outlive any one of them. On phones, onStart also sets how fragment content is
 * positioned relative to the bar. The search field streams debounced text to NavigationActivity
 * for suggestions.
 */
package com.brimeto.ui.fragments;

import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.Toolbar;
import android.text.Editable;
import android.text.InputType;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.caverock.androidsvg.SVGImageView;
import com.jakewharton.rxbinding2.widget.RxTextView;
import com.brimeto.AppContextHolder;
import com.brimeto.R;
import com.brimeto.core.CoreUtils;
import com.brimeto.core.FontManager;
import com.brimeto.core.UserSettingsManager;
import com.brimeto.ui.CircleBitmapDrawable;
import com.brimeto.ui.activities.NavigationActivity;
import com.brimeto.ui.customViews.BasketNavbarView;
import com.brimeto.ui.customViews.CatalogTabletView;
import com.brimeto.ui.customViews.NavbarProfileTabletButton;
import com.brimeto.ui.customViews.NavigationView;
import com.brimeto.ui.customViews.StandardInputField;
import com.brimeto.ui.customViews.StarRatingView;
import com.brimeto.ui.customViews.TabBarView;
import com.brimeto.ui.customViews.TextWithProgressBarView;
import com.brimeto.ui.fragments.checkout.tablet.UpdatedCheckoutFragmentTablet;
import com.brimeto.ui.fragments.items.currentItem.phone.ItemFragmentPhone;
import com.brimeto.ui.fragments.mainScreen.MainScreenFragment;

import io.reactivex.Observer;
import io.reactivex.disposables.Disposable;
import io.reactivex.functions.Function;

import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.TimeUnit;

/**
 * Subclasses must implement setNavigationBarMode and change the bar by overriding the get*Item
 * methods. By default the bar shows a catalog button on the left and the logo in the center, with
 * device-specific items on the right.
 */
public abstract class NavigationFragment extends BaseFragment {

    /**
     * Read only in onStart, and only on phones: Overlay resets the fragments' bottom offset, while
     * TopView anchors fragments to the navigation bar.
     */
    public enum NavigationBarMode {Overlay, TopView}

    private static final String TAG = NavigationFragment.class.getSimpleName();

    public boolean isPrimary = false;
    public TabBarView.TabName tabName;
    public boolean restoredFromBackStack = false;
    /**
     * When true, adjustNavigationView and adjustCenterItem return without touching the bar. A
     * fragment shown as a tablet center popover therefore leaves the bar items set by whatever was
     * shown before it.
     */
    public boolean addedAsTabletCenterPopover = false;
    public boolean addedOnTabletRightPanel = false;
    public boolean isCheckoutFragment = false;

    /**
     * Queried on every onStart on phones. Returning null skips both branches and leaves the
     * current fragment offsets as they are.
     */
    protected abstract NavigationBarMode setNavigationBarMode();

    /**
     * Defaults to true. setModifyNavBar(false) must be called before onViewCreated runs; otherwise
     * this fragment has already replaced the bar items with its own.
     */
    private boolean needModifyNavBar = true;

    /**
     * The five static views below are shared by every fragment. The builders hand back these same
     * instances instead of constructing new ones, on tablets for all five and on any device for
     * the logo, so a change made through one fragment is visible in all of them.
     */
    public static StandardInputField searchField;
    public static CatalogTabletView catalogTabletView;
    public static SVGImageView centerLogoImage;
    public static NavbarProfileTabletButton navbarProfileTabletButton; //used only for tablets
    public static BasketNavbarView navbarSecondRightTabletItem; //used only for tablets

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        if (needModifyNavBar)
            adjustNavigationView();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
    }

    /**
     * The four side slots are always set, even when a getter returns null, so a slot the previous
     * screen used is overwritten. The center slot is set for every fragment except an
     * ItemFragmentPhone that reports it is not the current screen; such a page leaves the existing
     * header alone. Each call runs the getters again, and on phones those build new button
     * instances.
     */
    public void adjustNavigationView() {
        if (!addedAsTabletCenterPopover) {
            NavigationView.getInstance().setLeftItem(getLeftItem());
            NavigationView.getInstance().setSecondLeftItem(getSecondLeftItem());
            NavigationView.getInstance().setRightItem(getRightItem());
            NavigationView.getInstance().setSecondRightItem(getSecondRightItem());
            if (!(this instanceof ItemFragmentPhone) || ((ItemFragmentPhone) this).isCurrentScreen()) {
                NavigationView.getInstance().setCenterItem(getCenterItem());
            }
        }
    }

    /**
     * Applies the same center-slot rule as adjustNavigationView but leaves the four side slots
     * untouched. Use it when only the header needs refreshing.
     */
    public void adjustCenterItem() {
        if (!addedAsTabletCenterPopover) {
            if (this instanceof ItemFragmentPhone) {
                if (((ItemFragmentPhone) this).isCurrentScreen()) {
                    NavigationView.getInstance().setCenterItem(getCenterItem());
                }
            } else {
                NavigationView.getInstance().setCenterItem(getCenterItem());
            }
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        if (!CoreUtils.isTablet()) {
            NavigationBarMode mode = setNavigationBarMode();
            if (mode != null) {
                switch (mode) {
                    case Overlay:
                        NavigationActivity.getInstance().resetFragmentsBottomOffset();
                        break;
                    case TopView:
                        NavigationActivity.getInstance().anchorFragmentsToNavigation();
                        break;
                }
            }
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        NavigationActivity.getInstance();
        if (NavigationActivity.getCurrentFragment() instanceof UpdatedCheckoutFragmentTablet) {
        } else if (CoreUtils.isTablet() && searchField != null && getCenterItem() != null) {
            // The cast only holds because buildSearchField always assigns Toolbar.LayoutParams to
            // the field.
            Toolbar.LayoutParams searchFieldLayout = (Toolbar.LayoutParams) searchField.getLayoutParams();
            if (AppContextHolder.context.getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
                searchFieldLayout.leftMargin = CoreUtils.getScreenWidth() / 30;
                searchFieldLayout.rightMargin = CoreUtils.getScreenWidth() / 30;
                NavigationView.getInstance().resetCenterItemPosition();
            } else {
                searchFieldLayout.leftMargin = CoreUtils.getScreenWidth() / 25;
                searchFieldLayout.rightMargin = CoreUtils.getScreenWidth() / 25;
            }
            searchField.setLayoutParams(searchFieldLayout);
        }
    }

    /**
     * Default left slot. On phones this is a new catalog button; on tablets it is the shared
     * catalog view, reset to default mode.
     */
    protected View getLeftItem() {
        return buildCatalogButton();
    }

    /**
     * No second-left item unless a subclass supplies one.
     */
    protected View getSecondLeftItem() {
        return null;
    }

    protected View getCenterItem() {
        return buildCenterLogo();
    }

    /**
     * On tablets this is the shared basket view, marked unselected; on phones it is a newly built
     * search button.
     */
    protected View getRightItem() {
        return CoreUtils.isTablet() ? buildTabletNavbarSecondRightItem(false) : buildSearchButton();
    }

    /**
     * On tablets this is the shared search field. On phones it is a new profile button, except on
     * item pages, which get null and so have the slot cleared.
     */
    protected View getSecondRightItem() {
        return CoreUtils.isTablet() ? buildSearchField() : (this instanceof ItemFragmentPhone) ? null : buildProfileButton();
    }

    public void setModifyNavBar(boolean modify) {
        needModifyNavBar = modify;
    }

    public void setAddedAsTabletCenterPopover(boolean isAddedAsTabletCenterPopover) {
        addedAsTabletCenterPopover = isAddedAsTabletCenterPopover;
    }

    public void setAddedOnTabletRightPanel(boolean isAddedOnTabletRightPanel) {
        addedOnTabletRightPanel = isAddedOnTabletRightPanel;
    }

    /**
     * Bonus card updates are scheduled on every device. The profile name is shown only if the
     * tablet basket view has already been built; nothing here keeps the name for a view built
     * later.
     */
    public void setUserLogined(String email) {
        NavigationActivity.getInstance().scheduleBonusCardUpdates();
        if (navbarSecondRightTabletItem != null)
            navbarSecondRightTabletItem.setProfileName(email);
    }

    /**
     * Does nothing on phones or before the tablet basket view exists.
     */
    public void setUserLogouted() {
        if (navbarSecondRightTabletItem != null)
            navbarSecondRightTabletItem.refreshProfile();
    }

    /**
     * Same rule as the profile name: the bonus text reaches only an already-built tablet basket
     * view.
     */
    public void setUserBonuses(String bonuses) {
        if (navbarSecondRightTabletItem != null)
            navbarSecondRightTabletItem.setProfileDetail(bonuses);
    }

    /**
     * Returns false when the tablet catalog view has never been built, which is always the case on
     * phones unless buildCatalogButtonWithLocation was called.
     */
    public boolean isCatalogViewAnimating() {
        return catalogTabletView != null ? catalogTabletView.isAnimating() : false;
    }

//********* builders *********

    public static View buildBackButton() {
        ImageButton backButton = new ImageButton(AppContextHolder.context);
        backButton.setImageResource(R.drawable.navigation_view_back_button_selector);
        backButton.setBackgroundResource(0);
        backButton.setPadding(CoreUtils.dpToPx(0), 0, CoreUtils.dpToPx(19), 0);
        backButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                NavigationActivity.getInstance().goBack();
            }
        });

        return backButton;
    }

    /**
     * Builds a single-line, centered title at 16dp. It wraps its width to the text and fills the
     * toolbar's height so the text centers vertically in the bar.
     */
    public static View buildTextView(String text) {
        TextView textView = new TextView(AppContextHolder.context);
        textView.setText(text);
        textView.setTypeface(FontManager.loadTypeface(FontManager.Font.Regular));
        textView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 16);
        textView.setTextColor(ContextCompat.getColor(AppContextHolder.context, R.color.text_dark_gray_color));
        textView.setGravity(Gravity.CENTER);
        textView.setMaxLines(1);
        Toolbar.LayoutParams layoutParams = new Toolbar.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.MATCH_PARENT);
        textView.setLayoutParams(layoutParams);

        return textView;
    }

    /**
     * Builds a fixed 265dp-wide column holding a marquee title above a small star rating. A long
     * title scrolls instead of widening the bar.
     */
    public static View buildItemHeader(String header, float rating) {

        Toolbar.LayoutParams layoutParams = new Toolbar.LayoutParams(CoreUtils.dpToPx(265), ViewGroup.LayoutParams.MATCH_PARENT);

        LinearLayout headerLayout = new LinearLayout(AppContextHolder.context);
        headerLayout.setOrientation(LinearLayout.VERTICAL);
        headerLayout.setLayoutParams(layoutParams);
        headerLayout.setGravity(Gravity.CENTER);

        // The same params object is given to both children, so the title and the stars each get a
        // 2dp margin above and below.
        LinearLayout.LayoutParams layoutParams2 = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        layoutParams2.bottomMargin = CoreUtils.dpToPx(2);
        layoutParams2.topMargin = CoreUtils.dpToPx(2);
        TextView textView = new TextView(AppContextHolder.context);
        textView.setLayoutParams(layoutParams2);
        textView.setText(header);
        textView.setTypeface(FontManager.loadTypeface(FontManager.Font.Regular));
        textView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 12);
        textView.setTextColor(ContextCompat.getColor(AppContextHolder.context, R.color.text_dark_gray_color));
        textView.setGravity(Gravity.CENTER);
        textView.setMaxLines(1);
        textView.setSingleLine(true);
        textView.setHorizontallyScrolling(true);
        textView.setEllipsize(TextUtils.TruncateAt.MARQUEE);
        // A repeat limit of -1 makes the marquee repeat indefinitely. A marquee only runs while
        // the view is selected, which is why setSelected(true) and the focusable flags below are
        // set.
        textView.setMarqueeRepeatLimit(-1);
        textView.setFreezesText(true);
        textView.setFocusable(true);
        textView.setFocusableInTouchMode(true);
        textView.setSelected(true);
        headerLayout.addView(textView);

        StarRatingView starRating = new StarRatingView(AppContextHolder.context);
        starRating.setLayoutParams(layoutParams2);
        starRating.setNeedDrawText(false);
        starRating.setCurrentRating(rating);
        starRating.setSizeStyle(StarRatingView.SizeStyle.Small);

        headerLayout.addView(starRating);

        return headerLayout;
    }

    /**
     * Same as the single-argument buildTextView, except the caller chooses the text size and there
     * is 8dp of right padding.
     */
    public static View buildTextView(String text, float textSize) {
        TextView textView = new TextView(AppContextHolder.context);
        textView.setText(text);
        textView.setTypeface(FontManager.loadTypeface(FontManager.Font.Regular));
        textView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, textSize);
        textView.setTextColor(ContextCompat.getColor(AppContextHolder.context, R.color.text_dark_gray_color));
        textView.setGravity(Gravity.CENTER);
        textView.setPadding(0, 0, CoreUtils.dpToPx(8), 0);
        textView.setMaxLines(1);
        Toolbar.LayoutParams layoutParams = new Toolbar.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.MATCH_PARENT);
        textView.setLayoutParams(layoutParams);

        return textView;
    }

    /**
     * Allows up to two lines within a fixed width of 200dp on phones and 250dp on tablets. Long
     * blog titles therefore wrap inside the slot rather than pushing the other items aside.
     */
    public static View buildTextViewForBlog(String text) {
        TextView textView = new TextView(AppContextHolder.context);
        textView.setText(text);
        textView.setTypeface(FontManager.loadTypeface(FontManager.Font.Regular));
        textView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 15);
        textView.setTextColor(ContextCompat.getColor(AppContextHolder.context, R.color.text_dark_gray_color));
        textView.setGravity(Gravity.CENTER);
        textView.setMaxLines(2);

        Toolbar.LayoutParams layoutParams;
        if (!CoreUtils.isTablet()) {
            layoutParams = new Toolbar.LayoutParams(CoreUtils.dpToPx(200), ViewGroup.LayoutParams.MATCH_PARENT);
        } else {
            layoutParams = new Toolbar.LayoutParams(CoreUtils.dpToPx(250), ViewGroup.LayoutParams.MATCH_PARENT);
        }

        textView.setLayoutParams(layoutParams);

        return textView;
    }

    /**
     * The color comes from a state list, so the text changes color with the view's state. No click
     * listener is attached here; the caller adds one.
     */
    public static View buildClickableTextView(String text) {

        TextView clickableTextView = new TextView(AppContextHolder.context);
        clickableTextView.setText(text);
        clickableTextView.setTypeface(FontManager.loadTypeface(FontManager.Font.Regular));
        clickableTextView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 15);
        clickableTextView.setTextColor(ContextCompat.getColorStateList(AppContextHolder.context, R.color.gray_text_selector));
        clickableTextView.setPadding(CoreUtils.dpToPx(9), 0, CoreUtils.dpToPx(9), 0);
        clickableTextView.setGravity(Gravity.CENTER_VERTICAL);

        return clickableTextView;
    }

    /**
     * Same as buildClickableTextView, but the color state list comes from the pink color resource.
     */
    public static View buildPingClickableTextView(String text) {

        TextView clickableTextView = new TextView(AppContextHolder.context);
        clickableTextView.setText(text);
        clickableTextView.setTypeface(FontManager.loadTypeface(FontManager.Font.Regular));
        clickableTextView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 15);
        clickableTextView.setTextColor(ContextCompat.getColorStateList(AppContextHolder.context, R.color.standard_pink_color));
        clickableTextView.setPadding(CoreUtils.dpToPx(9), 0, CoreUtils.dpToPx(9), 0);
        clickableTextView.setGravity(Gravity.CENTER_VERTICAL);

        return clickableTextView;
    }

    /**
     * The view starts disabled, so its color state list shows the disabled color. Enabling it
     * later switches the color through the same list.
     */
    public static View buildDisabledTextView(String text) {
        TextView disabledTextView = new TextView(AppContextHolder.context);
        disabledTextView.setText(text);
        disabledTextView.setTypeface(FontManager.loadTypeface(FontManager.Font.Regular));
        disabledTextView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 15);
        disabledTextView.setEnabled(false);
        disabledTextView.setTextColor(ContextCompat.getColorStateList(AppContextHolder.context, R.color.basket_button_text_selector));
        disabledTextView.setPadding(CoreUtils.dpToPx(9), 0, CoreUtils.dpToPx(9), 0);
        disabledTextView.setGravity(Gravity.CENTER_VERTICAL);

        return disabledTextView;
    }

    /**
     * Returns the concrete TextWithProgressBarView type so the caller can drive its progress
     * state. Only the text and horizontal padding are set here.
     */
    public static TextWithProgressBarView buildPingClickableTextWithProgressBar(String text) {
        TextWithProgressBarView textWithProgressBar = new TextWithProgressBarView(AppContextHolder.context);
        textWithProgressBar.setText(text);
        textWithProgressBar.setPadding(CoreUtils.dpToPx(9), 0, CoreUtils.dpToPx(9), 0);

        return textWithProgressBar;
    }

    /**
     * Each call returns a new button; a click opens search with a null argument.
     */
    public static View buildSearchButton() {
        ImageButton searchButton = new ImageButton(AppContextHolder.context);
        searchButton.setImageResource(R.drawable.navigation_view_search_button_selector);
        searchButton.setBackgroundResource(0);
        searchButton.setPadding(CoreUtils.dpToPx(12), 0, CoreUtils.dpToPx(12), 0);
        searchButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                NavigationActivity.getInstance().showSearch(null);
            }
        });

        return searchButton;
    }

    /**
     * Returns null when the contact phone setting is missing or empty, so the caller gets no
     * button for that slot.
     */
    public static View buildPhoneButton() {
        String phone = UserSettingsManager.getInstance().getString(UserSettingsManager.SettingsKeys.CONTACT_CALL_PHONE);
        if (phone != null && !phone.isEmpty()) {
            ImageButton callButton = new ImageButton(AppContextHolder.context);
            callButton.setImageResource(R.drawable.contact_catalog_header_selector);
            callButton.setScaleType(ImageView.ScaleType.FIT_CENTER);
            callButton.setBackgroundResource(0);
            callButton.setPadding(CoreUtils.dpToPx(11), 0, CoreUtils.dpToPx(9), 0);
            callButton.setOnClickListener(new View.OnClickListener() {
                public void onClick(View view) {

                    // Strips every non-digit and prepends '+'. For example, "8 (800) 123-45-67"
                    // becomes "+88001234567". The number was read when the button was built, so a
                    // later change to the setting does not reach an existing button.
                    String callPhone = "+" + phone.replaceAll("[^0-9]", "");
                    // ACTION_DIAL only opens the dialer with the number filled in; the user still
                    // places the call.
                    Intent intent = new Intent(Intent.ACTION_DIAL, Uri.parse("tel:" + callPhone));
                    NavigationActivity.getInstance().startActivity(intent);
                }
            });

            return callButton;
        }

        return null;
    }

    /**
     * On tablets the field is created once and returned on every later call. On phones a new field
     * is built on each call and overwrites the static reference, so the static listeners and
     * onConfigurationChanged always see the latest field.
     */
    public static StandardInputField buildSearchField() {

        // on tablets the search field is created once and reused
        if (searchField == null || !CoreUtils.isTablet()) {

            searchField = new StandardInputField(AppContextHolder.context);
            searchField.setHint("Поиск товаров");
            searchField.setInputType(InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);
            searchField.setImeOptions(EditorInfo.IME_ACTION_SEARCH);
            searchField.setGravity(Gravity.CENTER_VERTICAL);
            searchField.getEditText().setTextSize(TypedValue.COMPLEX_UNIT_DIP, 16);
            searchField.setClearButtonSize(CoreUtils.dpToPx(15), CoreUtils.dpToPx(15));
            searchField.setPadding(0, CoreUtils.dpToPx(8), CoreUtils.dpToPx(12), CoreUtils.dpToPx(6));
            // The focus listener toggles the clear button and the soft keyboard, and on tablets
            // also toggles the search hints.
            searchField.getEditText().setOnFocusChangeListener(searchFieldFocusChangeListener);

            // Every newly built field gets its own subscription. RxTextView emits the current text
            // as soon as it subscribes, so even the initial text leads to one suggestions request
            // after 300 ms. Typing "abc" within 300 ms produces a single request for "abc".
            // Because debounce runs on the computation scheduler, onNext, and so
            // loadSearchSuggestions, is called on a computation thread, not the main thread.
            RxTextView.textChanges(searchField.getEditText()).
                    debounce(300, TimeUnit.MILLISECONDS)// default Scheduler is Computation
                    .map(new Function<CharSequence, String>() {
                        @Override
                        public String apply(CharSequence s) throws Exception {
                            return s.toString();
                        }
                    })
                    .subscribe(new Observer<String>() {

                        @Override
                        public void onSubscribe(Disposable d) {
                        }

                        @Override
                        public void onNext(String value) {
                            NavigationActivity.getInstance().loadSearchSuggestions(value);
                        }

                        @Override
                        public void onError(Throwable e) {
                        }

                        @Override
                        public void onComplete() {

                        }
                    });

            // Only tablets show the left image and handle the keyboard's search key here; phone
            // fields get no editor-action listener in this method.
            if (CoreUtils.isTablet()) {
                searchField.showLeftImage();
                searchField.getEditText().setOnEditorActionListener(searchFieldOnEditorActionListenerTablet);
            }

            // Tablets get a fixed 232dp width with side margins computed the same way as in
            // onConfigurationChanged. On a 1536 px wide portrait screen, integer division gives
            // 1536/30 = 51 px per side. On phones the field fills the toolbar.
            Toolbar.LayoutParams layoutParams;
            if (CoreUtils.isTablet()) {
                layoutParams = new Toolbar.LayoutParams(CoreUtils.dpToPx(232), ViewGroup.LayoutParams.MATCH_PARENT);
                if (AppContextHolder.context.getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
                    layoutParams.leftMargin = CoreUtils.getScreenWidth() / 30;
                    layoutParams.rightMargin = CoreUtils.getScreenWidth() / 30;
                } else {
                    layoutParams.leftMargin = CoreUtils.getScreenWidth() / 25;
                    layoutParams.rightMargin = CoreUtils.getScreenWidth() / 25;
                }
            } else {
                layoutParams = new Toolbar.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
            }
            searchField.setLayoutParams(layoutParams);
        }

        return searchField;
    }

    /**
     * On phones each call returns a new image button. On tablets one NavbarProfileTabletButton is
     * created with a 5dp right margin and cached. Both variants carry the same string tag and open
     * the profile with the same arguments.
     */
    public static View buildProfileButton() {
        if (!CoreUtils.isTablet()) {
            ImageButton profileButton = new ImageButton(AppContextHolder.context);
            profileButton.setImageResource(R.drawable.profile_button_selector);
            profileButton.setScaleType(ImageView.ScaleType.FIT_CENTER);
            profileButton.setBackgroundResource(0);
            profileButton.setPadding(CoreUtils.dpToPx(12), 0, CoreUtils.dpToPx(12), 0);
            profileButton.setTag(new String("PROFILE FOR_QA"));
            profileButton.setOnClickListener(new View.OnClickListener() {
                public void onClick(View view) {
                    NavigationActivity.getInstance().showProfile(false, false, null);
                }
            });
            return profileButton;
        } else {
            if (navbarProfileTabletButton == null) {
                navbarProfileTabletButton = new NavbarProfileTabletButton(AppContextHolder.context);
                navbarProfileTabletButton.setTag(new String("PROFILE FOR_QA"));
                navbarProfileTabletButton.setOnClickListener(new View.OnClickListener() {
                    public void onClick(View view) {
                        NavigationActivity.getInstance().showProfile(false, false, null);
                    }
                });

                Toolbar.LayoutParams layoutParams = new Toolbar.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.MATCH_PARENT);
                layoutParams.rightMargin = CoreUtils.dpToPx(5);
                navbarProfileTabletButton.setLayoutParams(layoutParams);
            }
            return navbarProfileTabletButton;
        }

    }

    /**
     * Each call returns a new button; a click opens the scanner with false.
     */
    public static View buildScannerButton() {
        ImageButton scannerButton = new ImageButton(AppContextHolder.context);
        scannerButton.setImageResource(R.drawable.navigation_view_scanner_button_selector);
        scannerButton.setBackgroundResource(0);
        scannerButton.setPadding(CoreUtils.dpToPx(12), 0, CoreUtils.dpToPx(12), 0);
        scannerButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                NavigationActivity.getInstance().showScanner(false);
            }
        });

        return scannerButton;
    }

    //************ CATALOG BUTTONS ******************
    public static View buildCatalogButton() {
        if (!CoreUtils.isTablet()) {
            ImageButton catalogItem = new ImageButton(AppContextHolder.context);
            catalogItem.setTag(new String("CATALOG FOR_QA"));
            catalogItem.setImageResource(R.drawable.navigation_view_catalog_button_smartphone_selector);
            catalogItem.setBackgroundResource(0);
            catalogItem.setPadding(CoreUtils.dpToPx(2), 0, CoreUtils.dpToPx(14), 0);
            catalogItem.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    NavigationActivity.getInstance().showCatalog();
                }
            });
            return catalogItem;
        } else {
            if (catalogTabletView == null)
                catalogTabletView = new CatalogTabletView(AppContextHolder.context);
            catalogTabletView.setTag(new String("CATALOG FOR_QA"));
            catalogTabletView.setCatalogMode(CatalogTabletView.CatalogTabletMode.DEFAULT);
            if (searchField != null)
                searchField.setFocusable(true);
            return catalogTabletView;
        }
    }

    /**
     * Creates the shared catalog view if needed, on any device, and switches it to show the given
     * location name. The search field is made unfocusable while the location is shown; a later
     * buildCatalogButton call reverses both changes.
     */
    public static ViewGroup buildCatalogButtonWithLocation(String location) {
        if (catalogTabletView == null)
            catalogTabletView = new CatalogTabletView(AppContextHolder.context);
        catalogTabletView.setCatalogMode(CatalogTabletView.CatalogTabletMode.SHOW_USER_LOCATION);
        catalogTabletView.setUserLocationName(location);
        if (searchField != null)
            searchField.setFocusable(false);
        return catalogTabletView;
    }

    /**
     * The logo is built once and shared. Its width is chosen from the orientation at that first
     * build: 220dp for tablet portrait, 230dp for tablet landscape, 170dp for phones. Later
     * rotations keep that width.
     */
    public static View buildCenterLogo() {
        if (centerLogoImage == null) {
            centerLogoImage = new SVGImageView(AppContextHolder.context);
            centerLogoImage.setImageAsset("images/navigationView/center_logo.svgz");
            centerLogoImage.setId(CoreUtils.generateViewId());
            centerLogoImage.setPadding(0, CoreUtils.dpToPx(3), 0, CoreUtils.dpToPx(6));
            centerLogoImage.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // The first tap on a bar that is not enlarged only enlarges it. Once enlarged,
                    // a tap returns to the main screen: flag 0 pops entries above the
                    // MainScreenFragment back-stack entry and keeps that entry itself. Nothing is
                    // popped when no fragment is current or the main screen is already showing.
                    if (NavigationView.getInstance().isEnlarged()) {
                        FragmentManager fTransaction = NavigationActivity.getInstance().getSupportFragmentManager();
                        Fragment currentFragment = NavigationActivity.getInstance().getCurrentFragment();
                        if (currentFragment != null && !(currentFragment instanceof MainScreenFragment))
                            fTransaction.popBackStack(MainScreenFragment.class.getCanonicalName(), 0);
                    } else {
                        NavigationView.getInstance().enlarge();
                    }
                }
            });

            int centerLogoWidth;
            if (CoreUtils.isTablet()) {
                if (AppContextHolder.context.getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
                    centerLogoWidth = CoreUtils.dpToPx(220);
                } else {
                    centerLogoWidth = CoreUtils.dpToPx(230);
                }
            } else {
                centerLogoWidth = CoreUtils.dpToPx(170);
            }

            Toolbar.LayoutParams layoutParams = new Toolbar.LayoutParams(centerLogoWidth, ViewGroup.LayoutParams.MATCH_PARENT);
            centerLogoImage.setLayoutParams(layoutParams);
        }
        return centerLogoImage;
    }

    /**
     * The basket view is created once, but its selected state is applied on every call.
     * getRightItem passes false, so refilling the bar clears any selection.
     */
    public static View buildTabletNavbarSecondRightItem(boolean isSelected) {
        if (navbarSecondRightTabletItem == null) {
            navbarSecondRightTabletItem = new BasketNavbarView(AppContextHolder.context);

            Toolbar.LayoutParams layoutParams = new Toolbar.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.MATCH_PARENT);
            navbarSecondRightTabletItem.setLayoutParams(layoutParams);
        }

        navbarSecondRightTabletItem.setBasketButtonSelected(isSelected);
        return navbarSecondRightTabletItem;
    }

    /**
     * This builder and the map, checkout map, filter and open-in-browser builders below each
     * return a new bare image button with no click listener; the caller wires the action. They
     * differ only in image and padding.
     */
    public static View buildShopsListButton() {
        ImageButton shopsListButton = new ImageButton(AppContextHolder.context);
        shopsListButton.setImageResource(R.drawable.navigation_view_shops_list_mode_selector);
        shopsListButton.setBackgroundResource(0);
        shopsListButton.setPadding(CoreUtils.dpToPx(0), 0, CoreUtils.dpToPx(12), 0);

        return shopsListButton;
    }

    public static View buildMapButton() {
        ImageButton mapButton = new ImageButton(AppContextHolder.context);
        mapButton.setImageResource(R.drawable.navigation_view_shops_map_mode_selector);
        mapButton.setBackgroundResource(0);
        mapButton.setPadding(CoreUtils.dpToPx(0), 0, CoreUtils.dpToPx(12), 0);

        return mapButton;
    }

    public static View buildMapButtonForCheckout() {
        ImageButton mapButton = new ImageButton(AppContextHolder.context);
        mapButton.setImageResource(R.drawable.navigation_view_pickuppoints_map_mode_selector);
        mapButton.setBackgroundResource(0);
        mapButton.setPadding(CoreUtils.dpToPx(0), 0, CoreUtils.dpToPx(16), 0);

        return mapButton;
    }

    public static View buildFilterButton() {
        ImageButton filterButton = new ImageButton(AppContextHolder.context);
        filterButton.setImageResource(R.drawable.filter_navbar_button_selector);
        filterButton.setBackgroundResource(0);
        filterButton.setPadding(CoreUtils.dpToPx(0), 0, CoreUtils.dpToPx(12), 0);

        return filterButton;
    }

    public static View buildOpenInBrowserButton() {
        ImageButton openInBrowserButton = new ImageButton(AppContextHolder.context);
        openInBrowserButton.setImageResource(R.drawable.navigation_view_open_in_browser_button_selector);
        openInBrowserButton.setBackgroundResource(0);
        openInBrowserButton.setPadding(CoreUtils.dpToPx(14), 0, CoreUtils.dpToPx(14), 0);

        return openInBrowserButton;
    }

    /**
     * Inflating with a null parent means the root's layout_* attributes from the XML are not
     * applied. The caller must pass a non-null bitmap, which is scaled to a 40dp square without
     * filtering and then drawn through CircleBitmapDrawable. The operator name is drawn in black.
     */
    public static View buildChatOperatorLogo(Bitmap logo, String operatorName) {
        LayoutInflater inflater = (LayoutInflater) AppContextHolder.context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        LinearLayout view = (LinearLayout) inflater.inflate(R.layout.nav_bar_user_logo_layout, null);

        Bitmap scaledLogo = Bitmap.createScaledBitmap(logo, CoreUtils.dpToPx(40), CoreUtils.dpToPx(40), false);
        CircleBitmapDrawable logoDrawable = new CircleBitmapDrawable(scaledLogo);

        ImageView operatorLogo = view.findViewById(R.id.user_logo_layout_image);
        operatorLogo.setImageDrawable(logoDrawable);

        TextView operatorNameText = view.findViewById(R.id.user_logo_layout_name);
        operatorNameText.setText(operatorName);
        operatorNameText.setTextColor(Color.BLACK);
        return view;
    }

    private static Timer searchFieldTimer = null;
    private static Handler searchFieldSuggestionsHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            String text = (String) msg.obj;
            NavigationActivity.getInstance().loadSearchSuggestions(text);
        }
    };

    private static TextWatcher searchFieldTextChangedListener = new TextWatcher() {
        @Override
        public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {
            if (searchFieldTimer != null)
                searchFieldTimer.cancel();
        }

        @Override
        public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
        }

        @Override
        public void afterTextChanged(final Editable editable) {
            searchFieldTimer = new Timer();
            TimerTask timerTask = new TimerTask() {
                public void run() {
                    Message message = new Message();
                    message.obj = editable.toString();
                    searchFieldSuggestionsHandler.sendMessage(message);
                }
            };
            searchFieldTimer.schedule(timerTask, 300);
        }
    };

    /**
     * Attached to the search field's EditText, which is why v is cast to EditText. Gaining focus
     * shows the clear button, requests the soft keyboard implicitly and, on tablets, shows the
     * search hints. Losing focus reverses all three.
     */
    private static View.OnFocusChangeListener searchFieldFocusChangeListener = new View.OnFocusChangeListener() {
        @Override
        public void onFocusChange(View v, boolean hasFocus) {
            EditText editText = (EditText) v;
            if (editText != null) {
                if (searchField != null)
                    searchField.setClearButtonVisible(hasFocus);
                if (hasFocus) {
                    ((InputMethodManager) AppContextHolder.context.getSystemService(Context.INPUT_METHOD_SERVICE)).showSoftInput(editText, InputMethodManager.SHOW_IMPLICIT);
                    if (CoreUtils.isTablet())
                        NavigationActivity.getInstance().showSearchHints();
                } else {
                    ((InputMethodManager) AppContextHolder.context.getSystemService(Context.INPUT_METHOD_SERVICE)).hideSoftInputFromWindow(editText.getWindowToken(), 0);
                    if (CoreUtils.isTablet())
                        NavigationActivity.getInstance().hideSearchHints();
                }
            }
        }
    };

    /**
     * Attached only on tablets. It reacts only to IME_ACTION_SEARCH, the action set by
     * setImeOptions, and reads the query from the shared field rather than from the textView
     * argument.
     */
    private static TextView.OnEditorActionListener searchFieldOnEditorActionListenerTablet = new TextView.OnEditorActionListener() {
        @Override
        public boolean onEditorAction(TextView textView, int actionId, KeyEvent keyEvent) {
            if (searchField == null)
                return false;

            EditText editText = searchField.getEditText();
            if (editText != null && actionId == EditorInfo.IME_ACTION_SEARCH) {
                // Surrounding whitespace is trimmed, so "  milk " is searched as "milk".
                String searchQuery = editText.getText().toString().trim();
                NavigationActivity.getInstance().searchFromHints(searchQuery);
                ((InputMethodManager) AppContextHolder.context.getSystemService(Context.INPUT_METHOD_SERVICE)).hideSoftInputFromWindow(editText.getWindowToken(), 0);
                // Returning true consumes the action so the keyboard's default handling does not
                // also run. Any other action returns false and is left to the default handling.
                return true;
            }

            return false;
        }
    };

}
