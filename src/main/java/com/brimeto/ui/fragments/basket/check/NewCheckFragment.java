/*
 * Hosts the order confirmation screen shown after checkout. The caller passes the finished basket
 * through setBasketInfo, and onViewCreated builds a BasketAdapter over it with this fragment as
 * listener. The navbar close button, the tablet close and go-to-main buttons, and the phone
 * footer's go-to-main button relayed by the adapter all end in onCloseRequested. That method
 * clears the back stack and opens the main screen. onResume tracks the screen on every resume, but
 * sends the ThankYouPage event only while the sent flag is false. On tablets the title, share and
 * go-to-main controls come from the fragment layout; on phones the share and go-to-main buttons
 * come from the list footer.
 */
package com.brimeto.ui.fragments.basket.check;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import com.brimeto.AppContextHolder;
import com.brimeto.R;
import com.brimeto.core.CoreUtils;
import com.brimeto.core.FontManager;
import com.brimeto.core.GoogleTagTracker;
import com.brimeto.newCore.dataTransferObjects.BasketDTO;
import com.brimeto.newCore.dataTransferObjects.BasketItemDTO;
import com.brimeto.newCore.dataTransferObjects.ItemToShareDTO;
import com.brimeto.newCore.jsonMirrors.basket3.PaymentStatusJM;
import com.brimeto.ui.activities.NavigationActivity;
import com.brimeto.ui.customViews.StandardButton;
import com.brimeto.ui.fragments.NavigationFragment;
import com.brimeto.ui.fragments.basket.newBasket.BasketReviewSplitter;

import java.util.HashMap;
import java.util.Map;

public class NewCheckFragment extends NavigationFragment implements BasketAdapter.BasketAdapterListener {

    private static final String TAG = NewCheckFragment.class.getSimpleName();

    /**
     * Set only by setBasketInfo, which must run before the view is created, since onViewCreated
     * hands this field to the adapter. With no basket the list stays empty.
     */
    private BasketDTO basket;
    private PaymentStatusJM paymentStatus;
    private boolean isOneClick;
    private boolean isFastTrans;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.check_fragment, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        BasketAdapter mAdapter = new BasketAdapter(AppContextHolder.context);
        mAdapter.setBasket(basket);
        mAdapter.setDelegate(this);

        ListView itemsList = (ListView) getSelfLayout().findViewById(R.id.items_list);
        itemsList.setAdapter(mAdapter);

        // Для планшетов
        if (CoreUtils.isTablet()){
            // Добавляем футер-прокладку внизу списка
            View footer = new View(AppContextHolder.context);
            // On tablets only, adds an 88 dp spacer below the last row. Passing false to
            // addFooterView keeps the spacer from being selectable.
            AbsListView.LayoutParams params = new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT, CoreUtils.dpToPx(88));
            footer.setLayoutParams(params);
            itemsList.addFooterView(footer, null, false);

            TextView topViewTitle = (TextView) getSelfLayout().findViewById(R.id.popover_navbar_title);
            topViewTitle.setTypeface(FontManager.loadTypeface(FontManager.Font.Regular));
            topViewTitle.setText("Спасибо за покупку");

