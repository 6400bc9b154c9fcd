/*
 * Stand-in for the Tencent MTA analytics SDK (com.tencent.stat), which no public registry serves.
 * It only keeps what the app hands it; it sends nothing anywhere.
 */
package com.tencent.stat;

import android.content.Context;

public class StatService {
    private static Context context;

    public static void setContext(Context appContext) {
        context = appContext;
    }

    public static void startStatService(Context ctx, String appKey, String sdkVersion) throws MtaSDkException {
        if (appKey == null || appKey.isEmpty()) {
            throw new MtaSDkException("no app key");
        }
        context = ctx.getApplicationContext();
    }
}
