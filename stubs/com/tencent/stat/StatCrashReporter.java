/*
 * Stand-in for the Tencent MTA analytics SDK (com.tencent.stat), which no public registry serves.
 * It only keeps what the app hands it; it sends nothing anywhere.
 */
package com.tencent.stat;

import android.content.Context;

public class StatCrashReporter {
    private static StatCrashReporter instance;
    private boolean instantReporting;
    private boolean javaCrashHandler;

    public static synchronized StatCrashReporter getStatCrashReporter(Context context) {
        if (instance == null) {
            instance = new StatCrashReporter();
        }
        return instance;
    }

    public void setEnableInstantReporting(boolean enable) {
        instantReporting = enable;
    }

    public void setJavaCrashHandlerStatus(boolean enable) {
        javaCrashHandler = enable;
    }
}
