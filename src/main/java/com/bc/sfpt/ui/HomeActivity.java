/*
 * Hosts the app's main screen: a Tencent X5 WebView that loads a web home page and exposes a
 * JavaScript bridge named "App" that page scripts use to open native screens for scanning, student
 * binding, phone and password changes, NFC recharge, image upload and logout. onCreate sets the
 * layout, registers the activity in MyApp.setActivities, schedules a version check after one
 * second and posts MSG_INIT_UI, so init() builds and configures the WebView about 10 ms later.
 * Native screens started for a result report back through onActivityResult, which dispatches on
 * the request code and calls page functions through loadUrl("javascript:...") posted to the
 * WebView. The image flow chains a camera or album pick, a crop screen and a multipart POST, all
 * sharing the photoFullName path and origUri. The back key and exitApp share MyApp's exit flag to
 * give press-twice-to-exit on the app's own pages.
 */
package com.bc.sfpt.ui;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.PixelFormat;
import android.net.Uri;
import android.nfc.NfcAdapter;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.webkit.JavascriptInterface;
import android.widget.FrameLayout;
import android.widget.ProgressBar;
import android.widget.Toast;

import com.bc.sfpt.MyApp;
import com.bc.sfpt.http.MAsyncHttpClient;
import com.bc.sfpt.http.RespCallback;
import com.bc.sfpt.model.MConst;
import com.bc.sfpt.sp.MSPUtils;
import com.bc.sfpt.update.AutoUpdate;
import com.bc.sfpt.utils.AntiHijackingUtil;
import com.bc.sfpt.utils.FileUtils;
import com.bc.sfpt.utils.MLog;
import com.bc.sfpt.utils.MStringUtils;
import com.bc.sfpt.utils.MTools;
import com.bc.sfpt.utils.SdCardUtils;
import com.bc.sfpt.utils.TaskManager;
import com.bc.sfpt.x5.X5WebView;
import com.becom.xsyk.R;
import com.google.gson.Gson;
import com.google.zxing.CaptureActivity;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.tencent.smtt.export.external.extension.interfaces.IX5WebViewExtension;
import com.tencent.smtt.export.external.interfaces.IX5WebChromeClient;
import com.tencent.smtt.export.external.interfaces.JsResult;
import com.tencent.smtt.export.external.interfaces.SslError;
import com.tencent.smtt.export.external.interfaces.SslErrorHandler;
import com.tencent.smtt.sdk.CookieManager;
import com.tencent.smtt.sdk.CookieSyncManager;
import com.tencent.smtt.sdk.DownloadListener;
import com.tencent.smtt.sdk.ValueCallback;
import com.tencent.smtt.sdk.WebChromeClient;
import com.tencent.smtt.sdk.WebSettings;
import com.tencent.smtt.sdk.WebView;
import com.tencent.smtt.sdk.WebViewClient;

import java.io.File;
import java.io.FileNotFoundException;
import java.net.URL;
import java.util.Timer;
import java.util.TimerTask;

import org.apache.http.Header;
import org.spring.springboot.domain.ResultDto;

/**
 * 首页
 */
@SuppressLint("HandlerLeak")
public class HomeActivity extends BaseFragmentActivity {

    public static final String TAG = "HomeActivity";
    private String mHomeUrl = "https://cardcenter.example/card-web/static/cardmanager/login.html?version=1.8";
    /**
     * Pending file-chooser callback; onActivityResult hands it the picked Uri, or null when the
     * result is cancelled, then clears it so it is answered at most once.
     */
    private ValueCallback<Uri> uploadFile;
    /**
     * Request codes for the three image steps, handled in onActivityResult alongside the literal
     * codes 0 and 9991 to 9995.
     */
    public static final int SELECT_PICTURE_FROM_ALBUM = 0x000a;
    public static final int SELECT_PICTURE_FROM_CAMERA = 0x000b;
    public static final int PICTURE_BY_CROP = 0x000d;
    /**
     * Source image for the crop step: set by getCameraTempFile before the camera starts, or taken
     * from the album result's data.
     */
    private Uri origUri;
    private ProgressBar mPageLoadingProgressBar = null;
    /**
     * Container found in onCreate; init adds the WebView into it, so it must be looked up before
     * MSG_INIT_UI is handled.
     */
    private ViewGroup mViewParent;
    private X5WebView mWebView;
    /**
     * When non-null, init loads this address instead of mHomeUrl.
     */
    private URL mIntentUrl;
    public static final int MSG_INIT_UI = 1;
    /**
     * Overlay shown while an upload runs; it is also handed to the order request so that request
     * can drive it.
     */
    private View loadingView = null;
    /**
     * Recomputed from each URL by setIsOhterPage; onKeyDown uses it to choose between WebView back
     * navigation and the exit flow.
     */
    private boolean isOtherPage = false;
    /**
     * Overwritten by every call to isSupportNfc or isNfcEnableed.
     */
    private NfcAdapter mAdapter;
    /** 识别网页是否 是第三方的(如分享qq, 支付宝, 线下支付等第三方界面) */
    private String shareQQUrlShortUrl = "connect.qq.com/widget/shareqq";
    private String alipayShortUrl = ".alipay.com";
    private String onlinePayShortUrl = ".95516.com";

