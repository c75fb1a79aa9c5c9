/*
 * Posts item recommendations to the user's Facebook feed through the Facebook SDK session. A share
 * is stored in shareData, then the helper logs in if needed, asks for publish_actions if missing,
 * and posts; each asynchronous step comes back through onSessionStateChanged, which resumes the
 * pending share once the session reports an opened state. The active Session and the pending
 * shareData are the state linking these steps, and login, user-name and publish outcomes go to the
 * registered listener. The user's name is cached in shared preferences and fetched only when
 * absent.
 */
package com.brimeto.social;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v4.util.ArrayMap;

import com.facebook.FacebookAuthorizationException;
import com.facebook.FacebookOperationCanceledException;
import com.facebook.HttpMethod;
import com.facebook.Request;
import com.facebook.RequestAsyncTask;
import com.facebook.Response;
import com.facebook.Session;
import com.facebook.SessionLoginBehavior;
import com.facebook.SessionState;
import com.facebook.UiLifecycleHelper;
import com.facebook.model.GraphUser;
import com.brimeto.Keystore;
import com.brimeto.core.AsyncTaskExecutor;
import com.brimeto.newCore.dataTransferObjects.ItemToShareDTO;
import com.brimeto.ui.activities.NavigationActivity;

import java.util.Arrays;
import java.util.List;

public class FacebookHelper extends SocialHelper {

    /**
     * Turns the feed post response into PUBLISH_SUCCESS when it has no error and PUBLISH_FAIL
     * otherwise, tagged with the share it was created for.
     */
    private class PublishCallback implements Request.Callback {
        public ShareData shareData;

        public PublishCallback(ShareData shareData) {
            this.shareData = shareData;
        }

        @Override
        public void onCompleted(Response response) {
            if (statusListener != null) {
                SocialStatus status = response.getError() == null ?
                        SocialStatus.PUBLISH_SUCCESS : SocialStatus.PUBLISH_FAIL;
                statusListener.onStatusChanged(FacebookHelper.this, status, shareData);
            }
        }
    }

    /**
     * fetchUserName compares this with the active session to drop replies for a replaced session.
     */
    private Session session;
    private static final String TAG = FacebookHelper.class.getSimpleName();
    private static final Object LOCK = new Object();
    private UiLifecycleHelper lifecycleHelper;
    private Session.StatusCallback statusCallback;
    private static final List<String> publishPermissions = Arrays.asList("publish_actions");
    private static FacebookHelper instance;

    public static FacebookHelper getInstance() {
        synchronized (LOCK) {
            if (instance == null) {
                instance = new FacebookHelper();
            }
            return instance;
        }
    }

    private FacebookHelper() {
        clearUserData();
    }

    @Override
    public String getName() {
        return "Facebook";
    }

    @Override
    protected void clearUserData() {
        super.clearUserData();

        statusCallback = new Session.StatusCallback() {

            @Override
            public void call(Session session, SessionState state, Exception exception) {
                onSessionStateChanged(session, state, exception);
            }
        };
        lifecycleHelper = new UiLifecycleHelper(NavigationActivity.getInstance(), statusCallback);

        session = Session.getActiveSession();

        if (session == null) {
            session = new Session.Builder(NavigationActivity.getInstance()).setApplicationId(Keystore.getFacebookAppId()).build();
            Session.setActiveSession(session);

            // A newly built session that found a cached token is opened for reading at once, so a
            // returning user is logged in without being asked.
            if (session.getState().equals(SessionState.CREATED_TOKEN_LOADED)) {
                Session.getActiveSession().openForRead(
                        new Session.OpenRequest(NavigationActivity.getInstance()).setCallback(statusCallback).setLoginBehavior(SessionLoginBehavior.SSO_WITH_FALLBACK));
            }
        }
        restoreUserName();
    }

    public void onResume() {
        if (lifecycleHelper != null) {
            lifecycleHelper.onResume();
        }
    }

    public void onPause() {
        if (lifecycleHelper != null) {
            lifecycleHelper.onPause();
        }
    }

