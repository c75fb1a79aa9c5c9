/*
 * Shows a product's comments preview by inflating CommentsViewBinding into itself and styling
 * fonts, star ratings and the progress bar once at construction. setData then hides the spinner
 * and shows either an empty-state stub or a header with the average stars and review count, plus
 * the first comment. The item passed to setData is kept in a field that the button listeners read
 * only when clicked, so navigation always uses the most recently set item. On detach the listeners
 * are cleared and the binding is unbound.
 */
package com.brimeto.ui.fragments.items.currentItem.phone;

import android.content.Context;
import android.graphics.PorterDuff;
import android.support.v4.content.ContextCompat;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;

import com.brimeto.BasketUtils;
import com.brimeto.R;
import com.brimeto.core.CoreUtils;
import com.brimeto.core.FontManager;
import com.brimeto.core.data.item.ItemCard;
import com.brimeto.databinding.CommentsViewBinding;
import com.brimeto.newCore.jsonMirrors.item.CommentsJM;
import com.brimeto.ui.activities.NavigationActivity;
import com.brimeto.ui.customViews.StarRatingView;

public class NewCommentsView extends LinearLayout {
    private CommentsViewBinding binding;

    public NewCommentsView(Context context) {
        super(context);
        init(context);
    }

    public NewCommentsView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public NewCommentsView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context);
    }

    private void init(Context context) {
        // All three constructors funnel here, so the binding exists before any other method runs;
        // attachToRoot true makes the inflated layout a child of this LinearLayout.
        binding = CommentsViewBinding.inflate(((LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE)),this,true);

        // Объект header rating view
        initHeaderRatingView();

        // Кнопка добавить комментарий
        initAddCommentButton();

        // Настройка Progressbar
        binding.newCommentsProgressbar.getIndeterminateDrawable().setColorFilter(ContextCompat.getColor(context, R.color.standard_pink_color), PorterDuff.Mode.SRC_ATOP);

        // по умолчанию вью полностью закрыта
        // The preview starts fully collapsed and without its bottom divider, because only a single
        // comment is shown here.
        binding.newCommentView.enableCompactMode();
        binding.newCommentView.setBottomDividerVisibility(GONE);

        binding.emptyCommentsText.setTypeface(FontManager.loadTypeface(FontManager.Font.Bold));
        binding.emptyCommentsRating.setSizeStyle(StarRatingView.SizeStyle.VeryBig);
        binding.emptyCommentsRating.setNeedDrawText(false);
        binding.newAddCommentButton.setTypeface(FontManager.loadTypeface(FontManager.Font.Light));
        binding.emptyAddCommentButton.setTypeface(FontManager.loadTypeface(FontManager.Font.Light));
        binding.allCommentsButton.setTypeface(FontManager.loadTypeface(FontManager.Font.Light));
    }

    /**
     * Stays null until setData runs; the listeners read it at click time, so a later setData
     * retargets the buttons without registering them again.
     */
    private ItemCard itemCard;

    /**
     * Кнопка на добавление комментария
     */
    private void initAddCommentButton() {
        binding.newAddCommentButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // Before setData has supplied an item, a click on either add button does nothing.
                if (itemCard != null){
                    NavigationActivity.getInstance().showAddComment(itemCard, false);
                }
            }
        });
        binding.emptyAddCommentButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (itemCard != null){
                    NavigationActivity.getInstance().showAddComment(itemCard, false);
                }
            }
        });
        binding.allCommentsButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // No null check here, unlike the add buttons; setData leaves this button hidden
                // unless the comment list has at least one entry.
                NavigationActivity.getInstance().showComments(itemCard);
            }
        });
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        // снятие листенеров
        binding.newAddCommentButton.setOnClickListener(null);
        binding.emptyAddCommentButton.setOnClickListener(null);
        binding.allCommentsButton.setOnClickListener(null);
        // Listeners are set only in init, so they are not restored if this view is attached again
        // later.
        binding.unbind();
    }

    private void initHeaderRatingView() {
        // The stars draw no text of their own, because the numeric rating and the review count go
        // into separate labels styled just below.
        binding.newHeaderRatingView.setTextStyle(StarRatingView.TextStyle.Short);
        binding.newHeaderRatingView.setSizeStyle(StarRatingView.SizeStyle.Big);
        binding.newHeaderRatingView.setRowStyle(StarRatingView.RowStyle.Single);
        binding.newHeaderRatingView.setNeedDrawText(false);

        initRatingCountLabel();
        initCommentsCountLabel();
    }

    private void initRatingCountLabel(){
        binding.newHeaderRatingCount.setTypeface(FontManager.loadTypeface(FontManager.Font.Medium));
    }

    private void initCommentsCountLabel(){
        binding.newHeaderRatingCountLabel.setTypeface(FontManager.loadTypeface(FontManager.Font.Regular));
    }

    public void setData(ItemCard item, CommentsJM comments) {
        itemCard = item;
        binding.newCommentsMainLayout.setVisibility(VISIBLE);
        binding.newCommentsProgressbar.setVisibility(GONE);
        // Each level of the chain is checked before the next is read, so no field access can hit
        // null; for example, stats.allComments.count of 0 shows the stub even if listComment holds
        // entries.
        if (item == null || item.rating == null || comments == null || comments.stats == null || comments.stats.allComments == null || comments.stats.allComments.count == 0){
            binding.emptyCommentsStub.setVisibility(VISIBLE);
            binding.newCommentsMainLayout.setVisibility(GONE);
        } else {
            binding.emptyCommentsStub.setVisibility(GONE);
            binding.newCommentsMainLayout.setVisibility(VISIBLE);
            binding.newHeaderRatingCount.setText(CoreUtils.formatFloat(item.rating.stars));
            // The label is a fixed Russian prefix, a line break, then the count formatted by
            // BasketUtils.
            binding.newHeaderRatingCountLabel.setText("на основании \n" + BasketUtils.formatReviewCountSimple(comments.stats.allComments.count));
            binding.newHeaderRatingView.setCurrentRating(item.rating.stars);
        }

        // Decided separately from the header check: only the first list entry is bound, and the
        // all-comments button appears only when an entry exists.
        if (comments == null || comments.listComment == null || comments.listComment.isEmpty()){
            binding.allCommentsButton.setVisibility(GONE);
        } else {
            binding.newCommentView.bind(comments.listComment.get(0), true);
            binding.allCommentsButton.setVisibility(VISIBLE);
            binding.newCommentView.setVisibility(VISIBLE);
        }
    }
}
