/*
 * A list row that shows an app's icon and label, then draws a chevron and optional separator
 * stripes over its children. The constructor inflates the row layout and loads the chevron picture
 * once. setAppCharacteristics binds an app, and the stripe setters choose which separators
 * dispatchDraw paints. If the chevron asset fails to load, only the chevron is skipped; the
 * stripes still draw.
 */
package com.brimeto.ui.fragments.shops;

import android.content.Context;
import android.content.pm.ResolveInfo;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Picture;
import android.graphics.RectF;
import android.view.LayoutInflater;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.caverock.androidsvg.SVG;
import com.brimeto.AppContextHolder;
import com.brimeto.R;
import com.brimeto.core.FontManager;
import com.brimeto.core.CoreUtils;

public class MapAppItemView extends RelativeLayout {

    private TextView label;
    /**
     * Reused on every draw so dispatchDraw allocates no rectangle per frame.
     */
    private RectF bounds = new RectF();
    /**
     * Stays null when the asset cannot be loaded or rendered; dispatchDraw checks for that.
     */
    private Picture chevron;
    private int chevronWidth;
    private int chevronHeight;
    private boolean drawTopStripe;
    private boolean drawBottomStripe;
    private Paint paint;
    private ImageView appIcon;

    /**
     * A left inset of 15dp for both stripes, so separators start past the row's left edge and run
     * to the right edge.
     */
    private final static int stripeMargin = CoreUtils.dpToPx(15.0);

    public MapAppItemView(Context context) {
        super(context);
        init();
    }

    public void init() {

        // The chevron is a Picture drawn straight onto the canvas, so the row is rendered through
        // a software layer.
        setLayerType(LAYER_TYPE_SOFTWARE, null);
        LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // Attaches the inflated layout to this view; the findViewById calls below depend on it
        // having run first.
        inflater.inflate(R.layout.yandex_app_item_view, this, true);
        appIcon = (ImageView) findViewById(R.id.image_yandex);
        label = (TextView) findViewById(R.id.logo_app);
        label.setTypeface(FontManager.loadTypeface(FontManager.Font.Light));
        paint = new Paint();
        paint.setColor(getResources().getColor(R.color.light_gray_background_color));

        // Any failure is caught and printed, leaving chevron null and both chevron sizes at 0, so
        // the row still builds without the arrow.
        try {
            SVG svg = SVG.getFromAsset(AppContextHolder.context.getAssets(), "images/chevron.svgz");
            chevron = svg.renderToPicture();
            chevronWidth = chevron.getWidth();
            chevronHeight = chevron.getHeight();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void setDrawTopStripe(boolean drawTopStripe) {
        this.drawTopStripe = drawTopStripe;
    }

    public void setDrawBottomStripe(boolean drawBottomStripe) {
        this.drawBottomStripe = drawBottomStripe;
    }

    /**
     * Two fixed package names get their own label text; any other package gets a generic label.
     * All three branches load the same icon from the app's own ApplicationInfo.
     */
    public void setAppCharacteristics(ResolveInfo app) {
        switch (app.activityInfo.packageName) {
            case "ru.yandex.yandexmaps":
                label.setText("Яндекс. Карты");
                appIcon.setImageDrawable(app.activityInfo.applicationInfo.loadIcon(AppContextHolder.context.getPackageManager()));
                break;
            case "ru.yandex.yandexnavi":
                label.setText("Яндекс. Навигатор");
                appIcon.setImageDrawable(app.activityInfo.applicationInfo.loadIcon(AppContextHolder.context.getPackageManager()));
                break;
            default:
                label.setText("Перейти на карту");
                appIcon.setImageDrawable(app.activityInfo.applicationInfo.loadIcon(AppContextHolder.context.getPackageManager()));
                break;
        }
    }

    @Override
    protected void dispatchDraw(Canvas canvas) {
        // Children are drawn first, so the chevron and stripes below land on top of the inflated
        // layout.
        super.dispatchDraw(canvas);

        // The chevron sits 23dp in from the right edge. Its top is 16dp down on phones and 10dp on
        // tablets, and its size is the rendered picture's own width and height.
        float arrowOffsetX = getMeasuredWidth() - CoreUtils.dpToPx(23.0);
        float arrowOffsetY;

        if (!CoreUtils.isTablet()) {
            arrowOffsetY = CoreUtils.dpToPx(16.0);
        } else {
            arrowOffsetY = CoreUtils.dpToPx(10.0);
        }

        bounds.left = arrowOffsetX;
        bounds.top = arrowOffsetY;
        bounds.right = arrowOffsetX + chevronWidth;
        bounds.bottom = arrowOffsetY + chevronHeight;

        if (chevron != null) {
            canvas.drawPicture(chevron, bounds);
        }

        float topStripeOffsetY = 0f;
        // Each stripe is 0.5dp tall. The bottom stripe runs from height minus 0.5dp to the full
        // height, so it hugs the row's lower edge.
        float bottomStripeOffsetY = getMeasuredHeight() - CoreUtils.dpToPx(0.5);
        float stripeOffsetX = getMeasuredWidth();

        if (drawTopStripe) {
            canvas.drawRect(stripeMargin, topStripeOffsetY, stripeOffsetX, CoreUtils.dpToPx(0.5), paint);
        }

        if (drawBottomStripe) {
            canvas.drawRect(stripeMargin, bottomStripeOffsetY, stripeOffsetX, getMeasuredHeight(), paint);
        }

    }
}
