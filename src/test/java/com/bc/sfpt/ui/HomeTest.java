/*
 * Robolectric tests of HomeActivity's bridge results, auto update, back key, pause warning and
 * crash handler. openHome logs an account in and builds the activity. answer pops the activity a
 * bridge call started and feeds RESULT_OK back. lastUrl idles the main looper first, because the
 * javascript callbacks are posted rather than run at once. The update tests replace the stub
 * server with one offering a given version and file, and fake the package signatures the update
 * checks.
 */
package com.bc.sfpt.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.os.Build;
import android.os.Environment;
import android.os.Looper;
import android.view.KeyEvent;
import android.webkit.WebView;

import com.bc.sfpt.AppTest;
import com.bc.sfpt.MyApp;
import com.bc.sfpt.sp.MSPUtils;
import com.bc.sfpt.update.AutoUpdate;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.time.Duration;
import java.util.Collections;

import stubserver.StubServer;

/** The home page's bridge results, update, back key, pause warning and crash handler. */
@RunWith(RobolectricTestRunner.class)
public class HomeTest extends AppTest {

    private HomeActivity openHome(StubServer.Account account) throws Exception {
        loggedIn(account);
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        homeBridge(home);
        pause();
        return home;
    }

    private static String lastUrl(HomeActivity home) {
        // Runs posted main-thread work first, so a callback triggered by a result is already
        // loaded.
        shadowOf(Looper.getMainLooper()).idle();
        return shadowOf(homeWebView(home)).getLastLoadedUrl();
    }

    /** The screen the bridge call opened, answered with RESULT_OK. */
    private static Intent answer(HomeActivity home, Class<?> screen, int requestCode) {
        // Checks the target screen and request code, then answers with RESULT_OK and no data. The
        // started intent is returned so callers can read its extras.
        org.robolectric.shadows.ShadowActivity.IntentForResult started =
                shadowOf(home).getNextStartedActivityForResult();
        assertEquals(screen.getName(), started.intent.getComponent().getClassName());
        assertEquals(requestCode, started.requestCode);
        shadowOf(home).receiveResult(started.intent, Activity.RESULT_OK, null);
        return started.intent;
    }

    @Test
    public void bridgeOpensScreensAndReportsTheirResultsToThePage() throws Exception {
        HomeActivity home = openHome(account("3", "13700000001", "abc12345", "13700000001"));
        HomeActivity.JavaWithJSInterface app = homeBridge(home);
        // A parent account (type "3") opens the card login page with the app version in the query.
        assertEquals("https://cardcenter.example/card-web/static/cardmanager/login.html?version=1.8", lastUrl(home));

        app.bindStudent();
        answer(home, AddStuentBindActivity.class, 9992);
        assertEquals("javascript:bindStudentSuccessed()", lastUrl(home));

        pause();
        // Of the three arguments, the checks only see the middle one, passed on as child_id.
        app.unbindStudent("张三", "20001", "20002");
        Intent unbind = answer(home, RemoveStudentBindActivity.class, 9995);
        assertEquals("20001", unbind.getStringExtra("child_id"));
        assertEquals("javascript:unbindStudentSuccessed()", lastUrl(home));

        pause();
        app.changePass();
        // From the home page, the change-password screen is asked to store the new password
        // (need_store_pass true).
        assertTrue(shadowOf(home).getNextStartedActivityForResult().intent.getBooleanExtra("need_store_pass", false));

        pause();
        // A 7-digit number is rejected with a toast and opens nothing. An 11-digit one starts the
        // recharge screen with it in "phone".
        app.cardRecharge("1370000");
        assertEquals("无效的手机号", ShadowToast.getTextOfLatestToast());
        pause();
        app.cardRecharge("13700000001");
        assertEquals("13700000001", shadowOf(home).getNextStartedActivity().getStringExtra("phone"));

        // a parent whose phone changed logs in again with it
        MSPUtils.storePrefs("prefs_PWord", "abc12345", home);
        pause();
        app.changePhone();
        answer(home, ChangePhoneActivity.class, 9993);
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(home.isFinishing());
        assertEquals("", MSPUtils.getStringPrefs("prefs_PWord", home));
    }

