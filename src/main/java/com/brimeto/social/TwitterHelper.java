/*
 * Publishes an item recommendation as a Twitter status through twitter4j, getting the user's OAuth
 * access token with signpost when none is stored. shareItem keeps the item in shareData and,
 * without a stored token, LoginTask fetches a request token and opens the authorize page in a
 * browser. The app-scheme callback arrives in onNewIntent, and AuthCallbackTask swaps the verifier
 * for an access token, saves it with the screen name in the "twitter_store" preferences, then
 * posts whatever is pending. PublishStatusTask posts the status and reports the result through the
 * inherited statusListener. Every preference read goes through NavigationActivity.getInstance(),
 * so that activity must exist before getInstance is first called.
 */
package com.brimeto.social;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.AsyncTask;
import android.support.v4.util.ArrayMap;

import com.brimeto.Keystore;
import com.brimeto.core.AsyncTaskExecutor;
import com.brimeto.newCore.dataTransferObjects.ItemToShareDTO;
import com.brimeto.ui.activities.NavigationActivity;

import oauth.signpost.OAuthConsumer;
import oauth.signpost.OAuthProvider;
import oauth.signpost.commonshttp.CommonsHttpOAuthConsumer;
import oauth.signpost.commonshttp.CommonsHttpOAuthProvider;

import twitter4j.Twitter;
import twitter4j.TwitterFactory;
import twitter4j.auth.AccessToken;

/**
 * Класс-хелпер для выполнения публикаций в Twitter
 */

public class TwitterHelper extends SocialHelper
{
    private static final String TAG = TwitterHelper.class.getSimpleName();

    private static TwitterHelper instance;
    private static final Object LOCK = new Object();

    /**
     * Static because the twitter4j singleton outlives any one helper: after resetInstance a new
     * helper is built, and the flag keeps the consumer key from being set on the singleton a
     * second time in the same process.
     */
    private static boolean initialized = false;
    /**
     * The same consumer object must carry the request token from LoginTask into AuthCallbackTask;
     * a new helper built between the two steps loses it and the verifier exchange fails.
     */
    private OAuthConsumer consumer;
    private OAuthProvider provider;
    private Twitter twitter;
    /**
     * Written by PublishStatusTask on its background thread and read back in onPostExecute on the
     * main thread.
     */
    private boolean publishFailed = false;

    private TwitterHelper() {
        consumer = new CommonsHttpOAuthConsumer(Keystore.getTwitterConsumerKey(), Keystore.getTwitterConsumerSecret());

        provider = new CommonsHttpOAuthProvider(
                "https://api.twitter.com/oauth/request_token",
                "https://api.twitter.com/oauth/access_token",
                "https://api.twitter.com/oauth/authorize"
        );

        twitter = TwitterFactory.getSingleton();
        if (!initialized) {
            twitter.setOAuthConsumer(Keystore.getTwitterConsumerKey(), Keystore.getTwitterConsumerSecret());
            initialized = true;
        }
        // Loads any saved token and user name, so a helper built after a previous login is already
        // signed in without opening the browser.
        clearUserData();
    }

    public static TwitterHelper getInstance() {
        synchronized (LOCK) {
            if (instance == null) {
                instance = new TwitterHelper();
            }
            return instance;
        }
    }

    @Override
    protected void clearUserData() {
        super.clearUserData();
        restoreSession();
    }

    /**
     * Only the token key is checked; restoreSession also needs the secret before it sets the
     * access token on the twitter4j client.
     */
    public boolean isLoggedIn() {
        SharedPreferences sharedPrefs = NavigationActivity.getInstance().getSharedPreferences("twitter_store", Context.MODE_PRIVATE);
        return (sharedPrefs.getString("twitter_oauth_token", null) != null);
    }

    /**
     * Returns the state before any login starts: true means a post can be made now, false means
     * the browser flow was started and the result arrives later through onNewIntent.
     */
    public boolean loginIfNeeded() {
        final boolean isLoggedIn = isLoggedIn();
        if (!isLoggedIn) {
            new LoginTask().executeOnExecutor(AsyncTaskExecutor.getExecutor());
        }
        return isLoggedIn;
    }

