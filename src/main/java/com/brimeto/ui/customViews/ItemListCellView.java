/*
 * Shows one product in a list cell and lays it out in one of three styles: small, detailed or
 * grid. setItem fills the name, price, showcase badge, image, rating, compare label and buy state
 * from an ItemCard. setCellStyle then computes target positions and sizes from static
 * screen-width-based values and animates every child from its current value to that target. It
 * does nothing until setItem has stored an item. The int-valued targets are animated by property
 * name through the public getter/setter pairs, so those names and the strings passed to
 * createIntAnimator must stay in step. A buy click creates a basket model whose listener
 * re-enables the button when the add for the same article finishes; detaching clears that listener
 * and the pending press-dim runnable.
 */
package com.brimeto.ui.customViews;

import android.animation.Animator;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.animation.TimeInterpolator;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.brimeto.App;
import com.brimeto.CompareAnimator;
import com.brimeto.BasketUtils;
import com.brimeto.R;
import com.brimeto.core.CompareManager;
import com.brimeto.core.DisplayUtils;
import com.brimeto.core.FontManager;
import com.brimeto.core.errors.BasketError;
import com.brimeto.core.data.bunnyObjects.AddItemResult;
import com.brimeto.core.data.bunnyObjects.BasketStateResult;
import com.brimeto.core.data.item.ItemCard;
import com.brimeto.core.data.item.ItemPrice;
import com.brimeto.core.dataModels.bunny.BasketDataModel;
import com.brimeto.ui.activities.NavigationActivity;
import com.brimeto.ui.fragments.items.itemsList.phone.ItemsListAdapter;

import java.util.ArrayList;

public class ItemListCellView extends FrameLayout {
    // region statics
    private static final String TAG = ItemListCellView.class.getSimpleName();
    /**
     * One easing curve shared by every animator that setCellStyle creates.
     */
    private static final TimeInterpolator interpolator = new AccelerateDecelerateInterpolator();
    /**
     * These constants are read from App.context when the class loads, so App.context must already
     * be set before the first cell is built.
     */
    private static final int animationDuration = App.context.getResources().getInteger(R.integer.item_list_animation_duration);
    private static final int smallTitleTopMargin = (int) App.context.getResources().getDimension(R.dimen.item_list_small_mode_title_top_margin);
    private static final int detailedTitleTopMargin = (int) App.context.getResources().getDimension(R.dimen.item_list_detailed_mode_title_top_margin);
    private static final int gridTitleTopMargin = (int) App.context.getResources().getDimension(R.dimen.item_list_grid_mode_title_top_margin);
    private static final int smallImageLeftMargin = (int) App.context.getResources().getDimension(R.dimen.item_list_small_mode_image_left_margin);
    private static final int detailedImageLeftMargin = (int) App.context.getResources().getDimension(R.dimen.item_list_detailed_mode_image_left_margin);
    private static final int gridImageLeftMargin = (int) App.context.getResources().getDimension(R.dimen.item_list_grid_mode_image_left_margin);
    private static final int smallBenefitsTopMargin = (int) App.context.getResources().getDimension(R.dimen.item_list_small_mode_benefits_top_margin);
    private static final int detailedBenefitsTopMargin = (int) App.context.getResources().getDimension(R.dimen.item_list_detailed_mode_benefits_top_margin);
    private static final int gridBenefitsTopMargin = (int) App.context.getResources().getDimension(R.dimen.item_list_grid_mode_benefits_top_margin);
    private static final int smallBuyButtonTopMargin = (int) App.context.getResources().getDimension(R.dimen.item_list_small_mode_buy_button_top_margin);
    private static final int smallBuyButtonRightMargin = (int) App.context.getResources().getDimension(R.dimen.item_list_small_mode_buy_button_right_margin);
    private static final int detailedBuyButtonTopMargin = (int) App.context.getResources().getDimension(R.dimen.item_list_detailed_mode_buy_button_top_margin);
    private static final int detailedBuyButtonRightMargin = (int) App.context.getResources().getDimension(R.dimen.item_list_detailed_mode_buy_button_right_margin);
    private static final int gridBuyButtonTopMargin = (int) App.context.getResources().getDimension(R.dimen.item_list_grid_mode_buy_button_top_margin);
    private static final int gridBuyButtonRightMargin = (int) App.context.getResources().getDimension(R.dimen.item_list_grid_mode_buy_button_right_margin);
    /**
     * A negative 5dp shift added to the computed price right margin, once in small and detailed
     * and three times in grid, which shrinks that margin.
     */
    private static final int priceOffset = -DisplayUtils.dpToPx(5.0);
    /**
     * Divider paint shared by all cells, set up once in the static block below and used in
     * dispatchDraw.
     */
    private static Paint linePaint = new Paint();
    /**
     * Sizes derived from screen width; every initViews call recomputes and overwrites these
     * statics, so all cells share the latest values.
     */
    private static int smallImageWidth, gridImageWidth;
    private static int smallImageHeight, gridImageHeight;
    private static int smallTitleLeftMargin, gridTitleLeftMargin;
    private static int benefitsWidth;
    private static int smallBuyButtonWidth, gridBuyButtonWidth;
    private static int smallCompareButtonWidth, gridCompareButtonWidth;
    /**
     * Natural width of the showcase badge; only the first cell that finds it at zero measures it.
     */
    private static int showcaseWidth;
    /**
     * Vertical offsets that place the price band so its bottom lines up with the bottom of the
     * image in each style.
     */
    private static int smallPriceTopOffset, detailedPriceTopOffset, gridPriceTopOffset;
    private static int smallPriceHeight, detailedPriceHeight, gridPriceHeight;
    // endregion
    private TextView itemNameLabel;
    private BenefitsView benefitsView;
    private ProgressSVGButton buyButton;
    private MMItemImageView itemImage;
    private StarRatingView ratingView;
    private PriceView priceView;
    private Button compareButton;
    private ShowcaseItemView showcaseView;
    private ItemCard item;
    /**
     * Null until the first setCellStyle call; a null previous style makes that first layout jump
     * into place with zero duration.
     */
    private ItemsListAdapter.Style cellStyle;
    /**
     * Posted on touch down to dim the cell; kept so that touch up, cancel or detach can remove it
     * before it runs.
     */
    private Runnable tapRunnable;

