package com.evrator.util.secure;

import android.content.Context;

import com.evrator.utils.MyPreferences;

/**
 * A named store of encrypted strings. Values go through MyPreferences.saveEncrypted and
 * getEncrypted, under the key "<name>.<key>" and with the name as the seed, so stores with
 * different names neither share keys nor read each other's values.
 */
public class SecureSharedPreferences {

	private String name;

	public SecureSharedPreferences(String name) {
		this.name = name;
	}

	/**
	 * defaultValue when the key is absent or its value does not decrypt.
	 */
	public String getString(Context context, String key, String defaultValue) {
		return MyPreferences.getEncrypted(context, name + "." + key, defaultValue, name);
	}

	/**
	 * True when the value was stored and reads back the same.
	 */
	public boolean putString(Context context, String key, String value) {
		MyPreferences.saveEncrypted(context, name + "." + key, value, name);
		return value != null && value.equals(getString(context, key, null));
	}
}
