/*
 * Shows one accessory item card: an image, a title, a star rating with a comment count, and a
 * price block. Each constructor inflates the layout through the binding and applies fixed sizes
 * and fonts. setData then fills the views from an ItemCard. When BasketUtils reports that the
 * article's price is shown only in the shop, a label replaces the price views. The binding is
 * released when the view is detached.
 */
package com.brimeto.ui.customViews;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;

import com.brimeto.BasketUtils;
import com.brimeto.core.CoreUtils;
import com.brimeto.core.FontManager;
import com.brimeto.core.data.item.ItemCard;
import com.brimeto.databinding.AccessoryItemViewBinding;

public class AccessoryItemView extends LinearLayout {

    /**
     * Created in initViews, filled by setData and unbound in onDetachedFromWindow.
     */
    private AccessoryItemViewBinding binding;

    public AccessoryItemView(Context context) {
        super(context);
        initViews(context);
    }

    public AccessoryItemView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initViews(context);
    }

    public AccessoryItemView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initViews(context);
    }

    private void initViews(Context context) {
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // attachToRoot is true, so the layout's children become children of this LinearLayout
        // itself.
        binding = AccessoryItemViewBinding.inflate(inflater, this, true);

        binding.accessoryPrice.setTextHeight(CoreUtils.dpToPx(30.0));
        binding.accessoryOldPrice.setHeight(CoreUtils.dpToPx(18.0));

        // The rating bar draws stars only, with no numeric text.
        binding.accessoryRating.setNeedDrawText(false);
        binding.accessoryName.setTypeface(FontManager.loadTypeface(FontManager.Font.Light));
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();

        binding.unbind();
    }

    /**
     * A null card leaves every view as it was, and a card with a null price leaves the price views
     * unchanged.
     */
    public void setData(ItemCard data) {
        if (data != null) {
            binding.accessoryImage.loadImage(data.article, CoreUtils.dpToPx(140.0), CoreUtils.dpToPx(140.0), false);
            binding.accessoryName.setText(data.buildTitle());

            if (data.rating != null) {
                binding.accessoryRating.setCurrentRating(data.rating.stars);
                // A zero count is hidden with INVISIBLE rather than GONE, so the row keeps its
                // space.
                if (data.rating.commentsCount == 0) {
                    binding.votesNumber.setVisibility(View.INVISIBLE);
                } else {
                    binding.votesNumber.setText(String.valueOf(data.rating.commentsCount));
                    binding.votesNumber.setVisibility(View.VISIBLE);
                }
            } else {
                // With no rating the bar shows zero stars and the count is hidden.
                binding.accessoryRating.setCurrentRating(0.0F);
                binding.votesNumber.setVisibility(View.INVISIBLE);
            }

            if (data.price != null) {
                // A positive price shows either the shop label or the price. The shop check is
                // repeated with the same article string in each branch below.
                if (data.price.price > 0.0F) {
                    if (BasketUtils.isPriceShownInShop(String.valueOf(data.article))) {
                        binding.showInShopLabel.setVisibility(View.VISIBLE);
                        binding.accessoryPrice.setVisibility(View.GONE);
                        binding.accessoryOldPrice.setVisibility(View.GONE);
                    } else {
                        // The cast truncates, so 199.9 is shown as 199.
                        binding.accessoryPrice.setPrice((int) data.price.price);
                        binding.accessoryPrice.setVisibility(View.VISIBLE);
                        binding.showInShopLabel.setVisibility(View.GONE);
                    }
                } else {
                    if (BasketUtils.isPriceShownInShop(String.valueOf(data.article))) {
                        binding.showInShopLabel.setVisibility(View.VISIBLE);
                        binding.accessoryPrice.setVisibility(View.GONE);
                    } else {
                        // A zero or negative price is hidden with INVISIBLE, so the layout keeps
                        // its space.
                        binding.accessoryPrice.setVisibility(View.INVISIBLE);
                        binding.showInShopLabel.setVisibility(View.GONE);
                    }
                }

                // The old price and its percent difference are shown only when the old price is
                // positive and the price is not shop-only.
                if (data.price.oldPrice > 0.0F) {
                    if (BasketUtils.isPriceShownInShop(String.valueOf(data.article))) {
                        binding.showInShopLabel.setVisibility(View.VISIBLE);
                        binding.accessoryOldPrice.setVisibility(View.GONE);
                    } else {
                        binding.accessoryOldPrice.setOldPriceView((int) data.price.oldPrice);
                        binding.accessoryOldPrice.setProfiltPrice(data.price.oldPricePercentDifference);
                        binding.accessoryOldPrice.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (BasketUtils.isPriceShownInShop(String.valueOf(data.article))) {
                        binding.showInShopLabel.setVisibility(View.VISIBLE);
                        binding.accessoryOldPrice.setVisibility(View.GONE);
                    } else {
                        binding.accessoryOldPrice.setVisibility(View.INVISIBLE);
                    }
                }
            }
        }
    }
}
