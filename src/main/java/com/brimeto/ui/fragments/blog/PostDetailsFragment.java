/*
 * Shows one blog post in a WebView and turns taps on store links inside it into in-app navigation.
 * setBlogItem must run before the views are bound, because setupWebView reads postUrl and the web
 * view client's constructor reads blogItem. PostDetailsWebViewClient sorts each tapped URL into
 * item, catalog, search or external. Item and search links navigate at once, catalog links go
 * through CatalogDataModel, which answers through categoryHasBeenFound, and external links are
 * handed to another app. All these paths share the navigationStarted flag, so one bound view
 * starts at most one navigation.
 */
package com.brimeto.ui.fragments.blog;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.webkit.ValueCallback;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;

import com.brimeto.R;
import com.brimeto.core.CoreUtils;
import com.brimeto.core.GoogleTagTracker;
import com.brimeto.core.data.blog.BlogItem;
import com.brimeto.core.data.catalog.Category;
import com.brimeto.core.dataModels.CatalogDataModel;
import com.brimeto.ui.activities.NavigationActivity;
import com.brimeto.ui.customViews.CustomProgressBar;
import com.brimeto.ui.fragments.NavigationFragment;

import java.io.UnsupportedEncodingException;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLDecoder;
import java.util.Calendar;
import java.util.StringTokenizer;
import java.util.TimeZone;

import org.androidannotations.annotations.AfterViews;
import org.androidannotations.annotations.EFragment;
import org.androidannotations.annotations.ViewById;

/**
 * The subclass PostDetailsFragment_ inflates this layout, binds webView and progressBar, and then
 * calls setupWebView each time the view is created.
 */
@EFragment(R.layout.post_details_fragment)
public class PostDetailsFragment extends NavigationFragment implements CatalogDataModel.CategoryListener {

    /**
     * Holds the navigation bar title label built in getCenterItem.
     */
    private TextView centerTitleView;
    /**
     * Takes the simple name of the binding subclass PostDetailsFragment_, not of this class.
     */
    private static final String TAG = PostDetailsFragment_.class.getSimpleName();
    /**
     * Set from blogItem.link by setBlogItem. It starts empty, so setupWebView configures and loads
     * nothing if no post was given.
     */
    private String postUrl;
    private BlogItem blogItem;
    /**
     * Resolves catalog paths taken from tapped links into Category objects. It is recreated in
     * every setupWebView call, with this fragment as its listener.
     */
    private CatalogDataModel categoryFinder;
    /**
     * Set once a tap has started navigation to an item, a search or a category, so later taps or
     * callbacks don't open a second screen. It is cleared each time the views are set up.
     */
    private boolean navigationStarted;

    /**
     * Bound by the subclass and set to null in its onDestroyView, which is why the client
     * callbacks check it for null.
     */
    @ViewById(R.id.postDetailsView)
    WebView webView;

    @ViewById(R.id.progressBar)
    CustomProgressBar progressBar;

    public PostDetailsFragment() {
        super();
        postUrl = "";
    }
    
