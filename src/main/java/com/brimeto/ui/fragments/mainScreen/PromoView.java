/*
 * Fragment that shows a single promo banner image. The banner must be given through setBanner
 * before the view is created, as BannerPagerAdapter does. onViewCreated loads the image URL and
 * attaches a click handler. On a click the handler logs analytics, records the click through
 * trackClick, and then navigates according to the banner's action type.
 */
package com.brimeto.ui.fragments.mainScreen;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.brimeto.R;
import com.brimeto.core.AnalyticsHelper;
import com.brimeto.core.GoogleTagTracker;
import com.brimeto.core.data.catalog.Category;
import com.brimeto.core.data.promo.BannerInfo;
import com.brimeto.ui.activities.NavigationActivity;
import com.brimeto.ui.customViews.MMPhotoView;
import com.brimeto.ui.fragments.BaseFragment;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class PromoView extends BaseFragment {

    private MMPhotoView promoImage;
    /**
     * May be null; then no image is loaded and clicks do nothing.
     */
    private BannerInfo banner;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.promo_view, container, false);
        return view;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        promoImage = (MMPhotoView) getSelfLayout().findViewById(R.id.promo_view_image);
        if(banner != null)
            promoImage.setImageURL(banner.file);
        promoImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(banner != null) {
                    AnalyticsHelper.trackEventAndSocial("Promo", "Banner", banner.campaignTitle);
                    trackClick(banner);
                    if(banner != null && banner.actionType != null) {
                        // ITEM parses actionItem as an integer, so a non-numeric value throws
                        // NumberFormatException. PAGE_WITH_ITEMS builds a Category from
                        // actionCategory and the campaign title. URL and RULE both open
                        // showCampaignBanner with actionUrl. Any other value does nothing.
                        switch (banner.actionType) {
                            case ITEM:
                                int item = Integer.valueOf(banner.actionItem);
                                NavigationActivity.getInstance().showItemMinimal(item, null, 0, banner.campaignTitle, "Main");
                                break;
                            case PAGE_WITH_ITEMS:
                                Category category = new Category();
                                category.id = banner.actionCategory;
                                category.title = banner.campaignTitle;
                                NavigationActivity.getInstance().showItemsList(category, null, true, false);
                                break;
                            case URL:
                                NavigationActivity.getInstance().showCampaignBanner(banner.actionUrl, banner);
                                break;
                            case RULE:
                                NavigationActivity.getInstance().showCampaignBanner(banner.actionUrl, banner);
                                break;
                        }
                    }
                }
            }
        });
    }

    public void setBanner(BannerInfo banner) {
        this.banner = banner;
    }

    /**
     * Wraps the banner in a one-element list under the "promoClick" key and sends it with the
     * category, action and label of the click and the "Main" screen name. The other positional
     * arguments are passed as null.
     */
    private void trackClick(BannerInfo banner) {
        List<BannerInfo> promoClick = new ArrayList<BannerInfo>();
        promoClick.add(banner);
        Map<String, Object> l = new HashMap<String, Object>();
        l.put("promoClick", promoClick);

        GoogleTagTracker gt = GoogleTagTracker.getInstance();
        gt.sendOwoxEvent(
                "Interactions",
                "click",
                "banner",
                null,
                null,
                null,
                "Main",
                null,
                null,
                null,
                null,
                null,
                null,
                l);
    }
}