    public void onDestroy() {
        if (lifecycleHelper != null) {
            lifecycleHelper.onDestroy();
        }
        // Dropping the singleton makes the next getInstance rebuild against the current
        // NavigationActivity.
        instance = null;
    }

    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only results with this request code reach the lifecycle helper; all others are
        // ignored.
        if (lifecycleHelper != null && requestCode == 64206) {
            lifecycleHelper.onActivityResult(requestCode, resultCode, data);
        }
    }

    public boolean isLoggedIn() {
        return Session.getActiveSession().isOpened();
    }

    /**
     * Returns true only when already logged in; otherwise it starts an open without login UI, then
     * a read open with SSO falling back to a dialog, and returns false because the outcome arrives
     * later in onSessionStateChanged.
     */
    public boolean login() {
        boolean result;

        if (isLoggedIn()) {
            result = true;
        } else {

            Session.OpenRequest request = new Session.OpenRequest(NavigationActivity.getInstance()).setCallback(statusCallback)
                    .setLoginBehavior(SessionLoginBehavior.SSO_WITH_FALLBACK);

            Session.openActiveSession(
                    NavigationActivity.getInstance(), false, statusCallback);
            Session.getActiveSession().openForRead(request);
            result = false;
        }
        return result;
    }

    /**
     * With publish set, an open session publishes at once; a closed one starts a read login and
     * returns false, leaving shareData for onSessionStateChanged to publish once opened.
     */
    public boolean ensureLoggedIn(boolean publish) {
        boolean result;

        if (!publish) {
            result = login();
        } else if (isLoggedIn()) {
            publishPending();
            result = true;
        } else {

            Session.OpenRequest request = new Session.OpenRequest(NavigationActivity.getInstance()).setCallback(statusCallback)
                    .setLoginBehavior(SessionLoginBehavior.SSO_WITH_FALLBACK);

            Session.getActiveSession().openForRead(request);
            result = false;
        }
        return result;
    }

    public boolean share(ItemToShareDTO item, boolean purchase) {
        shareData = new ShareData(item, purchase);
        return ensureLoggedIn(true);
    }

    /**
     * Unlike share, this never starts a login; the share waits in shareData until a session opens.
     */
    public void queueShare(ItemToShareDTO item, boolean purchase) {
        shareData = new ShareData(item, purchase);
        if (isLoggedIn()) {
            publishPending();
        }
    }

    /**
     * Without publish_actions the share stays pending; once the permission request updates the
     * session, onSessionStateChanged calls back here.
     */
    private void publishPending() {
        if (hasPublishPermission()) {
            publish(shareData.item, shareData.purchase);
        } else {
            requestPublishPermission();
        }
    }

    private void requestPublishPermission() {
        Session.NewPermissionsRequest newPermissionsRequest = new Session.NewPermissionsRequest(NavigationActivity.getInstance(), publishPermissions);
        // On a closed session nothing is requested and the share stays pending.
        if (Session.getActiveSession().isOpened()) {
            Session.getActiveSession().requestNewPublishPermissions(newPermissionsRequest);
        }
    }

    private boolean hasPublishPermission() {
        Session session = Session.getActiveSession();

        return session != null && session.getPermissions().contains("publish_actions");
    }

    private void publish(ItemToShareDTO item, boolean purchase) {
        try {
            Session session = Session.getActiveSession();

            if (hasPublishPermission()) {
                // Clearing shareData first keeps a later session event from posting the same item
                // twice; the callback gets its own ShareData copy.
                shareData = null;

                Bundle postParams = new Bundle();
                String link = "http://www.shop.example/item/" + item.article;
                postParams.putString("link", link);
                String message = "Рекомендую " + item.buildTitle() + " в ExampleShop.";
                postParams.putString("message", message);
                postParams.putString("fb:explicitly_shared", "true");

                // The link, message and explicitly-shared flag go to me/feed as a POST, run on
                // AsyncTaskExecutor's executor.
                Request request = new Request(session, "me/feed", postParams,
                        HttpMethod.POST, new PublishCallback(new ShareData(item, purchase)));

                RequestAsyncTask task = new RequestAsyncTask(request);
                task.executeOnExecutor(AsyncTaskExecutor.getExecutor());
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Same preference file and key as restoreUserName, so a saved name is read back on the next
     * setup.
     */
    private void saveUserName(ArrayMap<String, String> data) {
        String PREFERENCES = "mediamarkt_facebook_store";
        String KEY_NAME = "mediamarkt_username";

        saveToPreferences(data, PREFERENCES, KEY_NAME);
    }

    private void restoreUserName() {
        Context mContext = NavigationActivity.getInstance();

        String PREFERENCES = "mediamarkt_facebook_store";
        String KEY_NAME = "mediamarkt_username";

        SharedPreferences preferences = mContext.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE);
        // Stores null when nothing was saved, which makes onSessionStateChanged fetch the name
        // after the next login.
        userData.put("name", preferences.getString(KEY_NAME, null));
    }

    private void fetchUserName() {
        Request request = Request.newMeRequest(session, new Request.GraphUserCallback() {

            @Override
            public void onCompleted(GraphUser user, Response response) {
                // Replies for a session that is no longer active are dropped, as are replies
                // without a user.
                if (session == Session.getActiveSession()) {
                    if (user != null) {
                        userData.put("name", user.getName());
                        saveUserName(userData);

                        if (statusListener != null) {
                            statusListener.onStatusChanged(FacebookHelper.this, SocialStatus.USERDATA_RECEIVED, null);
                        }
                    }
                }
            }
        });
        request.executeAsync();
    }

    private void onSessionStateChanged(Session session, SessionState state, Exception exception) {

        // Cancellation and authorization errors both clear stored tokens and swap in a fresh
        // unopened session, but only while a listener is set; only the authorization error reports
        // LOGIN_FAIL.
        if (exception instanceof FacebookOperationCanceledException || exception instanceof FacebookAuthorizationException) {
            if (statusListener != null) {
                Session.getActiveSession().closeAndClearTokenInformation();
                this.session = new Session.Builder(NavigationActivity.getInstance()).setApplicationId(Keystore.getFacebookAppId()).build();
                Session.setActiveSession(this.session);

                if (exception instanceof FacebookAuthorizationException) {
                    statusListener.onStatusChanged(this, SocialStatus.LOGIN_FAIL, null);
                }
            }

        }

        // Both opened states resume work: the token-updated state follows a granted permission
        // request, so a pending share then passes hasPublishPermission and posts.
        if (state == SessionState.OPENED || state == SessionState.OPENED_TOKEN_UPDATED) {
            if (statusListener != null) {
                statusListener.onStatusChanged(this, SocialStatus.LOGIN_SUCCESS, null);
            }

            if (userData.get("name") == null) {
                fetchUserName();
            }
            if (shareData != null) {
                publishPending();
            }

        }
    }

}
