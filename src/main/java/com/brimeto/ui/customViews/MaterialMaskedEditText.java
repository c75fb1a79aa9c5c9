/*
 * Formats a phone number into MASK on a StandardEditText while keeping only the entered characters
 * in phone. onTextChanged parses each edit into phone, and afterTextChanged rewrites the whole
 * text through formatPhone. The watcher calls caused by that rewrite are stopped by the ChangeDone
 * flags, which the nested afterTextChanged clears before notifying the delegate. initMask installs
 * a focus listener through super that forwards to any listener given to setOnFocusChangeListener,
 * then restores the cursor or shows the blank mask. setInitialText presets phone.
 */
package com.brimeto.ui.customViews;

import android.content.Context;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.View;

import com.brimeto.BasketUtils;

import java.lang.ref.WeakReference;

public class MaterialMaskedEditText extends StandardEditText implements TextWatcher {

	private static final String MASK = "+7 ( ### ) ### - ## - ##";
	/**
	 * maskIndexes maps mask positions to slot numbers, or -1 for fixed characters; digitIndexes
	 * maps slot numbers back to positions.
	 */
	private int[] maskIndexes, digitIndexes;
	private String phone;

	public boolean alwaysShowMask = false;

	private boolean maskEnabled = true;

	public MaterialMaskedEditText(Context context) {
		super(context);
		this.addTextChangedListener(this);
		initMask();
	}

	public MaterialMaskedEditText(Context context, AttributeSet attrs) {
		super(context, attrs);
		this.addTextChangedListener(this);
		initMask();
	}

	/**
	 * A WeakReference, so the listener can be collected; afterTextChanged checks for that before
	 * calling it.
	 */
	private WeakReference<MaskChangeListener> delegate;

	public void setDelegate(MaskChangeListener delegate) {
		this.delegate = new WeakReference<>(delegate);
	}

	public interface MaskChangeListener {

		void onMaskChanged();
	}

	private OnFocusChangeListener externalFocusListener;

	@Override
	public void setOnFocusChangeListener(OnFocusChangeListener listener) {
		// Only stored; the listener installed in initMask stays on the view and calls this one
		// first.
		externalFocusListener = listener;
	}

	public String getPhoneString() {
		return phone;
	}

