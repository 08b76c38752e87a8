/*
 * Robolectric tests that drive the About screen's update checks, the APK and question-bank
 * downloads, and the splash screen's first download, all against a local backend server started
 * for each test. setUp resets the harness, starts the server, grants storage and deletes any
 * earlier zip and apk under Constants.ZIP_PATH, so a part file exists only when a test writes one
 * with writePart. A click on the update check starts a service intent that Robolectric does not
 * run by itself, so runStartedService takes that intent from the application's queue and runs the
 * service on the test thread. Each downloaded file is compared byte for byte with the same URL
 * fetched directly by fetch.
 */
package com.talnetor.examinationtreasure.view;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.app.IntentService;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.view.View;
import android.widget.TextView;

import com.talnetor.examinationtreasure.Harness;
import com.talnetor.examinationtreasure.LaunchTest;
import com.talnetor.examinationtreasure.MyApplication;
import com.talnetor.examinationtreasure.common.PromptDialog;
import com.talnetor.examinationtreasure.tools.Constants;
import com.talnetor.examinationtreasure.tools.DownloadDBService;
import com.talnetor.examinationtreasure.tools.DownloadUpdateService;
import com.talnetor.examinationtreasure.tools.ResumeBrokenTransferDBService;
import com.talnetor.examinationtreasure.wangluo.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.nio.file.Files;
import java.util.Arrays;

import backend.BackendServer;

