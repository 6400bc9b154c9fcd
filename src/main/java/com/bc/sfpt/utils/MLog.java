/*
 * Wraps android.util.Log so every tag gets the #becom# prefix and calls below a fixed threshold
 * are dropped. Each method compares the level number of SETTING_DEBUG_MODE with its own cutoff.
 * setBaseValue then fills the shared static tag and message before logging, and those statics are
 * why every logging method is synchronized.
 */
package com.bc.sfpt.utils;

import android.text.TextUtils;
import android.util.Log;

/**
 * 与 android.util.Log功能一样，唯一区别就是：
 * 1、由于打印的Tag需要添加辅助字符串，所有的Tag均由这里打印
 * 2、如果程序处于发行版本(Release)，不打印log，否则就不变操作
 * 
 */
public class MLog {
    /**
     * Scratch values written by setBaseValue and read right after by the calling method; they are
     * shared across threads.
     */
    private static String message;
    private static String mtag;

    private static String mSpeString = "#becom#";

    /**
     * INFO maps to 0, so v (cutoff -1) prints nothing while i, d, w and e (cutoffs 0 to 3) all
     * print; RELEASE maps to 4 and silences every method.
     */
    public static final DEBUG_LEVEL SETTING_DEBUG_MODE = DEBUG_LEVEL.INFO;

    public static enum DEBUG_LEVEL {
        RELEASE, VERBOSE, INFO, DEBUG, WARNING, ERROR
    }

    /**
     * Lower numbers print more: a method with cutoff n logs only when this value is at most n.
     */
    public static int getDebugLevel(DEBUG_LEVEL d) {
        switch (d) {
        case VERBOSE:// 全部打印
            return -1;
        case INFO:
            return 0;
        case DEBUG:
            return 1;
        case WARNING:
            return 2;
        case ERROR:
            return 3;
        case RELEASE:
            // Release里不打印log
            return 4;
        default:
            return 4;// 默认的还是release
        }
    }

    public static synchronized void v(String tag, String message) {
        if (getDebugLevel(SETTING_DEBUG_MODE) <= -1) {
            setBaseValue(tag, message);
            Log.v(mtag, MLog.message);
        }
    }

    public static synchronized void i(String tag, String message) {
        if (getDebugLevel(SETTING_DEBUG_MODE) <= 0) {
            setBaseValue(tag, message);
            Log.i(mtag, MLog.message);
        }
    }

    public static synchronized void d(String tag, String message) {
        if (getDebugLevel(SETTING_DEBUG_MODE) <= 1) {
            setBaseValue(tag, message);
            Log.d(mtag, MLog.message);
        }
    }

    public static synchronized void w(String tag, String message) {
        if (getDebugLevel(SETTING_DEBUG_MODE) <= 2) {
            setBaseValue(tag, message);
            Log.w(mtag, MLog.message);
        }
    }

    public static synchronized void w(String tag, String message, Exception e) {
        if (getDebugLevel(SETTING_DEBUG_MODE) <= 2) {
            setBaseValue(tag, message);
            Log.w(mtag, message, e);
        }
    }

    public static synchronized void e(String tag, String message) {
        if (getDebugLevel(SETTING_DEBUG_MODE) <= 3) {
            setBaseValue(tag, message);
            Log.e(mtag, MLog.message);
        }
    }

    public static synchronized void e(String tag, String message, Exception e) {
        if (getDebugLevel(SETTING_DEBUG_MODE) <= 3) {
            setBaseValue(tag, message);
            Log.e(mtag, message, e);
        }
    }

    public static synchronized void e(String tag, String message, Throwable tr) {
        if (getDebugLevel(SETTING_DEBUG_MODE) <= 3) {
            setBaseValue(tag, message);
            Log.e(mtag, message, tr);
        }
    }

    /**
     * A null or empty tag gives the prefix alone, so d(null, "x") logs under "#becom#"; a null
     * message becomes an empty string.
     */
    private static void setBaseValue(String tag, String message) {
        if (TextUtils.isEmpty(tag)) {
            mtag = mSpeString;
        } else {
            mtag = mSpeString + tag;
        }

        if (TextUtils.isEmpty(message)) {
            MLog.message = "";
        } else {
            MLog.message = message;
        }
    }
}
