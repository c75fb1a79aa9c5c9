/*
 * Formats a phone number into MASK as it is typed, keeping only the entered characters in phone.
 * Each edit is parsed once by onTextChanged, and afterTextChanged then rewrites the whole text
 * from phone through formatPhone. That rewrite re-enters the same watcher methods, so the
 * ChangeDone flags make the nested pass skip parsing, reset the flags and notify the delegate. The
 * focus handler and onSelectionChanged hold the cursor on the slot after the last entered
 * character. Both rely on two tables that map mask positions to slot numbers.
 */
package com.brimeto.ui.customViews;

import android.content.Context;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.View;
import android.widget.EditText;

import com.brimeto.BasketUtils;

import java.lang.ref.WeakReference;

/**
 * Phone input that keeps the typed digits in phone and redraws them into MASK after every edit.
 * Both constructors build the mask tables and install the focus handling.
 */
public class MaskedEditText extends EditText implements TextWatcher {

	private static final String MASK = "+7 ( ### ) ### - ## - ##";
	/**
	 * maskIndexes gives each mask position its slot number, or -1 for a fixed character;
	 * digitIndexes gives the mask position of each slot.
	 */
	private int[] maskIndexes, digitIndexes;
	private String phone;

	/**
	 * When true, afterTextChanged redraws the mask even while phone is empty.
	 */
	public boolean alwaysShowMask = false;

	private boolean maskEnabled = true;

	public MaskedEditText(Context context) {
		super(context);
		this.addTextChangedListener(this);
		initMask();
	}

	public MaskedEditText(Context context, AttributeSet attrs) {
		super(context, attrs);
		this.addTextChangedListener(this);
		initMask();
	}

	/**
	 * Held weakly, so the field does not keep the listener alive; afterTextChanged skips a
	 * collected listener.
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
		// The listener is only stored, because the focus listener installed through super in
		// initMask must stay in place; that listener calls this one before its own work.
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
		// phone is set before setText(null) because the watcher is already attached and
		// afterTextChanged reads phone.length() during that call.
		phone = "";
		setText(null);

		super.setOnFocusChangeListener(new OnFocusChangeListener() {

			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				if (externalFocusListener != null) {
					externalFocusListener.onFocusChange(v, hasFocus);
				}
				// On focus an empty field shows the blank mask, and losing focus with no
				// characters clears the text again.
				if (hasFocus) {
					if (phone.length() != 0) {
						MaskedEditText.this.setSelection(getCursorPosition());
					} else {
						MaskedEditText.this.setText(formatPhone());
					}
				} else {
					if (phone.length() == 0) {
						MaskedEditText.this.setText(null);
					}
				}
			}
		});
		maskEnabled = true;
	}

	/**
	 * Builds both tables in one pass over MASK; for this mask there are 10 slots at
	 * {5,6,7,11,12,13,17,18,22,23}, and the scratch array sized to the whole mask is trimmed to
	 * that count.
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
	 * Fills slots left to right from phone and shows '_' for the rest: phone "123" gives "+7 ( 123
	 * ) ___ - __ - __".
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
	 * Steps past leading fixed characters; here positions 0 to 4 are fixed, so it returns 5.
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
	 * Next free slot, or one past the last slot when all are filled: empty phone gives 5, three
	 * characters give digitIndexes[3] = 11, ten give 23 + 1 = 24.
	 */
	private int getCursorPosition() {
		int position = firstEditablePosition();

		if (phone != null && phone.length() != 0) {
			if (phone.length() == digitIndexes.length) {
				position = digitIndexes[phone.length() - 1] + 1;
			} else {
				position = digitIndexes[phone.length()];
			}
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
		// The nested call caused by the redraw in afterTextChanged finds onChangeDone set and does
		// nothing.
		if (maskEnabled && !onChangeDone) {
			onChangeDone = true;
			if (s != null && !String.valueOf(s).equals("")) {
				//Если удаление
				if (before != 0 && phone.length() != 0 && count == 0) {
					// Any deletion drops the last stored character, wherever in the text the
					// deleted one was.
					phone = phone.substring(0, phone.length() - 1);
					phone.trim();
				}
				//если добавление
				else if (start < maskIndexes.length && maskIndexes[start] != -1) {
					// Example: after "123" the cursor is held at 11, so typing '4' arrives with
					// start 11, maskIndexes[11] is 1, and phone becomes "1234".
					phone += String.valueOf(s.charAt(start));
					phone.trim();
				} else {
					// Other changes are re-read from the whole text. Text that
					// BasketUtils.isCompleteNumber accepts is stored whole. Text of mask length is
					// read slot by slot without '_'. Other text is taken whole unless it starts
					// with '+', in which case phone keeps its value.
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
		// The outer pass redraws when there are characters or alwaysShowMask is set. Its setText
		// re-enters this method, which takes the else branch, clears all three flags and notifies
		// the delegate once.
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
		if (maskEnabled) {
			// Every selection move is snapped to the next free slot while there is text. The
			// setSelection call re-enters this method with a matching position, so the snap
			// happens once.
			int selection = getAdjustedSelection(selStart);

			if (selStart != selection) {
				if (getText() != null && getText().length() != 0 && selection <= getText().length()) {
					setSelection(selection);
				}
			}
		}
	}

	/**
	 * The result depends only on phone, whatever currentSelection is.
	 */
	private int getAdjustedSelection(int currentSelection) {
		return getCursorPosition();
	}
}
