/*
 * A tablet tab bar built from one inflated layout: four text tabs (items, campaigns, blog, and a
 * bonus card tab that starts hidden) and two icon buttons for compare and favorites, each with a
 * count label added in code. A click highlights its tab and then notifies a weakly held delegate,
 * while setCurrentTab changes the highlight without notifying anyone. Every selection recolors the
 * text tabs and refreshes both icon buttons, whose image and label color depend on whether their
 * tab is active and whether their list is empty. setBadgeCount moves to the main thread and
 * re-reads both counts from CompareManager and FavoritesDataProvider.
 */
package com.brimeto.ui.customViews;

import android.content.Context;
import android.content.res.ColorStateList;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.content.ContextCompat;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.brimeto.AppContextHolder;
import com.brimeto.R;
import com.brimeto.core.CompareManager;
import com.brimeto.core.CoreUtils;
import com.brimeto.core.FontManager;
import com.brimeto.newCore.dataProviders.FavoritesDataProvider;

import java.lang.ref.WeakReference;
import java.util.ArrayList;

public class TabBarViewTablet extends TabBarView {

    private static final String TAG = TabBarView.class.getSimpleName();

    /**
     * These are loaded once, when the class is initialized, from AppContextHolder.context, so that
     * context must be set before this class is first used. All instances share them: textColor for
     * inactive count labels, tabletTextColor for inactive text tabs, and pressedTextColor for
     * whatever is active.
     */
    private static final ColorStateList textColor = ContextCompat.getColorStateList(AppContextHolder.context, R.color.tabbar_text_color);
    private static final ColorStateList tabletTextColor = ContextCompat.getColorStateList(AppContextHolder.context, R.color.tabbar_tablet_text_color);
    private static final ColorStateList pressedTextColor = ContextCompat.getColorStateList(AppContextHolder.context, R.color.tabbar_text_color_pressed);
    private TextView itemsButton2;
    private TextView campaignButton2;
    private TextView blogButton2;
    private TextView bonusCardButton;
    private UniversalSVGButton compareButton;
    private UniversalSVGButton favoritesButton2;
    /**
     * Both count labels are created in code and added as children of the icon buttons, not looked
     * up in the layout.
     */
    private TextView compareCountLabel;
    private TextView favoritesCountLabel;


    /**
     * The delegate is held weakly so the bar does not keep it alive. Until setDelegate is called,
     * or after the reference is cleared, every click handler does nothing, including the highlight
     * change.
     */
    private WeakReference<TabBarDelegate> delegate3 = new WeakReference<>(null);

    public TabBarViewTablet(Context context) {
        super(context);
    }

    public TabBarViewTablet(Context context, final AttributeSet attrs) {
        super(context, attrs);
    }