    @Test
    public void studentChangingPhoneIsToldOnThePage() throws Exception {
        HomeActivity home = openHome(account("1", "S4001", "abc12345", "13700000002"));
        homeBridge(home).changePhone();
        answer(home, ChangePhoneActivity.class, 9993);
        assertEquals("javascript:changePhoneSuccessed()", lastUrl(home));
        assertFalse(home.isFinishing());
    }

    /** Opens home with the server offering this version; returns the update dialog, if any. */
    private AlertDialog updateOffered(String version, byte[] apk) throws Exception {
        // A new server is started on the same port, offering this version and these file bytes.
        // Auto update is switched on, and the download path is set so the file lands at path +
        // "app.apk".
        server.stop();
        server = new StubServer(18080, version, apk);
        AutoUpdate.IS_AUTO_UPDATE = true;
        AutoUpdate.path = Environment.getExternalStorageDirectory() + "/";
        // The reset keeps a dialog from an earlier call from being returned, so null means no
        // update was offered.
        ShadowAlertDialog.reset();
        openHome(account("1", "S4002", "abc12345", "13700000003"));
        // One second of looper time plus a real 500 ms lets the background version check finish.
        // The last idle then shows the dialog it posts.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000));
        Thread.sleep(500);
        shadowOf(Looper.getMainLooper()).idle();
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    /**
     * Gives the downloaded archive the signature passed in and fixes the installed app's signature
     * to "0a0b0c". Passing that same value makes the download match the installed app.
     */
    private static void signedPackage(String path, String signature) {
        PackageManager pm = RuntimeEnvironment.getApplication().getPackageManager();
        PackageInfo archive = new PackageInfo();
        archive.packageName = "com.becom.xsyk";
        archive.signatures = new Signature[]{new Signature(signature)};
        shadowOf(pm).setPackageArchiveInfo(path, archive);
        shadowOf(pm).getInternalMutablePackageInfo("com.becom.xsyk").signatures =
                new Signature[]{new Signature("0a0b0c")};
    }

    @Test
    public void newerVersionIsDownloadedAndInstalled() throws Exception {
        // 150000 bytes; the downloaded file length must match exactly.
        byte[] apk = new byte[150000];
        final AlertDialog dialog = updateOffered("1.9", apk);
        assertNotNull(dialog);
        File file = new File(AutoUpdate.path + "app.apk");
        signedPackage(file.getAbsolutePath(), "0a0b0c");

        // from Android 7.0 on, another app may not be handed a file:// URI
        int sdk = Build.VERSION.SDK_INT;
        // SDK_INT is forced to N, so the install intent must use a file provider content URI. The
        // real value is restored once the intent has been started.
        ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", Build.VERSION_CODES.N);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitFor(() -> shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity() != null);
        ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", sdk);
        Intent install = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, install.getAction());
        assertEquals("content://com.becom.xsyk.fileProvider/external/app.apk", install.getData().toString());
        assertEquals(apk.length, file.length());
    }

    @Test
    public void updateRules() throws Exception {
        // same version: nothing is offered
        assertNull(updateOffered("1.8", new byte[10]));
        // parts compare as numbers: 1.10 is newer than 1.8
        assertNotNull(updateOffered("1.10", new byte[10]));

        // a download signed by someone else is deleted and not installed
        AlertDialog dialog = updateOffered("2.0", new byte[2000]);
        File file = new File(AutoUpdate.path + "app.apk");
        // A signature other than the installed one: the file must be deleted, a toast shown and
        // nothing started.
        signedPackage(file.getAbsolutePath(), "0d0e0f");
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitForToast("文件读取失败，请稍后再试！");
        assertFalse(file.exists());
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());

