/*
 * Static helpers that read and write string and boolean values in a single
 * SecuritySharedPreference store. Every method creates that store on first use from the Context it
 * is given. Later calls reuse the same static instance and ignore their own Context. Missing
 * booleans read as false, except through getBooleanPrefsOfFirstUsedApp, which reads them as true.
 */
package com.bc.sfpt.sp;

import android.content.Context;
import android.content.SharedPreferences;

public class MSPUtils {
	public static SecuritySharedPreference mSecuritySharedPreference;

	private static SharedPreferences initSharedPreferences(Context mContext) {
		// The store name and private mode are fixed here, so every helper reads and writes the
		// same file.
		mSecuritySharedPreference = new SecuritySharedPreference(mContext, 
				"becom_sec_prefs", Context.MODE_PRIVATE);
		return mSecuritySharedPreference;
	}

	public static void storePrefs(String key, String value, Context mContext) {
		if (mSecuritySharedPreference == null) {
			initSharedPreferences(mContext);
		}
		SecuritySharedPreference.SecurityEditor editor = mSecuritySharedPreference.edit();
		// A null value, an empty string and the literal text "null" are all stored as the empty
		// string.
		if (value == null || "".equals(value) || "null".equals(value)) {
			value = "";
		}
		editor.putString(key, value);
		editor.apply();
	}

	public static void storePrefs(String key, Boolean value, Context mContext) {
		if (mSecuritySharedPreference == null) {
			initSharedPreferences(mContext);
		}
		SecuritySharedPreference.SecurityEditor editor = mSecuritySharedPreference.edit();
		editor.putBoolean(key, value);
		editor.apply();
	}

	public static boolean getBooleanPrefs(String key, Context mContext) {
		if (mSecuritySharedPreference == null) {
			initSharedPreferences(mContext);
		}

		return mSecuritySharedPreference.getBoolean(key, false);
	}

	/**
	 * This works like getBooleanPrefs, but a key that was never written reads as true, so a
	 * first-use flag holds until false is stored.
	 */
	public static boolean getBooleanPrefsOfFirstUsedApp(String key,
			Context mContext) {
		if (mSecuritySharedPreference == null) {
			initSharedPreferences(mContext);
		}
		return mSecuritySharedPreference.getBoolean(key, true);
	}

	public static String getStringPrefs(String key, Context mContext) {
		if (mSecuritySharedPreference == null) {
			initSharedPreferences(mContext);
		}
		return mSecuritySharedPreference.getString(key, null);
	}
}
