/*
 * Stores and reads the app's settings as typed values under fixed keys in the default
 * SharedPreferences of the given Context, and each getter takes the fallback to return when
 * nothing usable is stored. Several string values go through Crypto2 on the way in and out, each
 * group under its own seed string, so a value can only be read back with the seed used to save it.
 * Each write is committed at once. One boolean setter also changes a static field of
 * AnnotationUploader, so that class shares this state.
 */
package com.evrator.utils;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.evrator.pdf.manager.AnnotationUploader;

public class MyPreferences {
	
	/**
	 * No preferences object is kept here; each call fetches the default one for the Context it is
	 * given.
	 */
	public static boolean getBoolean(Context ctx, String key, boolean defaultValue) {
	    SharedPreferences sharedPrefs = PreferenceManager.getDefaultSharedPreferences(ctx);
	    return sharedPrefs.getBoolean(key, defaultValue);
	}
	
	/**
	 * commit writes synchronously and its boolean result is dropped, so callers never learn of a
	 * failed write; the same holds for saveString.
	 */
	public static void saveBoolean(Context ctx, String key, boolean value) {
	    SharedPreferences sharedPrefs = PreferenceManager.getDefaultSharedPreferences(ctx);   
	    SharedPreferences.Editor editor = sharedPrefs.edit();
	    editor.putBoolean(key,value);
	    editor.commit();
	}

	/**
	 * TOKEN, ACCESS, SECRET, MEDGRUPOID and TOKEN2 all share one seed, so these five keys are
	 * encrypted under the same AES key.
	 */
	public static String getToken(Context ctx, String defaultValue) {
		return getEncrypted(ctx, "TOKEN", defaultValue, "SEED_PLACEHOLDER_1");
	}
	
	public static void saveToken(Context ctx, String value) {
		saveEncrypted(ctx, "TOKEN", value, "SEED_PLACEHOLDER_1");
	}
	
	public static String getAccess(Context ctx, String defaultValue) {
		return getEncrypted(ctx, "ACCESS", defaultValue, "SEED_PLACEHOLDER_1");
	}
	
	public static void saveAccess(Context ctx, String value) {
		saveEncrypted(ctx, "ACCESS", value, "SEED_PLACEHOLDER_1");
	}
	
	public static String getSecret(Context ctx, String defaultValue) {
		return getEncrypted(ctx, "SECRET", defaultValue, "SEED_PLACEHOLDER_1");
	}
	
	public static void saveSecret(Context ctx, String value) {
		saveEncrypted(ctx, "SECRET", value, "SEED_PLACEHOLDER_1");
	}
	
	public static String getMedgrupoId(Context ctx, String defaultValue) {
		return getEncrypted(ctx, "MEDGRUPOID", defaultValue, "SEED_PLACEHOLDER_1");
	}
	
	public static void saveMedgrupoId(Context ctx, String value) {
		saveEncrypted(ctx, "MEDGRUPOID", value, "SEED_PLACEHOLDER_1");
	}
	
	public static String getToken2(Context ctx, String defaultValue) {
		return getEncrypted(ctx, "TOKEN2", defaultValue, "SEED_PLACEHOLDER_1");
	}
	
	public static void saveToken2(Context ctx, String value) {
		saveEncrypted(ctx, "TOKEN2", value, "SEED_PLACEHOLDER_1");
	}
	
