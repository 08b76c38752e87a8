/*
 * Robolectric tests that open LoadViewWithWeb pages through rows of the main screen's "me" tab.
 * Each one checks the page title, the URL loaded into its WebView, and what the page's
 * WebViewClient does with a link taken from the HTML the BackendServer serves. setUp resets the
 * Harness and starts a new server, and tearDown stops it. openMeTab must run before clickRow,
 * because clickRow searches the activity that openMeTab stores in main. Other tests build
 * LoadViewWithWeb straight from intent extras, or drive VIPViewImpl's native plan list.
 */
package com.talnetor.examinationtreasure.view.invitation;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.TextView;

import com.talnetor.examinationtreasure.Harness;
import com.talnetor.examinationtreasure.MainActivity;
import com.talnetor.examinationtreasure.tools.EventBus;
import com.talnetor.examinationtreasure.view.navigation.PageMe;
import com.talnetor.examinationtreasure.view.vip.VIPViewImpl;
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

import java.net.URL;
import java.net.URLEncoder;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Scanner;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import backend.BackendServer;

/** The in-app web page as the "me" tab opens it (invitation, VIP centre, score query), and the native VIP plans. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class LoadViewWithWebTest {
    /**
     * Started in setUp and stopped in tearDown for every test; tests also ask it for a user's
     * invite code.
     */
    private BackendServer server;
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Every expected address is built by appending to this, e.g. base + "page/invite?userId=" +
     * userId.
     */
    private final String base = app.getString(R.string.baseUrl);
    /**
     * Set only by openMeTab; clickRow reads its fragments, so it must not run first.
     */
    private AppCompatActivity main;

    @Before
    public void setUp() throws Exception {
        // Runs before the server starts, so each test begins from the harness's reset state.
        Harness.reset();
        server = Harness.startServer();
    }

    @After
    public void tearDown() {
        server.stop();
    }

    @Test
    public void invitationCopiesTheInviteTextAndShowsTips() throws Exception {
        String userId = openMeTab("13800000301");
        clickRow("查看邀请码");
        // Waits up to 8000 ms for the activity start caused by the row click, then builds that
        // activity.
        Activity page = Harness.open(Harness.waitForStarted(8000));
        assertEquals("邀请好友", text(page.findViewById(R.id._title)));
        WebView web = page.findViewById(R.id._web);
        assertEquals(base + "page/invite?userId=" + userId, shadowOf(web).getLastLoadedUrl());

        // The question mark is escaped because href inserts this text into a regex, where a bare ?
        // would be a quantifier.
        String link = href(shadowOf(web).getLastLoadedUrl(), "user/154\\?text=");
        // A true result means the client handles the link itself; its effects are the clipboard
        // text and the tips dialog checked below.
        assertTrue(shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, link));
        ClipboardManager clip = (ClipboardManager) app.getSystemService(Context.CLIPBOARD_SERVICE);
        // The copied text joins this user's invite code from the server with the download address
        // base + "page/invite".
        assertEquals("我的邀请码：" + server.inviteCodeOf(userId) + "，注册时填写即可，下载地址：" + base + "page/invite",
                clip.getPrimaryClip().getItemAt(0).getText().toString());
        Dialog tips = ShadowDialog.getLatestDialog();
        assertTrue(tips.isShowing());
        // Pressing the confirm button must dismiss the tips dialog.
        tips.findViewById(R.id.dialog_confirm).performClick();
        assertFalse(tips.isShowing());
    }

    @Test
    public void vipCentrePaysThroughWeChatThenClosesAndPostsEvents() throws Exception {
        String userId = openMeTab("13800000302");
        List<Integer> posted = new ArrayList<>();
        EventBus bus = EventBus.getInstance();
        // Each subscriber appends its own id to posted, so the final list shows both that the
        // events fired and their order.
        bus.register("sequential", bus.<Object, Object>obtain(11, d -> posted.add(11)));
        bus.register("afternoon", bus.<Object, Object>obtain(13, d -> posted.add(13)));
        clickRow("会员中心");
        Activity page = Harness.open(Harness.waitForStarted(8000));
        assertEquals("开通VIP会员", text(page.findViewById(R.id._title)));
        WebView web = page.findViewById(R.id._web);
        assertEquals(app.getString(R.string.vipPageOfPayment) + "?userId=" + userId, shadowOf(web).getLastLoadedUrl());

        String pay = href(shadowOf(web).getLastLoadedUrl(), "weixin://wap/pay");
        assertTrue(shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, pay));
        // The pay link leaves the app as an ACTION_VIEW intent whose data is exactly the link from
        // the page.
        Intent weChat = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, weChat.getAction());
        assertEquals(pay, weChat.getDataString());
        assertFalse(page.isFinishing());
        // The page is still open right after the tap; only after 5 s of idling the main looper is
        // it finishing.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        assertTrue("the page closes 5 s later", page.isFinishing());
        // Both events arrive after the close, 11 before 13.
        assertEquals(Arrays.asList(11, 13), posted);
    }

    @Test
    public void scoreQueryLoadsTheSettingsPageForTheUser() throws Exception {
        String userId = openMeTab("13800000303");
        clickRow("成绩查询");
        Activity page = Harness.open(Harness.waitForStarted(3000));
        assertEquals("成绩查询", text(page.findViewById(R.id._title)));
        String loaded = shadowOf((WebView) page.findViewById(R.id._web)).getLastLoadedUrl();
        assertEquals(app.getString(R.string.scoreQueryPage) + "?userId=" + userId, loaded);
        // Fetches the loaded address itself to show the server rendered the page for this user,
        // whose phone number appears in the HTML.
        try (Scanner in = new Scanner(new URL(loaded).openStream(), "UTF-8")) {
            // With the "\A" delimiter the whole stream is read as a single token.
            assertTrue(in.useDelimiter("\\A").next().contains("13800000303"));
        }
    }

    @Test
    public void inviteTextWithoutALinkIsCopiedAsItIs() throws Exception {
        // Built without the "me" tab, with only the title and joinUrl extras.
        Activity page = Robolectric.buildActivity(LoadViewWithWeb.class, new Intent(app, LoadViewWithWeb.class)
                .putExtra("title", "邀请好友").putExtra("joinUrl", base + "page/invite")).setup().get();
        WebView web = page.findViewById(R.id._web);
        // The text parameter is URL-encoded; the copy is its decoded value unchanged, with no
        // download address appended.
        assertTrue(shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web,
                base + "user/154?text=" + URLEncoder.encode("我的邀请码：A1B2", "UTF-8")));
        assertEquals("我的邀请码：A1B2", ((ClipboardManager) app.getSystemService(Context.CLIPBOARD_SERVICE))
                .getPrimaryClip().getItemAt(0).getText().toString());
    }

    @Test
    public void aMissingUrlIsReportedAndClosesThePage() {
        // No joinUrl extra, so there is no address to load.
        Activity page = Robolectric.buildActivity(LoadViewWithWeb.class,
                new Intent(app, LoadViewWithWeb.class).putExtra("title", "邀请好友")).setup().get();
        assertEquals("糟糕！出现错误了！请您反馈此问题！", ShadowToast.getTextOfLatestToast());
        assertTrue(page.isFinishing());
        assertNull(shadowOf((WebView) page.findViewById(R.id._web)).getLastLoadedUrl());
    }

    @Test
    public void nativeVipPlansListTheRowsFirstCheckedWithWeChat() {
        Activity vip = Robolectric.buildActivity(VIPViewImpl.class).setup().visible().get();
        ViewGroup parent = vip.findViewById(R.id._child_view_parent);
        // More than one child means the plan rows have arrived; waits up to 8000 ms.
        assertTrue(Harness.waitFor(() -> parent.getChildCount() > 1, 8000));
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < parent.getChildCount(); i++) {
            View row = parent.getChildAt(i);
            // Only plan rows hold a _time_limit view; other children, such as the payment row, are
            // skipped.
            if (row.findViewById(R.id._time_limit) == null) continue;
            View limit = row.findViewById(R.id._time_limit);
            // Each row becomes title|limit|price|selected; a GONE limit leaves the middle field
            // empty, e.g. "季度会员||￥78.0|false".
            rows.add(text(row.findViewById(R.id._title)) + "|" + (limit.getVisibility() == View.GONE ? "" : text(limit))
                    + "|" + text(row.findViewById(R.id._money)) + "|" + (row.findViewById(R.id._select).getVisibility() == View.VISIBLE));
        }
        assertEquals(Arrays.asList("月度会员|限时特惠|￥30.0|true", "季度会员||￥78.0|false", "年度会员||￥198.0|false"), rows);
        // The price beside the open button follows the checked plan, here the first one at ￥30.0.
        assertEquals("￥30.0", text(((View) vip.findViewById(R.id._open).getParent()).findViewById(R.id._money)));
        // The last child of the list holds the payment method, whose first child shows its name.
        assertEquals("微信支付", text(((ViewGroup) parent.getChildAt(parent.getChildCount() - 1)).getChildAt(0)));

        vip.findViewById(R.id._open).performClick();
        // Clicking open starts no activity and leaves the screen open.
        assertNull("no purchase starts here", shadowOf(app).getNextStartedActivity());
        assertFalse(vip.isFinishing());
        // Tapping the background closes the plan screen.
        vip.findViewById(R.id._background_view).performClick();
        assertTrue(vip.isFinishing());
    }

    @Test
    public void nativeVipPlansClosedBeforeTheirReply() throws Exception {
        // Only created, so the plan request is still pending when destroy runs; the test passes as
        // long as nothing throws.
        org.robolectric.android.controller.ActivityController<VIPViewImpl> vip = Robolectric.buildActivity(VIPViewImpl.class).create();
        Thread.sleep(1000); // the reply waits for the main thread
        vip.destroy();
        Harness.waitFor(() -> false, 500); // and then finds no screen to fill
    }

    /** A signed-in user on the main screen's "me" tab; returns the user id. */
    private String openMeTab(String phone) {
        // Grants storage, imports the question bank and signs the phone in before MainActivity is
        // built.
        Harness.grant(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        Harness.importBank();
        String userId = Harness.signIn(phone, 1, "网络工程师");
        main = Robolectric.buildActivity(MainActivity.class).setup().visible().get();
        main.findViewById(R.id._me).performClick();
        // The condition is never true, so this only runs the loopers for 300 ms while the tab
        // fills.
        Harness.waitFor(() -> false, 300);
        return userId;
    }

    private void clickRow(String tag) {
        RecyclerView list = null;
        // Finds the PageMe fragment's RecyclerView among the main activity's fragments.
        for (Fragment f : main.getSupportFragmentManager().getFragments()) {
            if (f instanceof PageMe) list = f.getView().findViewById(R.id._recycler);
        }
        for (int i = 0; i < list.getAdapter().getItemCount(); i++) {
            // Effectively final copies, because the lambda below cannot capture the changing loop
            // variable.
            int pos = i;
            RecyclerView rv = list;
            // A RecyclerView binds only rows on screen, so each position is scrolled into view and
            // its holder waited for.
            rv.scrollToPosition(pos);
            Harness.waitFor(() -> rv.findViewHolderForAdapterPosition(pos) != null, 2000);
            View row = rv.findViewHolderForAdapterPosition(pos).itemView;
            if (tag.equals(text(row.findViewById(R.id.item_tag)))) {
                row.performClick();
                return;
            }
        }
        // Reached only when no row's tag equals the requested text.
        fail("no row " + tag);
    }

    /** The first link on the page at this address that matches, as a tap in the WebView hands it on. */
    private static String href(String page, String start) throws Exception {
        String html;
        try (Scanner in = new Scanner(new URL(page).openStream(), "UTF-8")) {
            html = in.useDelimiter("\\A").next();
        }
        Matcher m = Pattern.compile("href=\"([^\"]*" + start + "[^\"]*)\"").matcher(html);
        // Passing the HTML as the message shows the fetched page if no link matches.
        assertTrue(html, m.find());
        return m.group(1);
    }

    private static String text(View v) {
        // Throws ClassCastException if the view is not a TextView.
        return ((TextView) v).getText().toString();
    }
}
