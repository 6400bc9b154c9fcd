package cn.com.lanlenor.nfclib.ui.widget;

import android.annotation.SuppressLint;
import android.content.Context;
import android.util.AttributeSet;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;

import cn.com.lanlenor.nfclib.callback.BmacWebViewListener;

/**
 * 承载H5页面的WebView, 页面通过名为 JS_BRIDGE_NAME 的对象调用 BmacWebViewListener
 */
public class BmacWebView extends WebView {

    public static final String JS_BRIDGE_NAME = "BmacBridge";

    public BmacWebView(Context context) {
        super(context);
    }

    public BmacWebView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @SuppressLint({"SetJavaScriptEnabled", "AddJavascriptInterface"})
    public void setBmacWebViewListener(BmacWebViewListener listener) {
        getSettings().setJavaScriptEnabled(true);
        addJavascriptInterface(new JsBridge(listener), JS_BRIDGE_NAME);
    }

    public static class JsBridge {
        private BmacWebViewListener listener;

        JsBridge(BmacWebViewListener listener) {
            this.listener = listener;
        }

        @JavascriptInterface
        public void checkNFC(String callbackId) {
            listener.checkNFC(callbackId);
        }

        @JavascriptInterface
        public String auth() {
            return listener.auth();
        }

        @JavascriptInterface
        public void resultNotice(String type, String msg) {
            listener.resultNotice(type, msg);
        }

        @JavascriptInterface
        public void excuteApdu(String apdu, String callbackId) {
            listener.excuteApdu(apdu, callbackId);
        }

        @JavascriptInterface
        public void registerNfc(String registerId, String callbackFunction) {
            listener.registerNfc(registerId, callbackFunction);
        }

        @JavascriptInterface
        public void destroyPage() {
            listener.destroyPage();
        }
    }
}