    public TabBarViewTablet(Context context, final AttributeSet attrs, final int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    protected void initViews() {
        // The layout is inflated into this view (attachToRoot true). This must happen before the
        // setup calls, because they find their children by id.
        LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        inflater.inflate(R.layout.tab_bar_view_tablet, this, true);

        setupItemsButton();
        setupCampaignButton();
        setupBlogButton();
        setupBonusCardButton();
        setupCompareButton();
        setupFavoritesButton();
    }

    private void setupItemsButton() {
        itemsButton2 = (TextView) findViewById(R.id.items_button);
        itemsButton2.setTypeface(FontManager.loadTypeface(FontManager.Font.Regular));
        itemsButton2.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // The highlight is applied before the delegate is notified, so the delegate
                // already sees the bar showing the new tab.
                if (delegate3.get() != null) {
                    selectItemsTab();
                    delegate3.get().onItemsSelected();
                }
            }
        });
    }

    private void setupCampaignButton() {
        campaignButton2 = (TextView) findViewById(R.id.campaign_button);
        campaignButton2.setTypeface(FontManager.loadTypeface(FontManager.Font.Regular));
        campaignButton2.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (delegate3.get() != null) {
                    selectCampaignsTab();
                    delegate3.get().onCampaignsSelected(false);
                }
            }
        });
    }

    private void setupBlogButton() {
        blogButton2 = (TextView) findViewById(R.id.blog_button);
        blogButton2.setTypeface(FontManager.loadTypeface(FontManager.Font.Regular));
        blogButton2.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (delegate3.get() != null) {
                    selectBlogTab();
                    delegate3.get().onBlogSelected();
                }
            }
        });
    }

    private void setupBonusCardButton() {
        bonusCardButton = (TextView) findViewById(R.id.bonus_card_button);
        bonusCardButton.setTypeface(FontManager.loadTypeface(FontManager.Font.Regular));
        // The button is hidden at setup, but the selection methods still recolor it while it is
        // gone.
        bonusCardButton.setVisibility(View.GONE);
        bonusCardButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (delegate3.get() != null) {
                    selectBonusCardTab();
                    // The bonus card tab reports through onGameSelected, matching the GAME case in
                    // setCurrentTab.
                    delegate3.get().onGameSelected();
                }
            }
        });
    }


    private void setupCompareButton() {
        compareButton = (UniversalSVGButton) findViewById(R.id.compare_button);
        compareButton.setDrawStyle(SVGButton.DrawStyle.ASPECT_FIT);
        compareButton.setImagePadding(0, CoreUtils.dpToPx(9.0), 0, CoreUtils.dpToPx(9.0));


        compareButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (delegate3.get() != null) {
                    // When the compare list is empty, only a snackbar message is shown; neither
                    // the highlight nor the delegate changes.
                    if (CompareManager.getInstance().getCompareArticleIds().size() == 0) {
                        CoreUtils.showSnackbar("В списке сравнения нет товаров");
                    }
                    else {
                        selectCompareTab();
                        delegate3.get().onCompareSelected();
                    }
                }
            }
        });

        // The guard stops a second label from being added if setup runs again on the same
        // instance.
        if (compareCountLabel == null) {
            FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT, Gravity.CENTER);
            // The label is centered in the button and then shifted 18 dp right, plus 12 dp of left
            // padding, so the number sits beside the icon rather than on it.
            params.leftMargin = CoreUtils.dpToPx(18.0);

            compareCountLabel = new TextView(AppContextHolder.context);
            compareCountLabel.setLayoutParams(params);
            compareCountLabel.setTypeface(FontManager.loadTypeface(FontManager.Font.Regular));
            compareCountLabel.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 21);
            compareCountLabel.setPadding(CoreUtils.dpToPx(12.0), 0, 0, 0);
            compareButton.addView(compareCountLabel);
        }

        // Passing false sets the inactive look: the label gets textColor and the icon is chosen by
        // whether the list is empty.
        updateCompareCount(false);
    }


    /**
     * The flag is optional. With no argument (from onTabsUpdated or TabUpdateRunnable), only the
     * number changes and the current color and images are kept. True applies the active look and
     * false the inactive one. Example: two ids and false give the full image first, the pressed
     * one second, and the label "2".
     */
    private void updateCompareCount(boolean... isShown) {
        ArrayList<Integer> compareIds = CompareManager.getInstance().getCompareArticleIds();

        if (isShown != null && isShown.length > 0) {
            if (isShown[0]) {
                compareCountLabel.setTextColor(pressedTextColor);
                if (compareIds.isEmpty()) {
                    compareButton.setImageUrls("images/tabBar/comparison_pressed.svgz", "images/tabBar/comparison_empty.svgz");
                } else {
                    compareButton.setImageUrls("images/tabBar/comparison_pressed.svgz", "images/tabBar/comparison_full.svgz");
                }
            } else {
                compareCountLabel.setTextColor(textColor);
                if (compareIds.isEmpty()) {
                    compareButton.setImageUrls("images/tabBar/comparison_empty.svgz", "images/tabBar/comparison_pressed.svgz");
                } else {
                    compareButton.setImageUrls("images/tabBar/comparison_full.svgz", "images/tabBar/comparison_pressed.svgz");
                }
            }
        }

        // The compare count is shown uncapped.
        compareCountLabel.setText(String.valueOf(compareIds.size()));
    }

    private void setupFavoritesButton() {
        favoritesButton2 = (UniversalSVGButton) findViewById(R.id.favorites_button);
        favoritesButton2.setDrawStyle(SVGButton.DrawStyle.ASPECT_FIT);
        favoritesButton2.setImagePadding(0, CoreUtils.dpToPx(9.0), 0, CoreUtils.dpToPx(9.0));

        favoritesButton2.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (delegate3.get() != null) {
                    selectFavoritesTab();
                    delegate3.get().onFavoritesSelected();
                }
            }
        });

        if (favoritesCountLabel == null) {
            FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT, Gravity.CENTER);
            // The favorites label uses a 23 dp margin, against 18 dp for the compare label, and
            // the same 12 dp padding.
            params.leftMargin = CoreUtils.dpToPx(23.0);

            favoritesCountLabel = new TextView(AppContextHolder.context);
            favoritesCountLabel.setLayoutParams(params);
            favoritesCountLabel.setTypeface(FontManager.loadTypeface(FontManager.Font.Regular));
            favoritesCountLabel.setPadding(CoreUtils.dpToPx(12.0), 0, 0, 0);
            favoritesCountLabel.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 21);
            favoritesButton2.addView(favoritesCountLabel);
        }
        updateFavoritesCount(false);
    }

    /**
     * The flag follows the same rules as updateCompareCount. The image is chosen from the real
     * count and only the label is capped, so 35 favorites give the full image and the text "20".
     */
    private void updateFavoritesCount(boolean... isShown) {
        int badgeCount = FavoritesDataProvider.getInstance().getFavoritesCount();

        if (isShown != null && isShown.length > 0) {
            if (isShown[0]) {
                favoritesCountLabel.setTextColor(pressedTextColor);
                if (badgeCount > 0) {
                    favoritesButton2.setImageUrls("images/tabBar/like_pressed.svgz", "images/tabBar/like_full.svgz");
                } else {
                    favoritesButton2.setImageUrls("images/tabBar/like_pressed.svgz", "images/tabBar/like_empty.svgz");
                }
            } else {
                favoritesCountLabel.setTextColor(textColor);
                if (badgeCount > 0) {
                    favoritesButton2.setImageUrls("images/tabBar/like_full.svgz", "images/tabBar/like_pressed.svgz");
                } else {
                    favoritesButton2.setImageUrls("images/tabBar/like_empty.svgz", "images/tabBar/like_pressed.svgz");
                }
            }
        }

        // The cap affects only the displayed text; zero still shows "0".
        if (badgeCount > 20) {
            badgeCount = 20;
        }

        favoritesCountLabel.setText(String.valueOf(badgeCount));
    }


    @Override
    public void setDelegate(TabBarDelegate delegate) {
        // This replaces any earlier delegate. Passing null makes every click handler do nothing.
        this.delegate3 = new WeakReference<>(delegate);

    }

    @Override
    public void setBadgeCount(TabName tabName, int badgeCount) {
        // The update is posted to the main looper, so callers on any thread are allowed. It runs
        // later, not before this method returns.
        Handler handler = new Handler(Looper.getMainLooper());
        handler.post(new TabUpdateRunnable(tabName, badgeCount));
    }

    @Override
    public void setCurrentTab(TabName tabName) {
        // A null tab is ignored. Unlike a click, this method never calls the delegate.
        if (tabName != null) {
            switch (tabName) {
                case ITEMS:
                    selectItemsTab();
                    break;
                case CAMPAIGNS:
                    selectCampaignsTab();
                    break;
                case BLOG:
                    selectBlogTab();
                    break;
                case GAME:
                    selectBonusCardTab();
                    break;
                case COMPARE:
                    selectCompareTab();
                    break;
                case FAVORITES:
                    selectFavoritesTab();
                    break;
                case RESET_ALL_TABS:
                    resetTabs();
                    break;
            }
        }
    }


    @Override
    public void onTabsUpdated() {
        // Called with no flag, so only the numbers are refreshed; the highlight colors and icons
        // stay as they are.
        updateCompareCount();
        updateFavoritesCount();
    }

    @Override
    protected void selectItemsTab() {
        // Every select method follows one pattern: the chosen text tab gets pressedTextColor, the
        // other text tabs get tabletTextColor, and both icon buttons get the inactive look unless
        // one of them is the selected tab.
        itemsButton2.setTextColor(pressedTextColor);
        campaignButton2.setTextColor(tabletTextColor);
        blogButton2.setTextColor(tabletTextColor);
        bonusCardButton.setTextColor(tabletTextColor);

        updateCompareCount(false);
        updateFavoritesCount(false);

    }

    @Override
    protected void selectCampaignsTab() {
        itemsButton2.setTextColor(tabletTextColor);
        campaignButton2.setTextColor(pressedTextColor);
        blogButton2.setTextColor(tabletTextColor);
        bonusCardButton.setTextColor(tabletTextColor);

        updateCompareCount(false);
        updateFavoritesCount(false);

    }

    @Override
    protected void selectBlogTab() {
        itemsButton2.setTextColor(tabletTextColor);
        campaignButton2.setTextColor(tabletTextColor);
        blogButton2.setTextColor(pressedTextColor);
        bonusCardButton.setTextColor(tabletTextColor);

        updateCompareCount(false);
        updateFavoritesCount(false);

    }

    protected void selectBonusCardTab() {
        itemsButton2.setTextColor(tabletTextColor);
        campaignButton2.setTextColor(tabletTextColor);
        blogButton2.setTextColor(tabletTextColor);
        bonusCardButton.setTextColor(pressedTextColor);

        updateCompareCount(false);
        updateFavoritesCount(false);

    }

    protected void selectCompareTab() {
        // No text tab is highlighted here; only the compare button gets the active look.
        itemsButton2.setTextColor(tabletTextColor);
        campaignButton2.setTextColor(tabletTextColor);
        blogButton2.setTextColor(tabletTextColor);
        bonusCardButton.setTextColor(tabletTextColor);

        updateCompareCount(true);
        updateFavoritesCount(false);

    }

    @Override
    protected void selectFavoritesTab() {
        itemsButton2.setTextColor(tabletTextColor);
        campaignButton2.setTextColor(tabletTextColor);
        blogButton2.setTextColor(tabletTextColor);
        bonusCardButton.setTextColor(tabletTextColor);

        updateCompareCount(false);
        updateFavoritesCount(true);
    }


    public void resetTabs() {
        // All text tabs and both icon buttons are set inactive, the same as having no tab
        // selected.
        itemsButton2.setTextColor(tabletTextColor);
        campaignButton2.setTextColor(tabletTextColor);
        blogButton2.setTextColor(tabletTextColor);
        bonusCardButton.setTextColor(tabletTextColor);
        updateCompareCount(false);
        updateFavoritesCount(false);
    }

    /**
     * This runnable is posted to the main looper by setBadgeCount, so it always runs on the UI
     * thread.
     */
    protected class TabUpdateRunnable implements Runnable {
        private final TabName tabName;
        private final int index;

        public TabUpdateRunnable(TabName tabName, int index) {
            this.tabName = tabName;
            this.index = index;
        }

        @Override
        public void run() {
            // COMPARE and FAVORITES each refresh both labels from their stores; any other tab name
            // skips straight to the redraw.
            switch (tabName) {
                case COMPARE:
                    updateCompareCount();
                    updateFavoritesCount();
                    break;
                case FAVORITES:
                    updateCompareCount();
                    updateFavoritesCount();
                    break;
            }
            // A redraw is requested for every tab name.
            invalidate();
        }
    }
}
