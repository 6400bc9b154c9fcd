/*
 * Stand-in for the Tencent MTA analytics SDK (com.tencent.stat), which no public registry serves.
 * It only keeps what the app hands it; it sends nothing anywhere.
 */
package com.tencent.stat;

import android.util.Log;

public class StatTrackLog {
    public static void log(String message) {
        Log.i("StatTrackLog", message);
    }
}
