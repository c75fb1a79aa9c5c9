/*
 * Shows one item card for comparison: it inflates its layout, fills the image, rating, title and
 * article label, and wires a buy button and a clear button. setCardToShow must run before any
 * click, invalidateBuyButton or handler message, because all of them read the stored card. The
 * delegate sits in a static weak reference, so the last one set through any instance serves every
 * instance. The buy button's enabled and progress state is chosen from card flags in three places:
 * setCardToShow, invalidateBuyButton and the handler, and whichever runs last wins.
 */
package com.brimeto.ui.fragments.comparing;

import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.brimeto.R;
import com.brimeto.core.CoreUtils;
import com.brimeto.core.FontManager;
import com.brimeto.core.GoogleTagTracker;
import com.brimeto.core.error.ErrorDescriptor;
import com.brimeto.core.data.item.ItemCard;
import com.brimeto.ui.activities.NavigationActivity;
import com.brimeto.ui.customViews.BuyButton;
import com.brimeto.ui.customViews.MMItemImageView;
import com.brimeto.ui.customViews.StarRatingView;

import java.lang.ref.WeakReference;
import java.util.ArrayList;

public class CompareItemView extends RelativeLayout {
    private final static String TAG = CompareItemView.class.getSimpleName();

    /**
     * Callbacks a host implements for clearing a card, buy clicks and a per-position buffer of
     * items in a buy process; this view itself only calls clearItem.
     */
    public interface CompareItemViewDelegate {
        public void clearItem(ItemCard item);

        public void userClickedOnBuyButton(ItemCard item, String source);

        public boolean isItemInBuyProcess(int position);

        public void addToItemsInBuyProcessBuffer(int position);

        public void removeFromItemsInBuyProcessBuffer(int position);
    }

    private TextView articleLabel;

    private MMItemImageView mmItemImageView;
    private TextView labelTextView;
    private StarRatingView ratingItem;
    private BuyButton buyButton;
    /**
     * Height recorded on the first size change; zero means nothing has been recorded yet.
     */
    private int initialHeight = 0;

    /**
     * Static, so setDelegate on any instance replaces the delegate for all of them; the weak
     * reference lets the delegate be collected, after which clear clicks do nothing.
     */
    private static WeakReference<CompareItemViewDelegate> delegateForCompareItemView = new WeakReference<CompareItemViewDelegate>(null);

    private ItemCard cardToComparableItem;

    private Runnable alphaEffectRunnable;

