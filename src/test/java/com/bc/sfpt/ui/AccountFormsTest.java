/*
 * Drives each account screen as a user would, against the StubServer that AppTest starts. Fields
 * are typed, list dialogs picked, and a verification code requested, with the code the server
 * recorded typed back in. Each test submits through submitAndFinish, then checks the server's
 * account objects, stored preferences or the user MyApp holds. Accounts that must exist first are
 * added straight to the server with AppTest.account, and loggedIn sets the user the app would hold
 * after login.
 */
package com.bc.sfpt.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.widget.TextView;

import com.bc.sfpt.AppTest;
import com.bc.sfpt.MyApp;
import com.bc.sfpt.sp.MSPUtils;
import com.becom.xsyk.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;

import stubserver.StubServer;

/** Each account form does its whole job against the server stand-in. */
@RunWith(RobolectricTestRunner.class)
public class AccountFormsTest extends AppTest {

    /**
     * item is the zero-based row of the latest alert dialog, which the click is expected to have
     * opened. click first sleeps past the 500 ms throttle in MTools.isFastDoubleClick.
     */
    private static void choose(Activity activity, int id, int item) throws Exception {
        click(activity, id);
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(item);
    }

    /** "Get code": the countdown starts on the button and the server sends a code to the phone. */
    private static String requestCode(Activity activity, String phone) throws Exception {
        // After the sent toast, the main looper advances one second so the countdown has ticked.
        // The button must then show the countdown text and refuse clicks. The returned code is the
        // one the server recorded for that phone.
        click(activity, R.id.get_code_view);
        waitForToast("验证码已发送");
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        TextView button = activity.findViewById(R.id.get_code_view);
        assertTrue(button.getText().toString().endsWith(activity.getString(R.string.send_validate_code_time)));
        assertFalse(button.isClickable());
        return server.lastCode(phone);
    }

