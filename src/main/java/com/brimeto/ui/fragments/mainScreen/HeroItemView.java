/*
 * Shows one product card as a custom layout. The constructor inflates the layout and sets up the
 * child views, with larger text and price sizes on tablets. setCardToShow then fills in the image,
 * rating, name, price, the old price on tablets, and a promo badge, and adds a click listener that
 * opens the item through NavigationActivity. Touch dispatch dims the view while a press lasts past
 * the tap timeout. The badge image is downloaded on a background task, and badgeBitmap and
 * badgeSrc remember the last result so that a repeated source reuses the stored bitmap.
 */
package com.brimeto.ui.fragments.mainScreen;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.AsyncTask;
import android.util.Log;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.brimeto.R;
import com.brimeto.core.AsyncTaskExecutor;
import com.brimeto.core.CoreUtils;
import com.brimeto.core.FontManager;
import com.brimeto.core.data.item.ItemCard;
import com.brimeto.core.data.item.PromoRule;
import com.brimeto.ui.activities.NavigationActivity;
import com.brimeto.ui.customViews.MMItemImageView;
import com.brimeto.ui.customViews.PriceView;
import com.brimeto.ui.customViews.StarRatingView;

import java.io.InputStream;
import java.net.URL;
import java.util.Collection;

public class HeroItemView extends RelativeLayout {

    private static final String TAG = HeroItemView.class.getSimpleName();
    private MMItemImageView itemImage;
    private StarRatingView ratingView;
    private TextView nameLabel;
    private PriceView priceView, oldPriceView;

    private ImageView badgeView;
    /**
     * Last badge bitmap that downloaded successfully, kept so a repeated source or an offline
     * redraw can show it without fetching again.
     */
    private Bitmap badgeBitmap;
    /**
     * Source of the most recently requested badge. It is set as soon as a download starts and
     * reset to null by showBitmap if that download fails.
     */
    private String badgeSrc;

    public HeroItemView(Context context) {
        super(context);
        initViews();
    }

    /**
     * Card passed to setCardToShow, null until then; getItemCard returns it.
     */
    private ItemCard card;

    /**
     * Runs from the constructor, so the child view fields are set before setCardToShow can use
     * them.
     */
    public void initViews() {
        LayoutInflater layoutinflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        layoutinflater.inflate(R.layout.heroes_item_view, this, true);

        itemImage = (MMItemImageView) this.findViewById(R.id.heroes_item_image);

        nameLabel = (TextView) findViewById(R.id.heroes_item_name_label);
        nameLabel.setTypeface(FontManager.loadTypeface(FontManager.Font.Regular));
        if (CoreUtils.isTablet()) {
            nameLabel.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 16);
        }

        ratingView = (StarRatingView) findViewById(R.id.heroes_rating_view);
        ratingView.setRowStyle(StarRatingView.RowStyle.Single);
        ratingView.setTextStyle(StarRatingView.TextStyle.Short);
        if (CoreUtils.isTablet()) {
            ratingView.setSizeStyle(StarRatingView.SizeStyle.Big);
        } else {
            ratingView.setSizeStyle(StarRatingView.SizeStyle.Small);
        }

        badgeView = (ImageView) findViewById(R.id.label_on_product_view);

