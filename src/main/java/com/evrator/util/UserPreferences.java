/*
 * Keeps per-document integer settings (last page, two base indexes and an installed value) in one
 * private SharedPreferences file whose name is read from a string resource. Each public accessor
 * passes a resource id for its setting plus the document name, and the private get/set overloads
 * join the two into the stored key, so every setting has one key per document. Missing ints read
 * back as -1 and missing strings as "". clearBase wipes the whole file.
 */
package com.evrator.util;

import android.content.Context;
import android.content.SharedPreferences;

import br.com.medgrupo.medreader.R;

public class UserPreferences {

	/**
	 * This is a resource id, not the file name; every method resolves it with context.getString
	 * before opening the preferences.
	 */
	private static final int BASE = R.string.user_preferences_base;

	private static String get(Context context, int key){
		return get(context, key, null);
	}

	/**
	 * The key is the resource text with secondKey appended with no separator: a resource resolving
	 * to "p_" and secondKey "doc" gives "p_doc". A null secondKey uses the resource text alone.
	 */
	private static String get(Context context, int key, String secondKey){
		
		SharedPreferences pref = context.getSharedPreferences(context.getString(BASE), Context.MODE_PRIVATE);
		 String keyStr = context.getString(key);
		 if(secondKey != null){
			 keyStr += secondKey;
		 }
	      
		return pref.getString(keyStr, "");
	}

	
	private static int getInt(Context context, int key){
		return getInt(context, key, null);
	}
	private static int getInt(Context context, int key, String secondKey){
		
		SharedPreferences pref = context.getSharedPreferences(context.getString(BASE), Context.MODE_PRIVATE);
		String keyStr = context.getString(key);
		if(secondKey != null){
			keyStr += secondKey;
		}
		// -1 is the default for an absent key, so a stored -1 cannot be told apart from a value
		// that was never set.
		return pref.getInt(keyStr, -1);
	}

	private static void set(Context context, int key, String value){
		set(context, key, null, value);
	}
	
	private static void set(Context context, int key, String secondKey,String value){
		SharedPreferences pref = context.getSharedPreferences(context.getString(BASE), Context.MODE_PRIVATE);
		SharedPreferences.Editor userInfo = pref.edit();
		 String keyStr = context.getString(key);
		 if(secondKey != null){
			 keyStr += secondKey;
		 }
		 userInfo.putString(keyStr, value);
		 // commit writes to disk synchronously and blocks the calling thread until the write
		 // finishes.
		 userInfo.commit();
	}

	private static void set(Context context, int key, int value){
		set(context, key, null , value);
	}
	
	/**
	 * Builds the key the same way as getInt, so the same resource id and document name read back
	 * the value stored here.
	 */
	private static void set(Context context, int key, String secondKey, int value){
		SharedPreferences pref = context.getSharedPreferences(context.getString(BASE), Context.MODE_PRIVATE);
		SharedPreferences.Editor userInfo = pref.edit();
		 String keyStr = context.getString(key);
		 if(secondKey != null){
			 keyStr += secondKey;
		 }
		 userInfo.putInt(keyStr, value);
		 userInfo.commit();
	}
	
	public static void setLastPage(Context context, String documentName, int value) {
		set(context, R.string.user_preferences_lastpage, documentName ,value);
	}
	/**
	 * Gives -1 when no page has been saved for this document.
	 */
	public static int getLastPage(Context context, String documentName) {
		return getInt(context, R.string.user_preferences_lastpage, documentName);		
	}
	public static void setBaseIndexcom(Context context, String documentName, int value) {
		set(context, R.string.user_preferences_baseindexcom, documentName, value);
	}
	public static int getBaseIndexcom(Context context, String documentName) {
		return getInt(context, R.string.user_preferences_baseindexcom, documentName);
	}
	public static void setBaseIndexques(Context context, String documentName, int value) {
		set(context, R.string.user_preferences_baseindexques, documentName, value);
	}
	public static int getBaseIndexques(Context context, String documentName) {
		return getInt(context, R.string.user_preferences_baseindexques, documentName);
	}
	public static void setDocumentInstalled(Context context, String documentName, int value) {
		set(context, R.string.user_preferences_document, documentName , value);
	}
	/**
	 * The value is kept as an int; -1 means nothing has been stored for this document yet.
	 */
	public static int getDocumentInstalled(Context context, String documentName) {
		return getInt(context, R.string.user_preferences_document, documentName);
	}
	/**
	 * Removes every key in this preferences file, for all documents and all settings at once.
	 */
	public static void clearBase(Context context) {
		SharedPreferences pref = context.getSharedPreferences(context.getString(BASE), Context.MODE_PRIVATE);
		SharedPreferences.Editor userInfo = pref.edit();
		userInfo.clear();
		userInfo.commit();
	}
	
}
