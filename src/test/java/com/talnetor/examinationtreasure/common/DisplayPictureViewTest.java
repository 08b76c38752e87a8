/*
 * Tests the avatar screen, DisplayPictureView, using Robolectric. setUp resets app state, starts a
 * BackendServer, imports the bank and signs in a user; that user's id is used for every t_user
 * lookup and upload check. The helper jpeg writes a blank picture. bounds reads a file's size.
 * column reads one t_user field. sheet clicks an entry in the more menu and returns the activity
 * that was started for a result. crop runs ImageCropActivity and hands its result back to the
 * avatar screen. The tests pick a gallery picture from the me tab; take camera pictures after a
 * permission request, cancelling one crop and confirming the next; and keep pictures across a
 * recreation while the camera is in front. The last test makes a crop whose save fails.
 */
package com.talnetor.examinationtreasure.common;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.RectF;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.app.Fragment;
import android.widget.ImageView;

import com.talnetor.examinationtreasure.Harness;
import com.talnetor.examinationtreasure.MainActivity;
import com.talnetor.examinationtreasure.database.DatabaseHelper;
import com.talnetor.examinationtreasure.view.ImageCropActivity;
import com.talnetor.examinationtreasure.view.navigation.PageMe;
import com.talnetor.examinationtreasure.view.user.UserViewImpl;
import com.talnetor.examinationtreasure.wangluo.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;

import backend.BackendServer;

