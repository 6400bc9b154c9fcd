/*
 * Declares two ways to request server data by URL suffix and HTTP method, with form parameters, an
 * optional loading view and a result callback.
 */
package com.bc.sfpt.service;

import android.view.View;

import com.bc.sfpt.http.RespCallback;
import com.loopj.android.http.RequestParams;

public interface IMasterDataService {
	public void requestHttpServerData(String urlPostfix, String method,
			RequestParams postData, final View progressView,
			final RespCallback callback);

	public void requestHttpServerDataNoToast(String urlPostfix, String method,
			RequestParams postData, final View progressView,
			boolean isAppLaunch, final RespCallback callback);
}