    /**
     * Nothing is posted here even when logged in; the item stays in shareData until
     * postRecommendation runs, which happens on login completion or through shareItemNow.
     */
    public boolean shareItem(ItemToShareDTO item, boolean purchase) {
        shareData = new ShareData(item, purchase);
        return loginIfNeeded();
    }

    /**
     * When not logged in, the item stays in shareData and is posted after a later login completes.
     */
    public void shareItemNow(ItemToShareDTO item, boolean purchase) {
        shareData = new ShareData(item, purchase);
        if (isLoggedIn()) {
            postRecommendation();
        }
    }

    /**
     * Does nothing if shareData is not set. It is taken and cleared before the task starts, so a later
     * login completion does not post the same item again.
     */
    private void postRecommendation() {
        ShareData share = shareData;
        if (share == null)
            return;
        shareData = null;
        String message = "Рекомендую " + share.item.buildTitle() + " в Electrostore.";
        String link = "http://www.electrostore.example/item/" + share.item.article;
        new PublishStatusTask(message, link, share).executeOnExecutor(AsyncTaskExecutor.getExecutor());
    }

    @Override
    public String getName() {
        return "Twitter";
    }

    /**
     * The next getInstance call builds a fresh helper with new consumer and provider objects, so a
     * login that is still waiting for its callback cannot be completed by it.
     */
    public void resetInstance() {
        instance = null;
    }

    public void onNewIntent(Intent intent) {
        Uri uri = intent.getData();
        // Only callback URIs with this scheme and host start the token exchange; other intents are
        // ignored.
        if (uri != null && uri.toString().startsWith("electrostore-android://twitter-callback")) {
            new AuthCallbackTask().executeOnExecutor(AsyncTaskExecutor.getExecutor(), uri);
        }
    }

    private class PublishStatusTask extends AsyncTask<Void, Void, String>
    {
        private String text;
        private String link;
        private ShareData pending;

        public PublishStatusTask(String text, String link, ShareData pending) {
            this.text = text != null ? text : "";
            this.link = link != null ? link : "";
            this.pending = pending;
        }

        /**
         * Appends the link when it fits, otherwise cuts the text to leave room for an ellipsis.
         * With text 100 and link 30 chars, 131 < 140 gives text + " " + link, 131 chars. With text
         * 130 and link 30, 161 is too long: the text is cut to 140 - 30 - 6 = 104 chars, and 104 +
         * "... " (4) + 30 gives 138.
         */
        private String buildMessage() {
            String message;
            if (text.length() + link.length() + 1 < MAX_LENGTH)
                message = text + " " + link;
            else
                message = text.substring(0, MAX_LENGTH - link.length() - 6) + "... " + link;
            return message;
        }

        @Override
        protected String doInBackground(Void... voids) {
            try {
                // Any exception, network or API, is only recorded in publishFailed; the task
                // always returns null, so the outcome reaches onPublished through the flag.
                twitter.updateStatus(buildMessage());
            }
            catch (Exception e) {
                publishFailed = true;
            }
            return null;
        }

        @Override
        protected void onPostExecute(String errorMessage) {
            onPublished(errorMessage);
        }

        protected void onPublished(String errorMessage) {
            // On failure the flag is reset and the listener is told the publish failed.
            if (publishFailed) {
                publishFailed = false;
                if (statusListener != null)
                    statusListener.onStatusChanged(TwitterHelper.this, SocialStatus.PUBLISH_FAIL, pending);
                pending = null;
            } else {
                // всё ок
                if (statusListener != null)
                    statusListener.onStatusChanged(TwitterHelper.this, publishFailed ? SocialStatus.PUBLISH_FAIL : SocialStatus.PUBLISH_SUCCESS, pending);
                pending = null;
            }
        }

        /**
         * Limit used by buildMessage for the whole status, link included.
         */
        private int MAX_LENGTH = 140;
    }

    private class LoginTask extends AsyncTask<Void, Void, String>
    {
        @Override
        protected String doInBackground(Void... voids) {
            return requestAuthUrl();
        }

        @Override
        protected void onPostExecute(String authUrl) {
            openAuthPage(authUrl);
        }

