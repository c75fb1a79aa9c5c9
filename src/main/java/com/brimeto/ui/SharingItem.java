/*
 * Builds one row of a share list: the constructor inflates the row layout into this view,
 * setSocial (or the separate setters) fills the logo and label for a share target, and
 * dispatchDraw paints a chevron and optional hairline separators over the inflated children. The
 * chevron is rendered once per instance from an SVG asset in init, and its natural size is kept
 * for every later draw. The stripe setters do not invalidate, so a change shows only on the next
 * draw.
 */
package com.brimeto.ui;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Picture;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.caverock.androidsvg.SVG;
import com.brimeto.App;
import com.brimeto.R;
import com.brimeto.core.DisplayUtils;
import com.brimeto.social.ShareManager;

public class SharingItem extends RelativeLayout {

    private ImageView logoView;
    private TextView labelView;
    private boolean drawTopStripe;
    private boolean drawBottomStripe;
    private Paint stripePaint;
    private Picture chevron;
    private int chevronWidth;
    private int chevronHeight;

    /**
     * Reused on every draw so no rectangle is allocated per frame.
     */
    private RectF chevronBounds = new RectF();
    /**
     * Left inset of the separator lines, converted to pixels once when the class loads.
     */
    private static final int stripeStart = DisplayUtils.dpToPx(15.0);

    public SharingItem(Context context) {
        super(context);
        init();
    }

    public SharingItem(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    public void init() {
        // Canvas.drawPicture is not supported on hardware-accelerated canvases on older Android
        // versions, so this view draws in software.
        setLayerType(View.LAYER_TYPE_SOFTWARE, null);

        ((LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.sharing_item, this, true);

        logoView = (ImageView) findViewById(R.id.social_logo);
        labelView = (TextView) findViewById(R.id.social_label);

        stripePaint = new Paint();
        stripePaint.setColor(getResources().getColor(R.color.light_gray_background_color));

        try {
            // If loading or parsing fails, the exception is printed and the chevron fields keep
            // their defaults.
            SVG svg = SVG.getFromAsset(App.context.getAssets(), "images/chevron.svg");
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

    public void setSocialLabel(String labelString) {
        labelView.setText(labelString);
    }

    public void setSocialLogo(int resourceId) {
        logoView.setImageResource(resourceId);
    }

    /**
     * Maps each share target to its logo and label; a value without a case leaves the current logo
     * and label unchanged.
     */
    public void setSocial(ShareManager.SocialTarget socialTarget)
    {
        switch (socialTarget) {
            case FACEBOOK:
                setSocialLogo(R.drawable.facebook_logo_sharing);
                setSocialLabel("Facebook");
                break;
            case TWITTER:
                setSocialLogo(R.drawable.twitter_logo_sharing);
                setSocialLabel("Twitter");
                break;
            case VKONTAKTE:
                setSocialLogo(R.drawable.vk_logo_sharing);
                setSocialLabel("ВКонтакте");
                break;
            case MAIL:
                setSocialLogo(R.drawable.mail_logo_sharing);
                setSocialLabel("Почта");
                break;
        }
    }

    @Override
    protected void dispatchDraw(Canvas canvas) {

        // Children are drawn first so the chevron and stripes land on top of them.
        super.dispatchDraw(canvas);

        // The chevron sits 23dp in from the right edge and 14dp from the top, drawn at the SVG's
        // own pixel size rather than scaled to the row.
        float chevronX = getMeasuredWidth() - DisplayUtils.dpToPx(23.0);
        float chevronY = DisplayUtils.dpToPx(14.0);

        chevronBounds.left = chevronX;
        chevronBounds.top = chevronY;
        chevronBounds.right = chevronX + chevronWidth;
        chevronBounds.bottom = chevronY + chevronHeight;

        canvas.drawPicture(chevron, chevronBounds);

        // Each stripe is a 0.5dp-tall filled rectangle running from the 15dp inset to the right
        // edge, along the top or bottom edge of the row.
        if (drawTopStripe)
            canvas.drawRect(stripeStart, 0, getMeasuredWidth(), DisplayUtils.dpToPx(0.5), stripePaint);

        if (drawBottomStripe)
            canvas.drawRect(stripeStart, getMeasuredHeight() - DisplayUtils.dpToPx(0.5), getMeasuredWidth(), getMeasuredHeight(), stripePaint);
    }
}
