/*
 * Static helpers shared by the app's screens: a click throttle backed by one process-wide
 * timestamp, hiding the soft keyboard, two AlertDialog builders that pass the chosen text to a
 * RespCallback, and input checks. The ID check runs in two stages. isRealIdCard checks length,
 * digits and the check character. It then hands the birth date to isRealDate, which rejects
 * impossible days and, for 18-digit numbers, dates after today.
 */
package com.bc.sfpt.utils;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.IBinder;
import android.view.inputmethod.InputMethodManager;

import com.bc.sfpt.http.RespCallback;

import java.util.Calendar;
import java.util.GregorianCalendar;

/**
 * 常用工具: 防重复点击、键盘、对话框、输入校验
 */
public class MTools {

    /** 两次点击的最短间隔(毫秒) */
    private static final long CLICK_INTERVAL = 500;
    /** 上一次被放行的点击时间 */
    private static long lastClickTime = 0;

    /** 身份证前17位的加权因子 */
    private static final int[] ID_WEIGHTS = {7, 9, 10, 5, 8, 4, 2, 1, 6, 3, 7, 9, 10, 5, 8, 4, 2};
    /** 加权和除以11的余数对应的校验码 */
    private static final String ID_CHECK_CODES = "10X98765432";

    /**
     * 距上一次放行的点击不足500毫秒时返回true; 否则记下本次时间并返回false
     */
    public static synchronized boolean isFastDoubleClick() {
        // One static timestamp serves the whole process, so an accepted click on any button blocks
        // clicks on all others for 500 ms. Refused clicks leave lastClickTime unchanged. Clicks at
        // 0, 300 and 600 ms give false, true and false, because 600 is measured from 0, not from
        // 300. The first call always passes, since lastClickTime starts at 0.
        long now = System.currentTimeMillis();
        if (now - lastClickTime < CLICK_INTERVAL) {
            return true;
        }
        lastClickTime = now;
        return false;
    }

    /**
     * 关闭软键盘
     */
    public static void closeKeyboard(Context context, IBinder windowToken) {
        InputMethodManager imm = (InputMethodManager) context
                .getSystemService(Context.INPUT_METHOD_SERVICE);
        if (imm != null) {
            imm.hideSoftInputFromWindow(windowToken, 0);
        }
    }

    /**
     * 列表选择对话框, 选中项的文字交给 callback.onSuccess
     */
    public static void showAlertDialog(Context context, String title, final String[] items,
            final RespCallback callback) {
        new AlertDialog.Builder(context)
                .setTitle(title)
                .setItems(items, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        callback.onSuccess(items[which]);
                    }
                })
                .show();
    }

    /**
     * 确认对话框: 点"确定"回调 callback.onSuccess, 点"取消"只关闭对话框
     */
    public static void showAlertDialog(Context context, String title, String message,
            final RespCallback callback) {
        final String okText = "确定";
        new AlertDialog.Builder(context)
                .setTitle(title)
                .setMessage(message)
                .setPositiveButton(okText, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        // The callback receives the button label itself. The negative button, and
                        // any other way of dismissing the dialog, never reach the callback.
                        callback.onSuccess(okText);
                    }
                })
                .setNegativeButton("取消", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                })
                .show();
    }

    /**
     * 密码长度为6-16位(含)
     */
    public static boolean isPasswLength(String pass) {
        // Null is invalid and both bounds are inclusive: 6 and 16 characters pass, 5 and 17 fail.
        return pass != null && pass.length() >= 6 && pass.length() <= 16;
    }

    /**
     * 校验身份证号: 18位(校验码正确, 出生日期真实且不晚于今天) 或 15位(全数字, 出生日期19yyMMdd真实)
     */
    public static boolean isRealIdCard(String idCard) {
        if (idCard == null) {
            return false;
        }
        if (idCard.length() == 18) {
            String body = idCard.substring(0, 17);
            if (!isDigits(body)) {
                return false;
            }
            // Worked example for 11010519491231002X: the weighted sum of the first 17 digits is
            // 167, and 167 % 11 = 2. ID_CHECK_CODES.charAt(2) is 'X', so the last character
            // matches. A lowercase x also passes because of toUpperCase.
            int sum = 0;
            for (int i = 0; i < 17; i++) {
                sum += (body.charAt(i) - '0') * ID_WEIGHTS[i];
            }
            char expected = ID_CHECK_CODES.charAt(sum % 11);
            if (Character.toUpperCase(idCard.charAt(17)) != expected) {
                return false;
            }
            // parseInt cannot fail here because the body was checked to be all digits; 19491231
            // gives 1949, 12, 31.
            int year = Integer.parseInt(idCard.substring(6, 10));
            int month = Integer.parseInt(idCard.substring(10, 12));
            int day = Integer.parseInt(idCard.substring(12, 14));
            return isRealDate(year, month, day, true);
        } else if (idCard.length() == 15) {
            if (!isDigits(idCard)) {
                return false;
            }
            // The two-digit year is always read as 19yy, so 49 gives 1949. This form has no check
            // character and is not compared with today.
            int year = 1900 + Integer.parseInt(idCard.substring(6, 8));
            int month = Integer.parseInt(idCard.substring(8, 10));
            int day = Integer.parseInt(idCard.substring(10, 12));
            return isRealDate(year, month, day, false);
        }
        return false;
    }

    private static boolean isDigits(String s) {
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            if (c < '0' || c > '9') {
                return false;
            }
        }
        return true;
    }

    /**
     * 日期是否真实存在; notFuture 为 true 时还要求不晚于今天
     */
    private static boolean isRealDate(int year, int month, int day, boolean notFuture) {
        // These bounds are tested by hand because GregorianCalendar is lenient and would roll a
        // bad month or day into the next period instead of failing.
        if (month < 1 || month > 12 || day < 1) {
            return false;
        }
        // Day 1 exists in every month, so this calendar yields the month's true length. February
        // 2001 has 28 days, so day 29 is rejected, while February 2000 allows it.
        Calendar date = new GregorianCalendar(year, month - 1, 1);
        if (day > date.getActualMaximum(Calendar.DAY_OF_MONTH)) {
            return false;
        }
        date.set(Calendar.DAY_OF_MONTH, day);
        if (notFuture) {
            Calendar now = Calendar.getInstance();
            // today is built from date fields only, so it sits at midnight like date. A birth date
            // equal to today passes; tomorrow fails.
            Calendar today = new GregorianCalendar(now.get(Calendar.YEAR),
                    now.get(Calendar.MONTH), now.get(Calendar.DAY_OF_MONTH));
            return !date.after(today);
        }
        return true;
    }
}
