package com.talnetor.examinationtreasure.wxapi;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.widget.Toast;

import com.a.a.a.b.a_2;
import com.a.a.a.d.e;
import com.a.a.a.d.f;
import com.a.a.a.d.g;
import com.a.a.a.f.b_2;
import com.a.a.a.f.c_2;
import com.a.a.a.f.d_2;
import com.talnetor.examinationtreasure.tools.KtToJavaExt;

import java.util.Arrays;

/**
 * Each incoming intent is passed to api, with this activity as the handler.
 */
public class WXEntryActivity extends Activity implements c_2 {

    private b_2 api;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        api = d_2.a(this, "YOUR_WECHAT_APP_ID", false);

        // Only the first intent is wrapped in a try. In onNewIntent an exception propagates.
        try {
            Intent intent = getIntent();
            api.a(intent, this);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Keeps getIntent returning the newest intent.
        setIntent(intent);
        api.a(intent, this);
    }

    @Override
    public void a(a_2 req) {
        // Codes other than 3 and 4 are ignored, and the activity stays open.
        switch (req.a()) {
            case 3:
                onGetMessageReq();
                break;
            case 4:
                onShowMessageReq((e.a_2) req);
                break;
            default:
                break;
        }
    }

    @Override
    public void a(com.a.a.a.b.b_2 resp) {
        Toast.makeText(this, "baseresp.getType = " + resp.a(), Toast.LENGTH_SHORT).show();
        int result = 0;
        switch (resp.a) {
            case 0:
                break;
            case -2:
                break;
            default:
                break;
        }
        Toast.makeText(this, result, Toast.LENGTH_LONG).show();
    }

    private void onGetMessageReq() {
        KtToJavaExt.getInstance().logE("go to get message invoke.");
        finish();
    }

    private void onShowMessageReq(e.a_2 showReq) {
        g wxMediaMessage = showReq.c;
        // Throws ClassCastException if the field is not an f.
        f obj = (f) wxMediaMessage.e;

        StringBuilder msg = new StringBuilder();
        msg.append("description: ").append(wxMediaMessage.c).append("\n");
        msg.append("extInfo: ").append(obj.a).append("\n");
        msg.append("filePath: ").append(obj.b);

        KtToJavaExt.getInstance().logE("\n\ntitle = " + wxMediaMessage.b + ";\n" +
                "msg = " + msg + ";\n" +
                "ThumbData = " + Arrays.toString(wxMediaMessage.d) + ";\n");

        finish();
    }
}
