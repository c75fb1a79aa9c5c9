/*
 * Shows a promoted item with its name, image, old and new prices, and a countdown to the end of
 * the campaign. setItem stores the item and campaign and calls refreshContent, which fills the
 * child views, parses the campaign finish time and starts a one-second countdown that writes
 * hours, minutes and seconds into three text views. The countdown timer is a static field, so all
 * instances share one timer, and refreshing any instance cancels a timer another instance started.
 * A weakly held CountdownFinishListener is told when the countdown ends, or at once when there is
 * nothing to count down to. On tablets, padding and margins are recomputed on configuration
 * changes.
 */
package com.brimeto.ui.customViews;

import android.content.Context;
import android.content.res.Configuration;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.brimeto.AppContextHolder;
import com.brimeto.R;
import com.brimeto.core.CoreUtils;
import com.brimeto.core.FontManager;
import com.brimeto.core.TickTimer;
import com.brimeto.core.data.item.ItemCard;
import com.brimeto.newCore.jsonMirrors.promo.CampaignJM;

import java.lang.ref.WeakReference;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.concurrent.TimeUnit;

public class ItemOfTheDayView extends FrameLayout {
    View rootView;
    private TextView titleView;
    private TextView itemNameView;
    private TextView hoursText;
    private TextView minutesText;
    private TextView secondsText;
    private TextView firstTimerDivider;
    private TextView secondTimerDivider;
    private MMItemImageView itemImageView;
    private PriceView oldPriceView;
    private PriceView newPriceView;
    private ItemCard itemToShow;
    private CampaignJM campaign;
    private SimpleDateFormat dateFormat;
    private LinearLayout timerLayout;
    private FrameLayout leftBlock;
    private FrameLayout rightBlock;
    private FrameLayout mainContainer;
    /**
     * Held weakly, so this view does not keep its listener alive. The caller must keep its own
     * strong reference, or onCountdownFinished is silently skipped.
     */
    private WeakReference<CountdownFinishListener> delegate = new WeakReference<>(null);
    /**
     * Static, so the whole process has one timer rather than one per view. See the cancel near the
     * start of each refresh.
     */
    private static TickTimer countdownTimer;

    public ItemOfTheDayView(Context context) {
        super(context);
        // Expects a date, a literal 'T', a time and a numeric zone offset. A finish value in any
        // other shape raises ParseException in refreshContent.
        dateFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZZZZ");
        initViews();
    }

    public ItemOfTheDayView(Context context, AttributeSet attrs) {
        super(context, attrs);
        dateFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZZZZ");
        initViews();
    }