    static {
        linePaint.setAntiAlias(true);
        linePaint.setColor(App.context.getResources().getColor(R.color.lines_gray_color));
    }

// ---------------------------------------------------------------------------------------------------------------------------------------------
// region Start
// ---------------------------------------------------------------------------------------------------------------------------------------------

    public ItemListCellView(Context context) {
        // All three constructors end in initViews, so a cell built from code or from XML gets the
        // same children and static sizes.
        super(context);
        initViews();
    }

    public ItemListCellView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initViews();
    }

    public ItemListCellView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initViews();
    }

    // endregion

    // ---------------------------------------------------------------------------------------------------------------------------------------------
// region Init Methods
// ---------------------------------------------------------------------------------------------------------------------------------------------

    private void initViews() {
        LayoutInflater li = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // Attaching to this FrameLayout makes the inflated children its direct children, which is
        // why their LayoutParams are cast to FrameLayout.LayoutParams throughout.
        li.inflate(R.layout.item_list_cell_view, this, true);
        // The bottom padding leaves a strip at the bottom edge where dispatchDraw paints the 0.5dp
        // divider.
        setPadding(0, 0, 0, DisplayUtils.dpToPx(11.0));

        itemNameLabel = (TextView) findViewById(R.id.item_name_label);
        itemNameLabel.setTypeface(FontManager.getTypeface(FontManager.Font.Regular));

        benefitsView = (BenefitsView) findViewById(R.id.benefits_view);
        benefitsView.setMainTextColor(Color.BLACK);
        benefitsView.setMainTextSize(11);
        benefitsView.setMainTextTypeFace(FontManager.getTypeface(FontManager.Font.Light));
        benefitsView.setBulletColor(Color.rgb(153, 153, 153));
        benefitsView.setBulletSize(11);
        benefitsView.setBulletTypeFace(FontManager.getTypeface(FontManager.Font.Regular));
        benefitsView.setParagraphMargin(DisplayUtils.dpToPx(7.0));
        // Benefits start fully transparent; setCellStyle fades them in only for the detailed style
        // and marks them GONE when they end at alpha 0.
        benefitsView.setAlpha(0);

        buyButton = (ProgressSVGButton) findViewById(R.id.buy_button);

        // The buy label is built in code, centered inside the button, and colored by a selector so
        // its color follows the button state.
        TextView tv = new TextView(App.context);
        LayoutParams lp = new LayoutParams(
                LayoutParams.WRAP_CONTENT,
                LayoutParams.WRAP_CONTENT,
                Gravity.CENTER
        );
        tv.setLayoutParams(lp);
        tv.setTypeface(FontManager.getTypeface(FontManager.Font.Regular));
        tv.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12);
        tv.setTextColor(getResources().getColorStateList(R.color.basket_button_text_selector));
        tv.setText("Купить");
        buyButton.addView(tv);

        // Buying goes through BuyClickListener, which disables the button until a basket callback
        // for this article re-enables it.
        buyButton.setOnClickListener(new BuyClickListener());

        showcaseView = (ShowcaseItemView) findViewById(R.id.showcase_item_view);
        showcaseView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 9);

        // The badge is measured once with a very large AT_MOST bound to get its natural width;
        // setCellStyle uses that width to right-align the badge on the image.
        if (showcaseWidth == 0) {
            showcaseView.measure(View.MeasureSpec.makeMeasureSpec(1000000, View.MeasureSpec.AT_MOST),
                    View.MeasureSpec.makeMeasureSpec(1000000, View.MeasureSpec.AT_MOST));
            showcaseWidth = showcaseView.getMeasuredWidth();
        }

        compareButton = (Button) findViewById(R.id.compare_button);
        compareButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                // If the item is already compared, this opens the compare screen; otherwise it
                // adds the item, updates the label and plays the animation.
                if (ItemListCellView.this.item != null) {
                    // The check is made on each click, so an item added from elsewhere still opens
                    // the compare screen rather than being added again.
                    boolean isInCompare = CompareManager.getInstance().containsArticle(ItemListCellView.this.item.article);
                    if (isInCompare) {
                        NavigationActivity.getInstance().onCompareSelected();
                    } else if (ItemListCellView.this.item != null) {
                        CompareManager.getInstance().addToCompare(ItemListCellView.this.item, "Catalog");
                        compareButton.setText("К сравнению");
                        CompareAnimator.animate(compareButton);
                    }
                }
            }
        });

        itemImage = (MMItemImageView) findViewById(R.id.item_image);

        ratingView = (StarRatingView) findViewById(R.id.rating_view);
        ratingView.setRowStyle(StarRatingView.RowStyle.Single);
        ratingView.setTextStyle(StarRatingView.TextStyle.Short);

        // Example for a 1080px-wide screen: small image 286x286 (1080*0.265 truncated, aspect 1.0)
        // and grid image 460 wide by 296 high (460/1.55 = 296.8, truncated).
        int width = DisplayUtils.getScreenWidth();
        smallImageWidth = (int) (width * 0.265f);
        gridImageWidth = (int) (width * 0.426f);
        smallImageHeight = (int) (smallImageWidth / (1.0f));
        gridImageHeight = (int) (gridImageWidth / (1.55f));

        // In small and detailed styles the title starts to the right of the image: the dimen, plus
        // the image width, plus the image left margin as inflated. It uses the margin from the
        // layout, not the per-style margin that setCellStyle sets later.
        smallTitleLeftMargin = (int) getResources().getDimension(R.dimen.item_list_small_mode_title_left_margin) + smallImageWidth + ((LayoutParams) itemImage.getLayoutParams()).leftMargin;
        gridTitleLeftMargin = (int) getResources().getDimension(R.dimen.item_list_grid_mode_title_left_margin);

        // Benefits span from the title's left edge to the label's right margin; getBenefitsHeight
        // measures them at exactly this width.
        benefitsWidth = width - smallTitleLeftMargin - ((LayoutParams) itemNameLabel.getLayoutParams()).rightMargin;
        benefitsView.getLayoutParams().width = benefitsWidth;

        // Example for 1080px: buy button 315 small and 210 grid, compare button 324 small and 243
        // grid, each truncated to int.
        smallBuyButtonWidth = (int) (width * 0.292f);
        gridBuyButtonWidth = (int) (width * 0.195f);
        smallCompareButtonWidth = (int) (width * 0.300f);
        gridCompareButtonWidth = (int) (width * 0.225f);

        priceView = (PriceView) findViewById(R.id.item_price);
        // The price text is two sevenths of the image height. Example for 1080px: small 286*2/7 =
        // 81 and grid 296*2/7 = 84, both by integer division.
        smallPriceHeight = smallImageHeight * 2 / 7;
        detailedPriceHeight = smallImageHeight * 2 / 7;
        gridPriceHeight = gridImageHeight * 2 / 7;


        // Image top margin plus image height minus price height puts the bottom of the price band
        // on the bottom edge of the image. With a 286px image and an 81px band, the band starts
        // 205px below the image top.
        smallPriceTopOffset = ((LayoutParams) itemImage.getLayoutParams()).topMargin + smallImageHeight - smallPriceHeight;
        detailedPriceTopOffset = ((LayoutParams) itemImage.getLayoutParams()).topMargin + smallImageHeight - smallPriceHeight;
        gridPriceTopOffset = ((LayoutParams) itemImage.getLayoutParams()).topMargin + gridImageHeight - gridPriceHeight;

    }

    // endregion

    @Override
    protected void onDetachedFromWindow() {
        // Removing the runnable stops a late dim, and clearing the basket listener stops add
        // results from reaching a cell that is off screen.
        super.onDetachedFromWindow();
        removeCallbacks(tapRunnable);
        if (basketModel != null) {
            basketModel.setListener(null);
        }
    }

    // ---------------------------------------------------------------------------------------------------------------------------------------------
