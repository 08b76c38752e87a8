/*
 * Holds process-wide static state for the whole app: the application context, screen width,
 * version code and a main-thread Handler, all set in onCreate. Static helpers use that state:
 * getPreferences and openPage need sContext, and runOnUiThread needs handler, so none of them may
 * run before onCreate. Background work goes to one shared cached thread pool. Activities can
 * register under a string key so that other code can finish them later by that key.
 */
package com.talnetor.examinationtreasure;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Handler;
import android.os.Looper;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class MyApplication extends Application {
    public static Context sContext;
    public static int appVersionCode;
    public static int sScreenWidth;
    public static int largeWidth;
    public static int smallWidth;
    // null while the membership is not known yet
    public static Boolean isVip;
    public static String memberDate;

    /**
     * Keyed by a caller-chosen string. Putting an existing key replaces the earlier activity
     * without finishing it.
     */
    private static final Map<String, Activity> activities = new HashMap<>();
    /**
     * A cached pool starts a new thread whenever no idle one is free, so a runnable never waits
     * behind a long-running one.
     */
    private static final ExecutorService executor = Executors.newCachedThreadPool();
    private static Handler handler;

    @Override
    public void onCreate() {
        super.onCreate();
        sContext = getApplicationContext();
        // Bound to the main looper, so runOnUiThread runs its runnable on the UI thread whichever
        // thread posts it.
        handler = new Handler(Looper.getMainLooper());
        sScreenWidth = getResources().getDisplayMetrics().widthPixels;
        try {
            // If the lookup fails, appVersionCode keeps its default of 0.
            appVersionCode = getPackageManager().getPackageInfo(getPackageName(), 0).versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
    }

    public static SharedPreferences getPreferences() {
        // Every caller shares this one private "config" file, which holds keys such as "userId".
        return sContext.getSharedPreferences("config", Context.MODE_PRIVATE);
    }

    public static void runOnUiThread(Runnable runnable) {
        handler.post(runnable);
    }

    public static void runInBackground(Runnable runnable) {
        executor.execute(runnable);
    }

    public static void addActivity(String key, Activity activity) {
        activities.put(key, activity);
    }

    public static void removeActivity(String key) {
        activities.remove(key);
    }

    public static void finishActivity(String key) {
        // remove hands back the entry, so the map no longer holds it before finish runs. An
        // unknown key does nothing.
        Activity activity = activities.remove(key);
        if (activity != null) activity.finish();
    }

    public static void openPage(String key) {
        // Only "main" opens a page; any other key is ignored.
        if ("main".equals(key)) {
            // An open main page is brought back (onNewIntent), not stacked again: a new one would rerun
            // the bank check whose failure opens it.
            sContext.startActivity(new Intent(sContext, MainActivity.class).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK
                    | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP));
        }
    }
}