/** Changing the avatar: a picked or taken picture, cropped, saved, kept in t_user and uploaded. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class DisplayPictureViewTest {
    @Rule
    public TemporaryFolder temp = new TemporaryFolder();
    private BackendServer server;
    private String userId;

    @Before
    public void setUp() throws Exception {
        Harness.reset();
        server = Harness.startServer();
        Harness.grant(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        Harness.importBank();
        userId = Harness.signIn("13800000001", 1, "网络工程师");
    }

    @After
    public void tearDown() {
        server.stop();
    }

    private static void jpeg(OutputStream out, int w, int h) {
        // A new bitmap is blank, so only the requested width and height matter; 90 is the JPEG
        // quality.
        Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
    }

    private static BitmapFactory.Options bounds(String path) {
        BitmapFactory.Options o = new BitmapFactory.Options();
        // With inJustDecodeBounds set, decodeFile allocates no pixels and only fills outWidth and
        // outHeight.
        o.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(path, o);
        return o;
    }

    private String column(String name) {
        Cursor c = DatabaseHelper.getInstance().getReadableDatabase()
                .rawQuery("SELECT " + name + " FROM t_user WHERE user_id = ?", new String[]{userId});
        // The signed-in user's row must exist; on an empty cursor getString fails.
        c.moveToFirst();
        String s = c.getString(0);
        c.close();
        return s;
    }

    private static IntentForResult sheet(DisplayPictureView avatar, int option) {
        avatar.findViewById(R.id._more).performClick();
        ShadowDialog.getLatestDialog().findViewById(option).performClick();
        // Each call takes the next unread started activity from the shadow's queue, so calls must
        // match the order the activities were started.
        return shadowOf(avatar).getNextStartedActivityForResult();
    }

    /** Clicks confirm or cancel on the crop screen and hands its result back. */
    private static void crop(DisplayPictureView avatar, IntentForResult started, int button) {
        ImageCropActivity crop = Robolectric.buildActivity(ImageCropActivity.class, started.intent)
                .setup().visible().get();
        // The condition is never true, so this just waits the full 200 ms for the crop screen to
        // settle before the click.
        Harness.waitFor(() -> false, 200);
        crop.findViewById(button).performClick();
        // Both confirm and cancel are expected to finish the crop screen.
        assertTrue(crop.isFinishing());
        // The result is returned under the intent that started the crop, which is how the avatar
        // screen matches it.
        shadowOf(avatar).receiveResult(started.intent, shadowOf(crop).getResultCode(), shadowOf(crop).getResultIntent());
    }

    @Test
    public void pickCropSaveAndUploadFromTheMeTab() throws Exception {
        File picked = temp.newFile("picked.jpg");
        try (OutputStream out = new FileOutputStream(picked)) {
            jpeg(out, 800, 600);
        }
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().visible().get();
        Harness.waitFor(() -> false, 300);
        main.findViewById(R.id._me).performClick();
        Harness.waitFor(() -> false, 300);
        Fragment me = null;
        // The loop keeps the last PageMe found among the fragments.
        for (Fragment f : main.getSupportFragmentManager().getFragments()) {
            if (f instanceof PageMe) me = f;
        }
        me.getView().findViewById(R.id._card).performClick();
        // Clicking the card starts the avatar screen for a result; the intent is kept so its
        // result can be delivered back to main at the end.
        IntentForResult toAvatar = shadowOf(main).getNextStartedActivityForResult();
        DisplayPictureView avatar = (DisplayPictureView) Harness.open(toAvatar.intent);

        IntentForResult chooser = sheet(avatar, R.id._local_picture);
        // This stands in for the picture chooser, returning a file URI just as a gallery app
        // would.
        shadowOf(avatar).receiveResult(chooser.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picked)));
        // Accepting a picked picture starts the crop screen next.
        crop(avatar, shadowOf(avatar).getNextStartedActivityForResult(), R.id._confirm);

        // a square JPEG in the display-picture folder, kept in the row and uploaded
        String path = column("face_img");
        assertTrue(path, path.contains("/newWorldExam/DisplayPicture/display"));
        // Byte 1 is checked against 0xD8, the second byte of the JPEG start-of-image marker FF D8.
        assertEquals((byte) 0xd8, java.nio.file.Files.readAllBytes(new File(path).toPath())[1]);
        assertTrue(bounds(path).outWidth > 0);
        // The saved picture must be square after cropping.
        assertEquals(bounds(path).outWidth, bounds(path).outHeight);
        assertTrue(Harness.waitFor(() -> server.avatarOf(userId) != null, 5000));

        // the me tab gets the path and keeps it
        Intent result = shadowOf(avatar).getResultIntent();
        assertEquals(path, result.getStringExtra("filePath"));
        // face_img is cleared so the next assertion shows that main writes the path from the
        // result itself.
        DatabaseHelper.getInstance().getWritableDatabase().execSQL("UPDATE t_user SET face_img = NULL");
        shadowOf(main).receiveResult(toAvatar.intent, shadowOf(avatar).getResultCode(), result);
        assertEquals(path, column("face_img"));
    }

    @Test
    public void cameraAfterItsPermissionCancelledCropAndTheProfileReloadingTheUpload() throws Exception {
        // The callback does nothing; starting the profile is enough, and its started intent is
        // opened next.
        UserViewImpl.start(RuntimeEnvironment.getApplication(), changed -> { });
        Harness.open(Harness.waitForStarted(2000)).findViewById(R.id._dp).performClick();
        // The profile must finish loading a face_img_url first, and before records face_img so
        // that a cancelled crop can be compared against it.
        assertTrue(Harness.waitFor(() -> column("face_img_url") != null, 5000));
        String before = column("face_img");
        DisplayPictureView avatar = (DisplayPictureView) Harness.open(Harness.waitForStarted(2000));

        // without the camera permission it is asked for, and no camera opens
        assertEquals(3, sheet(avatar, R.id._take_photo).requestCode);
        assertArrayEquals(new String[]{Manifest.permission.CAMERA},
                shadowOf(avatar).getLastRequestedPermission().requestedPermissions);
        Harness.grant(Manifest.permission.CAMERA);
        // The cancel round runs first, so the confirm round that follows is the only upload.
        for (int button : new int[]{R.id._cancel, R.id._confirm}) {
            IntentForResult camera = sheet(avatar, R.id._take_photo);
            // The camera app writes to the EXTRA_OUTPUT URI; the test writes a 640x480 JPEG there
            // in its place.
            Uri output = camera.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
            try (OutputStream out = avatar.getContentResolver().openOutputStream(output)) {
                jpeg(out, 640, 480);
            }
            // The result carries no data, as the picture has already been written to the output
            // URI.
            shadowOf(avatar).receiveResult(camera.intent, Activity.RESULT_OK, null);
            IntentForResult toCrop = shadowOf(avatar).getNextStartedActivityForResult();
            // The crop screen is given a file path whose picture still has the camera's 480-pixel
            // height.
            assertEquals(480, bounds(toCrop.intent.getData().getPath()).outHeight);
            crop(avatar, toCrop, button);
            if (button == R.id._cancel) {
                Harness.waitFor(() -> false, 300);
                // A cancelled crop leaves face_img as it was and uploads nothing.
                assertEquals(before, column("face_img"));
                assertNull(server.avatarOf(userId));
            }
        }
        // the profile reloads once the upload is answered, and keeps the uploaded picture
        assertTrue(Harness.waitFor(() -> column("face_img_url").contains("/files/avatar-" + userId), 5000));
        // The kept picture is square like the cropped one.
        assertEquals(bounds(column("face_img")).outWidth, bounds(column("face_img")).outHeight);
    }

    @Test
    public void takenPicturesOutliveRecreationAndFitTheScreenAndAnUnsavedCropReturnsNothing() throws Exception {
        Harness.grant(Manifest.permission.CAMERA);
        ActivityController<DisplayPictureView> screen = Robolectric.buildActivity(DisplayPictureView.class).setup().visible();
        // The first round recreates the screen while the camera is out; the second does not, so
        // both paths end with a cropped picture.
        for (boolean recreated : new boolean[]{true, false}) {
            IntentForResult camera = sheet(screen.get(), R.id._take_photo);
            try (OutputStream out = screen.get().getContentResolver()
                    .openOutputStream(camera.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT))) {
                jpeg(out, 640, 480);
            }
            // the screen is recreated while the camera app is in front
            if (recreated) screen.recreate();
            // The result is delivered by request code, because after a recreation the current
            // instance did not itself start the camera.
            shadowOf(screen.get()).callOnActivityResult(camera.requestCode, Activity.RESULT_OK, null);
            crop(screen.get(), shadowOf(screen.get()).getNextStartedActivityForResult(), R.id._confirm);
        }
        // the second picture fills the width in the middle of the screen, as the first did
        ImageView icon = screen.get().findViewById(R.id._content_icon);
        RectF shown = new RectF(0, 0, icon.getDrawable().getIntrinsicWidth(), icon.getDrawable().getIntrinsicHeight());
        icon.getImageMatrix().mapRect(shown);
        // Within 1 pixel, the drawable's mapped bounds fill the view's width and are centred
        // vertically.
        assertEquals(icon.getWidth(), shown.width(), 1);
        assertEquals(icon.getHeight() / 2f, shown.centerY(), 1);

        // a crop that cannot be saved (a file stands where the picture folder goes) is no result
        File picked = temp.newFile("picked.jpg");
        try (OutputStream out = new FileOutputStream(picked)) {
            jpeg(out, 800, 600);
        }
        IntentForResult chooser = sheet(screen.get(), R.id._local_picture);
        shadowOf(screen.get()).receiveResult(chooser.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picked)));
        ImageCropActivity crop = Robolectric.buildActivity(ImageCropActivity.class,
                shadowOf(screen.get()).getNextStartedActivityForResult().intent).setup().visible().get();
        File folder = new File(Environment.getExternalStorageDirectory(), "newWorldExam/DisplayPicture");
        File kept = new File(folder.getPath() + ".kept");
        // A plain file is put in place of the picture folder so the save cannot create its file
        // there; the real folder is renamed aside.
        assertTrue(folder.renameTo(kept) && folder.createNewFile());
        crop.findViewById(R.id._confirm).performClick();
        // The real folder is put back before the assertions.
        assertTrue(folder.delete() && kept.renameTo(folder));
        // A failed save keeps the crop screen open with RESULT_CANCELED, so nothing is handed
        // back.
        assertFalse(crop.isFinishing());
        assertEquals(Activity.RESULT_CANCELED, shadowOf(crop).getResultCode());
    }
}
