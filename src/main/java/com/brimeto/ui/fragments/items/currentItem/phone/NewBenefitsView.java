/*
 * Custom layout block on the item page that shows the item's short benefits, its article number
 * and a button that opens the full detail screen. Each constructor inflates the same data-binding
 * layout and styles it in init. setItemData stores the card, detail and stock availabilities and
 * picks one of three states. These are the benefits list, a note that there are no short
 * characteristics with the button still offered, or a note that there are no characteristics at
 * all. The button listener is attached and detached together with the window.
 */
package com.brimeto.ui.fragments.items.currentItem.phone;

import android.content.Context;
import android.support.constraint.ConstraintLayout;
import android.support.v4.content.ContextCompat;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;

import com.brimeto.R;
import com.brimeto.core.CoreUtils;
import com.brimeto.core.FontManager;
import com.brimeto.core.data.item.ItemCard;
import com.brimeto.core.data.item.ItemDetail;
import com.brimeto.core.data.item.StockAvailability;
import com.brimeto.databinding.NewBenefitsViewBinding;
import com.brimeto.ui.activities.NavigationActivity;

import java.util.ArrayList;

public class NewBenefitsView extends ConstraintLayout {

    private NewBenefitsViewBinding binding;

    private ItemCard itemCard;
    private ItemDetail itemDetail;
    private ArrayList<StockAvailability> stockAvailabilities;
    private View.OnClickListener readAllListener;

    public NewBenefitsView(Context context) {
        super(context);
        init(context);
    }

    public NewBenefitsView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public NewBenefitsView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context);
    }

    private void init(Context context) {
        LayoutInflater li = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // Inflates with attachToParent true, so the binding's root becomes a child of this layout.
        binding = NewBenefitsViewBinding.inflate(li, this, true);

        binding.emptyBenefitsStub.setTypeface(FontManager.loadTypeface(FontManager.Font.Regular));

        binding.articleNumber.setTypeface(FontManager.loadTypeface(FontManager.Font.MMTextProWebTTSemibold));

        binding.readAllBtn.setTypeface(FontManager.loadTypeface(FontManager.Font.Light));

        binding.benefitsView.setBulletColor(ContextCompat.getColor(context, R.color.standard_pink_color));
        // Paragraph spacing is set in pixels converted from 16 dp, so it scales with screen
        // density.
        binding.benefitsView.setParagraphMargin(CoreUtils.dpToPx(16.0));
        binding.benefitsView.setMainTextSize(15);
        binding.benefitsView.setMainTextColor(ContextCompat.getColor(getContext(), R.color.text_dark_gray_color_no_transtparent));

        // Kept in a field so that onAttachedToWindow can attach the same listener again after a
        // detach. It does nothing until setItemData has supplied all three values, including a
        // non-null availability list.
        readAllListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (itemCard != null && itemDetail != null && stockAvailabilities != null) {
                    NavigationActivity.getInstance().showUpdatedItemDetail(itemCard, itemDetail, stockAvailabilities);
                }
            }
        };
        binding.readAllBtn.setOnClickListener(readAllListener);
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // Re-attaches the listener that onDetachedFromWindow removed.
        binding.readAllBtn.setOnClickListener(readAllListener);
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        // While detached, the button has no listener, so a click cannot open the detail screen
        // from an off-screen view.
        binding.readAllBtn.setOnClickListener(null);
    }

    public void setItemData(ItemCard card, ItemDetail detail, ArrayList<StockAvailability> availabilities) {
        itemCard = card;
        itemDetail = detail;
        stockAvailabilities = availabilities;

        // The fields are stored even when the card or detail is null, but the views then keep
        // whatever state they showed before.
        if (itemCard == null || itemDetail == null) {
            return;
        }

        binding.articleNumber.setVisibility(VISIBLE);
        binding.articleNumber.setText("АРТИКУЛ: " + String.valueOf(itemCard.article));

        if (itemCard.info != null && itemCard.info.benefits != null && !itemCard.info.benefits.isEmpty()) {
            binding.emptyBenefitsStub.setVisibility(GONE);
            binding.benefitsView.setVisibility(VISIBLE);
            binding.benefitsView.setParagraphs(itemCard.info.benefits);
            // With benefits shown, the button appears only if the detail has feature groups for
            // the full screen to list.
            binding.readAllBtn.setVisibility(itemDetail.featureGroups == null || itemDetail.featureGroups.isEmpty() ? GONE : VISIBLE);
        } else {
            // Without benefits, the feature groups choose the stub text. With none, the button is
            // hidden; otherwise it stays available for the full characteristics.
            if (itemDetail.featureGroups == null || itemDetail.featureGroups.isEmpty()) {
                binding.emptyBenefitsStub.setText("Для данного товара нет характеристик");
                binding.readAllBtn.setVisibility(GONE);
            } else {
                binding.emptyBenefitsStub.setText("Для данного товара нет кратких характеристик");
                binding.readAllBtn.setVisibility(VISIBLE);
            }
            binding.emptyBenefitsStub.setVisibility(VISIBLE);
            binding.benefitsView.setVisibility(GONE);
        }
    }
}
