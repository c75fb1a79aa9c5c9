/*
 * Shows a lottery game from a bundled asset page in a WebView and connects it to the server. Setup
 * configures the WebView and calls loadLottery, which reads the stored user profile, may refresh
 * it from the server, and then requests statistics. When the statistics arrive the asset page
 * loads, and onPageFinished passes the figures into it through set_winners. The page asks to play
 * by navigating to fixed addresses, which LotteryWebViewClient intercepts. Depending on the user's
 * status it either opens an info dialog or requests a play, whose result goes back to the page
 * through set_prize. Subscriptions are held in pendingRequests until the view is destroyed.
 */
package com.brimeto.ui.fragments;

import android.os.Build;
import android.view.View;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.CompoundButton;

import com.brimeto.R;
import com.brimeto.core.CoreUtils;
import com.brimeto.core.UserSettingsManager;
import com.brimeto.core.error.ErrorDescriptor;
import com.brimeto.core.data.lottery.LotteryPlay;
import com.brimeto.core.data.lottery.LotteryStatistics;
import com.brimeto.core.data.user.UserInfoDescriptor;
import com.brimeto.core.dataModels.SaleLocationManager;
import com.brimeto.core.dataModels.bunny.LotteryDataModel;
import com.brimeto.core.dataModels.bunny.UserInfoDataModel;
import com.brimeto.ui.activities.NavigationActivity;
import com.brimeto.ui.customViews.CustomProgressBar;
import com.brimeto.ui.fragments.profile.hitroshoping.ConfirmPhoneForCardFragment;

import io.reactivex.Observer;
import io.reactivex.SingleObserver;
import io.reactivex.annotations.NonNull;
import io.reactivex.disposables.CompositeDisposable;
import io.reactivex.disposables.Disposable;

import java.text.SimpleDateFormat;
import java.util.Date;

import org.androidannotations.annotations.AfterViews;
import org.androidannotations.annotations.EFragment;
import org.androidannotations.annotations.ViewById;
import org.json.JSONObject;

/**
 * Acts as the listener of the info dialogs it shows, so their button presses and cancellation come
 * back to the callbacks below.
 */
@EFragment(R.layout.lottery_fragment)
public class LotteryFragment extends NavigationFragment implements CustomDialogFragment.CustomDialogListener {
    private static final String TAG = LotteryFragment.class.getSimpleName();

    @ViewById(R.id.lotteryWebView)
    WebView webView;

    @ViewById(R.id.progress_bar)
    CustomProgressBar progressBar;

    /**
     * Stays null until the first statistics request succeeds; onPageFinished pushes nothing into
     * the page while it is null.
     */
    private LotteryStatistics statistics = null;

    /**
     * Profile used to decide whether a play is allowed; null means no signed-in user. It is
     * replaced by the server copy only when that copy has a card.
     */
    private UserInfoDescriptor userInfo;
    /**
     * Sale location id read when the page asks to play through the first play address; every play
     * request carries it.
     */
    private String lotteryToken;

    /**
     * The info dialog currently on screen, or null. positiveButtonClicked reads its selected
     * index, so each button and cancel path resets it only after use.
     */
    private CustomDialogFragment dialog;
    // ключи результата для set_prize: выигрыш 500, приз, позже, проигрыш
    private String[] prizeKeys = { "win500", "winprize", "later", "lose" };
    /**
     * Date string fixed when the fragment object is built and sent unchanged with every play
     * request.
     */
    private String today = new SimpleDateFormat("yyy-MM-dd").format(new Date());

    /**
     * Each repository returns Rx sources that the observers in this class subscribe to.
     */
    private LotteryDataModel lotteryRepository = new LotteryDataModel();
    private UserInfoDataModel userInfoRepository = new UserInfoDataModel();

    /**
     * Requests started by this screen; cleared when the view is destroyed.
     */
    private final CompositeDisposable pendingRequests = new CompositeDisposable();

