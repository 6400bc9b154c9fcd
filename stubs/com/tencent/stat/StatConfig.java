/*
 * Stand-in for the Tencent MTA analytics SDK (com.tencent.stat), which no public registry serves.
 * It only keeps what the app hands it; it sends nothing anywhere.
 */
package com.tencent.stat;

import java.util.HashMap;
import java.util.Map;

public class StatConfig {
    private static final Map<String, String> crashKeyValues = new HashMap<String, String>();
    private static boolean autoExceptionCaught;

    public static void setCrashKeyValue(String key, String value) {
        crashKeyValues.put(key, value);
    }

    public static void setAutoExceptionCaught(boolean caught) {
        autoExceptionCaught = caught;
    }
}