	/**
	 * If encryption throws, for example on a null value at getBytes, the exception is printed and
	 * nothing is written, so any earlier value stays in place.
	 */
	public static void saveEncrypted(Context ctx, String Key, String value, String seed) {
		try {
			saveString(ctx, Key, Crypto2.encrypt(seed, value));
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * The raw stored text, or defaultValue when the key is absent, goes to decrypt. Any exception
	 * there leaves ret null, so the caller gets defaultValue. That includes a failed tag check on
	 * a default, on text saved under another seed, or on text written through saveString. A
	 * missing key and an unreadable value therefore look the same to callers.
	 */
	public static String getEncrypted(Context ctx, String Key, String defaultValue, String seed) {
	    String ret = null;
		try {
			String value = getString(ctx, Key, defaultValue);
			ret = Crypto2.decrypt(seed, value);
		} catch (Exception e) {
			e.printStackTrace();
		}
		if(ret == null) {
			ret = defaultValue;
		}
	    return ret;
	}

	/**
	 * CPF has its own seed, and SurveyManager reads it to build its secure store, so changing this
	 * seed makes a previously saved CPF read back as the default.
	 */
	public static String getCPF(Context ctx, String defaultValue) {
	    return getEncrypted(ctx, "CPF", defaultValue, "SEED_PLACEHOLDER_2");
	}
	
	public static void saveCPF(Context ctx, String value) {
	    saveEncrypted(ctx, "CPF", value, "SEED_PLACEHOLDER_2");
	}
	
	public static String getString(Context ctx, String key, String defaultValue) {
	    SharedPreferences sharedPrefs = PreferenceManager.getDefaultSharedPreferences(ctx);
	    return sharedPrefs.getString(key, defaultValue);
	}
	
	/**
	 * This getter and the other plain getters below store text as given, without encryption.
	 */
	public static String getLoginData(Context ctx, String defaultValue) {
	    return getString(ctx, "LOGIN_DATA", defaultValue);
	}
	
	public static void saveLoginData(Context ctx, String value) {
	    saveString(ctx, "LOGIN_DATA", value);
	}
	
	public static boolean getAutoLogin(Context ctx, boolean defaultValue) {
	    return getBoolean(ctx, "AUTOLOGIN", defaultValue);
	}
	
	public static void saveAutoLogin(Context ctx, boolean value) {
	    saveBoolean(ctx, "AUTOLOGIN", value);
	}
	
	public static String getShelfData(Context ctx, String defaultValue) {
	    return getString(ctx, "SHELF_DATA", defaultValue);
	}
	
	public static void saveShelfData(Context ctx, String value) {
	    saveString(ctx, "SHELF_DATA", value);
	}
	
	/**
	 * The product id is appended directly to the key, so productId "42" uses key SHELF_DATA42,
	 * giving each product its own slot.
	 */
	public static String getShelfDataOffline(Context ctx, String defaultValue, String productId) {
	    return getString(ctx, "SHELF_DATA"+productId, defaultValue);
	}
	
	public static void saveShelfDataOffline(Context ctx, String value,String productId) {
	    saveString(ctx, "SHELF_DATA"+productId, value);
	}
	
	public static String getShelfNumber(Context ctx, String defaultValue) {
	    return getString(ctx, "SHELF_NUMBER", defaultValue);
	}
	
	public static void saveShelfNumber(Context ctx, String value) {
	    saveString(ctx, "SHELF_NUMBER", value);
	}
	
	/**
	 * LOGIN_NUMBER and READER_PERMISSION each use a further seed, different from the token group
	 * and from CPF.
	 */
	public static String getLoginNumber(Context ctx, String defaultValue) {
	    return getEncrypted(ctx, "LOGIN_NUMBER", defaultValue, "SEED_PLACEHOLDER_3");
	}
	
	public static void saveLoginNumber(Context ctx, String value) {
	    saveEncrypted(ctx, "LOGIN_NUMBER", value, "SEED_PLACEHOLDER_3");
	}
	
	public static String getPermissionReader(Context ctx, String defaultValue) {
	    return getEncrypted(ctx, "READER_PERMISSION", defaultValue,"SEED_PLACEHOLDER_4");
	}
	
	public static void savePermissionReader(Context ctx, String value) {
	    saveEncrypted(ctx, "READER_PERMISSION", value,"SEED_PLACEHOLDER_4");
	}
	
	public static String getPermissionShelf(Context ctx, String defaultValue) {
	    return getString(ctx, "SHELF_PERMISSION", defaultValue);
	}
	
	public static void savePermissionShelf(Context ctx, String value) {
	    saveString(ctx, "SHELF_PERMISSION", value);
	}
	
	public static String getDoubtPreference(Context ctx, String defaultValue) {
	    return getString(ctx, "DOUBT_PREFERENCE", defaultValue);
	}
	
	public static void saveDoubtPreference(Context ctx, String value) {
	    saveString(ctx, "DOUBT_PREFERENCE", value);
	}
	
	public static String getCrowdPreference(Context ctx, String defaultValue) {
	    return getString(ctx, "CROWD_PREFERENCE", defaultValue);
	}
	
	public static void saveCrowdPreference(Context ctx, String value) {
	    saveString(ctx, "CROWD_PREFERENCE", value);
	}
	
	public static String getUserName(Context ctx, String defaultValue) {
	    return getString(ctx, "USER_NAME", defaultValue);
	}
	
	public static void saveUserName(Context ctx, String value) {
	    saveString(ctx, "USER_NAME", value);
	}
	
	public static String getSavedVotes(Context ctx, String defaultValue) {
	    return getString(ctx, "SAVED_VOTES", defaultValue);
	}
	
	/**
	 * Appends rather than replaces: with "a" stored, saving "b" leaves "ab". No separator is
	 * added, so callers must delimit entries themselves; clearSavedVotes resets the value to
	 * empty.
	 */
	public static void saveSavedVotes(Context ctx, String value) {
		saveString(ctx, "SAVED_VOTES", getSavedVotes(ctx, "")+value);
	}
	
	public static void clearSavedVotes(Context ctx) {
		saveString(ctx, "SAVED_VOTES", "");
	}
	
	public static void saveString(Context ctx, String key, String value) {
	    SharedPreferences sharedPrefs = PreferenceManager.getDefaultSharedPreferences(ctx);   
	    SharedPreferences.Editor editor = sharedPrefs.edit();
	    editor.putString(key,value);
	    editor.commit();
	}
	
	public static boolean getAnnotationAlert(Context ctx, boolean defaultValue) {
	    return getBoolean(ctx, "ANNOT_ALERT", defaultValue);
	}
	
	/**
	 * Only a true value advances the static wait setting through 60, 600 and 3600 and back to 60,
	 * and any other current value also restarts at 60. A false value stores the flag without
	 * touching the setting.
	 */
	public static void saveAnnotationAlert(Context ctx, boolean value) {
		if(value){
			if(AnnotationUploader.TIME_TO_WAIT_FOR_ANNOTATIONS == 60)
				AnnotationUploader.TIME_TO_WAIT_FOR_ANNOTATIONS = 600;
			else if(AnnotationUploader.TIME_TO_WAIT_FOR_ANNOTATIONS == 600)
				AnnotationUploader.TIME_TO_WAIT_FOR_ANNOTATIONS = 3600;
			else
				AnnotationUploader.TIME_TO_WAIT_FOR_ANNOTATIONS = 60;
		}
	    saveBoolean(ctx, "ANNOT_ALERT", value);
	}
	
	/**
	 * Book and audio flags use one key per id, BOOK_ or AUDIO_ followed by the id, so the number
	 * of keys grows with the ids passed in.
	 */
	public static boolean bookIsPending(Context ctx, String bookId, boolean defaultValue) {
	    return getBoolean(ctx, "BOOK_"+bookId, defaultValue);
	}
	
	public static void setBookIsPending(Context ctx, String bookId, boolean value) {
	    saveBoolean(ctx, "BOOK_"+bookId, value);
	}
	
	public static boolean audioIsPending(Context ctx, String audio, boolean defaultValue) {
	    return getBoolean(ctx, "AUDIO_"+audio, defaultValue);
	}
	
	public static void setAudioIsPending(Context ctx, String audio, boolean value) {
	    saveBoolean(ctx, "AUDIO_"+audio, value);
	}
	
	/**
	 * parseLong throws NumberFormatException if the stored text is not a number; with nothing
	 * saved, the default "0" gives 0.
	 */
	public static Long getSavedTime(Context ctx){
		String timestamp = getString(ctx, "CURRENT_TIME", "0");
		return Long.parseLong(timestamp);
	}
	
	/**
	 * Stores whole seconds since the epoch and drops the milliseconds: 1700000123456 ms becomes
	 * "1700000123".
	 */
	public static void saveCurrentTime(Context ctx){
		Long tsLong = System.currentTimeMillis()/1000;
		String timestamp = tsLong.toString();
		saveString(ctx, "CURRENT_TIME", timestamp);
	}
	
	public static String getAlerts(Context ctx, String defaultValue) {
	    return getString(ctx, "MR_ALERTS", defaultValue);
	}
	
	public static void saveAlerts(Context ctx, String value) {
	    saveString(ctx, "MR_ALERTS", value);
	}

	/**
	 * AES-GCM under the SHA-256 of the seed. The stored text is Base64 of a 12-byte IV followed by
	 * the ciphertext and its tag. decrypt throws on text it did not produce under the same seed
	 * (such as the defaults getEncrypted hands it), because the format or the tag does not check.
	 */
	static class Crypto2 {

		/**
		 * A fresh random 12-byte IV on each call means the same clear text encrypts to different
		 * stored text each time; doFinal appends the 128-bit tag.
		 */
		static String encrypt(String seed, String clear) throws Exception {
			byte[] iv = new byte[12];
			new java.security.SecureRandom().nextBytes(iv);
			javax.crypto.Cipher cipher = javax.crypto.Cipher.getInstance("AES/GCM/NoPadding");
			cipher.init(javax.crypto.Cipher.ENCRYPT_MODE, key(seed), new javax.crypto.spec.GCMParameterSpec(128, iv));
			byte[] enc = cipher.doFinal(clear.getBytes("UTF-8"));
			byte[] out = new byte[iv.length + enc.length];
			System.arraycopy(iv, 0, out, 0, iv.length);
			System.arraycopy(enc, 0, out, iv.length, enc.length);
			return android.util.Base64.encodeToString(out, android.util.Base64.NO_WRAP);
		}

		static String decrypt(String seed, String encrypted) throws Exception {
			byte[] in = android.util.Base64.decode(encrypted, android.util.Base64.NO_WRAP);
			// An IV plus a 16-byte tag is 28 bytes even for empty clear text, so anything shorter
			// cannot be in this format and is rejected before the cipher runs.
			if (in.length < 12 + 16) {
				throw new IllegalArgumentException("not an encrypted value");
			}
			javax.crypto.Cipher cipher = javax.crypto.Cipher.getInstance("AES/GCM/NoPadding");
			// The IV is read from the first 12 bytes and doFinal gets the rest, which holds the
			// ciphertext and tag, so altered text or a wrong key throws instead of returning text.
			cipher.init(javax.crypto.Cipher.DECRYPT_MODE, key(seed), new javax.crypto.spec.GCMParameterSpec(128, in, 0, 12));
			return new String(cipher.doFinal(in, 12, in.length - 12), "UTF-8");
		}

		private static javax.crypto.spec.SecretKeySpec key(String seed) throws Exception {
			// SHA-256 always yields 32 bytes, so the key is AES-256 whatever the length of the
			// seed.
			byte[] k = java.security.MessageDigest.getInstance("SHA-256").digest(seed.getBytes("UTF-8"));
			return new javax.crypto.spec.SecretKeySpec(k, "AES");
		}
	}
}
