package com.bc.sfpt.http;

import android.content.Context;

import com.becom.xsyk.R;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;

/**
 * 全局唯一的AsyncHttpClient, 以 fake/ 开头的路径相对于服务器地址 R.string.server_url
 */
public class MAsyncHttpClient {

    private static AsyncHttpClient client = new AsyncHttpClient();

    public static String getAbsoluteUrl(Context context, String url) {
        if (url.startsWith("http")) {
            return url;
        }
        return context.getString(R.string.server_url) + url;
    }

    public static void request(Context context, String method, String url,
                               RequestParams params, AsyncHttpResponseHandler handler) {
        if ("GET".equalsIgnoreCase(method)) {
            client.get(context, getAbsoluteUrl(context, url), params, handler);
        } else {
            client.post(context, getAbsoluteUrl(context, url), params, handler);
        }
    }
}
