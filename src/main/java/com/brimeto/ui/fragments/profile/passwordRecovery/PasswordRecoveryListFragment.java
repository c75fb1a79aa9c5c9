/*
 * Shows the password recovery choice screen with two options: recovery by email, and sign-in with
 * an SMS code. Each option opens its next screen through the NavigationActivity singleton. On
 * tablets, setupNavbar wires the back button and title that sit inside the inflated layout. On
 * phones, the navigation bar overrides supply a back button and the centered title instead. Each
 * time the screen resumes, it reports itself through trackScreen.
 */
package com.brimeto.ui.fragments.profile.passwordRecovery;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.TextView;

import com.brimeto.R;
import com.brimeto.core.CoreUtils;
import com.brimeto.core.FontManager;
import com.brimeto.ui.activities.NavigationActivity;
import com.brimeto.ui.customViews.ItemInfoView;
import com.brimeto.ui.fragments.NavigationFragment;

public class PasswordRecoveryListFragment extends NavigationFragment {
    private static final String TAG = PasswordRecoveryListFragment.class.getSimpleName();

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.password_recovery_fragment, container, false);
        return root;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // The in-layout back button and title are wired only on tablets; on phones getLeftItem and
        // getCenterItem provide them, so both device types get one back control and one title.
        if (CoreUtils.isTablet()) {
            setupNavbar();
        }

        // Both rows get the same styling: no separator stripes and a main text size of 17. The
        // local variable is then reused for the second row.
        ItemInfoView button = (ItemInfoView) view.findViewById(R.id.restore_password_by_mail_button);
        button.setDrawTopStripe(false);
        button.setDrawBottomStripe(false);
        button.setMainText("Восстановить по почте");
        button.setMainTextSize(17);
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                NavigationActivity.getInstance().showRecoverPasswordByEmail();
            }
        });
        button = (ItemInfoView) view.findViewById(R.id.sign_in_with_sms_button);
        button.setDrawTopStripe(false);
        button.setDrawBottomStripe(false);
        button.setMainText("Войти с кодом из СМС");
        button.setMainTextSize(17);
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                NavigationActivity.getInstance().showSignInWithSmsSetPhone();
            }
        });

    }

    /**
     * Back goes through NavigationActivity.goBack, and the title text matches the one that
     * getCenterItem builds for phones.
     */
    private void setupNavbar() {
        ImageButton backButton = (ImageButton) this.getSelfLayout().findViewById(R.id.pseudo_navbar_back_button);
        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                NavigationActivity.getInstance().goBack();
            }
        });

        TextView titleText = (TextView) this.getSelfLayout().findViewById(R.id.pseudo_navbar_title);
        titleText.setTypeface(FontManager.loadTypeface(FontManager.Font.Regular));
        titleText.setText("Забыли пароль?");
    }

    @Override
    public void onResume() {
        super.onResume();

        trackScreen("Профиль | Забыли пароль?");
    }
    @Override
    protected NavigationFragment.NavigationBarMode setNavigationBarMode() {
        return NavigationBarMode.TopView;
    }

    @Override
    protected View getLeftItem() {
        // On tablets the left slot holds the catalog button and every other slot falls back to the
        // base class. On phones only a back button and a centered title are returned, and the
        // remaining slots are null.
        return CoreUtils.isTablet() ? buildCatalogButton() : buildBackButton();
    }
    @Override
    protected View getSecondLeftItem() {
        return CoreUtils.isTablet() ? super.getSecondLeftItem() : null;
    }

    @Override
    protected View getCenterItem() {
        return CoreUtils.isTablet() ? super.getCenterItem() : buildTextView("Забыли пароль?");
    }

    @Override
    protected View getRightItem() {
        return CoreUtils.isTablet() ? super.getRightItem() : null;
    }

    @Override
    protected View getSecondRightItem() {
        return CoreUtils.isTablet() ? super.getSecondRightItem() : null;
    }
}
