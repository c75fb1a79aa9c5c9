package com.brimeto.core.imageCacheManager;

/** One image request waiting for its download: the URL and the size and mode it is to be decoded at. */
class ImageCacheEntry {
	final String imageUrl;
	final int width;
	final int height;
	final int sizeMode;
	final int fitMode;
	final boolean transparent;

	ImageCacheEntry(String imageUrl, int width, int height, int sizeMode, int fitMode, boolean transparent) {
		this.imageUrl = imageUrl;
		this.width = width;
		this.height = height;
		this.sizeMode = sizeMode;
		this.fitMode = fitMode;
		this.transparent = transparent;
	}
}
