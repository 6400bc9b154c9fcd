package com.bc.sfpt.http;

/**
 * 请求结果回调: onSuccess 收到服务器返回的字符串, onStart 与 onFailure 按需覆盖
 */
public abstract class RespCallback {

    public void onStart() {
    }

    public void onFailure(String errMsg) {
    }

    public abstract void onSuccess(String data);
}
