/*
 * Offers two ways to activate a card, each a tappable frame whose click asks the
 * NavigationActivity singleton to open the matching screen: adding a physical bonus card or
 * creating a virtual one. The @ViewById fields are filled from the layout before setupViews runs,
 * so setupViews relies on all four being non-null. On tablets it also wires a back button and
 * title bar that live inside the fragment's own layout.
 */
package com.brimeto.ui.fragments.profile.hitroshoping;

import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.TextView;

import com.brimeto.AppContextHolder;
import com.brimeto.R;
import com.brimeto.core.FontManager;
import com.brimeto.core.CoreUtils;
import com.brimeto.core.data.user.UserInfoDescriptor;
import com.brimeto.ui.activities.NavigationActivity;
import com.brimeto.ui.fragments.NavigationFragment;

import org.androidannotations.annotations.AfterViews;
import org.androidannotations.annotations.EFragment;
import org.androidannotations.annotations.ViewById;

@EFragment(R.layout.choose_card_activation_fragment)
public class ChooseCardActivationFragment extends NavigationFragment {

    @ViewById(R.id.activate_normal_card_text)
    TextView activateNormalCardText;

    @ViewById(R.id.activate_normal_card_button)
    FrameLayout activateNormalCardButton;

    @ViewById(R.id.activate_virtual_card_text)
    TextView activateVirtualCardText;

    @ViewById(R.id.activate_virtual_card_button)
    FrameLayout activateVirtualCardButton;

    private UserInfoDescriptor userInfo;

    /**
     * Runs each time the subclass binds a fresh view tree, so listeners are attached again to the
     * new views after the fragment's view is recreated.
     */
    @AfterViews
    void setupViews() {

        // Both option labels share the light typeface; the button frames keep their layout
        // styling.
        activateNormalCardText.setTypeface(FontManager.loadTypeface(FontManager.Font.Light));
        activateVirtualCardText.setTypeface(FontManager.loadTypeface(FontManager.Font.Light));

        activateNormalCardButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                NavigationActivity.getInstance().showAddBonusCard();
            }
        });

        activateVirtualCardButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                NavigationActivity.getInstance().showCreateVirtualCard();
            }
        });

        // The pseudo navbar views are only looked up on tablets; on phones setupNavbar never runs
        // and those ids are never touched.
        if (CoreUtils.isTablet()) {
            setupNavbar();
        }
    }

    @Override
    protected View getLeftItem() {
        return buildBackButton();
    }

    @Override
    protected NavigationFragment.NavigationBarMode setNavigationBarMode() {
        return null;
    }

    public void setUserInfo(UserInfoDescriptor userInfo) {
        this.userInfo = userInfo;
    }

    /**
     * Looks up the back button and title by id in the fragment's own layout. findViewById returns
     * null when an id is absent and the calls below would then throw, and the only caller runs
     * this on tablets alone.
     */
    private void setupNavbar() {
        ImageButton back = (ImageButton) getSelfLayout().findViewById(R.id.pseudo_navbar_back_button);
        back.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Back goes through the activity's goBack, so it follows the same navigation path
                // as the rest of the app.
                NavigationActivity.getInstance().goBack();
            }
        });
        TextView title = (TextView) getSelfLayout().findViewById(R.id.pseudo_navbar_title);
        title.setTypeface(FontManager.loadTypeface(FontManager.Font.Regular));
        // The title is read through the app-wide context in AppContextHolder rather than through
        // the fragment's getResources.
        title.setText(AppContextHolder.context.getResources().getString(R.string.media_markt_label));
    }
}
