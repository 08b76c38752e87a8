/*
 * Drives the simulation tab of the main screen under Robolectric, against the BackendServer and
 * the imported question bank. Most tests sign a user in through Harness and open MainActivity with
 * openTab. They then click the tab's _top, _mid or _bottom button and check what follows: the
 * Intent that is started, the HTML loaded in the analysis screen, a toast, or counts written to
 * the app's SQLite database. Purchases are granted on the server before openTab is called. Some
 * tests overwrite shared state directly, such as the static MyApplication.isVip and the login and
 * isTourist preferences.
 */
package com.talnetor.examinationtreasure.view.navigation;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.webkit.WebView;
import android.widget.CheckBox;
import android.widget.TextView;

import com.talnetor.examinationtreasure.Harness;
import com.talnetor.examinationtreasure.MainActivity;
import com.talnetor.examinationtreasure.MyApplication;
import com.talnetor.examinationtreasure.database.DatabaseHelper;
import com.talnetor.examinationtreasure.view.SwitchAccountActivity;
import com.talnetor.examinationtreasure.view.TempSequential;
import com.talnetor.examinationtreasure.view.invitation.LoadViewWithWeb;
import com.talnetor.examinationtreasure.view.login.LoginViewImpl;
import com.talnetor.examinationtreasure.view.simulation.ExamQuestionsAnalysisViewImpl;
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

import java.time.Duration;

import backend.BackendServer;

