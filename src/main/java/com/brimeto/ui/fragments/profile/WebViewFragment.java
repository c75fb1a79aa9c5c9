/*
 * Shows a web page in a WebView behind a progress bar, then runs a script that hides some page
 * elements before revealing the content. Callers set the URL with setPageUrl before the view is
 * created, because onViewCreated loads nothing when the URL is null or empty. setScreenName stores
 * the name used for tracking and the title, and builds the script that PageFinishedClient runs
 * after each finished page other than about:blank.
 */
package com.brimeto.ui.fragments.profile;

import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.ValueCallback;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.brimeto.R;
import com.brimeto.core.CoreUtils;
import com.brimeto.ui.activities.NavigationActivity;
import com.brimeto.ui.customViews.CustomProgressBar;
import com.brimeto.ui.fragments.NavigationFragment;

public class WebViewFragment extends NavigationFragment
{
    private static final String TAG = WebViewFragment.class.getSimpleName();

    private CustomProgressBar progressBar;
    private WebView webView;
    private String pageUrl;
    private String screenName;
    private String pageScript;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        // On tablets the right panel is hidden as soon as this screen's view is being created.
        if (CoreUtils.isTablet())
        {
            NavigationActivity.getInstance().hideRightPanel();
        }

        return inflater.inflate(R.layout.web_view_fragment, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState)
    {
        super.onViewCreated(view, savedInstanceState);

        this.progressBar = (CustomProgressBar) this.getSelfLayout().findViewById(R.id.progress_bar);
        this.webView = (WebView) this.getSelfLayout().findViewById(R.id.delivery_web_view);
        CoreUtils.disableOverScroll(this.webView);

        // Settings, the client and the load are applied only when a URL is present; otherwise the
        // web view stays unconfigured.
        if ((this.pageUrl != null) && !this.pageUrl.isEmpty())
        {
            WebSettings webSettings = this.webView.getSettings();
            webSettings.setJavaScriptEnabled(true);
            webSettings.setLoadWithOverviewMode(true);
            webSettings.setUseWideViewPort(true);
            webSettings.setDisplayZoomControls(false);
            // Sends a fixed iPhone browser user agent in place of the WebView default.
            webSettings.setUserAgentString("Mozilla/5.0 (iPhone; U; CPU like Mac OS X; en) AppleWebKit/420+ (KHTML, like Gecko) Version/3.0 Mobile/1A543a Safari/419.3");
            // A 1 percent initial scale, together with overview mode and the wide viewport, lets
            // the page start zoomed out to fit its width.
            this.webView.setInitialScale(1);
            // LOAD_NO_CACHE means every load fetches the page again instead of using cached
            // copies.
            this.webView.getSettings().setCacheMode(WebSettings.LOAD_NO_CACHE);
            this.webView.setWebViewClient(new PageFinishedClient());

            // Hardware layers are used from KitKat on, and software layers on older releases.
            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.KITKAT)
            {
                this.webView.setLayerType(View.LAYER_TYPE_HARDWARE, null);
            }
            else
            {
                this.webView.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
            }

            if ((this.pageUrl != null) && !this.pageUrl.isEmpty())
            {
                Uri.Builder builder = Uri.parse(this.pageUrl).buildUpon();
                // Appends a client parameter and keeps any existing query; on a phone,
                // ".../delivery" becomes ".../delivery?client=smartphone".
                builder.appendQueryParameter("client", (CoreUtils.isTablet()) ? "tablet" : "smartphone");
                Uri pageUri = builder.build();
                this.webView.loadUrl(pageUri.toString());
            }
        }
    }

    @Override
    public void onResume()
    {
        super.onResume();
        if (this.screenName != null)
        {
            trackScreen(this.screenName);
        }
    }

    @Override
    protected NavigationFragment.NavigationBarMode setNavigationBarMode()
    {
        return NavigationFragment.NavigationBarMode.TopView;
    }

    @Override
    protected View getLeftItem()
    {
        return this.buildBackButton();
    }

    @Override
    protected View getCenterItem()
    {
        // No screen name shows the logo. The product-card delivery name is shortened to the
        // delivery title. Any other name is shown as it is.
        return (this.screenName != null) ? ("Карточка товара | Доставка".equalsIgnoreCase(this.screenName)) ? this.buildTextView("Доставка") : this.buildTextView(this.screenName) : this.buildCenterLogo();
    }

    @Override
    protected View getRightItem()
    {
        return null;
    }

    @Override
    protected View getSecondRightItem()
    {
        return null;
    }

    public void setScreenName(String screen)
    {
        this.screenName = screen;
        // Hides every element with either of two class names and, only for the product-card
        // delivery screen, the pickup blocks as well.
        this.pageScript = "javascript:("
                + "function(){"
                + "var elements = document.getElementsByClassName(\"hide-on-iphone-app\");"
                + "for(var i = 0; i < elements.length; i++){"
                + "elements[i].hidden=true;"
                + "}"
                + "var banner = document.getElementsByClassName(\"js_smartbanner\");"
                + "for(var i = 0; i < banner.length; i++){"
                + "banner[i].hidden = true;"
                + "}"
                + ((("Карточка товара | Доставка".equalsIgnoreCase(this.screenName)) ? "var pickup = document.getElementsByClassName(\"pickup__block\");for(var i = 0; i < pickup.length; i++){pickup[i].hidden = true;}" : ""))
                + "})()";
    }

    public void setPageUrl(String url)
    {
        this.pageUrl = url;
    }

    private class PageFinishedClient extends WebViewClient
    {
        @Override
        public void onPageFinished(WebView view, String url)
        {
            super.onPageFinished(view, url);
            // about:blank loads are skipped, so the script and the reveal run only for real pages.
            if (!"about:blank".equals(url))
            {
                // Before KitKat the script runs as a javascript: URL and the content is shown at
                // once. From KitKat on, evaluateJavascript shows it only in the callback, after
                // the script has run.
                if (android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.KITKAT)
                {
                    webView.loadUrl(pageScript);
                    this.showContent();
                }
                else
                {
                    webView.evaluateJavascript(pageScript,
                            new ValueCallback()
                            {
                                @Override
                                public void onReceiveValue(Object value)
                                {
                                    logValue((String) value);
                                }

                                public void logValue(String value)
                                {
                                    CoreUtils.logDebug(TAG, "value is " + value);
                                    showContent();
                                }
                            });
                }
            }
        }

        /**
         * Swaps the progress bar for the web view; it is called after each finished real page.
         */
        private void showContent()
        {
            progressBar.setVisibility(View.GONE);
            webView.setVisibility(View.VISIBLE);
        }
    }
}
