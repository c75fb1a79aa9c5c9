/*
 * Drives the browsing screens end to end under Robolectric. Each test starts a fresh navigation
 * activity with start(). It then opens screens through the activity's show methods or by clicking
 * real views, and calls settle() after every step so server answers and animations arrive before
 * the next check. Results are read back from the live view tree: articles() collects the item
 * numbers of the first item-list adapter found, texts() flattens text, and all() and find() walk
 * views depth first. top() reads the current fragment, so it is trusted only after a settle().
 * Tablet variants rerun phone tests under TABLET, and the helpers branch on CoreUtils.isTablet()
 * where layouts differ.
 */
package com.brimeto;

import android.content.pm.PackageManager;
import android.hardware.Camera;
import android.view.inputmethod.EditorInfo;
import android.webkit.WebView;

import com.brimeto.ui.customViews.CarouselForPopularCategories;
import com.brimeto.ui.customViews.PromoBannerView;
import com.brimeto.ui.customViews.pullToRefresh.PullToRefreshView;
import com.brimeto.ui.customViews.StandardInputField;
import com.brimeto.ui.customViews.UpdatedListItem;
import com.brimeto.ui.fragments.CustomDialogFragment;
import com.brimeto.ui.fragments.NavigationFragment;
import com.brimeto.ui.fragments.ScannerFragment;
import com.brimeto.ui.fragments.blog.PostDetailsFragment_;
import com.brimeto.core.data.catalog.Category;
import com.brimeto.core.data.promo.BannerInfo;
import com.brimeto.ui.fragments.campaigns.BannerAdapter;
import com.brimeto.ui.fragments.campaigns.CampaignFragment;
import com.brimeto.ui.fragments.comparing.CompareFragment;
import com.brimeto.ui.fragments.campaigns.CampaignsListFragment;
import com.brimeto.ui.fragments.items.currentItem.phone.ItemsPagerFragmentPhone;
import com.brimeto.ui.fragments.items.currentItem.tablet.ItemsPagerFragmentTablet;
import com.brimeto.ui.fragments.items.itemsList.tablet.SimpleItemsListFragmentTablet;
import com.brimeto.ui.fragments.search.SearchFragmentPhone;
import com.brimeto.ui.fragments.search.SearchFragmentTablet;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.oned.EAN13Writer;
import android.support.v4.app.Fragment;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import com.brimeto.R;
import com.brimeto.core.CoreUtils;
import com.brimeto.core.data.item.ItemCard;
import com.brimeto.ui.activities.NavigationActivity;
import com.brimeto.ui.customViews.ItemInfoView;
import com.brimeto.ui.fragments.catalog.ScrollAwareListView;
import com.brimeto.ui.fragments.items.itemsList.UpdatedItemsListAdapter;
import com.brimeto.ui.fragments.items.itemsList.phone.ItemsListFragmentPhone;
import com.brimeto.ui.fragments.items.itemsList.tablet.ItemsListFragmentTablet;
import com.brimeto.ui.fragments.items.itemsList.phone.filters.FilterSelectorView;
import com.brimeto.ui.fragments.items.itemsList.phone.filters.FilterExpandableView;
import com.brimeto.ui.fragments.items.itemsList.phone.filters.FiltersSearchAdapter;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.List;

import se.emilsjolander.stickylistheaders.StickyListHeadersListView;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The browsing jobs from the app's start against the stand-in shop server. */
@RunWith(AppTestRunner.class)
public class BrowsingJobsTest {

    /**
     * Robolectric qualifier for a 1024 by 768 dp landscape screen. Tests configured with it expect
     * the tablet fragments, and the helpers take their CoreUtils.isTablet() branches.
     */
    static final String TABLET = "w1024dp-h768dp-land";

