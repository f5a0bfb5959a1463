package com.evrator.pdf.util;

import android.content.Context;
import android.graphics.PorterDuff;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;

import com.evrator.data.Apostila;
import com.evrator.util.FontManager;
import com.evrator.util.Hash;
import com.evrator.util.UserPreferences;
import com.evrator.utils.Util;

import java.io.File;

/**
 * Helpers of the reader and the shelf: hashes for file names, dp sizes, the button touch effect,
 * the app font and removing a local book.
 */
public class Config {

	private static final String FONT = "fonts/DejaVuSans.ttf";

	/**
	 * Darkens a button while it is pressed.
	 */
	private static final int PRESSED_FILTER = 0x66000000;

	public static String md5(String text) {
		return Hash.md5(text);
	}

	/**
	 * Each size in dp becomes pixels, e.g. {136, 40} gives {272, 80} at 320 dpi.
	 */
	public static int[] convertDpToPixel(int[] sizes, Context context) {
		int[] result = new int[sizes.length];
		for (int i = 0; i < sizes.length; i++) {
			result[i] = (int) Util.convertDpToPixel(sizes[i], context);
		}
		return result;
	}

	/**
	 * The touch listener returns false, so the button's own click still fires.
	 */
	public static void buttonEffect(View button) {
		button.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				switch (event.getAction()) {
				case MotionEvent.ACTION_DOWN:
					setPressedFilter(v, true);
					break;
				case MotionEvent.ACTION_UP:
				case MotionEvent.ACTION_CANCEL:
					setPressedFilter(v, false);
					break;
				}
				return false;
			}
		});
	}

	private static void setPressedFilter(View v, boolean pressed) {
		if (v instanceof ImageView) {
			if (pressed) {
				((ImageView) v).setColorFilter(PRESSED_FILTER, PorterDuff.Mode.SRC_ATOP);
			} else {
				((ImageView) v).clearColorFilter();
			}
		} else {
			Drawable background = v.getBackground();
			if (background != null) {
				if (pressed) {
					background.setColorFilter(PRESSED_FILTER, PorterDuff.Mode.SRC_ATOP);
				} else {
					background.clearColorFilter();
				}
			}
		}
		v.invalidate();
	}

	public static Typeface getTypeFace(Context context) {
		return FontManager.getInstance(context.getApplicationContext()).getFont(FONT);
	}

	/**
	 * Deletes the book's local file and zip and marks it not installed, so the shelf offers the
	 * download again and a new install remakes the thumbnails. Annotations are kept.
	 */
	public static void remove(Context context, Apostila apostila) {
		new File(apostila.getCompleteFilePath(context)).delete();
		new File(apostila.getFilePath(context) + apostila.getFileZipName()).delete();
		UserPreferences.setDocumentInstalled(context, apostila.getId(), -1);
	}
}
