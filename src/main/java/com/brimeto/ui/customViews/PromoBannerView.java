/*
 * Renders one promo campaign banner: an image scaled to the screen width, an optional short
 * description and a countdown row. setImageForBanner sizes the image and installs a click handler
 * that sends analytics and then navigates according to the banner's action type. The countdown
 * needs setValueOfTimer before startTimer. cancelTimer, which also runs on detach, stops the
 * countdown and allows a later restart.
 */
package com.brimeto.ui.customViews;

import android.content.Context;
import android.os.CountDownTimer;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.brimeto.R;
import com.brimeto.core.AnalyticsHelper;
import com.brimeto.core.CoreUtils;
import com.brimeto.core.GoogleTagTracker;
import com.brimeto.core.FontManager;
import com.brimeto.core.data.catalog.Category;
import com.brimeto.core.data.promo.BannerInfo;
import com.brimeto.ui.activities.NavigationActivity;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

public class PromoBannerView extends RelativeLayout {

    private static final String TAG = PromoBannerView.class.getSimpleName();
    private TextView shortDescriptionText;
    private TextView secondRowText;
    private RelativeLayout clickableContainer;
    private MMPhotoView bannerImage;
    /**
     * Null while no countdown runs; startTimer creates it once and cancelTimer clears it.
     */
    private PromoCountDownTimer countDownTimer = null; //значение по умолчанию
    /**
     * Countdown length in milliseconds; it must be set before startTimer.
     */
    private long timerValue;


    public PromoBannerView(Context context) {

        super(context);
        initViews();

    }

    private void initViews() {

        LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        inflater.inflate(R.layout.campaigns_list_item, this, true);
        bannerImage = (MMPhotoView) findViewById(R.id.container_for_banners);
        secondRowText = (TextView) findViewById(R.id.second_row_of_campaign);
        secondRowText.setTypeface(FontManager.getTypeface(FontManager.Font.Light));
        shortDescriptionText = (TextView) findViewById(R.id.short_description);
        shortDescriptionText.setTypeface(FontManager.getTypeface(FontManager.Font.Light));
        clickableContainer = (RelativeLayout) findViewById(R.id.clickable_container);
    }

    @Override
    protected void onDetachedFromWindow() {
        cancelTimer();
        super.onDetachedFromWindow();
    }

    /**
     * Keeps the banner's aspect ratio at screen width: a 1200×400 banner on a 1080 px screen gives
     * k = 0.9 and a height of 360 px. The cast requires the image's parent in the layout to be a
     * RelativeLayout.
     */
    public void setImageForBanner(final BannerInfo info) {
        float k = CoreUtils.getScreenWidth() / (float) info.width;
        RelativeLayout.LayoutParams layoutParams = (LayoutParams) bannerImage.getLayoutParams();
        layoutParams.width = CoreUtils.getScreenWidth();
        layoutParams.height = (int) (k * info.height);
        bannerImage.setLayoutParams(layoutParams);
        bannerImage.setImageURL(info.file);
        clickableContainer.setOnClickListener(new BannerClickListener(info));
    }

    public void setShortDescription(String desc) {

        // Null or empty text leaves the row as it was; otherwise the trimmed text is shown.
        if (shortDescriptionText != null && desc != null && !desc.equals("")) {

            String shortDescription = desc.trim();
            shortDescriptionText.setText(shortDescription);
            shortDescriptionText.setVisibility(View.VISIBLE);
        }
    }

    public void hideShortDescription() {

        if (shortDescriptionText != null) {
            shortDescriptionText.setVisibility(View.GONE);
        }
    }

    public void setValueOfTimer(long timer) {
        timerValue = timer;

    }

    /**
     * Shows the countdown row on every call, but keeps a timer that is already running, so a new
     * timerValue only applies after cancelTimer.
     */
    public void startTimer() {

        secondRowText.setVisibility(View.VISIBLE);
        if (countDownTimer == null) {
            // Ticks every second, although the text only changes once a minute.
            countDownTimer = new PromoCountDownTimer(timerValue, 1000);
            countDownTimer.start();
        }
    }

