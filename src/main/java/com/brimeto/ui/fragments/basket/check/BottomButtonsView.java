/*
 * Shows the totals at the foot of the order confirmation list and, on phones only, a share button
 * and a go-to-main button. The constructor inflates check_bottom_buttons_view and styles its
 * children once. setBasket stores the basket for the share button and switches the totals between
 * two layouts: one for orders partly paid with bonuses, one for plain totals. The go-to-main
 * button reports through the weakly held BottomButtonsListener, which BasketAdapter sets to itself
 * on each bind. On tablets both button fields stay null and the fragment wires its own buttons.
 */
package com.brimeto.ui.fragments.basket.check;

import android.content.Context;
import android.content.Intent;
import android.support.v4.content.ContextCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.brimeto.R;
import com.brimeto.core.CoreUtils;
import com.brimeto.core.FontManager;
import com.brimeto.newCore.dataTransferObjects.BasketDTO;
import com.brimeto.newCore.dataTransferObjects.BasketItemDTO;
import com.brimeto.newCore.dataTransferObjects.ItemToShareDTO;
import com.brimeto.newCore.jsonMirrors.basket3.PaymentStatusJM;
import com.brimeto.ui.activities.NavigationActivity;
import com.brimeto.ui.customViews.PriceView;
import com.brimeto.ui.customViews.UpdatedBasketListItem;

import java.lang.ref.WeakReference;

public class BottomButtonsView extends FrameLayout {

    private static final String TAG = BottomButtonsView.class.getSimpleName();

    private PriceView priceView;
    private PriceView oldPriceView;
    private UpdatedBasketListItem totalWithoutCrm;
    private UpdatedBasketListItem bonusesPaidItem;
    private View totalWithoutCrmDivider;
    private View bonusesPaidDivider;
    TextView totalText;
    /**
     * Read from the inflated layout before any setBasket call, so plain mode can restore it after
     * a reused footer has shown "К оплате: ".
     */
    private CharSequence defaultTotalText;
    private Button shareButton;
    private Button goToMainButton;

    private BasketDTO basket;

    private WeakReference<BottomButtonsListener> delegate;

    public BottomButtonsView(Context context) {
        super(context);
        delegate = new WeakReference<>(null);
        initViews();
    }

