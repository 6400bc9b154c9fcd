/*
 * Two thin wrappers over Environment: whether external storage is mounted, and the absolute path
 * of its root.
 */
package com.bc.sfpt.utils;

import android.os.Environment;

/**
 * SD卡工具
 */
public class SdCardUtils {

    /**
     * SD卡是否已挂载
     */
    public static boolean isSdCardExist() {
        // A read-only mount reports a different state, so it counts as absent.
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /**
     * SD卡根目录的绝对路径
     */
    public static String getSdCardPath() {
        return Environment.getExternalStorageDirectory().getAbsolutePath();
    }
}
