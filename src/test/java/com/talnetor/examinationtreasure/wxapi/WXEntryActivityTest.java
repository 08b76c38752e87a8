/*
 * Checks how WXEntryActivity handles messages delivered the way the WeChat SDK delivers them.
 * fromWeChat writes a request or response into a Bundle and lets MMessageActV2.send start the
 * activity by package name. It then checks that the resolved entry is an alias targeting
 * WXEntryActivity and builds that activity from the Intent. The test feeds it a GetMessageFromWX
 * request, a ShowMessageFromWX request with logging switched on, and a successful and a refused
 * PayResp. Each time it checks that the activity finishes and what it logs or toasts.
 */
package com.talnetor.examinationtreasure.wxapi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Bundle;

import com.talnetor.examinationtreasure.Harness;
import com.talnetor.examinationtreasure.tools.LogUtils;
import com.tencent.mm.opensdk.channel.MMessageActV2;
import com.tencent.mm.opensdk.constants.ConstantsAPI;
import com.tencent.mm.opensdk.modelmsg.GetMessageFromWX;
import com.tencent.mm.opensdk.modelmsg.ShowMessageFromWX;
import com.tencent.mm.opensdk.modelmsg.WXAppExtendObject;
import com.tencent.mm.opensdk.modelmsg.WXMediaMessage;
import com.tencent.mm.opensdk.modelpay.PayResp;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

import backend.BackendServer;

/** WeChat hands the entry activity its requests and responses; the test plays WeChat with the SDK's own classes. */
@RunWith(RobolectricTestRunner.class)
public class WXEntryActivityTest {
    /**
     * Only started in setUp and stopped in tearDown; no step of the test reads it.
     */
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

    /** Sends the request or response bundle to this app's entry activity as WeChat does, and opens what arrives. */
    private static Activity fromWeChat(Bundle message) throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        message.putString(ConstantsAPI.Token.WX_TOKEN_KEY, ConstantsAPI.Token.WX_TOKEN_VALUE_MSG);
        MMessageActV2.Args args = new MMessageActV2.Args();
        args.targetPkgName = app.getPackageName(); // WeChat calls <package>.wxapi.WXEntryActivity
        args.content = "weixin://sendreq?appid=";
        args.bundle = message;
        // send reports whether the SDK could start the target; the Intent it started is then taken
        // from Harness.
        assertTrue(MMessageActV2.send(app, args));
        Intent intent = Harness.waitForStarted(2000);
        assertNotNull(intent);
        // ActivityInfo.targetActivity is filled only for an activity-alias, so this checks that
        // the package's wxapi entry is a manifest alias pointing at WXEntryActivity.
        ActivityInfo entry = app.getPackageManager().resolveActivity(intent, 0).activityInfo;
        assertEquals(WXEntryActivity.class.getName(), entry.targetActivity);
        // Each message gets a new activity built from its Intent; setup runs create through
        // resume, so the message is handled in that pass.
        return Robolectric.buildActivity(WXEntryActivity.class, intent).setup().get();
    }

    @Test
    public void requestsFinishAndShowMessageIsLogged_responsesShowTheirResultAndFinish() throws Exception {
        Bundle get = new Bundle();
        new GetMessageFromWX.Req().toBundle(get);
        assertTrue(fromWeChat(get).isFinishing());

        java.lang.reflect.Field log = LogUtils.class.getDeclaredField("log"); // the app's logging switch
        log.setAccessible(true);
        // The field is static, so null stands for the object; while it is true, the show-message
        // details below reach the log.
        log.set(null, true);

        WXMediaMessage message = new WXMediaMessage(new WXAppExtendObject("ext-info", "/sdcard/a.txt"));
        message.title = "题库分享";
        message.description = "一道好题";
        ShowMessageFromWX.Req show = new ShowMessageFromWX.Req();
        show.message = message;
        Bundle shown = new Bundle();
        show.toBundle(shown);
        assertTrue(fromWeChat(shown).isFinishing());
        // All four fields must appear in one and the same log entry, not spread over several.
        assertTrue(ShadowLog.getLogs().stream().anyMatch(l -> l.msg.contains("title = 题库分享")
                && l.msg.contains("description: 一道好题") && l.msg.contains("extInfo: ext-info")
                && l.msg.contains("filePath: /sdcard/a.txt")));

        PayResp pay = new PayResp();
        // errCode 0 is success in the SDK's response codes; the activity toasts the response type
        // and then the result text.
        pay.errCode = 0;
        Bundle resp = new Bundle();
        pay.toBundle(resp);
        assertTrue(fromWeChat(resp).isFinishing());
        // showedToast searches every toast shown so far, while getTextOfLatestToast reads only the
        // last, so the type toast comes before the result toast.
        assertTrue(ShadowToast.showedToast("baseresp.getType = " + ConstantsAPI.COMMAND_PAY_BY_WX));
        assertEquals("操作成功", ShadowToast.getTextOfLatestToast());

        pay.errCode = -4; // refused
        // The same Bundle is written again, and toBundle overwrites the errCode key set by the
        // first write.
        pay.toBundle(resp);
        assertTrue(fromWeChat(resp).isFinishing());
        assertEquals("操作失败", ShadowToast.getTextOfLatestToast());
    }
}
