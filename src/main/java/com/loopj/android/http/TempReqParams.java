package com.loopj.android.http;

/**
 * 项目自用的请求参数
 */
public class TempReqParams extends RequestParams {
    private static final long serialVersionUID = 1L;
}
