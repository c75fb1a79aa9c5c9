/*
 * Lists current campaigns as banners, using PromoDataModel as the data source and BannerAdapter
 * for the rows. onViewCreated shows cached banners at once and starts a load. If setCampaignCode
 * was called first, it reloads instead and waits for fresh data. onDataChanged either opens the
 * banner that matches the pending code or shows only banners whose finish time is after the
 * current second. Loading errors swap the list for an empty-state text. The model's listener is
 * cleared in onDestroyView, so later callbacks do not reach destroyed views.
 */
package com.brimeto.ui.fragments.campaigns;

import android.content.res.Configuration;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.brimeto.AppContextHolder;
import com.brimeto.R;
import com.brimeto.core.AnalyticsHelper;
import com.brimeto.core.CoreUtils;
import com.brimeto.core.FontManager;
import com.brimeto.core.GoogleTagTracker;
import com.brimeto.core.error.ErrorDescriptor;
import com.brimeto.core.data.catalog.Category;
import com.brimeto.core.data.promo.BannerInfo;
import com.brimeto.core.dataModels.PromoDataModel;
import com.brimeto.ui.activities.NavigationActivity;
import com.brimeto.ui.customViews.CustomListView;
import com.brimeto.ui.customViews.CustomProgressBar;
import com.brimeto.ui.fragments.NavigationFragment;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;

public class CampaignsListFragment extends NavigationFragment implements PromoDataModel.PromoListener, CustomListView.ScrollCallback {

    private static final String TAG = CampaignsListFragment.class.getSimpleName();
    private CustomProgressBar progressBar;

    private BannerAdapter adapter;
    private PromoDataModel promoRepository;
    private CustomListView listView;
    private TextView emptyText;

    /**
     * Set by setCampaignCode and cleared in onResume after the push event is tracked.
     * onViewCreated runs before onResume, so it still sees the flag.
     */
    public  boolean hasPendingCampaign;
    private String campaignCode = null;

