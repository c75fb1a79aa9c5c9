/*
 * Checks deep links in two steps. handlers() asks the package manager which activities resolve a
 * VIEW intent for a URL, and link() insists that StartActivity is the only one before the intent
 * is used. AppStart.start then launches with that intent, and AppStart.await polls until
 * fragment() sees the expected screen resumed, matched by simple class name.
 */
package com.brimeto;

import android.content.Intent;
import android.net.Uri;
import android.support.v4.app.Fragment;

import com.brimeto.ui.activities.NavigationActivity;
import com.brimeto.ui.activities.StartActivity;
import com.brimeto.ui.fragments.mainScreen.MainScreenFragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/** Links the device hands to the app (job 8): the manifest's filter takes the web shop's and the app's own links, and each reaches its screen. */
@RunWith(AppTestRunner.class)
public class DeepLinkTest {

    @Test
    public void webShopItemLinkOpensTheItemCard() throws Exception {
        // A host the filter does not cover resolves to no activity at all.
        assertEquals("[]", handlers("https://www.example.org/item/10001").toString());
        NavigationActivity nav = (NavigationActivity) AppStart.start(link("https://www.omnishop.example/item/10001"));
        AppStart.await(() -> fragment(nav, "ItemFragmentPhone"));
    }

    @Test
    public void webShopItemLinkWithoutAnItemOpensTheMainScreen() throws Exception {
        AppStart.start(link("https://www.omnishop.example/item"));
        AppStart.await(() -> NavigationActivity.getCurrentFragment() instanceof MainScreenFragment);
    }

    @Test
    public void appSchemeLinkOpensTheCampaigns() throws Exception {
        NavigationActivity nav = (NavigationActivity) AppStart.start(link("electrostore-android://action/"));
        AppStart.await(() -> fragment(nav, "CampaignsListFragment"));
    }

    @Test
    public void statLinkOpensAPageOfTheWebShop() throws Exception {
        NavigationActivity nav = (NavigationActivity) AppStart.start(link("electrostore-android://stat/https://www.omnishop.example/info/delivery"));
        AppStart.await(() -> fragment(nav, "WebViewFragment"));
    }

    @Test
    public void statLinkToAnotherAddressOpensTheMainScreenAndNoPage() throws Exception {
        // The test also waits until AppStart reports settled, so a late web page would have
        // appeared before its absence is checked.
        NavigationActivity nav = (NavigationActivity) AppStart.start(link("electrostore-android://stat/https://login.example.net/omnishop"));
        AppStart.await(() -> fragment(nav, "MainScreenFragment"));
        AppStart.await(AppStart::settled);
        assertFalse(fragment(nav, "WebViewFragment"));
    }

    private static Intent link(String url) {
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
        // The URL is the failure message, so a filter mismatch names the link.
        assertEquals(url, "[" + StartActivity.class.getName() + "]", handlers(url).toString());
        return intent;
    }

    private static java.util.List<String> handlers(String url) {
        java.util.List<String> names = new java.util.ArrayList<>();
        for (android.content.pm.ResolveInfo info : RuntimeEnvironment.getApplication().getPackageManager()
                .queryIntentActivities(new Intent(Intent.ACTION_VIEW, Uri.parse(url)), 0)) {
            names.add(info.activityInfo.name);
        }
        return names;
    }

    private static boolean fragment(NavigationActivity nav, String simpleName) {
        for (Fragment f : AccountFlow.fragments(nav.getSupportFragmentManager())) {
            // Only resumed fragments count, so a screen left in the back stack does not end a
            // wait.
            if (f.isResumed() && f.getClass().getSimpleName().equals(simpleName)) {
                return true;
            }
        }
        return false;
    }
}
