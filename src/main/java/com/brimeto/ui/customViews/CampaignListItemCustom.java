/*
 * Fills one campaign row: a banner image scaled to screen width, a title, an optional short
 * description and a live countdown to the campaign's end. The caller sets the remaining time with
 * setValueOfTimer before startTimer, which creates at most one CountDownTimer per item; the timer
 * is cancelled and dropped when the view leaves the window or stopTimer is called. Tapping the
 * banner area routes through NavigationActivity to an item, an item list or a campaign page,
 * depending on the banner's action type.
 */
package com.brimeto.ui.customViews;

import android.content.Context;
import android.os.CountDownTimer;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.brimeto.R;
import com.brimeto.core.FontManager;
import com.brimeto.core.DisplayUtils;
import com.brimeto.core.data.catalog.Category;
import com.brimeto.core.data.promo.BannerInfo;
import com.brimeto.ui.activities.NavigationActivity;

import java.util.concurrent.TimeUnit;

public class CampaignListItemCustom extends RelativeLayout {

    private MMPhotoView bannerContainer;
    private TextView titleView;
    private TextView timerView;
    private TextView descriptionView;

    private RelativeLayout clickableContainer;
    /**
     * Null when no countdown is running; startTimer ignores repeat calls while it is set.
     */
    private CampaignCountDownTimer countDownTimer = null;

    /**
     * Total countdown length in milliseconds; a timer created again after stopTimer starts from
     * this value, not from what was left.
     */
    private long timerValue;


    public CampaignListItemCustom(Context context) {
        super(context);
        init();
    }

    public CampaignListItemCustom(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    public void init() {
        ((LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.campaigns_list_item, this, true);
        bannerContainer = (MMPhotoView) findViewById(R.id.container_for_banners);
        titleView = (TextView) findViewById(R.id.title_campaign);
        timerView = (TextView) findViewById(R.id.second_row_of_campaign);
        descriptionView = (TextView) findViewById(R.id.short_description);
        clickableContainer = (RelativeLayout) findViewById(R.id.clickable_container);

    }

    public void setTitleCampaign(String str) {
        String strTrim = str.trim();
        titleView.setText(strTrim);
        titleView.setTypeface(FontManager.getTypeface(FontManager.Font.Regular));
    }

    public void setImageForBanner(BannerInfo banner) {

        RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) bannerContainer.getLayoutParams();

        // Keeps the banner's aspect ratio at full screen width, e.g. a 540×200 banner on a 1080 px
        // screen gives k = 2 and a 400 px tall container.
        float k = (float) DisplayUtils.getScreenWidth() / banner.width;
        params.width = DisplayUtils.getScreenWidth();
        params.height = (int) (k * banner.height);

        bannerContainer.setLayoutParams(params);
        bannerContainer.setImageURL(banner.file);

        // A new listener replaces the previous one, so a view filled again with another banner
        // routes to the new banner.
        clickableContainer.setOnClickListener(new BannerClickListener(banner));

    }

    public void setShortDescription(String str) {
        descriptionView.setVisibility(View.VISIBLE);
        String strTrim = str.trim();
        descriptionView.setText(strTrim);
        descriptionView.setTypeface(FontManager.getTypeface(FontManager.Font.Light));
    }

    public void hideShortDescription() {
        descriptionView.setVisibility(View.GONE);
    }

    public void setValueOfTimer(long millis)    // set time value in milliseconds
    {
        timerValue = millis;
    }

    public void startTimer() {
        timerView.setVisibility(View.VISIBLE);
        // Repeat calls only show the label and reapply the font; the running timer keeps its own
        // start value.
        if (countDownTimer == null) {
            countDownTimer = new CampaignCountDownTimer(timerValue, 1000);
            countDownTimer.start();
        }
        timerView.setTypeface(FontManager.getTypeface(FontManager.Font.Light));
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        // Cancelling here stops the timer from ticking on and updating a view that is no longer in
        // a window.
        stopTimer();
    }

    public void stopTimer() {
        if (countDownTimer != null) {
            countDownTimer.cancel();
            countDownTimer = null;
        }
    }

    public class CampaignCountDownTimer extends CountDownTimer {

        public CampaignCountDownTimer(long startMillis, long countDownInterval) {
            super(startMillis, countDownInterval);
        }

        @Override
        public void onTick(long millisUntilFinished) {
            // Splits the remaining time into whole days, hours within the day and minutes within
            // the hour; e.g. 90,061,000 ms is 25 hours and 1,501 minutes in total, giving 1 day, 1
            // hour and 1 minute.
            int toDays = (int) TimeUnit.MILLISECONDS.toDays(millisUntilFinished);
            int toHours = (int) (TimeUnit.MILLISECONDS.toHours(millisUntilFinished) - TimeUnit.DAYS.toHours(toDays));
            int toMinutes = (int) (TimeUnit.MILLISECONDS.toMinutes(millisUntilFinished) - TimeUnit.HOURS.toMinutes(TimeUnit.MILLISECONDS.toHours(millisUntilFinished)));

            // The largest non-zero unit picks the text format; when days, hours and minutes are
            // all zero, less than a minute remains.
            if (toDays == 0) {
                if (toHours == 0) {
                    if (toMinutes == 0)
                        timerView.setText("Осталось  меньше минуты до окончания ");
                    else
                        timerView.setText("Осталось до окончания " + toMinutes + " минут ");
                } else
                    timerView.setText("Осталось до окончания " + toHours + " часов " + toMinutes + " минут ");
            } else
                timerView.setText("Осталось до окончания " + toDays + " дней " + toHours + " часов " + toMinutes + " минут ");
        }

        @Override
        public void onFinish() {
            timerView.setText("Акция завершена");
        }
    }

    private class BannerClickListener implements OnClickListener {
        private BannerInfo banner;

        BannerClickListener(BannerInfo banner) {
            this.banner = banner;
        }

        @Override
        public void onClick(View v) {
            if (banner.actionType == BannerInfo.ActionType.ITEM) {
                // actionItem must hold a decimal integer, otherwise Integer.parseInt throws
                // NumberFormatException.
                int itemId = Integer.parseInt(banner.actionItem);
                NavigationActivity.getInstance().showItemMinimal(itemId, null, 0f, banner.campaignTitle, "Main");
            } else if (banner.actionType == BannerInfo.ActionType.RULE) {
                NavigationActivity.getInstance().showCampaignBanner(banner.actionUrl, banner);
            } else if (banner.actionType == BannerInfo.ActionType.PAGE_WITH_ITEMS) {
                // Only id and title are filled in, so the list screen gets a minimal Category
                // built from the banner.
                Category category = new Category();
                category.id = banner.actionCategory;
                category.title = banner.campaignTitle;
                NavigationActivity.getInstance().showItemsList(category, null, true, false);
            } else if (banner.actionType == BannerInfo.ActionType.URL) {
                // URL and RULE actions both open the campaign page with actionUrl; any other
                // action type does nothing.
                NavigationActivity.getInstance().showCampaignBanner(banner.actionUrl, banner);
            }
        }
    }
}