    /**
     * Runs once the layout's views are bound, which happens in LotteryFragment_.onViewChanged.
     * JavaScript must be on because results reach the page as javascript: URLs calling set_prize
     * and set_winners.
     */
    @AfterViews
    void setupWebView() {

        // обнуляем диалог
        dialog = null;

        WebSettings webSettings = webView.getSettings();
        webSettings.setJavaScriptEnabled(true);
        webSettings.setLoadWithOverviewMode(true);
        webSettings.setUseWideViewPort(true);
        // webview всегда перезагружается с сервера
        webSettings.setCacheMode(WebSettings.LOAD_NO_CACHE);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            // chromium, enable hardware acceleration
            webView.setLayerType(View.LAYER_TYPE_HARDWARE, null);
        } else {
            // older android version, disable hardware acceleration
            webView.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
        }

        // The stock chrome client is enough here; navigation from the page is handled by the
        // custom client on the next line.
        webView.setWebChromeClient(new WebChromeClient());
        webView.setWebViewClient(new LotteryWebViewClient());

        // обнуляем данные
        userInfo = null;

        // посылаем запросы на сервер
        loadLottery();

    }

    @Override
    public void onResume() {
        super.onResume();
        trackScreen("Игра Хитрошопинг");
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        disposableContainer.dispose();
        // Disposes outstanding requests so no callback arrives after LotteryFragment_ nulls the
        // views. clear rather than dispose keeps the container usable when the view is recreated
        // and loadLottery runs again.
        pendingRequests.clear();
    }

    @Override
    protected NavigationBarMode setNavigationBarMode() {
        return NavigationBarMode.TopView;
    }

    @Override
    protected View getLeftItem() {
        // On phones a back button replaces the base item, and the other side items below are
        // empty; tablets keep the base items.
        return CoreUtils.isTablet() ? super.getLeftItem() : buildBackButton();
    }

    @Override
    protected View getSecondLeftItem() {
        return CoreUtils.isTablet() ? super.getSecondLeftItem() : null;
    }

    @Override
    protected View getCenterItem() {
        return buildTextView("Игра \"Хитрошопинг\"");
    }

    @Override
    protected View getRightItem() {
        return CoreUtils.isTablet() ? super.getRightItem() : null;
    }

    @Override
    protected View getSecondRightItem() {
        return CoreUtils.isTablet() ? super.getSecondRightItem() : null;
    }

    /**
     * Acts on the index showInfoDialog stored: 0 and 1 both open the profile, 2 opens card
     * activation and 3 opens phone confirmation, each passed the current userInfo. The dialog
     * reference is cleared afterwards.
     */
    @Override
    public void positiveButtonClicked(CustomDialogFragment fragment) {

        if (fragment != null) {
            fragment.dismiss();
        }

        switch (dialog.getSelectedIndex()) {
            case 0:
            case 1:
                NavigationActivity.getInstance().showProfile(true, false, null);
                break;
            case 2:
                NavigationActivity.getInstance().showChooseCardActivation(userInfo, false);
                break;
            case 3:
                NavigationActivity.getInstance().showConfirmPhoneForCard(userInfo, ConfirmPhoneForCardFragment.ConfirmationMode.NONE, false);
                break;
        }

        dialog = null;
    }

    /**
     * Closing only dismisses the dialog and forgets it; the third button and cancellation below
     * behave the same way.
     */
    @Override
    public void negativeButtonClicked(CustomDialogFragment fragment) {
        fragment.dismiss();
        dialog = null;
    }

    @Override
    public void negativeThirdButtonClicked(CustomDialogFragment fragment) {
        fragment.dismiss();
        dialog = null;
    }

    @Override
    public void customViewClicked(CustomDialogFragment fragment, View v) {
    }

    @Override
    public void checkBoxIsChanged(CompoundButton compoundButton, boolean b) {
    }

    @Override
    public void fragmentCancelled(CustomDialogFragment fragment) {
        fragment.dismiss();
        dialog = null;
    }

    /**
     * Hides the page behind the progress bar, then requests statistics, possibly after refreshing
     * the profile. A signed-in user with every confirmation but no card is looked up on the server
     * first. Everyone else goes straight to statistics, and the page later shows them as not fully
     * registered.
     */
    public void loadLottery() {

        webView.loadUrl(null);
        webView.setVisibility(View.GONE);
        progressBar.setVisibility(View.VISIBLE);

        userInfo = UserSettingsManager.getInstance().loadUserInfo();
        // A non-empty userId is what counts as signed in.
        if ((userInfo != null) && (userInfo.userId != null) && (!userInfo.userId.equals(""))) {
            // A user missing any of the three confirmations skips the card check and gets
            // statistics right away.
            if (userInfo.isConfirmed && userInfo.isCrmRegistered && userInfo.isMobilePhoneConfirmed) {
                if ((userInfo.activeCard != null) && (userInfo.activeCard.cardNumber != null) && (!userInfo.activeCard.cardNumber.equals(""))) {

                    // пользователь зарегистрирован и есть карта, можно получить статистику
                    // иначе делаем запрос на получение информации об пользователе
                    lotteryRepository.getLotteryStatistics().subscribe(statisticsObserver);
                } else {
                    // Without network no request is made; only the error snackbar is shown.
                    if (CoreUtils.isNetworkAvailable()) {

                        userInfoRepository.getUserInfo().subscribe(new Observer<UserInfoDescriptor>() {
                            @Override
                            public void onSubscribe(@NonNull Disposable d) {
                                // Kept so onDestroyView can cancel the lookup.
                                pendingRequests.add(d);
                            }

                            @Override
                            public void onNext(@NonNull UserInfoDescriptor userDesc) {
                                onUserInfo(userDesc);
                            }

                            // Called from onNext with the server copy of the profile.
                            public void onUserInfo(@NonNull UserInfoDescriptor userDesc) {
                                // важно проверить наличие зарегистрированной карты
                                if ((userDesc.activeCard != null) && (userDesc.activeCard.cardNumber != null) && (!userDesc.activeCard.cardNumber.equals(""))) {
                                    // The server copy is adopted only when it has a card;
                                    // otherwise the local profile is kept and an error is reported
                                    // through onError below.
                                    userInfo = userDesc;
                                    // имеем данные об пользователе, можем получить статистику
                                    lotteryRepository.getLotteryStatistics().subscribe(statisticsObserver);
                                } else {
                                    // карты нет - сообщаем об ошибке
                                    onError(new Throwable(new ErrorDescriptor(3).errorDescription));
                                }

                            }

                            @Override
                            public void onError(@NonNull Throwable e) {
                                // Any failure, including the missing-card case above, ends as a
                                // snackbar with the error's message.
                                CoreUtils.showSnackbar(e.getMessage());
                            }

                            @Override
                            public void onComplete() {
                            }
                        });
                    } else {
                        CoreUtils.showSnackbar((new ErrorDescriptor(3)).errorDescription);
                    }
                }
            } else {
                // запрашиваем статистику, по её получении скрываем окно загрузки
                lotteryRepository.getLotteryStatistics().subscribe(statisticsObserver);
            }
        } else {
            // Reset so a profile from an earlier load is not used to allow plays.
            userInfo = null;
            lotteryRepository.getLotteryStatistics().subscribe(statisticsObserver);
        }
    }

    /**
     * Shared by all four statistics requests in loadLottery, so each path ends in the same page
     * load.
     */
    private SingleObserver<LotteryStatistics> statisticsObserver = new SingleObserver<LotteryStatistics>() {
        @Override
        public void onSubscribe(@NonNull Disposable d) {
            pendingRequests.add(d);
        }

        @Override
        public void onSuccess(@NonNull LotteryStatistics statisticsRet) {
            onStatistics(statisticsRet);
        }

        public void onStatistics(@NonNull LotteryStatistics statisticsRet) {
            // Stored before the page loads because onPageFinished reads it when loading completes.
            statistics = statisticsRet;
            // The views are null once LotteryFragment_.onDestroyView has run; the statistics are
            // then only stored.
            if ((progressBar != null) && (webView != null)) {
                progressBar.setVisibility(View.GONE);
                webView.setVisibility(View.VISIBLE);
                webView.loadUrl("file:///android_asset/index.html");
            }
        }

        @Override
        public void onError(@NonNull Throwable e) {
            // On failure the progress bar stays up and the page is not loaded.
            CoreUtils.showSnackbar(e.getMessage());
        }
    };

    /**
     * Turns a play result into a set_prize call on the page.
     */
    private SingleObserver<LotteryPlay> playObserver = new SingleObserver<LotteryPlay>() {
        @Override
        public void onSubscribe(@NonNull Disposable d) {
            pendingRequests.add(d);
        }

        @Override
        public void onSuccess(@NonNull LotteryPlay play) {
            onPlay(play);
        }

        public void onPlay(@NonNull LotteryPlay play) {
            if (webView != null) {
                if ((play.prizes != null) && (!play.prizes.isEmpty())) {
                    // Only the first prize is looked at. For example, a first prize of type 2
                    // loads javascript:set_prize("winprize").
                    switch (play.prizes.get(0).type) {
                        case 1:
                            webView.loadUrl("javascript:set_prize(\"" + prizeKeys[0] + "\")");
                            break;
                        case 2:
                            webView.loadUrl("javascript:set_prize(\"" + prizeKeys[1] + "\")");
                            break;
                        default:
                            // описание приходит с сервера, поэтому экранируем его как строку JS
                            webView.loadUrl("javascript:set_prize(" + JSONObject.quote(String.valueOf(play.prizes.get(0).description)) + ")");
                            break;
                    }
                } else {
                    // A null or empty prize list is shown as a loss.
                    webView.loadUrl("javascript:set_prize(\"" + prizeKeys[3] + "\")");
                }
            }
        }

        @Override
        public void onError(@NonNull Throwable e) {
            // Nothing to update if the view was destroyed while the request was pending.
            if (webView == null) {
                return;
            }
            // A failed play is reported to the page with the "later" key rather than as a loss.
            if (e != null) {
                webView.loadUrl("javascript:set_prize(\"" + prizeKeys[2] + "\")");
            } else {
                webView.loadUrl("javascript:set_prize(\"" + prizeKeys[3] + "\")");
            }
        }
    };

    /**
     * The game page asks to play by navigating to fixed addresses, which this client catches
     * instead of loading.
     */
    private class LotteryWebViewClient extends WebViewClient {
        // страница игры сообщает о действиях пользователя переходом по служебным адресам
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {

            // The asset page itself is the only address let through to normal loading.
            if ("file:///android_asset/index.html".equals(url)) {
                view.loadUrl(url);
                return false;
            } else {

                // Without network every other address is cancelled with a snackbar.
                if (CoreUtils.isNetworkAvailable()) {
                    // First play address: requires a sale location and checks the user's status
                    // before playing.
                    if ("http://www.mm.com/".equals(url)) {

                        // With no sale location the method returns false and the WebView follows
                        // the address itself.
                        lotteryToken = SaleLocationManager.getSaleLocationId();
                        if (lotteryToken == null) {
                            return false;
                        }

                        // Without a card the user's status decides the result: no user gives
                        // dialog 0, an unconfirmed account gives 1, an unconfirmed phone gives 3,
                        // and a fully confirmed user plays with crmCardId instead of a card
                        // number.
                        if ((userInfo == null) || (userInfo.activeCard == null) || (userInfo.activeCard.cardNumber == null)) {
                            if (userInfo == null) {
                                showInfoDialog(0);
                            } else {
                                if (!userInfo.isConfirmed) {
                                    showInfoDialog(1);
                                } else {
                                    if (!userInfo.isMobilePhoneConfirmed) {
                                        showInfoDialog(3);
                                    } else {

                                        // играем по карте из CRM
                                        lotteryRepository.playLottery(userInfo.crmCardId, today, lotteryToken).subscribe(playObserver);
                                    }
                                }
                            }

                            // The card-less branch reloads the game page and returns true.
                            if (webView != null) {
                                webView.loadUrl("file:///android_asset/index.html");
                            }
                            return true;
                        } else {
                            // A user with a card number plays directly; the status flags are not
                            // checked on this path.
                            lotteryRepository.playLottery(userInfo.activeCard.cardNumber, today, lotteryToken).subscribe(playObserver);
                        }

                    } else if ("http://www.mm1.com/".equals(url)) {

                        // Second play address: the same status checks, but without a card nothing
                        // happens. It uses lotteryToken as last stored by the first address
                        // branch.
                        if (userInfo == null) {
                            showInfoDialog(0);
                        } else {
                            if (!userInfo.isConfirmed) {
                                showInfoDialog(1);
                            } else {
                                if (!userInfo.isMobilePhoneConfirmed) {
                                    showInfoDialog(3);
                                } else if ((userInfo.activeCard != null) && (userInfo.activeCard.cardNumber != null)) {
                                    lotteryRepository.playLottery(userInfo.activeCard.cardNumber, today, lotteryToken).subscribe(playObserver);
                                }
                            }
                        }
                    } else {
                        // Any other address counts as a loss.
                        webView.loadUrl("javascript:set_prize(\"" + prizeKeys[3] + "\")");
                    }
                } else {
                    CoreUtils.showSnackbar("Ошибка доступа в интернет");
                }
            }

            // Returning true stops the WebView from navigating to the caught address.
            return true;
        }

        @Override
        public void onPageFinished(WebView view, String url) {
            super.onPageFinished(view, url);

            // Both the view and the statistics are needed, so a page finishing before the
            // statistics arrive gets no figures.
            if ((webView != null) && (statistics != null)) {

                // The fourth set_winners argument is 0 only for a user who is confirmed,
                // registered, phone-confirmed and has a card number; otherwise it is 1. For
                // example, a signed-in user without a card gets 1.
                if ((userInfo != null)
                        && userInfo.isConfirmed
                        && userInfo.isCrmRegistered
                        && userInfo.isMobilePhoneConfirmed
                        && (userInfo.activeCard != null)
                        && (userInfo.activeCard.cardNumber != null)) {

                    webView.loadUrl("javascript:set_winners(" + statistics.totalWinners + "," + statistics.maximumPrize + ","
                            + statistics.totalBonuses + ",0)");
                } else {
                    webView.loadUrl("javascript:set_winners(" + statistics.totalWinners + "," + statistics.maximumPrize + ","
                            + statistics.totalBonuses + ",1)");
                }
            }
        }
    }

    /**
     * Indexes 0 to 3 choose the title and positive button text, and the stored index tells
     * positiveButtonClicked where to send the user. Any other index leaves the default texts and
     * sets no index.
     */
    private void showInfoDialog(int selectedIndex) {

        dialog = new CustomDialogFragment();
        dialog.setShowNegativeButton(true);
        dialog.setShowPositiveButton(true);
        dialog.setNegativeButtonText("Закрыть");
        dialog.setPositiveButtonText("Личный кабинет");

        switch (selectedIndex) {
            case 0:
                dialog.setSelectedIndex(0);
                dialog.setTitle("Для участия в игре \n войдите в личный кабинет");
                dialog.setPositiveButtonText("Личный кабинет");
                break;
            case 1:
                dialog.setSelectedIndex(1);
                dialog.setTitle("Чтобы воспользоваться всеми \n возможностями личного кабинета, \n активируйте аккаунт");
                dialog.setPositiveButtonText("Активировать");
                break;
            case 2:
                dialog.setSelectedIndex(2);
                dialog.setTitle("Для участия в игре \n активируйте свою карту Хитрошопинг");
                dialog.setPositiveButtonText("Активировать");
                break;
            case 3:
                dialog.setSelectedIndex(3);
                dialog.setTitle("Для участия в игре \n подтвердите номер Вашего телефона");
                dialog.setPositiveButtonText("Подтвердить");
                break;
        }

        dialog.setListener(this);
        // Not cancelable, so the dialog closes only through its buttons.
        dialog.setCancelable(false);
        // Shown with the child fragment manager, which ties the dialog to this fragment.
        dialog.show(getChildFragmentManager(), "");
    }
}