// region Getters / Setters
// ---------------------------------------------------------------------------------------------------------------------------------------------

    public void setItem(ItemCard item) {
        this.item = item;
        itemNameLabel.setText(item.info.brandTitle + " " + item.info.title);

        // The price is hidden when there is no price or it is below 1; otherwise it is shown
        // truncated to an int.
        if (item == null || item.price == null || item.price.price < 1) {
            priceView.setVisibility(View.INVISIBLE);

        } else {
            priceView.setPrice((int) item.price.price);
            priceView.setVisibility(View.VISIBLE);
        }

        // The showcase badge is shown only for the display-item stock status; in every other case
        // it is GONE.
        if (item.price != null && item.price.stockStatus == ItemPrice.StockStatus.DISPLAY_ITEM) {
            showcaseView.setVisibility(View.VISIBLE);
        } else {
            showcaseView.setVisibility(View.GONE);
        }

        // The image is requested by article at a fixed 160x100dp, whatever the current style's
        // image size.
        itemImage.loadImage(item.article, 0, DisplayUtils.dpToPx(160.0), DisplayUtils.dpToPx(100.0), false);
        ratingView.setCurrentRating((int) item.rating.stars);
        ratingView.setNumberOfComments(item.rating.votes);
        // Benefits text is filled here only when the cell is already detailed; switching to
        // detailed later fills it in setCellStyle.
        if (cellStyle == ItemsListAdapter.Style.detailed) {
            benefitsView.setParagraphs(item.info.benefits);
        }

        // The compare label reflects the current compare state, because a reused cell may have
        // shown a compared item before.
        boolean isInCompare = CompareManager.getInstance().containsArticle(item.article);
        if (isInCompare) {
            compareButton.setText("К сравнению");
        } else {
            compareButton.setText("Сравнить");
        }

        // A cell the user cannot order from is disabled without the progress look. An orderable
        // cell keeps the progress look for when a buy click disables it.
        if (item.price == null || !item.price.userCanOrder) {
            buyButton.setShowProgressInDisable(false);
            buyButton.setEnabled(false);
        } else {
            buyButton.setShowProgressInDisable(true);
            buyButton.setEnabled(true);
        }
    }

    public ItemsListAdapter.Style getCellStyle() {
        return cellStyle;
    }

    /**
     * Duration is nonzero only when an earlier style differs from the new one. The first call, or
     * a repeat of the same style, snaps straight to the targets.
     */
    public void setCellStyle(ItemsListAdapter.Style cellStyle) {
        if (item != null) {
            int aDuration = 0;
            if (this.cellStyle != null && !this.cellStyle.equals(cellStyle)) {
                aDuration = animationDuration;
            }
            this.cellStyle = cellStyle;

            // The line limits and image left margin are set directly, not animated, because
            // getItemNameHeight measures the label with these limits and later targets read the
            // new image margin.
            if (cellStyle == ItemsListAdapter.Style.small) {
                itemNameLabel.setMinLines(0);
                itemNameLabel.setMaxLines(Integer.MAX_VALUE);
                ((LayoutParams) itemImage.getLayoutParams()).leftMargin = smallImageLeftMargin;
            } else if (cellStyle == ItemsListAdapter.Style.detailed) {
                itemNameLabel.setMinLines(0);
                itemNameLabel.setMaxLines(Integer.MAX_VALUE);
                ((LayoutParams) itemImage.getLayoutParams()).leftMargin = detailedImageLeftMargin;
                // The paragraphs must be set before getBenefitsHeight measures the view for the
                // detailed rating position.
                benefitsView.setParagraphs(item.info.benefits);
            } else if (cellStyle == ItemsListAdapter.Style.grid) {
                itemNameLabel.setMaxLines(2);
                itemNameLabel.setLines(2);
                ((LayoutParams) itemImage.getLayoutParams()).leftMargin = gridImageLeftMargin;
            }

            // The measured title height sets where benefits, rating, buy and compare buttons go
            // vertically in every style.
            int _itemNameHeight = getItemNameHeight();

            int _titleTopMargin;
            int _titleLeftMargin;
            int _benefitsTopMargin;
            int _benefitsTranslationX;
            int _buyButtonTopMargin;
            int _buyButtonRightMargin;
            int _buyButtonWidth;
            int _compareButtonWidth;
            int _showcaseLeftMargin;
            int _compareTopMargin;
            int _compareTranslationX;
            int _ratingTopMargin;
            int _ratingTranslationX;
            int _benefitsAlpha;
            int _imageWidth;
            int _imageHeight;
            int _priceTopMargin;
            int _priceRightMargin;
            int _priceHeight;

            // Small style stacks the rating 5dp under the title and the buy button 10dp plus a
            // dimen under the rating. The compare button shares the buy button's top, and benefits
            // stay transparent.
            if (cellStyle == ItemsListAdapter.Style.small) {
                _titleTopMargin = smallTitleTopMargin;
                _titleLeftMargin = smallTitleLeftMargin;
                _benefitsTopMargin = smallTitleTopMargin + _itemNameHeight + smallBenefitsTopMargin;
                _benefitsTranslationX = smallTitleLeftMargin;
                _ratingTranslationX = smallTitleLeftMargin;
                // Example: a title at 20px, 60px tall, with 5dp = 15px gives a rating offset of
                // 95px.
                _ratingTopMargin = _titleTopMargin + _itemNameHeight + DisplayUtils.dpToPx(5.0);
                _priceTopMargin = smallPriceTopOffset;
                _priceRightMargin = DisplayUtils.getScreenWidth() - smallImageWidth - ((LayoutParams) itemImage.getLayoutParams()).leftMargin + priceOffset;
                _priceHeight = smallPriceHeight;
                _imageWidth = smallImageWidth;
                _imageHeight = smallImageHeight;
                _buyButtonWidth = smallBuyButtonWidth;
                _compareButtonWidth = smallCompareButtonWidth;
                _buyButtonTopMargin = _ratingTopMargin + DisplayUtils.dpToPx(10.0) + smallBuyButtonTopMargin;
                _buyButtonRightMargin = smallBuyButtonRightMargin;
                _compareTranslationX = smallTitleLeftMargin;
                _compareTopMargin = _buyButtonTopMargin;
                _benefitsAlpha = 0;

            } else if (cellStyle == ItemsListAdapter.Style.detailed) {
                _titleTopMargin = detailedTitleTopMargin;
                _titleLeftMargin = smallTitleLeftMargin;
                _benefitsTopMargin = detailedTitleTopMargin + _itemNameHeight + detailedBenefitsTopMargin;
                _benefitsTranslationX = smallTitleLeftMargin;
                _ratingTranslationX = smallTitleLeftMargin;
                // Unlike the small and grid styles, the detailed rating offset includes the
                // benefits gap and the measured benefits height.
                _ratingTopMargin = _titleTopMargin + _itemNameHeight + detailedBenefitsTopMargin + getBenefitsHeight() + DisplayUtils.dpToPx(5.0);
                _priceTopMargin = detailedPriceTopOffset;
                _priceRightMargin = DisplayUtils.getScreenWidth() - smallImageWidth - ((LayoutParams) itemImage.getLayoutParams()).leftMargin + priceOffset;
                _priceHeight = detailedPriceHeight;
                _imageWidth = smallImageWidth;
                _imageHeight = smallImageHeight;
                _buyButtonWidth = smallBuyButtonWidth;
                _compareButtonWidth = smallCompareButtonWidth;
                _buyButtonTopMargin = _ratingTopMargin + DisplayUtils.dpToPx(10.0) + detailedBuyButtonTopMargin;
                _buyButtonRightMargin = detailedBuyButtonRightMargin;
                _compareTranslationX = smallTitleLeftMargin;
                _compareTopMargin = _buyButtonTopMargin;
                _benefitsAlpha = 1;

            } else if (cellStyle == ItemsListAdapter.Style.grid) {
                // In grid the title moves under the image: image top margin plus grid image height
                // plus the grid title gap.
                _titleTopMargin = ((LayoutParams) itemImage.getLayoutParams()).topMargin + gridImageHeight + gridTitleTopMargin;
                _titleLeftMargin = gridTitleLeftMargin;
                _benefitsTopMargin = _titleTopMargin + _itemNameHeight + gridBenefitsTopMargin;
                _benefitsTranslationX = gridTitleLeftMargin;
                _ratingTranslationX = gridTitleLeftMargin;
                _ratingTopMargin = _titleTopMargin + _itemNameHeight + DisplayUtils.dpToPx(5.0);
                _priceTopMargin = gridPriceTopOffset;
                // Grid treats half the screen width as the cell width, as getItemNameHeight does.
                // Example for 1080px with 5dp = 15px: 540 - 460 - image left margin - 45.
                _priceRightMargin = DisplayUtils.getScreenWidth() / 2 - gridImageWidth - ((LayoutParams) itemImage.getLayoutParams()).leftMargin + priceOffset * 3;
                _priceHeight = gridPriceHeight;
                _imageWidth = gridImageWidth;
                _imageHeight = gridImageHeight;
                _buyButtonWidth = gridBuyButtonWidth;
                _compareButtonWidth = gridCompareButtonWidth;
                _buyButtonTopMargin = _ratingTopMargin + DisplayUtils.dpToPx(10.0) + gridBuyButtonTopMargin;
                _buyButtonRightMargin = gridBuyButtonRightMargin;
                _compareTranslationX = gridTitleLeftMargin;
                _compareTopMargin = _buyButtonTopMargin;
                _benefitsAlpha = 0;

            } else {
                _titleTopMargin = 0;
                _titleLeftMargin = 0;
                _benefitsTopMargin = 0;
                _benefitsTranslationX = 0;
                _buyButtonTopMargin = 0;
                _buyButtonRightMargin = 0;
                _buyButtonWidth = 0;
                _compareButtonWidth = 0;
                _compareTranslationX = 0;
                _compareTopMargin = 0;
                _ratingTranslationX = 0;
                _ratingTopMargin = 0;
                _benefitsAlpha = 0;
                _imageWidth = 0;
                _imageHeight = 0;
                _priceTopMargin = 0;
                _priceRightMargin = 0;
                _priceHeight = 0;
            }

            // The badge's right edge sits 1dp past the image's right edge, using the image left
            // margin set earlier for this style.
            _showcaseLeftMargin = _imageWidth - showcaseWidth + ((LayoutParams) itemImage.getLayoutParams()).leftMargin + DisplayUtils.dpToPx(1.0);

            // An animator is added only for a property whose current value differs from its
            // target, so reapplying the same layout starts an empty set.
            ArrayList<Animator> animators = new ArrayList<>();

            // Vertical positions are applied as translations, not margins, so moving them does not
            // need a new layout pass.
            if (itemNameLabel.getTranslationY() != _titleTopMargin) {
                ObjectAnimator titleMarginAnim = ObjectAnimator.ofFloat(itemNameLabel, "translationY", itemNameLabel.getTranslationY(), _titleTopMargin);
                titleMarginAnim.setInterpolator(interpolator);
                titleMarginAnim.setDuration(aDuration);
                animators.add(titleMarginAnim);
            }
            if (benefitsView.getTranslationY() != _benefitsTopMargin) {
                ObjectAnimator benefitsTopMarginAnim = ObjectAnimator.ofFloat(benefitsView, "translationY", benefitsView.getTranslationY(), _benefitsTopMargin);
                benefitsTopMarginAnim.setInterpolator(interpolator);
                benefitsTopMarginAnim.setDuration(aDuration);
                animators.add(benefitsTopMarginAnim);
            }
            if (benefitsView.getTranslationX() != _benefitsTranslationX) {
                ObjectAnimator benefitsTranslationAnim = ObjectAnimator.ofFloat(benefitsView, "translationX", benefitsView.getTranslationX(), _benefitsTranslationX);
                benefitsTranslationAnim.setInterpolator(interpolator);
                benefitsTranslationAnim.setDuration(aDuration);
                animators.add(benefitsTranslationAnim);
            }
            // The start callback makes the view visible before a fade-in; the end callback hides
            // it as GONE only when it finished fully transparent.
            if (benefitsView.getAlpha() != _benefitsAlpha) {
                ObjectAnimator benefitsAlphaAnim = ObjectAnimator.ofFloat(benefitsView, "alpha", benefitsView.getAlpha(), _benefitsAlpha);
                benefitsAlphaAnim.setInterpolator(interpolator);
                benefitsAlphaAnim.setDuration(aDuration);
                benefitsAlphaAnim.addListener(new Animator.AnimatorListener() {
                    @Override
                    public void onAnimationStart(Animator animation) {
                        benefitsView.setVisibility(View.VISIBLE);
                    }

                    @Override
                    public void onAnimationEnd(Animator animation) {
                        // This reads the actual alpha when the animation ends rather than the
                        // target, so an interrupted fade does not leave the view visible at alpha
                        // 0.
                        if (benefitsView.getAlpha() == 0) {
                            benefitsView.setVisibility(View.GONE);
                        } else {
                            benefitsView.setVisibility(View.VISIBLE);
                        }
                    }

                    @Override
                    public void onAnimationCancel(Animator animation) {

                    }

                    @Override
                    public void onAnimationRepeat(Animator animation) {

                    }
                });
                animators.add(benefitsAlphaAnim);
            }

            // layout margins animation
            if (getTitleLeftMargin() != _titleLeftMargin) {
                animators.add(createIntAnimator(this, "titleLeftMargin", getTitleLeftMargin(), _titleLeftMargin, aDuration));
            }
            if (getBuyButtonTopMargin() != _buyButtonTopMargin) {
                animators.add(createIntAnimator(this, "buyButtonTopMargin", getBuyButtonTopMargin(), _buyButtonTopMargin, aDuration));
            }
            if (getBuyButtonRightMargin() != _buyButtonRightMargin) {
                animators.add(createIntAnimator(this, "buyButtonRightMargin", getBuyButtonRightMargin(), _buyButtonRightMargin, aDuration));
            }

            // The compare button uses the buy button's top as a translation rather than a layout
            // margin.
            if (compareButton.getTranslationY() != _compareTopMargin) {
                ObjectAnimator translateAnimator = ObjectAnimator.ofFloat(compareButton, "translationY", compareButton.getTranslationY(), _compareTopMargin);
                translateAnimator.setInterpolator(interpolator);
                translateAnimator.setDuration(aDuration);
                animators.add(translateAnimator);
            }

            if (compareButton.getTranslationX() != _compareTranslationX) {
                ObjectAnimator translateAnimator = ObjectAnimator.ofFloat(compareButton, "translationX", compareButton.getTranslationX(), _compareTranslationX);
                translateAnimator.setInterpolator(interpolator);
                translateAnimator.setDuration(aDuration);
                animators.add(translateAnimator);
            }

            // Image size is animated through its layout width and height, which forces a relayout
            // on every frame.
            if (getImageWidth() != _imageWidth) {
                animators.add(createIntAnimator(this, "imageWidth", getImageWidth(), _imageWidth, aDuration));
            }
            if (getImageHeight() != _imageHeight) {
                animators.add(createIntAnimator(this, "imageHeight", getImageHeight(), _imageHeight, aDuration));
            }
            if (getBuyButtonWidth() != _buyButtonWidth) {
                animators.add(createIntAnimator(this, "buyButtonWidth", getBuyButtonWidth(), _buyButtonWidth, aDuration));
            }
            if (getCompareButtonWidth() != _compareButtonWidth) {
                animators.add(createIntAnimator(this, "compareButtonWidth", getCompareButtonWidth(), _compareButtonWidth, aDuration));
            }

            if (priceView.getTranslationY() != _priceTopMargin) {
                ObjectAnimator translateAnimator = ObjectAnimator.ofFloat(priceView, "translationY", priceView.getTranslationY(), _priceTopMargin);
                translateAnimator.setInterpolator(interpolator);
                translateAnimator.setDuration(aDuration);
                animators.add(translateAnimator);
            }
            if (getPriceRightMargin() != _priceRightMargin) {
                animators.add(createIntAnimator(this, "priceRightMargin", getPriceRightMargin(), _priceRightMargin, aDuration));
            }
            // The price height animates the PriceView text height, not its layout bounds.
            if (getPriceHeight() != _priceHeight) {
                animators.add(createIntAnimator(this, "priceHeight", getPriceHeight(), _priceHeight, aDuration));
            }

            if (ratingView.getTranslationX() != _ratingTranslationX) {
                ObjectAnimator translateAnimator = ObjectAnimator.ofFloat(ratingView, "translationX", ratingView.getTranslationX(), _ratingTranslationX);
                translateAnimator.setInterpolator(interpolator);
                translateAnimator.setDuration(aDuration);
                animators.add(translateAnimator);
            }
            if (ratingView.getTranslationY() != _ratingTopMargin) {
                ObjectAnimator translateAnimator = ObjectAnimator.ofFloat(ratingView, "translationY", ratingView.getTranslationY(), _ratingTopMargin);
                translateAnimator.setInterpolator(interpolator);
                translateAnimator.setDuration(aDuration);
                animators.add(translateAnimator);
            }

            // The badge follows the image's right edge as the image width and left margin change
            // between styles.
            if (showcaseView.getTranslationX() != _showcaseLeftMargin) {
                ObjectAnimator translateAnimator = ObjectAnimator.ofFloat(showcaseView, "translationX", showcaseView.getTranslationX(), _showcaseLeftMargin);
                translateAnimator.setInterpolator(interpolator);
                translateAnimator.setDuration(aDuration);
                animators.add(translateAnimator);
            }


            // All animators share one duration and start together, so every child reaches its
            // target at the same moment.
            AnimatorSet as = new AnimatorSet();
            as.playTogether(animators);
            as.start();
        }
    }

    public int getTitleLeftMargin() {
        return ((LayoutParams) itemNameLabel.getLayoutParams()).leftMargin;
    }

    /**
     * Each margin and size setter edits the LayoutParams in place and then calls requestLayout,
     * because changing the fields alone does not trigger a new layout.
     */
    public void setTitleLeftMargin(int margin) {
        ((LayoutParams) itemNameLabel.getLayoutParams()).leftMargin = margin;
        itemNameLabel.requestLayout();
    }

    public int getBuyButtonTopMargin() {
        return ((LayoutParams) buyButton.getLayoutParams()).topMargin;
    }

    public void setBuyButtonTopMargin(int margin) {
        ((LayoutParams) buyButton.getLayoutParams()).topMargin = margin;
        buyButton.requestLayout();
    }

    public int getBuyButtonRightMargin() {
        return ((LayoutParams) buyButton.getLayoutParams()).rightMargin;
    }

    public void setBuyButtonRightMargin(int margin) {
        ((LayoutParams) buyButton.getLayoutParams()).rightMargin = margin;
        buyButton.requestLayout();
    }

    public int getImageWidth() {
        return ((LayoutParams) itemImage.getLayoutParams()).width;
    }

    public void setImageWidth(int width) {
        ((LayoutParams) itemImage.getLayoutParams()).width = width;
        itemImage.requestLayout();
    }

    public int getImageHeight() {
        return ((LayoutParams) itemImage.getLayoutParams()).height;
    }

    /**
     * Sets the image's layout height; setCellStyle's "imageHeight" animator calls it on each
     * frame.
     */
    public void setImageHeight(int width) {
        ((LayoutParams) itemImage.getLayoutParams()).height = width;
        itemImage.requestLayout();
    }

    public int getBuyButtonWidth() {
        return ((LayoutParams) buyButton.getLayoutParams()).width;
    }

    public void setBuyButtonWidth(int value) {
        ((LayoutParams) buyButton.getLayoutParams()).width = value;
        buyButton.requestLayout();
    }

    public int getCompareButtonWidth() {
        return ((LayoutParams) compareButton.getLayoutParams()).width;
    }

    public void setCompareButtonWidth(int value) {
        ((LayoutParams) compareButton.getLayoutParams()).width = value;
        compareButton.requestLayout();
    }

    public int getPriceHeight() {
        return priceView.getTextHeight();
    }

    /**
     * Passes the value straight to PriceView as its text height; no requestLayout is called here.
     */
    public void setPriceHeight(int value) {
        priceView.setTextHeight(value);
    }

    @SuppressWarnings("UnusedDeclaration")
    public int getRatingLeftMargin() {
        return ((LayoutParams) ratingView.getLayoutParams()).rightMargin;
    }

    @SuppressWarnings("UnusedDeclaration")
    public void setRatingLeftMargin(int value) {
        ((LayoutParams) ratingView.getLayoutParams()).rightMargin = value;
        ratingView.requestLayout();
    }

    public int getPriceRightMargin() {
        return ((LayoutParams) priceView.getLayoutParams()).rightMargin;
    }

    public void setPriceRightMargin(int value) {
        ((LayoutParams) priceView.getLayoutParams()).rightMargin = value;
        priceView.requestLayout();
    }

    @Override
    protected void dispatchDraw(Canvas canvas) {
        // Drawing after the children puts the 0.5dp divider on top, across the full width at the
        // bottom edge.
        super.dispatchDraw(canvas);
        canvas.drawRect(0, getMeasuredHeight() - DisplayUtils.dpToPx(0.5), getMeasuredWidth(), getMeasuredHeight(), linePaint);
    }

    // endregion

    // ---------------------------------------------------------------------------------------------------------------------------------------------
