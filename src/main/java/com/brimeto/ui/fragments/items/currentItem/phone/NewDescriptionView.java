/*
 * Shows a product description preview with a read-all button. setData stores the item, detail and
 * stock list for that button and shows either the HTML description or an empty stub. onMeasure
 * then tests whether the content is taller than the height it was given; if so, it cuts the text
 * to fit, appends "...", and remembers the cut text in cuttedText. The read-all button opens the
 * full description only when all three values from setData are non-null.
 */
package com.brimeto.ui.fragments.items.currentItem.phone;

import android.content.Context;
import android.support.constraint.ConstraintLayout;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;

import com.brimeto.core.CoreUtils;
import com.brimeto.core.FontManager;
import com.brimeto.core.data.item.ItemCard;
import com.brimeto.core.data.item.ItemDetail;
import com.brimeto.core.data.item.StockAvailability;
import com.brimeto.databinding.DescriptionViewBinding;
import com.brimeto.ui.activities.NavigationActivity;

import java.util.ArrayList;

public class NewDescriptionView extends ConstraintLayout {
    private DescriptionViewBinding binding;
    private ItemCard itemCard;
    private ItemDetail itemDetail;
    private ArrayList<StockAvailability> arrayListStockAvailability;

    public NewDescriptionView(Context context) {
        super(context);
        init(context);
    }

    public NewDescriptionView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public NewDescriptionView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context);
    }

    private void init(Context context) {
        binding = DescriptionViewBinding.inflate(((LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE)),this,true);

        binding.readAllButton.setTypeface(FontManager.loadTypeface(FontManager.Font.Light));
        binding.descriptionText.setTypeface(FontManager.loadTypeface(FontManager.Font.Light));
        binding.emptyDescriptionStub.setTypeface(FontManager.loadTypeface(FontManager.Font.Regular));

        // кнопка "прочитать все"
        binding.readAllButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // Clicks before setData, or after it received any null argument, do nothing.
                if (itemCard != null && itemDetail != null && arrayListStockAvailability != null)
                    NavigationActivity.getInstance().showUpdatedItemDescription(itemCard, itemDetail, arrayListStockAvailability);
            }
        });
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        // снятие листенеров
        binding.readAllButton.setOnClickListener(null);
        binding.unbind();
    }

    public void setData(ItemCard item, ItemDetail itemDetail, ArrayList<StockAvailability> arrayListStockAvailability) {
        itemCard = item;
        this.itemDetail = itemDetail;
        this.arrayListStockAvailability = arrayListStockAvailability;

        if (itemDetail == null || itemDetail.description == null || itemDetail.description.isEmpty()) {
            binding.descriptionText.setVisibility(GONE);
            binding.readAllButton.setVisibility(GONE);
            binding.emptyDescriptionStub.setVisibility(VISIBLE);

        } else {
            binding.descriptionText.setVisibility(VISIBLE);
            binding.readAllButton.setVisibility(VISIBLE);
            binding.emptyDescriptionStub.setVisibility(GONE);

            // The earlier cut text is reused only when the raw description begins with it;
            // otherwise the full HTML is set, and the next onMeasure cuts it again if it
            // overflows.
            if (cuttedText != null && itemDetail.description.startsWith(cuttedText))
                binding.descriptionText.setText(CoreUtils.htmlToSpanned(cuttedText));
            else
                binding.descriptionText.setText(CoreUtils.htmlToSpanned(itemDetail.description));
        }
    }

    /**
     * Null until onMeasure first truncates; afterwards it holds the shortened plain text ending in
     * "...".
     */
    private String cuttedText;

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        //настройка кнопки "прочитать все"

        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        // Height allowed by the parent's constraint, kept to compare against the unconstrained
        // height.
        int normalHeight = getMeasuredHeight();
        // Re-measures with up to 10000 px available to get the content's natural height; a larger
        // result means the text does not fit.
        super.onMeasure(widthMeasureSpec, MeasureSpec.makeMeasureSpec(10000, MeasureSpec.AT_MOST));

        if (getMeasuredHeight() > normalHeight) {
            binding.readAllButton.setVisibility(VISIBLE);
            // The text has no layout before its first layout pass; in that case the button is
            // shown but no cut is made.
            if (binding.descriptionText.getLayout() != null) {
                // Example: normalHeight 600 px, 50dp = 150 px at density 3 and line height 45 give
                // (600-150)/45 = 10 lines; getLineEnd(8) is the end of the ninth line. Math.max
                // keeps the index at 0 when fewer than two lines fit.
                final int linesCount = (normalHeight - CoreUtils.dpToPx(50.0)) / binding.descriptionText.getLineHeight();
                int lastLineEnd = binding.descriptionText.getLayout().getLineEnd(Math.max(linesCount - 2, 0));
                // Dropping three characters makes room for the ellipsis; concatenating with a
                // String turns the text into a plain String, so any HTML spans are lost.
                cuttedText = binding.descriptionText.getText().subSequence(0, Math.max(lastLineEnd - 3, 0)) + "...";
                binding.descriptionText.setText(cuttedText);
            }
        } else if (binding.descriptionText.getText().toString().equals(cuttedText)) {
            binding.readAllButton.setVisibility(VISIBLE);
        } else {
            binding.readAllButton.setVisibility(GONE);
        }
        // Measures again with the original spec so the reported size reflects the changed text and
        // button visibility.
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }

}