    /**
     * Base directory buildOriginPicturePath falls back to when no SD card is present and this
     * directory exists.
     */
    public static File fileDir;

    /**
     * Runs init from the message loop instead of directly inside onCreate; onDestroy removes its
     * pending messages so init cannot run after the activity is gone.
     */
    private Handler mInitUiHandler = new Handler() {

        @Override
        public void handleMessage(Message msg) {
            if (msg.what == MSG_INIT_UI) {
                init();
            }
            super.handleMessage(msg);
        }
    };
    /**
     * Evaluated once per instance during field initialization, before onCreate, so the camera
     * output, the crop output and the uploaded file all use this one path; building it may create
     * the picture directory as a side effect.
     */
    private String photoFullName = buildOriginPictureName(MStringUtils
            .getUUID() + ".png");

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getWindow().setFormat(PixelFormat.TRANSLUCENT);
            try {
                // Build.VERSION.SDK is a string; the surrounding catch covers a failed parse,
                // leaving the window flags unchanged.
                if (Integer.parseInt(Build.VERSION.SDK) >= Build.VERSION_CODES.HONEYCOMB) {
                    getWindow().setFlags(WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED,
                            WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED);// 强制开启硬件加速
                }
            } catch (Exception e) {
                e.printStackTrace();
            }

        setContentView(R.layout.home);
        // Registration lets exitApp finish this activity together with the others in the shared
        // set.
        if(MyApp.setActivities != null){
            MyApp.setActivities.add(this);
        }

        // The version check is posted to the main thread one second after creation, so it runs
        // after the first layout pass.
        new Handler().postDelayed(new Runnable() {
            public void run() {
                AutoUpdate.getInstance().getNewVersion(HomeActivity.this,
                        "fake/card-web/a/iccardinterface/versionUpgread", 0);
            }
        }, 1000);


