/*
 * Robolectric tests of LoginViewImpl running against a live BackendServer. They cover requesting
 * an SMS code, the countdown, logging in with a code, with the test account or as a tourist, the
 * subject dialog, and the toast shown for each refusal. Before each test the Harness is reset, a
 * server started and ANDROID_ID set to DEVICE. The screen is opened through startFromMainScreen
 * with an observer that appends to told. A login's result is checked in three places: the server's
 * records, the shared preferences and the local t_user row.
 */
package com.talnetor.examinationtreasure.view.login;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.provider.Settings;
import android.support.v7.app.AlertDialog;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import com.google.gson.Gson;
import com.talnetor.examinationtreasure.Harness;
import com.talnetor.examinationtreasure.MainActivity;
import com.talnetor.examinationtreasure.MyApplication;
import com.talnetor.examinationtreasure.database.DatabaseHelper;
import com.talnetor.examinationtreasure.tools.Constants;
import com.talnetor.examinationtreasure.tools.HttpUtil;
import com.talnetor.examinationtreasure.wangluo.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import backend.BackendServer;
import kotlin.io.FilesKt;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class LoginViewImplTest {
    private static final String PHONE = "13800000001";
    /**
     * Login stores this id as the mac, both on the server and in the user's local row.
     */
    private static final String DEVICE = "a1b2c3d4e5f60718";
    private BackendServer server;
    /**
     * One entry per observer call; staying empty means the screen never reported a result.
     */
    private final List<Boolean> told = new ArrayList<>();

    @Before
    public void setUp() throws Exception {
        Harness.reset();
        server = Harness.startServer();
        // Set again before every test because serverReplies clears it partway through.
        setAndroidId(DEVICE);
    }

    /** The device's ANDROID_ID, which a phone always has and the host starts without. */
    private static void setAndroidId(String id) {
        Settings.Secure.putString(RuntimeEnvironment.getApplication().getContentResolver(), Settings.Secure.ANDROID_ID, id);
    }

    @After
    public void tearDown() {
        server.stop();
    }

    /** Opens the login screen as its callers do, with an observer that records what it is told. */
    private LoginViewImpl open(boolean fromMainScreen) throws Exception {
        // fromMainScreen decides whether the tourist button shows: GONE for true, VISIBLE for
        // false.
        LoginViewImpl.startFromMainScreen(RuntimeEnvironment.getApplication(), told::add, fromMainScreen);
        return (LoginViewImpl) Harness.open(Harness.waitForStarted(3000));
    }

    private static void type(LoginViewImpl a, int id, String text) {
        ((EditText) a.findViewById(id)).setText(text);
    }

    private static String text(LoginViewImpl a, int id) {
        // The obtain and login controls are Buttons, so their labels are read through this cast.
        return ((Button) a.findViewById(id)).getText().toString();
    }

    private static boolean toasted(String text) {
        // Polls up to 5000 ms until the latest toast shows exactly this text.
        return Harness.waitFor(() -> text.equals(ShadowToast.getTextOfLatestToast()), 5000);
    }

    /** Requests the SMS code and waits for the stand-in's reply to reach the screen. */
    private void requestCode(LoginViewImpl a, String phone) {
        type(a, R.id._phone, phone);
        a.findViewById(R.id._obtain).performClick();
        // Both conditions are required: the server has issued a code, and the spinner is hidden
        // because the reply reached the screen.
        assertTrue(Harness.waitFor(() -> server.authCodeOf(phone) != null
                && a.findViewById(R.id._obtain_progress).getVisibility() == View.GONE, 5000));
    }

    private static AlertDialog subjectDialog() {
        // Waits for an AlertDialog, the subject choice, to be showing.
        assertTrue(Harness.waitFor(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog
                && ShadowDialog.getLatestDialog().isShowing(), 5000));
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    private static String[] userRow(String userId) {
        Cursor c = DatabaseHelper.getInstance().getReadableDatabase().rawQuery(
                "SELECT subject_id, subject_name, mac, nickname, face_img FROM t_user WHERE user_id = ?", new String[]{userId});
        try {
            // Fields come back in query order (subject_id, subject_name, mac, nickname, face_img
            // at indices 0–4), or null when the user has no row.
            return c.moveToFirst() ? new String[]{c.getString(0), c.getString(1), c.getString(2), c.getString(3),
                    c.getString(4)} : null;
        } finally {
            c.close();
        }
    }

    private static void assertMainOpened(LoginViewImpl a) {
        // A successful login starts MainActivity and finishes the login screen.
        Intent next = Harness.waitForStarted(3000);
        assertNotNull(next);
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(a.isFinishing());
    }

    @Test
    public void requestCode_showsLoadingThenCountsDownFromThirty() throws Exception {
        LoginViewImpl a = open(true);
        List<String> shown = new ArrayList<>();
        Button obtain = a.findViewById(R.id._obtain);
        // Records every label the obtain button shows, in order, for the countdown checks below.
        obtain.addTextChangedListener(new TextWatcher() {
            public void beforeTextChanged(CharSequence s, int st, int c, int af) {
            }

            public void onTextChanged(CharSequence s, int st, int b, int c) {
            }

            public void afterTextChanged(Editable s) {
                shown.add(s.toString());
            }
        });
        type(a, R.id._phone, PHONE);
        obtain.performClick();
        // On click the label is cleared at once and the spinner shown until the server replies.
        assertEquals("", obtain.getText().toString());
        assertEquals(View.VISIBLE, a.findViewById(R.id._obtain_progress).getVisibility());

        // The countdown has ended when the button shows its obtain label again; waits up to 10 s.
        assertTrue(Harness.waitFor(() -> shown.contains(a.getString(R.string.obtain)), 10000));
        // Index 0 is the cleared label and index i shows (31 − i)秒, so index 1 is 30秒, index 30 is
        // 1秒, and index 31 the obtain label makes 32 entries.
        assertEquals("30秒", shown.get(1));
        assertEquals("1秒", shown.get(30));
        assertEquals(32, shown.size());
        assertEquals(View.GONE, a.findViewById(R.id._obtain_progress).getVisibility());
        assertNotNull(server.authCodeOf(PHONE));
    }

    @Test
    public void leavingBeforeTheCodeArrives_endsQuietly() throws Exception {
        LoginViewImpl.startFromMainScreen(RuntimeEnvironment.getApplication(), told::add, true);
        ActivityController<LoginViewImpl> c = Robolectric.buildActivity(LoginViewImpl.class, Harness.waitForStarted(3000)).setup();
        type(c.get(), R.id._phone, PHONE);
        c.get().findViewById(R.id._obtain).performClick();
        // Pausing and stopping leaves the screen in the background while the code request is still
        // pending.
        c.pause().stop();
        // Polls every 20 ms, at most 500 times (10 s), until the server has issued the code.
        for (int i = 0; i < 500 && server.authCodeOf(PHONE) == null; i++) Thread.sleep(20);
        Thread.sleep(500); // the reply waits for the main thread
        c.destroy();
        Harness.waitFor(() -> false, 500); // and then finds no screen to count down on
    }

    @Test
    public void codeLogin_withInvitationCode_choosesSubject_opensMain_tellsObserver() throws Exception {
        // Creates a second user through a direct request whose JSON reply carries userId; that
        // user's invite code is typed below.
        String inviter = new Gson().fromJson(HttpUtil.syncRequest(
                HttpUtil.addArgs("mobile", "13900000009", "mac", "other"), "android/102"), Map.class)
                .get("userId").toString();
        FilesKt.deleteRecursively(new File(Constants.ZIP_PATH)); // a fresh install: no bank import has made it
        LoginViewImpl a = open(true);
        // Hidden because the screen was opened from the main screen.
        assertEquals(View.GONE, a.findViewById(R.id._tourist).getVisibility());
        requestCode(a, PHONE);
        type(a, R.id._captcha, server.authCodeOf(PHONE));
        type(a, R.id._invitation, server.inviteCodeOf(inviter));
        a.findViewById(R.id._login).performClick();

        AlertDialog dialog = subjectDialog();
        // The dialog cannot be cancelled and starts with its first subject checked.
        assertFalse(shadowOf((Dialog) dialog).isCancelable());
        assertEquals(0, dialog.getListView().getCheckedItemPosition());
        // Choosing position 1 gives subject_id "2", named 网络规划设计师, as the row checks below show.
        dialog.getListView().performItemClick(null, 1, 1);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        assertMainOpened(a);

        String userId = server.userIdOf(PHONE);
        // The server links the new user to the owner of the invite code.
        assertEquals(inviter, server.inviterOf(userId));
        SharedPreferences prefs = MyApplication.getPreferences();
        assertTrue(prefs.getBoolean("login", false));
        assertEquals(userId, prefs.getString("userId", ""));
        assertEquals(DEVICE, prefs.getString("androidId", ""));
        String[] row = userRow(userId);
        assertEquals("2", row[0]);
        assertEquals("网络规划设计师", row[1]);
        assertEquals(DEVICE, row[2]);
        assertEquals(DEVICE, server.macOf(userId));
        // the profile synced at login: nickname, avatar, and membership (never granted by the server)
        assertEquals(server.nicknameOf(userId), row[3]);
        // The avatar path stored in face_img points at a non-empty file.
        assertTrue(new File(row[4]).length() > 0);
        assertEquals(Boolean.FALSE, MyApplication.isVip);
        // The observer is called exactly once, with true.
        assertEquals(Collections.singletonList(true), told);
    }

    @Test
    public void testAccountCode_logsInWithoutSmsCode() throws Exception {
        LoginViewImpl a = open(true);
        // This value logs in with no phone number and no requested code; the server records the
        // user under 123456789 as both phone and mac.
        type(a, R.id._captcha, "123456+-+-");
        a.findViewById(R.id._login).performClick();
        // Accepting the default first subject stores 网络工程师.
        subjectDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        assertMainOpened(a);

        String userId = server.userIdOf("123456789");
        assertEquals("123456789", server.macOf(userId));
        assertTrue(MyApplication.getPreferences().getBoolean("login", false));
        assertEquals(userId, MyApplication.getPreferences().getString("userId", ""));
        assertEquals("网络工程师", userRow(userId)[1]);
        assertEquals(Collections.singletonList(true), told);
    }

    @Test
    public void tourist_isOfferedOnlyOutsideMain_andEntersWithChosenSubject() throws Exception {
        // Opened with fromMainScreen false, so the tourist button is offered.
        LoginViewImpl a = open(false);
        View tourist = a.findViewById(R.id._tourist);
        assertEquals(View.VISIBLE, tourist.getVisibility());
        tourist.performClick();
        subjectDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        assertMainOpened(a);

        SharedPreferences prefs = MyApplication.getPreferences();
        // The default true proves login is stored as false; the tourist uses userId "000000" and
        // subject id "1".
        assertFalse(prefs.getBoolean("login", true));
        assertTrue(prefs.getBoolean("isTourist", false));
        assertEquals("000000", prefs.getString("userId", ""));
        assertEquals("1", userRow("000000")[0]);
    }

    @Test
    public void codeChecks_showTheirMessages() throws Exception {
        LoginViewImpl a = open(true);
        // a short phone number is refused without asking the server
        type(a, R.id._phone, "1380000000");
        // A 10-digit number is refused on the device: the server holds no code for it afterwards.
        a.findViewById(R.id._obtain).performClick();
        assertTrue(toasted("请输入正确手机号。"));
        // After the refusal the button keeps its obtain label and no countdown runs.
        assertEquals(a.getString(R.string.obtain), text(a, R.id._obtain));
        assertNull(server.authCodeOf("1380000000"));
        // a code typed before any was requested
        type(a, R.id._captcha, "1234");
        a.findViewById(R.id._login).performClick();
        assertTrue(toasted("请输入手机号并获取验证码"));
        assertEquals(a.getString(R.string.login), text(a, R.id._login));

        requestCode(a, PHONE);
        // Prefixing "0" makes a code that cannot equal the one the server issued.
        type(a, R.id._captcha, "0" + server.authCodeOf(PHONE));
        a.findViewById(R.id._login).performClick();
        assertTrue(toasted("请输入正确验证码"));
        // An empty code goes on to the server, and this test expects the network failure toast.
        type(a, R.id._captcha, "");
        a.findViewById(R.id._login).performClick();
        assertTrue(toasted("网络连接失败，请检查网络"));
        // No attempt above created a user, set the login flag or called the observer.
        assertNull(server.userIdOf(PHONE));
        assertFalse(MyApplication.getPreferences().getBoolean("login", false));
        assertEquals(a.getString(R.string.login), text(a, R.id._login));
        assertTrue(told.isEmpty());
    }

    @Test
    public void serverReplies_showTheirMessages() throws Exception {
        // the phone is logged in on another device
        HttpUtil.syncRequest(HttpUtil.addArgs("mobile", PHONE, "mac", "another-device"), "android/102");
        LoginViewImpl a = open(true);
        type(a, R.id._phone, PHONE);
        a.findViewById(R.id._obtain).performClick();
        assertTrue(toasted("已在其他手机登录，请先注销"));
        assertEquals(a.getString(R.string.obtain), text(a, R.id._obtain));

        // a device without an ANDROID_ID: the server refuses the login with status 1
        setAndroidId(null);
        requestCode(a, "13800000002");
        type(a, R.id._captcha, server.authCodeOf("13800000002"));
        a.findViewById(R.id._login).performClick();
        assertTrue(toasted("服务器状态异常，请稍后重试"));
        assertNull(server.userIdOf("13800000002"));

        // no server: neither the login nor a new code goes through
        setAndroidId(DEVICE);
        requestCode(a, "13800000003");
        type(a, R.id._captcha, server.authCodeOf("13800000003"));
        // Waits up to 10 s for the obtain button to show its label again, so the later click on it
        // is made with the countdown over.
        assertTrue(Harness.waitFor(() -> a.getString(R.string.obtain).equals(text(a, R.id._obtain)), 10000));
        // Stopped after the code is typed, so both requests below find no server.
        server.stop();
        a.findViewById(R.id._login).performClick();
        assertTrue(toasted("网络连接失败，请检查网络"));
        a.findViewById(R.id._obtain).performClick();
        // The code request's failure text differs from the login's in the added word 您.
        assertTrue(toasted("网络连接失败，请检查您的网络"));
        assertEquals(a.getString(R.string.obtain), text(a, R.id._obtain));
        assertFalse(MyApplication.getPreferences().getBoolean("login", false));
        assertTrue(told.isEmpty());
        // Started again so that tearDown has a running server to stop, as in every other test.
        server = Harness.startServer();
    }
}