    /**
     * Built without a Looper argument, so it runs on the thread that constructed the view. Any
     * message re-enables the buy button with progress when the card can be bought, and otherwise
     * disables it without progress.
     */
    private final Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);

            if (cardToComparableItem.userCanBuy()) {
                buyButton.setShowProgressInDisable(true);
                buyButton.setEnabled(true);
            } else {
                buyButton.setShowProgressInDisable(false);
                buyButton.setEnabled(false);
            }
        }
    };

    public CompareItemView(Context context) {
        super(context);

        init();
    }

    public CompareItemView(Context context, AttributeSet attrs) {
        super(context, attrs);

        init();
    }

    public CompareItemView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);

        init();
    }

    /**
     * Called by all three constructors. The layout is inflated with attachToRoot true, so its
     * children become children of this view and the findViewById calls below resolve them.
     */
    private void init() {
        LayoutInflater layoutInflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        layoutInflater.inflate(R.layout.compare_item_view, this, true);

        articleLabel = (TextView) findViewById(R.id.label_article_id);
        articleLabel.setTypeface(FontManager.loadTypeface(FontManager.Font.Light));

        mmItemImageView = (MMItemImageView) findViewById(R.id.comparing_item_image);

        labelTextView = (TextView) findViewById(R.id.comparing_item_name_label);
        labelTextView.setTypeface(FontManager.loadTypeface(FontManager.Font.Light));

        ratingItem = (StarRatingView) findViewById(R.id.compare_rating_view);
        // Phones get their rating style once here; tablets get theirs on every setCardToShow,
        // together with a text size.
        if (!CoreUtils.isTablet()) {
            ratingItem.setRowStyle(StarRatingView.RowStyle.Single);
            ratingItem.setTextStyle(StarRatingView.TextStyle.Short);
            ratingItem.setSizeStyle(StarRatingView.SizeStyle.Big);
        }

        buyButton = (BuyButton) findViewById(R.id.compare_buy_button);
        // Starts enabled in the details state until a card decides otherwise.
        buyButton.setDetailsState();
        buyButton.setShowProgressInDisable(true);
        buyButton.setEnabled(true);
        buyButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // With a network, opens the item pager on a one-element list holding the current
                // card and starts at that card; otherwise it shows the description of
                // ErrorDescriptor(3) in a snackbar.
                if (CoreUtils.isNetworkAvailable()) {
                    ArrayList<ItemCard> items = new ArrayList<>();
                    items.add(cardToComparableItem);

                    NavigationActivity.getInstance().showItemsPagerAt(items, cardToComparableItem,
                            "Сравнение", "ComparisonList");
                } else {
                    CoreUtils.showSnackbar(new ErrorDescriptor(3).errorDescription);
                }
            }
        });

        Button clearButton = (Button) findViewById(R.id.clear_compare_list_button);
        clearButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                // Needs both a card and a delegate that is still reachable; tracking is sent only
                // after the delegate has cleared the item.
                if (cardToComparableItem != null && delegateForCompareItemView.get() != null) {
                    delegateForCompareItemView.get().clearItem(cardToComparableItem);
                    trackClear();
                }
            }
        });
    }

    /**
     * The checks run in priority order: preorder gives an enabled preorder state, coming soon
     * gives a disabled coming-soon state, then showProgress forces disabled with progress, and
     * only after that does userCanBuy decide. For example, a regular card with showProgress true
     * stays disabled even if userCanBuy is true.
     */
    public void invalidateBuyButton(final boolean showProgress) {
        if (buyButton != null) {
            if (cardToComparableItem.isPreorder()) {
                buyButton.setShowProgressInDisable(false);
                buyButton.setEnabled(true);
                buyButton.setPreorderState();
            } else if (cardToComparableItem.isComingSoon()) {
                buyButton.setShowProgressInDisable(false);
                buyButton.setEnabled(false);
                buyButton.setComingSoonState();
            } else {
                if (showProgress) {
                    buyButton.setShowProgressInDisable(true);
                    buyButton.setEnabled(false);
                } else {
                    if (cardToComparableItem.userCanBuy()) {
                        buyButton.setShowProgressInDisable(true);
                        buyButton.setEnabled(true);
                    } else {
                        buyButton.setShowProgressInDisable(false);
                        buyButton.setEnabled(false);
                    }
                }
            }
        }
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);

        // On the first layout, from 0x0 to 300x500, it records 500. A later change, from 300x500
        // to 300x600, leaves initialHeight at 500 and posts requestLayout, so the request runs
        // after the current layout pass rather than inside it.
        if (((oldw == 0) && (oldh == 0)) || initialHeight == 0) {
            initialHeight = h;
        } else {
            post(new Runnable() {
                @Override
                public void run() {
                    requestLayout();
                }
            });
        }
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent event) {
        return super.dispatchTouchEvent(event);
    }

    /**
     * Replaces the shared static reference, which affects every CompareItemView.
     */
    public void setDelegate(CompareItemViewDelegate delegate) {
        delegateForCompareItemView = new WeakReference<>(delegate);
    }

    public void setCardToShow(final ItemCard cardToComparableItem) {
        // Stored first, because the click listeners, the handler and invalidateBuyButton all read
        // this field.
        this.cardToComparableItem = cardToComparableItem;

        if (CoreUtils.isTablet()) {
            mmItemImageView.loadImage(cardToComparableItem.article,
                    mmItemImageView.getLayoutParams().width, mmItemImageView.getLayoutParams().height, false);
        } else {
            // On phones the image width is half the screen width minus 22.5 dp. On a 1080 px
            // screen at density 3, that is 540 minus about 68 px, roughly 472 px.
            mmItemImageView.loadImage(cardToComparableItem.article, CoreUtils.getScreenWidth() / 2 - CoreUtils.dpToPx(22.5),
                    mmItemImageView.getLayoutParams().height, false);
        }

        if (CoreUtils.isTablet()) {
            ratingItem.setSizeStyle(StarRatingView.SizeStyle.Big);
            ratingItem.setRowStyle(StarRatingView.RowStyle.Single);
            ratingItem.setTextStyle(StarRatingView.TextStyle.Short);
            ratingItem.setTextSize(CoreUtils.dpToPx(14.0));
        } else {
            // Phones keep the rating style set in init and only get the comparison-specific text
            // size here.
            ratingItem.setSpecialTextSizeForComparing(11);
        }
        ratingItem.setCurrentRating(cardToComparableItem.rating.stars);
        ratingItem.setNumberOfComments(cardToComparableItem.rating.commentsCount);

        labelTextView.setText(cardToComparableItem.buildTitle());

        articleLabel.setText("Арт. " + cardToComparableItem.article);

        // Cards that need the display button become enabled in the details state; all others are
        // disabled and the button is reset through init(). A later invalidateBuyButton call can
        // still override this.
        if (cardToComparableItem.isNeedShowDisplayButton()) {
            buyButton.setShowProgressInDisable(true);
            buyButton.setEnabled(true);
            buyButton.setDetailsState();
        } else {
            buyButton.setShowProgressInDisable(false);
            buyButton.setEnabled(false);
            buyButton.init();
        }
    }

    // MARK: - Private Helpers
    private void trackClear(){
        if(cardToComparableItem!=null) {
            GoogleTagTracker.getInstance().sendOwoxEvent("Conversions",
                    "remove", "compare", null, null,
                    GoogleTagTracker.getPosition(cardToComparableItem), "ComparisonList",
                    GoogleTagTracker.getPortalName(cardToComparableItem), GoogleTagTracker.getCategoryName(cardToComparableItem),
                    GoogleTagTracker.getCategoryId(cardToComparableItem),
                    GoogleTagTracker.getProductName(cardToComparableItem),
                    GoogleTagTracker.getArticleId(cardToComparableItem),
                    GoogleTagTracker.getPrice(cardToComparableItem), null);
        }
    }
}