// region Event Handlers
// ---------------------------------------------------------------------------------------------------------------------------------------------

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Touch down posts a dim that runs only after the system tap timeout, so a brief touch
        // gives no press feedback. Touch up or cancel removes the pending dim and restores full
        // opacity, while other actions leave it in place.
        if (event.getAction() == MotionEvent.ACTION_DOWN) {
            tapRunnable = new Runnable() {
                @Override
                public void run() {
                    setAlpha(0.3f);
                }
            };
            postDelayed(tapRunnable, ViewConfiguration.getTapTimeout());

        } else if (event.getAction() == MotionEvent.ACTION_CANCEL
                || event.getAction() == MotionEvent.ACTION_UP) {
            removeCallbacks(tapRunnable);
            if (getAlpha() != 1) {
                setAlpha(1f);
            }
        }
        // Touch handling still goes to FrameLayout, so clicks and the return value are unchanged.
        return super.onTouchEvent(event);
    }

    // endregion

    // ---------------------------------------------------------------------------------------------------------------------------------------------
// region Utils
// ---------------------------------------------------------------------------------------------------------------------------------------------

    private Animator createIntAnimator(Object target, String name, int value1, int value2, int aDuration) {
        // Builds an int animator whose target setter is found by name, with the shared easing and
        // the given duration; a zero duration applies the end value at once.
        Animator anim = ObjectAnimator.ofInt(target, name, value1, value2);
        anim.setInterpolator(interpolator);
        anim.setDuration(aDuration);
        return anim;
    }

    /**
     * Measures the title at an exact width and a very large AT_MOST height to get its wrapped
     * height under the current line limits.
     */
    private int getItemNameHeight() {
        int height = 0;
        if (cellStyle == ItemsListAdapter.Style.small || cellStyle == ItemsListAdapter.Style.detailed) {
            // The small and detailed width runs from the title's left edge to the label's right
            // margin across the full screen.
            int titleMaxWidth = DisplayUtils.getScreenWidth() - smallTitleLeftMargin - ((LayoutParams) itemNameLabel.getLayoutParams()).rightMargin;
            itemNameLabel.measure(View.MeasureSpec.makeMeasureSpec(titleMaxWidth, View.MeasureSpec.EXACTLY),
                    View.MeasureSpec.makeMeasureSpec(100000, View.MeasureSpec.AT_MOST));
            height = itemNameLabel.getMeasuredHeight();

        } else {
            // Grid and a null style measure against half the screen width, matching the grid cell
            // geometry used in setCellStyle.
            int titleMaxWidth = DisplayUtils.getScreenWidth() / 2 - gridTitleLeftMargin - ((LayoutParams) itemNameLabel.getLayoutParams()).rightMargin;
            itemNameLabel.measure(View.MeasureSpec.makeMeasureSpec(titleMaxWidth, View.MeasureSpec.EXACTLY),
                    View.MeasureSpec.makeMeasureSpec(100000, View.MeasureSpec.AT_MOST));
            height = itemNameLabel.getMeasuredHeight();
        }
        return height;
    }

    /**
     * Measures benefits at the fixed benefitsWidth with an almost unbounded height, so the result
     * is the full height of the set paragraphs.
     */
    private int getBenefitsHeight() {
        benefitsView.measure(View.MeasureSpec.makeMeasureSpec(benefitsWidth, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(100000, View.MeasureSpec.AT_MOST));
        return benefitsView.getMeasuredHeight();
    }

// endregion

    // ---------------------------------------------------------------------------------------------------------------------------------------------
// region CellBuyClickListener
// ---------------------------------------------------------------------------------------------------------------------------------------------

    private BasketDataModel basketModel;
    private CellBasketListener basketListener;

    /**
     * Reacts only to add-item results; every other basket callback is deliberately empty.
     */
    private class CellBasketListener implements BasketDataModel.BasketListener {

        @Override
        public void currentStateReceived(BasketStateResult basketState) {

        }

        @Override
        public void currentStateReceivedWithError(BasketError basketError, ArrayList<BasketError> errors) {

        }

        @Override
        public void itemAdded(AddItemResult result) {
            // Re-enables the button only if the cell still shows the article that was added,
            // because setItem may have rebound the cell to another item meanwhile.
            if (item != null && item.article == result.article) {
                buyButton.setEnabled(true);
            }
        }

        @Override
        public void itemAddedWithError(BasketError basketError, ArrayList<BasketError> errors, int article) {
            // A failed add re-enables the button the same way, so the user can try again.
            if (item != null && item.article == article) {
                buyButton.setEnabled(true);
            }
        }

        @Override
        public void itemNumberInBasketChanged(int itemNumber) {

        }

        @Override
        public void quickOrderDone(BasketStateResult result) {

        }

        @Override
        public void quickOrderDoneWithError(BasketError basketError, ArrayList<BasketError> errors) {

        }

        @Override
        public void basketResetted() {

        }

        @Override
        public void basketResettedWithError(BasketError basketError, ArrayList<BasketError> errors) {

        }
    }

    /**
     * Disables the button with a progress look, starts the basket add for the current item and
     * plays the add-to-basket animation.
     */
    private class BuyClickListener implements OnClickListener {

        @Override
        public void onClick(View v) {
            if (item != null) {
                // Showing progress must be switched on before disabling, because setItem turns it
                // off for items the user cannot order.
                buyButton.setShowProgressInDisable(true);
                buyButton.setEnabled(false);

                // Each click gets a fresh model and listener, which replace the fields the detach
                // handler reads.
                basketModel = new BasketDataModel();
                basketListener = new CellBasketListener();

                // The listener is attached before addItem starts, so the add result can reach this
                // cell.
                basketModel.setListener(basketListener);
                basketModel.addItem(item);
                BasketUtils.animateAddToBasket(buyButton, false, false);
            }
        }
    }

    // endregion
}
