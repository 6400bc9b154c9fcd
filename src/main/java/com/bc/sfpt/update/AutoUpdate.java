/*
 * Checks a server for a newer app version, asks the user, downloads the package and hands it to
 * the system installer. getNewVersion posts the installed version name and stores the reply in
 * static fields. When compareVersion finds the server's version higher, readyUpdate shows a
 * confirm dialog. Confirming starts ProcessThread, which streams the file to external storage
 * while a progress dialog advances, and the thread reports each outcome to a Handler as a string
 * code in msg.obj. Code "0" leads to installNewVersionAPK, which launches the installer only when
 * the file's package name and signatures match the running app.
 */
package com.bc.sfpt.update;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.support.v4.content.FileProvider;
import android.text.TextUtils;
import android.widget.Toast;

import com.bc.sfpt.MyApp;
import com.bc.sfpt.http.RespCallback;
import com.bc.sfpt.utils.MLog;
import com.becom.xsyk.R;
import com.google.gson.Gson;
import com.loopj.android.http.RequestParams;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Arrays;

import org.spring.springboot.domain.VersionDto;

public class AutoUpdate {

    public final static String tag = AutoUpdate.class.getSimpleName();
    /**
     * Download folder: the external storage root with a trailing slash. It is joined with fileName
     * both for writing the file and for installing it.
     */
    public static String path = Environment.getExternalStorageDirectory() + "/";

    /**
     * 0 lets the update dialog offer a cancel button; any other value parsed from the server
     * leaves only 确认.
     */
    public static int force_update = 0;
    public static boolean IS_AUTO_UPDATE = true;
    public static boolean isCheckedAutoUpdate = false;
    public static String content;
    public static String fileName;
    /**
     * Replaced by the installed version name in getNewVersion; it keeps "0" if that lookup throws.
     */
    public static String nowVersionNumber = "0";
    public static String newVersionNumber;
    public static String httpUrl;
    /**
     * Set from the server reply, then overwritten in run() with the HTTP content length.
     */
    public static int fileSize = 0;

    private static AutoUpdate instance = null;
    /**
     * The thread, dialog and handler fields are reassigned by each downloadNewVersionFile call.
     * ProcessThread and its button listener read them through this single instance.
     */
    private ProcessThread myThread;
    private ProgressDialog processDialog;
    private Handler handler;
    private RequestParams requestParams = null;

    /**
     * Creates the shared instance on the first call; every later call returns it, so download
     * state carries over between calls.
     */
    public static AutoUpdate getInstance() {
        if (instance == null) {
            instance = new AutoUpdate();
        }
        return instance;
    }

    /**
     * Returns the installed versionName. getPackageInfo throws NameNotFoundException when the
     * package is not found, and getNewVersion catches that.
     */
    public String getVersionName(Context mContext) throws Exception {
        // 获取packagemanager的实例
        PackageManager packageManager = mContext.getPackageManager();
        // getPackageName()是当前应用的包名
        PackageInfo packInfo = packageManager.getPackageInfo(
                mContext.getPackageName(), 0);
        return packInfo.versionName;
    }

    /**
     * 判断是否需要自动更新
     */
    private boolean isNeedAutoUpdate() {
        // Versions compare as numbers, part by part between the dots, a missing part as 0. After the
        // user cancels the dialog, IS_AUTO_UPDATE stays false, so this returns false for the rest
        // of the process.
        if (IS_AUTO_UPDATE && !TextUtils.isEmpty(newVersionNumber) && !TextUtils.isEmpty(nowVersionNumber)
                && compareVersion(nowVersionNumber, newVersionNumber) < 0)
            return true;
        return false;
    }

    /**
     * Returns a negative number, 0 or a positive number, like Integer.compare. Example: "1.2"
     * against "1.10" compares 2 with 10 and returns -1. "1.2" against "1.2.0" pads the shorter one
     * with 0 and returns 0. A part that is not an integer throws NumberFormatException.
     */
    private static int compareVersion(String now, String latest) {
        String[] a = now.split("\\."), b = latest.split("\\.");
        for (int i = 0; i < Math.max(a.length, b.length); i++) {
            int x = i < a.length ? Integer.parseInt(a[i]) : 0, y = i < b.length ? Integer.parseInt(b[i]) : 0;
            if (x != y)
                return Integer.compare(x, y);
        }
        return 0;
    }

