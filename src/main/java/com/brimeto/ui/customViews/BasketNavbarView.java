/*
 * Builds the right block of the tablet navigation bar. It inflates a profile button and a basket
 * button and routes their taps to the NavigationActivity singleton. The basket button starts
 * hidden; setBasketButtonSelected swaps its normal and pressed images and enables or removes its
 * tap. Profile setters forward text to the profile button, and basket badge counts are posted to
 * the main thread so callers on any thread can update them.
 */
package com.brimeto.ui.customViews;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;

import com.brimeto.R;
import com.brimeto.core.CoreUtils;
import com.brimeto.ui.activities.NavigationActivity;

/**
 * Класс представления для правого блока вкладок навигации
 */
public class BasketNavbarView extends LinearLayout {

    private UniversalSVGButton basketButton;
    private NavbarProfileTabletButton profileButton;
    /**
     * Stored by setBasketButtonSelected; the shown code only reads it right after setting it.
     */
    private boolean basketSelected;

    public BasketNavbarView(Context context) {
        super(context);
        basketSelected = false;
        initViews();
    }

    /**
     * Метод, инициализирующий отображение, создающий клики для кнопок
     */
    private void initViews() {
        setOrientation(LinearLayout.HORIZONTAL);

        LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        inflater.inflate(R.layout.nav_bar_secondright_tablet_item, this, true);
        profileButton = (NavbarProfileTabletButton) findViewById(R.id.navbar_tablet_profile_button);
        profileButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                NavigationActivity.getInstance().showProfile(false, false, null);
            }
        });

        basketButton = (UniversalSVGButton) findViewById(R.id.basket_universal_button);
        // Starts GONE; nothing in this class makes it visible again.
        basketButton.setVisibility(GONE);
        // The first URL is the normal image and the second is the pressed one;
        // setBasketButtonSelected swaps them.
        basketButton.setImageUrls("images/tabBar/tablet_basket_button.svgz", "images/tabBar/tablet_basket_button_pressed.svgz");
        basketButton.setDrawStyle(SVGButton.DrawStyle.ASPECT_FIT);
        basketButton.setImagePadding(0, CoreUtils.dpToPx(10.0), 0, CoreUtils.dpToPx(6.0));
        basketButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                NavigationActivity.getInstance().showBasket();
            }
        });
    }

    /**
     * Метод, переключающий выбранное состояние кнопки корзины
     */
    public void setBasketButtonSelected(boolean selected) {
        basketSelected = selected;
        // Only when the basket is not selected and the basket panel is not shown does the button
        // get its normal look and open the basket. If either one is true, the pressed image
        // becomes the normal one and the tap is removed, so the open basket cannot be opened a
        // second time.
        if (!basketSelected && !NavigationActivity.getInstance().basketPanelShown) {
            basketButton.setImageUrls("images/tabBar/tablet_basket_button.svgz", "images/tabBar/tablet_basket_button_pressed.svgz");
            basketButton.setDrawStyle(SVGButton.DrawStyle.ASPECT_FIT);
            basketButton.setImagePadding(0, CoreUtils.dpToPx(10.0), 0, CoreUtils.dpToPx(6.0));
            basketButton.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    NavigationActivity.getInstance().showBasket();
                }
            });
        } else {
            basketButton.setImageUrls("images/tabBar/tablet_basket_button_pressed.svgz", "images/tabBar/tablet_basket_button.svgz");
            basketButton.setDrawStyle(SVGButton.DrawStyle.ASPECT_FIT);
            basketButton.setImagePadding(0, CoreUtils.dpToPx(10.0), 0, CoreUtils.dpToPx(6.0));
            basketButton.setOnClickListener(null);
        }
    }

    /**
     * Метод, обновляющий кнопку профиля
     */
    public void refreshProfile() {
        // Each profile setter does nothing if the profile button was not found.
        if (profileButton != null) {
            profileButton.showLoginButton();
        }
    }

    /**
     * Метод, устанавливающий имя профиля
     */
    public void setProfileName(String name) {
        if (profileButton != null) {
            profileButton.showUserName(name);
        }
    }

    /**
     * Метод, устанавливающий информацию о профиле
     */
    public void setProfileDetail(String detail) {
        if (profileButton != null) {
            profileButton.updateBonuses(detail);
        }
    }

    /**
     * Метод, устанавливающий кол-во элементов в корзине
     */
    public void setBasketItemsCount(int count) {
        // A new main-looper Handler is used on each call, so the badge is changed on the UI thread
        // even when this is called from a worker thread. Updates run later, in the order they were
        // posted.
        new Handler(Looper.getMainLooper()).post(new BasketCountUpdater(count));
    }

    /**
     * Holds the count as it was when posted, so later calls cannot change a pending update.
     */
    protected class BasketCountUpdater implements Runnable {

        private final int count;

        public BasketCountUpdater(int count) {
            this.count = count;
        }

        @Override
        public void run() {
            if (basketButton != null) {
                basketButton.setCountForBadges(count);
            }
            // Redraws the navbar itself as well as the badge.
            invalidate();
        }
    }
}
