/*
 * Tablet popover that lists share targets and hands the chosen one to the matching social helper.
 * onViewCreated rebuilds the target list in a fixed order and binds it to a ShareTargetAdapter
 * with this fragment as listener. It also wires the background and the nav bar button to close the
 * popover. When a target is picked, onShareTargetSelected closes the popover and starts the share
 * through that service's helper, choosing one of two calls by isLoggedIn. It then records a
 * "Social"/"like" event through trackShare. pageName and shareItem feed both the share call and
 * the event.
 */
package com.brimeto.ui.fragments.sharing;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.brimeto.AppContextHolder;
import com.brimeto.R;
import com.brimeto.core.FontManager;
import com.brimeto.core.GoogleTagTracker;
import com.brimeto.newCore.dataTransferObjects.ItemToShareDTO;
import com.brimeto.social.EmailHelper;
import com.brimeto.social.FacebookHelper;
import com.brimeto.social.ShareManager;
import com.brimeto.social.TwitterHelper;
import com.brimeto.social.VkontakteHelper;
import com.brimeto.ui.activities.NavigationActivity;
import com.brimeto.ui.fragments.BaseFragment;
import com.brimeto.ui.fragments.catalog.tablet.BlurFrameLayout;

import java.util.ArrayList;

public class ShareListFragment extends BaseFragment implements ShareTargetAdapter.ShareTargetListener {
    private String pageName;
    private ItemToShareDTO shareItem;

    private ShareTargetAdapter adapter;
    /**
     * The adapter is given this same list object, so the list is filled before the adapter is
     * built; replacing the field later would leave the adapter on the old list.
     */
    private ArrayList<ShareManager.SocialTarget> targets = new ArrayList<ShareManager.SocialTarget>();
    private ListView listView;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View ret = inflater.inflate(R.layout.share_list_fragment, container, false);
        return ret;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // Cleared first so that a second onViewCreated on the same instance does not append
        // duplicate rows. The order of the adds is the row order, with MAIL first and VKONTAKTE
        // last.
        targets.clear();
        targets.add(ShareManager.SocialTarget.MAIL);
        targets.add(ShareManager.SocialTarget.FACEBOOK);
        targets.add(ShareManager.SocialTarget.TWITTER);
        targets.add(ShareManager.SocialTarget.VKONTAKTE);

        adapter = new ShareTargetAdapter(AppContextHolder.context, targets);
        // The adapter holds this fragment only weakly, so taps reach it only while the fragment
        // object is still referenced elsewhere.
        adapter.setListener(this);
        listView = (ListView)getSelfLayout().findViewById(R.id.sharing_listview);
        listView.setAdapter(adapter);

        BlurFrameLayout backgroundLayout = (BlurFrameLayout)getSelfLayout().findViewById(R.id.background);
        backgroundLayout.setNeedNavBar(true);
        backgroundLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                NavigationActivity.getInstance().closeTabletPopover();
            }
        });

        initNavBar();
    }

    private void initNavBar(){
        TextView title = (TextView)getSelfLayout().findViewById(R.id.popover_navbar_title);
        title.setTypeface(FontManager.loadTypeface(FontManager.Font.Regular));
        title.setText("\u041f\u043e\u0434\u0435\u043b\u0438\u0442\u044c\u0441\u044f");

        TextView ok = (TextView)getSelfLayout().findViewById(R.id.popover_navbar_button);
        ok.setTypeface(FontManager.loadTypeface(FontManager.Font.Regular));
        ok.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                NavigationActivity.getInstance().closeTabletPopover();
            }
        });
    }

    @Override
    public void onShareTargetSelected(ShareManager.SocialTarget target) {
        // Only the exact string "ThankYouPage" sets the flag. Calling equals on the literal makes
        // a null pageName give false instead of throwing.
        boolean fromThankYouPage = "ThankYouPage".equals(pageName);
        String ownoxAction = null;
        switch (target){
            case MAIL:
                ownoxAction = "Mail";
                NavigationActivity.getInstance().closeTabletPopover();
                EmailHelper.getInstance().share(shareItem, fromThankYouPage);
                break;
            case VKONTAKTE:
                ownoxAction = "VKontakte";
                NavigationActivity.getInstance().closeTabletPopover();
                // Logged in, VKONTAKTE and TWITTER call shareItemNow and otherwise shareItem.
                // FACEBOOK instead uses queueShare when logged in and share otherwise.
                if (VkontakteHelper.getInstance().isLoggedIn()){
                    VkontakteHelper.getInstance().shareItemNow(shareItem, fromThankYouPage);
                } else {
                    VkontakteHelper.getInstance().shareItem(shareItem, fromThankYouPage);
                }
                break;
            case FACEBOOK:
                ownoxAction = "Facebook";
                NavigationActivity.getInstance().closeTabletPopover();
                if (FacebookHelper.getInstance().isLoggedIn()){
                    FacebookHelper.getInstance().queueShare(shareItem, fromThankYouPage);
                } else {
                    FacebookHelper.getInstance().share(shareItem, fromThankYouPage);
                }
                break;
            case TWITTER:
                ownoxAction = "Twitter";
                NavigationActivity.getInstance().closeTabletPopover();
                if (TwitterHelper.getInstance().isLoggedIn()){
                    TwitterHelper.getInstance().shareItemNow(shareItem, fromThankYouPage);
                } else {
                    TwitterHelper.getInstance().shareItem(shareItem, fromThankYouPage);
                }
                break;
        }

        // Runs after the switch for every target. ownoxAction holds the service label set in that
        // branch, so the event's label matches the row that was tapped.
        trackShare(ownoxAction);
    }

    private void trackShare(String action){
        // Sends category "Social", action "like", the service label, pageName, and the item's
        // article and price converted with String.valueOf; every other slot is null.
        GoogleTagTracker.getInstance().sendOwoxEvent("Social", "like",
                action, null, null,
                null, pageName,
                null, null, null,
                null, String.valueOf(shareItem.article),
                String.valueOf(shareItem.price), null);
    }
}
