package com.bc.sfpt;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.EditText;

import com.bc.sfpt.sp.MSPUtils;
import com.bc.sfpt.ui.HomeActivity;
import com.becom.xsyk.R;
import com.google.gson.Gson;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.robolectric.shadows.ShadowToast;
import org.spring.springboot.domain.UserDto;

import java.time.Duration;
import java.util.concurrent.Callable;

import stubserver.StubServer;

/** The server stand-in on the app's server_url port, and what the app's jobs wait on. */
public abstract class AppTest extends X5Test {
    protected static StubServer server;

    @BeforeClass
    public static void startServer() throws Exception {
        server = new StubServer(18080, "1.8", new byte[0]);
    }

    @AfterClass
    public static void stopServer() {
        server.stop();
    }

    @Before
    public void forgetStoredPrefs() {
        MSPUtils.mSecuritySharedPreference = null;
    }

    /** Idles the main looper until the condition holds: replies arrive from the HTTP pool's threads. */
    public static void waitFor(Callable<Boolean> condition) throws Exception {
        long end = System.currentTimeMillis() + 15000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.call()) {
                return;
            }
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out");
            }
            Thread.sleep(20);
        }
    }

    /** Waits until a toast with this text has been shown. */
    public static void waitForToast(final String text) throws Exception {
        waitFor(() -> text.equals(ShadowToast.getTextOfLatestToast()));
    }

    /** MTools.isFastDoubleClick refuses a second click within 500 ms. */
    public static void pause() throws InterruptedException {
        Thread.sleep(520);
    }

    public static void type(Activity activity, int id, String text) {
        ((EditText) activity.findViewById(id)).setText(text);
    }

    public static void click(Activity activity, int id) throws InterruptedException {
        pause();
        View view = activity.findViewById(id);
        view.performClick();
    }

    /** The page bridge named App on the home page's web view (X5 falls back to the system web view here). */
    public static HomeActivity.JavaWithJSInterface homeBridge(HomeActivity home) throws Exception {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
        return (HomeActivity.JavaWithJSInterface) shadowOf(homeWebView(home)).getJavascriptInterface("App");
    }

    public static WebView homeWebView(HomeActivity home) {
        ViewGroup parent = home.findViewById(R.id.webView1);
        return (WebView) ((com.tencent.smtt.sdk.WebView) parent.getChildAt(0)).getView();
    }

    /** An account on the server, as activation or binding makes one. */
    public static StubServer.Account account(String type, String loginName, String password, String mobile) {
        StubServer.Account account = new StubServer.Account();
        account.user_id = String.valueOf(20001 + server.accounts.size());
        account.user_type = type;
        account.login_name = loginName;
        account.password = password;
        account.mobile = mobile;
        account.user_name = "张三";
        server.accounts.put(account.user_id, account);
        return account;
    }

    /** The user the app holds after a login, as the server's login reply gives it. */
    public static void loggedIn(StubServer.Account account) {
        String json = "{\"user_id\":\"" + account.user_id + "\",\"login_name\":\"" + account.login_name
                + "\",\"user_type\":\"" + account.user_type + "\",\"mobile\":\"" + account.mobile + "\"}";
        MyApp.getInstance().setUserDto(new Gson().fromJson(json, UserDto.class));
    }
}
