/*
 * Builds a bottom tab bar from an inflated layout, turning each SVG button into a tab with its own
 * label, icon pair and click handler. A click first restyles the bar so the clicked tab shows its
 * pressed icon and pressed text colour while every other tab reverts, then reports the choice to a
 * weakly held delegate; with no delegate set, clicks change nothing. setCurrentTab applies the
 * same restyling without notifying the delegate. Badge counts are posted to the main looper and
 * applied by BadgeUpdater, which then redraws the bar, and on phones a thin white line is drawn
 * across the top.
 */
package com.brimeto.ui.customViews;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.content.ContextCompat;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.brimeto.AppContextHolder;
import com.brimeto.R;
import com.brimeto.core.CoreUtils;
import com.brimeto.core.FontManager;

import java.lang.ref.WeakReference;

public class TabBarView extends LinearLayout {

    private static final String TAG = TabBarView.class.getSimpleName();
    private UniversalSVGButton itemsButton;
    private UniversalSVGButton campaignButton;
    private UniversalSVGButton shopsButton;
    private UniversalSVGButton favoritesButton;
    private UniversalSVGButton blogButton;
    /**
     * Labels are created in setupTab rather than found in the layout, so each stays null until
     * setupTab has run for its tab; the select methods dereference them without checks.
     */
    private TextView itemsLabel;
    private TextView campaignLabel;
    private TextView shopsLabel;
    private TextView favoritesLabel;
    private TextView blogLabel;
    /**
     * Held weakly so the bar does not keep its delegate alive; it starts as an empty reference, so
     * get() returns null and every click handler does nothing until setDelegate is called.
     */
    private WeakReference<TabBarDelegate> delegate = new WeakReference<>(null);
    /**
     * White paint for the top divider drawn in dispatchDraw.
     */
    private Paint dividerPaint;

    /**
     * setupTab configures SHOPS, ITEMS, CAMPAIGNS, BLOG and FAVORITES; setCurrentTab handles
     * SHOPS, ITEMS, CAMPAIGNS, BASKET and BLOG; values outside those switches leave the bar
     * unchanged.
     */
    public enum TabName {
        ITEMS, CAMPAIGNS, BASKET, SHOPS, BLOG, FAVORITES, GAME, COMPARE, RESET_ALL_TABS;

    }

    /**
     * Every constructor calls initViews, so an override in a subclass runs from this constructor,
     * before the subclass's own field initializers.
     */
    public TabBarView(Context context) {
        super(context);
        initViews();
    }

