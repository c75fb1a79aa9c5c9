/*
 * Shared steps for the UI tests, which the test classes import statically. Nearly every step ends
 * in await, which polls until AppStart.settled finds no pending background task and the main
 * looper idle, and until the step's own condition holds. It then returns NavigationActivity's
 * current fragment, so later steps act on the screen the app actually shows. Views are looked up
 * by id inside a fragment's view and asserted non-null. click idles the main looper after the tap,
 * so work the tap posted runs before the next step. Signed-in state is read from the user id that
 * UserSettingsManager stores.
 */
package com.brimeto;

import android.graphics.drawable.GradientDrawable;
import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.TextView;

import com.brimeto.core.UserSettingsManager;
import com.brimeto.ui.activities.NavigationActivity;
import com.brimeto.ui.customViews.MaterialInputField;
import com.brimeto.ui.customViews.MaterialPasswordInputField;
import com.brimeto.ui.customViews.MaterialPhoneInputField;
import com.brimeto.ui.fragments.profile.ProfileFragment;

import org.robolectric.shadows.ShadowLooper;

import java.util.concurrent.Callable;

import shopserver.ShopServer;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

/** Drives the account, card, order and shop screens from the app's start: opens them, fills and taps their views, waits for the server's answers. */
final class AccountFlow {

    /**
     * Registration enters this number without a country code. Tests then look up the SMS code
     * under this bare form for the password change, and under "+7" followed by it for card
     * activation.
     */
    static final String PHONE = "9161234567";

    private AccountFlow() {
    }

    /** The app started on a phone in Moscow, signed out (a user of an earlier test in this JVM is cleared before the start, once that test's server calls have answered, so no profile load races the sign-out). */
    static NavigationActivity start() throws Exception {
        // AppStart.await treats a Boolean.FALSE result as not yet. It polls up to 100 times, 100
        // ms apart, and fails the test if settled never returns true.
        AppStart.await(AppStart::settled);
        UserSettingsManager.getInstance().clearUserData();
        // navigation casts whatever activity the launch settles on, so a start that stops on
        // another screen fails here with a ClassCastException.
        return AppStart.navigation();
    }

    static NavigationActivity nav() {
        return NavigationActivity.getInstance();
    }

    static ProfileFragment openProfile() throws Exception {
        nav().showProfile(false, false, null);
        // The cast holds because await only returns once top has seen a resumed ProfileFragment
        // with a view as the current fragment.
        return (ProfileFragment) await(() -> top("ProfileFragment"));
    }

    static ProfileFragment logIn() throws Exception {
        ProfileFragment profile = openProfile();
        AccountFlow.<MaterialInputField>find(profile, R.id.email_field).setText("demo@shop.test");
        AccountFlow.<MaterialPasswordInputField>find(profile, R.id.password_field).setText("demo123");
        click(profile, R.id.authorize_button);
        // Waiting for the authorized layout as well as the stored id means the returned fragment
        // already shows the signed-in state.
        await(() -> userId() != null && visible(profile, R.id.authorized_layout));
        return profile;
    }

    static ProfileFragment register(String email) throws Exception {
        click(fillRegistration(email), R.id.register_button);
        return registeredProfile();
    }

    /** The profile the registration returns to, once it shows the new user. */
    static ProfileFragment registeredProfile() throws Exception {
        // Each poll reads the label from whatever fragment is current at that moment. The label
        // must contain the first name typed in fillRegistration, so a profile showing no user, or
        // a different one, does not pass.
        return (ProfileFragment) await(() -> top("ProfileFragment") && userId() != null
                && text(NavigationActivity.getCurrentFragment(), R.id.user_name_label).contains("Петр"));
    }

    /** The registration screen, opened from the profile and filled in, its button not yet tapped. */
    static Fragment fillRegistration(String email) throws Exception {
        click(openProfile(), R.id.switcher_view_right_button);
        Fragment registration = await(() -> top("RegistrationFragment"));
        AccountFlow.<MaterialInputField>find(registration, R.id.registration_name_field).setText("Петр");
        AccountFlow.<MaterialInputField>find(registration, R.id.registration_surname_field).setText("Сидоров");
        AccountFlow.<MaterialInputField>find(registration, R.id.registration_email_field).setText(email);
        // The number goes in bare. BonusCardTest later finds the card code under "+7" followed by
        // this number.
        AccountFlow.<MaterialPhoneInputField>find(registration, R.id.registration_phone_field).setText(PHONE);
        // AccountTest signs in with this password and changes it from this value, so both fields
        // must hold the same text.
        AccountFlow.<MaterialPasswordInputField>find(registration, R.id.registration_password_field).setText("secret77");
        AccountFlow.<MaterialPasswordInputField>find(registration, R.id.registration_password_confirm_field).setText("secret77");
        // Unlike click, this neither asserts that a listener handled the tap nor idles the looper.
        AccountFlow.<TextView>find(registration, R.id.registration_rules_switcher).performClick();
        return registration;
    }

    /** Registers, then follows the activation link the server mailed, as the user would. */
    static ProfileFragment registerConfirmed() throws Exception {
        // System.nanoTime gives a different address on each call, so tests in one JVM do not
        // register the same e-mail twice.
        return registerConfirmed("card" + System.nanoTime() + "@shop.test");
    }

    static ProfileFragment registerConfirmed(String email) throws Exception {
        ProfileFragment profile = register(email);
        // The link is whatever ShopServer last recorded for this address. The body is read to its
        // end so the request completes, then discarded.
        try (java.io.InputStream in = new java.net.URL(ShopServer.lastLink(email)).openStream()) {
            while (in.read() >= 0) {
            }
        }
        // The profile is reloaded so it fetches the activated state. The await then needs the
        // activation layout hidden and the bonus card button shown.
        profile.reload();
        await(() -> !visible(profile, R.id.activation_layout) && visible(profile, R.id.bonus_card_button));
        return profile;
    }