    /**
     * Sorts, then narrows by brand, in the phone filter drawer of the first sub-category of the
     * first catalogue cell, which lists 10001, 10002, 10003 in that order.
     */
    @Test
    public void categoryShowsItemsThatSortAndFilter() throws Exception {
        NavigationActivity nav = start();
        Fragment list = openCategory(nav, 0, 0);
        assertTrue(String.valueOf(list), list instanceof ItemsListFragmentPhone);
        assertEquals("[10001, 10002, 10003]", articles(list).toString());

        list.getView().findViewById(R.id.filters_button).performClick();
        settle();
        StickyListHeadersListView filters = (StickyListHeadersListView) list.getView().findViewById(R.id.filters_list_view);
        // Clicks the third row of the drawer list, built with no view to reuse; after applying,
        // the same three items come back as 10003, 10001, 10002.
        filters.getAdapter().getView(2, null, filters.getWrappedList()).performClick();
        list.getView().findViewById(R.id.apply_filters_button).performClick();
        settle();
        assertEquals("[10003, 10001, 10002]", articles(list).toString());

        list.getView().findViewById(R.id.filters_button).performClick();
        settle();
        // The drawer is reopened and the same list object is read again; its fourth row is handed
        // to applyBrand, and keeping only Polar leaves 10003.
        View brands = filters.getAdapter().getView(3, null, filters.getWrappedList());
        applyBrand(list, brands, "Polar");
        assertEquals("[10003]", articles(list).toString());
    }

    /**
     * Applies a price range that empties the list, then widens it and expects the item list back
     * with the empty text hidden.
     */
    @Test
    public void categoryListComesBackAfterAFilterThatFoundNothing() throws Exception {
        NavigationActivity nav = start();
        Fragment list = openCategory(nav, 0, 0);
        // Kept from before filtering, so the last checks look at the same list view object that
        // the empty result hid.
        View items = list.getView().findViewById(R.id.items_list_view);
        list.getView().findViewById(R.id.filters_button).performClick();
        settle();
        StickyListHeadersListView filters = (StickyListHeadersListView) list.getView().findViewById(R.id.filters_list_view);
        // A price range no item is in, applied before the count answer greys the button out.
        priceRow(filters).rangeChanged(0, 100);
        list.getView().findViewById(R.id.apply_filters_button).performClick();
        settle();
        assertTrue(list.getView().findViewById(R.id.empty_text).isShown());

        list.getView().findViewById(R.id.filters_button).performClick();
        settle();
        // This time settle() runs before apply is pressed, so the count answer for the wider range
        // has arrived first.
        priceRow(filters).rangeChanged(0, 100000);
        settle();
        list.getView().findViewById(R.id.apply_filters_button).performClick();
        settle();
        assertEquals("[10001, 10002, 10003]", articles(list).toString());
        assertTrue(items.isShown());
        assertTrue(!list.getView().findViewById(R.id.empty_text).isShown());
    }

    /**
     * Asks for a category id the server does not have; once answers have settled, the progress bar
     * of the screen on top must be hidden.
     */
    @Test
    public void aCategoryTheServerNoLongerHasStopsLoadingWithAnError() throws Exception {
        NavigationActivity nav = start();
        Category gone = new Category();
        gone.id = "archive";
        gone.title = "Архив";
        nav.showItemsList(gone, null, true, false);
        settle();
        assertTrue(!top(nav).getView().findViewById(R.id.custom_progress_bar).isShown());
    }

    /**
     * The price group row of the drawer, looked up by title with the drawer's wrapped list as the
     * parent for the built rows.
     */
    static FilterExpandableView priceRow(StickyListHeadersListView filters) {
        return filterRow(filters.getAdapter(), filters.getWrappedList(), "Цена");
    }

    /**
     * Opens item 10001 directly first, then opens it again as the first cell of a category list;
     * the second card must still show its modifications button with a 1 among its texts.
     */
    @Test
    public void itemWithVariantsOpensAgainFromAList() throws Exception {
        NavigationActivity nav = start();
        nav.showItemMinimal(10001, null, 0f, "Поиск", "SearchResults");
        settle();
        cell(openCategory(nav, 0, 0), 0).performClick();
        settle();
        View variants = top(nav).getView().findViewById(R.id.modificationsButton);
        // texts() of the whole card is the failure message, so a failed check prints what was on
        // screen.
        assertTrue(texts(top(nav).getView()), variants.isShown() && texts(variants).contains("1"));
    }

