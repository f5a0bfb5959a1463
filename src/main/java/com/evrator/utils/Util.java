package com.evrator.utils;

import android.content.Context;
import android.provider.Settings;
import android.util.DisplayMetrics;
import android.widget.ImageView;

import com.evrator.util.UrlUtils;

import java.io.File;

/**
 * Small static helpers shared by the screens: the device id sent in every URL, network state,
 * files and dp conversion.
 */
public class Util {

	/**
	 * The device id is a URL path segment and part of each book's key, so it must not change
	 * between runs. ANDROID_ID is hex; a device without one gets a fixed word.
	 */
	public static String getDevice(Context context) {
		String id = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
		if (id == null || "".equals(id)) {
			id = "android";
		}
		return id;
	}

	public static boolean isOnline(Context context) {
		return UrlUtils.isNetworkAvailable(context);
	}

	public static void setAlpha(ImageView imageView, float alpha) {
		imageView.setAlpha(alpha);
	}

	public static boolean fileExists(String path) {
		return new File(path).exists();
	}

	public static boolean deleteFile(String path) {
		return new File(path).delete();
	}

	/**
	 * For example 14 dp is 28 px at 320 dpi.
	 */
	public static float convertDpToPixel(float dp, Context context) {
		DisplayMetrics metrics = context.getResources().getDisplayMetrics();
		return dp * (metrics.densityDpi / 160f);
	}
}
