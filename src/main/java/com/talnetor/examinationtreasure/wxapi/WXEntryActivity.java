/*
 * Receives callbacks from the WeChat SDK. The intent that starts or resumes this activity goes to
 * IWXAPI.handleIntent, which dispatches requests from WeChat to onReq and results of the app's own
 * requests to onResp. Responses and the two handled request types end by finishing the activity;
 * other request types leave it open.
 */
package com.talnetor.examinationtreasure.wxapi;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.widget.Toast;

import com.tencent.mm.opensdk.constants.ConstantsAPI;
import com.tencent.mm.opensdk.modelbase.BaseReq;
import com.tencent.mm.opensdk.modelbase.BaseResp;
import com.tencent.mm.opensdk.modelmsg.ShowMessageFromWX;
import com.tencent.mm.opensdk.modelmsg.WXAppExtendObject;
import com.tencent.mm.opensdk.modelmsg.WXMediaMessage;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.IWXAPIEventHandler;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;
import com.talnetor.examinationtreasure.tools.Constants;
import com.talnetor.examinationtreasure.tools.KtToJavaExt;
import com.talnetor.examinationtreasure.wangluo.R;

import java.util.Arrays;

public class WXEntryActivity extends Activity implements IWXAPIEventHandler {

    private IWXAPI api;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The API is created with the app id before handleIntent runs and kept in a field so
        // onNewIntent can reuse it.
        api = WXAPIFactory.createWXAPI(this, Constants.WX_APP_ID, false);

        // Exceptions while handling the launch intent are only printed, and the activity stays
        // open.
        try {
            Intent intent = getIntent();
            api.handleIntent(intent, this);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // setIntent keeps getIntent in step with the newest delivery before it is dispatched. This
        // path has no try/catch.
        setIntent(intent);
        api.handleIntent(intent, this);
    }

    @Override
    public void onReq(BaseReq req) {
        // Only the get-message and show-message types are handled; any other type falls through
        // without finishing.
        switch (req.getType()) {
            case ConstantsAPI.COMMAND_GETMESSAGE_FROM_WX:
                onGetMessageReq();
                break;
            case ConstantsAPI.COMMAND_SHOWMESSAGE_FROM_WX:
                onShowMessageReq((ShowMessageFromWX.Req) req);
                break;
            default:
                break;
        }
    }

    @Override
    public void onResp(BaseResp resp) {
        Toast.makeText(this, "baseresp.getType = " + resp.getType(), Toast.LENGTH_SHORT).show();
        // The error code maps to a string resource: ERR_OK to success, ERR_USER_CANCEL to cancel,
        // and every other code to unknown.
        int result = 0;
        switch (resp.errCode) {
            case BaseResp.ErrCode.ERR_OK:
                result = R.string.errcode_success;
                break;
            case BaseResp.ErrCode.ERR_USER_CANCEL:
                result = R.string.errcode_cancel;
                break;
            default:
                result = R.string.errcode_unknown;
                break;
        }
        // This second toast is built from the resource id; the first one showed the raw response
        // type.
        Toast.makeText(this, result, Toast.LENGTH_LONG).show();
        finish();
    }

    private void onGetMessageReq() {
        KtToJavaExt.getInstance().logE("go to get message invoke.");
        finish();
    }

    private void onShowMessageReq(ShowMessageFromWX.Req showReq) {
        WXMediaMessage wxMediaMessage = showReq.message;
        // Throws ClassCastException if the field is not a WXAppExtendObject.
        WXAppExtendObject obj = (WXAppExtendObject) wxMediaMessage.mediaObject;

        StringBuilder msg = new StringBuilder();
        msg.append("description: ").append(wxMediaMessage.description).append("\n");
        msg.append("extInfo: ").append(obj.extInfo).append("\n");
        msg.append("filePath: ").append(obj.filePath);

        // thumbData is a byte array, so Arrays.toString prints its values rather than the array
        // reference.
        KtToJavaExt.getInstance().logE("\n\ntitle = " + wxMediaMessage.title + ";\n" +
                "msg = " + msg + ";\n" +
                "ThumbData = " + Arrays.toString(wxMediaMessage.thumbData) + ";\n");

        finish();
    }
}
