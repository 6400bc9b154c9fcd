/*
 * Hosts a card-recharge web page inside the NFC library's web view and relays card events between
 * the page and the library. setLayout builds the page address from the "phone" extra, and initView
 * binds the web view to a BmacLibManager, loads the page and registers this activity as the
 * library's listener. When a card touches the device and an IsoDep link is available, the manager
 * is notified; data from the library is posted to the page's script, and the library can close the
 * screen or ask for a toast.
 */
package com.bc.sfpt.ui;

import android.content.Intent;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import cn.com.lanlenor.nfclib.BmacLibManager;
import cn.com.lanlenor.nfclib.callback.BmacOptCardListener;
import cn.com.lanlenor.nfclib.callback.BmacVolunteerListener;
import cn.com.lanlenor.nfclib.config.MyWebViewClient;
import cn.com.lanlenor.nfclib.ui.activity.NfcBaseActivity;
import cn.com.lanlenor.nfclib.ui.widget.BmacWebView;

import com.becom.xsyk.R;

public class NfcSelfActivity extends NfcBaseActivity implements BmacOptCardListener, BmacVolunteerListener {
    public static final String tag = "NfcSelfActivity";

    private BmacLibManager bmacManager = null;
    private BmacWebView webView = null;

    /**
     * Base page address; the student phone and a channel parameter are appended to it.
     */
    private String base_nfc_url="https://ios.lanlenor.com.cn:29100/bmac_h5/bmac/recharge_h5/readCard/readCard.jsp?buyerId=";
    /**
     * Loaded by initView; it stays empty unless a valid phone was passed.
     */
    private String url = "";

    private String studentPhone = null;

    private View backView = null;
    private TextView titleTextView = null;

    @Override
    public void setLayout() {
        setContentView(R.layout.activity_web);
        studentPhone = getIntent().getStringExtra("phone");

        // Only a non-empty 11-character phone builds the address, for example base + number +
        // "&channel=nfc"; a 10-character value leaves url empty.
        if (!TextUtils.isEmpty(studentPhone) && studentPhone.length() == 11) {
            url = base_nfc_url + studentPhone+"&channel=nfc";
        }
    }

    @Override
    public void initView() {
        titleTextView = (TextView) findViewById(R.id.title_tv);
        titleTextView.setText(R.string.card_recharge);
        backView = findViewById(R.id.title_back_tv);
        backView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                NfcSelfActivity.this.finish();
            }
        });
        webView = (BmacWebView) findViewById(R.id.webView2);
        // The manager is built and bound to the web view before the page is loaded, and the card
        // and volunteer listeners are attached right after.
        bmacManager = new BmacLibManager.Builder(this).build();
        bmacManager.setBmacBaseListener(this);
        bmacManager.registerWebView(webView);
        webView.setWebViewClient(new MyWebViewClient(this));
        webView.loadUrl(url);
        bmacManager.setBmacOptCardListener(this);
        bmacManager.setBmacVolunteerListener(this);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back goes to the manager's goBack instead of the default handling, and false is returned
        // for every key.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            bmacManager.goBack();
        }
        return false;
    }

    @Override
    public void destroyPage() {
        finish();
    }

    @Override
    public void resultNotice(String type, String msg) {
        Toast.makeText(this, msg, Toast.LENGTH_SHORT).show();
    }

    @Override
    public void onDataResult(String data) {
        // Passes data produced by the library on to the loaded page's script.
        bmacManager.postDataToJS(data);
    }

    @Override
    protected void onCardTouch(Intent intent) {
        // Reacts only when the manager confirms an IsoDep connection from the tag intent.
        if (bmacManager.isIsoDepConnect(intent)) {
            bmacManager.stickCardEvent();
        }
    }
}
