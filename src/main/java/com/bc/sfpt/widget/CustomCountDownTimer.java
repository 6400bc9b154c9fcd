/*
 * Counts down on the main thread by re-posting one Runnable. Each run measures the time left
 * against a fixed end point, then calls onTick while time remains and onFinish once it is gone.
 * start sets the end point and posts the first run; stop removes any pending run.
 */
package com.bc.sfpt.widget;

import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

/**
 * 倒计时: 在主线程上每隔 countDownInterval 回调一次 onTick, 到时回调 onFinish, 可用 stop 中途停止
 */
public abstract class CustomCountDownTimer {

    private final long millisInFuture;
    private final long countDownInterval;
    private final Handler handler = new Handler(Looper.getMainLooper());
    /** 结束的时间点(SystemClock.uptimeMillis) */
    private long stopTimeInFuture;

    private final Runnable tickRunnable = new Runnable() {
        @Override
        public void run() {
            // Each run measures from the end point, so late deliveries do not add up. With 2500 ms
            // and a 1000 ms interval, onTick sees about 1500 and then 500. The last wait is 500
            // ms, and onFinish follows.
            long millisLeft = stopTimeInFuture - SystemClock.uptimeMillis();
            if (millisLeft <= 0) {
                onFinish();
            } else {
                onTick(millisLeft);
                // 最后不足一个间隔时只等剩余的时间
                handler.postDelayed(this, Math.min(countDownInterval, millisLeft));
            }
        }
    };

    public CustomCountDownTimer(long millisInFuture, long countDownInterval) {
        this.millisInFuture = millisInFuture;
        this.countDownInterval = countDownInterval;
    }

    /**
     * 开始(或重新开始)倒计时, 第一次 onTick 在一个间隔之后
     */
    public void start() {
        // Removing the pending run first makes a second start restart the count instead of running
        // two chains.
        handler.removeCallbacks(tickRunnable);
        stopTimeInFuture = SystemClock.uptimeMillis() + millisInFuture;
        handler.postDelayed(tickRunnable, Math.min(countDownInterval, millisInFuture));
    }

    /**
     * 停止倒计时, 之后不再回调 onTick 和 onFinish
     */
    public void stop() {
        handler.removeCallbacks(tickRunnable);
    }

    public abstract void onTick(long millisUntilFinished);

    public abstract void onFinish();
}
