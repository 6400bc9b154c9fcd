/*
 * Android logging wrappers that prefix every tag with "BMAC_"; debug output is written only while
 * Config.debugEnabled is set, and info output is always written.
 */
package cn.com.lanlenor.nfclib.util;

import android.util.Log;

import cn.com.lanlenor.nfclib.common.Config;

public class BmacLog {
	public static void debug(String tag, String msg) {
		if (Config.debugEnabled) {
			tag = "BMAC_" + tag;
			Log.d(tag, msg);
		}
	}

	public static void info(String tag, String msg) {
		tag = "BMAC_" + tag;
		Log.i(tag, msg);
	}
}
