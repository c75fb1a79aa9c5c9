/*
 * Formats an order number into the mask "###-################" as it is typed; phone holds the
 * entered characters without the dash. Each edit is parsed once in onTextChanged and redrawn by
 * afterTextChanged through formatOrder. The nested watcher pass from that redraw is absorbed by
 * the ChangeDone flags, which it then clears before notifying the delegate. The focus listener
 * sets alwaysShowMask to the focus state, so a focused field keeps the blank mask and an unfocused
 * empty one is cleared. onSelectionChanged pins the cursor to the next free slot.
 */
package com.brimeto.ui.customViews;

import android.content.Context;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.View;

import java.lang.ref.WeakReference;

public class MaterialMaskedOrderStatusEditText extends StandardEditText implements TextWatcher {

	/**
	 * 19 slots: positions 0 to 2, a fixed '-' at 3, then 4 to 19. So digitIndexes is
	 * {0,1,2,4,5,...,19} and the first editable position is 0.
	 */
	private static final String MASK = "###-################";
	private int[] maskIndexes, digitIndexes;
	private String phone;

	public boolean alwaysShowMask = false;

	private boolean maskEnabled = true;

	public MaterialMaskedOrderStatusEditText(Context context) {
		super(context);
		this.addTextChangedListener(this);
		initMask();
	}

	public MaterialMaskedOrderStatusEditText(Context context, AttributeSet attrs) {
		super(context, attrs);
		this.addTextChangedListener(this);
		initMask();
	}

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
		externalFocusListener = listener;
	}

	public String getPhoneString() {
		return phone;
	}

	/**
	 * Both constructors call this to set up the tables, phone and focus handling.
	 */
	private void initMask() {
		buildMaskTables();
		beforeChangeDone = false;
		onChangeDone = false;
		afterChangeDone = false;
		phone = "";
		// phone is reset before setText(null), because the watcher attached in the constructor
		// reads it during that call.
		setText(null);

		super.setOnFocusChangeListener(new OnFocusChangeListener() {

			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				// Set before the redraw below. On an empty field, setText(formatOrder()) reads
				// back as no characters, yet afterTextChanged still redraws, so "___-" followed by
				// spaces stays visible while focused.
				alwaysShowMask = hasFocus;
				// The container's FocusListener arrives here through the overridden
				// setOnFocusChangeListener and runs before the mask's own focus work.
				if (externalFocusListener != null) {
					externalFocusListener.onFocusChange(v, hasFocus);
				}
				if (hasFocus) {
					if (phone.length() != 0) {
						MaterialMaskedOrderStatusEditText.this.setSelection(getCursorPosition());
					} else {
						MaterialMaskedOrderStatusEditText.this.setText(formatOrder());
					}
				} else {
					if (phone.length() == 0) {
						MaterialMaskedOrderStatusEditText.this.setText(null);
					}
				}
			}
		});
		maskEnabled = true;
	}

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
	 * Builds the empty template first, with '_' in the three leading slots and ' ' after the dash,
	 * then copies phone over it. phone "12345" gives "123-45" followed by 14 spaces, always 20
	 * characters.
	 */
	private String formatOrder() {
		String text = MASK.substring(0, 3).replace('#', '_');
		text += MASK.substring(3, MASK.length()).replace('#', ' ');
		char[] textArray = text.toCharArray();
		for (int i = 0; i < digitIndexes.length; i++) {
			if (i < phone.length()) {
				textArray[digitIndexes[i]] = phone.charAt(i);
			} else {
				if (i < 3) {
					textArray[digitIndexes[i]] = '_';
				} else {
					textArray[digitIndexes[i]] = ' ';
				}
			}
		}
		return new String(textArray);
	}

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
	 * Next free slot: phone "12" gives 2, "123" gives digitIndexes[3] = 4, stepping over the dash,
	 * and all 19 give 19 + 1 = 20.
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
		if (maskEnabled && !onChangeDone) {
			onChangeDone = true;
			// Deletion drops the last character of phone. Pure insertion counts only when a
			// non-placeholder character lands on a slot followed by '_', ' ', '-' or the end of
			// text, so typing into the next free slot appends it.
			if (s != null && !String.valueOf(s).equals("")) {
				//Если удаление
				if (before != 0 && phone.length() != 0 && count == 0) {
					phone = phone.substring(0, phone.length() - 1);
					phone.trim();
				}
				//если добавление
				else if (before == 0 && start < maskIndexes.length && maskIndexes[start] != -1
						&& s.charAt(start) != '_' && s.charAt(start) != ' '
						&& (((start + 1) < s.length()) && (s.charAt(start + 1) == '_'
						|| s.charAt(start + 1) == ' '
						|| s.charAt(start + 1) == '-'
				)
						||
						start + 1 == s.length())
						) {
					// Example: with "12_-" shown and the cursor at 2, typing '3' arrives with
					// start 2, before 0 and '_' at start + 1, so phone becomes "123". After the
					// redraw the cursor moves to 4, where the next character lands before a space.
					phone += String.valueOf(s.charAt(start));
					phone.trim();
				}
				else {
					// Other edits are re-read: at exactly mask length from the digit slots, skipping
					// '_' and ' '; a replacement of any other length from all characters but '_', ' '
					// and '-'. Other insertions leave phone unchanged.
					if (s.length() == MASK.length()) {
						// A blank mask, such as the one shown on focus, yields an empty phone
						// here.
						StringBuilder newPhone = new StringBuilder();
						for (int i = 0; i < MASK.length(); i++) {
							if (maskIndexes[i] != -1) {
								char c = s.charAt(i);
								if (c != '_' && c != ' ') {
									newPhone.append(s.charAt(i));
								}
							}
						}
						phone = newPhone.toString();
						phone.trim();
					} else if (before != 0) {
						StringBuilder newPhone = new StringBuilder();
						// Stops at 19 characters, the slot count, so a long replacement cannot
						// exceed the mask.
						for (int i = 0; i < s.length() && newPhone.length() < digitIndexes.length; i++) {
							char c = s.charAt(i);
							if (c != '_' && c != ' ' && c != '-') {
								newPhone.append(c);
							}
						}
						phone = newPhone.toString();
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
		// Redraws when there are characters or the field is focused. The nested afterTextChanged
		// from that setText falls to the else branch, clears the three flags and notifies the
		// delegate.
		if (maskEnabled && !afterChangeDone && (phone.length() != 0 || alwaysShowMask)) {
			afterChangeDone = true;
			setText(formatOrder());
		}
		else {
			beforeChangeDone = false;
			onChangeDone = false;
			afterChangeDone = false;
			// Notification happens only when a delegate was set.
			if (delegate != null) {
				delegate.get().onMaskChanged();
			}
		}
	}

	@Override
	protected void onSelectionChanged(int selStart, int selEnd) {
		super.onSelectionChanged(selStart, selEnd);
		if (maskEnabled) {
			int selection = getAdjustedSelection(selStart);

			// setSelection re-enters this method with the snapped position, which then matches, so
			// the snap happens once.
			if (selStart != selection) {
				if (getText() != null && getText().length() != 0 && selection <= getText().length()) {
					setSelection(selection);
				}
			}
		}
	}

	/**
	 * Ignores the requested position and answers with the next free slot worked out from phone.
	 */
	private int getAdjustedSelection(int currentSelection) {
		return getCursorPosition();
	}
}