    /**
     * Clearing the field lets the next startTimer build a new timer.
     */
    public void cancelTimer() {
        if (countDownTimer != null) {
            countDownTimer.cancel();
            countDownTimer = null;
        }
    }

    /**
     * Wraps the banner in a one-item list under the promoClick key and sends it as the ecommerce
     * payload of the tag event.
     */
    private void trackPromoClick(BannerInfo banner) {
        List<BannerInfo> banners = new ArrayList<>();
        banners.add(banner);

        Map<String, Object> ecommerce = new HashMap<>();
        ecommerce.put("promoClick", banners);
        GoogleTagTracker.getInstance().sendOwoxEvent("Interactions", "click", "banner", null, null, null, "PromoCatalog", null, null, null, null, null, null, ecommerce);

    }

    private class PromoCountDownTimer extends CountDownTimer {

        public PromoCountDownTimer(long millisInFuture, long countDownInterval) {
            super(millisInFuture, countDownInterval);
        }

        @Override
        public void onFinish() {
            secondRowText.setText("Акция завершена");
        }

        @Override
        public void onTick(long millisUntilFinished) {
            // Splits the remaining time into whole days, hours within the day and minutes within
            // the hour: 90,061,000 ms gives 1 day, 25 - 24 = 1 hour and 1501 - 1500 = 1 minute.
            // Seconds are dropped.
            int days = (int) TimeUnit.MILLISECONDS.toDays(millisUntilFinished);
            int hours = (int) (TimeUnit.MILLISECONDS.toHours(millisUntilFinished) - TimeUnit.DAYS.toHours(days));
            int min = (int) (TimeUnit.MILLISECONDS.toMinutes(millisUntilFinished) - TimeUnit.HOURS.toMinutes(TimeUnit.MILLISECONDS.toHours(millisUntilFinished)));

            // Below one minute all three parts are 0 and the less-than-a-minute text is shown.
            // Otherwise the text starts at the largest non-zero unit and lists every smaller unit,
            // zeros included.
            if (days == 0) {
                if (hours == 0) {
                    if (min == 0) {
                        secondRowText.setText("Осталось меньше минуты до окончания");
                    } else {
                        secondRowText.setText("До окончания: " + min + " минут");
                    }

                } else {
                    secondRowText.setText("До окончания: " + hours + " часов " + min + " минут");
                }
            } else {
                secondRowText.setText("До окончания: " + days + " дней " + hours + " часов " + min + " минут");
            }
        }
    }

    private class BannerClickListener implements View.OnClickListener {

        private final BannerInfo banner;

        public BannerClickListener(BannerInfo banner) {
            this.banner = banner;
        }

        @Override
        public void onClick(View v) {
            // Analytics run before the null check and for every action type; navigation happens
            // only when an action type is set.
            AnalyticsHelper.trackEventAndSocial("Promo", "Banner", banner.campaignTitle);
            trackPromoClick(banner);
            if (banner != null && banner.actionType != null) {
                switch (banner.actionType) {
                    case ITEM:
                        // actionItem must hold a decimal integer, otherwise parseInt throws
                        // NumberFormatException.
                        int id = Integer.parseInt(banner.actionItem);
                        NavigationActivity.getInstance().showItemMinimal(id, null, 0, banner.campaignTitle, "Main");
                        break;
                    case URL:
                    // URL and RULE banners both open the campaign page from actionUrl.
                    case RULE:
                        NavigationActivity.getInstance().showCampaignBanner(banner.actionUrl, banner);
                        break;
                    case PAGE_WITH_ITEMS:
                         // Builds a minimal Category from the banner's category id and title to
                         // open the item list.
                         Category category = new Category();
                         category.id = banner.actionCategory;
                        category.title = banner.campaignTitle;
                        NavigationActivity.getInstance().showItemsList(category, null, true, false);
                        break;
                    default:
                        break;
                }
            }
        }
    }
}
