/*
 * Shows the active bonus card and its bonus history with a running balance. onViewCreated binds
 * the views, keeping only the progress indicator visible, then subscribes to getUserInfo on the
 * main thread; the subscription is stored so onDestroyView can dispose of it. When a card number
 * is present, the history is sorted newest first, each entry gets the balance after it, and the
 * list goes to BonusHistoryAdapter. With no card, or when loading fails, showError fills the error
 * view and the empty-state text appears.
 */
package com.brimeto.ui.fragments.profile.hitroshoping;

import android.os.Bundle;
import android.support.v7.widget.RecyclerView;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.TextView;

import com.caverock.androidsvg.SVGImageView;
import com.brimeto.AppContextHolder;
import com.brimeto.R;
import com.brimeto.core.CoreUtils;
import com.brimeto.core.FontManager;
import com.brimeto.core.data.user.UserBonuses;
import com.brimeto.core.data.user.UserInfoDescriptor;
import com.brimeto.core.dataModels.bunny.UserInfoDataModel;
import com.brimeto.core.error.ErrorDescriptor;
import com.brimeto.ui.activities.NavigationActivity;
import com.brimeto.ui.customViews.HitroshopingCardView;
import com.brimeto.ui.customViews.CustomLinearLayoutManager;
import com.brimeto.ui.fragments.NavigationFragment;
import com.brimeto.ui.fragments.basket.ApplicationErrorView;

import io.reactivex.Observer;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;

public class BalanceBonusCardFragment extends NavigationFragment {

    private static final String TAG = BalanceBonusCardFragment.class.getSimpleName();
    private ApplicationErrorView errorView;
    private FrameLayout progressContainer;
    public UserInfoDescriptor userInfo;
    private RecyclerView historyList;
    private TextView historyTitle;
    private TextView bonusesTitle;
    private TextView cardTitle;
    private TextView emptyStateText;
    private BonusHistoryAdapter historyAdapter;
    private HitroshopingCardView bonusCardView;
    private UserInfoDataModel dataModel;
    /**
     * Kept from onSubscribe so onDestroyView can cancel a pending load before its callbacks touch
     * destroyed views.
     */
    private Disposable userInfoDisposable;