    private void initViews() {
        LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        inflater.inflate(R.layout.check_bottom_buttons_view, this, true);

        priceView = (PriceView) findViewById(R.id.price_view);
        // The main price is 32 dp tall on tablets and 17 dp on phones. The struck-through old
        // price below uses 29 dp and 17 dp.
        priceView.setTextHeight(CoreUtils.dpToPx(CoreUtils.isTablet() ? 32 : 17));

        oldPriceView = (PriceView) findViewById(R.id.old_price_view);
        oldPriceView.setTypeOfPrice(PriceView.TypeOfPrice.OldPrice);
        oldPriceView.setTextHeight(CoreUtils.dpToPx(CoreUtils.isTablet() ? 29 : 17));

        // Stays hidden until setBasket finds a bonus payment. It then shows the order total before
        // bonuses, in bold type and with no image.
        totalWithoutCrm = (UpdatedBasketListItem) findViewById(R.id.totalWithoutCrm);
        totalWithoutCrm.setTitle("Итого:");
        totalWithoutCrm.setImageVisibility(GONE);
        totalWithoutCrm.setTypeface(FontManager.loadTypeface(FontManager.Font.Bold));

        bonusesPaidItem = (UpdatedBasketListItem) findViewById(R.id.bonusesPaidView);
        bonusesPaidItem.setTitle("Оплата бонусами:");
        bonusesPaidItem.setImageVisibility(GONE);
        bonusesPaidItem.setPriceColor(ContextCompat.getColor(getContext(), R.color.standard_pink_color));

        totalWithoutCrmDivider = findViewById(R.id.totalWithoutCrmDivider);
        bonusesPaidDivider = findViewById(R.id.bonusesPaidDivider);

        totalText = (TextView) findViewById(R.id.total_text_view);
        totalText.setTypeface(FontManager.loadTypeface(FontManager.Font.Medium));
        defaultTotalText = totalText.getText();

        // Для телефонов
        if (!CoreUtils.isTablet()) {
            // Отступ снизу
            setPadding(0, 0, 0, CoreUtils.dpToPx(25));

            // Looked up only on phones, so on tablets shareButton and goToMainButton remain null.
            shareButton = (Button) findViewById(R.id.share_button);
            shareButton.setTypeface(FontManager.loadTypeface(FontManager.Font.Regular));
            shareButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Depends on setBasket having run; with no basket or no items the click does
                    // nothing.
                    if (basket == null || basket.items == null || basket.items.isEmpty())
                        return;
                    BasketItemDTO mostExpensive = null;
                    int maxPrice = Integer.MIN_VALUE;
                    ItemToShareDTO mItemToShare = null;
                    // Keeps the highest-priced item, and the strict comparison keeps the first of
                    // equally priced items. Example: prices 500, 900, 900 share the second item.
                    // Any price above Integer.MIN_VALUE beats the starting value, so normally the
                    // first item is taken at once.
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

                        // The shared text is the recommendation sentence followed, on the next
                        // line, by the item page link built from the article. It is sent as plain
                        // text with ACTION_SEND, started from the NavigationActivity instance
                        // rather than from this view's context.
                        String mShareMessage = msgBeforeTitle + itemTitle + msgAfterTitle;
                        String mShareLink = "http://www.techstore.example/item/" + mItemToShare.article;

                        Intent sharingIntent = new Intent(android.content.Intent.ACTION_SEND);
                        sharingIntent.putExtra(Intent.EXTRA_TEXT, mShareMessage + "\n" + mShareLink);
                        sharingIntent.setType("text/plain");
                        NavigationActivity.getInstance().startActivity(sharingIntent);
                    }
                }
            });

            goToMainButton = (Button) findViewById(R.id.go_to_main_button);
            goToMainButton.setTypeface(FontManager.loadTypeface(FontManager.Font.Regular));
            goToMainButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (delegate.get() != null) {
                        delegate.get().onCloseRequested();
                    }
                }
            });
        }
    }

    public void setDelegate(BottomButtonsListener delegateInstance) {
        delegate = new WeakReference<>(delegateInstance);
    }

    /**
     * basketInstance must be non-null, because its totals are read at once.
     */
    public void setBasket(BasketDTO basketInstance){
        basket = basketInstance;

        int totalPrice = basketInstance.getTotalPrice();
        int totalPriceWithoutDiscount = basketInstance.getTotalPriceWithoutDiscount();

        PaymentStatusJM paymentStatus = basketInstance.paymentStatus;

        // Bonus mode needs a payment status that reports a CRM payment above zero; any other case,
        // a null status included, falls to plain mode. In bonus mode the main price is
        // paymentStatus.remainedToPay.
        if (paymentStatus != null && paymentStatus.isCrmPaid() && paymentStatus.getCrmPaid() > 0) {
            oldPriceView.setVisibility(GONE);
            totalText.setText("К оплате: ");
            priceView.setPrice(paymentStatus.remainedToPay);

            // Example: a total of 9000, a pre-discount total of 10000 and 1500 paid in bonuses
            // give a total row with "10000.-" and "9000.-" and a bonus row with "-1500.-".
            if (totalPrice != totalPriceWithoutDiscount) {
                totalWithoutCrm.setPriceWithOldPrice(String.valueOf(totalPriceWithoutDiscount) + ".-", String.valueOf(totalPrice) + ".-");
            } else {
                totalWithoutCrm.setPriceText(String.valueOf(totalPrice) + ".-");
            }
            totalWithoutCrm.setVisibility(VISIBLE);
            totalWithoutCrmDivider.setVisibility(VISIBLE);

            bonusesPaidItem.setPriceText("-" + String.valueOf(paymentStatus.getCrmPaid()) + ".-");
            bonusesPaidItem.setVisibility(VISIBLE);

            // The bonus divider is toggled only on phones; on tablets it keeps the state set by
            // the layout.
            if (!CoreUtils.isTablet()) {
                bonusesPaidDivider.setVisibility(VISIBLE);
            }
        } else {
            // Resets every view that bonus mode changes, since a recycled footer can be rebound to
            // another basket.
            totalWithoutCrm.setVisibility(GONE);
            totalWithoutCrmDivider.setVisibility(GONE);
            bonusesPaidItem.setVisibility(GONE);

            if (!CoreUtils.isTablet()) {
                bonusesPaidDivider.setVisibility(GONE);
            }

            totalText.setText(defaultTotalText);
            priceView.setPrice(totalPrice);

                /* Если  totalPriceWithoutDiscount (сумма под перечеркнутую цену) больше 0,
                 * и она не равна итоговой сумме, то под итоговой суммой показываем зачеркнутую цену.
                 */
            if (totalPriceWithoutDiscount > 0) {
                // Example: a total of 9000 against 10000 shows 10000 struck through. Equal
                // amounts, or a pre-discount total of 0, hide the old price.
                if (totalPrice != totalPriceWithoutDiscount) {
                    oldPriceView.setPrice(totalPriceWithoutDiscount);
                    oldPriceView.setVisibility(VISIBLE);
                } else {
                    oldPriceView.setVisibility(GONE);
                }
            } else {
                oldPriceView.setVisibility(GONE);
            }
        }
            // Visibility changes alter the footer's height, so a new layout pass is requested
            // after each update.
            requestLayout();
    }

    /**
     * BasketAdapter implements this and relays the call to its own listener.
     */
    public interface BottomButtonsListener {
        void onCloseRequested();
    }
}