    public ItemOfTheDayView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        dateFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZZZZ");
        initViews();
    }

    /**
     * Either argument may be null. refreshContent then stops the shared timer and reports the
     * countdown as finished straight away.
     */
    public void setItem(ItemCard item, CampaignJM campaign) {
        itemToShow = item;
        this.campaign = campaign;
        refreshContent();
    }

    /**
     * Must run before anything touches the child fields. updateMargins at the end depends on
     * mainContainer, leftBlock and rightBlock having been found.
     */
    private void initViews() {
        LayoutInflater inflater = (LayoutInflater) AppContextHolder.context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // With attachToRoot true, inflate returns this view itself, so rootView is this
        // FrameLayout and the lookups below search its new children. The inflater comes from the
        // application-wide context in AppContextHolder, not from the constructor's context.
        rootView = inflater.inflate(R.layout.item_of_the_day_view, this, true);
        titleView = (TextView) rootView.findViewById(R.id.itemOfTheDayTitle);
        itemNameView = (TextView) rootView.findViewById(R.id.itemOfTheDayName);
        hoursText = (TextView) rootView.findViewById(R.id.hoursCountdown);
        firstTimerDivider = (TextView) rootView.findViewById(R.id.firstTimerDivider);
        minutesText = (TextView) rootView.findViewById(R.id.minutesCountdown);
        secondTimerDivider = (TextView) rootView.findViewById(R.id.secondTimerDivider);
        secondsText = (TextView) rootView.findViewById(R.id.secondsCountdown);
        itemImageView = (MMItemImageView) rootView.findViewById(R.id.itemOfTheDayImage);
        oldPriceView = (PriceView) rootView.findViewById(R.id.itemOfTheDayOldPrice);
        newPriceView = (PriceView) rootView.findViewById(R.id.itemOfTheDayNewPrice);
        timerLayout = (LinearLayout) rootView.findViewById(R.id.timerLayout);
        leftBlock = (FrameLayout) rootView.findViewById(R.id.leftBlock);
        rightBlock = (FrameLayout) rootView.findViewById(R.id.rightBlock);
        mainContainer = (FrameLayout) rootView.findViewById(R.id.itemOfTheDayMainContainer);
        titleView.setTypeface(FontManager.loadTypeface(FontManager.Font.Bold));
        itemNameView.setTypeface(FontManager.loadTypeface(FontManager.Font.Light));
        hoursText.setTypeface(FontManager.loadTypeface(FontManager.Font.Regular));
        firstTimerDivider.setTypeface(FontManager.loadTypeface(FontManager.Font.Regular));
        minutesText.setTypeface(FontManager.loadTypeface(FontManager.Font.Regular));
        secondTimerDivider.setTypeface(FontManager.loadTypeface(FontManager.Font.Regular));
        secondsText.setTypeface(FontManager.loadTypeface(FontManager.Font.Regular));
        updateMargins();
    }

    private void refreshContent() {
        // Text heights are set again on every refresh. The new price is 49 dp on tablets and 25 dp
        // elsewhere; the old price is always 25 dp.
        if (CoreUtils.isTablet()) {
            newPriceView.setTextHeight(CoreUtils.dpToPx(49.0));
        } else {
            newPriceView.setTextHeight(CoreUtils.dpToPx(25.0));
        }
        oldPriceView.setTextHeight(CoreUtils.dpToPx(25.0));
        if ((itemToShow != null) && (campaign != null)) {
            // Both calendars start at the current time. Only finishDate is overwritten by the
            // parsed campaign time, so their difference is the time remaining.
            final Calendar currentDate = Calendar.getInstance();
            final Calendar finishDate = Calendar.getInstance();
            boolean dateParsed = true;
            try {
                // If parsing fails, the timer row stays hidden and no countdown is started.
                finishDate.setTime(dateFormat.parse(campaign.dateFinish));
                timerLayout.setVisibility(VISIBLE);
            } catch (ParseException e) {
                dateParsed = false;
                timerLayout.setVisibility(GONE);
            }
            // The timer row is shown only when the date parsed and timerDisabled is not set.
            if (campaign.timerDisabled || !dateParsed) {
                timerLayout.setVisibility(GONE);
            } else {
                timerLayout.setVisibility(VISIBLE);
            }
            // The name and image are updated only when info is present, so with null info these
            // views keep what the previous item set.
            if (itemToShow.info != null) {
                itemNameView.setText(itemToShow.info.brandTitle + " " + itemToShow.info.title);
                itemImageView.loadImage(itemToShow.article, true);
            }
            if (itemToShow.price != null) {
                if (itemToShow.price.oldPrice > 0) {
                    oldPriceView.setTypeOfPrice(PriceView.TypeOfPrice.OldPrice);
                    // Prices are cast to int, which drops any fraction: 199.9 becomes 199.
                    oldPriceView.setPrice((int) itemToShow.price.oldPrice);
                    oldPriceView.setVisibility(VISIBLE);
                } else {
                    oldPriceView.setVisibility(GONE);
                }
                newPriceView.setTypeOfPrice(PriceView.TypeOfPrice.Price);
                newPriceView.setPrice((int) itemToShow.price.price);
            }
            // The old timer is cancelled before the date check, so even an unparsable date stops a
            // countdown that any instance started earlier.
            if (countdownTimer != null) {
                countdownTimer.cancel();
            }
            if (!dateParsed) {
                countdownTimer = null;
                return;
            }
            // Built from the remaining milliseconds and a 1000 ms step. A finish time already in
            // the past gives a negative duration.
            countdownTimer = new TickTimer(finishDate.getTimeInMillis() - currentDate.getTimeInMillis(), 1000L) {

                @Override
                public void onTick(long millisUntilFinished) {
                    // Splits the remaining time by removing whole hours, then whole minutes. Hours
                    // are not capped at 24: 90,061,000 ms gives 25 h, leaving 61,000 ms, which
                    // gives 1 min, leaving 1,000 ms, which gives 1 s; the fields show 25, 01 and
                    // 01.
                    long hours = TimeUnit.MILLISECONDS.toHours(millisUntilFinished);
                    millisUntilFinished -= TimeUnit.HOURS.toMillis(hours);
                    long minutes = TimeUnit.MILLISECONDS.toMinutes(millisUntilFinished);
                    millisUntilFinished -= TimeUnit.MINUTES.toMillis(minutes);
                    long seconds = TimeUnit.MILLISECONDS.toSeconds(millisUntilFinished);
                    // Values under 10 get a leading zero, so each field shows at least two digits.
                    hoursText.setText(hours >= 10 ? String.valueOf(hours) : ("0" + String.valueOf(hours)));
                    minutesText.setText(minutes >= 10 ? String.valueOf(minutes) : ("0" + String.valueOf(minutes)));
                    secondsText.setText(seconds >= 10 ? String.valueOf(seconds) : ("0" + String.valueOf(seconds)));
                }

                @Override
                public void onFinish() {
                    // Notifies only if the listener can still be reached through the weak
                    // reference.
                    if (delegate.get() != null) {
                        delegate.get().onCountdownFinished();
                    }
                }
            }.start();
        } else {
            // With no item or no campaign, the shared timer is stopped and cleared, and the
            // listener is notified at once, as if the countdown had run out.
            if (countdownTimer != null) {
                countdownTimer.cancel();
                countdownTimer = null;
            }
            if (delegate.get() != null) {
                delegate.get().onCountdownFinished();
            }
        }
    }

    public void setDelegate(CountdownFinishListener delegate) {
        // Replaces any earlier listener; passing null turns notifications off.
        this.delegate = new WeakReference<CountdownFinishListener>(delegate);
    }

    public ItemCard getItemToShow() {
        return itemToShow;
    }

    /**
     * Stops the shared static timer, which may have been started by another instance's refresh.
     */
    public void cancelCountdown() {
        if (countdownTimer != null) {
            countdownTimer.cancel();
            countdownTimer = null;
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        // The listener is dropped only when a timer was running at detach time; otherwise it stays
        // set.
        if (countdownTimer != null) {
            countdownTimer.cancel();
            countdownTimer = null;
            delegate = new WeakReference<CountdownFinishListener>(null);
        }
    }

    @Override
    protected void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Tablet padding depends on orientation, so it is recomputed whenever the configuration
        // changes.
        updateMargins();
    }

    private void updateMargins() {
        // Phones keep the padding and margins from the layout. On tablets, landscape uses 172 dp
        // side padding and 40 dp gaps between the two blocks; portrait uses 79 dp and 5 dp.
        if (CoreUtils.isTablet()) {
            if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
                mainContainer.setPadding(CoreUtils.dpToPx(172.0), 0, CoreUtils.dpToPx(172.0), 0);
                LinearLayout.LayoutParams params1 = (LinearLayout.LayoutParams) leftBlock.getLayoutParams();
                // The margins are edited in place on the existing params object. The cast requires
                // each block's parent to be a LinearLayout.
                params1.rightMargin = CoreUtils.dpToPx(40.0);
                LinearLayout.LayoutParams params2 = (LinearLayout.LayoutParams) rightBlock.getLayoutParams();
                params2.leftMargin = CoreUtils.dpToPx(40.0);
            } else {
                mainContainer.setPadding(CoreUtils.dpToPx(79.0), 0, CoreUtils.dpToPx(79.0), 0);
                LinearLayout.LayoutParams params1 = (LinearLayout.LayoutParams) leftBlock.getLayoutParams();
                params1.rightMargin = CoreUtils.dpToPx(5.0);
                LinearLayout.LayoutParams params2 = (LinearLayout.LayoutParams) rightBlock.getLayoutParams();
                params2.leftMargin = CoreUtils.dpToPx(5.0);
            }
        }
    }

    /**
     * Called from the timer's onFinish, and from refreshContent when setItem was given no item or
     * no campaign.
     */
    public interface CountdownFinishListener {

        void onCountdownFinished();
    }
}