    /**
     * 比较当前版本及返回新版本信息
     */
    public void getNewVersion(final Context context, String url, final int pos) {
        try {
            nowVersionNumber = getVersionName(context);
        } catch (Exception e) {
            e.printStackTrace();
        }

        // POST访问服务器，返回数据
        requestParams = new RequestParams();
        // platform and versionCode are the only fields sent; versionCode carries the version name
        // string.
        requestParams.put("platform", "2");
        requestParams.put("versionCode", nowVersionNumber);
        // No loading view is passed, and this method shows its own toasts only when pos is 1.
        MyApp.getInstance()
                .getMasterDataService()
                .requestHttpServerDataNoToast(url, "POST", requestParams, null, false,
                        new RespCallback() {

                            @Override
                            public void onStart() {
                                super.onStart();
                            }

                            @Override
                            public void onSuccess(String respResult) {
                                try {
                                    MLog.w(tag, "-=-=-=1"+respResult);
                                    Gson gson = new Gson();
                                    VersionDto dto = gson.fromJson(respResult, VersionDto.class);

                                    // A reply without a download URL is ignored, so neither the
                                    // prompt nor the up-to-date toast appears.
                                    if (dto != null && !TextUtils.isEmpty(dto.getDownload_url())) {
                                        newVersionNumber = dto.getVersion_name();
                                        // Keeps the text after the last '/', e.g. a URL ending in
                                        // /files/app-3.apk gives app-3.apk.
                                        fileName = dto.getDownload_url().substring(dto.getDownload_url().lastIndexOf("/") + 1);
                                        httpUrl = dto.getDownload_url();
                                        // file_size and force_update must be integer strings. If
                                        // either fails to parse, the outer catch logs it and no
                                        // prompt is shown, while the three fields set just above
                                        // keep their new values.
                                        fileSize = Integer.parseInt(dto.getFile_size());
                                        force_update = Integer.parseInt(dto.getForce_update());
                                        content = dto.getContent();

                                        if (isNeedAutoUpdate()) {
                                            // 准备更新
                                            AutoUpdate.this
                                                    .readyUpdate(context);
                                        } else {
                                            try {
                                                // Reached when the user cancelled earlier or the
                                                // version is not newer. The toast appears only for
                                                // pos 1, and only when the version is not newer.
                                                if (pos == 1 && compareVersion(nowVersionNumber, newVersionNumber) >= 0) {
                                                    Toast.makeText(
                                                            context.getApplicationContext(),
                                                            "当前已经是最新版本",
                                                            Toast.LENGTH_SHORT)
                                                            .show();
                                                }
                                            } catch (Exception e) {
                                                e.printStackTrace();
                                            }
                                        }
                                    }
                                } catch (Exception e) {
                                    e.printStackTrace();
                                    MLog.w(tag, "-=-=-=3"+e.getMessage());
                                }
                            }

                            @Override
                            public void onFailure(String respResult) {
                                MLog.w(tag, "-=-=-=2"+respResult);
                                try {
                                    // A failed check is reported only for pos 1; for other callers
                                    // it fails silently.
                                    if (pos == 1) {
                                        Toast.makeText(
                                                context.getApplicationContext(),
                                                R.string.network_exist_exception,
                                                Toast.LENGTH_SHORT).show();
                                    }

                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                                super.onFailure(respResult);
                            }

                        });

    }

    /**
     * 功能：弹出并显示自定义对话框
     *
     * @param title   标题
     * @param message 内容
     * @param callBack 接口
     */
    private void showAutoUpdateDialog(final Context context, String title,
                                      String message, final UpdateCallback callBack) {
        try {
            // 创建对话框创建器
            AlertDialog.Builder builder = new AlertDialog.Builder(
                    context).setTitle(title);
            // 显示的内容
            builder.setMessage(message);
            // 添加按钮
            builder.setPositiveButton("确认",
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog,
                                            int which) {
                            dialog.dismiss();
                            // 执行接口中函数
                            callBack.execution();
                        }
                    });
            // The neutral button exists only for optional updates. With a forced update and
            // setCancelable(false), the dialog can close only through 确认.
            if (0==force_update) {
                builder.setNeutralButton("取消",
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog,
                                                int which) {
                                dialog.dismiss();
                                // 用户选择取消后，本次运行期间不再提示更新
                                IS_AUTO_UPDATE = false;
                            }
                        });
            }
            builder.setCancelable(false);
            // 显示对话框
            builder.show();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * 准备更新
     */
    private void readyUpdate(final Context context) {
        // A non-empty server content text becomes the dialog message; otherwise a message is built
        // from the current and new version names. Both branches download on 确认, and if starting
        // the download throws, they show a manual-download dialog with httpUrl.
        if (!TextUtils.isEmpty(content)) {
            this.showAutoUpdateDialog(context, "升级提示", content,
                    new UpdateCallback() {

                        @SuppressLint("ShowToast")
                        @Override
                        public void execution() {
                            try {
                                downloadNewVersionFile(context);
                            } catch (Exception e) {
                                dialog(context, "更新失败！",
                                        "请手动下载文件进行更新\n" + httpUrl);
                            }
                        }
                    });
        } else {
            this.showAutoUpdateDialog(context, "升级提示", "您正在使用的版本 "
                    + nowVersionNumber + " ，发现新版本 " + newVersionNumber
                    + " ，是否更新？", new UpdateCallback() {

                @SuppressLint("ShowToast")
                @Override
                public void execution() {
                    try {
                        downloadNewVersionFile(context);
                    } catch (Exception e) {
                        dialog(context, "更新失败！",
                                "请手动下载文件进行更新\n" + httpUrl);
                    }
                }
            });
        }
    }

    /**
     * 功能：弹出并显示自定义对话框
     */
    private void dialog(Context context, String title, String message) {
        try {
            // 创建对话框创建器
            AlertDialog.Builder builder = new AlertDialog.Builder(context)
                    .setTitle(title);
            // 显示的内容
            builder.setMessage(message);
            // 添加按钮
            builder.setPositiveButton("确认",
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog,
                                            int which) {
                            dialog.dismiss();
                        }

                    });
            // 显示对话框
            builder.show();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * 下载的安装包须与当前应用包名一致且签名相同
     */
    private boolean isSameSignedPackage(Context context, File file) {
        // getPackageArchiveInfo returns null when the file cannot be parsed as a package, which
        // fails the check before the installed signatures are read.
        PackageManager pm = context.getPackageManager();
        PackageInfo archive = pm.getPackageArchiveInfo(file.getAbsolutePath(),
                PackageManager.GET_SIGNATURES);
        if (archive == null || !context.getPackageName().equals(archive.packageName)
                || archive.signatures == null || archive.signatures.length == 0) {
            return false;
        }
        try {
            PackageInfo installed = pm.getPackageInfo(context.getPackageName(),
                    PackageManager.GET_SIGNATURES);
            // Arrays.equals needs the same number of signatures in the same order, each one equal.
            return Arrays.equals(archive.signatures, installed.signatures);
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    private void installNewVersionAPK(Context context) {

        Intent intent = new Intent(Intent.ACTION_VIEW);
        // NEW_TASK lets the installer start from a context that is not an activity.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        // The same path the download thread wrote to.
        File file = new File(path + fileName);
        if (!isSameSignedPackage(context, file)) {
            // A package that fails the check is deleted, and the read-failure toast is shown
            // instead of the installer.
            file.delete();
            Toast.makeText(context, "文件读取失败，请稍后再试！",
                    Toast.LENGTH_SHORT).show();
            return;
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {//select according to the android version
            Uri uri = FileProvider.getUriForFile(context, "com.becom.xsyk.fileProvider", file);
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            intent.setDataAndType(uri, "application/vnd.android.package-archive");
        } else {
            intent.setDataAndType(Uri.parse("file://" + file.toString()),
                    "application/vnd.android.package-archive");
        }
        context.startActivity(intent);
    }

    /**
     * 下载最新版本程序
     */
    @SuppressLint("HandlerLeak")
    private void downloadNewVersionFile(final Context context) {
        // Created on the thread that handles the 确认 click, so handleMessage runs there and can
        // touch the dialogs, while the worker thread only posts messages. Every message dismisses
        // the progress dialog first, including code 1, which then sets the stop flag.
        handler = new Handler() {
            public void handleMessage(Message msg) {
                if (processDialog != null) {
                    processDialog.dismiss();
                }
                // msg.obj is a numeric string, and arg1 and arg2 are not read. A cancel, traced:
                // 取消 sends "1", this sets isStopThread, the worker's next read throws, and the
                // worker posts "103", shown as 取消更新！.
                switch (Integer.parseInt(msg.obj.toString())) {
                    case 0:
                        installNewVersionAPK(context);
                        break;
                    case 1:
                        myThread.isStopThread = true;
                        break;
                    case 100:
                        Toast.makeText(context,
                                "自动更新地址不正确，\n请稍候重试或手动更新！",
                                Toast.LENGTH_SHORT).show();
                        break;
                    case 101:
                        Toast.makeText(context, "没有找到最新程序！",
                                Toast.LENGTH_SHORT).show();
                        break;
                    case 102:
                        Toast.makeText(context, "文件读取失败，请稍后再试！",
                                Toast.LENGTH_SHORT).show();
                        break;
                    case 103:
                        Toast.makeText(context, "取消更新！", Toast.LENGTH_SHORT)
                                .show();
                        break;
                }
            }
        };

        // The thread also serves as the dialog's button listener, so it handles 取消 and 后台.
        myThread = new ProcessThread();
        processDialog = new ProgressDialog(context);
        processDialog.setTitle("应用升级");
        processDialog.setMessage("正在下载，请稍后...");
        processDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
        processDialog.setIndeterminate(false);// 参数设置为真时是无法使用增量操作的
        // Cancelable, so the back key dismisses the dialog without calling the button listener,
        // and the download thread keeps running.
        processDialog.setCancelable(true);
        processDialog.setMax(100);
        processDialog.setProgress(0);
        // setButton sets the positive button and setButton2 the negative one, which is how onClick
        // tells 取消 from 后台.
        processDialog.setButton("取消", myThread);
        processDialog.setButton2("后台", myThread);
        /* 显示下载的进度框 */
        processDialog.show();
        /* 开启下载线程 */
        myThread.start();

    }

    private class ProcessThread extends Thread implements
            android.content.DialogInterface.OnClickListener {
        /**
         * volatile because the main thread sets it and the download loop reads it.
         */
        public volatile boolean isStopThread = false;// 停止线程
        /**
         * Non-numeric text, so parsing it throws NumberFormatException, which the catch below
         * treats as the stop signal.
         */
        public String err = "强行停止线程";

        public void run() {
            try {
                URL url = new URL(httpUrl);
                HttpURLConnection conn = (HttpURLConnection) url
                        .openConnection();
                // Any status other than 200 is reported as code 101, the same as a missing file.
                if (HttpURLConnection.HTTP_OK == conn.getResponseCode()) {
                    InputStream input = conn.getInputStream();
                    FileOutputStream fos = new FileOutputStream(new File(path
                            + fileName));// 下载产生的文件
                    // getContentLength returns -1 when the length is unknown; the base below then
                    // becomes 1.
                    fileSize = conn.getContentLength();// 下载的进度比例固定为100,fileSize为下载文件的字节数

                    // 每1%对应的字节数，至少为1，避免除数为0
                    int temp_base = Math.max(1, (fileSize == 0 ? 1 : fileSize) / 100);
                    int temp_show = 0;
                    byte[] buffer = new byte[1024]; // 单次下载1024字节
                    int increment = 0; // 每次读取的字节数，也用于进度条的递增
                    int process = 0; // 保存进度百分比，避免不必要的循环
                    int count = 0; // 当前总共写的字节数
                    // Each pass writes the chunk, then turns bytes into whole percent. Example:
                    // 250000 bytes gives temp_base 2500, so after 5000 bytes temp_show is 2 and
                    // the bar moves from 0 by 2. increment is reused: after the write it holds the
                    // percent step. A step of 0, or a total over 100, skips both the bar update
                    // and the 100 ms sleep.
                    while ((increment = input.read(buffer)) != -1) {
                        // Checked once per chunk, so a stop takes effect at the next read.
                        if (isStopThread) { // 强制中断
                            Integer.parseInt(err); // 故意获取异常
                        }
                        fos.write(buffer, 0, increment);
                        count += increment;
                        if ((temp_show = (count / temp_base)) > process) {// 大于新的百分比，才更新进度条
                            increment = temp_show - process;
                        } else {
                            increment = 0;
                        }
                        process += increment;
                        if (process > 100 || process - increment == process) {
                            continue;
                        }
                        processDialog.incrementProgressBy(increment);
                        sleep(100);
                    }
                    input.close();
                    fos.flush();
                    fos.close();
                    // Sent only after both streams are closed, so the installer reads the complete
                    // file.
                    handler.sendMessage(handler.obtainMessage(1, 1, 1, "0"));// 下载完毕
                } else {
                    handler.sendMessage(handler.obtainMessage(1, 1, 1, "101"));// 服务器没有该文件
                }

            } catch (MalformedURLException e) {
                handler.sendMessage(handler.obtainMessage(1, 1, 1, "100"));
                // 地址不对
            } catch (FileNotFoundException e) {
                handler.sendMessage(handler.obtainMessage(1, 1, 1, "101"));
                // 文件不存在
            } catch (IOException e) {
                handler.sendMessage(handler.obtainMessage(1, 1, 1, "102"));
                // 获取服务器文件时发生异常
            } catch (NumberFormatException e) {
                // Reached through the deliberate parse of err once isStopThread is set.
                handler.sendMessage(handler.obtainMessage(1, 1, 1, "103"));
                // 强行停止线程
            } catch (Exception e) {
                // 其他异常忽略
            }
        }

        @Override
        public void onClick(DialogInterface dialog, int which) {
            // BUTTON_NEGATIVE is 后台: the dialog closes and the download continues. BUTTON_POSITIVE
            // is 取消: the request goes through the handler, which sets the stop flag.
            switch (which) {
                case DialogInterface.BUTTON_NEGATIVE:// 后台更新
                    if (processDialog != null) {
                        processDialog.dismiss();
                    }
                    break;
                case DialogInterface.BUTTON_POSITIVE:// 取消更新
                    handler.sendMessage(handler.obtainMessage(1, 1, 1, "1"));
                    break;
            }
        }
    }

}
