/*
 * Each test starts signed out on NavigationActivity, then drives the profile, registration and
 * settings screens through AccountFlow. E-mail addresses carry System.nanoTime so each test
 * registers a new user. SMS codes and activation links come from ShopServer, looked up by the
 * address or phone they were sent to. The tablet test reruns the phone sign-in test under
 * landscape tablet qualifiers.
 */
package com.brimeto;

import android.app.Instrumentation;
import android.content.DialogInterface;
import android.graphics.Color;
import android.support.v4.app.Fragment;
import android.support.v7.app.AlertDialog;

import com.brimeto.ui.customViews.MaterialInputField;
import com.brimeto.ui.customViews.MaterialPasswordInputField;
import com.brimeto.ui.fragments.basket.ApplicationErrorView;
import com.brimeto.ui.fragments.profile.ProfileFragment;

import androidx.test.platform.app.InstrumentationRegistry;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import shopserver.ShopServer;

import static com.brimeto.AccountFlow.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;

/** Registration, sign-out, sign-in with a refused wrong password, and an e-mail and a password change confirmed by code. */
@RunWith(AppTestRunner.class)
public class AccountTest {

    /**
     * This runs before every test method, so each test begins signed out, whatever the previous
     * test left behind.
     */
    @Before
    public void start() throws Exception {
        AccountFlow.start();
    }

    @Test
    public void registerLogOutAndLogInAgain() throws Exception {
        String email = "new" + System.nanoTime() + "@shop.test";
        ProfileFragment profile = register(email);

        // The await needs both the cleared user id and the anonymous layout, so the sign-in fields
        // exist before they are filled in.
        click(profile, R.id.exit_button);
        await(() -> userId() == null && visible(profile, R.id.anonim_layout));

        AccountFlow.<MaterialInputField>find(profile, R.id.email_field).setText(email);
        AccountFlow.<MaterialPasswordInputField>find(profile, R.id.password_field).setText("wrong77");
        click(profile, R.id.authorize_button);
        await(() -> visible(profile, R.id.error_view));
        // The error view must show exactly this message, and no user id may have been stored.
        assertEquals("Неверный логин или пароль", AccountFlow.<ApplicationErrorView>find(profile, R.id.error_view).getText());
        assertNull(userId());

        // The same fragment instance is reused after sign-out and a failed sign-in. Only the
        // password changes, to the one registration used.
        AccountFlow.<MaterialPasswordInputField>find(profile, R.id.password_field).setText("secret77");
        click(profile, R.id.authorize_button);
        await(() -> userId() != null && visible(profile, R.id.authorized_layout));
    }


    @Test
    public void registrationAnsweredWhileTheAppIsAwayShowsTheProfileOnReturn() throws Exception {
        Fragment registration = fillRegistration("away" + System.nanoTime() + "@shop.test");
        // A plain performClick leaves the main looper unidled, so the activity can be paused and
        // stopped before the app handles the server's answer.
        find(registration, R.id.register_button).performClick();
        Instrumentation device = InstrumentationRegistry.getInstrumentation();
        device.callActivityOnPause(nav());
        device.callActivityOnStop(nav());
        // await idles the main looper while polling, so the registration answer is handled while
        // the activity is stopped.
        await(() -> userId() != null);
        // The restart, start and resume calls follow the order Android uses when a stopped
        // activity comes back.
        device.callActivityOnRestart(nav());
        device.callActivityOnStart(nav());
        device.callActivityOnResume(nav());
        registeredProfile();
    }

    @Test
    public void changeEmail() throws Exception {
        ProfileFragment profile = registerConfirmed();
        click(profile, R.id.open_settings_button);
        Fragment settings = await(() -> top("ProfileSettingsFragment"));
        String email = "changed" + System.nanoTime() + "@shop.test";
        AccountFlow.<MaterialInputField>find(settings, R.id.email_field).setText(email);
        // The save button is found by its label through clickText, which also searches the
        // activity's decor view.
        clickText("Сохранить");
        // The code is sent to the new address, so the wait is for a code recorded under that
        // address.
        Fragment confirm = await(() -> top("ConfirmChangeActionFragment") && ShopServer.lastCode(email) != null);
        AccountFlow.<MaterialInputField>find(confirm, R.id.sms_code_input_field).setText(ShopServer.lastCode(email));
        click(confirm, R.id.submit_button);
        clickText("Ок");
        Fragment updated = await(() -> top("ProfileFragment"));
        // This is a separate wait because the contacts label can update after the profile screen
        // is already on top.
        await(() -> text(updated, R.id.user_contacts_label).contains(email));
    }

