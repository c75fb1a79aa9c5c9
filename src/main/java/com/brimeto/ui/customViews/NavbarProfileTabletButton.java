/*
 * Implements the tablet navigation-bar profile button, which shows either a login prompt or the
 * user's name, plus an optional bonus count. showLoginButton and showUserName each toggle the
 * labels and then call loadProfileImage. That method looks up the stored user id and reads
 * "<userId>.jpg" from the app-private "profile" directory. It scales the image to a 32dp square
 * and shows it as a circle, or falls back to the default selector drawable. updateBonuses is
 * called separately. It decides from the active-card and confirmation state whether the bonus
 * label is hidden, shows a count or shows a masked value.
 */
package com.brimeto.ui.customViews;

import android.content.Context;
import android.content.ContextWrapper;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.support.v4.content.ContextCompat;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.brimeto.AppContextHolder;
import com.brimeto.BasketUtils;
import com.brimeto.R;
import com.brimeto.core.CoreUtils;
import com.brimeto.core.FontManager;
import com.brimeto.core.UserSettingsManager;
import com.brimeto.newCore.dataProviders.UserInfoDataProvider;
import com.brimeto.ui.CircleBitmapDrawable;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;

public class NavbarProfileTabletButton extends LinearLayout {

    private ImageView profileImage;
    private TextView nameLabel;
    private TextView bonusesLabel;
    private TextView loginButton;

    // region Lifecycle

    public NavbarProfileTabletButton(Context context) {
        super(context);

        initViews();
    }

    public NavbarProfileTabletButton(Context context, AttributeSet attrs) {
        super(context, attrs);

        initViews();
    }

    public NavbarProfileTabletButton(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);

        initViews();
    }

    // endregion

    // region Initialisation

    private void initViews() {
        LayoutInflater inflater = (LayoutInflater) this.getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // Inflates with attachToRoot true, so the layout's views become children of this
        // LinearLayout and the findViewById calls below can resolve them.
        inflater.inflate(R.layout.nav_bar_profile_tablet_button, this, true);

        profileImage = (ImageView)findViewById(R.id.profile_image);

        nameLabel = (TextView)findViewById(R.id.name_user_label);
        nameLabel.setTypeface(FontManager.loadTypeface(FontManager.Font.Regular));
        // A colour state list rather than a single colour, so the text colour can follow the
        // view's pressed or selected state.
        nameLabel.setTextColor(ContextCompat.getColorStateList(AppContextHolder.context, R.color.navbar_profile_name_color));

        bonusesLabel = (TextView)findViewById(R.id.bonuses_count);
        bonusesLabel.setTypeface(FontManager.loadTypeface(FontManager.Font.Regular));
        bonusesLabel.setTextColor(ContextCompat.getColorStateList(AppContextHolder.context, R.color.navbar_profile_bonus_color));

        loginButton = (TextView)findViewById(R.id.login_button);
        loginButton.setTypeface(FontManager.loadTypeface(FontManager.Font.Regular));
        loginButton.setTextColor(ContextCompat.getColorStateList(AppContextHolder.context, R.color.tabbar_text_color));
    }

    // endregion

    // region Display state

    public void showLoginButton() {
        // Bonuses are hidden here as well as the name, since a logged-out state has nothing to
        // count; showUserName leaves bonus visibility to updateBonuses.
        nameLabel.setVisibility(GONE);
        bonusesLabel.setVisibility(GONE);
        loadProfileImage();
        loginButton.setVisibility(VISIBLE);
    }

    /**
     * Makes the name visible but does not touch the bonus label, whose visibility stays whatever
     * the last updateBonuses call set.
     */
    public void showUserName(String _userName) {
        nameLabel.setVisibility(VISIBLE);
        nameLabel.setText(_userName);

        loadProfileImage();
        loginButton.setVisibility(GONE);
    }

    // endregion
    private void loadProfileImage(){

        // The only checked exception handled is FileNotFoundException, which covers the file
        // disappearing between the exists check and opening the stream.
        try {
            String userId = UserSettingsManager.getInstance().getString(UserSettingsManager.SettingsKeys.USER_ID);
            // Null and empty ids both mean no user, so the default drawable is shown without
            // touching the file system.
            if (userId != null && !userId.equals("")) {

                ContextWrapper cw = new ContextWrapper(AppContextHolder.context);
                UserSettingsManager.getInstance();
                // getDir returns the app-private "profile" directory; the avatar file is named
                // after the user id, e.g. id 42 maps to profile/42.jpg.
                File directory = cw.getDir("profile", Context.MODE_PRIVATE);
                File f = new File(directory, userId + ".jpg");

                if (f.exists()) {
                    FileInputStream in = new FileInputStream(f);
                    Bitmap decoded;
                    // The stream is closed in finally whether decoding succeeds or not, and a
                    // failure to close is ignored because the bitmap is already decoded.
                    try {
                        decoded = BitmapFactory.decodeStream(in);
                    } finally {
                        try {
                            in.close();
                        } catch (IOException ignored) {
                        }
                    }
                    // Both sides are forced to 32dp with filtering off, so a non-square photo is
                    // stretched to a square rather than cropped before being clipped to a circle.
                    Bitmap bitmap = Bitmap.createScaledBitmap(decoded, CoreUtils.dpToPx(32.0), CoreUtils.dpToPx(32.0), false);
                    CircleBitmapDrawable circleDrawable = new CircleBitmapDrawable(bitmap);
                    profileImage.setImageDrawable(circleDrawable);
                } else {
                    // An existing user id without a saved photo falls back to the same default
                    // selector as the logged-out case.
                    profileImage.setImageResource(R.drawable.profile_button_selector);
                }
            }else{
                profileImage.setImageResource(R.drawable.profile_button_selector);
            }

        }catch(FileNotFoundException e){
            profileImage.setImageResource(R.drawable.profile_button_selector);
        }

    }


    // region Update label for bonuses
    public void updateBonuses(String bonuses) {
        // The label is shown only for a user with an active card; in every other case it ends up
        // GONE.
        if (UserInfoDataProvider.getInstance().hasActiveCard()) {
            if (bonuses != null && !bonuses.equals("")) {
                bonusesLabel.setVisibility(VISIBLE);
                // The count text is parsed as an integer only to pick the word form from
                // declineBonuses, e.g. "5" becomes "5 " followed by the form chosen for 5.
                bonusesLabel.setText(bonuses + " " + BasketUtils.declineBonuses(Integer.parseInt(bonuses)));
            }else {
                bonusesLabel.setVisibility(VISIBLE);
                // A null or empty count is shown as zero with a fixed word instead of going
                // through declineBonuses.
                bonusesLabel.setText("0" + " " + "бонусов");
            }

            // Runs after the count is set, so an unconfirmed cached user always sees the masked
            // "***" value in place of any count.
            if (!UserInfoDataProvider.getInstance().getCachedUserInfo().isConfirmed) {
                bonusesLabel.setVisibility(VISIBLE);
                bonusesLabel.setText("***" + " " + "бонусов");
            }
        }else {
            bonusesLabel.setVisibility(GONE);
        }
    }

    // endregion
}