    @Override
    public View onCreateView(LayoutInflater layoutInflater, ViewGroup parent, Bundle savedInstanceState) {
        return layoutInflater.inflate(R.layout.balance_bonuscard_fragment, parent, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        dataModel = new UserInfoDataModel();

        progressContainer = (FrameLayout) getSelfLayout().findViewById(R.id.progress_bar_container);
        // Sections start hidden and are revealed by handleUserInfo once data arrives.
        progressContainer.setVisibility(View.VISIBLE);

        errorView = (ApplicationErrorView) getSelfLayout().findViewById(R.id.error_view);
        errorView.setVisibility(View.GONE);

        emptyStateText = (TextView) getSelfLayout().findViewById(R.id.empty_state_text_view);
        emptyStateText.setTypeface(FontManager.loadTypeface(FontManager.Font.Regular));
        emptyStateText.setVisibility(View.GONE);

        historyAdapter = new BonusHistoryAdapter();

        historyList = (RecyclerView) getSelfLayout().findViewById(R.id.balanceHistoryList);
        historyList.setLayoutManager(new CustomLinearLayoutManager(AppContextHolder.context));
        historyList.setAdapter(historyAdapter);
        historyList.setVisibility(View.GONE);


        historyTitle = (TextView) getSelfLayout().findViewById(R.id.bonusesHistoryTitle);
        historyTitle.setTypeface(FontManager.loadTypeface(FontManager.Font.Regular));
        historyTitle.setVisibility(View.GONE);

        bonusesTitle = (TextView) getSelfLayout().findViewById(R.id.bonusesTitle);
        bonusesTitle.setTypeface(FontManager.loadTypeface(FontManager.Font.Light));
        bonusesTitle.setVisibility(View.GONE);

        cardTitle = (TextView) getSelfLayout().findViewById(R.id.balanceTitle);
        cardTitle.setTypeface(FontManager.loadTypeface(FontManager.Font.Light));
        cardTitle.setVisibility(View.GONE);

        bonusCardView = (HitroshopingCardView) getSelfLayout().findViewById(R.id.cardView);

        // Only tablets have the pseudo navbar in this layout; phones use the bar item overrides
        // below.
        if (CoreUtils.isTablet()) {
            setupNavbar();
        }

        progressContainer.setVisibility(View.VISIBLE);
        dataModel
                .getUserInfo()
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Observer<UserInfoDescriptor>() {
                    @Override
                    public void onSubscribe(Disposable d) {
                        userInfoDisposable = d;
                    }

                    @Override
                    public void onNext(UserInfoDescriptor descriptor) {
                        handleUserInfo(descriptor);
                    }

                    private void handleUserInfo(UserInfoDescriptor descriptor) {
                        // A null descriptor changes nothing, so the progress indicator stays
                        // visible.
                        if (descriptor != null) {
                            String cardNumber = null;
                            if (descriptor.activeCard != null) {
                                cardNumber = descriptor.activeCard.cardNumber;
                            }
                            // A missing or empty card number counts as no card and is routed to
                            // onError with the description from ErrorDescriptor(3).
                            if (cardNumber != null && !cardNumber.equals("")) {
                                if (bonusCardView != null) {
                                    bonusCardView.setBonusCardInformation(descriptor);
                                }
                                progressContainer.setVisibility(View.GONE);
                                // The titles and the list appear only when there is at least one
                                // entry; otherwise only the empty-state text shows beside the
                                // card.
                                if (descriptor.bonuses != null && descriptor.bonuses.size() > 0) {
                                    emptyStateText.setVisibility(View.GONE);
                                    historyTitle.setVisibility(View.VISIBLE);
                                    bonusesTitle.setVisibility(View.VISIBLE);
                                    cardTitle.setVisibility(View.VISIBLE);
                                    historyList.setVisibility(View.VISIBLE);

                                    // This is the same list object as descriptor.bonuses, so the
                                    // sort reorders it in place.
                                    ArrayList<UserBonuses> sortedByDate = descriptor.bonuses;
                                    // Newest entries first
                                    Collections.sort(sortedByDate, new Comparator<UserBonuses>() {
                                        // The quoted Z is matched literally, so times are parsed
                                        // in the device's default zone. This formatter belongs to
                                        // this comparator and is used only during this sort.
                                        SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'");

                                        public int compare(UserBonuses lhs, UserBonuses rhs) {

                                            return compareByDate(lhs, rhs);
                                        }

                                        private int compareByDate(UserBonuses lhs, UserBonuses rhs) {
                                            int result = 0;

                                            try {
                                                Date leftData = simpleDateFormat.parse(lhs.date);
                                                Date rightData = simpleDateFormat.parse(rhs.date);

                                                // Comparing right to left gives descending order,
                                                // newest first. A date that fails to parse leaves
                                                // result at 0, so the pair counts as equal.
                                                result = rightData.compareTo(leftData);
                                            } catch (ParseException e) {
                                            }

                                            return result;
                                        }
                                    });

                                    // The starting point is the card's current balance cast to
                                    // int, or 0 when there is no active card.
                                    int totalBonuses = (descriptor.activeCard != null) ? (int) descriptor.activeCard.activeBalance  : 0;

                                    // Running balance after each entry, going back in time
                                    for (UserBonuses b : sortedByDate) {
                                        b.totalBonuses = totalBonuses;
                                        totalBonuses -= b.bonusesAmount;
                                    }
                                    historyAdapter.setBonuses(sortedByDate);
                                } else {
                                    emptyStateText.setVisibility(View.VISIBLE);
                                }
                            } else {
                                // Reusing onError means a missing card hides progress and shows
                                // the empty state, just like a failed load.
                                onError(new Throwable(new ErrorDescriptor(3).errorDescription));
                            }
                        }
                    }

                    @Override
                    public void onError(Throwable e) {
                        // The error message is wrapped in a descriptor; when it carries no
                        // description, showError falls back to the text from ErrorDescriptor(4).
                        showError(new ErrorDescriptor(e.getMessage()), null);
                        progressContainer.setVisibility(View.GONE);
                        emptyStateText.setVisibility(View.VISIBLE);
                    }

                    @Override
                    public void onComplete() {

                    }
                });
    }

