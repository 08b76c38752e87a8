package com.talnetor.examinationtreasure;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.view.View;
import android.widget.TextView;

import com.talnetor.examinationtreasure.database.DatabaseHelper;
import com.talnetor.examinationtreasure.tools.Constants;
import com.talnetor.examinationtreasure.view.SplashActivity;
import com.talnetor.examinationtreasure.view.login.LoginViewImpl;
import com.talnetor.examinationtreasure.wangluo.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;

import backend.BackendServer;

/** The launch of a fresh install: splash, storage permission, main, login; and the first-run bank import. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class LaunchTest {
    /**
     * The one permission the launch flow asks for, reused for granting and for the results handed
     * to the activities.
     */
    private static final String[] STORAGE = {Manifest.permission.WRITE_EXTERNAL_STORAGE};
    private BackendServer server;

    @Before
    public void setUp() throws Exception {
        Harness.reset();
        server = Harness.startServer();
    }

    @After
    public void tearDown() {
        server.stop();
    }

    /**
     * Returns the first column of the first row, or -1 when the query gives no row.
     */
    public static int count(String sql) {
        Cursor c = DatabaseHelper.getInstance().getReadableDatabase().rawQuery(sql, null);
        try {
            return c.moveToFirst() ? c.getInt(0) : -1;
        } finally {
            c.close();
        }
    }

    @Test
    public void freshInstallLaunchesToLoginScreen() throws Exception {
        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setPackage(RuntimeEnvironment.getApplication().getPackageName());
        String launcherName = RuntimeEnvironment.getApplication().getPackageManager()
                .resolveActivity(launcher, 0).activityInfo.name;
        assertEquals(SplashActivity.class.getName(), launcherName);
        Activity splash = Robolectric.buildActivity(SplashActivity.class, launcher).setup().visible().get();
        // With no permission granted and no result delivered, 2.5 s pass without the splash
        // starting anything.
        assertNull("without the permission the splash waits", Harness.waitForStarted(2500));

        Harness.grant(STORAGE);
        // Robolectric shows no permission dialog, so the user's answer is handed straight to the
        // activity after the grant.
        splash.onRequestPermissionsResult(2, STORAGE, new int[]{PackageManager.PERMISSION_GRANTED});
        Intent main = Harness.waitForStarted(3000);
        assertEquals(MainActivity.class.getName(), main.getComponent().getClassName());
        assertTrue(splash.isFinishing());

        Activity mainScreen = Harness.open(main);
        Intent login = Harness.waitForStarted(3000);
        assertEquals(LoginViewImpl.class.getName(), login.getComponent().getClassName());
        // With no one logged in, the main screen sends the user to login and closes itself.
        assertTrue(mainScreen.isFinishing());

        Activity loginScreen = Harness.open(login);
        assertFalse(loginScreen.isFinishing());
        assertEquals(View.VISIBLE, loginScreen.findViewById(R.id._tourist).getVisibility());
        assertEquals(View.VISIBLE, loginScreen.findViewById(R.id._phone).getVisibility());
        assertEquals(View.VISIBLE, loginScreen.findViewById(R.id._obtain).getVisibility());
    }

    @Test
    public void firstStartAfterLoginImportsBundledBankBehindInitDialog() throws Exception {
        Harness.grant(STORAGE);
        // A logged-in user with an empty question table is the state in which the main screen
        // starts the first-run import.
        Harness.signIn("13800000031", 1, "网络工程师");
        assertEquals(0, count("SELECT COUNT(*) FROM t_question"));

        Activity main;
        Dialog init;
        // Inside this block the import can't finish, so the dialog is checked while it is
        // certainly still showing; once the block ends the import goes on.
        synchronized (server) { // holds the stand-in, so the import waits in its key exchange
            main = Robolectric.buildActivity(MainActivity.class).setup().visible().get();
            init = ShadowDialog.getLatestDialog();
            assertNotNull(init);
            assertEquals("初始化数据中，请稍后……", ((TextView) init.findViewById(R.id._title)).getText().toString());
            assertTrue(init.isShowing());
        }

        // The dialog closes when the import is done, which may take several seconds.
        assertTrue(Harness.waitFor(() -> !init.isShowing(), 15000));
        assertFalse(main.isFinishing());
        // The membership flag is filled in by a later server reply, so the test waits for it to
        // leave null before reading it.
        assertTrue(Harness.waitFor(() -> MyApplication.isVip != null, 5000));
        assertFalse("the stand-in grants no membership", MyApplication.isVip);
        assertEquals(28, count("SELECT COUNT(*) FROM t_question"));
        assertEquals(2, count("SELECT COUNT(*) FROM t_subject"));
        assertEquals(6, count("SELECT COUNT(*) FROM t_section"));
        assertEquals(2, count("SELECT COUNT(*) FROM t_year"));
        assertEquals(9, count("SELECT COUNT(*) FROM t_short"));
        // Each question that belongs to a section (section_id above 0) has one row in t_random.
        assertEquals(count("SELECT COUNT(*) FROM t_question WHERE section_id > 0"), count("SELECT COUNT(*) FROM t_random"));
        assertEquals("1.0.0", MyApplication.getPreferences().getString("versionName", ""));
        for (String image : new String[]{"q3_signal.png", "q6_stp.png", "q11_topology.png", "q11_path.png",
                "q20_dmz.png", "q28_attack.png"}) {
            // Each picture named here must exist under the storage path and be non-empty after the
            // bundled bank is unpacked.
            assertTrue(image, new File(Constants.ZIP_PATH + "answer_android/img/" + image).length() > 0);
        }
    }

    @Test
    public void deniedStorageStillLeavesSplashAndMainAsksNoMore() throws Exception {
        // No grant and no visible(): the denial alone must still move the splash on.
        Activity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        splash.onRequestPermissionsResult(2, STORAGE, new int[]{PackageManager.PERMISSION_DENIED});
        Intent main = Harness.waitForStarted(3000);
        assertEquals(MainActivity.class.getName(), main.getComponent().getClassName());
        assertTrue(splash.isFinishing());

        Activity mainScreen = Harness.open(main);
        ShadowActivity.PermissionsRequest asked = shadowOf(mainScreen).getLastRequestedPermission();
        assertNotNull(asked);
        mainScreen.onRequestPermissionsResult(2, STORAGE, new int[]{PackageManager.PERMISSION_DENIED});
        // The same request object means main asked nothing new after the denial.
        assertSame("a denial is not asked again at once", asked, shadowOf(mainScreen).getLastRequestedPermission());
        Intent login = Harness.waitForStarted(3000);
        assertEquals("nobody is logged in", LoginViewImpl.class.getName(), login.getComponent().getClassName());
        assertTrue(mainScreen.isFinishing());
    }

    @Test
    public void grantedOnAnEarlierLaunchTheSplashStillChecksForABank() {
        // The permission is already held when the splash starts, so no permission result is needed
        // before it goes on to its bank check.
        Harness.grant(STORAGE);
        Robolectric.buildActivity(SplashActivity.class).setup();
        // The splash's bank check is seen through the toast it shows, waited for up to 5 s.
        assertTrue(Harness.waitFor(() -> "开始下载".equals(ShadowToast.getTextOfLatestToast()), 5000));
    }
}