    public TabBarView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initViews();
    }

    public TabBarView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initViews();
    }

    /**
     * Initializes views of {@link TabBarView}
     */
    protected void initViews() {
        // Inflating with attachToRoot true puts the layout's children inside this LinearLayout,
        // which is what lets the findViewById calls below find the buttons.
        LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        inflater.inflate(R.layout.tab_bar_view, this, true);
        setBackgroundColor(Color.rgb(232, 232, 232));

        itemsButton = (UniversalSVGButton) findViewById(R.id.items_button);
        // setupTab stores the label fields, so all four main tabs are set up here before any click
        // can reach a select method that uses them.
        setupTab(TabName.ITEMS, itemsButton);
        itemsButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // Restyling happens before the callback, so the delegate already sees the new
                // selection; if the delegate has been collected the click is ignored entirely.
                if (delegate.get() != null) {
                    selectItemsTab();
                    delegate.get().onItemsSelected();
                }
            }
        });

        campaignButton = (UniversalSVGButton) findViewById(R.id.campaign_button);
        setupTab(TabName.CAMPAIGNS, campaignButton);
        campaignButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (delegate.get() != null) {
                    selectCampaignsTab();
                    // false marks this as a tap on the bar, as opposed to an internal navigation
                    // request.
                    delegate.get().onCampaignsSelected(false);
                }
            }
        });

        shopsButton = (UniversalSVGButton) findViewById(R.id.shops_button);
        setupTab(TabName.SHOPS, shopsButton);
        shopsButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (delegate.get() != null) {
                    selectShopsTab();
                    delegate.get().onShopsSelected();
                }
            }
        });

        blogButton = (UniversalSVGButton) findViewById(R.id.blog_button);
        setupTab(TabName.BLOG, blogButton);
        blogButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (delegate.get() != null) {
                    selectBlogTab();
                    delegate.get().onBlogSelected();
                }
            }
        });

        favoritesButton = (UniversalSVGButton) findViewById(R.id.favorites_button);
        // The inflated layout may have no favorites button. Then favoritesButton stays null.
        if (null != favoritesButton) {
            // setupTab reads the favoritesButton field for this tab instead of its parameter, so
            // the field has to be assigned, as it is just above, before this call.
            setupTab(TabName.FAVORITES, favoritesButton);
            favoritesButton.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (delegate.get() != null) {
                        selectFavoritesTab();
                        delegate.get().onFavoritesSelected();
                    }
                }
            });
        }

        dividerPaint = new Paint();
        dividerPaint.setColor(Color.WHITE);
    }

    @Override
    protected void dispatchDraw(Canvas canvas) {
        // Children draw first, so the divider is painted over them.
        super.dispatchDraw(canvas);

        if (!CoreUtils.isTablet()) {
            // top divider
            float height = (float) CoreUtils.dpToPx(0.5);
            canvas.drawRect(0, 0, getMeasuredWidth(), height, dividerPaint);
        }
    }

    public void setDelegate(TabBarDelegate delegate) {
        // Replaces the previous delegate; passing null makes later clicks do nothing.
        this.delegate = new WeakReference<>(delegate);
    }

    /**
     * Restyles the bar without calling the delegate; a null tab, and FAVORITES, GAME, COMPARE and
     * RESET_ALL_TABS, leave it as it is.
     */
    public void setCurrentTab(TabName tab) {
        if (null != tab) {
            switch (tab) {
                case SHOPS:
                    selectShopsTab();
                    break;
                case ITEMS:
                    selectItemsTab();
                    break;
                case CAMPAIGNS:
                    selectCampaignsTab();
                    break;
                case BASKET:
                    // BASKET has no button here, so selecting it shows every tab unpressed.
                    selectBasketTab();
                    break;
                case BLOG:
                    selectBlogTab();
                    break;
            }
        }
    }

    /**
     * Applies the phone or tablet image style and padding, creates a bottom-centred label and adds
     * it as a child of the button, then stores the label in the field for that tab and sets its
     * unpressed icon pair and text. A tab name outside the switch still gets a label attached but
     * no stored field and no icons.
     */
    public void setupTab(TabName tabName, SVGButton button) {
        if (!CoreUtils.isTablet()) {
            // phone tab bar icons and layout
            button.setDrawStyle(SVGButton.DrawStyle.EXACTLY);
            button.setImagePadding(0, 0, 0, CoreUtils.dpToPx(9.5));
        } else {
            // tablet tab bar icons and layout
            button.setDrawStyle(SVGButton.DrawStyle.ASPECT_FIT);
            button.setImagePadding(0, CoreUtils.dpToPx(7.0), 0, CoreUtils.dpToPx(22.0));
        }

        // create label
        // phone and tablet use different text sizes
        FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL);
        TextView label = new TextView(AppContextHolder.context);
        label.setLayoutParams(layoutParams);
        label.setTypeface(FontManager.loadTypeface(FontManager.Font.Regular));
        // Label text is 20 dp on tablets and 10 dp on phones.
        label.setTextSize(TypedValue.COMPLEX_UNIT_DIP, CoreUtils.isTablet() ? 20 : 10);
        label.setPadding(0, 0, 0, getResources().getDimensionPixelSize(R.dimen.tab_bar_bottom_padding));
        button.addView(label);

        switch (tabName) {
            case SHOPS:
                shopsLabel = label;
                // setImageUrls takes the normal image first and the pressed image second; the
                // select methods swap this order for the chosen tab so it shows its pressed art.
                button.setImageUrls("images/tabBar/shop_button.svgz", "images/tabBar/shop_button_pressed.svgz");
                shopsLabel.setText("Магазины");
                break;
            case ITEMS:
                itemsLabel = label;
                button.setImageUrls("images/tabBar/item_button.svgz", "images/tabBar/item_button_pressed.svgz");
                itemsLabel.setText("Товары");
                break;
            case CAMPAIGNS:
                campaignLabel = label;
                button.setImageUrls("images/tabBar/campaigns_button.svgz", "images/tabBar/campaigns_button_pressed.svgz");
                campaignLabel.setText("Акции");
                break;
            case BLOG:
                blogLabel = label;
                button.setImageUrls("images/tabBar/blog_button.svgz", "images/tabBar/blog_button_pressed.svgz");
                blogLabel.setText("МедиаГид");
                break;
            case FAVORITES:
                // On phones favorites overrides the phone defaults set above with aspect-fit
                // drawing and 6 dp top / 16 dp bottom padding, instead of 0 top / 9.5 dp bottom.
                if (!CoreUtils.isTablet()) {
                    button.setDrawStyle(SVGButton.DrawStyle.ASPECT_FIT);
                    button.setImagePadding(0, CoreUtils.dpToPx(6.0), 0, CoreUtils.dpToPx(16.0));

                }
                favoritesLabel = label;
                favoritesButton.setImageUrls("images/tabBar/like_full_new.svg", "images/tabBar/like_pressed_new.svg");
                favoritesLabel.setText("Избранное");
                break;
        }
    }


    /**
     * Each select method sets the icons and text colour of every tab, so the result never depends
     * on which tab was selected before.
     */
    protected void selectItemsTab() {
        itemsButton.setImageUrls("images/tabBar/item_button_pressed.svgz", "images/tabBar/item_button.svgz");
        itemsLabel.setTextColor(ContextCompat.getColor(AppContextHolder.context, R.color.tabbar_text_color_pressed));
        campaignButton.setImageUrls("images/tabBar/campaigns_button.svgz", "images/tabBar/campaigns_button_pressed.svgz");
        campaignLabel.setTextColor(ContextCompat.getColor(AppContextHolder.context, R.color.tabbar_text_color));
        shopsButton.setImageUrls("images/tabBar/shop_button.svgz", "images/tabBar/shop_button_pressed.svgz");
        shopsLabel.setTextColor(ContextCompat.getColor(AppContextHolder.context, R.color.tabbar_text_color));
        blogButton.setImageUrls("images/tabBar/blog_button.svgz", "images/tabBar/blog_button_pressed.svgz");
        blogLabel.setTextColor(ContextCompat.getColor(AppContextHolder.context, R.color.tabbar_text_color));
        // The favorites tab is touched only when the layout contained its button.
        if (null != favoritesButton) {
            favoritesButton.setImageUrls("images/tabBar/like_full_new.svg", "images/tabBar/like_pressed_new.svg");
            favoritesLabel.setTextColor(ContextCompat.getColor(AppContextHolder.context, R.color.tabbar_text_color));
        }
    }

    protected void selectCampaignsTab() {
        campaignButton.setImageUrls("images/tabBar/campaigns_button_pressed.svgz", "images/tabBar/campaigns_button.svgz");
        campaignLabel.setTextColor(ContextCompat.getColor(AppContextHolder.context, R.color.tabbar_text_color_pressed));
        itemsButton.setImageUrls("images/tabBar/item_button.svgz", "images/tabBar/item_button_pressed.svgz");
        itemsLabel.setTextColor(ContextCompat.getColor(AppContextHolder.context, R.color.tabbar_text_color));
        shopsButton.setImageUrls("images/tabBar/shop_button.svgz", "images/tabBar/shop_button_pressed.svgz");
        shopsLabel.setTextColor(ContextCompat.getColor(AppContextHolder.context, R.color.tabbar_text_color));
        blogButton.setImageUrls("images/tabBar/blog_button.svgz", "images/tabBar/blog_button_pressed.svgz");
        blogLabel.setTextColor(ContextCompat.getColor(AppContextHolder.context, R.color.tabbar_text_color));
        if (null != favoritesButton) {
            favoritesButton.setImageUrls("images/tabBar/like_full_new.svg", "images/tabBar/like_pressed_new.svg");
            favoritesLabel.setTextColor(ContextCompat.getColor(AppContextHolder.context, R.color.tabbar_text_color));
        }
    }

    protected void selectBasketTab() {
        itemsButton.setImageUrls("images/tabBar/item_button.svgz", "images/tabBar/item_button_pressed.svgz");
        itemsLabel.setTextColor(ContextCompat.getColor(AppContextHolder.context, R.color.tabbar_text_color));
        campaignButton.setImageUrls("images/tabBar/campaigns_button.svgz", "images/tabBar/campaigns_button_pressed.svgz");
        campaignLabel.setTextColor(ContextCompat.getColor(AppContextHolder.context, R.color.tabbar_text_color));
        shopsButton.setImageUrls("images/tabBar/shop_button.svgz", "images/tabBar/shop_button_pressed.svgz");
        shopsLabel.setTextColor(ContextCompat.getColor(AppContextHolder.context, R.color.tabbar_text_color));
        blogButton.setImageUrls("images/tabBar/blog_button.svgz", "images/tabBar/blog_button_pressed.svgz");
        blogLabel.setTextColor(ContextCompat.getColor(AppContextHolder.context, R.color.tabbar_text_color));
        if (null != favoritesButton) {
            favoritesButton.setImageUrls("images/tabBar/like_full_new.svg", "images/tabBar/like_pressed_new.svg");
            favoritesLabel.setTextColor(ContextCompat.getColor(AppContextHolder.context, R.color.tabbar_text_color));
        }
    }

    protected void selectShopsTab() {
        shopsButton.setImageUrls("images/tabBar/shop_button_pressed.svgz", "images/tabBar/shop_button.svgz");
        shopsLabel.setTextColor(ContextCompat.getColor(AppContextHolder.context, R.color.tabbar_text_color_pressed));
        itemsButton.setImageUrls("images/tabBar/item_button.svgz", "images/tabBar/item_button_pressed.svgz");
        itemsLabel.setTextColor(ContextCompat.getColor(AppContextHolder.context, R.color.tabbar_text_color));
        campaignButton.setImageUrls("images/tabBar/campaigns_button.svgz", "images/tabBar/campaigns_button_pressed.svgz");
        campaignLabel.setTextColor(ContextCompat.getColor(AppContextHolder.context, R.color.tabbar_text_color));
        blogButton.setImageUrls("images/tabBar/blog_button.svgz", "images/tabBar/blog_button_pressed.svgz");
        blogLabel.setTextColor(ContextCompat.getColor(AppContextHolder.context, R.color.tabbar_text_color));
        if (null != favoritesButton) {
            favoritesButton.setImageUrls("images/tabBar/like_full_new.svg", "images/tabBar/like_pressed_new.svg");
            favoritesLabel.setTextColor(ContextCompat.getColor(AppContextHolder.context, R.color.tabbar_text_color));
        }
    }

    protected void selectBlogTab() {
        blogButton.setImageUrls("images/tabBar/blog_button_pressed.svgz", "images/tabBar/blog_button.svgz");
        blogLabel.setTextColor(ContextCompat.getColor(AppContextHolder.context, R.color.tabbar_text_color_pressed));
        shopsButton.setImageUrls("images/tabBar/shop_button.svgz", "images/tabBar/shop_button_pressed.svgz");
        shopsLabel.setTextColor(ContextCompat.getColor(AppContextHolder.context, R.color.tabbar_text_color));
        itemsButton.setImageUrls("images/tabBar/item_button.svgz", "images/tabBar/item_button_pressed.svgz");
        itemsLabel.setTextColor(ContextCompat.getColor(AppContextHolder.context, R.color.tabbar_text_color));
        campaignButton.setImageUrls("images/tabBar/campaigns_button.svgz", "images/tabBar/campaigns_button_pressed.svgz");
        campaignLabel.setTextColor(ContextCompat.getColor(AppContextHolder.context, R.color.tabbar_text_color));
        if (null != favoritesButton) {
            favoritesButton.setImageUrls("images/tabBar/like_full_new.svg", "images/tabBar/like_pressed_new.svg");
            favoritesLabel.setTextColor(ContextCompat.getColor(AppContextHolder.context, R.color.tabbar_text_color));
        }
    }

    /**
     * Reached from the favorites click listener, which is attached only when favoritesButton was
     * found, so the field is non-null on that path.
     */
    protected void selectFavoritesTab() {
        favoritesButton.setImageUrls("images/tabBar/like_pressed_new.svg", "images/tabBar/like_full_new.svg");
        favoritesLabel.setTextColor(ContextCompat.getColor(AppContextHolder.context, R.color.tabbar_text_color_pressed));
        shopsButton.setImageUrls("images/tabBar/shop_button.svgz", "images/tabBar/shop_button_pressed.svgz");
        shopsLabel.setTextColor(ContextCompat.getColor(AppContextHolder.context, R.color.tabbar_text_color));
        itemsButton.setImageUrls("images/tabBar/item_button.svgz", "images/tabBar/item_button_pressed.svgz");
        itemsLabel.setTextColor(ContextCompat.getColor(AppContextHolder.context, R.color.tabbar_text_color));
        blogButton.setImageUrls("images/tabBar/blog_button.svgz", "images/tabBar/blog_button_pressed.svgz");
        blogLabel.setTextColor(ContextCompat.getColor(AppContextHolder.context, R.color.tabbar_text_color));
        campaignButton.setImageUrls("images/tabBar/campaigns_button.svgz", "images/tabBar/campaigns_button_pressed.svgz");
        campaignLabel.setTextColor(ContextCompat.getColor(AppContextHolder.context, R.color.tabbar_text_color));
    }

    public void onTabsUpdated() {
    }

    public void setBadgeCount(TabName tabName, int count) {
        // Posting to the main looper lets callers on any thread change a badge; the update runs
        // later, after the main thread's current work.
        new Handler(Looper.getMainLooper()).post(new BadgeUpdater(tabName, count));
    }

    /**
     * Receives tab choices from the click handlers, each called after the bar has restyled itself.
     */
    public interface TabBarDelegate {
        void onItemsSelected();

        void onShopsSelected();

        void onFavoritesSelected();

        void onGameSelected();

        void onCompareSelected();

        void onBlogSelected();

        void onCampaignsSelected(boolean isInternalNavigationRequest);
    }

    /**
     * Inner class so it can reach the outer view's buttons; tab and count are captured when the
     * update is posted.
     */
    protected class BadgeUpdater implements Runnable {

        private final TabName tabName;
        private final int badgeCount;

        public BadgeUpdater(TabName tabName, int badgeCount) {
            this.tabName = tabName;
            this.badgeCount = badgeCount;
        }

        @Override
        public void run() {
            switch (tabName) {
                case SHOPS:
                    shopsButton.setCountForBadges(badgeCount);
                    break;
                case ITEMS:
                    itemsButton.setCountForBadges(badgeCount);
                    break;
                case CAMPAIGNS:
                    campaignButton.setCountForBadges(badgeCount);
                    break;
                case FAVORITES:
                    // A favorites badge is applied on tablets; on phones the count is dropped, and
                    // tabs outside this switch get no badge change.
                    if (CoreUtils.isTablet()) {
                        favoritesButton.setCountForBadges(badgeCount);
                    }
                    break;
            }
            // Requests a redraw so the new badge count appears.
            invalidate();
        }
    }
}
