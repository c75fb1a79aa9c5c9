/*
 * Single hub for social sharing: construction fetches each helper's singleton and registers itself
 * as their status listener, so every status funnels into onStatusChanged. There it forwards
 * user-data arrival to an optional listener and records an analytics event for shares. Activity
 * lifecycle and result callbacks pass through to the helpers that use them, and onDestroy tears
 * everything down so the next getInstance builds a fresh set.
 */
package com.brimeto.social;

import android.content.Intent;

import com.brimeto.core.AnalyticsHelper;

public class ShareManager implements SocialHelper.StatusListener {

    public static enum SocialTarget {
        FACEBOOK, TWITTER, VKONTAKTE, MAIL;
    }
    private static ShareManager instance;
    private static final Object LOCK = new Object();

    private FacebookHelper facebookHelper;
    private TwitterHelper twitterHelper;
    private VkontakteHelper vkontakteHelper;
    private EmailHelper emailHelper;
    private UserDataListener userDataListener;

    public static interface UserDataListener {

        void onUserDataReceived();
    }

    public static ShareManager getInstance() {
        synchronized (LOCK) {
            if (instance == null) {
                instance = new ShareManager();
            }
            return instance;
        }
    }

    private ShareManager() {
        facebookHelper = FacebookHelper.getInstance();
        facebookHelper.setStatusListener(this);

        twitterHelper = TwitterHelper.getInstance();
        twitterHelper.setStatusListener(this);

        vkontakteHelper = VkontakteHelper.getInstance();
        vkontakteHelper.setStatusListener(this);

        emailHelper = EmailHelper.getInstance();
        emailHelper.setStatusListener(this);
    }

    public void onResume() {
        if (facebookHelper != null) {
            facebookHelper.onResume();
        }
        vkontakteHelper.onResume();
    }

    public void onPause() {
        if (facebookHelper != null) {
            facebookHelper.onPause();
        }
    }

    /**
     * Nulling instance makes the next getInstance run the constructor again, re-fetching helpers
     * whose own singletons were reset here and registering the listener anew.
     */
    public void onDestroy() {

        if (facebookHelper != null) {
            facebookHelper.onDestroy();
        }
        if (vkontakteHelper != null) {
            vkontakteHelper.resetInstance();
        }
        if (twitterHelper != null) {
            twitterHelper.resetInstance();
        }
        instance = null;
        twitterHelper = null;
        facebookHelper = null;
        vkontakteHelper = null;
        emailHelper = null;
    }

    /**
     * Results go to both helpers; FacebookHelper ignores request codes other than its own.
     */
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        facebookHelper.onActivityResult(requestCode, resultCode, data);
        vkontakteHelper.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onStatusChanged(SocialHelper source, SocialHelper.SocialStatus status, SocialHelper.ShareData data) {
        if (status == SocialHelper.SocialStatus.USERDATA_RECEIVED && userDataListener != null) {
            userDataListener.onUserDataReceived();
        }
        // Tracked for any status carrying share data with a title, which in the shown helpers
        // means PUBLISH_SUCCESS and PUBLISH_FAIL; purchases get a prefix on the label.
        if (data != null && data.item != null &&
                data.item.buildTitle() != null) {
            String itemTitle = (data.purchase ? "Покупка | " + data.item.buildTitle() : data.item.buildTitle());
            AnalyticsHelper.trackEventAndSocial(source.getName(), "Шаринг", itemTitle);
        }
    }
}
