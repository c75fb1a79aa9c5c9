/*
 * Shows basket error messages: init inflates a layout and finds its message view, and setText
 * joins the given strings into one text for it.
 */
package com.brimeto.ui.fragments.basket;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.FrameLayout;

import com.brimeto.R;
import com.brimeto.ui.customViews.InfoMessageView;

import java.util.ArrayList;

/**
 * показать ошибки
 */
public class BasketErrorView extends FrameLayout
{
	private InfoMessageView infoView;

	public BasketErrorView(Context context)
	{
		super(context);
		init();
	}

	public BasketErrorView(Context context, AttributeSet attrs, int defStyle)
	{
		super(context, attrs, defStyle);
		init();
	}

	private void init()
	{
		LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		inflater.inflate(R.layout.basket_error_view, this, true);
		infoView = (InfoMessageView) findViewById(R.id.info_view);
	}

	/**
	 * Joins the entries with line breaks, so ["A","B"] gives "A\nB" and an empty list gives an
	 * empty text. An empty entry while the text is still empty adds no leading break.
	 */
	public void setText(ArrayList<String> notNullErrors)
	{
		String text = "";
		for (String error : notNullErrors)
		{
			if (text.equals(""))
				text += error;
			else
				text += ("\n" + error);
		}
		infoView.setText(text);
	}
}