    /**
     * On tablets the title is hidden, and a 170 by 39 dp SVG logo from assets is added to the
     * center of the pseudo navbar.
     */
    private void setupNavbar() {

        ImageButton backButton = (ImageButton) getSelfLayout().findViewById
                (R.id.pseudo_navbar_back_button);
        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                NavigationActivity.getInstance().goBack();
            }
        });

        TextView titleTextView = (TextView) getSelfLayout().findViewById(R.id
                .pseudo_navbar_title);
        titleTextView.setTypeface(FontManager.loadTypeface(FontManager.Font.Regular));
        titleTextView.setVisibility(View.GONE);

        SVGImageView logoView = new SVGImageView(AppContextHolder.context);
        logoView.setImageAsset("images/navigationView/center_logo.svgz");
        FrameLayout.LayoutParams fl = new FrameLayout.LayoutParams(CoreUtils.dpToPx(170.0),
                CoreUtils.dpToPx(39.0));
        fl.gravity = Gravity.CENTER;
        logoView.setLayoutParams(fl);

        FrameLayout layout = (FrameLayout) getSelfLayout().findViewById
                (R.id.pseudo_navbar);
        layout.addView(logoView);
    }

    @Override
    public void onResume() {
        super.onResume();

        trackScreen("Профиль | Баланс бонусной карты");
    }

    @Override
    public void onDestroyView() {
        // Disposing before super.onDestroyView stops late results from reaching views that are
        // being torn down.
        if (userInfoDisposable != null) {
            userInfoDisposable.dispose();
            userInfoDisposable = null;
        }

        super.onDestroyView();
    }

    @Override
    protected NavigationBarMode setNavigationBarMode() {
        return NavigationBarMode.TopView;
    }

    @Override
    protected View getLeftItem() {
        return CoreUtils.isTablet() ? super.getLeftItem() : buildBackButton();
    }

    @Override
    protected View getSecondLeftItem() {
        return CoreUtils.isTablet() ? super.getSecondLeftItem() : null;
    }

    @Override
    protected View getCenterItem() {
        // Both branches return the base center item.
        return CoreUtils.isTablet() ? super.getCenterItem() : super.getCenterItem();
    }

    @Override
    protected View getRightItem() {
        return CoreUtils.isTablet() ? super.getRightItem() : null;
    }

    @Override
    protected View getSecondRightItem() {
        return CoreUtils.isTablet() ? super.getSecondRightItem() : null;
    }

    // Error handling
    private void showError(ErrorDescriptor singleError, ArrayList<ErrorDescriptor> multipleErrors) {

        // With no list, the single descriptor's text is shown, or the text from ErrorDescriptor(4)
        // when it has none. The only caller here passes null for the list.
        if (multipleErrors == null || multipleErrors.isEmpty()) {
            if (singleError != null && singleError.errorDescription != null) {
                errorView.setText(singleError.errorDescription);
                errorView.setVisibility(View.VISIBLE);
            } else {
                errorView.setText(new ErrorDescriptor(4).errorDescription);
                errorView.setVisibility(View.VISIBLE);
            }
        } else {
            // A non-empty list is joined with newlines, so the descriptions "A" and "B" appear as
            // two lines.
            String mergedText = "";
            for (ErrorDescriptor descriptor : multipleErrors) {
                if (mergedText.equals("")) {
                    mergedText += descriptor.errorDescription;
                } else {
                    mergedText += "\n" + descriptor.errorDescription;
                }
            }
            errorView.setText(mergedText);
            errorView.setVisibility(View.VISIBLE);
        }
    }
}
