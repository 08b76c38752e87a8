/*
 * Downloads an APK file into a fixed folder on external storage and relays its progress, failure
 * and completion to a listener on the UI thread. startDownload stores the listener in a static
 * field and then starts the service. onHandleIntent, which IntentService calls on its worker
 * thread, hands the folder, file name and URL to ResumeBrokenTransferTool and invokes it.
 */
package com.talnetor.examinationtreasure.tools;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.os.Environment;
import android.support.annotation.Nullable;

import com.talnetor.examinationtreasure.MyApplication;

public class DownloadUpdateService extends IntentService {
    /**
     * Static so the listener set by startDownload is visible to the service instance the system
     * creates. Each event reads this field when it fires, so a later startDownload also redirects
     * events from a download already running.
     */
    private static DownloadUpdateService.OnDownloadCallback callback = null;
    private String filePath;

    public DownloadUpdateService() {
        super("ApkDownloadService");
        filePath = Environment.getExternalStorageDirectory().getAbsolutePath() + "/newWorldExam/";
    }

    public static void startDownload(Context context, DownloadUpdateService.OnDownloadCallback listener) {
        callback = listener;
        context.startService(new Intent(context, DownloadUpdateService.class));
    }

    @Override
    protected void onHandleIntent(@Nullable Intent intent) {
        new ResumeBrokenTransferTool(
                filePath,
                "et.apk",
                Constants.APK_URL,
                new ResumeBrokenTransferTool.DownloadCallback() {
                    @Override
                    public void onProgress(int p) {
                        // Each event is posted to the UI thread, so the listener can touch views
                        // whichever thread the tool reports from.
                        MyApplication.runOnUiThread(() -> callback.onProgress(p));
                    }

                    @Override
                    public void onFailed() {
                        MyApplication.runOnUiThread(callback::onFailed);
                    }

                    @Override
                    public void onComplete() {
                        MyApplication.runOnUiThread(callback::onDone);
                    }
                }
        ).invoke();
    }

    public interface OnDownloadCallback {
        void onProgress(int progress);

        void onFailed();

        void onDone();
    }
}