	private void initMask() {
		buildMaskTables();
		beforeChangeDone = false;
		onChangeDone = false;
		afterChangeDone = false;
		// Reset before setText(null), because the attached watcher reads phone during that call.
		phone = "";
		setText(null);

		super.setOnFocusChangeListener(new OnFocusChangeListener() {

			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				if (externalFocusListener != null) {
					externalFocusListener.onFocusChange(v, hasFocus);
				}
				if (hasFocus) {
					if (phone.length() != 0) {
						MaterialMaskedEditText.this.setSelection(getCursorPosition());
					} else {
						MaterialMaskedEditText.this.setText(formatPhone());
					}
				} else {
					if (phone.length() == 0) {
						MaterialMaskedEditText.this.setText(null);
					}
				}
			}
		});
		maskEnabled = true;
	}

	/**
	 * For this mask the pass finds 10 slots at {5,6,7,11,12,13,17,18,22,23}; the oversized scratch
	 * array is then trimmed to that count.
	 */
	private void buildMaskTables() {
		int[] digitIndexes = new int[MASK.length()];
		maskIndexes = new int[MASK.length()];

		int digits = 0;

		for (int i = 0; i < MASK.length(); i++) {
			if (MASK.charAt(i) == '#') {
				digitIndexes[digits] = i;
				maskIndexes[i] = digits++;
			} else {
				maskIndexes[i] = -1;
			}
		}

		this.digitIndexes = new int[digits];
		System.arraycopy(digitIndexes, 0, this.digitIndexes, 0, digits);
	}

	/**
	 * Characters fill the slots in order and '_' marks the rest: phone "98" gives "+7 ( 98_ ) ___
	 * - __ - __".
	 */
	private String formatPhone() {
		char[] text = MASK.replace('#', '_').toCharArray();

		for (int i = 0; i < digitIndexes.length; i++) {
			if (i < phone.length()) {
				text[digitIndexes[i]] = phone.charAt(i);
			} else {
				text[digitIndexes[i]] = '_';
			}
		}
		return new String(text);
	}

	/**
	 * Positions 0 to 4 are fixed characters, so this returns 5.
	 */
	private int firstEditablePosition() {
		int first = 0;

		for (int i = 0; i < maskIndexes.length; i++) {
			if (maskIndexes[first] != -1) {
				break;
			} else {
				first++;
			}
		}

		if (first > maskIndexes.length) {
			throw new RuntimeException();
		}

		return first;
	}

	/**
	 * Next free slot, or one past the final slot when all are filled: empty gives 5, four
	 * characters give 12, ten give 24.
	 */
	private int getCursorPosition() {
		int position = firstEditablePosition();

		// An exception in the table lookup is swallowed, and the first editable position is
		// returned.
		try {
			if (phone != null && phone.length() != 0) {
				if (phone.length() == digitIndexes.length) {
					position = digitIndexes[phone.length() - 1] + 1;
				} else {
					position = digitIndexes[phone.length()];
				}
			}
		} catch (Exception ignore) {

		}
		return position;
	}

	private boolean beforeChangeDone = false;

	@Override
	public void beforeTextChanged(CharSequence s, int start, int count,
	                              int after) {
		if (maskEnabled && !beforeChangeDone) {
			beforeChangeDone = true;
		}
	}

	private boolean onChangeDone = false;

	@Override
	public void onTextChanged(CharSequence s, int start, int before, int count) {
		// Parses once per pass; the nested call from the redraw sees onChangeDone already set.
		if (maskEnabled && !onChangeDone) {
			onChangeDone = true;
			if (s != null && !String.valueOf(s).equals("")) {
				//Если удаление
				if (before != 0 && phone.length() != 0 && count == 0) {
					// Any deletion removes the last stored character, regardless of where it
					// happened in the text.
					phone = phone.substring(0, phone.length() - 1);
					phone.trim();
				}
				//если добавление
				else if (start < maskIndexes.length && maskIndexes[start] != -1) {
					// A character typed onto a slot is appended; since the cursor is held on the
					// next free slot, inserts normally land there.
					phone += String.valueOf(s.charAt(start));
					phone.trim();
				} else {
					// Anything else is re-read from the full text. Text that
					// BasketUtils.isCompleteNumber accepts is stored whole, and text of mask
					// length is read slot by slot without '_'. Other text is taken whole unless it
					// begins with '+', in which case phone is kept.
					String stringEvent = String.valueOf(s);
					if (BasketUtils.isCompleteNumber(stringEvent)) {
						phone = stringEvent;
						phone.trim();
					} else {
						if (s.length() == MASK.length()) {
							StringBuilder newPhone = new StringBuilder();
							for (int i = 0; i < MASK.length(); i++) {
								if (maskIndexes[i] != -1) {
									char c = s.charAt(i);
									if (c != '_') {
										newPhone.append(s.charAt(i));
									}
								}
							}
							phone = newPhone.toString();
							phone.trim();
						}
						else {
							if (!String.valueOf(s.charAt(0)).equals("+")) {
								phone = s.toString();
								phone.trim();
							}
						}
					}
				}
			} else {
				phone = "";
				phone.trim();
			}
		}
	}

	private boolean afterChangeDone = false;

	@Override
	public void afterTextChanged(Editable s) {
		// The redraw's setText re-enters this method, which goes to the else branch, clears the
		// flags and notifies the delegate.
		if (maskEnabled && !afterChangeDone && (phone.length() != 0 || alwaysShowMask)) {
			afterChangeDone = true;
			setText(formatPhone());
		}
		else {
			beforeChangeDone = false;
			onChangeDone = false;
			afterChangeDone = false;
			MaskChangeListener listener = delegate != null ? delegate.get() : null;
			if (listener != null) {
				listener.onMaskChanged();
			}
		}
	}

	@Override
	protected void onSelectionChanged(int selStart, int selEnd) {
		super.onSelectionChanged(selStart, selEnd);
		// Snaps every move to the next free slot while text exists; the setSelection re-entry sees
		// equal positions and stops.
		if (maskEnabled) {
			int selection = getAdjustedSelection(selStart);

			if (selStart != selection) {
				if (getText() != null && getText().length() != 0 && selection <= getText().length()) {
					setSelection(selection);
				}
			}
		}
	}

	private int getAdjustedSelection(int currentSelection) {
		return getCursorPosition();
	}

	/**
	 * Sets phone only and does not redraw; focus handling and the next afterTextChanged work from
	 * it.
	 */
	public void setInitialText(String phone) {
		this.phone = phone;
	}

}
