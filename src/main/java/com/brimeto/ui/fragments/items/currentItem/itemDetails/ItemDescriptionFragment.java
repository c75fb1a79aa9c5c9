/*
 * Shows an item's HTML description and, on phones, a small item header with a buy button; on
 * tablets it fills a popover title bar with a close button instead. The host supplies the card and
 * detail through setItemCard and setItemDetail before the view is created. Buying goes through
 * ItemDescriptionFragmentModel: preorder items open the preorder screen, and others are added to
 * the basket. Add failures open dialogs whose button handlers here lead to sign-in, the basket, or
 * adding to a new basket. On phones the header's loading state follows the model's buffer of
 * articles being added, and onDestroyView disposes that subscription.
 */
package com.brimeto.ui.fragments.items.currentItem.itemDetails;

import android.graphics.Typeface;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.TextView;

import com.brimeto.BasketUtils;
import com.brimeto.R;
import com.brimeto.core.CoreUtils;
import com.brimeto.core.FontManager;
import com.brimeto.core.data.item.ItemCard;
import com.brimeto.core.data.item.ItemDetail;
import com.brimeto.newCore.exceptions.IncompatibleBasketStateException;
import com.brimeto.newCore.exceptions.UnauthorizedUserException;
import com.brimeto.ui.activities.NavigationActivity;
import com.brimeto.ui.customViews.CustomScrollView;
import com.brimeto.ui.customViews.SmallItemHeader;
import com.brimeto.ui.customViews.StandardButton;
import com.brimeto.ui.fragments.CustomDialogFragment;
import com.brimeto.ui.fragments.NavigationFragment;

import io.reactivex.Observer;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;
import io.reactivex.observers.DisposableObserver;

import java.util.ArrayList;

public class ItemDescriptionFragment extends NavigationFragment implements CustomScrollView.ScrollListener, SmallItemHeader.BuyDelegate, CustomDialogFragment.CustomDialogListener {
    /**
     * Set by the host; on phones the buffer observer reads itemCard.article without a null check,
     * so the card must be set before the view is created.
     */
    private ItemCard itemCard;
    private ItemDetail itemDetail;
    private SmallItemHeader smallItemHeader;

