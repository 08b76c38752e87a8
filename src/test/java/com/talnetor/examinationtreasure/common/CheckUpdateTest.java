/*
 * Tests how CheckUpdate imports the question bank, using Robolectric. setUp resets app state
 * through Harness, starts a local BackendServer and grants write-storage permission; tearDown
 * stops whatever server the field holds, so a test that stops the server must start a fresh one
 * before it ends. One test writes the bank zip into Constants.ZIP_PATH and lets MainActivity's
 * launch find and import it. The others drive checkLocalDatabaseVersionAndIsExists through stored
 * versionName values, make the import fail by stopping the server, and feed outputDatabase a
 * package with a null specialList.
 */
package com.talnetor.examinationtreasure.common;

import static com.talnetor.examinationtreasure.LaunchTest.count;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.Manifest;
import android.app.Dialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.widget.TextView;

import com.talnetor.examinationtreasure.Harness;
import com.talnetor.examinationtreasure.LaunchTest;
import com.talnetor.examinationtreasure.MainActivity;
import com.talnetor.examinationtreasure.MyApplication;
import com.talnetor.examinationtreasure.base.Model;
import com.talnetor.examinationtreasure.database.DatabaseHelper;
import com.talnetor.examinationtreasure.tools.Constants;
import com.talnetor.examinationtreasure.wangluo.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;

import backend.BackendServer;
import backend.BankService;

/** The bank update import from a zip in Constants.ZIP_PATH, and the rules the bank import rests on. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class CheckUpdateTest {
    private BackendServer server;

    @Before
    public void setUp() throws Exception {
        Harness.reset();
        server = Harness.startServer();
        Harness.grant(Manifest.permission.WRITE_EXTERNAL_STORAGE);
    }

    @After
    public void tearDown() {
        server.stop();
    }

    @Test
    public void zipInZipPathIsImportedAtNextCheckAndRemoved() throws Exception {
        Harness.importBank();
        Harness.signIn("13800000041", 1, "网络工程师");
        File zip = new File(Constants.ZIP_PATH, "answer_android.zip");
        // mkdirs is needed because Files.write does not create missing parent folders and would
        // throw NoSuchFileException.
        zip.getParentFile().mkdirs();
        Files.write(zip.toPath(), new BankService().bankZip());

        Robolectric.buildActivity(MainActivity.class).setup().visible();
        // The success toast only appears once the import has finished, so it is polled for, up to
        // 15000 ms.
        assertTrue(Harness.waitFor(() -> ShadowToast.showedToast("数据库解压成功"), 15000));
        // The progress dialog is found by its title text among every dialog shown; it must have
        // been shown and then dismissed.
        Dialog progress = ShadowDialog.getShownDialogs().stream().filter(d -> d.findViewById(R.id._title) != null
                && "数据库解压中(过程不耗流量)".equals(((TextView) d.findViewById(R.id._title)).getText().toString()))
                .findFirst().orElse(null);
        assertTrue(progress != null && !progress.isShowing());
        assertEquals(29, count("SELECT COUNT(*) FROM t_question"));
        assertEquals(1, count("SELECT COUNT(*) FROM t_question WHERE id = 29 AND title LIKE '%奈奎斯特%'"));
        // The bank fills t_random with one row for each question whose section_id is above 0.
        assertEquals(count("SELECT COUNT(*) FROM t_question WHERE section_id > 0"), count("SELECT COUNT(*) FROM t_random"));
        assertEquals("1.0.1", MyApplication.getPreferences().getString("versionName", ""));
        // After the import the zip and title.txt are deleted, but extracted pictures such as the
        // topology image stay on disk.
        assertFalse(zip.exists());
        assertFalse(new File(Constants.ZIP_PATH + "answer_android/title.txt").exists());
        assertTrue(new File(Constants.ZIP_PATH + "answer_android/img/q11_topology.png").length() > 0);
    }

    @Test
    public void bankIsUsableOnlyWhenPresentAndNotOlderThanTheApp() throws Exception {
        CheckUpdate check = CheckUpdate.getInstance();
        SharedPreferences prefs = MyApplication.getPreferences();
        // Even with versionName 1.0.0 set, a database without bank data counts as unusable.
        Harness.signIn("13800000042", 1, "网络工程师"); // the database exists, without a bank
        prefs.edit().putString("versionName", "1.0.0").commit();
        assertFalse(check.checkLocalDatabaseVersionAndIsExists());

        Harness.importBank();
        assertTrue(check.checkLocalDatabaseVersionAndIsExists()); // 100, the app's versionCode
        // "": an import that has written its questions but not yet its version
        for (String unusable : new String[]{"", "0.9.9", "1.0.5_1"}) {
            prefs.edit().putString("versionName", unusable).commit();
            // The value is passed as the assertion message, so a failure names the version that
            // was wrongly accepted.
            assertFalse(unusable, check.checkLocalDatabaseVersionAndIsExists());
        }
        // 1.0.1 is newer than the app's own version and is accepted.
        prefs.edit().putString("versionName", "1.0.1").commit();
        assertTrue(check.checkLocalDatabaseVersionAndIsExists());
    }

    @Test
    public void refusedKeyExchangeLeavesBankUnimportedAndTellsUser() throws Exception {
        Harness.signIn("13800000043", 1, "网络工程师");
        server.stop(); // the key exchange is refused

        Robolectric.buildActivity(MainActivity.class).setup().visible();
        assertTrue(Harness.waitFor(() -> ShadowToast.showedToast("解压数据库请确保网络链接！（不耗流量）"), 15000));
        assertEquals(0, count("SELECT COUNT(*) FROM t_question"));
        assertEquals(0, count("SELECT COUNT(*) FROM t_subject"));
        // versionName stays empty, so the next check still sees the bank as missing.
        assertEquals("", MyApplication.getPreferences().getString("versionName", ""));
        // The open main page is brought back, not stacked again to rerun the failing import.
        Intent main = Harness.waitForStarted(3000);
        assertEquals(MainActivity.class.getName(), main.getComponent().getClassName());
        // Only these two flags are masked out, so any other flags on the intent do not affect the
        // check.
        assertEquals(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP,
                main.getFlags() & (Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP));
        // A new server is stored in the field so that tearDown stops a running server, not the one
        // stopped above.
        server = Harness.startServer();
    }

    @Test
    public void aPackageThatFailsToImportEndsItsTransaction() {
        Harness.signIn("13800000044", 1, "网络工程师");
        // Gson builds a package whose specialList is null, which makes outputDatabase throw
        // NullPointerException.
        Model.LocalResolve noSpecials = new com.google.gson.Gson().fromJson("{\"subjectList\":[],\"titleList\":[],"
                + "\"yearList\":[],\"specialList\":null,\"versionName\":\"1.0.1\"}", Model.LocalResolve.class);
        try {
            CheckUpdate.getInstance().outputDatabase(noSpecials);
            fail();
        } catch (NullPointerException expected) {
        }
        // Even though the call threw, the writable database must no longer be inside a
        // transaction.
        assertFalse(DatabaseHelper.getInstance().getWritableDatabase().inTransaction());
    }
}
