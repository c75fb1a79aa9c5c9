/*
 * Confirmation screen shown after a one-click order. setBasket stores the placed basket, and
 * setupViews runs once the annotated views are bound. It styles the texts, wires the share and
 * back-to-main buttons and calls updateViews to show the order number and first line. There are
 * two exits: navigateBack clears the whole back stack and returns to the main screen, while the
 * top bar's back button calls popTwoScreens.
 */
package com.brimeto.ui.fragments.basket;

import android.content.Intent;
import android.support.v4.app.FragmentManager;
import android.view.View;
import android.widget.TextView;

import com.brimeto.R;
import com.brimeto.core.FontManager;
import com.brimeto.core.CoreUtils;
import com.brimeto.newCore.dataTransferObjects.BasketDTO;
import com.brimeto.newCore.dataTransferObjects.ItemToShareDTO;
import com.brimeto.ui.activities.NavigationActivity;
import com.brimeto.ui.customViews.MaterialStandardButton;
import com.brimeto.ui.customViews.StandardButton;
import com.brimeto.ui.customViews.UpdatedBasketListItem;
import com.brimeto.ui.fragments.NavigationFragment;

import org.androidannotations.annotations.AfterViews;
import org.androidannotations.annotations.EFragment;
import org.androidannotations.annotations.ViewById;

@EFragment(R.layout.one_click_check_fragment)
public class OneClickCheckFragment extends NavigationFragment {

    @ViewById(R.id.oneClickTitle)
    TextView titleView;

    @ViewById(R.id.oneClickHint)
    TextView hintView;

    @ViewById(R.id.itemCell)
    UpdatedBasketListItem itemCell;

    @ViewById(R.id.oneClickCheckShareButton)
    MaterialStandardButton shareButton;

    @ViewById(R.id.checkToMainScreenButton)
    TextView checkToMainButton;

    private BasketDTO basket;

    /**
     * Created in the instance initializer so it already exists when setupViews assigns it to
     * checkToMainButton.
     */
    private View.OnClickListener backClickListener;

    {
        backClickListener = new View.OnClickListener() {
            public void onClick(View v) {
                navigateBack();
            }
        };
    }

    @AfterViews
    void setupViews() {
        // On tablets the popover navbar from the layout is set up as on the order screen.
        if (CoreUtils.isTablet()) {
            setupNavbar();
        }
        titleView.setTypeface(FontManager.getTypeface(FontManager.Font.Regular));
        hintView.setTypeface(FontManager.getTypeface(FontManager.Font.Regular));
        checkToMainButton.setTypeface(FontManager.getTypeface(FontManager.Font.Regular));
        shareButton.setText("Поделиться");
        shareButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                ItemToShareDTO item;
                // Sharing does nothing when the basket is missing or has no lines; otherwise only
                // the first line is shared.
                if (basket != null && basket.items != null && !basket.items.isEmpty() && (item = new ItemToShareDTO(basket.items.get(0))) != null) {
                    String shareTitle = "Рекомендую " + item.buildTitle() + " в ExampleShop.";
                    String shareURL = "http://www.shop.example/item/" + item.article;
                    Intent shareIntent = new Intent(Intent.ACTION_SEND);
                    // The text is the recommendation title and the item URL built from its
                    // article, joined by a newline and sent as a plain-text ACTION_SEND intent
                    // started from NavigationActivity.
                    shareIntent.putExtra(Intent.EXTRA_TEXT, shareTitle + "\n" + shareURL);
                    shareIntent.setType("text/plain");
                    NavigationActivity.getInstance().startActivity(shareIntent);
                }
            }
        });
        checkToMainButton.setOnClickListener(this.backClickListener);
        updateViews();
    }

    public void navigateBack() {
        // Entry 0 is the bottom of the back stack. Popping it by name with flag 1
        // (FragmentManager.POP_BACK_STACK_INCLUSIVE) removes it and every entry above, and the
        // immediate variant finishes before the main screen is shown. The back stack needs at
        // least one entry here.
        FragmentManager.BackStackEntry backStackEntry = getActivity().getSupportFragmentManager().getBackStackEntryAt(0);
        String backStackEntryName = backStackEntry.getName();
        getActivity().getSupportFragmentManager().popBackStackImmediate(backStackEntryName, 1);
        NavigationActivity.getInstance().showMainScreen();
        NavigationActivity.getInstance().goToMainScreen();
    }

    // Pops the back stack down to the entry two below the top.
    public void popTwoScreens() {
        FragmentManager fragmentManager = getActivity().getSupportFragmentManager();
        // For example, with five entries the name at index 3 is popped inclusively, removing
        // entries 3 and 4. The back stack needs at least two entries.
        String backStackEntryName = fragmentManager.getBackStackEntryAt(fragmentManager.getBackStackEntryCount()-2).getName();
        fragmentManager.popBackStack(backStackEntryName, 1);
    }

    private void setupNavbar() {
        TextView title = (TextView) getSelfLayout().findViewById(R.id.popover_navbar_title);
        title.setTypeface(FontManager.getTypeface(FontManager.Font.Regular));
        title.setText("Быстрый заказ");

        StandardButton backButton = (StandardButton) getSelfLayout().findViewById(R.id.popover_navbar_button);
        backButton.setTypeface(FontManager.getTypeface(FontManager.Font.Regular));
        backButton.setText("");

        backButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                NavigationActivity.getInstance().closeTabletPopover();
            }
        });
    }

    public void setBasket(BasketDTO basket) {
        this.basket = basket;
    }

    public void updateViews() {
        // A basket with orderId 123 gives the title with 123 inserted; without a basket the number
        // is left out.
        titleView.setText(basket != null ? "СПАСИБО, ЗАКАЗ " + basket.orderId + " ОФОРМЛЕН" : "СПАСИБО, ЗАКАЗ ОФОРМЛЕН");
        if (basket != null && basket.items != null && !basket.items.isEmpty()) {
            itemCell.setDataWithOldPrice(basket.items.get(0), UpdatedBasketListItem.Mode.CHECK, false, true);
        }
        // Swiping is turned off whether or not a line was shown.
        itemCell.setSwipeEnabled(false);
    }

    @Override
    protected NavigationBarMode setNavigationBarMode() {
        return null;
    }

    @Override
    protected View getRightItem() {
        return buildProfileButton();
    }

    @Override
    protected View getSecondRightItem() {
        return null;
    }

    @Override
    protected View getCenterItem() {
        return buildTextView("Быстрый заказ");
    }

    @Override
    protected View getLeftItem() {
        // The top bar's back button removes two back stack entries instead of just this one; see
        // popTwoScreens.
        View view = buildBackButton();
        view.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                popTwoScreens();
            }
        });
        return view;
    }
}
