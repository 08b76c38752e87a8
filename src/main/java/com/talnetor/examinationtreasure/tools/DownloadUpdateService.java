package com.talnetor.examinationtreasure.tools;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.os.Environment;
import android.support.annotation.Nullable;

import com.talnetor.examinationtreasure.MyApplication;

public class DownloadUpdateService extends IntentService {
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
                "http://downloads.example/et.apk",
                new ResumeBrokenTransferTool.DownloadCallback() {
                    @Override
                    public void onProgress(int p) {
                        MyApplication.a(() -> callback.onProgress(p));
                    }

                    @Override
                    public void onFailed() {
                        MyApplication.a(callback::onFailed);
                    }

                    @Override
                    public void onComplete() {
                        MyApplication.a(callback::onDone);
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
