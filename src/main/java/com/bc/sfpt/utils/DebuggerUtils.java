package com.bc.sfpt.utils;

import android.content.Context;
import android.content.pm.ApplicationInfo;

/**
 * 防调试检查: 发行版本被改成可调试时结束进程
 */
public class DebuggerUtils {

    public static final String TAG = "DebuggerUtils";

    /** false 代表发行版本 */
    private static final boolean DEBUG_MODE = false;

    /**
     * 应用带有 FLAG_DEBUGGABLE 而当前不是调试版本时, 结束本进程
     */
    public static void checkDebuggableInNotDebugModel(Context context) {
        ApplicationInfo info = context.getApplicationInfo();
        boolean debuggable = (info.flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0;
        if (debuggable && !DEBUG_MODE) {
            MLog.e(TAG, "app is debuggable in release build, kill process");
            android.os.Process.killProcess(android.os.Process.myPid());
        }
    }
}