    @Test
    public void changePasswordConfirmedByCode() throws Exception {
        String email = "pass" + System.nanoTime() + "@shop.test";
        ProfileFragment profile = registerConfirmed(email);
        click(profile, R.id.open_settings_button);
        Fragment settings = await(() -> top("ProfileSettingsFragment"));
        // The settings ask to confirm the phone first.
        click(settings, R.id.change_password_button);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Here the code is looked up under the bare phone number, with no country prefix.
        Fragment phone = await(() -> top("ConfirmPhoneForCardFragment") && ShopServer.lastCode(PHONE) != null);
        AccountFlow.<MaterialInputField>find(phone, R.id.sms_code_input_field).setText(ShopServer.lastCode(PHONE));
        click(phone, R.id.submit_button);
        await(() -> top("ProfileSettingsFragment"));

        // Once the phone is confirmed, the same button on the same settings fragment leads
        // straight to the password change.
        click(settings, R.id.change_password_button);
        Fragment change = await(() -> top("ChangePasswordFragment"));
        AccountFlow.<MaterialPasswordInputField>find(change, R.id.old_password_field).setText("secret77");
        AccountFlow.<MaterialPasswordInputField>find(change, R.id.new_password_field).setText("secret88");
        AccountFlow.<MaterialPasswordInputField>find(change, R.id.confirm_password_field).setText("secret88");
        click(change, R.id.save_button);
        Fragment confirm = await(() -> top("ConfirmChangeActionFragment") && ShopServer.lastCode(PHONE) != null);
        AccountFlow.<MaterialInputField>find(confirm, R.id.sms_code_input_field).setText(ShopServer.lastCode(PHONE));
        click(confirm, R.id.submit_button);
        clickText("Ок");
        await(() -> top("ProfileSettingsFragment"));

        // From a new start, the old password is refused and the new one signs in.
        AccountFlow.start();
        // start cleared the stored user, so the profile opens on the sign-in form.
        ProfileFragment again = openProfile();
        AccountFlow.<MaterialInputField>find(again, R.id.email_field).setText(email);
        AccountFlow.<MaterialPasswordInputField>find(again, R.id.password_field).setText("secret77");
        click(again, R.id.authorize_button);
        await(() -> visible(again, R.id.error_view));
        assertEquals("Неверный логин или пароль", AccountFlow.<ApplicationErrorView>find(again, R.id.error_view).getText());
        AccountFlow.<MaterialPasswordInputField>find(again, R.id.password_field).setText("secret88");
        click(again, R.id.authorize_button);
        await(() -> userId() != null && visible(again, R.id.authorized_layout));
    }

    @Test
    public void signInButtonAndChosenSwitchSideStandOutFromTheScreen() throws Exception {
        ProfileFragment profile = openProfile();
        // The button's label and the chosen side's text are white.
        assertNotEquals(Color.WHITE, backgroundColor(find(profile, R.id.authorize_button)));
        // The left side is taken as the chosen one. Its colour must differ from white and from the
        // right side's colour.
        int chosen = backgroundColor(find(profile, R.id.switcher_view_left_button));
        assertNotEquals(Color.WHITE, chosen);
        assertNotEquals(chosen, backgroundColor(find(profile, R.id.switcher_view_right_button)));
    }

    @Test
    @Config(qualifiers = "w1024dp-h768dp-land")
    public void tabletRegisterLogOutAndLogInAgain() throws Exception {
        // The phone test's body runs under tablet qualifiers; @Before has already run once for
        // this method.
        registerLogOutAndLogInAgain();
    }
}