    static String userId() {
        // This is null when signed out; tests test against null to tell the two states apart.
        return UserSettingsManager.getInstance().getString(UserSettingsManager.SettingsKeys.USER_ID);
    }

    static boolean top(String simpleName) {
        Fragment f = NavigationActivity.getCurrentFragment();
        // Fragments are matched by simple name only. A view and the resumed state are both
        // required, so a fragment still being created or already leaving does not count.
        return f != null && f.getClass().getSimpleName().equals(simpleName) && f.getView() != null && f.isResumed();
    }

    /** Waits until the condition holds with every server call the steps started answered, as a user who waits for the screen. */
    static Fragment await(Callable<Boolean> condition) throws Exception {
        // 300 polls 50 ms apart give roughly 15 seconds, plus whatever time settled and the
        // condition take.
        for (int i = 0; i < 300; i++) {
            // settled runs first and idles the main looper. Because && short-circuits, the
            // condition is only evaluated once no background task is pending.
            if (AppStart.settled() && condition.call()) {
                return NavigationActivity.getCurrentFragment();
            }
            Thread.sleep(50);
        }
        // On timeout, the top screen's visible texts are printed so the failure shows which screen
        // was left.
        Fragment top = NavigationActivity.getCurrentFragment();
        if (top != null && top.getView() != null) {
            AppLauncher.printTexts(top.getView());
        }
        throw new AssertionError("condition not met; top fragment " + top);
    }

    @SuppressWarnings("unchecked")
    static <T extends View> T find(Fragment fragment, int id) {
        // This throws a NullPointerException before the assertion if the fragment has no view yet.
        View view = fragment.getView().findViewById(id);
        assertNotNull(view);
        return (T) view;
    }

    static void click(Fragment fragment, int id) {
        // performClick returns true only when an OnClickListener ran, so tapping a view without a
        // listener fails the test.
        assertTrue(find(fragment, id).performClick());
        ShadowLooper.idleMainLooper();
    }

    /** Clicks the view showing this text: in the activity (its navigation bar), a screen or an open dialog. */
    static void clickText(String text) throws Exception {
        // AppStart.await returns the first non-null result. The activity's decor view is searched
        // first, then every fragment including nested child fragments. The found == null check
        // stops the search after the first match.
        View view = AppStart.await(() -> {
            View found = findText(nav().getWindow().getDecorView(), text);
            for (Fragment f : fragments(nav().getSupportFragmentManager())) {
                if (found == null && f.getView() != null) {
                    found = findText(f.getView(), text);
                }
            }
            return found;
        });
        assertTrue(view.performClick());
        ShadowLooper.idleMainLooper();
    }

    /**
     * The walk is depth-first and appends each TextView's text with a newline. Unlike findText and
     * printTexts, it also includes invisible views.
     */
    static String texts(View view) {
        StringBuilder all = new StringBuilder();
        if (view instanceof TextView) {
            all.append(((TextView) view).getText()).append('\n');
        }
        if (view instanceof android.view.ViewGroup) {
            for (int i = 0; i < ((android.view.ViewGroup) view).getChildCount(); i++) {
                all.append(texts(((android.view.ViewGroup) view).getChildAt(i)));
            }
        }
        return all.toString();
    }

    /**
     * Only the image button's own visibility is checked; its parent groups are searched whatever
     * their visibility.
     */
    static View firstImageButton(View view) {
        if (view instanceof android.widget.ImageButton && view.getVisibility() == View.VISIBLE) {
            return view;
        }
        if (view instanceof android.view.ViewGroup) {
            for (int i = 0; i < ((android.view.ViewGroup) view).getChildCount(); i++) {
                View found = firstImageButton(((android.view.ViewGroup) view).getChildAt(i));
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /**
     * Fragments are listed in pre-order, each one followed by its child fragments. Null entries
     * from getFragments are skipped.
     */
    static java.util.List<Fragment> fragments(android.support.v4.app.FragmentManager manager) {
        java.util.List<Fragment> all = new java.util.ArrayList<>();
        for (Fragment f : manager.getFragments()) {
            if (f != null) {
                all.add(f);
                all.addAll(fragments(f.getChildFragmentManager()));
            }
        }
        return all;
    }

    /**
     * Subtrees that are not VISIBLE are skipped entirely. Text is trimmed, then compared exactly,
     * and the first match in depth-first order wins.
     */
    static View findText(View view, String text) {
        if (view.getVisibility() != View.VISIBLE) {
            return null;
        }
        if (view instanceof TextView && ((TextView) view).getText().toString().trim().equals(text)) {
            return view;
        }
        if (view instanceof android.view.ViewGroup) {
            for (int i = 0; i < ((android.view.ViewGroup) view).getChildCount(); i++) {
                View found = findText(((android.view.ViewGroup) view).getChildAt(i), text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    static String text(Fragment fragment, int id) {
        return String.valueOf(AccountFlow.<TextView>find(fragment, id).getText());
    }

    /** The colour that the view's background (a selector of solid shapes) shows in the view's state. */
    static int backgroundColor(View view) {
        // getCurrent picks the selector's drawable for the view's present state. The cast fails if
        // that drawable is not a GradientDrawable. getDefaultColor reads the default of the
        // shape's ColorStateList.
        return ((GradientDrawable) view.getBackground().getCurrent()).getColor().getDefaultColor();
    }

    static boolean visible(Fragment fragment, int id) {
        // INVISIBLE and GONE both count as not visible; the parents' visibility is not checked.
        return find(fragment, id).getVisibility() == View.VISIBLE;
    }
}
