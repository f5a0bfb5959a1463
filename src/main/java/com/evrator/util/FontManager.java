package com.evrator.util;

import android.content.Context;
import android.graphics.Typeface;
import android.widget.TextView;

import java.lang.ref.WeakReference;
import java.util.HashMap;

public class FontManager {
	private static HashMap<String, WeakReference<Typeface>> typefaces =
		new HashMap<>();
	private static FontManager instance = null;
	private static Context context = null;

	private FontManager(Context ctx) {
		if (context == null) {
			context = ctx;
		}
	}

	/**
	 * Use this when you need to init the font manager in classes that do not have Activity
	 * or Context like Adapters
	 *
	 * @param appContext application Context
	 * @return a FontManager instance valid nonetheless you call getInstance() with Context argument
	 * or w/o
	 */
	public static FontManager getInstance(final Context appContext) {
		if (instance == null) {
			instance = new FontManager(appContext);
		}
		return instance;
	}

	/**
	 * Use this only if you have correctly initialized the font manager with the Activity or
	 * Application Context
	 *
	 * @return a valid FontManager singleton instance
	 * @throws RuntimeException you do not init properly the Singleton instance the first call
	 *                          getInstance(Context context)
	 */
	public static FontManager getInstance() {
		if (instance == null) {
			throw new RuntimeException("Call getInstance(Context context) at least once " +
				"to init the singleton properly");
		}
		return instance;
	}

	public Typeface getFont(final String assetName) {
		final WeakReference<Typeface> tfReference = typefaces.get(assetName);
		Typeface tf;
		if (tfReference == null || tfReference.get() == null) {
			tf = Typeface.createFromAsset(context.getResources().getAssets(), assetName);
			typefaces.put(assetName, new WeakReference<>(tf));
		} else {
			tf = tfReference.get();
		}
		return tf;
	}

	public void setTypeface(TextView textView, String assetName) {
		textView.setTypeface(getFont(assetName));
	}
}
