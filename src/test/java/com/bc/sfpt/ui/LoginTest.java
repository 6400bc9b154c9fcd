/*
 * Robolectric tests of LoginActivity against the stub server: form checks, the verification code
 * from CodeUtils, credentials saved through MSPUtils, login at start from stored values, the
 * forced change of an initial password, and quitting from home. submit fills and sends the form
 * with the code CodeUtils currently shows; prefs reads the stored values back.
 */
package com.bc.sfpt.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;

import com.bc.sfpt.AppTest;
import com.bc.sfpt.MyApp;
import com.bc.sfpt.sp.MSPUtils;
import com.bc.sfpt.utils.CodeUtils;
import com.becom.xsyk.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import stubserver.StubServer;

@RunWith(RobolectricTestRunner.class)
public class LoginTest extends AppTest {

    /**
     * Returns null for a key that was never stored and "" for one that was cleared; the tests rely
     * on both.
     */
    private static String prefs(String key) {
        return MSPUtils.getStringPrefs(key, RuntimeEnvironment.getApplication());
    }

    /**
     * The type button is clicked first: btn1 stores type "1", and btn3 is used for parents. The
     * current code is typed in lower case, so a right login proves the check accepts it in that
     * case.
     */
    private LoginActivity submit(String name, String pass, int typeButton) throws Exception {
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        login.findViewById(typeButton).performClick();
        type(login, R.id.et_username, name);
        type(login, R.id.et_password, pass);
        type(login, R.id.et_code, CodeUtils.getInstance().getCode().toLowerCase());
        click(login, R.id.option_tv);
        return login;
    }

    @Test
    public void rightLoginStoresPrefsAndOpensHome() throws Exception {
        StubServer.Account student = account("1", "S1001", "secret1", "13800000001");
        final LoginActivity login = submit("S1001", "secret1", R.id.btn1);

        // Success finishes login, opens HomeActivity and stores name, password and type. The app's
        // user must match the stub account.
        waitFor(() -> login.isFinishing());
        assertEquals(HomeActivity.class.getName(),
                shadowOf(login).getNextStartedActivity().getComponent().getClassName());
        assertEquals("S1001", prefs("prefs_UName"));
        assertEquals("secret1", prefs("prefs_PWord"));
        assertEquals("1", prefs("prefs_user_type"));
        assertEquals(student.user_id, MyApp.getInstance().getUserDto().getUser_id());
    }

    @Test
    public void wrongPasswordShowsServerMessageAndNewCode() throws Exception {
        account("2", "T2001", "secret2", "13800000002");
        LoginActivity login = submit("T2001", "wrong", R.id.btn2);
        // The code shown when the form was sent; after a failed login it must have been replaced
        // by a new one.
        String shownCode = CodeUtils.getInstance().getCode();

        waitForToast("用户名或密码错误");
        assertFalse(login.isFinishing());
        assertFalse(shownCode.equals(CodeUtils.getInstance().getCode()));
        // Null, not "", shows the password was never written.
        assertNull(prefs("prefs_PWord"));
    }

    @Test
    public void incompleteFormSendsNothing() throws Exception {
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        // The form is checked in order: name, password, empty code, wrong code. Each missing item
        // gives its own toast, and nothing is sent, so the loading view stays GONE.
        click(login, R.id.option_tv);
        assertEquals(login.getString(R.string.toast_login_input_name), ShadowToast.getTextOfLatestToast());

        type(login, R.id.et_username, "S1001");
        click(login, R.id.option_tv);
        assertEquals(login.getString(R.string.toast_login_input_pass), ShadowToast.getTextOfLatestToast());

        type(login, R.id.et_password, "secret1");
        click(login, R.id.option_tv);
        assertEquals(login.getString(R.string.toast_input_empty_code), ShadowToast.getTextOfLatestToast());

        type(login, R.id.et_code, "????");
        click(login, R.id.option_tv);
        assertEquals(login.getString(R.string.toast_login_code), ShadowToast.getTextOfLatestToast());
        assertEquals(android.view.View.GONE, login.findViewById(R.id.loading_view).getVisibility());
    }

    @Test
    public void storedNameAndPasswordLogInAtStart() throws Exception {
        account("3", "13800000003", "parent3", "13800000003");
        MSPUtils.storePrefs("prefs_UName", "13800000003", RuntimeEnvironment.getApplication());
        MSPUtils.storePrefs("prefs_PWord", "parent3", RuntimeEnvironment.getApplication());
        MSPUtils.storePrefs("prefs_user_type", "3", RuntimeEnvironment.getApplication());
        MSPUtils.mSecuritySharedPreference = null;
        pause();

        // With name, password and type already stored, the activity logs in at start and opens
        // home without any input.
        final LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        waitFor(() -> login.isFinishing());
        assertEquals(HomeActivity.class.getName(),
                shadowOf(login).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void parentWithInitialPasswordMustChangeIt() throws Exception {
        // Password "123456" counts as the initial one. The user is sent to ChangePassActivity with
        // need_store_pass false, and the password is stored as "" rather than kept.
        account("3", "13800000004", "123456", "13800000004");
        final LoginActivity login = submit("13800000004", "123456", R.id.btn3);

        waitForToast("请修改初始登录密码");
        Intent next = shadowOf(login).getNextStartedActivity();
        assertEquals(ChangePassActivity.class.getName(), next.getComponent().getClassName());
        assertFalse(next.getBooleanExtra("need_store_pass", true));
        assertEquals("", prefs("prefs_PWord"));
    }

    @Test
    public void quitClearsPrefsAndReturnsToLogin() throws Exception {
        loggedIn(account("1", "S1005", "secret5", "13800000005"));
        MSPUtils.storePrefs("prefs_UName", "S1005", RuntimeEnvironment.getApplication());
        MSPUtils.storePrefs("prefs_PWord", "secret5", RuntimeEnvironment.getApplication());
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        HomeActivity.JavaWithJSInterface app = homeBridge(home);
        pause();
        // quit asks for confirmation. After the positive button, name and password are emptied and
        // LoginActivity is started from home.
        app.quit();
        AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
        confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals("", prefs("prefs_UName"));
        assertEquals("", prefs("prefs_PWord"));
        assertEquals(LoginActivity.class.getName(),
                shadowOf(home).getNextStartedActivity().getComponent().getClassName());
    }
}