    private static void submitAndFinish(final Activity activity, String message) throws Exception {
        click(activity, R.id.option_tv);
        // The form finishes only after the server reply is handled on the main thread, so waitFor
        // keeps idling the looper. Only the latest toast is compared, so it must come from the
        // successful submit.
        waitFor(() -> activity.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        assertEquals(message, ShadowToast.getTextOfLatestToast());
    }

    /**
     * Both passwords match and are 8 characters long, inside the 6 to 16 that MTools.isPasswLength
     * accepts.
     */
    private static void fillActivation(Activity activity, int cardType, String cardNumber, String phone) throws Exception {
        choose(activity, R.id.card_type, cardType);
        type(activity, R.id.card_number, cardNumber);
        type(activity, R.id.et_password1, "abc12345");
        type(activity, R.id.et_password2, "abc12345");
        type(activity, R.id.name, "李四");
        type(activity, R.id.phone, phone);
        type(activity, R.id.email, "li@school.cn");
    }

    @Test
    public void studentActivationMakesAnAccount() throws Exception {
        Activity activity = Robolectric.buildActivity(ActivateStudentActivity.class).setup().get();
        // The number passes MTools.isRealIdCard: its check character is X and its birth date,
        // 1949-12-31, is in the past.
        fillActivation(activity, 0, "11010519491231002X", "13900000001");
        String code = requestCode(activity, "13900000001");

        // Submitting before the code is typed must only prompt for it and keep the form open.
        click(activity, R.id.option_tv);
        assertEquals(activity.getString(R.string.toast_input_code), ShadowToast.getTextOfLatestToast());
        assertFalse(activity.isFinishing());

        type(activity, R.id.code, code);
        submitAndFinish(activity, "激活成功，请使用证件号码登录");
        // Card-type row 0 ends up stored as card_type "1"; the teacher test below sees row 1
        // stored as "2".
        StubServer.Account account = server.find("1", "11010519491231002X");
        assertEquals("abc12345", account.password);
        assertEquals("1", account.card_type);
    }

    @Test
    public void teacherActivationMakesAnAccount() throws Exception {
        Activity activity = Robolectric.buildActivity(ActivateTeacherActivity.class).setup().get();
        fillActivation(activity, 1, "E12345678", "13900000002");
        type(activity, R.id.code, requestCode(activity, "13900000002"));
        submitAndFinish(activity, "激活成功，请使用证件号码登录");
        assertEquals("2", server.find("2", "E12345678").card_type);
    }

    @Test
    public void parentActivationBindsTheStudent() throws Exception {
        StubServer.Account student = account("1", "G123456", "abc12345", "13900000009");
        // card_id and user_name are set to match what the parent types below for the child.
        student.card_id = "G123456";
        student.user_name = "王小明";
        Activity activity = Robolectric.buildActivity(ActivatePartentActivity.class).setup().get();
        type(activity, R.id.phone, "13900000003");
        type(activity, R.id.partent_name, "王大明");
        type(activity, R.id.et_password1, "abc12345");
        type(activity, R.id.et_password2, "abc12345");
        type(activity, R.id.email, "wang@school.cn");
        choose(activity, R.id.card_type, 2);
        type(activity, R.id.card_number, "G123456");
        type(activity, R.id.name, "王小明");
        choose(activity, R.id.relative, 0);
        type(activity, R.id.code, requestCode(activity, "13900000003"));
        submitAndFinish(activity, "激活成功，请使用手机号登录");

        // The parent is found by type "3" and its phone number, and the binding is checked on the
        // student's side.
        StubServer.Account parent = server.find("3", "13900000003");
        assertEquals("王大明", parent.user_name);
        assertTrue(student.bound.contains(parent.user_id));
    }

    @Test
    public void forgottenPasswordIsReset() throws Exception {
        // account returns the very object the server stores, so a server-side reset shows up on it
        // directly.
        StubServer.Account account = account("1", "S3001", "old12345", "13900000004");
        Activity activity = Robolectric.buildActivity(ForgetPassActivity.class).setup().get();
        choose(activity, R.id.card_type, 0);
        type(activity, R.id.phone, "13900000004");
        type(activity, R.id.et_password1, "new12345");
        type(activity, R.id.et_password2, "new12345");
        type(activity, R.id.code, requestCode(activity, "13900000004"));
        submitAndFinish(activity, "密码已重置");
        assertEquals("new12345", account.password);
    }

    @Test
    public void changedPasswordIsStored() throws Exception {
        StubServer.Account account = account("3", "13900000005", "old12345", "13900000005");
        loggedIn(account);
        ActivityController<ChangePassActivity> screen = Robolectric.buildActivity(ChangePassActivity.class,
                new Intent().putExtra("need_store_pass", true)).setup();
        Activity activity = screen.get();
        type(activity, R.id.et_password, "old12345");
        type(activity, R.id.et_password1, "new12345");
        type(activity, R.id.et_password2, "new12345");
        submitAndFinish(activity, "密码修改成功");
        assertEquals("new12345", account.password);
        assertEquals("new12345", MSPUtils.getStringPrefs("prefs_PWord", RuntimeEnvironment.getApplication()));
        assertEquals("new12345", MyApp.getInstance().getUserDto().getParent_password());
        // a destroyed screen is no longer held for the app's exit
        assertTrue(MyApp.setActivities.contains(activity));
        // Destroying through the controller runs the activity's teardown, which must remove it
        // from MyApp.setActivities.
        screen.destroy();
        assertFalse(MyApp.setActivities.contains(activity));
    }

    @Test
    public void changedPhoneIsStoredOnTheUser() throws Exception {
        StubServer.Account account = account("1", "S3003", "old12345", "13900000006");
        loggedIn(account);
        Activity activity = Robolectric.buildActivity(ChangePhoneActivity.class).setup().get();
        type(activity, R.id.new_phone, "13900000016");
        // The code is requested for the new number, not the old one, and the held user's mobile
        // must follow the change.
        type(activity, R.id.code, requestCode(activity, "13900000016"));
        submitAndFinish(activity, "手机号修改成功");
        assertEquals("13900000016", account.mobile);
        assertEquals("13900000016", MyApp.getInstance().getUserDto().getMobile());
    }

    @Test
    public void studentBindsAParent() throws Exception {
        StubServer.Account student = account("1", "S3004", "abc12345", "13900000007");
        loggedIn(student);
        Activity activity = Robolectric.buildActivity(AddStuentBindActivity.class).setup().get();
        type(activity, R.id.phone, "13900000017");
        type(activity, R.id.partent_name, "赵大");
        choose(activity, R.id.relative, 1);
        type(activity, R.id.code, requestCode(activity, "13900000017"));
        submitAndFinish(activity, "绑定成功");

        StubServer.Account parent = server.find("3", "13900000017");
        // Binding creates a parent account that did not exist before, and the test expects it to
        // receive the password 123456.
        assertEquals("123456", parent.password);
        assertTrue(student.bound.contains(parent.user_id));
    }

    @Test
    public void parentRemovesABinding() throws Exception {
        StubServer.Account student = account("1", "S3005", "abc12345", "13900000008");
        StubServer.Account parent = account("3", "13900000018", "abc12345", "13900000018");
        // The binding is set on both accounts before the screen opens, and the extras pass the ids
        // the screen works with.
        student.bound.add(parent.user_id);
        parent.bound.add(student.user_id);
        loggedIn(parent);
        Activity activity = Robolectric.buildActivity(RemoveStudentBindActivity.class, new Intent()
                .putExtra("child_id", student.user_id).putExtra("child_name", "张三")
                .putExtra("parent_id", parent.user_id)).setup().get();
        type(activity, R.id.code, requestCode(activity, "13900000018"));
        submitAndFinish(activity, "解除绑定成功");
        // Only the student's side of the binding is checked after removal.
        assertFalse(student.bound.contains(parent.user_id));
    }
}