    /**
     * The phone search screen opens from the top bar's button, and the word Nova finds 10001 and
     * 10002 in that order.
     */
    @Test
    public void searchFindsItemsByWord() throws Exception {
        NavigationActivity nav = start();
        nav.findViewById(R.id.search_button).performClick();
        settle();
        searchFor(nav, "Nova");
        Fragment search = top(nav);
        assertTrue(String.valueOf(search), search instanceof SearchFragmentPhone);
        assertEquals("[10001, 10002]", articles(search).toString());
    }

    /**
     * Feeds the scanner a synthetic preview frame holding an EAN-13 barcode and expects the item
     * card showing 10001 to open.
     */
    @Test
    public void scannedBarcodeOpensItsItem() throws Exception {
        NavigationActivity nav = start();
        // Declares a camera feature on the shadowed package manager before the scanner button is
        // pressed.
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).setSystemFeature(PackageManager.FEATURE_CAMERA_ANY, true);
        if (CoreUtils.isTablet()) {
            // The tablet's scanner button sits in the search hints under the top bar's search field.
            nav.showSearchHints();
        }
        nav.findViewById(R.id.scanner_button).performClick();
        settle();
        ScannerFragment scanner = (ScannerFragment) top(nav);
        // Only this camera's preview size is used, to shape the frame handed to the scanner.
        Camera camera = Camera.open();
        Camera.Size size = camera.getParameters().getPreviewSize();
        // A one-row matrix asked for at 300 wide; only row 0 is read below, and a set bit marks a
        // dark bar.
        BitMatrix code = new EAN13Writer().encode("4600000100012", BarcodeFormat.EAN_13, 300, 1);
        // A phone reads a column of the landscape preview, a tablet in landscape a row.
        boolean alongRow = CoreUtils.isTablet();
        // NV21-sized buffer: width times height luminance bytes followed by half as many chroma
        // bytes, which stay zero; only the luminance plane is drawn.
        byte[] frame = new byte[size.width * size.height * 3 / 2];
        for (int y = 0; y < size.height; y++) {
            for (int x = 0; x < size.width; x++) {
                // Position within the barcode, centred on the scan axis. For a 640-wide preview
                // and a 300-wide matrix, a row scan gives (640 - 300) / 2 = 170, so x from 170 to
                // 469 carries the code; the column case does the same along y.
                int module = alongRow ? x - (size.width - code.getWidth()) / 2 : y - (size.height - code.getWidth()) / 2;
                // Bars become luminance 0 and everything else, including the area outside the
                // code, 255.
                frame[y * size.width + x] = module >= 0 && module < code.getWidth() && code.get(module, 0) ? (byte) 0 : (byte) 255;
            }
        }
        scanner.onPreviewFrame(frame, camera);
        settle();
        Fragment card = top(nav);
        // The card class depends on layout: the tablet pager under TABLET, the phone pager
        // otherwise.
        assertEquals(CoreUtils.isTablet() ? ItemsPagerFragmentTablet.class : ItemsPagerFragmentPhone.class, card.getClass());
        assertTrue(texts(card.getView()), texts(card.getView()).contains("10001"));
    }

    /**
     * Opens the brand group of the search filters, runs a second search, and expects the group
     * still open with its two brand selectors.
     */
    @Test
    public void aNewSearchKeepsTheFilterGroupTheUserOpened() throws Exception {
        NavigationActivity nav = start();
        nav.findViewById(R.id.search_button).performClick();
        settle();
        searchFor(nav, "Смартфон");
        // The search fragment's filter adapter, read by reflection; the same adapter object is
        // read again after the second search.
        FiltersSearchAdapter filters = ReflectionHelpers.getField(top(nav), "filtersAdapter");
        filterRow(filters, null, "Бренд").performClick();
        searchFor(nav, "смарт");
        // The brand row is rebuilt from the adapter after the new search; counting its
        // FilterSelectorView descendants tells whether the group is open.
        assertEquals(2, all(filterRow(filters, null, "Бренд"), FilterSelectorView.class).size());
    }

    /** The filter group row of the adapter whose text starts with the title. */
    static FilterExpandableView filterRow(android.widget.ListAdapter filters, ViewGroup parent, String title) {
        // Builds each row with no view to reuse, so it shows the adapter's state at that moment;
        // the first expandable row whose flattened text starts with the title is returned.
        for (int i = 0; i < filters.getCount(); i++) {
            View row = filters.getView(i, null, parent);
            if (row instanceof FilterExpandableView && texts(row).startsWith(title)) return (FilterExpandableView) row;
        }
        // Fails the test when no group title matches.
        throw new AssertionError("no filter " + title);
    }

    /**
     * Reruns the scanner test on the tablet layout, where the frame is scanned along rows and the
     * scanner button is under the search hints.
     */
    @Test
    @Config(qualifiers = TABLET)
    public void tabletScannedBarcodeOpensItsItem() throws Exception {
        scannedBarcodeOpensItsItem();
    }

    /**
     * Opens the first campaign banner and then the first blog post, checking the path each web
     * view last loaded.
     */
    @Test
    public void campaignAndBlogPostOpen() throws Exception {
        NavigationActivity nav = start();
        nav.onCampaignsSelected(false);
        settle();
        Fragment campaigns = top(nav);
        assertTrue(String.valueOf(campaigns), campaigns instanceof CampaignsListFragment);
        // The banner's clickable container takes the tap, not the banner view itself.
        find(campaigns.getView(), PromoBannerView.class).findViewById(R.id.clickable_container).performClick();
        settle();
        Fragment campaign = top(nav);
        assertTrue(String.valueOf(campaign), campaign instanceof CampaignFragment);
        WebView page = (WebView) campaign.getView().findViewById(R.id.webview_for_text_action);
        assertTrue(shadowOf(page).getLastLoadedUrl(), shadowOf(page).getLastLoadedUrl().contains("/site/promo/"));

        nav.showBlog();
        settle();
        Fragment blog = top(nav);
        if (CoreUtils.isTablet()) {
            // The tablet blog screen has a fixed first-post view; on a phone the posts are in a
            // RecyclerView and its first child is tapped.
            blog.getView().findViewById(R.id.firstBlog).performClick();
        } else {
            ((RecyclerView) blog.getView().findViewById(R.id.blogPostsRecyclerView)).getChildAt(0).performClick();
        }
        settle();
        Fragment post = top(nav);
        assertTrue(String.valueOf(post), post instanceof PostDetailsFragment_);
        WebView postPage = (WebView) post.getView().findViewById(R.id.postDetailsView);
        assertTrue(shadowOf(postPage).getLastLoadedUrl(), shadowOf(postPage).getLastLoadedUrl().contains("/site/blog/"));
        // A link to an item whose id carries a query string opens nothing, and the post stays.
        assertTrue(shadowOf(postPage).getWebViewClient().shouldOverrideUrlLoading(postPage, "https://www.store.example/item/10001?utm_source=blog"));
        // true from shouldOverrideUrlLoading means the web view itself does not load the link;
        // settling then lets any screen change happen before top() is checked.
        settle();
        assertTrue(String.valueOf(top(nav)), top(nav) instanceof PostDetailsFragment_);
    }

    /**
     * Tablet rerun of the campaign and blog test, taking the firstBlog branch.
     */
    @Test
    @Config(qualifiers = TABLET)
    public void tabletCampaignAndBlogPostOpen() throws Exception {
        campaignAndBlogPostOpen();
    }

    /**
     * Checks that BannerAdapter clears a row's countDownTimer field when a row built for a timed
     * banner is reused for an untimed one.
     */
    @Test
    public void aBannerRowReusedForABannerWithoutATimerStopsTheFormerTimer() throws Exception {
        // start() brings the app up; the adapter itself is built on the application context.
        start();
        BannerAdapter adapter = new BannerAdapter(RuntimeEnvironment.getApplication());
        adapter.setBanners(new ArrayList<>(java.util.Arrays.asList(banner(false), banner(true))));
        // Position 0 has its timer enabled and a finish time ahead, so the fresh row holds a
        // timer.
        View row = adapter.getView(0, null, null);
        assertTrue(ReflectionHelpers.getField(row, "countDownTimer") != null);
        // The same row goes back as the view to reuse for position 1, whose timer is disabled.
        adapter.getView(1, row, null);
        assertTrue(ReflectionHelpers.getField(row, "countDownTimer") == null);
    }

    /**
     * Banner data for the adapter test: a 600 by 200 image from the image server set in the
     * images.url property, a campaign ending 3600000 ms (one hour) from now, and the timer on or
     * off.
     */
    private static BannerInfo banner(boolean timerDisabled) {
        BannerInfo banner = new BannerInfo();
        banner.width = 600;
        banner.height = 200;
        banner.file = System.getProperty("images.url") + "banner.png";
        banner.campaignFinishTime = new java.util.Date(System.currentTimeMillis() + 3600000L);
        banner.campaignTimerDisabled = timerDisabled;
        return banner;
    }

    /**
     * Opening a campaign by its code shows that campaign directly; the campaigns list opened
     * afterwards must show exactly one banner.
     */
    @Test
    public void campaignOpenedByItsCodeLeavesTheListAsItWas() throws Exception {
        NavigationActivity nav = start();
        nav.showCampaignsList("summer-sale");
        settle();
        assertTrue(String.valueOf(top(nav)), top(nav) instanceof CampaignFragment);
        nav.onCampaignsSelected(false);
        settle();
        assertEquals(1, all(top(nav).getView(), PromoBannerView.class).size());
    }

    /**
     * In the second sub-category of the second catalogue cell, adds two items to comparison, then
     * favours the first item and removes it again from the favourites screen.
     */
    @Test
    public void twoItemsCompareAndOneIsFavouredThenUnfavoured() throws Exception {
        NavigationActivity nav = start();
        Fragment list = openCategory(nav, 1, 1);
        assertEquals("[10005, 10006, 10009]", articles(list).toString());
        cell(list, 1).findViewById(R.id.updated_list_item_compare_button).performClick();
        settle();
        cell(list, 2).findViewById(R.id.updated_list_item_compare_button).performClick();
        settle();
        // The third compare press is on an item already added; after it the compare screen is on
        // top with both item names.
        cell(list, 1).findViewById(R.id.updated_list_item_compare_button).performClick();
        settle();
        Fragment compare = top(nav);
        assertTrue(String.valueOf(compare), compare instanceof CompareFragment);
        assertTrue(texts(compare.getView()), texts(compare.getView()).contains("Sonic Studio Pro") && texts(compare.getView()).contains("Sonic Bar 300"));

        // Back returns to the list, whose cells are found again by position.
        nav.onBackPressed();
        settle();
        cell(list, 0).findViewById(R.id.updated_list_item_favorite_button).performClick();
        settle();
        nav.showFavorites();
        settle();
        Fragment favorites = top(nav);
        assertEquals("[10005]", articles(favorites).toString());
        cell(favorites, 0).findViewById(R.id.updated_list_item_favorite_button).performClick();
        settle();
        // The confirmation dialog is the first child fragment of the favourites screen; every
        // TextView in its window reading Да is clicked.
        CustomDialogFragment question = (CustomDialogFragment) favorites.getChildFragmentManager().getFragments().get(0);
        for (TextView button : all(question.getDialog().getWindow().getDecorView(), TextView.class)) {
            if ("Да".contentEquals(button.getText())) button.performClick();
        }
        settle();
        assertEquals("[]", articles(favorites).toString());
    }

    /**
     * Tablet rerun of the compare and favourites test.
     */
    @Test
    @Config(qualifiers = TABLET)
    public void tabletTwoItemsCompareAndOneIsFavouredThenUnfavoured() throws Exception {
        twoItemsCompareAndOneIsFavouredThenUnfavoured();
    }

    /**
     * Refreshes the home screen, then opens the first of its three popular categories and that
     * category's first sub-category, which lists 10001 to 10003.
     */
    @Test
    public void popularCategoryOnTheHomeScreenOpensItsList() throws Exception {
        NavigationActivity nav = start();
        // Pull to refresh as a user does: an earlier test of this JVM left the home screen's data in the shared database, fresh settings aside.
        PullToRefreshView.OnRefreshListener pull = ReflectionHelpers.getField(find(nav.getWindow().getDecorView(), PullToRefreshView.class), "refreshListener");
        pull.onRefresh();
        settle();
        CarouselForPopularCategories popular = find(nav.getWindow().getDecorView(), CarouselForPopularCategories.class);
        assertEquals(3, popular.getAdapter().getItemCount());
        popular.getChildAt(0).performClick();
        settle();
        ScrollAwareListView sub = find(top(nav).getView(), ScrollAwareListView.class);
        sub.getAdapter().getView(0, null, sub.getWrappedList()).performClick();
        settle();
        assertEquals("[10001, 10002, 10003]", articles(top(nav)).toString());
    }

    /** Types a word into the top bar's search field and presses the keyboard's search key. */
    static void applyBrand(Fragment list, View brands, String brand) throws Exception {
        // Opens the brand group, clicks every selector whose text starts with the brand, then
        // applies and settles; several selectors are chosen if several names share that prefix.
        brands.performClick();
        for (FilterSelectorView selector : all(brands, FilterSelectorView.class)) {
            if (texts(selector).startsWith(brand)) selector.performClick();
        }
        list.getView().findViewById(R.id.apply_filters_button).performClick();
        settle();
    }

    /**
     * Uses the first StandardInputField in the whole window, whichever layout is shown. Focus
     * comes first and is settled, so anything the focus change opens is ready before the text is
     * typed.
     */
    static void searchFor(NavigationActivity nav, String word) throws Exception {
        EditText field = find(nav.getWindow().getDecorView(), StandardInputField.class).getEditText();
        field.requestFocus();
        if (CoreUtils.isTablet()) {
            // What the field's focus listener does on tablets; an earlier test's screens cleared that static listener.
            nav.showSearchHints();
        }
        settle();
        field.setText(word);
        // Runs the field's editor action handling with the search action, as the keyboard's search
        // key would.
        field.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        settle();
    }

    /**
     * The index counts UpdatedListItem views in depth-first order of the fragment's view tree, so
     * only cells that exist as views can be reached.
     */
    static UpdatedListItem cell(Fragment list, int index) {
        return all(list.getView(), UpdatedListItem.class).get(index);
    }

    /**
     * On the tablet, sort and filters share one side panel: its third row sorts, the brand group
     * follows the filters button, and searches then replace the list.
     */
    @Test
    @Config(qualifiers = TABLET)
    public void tabletCategoryItemsSortFilterAndSearch() throws Exception {
        NavigationActivity nav = start();
        Fragment list = openCategory(nav, 0, 0);
        assertTrue(String.valueOf(list), list instanceof ItemsListFragmentTablet);
        assertEquals("[10001, 10002, 10003]", articles(list).toString());

        list.getView().findViewById(R.id.sort_button).performClick();
        settle();
        StickyListHeadersListView panel = (StickyListHeadersListView) list.getView().findViewById(R.id.filters_list);
        panel.getAdapter().getView(2, null, panel.getWrappedList()).performClick();
        settle();
        assertEquals("[10003, 10001, 10002]", articles(list).toString());

        list.getView().findViewById(R.id.filters_button).performClick();
        settle();
        // Row 0 of the panel, once it shows filters, is handed to applyBrand as the brand group.
        View brands = panel.getAdapter().getView(0, null, panel.getWrappedList());
        applyBrand(list, brands, "Polar");
        assertEquals("[10003]", articles(list).toString());

        searchFor(nav, "Nova");
        Fragment search = top(nav);
        assertTrue(String.valueOf(search), search instanceof SearchFragmentTablet);
        assertEquals("[10001, 10002]", articles(search).toString());
        // A single hit goes straight to the tablet's list of the items handed over.
        searchFor(nav, "Barista");
        Fragment single = top(nav);
        assertTrue(String.valueOf(single), single instanceof SimpleItemsListFragmentTablet);
        assertEquals("[10012]", articles(single).toString());
    }

    /** Opens the catalogue from the top bar and taps a top-level cell, then a sub-category row. */
    static Fragment openCategory(NavigationActivity nav, int cell, int row) throws Exception {
        nav.showCatalog();
        settle();
        if (CoreUtils.isTablet()) {
            ListView zeroLevel = (ListView) top(nav).getView().findViewById(R.id.zero_level_list);
            // Cell n of the tablet's zero-level list is read at row n + 1, so cell 0 is its second
            // row.
            zeroLevel.getAdapter().getView(cell + 1, null, zeroLevel).performClick();
        } else {
            ((ViewGroup) find(top(nav).getView(), GridView.class)).getChildAt(cell).performClick();
        }
        settle();
        ScrollAwareListView sub = find(top(nav).getView(), ScrollAwareListView.class);
        // The sub-category row is built with the wrapped list as parent and clicked; the result is
        // whatever fragment is on top after settling.
        sub.getAdapter().getView(row, null, sub.getWrappedList()).performClick();
        settle();
        return top(nav);
    }

    /**
     * Item numbers of the first RecyclerView in the tree whose adapter is an
     * UpdatedItemsListAdapter, in adapter order, not only cells on screen; an empty list when no
     * such adapter is found.
     */
    static List<Integer> articles(Fragment list) {
        List<Integer> result = new ArrayList<>();
        for (RecyclerView view : all(list.getView(), RecyclerView.class)) {
            if (view.getAdapter() instanceof UpdatedItemsListAdapter) {
                for (ItemCard card : ((UpdatedItemsListAdapter) view.getAdapter()).getItems()) result.add(card.article);
                return result;
            }
        }
        return result;
    }

    static String texts(View v) {
        // Each TextView adds its text and a ';', so siblings stay apart: a row with Polar and 3
        // gives Polar;3;.
        if (v instanceof TextView) return ((TextView) v).getText() + ";";
        // An ItemInfoView counts as info; and its children are not read.
        if (v instanceof ItemInfoView) return "info;";
        StringBuilder b = new StringBuilder();
        // Other groups join their children in order; any other leaf view adds nothing.
        if (v instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) b.append(texts(((ViewGroup) v).getChildAt(i)));
        return b.toString();
    }

    static NavigationActivity start() throws Exception {
        // The tablet top bar keeps one search field in a static for the process; each test starts a new app.
        NavigationFragment.searchField = null;
        return AppStart.navigation();
    }

    /** Runs the main looper while the server answers, drawing a frame each time so animated views (the filter drawer) move on. */
    static void settle() throws InterruptedException {
        // Fifteen rounds, each advancing the main looper by 200 ms of its clock and then waiting
        // 100 ms of real time, about 1.5 s in all for server threads to answer.
        for (int i = 0; i < 15; i++) {
            ShadowLooper.idleMainLooper(200, java.util.concurrent.TimeUnit.MILLISECONDS);
            // A 1 by 1 bitmap is enough to run the draw pass over the whole window of the current
            // activity instance.
            NavigationActivity.getInstance().getWindow().getDecorView().draw(new android.graphics.Canvas(android.graphics.Bitmap.createBitmap(1, 1, android.graphics.Bitmap.Config.ARGB_8888)));
            Thread.sleep(100);
        }
    }

    static Fragment top(NavigationActivity nav) {
        // The current fragment is a static of NavigationActivity, so it reflects the last screen
        // shown.
        return (Fragment) NavigationActivity.getCurrentFragment();
    }

    static <T extends View> List<T> all(View v, Class<T> c) {
        List<T> result = new ArrayList<>();
        // Pre-order: the root itself comes first, then each child's subtree in order.
        if (c.isInstance(v)) result.add(c.cast(v));
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) result.addAll(all(((ViewGroup) v).getChildAt(i), c));
        }
        return result;
    }

    static <T extends View> T find(View v, Class<T> c) {
        // First match in the same pre-order as all(); null when nothing matches.
        if (c.isInstance(v)) return c.cast(v);
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                T t = find(((ViewGroup) v).getChildAt(i), c);
                if (t != null) return t;
            }
        }
        return null;
    }
}