/** About with its update checks, the APK and bank downloads, and the splash's first-grant download. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class AboutUpdateTest {
    private BackendServer server;
    private final Application app = RuntimeEnvironment.getApplication();
    private File zip;
    private File apk;
    /**
     * Set by the first openAbout so a second call in the same test skips importing the bank and
     * signing in again; JUnit builds a new instance per test, so it starts false each time.
     */
    private boolean signedIn;

    @Before
    public void setUp() throws Exception {
        Harness.reset();
        server = Harness.startServer();
        Harness.grant(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        zip = new File(Constants.ZIP_PATH, "answer_android.zip");
        apk = new File(Constants.ZIP_PATH, "et.apk");
        // Without these deletes a file left by an earlier test would look like a part download and
        // change where the services start.
        zip.delete();
        apk.delete();
    }

    @After
    public void tearDown() {
        server.stop();
    }

    @Test
    public void aboutShowsVersionsAndTheThreeUpdateStates() {
        Activity about = openAbout();
        assertEquals("软考轻松过 v1.0.0", text(about.findViewById(R.id.version_name)));
        assertEquals("v1.0.0", text(about.findViewById(R.id.database_version)));

        about.findViewById(R.id.check_update).performClick();
        // The progress view is visible while the check runs and gone once the result toast
        // arrives; waitFor polls for up to 10000 ms.
        assertEquals(View.VISIBLE, about.findViewById(R.id._progress).getVisibility());
        assertTrue(Harness.waitFor(() -> "您已是最新版本！(*/ω＼*)".equals(ShadowToast.getTextOfLatestToast()), 10000));
        assertEquals(View.GONE, about.findViewById(R.id._progress).getVisibility());

        // Update state 1 gives a PromptDialog that keeps its cancel button, and state 2, checked
        // below, one whose cancel button is gone.
        server.setAppUpdate(1, "发现新版本 1.0.1");
        Dialog optional = checkAndWaitForDialog(about);
        assertEquals("发现新版本 1.0.1", text(optional.findViewById(R.id.dialog_content)));
        optional.findViewById(R.id.dialog_cancel).performClick();
        assertFalse(optional.isShowing());

        server.setAppUpdate(2, "必须更新到 1.0.1");
        Dialog forced = checkAndWaitForDialog(about);
        assertEquals("必须更新到 1.0.1", text(forced.findViewById(R.id.dialog_content)));
        assertEquals(View.GONE, forced.findViewById(R.id.dialog_cancel).getVisibility());
    }

    @Test
    public void apkDownloadResumesAPartFileAndSendsTheInstallIntent() throws Exception {
        // The whole APK fetched here is the expected result; writePart leaves only its first half
        // on disk, so the service has to continue from that offset.
        byte[] whole = fetch(Constants.APK_URL);
        writePart(apk, whole);
        server.setAppUpdate(1, "发现新版本 1.0.1");
        Dialog dialog = checkAndWaitForDialog(openAbout());
        dialog.findViewById(R.id.dialog_confirm).performClick();
        assertEquals(View.VISIBLE, dialog.findViewById(R.id.dialog_progress).getVisibility());

        // The confirm click only started DownloadUpdateService; it runs here, and the dialog
        // closes when it is done.
        runStartedService(DownloadUpdateService.class);
        assertTrue(Harness.waitFor(() -> !dialog.isShowing(), 5000));
        assertEquals("100 %", text(dialog.findViewById(R.id.dialog_progress_text)));
        assertArrayEquals(whole, Files.readAllBytes(apk.toPath()));
        Intent install = nextViewIntent();
        // The installer gets the file through this content URI, so the intent must also carry
        // FLAG_GRANT_READ_URI_PERMISSION for the installer to open it.
        assertEquals("content://com.talnetor.examinationtreasure.wangluo.fileProvider/newWorldExam/et.apk", install.getDataString());
        assertEquals("application/vnd.android.package-archive", install.getType());
        assertTrue((install.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
    }

    @Test
    public void apkDownloadFailureShowsTheMessageAndInstallsNothing() throws Exception {
        server.setAppUpdate(2, "必须更新到 1.0.1");
        Dialog dialog = checkAndWaitForDialog(openAbout());
        dialog.findViewById(R.id.dialog_confirm).performClick();
        // The server stops after the click but before the service runs, so the download itself
        // fails.
        server.stop();

        runStartedService(DownloadUpdateService.class);
        assertTrue(Harness.waitFor(() -> "下载失败了……∠( ᐛ 」∠)＿".equals(ShadowToast.getTextOfLatestToast()), 5000));
        assertFalse(dialog.isShowing());
        // A condition that never holds just lets 300 ms pass, so an install intent sent late would
        // still be queued before the null check.
        Harness.waitFor(() -> false, 300);
        assertNull("no install intent", nextViewIntent());
    }

    @Test
    public void bankUpdateDownloadsTheZipAndTheNextCheckImportsIt() throws Exception {
        byte[] whole = fetch(Constants.DATABASE_URL);
        writePart(zip, whole);
        Activity about = openAbout();
        // The first check only completes the half zip through ResumeBrokenTransferDBService;
        // importing it needs the second check below.
        about.findViewById(R.id.check_update).performClick();
        runStartedService(ResumeBrokenTransferDBService.class);
        assertArrayEquals(whole, Files.readAllBytes(zip.toPath()));

        about.findViewById(R.id.check_update).performClick();
        // The import ends when the versionName preference reads 1.0.1, which is given up to 30000
        // ms.
        assertTrue(Harness.waitFor(() -> "1.0.1".equals(
                MyApplication.getPreferences().getString("versionName", "")), 30000));
        // A new About activity reads the bank version afresh, showing the imported v1.0.1.
        assertEquals("v1.0.1", text(openAbout().findViewById(R.id.database_version)));
    }

    @Test
    public void splashFirstGrantDownloadsTheBankWhole() throws Exception {
        byte[] whole = fetch(Constants.DATABASE_URL);
        String[] storage = {Manifest.permission.WRITE_EXTERNAL_STORAGE};
        // With storage denied the splash asks for it, with request code 2.
        shadowOf(app).denyPermissions(storage);
        Activity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        assertEquals(2, shadowOf(splash).getLastRequestedPermission().requestCode);
        // The grant comes before the result is delivered, so DownloadDBService can write when it
        // runs.
        Harness.grant(storage);
        splash.onRequestPermissionsResult(2, storage, new int[]{PackageManager.PERMISSION_GRANTED});
        runStartedService(DownloadDBService.class);
        assertTrue(Harness.waitFor(() -> "下载完毕".equals(ShadowToast.getTextOfLatestToast()), 5000));
        // No part file was written in this test, so the zip matches the whole bank from the first
        // byte.
        assertArrayEquals(whole, Files.readAllBytes(zip.toPath()));
    }

    private Activity openAbout() {
        if (!signedIn) {
            Harness.importBank();
            Harness.signIn("13800000401", 1, "网络工程师");
            signedIn = true;
        }
        // setup runs create, start and resume, and visible attaches the window so clicks and
        // dialogs work.
        return Robolectric.buildActivity(AboutView.class).setup().visible().get();
    }

    private static Dialog checkAndWaitForDialog(Activity about) {
        // The dialog shown before the click is kept so that a dialog left from an earlier check is
        // not taken for the new one.
        Dialog before = ShadowDialog.getLatestDialog();
        about.findViewById(R.id.check_update).performClick();
        assertTrue(Harness.waitFor(() -> ShadowDialog.getLatestDialog() != before
                && ShadowDialog.getLatestDialog() instanceof PromptDialog && ShadowDialog.getLatestDialog().isShowing(), 10000));
        return ShadowDialog.getLatestDialog();
    }

    /** Runs the next started service of this class as the system runs an IntentService. */
    private <T extends IntentService> void runStartedService(Class<T> cls) {
        // A one-element array lets the lambda store the intent it finds, since a captured local
        // must be effectively final.
        Intent[] started = new Intent[1];
        assertTrue(cls.getSimpleName() + " started", Harness.waitFor(() -> {
            Intent i;
            // Intents of other services are taken off the queue and dropped while searching; the
            // loop stops at the first intent for cls, and waitFor retries for up to 10000 ms if
            // none is queued yet.
            while (started[0] == null && (i = shadowOf(app).getNextStartedService()) != null) {
                if (i.getComponent().getClassName().equals(cls.getName())) started[0] = i;
            }
            return started[0] != null;
        }, 10000));
        // handleIntent calls onHandleIntent on the test thread, so the service's work is done when
        // this returns.
        Robolectric.buildIntentService(cls, started[0]).create().handleIntent().destroy();
    }

    private Intent nextViewIntent() {
        Intent i;
        // Started activities that are not ACTION_VIEW are consumed and skipped; null comes back
        // once the queue is empty.
        while ((i = shadowOf(app).getNextStartedActivity()) != null) {
            if (Intent.ACTION_VIEW.equals(i.getAction())) return i;
        }
        return null;
    }

    /** A first try that broke off. */
    private static void writePart(File file, byte[] whole) throws Exception {
        file.getParentFile().mkdirs();
        // The part holds the first half, rounded down: 1001 bytes leave 500 on disk.
        Files.write(file.toPath(), Arrays.copyOf(whole, whole.length / 2));
    }

    private static byte[] fetch(String url) throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try (InputStream in = new URL(url).openStream()) {
            for (int b; (b = in.read()) != -1; ) out.write(b);
        }
        return out.toByteArray();
    }

    private static String text(View v) {
        return ((TextView) v).getText().toString();
    }
}