            StandardButton closeButton = (StandardButton) getSelfLayout().findViewById(R.id.popover_navbar_button);
            closeButton.setTypeface(FontManager.loadTypeface(FontManager.Font.Regular));
            closeButton.setText("Закрыть");
            closeButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    onCloseRequested();
                }
            });

            Button shareButton = (Button) getSelfLayout().findViewById(R.id.share_button);
            shareButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Same rule as the phone footer: the first of the highest-priced items is
                    // shared, and here the intent is started from this fragment.
                    if (basket == null || basket.items == null || basket.items.isEmpty())
                        return;
                    BasketItemDTO mostExpensive = null;
                    int maxPrice = Integer.MIN_VALUE;
                    ItemToShareDTO mItemToShare = null;
                    for (BasketItemDTO each : basket.items) {
                        if (each.price > maxPrice) {
                            maxPrice = each.price;
                            mostExpensive = each;
                            mItemToShare = new ItemToShareDTO(mostExpensive);
                        }
                    }
                    if (mItemToShare != null) {
                        String itemTitle = mItemToShare.buildTitle();
                        String msgBeforeTitle = "Рекомендую ";
                        String msgAfterTitle = " в TechStore.";

                        String mShareMessage = msgBeforeTitle + itemTitle + msgAfterTitle;
                        String mShareLink = "http://www.techstore.example/item/" + mItemToShare.article;

                        Intent sharingIntent = new Intent(android.content.Intent.ACTION_SEND);
                        sharingIntent.putExtra(Intent.EXTRA_TEXT, mShareMessage + "\n" + mShareLink);
                        sharingIntent.setType("text/plain");
                        startActivity(sharingIntent);
                    }
                }
            });

            Button goToMainButton = (Button) getSelfLayout().findViewById(R.id.go_to_main_button);
            goToMainButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    onCloseRequested();
                }
            });
        }

        // Called after the list and buttons are set up, each time the view is created.
        BasketReviewSplitter.getInstance().onCheckShown();
    }

    @Override
    public void onResume() {
        super.onResume();

        // The ThankYouPage event needs the basket; without one only the screen name is tracked.
        if (basket != null) {
            sendThankYouAnalytics(basket);
        }

        // One-click orders get their own screen name. This runs on every resume, unlike the
        // one-time ThankYouPage event.
        if (isOneClick) {
            trackScreen("Спасибо за покупку один клик");
        } else {
            trackScreen("Спасибо за покупку");
        }
    }

    @Override
    protected NavigationFragment.NavigationBarMode setNavigationBarMode() {
        // TopView mode with a center title and a close button in the second right slot; the other
        // item getters return null.
        return NavigationBarMode.TopView;
    }

    @Override
    protected View getLeftItem() {
        return null;
    }

    @Override
    protected View getSecondLeftItem() {
        return null;
    }

    @Override
    protected View getCenterItem() {
        return buildTextView("Спасибо за покупку");
    }

    @Override
    protected View getRightItem() {
        return null;
    }

    @Override
    protected View getSecondRightItem() {
        TextView closeButton = (TextView) buildClickableTextView("Закрыть");
        closeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onCloseRequested();
            }
        });
        return closeButton;
    }

    @Override
    public void onCloseRequested() {
        // Takes the name of the bottom back-stack entry and pops with flag 1,
        // FragmentManager.POP_BACK_STACK_INCLUSIVE, which removes that entry and every entry above
        // it. getBackStackEntryAt(0) throws if the back stack is empty, so at least one entry must
        // exist. After popping, the activity shows and moves to the main screen.
        String backStackName = getActivity().getSupportFragmentManager().getBackStackEntryAt(0).getName();
        getActivity().getSupportFragmentManager().popBackStackImmediate(backStackName, 1);
        NavigationActivity.getInstance().showMainScreen();
        NavigationActivity.getInstance().goToMainScreen();
    }

    /**
     * Must be called before the view is created. basketInstance must be non-null, because its
     * paymentStatus is read here.
     */
    public void setBasketInfo(BasketDTO basketInstance, boolean isOneClickBasketInfo, boolean isFastTransBasketInfo) {
        this.basket = basketInstance;
        this.paymentStatus = basket.paymentStatus;
        this.isOneClick = isOneClickBasketInfo;
        this.isFastTrans = isFastTransBasketInfo;
    }

    private void sendThankYouAnalytics(BasketDTO basketParam) {
        // The flag is set at the end of this block, so later resumes of the same fragment skip the
        // event.
        if (!dataForGoogleTagWasSended) {
            String transactionType;
            // One-click outranks fast: with both flags true the type is "oneClickTrans", and with
            // both false it is "fullTrans".
            if (this.isOneClick) {
                transactionType = "oneClickTrans";
            } else if (this.isFastTrans) {
                transactionType = "fastTrans";
            } else {
                transactionType = "fullTrans";
            }

            String paymentType;
            // Only the id "raiffeisen_credit_cards" counts as card payment. A null id, or any
            // other id, is reported as cash on receipt.
            if (basketParam.paymentTypeId != null && basketParam.paymentTypeId.equals("raiffeisen_credit_cards")) {
                paymentType = "Оплата банковской картой";
            } else {
                paymentType = "Оплата наличными при получении";
            }

            String deliveryMethod = null;
            // Stays null when deliveryType is null. "delivery" maps to courier delivery, and any
            // other non-null value maps to pickup.
            if (basketParam.deliveryType != null) {
                deliveryMethod = basketParam.deliveryType.equals("delivery") ? "Доставка" : "Самовывоз";
            }

            // The whole basket goes to the tracker under the key "basketResult".
            Map<String, Object> customParams = new HashMap<>();
            if (basketParam != null) {
                customParams.put("basketResult", basketParam);
            }

            // The argument positions are fixed by sendScreenEvent. The three computed values go in
            // slots eleven to thirteen, and the basket goes in the last map.
            GoogleTagTracker.getInstance().sendScreenEvent(
                    "ThankYouPage",
                    "ThankYouPage",
                    null,
                    null,
                    null,
                    null,
                    null,
                    null,
                    "Личные данные",
                    String.valueOf(2),
                    transactionType, // расчитывается выше
                    paymentType, // расчитывается выше
                    deliveryMethod, // расчитывается выше
                    null,
                    customParams);

            // отмечаем то, что данные для анаматики этой страницы уже былии отосланы в гугл
            dataForGoogleTagWasSended = true;
        }
    }
}