/** The mock-exam tab: year list, morning paper, case analysis, essay, reload on a subject switch. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class PageSimulationTest {
    /**
     * Returned by Harness.startServer in setUp and stopped in tearDown; tests call grantPurchase
     * on it to record bought papers.
     */
    private BackendServer server;
    /**
     * Set by openTab or directly by a test; it stays null in the analysis-only test, which never
     * builds MainActivity, and tearDown checks for that.
     */
    private ActivityController<MainActivity> main;

    @Before
    public void setUp() throws Exception {
        // Runs before each test in this order: reset, server, bank import, then the storage
        // permission; the assertions below rely on the bank holding a 2018 and a 2019 paper.
        Harness.reset();
        server = Harness.startServer();
        Harness.importBank();
        Harness.grant(Manifest.permission.WRITE_EXTERNAL_STORAGE);
    }

    @After
    public void tearDown() {
        // Pause, stop and destroy take the activity back through its lifecycle in that order, and
        // this happens before the server is stopped.
        if (main != null) main.pause().stop().destroy();
        server.stop();
    }

    /** Opens the main screen, lets its start-up (membership, bank update) finish, then selects the tab. */
    private View openTab() {
        // setup() takes the activity through create, start and resume, and visible() attaches its
        // window so its views are laid out and can be clicked.
        main = Robolectric.buildActivity(MainActivity.class).setup().visible();
        // Both conditions must hold before the tab is selected: isVip has left null, the value the
        // analysis test treats as unknown status, and the latest toast is exactly the
        // database-unzip message.
        Harness.waitFor(() -> MyApplication.isVip != null
                && "数据库解压成功".equals(ShadowToast.getTextOfLatestToast()), 10000);
        // The fragment's view is not returned by this click; it is found afterwards by scanning
        // the fragment manager.
        main.get().findViewById(R.id._simulation).performClick();
        // A one-element array lets the lambda below store the view, because a lambda may only
        // capture effectively final locals.
        View[] root = new View[1];
        Harness.waitFor(() -> {
            for (Fragment f : main.get().getSupportFragmentManager().getFragments())
                if (f instanceof PageSimulation && f.getView() != null) root[0] = f.getView();
            // The tab counts as ready only once its year RecyclerView has at least one child,
            // meaning the year list has been bound and laid out.
            return root[0] != null && ((RecyclerView) root[0].findViewById(R.id._recycler)).getChildCount() > 0;
        }, 5000);
        return root[0];
    }

    /**
     * Returns the Intent started within 3000 ms of the click; the missing-user test shows that
     * waitForStarted gives null when nothing starts.
     */
    private static Intent click(View tab, int id) {
        tab.findViewById(id).performClick();
        return Harness.waitForStarted(3000);
    }

    private static String toastAfter(View tab, int id) {
        tab.findViewById(id).performClick();
        // Running the pending main-looper tasks first lets the work posted by the click, including
        // its toast, finish before the toast is read.
        shadowOf(Looper.getMainLooper()).idle();
        // If the click shows no toast, this returns an earlier one, such as the start-up message,
        // so callers compare the exact text.
        return ShadowToast.getTextOfLatestToast();
    }

    /** The HTML of the analysis screen's first page. */
    private static String firstPage(Activity analysis) {
        // Child 0 is the first page view the ViewPager laid out; the case-analysis test asserts
        // that its adapter has a single page.
        ViewPager pager = analysis.findViewById(R.id._pager);
        WebView web = pager.getChildAt(0).findViewById(R.id._web);
        // Only content passed through loadDataWithBaseURL is seen here, and the shadow keeps only
        // the last such call.
        return shadowOf(web).getLastLoadDataWithBaseURL().data;
    }

    private static Activity openAnalysis(boolean showExplain, boolean notExists) throws Exception {
        // Starts the analysis screen straight from the application context, bypassing the tab,
        // with the title the tab's _mid button sends for 2019; the caller chooses showExplain and
        // notExists itself.
        ExamQuestionsAnalysisViewImpl.start(RuntimeEnvironment.getApplication(), 1, 2, "2019下午案例分析", showExplain, notExists);
        // The started Intent is opened as a live activity without first checking that one was
        // started.
        return Harness.open(Harness.waitForStarted(3000));
    }

    @Test
    public void yearListIsNewestFirstAndPaidItemsComeFromTheServer() {
        // The second argument is 1 here, with _bottom GONE, and 2 in the essay test, where _bottom
        // is visible.
        String userId = Harness.signIn("13800000001", 1, "网络工程师");
        // 10012 follows BackendServer.paidItems: subject 1 × 10000 + (year index 0 + 1) × 10 +
        // afternoon half 1 + 1, that is, the first year name of subject 1, afternoon.
        server.grantPurchase(userId, 10012, "2024-04-01 09:00:00", "2025-04-01 09:00:00"); // 2018下午
        View tab = openTab();
        RecyclerView years = tab.findViewById(R.id._recycler);
        CheckBox newest = (CheckBox) years.getChildAt(0);
        CheckBox older = (CheckBox) years.getChildAt(1);
        assertEquals(2, years.getChildCount());
        assertEquals("2019", newest.getText().toString());
        assertTrue(newest.isChecked());
        assertEquals("2018", older.getText().toString());
        assertFalse(older.isChecked());
        assertEquals(View.GONE, tab.findViewById(R.id._bottom).getVisibility()); // grade 中级

        // With 2019 still selected, the button asks for yearId 2, which was not bought, so
        // showExplain is false.
        Intent locked = click(tab, R.id._mid);
        assertEquals(2, locked.getIntExtra("yearId", 0));
        assertFalse(locked.getBooleanExtra("showExplain", true));

        // Selecting 2018 moves the check mark, so only one row is checked at a time; the
        // always-false wait below only lets 300 ms pass.
        older.performClick();
        Harness.waitFor(() -> false, 300);
        assertTrue(((CheckBox) years.getChildAt(1)).isChecked());
        assertFalse(((CheckBox) years.getChildAt(0)).isChecked());
        Intent bought = click(tab, R.id._mid);
        assertEquals(ExamQuestionsAnalysisViewImpl.class.getName(), bought.getComponent().getClassName());
        // yearId 1 is 2018, the year of the 10012 purchase, so this time the explanation is
        // requested.
        assertEquals(1, bought.getIntExtra("yearId", 0));
        assertEquals("2018下午案例分析", bought.getStringExtra("title"));
        assertTrue(bought.getBooleanExtra("showExplain", false));
    }

    @Test
    public void morningPaperOpensTheYearAndSubmittingAddsToTheSimulationCounts() throws Exception {
        String userId = Harness.signIn("13800000002", 1, "网络工程师");
        View tab = openTab();
        Intent next = click(tab, R.id._top);
        assertEquals(TempSequential.class.getName(), next.getComponent().getClassName());
        TempSequential paper = (TempSequential) Harness.open(next);
        assertEquals("2019上午综合知识", paper.getSupportActionBar().getTitle().toString());
        ViewPager pager = paper.findViewById(R.id.seq_pager);
        assertEquals(4, pager.getAdapter().getCount());

        // A ViewPager holds views only for pages near the current one, so the HDLC page is
        // searched for among its children; if it is not there, first stays null and the click
        // below throws.
        RecyclerView first = null;
        for (int i = 0; i < pager.getChildCount(); i++) {
            TextView title = pager.getChildAt(i).findViewById(R.id.page_title);
            if (title.getText().toString().contains("HDLC")) first = (RecyclerView) pager.getChildAt(i);
        }
        first.findViewHolderForAdapterPosition(2).itemView.performClick(); // B, the right answer
        Harness.waitFor(() -> false, 300);
        // a year paper not bought, for a non-member: the pay prompt in place of the explanation
        TextView explain = first.findViewById(R.id.foot_details);
        assertEquals(paper.getString(R.string.payToGetVIP), explain.getText().toString());

        // clickMenuItem takes the item's id, so 1 is the menu item id, not a position.
        shadowOf(paper).clickMenuItem(1); // 交卷
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // counts[0] holds simulation_done_count and counts[1] holds simulation_correct_count; an
        // array lets the lambda write them.
        int[] counts = new int[2];
        // The row is re-read until the done count is above zero or 3000 ms pass;
        // try-with-resources closes each cursor.
        Harness.waitFor(() -> {
            try (Cursor c = DatabaseHelper.getInstance().getReadableDatabase().rawQuery(
                    "SELECT simulation_done_count, simulation_correct_count FROM t_user WHERE user_id = ?", new String[]{userId})) {
                c.moveToFirst();
                counts[0] = c.getInt(0);
                counts[1] = c.getInt(1);
            }
            return counts[0] > 0;
        }, 3000);
        // One question was answered and it was the right one, so both counts are 1.
        assertArrayEquals(new int[]{1, 1}, counts);
    }

    @Test
    public void caseAnalysisOfAPaperNotBoughtOffersVipAndClosesAfterPaying() throws Exception {
        Harness.signIn("13800000003", 1, "网络工程师");
        View tab = openTab();
        Intent next = click(tab, R.id._mid);
        // type 1 is the case-analysis kind; the essay button sends 2.
        assertEquals(1, next.getIntExtra("type", 0));
        assertFalse(next.getBooleanExtra("notExists", true));
        Activity analysis = Harness.open(next);
        assertEquals("2019下午案例分析", ((TextView) analysis.findViewById(R.id._title)).getText().toString());
        // One page, whose HTML holds the question text and, in place of the explanation, a link to
        // the payment page; the answer text must be absent.
        assertEquals(1, ((ViewPager) analysis.findViewById(R.id._pager)).getAdapter().getCount());
        String html = firstPage(analysis);
        String vip = analysis.getString(R.string.vipPageOfPayment);
        assertTrue(html.contains("某学校无线网络采用AC+瘦AP架构"));
        assertTrue(html.contains("解析内容,仅限VIP会员查看<a href=\"" + vip + "\">"));
        assertFalse(html.contains("瘦AP不能独立工作"));

        ViewPager pager = analysis.findViewById(R.id._pager);
        WebView web = pager.getChildAt(0).findViewById(R.id._web);
        // Calling the WebViewClient directly stands in for a tap on the VIP link, which must start
        // LoadViewWithWeb with that URL as joinUrl.
        shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, vip);
        Intent payPage = Harness.waitForStarted(3000);
        assertEquals(LoadViewWithWeb.class.getName(), payPage.getComponent().getClassName());
        assertEquals(vip, payPage.getStringExtra("joinUrl"));
        Activity vipPage = Harness.open(payPage);
        WebView payWeb = vipPage.findViewById(R.id._web);
        // After a WeChat pay URL is handed to the pay page's client, six seconds of main-looper
        // time are run, so tasks posted with delays inside that span execute before the check.
        shadowOf(payWeb).getWebViewClient().shouldOverrideUrlLoading(payWeb, "weixin://wap/pay?prepayid=1");
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(6));
        assertTrue(analysis.isFinishing()); // event 13
    }

    @Test
    public void analysisIsShownToMembersAndGatedForUnknownStatusAndTourists() throws Exception {
        Harness.signIn("13800000004", 1, "网络工程师");
        // isVip is a static field set straight, with no membership on the server; the same
        // signed-in user then sees three states in turn.
        MyApplication.isVip = true;
        assertTrue(firstPage(openAnalysis(false, false)).contains("瘦AP不能独立工作"));

        // With status unknown, the page shows the network-error text instead of the answer.
        MyApplication.isVip = null;
        String unknown = firstPage(openAnalysis(false, false));
        assertTrue(unknown.contains(RuntimeEnvironment.getApplication().getString(R.string.networkError)));
        assertFalse(unknown.contains("瘦AP不能独立工作"));

        // commit() writes synchronously, so the flag is in place before the next screen reads it;
        // isVip is still null, yet the login prompt replaces the network-error text.
        MyApplication.getPreferences().edit().putBoolean("isTourist", true).commit();
        // showExplain is true here, and the explanation is still gated for a tourist.
        Activity analysis = openAnalysis(true, false);
        assertTrue(firstPage(analysis).contains("请您登陆后查看解析<a href=\"http://user.login.go\">"));
        WebView web = ((ViewPager) analysis.findViewById(R.id._pager)).getChildAt(0).findViewById(R.id._web);
        // The URL carries a trailing slash that the link lacks, and the client still routes it to
        // LoginViewImpl.
        shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, "http://user.login.go/");
        assertEquals(LoginViewImpl.class.getName(), Harness.waitForStarted(3000).getComponent().getClassName());
    }

    @Test
    public void essayShowsOnlyTheQuestionsForTheSeniorGrade() throws Exception {
        // Grade 2 with the planning-designer subject, under which the _bottom essay button is
        // visible.
        Harness.signIn("13800000005", 2, "网络规划设计师");
        View tab = openTab();
        assertEquals(View.VISIBLE, tab.findViewById(R.id._bottom).getVisibility());
        Intent next = click(tab, R.id._bottom);
        assertEquals(2, next.getIntExtra("type", 0));
        assertEquals("2019下午论文", next.getStringExtra("title"));
        // Checking for no 解析 at all rules out both the explanation and the VIP and login prompts,
        // whose texts contain that word.
        String html = firstPage(Harness.open(next));
        assertTrue(html.contains("论网络规划中的需求分析"));
        assertFalse(html.contains("解析"));
    }

    @Test
    public void subjectSwitchReloadsTheYearsAndForgetsThePaidItems() throws Exception {
        String userId = Harness.signIn("13800000006", 1, "网络工程师");
        // 10022 = 1 × 10000 + (1 + 1) × 10 + 1 + 1: subject 1, second year name, afternoon, which
        // is 2019下午.
        server.grantPurchase(userId, 10022, "2024-04-01 09:00:00", "2025-04-01 09:00:00"); // 2019下午 of subject 1
        View tab = openTab();
        assertTrue(click(tab, R.id._mid).getBooleanExtra("showExplain", false));

        // The switcher is started from the main activity with the argument 1, and its list is
        // waited for until both subject rows exist.
        SwitchAccountActivity.start(main.get(), 1);
        Activity switcher = Harness.open(Harness.waitForStarted(3000));
        RecyclerView subjects = switcher.findViewById(R.id._recycler);
        Harness.waitFor(() -> subjects.getChildCount() == 2, 3000);
        // Only the row whose item_content reads 网络规划设计师 is clicked.
        for (int i = 0; i < subjects.getChildCount(); i++) {
            View row = subjects.getChildAt(i);
            if ("网络规划设计师".equals(((TextView) row.findViewById(R.id.item_content)).getText().toString()))
                row.performClick();
        }
        // paidItems builds item ids from the subject id, so for the new subject no id equals 10022
        // and the purchase no longer counts.
        assertFalse(click(tab, R.id._mid).getBooleanExtra("showExplain", true)); // event 12

        // The grade-dependent button is waited for separately, as it may turn visible later than
        // the paid items are dropped.
        Harness.waitFor(() -> tab.findViewById(R.id._bottom).getVisibility() == View.VISIBLE, 3000);
        assertEquals(View.VISIBLE, tab.findViewById(R.id._bottom).getVisibility()); // event 50: grade 高级
        assertEquals("2019下午论文", click(tab, R.id._bottom).getStringExtra("title"));
    }

    @Test
    public void missingUserRowShowsAnErrorAndNoValidYear() {
        // Marks a non-tourist user with id 424242 as logged in without any sign-in having run for
        // that id.
        MyApplication.getPreferences().edit().putBoolean("login", true).putBoolean("isTourist", false)
                .putString("userId", "424242").commit();
        // This is the same start-up as openTab, but without waiting for year rows, since none load
        // here.
        main = Robolectric.buildActivity(MainActivity.class).setup().visible();
        Harness.waitFor(() -> MyApplication.isVip != null
                && "数据库解压成功".equals(ShadowToast.getTextOfLatestToast()), 10000);
        main.get().findViewById(R.id._simulation).performClick();
        Harness.waitFor(() -> "未知错误，请您重启app或至用户反馈处反馈".equals(ShadowToast.getTextOfLatestToast()), 3000);
        assertEquals("未知错误，请您重启app或至用户反馈处反馈", ShadowToast.getTextOfLatestToast());
        View tab = null;
        // The fragment is found directly, because openTab would wait for rows that never come.
        for (Fragment f : main.get().getSupportFragmentManager().getFragments())
            if (f instanceof PageSimulation) tab = f.getView();
        assertEquals("选择无效@(￣-￣)@", toastAfter(tab, R.id._top));
        // The invalid choice ends at the toast; no activity starts within 300 ms.
        assertNull(Harness.waitForStarted(300));
    }

    @Test
    public void yearOrTypeWithoutQuestionsShowsAMessage() {
        Harness.signIn("13800000007", 1, "网络工程师");
        View tab = openTab();
        // a newer bank dropped the 2019 papers while the list still shows that year
        DatabaseHelper.getInstance().getWritableDatabase().execSQL("DELETE FROM t_question WHERE year_id = 2");
        // Both tables lose the year-2 (2019) rows after the tab has already listed that year.
        DatabaseHelper.getInstance().getWritableDatabase().execSQL("DELETE FROM t_short WHERE year_id = 2");
        // Each button shows its own message for an empty year, and neither starts an activity.
        assertEquals("所选年份暂无题目", toastAfter(tab, R.id._top));
        assertEquals("所选科目/年份，暂无题目", toastAfter(tab, R.id._mid));
        assertNull(Harness.waitForStarted(300));
    }
}