    /**
     * Runs after every view binding. The web view is configured, loaded and given its client only
     * when postUrl is non-empty.
     */
    @AfterViews
    void setupWebView() {
        navigationStarted = false;

        // On tablets the right panel is hidden while a post is shown.
        if (CoreUtils.isTablet()) {
            NavigationActivity.getInstance().hideRightPanel();
        }

        categoryFinder = new CatalogDataModel();
        categoryFinder.setCategoryListener(this);

        if (postUrl != null && !postUrl.isEmpty()) {
            // Includes JavaScript into load
            webView.getSettings().setJavaScriptEnabled(true);

            // Fit post image at screen width
            webView.getSettings().setLoadWithOverviewMode(true);
            // A wide viewport combined with overview mode lays the page out at its own width and
            // then zooms out to fit the screen.
            webView.getSettings().setUseWideViewPort(true);
            webView.getSettings().setBuiltInZoomControls(true);

            // Load the post with a mobile user agent
            webView.getSettings().setUserAgentString("Mozilla/5.0 (iPhone; U; CPU like Mac OS X; en) AppleWebKit/420+ (KHTML, like Gecko) Version/3.0 Mobile/1A543a Safari/419.3");
            // The post is fetched from the network rather than from the WebView cache.
            webView.getSettings().setCacheMode(WebSettings.LOAD_NO_CACHE);

            // From API 19 (KitKat) the view draws in a hardware layer; below that it draws in a
            // software layer.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                webView.setLayerType(View.LAYER_TYPE_HARDWARE, null);
            } else {
                webView.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
            }

            if (postUrl != null && !postUrl.isEmpty()) {
                // Adds the device kind to the link. For example, a link ending in /post/1 becomes
                // /post/1?client=smartphone on a phone, and appendQueryParameter uses & if the
                // link already has a query.
                Uri.Builder builder = Uri.parse(postUrl).buildUpon();
                builder.appendQueryParameter("client", CoreUtils.isTablet() ? "tablet" : "smartphone");

                Uri postUri = builder.build();
                webView.loadUrl(postUri.toString());
            }

            // From here on the client handles link taps and reveals the page when it finishes. Its
            // constructor reads blogItem, so the item must already be set.
            webView.setWebViewClient(new PostDetailsWebViewClient());
        }
    }

    @Override
    public void onResume() {
        // blogItem must be set here, since both the screen name and the title read it.
        super.onResume();

        // The screen name is a fixed prefix followed by the post title, and it is sent on every
        // resume.
        trackScreen("\u0411\u043b\u043e\u0433 | \u0414\u0435\u0442\u0430\u043b\u0438 | " + blogItem.title);
        trackPageView();
    }

    @Override
    protected NavigationBarMode setNavigationBarMode() {
        return NavigationBarMode.TopView;
    }

    @Override
    protected View getLeftItem() {
        return buildBackButton();
    }

    @Override
    protected View getSecondLeftItem() {
        return null;
    }

    /**
     * The label shows the post title at 14dp, centred. It reads blogItem, so setBlogItem has to
     * run before the navigation bar is built.
     */
    @Override
    protected View getCenterItem() {
        centerTitleView = (TextView) buildTextViewForBlog(blogItem.title);
        centerTitleView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 14);
        centerTitleView.setGravity(Gravity.CENTER);
        
        return centerTitleView;
    }

    @Override
    protected View getSecondRightItem() {
        return null;
    }

    @Override
    protected View getRightItem() {
        return null;
    }

    /**
     * Call this before the view is created: setupWebView uses the link, and onResume,
     * getCenterItem and the client constructor use the item. A null item throws
     * NullPointerException here.
     */
    @SuppressWarnings("ConstantConditions")
    public void setBlogItem(BlogItem blogItem) {
        this.postUrl = blogItem.link;
        this.blogItem = blogItem;
    }

    /**
     * Class which handle web view activity in custom way
     */
    private class PostDetailsWebViewClient extends WebViewClient {
    
        /**
         * The URL kinds returned by classifyUrl and switched on in shouldOverrideUrlLoading.
         * TYPE_EXTERNAL is the fallback.
         */
        private final int TYPE_ITEM = 0;
        private final int TYPE_CATALOG = 1;
        private final int TYPE_SEARCH = 2;
        private final int TYPE_EXTERNAL = 3;
    
        /**
         * The post's publish time is stored in seconds and multiplied by 1000L for milliseconds.
         * For example, 1500000000 s becomes 1500000000000 ms, read in the default time zone.
         */
        public PostDetailsWebViewClient() {
            super();
    
            publishedCalendar = Calendar.getInstance(TimeZone.getDefault());
            publishedCalendar.setTimeInMillis(blogItem.dateOfPublished * 1000L);
        }
    
        private final Calendar publishedCalendar;
    
        /**
         * Override next method for catching application's url, and go processing them in custom way
         */
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            // Only a URL equal to postUrl is loaded in the web view. Every other URL is handled
            // outside it, and returning true stops the web view from loading it itself.
            if (url.equals(postUrl)) {
                view.loadUrl(url);
            } else {
                switch (classifyUrl(url)) {
                case TYPE_ITEM:
                    openItemUrl(url);
                    break;
                case TYPE_CATALOG:
                    openCatalogUrl(url);
                    break;
                case TYPE_SEARCH:
                    openSearchUrl(url);
                    break;
                case TYPE_EXTERNAL:
                    // Records the outbound click together with its URL before handing it off; the
                    // unused event fields are passed as null.
                    GoogleTagTracker.getInstance().sendOwoxEvent("Interactions",
                                                             "click",
                                                             "goLink",
                                                             url,
                                                             null, null, null, null, null, null, null, null, null, null);
    
                    // Opens the link in any app that handles ACTION_VIEW. If none exists, the
                    // exception is only logged and the tap does nothing.
                    Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                    try {
                        startActivity(intent);
                    } catch (ActivityNotFoundException exception) {
                        exception.printStackTrace();
                    }
                    break;
                default:
                    break;
                }
            }
            
            return true;
        }

        /**
         * This method provide ability to classify inner url by some specific rules and 
         * returns type of url which should be used for current url.
         *  
         * @param url inner url for open
         * @return found type of url
         */
        private int classifyUrl(String url) {
            // A null URL falls through to TYPE_EXTERNAL. Each pattern must match the whole string:
            // https, an m or www host prefix, a path starting with item, catalog or search, and at
            // least one more character. That last character can't be ? ! : , . or ;, so a bare
            // .../item, or a link ending in '.', counts as external.
            if (url != null) {
                if (url.matches("\\(?\\b(https://(m|www).store.example/item)[-A-Za-z0-9+&@#/%?=~_()|!:,.;]*[-A-Za-z0-9+&@#/%=~_()|]")) {
                    return TYPE_ITEM;
                } else if (url.matches("\\(?\\b(https://(m|www).store.example/catalog)[-A-Za-z0-9+&@#/%?=~_()|!:,.;]*[-A-Za-z0-9+&@#/%=~_()|]")) {
                    return TYPE_CATALOG;
                } else if (url.matches("\\(?\\b(https://(m|www).store.example/search)[-A-Za-z0-9+&@#/%?=~_()|!:,.;]*[-A-Za-z0-9+&@#/%=~_()|]")) {
                    return TYPE_SEARCH;
                }
            }
            return TYPE_EXTERNAL;
        }
    
        @Override
        public void onPageFinished(WebView view, String url) {
            super.onPageFinished(view, url);


            // about:blank loads are ignored, and so are pages finishing after the view was
            // destroyed; in those cases the progress bar stays up.
            if (webView != null && !"about:blank".equals(url)) {
                // Below API 19 the script runs as a javascript: URL and the content is shown right
                // away. From API 19, evaluateJavascript is used and the content is shown in the
                // result callback, after the script has run.
                if (Build.VERSION.SDK_INT < 19) {
                    // Hides elements with the class hide-on-iphone-app and the smart banner by
                    // setting their hidden property.
                    webView.loadUrl("javascript:(function(){" +
                                    "var elements = document.getElementsByClassName(\"hide-on-iphone-app\");" +
                                    "for(var i = 0; i < elements.length; i++){" +
                                        "elements[i].hidden=true;" +
                                    "}" +
                                    "var banner = document.getElementsByClassName(\"js_smartbanner\");" +
                                    "for(var i = 0; i < banner.length; i++){" +
                                        "banner[i].hidden = true;" +
                                    "}" +
                                    "})()");

                    showContent();
                } else {
                    webView.evaluateJavascript("javascript:(function(){" +
                                    "var elements = document.getElementsByClassName(\"hide-on-iphone-app\");" +
                                    "for(var i = 0; i < elements.length; i++){" +
                                    "elements[i].hidden=true;" +
                                    "}" +
                                    "var banner = document.getElementsByClassName(\"js_smartbanner\");" +
                                    "for(var i = 0; i < banner.length; i++){" +
                                        "banner[i].hidden = true;" +
                                    "}" +
                                    "})()",
                            new ValueCallback() {
                                @Override
                                public void onReceiveValue(Object o) {
                                    // The script's return value is passed on but not used; only
                                    // its completion matters.
                                    onScriptFinished((String) o);
                                }
                                public void onScriptFinished(String defaultReturn){
                                    showContent();
                                }
                            });
                }
            }
        }

        /**
         * onDestroyView sets both views to null, so a page that finishes after that changes
         * nothing.
         */
        private void showContent() {
            if (progressBar != null && webView != null) {
                progressBar.setVisibility(View.GONE);
                webView.setVisibility(View.VISIBLE);
            }
        }

        /**
         * Opens the item taking its id from the URL part that follows "item".
         *
         * @param url blog item URL as string
         */
        private void openItemUrl(String url) {
            try {
                // Splitting on '/' yields "https:", the host and then the path segments. The loop
                // skips to the "item" segment, and the token after it is the id. For example,
                // .../item/12345/ gives 12345.
                StringTokenizer defaultToken = new StringTokenizer(url, "/");
                String productId = "";

                while (defaultToken.hasMoreTokens() && !productId.equals("item")) {
                    productId = defaultToken.nextToken();
                }

                // Without an "item" segment, or with nothing after it, no navigation happens.
                if (productId.equals("item") && defaultToken.hasMoreTokens()) {
                    productId = defaultToken.nextToken();
    
                    // parseInt runs before the flag is set, so an id that isn't a number (for
                    // example "12345?x=1") throws, is logged, and leaves navigation still
                    // possible.
                    if (!navigationStarted) {
                        int itemId = Integer.parseInt(productId);
                        navigationStarted = true;
                        NavigationActivity.getInstance().showItemMinimal(itemId, null, 0F, "", "MediaGuide");
                    }
                }
            } catch (NullPointerException | NumberFormatException exception) {
                exception.printStackTrace();
            }
        }

        /**
         * Method provide ability to parse url of catalog category and open category directly in catalog module
         * without of showing inner web view application
         * @param url catalog url for open
         */
        private void openCatalogUrl(String url) {
            try {
                // The query string is dropped before splitting. Segments after
                // "catalog" are joined until one contains "filters", e.g.
                // ".../catalog/tv/oled?filters=x" gives "/tv/oled".
                StringTokenizer defaultToken = new StringTokenizer(url.split("\\?")[0], "/?");
                String productId = "";

                // matches("catalog") is a whole-string match, so it is the same test as equals.
                while (defaultToken.hasMoreTokens() && !productId.matches("catalog")) {
                    productId = defaultToken.nextToken();
                }

                // Without a "catalog" segment, or with nothing after it, no lookup is made.
                if (productId.equals("catalog") && defaultToken.hasMoreTokens()) {
                    productId = defaultToken.nextToken();
                    StringBuilder categoryPathBuilder = new StringBuilder();
                    categoryPathBuilder.append("/").append(productId);
                    String categoryPath;

                    while (defaultToken.hasMoreTokens()) {
                        productId = defaultToken.nextToken();

                        if (productId.contains("filters")) {
                            break;
                        }

                        categoryPathBuilder.append("/" + productId);
                    }

                    categoryPath = categoryPathBuilder.toString();
                    // The answer comes back to the fragment through categoryHasBeenFound or
                    // categoryHasntBeenFound.
                    categoryFinder.fetchCategory(categoryPath);
                }
            } catch (NullPointerException exception) {
                exception.printStackTrace();
            }
        }

        /**
         * Method that provides ability to parse url string, fetch query parameter, decode it,
         * and open catalog module with open search catalog view.
         * @param url url that we try to parse
         */
        private void openSearchUrl(String url) {
            try  {
                URL searchUrl = new URL(url);
                String query = searchUrl.getQuery();
                // Takes the value of the "q" parameter, so "q=tv%20set" yields "tv set". A URL
                // with no query or no "q" parameter throws NullPointerException, which is only logged.
                String nameQuery = null;
                // Only the first q parameter counts. The prefix includes '=', so a parameter such
                // as "qq=" does not match.
                for (String param : query.split("&")) {
                    if (param.startsWith("q=")) {
                        nameQuery = param.substring(2);
                        break;
                    }
                }
                // URLDecoder also turns '+' into a space, so q=tv+set yields "tv set" as well.
                String searchQuery = URLDecoder.decode(nameQuery, "UTF-8");

                // As with item links, only the first navigation for this view is started.
                if (!navigationStarted) {
                    navigationStarted = true;
                    NavigationActivity.getInstance().showSearch(searchQuery);
                }
            } catch (MalformedURLException | UnsupportedEncodingException | NullPointerException exception) {
                exception.printStackTrace();
            }
        }

        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            super.onPageStarted(view, url, favicon);
        }
    }

    @Override
    public void categoryHasBeenFound(Category category) {
        // Called by categoryFinder after openCatalogUrl. It opens the category's item list unless
        // an item or search screen was already started.
        if (!navigationStarted) {
            navigationStarted = true;
            NavigationActivity.getInstance().showItemsList(category, null, true, false);
        }
    }

    /**
     * A path that matches no category is ignored, so the user stays on the post.
     */
    @Override
    public void categoryHasntBeenFound() {
    }
    
    private void trackPageView() {
        // Track page view if data for tag was not sent yet.
        if (!dataForGoogleTagWasSended) {
            // Sends the info-page screen event; the fields it doesn't use are passed as null.
            GoogleTagTracker.getInstance().sendScreenEvent("MediaArticle",
                                                           "InfoPage",
                                                           null,
                                                           null,
                                                           null, null, null, null, null, null, null, null, null, null, null);
            // The flag lives in the base fragment, so later resumes of this fragment send only the
            // named screen, not this event again.
            dataForGoogleTagWasSended = true;
        }
    }
}