        priceView = (PriceView) findViewById(R.id.heroes_price_view);
        if (CoreUtils.isTablet()) {
            priceView.setTextHeight(CoreUtils.dpToPx(45.0));
        } else {
            priceView.setTextHeight(CoreUtils.dpToPx(30.0));
        }
    }

    public void setCardToShow(final ItemCard item) {
        this.card = item;
        if (item != null) {
            if (!CoreUtils.isTablet()) {
                // On phones the width is half the screen minus 22.5 dp, and the height comes from
                // the layout. On a 1080 px screen where dpToPx(22.5) returns 68, w = 540 - 68 =
                // 472.
                int w = CoreUtils.getScreenWidth() / 2 - CoreUtils.dpToPx(22.5);
                int h = itemImage.getLayoutParams().height;
                itemImage.loadImage(item.article, w, h, false);
            } else {
                int w = CoreUtils.getScreenWidth() / 4 - CoreUtils.dpToPx(22.5);
                // Integer division runs first, so for w = 472 this gives 157 * 2 = 314, not
                // 314.67.
                int h = w / 3 * 2;
                itemImage.loadImage(item.article, w, h, false);
            }

            ratingView.setCurrentRating(item.rating.stars);
            ratingView.setNumberOfComments(item.rating.commentsCount);

            nameLabel.setText(item.buildTitle());

            // A zero price leaves the view INVISIBLE so it keeps its layout space. The price is
            // still set after being cast down to an int.
            if (item.price.price != 0) {
                priceView.setVisibility(VISIBLE);
            } else {
                priceView.setVisibility(INVISIBLE);
            }
            priceView.setPrice((int) item.price.price);

            if (CoreUtils.isTablet()) {
                // oldPriceView is only looked up in this tablet branch, so it stays null on
                // phones.
                oldPriceView = (PriceView) findViewById(R.id.heroes_old_price_view);
                oldPriceView.setTextHeight(CoreUtils.dpToPx(45.0));

                if (item.price.oldPrice != 0) {
                    oldPriceView.setVisibility(VISIBLE);
                } else {
                    oldPriceView.setVisibility(INVISIBLE);
                }
                oldPriceView.setTypeOfPrice(PriceView.TypeOfPrice.OldPrice);
                oldPriceView.setPrice((int) item.price.oldPrice);
            }

            // A badge is only considered when the card has a non-empty list of promo rules;
            // otherwise any earlier badge is hidden.
            if (item.promo != null && item.promo.promoRules != null && !item.promo.promoRules.isEmpty()) {
                loadBadge(item.promo.promoRules);
            } else {
                badgeView.setVisibility(INVISIBLE);
            }

            // The listener is replaced on every call and captures this item. It passes a null
            // title when info is missing and 0 when price is missing.
            this.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    NavigationActivity.getInstance().showItemMinimal(item.article, item.info != null ? item.info.title : null, item.price != null ? item.price.price : 0, "Открытие товара-героя", "Main");
                }
            });
        }
    }

    public ItemCard getItemCard() {
        return card;
    }

    /**
     * Pending dimming action from the latest ACTION_DOWN, cancelled on release or cancel.
     */
    private Runnable pressRunnable;
    @Override
    public boolean dispatchTouchEvent(MotionEvent e) {
        // Dimming waits for the tap timeout, so a touch that ends sooner never flickers. super is
        // always called, so click handling still works.
        if (e.getAction() == MotionEvent.ACTION_DOWN) {
            pressRunnable = new Runnable() {
                @Override
                public void run() {
                    setAlpha(0.3f);
                }
            };
            postDelayed(pressRunnable, ViewConfiguration.getTapTimeout());
        } else if ((e.getAction() == MotionEvent.ACTION_CANCEL) || (e.getAction() == MotionEvent.ACTION_UP)) {
            // Cancels any dimming still pending and restores full opacity if it was already
            // applied.
            removeCallbacks(pressRunnable);
            if (getAlpha() != 1f)
                setAlpha(1f);
        }
        return super.dispatchTouchEvent(e);
    }

    private void loadBadge(Collection<PromoRule> rules) {

        // This takes the first ITEM_PAGE rule. If none matches, srcRule ends as the last rule and
        // fails the check below. In that case badgeView is hidden.
        PromoRule srcRule = null;
        for(PromoRule rule : rules) {
            srcRule = rule;
            if(rule.destination != null && rule.destination.equals(PromoRule.BadgeDestination.ITEM_PAGE))
                break;
        }

        // The badge shows only when the chosen rule targets ITEM_PAGE and its type is SHOW_BADGE.
        if (srcRule != null && srcRule.destination != null && srcRule.destination.equals(PromoRule.BadgeDestination.ITEM_PAGE) && srcRule.type.equals(PromoRule.PromoRuleType.SHOW_BADGE)) {

            badgeView.setVisibility(VISIBLE);

            // When offline, the cached bitmap is shown straight away. The branches below can still
            // start a download for a new source.
            if (!CoreUtils.isNetworkAvailable() && badgeBitmap != null) {
                badgeView.setImageBitmap(badgeBitmap);
            }

            // There are three cases. With no previous source, a download starts. With the same
            // source, the stored bitmap is reused; it can still be null if the earlier download
            // has not finished. With a different source, a new download starts. badgeSrc is
            // updated right after each download is launched.
            if (badgeSrc == null) {
                new ImageLoadTask(badgeView).executeOnExecutor(AsyncTaskExecutor.getExecutor(), srcRule.src);
                badgeSrc = srcRule.src;
            } else if (badgeSrc.equals(srcRule.src)) {
                badgeView.setImageBitmap(badgeBitmap);
            } else {
                new ImageLoadTask(badgeView).executeOnExecutor(AsyncTaskExecutor.getExecutor(), srcRule.src);
                badgeSrc = srcRule.src;
            }
        } else {
            badgeView.setVisibility(INVISIBLE);
        }

    }

    /**
     * Fetches a badge on the shared executor and shows it in the given ImageView. Following
     * AsyncTask rules, onPostExecute runs on the main thread.
     */
    private class ImageLoadTask extends AsyncTask<String, Void, Bitmap> {

        ImageView imageView;

        public ImageLoadTask(ImageView imageView) {
            super();
            this.imageView = imageView;
        }

        @Override
        protected Bitmap doInBackground(String... params) {
            return downloadBitmap(params);
        }

        protected Bitmap downloadBitmap(String... url) {
            // Only the final path segment is percent-encoded, and the others are rejoined with "/"
            // unchanged. For example, "a/b/sale badge.png" becomes "a/b/sale%20badge.png".
            String[] splittedUrl = url[0].split("/");
            String lastPathSegment = splittedUrl[splittedUrl.length - 1];
            lastPathSegment = Uri.encode(lastPathSegment);
            StringBuilder sb = new StringBuilder("");
            int i = 0;
            for (String temp : splittedUrl) {
                if (i == splittedUrl.length - 1) {
                    sb.append(lastPathSegment);
                } else {
                    sb.append(temp + "/");
                }
                i++;
            }
            Bitmap bitmap = null;
            // try-with-resources closes the stream. Any failure is logged and leaves bitmap null,
            // which showBitmap treats as a failed load.
            try (InputStream in = new URL(sb.toString()).openStream()) {
                bitmap = BitmapFactory.decodeStream(in);
            } catch (Exception e) {
                Log.e("Error", e.getMessage());
                e.printStackTrace();
            }
            return bitmap;
        }

        @Override
        protected void onPostExecute(Bitmap result) {
            showBitmap(result);
        }

        /**
         * On success this keeps the bitmap for reuse. On failure it clears badgeSrc so the next
         * loadBadge call downloads again instead of reusing a missing bitmap.
         */
        protected void showBitmap(Bitmap result) {
            CoreUtils.logDebug(TAG, "onPostExecute!!!!");
            if (result != null) {
                imageView.setImageBitmap(result);
                badgeBitmap = result;
            } else {
                badgeSrc = null;
            }
        }
    }
}
