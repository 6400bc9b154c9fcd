/*
 * Robolectric tests drive NfcSelfActivity through the JavaScript bridge of its WebView and read
 * each answer as the URL last loaded into that view. open() starts the activity with a phone extra
 * on a device that reports NFC hardware, and it must run before nfc, webView or bridge are used.
 * Every test calls it first except the last two, which test the hex helpers and IsoDepExecutor
 * directly. A card touch is an ACTION_TECH_DISCOVERED intent carrying a mock ISO-DEP tag. The test
 * then reaches the IsoDep inside the activity's bmacManager by reflection and scripts its replies
 * through ShadowIsoDep.
 */
package com.bc.sfpt.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.nfc.NfcAdapter;
import android.nfc.Tag;
import android.nfc.tech.IsoDep;
import android.nfc.tech.TagTechnology;
import android.os.Build;
import android.os.Bundle;
import android.os.Looper;
import android.view.KeyEvent;

import com.bc.sfpt.X5Test;
import com.becom.xsyk.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowIsoDep;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowNfcAdapter;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import java.io.ByteArrayInputStream;
import java.io.ObjectInputStream;
import java.security.MessageDigest;
import java.util.Base64;
import java.util.LinkedList;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

import cn.com.lanlenor.nfclib.card.IsoDepExecutor;
import cn.com.lanlenor.nfclib.error.BmacException;
import cn.com.lanlenor.nfclib.ui.widget.BmacWebView;
import cn.com.lanlenor.nfclib.util.ByteUtils;
import cn.com.lanlenor.nfclib.util.CodecUtil;

@RunWith(RobolectricTestRunner.class)
public class NfcTest extends X5Test {
    private ActivityController<NfcSelfActivity> controller;
    private NfcSelfActivity nfc;
    private BmacWebView webView;
    /**
     * open() sets all four fields again. Calling methods on bridge stands in for the page's
     * JavaScript, because it is the object the activity registered under JS_BRIDGE_NAME.
     */
    private BmacWebView.JsBridge bridge;

