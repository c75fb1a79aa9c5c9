/*
 * Light-grey overlay label with white, centred text and a fixed two-line caption set at
 * construction.
 */
package com.brimeto.ui.customViews;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.Gravity;
import android.widget.TextView;

import com.brimeto.core.FontManager;

public class ShowcaseItemView extends TextView {

	public ShowcaseItemView(Context context) {
		super(context);
		init();
	}

	public ShowcaseItemView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}

	public ShowcaseItemView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init();
	}

	private void init() {
		// An alpha of 204 out of 255 makes the grey about 80% opaque.
		setBackgroundColor(Color.argb(204, 211, 211, 211));
		setTypeface(FontManager.loadTypeface(FontManager.Font.Regular));
		setTextColor(Color.WHITE);
		setText("Витринный\nтовар");
		setGravity(Gravity.CENTER);
	}
}
