/*
 * Compound view that inflates the basket error layout into itself and shows one message. The
 * message is either set directly or built by joining the descriptions of a list of
 * `ErrorDescriptor` objects.
 */
package com.brimeto.ui.fragments.basket;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.brimeto.R;
import com.brimeto.core.FontManager;
import com.brimeto.core.error.ErrorDescriptor;

import java.util.ArrayList;

public class ApplicationErrorView extends LinearLayout {

	private TextView messageView;

	public ApplicationErrorView(Context context) {
		super(context);

		initView();
	}

	public ApplicationErrorView(Context context, AttributeSet attrs) {
		super(context, attrs);

		initView();
	}

	public ApplicationErrorView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);

		initView();
	}

	/**
	 * Shared by all three constructors. Inflating with attachToRoot true makes this LinearLayout
	 * the parent, which is why `findViewById` on `this` finds the message view.
	 */
	private void initView() {
		LayoutInflater inflater = (LayoutInflater) getContext()
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

		inflater.inflate(R.layout.basket_error_view, this, true);
		messageView = (TextView) findViewById(R.id.error_message_text_view);
		messageView.setTypeface(FontManager.loadTypeface(FontManager.Font.Regular));
	}

	public void setText(String text) {
		messageView.setText(text);
	}

	/**
	 * Skips null entries and null descriptions, and separates the rest with newlines. For example,
	 * "A", null, "B" gives "A\nB", and a null or empty list clears the text.
	 */
	public void setErrors(ArrayList<ErrorDescriptor> errors) {
		String message = "";
		if (errors == null || errors.isEmpty()) {
			setText(message);
		} else {
			for (ErrorDescriptor error : errors) {
				if (error != null && error.errorDescription != null) {
					message = message.equals("") ? message + error.errorDescription : message + "\n" + error.errorDescription;
				}
			}
			setText(message);
		}
	}

	public String getText() {
		return messageView.getText().toString();
	}
}
