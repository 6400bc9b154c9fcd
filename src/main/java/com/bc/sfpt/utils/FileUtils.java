package com.bc.sfpt.utils;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.MediaStore;

import java.io.File;
import java.io.IOException;

/**
 * 文件工具
 */
public class FileUtils {

    /**
     * 用'/'拼接各级目录, 结果以'/'结尾(已带'/'的部分不再重复添加)
     */
    public static String buildFilePath(String[] parts) {
        StringBuilder sb = new StringBuilder();
        for (String part : parts) {
            sb.append(part);
            if (!part.endsWith("/")) {
                sb.append('/');
            }
        }
        return sb.toString();
    }

    /**
     * 目录路径 + 文件名
     */
    public static String buildFileName(String[] dirs, String fileName) {
        return buildFilePath(dirs) + fileName;
    }

    /**
     * 创建文件(连同上级目录), 之后文件存在即返回true
     */
    public static boolean createFile(String path) {
        File file = new File(path);
        File parent = file.getParentFile();
        if (parent != null && !parent.exists()) {
            parent.mkdirs();
        }
        try {
            if (!file.exists()) {
                file.createNewFile();
            }
        } catch (IOException e) {
            MLog.e("FileUtils", "create file failed: " + path, e);
        }
        return file.exists();
    }

    /**
     * 删除文件, 成功删除时返回true
     */
    public static boolean deleteFile(String path) {
        File file = new File(path);
        return file.exists() && file.delete();
    }

    /**
     * 由Uri取得文件的绝对路径: file 直接取路径, content 查询媒体库, 其余返回null
     */
    public static String getAbsolutePathFromUri(Context context, Uri uri) {
        String scheme = uri.getScheme();
        if (ContentResolver.SCHEME_FILE.equals(scheme)) {
            return uri.getPath();
        }
        if (ContentResolver.SCHEME_CONTENT.equals(scheme)) {
            String[] projection = {MediaStore.Images.Media.DATA};
            Cursor cursor = null;
            try {
                cursor = context.getContentResolver().query(uri, projection, null, null, null);
                if (cursor != null && cursor.moveToFirst()) {
                    int index = cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA);
                    return cursor.getString(index);
                }
            } catch (Exception e) {
                MLog.e("FileUtils", "query path failed: " + uri, e);
            } finally {
                if (cursor != null) {
                    cursor.close();
                }
            }
        }
        return null;
    }
}