    private static final String TAG = ItemDescriptionFragment.class.getSimpleName();
    private ItemDescriptionFragmentModel itemDescriptionFragmentModel = new ItemDescriptionFragmentModel();
    /**
     * Kept in its own field, apart from disposableContainer, so onDestroyView can dispose it.
     */
    private DisposableObserver<ArrayList<Integer>> addingArticlesBufferObserver;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.item_description_fragment, container, false);
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        CustomScrollView customScrollView = (CustomScrollView) getSelfLayout().findViewById(R.id.main_scroll_view);

        // The description is optional; without it the container text view is left untouched.
        if (itemDetail != null && itemDetail.description != null) {
            CharSequence description = CoreUtils.htmlToSpanned(itemDetail.description);

            TextView textView = (TextView) getSelfLayout().findViewById(R.id.description_container);
            Typeface lightTypeface = FontManager.loadTypeface(FontManager.Font.Light);
            textView.setTypeface(lightTypeface);
            textView.setText(description);
        }
        // Only the phone branch wires the scroll listener, the header and the buffer subscription;
        // only the tablet branch touches the popover title and close button.
        if (!CoreUtils.isTablet()) {
            customScrollView.setDelegate(this);
            smallItemHeader = (SmallItemHeader) getSelfLayout().findViewById(R.id.header_view);
            smallItemHeader.setDelegate(this);
            smallItemHeader.setItemCard(itemCard);
            // Subscribed after the header is found and given its card, because every emission
            // updates that header.
            subscribeOnArticlesInAddingProcessBuffer();
        } else {
            TextView textView = (TextView) getSelfLayout().findViewById(R.id.popover_navbar_title);
            textView.setTypeface(FontManager.loadTypeface(FontManager.Font.Regular));
            textView.setText("Описание");

            StandardButton button = (StandardButton) getSelfLayout().findViewById(R.id.popover_navbar_button);
            button.setTypeface(FontManager.loadTypeface(FontManager.Font.Regular));
            button.setText("Закрыть");
            button.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    NavigationActivity.getInstance().closeTabletPopover();
                }
            });
        }
    }

    private void subscribeOnArticlesInAddingProcessBuffer() {
        addingArticlesBufferObserver = itemDescriptionFragmentModel
                .getArticlesInAddingProcessBuffer()
                .observeOn(AndroidSchedulers.mainThread())
                .subscribeWith(new DisposableObserver<ArrayList<Integer>>() {
                    @Override
                    public void onNext(ArrayList<Integer> articles) {
                        if (!CoreUtils.isTablet()) {
                            // Example: if the buffer emits [101, 205] and this card's article is
                            // 205, the buy button shows loading; a later emission without 205
                            // clears it.
                            boolean isArticleInList = articles.contains(itemCard.article);
                            smallItemHeader.setBuyButtonLoading(isArticleInList);
                        }
                    }

                    // Buffer errors are dropped; after one the stream is finished, so the button
                    // stops following the buffer.
                    @Override
                    public void onError(Throwable e) {

                    }

                    @Override
                    public void onComplete() {
                    }
                });
    }

    @Override
    public void onResume() {
        super.onResume();
        String activityAnalyticsTitle = "Описание";
        // Example: if the card's title builds to "X", the tracked screen is "Описание | X"; with
        // no card or no card info only "Описание" is tracked.
        if (itemCard != null && itemCard.info != null) {
            String productTitle = itemCard.buildTitle();
            activityAnalyticsTitle += " | " + productTitle;
        }
        trackScreen(activityAnalyticsTitle);
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Disposes the phone-only buffer subscription so no emission reaches the header after the
        // view is gone; on tablets the field stays null and this is skipped.
        if (addingArticlesBufferObserver != null && !addingArticlesBufferObserver.isDisposed()) {
            addingArticlesBufferObserver.dispose();
        }
    }

    @Override
    public void onScrollChanged(CustomScrollView customScrollView, int l, int y, int oldLeft, int oldY, int maxHeight) {
        // Only the new and old vertical offsets are passed on to the activity.
        NavigationActivity.getInstance().onListScrolled(y, oldY);
    }

    @Override
    protected NavigationBarMode setNavigationBarMode() {
        return NavigationBarMode.Overlay;
    }

    @Override
    protected View getLeftItem() {
        // On phones the bar shows a back button and a text title with no second-left or right
        // items; on tablets every slot falls back to the base class.
        return CoreUtils.isTablet() ? super.getLeftItem() : buildBackButton();
    }

    @Nullable
    @Override
    protected View getSecondLeftItem() {
        return CoreUtils.isTablet() ? super.getSecondLeftItem() : null;
    }


    @Nullable
    @Override
    protected View getCenterItem() {
        return !CoreUtils.isTablet() ? buildTextView("Описание") : super.getCenterItem();
    }

    @Nullable
    @Override
    protected View getRightItem() {
        return CoreUtils.isTablet() ? super.getRightItem() : null;
    }

    @Nullable
    @Override
    protected View getSecondRightItem() {
        return CoreUtils.isTablet() ? super.getSecondRightItem() : null;
    }

    public void setItemCard(ItemCard itemCard) {
        this.itemCard = itemCard;
    }

    public void setItemDetail(ItemDetail itemDetail) {
        this.itemDetail = itemDetail;
    }

    @Override
    public void buyButtonClicked(ItemCard itemCard, String title) {
        // Preorder items skip the basket call and open the preorder screen.
        if (itemCard.isPreorder()) {
            NavigationActivity.getInstance().showPreorder(itemCard);
        } else {
            addItemToBasket(itemCard);
        }
    }

    @Override
    public void positiveButtonClicked(CustomDialogFragment dialog) {
        dialog.dismiss();
        // The dialog is routed by its button text, so these strings must match the text the dialog
        // was built with; any other text only dismisses it.
        if ("Авторизоваться".equals(dialog.getPositiveButtonText())) {
            NavigationActivity.getInstance().showProfile(true, false, null);
        } else if ("Оформить".equals(dialog.getPositiveButtonText())) {
            NavigationActivity.getInstance().showBasket();
        }
    }

    @Override
    public void negativeButtonClicked(CustomDialogFragment dialog) {
        ItemCard itemCard = dialog.getItemCard();
        // Only a dialog that carries an item card and has "Очистить" as its negative text triggers
        // the new-basket add; the dialog is dismissed in every case.
        if (itemCard != null && "Очистить".equals(dialog.getNegativeButtonText())) {
            addItemToNewBasket(itemCard);
        }
        dialog.dismiss();
    }

    @Override
    public void negativeThirdButtonClicked(CustomDialogFragment dialog) {

    }


    @Override
    public void fragmentCancelled(CustomDialogFragment dialog) {

    }

    @Override
    public void checkBoxIsChanged(CompoundButton compoundButton, boolean isChecked) {

    }

    @Override
    public void customViewClicked(CustomDialogFragment dialog, View v) {

    }

    private void addItemToBasket(ItemCard itemCard) {
        itemDescriptionFragmentModel.addItemToBasket(itemCard)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Observer<Integer>() {

                    @Override
                    public void onSubscribe(Disposable d) {
                        // The subscription is registered in disposableContainer rather than held
                        // in a field.
                        disposableContainer.add(d);
                    }

                    @Override
                    public void onNext(Integer v) {
                        // no-op
                    }

                    @Override
                    public void onError(Throwable e) {
                        // Two exception types open dialogs with this fragment as listener, so
                        // their buttons come back to positiveButtonClicked and
                        // negativeButtonClicked; any other error shows its message in a snackbar.
                        if (e instanceof UnauthorizedUserException) {
                            BasketUtils.showUnauthorizedDialog((UnauthorizedUserException) e, getFragmentManager(), ItemDescriptionFragment.this);
                        } else if (e instanceof IncompatibleBasketStateException) {
                            BasketUtils.showIncompatibleBasketDialog((IncompatibleBasketStateException) e, getFragmentManager(), ItemDescriptionFragment.this);
                        } else {
                            CoreUtils.showSnackbar(e.getMessage());
                        }
                    }

                    @Override
                    public void onComplete() {
                        // no-op
                    }
                });
    }

    private void addItemToNewBasket(ItemCard itemCard) {
        itemDescriptionFragmentModel.addItemToNewBasket(itemCard)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Observer<Integer>() {

                    @Override
                    public void onSubscribe(Disposable d) {
                        disposableContainer.add(d);
                    }

                    @Override
                    public void onNext(Integer itemArticle) {
                        // The basket opens once the new-basket add emits the article; errors only
                        // show a snackbar.
                        NavigationActivity.getInstance().showBasket();
                    }

                    @Override
                    public void onError(Throwable e) {
                        CoreUtils.showSnackbar(e.getMessage());
                    }

                    @Override
                    public void onComplete() {
                        // no-op
                    }
                });
    }
}
