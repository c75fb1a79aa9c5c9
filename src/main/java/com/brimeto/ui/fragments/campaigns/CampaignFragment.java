/*
 * Shows a campaign's web page in a WebView with a back button and an open-in-browser button.
 * setBanner must be called before the view is created, because onViewCreated reads the url and
 * shows an error label instead of the page when it is null. The page loads with a client query
 * parameter. After every page finishes, the progress bar is hidden and a script hides elements
 * with two class names. onResume sends the screen view and a one-time promo view event for the
 * banner. The browser button asks for confirmation and then hands the url to an ACTION_VIEW
 * intent.
 */
package com.brimeto.ui.fragments.campaigns;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.CompoundButton;
import android.widget.TextView;

import com.brimeto.R;
import com.brimeto.core.CoreUtils;
import com.brimeto.core.FontManager;
import com.brimeto.core.GoogleTagTracker;
import com.brimeto.core.data.promo.BannerInfo;
import com.brimeto.ui.activities.NavigationActivity;
import com.brimeto.ui.customViews.CustomProgressBar;
import com.brimeto.ui.fragments.CustomDialogFragment;
import com.brimeto.ui.fragments.NavigationFragment;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public class CampaignFragment  extends NavigationFragment implements CustomDialogFragment.CustomDialogListener {

    private static final String TAG = CampaignFragment.class.getSimpleName();

    private CustomProgressBar progressBar;
    private WebView webView;
    private String url;
    private BannerInfo banner;
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.campaign_fragment, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        progressBar = (CustomProgressBar)getSelfLayout().findViewById(R.id.load_view_for_comments_list);
        webView = (WebView)getSelfLayout().findViewById(R.id.webview_for_text_action);

        CoreUtils.disableOverScroll(this.webView);

        // With no url the WebView is never configured or loaded; only the error label is shown.
        if(url == null) {
            showErrorView();
            return;
        }
        WebSettings s = webView.getSettings();
        // JavaScript must stay enabled, because the script injected in onPageFinished depends on
        // it.
        s.setJavaScriptEnabled(true);
        s.setSaveFormData(true);
        s.setJavaScriptCanOpenWindowsAutomatically(false);
        s.setBuiltInZoomControls(true);
        s.setLoadWithOverviewMode(true);
        s.setUseWideViewPort(true);
        s.setDisplayZoomControls(false);

        webView.setWebChromeClient(new WebChromeClient());
        webView.setWebViewClient(new WebViewClient() {

            // Runs after every page load, including pages reached by tapping links, so the hiding
            // script is applied to each of them.
            public void onPageFinished(WebView view, String url) {
                progressBar.setVisibility(View.INVISIBLE);

                // An initial scale of 1 percent together with overview mode and wide viewport
                // makes the page open zoomed out.
                webView.setInitialScale(1);

                /**
                 * Hides page elements not meant for the app and the smart banner.
                 */
                String css = "javascript:(function(){" +
                        "var elements = document.getElementsByClassName(\"hide-on-iphone-app\");" +
                        "for(var i = 0; i < elements.length; i++){" +
                        "elements[i].hidden=true;" +
                        "}" +
                        "var banner = document.getElementsByClassName(\"js_smartbanner\");" +
                        "for(var i = 0; i < banner.length; i++){" +
                        "banner[i].hidden = true;" +
                        "}" +
                        "})()";
                // Loading a javascript: url runs the script in the page that is already shown
                // instead of leaving it.
                webView.loadUrl(css);



            }
            // Returning false lets the WebView load the link itself. The progress bar shown here
            // is hidden again in onPageFinished.
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                progressBar.setVisibility(View.VISIBLE);
                return false;
            }
        });

        webView.setInitialScale(1);

        // An empty url skips loading, which leaves the progress bar visible. A url that already
        // has a query gets client=tablet or client=smartphone added after its existing parameters.
        if (url != null && !url.isEmpty()) {
            Uri uri = Uri.parse(url)
                    .buildUpon()
                    .appendQueryParameter("client", (CoreUtils.isTablet()) ? "tablet" : "smartphone")
                    .build();
            this.webView.loadUrl(uri.toString());
        }
    }
    private void showErrorView(){
        TextView errorLabel = (TextView)getSelfLayout().findViewById(R.id.error_url);
        errorLabel.setTypeface(FontManager.loadTypeface(FontManager.Font.Regular));
        this.webView.setVisibility(View.GONE);
        this.progressBar.setVisibility(View.INVISIBLE);
        errorLabel.setVisibility(View.VISIBLE);
    }

    @Override
    public void onResume() {
        super.onResume();

        // With a null banner neither the screen nor the promo view is tracked.
        if(banner != null) {
            trackScreen("Детали акции | " + banner.campaignTitle);
            ArrayList<BannerInfo> promoViews = new ArrayList<>();
            promoViews.add(banner);
            trackPromoView(promoViews);
        }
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
    protected View getRightItem() {
        return null;
    }

    @Override
    protected View getSecondRightItem() {
        // The button is disabled when there is no url, and the click handler checks the url again
        // before opening the dialog.
        View view = this.buildOpenInBrowserButton();
        if(this.url == null) {
            view.setEnabled(false);
        }
        view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (url != null) {
                    showOpenInBrowserDialog();
                }
            }
        });
        return view;
    }

    private void showOpenInBrowserDialog(){
        CustomDialogFragment fragment = new CustomDialogFragment();

        fragment.setShowNegativeButton(true);
        fragment.setShowPositiveButton(true);
        fragment.setPositiveButtonText("Да");
        fragment.setNegativeButtonText("Нет");
        fragment.setTitle("Вы хотите перейти во внешний браузер?");
        fragment.setListener(this);

        // Shown with the child fragment manager, so this fragment receives the dialog callbacks
        // through setListener.
        fragment.show(this.getChildFragmentManager(), "");
    }
    @Override
    public void positiveButtonClicked(CustomDialogFragment fragment) {
        fragment.dismiss();
        // Only reachable through the dialog, which opens only when url is non-null, so parsing
        // here always has a url.
        Intent intent = new Intent(Intent.ACTION_VIEW, android.net.Uri.parse(url));
        startActivity(intent);
    }

    @Override
    public void negativeButtonClicked(CustomDialogFragment fragment) {
        fragment.dismiss();
    }

    @Override
    public void negativeThirdButtonClicked(CustomDialogFragment fragment) {

    }

    @Override
    public void checkBoxIsChanged(CompoundButton buttonView, boolean isCeked) {

    }
    /**
     * Cancelling the dialog dismisses it in the same way as the negative button.
     */
    @Override
    public void fragmentCancelled(CustomDialogFragment fragment) {
        fragment.dismiss();
    }

    @Override
    public void customViewClicked(CustomDialogFragment fragment, View view) {

    }


    /**
     * Both values are read in onViewCreated, getSecondRightItem and onResume, so this must be
     * called before the fragment's view is created.
     */
    public void setBanner(BannerInfo banner, String url){
        this.banner = banner;
        this.url = url;
    }
    private void trackPromoView(ArrayList<BannerInfo> promoViews) {
        // dataForGoogleTagWasSended comes from NavigationFragment and limits the promo event to
        // one send per fragment instance, even if onResume runs again.
        if(!dataForGoogleTagWasSended) {
            Map<String, Object> venraPromoViewInfo = new HashMap<>();
            if (promoViews != null) {
                venraPromoViewInfo.put("promoView", promoViews);
            }
            // onResume always passes a non-null list, so the map has its one entry and the event
            // is sent.
            if (!venraPromoViewInfo.keySet().isEmpty()) {
                GoogleTagTracker.getInstance().sendScreenEvent(
                        "PromoPage",
                        "PromoPage",
                        null,
                        null,
                        null,
                        null,
                        null,
                        null,
                        null,
                        null,
                        null,
                        null,
                        null,
                        null,
                        venraPromoViewInfo);
            }
            // The flag is set even when nothing was sent, so a null list also uses up the one
            // send.
            dataForGoogleTagWasSended = true;
        }
    }
}
