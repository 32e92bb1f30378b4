/*
 * Produces a resized bitmap separate from its source.
 */
package com.torrerio.navi;

import android.graphics.Bitmap;

/**
 * 位图缩放
 */
class BitmapScaler {
	private final Bitmap source;

	BitmapScaler(Bitmap source) {
		this.source = source;
	}

	/**
	 * 缩放为新的位图，原位图可随后回收
	 */
	Bitmap scale(int width, int height) {
		// createScaledBitmap may return the source itself at equal size, so a mutable copy is made
		// instead.
		if (source.getWidth() == width && source.getHeight() == height) {
			return source.copy(source.getConfig(), true);
		}
		return Bitmap.createScaledBitmap(source, width, height, true);
	}
}
