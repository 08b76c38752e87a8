package com.talnetor.examinationtreasure;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;

import backend.BackendServer;

/**
 * The start: runs the backend stand-in, then the app under Robolectric, its host. Opens the launcher
 * activity, grants the storage permission as a user grants it, lets time pass and follows every activity
 * the app starts, printing each screen and saving a picture of it under target/screens/.
 * Not matched by Surefire's default includes; run it with  mvn -q test -Dtest=Launch
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class Launch {

    @Test
    @SuppressWarnings("unchecked")
    public void start() throws Exception {
        // Started before any activity exists, so the launcher's first network calls already find a
        // server at the configured port.
        BackendServer server = Harness.startServer();
        try {
            android.content.Context ctx = RuntimeEnvironment.getApplication();
            Intent main = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                    .setPackage(ctx.getPackageName());
            // Asks the package manager which activity answers the launcher intent, so the walk
            // begins wherever the manifest points.
            ResolveInfo info = ctx.getPackageManager().resolveActivity(main, 0);
            Class<? extends Activity> cls = (Class<? extends Activity>) Class.forName(info.activityInfo.name);
            Activity activity = Robolectric.buildActivity(cls, main).setup().visible().get();
            show(activity, 1);
            String[] storage = {Manifest.permission.WRITE_EXTERNAL_STORAGE};
            // The grant comes first, so later permission checks by the app agree with the granted
            // result delivered on the next line.
            Harness.grant(storage);
            activity.onRequestPermissionsResult(2, storage, new int[]{PackageManager.PERMISSION_GRANTED});
            // Screen 1 is the launcher, so this loop follows at most eight more screens, numbered
            // 2 to 9.
            for (int screen = 2; screen < 10; screen++) {
                // Up to 8 s for the app to start its next screen; null means nothing came and the
                // walk stops.
                Intent next = Harness.waitForStarted(8000);
                if (next == null) break;
                activity = Harness.open(next);
                // The condition never holds, so this simply lets 3 s of main-looper and background
                // work run, letting the screen load its content before the picture.
                Harness.waitFor(() -> false, 3000);
                show(activity, screen);
            }
        } finally {
            server.stop();
        }
    }

    private static void show(Activity activity, int n) throws Exception {
        View decor = activity.getWindow().getDecorView();
        System.out.println("== screen " + n + ": " + activity.getClass().getName());
        dump(decor.findViewById(android.R.id.content), "  ");
        int w = activity.getResources().getDisplayMetrics().widthPixels;
        int h = activity.getResources().getDisplayMetrics().heightPixels;
        // Measured and laid out at exactly the display size before drawing, so the picture covers
        // the full screen; at xhdpi (density 2) the qualifier's 360x640 dp gives 720x1280 pixels.
        decor.measure(View.MeasureSpec.makeMeasureSpec(w, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(h, View.MeasureSpec.EXACTLY));
        decor.layout(0, 0, w, h);
        Bitmap bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        decor.draw(new Canvas(bitmap));
        File dir = new File("target/screens");
        dir.mkdirs();
        File png = new File(dir, n + "-" + activity.getClass().getSimpleName() + ".png");
        try (FileOutputStream out = new FileOutputStream(png)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("   picture: " + png.getPath());
    }

    private static void dump(View v, String indent) {
        // A hidden or gone view is skipped along with its whole subtree.
        if (v.getVisibility() != View.VISIBLE) return;
        String id = v.getId() == View.NO_ID ? "" : " #" + v.getResources().getResourceEntryName(v.getId());
        String text = v instanceof TextView && ((TextView) v).getText().length() > 0
                ? " \"" + ((TextView) v).getText() + "\"" : "";
        // A view with neither an id nor text prints nothing, but its children are still visited
        // one indent deeper.
        if (!id.isEmpty() || !text.isEmpty()) System.out.println(indent + v.getClass().getSimpleName() + id + text);
        if (v instanceof ViewGroup) {
            ViewGroup g = (ViewGroup) v;
            for (int i = 0; i < g.getChildCount(); i++) dump(g.getChildAt(i), indent + "  ");
        }
    }
}
