/*
 * Sends HTTP requests through MAsyncHttpClient and passes each result to a RespCallback, showing a
 * loading view while a request is running and hiding it when the request ends. Both public methods
 * go through executeRequest and differ only in whether error toasts are shown; the isAppLaunch
 * argument is not passed on. The last successful response body is kept in respString. That field
 * is shared by every request made on one instance and is reset to null when a new request starts.
 */
package com.bc.sfpt.service;

import android.content.Context;
import android.view.View;
import android.widget.Toast;

import com.bc.sfpt.http.MAsyncHttpClient;
import com.bc.sfpt.http.RespCallback;
import com.bc.sfpt.utils.MLog;
import com.becom.xsyk.R;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import org.apache.http.Header;

public class MasterDataService implements IMasterDataService {

	private Context appContext;
	private String respString = null;
	public final static String tag = "MasterDataService";

	public MasterDataService(Context context) {
		appContext = context;
	}

	@Override
	public void requestHttpServerData(String urlPostfix, String method,
			RequestParams postData, View progressView, RespCallback callback) {
		executeRequest(urlPostfix, method, postData, progressView, true,
				callback);
	}

	@Override
	public void requestHttpServerDataNoToast(String urlPostfix, String method,
			RequestParams postData, View progressView, boolean isAppLaunch,
			RespCallback callback) {
		executeRequest(urlPostfix, method, postData, progressView, false,
				callback);
	}

	/**
	 * Within this handler, the callback and the loading view may each be null and are then
	 * skipped. The respCallback.onStart call runs before the loading view is shown.
	 */
	private void executeRequest(final String path, String method,
			RequestParams params, final View loadingView,
			final boolean showToast, final RespCallback respCallback) {
		respString = null;
		MAsyncHttpClient.request(appContext, method, path, params,
				new AsyncHttpResponseHandler() {
					@Override
					public void onStart() {
						super.onStart();
						if (respCallback != null) {
							respCallback.onStart();
						}

						if (loadingView != null) {
							loadingView.setVisibility(View.VISIBLE);
						}
					}

					@Override
					public void onFailure(int statusCode, Header[] headers,
							byte[] response, Throwable error) {
						// The log line joins the request path and the status code, so failures
						// from different endpoints can be told apart.
						MLog.e(tag,
								path + " :: " + "http error code:"
										+ statusCode);
						if (respCallback != null) {
							// The error body is decoded with the platform default charset. When
							// there is no body, the callback receives null.
							if (response != null) {
								respCallback.onFailure(new String(response));
							} else {
								respCallback.onFailure(null);
							}
						}

						if (loadingView != null) {
							loadingView.setVisibility(View.GONE);
						}
						if (showToast) {
							Toast.makeText(appContext,
									R.string.toast_conn_error,
									Toast.LENGTH_SHORT).show();
						}
					}

					@Override
					public void onSuccess(int statusCode, Header[] headers,
							byte[] response) {
						// Unlike onFailure, the loading view is hidden before the callback runs,
						// so the callback sees the screen in its idle state.
						if (loadingView != null) {
							loadingView.setVisibility(View.GONE);
						}
						if (respCallback != null) {
							if (response != null) {
								respString = new String(response);
								respCallback.onSuccess(respString);
								MLog.w(tag, respString);
							} else {
								// A success with no body is reported to the callback as a failure
								// with null, after the optional data-error toast.
								if (showToast) {
									Toast.makeText(appContext,
											R.string.toast_server_data_error,
											Toast.LENGTH_SHORT).show();
								}
								respCallback.onFailure(null);
							}
						}
					}
				});
	}
}
