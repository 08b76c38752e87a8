package com.talnetor.examinationtreasure;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.util.function.BooleanSupplier;

import backend.BackendServer;
import com.talnetor.examinationtreasure.wangluo.R;

/** What the tests share: the backend stand-in, time passing on the main thread, following started screens. */
public final class Harness {
    private Harness() {
    }

    /** Starts the stand-in at the port of R.string.baseUrl. */
    public static BackendServer startServer() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        return BackendServer.start(Uri.parse(app.getString(R.string.baseUrl)).getPort());
    }

    public static void grant(String... permissions) {
        shadowOf((Application) RuntimeEnvironment.getApplication()).grantPermissions(permissions);
    }

    /** Forgets what the app keeps in statics, so that each test starts as a fresh install. */
    public static void reset() throws Exception {
        java.lang.reflect.Field db = com.talnetor.examinationtreasure.database.DatabaseHelper.class.getDeclaredField("instance");
        db.setAccessible(true);
        db.set(null, null);
        java.lang.reflect.Field bus = com.talnetor.examinationtreasure.tools.EventBus.class.getDeclaredField("bus");
        bus.setAccessible(true);
        bus.set(null, null);
        MyApplication.isVip = null;
        MyApplication.memberDate = null;
        com.bumptech.glide.Glide.tearDown(); // its caches live in the storage of the test that first used it
        // CheckUpdate is a singleton that keeps the first test's preferences: a new one, as a fresh install has.
        java.lang.reflect.Field delegate = com.talnetor.examinationtreasure.common.CheckUpdate.class.getDeclaredField("cu$delegate");
        delegate.setAccessible(true);
        Object lazy = delegate.get(null);
        java.lang.reflect.Field value = lazy.getClass().getDeclaredField("_value");
        value.setAccessible(true);
        java.lang.reflect.Constructor<?> create = com.talnetor.examinationtreasure.common.CheckUpdate.class.getDeclaredConstructor();
        create.setAccessible(true);
        value.set(lazy, create.newInstance());
        // Constants.ZIP_PATH keeps the first test's storage: external storage stays put, as on a device.
        org.robolectric.shadows.ShadowEnvironment.setExternalStorageDirectory(
                new java.io.File(com.talnetor.examinationtreasure.tools.Constants.ZIP_PATH).getParentFile().toPath());
    }

    /** Imports the bundled question bank as a fresh install does (needs the stand-in running). */
    public static void importBank() {
        com.talnetor.examinationtreasure.tools.Util.INSTANCE.writeToLocalDatabase(RuntimeEnvironment.getApplication());
    }

    /** A user who logged in with this phone and chose this subject, as the login screen leaves it. */
    public static String signIn(String phone, int subjectId, String subjectName) {
        java.util.Map<String, String> request = new java.util.HashMap<>();
        request.put("mobile", phone);
        request.put("mac", "device-" + phone);
        String reply = com.talnetor.examinationtreasure.tools.HttpUtil.syncRequest(request, "android/102");
        String userId = String.valueOf(new com.google.gson.Gson().fromJson(reply, java.util.Map.class).get("userId"));
        android.database.sqlite.SQLiteDatabase db =
                com.talnetor.examinationtreasure.database.DatabaseHelper.getInstance().getWritableDatabase();
        db.execSQL("INSERT INTO t_user(user_id, mac, phone, subject_id, subject_name, answer_count, answer_correct_count,"
                + " simulation_correct_count, simulation_done_count) VALUES (?, ?, ?, ?, ?, 0, 0, 0, 0)",
                new Object[]{userId, request.get("mac"), phone, subjectId, subjectName});
        MyApplication.getPreferences().edit().putBoolean("login", true).putBoolean("isTourist", false)
                .putString("userId", userId).putString("androidId", request.get("mac")).commit();
        return userId;
    }

    /** Lets the main looper and background work run until the condition holds or the time is up. */
    public static boolean waitFor(BooleanSupplier condition, long millis) {
        long end = System.currentTimeMillis() + millis;
        while (true) {
            shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(50));
            if (condition.getAsBoolean()) return true;
            if (System.currentTimeMillis() > end) return false;
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                return false;
            }
        }
    }

    /** The next screen of this app that the app started, waiting for it. */
    public static Intent waitForStarted(long millis) {
        Application app = RuntimeEnvironment.getApplication();
        Intent[] next = new Intent[1];
        waitFor(() -> {
            Intent i;
            while ((i = shadowOf(app).getNextStartedActivity()) != null) {
                if (i.getComponent() != null) {
                    next[0] = i;
                    return true;
                }
            }
            return false;
        }, millis);
        return next[0];
    }

    /** Creates, starts and shows the activity an intent names. */
    @SuppressWarnings("unchecked")
    public static Activity open(Intent intent) throws ClassNotFoundException {
        Class<? extends Activity> cls = (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
        return Robolectric.buildActivity(cls, intent).setup().visible().get();
    }
}
