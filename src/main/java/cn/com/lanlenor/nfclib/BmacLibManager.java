/*
 * Defines the entry point for NFC card handling and the H5 page bridge, and a Builder that
 * produces it. The Builder's constructor creates a BmacLibManagerImpl at once. Each register
 * method forwards straight to the matching setter or registerWebView on that instance, and build
 * hands the same instance back. Because registration takes effect immediately, the order of
 * register calls relative to build does not matter. Listeners can also be set later through the
 * interface setters.
 */
package cn.com.lanlenor.nfclib;

import android.content.Context;
import android.content.Intent;

import cn.com.lanlenor.nfclib.bridge.BmacLibManagerImpl;
import cn.com.lanlenor.nfclib.callback.BmacBaseListener;
import cn.com.lanlenor.nfclib.callback.BmacOptCardListener;
import cn.com.lanlenor.nfclib.callback.BmacVolunteerListener;
import cn.com.lanlenor.nfclib.ui.widget.BmacWebView;

/**
 * 业务服务管理
 *
 */
public interface BmacLibManager {

    /**
     * 出发NFC感应事件,通知处理感应数据
     */
    void stickCardEvent();

    /**
     * 判断IsoDep设备是否处于连接状态
     * @param intent
     * @return
     */
    boolean isIsoDepConnect(Intent intent);

    /**
     * 设置BmacBaseListener
     * @param mBmacBaseListener
     */
    void setBmacBaseListener(BmacBaseListener mBmacBaseListener);

    /**
     * 设置BmacOptCardListener
     * @param mBmacOptCardListener
     */
    void setBmacOptCardListener(BmacOptCardListener mBmacOptCardListener);

    /**
     * 设置BmacVolunteerListener
     * @param mBmacVolunteerListener
     */
    void setBmacVolunteerListener(BmacVolunteerListener mBmacVolunteerListener);

    /**
     * 注册Webview
     * @param webView
     */
    void registerWebView(BmacWebView webView);

    /**
     * H5页面返回
     */
    void goBack();

    /**
     * 向H5页面异步推送数据
     * @param data
     */
    void postDataToJS(String data);

    /**
     * 声明用于创建BmacLibManager实例的Build内部类
     */
    public static class Builder {

        /**
         * Public and mutable; the register methods and build all read this field, so replacing it
         * redirects them.
         */
        public BmacLibManager mBmacLibManager;
        /**
         * Kept only to pass to the implementation; nothing else in the Builder reads it.
         */
        public Context mContext;

        /**
         * Construction is eager: the implementation exists before any listener is registered, so
         * build never creates a new object.
         */
        public Builder(Context context) {
            this.mContext = context;
            // 初始化BmacLibManager实现类
            mBmacLibManager = new BmacLibManagerImpl(mContext);
        }

        /**
         * 返回BmacLibManager的实现类
         *
         * @return
         */
        public BmacLibManager build() {
            // Repeated calls return whatever mBmacLibManager holds, the same object each time
            // unless the field is reassigned.
            return mBmacLibManager;
        }


        /**
         * 注册BmacBaseListener
         * @param mBmacBaseListener
         * @return
         */
        public Builder registerBmacBaseListener(BmacBaseListener mBmacBaseListener) {
            // Null only if the public field was cleared; registration is then skipped silently and
            // the chain continues.
            if (mBmacLibManager != null) {
                // 扩展API 设置BmacBaseListener实例
                mBmacLibManager.setBmacBaseListener(mBmacBaseListener);
            }
            // Returning this lets register calls be chained before build.
            return this;
        }

        /**
         * 注册registerBmacOptCardListener
         * @param mBmacOptCardListener
         * @return
         */
        public Builder registerBmacOptCardListener(BmacOptCardListener mBmacOptCardListener) {
            if (mBmacLibManager != null) {
                // 扩展API 设置BmacOptCardListener实例
                mBmacLibManager.setBmacOptCardListener(mBmacOptCardListener);
            }
            return this;
        }

        /**
         * 注册volunteerListener
         * @param mBmacVolunteerListener
         * @return
         */
        public Builder registerBmacVolunteerListener(BmacVolunteerListener mBmacVolunteerListener) {
            if (mBmacLibManager != null) {
                // 扩展API 设置BmacVolunteerListener实例
                mBmacLibManager.setBmacVolunteerListener(mBmacVolunteerListener);
            }
            return this;
        }

        /**
         * 注册WebView
         * @param webView
         * @return
         */
        public Builder registerWebView(BmacWebView webView) {
            if (mBmacLibManager != null) {
                // 扩展API 注册WebView
                mBmacLibManager.registerWebView(webView);
            }
            return this;
        }
    }
}
