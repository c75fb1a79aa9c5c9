/*
 * Wraps an inflated layout that holds a screen image and a button label. init, called from the
 * only constructor, looks up both views and an inner container. The setters then change the
 * image's background and the label's text.
 */
package com.brimeto.ui.customViews;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.brimeto.R;

public class UsefulCell extends RelativeLayout
{
	private RelativeLayout container;
	private ImageView screenImage;
	private TextView buttonText;

	public UsefulCell(Context context, AttributeSet attrs, int defStyle)
	{
		super(context, attrs, defStyle);
		init();
	}

	public void init()
	{
		LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		inflater.inflate(R.layout.usefullcell, this, true);

		container = (RelativeLayout) findViewById(R.id.usefull_view_container);
		screenImage = (ImageView) findViewById(R.id.usefull_screen_image);
		buttonText = (TextView) findViewById(R.id.usefull_button_text);
	}

	/**
	 * The resource is applied as the view's background rather than its image source, so it is
	 * drawn to the view's bounds.
	 */
	public void setUsefullScreenImage(int resourceId)
	{
		screenImage.setBackgroundResource(resourceId);
	}

	public void setUsefullButtonText(String text)
	{
		buttonText.setText(text);
	}

	/**
	 * Replaces only the stored reference; the view hierarchy is left as it is.
	 */
	public void setUsefullContainer(RelativeLayout container)
	{
		this.container = container;
	}
}
