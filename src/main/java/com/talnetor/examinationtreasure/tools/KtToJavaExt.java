/*
 * Gives Java code one lazily created instance through which to reach the logging and toast helpers
 * in DelegatesExtKt. It also compares date strings, reads the device's Android ID, and supplies
 * the folder and file names used for display pictures.
 */
package com.talnetor.examinationtreasure.tools;

import android.content.Context;
import android.os.Environment;
import android.provider.Settings;

import java.io.File;
import java.text.ParsePosition;
import java.text.SimpleDateFormat;

public class KtToJavaExt {
    private static volatile KtToJavaExt mKt;

    private KtToJavaExt() {
    }

    public static KtToJavaExt getInstance() {
        if (mKt == null) {
            synchronized (KtToJavaExt.class) {
                if (mKt == null) mKt = new KtToJavaExt();
            }
        }
        return mKt;
    }

    public void logE(String msg) {
        DelegatesExtKt.logE(this, msg);
    }

    public void logI(String msg) {
        DelegatesExtKt.logI(this, msg);
    }

    public void logJson(String msg) {
        DelegatesExtKt.logJson(msg);
    }

    public void toast(String msg) {
        // A null message is dropped before it reaches the toast helper.
        if (msg == null) return;
        DelegatesExtKt.toast(msg);
    }

    public Boolean comparisonDate(String t1, String t2) {
        Boolean is;
        // Returns true when t1 is strictly earlier than t2 in the yyyy-MM-dd HH:mm:ss form, and
        // false otherwise. Text that does not parse makes parse return null, so the getTime call
        // throws and the method returns null.
        try {
            SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
            is = format.parse(t1, new ParsePosition(0)).getTime() < format.parse(t2, new ParsePosition(0)).getTime();
        } catch (Exception e) {
            e.printStackTrace();
            getInstance().logE("This error with an service. fuck that.");
            is = null;
        }
        return is;
    }

    public String getAndroidId(Context context) {
        return Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
    }

    public String getAbsoluteDisplayPicturePath() {
        String path = Environment.getExternalStorageDirectory().getAbsolutePath() + "/newWorldExam/DisplayPicture/";
        File dir = new File(path);
        // The folder is created on first use; the trailing slash lets callers append a file name
        // directly.
        if (!dir.exists()) logI("mkdirs success ? " + dir.mkdirs());
        return path;
    }

    public String currentDisplayPictureName() {
        // Millisecond timestamps keep names distinct unless two names are made in the same
        // millisecond.
        return "display" + System.currentTimeMillis() + ".jpg";
    }
}
