/*
 * Bridges a web page hosted in a BmacWebView to NFC card access. The page calls into
 * webViewListener, which records callback ids, checks NFC state, forwards events to the host
 * listeners, or hands APDUs to an OptCardAdapter over the IsoDep taken from the last tag intent.
 * Replies go back to the page by posting javascript: URLs that call callbacksExecutor with the
 * stored id. registerWebView must run before any reply method, and isIsoDepConnect must run before
 * an APDU is sent.
 */
package cn.com.lanlenor.nfclib.bridge;

import android.content.Context;
import android.content.Intent;
import android.nfc.tech.IsoDep;

import cn.com.lanlenor.nfclib.BmacLibManager;
import cn.com.lanlenor.nfclib.card.OptCardAdapter;
import cn.com.lanlenor.nfclib.token.TokenGenerator;
import cn.com.lanlenor.nfclib.callback.BmacBaseListener;
import cn.com.lanlenor.nfclib.callback.BmacOptCardListener;
import cn.com.lanlenor.nfclib.callback.BmacVolunteerListener;
import cn.com.lanlenor.nfclib.callback.BmacWebViewListener;
import cn.com.lanlenor.nfclib.util.BmacLog;
import cn.com.lanlenor.nfclib.util.CodecUtil;
import cn.com.lanlenor.nfclib.ui.widget.BmacWebView;

public class BmacLibManagerImpl implements BmacLibManager {

	private Context context;
	private BmacWebView webView;
	private BmacBaseListener baseListener;
	private BmacOptCardListener optCardListener;
	private BmacVolunteerListener volunteerListener;
	/**
	 * Last id received from checkNFC or excuteApdu; a newer request overwrites it, so replies go
	 * to the most recent caller.
	 */
	private String callbackId;
	/**
	 * Stored by registerNfc: registerId is answered once registration completes, and
	 * callbackFunction is the page function that stickCardEvent calls.
	 */
	private String registerId;
	private String callbackFunction;
	/**
	 * Replaced on every isoDepConnect check, possibly with null, and read each time an APDU is
	 * sent.
	 */
	private IsoDep isoDep;

	public BmacLibManagerImpl(Context context) {
		this.context = context;
	}

	BmacWebViewListener webViewListener = new BmacWebViewListener() {

		@Override
		public void checkNFC(String callbackId) {
			BmacLibManagerImpl.this.callbackId = callbackId;
			// Unsupported is tested first and answers "2", disabled answers "1", and only a device
			// passing both checks gets "0".
			if( !CodecUtil.isNfcSupported(context) ){
				notifyCheckResult("2");
				return;
			}
			if( !CodecUtil.isNfcEnabled( context ) ){
				notifyCheckResult("1");
				return;
			}
			notifyCheckResult("0");
		}

		@Override
		public String auth() {
			return getAuthInfo();
		}

		@Override
		public void resultNotice(String type, String msg) {
			volunteerListener.resultNotice(type, msg);
		}

		@Override
		public void excuteApdu(String apdu, String callbackId) {
			BmacLibManagerImpl.this.callbackId = callbackId;
			executeApdu(apdu);
		}

		@Override
		public void registerNfc(String registerId, String callbackFunction) {
			BmacLibManagerImpl.this.registerId = registerId;
			BmacLibManagerImpl.this.callbackFunction = callbackFunction;
			notifyRegistered();
		}

		@Override
		public void destroyPage() {
			baseListener.destroyPage();
		}
	};

	@Override
	public boolean isIsoDepConnect( Intent intent ){
		isoDep = CodecUtil.getIsoDep( intent );
		return isoDep != null;
	}

	private String getAuthInfo() {
		return TokenGenerator.generateToken(context);
	}

	@Override
	public void setBmacVolunteerListener(
			BmacVolunteerListener bmacVolunteerListener) {
		this.volunteerListener = bmacVolunteerListener;
	}

	@Override
	public void setBmacOptCardListener(BmacOptCardListener bmacOptCardListener) {
		this.optCardListener = bmacOptCardListener;
	}

	@Override
	public void setBmacBaseListener(BmacBaseListener bmacBaseListener) {
		this.baseListener = bmacBaseListener;
	}

	@Override
	public void registerWebView(BmacWebView webView) {
		this.webView = webView;
		// Installs the page handlers; every reply method dereferences webView, so this has to be
		// called first.
		this.webView.setBmacWebViewListener(webViewListener);
	}

	private void executeApdu(String apdu) {
		// A fresh adapter is built per APDU, so it uses whichever IsoDep and card listener are
		// current at that moment.
		OptCardAdapter optCardAdapter = new OptCardAdapter( isoDep, optCardListener);
		BmacLog.info("aaaaaa", "readAndWriteCard state: note null");
		optCardAdapter.send(apdu);
	}
	@Override
	public void goBack(){
		webView.post(new Runnable() {

			@Override
			public void run() {
				webView.loadUrl("javascript:backEventTrigger()");
			}
		});
	}

	@Override
	public void postDataToJS(final String msg) {
		// Copied now so that a later request changing the field before the posted Runnable runs
		// cannot redirect this reply.
		final String callbackId = this.callbackId;
		webView.post(new Runnable() {

			@Override
			public void run() {
				webView.loadUrl("javascript:callbacksExecutor('" + jsString(callbackId)
						+ "','" + jsString(msg) + "')");
			}
		});
	}

	private static String jsString(String value) {
		String text = String.valueOf(value);
		StringBuilder sb = new StringBuilder(text.length());
		for (int i = 0; i < text.length(); i++) {
			char c = text.charAt(i);
			if ((c >= 'a' && c <= 'z') || (c >= 'A' && c <= 'Z') || (c >= '0' && c <= '9')) {
				sb.append(c);
			} else {
				sb.append(String.format("\\u%04x", (int) c));
			}
		}
		return sb.toString();
	}

	/**
	 * Confirms registration by answering the stored registerId with 'true'.
	 */
	private void notifyRegistered() {
		webView.post(new Runnable() {
			@Override
			public void run() {
				webView.loadUrl("javascript:callbacksExecutor('" + jsString(registerId)
						+ "','true')");
			}
		});
	}

	private void notifyCheckResult(final String msg) {
		final String callbackId = this.callbackId;
		webView.post(new Runnable() {

			@Override
			public void run() {
				webView.loadUrl("javascript:callbacksExecutor('" + jsString(callbackId)
						+ "','" + jsString(msg) + "')");
			}
		});
	}

	@Override
	public void stickCardEvent() {
		webView.post(new Runnable() {

			@Override
			public void run() {
				// Invokes the function name stored by registerNfc, with no arguments.
				webView.loadUrl("javascript:" + callbackFunction + "()");
			}
		});
	}
}