        mViewParent = (ViewGroup) findViewById(R.id.webView1);
        // init runs about 10 ms later, after onCreate has returned and the layout is in place.
        mInitUiHandler.sendEmptyMessageDelayed(MSG_INIT_UI, 10);
    }

    /**
     * Asks for confirmation; on confirm, the stored password, user name and user type are
     * overwritten with empty strings, this screen finishes and the login screen opens.
     */
    private void quitLoigin() {
        MTools.showAlertDialog(this, null, "确认要退出吗?", new RespCallback() {

            @Override
            public void onSuccess(String choice) {
                MSPUtils.storePrefs("prefs_PWord", "",
                        getApplicationContext());
                MSPUtils.storePrefs("prefs_UName",
                        "", getApplicationContext());
                MSPUtils.storePrefs("prefs_user_type",
                        "", getApplicationContext());
                finish();
                Intent intent = new Intent(HomeActivity.this,
                        LoginActivity.class);
                startActivity(intent);
            }
        });

    }

    private void initProgressBar() {
        mPageLoadingProgressBar = (ProgressBar) findViewById(R.id.progressBar1);
        // A maximum of 100 matches the percentage that onProgressChanged receives.
        mPageLoadingProgressBar.setMax(100);
        mPageLoadingProgressBar
                .setProgressDrawable(this.getResources().getDrawable(
                        R.drawable.color_progressbar));

    }

    @SuppressLint("SetJavaScriptEnabled")
    private void init() {
        mWebView = new X5WebView(this, null);
        mWebView.setVerticalScrollBarEnabled(false);
        mWebView.setHorizontalScrollBarEnabled(false);
        // The extension object can be null, so scroll bar fading is only changed when it is
        // present.
        IX5WebViewExtension ix5 = mWebView.getX5WebViewExtension();
        if (ix5 != null) {
            ix5.setScrollBarFadingEnabled(false);
        }

        loadingView = findViewById(R.id.loading_view);
        // The overlay starts hidden and is only shown again by the upload flow.
        loadingView.setVisibility(View.GONE);

        mViewParent.addView(mWebView, new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
        initProgressBar();

        mWebView.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {

                // The page classification is updated before routing, so the back key reflects the
                // newest navigation even when that navigation is handed to another app.
                setIsOhterPage(url);

                if(url.startsWith("weixin://wap/pay?")){
                    try {
                        Intent intent = new Intent();
                        intent.setAction(Intent.ACTION_VIEW);
                        intent.setData(Uri.parse(url));
                        startActivity(intent);
                    } catch (Exception e) {
                        e.printStackTrace();
                        // startActivity throws when no installed app handles the URL; the user
                        // gets an install hint and the WebView still does not load the link.
                        toastShort("请先安装微信");
                    }
                    return true;
                }else if(url.startsWith("alipays://platformapi/startApp?")){
                    try {
                        Intent intent = new Intent();
                        intent.setAction(Intent.ACTION_VIEW);
                        intent.setData(Uri.parse(url));
                        startActivity(intent);
                    } catch (Exception e) {
                        e.printStackTrace();
                        toastShort("请先安装支付宝");
                    }
                    return true;
                }else if ( url.contains("platformapi/startapp")){
                    startAlipayActivity(url);
                    return true;
                }else if(Build.VERSION.SDK_INT>23 && url.contains("platformapi") && url.contains("startapp")){
                    startAlipayActivity(url);
                    return true;
                }
                else if (url.startsWith("fake")) {
                    return false;
                }
                return false;
            }

            @Override
            public void onPageStarted(WebView webView, String url, Bitmap favicon) {
                // Reclassifying at page start and again at page finish means a redirect chain ends
                // with the final URL's classification.
                setIsOhterPage(url);

                super.onPageStarted(webView, url, favicon);
            }

            @Override
            public void onPageFinished(WebView webView, String url) {
                super.onPageFinished(webView, url);

                setIsOhterPage(url);
                MLog.i(TAG, "onPageFinished: " + url);
            }

            @Override
            public void onReceivedSslError(WebView webView,
                                           SslErrorHandler sslErrorHandler, SslError sslError) {
                // 证书校验失败时不继续加载
                sslErrorHandler.cancel();
            }

            @Override
            public void onReceivedError(WebView view, int code,
                                        String description, String url) {
                MLog.e(TAG, "onReceivedError " + code + "  " + url);
                // Only error codes at or below -6 trigger the cookie and cache reset; for example,
                // -8 does and -2 does not.
                if (code <= -6) {
                    try {
                        // CookieSyncManager.getInstance requires an earlier createInstance, so the
                        // order of these two calls matters.
                        CookieSyncManager.createInstance(HomeActivity.this
                                .getApplicationContext());
                        CookieSyncManager.getInstance().startSync();

                        CookieManager.getInstance()
                                .removeSessionCookie();
                        // 清楚缓存
                        view.clearHistory();
                        view.clearCache(true);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                }

                super.onReceivedError(view, code, description, url);
            }
        });

        mWebView.setWebChromeClient(new WebChromeClient() {
            // Fullscreen video state: the video view, the layout it replaced and the callback to
            // notify when fullscreen ends.
            View myVideoView;
            View myNormalView;
            IX5WebChromeClient.CustomViewCallback callback;

            @Override
            public void onReceivedTitle(WebView webView, String title) {
                MLog.i(TAG, "onReceivedTitle-=-=" + title);
                super.onReceivedTitle(webView, title);
            }

            @Override
            public void onProgressChanged(WebView webView, int newProgress) {

                // Progress is a percentage: at 40 the bar shows 40 of 100, and at 100 the bar is
                // hidden until the next page load reports less.
                if (newProgress == 100) {
                    mPageLoadingProgressBar.setVisibility(View.GONE);
                } else {
                    mPageLoadingProgressBar.setVisibility(View.VISIBLE);
                    mPageLoadingProgressBar.setProgress(newProgress);
                }

            }

            @Override
            public boolean onJsConfirm(WebView webView, String url, String message,
                                       JsResult jsResult) {
                return super.onJsConfirm(webView, url, message, jsResult);
            }

            // 播放网络视频时全屏会被调用的方法
            @Override
            public void onShowCustomView(View view,
                                         IX5WebChromeClient.CustomViewCallback customViewCallback) {
                // Swaps the web_filechooser layout out of its parent and puts the video view in
                // its place, keeping both views and the callback so onHideCustomView can reverse
                // the swap.
                FrameLayout normalView = (FrameLayout) findViewById(R.id.web_filechooser);
                ViewGroup viewGroup = (ViewGroup) normalView.getParent();
                viewGroup.removeView(normalView);
                viewGroup.addView(view);
                myVideoView = view;
                myNormalView = normalView;
                callback = customViewCallback;
            }

            // 视频播放退出全屏会被调用的
            @Override
            public void onHideCustomView() {
                // The callback is notified and cleared first, so a repeated hide does not notify
                // it twice.
                if (callback != null) {
                    callback.onCustomViewHidden();
                    callback = null;
                }
                if (myVideoView != null) {

                    // Removes the video view from whatever parent currently holds it and puts the
                    // saved layout back in.
                    ViewGroup viewGroup = (ViewGroup) myVideoView.getParent();
                    viewGroup.removeView(myVideoView);
                    viewGroup.addView(myNormalView);
                }
            }

            @Override
            public boolean onJsAlert(WebView webView, String url, String message,
                                     JsResult jsResult) {
                return super.onJsAlert(null, url, message, jsResult);
            }

        });

        mWebView.setDownloadListener(new DownloadListener() {

            @Override
            public void onDownloadStart(String url, String userAgent,
                                        String contentDisposition, String mimetype, long contentLength) {

                // Asks whether to download; yes, no and cancel each show only a toast message.
                new AlertDialog.Builder(HomeActivity.this)
                        .setTitle("allow to download？")
                        .setPositiveButton("yes",
                                new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(
                                            DialogInterface dialog,
                                            int which) {
                                        toastShort("fake message: i'll download...");
                                    }
                                })
                        .setNegativeButton("no",
                                new DialogInterface.OnClickListener() {
                                    public void onClick(
                                            DialogInterface dialog,
                                            int which) {
                                        toastShort("fake message: refuse download...");
                                    }

                                })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                toastShort("fake message: refuse download...");
                            }
                        }).show();

            }
        });

        mWebView.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View view) {
                // Consuming the long click suppresses the WebView's default long-press handling,
                // such as text selection.
                return true;
            }
        });

        WebSettings webSetting = mWebView.getSettings();
        // Zoom and the zoom controls are off, the wide viewport and overview mode fit pages to the
        // screen, and file access is disabled.
        webSetting.setAllowFileAccess(false);
        webSetting.setLayoutAlgorithm(WebSettings.LayoutAlgorithm.NARROW_COLUMNS);
        webSetting.setSupportZoom(false);// 支持缩放
        webSetting.setBuiltInZoomControls(false);// 显示放大缩小的图标
        webSetting.setUseWideViewPort(true);
        webSetting.setSupportMultipleWindows(false);

        webSetting.setLoadWithOverviewMode(true);
        webSetting.setAppCacheEnabled(true);

        webSetting.setDomStorageEnabled(true);
        // JavaScript must be on for the "App" bridge and the javascript: callbacks to run; DOM
        // storage serves the page's own scripts.
        webSetting.setJavaScriptEnabled(true);
        webSetting.setGeolocationEnabled(true);
        // Long.MAX_VALUE sets no practical size limit on the application cache.
        webSetting.setAppCacheMaxSize(Long.MAX_VALUE);
        // getDir returns app-private directories, creating them when absent, for the cache,
        // database and geolocation stores.
        webSetting.setAppCachePath(this.getDir("appcache", Context.MODE_PRIVATE).getPath());
        webSetting.setDatabasePath(this.getDir("databases", Context.MODE_PRIVATE).getPath());
        webSetting.setGeolocationDatabasePath(this.getDir("geolocation", Context.MODE_PRIVATE)
                .getPath());
        webSetting.setPluginState(WebSettings.PluginState.ON_DEMAND);

        if (mIntentUrl == null) {
            mWebView.loadUrl(mHomeUrl);
        } else {
            Toast.makeText(this, "mIntentUrl == " + mIntentUrl.toString(),
                    Toast.LENGTH_LONG).show();
            mWebView.loadUrl(mIntentUrl.toString());
        }

        // Exposes JavaWithJSInterface to page scripts as window.App.
        setJavaWithJS();

        // Creates the sync manager before getInstance, then pushes cookies to persistent storage.
        CookieSyncManager.createInstance(this);
        CookieSyncManager.getInstance().sync();
    }

    private void setIsOhterPage(String url) {
        if(!TextUtils.isEmpty(url)){
            if(url.contains(shareQQUrlShortUrl) || url.contains(alipayShortUrl) || url.contains(onlinePayShortUrl)){
                isOtherPage = true;
            }else {
                isOtherPage = false;
            }
        }
    }

    /**
     * Parses an intent-scheme URL into an Intent, adds the BROWSABLE category and clears any
     * component named inside the URL, so resolution goes through browsable intent filters. A parse
     * failure or a missing target app both end in the install hint.
     */
    private void startAlipayActivity(String uri) {
        Intent intent;
        try {
            intent = Intent.parseUri(uri,
                    Intent.URI_INTENT_SCHEME );
            intent.addCategory(Intent.CATEGORY_BROWSABLE);
            intent.setComponent(null);
            startActivity(intent);
        } catch (Exception e) {
            e.printStackTrace();
            toastShort("请先安装支付宝");
        }
    }

    private void setJavaWithJS() {
        mWebView.addJavascriptInterface(new JavaWithJSInterface(this), "App");
    }

    /**
     * Calls the page function uploadImageFinished(); posting to the WebView moves the call onto
     * its thread, since this runs from the upload response handler.
     */
    private void toJsUploadImageFinished(){
        mWebView.post(new Runnable() {

            @Override
            public void run() {
                mWebView.loadUrl("javascript:uploadImageFinished()");
            }
        });
    }
    /** 修改手机号成功的回调 */
    private void toJsChangePhoneSuccessed() {
        mWebView.post(new Runnable() {

            @Override
            public void run() {
                //老师成功修改电话的回调, 需要让老师重新登录
                if("3".equals(MyApp.getInstance().getUserDto().getUser_type())){
                    MSPUtils.storePrefs("prefs_PWord",
                            "", getApplicationContext());
                    finish();
                }else{
                    mWebView.loadUrl("javascript:changePhoneSuccessed()");
                }
            }
        });
    }

    /** 绑定学生成功回调 */
    private void toJsBindStudentSuccessed() {
        mWebView.post(new Runnable() {

            @Override
            public void run() {
                mWebView.loadUrl("javascript:bindStudentSuccessed()");
            }
        });
    }
    /** 解绑成功回调 */
    private void toJsUnbindStudentSuccessed() {
        mWebView.post(new Runnable() {

            @Override
            public void run() {
                mWebView.loadUrl("javascript:unbindStudentSuccessed()");
            }
        });
    }

    /**
     * A non-null default adapter means the device has NFC hardware, whether or not it is switched
     * on.
     */
    public boolean isSupportNfc(Context context) {
        mAdapter = NfcAdapter.getDefaultAdapter(context);
        if(mAdapter != null){
            return true;
        }else{
            return false;
        }

    }

    /**
     * Returns false when there is no adapter, and otherwise the adapter's on or off state.
     */
    public boolean isNfcEnableed(Context context){
        mAdapter = NfcAdapter.getDefaultAdapter(context);
        if(mAdapter != null){
            return mAdapter.isEnabled();
        }else{
            return false;
        }
    }

    /**
     * Handles only the first back event of a press (repeat count 0). On the app's own pages it
     * runs exitApp; both branches of exitApp leave the exit flag true, so the press is normally
     * consumed. On third-party pages it steps back through WebView history, and with no history
     * the default back handling applies.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK && event.getRepeatCount() == 0) {
            if (!isOtherPage) {
                exitApp();
                if (MyApp.getInstance().isExitApp()) {
                    return true;
                } else {
                    return false;
                }
            } else {
                if (null != mWebView) {
                    if (mWebView.canGoBack()) {
                        mWebView.goBack();
                        return true;
                    }
                }
            }
        }
        return super.onKeyDown(keyCode, event);
    }


    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        // Only RESULT_OK results are dispatched here; the 9994 and 9996 requests have no case, so
        // their results are ignored.
        if (resultCode == RESULT_OK) {
            switch (requestCode) {
                case SELECT_PICTURE_FROM_ALBUM:
                    // The album returns the chosen image's Uri in the result data; it is kept in
                    // origUri and sent to the crop step.
                    origUri = intent.getData();
                    startActionCrop(origUri);
                    break;
                case SELECT_PICTURE_FROM_CAMERA:
                    // The camera wrote its photo to the file that getCameraTempFile set as
                    // origUri, so the result intent is not read.
                    startActionCrop(origUri);

                    break;
                case PICTURE_BY_CROP:
                    // The crop step left its output at photoFullName, which uploadImageToServer
                    // sends.
                    uploadImageToServer();
                    break;
                case 0:
                    if (null != this.uploadFile) {
                        // resultCode is already RESULT_OK here, so only a null intent gives the
                        // chooser a null Uri.
                        Uri result = intent == null || resultCode != RESULT_OK ? null : intent.getData();
                        this.uploadFile.onReceiveValue(result);
                        this.uploadFile = null;
                    }
                    break;
                case 9991:
                    try {
                        // The catch also covers a null intent or missing extras, which then drop
                        // the scan without a message.
                        Bundle bundleResult = intent.getExtras();
                        String scanResult = bundleResult.getString("result");
                        if(!TextUtils.isEmpty(scanResult)){
                            requestToMakeOrder(scanResult);
                            MLog.w(tag + " SCAN::", scanResult);
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    break;
                case 9992:
                    // 9992, 9993 and 9995 match the bind, change-phone and unbind requests made
                    // from the bridge, and each calls back into the page.
                    toJsBindStudentSuccessed();
                    break;
                case 9993:
                    toJsChangePhoneSuccessed();
                    break;
                case 9995:
                    toJsUnbindStudentSuccessed();
                    break;
            }
        } else if (resultCode == RESULT_CANCELED) {
            // A cancelled result answers any pending chooser callback with null, so the page is
            // not left waiting.
            if (null != this.uploadFile) {
                this.uploadFile.onReceiveValue(null);
                this.uploadFile = null;
            }
        }

    }

    /** 上传图片 */
    private void uploadImageToServer() {
        // Builds a multipart request with the image file and the current user id. put throws
        // FileNotFoundException when the file at photoFullName is absent, which shows a toast and
        // skips the upload.
        requestParams = new RequestParams();
        try {
            requestParams.put("file", new File(photoFullName));
            requestParams.put("userid", MyApp.getInstance().getUserDto().getUser_id());
        } catch (FileNotFoundException e) {
            e.printStackTrace();
            toastShort(getString(R.string.ex_picture_not_found));
            return;
        }
        try {
            // The overlay stays visible until success or failure hides it; onProgress shows it
            // again on each progress report.
            loadingView.setVisibility(View.VISIBLE);
            AsyncHttpResponseHandler httpHandler = new AsyncHttpResponseHandler() {

                @Override
                public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                    loadingView.setVisibility(View.GONE);
                    MLog.w(tag, null);
                    try {
                        if(responseBody != null){
                            // The body is decoded with the platform default charset and parsed as
                            // ResultDto; flag "1" means success and triggers the page callback,
                            // and any other flag, a null body or a parse error shows the failure
                            // toast.
                            String resultJsonData = new String(responseBody);
                            ResultDto resultDto = new Gson().fromJson(resultJsonData, ResultDto.class);
                            if("1".equals(resultDto.getFlag())){
                                toastShort("上传成功");
                                toJsUploadImageFinished();
                            }else{
                                toastShort("上传失败");
                            }
                        }else {
                            toastShort("上传失败");
                        }

                    } catch (Exception e) {
                        e.printStackTrace();
                        toastShort("上传失败");
                    }
                }

                @Override
                public void onFailure(int statusCode, Header[] headers, byte[] responseBody,
                                      Throwable error) {
                    toastShort("上传失败");
                    loadingView.setVisibility(View.GONE);
                }

                @Override
                public void onProgress(long bytesWritten, long totalSize) {
                    loadingView.setVisibility(View.VISIBLE);
                    super.onProgress(bytesWritten, totalSize);

                }

            };
            final AsyncHttpClient httpClient = new AsyncHttpClient();
            // The relative path is turned into a full server address by
            // MAsyncHttpClient.getAbsoluteUrl before posting.
            httpClient.post(MAsyncHttpClient.getAbsoluteUrl(this, "fake/upload/uploadimg"), requestParams, httpHandler);
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /** 请求服务器生成订单 */
    private void requestToMakeOrder(String resultValue){
        String merchantId = null;
        String itemsId = null;
        String totalAmount = null;
        String itemsName = null;
        String payDescribe = null;
        try {
            // split drops trailing empty strings, so "M1,I2,9.90," yields three fields; indexing
            // the fourth then throws and the code is reported as invalid.
            String[] scanValueArr = resultValue.split(",");

            merchantId = scanValueArr[0];
            itemsId = scanValueArr[1];
            totalAmount = scanValueArr[2];
            itemsName = scanValueArr[3];
            if(scanValueArr.length == 5){
                payDescribe = scanValueArr[4];
            }else{
                payDescribe = "";
            }

            // Empty middle fields, as in "M1,,9.90,Book", pass the split but fail this check.
            if(TextUtils.isEmpty(merchantId) || TextUtils.isEmpty(itemsId)|| TextUtils.isEmpty(totalAmount)|| TextUtils.isEmpty(itemsName)){
                toastLong("无效的二维码");
                return;
            }
        } catch (Exception e) {
            e.printStackTrace();
            toastLong("无效的二维码");
            return;
        }
        // The parameters go to the inherited requestParams field, and the shared data service
        // posts them, passing loadingView along; on success the reply goes to convertResponseData.
        requestParams = new RequestParams();
        requestParams.put("merchant_id", merchantId);
        requestParams.put("items_id", itemsId);
        requestParams.put("user_id", MyApp.getInstance().getUserDto().getUser_id());
        requestParams.put("total_amount", totalAmount);
        requestParams.put("items_name", itemsName);
        requestParams.put("pay_describe", payDescribe);
        MyApp.getInstance().getMasterDataService().requestHttpServerData("fake/tyzf/api/user/createCodeOrder",
                "POST",
                requestParams,
                loadingView,
                new RespCallback() {

                    @Override
                    public void onSuccess(String data) {
                        convertResponseData(data);
                    }

                });
    }

    /**转换请求服务器生成订单成功之后的数据 */
    private void convertResponseData(String data) {
        if (data != null) {
            try {
                ResultDto resultDto = new Gson().fromJson(data, ResultDto.class);
                if ("1".equals(resultDto.getFlag())
                        && !TextUtils.isEmpty(resultDto.getOrder_id())
                        ) {
                    String orderUrl = "fake/mypay/selectorder/"
                            + MyApp.getInstance().getUserDto().getUser_id() + "/" + resultDto.getOrder_id()
                            + "/" + "choice";
                    MLog.i(TAG, "O_url:" + orderUrl);
                    mWebView.loadUrl(MAsyncHttpClient.getAbsoluteUrl(this, orderUrl));

                } else if(TextUtils.isEmpty(resultDto.getMessage())){
                    toastShort(getString(R.string.toast_server_resp_data_error));
                }else{
                    toastShort(resultDto.getMessage());
                }
            } catch (Exception e1) {
                e1.printStackTrace();
                Toast.makeText(getApplicationContext(), R.string.toast_server_resp_data_error, Toast.LENGTH_SHORT).show();
            }
        }

    }

    /**
     * When the activity receives a new intent with a data Uri, that Uri is loaded into the
     * existing WebView.
     */
    @Override
    protected void onNewIntent(Intent intent) {
        if (intent != null && mWebView != null && intent.getData() != null) {
            mWebView.loadUrl(intent.getData().toString());
        }
    }


    /**
     * Methods page scripts call as App.name(...). Each one except goBack first checks
     * MTools.isFastDoubleClick, so rapid repeated taps start at most one screen.
     */
    public class JavaWithJSInterface {

        private Object object;

        public JavaWithJSInterface(Object object) {
            this.object = object;
        }

        @JavascriptInterface
        public void goBack(String ss) {
            if (null != mWebView) {
                if (mWebView.canGoBack()) {
                    mWebView.goBack();
                }
            }

        }

        @JavascriptInterface
        public void scan(String ss) {
            if (!MTools.isFastDoubleClick()) {
                Intent intent = new Intent(HomeActivity.this,
                        CaptureActivity.class);
                startActivityForResult(intent, 9991);
            }
        }

        @JavascriptInterface
        public void bindStudent() {
            if(!MTools.isFastDoubleClick()){
                Intent intent = new Intent(HomeActivity.this, AddStuentBindActivity.class);
                startActivityForResult(intent, 9992);
            }
        }

        @JavascriptInterface
        public void getMessage() {
            if(!MTools.isFastDoubleClick()){
                Intent intent = new Intent(HomeActivity.this, NoticeMessageActivity.class);
                startActivityForResult(intent, 9996);
            }
        }

        @JavascriptInterface
        public void changePhone() {
            if(!MTools.isFastDoubleClick()){
                Intent intent = new Intent(HomeActivity.this, ChangePhoneActivity.class);
                startActivityForResult(intent, 9993);
            }
        }

        @JavascriptInterface
        public void changePass(){
            // Passes need_store_pass=true to the password screen; request code 9994 has no result
            // case here.
            if(!MTools.isFastDoubleClick()){
                Intent intent = new Intent(HomeActivity.this, ChangePassActivity.class);
                intent.putExtra("need_store_pass", true);
                startActivityForResult(intent, 9994);
            }
        }

        @JavascriptInterface
        public void unbindStudent(String child_name, String child_id, String parent_id) {
            if(!MTools.isFastDoubleClick()){
                Intent intent = new Intent(HomeActivity.this, RemoveStudentBindActivity.class);
                intent.putExtra("child_name", child_name);
                intent.putExtra("child_id", child_id);
                intent.putExtra("parent_id", parent_id);
                startActivityForResult(intent, 9995);
            }
        }

        @JavascriptInterface
        public void uploadImage() {
            if(!MTools.isFastDoubleClick()){
                showImageDialog();
            }
        }

        @JavascriptInterface
        public void quit() {
            if(!MTools.isFastDoubleClick()){
                quitLoigin();
            }

        }

        @JavascriptInterface
        public void cardRecharge(String phone) {
            if(!MTools.isFastDoubleClick()){
                if(!TextUtils.isEmpty(phone) && phone.length() == 11){
                    Intent intent = new Intent(HomeActivity.this, NfcSelfActivity.class);
                    intent.putExtra("phone", phone);
                    startActivity(intent);
                }else{
                    toastShort("无效的手机号");
                }
            }
        }
    }

    @Override
    protected void onPause() {
        Log.i(tag, "onPause");
        super.onPause();
        new Thread(new Runnable() {
            @Override
            public void run() {
                boolean isHajack = AntiHijackingUtil.checkActivity(getApplicationContext());
                boolean isGoHome = AntiHijackingUtil.isHome(getApplicationContext());
                boolean phoneScreenLocked = AntiHijackingUtil.isReflectScreen(getApplicationContext());
                if (!isHajack && !isGoHome && !phoneScreenLocked) {
                    runOnUiThread(new Runnable() {
                        public void run() {
                            Toast.makeText(getApplicationContext(), "当前界面可能存在风险，建议关闭",
                                    Toast.LENGTH_LONG).show();
                        }
                    });
                }
            }
        }).start();
    }

    @Override
    protected void onDestroy() {
        if (mInitUiHandler != null) {
            mInitUiHandler.removeCallbacksAndMessages(null);
        }
        if (mWebView != null) {
            mWebView.destroy();
        }
        TaskManager.getInstance().cancelAll();
        super.onDestroy();
    }

    /**
     * Press-twice-to-exit: the first call shows a hint and sets the shared flag, which a timer
     * clears after 3000 ms. A second call while the flag is set finishes every registered
     * activity, then kills the process. With presses at 0 s and 2 s the app exits; with presses at
     * 0 s and 4 s the second press shows the hint again.
     */
    protected void exitApp() {
        if (MyApp.getInstance().isExitApp()) {
            new Timer().schedule(new TimerTask() {

                @Override
                public void run() {
                    try {
                        for (Activity activity : MyApp.setActivities) {
                            if (activity != null) {
                                activity.finish();
                            }
                        }
                        android.os.Process.killProcess(android.os.Process
                                .myPid());
                        System.exit(0);

                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }, 0);
        } else {
            Toast.makeText(getApplicationContext(), "再按一次退出应用", Toast.LENGTH_SHORT).show();
            MyApp.getInstance().setExitApp(true);

            final Timer resetTimer = new Timer();
            resetTimer.schedule(new TimerTask() {

                @Override
                public void run() {
                    MyApp.getInstance().setExitApp(false);
                    // Cancelling the timer from its own task ends its background thread after the
                    // reset.
                    resetTimer.cancel();
                }
            }, 3000);

        }
    }

    /**
     * Choice 0 of MConst.CHOOSE_IMAGE_ARRAY starts the camera, and choice 1 opens the album
     * picker; any other choice does nothing.
     */
    private void showImageDialog() {
        MTools.showAlertDialog(this,
                this.getString(R.string.change_user_icon),
                MConst.CHOOSE_IMAGE_ARRAY, new RespCallback() {

                    @Override
                    public void onSuccess(String choice) {
                        if (MConst.CHOOSE_IMAGE_ARRAY[0].equals(choice)) {
                            Intent intent = new Intent(
                                    MediaStore.ACTION_IMAGE_CAPTURE);
                            intent.putExtra("orientation",
                                    false);
                            // The camera writes to the photoFullName file; getCameraTempFile also
                            // stores that Uri in origUri for the camera result case.
                            intent.putExtra(MediaStore.EXTRA_OUTPUT,
                                    getCameraTempFile());
                            startActivityForResult(intent,
                                    SELECT_PICTURE_FROM_CAMERA);

                        } else if (MConst.CHOOSE_IMAGE_ARRAY[1]
                                .equals(choice)) {
                            Intent intent = new Intent(Intent.ACTION_PICK,

                                    null);
                            intent.setDataAndType(
                                    MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                                    "image/*");
                            startActivityForResult(intent,
                                    SELECT_PICTURE_FROM_ALBUM);

                        }

                    }
                });

    }


    /**
     * 原始图片存放的路径
     */
    public static String buildOriginPicturePath() {
        if (!SdCardUtils.isSdCardExist() && fileDir != null
                && fileDir.exists()) {
            return fileDir.toString() + "/images/pictures/origin/";
        } else {
            final String PICTURE_PATH = FileUtils.buildFilePath(new String[] {
                    SdCardUtils.getSdCardPath(), "becom", "images",
                    "pictures", "origin" });
            File file = new File(PICTURE_PATH);
            if (!file.exists()) {
                file.mkdirs();
            }
            return PICTURE_PATH;
        }
    }
    /**
     * 原始图片的完整文件名
     */
    public static String buildOriginPictureName(String fileName) {
        return FileUtils.buildFileName(
                new String[] { buildOriginPicturePath() }, fileName);
    }

    /**
     * Side effect: origUri now points at photoFullName, which the SELECT_PICTURE_FROM_CAMERA
     * result relies on.
     */
    private Uri getCameraTempFile() {
        origUri = Uri.fromFile(new File(photoFullName));
        return origUri;
    }

    /**
     * 拍照后裁剪
     *
     * @param data
     *            原始图片
     */
    private void startActionCrop(Uri data) {
        Intent intent = new Intent("com.becom.xsyk.ACTION_CROP");

        intent.putExtra("output", photoFullName);// 图片保存到本地的路径
        intent.putExtra("uri", data);
        intent.putExtra("outputX", 180);
        intent.putExtra("outputY", 180);
        intent.putExtra("quality", 100);// 图片质量

        startActivityForResult(intent, PICTURE_BY_CROP);

    }

}