    public CampaignsListFragment(){

        if (adapter == null) {
            adapter = new BannerAdapter(AppContextHolder.context);
        }
        promoRepository = new PromoDataModel();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.campaigns_list_fragment, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        CoreUtils.logDebug(TAG, "CampaignListFragment onViewCreated");

        progressBar = (CustomProgressBar)getSelfLayout().findViewById(R.id.empty_view_for_campaign_list_fragment);
        progressBar.setStyleOfIndicator(CustomProgressBar.StyleOfIndicator.BIG);
        listView = (CustomListView)getSelfLayout().findViewById(R.id.campaigns_list_view);
        listView.setAdapter(adapter);
        listView.setAreHeadersSticky(false);
        // The progress bar doubles as the list's empty view, so it shows while the adapter has no
        // rows.
        listView.setEmptyView(progressBar);
        listView.setDelegate(this);

        emptyText = (TextView) getSelfLayout().findViewById(R.id.promoNotFetchedText);
        emptyText.setTypeface(FontManager.loadTypeface(FontManager.Font.Regular));
        // Tablets get 21 dp empty-state text and phones 14 dp.
        if (CoreUtils.isTablet()) {
            emptyText.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 21);
        }
        else {
            emptyText.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 14);
        }

        emptyText = (TextView) getSelfLayout().findViewById(R.id.promoNotFetchedText);
        emptyText.setTypeface(FontManager.loadTypeface(FontManager.Font.Regular));
        ArrayList<BannerInfo> currentBaners;
        // A pending campaign skips the cached banners and reloads, so the code is matched against
        // fresh data in onDataChanged.
        if (hasPendingCampaign && campaignCode != null) {
            CoreUtils.logDebug(TAG, "campaignCode != null");
            promoRepository.setListener(this);
            promoRepository.reloadPromos(false);
        } else {
            // Cached banners are shown before the network load finishes; an empty or null cache
            // leaves the progress bar showing.
            currentBaners = promoRepository.getBanners2(1);

            if (currentBaners != null && !currentBaners.isEmpty()) {
                CoreUtils.logDebug(TAG, "current Update is not empty");
                adapter.setBanners(currentBaners);
            }


            promoRepository.setListener(this);
            promoRepository.loadPromos(false);

        }

    }

    @Override
    public void onResume() {
        super.onResume();
        trackScreen("Акции");
        trackCatalogScreen();

        // Tracked once per pending push, since the flag is cleared right after.
        if (hasPendingCampaign) {
            CoreUtils.logDebug("CampaignListFragment", "Сейчас должен сработать события в GoogleAnalytics");
            AnalyticsHelper.trackEventAndSocial(
                    "Push-уведомления",
                    "Переход к новым акциям",
                    "Переход на экран акций по push-уведомлению"
            );
            hasPendingCampaign = false;
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Clearing the listener stops onDataChanged and onLoadFailed from touching views that were
        // destroyed with the view.
        this.promoRepository.setListener(null);
    }

    @Override
    protected NavigationBarMode setNavigationBarMode() {
        return NavigationBarMode.Overlay;
    }

    @Override
    protected void onOrientationChange(Configuration newConfig) {
        // On tablets a rotation rebinds all rows through getView.
        if (CoreUtils.isTablet() && this.adapter != null) {
            this.adapter.notifyDataSetChanged();
        }
    }

    @Override
    public void onScrollChanged(CustomListView listView_, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
        // Only phones forward list scrolling to the activity.
        if (!CoreUtils.isTablet()) {
            NavigationActivity.getInstance().onListScrolled(firstVisibleItem, visibleItemCount);
        }
    }

    @Override
    public void onDataChanged(boolean isRememberState) {
            ArrayList<BannerInfo> banners = promoRepository.getBanners2(1);
            // A null list leaves the screen as it is, including the progress bar.
            if (banners == null) {
                return;
            }
            for (int i = 0; i < banners.size(); i++) {
                // The destination is set on the BannerInfo objects that the model returned, so it
                // changes those shared objects.
                banners.get(i).destination = BannerInfo.Destination.FIRST_LAUNCH;
            }

            // a campaign requested from a push notification is opened directly
            if (campaignCode != null) {
                // The list is copied so that addAll does not grow the model's own list. Group 1 is
                // searched before group 0, and the first banner matching either campaignCode or
                // actionCategory wins.
                ArrayList<BannerInfo> newBanners = new ArrayList<>(promoRepository.getBanners2(1));
                newBanners.addAll(promoRepository.getBanners2(0));
                BannerInfo bannerAct = null;
                for (int i = 0; i < newBanners.size(); i++) {
                    BannerInfo info = newBanners.get(i);

                    if (info != null && (campaignCode.equals(info.campaignCode) || campaignCode.equals(info.actionCategory))) {
                        bannerAct = info;
                        break;
                    }
                }

                if (bannerAct !=null) {
                    // The code is cleared before opening, so later data changes show the list
                    // instead of reopening the banner. If nothing matches, the code is kept and
                    // the next onDataChanged tries again.
                    campaignCode = null;
                    openBanner(bannerAct);
                    return;
                }
            }

            Date currentDate = new Date();
            Calendar calendar = Calendar.getInstance();
            calendar.setTime(currentDate);
            // Adding zero days leaves the date as it is; the result is simply the current time.
            calendar.add(Calendar.DATE,0);

            String dateConverted = CoreUtils.formatDate(calendar.getTime(), "yyyy-MM-dd'T'HH:mm:ssZ");
            // The format and parse round trip drops the milliseconds from now.
            Date dueDate = CoreUtils.parseDate(dateConverted,"yyyy-MM-dd'T'HH:mm:ssZ");

            ArrayList<BannerInfo> filteredBanners = new ArrayList<>();

                for(int i = 0; i < banners.size(); i++){
                    Date finishDate = banners.get(i).campaignFinishTime;
                    // Only banners with a finish time strictly after now are kept. For example,
                    // with now at 12:00:00, a banner ending at 12:00:00 is dropped and one ending
                    // at 12:00:01 is kept. Banners with a null finish time are dropped too.
                    if(finishDate != null && finishDate.after(dueDate)){
                        filteredBanners.add(banners.get(i));
                    }
                }
            // Both branches hand the filtered list to the adapter, so an empty result clears the
            // old rows while the empty-state text is shown.
            if(!filteredBanners.isEmpty()){
                adapter.setBanners(filteredBanners);
                emptyText.setVisibility(View.GONE);
            } else {
                adapter.setBanners(filteredBanners);
                emptyText.setVisibility(View.VISIBLE);
            }
            progressBar.setVisibility(View.GONE);
    }

    @Override
    public void onLoadFailed(ErrorDescriptor errorDescriptor) {
        // Error code 69 skips the snackbar but still shows the empty state below.
        if(errorDescriptor.errorCode != 69) {
            CoreUtils.showSnackbar("Что-то пошло не так");
        }
        emptyText.setVisibility(View.VISIBLE);
        progressBar.setVisibility(View.GONE);
        // The list is hidden, so only the empty-state text remains.
        listView.setVisibility(View.GONE);
    }

    @Override
    public void onLoaded() {

    }

    /**
     * Must be called before onViewCreated for the reload path and the push tracking to apply.
     */
    public void setCampaignCode(String _campaignCode){
        this.hasPendingCampaign = true;
        campaignCode = _campaignCode;
    }

    private void openBanner(BannerInfo bannerAct) {
        try {
            // A null actionType opens nothing and skips the push event.
            if (bannerAct.actionType != null) {

                AnalyticsHelper.trackEventAndSocial(
                        "Push-уведомления",
                        "Переход к новой акции",
                        "Переход к новой акции по push-уведомлению"
                );
                switch (bannerAct.actionType) {
                    case URL:
                    case RULE:
                        NavigationActivity.getInstance().showCampaignBanner(bannerAct.actionUrl, bannerAct);
                        break;
                    case ITEM:
                        int itemId = 0;
                        // A null or non-numeric actionItem makes parseInt throw, which the outer
                        // catch turns into the error snackbar.
                        itemId = Integer.parseInt(bannerAct.actionItem);
                        NavigationActivity.getInstance().showItemMinimal(itemId, null, 0, bannerAct.campaignTitle, "Main");
                        break;
                    case PAGE_WITH_ITEMS:
                        Category destination = new Category();
                        // A Category holding only the id and the title is enough to open the item
                        // list.
                        destination.id = bannerAct.actionCategory;
                        destination.title = bannerAct.campaignTitle;
                        NavigationActivity.getInstance().showItemsList(destination, null, true, false);
                        break;
                    default:
                        break;
                }
            }
        }catch (Exception e){
            CoreUtils.showSnackbar("Что-то пошло не так");
        }
    }
    private void trackCatalogScreen() {
        // Shares the inherited flag with any other one-time event in the fragment, so the catalog
        // event is sent at most once per instance.
        if (!dataForGoogleTagWasSended) {
            GoogleTagTracker.getInstance().sendScreenEvent(
                    "PromoCatalog",
                    "InfoPage",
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
                    null);

            dataForGoogleTagWasSended = true;
        }
    }

}