        // the server has no file to download
        updateOffered("2.1", new byte[0]).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // An empty file on the server gives a "not found" toast instead of an install.
        waitForToast("没有找到最新程序！");
    }

    @Test
    public void backKeyOnThirdPartyPageGoesBackElseTwiceEndsTheApp() throws Exception {
        HomeActivity home = openHome(account("1", "S4003", "abc12345", "13700000004"));
        WebView web = homeWebView(home);
        // Two history entries, with the current page reported as a third-party site. Back then
        // goes back in the web view (one goBack) and the key counts as handled.
        shadowOf(web).pushEntryToHistory("https://cardcenter.example/card-web/home.html");
        shadowOf(web).pushEntryToHistory("https://mapi.alipay.com/pay");
        shadowOf(web).getWebViewClient().onPageStarted(web, "https://mapi.alipay.com/pay", null);
        KeyEvent back = new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK);
        assertTrue(home.onKeyDown(KeyEvent.KEYCODE_BACK, back));
        assertEquals(1, shadowOf(web).getGoBackInvocations());

        // Back on the app's own page, the first back press shows a toast and arms the exit. The
        // 3.1 s sleep lets that arming lapse, so the next press only shows the toast again.
        shadowOf(web).getWebViewClient().onPageFinished(web, "https://cardcenter.example/card-web/home.html");
        MyApp.getInstance().setExitApp(false);
        assertTrue(home.onKeyDown(KeyEvent.KEYCODE_BACK, back));
        assertEquals("再按一次退出应用", ShadowToast.getTextOfLatestToast());
        Thread.sleep(3100);
        assertFalse(MyApp.getInstance().isExitApp());
        ShadowToast.reset();
        assertTrue(home.onKeyDown(KeyEvent.KEYCODE_BACK, back));
        assertEquals("再按一次退出应用", ShadowToast.getTextOfLatestToast());

        final boolean[] exited = {false};
        // System.exit is caught: every other permission check passes, while checkExit records the
        // call and throws, so the test JVM keeps running.
        System.setSecurityManager(new SecurityManager() {
            @Override
            public void checkPermission(java.security.Permission perm) {
            }

            @Override
            public void checkExit(int status) {
                exited[0] = true;
                throw new SecurityException("the app ends here");
            }
        });
        try {
            // A second press inside the window finishes home and calls System.exit; the call may
            // come from another thread, hence the wait.
            home.onKeyDown(KeyEvent.KEYCODE_BACK, back);
            waitFor(() -> exited[0]);
        } finally {
            // Restored in finally, so an assertion failure cannot leave the exit hook installed
            // for later tests.
            System.setSecurityManager(null);
        }
        assertTrue(home.isFinishing());
        // The exit flag lives on the shared app instance, so it is reset to keep it from leaking
        // into other tests.
        MyApp.getInstance().setExitApp(false);
    }

    @Test
    public void pauseWarnsOnlyWhenAnotherAppCoversThisOne() throws Exception {
        HomeActivity home = openHome(account("1", "S4004", "abc12345", "13700000005"));
        // The shadow process list is set to contain only this package, so the pause check reads
        // its importance from that entry.
        ActivityManager am = (ActivityManager) home.getSystemService(Context.ACTIVITY_SERVICE);
        ActivityManager.RunningAppProcessInfo process = new ActivityManager.RunningAppProcessInfo();
        process.processName = "com.becom.xsyk";
        process.importance = ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND;
        shadowOf(am).setProcesses(Collections.singletonList(process));
        ShadowToast.reset();
        home.onPause();
        Thread.sleep(300);
        // In the foreground, no toast may appear; the 300 ms sleep gives a delayed warning time to
        // show.
        assertEquals(0, ShadowToast.shownToastCount());

        process.importance = ActivityManager.RunningAppProcessInfo.IMPORTANCE_BACKGROUND;
        home.onPause();
        waitForToast("当前界面可能存在风险，建议关闭");
    }

    @Test
    public void crashIsRecordedThenHandedOn() throws Exception {
        final Throwable[] handedOn = {null};
        // The recorder is installed as default handler before start, so CrashHandler picks it up
        // as the handler to pass crashes on to.
        Thread.setDefaultUncaughtExceptionHandler((thread, ex) -> handedOn[0] = ex);
        com.bc.sfpt.utils.CrashHandler.getInstance().start(RuntimeEnvironment.getApplication());
        RuntimeException crash = new RuntimeException("boom");

        // Once start has run, the default handler is CrashHandler. It writes one log file
        // containing the message under files/crash, then hands the same exception to the recorder.
        Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), crash);
        assertEquals(crash, handedOn[0]);
        File[] logs = new File(RuntimeEnvironment.getApplication().getFilesDir(), "crash").listFiles();
        assertEquals(1, logs.length);
        assertTrue(new String(java.nio.file.Files.readAllBytes(logs[0].toPath())).contains("boom"));
    }
}
