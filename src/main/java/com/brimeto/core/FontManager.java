/*
 * Loads typefaces from the app's assets by font file name and keeps each one that loads in a
 * static map, so later requests for the same font reuse it instead of reading the asset again.
 */
package com.brimeto.core;

import android.graphics.Typeface;
import android.support.v4.util.ArrayMap;

import com.brimeto.AppContextHolder;

public class FontManager {

	/**
	 * Only a successful load adds an entry here, so a font that failed to load is tried again on
	 * the next request.
	 */
	private static final ArrayMap<Font, Typeface> fontCache = new ArrayMap<>();

	public enum Font {
		Regular("Roboto-Regular.ttf"),
		Light("Roboto-Light.ttf"),
		Medium("Roboto-Medium.ttf"),
		Bold("Roboto-Bold.ttf"),
		Italic("Roboto-Italic.ttf"),

		MMTextProWebTTRegular("MMTextProWebTT-Regular.ttf"),
		MMTextProWebTTBold("MMTextProWebTT-Bold.ttf"),
		MMTextProWebTTSemilight("MMTextProWebTT-Semilight.ttf"),
		MMTextProWebTTSemibold("MMTextProWebTT-Semibold.ttf"),

		MMHeadlineProWebTTRegular("MMHeadlineProWebTT-Regular.ttf"),

		BoldItalic("Roboto-BoldItalic.ttf");

		private final String fileName;

		private Font(String fileName) {
			this.fileName = fileName;
		}

		/**
		 * The file name returned here is the asset path that loadTypeface passes to
		 * createFromAsset.
		 */
		@Override
		public String toString() {
			return fileName;
		}
	}

	public static Typeface getTypeface(Font font) {
		return loadTypeface(font);
	}

	public static Typeface loadTypeface(Font font) {
		if (font == null) {
			return null;
		} else {
			Typeface tf = fontCache.get(font);

			if (tf != null) {
				return tf;
			} else {
				// Any failure while creating the typeface returns null instead of throwing, and
				// nothing is cached for that font.
				try {
					tf = Typeface.createFromAsset(AppContextHolder.context.getAssets(), font.toString());
					fontCache.put(font, tf);
					return tf;
				} catch (Exception e) {
					return null;
				}
			}
		}
	}
}
