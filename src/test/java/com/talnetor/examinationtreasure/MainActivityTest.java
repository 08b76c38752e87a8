package com.talnetor.examinationtreasure;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Dialog;
import android.content.Intent;
import android.database.Cursor;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.talnetor.examinationtreasure.database.DatabaseHelper;
import com.talnetor.examinationtreasure.tools.EventBus;
import com.talnetor.examinationtreasure.view.SwitchAccountActivity;
import com.talnetor.examinationtreasure.view.alter_nickname.AlterNickViewImpl;
import com.talnetor.examinationtreasure.view.login.LoginViewImpl;
import com.talnetor.examinationtreasure.view.model.LoginModelImpl;
import com.talnetor.examinationtreasure.view.navigation.PageMe;
import com.talnetor.examinationtreasure.view.navigation.PageSimulation;
import com.talnetor.examinationtreasure.view.navigation.PageTest;
import com.talnetor.examinationtreasure.view.user.UserViewImpl;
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

import backend.BackendServer;

/** The main screen (tabs, back press) and the "me" tab's jobs: statistics, clearing them, tourist prompts, clear cache,
 * subject switch, profile, logout, nickname. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class MainActivityTest {
    private BackendServer server;
    private String userId;
    /**
     * Set by openProfile and by the nickname test; the other tests keep their main screen in
     * locals.
     */
    private MainActivity main;
    /**
     * Keeps the profile activity's lifecycle in the test's hands, so a test can close the profile
     * at a chosen moment.
     */
    private ActivityController<UserViewImpl> controller;

    @Before
    public void setUp() throws Exception {
        Harness.reset();
        server = Harness.startServer();
        Harness.grant(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // The bank is in place before any test builds MainActivity, so no first-run import dialog
        // gets in the way.
        Harness.importBank();
        // Runs whatever the import posted to the main looper before the test begins.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @After
    public void tearDown() {
        server.stop();
    }

    private static MainActivity open() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().visible().get();
        // Lets 300 ms of looper and background work pass, so the first page has loaded its data
        // before the test reads it.
        Harness.waitFor(() -> false, 300);
        return main;
    }

    private static <T extends Fragment> T page(MainActivity main, Class<T> cls) {
        // Returns the first attached fragment of that type, or null if none is attached.
        for (Fragment f : main.getSupportFragmentManager().getFragments()) if (cls.isInstance(f)) return cls.cast(f);
        return null;
    }

    private static void tab(MainActivity main, int id) {
        main.findViewById(id).performClick();
        // Gives the tab switch 200 ms to show and hide the pages.
        Harness.waitFor(() -> false, 200);
    }

    private static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    /** The "me" menu row with this tag, scrolled into view. */
    private static View row(Fragment pageMe, String tag) {
        // The RecyclerView binds only rows near the visible area, so each position is scrolled to
        // first, given 60 ms, and only then is its holder looked up; an unbound position gives a
        // null holder and is passed over.
        RecyclerView recycler = pageMe.getView().findViewById(R.id._recycler);
        for (int i = 0; i < recycler.getAdapter().getItemCount(); i++) {
            recycler.scrollToPosition(i);
            Harness.waitFor(() -> false, 60);
            RecyclerView.ViewHolder holder = recycler.findViewHolderForAdapterPosition(i);
            if (holder != null && tag.equals(text(holder.itemView, R.id.item_tag))) return holder.itemView;
        }
        // No row carries that tag.
        return null;
    }

    private static String column(String name, String userId) {
        Cursor c = DatabaseHelper.getInstance().getReadableDatabase()
                .rawQuery("SELECT " + name + " FROM t_user WHERE user_id = ?", new String[]{userId});
        c.moveToFirst();
        // A NULL column comes back as Java null, which the profile and nickname tests rely on.
        String value = c.getString(0);
        c.close();
        return value;
    }

    private static void sql(String sql, Object... args) {
        DatabaseHelper.getInstance().getWritableDatabase().execSQL(sql, args);
    }

    /** answered, correct, mock-exam points, mock exams */
    private static void counters(String userId, int... n) {
        // The values go in the order answered, correct, mock-exam points, mock exams.
        sql("UPDATE t_user SET answer_count = ?, answer_correct_count = ?, simulation_correct_count = ?,"
                + " simulation_done_count = ? WHERE user_id = ?", n[0], n[1], n[2], n[3], userId);
    }

    private static PageMe meTab(MainActivity main) {
        tab(main, R.id._me);
        return page(main, PageMe.class);
    }

    private static View dialog(String title) {
        // The root of the title's view gives access to the dialog's buttons; the title check makes
        // sure the expected dialog is the latest one.
        View content = ShadowDialog.getLatestDialog().findViewById(R.id.dialog_title).getRootView();
        assertEquals(title, text(content, R.id.dialog_title));
        return content;
    }

    @Test
    public void tabsSwitchPages() {
        Harness.signIn("13800000001", 1, "网络工程师");
        MainActivity main = open();
        // The practice page is the one shown first.
        assertTrue(page(main, PageTest.class).isVisible());
        tab(main, R.id._simulation);
        assertTrue(page(main, PageSimulation.class).isVisible() && page(main, PageTest.class).isHidden());
        tab(main, R.id._me);
        assertTrue(page(main, PageMe.class).isVisible() && page(main, PageSimulation.class).isHidden());
        tab(main, R.id._test);
        assertTrue(page(main, PageTest.class).isVisible() && page(main, PageMe.class).isHidden());
    }

    @Test
    public void secondBackPressWithinGapLeaves() throws InterruptedException {
        Harness.signIn("13800000001", 1, "网络工程师");
        MainActivity main = open();
        main.onBackPressed();
        shadowOf(Looper.getMainLooper()).idle();
        // The first press only shows the toast and leaves the screen open.
        assertEquals("再次点击退出", ShadowToast.getTextOfLatestToast());
        assertFalse(main.isFinishing());
        // a press 1.6 s later (wall clock, as the screen reads it) only says so again
        Thread.sleep(1600);
        main.onBackPressed();
        assertFalse(main.isFinishing());
        // A second press within the gap closes the screen.
        main.onBackPressed();
        assertTrue(main.isFinishing());
    }

    @Test
    public void meTabShowsStatisticsAndRefreshes() {
        String userId = Harness.signIn("13800000001", 1, "网络工程师");
        counters(userId, 9, 7, 17, 5);
        MainActivity main = open();
        PageMe page = meTab(main);
        View me = page.getView();
        assertEquals("9", text(me, R.id._record_count));
        // 7 correct of 9 answered is 77.8 percent, and the expected text reads 77, so the rate is
        // cut off rather than rounded.
        assertEquals("正确率77%", text(me, R.id._correct_rate));
        // 17 points over 5 mock exams is 3.4, shown as 3.
        assertEquals("3", text(me, R.id._fraction));
        assertEquals("累计答题5次", text(me, R.id._answered_total));
        // A user with no nickname yet reads N/A.
        assertEquals("N/A", text(me, R.id._nick));
        assertEquals("网络工程师", text(row(page, "切换科目"), R.id.item_mark));

        // event 1 reloads the summary; nothing answered reads N/A
        counters(userId, 0, 0, 0, 0);
        sql("UPDATE t_user SET nickname = 'Kim' WHERE user_id = ?", userId);
        EventBus.getInstance().postEvent(1, null, null);
        Harness.waitFor(() -> false, 100);
        // With 0 answered the rate reads N/A instead of dividing by zero.
        assertEquals("正确率N/A", text(me, R.id._correct_rate));
        // 0 points over 0 mock exams reads 0.
        assertEquals("0", text(me, R.id._fraction));
        assertEquals("Kim", text(me, R.id._nick));

        // and so does choosing the tab again
        counters(userId, 4, 1, 0, 0);
        tab(main, R.id._test);
        meTab(main);
        // Returning to the tab reloads the counters: 1 correct of 4 gives 25%.
        assertEquals("正确率25%", text(me, R.id._correct_rate));
    }

    @Test
    public void clearStatisticsZeroesCounters() {
        String userId = Harness.signIn("13800000001", 1, "网络工程师");
        counters(userId, 9, 7, 17, 5);
        View me = meTab(open()).getView();
        me.findViewById(R.id._clear_sum).performClick();
        // Cancel closes the prompt and leaves the counters as they were, 9 answered.
        dialog("确定清除做题记录吗？").findViewById(R.id._cancel).performClick();
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        assertEquals("9", column("answer_count", userId));

        me.findViewById(R.id._clear_simulation).performClick();
        // Confirming the mock-exam clear sets all four counters to zero, not only the mock-exam
        // ones, as the sum on the next lines shows.
        dialog("确定清除做题记录吗？").findViewById(R.id._confirm).performClick();
        Harness.waitFor(() -> false, 100);
        assertEquals("0", column("answer_count + answer_correct_count + simulation_correct_count + simulation_done_count", userId));
        assertEquals("0", text(me, R.id._record_count));
        assertEquals("累计答题0次", text(me, R.id._answered_total));
    }

    @Test
    public void touristGetsLoginPrompts() {
        new LoginModelImpl().loginAsTourist();
        // The tourist row is user 0; it gets a subject so the main screen can load its pages.
        sql("UPDATE t_user SET subject_id = 1, subject_name = '网络工程师' WHERE user_id = 0");
        MainActivity main = open();
        PageMe me = meTab(main);
        for (String item : new String[]{"个人资料", "会员中心", "帮助与反馈", "查看邀请码"}) {
            row(me, item).performClick();
            dialog("需要登录").findViewById(R.id._cancel).performClick();
        }
        me.getView().findViewById(R.id._card).performClick();
        dialog("需要登录").findViewById(R.id._cancel).performClick();
        me.getView().findViewById(R.id._nick).performClick();
        // Tapping the nickname as a tourist only prompts; no screen starts until the prompt is
        // confirmed.
        assertNull(shadowOf(main.getApplication()).peekNextStartedActivity());
        dialog("需要登录").findViewById(R.id._confirm).performClick();
        assertEquals(LoginViewImpl.class.getName(), Harness.waitForStarted(2000).getComponent().getClassName());
    }

    /** The pictures in Glide's disk cache. */
    private static int cachedPictures() {
        // Counts only files whose names end in .0; a missing directory counts as 0.
        File[] files = Glide.getPhotoCacheDir(RuntimeEnvironment.getApplication()).listFiles((d, n) -> n.endsWith(".0"));
        return files == null ? 0 : files.length;
    }

    @Test
    public void clearCacheEmptiesGlidesCache() {
        openProfile(); // its avatar comes from the server through Glide
        assertTrue(Harness.waitFor(() -> cachedPictures() > 0, 5000));
        // The profile is closed first, so the click goes to the "me" tab underneath.
        controller.pause().stop().destroy();
        row(page(main, PageMe.class), "清除缓存").performClick();
        assertTrue(toasted("清理完毕！"));
        assertEquals(0, cachedPictures());
    }

    @Test
    public void switchSubjectUpdatesUserAndPages() throws Exception {
        String userId = Harness.signIn("13800000004", 1, "网络工程师");
        MainActivity main = open();
        tab(main, R.id._simulation);
        View essay = page(main, PageSimulation.class).getView().findViewById(R.id._bottom);
        // The mock-exam page's bottom part is hidden for subject 1 and must appear after switching
        // to subject 2.
        assertEquals(View.GONE, essay.getVisibility());
        PageMe me = meTab(main);
        row(me, "切换科目").performClick();
        SwitchAccountActivity screen = (SwitchAccountActivity) Harness.open(Harness.waitForStarted(2000));
        RecyclerView list = screen.findViewById(R.id._recycler);
        // The list holds two subjects, the current one first and marked with the hook.
        assertTrue(Harness.waitFor(() -> list.getChildCount() == 2, 3000));
        assertEquals("网络工程师", text(list.getChildAt(0), R.id.item_content));
        assertEquals(View.VISIBLE, list.getChildAt(0).findViewById(R.id.item_hook).getVisibility());

        list.getChildAt(1).performClick();
        assertTrue(screen.isFinishing());
        Harness.waitFor(() -> essay.getVisibility() == View.VISIBLE, 3000);
        assertEquals("切换成功", ShadowToast.getTextOfLatestToast());
        // The two columns are concatenated, so subject_id 2 and the new name read as one string.
        assertEquals("2网络规划设计师", column("subject_id || subject_name", userId));
        // event 1: the "me" menu shows the new subject; event 50: the mock-exam page reloads for it
        assertEquals("网络规划设计师", text(row(me, "切换科目"), R.id.item_mark));
        assertEquals(View.VISIBLE, essay.getVisibility());
    }

    /** Signs in, then opens the profile from the "me" tab. */
    private UserViewImpl openProfile() {
        // Fills the userId and main fields that later assertions and tearDown steps rely on.
        userId = Harness.signIn("13800000002", 1, "网络工程师");
        row(meTab(main = open()), "个人资料").performClick();
        // Built from the started intent by hand rather than with Harness.open, so the controller
        // can later pause, stop and destroy the profile.
        controller = Robolectric.buildActivity(UserViewImpl.class, Harness.waitForStarted(2000)).setup().visible();
        Harness.waitFor(() -> false, 300);
        return controller.get();
    }

    private static void save(AlterNickViewImpl screen, String name) {
        ((EditText) screen.findViewById(R.id._content)).setText(name);
        // Saving goes through the toolbar menu item, as a user's tap would.
        shadowOf(screen).clickMenuItem(R.id._save);
    }

    private static boolean toasted(String text) {
        // Waits up to 5 s for that exact text to be the latest toast.
        return Harness.waitFor(() -> text.equals(ShadowToast.getTextOfLatestToast()), 5000);
    }

    @Test
    public void profileShowsServerDataAndCachesAvatar() {
        UserViewImpl profile = openProfile();
        // The avatar address is written only after the server's profile reply arrives, so the test
        // waits for it.
        assertTrue(Harness.waitFor(() -> column("face_img_url", userId) != null, 5000));
        View screen = profile.getWindow().getDecorView();
        assertEquals("用户" + userId, text(screen, R.id._nick_content));
        assertEquals("13800000002", text(screen, R.id._phone_content));
        assertEquals("用户" + userId, column("nickname", userId));
        assertTrue(column("face_img_url", userId).endsWith("/files/avatar-default.png"));
        // face_img holds the path of the avatar file saved on the device, which must not be empty.
        assertTrue(new File(column("face_img", userId)).length() > 0);
        // closing the profile refreshes the "me" tab
        controller.pause().stop().destroy();
        assertEquals("用户" + userId, text(page(main, PageMe.class).getView(), R.id._nick));
    }

    @Test
    public void logoutAfterPromptGoesToLogin() {
        UserViewImpl profile = openProfile();
        profile.findViewById(R.id._sign_out).performClick();
        dialog("确认退出登录吗？").findViewById(R.id._confirm).performClick();
        assertEquals(LoginViewImpl.class.getName(), Harness.waitForStarted(5000).getComponent().getClassName());
        assertTrue(Harness.waitFor(() -> !MyApplication.getPreferences().getBoolean("login", true), 2000));
        assertNull(server.macOf(userId));
        assertTrue(profile.isFinishing());
        // Logout closes the main screen as well as the profile.
        assertTrue(main.isFinishing());
    }

    @Test
    public void failuresAreReportedAndLogoutCanBeRetried() throws Exception {
        UserViewImpl profile = openProfile();
        // Stopped before the logout click, so the request gets no reply.
        server.stop();
        profile.findViewById(R.id._sign_out).performClick();
        dialog("确认退出登录吗？").findViewById(R.id._confirm).performClick();
        assertTrue(toasted("网络连接失败，请检查网络"));
        View signOut = profile.findViewById(R.id._sign_out);
        // After the failure the button shows its normal label again and the user stays logged in.
        assertEquals(profile.getString(R.string.signOut), text(profile.getWindow().getDecorView(), R.id._sign_out));
        assertTrue(MyApplication.getPreferences().getBoolean("login", false));
        assertFalse(profile.isFinishing());

        // loading the profile fails the same way
        Harness.open(new Intent(profile, UserViewImpl.class));
        assertTrue(toasted("请检查您的网络"));

        // the re-armed button logs out at once, without the prompt
        server = Harness.startServer();
        int dialogs = ShadowDialog.getShownDialogs().size();
        signOut.performClick();
        assertEquals(LoginViewImpl.class.getName(), Harness.waitForStarted(5000).getComponent().getClassName());
        // No new dialog was shown: the click after a failed logout skips the prompt.
        assertEquals(dialogs, ShadowDialog.getShownDialogs().size());
    }

    @Test
    public void logoutStillTellsTheMeTabAfterTheProfileIsClosed() {
        openProfile().findViewById(R.id._sign_out).performClick();
        dialog("确认退出登录吗？").findViewById(R.id._confirm).performClick();
        // Destroying the profile here, while the request is still pending, tests that the reply is
        // handled without it.
        controller.pause().stop().destroy(); // before the server's reply
        int[] told = {0};
        // Registered after the profile is gone; event 1 must still be posted exactly once when the
        // reply comes.
        EventBus.getInstance().register("logout", EventBus.getInstance().obtain(1, o -> told[0]++));
        assertTrue(Harness.waitFor(() -> told[0] == 1, 5000));
        assertFalse(MyApplication.getPreferences().getBoolean("login", true));
    }

    @Test
    public void changeNicknameFromMeTab() throws Exception {
        String userId = Harness.signIn("13800000002", 1, "网络工程师");
        TextView nick = meTab(main = open()).getView().findViewById(R.id._nick);
        nick.performClick();
        Intent intent = Harness.waitForStarted(2000);
        AlterNickViewImpl screen = (AlterNickViewImpl) Harness.open(intent);
        assertEquals("N/A", ((EditText) screen.findViewById(R.id._content)).getHint().toString());

        // A name with an apostrophe must come through unchanged in the server, the database and
        // the preferences.
        save(screen, "O'Neil");
        assertTrue(Harness.waitFor(screen::isFinishing, 5000));
        assertTrue(toasted("修改成功"));
        for (String saved : new String[]{server.nicknameOf(userId), column("nickname", userId),
                MyApplication.getPreferences().getString("nickname", "")}) assertEquals("O'Neil", saved);
        // Robolectric does not hand the result to the caller by itself, so it is passed to main
        // here to check that the tab updates.
        shadowOf(main).receiveResult(intent, shadowOf(screen).getResultCode(), shadowOf(screen).getResultIntent());
        assertEquals("O'Neil", nick.getText().toString());
    }

    @Test
    public void emptyNicknameRefusedAndFailuresReported() throws Exception {
        String userId = Harness.signIn("13800000002", 1, "网络工程师");
        meTab(open()).getView().findViewById(R.id._nick).performClick();
        AlterNickViewImpl screen = (AlterNickViewImpl) Harness.open(Harness.waitForStarted(2000));
        int dialogs = ShadowDialog.getShownDialogs().size();
        save(screen, "");
        Harness.waitFor(() -> false, 300);
        // An empty name shows no progress dialog and never reaches the server, which still has the
        // default name.
        assertEquals(dialogs, ShadowDialog.getShownDialogs().size());
        assertEquals("用户" + userId, server.nicknameOf(userId));

        // the server refuses a user it does not know
        MyApplication.getPreferences().edit().putString("userId", "424242").commit();
        save(screen, "Kim");
        Dialog progress = ShadowDialog.getLatestDialog();
        assertTrue(progress.isShowing());
        assertTrue(toasted("服务器异常，请反馈此问题"));
        assertFalse(progress.isShowing());

        // no reply at all
        MyApplication.getPreferences().edit().putString("userId", userId).commit();
        server.stop();
        save(screen, "Kim");
        progress = ShadowDialog.getLatestDialog();
        assertTrue(toasted("网络错误"));
        assertFalse(progress.isShowing());
        assertFalse(screen.isFinishing());
        // After both failures the database still holds no nickname.
        assertNull(column("nickname", userId));
    }
}
