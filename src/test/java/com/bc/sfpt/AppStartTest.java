/*
 * Starts the app the way the launcher does, under Robolectric with native graphics so screens
 * render to real pixels. It checks that start-up set up MyApp and the login form, then saves the
 * login screen as a PNG. An optional system property drives a full login and saves the home screen
 * too. A second test marks the application debuggable and expects the DebuggerUtils check to kill
 * the process.
 */
package com.bc.sfpt;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Process;
import android.view.View;
import android.widget.ImageView;
import android.widget.RadioGroup;


import com.bc.sfpt.ui.HomeActivity;
import com.bc.sfpt.ui.LoginActivity;
import com.bc.sfpt.utils.CodeUtils;
import com.bc.sfpt.utils.DebuggerUtils;
import com.becom.xsyk.R;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowProcess;

import java.io.File;
import java.io.FileOutputStream;
import java.net.ServerSocket;

import stubserver.StubServer;

/** The start command: the app from the manifest's launcher intent, its screen written to target/login.png. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class AppStartTest extends X5Test {
    /**
     * Stays null when another process already held port 18080, so stopServer leaves that server
     * running.
     */
    private static StubServer server;

    @BeforeClass
    public static void startServerWhenPortFree() throws Exception {
        // A throwaway socket tests whether 18080 is free. It is closed explicitly before
        // StubServer binds the same port, because try-with-resources would close it only after the
        // block. A BindException means a server is already listening, and the test then talks to
        // that one.
        try (ServerSocket probe = new ServerSocket(18080)) {
            probe.close();
            server = new StubServer(18080, "1.8", new byte[0]);
        } catch (java.net.BindException running) {
            server = null;
        }
    }

    @AfterClass
    public static void stopServer() {
        if (server != null) {
            server.stop();
        }
    }

    @Test
    public void launcherIntentStartsLoginUnderMyApp() throws Exception {
        Intent launch = RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage("com.becom.xsyk");
        assertEquals(LoginActivity.class.getName(), launch.getComponent().getClassName());

        // setup drives the activity through creation, resume and visibility, so the checks below
        // see a laid-out screen.
        final Activity login = Robolectric.buildActivity(LoginActivity.class, launch).setup().get();
        assertNotNull(MyApp.getInstance());
        assertNotNull(MyApp.getInstance().getMasterDataService());
        assertNotNull(MyApp.getInstance().getUserDto());
        // A normal start must not reach the process-kill path that debuggableReleaseBuildIsEnded
        // triggers on purpose.
        assertFalse(ShadowProcess.wasKilled(Process.myPid()));

        assertEquals(View.VISIBLE, login.findViewById(R.id.content_layout).getVisibility());
        assertEquals(3, ((RadioGroup) login.findViewById(R.id.radio_group)).getChildCount());
        assertEquals(R.id.btn1, ((RadioGroup) login.findViewById(R.id.radio_group)).getCheckedRadioButtonId());
        assertNotNull(((ImageView) login.findViewById(R.id.iv_code)).getDrawable());

        // The class qualifiers give a 360x640 dp screen at xhdpi, which is 720x1280 pixels.
        writeScreen(login, "target/login.png");

        // -Dlogin=NAME,PASSWORD,TYPE logs in as a person would and writes the home screen too
        String account = System.getProperty("login");
        if (account != null) {
            String[] parts = account.split(",");
            // parts[2] is the account type 1 to 3 and picks btn1, btn2 or btn3, so TYPE 2 clicks
            // btn2. Fewer than three parts, or a type outside 1 to 3, throws.
            login.findViewById(new int[]{R.id.btn1, R.id.btn2, R.id.btn3}[Integer.parseInt(parts[2]) - 1]).performClick();
            AppTest.type(login, R.id.et_username, parts[0]);
            AppTest.type(login, R.id.et_password, parts[1]);
            // The code is taken from CodeUtils, which the code image is drawn from, so no one has
            // to read the image.
            AppTest.type(login, R.id.et_code, CodeUtils.getInstance().getCode());
            AppTest.click(login, R.id.option_tv);
            // Login replies arrive on other threads, so waitFor idles the main looper until the
            // login screen finishes. The intent it started then opens the home screen.
            AppTest.waitFor(() -> login.isFinishing());
            Intent home = Shadows.shadowOf(login).getNextStartedActivity();
            writeScreen(Robolectric.buildActivity(HomeActivity.class, home).setup().get(), "target/home.png");
        }
    }

    private static void writeScreen(Activity activity, String path) throws Exception {
        View screen = activity.getWindow().getDecorView();
        // Native graphics mode, set on the class, is what makes draw render real pixels into this
        // bitmap.
        Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
        screen.draw(new Canvas(bitmap));
        File png = new File(path);
        try (FileOutputStream out = new FileOutputStream(png)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        assertTrue(png.length() > 0);
    }

    @Test
    public void debuggableReleaseBuildIsEnded() {
        // ShadowProcess records the kill, so the test can assert it afterwards.
        RuntimeEnvironment.getApplication().getApplicationInfo().flags |= ApplicationInfo.FLAG_DEBUGGABLE;
        DebuggerUtils.checkDebuggableInNotDebugModel(RuntimeEnvironment.getApplication());
        assertTrue(ShadowProcess.wasKilled(Process.myPid()));
    }
}
