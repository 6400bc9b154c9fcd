package com.bc.sfpt.utils;

import android.app.ActivityManager;
import android.app.KeyguardManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * 防界面劫持检查
 */
public class AntiHijackingUtil {

    public static final String TAG = "AntiHijackingUtil";

    /**
     * 本应用进程是否在前台
     */
    public static boolean checkActivity(Context context) {
        ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        if (am == null) {
            return false;
        }
        List<ActivityManager.RunningAppProcessInfo> processes = am.getRunningAppProcesses();
        if (processes == null) {
            return false;
        }
        String packageName = context.getPackageName();
        for (ActivityManager.RunningAppProcessInfo process : processes) {
            if (packageName.equals(process.processName)
                    && process.importance
                    == ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND) {
                return true;
            }
        }
        return false;
    }

    /**
     * 前台是否为桌面(launcher)
     */
    @SuppressWarnings("deprecation")
    public static boolean isHome(Context context) {
        try {
            ActivityManager am = (ActivityManager) context
                    .getSystemService(Context.ACTIVITY_SERVICE);
            List<ActivityManager.RunningTaskInfo> tasks = am.getRunningTasks(1);
            if (tasks == null || tasks.isEmpty()) {
                return false;
            }
            String topPackage = tasks.get(0).topActivity.getPackageName();
            return getHomePackages(context).contains(topPackage);
        } catch (Exception e) {
            MLog.w(TAG, "read top task failed", e);
            return false;
        }
    }

    /**
     * 是否处于锁屏状态
     */
    @SuppressWarnings("deprecation")
    public static boolean isReflectScreen(Context context) {
        KeyguardManager km = (KeyguardManager) context.getSystemService(Context.KEYGUARD_SERVICE);
        return km != null && km.inKeyguardRestrictedInputMode();
    }

    /** 所有桌面应用的包名 */
    private static Set<String> getHomePackages(Context context) {
        Set<String> packages = new HashSet<String>();
        Intent intent = new Intent(Intent.ACTION_MAIN);
        intent.addCategory(Intent.CATEGORY_HOME);
        List<ResolveInfo> infos = context.getPackageManager().queryIntentActivities(intent, 0);
        for (ResolveInfo info : infos) {
            packages.add(info.activityInfo.packageName);
        }
        return packages;
    }
}