        protected String requestAuthUrl() {
            String url = null;
            try {
                // Stores the request token in the consumer and returns the authorize URL; the
                // callback URI must match the one tested in onNewIntent. Any failure leaves url
                // null, and openAuthPage then reports LOGIN_FAIL.
                url = provider.retrieveRequestToken(consumer, "electrostore-android://twitter-callback");
            }
            catch (Exception e) {}
            return url;
        }

        protected void openAuthPage(String authUrl) {
            if (authUrl == null || authUrl.length() == 0) {
                // вход не удался
                if (statusListener != null)
                    statusListener.onStatusChanged(TwitterHelper.this, SocialStatus.LOGIN_FAIL, null);
            } else {
                final Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(authUrl));
                // The browser hands back control through the callback intent in onNewIntent, not
                // through an activity result.
                NavigationActivity.getInstance().startActivityForResult(intent, 123);
            }
        }
    }

    private class AuthCallbackTask extends AsyncTask<Uri, Void, String>
    {
        @Override
        protected String doInBackground(Uri... uris) {
            return completeLogin(uris);
        }

        @Override
        public void onPostExecute(String errorMessage) {
            onLoginComplete(errorMessage);
        }

        protected String completeLogin(Uri... params) {
            // Only the first URI is used; the task is started with exactly one.
            Uri uri = params[0];
            try {
                // Retrieve the OAuth Verifier and tie it to our request token.
                String verifier = uri.getQueryParameter(oauth.signpost.OAuth.OAUTH_VERIFIER);
                // Fills the consumer's token and secret with the access token, which the next
                // lines copy into twitter4j.
                provider.retrieveAccessToken(consumer, verifier);

                // получить токен доступа (access token)
                AccessToken accessToken = new AccessToken(consumer.getToken(), consumer.getTokenSecret());
                twitter.setOAuthAccessToken(accessToken);

                // сохранить полученный токен в настройках, чтобы больше не запрашивать
                saveToken(accessToken);

                // получить имя пользователя (screen_name)
                String name = provider.getResponseParameters().getFirst("screen_name");
                userData.put("name", name);

                // сохранить полученные данные в настройках
                saveUserData(userData);
            }
            catch (Exception e) {
                // Any failure becomes a non-null message, which onLoginComplete treats as
                // LOGIN_FAIL without posting.
                return String.valueOf(e);
            }
            return null;
        }

        public void onLoginComplete(String errorMessage) {
            if (errorMessage != null) {
                if (statusListener != null)
                    statusListener.onStatusChanged(TwitterHelper.this, SocialStatus.LOGIN_FAIL, null);
                return;
            }
            // вход выполнен успешно
            postRecommendation();
            if (statusListener != null) {
                statusListener.onStatusChanged(TwitterHelper.this, SocialStatus.LOGIN_SUCCESS, null);
                statusListener.onStatusChanged(TwitterHelper.this, SocialStatus.USERDATA_RECEIVED, null);
            }
        }
    }

    private void saveToken(AccessToken token) {
        SharedPreferences.Editor editor = NavigationActivity.getInstance().getSharedPreferences("twitter_store", Context.MODE_PRIVATE).edit();
        editor.putString("twitter_oauth_token", token.getToken());
        editor.putString("twitter_oauth_token_secret", token.getTokenSecret());
        // apply writes in the background, so isLoggedIn may still read the old value for a moment
        // after this returns.
        editor.apply();
    }

    private void saveUserData(ArrayMap<String, String> data) {
        saveToPreferences(data, "twitter_store", "twitter_username");
    }

    /**
     * Called on every clearUserData. If no name was saved, the "name" entry becomes null rather
     * than being removed.
     */
    private void restoreSession() {
        SharedPreferences sharedPrefs = NavigationActivity.getInstance().getSharedPreferences("twitter_store", Context.MODE_PRIVATE);
        String token = sharedPrefs.getString("twitter_oauth_token", null);
        String secret = sharedPrefs.getString("twitter_oauth_token_secret", null);
        if (token != null && secret != null) {
            twitter.setOAuthAccessToken(new AccessToken(token, secret));
        }
        String name = sharedPrefs.getString("twitter_username", null);
        userData.put("name", name);
    }

}
