/*
 * Inflates the second_header layout into itself, applies the regular typeface to the city label
 * and renders a chevron SVG asset once during construction. dispatchDraw then paints that chevron
 * over the children near the right edge.
 */
package com.brimeto.ui.customViews;

import android.content.Context;
import android.content.res.AssetManager;
import android.graphics.Canvas;
import android.graphics.Picture;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.caverock.androidsvg.SVG;
import com.brimeto.AppContextHolder;
import com.brimeto.R;
import com.brimeto.core.CoreUtils;
import com.brimeto.core.FontManager;

public class ShopHeader extends RelativeLayout {
	private Picture chevronPicture;
	private TextView cityLabel;
	private int chevronHeight, chevronWidth;
	private RectF chevronRect = new RectF();

	public ShopHeader(Context context) {
		super(context);
		initViews();
	}

	public ShopHeader(Context context, AttributeSet attrs) {
		super(context, attrs);
		initViews();
	}

	public ShopHeader(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		initViews();
	}

	public void initViews() {
		// A software layer is needed for Canvas.drawPicture to render on older
		// hardware-accelerated canvases.
		setLayerType(View.LAYER_TYPE_SOFTWARE, null);
		LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		inflater.inflate(R.layout.second_header, this, true);
		cityLabel = (TextView) findViewById(R.id.city_label);
		cityLabel.setTypeface(FontManager.loadTypeface(FontManager.Font.Regular));

		// If the asset fails to load, chevronPicture stays null and both sizes stay 0, so
		// dispatchDraw draws nothing.
		try {
			AssetManager asset = AppContextHolder.context.getAssets();
			SVG svg = SVG.getFromAsset(asset, "images/chevron.svgz");
			chevronPicture = svg.renderToPicture();
			chevronWidth = chevronPicture.getWidth();
			chevronHeight = chevronPicture.getHeight();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	@Override
	protected void dispatchDraw(Canvas canvas) {
		super.dispatchDraw(canvas);
		// The chevron's left edge sits 23dp in from the right edge, and its top is 12dp on tablets
		// or 19dp otherwise.
		float left = getMeasuredWidth() - CoreUtils.dpToPx(23);
		float top;
		if (!CoreUtils.isTablet()) {
			top = CoreUtils.dpToPx(19);
		} else {
			top = CoreUtils.dpToPx(12);
		}

		chevronRect.left = left;
		chevronRect.top = top;
		// Drawn at the picture's own pixel size with no scaling.
		chevronRect.right = left + chevronWidth;
		chevronRect.bottom = top + chevronHeight;
		if (chevronPicture != null) {
			canvas.drawPicture(chevronPicture, chevronRect);
		}
	}

	public void setCityLabel(String text) {
		cityLabel.setText(text);
	}
}
