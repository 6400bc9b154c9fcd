package com.bc.sfpt.utils;

import android.content.Context;

import java.io.File;
import java.io.FileWriter;
import java.io.PrintWriter;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * 未捕获异常处理: 把异常写入 files/crash/ 下的文件并打印日志, 再交给原来的处理器
 */
public class CrashHandler implements Thread.UncaughtExceptionHandler {

    public static final String TAG = "CrashHandler";

    private static CrashHandler instance;

    private Context context;
    /** 安装前的默认处理器 */
    private Thread.UncaughtExceptionHandler previousHandler;

    private CrashHandler() {
    }

    public static synchronized CrashHandler getInstance() {
        if (instance == null) {
            instance = new CrashHandler();
        }
        return instance;
    }

    /**
     * 记下原来的默认处理器, 并把自己设为默认处理器
     */
    public void start(Context context) {
        this.context = context.getApplicationContext() != null
                ? context.getApplicationContext() : context;
        Thread.UncaughtExceptionHandler current = Thread.getDefaultUncaughtExceptionHandler();
        // 重复调用时不能把自己当成原处理器, 否则会无限递归
        if (current != this) {
            previousHandler = current;
        }
        Thread.setDefaultUncaughtExceptionHandler(this);
    }

    @Override
    public void uncaughtException(Thread thread, Throwable ex) {
        MLog.e(TAG, "uncaught exception in thread " + thread.getName(), ex);
        saveToFile(thread, ex);
        if (previousHandler != null) {
            previousHandler.uncaughtException(thread, ex);
        }
    }

    /**
     * 把带时间戳的异常堆栈写入 files/crash/crash-时间.log
     */
    private void saveToFile(Thread thread, Throwable ex) {
        PrintWriter writer = null;
        try {
            Date now = new Date();
            File dir = new File(context.getFilesDir(), "crash");
            if (!dir.exists()) {
                dir.mkdirs();
            }
            String name = "crash-"
                    + new SimpleDateFormat("yyyyMMdd-HHmmss-SSS", Locale.US).format(now) + ".log";
            writer = new PrintWriter(new FileWriter(new File(dir, name)));
            writer.println(new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS", Locale.US).format(now));
            writer.println("thread: " + thread.getName());
            ex.printStackTrace(writer);
            writer.flush();
        } catch (Exception e) {
            MLog.e(TAG, "save crash log failed", e);
        } finally {
            if (writer != null) {
                writer.close();
            }
        }
    }
}
