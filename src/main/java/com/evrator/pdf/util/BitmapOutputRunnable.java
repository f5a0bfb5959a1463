package com.evrator.pdf.util;

import android.graphics.Bitmap;

import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Writes a bitmap to a file as JPEG, at the quality of the installed thumbnails.
 */
public class BitmapOutputRunnable implements Runnable {

	private String path;
	private Bitmap bitmap;

	public BitmapOutputRunnable(String path, Bitmap bitmap) {
		this.path = path;
		this.bitmap = bitmap;
	}

	@Override
	public void run() {
		FileOutputStream out = null;
		try {
			out = new FileOutputStream(path);
			bitmap.compress(Bitmap.CompressFormat.JPEG, 60, out);
		} catch (IOException e) {
			e.printStackTrace();
		} finally {
			if (out != null) {
				try {
					out.close();
				} catch (IOException e) {
				}
			}
		}
	}
}
