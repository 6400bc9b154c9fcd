/*
 * Controls navigation and failures in the library's WebView. Payment-app scheme URLs open in an
 * external app, with an install prompt when none is found. Web URLs load in the same view and
 * other schemes are dropped. Load errors show a bundled offline page, and SSL errors cancel the
 * load.
 */
package cn.com.lanlenor.nfclib.config;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.net.http.SslError;
import android.webkit.SslErrorHandler;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import cn.com.lanlenor.nfclib.util.BmacLog;

/**
 * 
 *    支持跳转链接、支付宝支付等
 *
 */
public class MyWebViewClient extends WebViewClient {

	private Activity activity ;
	private static final String TAG = MyWebViewClient.class.getSimpleName();
	
	public MyWebViewClient(Activity activity){
		this.activity = activity ; 
	}
	
	/**
	 * Every branch returns true, so the WebView never navigates on its own; web URLs are loaded
	 * explicitly and unmatched schemes are ignored.
	 */
	@Override
	// 当加载的网页需要重定向的时候就会回调这个函数告知我们应用程序是否需要接管控制网页加载,如果应用程序接管,
	// 则 返回true,否则返回false
	public boolean shouldOverrideUrlLoading(WebView webview, String url) {
		if (url.startsWith("alipays:") || url.startsWith("alipay")) {//判断是否是支付宝APP
			try {
				activity.startActivity(new Intent(Intent.ACTION_VIEW,
						Uri.parse(url)));
			} catch (Exception e) {
				// Reached when startActivity throws, for example because no installed app handles
				// the URL.
				new AlertDialog.Builder(activity).setMessage("未检测到支付宝客户端，请安装后重试。")
						.setPositiveButton("立即安装", new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog,
									int which) {// 跳转到支付宝官网下载支付宝APP
								Uri alipayUrl = Uri.parse("https://d.alipay.com");
								activity.startActivity(new Intent(Intent.ACTION_VIEW, alipayUrl));
							}
						}).setNegativeButton("取消", null).show();
			}

		}else if (url.startsWith("http") || url.startsWith("https")) {
			webview.loadUrl(url);
        } else {
            return true;
        }

		return true;
	}

	@Override
	public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
		super.onReceivedError(view, errorCode, description, failingUrl);
		BmacLog.debug(TAG, "webErrorCode:"+errorCode);
        // The failing page is replaced by the raw resource page regardless of the error code,
        // which is only logged.
        view.loadUrl("file:///android_res/raw/not_net.html");//加载网络异常html
	}

	@Override
	public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
		// 证书错误时终止加载
		handler.cancel();
	}
}