    private void open(String phone) {
        // A device with NFC hardware; ShadowNfcAdapter.setNfcHardwareExists(false) takes it away again.
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).setSystemFeature(PackageManager.FEATURE_NFC, true);
        // setup() takes the activity through create, start and resume and makes it visible, so its
        // views exist before findViewById runs.
        controller = Robolectric.buildActivity(NfcSelfActivity.class,
                new Intent().putExtra("phone", phone)).setup();
        nfc = controller.get();
        webView = nfc.findViewById(R.id.webView2);
        // This is whatever the activity passed to addJavascriptInterface under that name; the cast
        // fails if it is of another type.
        bridge = (BmacWebView.JsBridge) shadowOf(webView).getJavascriptInterface(BmacWebView.JS_BRIDGE_NAME);
    }

    private String lastUrl() {
        // Runs every task waiting on the main looper, so loadUrl calls posted by the bridge have
        // happened before the URL is read.
        shadowOf(Looper.getMainLooper()).idle();
        return shadowOf(webView).getLastLoadedUrl();
    }

    /** A card with ISO-DEP, as the NFC service hands it over in the intent's EXTRA_TAG. */
    private static Tag isoDepTag() {
        // Tag.createMockTag is a hidden static factory, so it is called by reflection. Its
        // arguments are the tag id, the list of technologies, one extras bundle per technology,
        // and a long set to 0.
        return ReflectionHelpers.callStaticMethod(Tag.class, "createMockTag",
                ClassParameter.from(byte[].class, new byte[] {1, 2, 3, 4}),
                ClassParameter.from(int[].class, new int[] {TagTechnology.ISO_DEP}),
                ClassParameter.from(Bundle[].class, new Bundle[] {new Bundle()}),
                ClassParameter.from(long.class, 0L));
    }

    /** Touches a card to the page and gives back the card the app then talks to. */
    private ShadowIsoDep touchCard() {
        // newIntent delivers the intent to the running activity's onNewIntent, as NFC dispatch
        // does for a card touched while the page is open.
        controller.newIntent(new Intent(NfcAdapter.ACTION_TECH_DISCOVERED).putExtra(NfcAdapter.EXTRA_TAG, isoDepTag()));
        // Both fields are read by name, so renaming bmacManager or isoDep in the activity breaks
        // this helper.
        Object manager = ReflectionHelpers.getField(nfc, "bmacManager");
        return Shadow.extract(ReflectionHelpers.<IsoDep>getField(manager, "isoDep"));
    }

    /** The next transceive throws IOException: ShadowIsoDep does so for a null entry in its queue. */
    private static void breakCard(ShadowIsoDep card) {
        // A LinkedList is used because it accepts the null element, where an ArrayDeque would
        // throw.
        LinkedList<byte[]> broken = new LinkedList<>();
        broken.add(null);
        card.setTransceiveResponseQueue(broken);
    }

    /** The card answers on IsoDepExecutor's own thread; the reply is posted back to the main thread. */
    private void assertUrlSoon(String expected) throws Exception {
        // Polls every 20 ms for up to 10 s. The assert below then reports the last URL seen if the
        // expected one never came.
        long end = System.currentTimeMillis() + 10000;
        while (!expected.equals(lastUrl()) && System.currentTimeMillis() < end) {
            Thread.sleep(20);
        }
        assertEquals(expected, lastUrl());
    }

    @Test
    public void checkNfcAnswersOnOffOrAbsent() {
        open("13800000001");
        NfcAdapter adapter = NfcAdapter.getDefaultAdapter(nfc);
        shadowOf(adapter).setEnabled(true);
        bridge.checkNFC("cb-1");
        assertEquals("javascript:callbacksExecutor('cb\\u002d1','0')", lastUrl());
        shadowOf(adapter).setEnabled(false);
        bridge.checkNFC("cb-2");
        assertEquals("javascript:callbacksExecutor('cb\\u002d2','1')", lastUrl());
        // The flag is static and nothing here sets it back, so the hardware stays absent for the
        // rest of this method; 'a' and 'b' below both get '2'.
        ShadowNfcAdapter.setNfcHardwareExists(false);
        bridge.checkNFC("cb-3");
        assertEquals("javascript:callbacksExecutor('cb\\u002d3','2')", lastUrl());

        // a second check before the first answer is posted: each answer goes to its own call
        bridge.checkNFC("a");
        bridge.checkNFC("b");
        // runOneTask runs only the first queued answer. getLastLoadedUrl is read directly because
        // lastUrl() would drain the queue and show the answer for 'b' instead.
        shadowOf(Looper.getMainLooper()).runOneTask();
        assertEquals("javascript:callbacksExecutor('a','2')", shadowOf(webView).getLastLoadedUrl());
    }

    @Test
    public void authGivesTokenWithSessionIdAfterFiveChars() throws Exception {
        open("13800000001");
        String token = bridge.auth();
        // The token is five characters, then 32 upper-case hex digits, then at least one more
        // character.
        assertTrue(token, token.matches(".{5}[0-9A-F]{32}.+"));
        // The rest is the device info encrypted with the session id (TokenGenerator's layout).
        String sessionId = token.substring(5, 37);
        // The AES key is the 16-byte MD5 digest of the id's UTF-8 bytes, so the cipher is AES-128.
        byte[] key = MessageDigest.getInstance("MD5").digest(sessionId.getBytes("UTF-8"));
        Cipher cipher = Cipher.getInstance("AES/ECB/PKCS5Padding");
        cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(key, "AES"));
        byte[] plain = cipher.doFinal(Base64.getDecoder().decode(token.substring(0, 5) + token.substring(37)));
        // The plaintext is a Java-serialized String. The part after its first '|' must equal
        // Build.MODEL; with no '|', indexOf gives -1 and the whole string is compared.
        String device = (String) new ObjectInputStream(new ByteArrayInputStream(plain)).readObject();
        assertEquals(Build.MODEL, device.substring(device.indexOf('|') + 1));
    }

    @Test
    public void registeredFunctionIsCalledOnCardTouch() {
        open("13800000001");
        bridge.registerNfc("reg-1", "onCard");
        // registerNfc first answers 'true' to its callback id. The touch then loads a call to the
        // registered function name with no arguments.
        assertEquals("javascript:callbacksExecutor('reg\\u002d1','true')", lastUrl());
        touchCard();
        assertEquals("javascript:onCard()", lastUrl());
    }

    @Test
    public void apduReplyComesBackAsHexOrNullOnFailure() throws Exception {
        open("13800000001");
        ShadowIsoDep card = touchCard();
        // The bytes 6F 0A 90 00 come back as the upper-case hex '6F0A9000'; the trailing 9000 is
        // the ISO 7816 success status word.
        card.setTransceiveResponse(new byte[] {0x6F, 0x0a, (byte) 0x90, 0x00});
        bridge.excuteApdu("00A4040000", "apdu-1");
        assertUrlSoon("javascript:callbacksExecutor('apdu\\u002d1','6F0A9000')");

        breakCard(card);
        bridge.excuteApdu("00B0000000", "apdu-2");
        // A failed exchange still answers its callback, with the text 'null' in place of hex.
        assertUrlSoon("javascript:callbacksExecutor('apdu\\u002d2','null')");
    }

    @Test
    public void noticeToastDestroyPageAndBackKey() {
        open("13800000001");
        bridge.resultNotice("1", "充值成功");
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("充值成功", ShadowToast.getTextOfLatestToast());

        // onKeyDown is called directly rather than through key dispatch. The activity answers the
        // back key by loading backEventTrigger() into the page.
        nfc.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        assertEquals("javascript:backEventTrigger()", lastUrl());

        bridge.destroyPage();
        // The looper is not idled after destroyPage, so this passes only if destroyPage calls
        // finish itself rather than posting it.
        assertTrue(nfc.isFinishing());
    }

    @Test
    public void pageUrlCarriesElevenDigitPhoneOnly() {
        open("13800000001");
        assertEquals("https://ios.lanlenor.com.cn:29100/bmac_h5/bmac/recharge_h5/readCard/readCard.jsp"
                + "?buyerId=13800000001&channel=nfc", lastUrl());
        // open() builds a second activity and moves the fields onto it. With a ten-digit phone the
        // last loaded URL is empty instead of the page address.
        open("1380000000");
        assertEquals("", lastUrl());

        // a load error shows the bundled page; with debugging off nothing is logged at debug level
        ShadowLog.clear();
        // -2 is WebViewClient.ERROR_HOST_LOOKUP. The app's client answers it by loading the
        // bundled raw page not_net.html.
        shadowOf(webView).getWebViewClient().onReceivedError(webView, -2, "offline", "https://x/");
        assertEquals("file:///android_res/raw/not_net.html", lastUrl());
        assertTrue(ShadowLog.getLogsForTag("BMAC_MyWebViewClient").isEmpty());
    }

    @Test
    public void hexRoundTripAndBadHex() {
        String apdu = "00A4040007A0000000041010";
        assertEquals(apdu, ByteUtils.toHexString(CodecUtil.hexToBytes(apdu)));
        // Lower-case input comes back upper case, so toHexString writes the letters A to F in
        // upper case.
        assertEquals("9F00FF", ByteUtils.toHexString(CodecUtil.hexToBytes("9f00ff")));
        // odd length, a letter past F
        for (String bad : new String[] {"ABC", "0G"}) {
            try {
                CodecUtil.hexToBytes(bad);
                fail(bad);
            } catch (IllegalArgumentException expected) {
            }
        }
    }

    @Test
    public void failedExchangeIsBmacException10002() {
        IsoDep isoDep = ShadowIsoDep.newInstance();
        breakCard(Shadow.extract(isoDep));
        // An IsoDepExecutor built directly with null as its second argument needs no activity.
        IsoDepExecutor executor = new IsoDepExecutor(isoDep, null);
        // '00B' has odd length. The assert shows it fails with the same BmacException code 10002
        // as the broken card, not with the IllegalArgumentException that hexToBytes throws for it.
        for (String apdu : new String[] {"00B0000000", "00B"}) {
            try {
                executor.transceive(apdu);
                fail(apdu);
            } catch (BmacException e) {
                assertEquals(10002, (int) ReflectionHelpers.getField(e, "code"));
            }
        }
    }
}
