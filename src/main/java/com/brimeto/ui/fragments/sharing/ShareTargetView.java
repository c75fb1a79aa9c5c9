/*
 * Row view for one share target: an inflated logo and label, with a chevron and optional hairline
 * dividers drawn by hand on top of the children. The chevron picture, its size and the divider
 * paint are static, loaded once when the class is first used and shared by all rows.
 * setSocialTarget picks the logo and label for each target. The stripe setters only store flags,
 * which dispatchDraw reads on the next draw.
 */
package com.brimeto.ui.fragments.sharing;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Picture;
import android.graphics.RectF;
import android.support.v4.content.ContextCompat;
import android.view.LayoutInflater;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.caverock.androidsvg.SVG;
import com.brimeto.AppContextHolder;
import com.brimeto.R;
import com.brimeto.core.CoreUtils;
import com.brimeto.social.ShareManager;

public class ShareTargetView extends RelativeLayout {
    private static final int stripeInset = CoreUtils.dpToPx(15.0);

    private static Picture chevronPicture;
    private static int chevronWidth;
    private static int chevronHeight;
    /**
     * One rectangle reused by every row on each draw. Its fields are overwritten before each use,
     * and despite its name it frames the chevron, not the logo.
     */
    private static RectF logoRect = new RectF();
    private static Paint stripePaint;

    static {
        // If the asset fails to load, the exception is only printed. chevronPicture then stays
        // null and its width and height stay 0, and dispatchDraw skips the chevron.
        try {
            chevronPicture = SVG.getFromAsset(AppContextHolder.context.getAssets(), "images/chevron.svgz").renderToPicture();
            chevronWidth = chevronPicture.getWidth();
            chevronHeight = chevronPicture.getHeight();
        } catch (Exception e) {
            e.printStackTrace();
        }
        stripePaint = new Paint();
        stripePaint.setColor(ContextCompat.getColor(AppContextHolder.context, R.color.light_gray_background_color));
    }

    private ImageView logoView;
    private TextView labelView;
    private boolean drawTopStripe;
    private boolean drawBottomStripe;

    public ShareTargetView(Context context) {
        super(context);

        initViews();
    }

    private void initViews() {
        setLayerType(LAYER_TYPE_SOFTWARE, null);

        LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        inflater.inflate(R.layout.sharing_item, this, true);

        logoView = (ImageView) findViewById(R.id.social_logo);

        labelView = (TextView) findViewById(R.id.social_label);
    }

    @Override
    protected void dispatchDraw(Canvas canvas) {
        super.dispatchDraw(canvas);

        // Places the chevron's top-left corner 23dp in from the right edge and 14dp down from the
        // top, sized to the picture's own dimensions. For example, if dpToPx(23.0) is 46, a
        // 600px-wide row puts the chevron's left edge at 554.
        float logoX = getMeasuredWidth() - CoreUtils.dpToPx(23.0);
        float logoY =  CoreUtils.dpToPx(14.0);
        logoRect.left = logoX;
        logoRect.top = logoY;
        logoRect.right = logoX + chevronWidth;
        logoRect.bottom = logoY + chevronHeight;
        if (chevronPicture != null) {
            canvas.drawPicture(chevronPicture, logoRect);
        }

        if (drawTopStripe){
            // The divider is 0.5dp tall and starts stripeInset (15dp) in from the left, running to
            // the right edge.
            canvas.drawRect(stripeInset, 0, getMeasuredWidth(), CoreUtils.dpToPx(0.5), stripePaint);
        }
        if (drawBottomStripe){
            canvas.drawRect(stripeInset, getMeasuredHeight() - CoreUtils.dpToPx(0.5),
                    getMeasuredWidth(), getMeasuredHeight(), stripePaint);
        }
    }

    public void setSocialTarget(ShareManager.SocialTarget target) {
        switch (target){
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
                setSocialLabel("\u0412\u041a\u043e\u043d\u0442\u0430\u043a\u0442\u0435");
                break;
            case MAIL:
                setSocialLogo(R.drawable.mail_logo_sharing);
                setSocialLabel("\u041f\u043e\u0447\u0442\u0430");
                break;
        }
    }

    public void setDrawTopStripe(boolean drawTopStripe) {
        // Neither stripe setter invalidates the view, so a change shows on the next draw.
        // ShareTargetAdapter sets the bottom flag in getView, before the row is drawn.
        this.drawTopStripe = drawTopStripe;
    }

    public void setDrawBottomStripe(boolean drawBottomStripe) {
        this.drawBottomStripe = drawBottomStripe;
    }

    private void setSocialLabel(String label) {
        labelView.setText(label);
    }

    private void setSocialLogo(int drawableId) {
        logoView.setImageResource(drawableId);
    }
}
