/*
 * Reads an image file's size first and then decodes it once, at a power-of-two reduction chosen
 * for the requested size.
 */
package com.valvono.luzplus;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.File;

/**
 * Decodes image files at a reduced size to save memory.
 */
public class BitmapLoader {
	/**
	 * Decodes the file subsampled by the largest power of two that keeps both sides at least the
	 * requested size, e.g. a 1600x1200 image for 200x200 is decoded at 400x300 (inSampleSize 4).
	 *
	 * @return the bitmap, or null when the file cannot be decoded
	 */
	public static Bitmap decodeSampled(File file, int reqWidth, int reqHeight) {
		BitmapFactory.Options options = new BitmapFactory.Options();
		options.inJustDecodeBounds = true;
		// Bounds-only pass: it fills outWidth and outHeight without building a bitmap.
		BitmapFactory.decodeFile(file.getPath(), options);

		int sampleSize = 1;
		int halfWidth = options.outWidth / 2, halfHeight = options.outHeight / 2;
		while (halfWidth / sampleSize >= reqWidth && halfHeight / sampleSize >= reqHeight) {
			sampleSize *= 2;
		}

		// The second pass decodes the pixels using the chosen subsampling.
		options.inJustDecodeBounds = false;
		options.inSampleSize = sampleSize;
		return BitmapFactory.decodeFile(file.getPath(), options);
	}
}
