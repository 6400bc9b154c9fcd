/*
 * Reads a picture's EXIF orientation tag and returns it as a rotation in degrees.
 */
package com.bc.sfpt.utils;

import android.media.ExifInterface;

/**
 * 手机相关工具
 */
public class PhoneUtils {

    /**
     * 读取图片Exif中的旋转角度(0/90/180/270), 出错时返回0
     */
    public static int readPictureDegree(String path) {
        try {
            ExifInterface exif = new ExifInterface(path);
            int orientation = exif.getAttributeInt(ExifInterface.TAG_ORIENTATION,
                    ExifInterface.ORIENTATION_NORMAL);
            // Only the three pure rotations map to angles; normal, missing and mirrored
            // orientations all fall to 0.
            switch (orientation) {
                case ExifInterface.ORIENTATION_ROTATE_90:
                    return 90;
                case ExifInterface.ORIENTATION_ROTATE_180:
                    return 180;
                case ExifInterface.ORIENTATION_ROTATE_270:
                    return 270;
                default:
                    return 0;
            }
        } catch (Exception e) {
            // Any failure, such as an unreadable path, is passed to MLog.w with the path and
            // treated as no rotation.
            MLog.w("PhoneUtils", "read exif failed: " + path, e);
            return 0;
        }
    }
}
