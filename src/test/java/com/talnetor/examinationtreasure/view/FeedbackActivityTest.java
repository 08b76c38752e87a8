/*
 * Robolectric tests for the feedback list, the feedback editor and the photo picker, run against a
 * local backend server. setUp signs a user in, registers the Media provider under
 * MediaStore.AUTHORITY and writes JPEGs of known sizes, each indexed there with its own modified
 * time, so the picker has a fixed set of pictures to list. post sends feedback straight through
 * HttpUtil.syncRequest, so list tests begin with entries already stored on the server. The helpers
 * wait for RecyclerView rows to be laid out, then click through PhotoListsViewImpl, and the tests
 * check the paths the picker returns, what the server stores and how preview pages scale their
 * pictures.
 */
package com.talnetor.examinationtreasure.view;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.RectF;
import android.net.Uri;
import android.provider.MediaStore;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.talnetor.examinationtreasure.Harness;
import com.talnetor.examinationtreasure.database.DatabaseHelper;
import com.talnetor.examinationtreasure.tools.HttpUtil;
import com.talnetor.examinationtreasure.view.photos.PhotoListsViewImpl;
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
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.net.URL;
import java.util.HashMap;
import java.util.Map;

import backend.BackendServer;

/** Feedback: the list with pictures, delete, reply; new feedback with pictures picked from the gallery. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class FeedbackActivityTest {
    @Rule
    public TemporaryFolder temp = new TemporaryFolder();
    private BackendServer server;
    /**
     * Paths of the three pictures, kept to compare with the order the picker returns.
     */
    private String user, oldest, older, newer;

    /** The device's picture index; as the media provider does, it puts the selection in brackets. */
    public static class Media extends ContentProvider {
        /**
         * An in-memory database from SQLiteDatabase.create(null), living as long as this provider
         * instance.
         */
        private SQLiteDatabase db;

        @Override
        public boolean onCreate() {
            db = SQLiteDatabase.create(null);
            // The columns carry no types; picture fills only _data and date_modified, so the
            // bucket columns stay null.
            db.execSQL("CREATE TABLE images (_id INTEGER PRIMARY KEY, _data, bucket_id, bucket_display_name, date_modified)");
            return true;
        }

        @Override
        public Cursor query(Uri uri, String[] columns, String where, String[] args, String order) {
            // columns must be non-null for TextUtils.join; a null selection becomes WHERE (null),
            // which matches no row.
            return db.rawQuery("SELECT " + TextUtils.join(",", columns) + " FROM images WHERE (" + where
                    + ") ORDER BY " + order, args);
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            // The row id from the insert is appended to the given uri; the uri itself does not
            // pick the table.
            return ContentUris.withAppendedId(uri, db.insert("images", null, values));
        }

        @Override
        public String getType(Uri uri) { return null; }

        @Override
        public int delete(Uri uri, String s, String[] a) { return 0; }

        @Override
        public int update(Uri uri, ContentValues v, String s, String[] a) { return 0; }
    }

    @Before
    public void setUp() throws Exception {
        Harness.reset();
        server = Harness.startServer();
        user = Harness.signIn("13800000002", 1, "网络工程师");
        // Registered before picture runs so that its inserts through the content resolver reach
        // this provider.
        Robolectric.setupContentProvider(Media.class, MediaStore.AUTHORITY);
        // Modified times 500, 1000 and 2000 give a newest-first order of newer, older, oldest,
        // which the picker tests rely on.
        oldest = picture("oldest.jpg", 100, 100, 500);
        older = picture("older.jpg", 300, 200, 1000);
        newer = picture("newer.jpg", 200, 300, 2000);
        // The newest picture sits under newWorldExam; picker waits for three rows, not four, so
        // this one must not be listed.
        picture("newWorldExam/display1.jpg", 100, 100, 3000);
    }

    @After
    public void tearDown() {
        server.stop();
    }

    private String picture(String name, int w, int h, long modified) throws Exception {
        File file = new File(temp.getRoot(), name);
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            // The bitmap is blank; only its size matters, as the width checks on the uploaded
            // icons read it back.
            Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        ContentValues row = new ContentValues();
        row.put(MediaStore.Images.Media.DATA, file.getPath());
        row.put(MediaStore.Images.Media.DATE_MODIFIED, modified);
        RuntimeEnvironment.getApplication().getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, row);
        return file.getPath();
    }

    /**
     * imgs is a list split on "|", and each part becomes one page in the list's picture dialog.
     */
    private void post(String content, String imgs) {
        Map<String, String> m = new HashMap<>();
        m.put("userId", user);
        m.put("content", content);
        m.put("imgs", imgs);
        HttpUtil.syncRequest(m, "android/110");
    }

    private static RecyclerView list(Activity a, int rows) {
        RecyclerView list = a.findViewById(R.id._recycler);
        // Waits until the adapter holds exactly rows items and the last one has a view holder,
        // meaning it is laid out; for zero rows the count alone suffices.
        assertTrue(Harness.waitFor(() -> list.getAdapter().getItemCount() == rows
                && (rows == 0 || list.findViewHolderForAdapterPosition(rows - 1) != null), 5000));
        return list;
    }

    private static View row(Activity a, int i) {
        // The 100 ms pause lets pending layout run; a row that is still not laid out makes this
        // throw on the null holder.
        Harness.waitFor(() -> false, 100);
        return ((RecyclerView) a.findViewById(R.id._recycler)).findViewHolderForAdapterPosition(i).itemView;
    }

    private static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    private static PhotoListsViewImpl picker(Intent started) {
        PhotoListsViewImpl picker = Robolectric.buildActivity(PhotoListsViewImpl.class, started).setup().visible().get();
        // Three rows: the indexed pictures outside newWorldExam, newest first, so row 0 is newer,
        // 1 older and 2 oldest.
        list(picker, 3);
        return picker;
    }

    private static void tick(PhotoListsViewImpl picker, int i) {
        // Clicking this area toggles the row's selection without opening the preview.
        row(picker, i).findViewById(R.id.item_check_btn_parent).performClick();
    }

    private static CheckBox preview(PhotoListsViewImpl picker, int i) {
        row(picker, i).performClick();
        // Clicking the row itself opens the preview, whose _check checkbox selects the shown
        // picture.
        assertTrue(Harness.waitFor(() -> picker.findViewById(R.id._check) != null, 3000));
        return picker.findViewById(R.id._check);
    }

    private static String title(PhotoListsViewImpl picker) {
        // The confirm item's title shows the ticked count and the limit, e.g. (2/9)确定.
        return shadowOf(picker).getOptionsMenu().findItem(R.id.confirm).getTitle().toString();
    }

    private static String[] confirm(PhotoListsViewImpl picker) {
        shadowOf(picker).clickMenuItem(R.id.confirm);
        assertTrue(picker.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(picker).getResultCode());
        // The picked paths come back as the "paths" string array extra, in the order they were
        // ticked.
        return shadowOf(picker).getResultIntent().getStringArrayExtra("paths");
    }

    @Test
    public void listShowsPicturesThenTheWriterDeletesAndARoleTwoUserReplies() {
        post("第3题答案有误", "eA==|eA==");
        post("题库下载很慢", "");
        FeedbackActivity a = Robolectric.buildActivity(FeedbackActivity.class).setup().visible().get();
        list(a, 2);
        // Entries are listed newest first, so the second post is row 0.
        assertEquals("题库下载很慢", text(row(a, 0), R.id.item_content));
        row(a, 1).findViewById(R.id.item_icons).performClick();
        // Two "|"-separated parts in imgs give two pages in the dialog.
        assertEquals(2, ((ViewPager) ShadowDialog.getLatestDialog().findViewById(R.id.dialog_page)).getAdapter().getCount());

        // For the writer the reply button reads 删除 and deletes after a confirm prompt; the server
        // keeps only the other entry.
        assertEquals("删除", text(row(a, 0), R.id.item_reply));
        row(a, 0).findViewById(R.id.item_reply).performClick();
        View prompt = ShadowDialog.getLatestDialog().getWindow().getDecorView();
        assertEquals("确认删除吗?", text(prompt, R.id.dialog_title));
        prompt.findViewById(R.id._confirm).performClick();
        list(a, 1);
        assertEquals("第3题答案有误", text(row(a, 0), R.id.item_content));
        assertEquals(1, server.feedbackOf(user).size());

        // a role-2 user (the role as the profile stores it) sees every entry and replies
        String admin = Harness.signIn("13800000009", 1, "网络工程师");
        // The role is set on the server and in the local t_user row, so the server and the screen
        // agree on it.
        server.setRole(admin, 2);
        DatabaseHelper.getInstance().getWritableDatabase()
                .execSQL("UPDATE t_user SET role = 2 WHERE user_id = ?", new Object[]{admin});
        FeedbackActivity b = Robolectric.buildActivity(FeedbackActivity.class).setup().visible().get();
        list(b, 1);
        assertEquals("回复", text(row(b, 0), R.id.item_reply));
        row(b, 0).findViewById(R.id.item_reply).performClick();
        EditText input = b.findViewById(R.id._reply);
        input.setText("已更正，谢谢");
        // The send action on the reply field submits the reply; the entry then reads 已处理 and the
        // server stores status 2.
        input.onEditorAction(EditorInfo.IME_ACTION_SEND);
        assertTrue(Harness.waitFor(() -> "已处理".equals(text(row(b, 0), R.id.item_type)), 5000));
        assertEquals("已更正，谢谢", text(row(b, 0), R.id.item_reply_content));
        assertEquals(2, server.feedbackOf(user).get(0).get("status"));
    }

    @Test
    public void newFeedbackWithPicturesTickedInGridAndPreviewShowsInTheList() throws Exception {
        FeedbackActivity a = Robolectric.buildActivity(FeedbackActivity.class).setup().visible().get();
        list(a, 0);
        shadowOf(a).clickMenuItem(R.id.edit);
        IntentForResult toEdit = shadowOf(a).getNextStartedActivityForResult();
        // The editor is started for a result with request code 2, which the list uses to reload on
        // return.
        assertEquals(2, toEdit.requestCode);
        EditFeedbackActivity edit = (EditFeedbackActivity) Harness.open(toEdit.intent);
        edit.findViewById(R.id._add_photo).performClick();
        IntentForResult toPicker = shadowOf(edit).getNextStartedActivityForResult();
        // The optional extra is the picker's limit, 9 for a new feedback.
        assertEquals(9, toPicker.intent.getIntExtra("optional", 0));
        PhotoListsViewImpl picker = picker(toPicker.intent);
        tick(picker, 0);
        // Row 0 (newer) is ticked in the grid and row 1 (older) in the preview, making two of
        // nine.
        preview(picker, 1).performClick();
        assertEquals("(2/9)确定", title(picker));
        picker.onBackPressed();
        assertTrue(((CheckBox) row(picker, 1).findViewById(R.id.item_check)).isChecked());
        // Tick order decides the result: newer first, then older.
        assertArrayEquals(new String[]{newer, older}, confirm(picker));
        // Robolectric does not pass results back between activities on its own, so the picker's
        // result is handed to the editor here.
        shadowOf(edit).receiveResult(toPicker.intent, Activity.RESULT_OK, shadowOf(picker).getResultIntent());
        list(edit, 2);
        edit.findViewById(R.id._send).performClick();
        // Sending with empty content only shows a toast and keeps the editor open.
        assertTrue(Harness.waitFor(() -> "请输入反馈内容".equals(ShadowToast.getTextOfLatestToast()), 2000));
        ((EditText) edit.findViewById(R.id._content)).setText("第5题的解析缺少图片");
        edit.findViewById(R.id._send).performClick();
        assertTrue(Harness.waitFor(edit::isFinishing, 5000));
        // The editor's result code goes to the list, which then shows the new entry as 未处理.
        shadowOf(a).receiveResult(toEdit.intent, shadowOf(edit).getResultCode(), null);
        list(a, 1);
        assertEquals("第5题的解析缺少图片", text(row(a, 0), R.id.item_content));
        assertEquals("未处理", text(row(a, 0), R.id.item_type));
        String[] icons = ((String) server.feedbackOf(user).get(0).get("Iconimgs")).split("\\|");
        // The stored icon URLs keep the pick order: newer is 200 wide and older 300.
        assertEquals(200, BitmapFactory.decodeStream(new URL(icons[0]).openStream()).getWidth());
        assertEquals(300, BitmapFactory.decodeStream(new URL(icons[1]).openStream()).getWidth());
    }

    @Test
    public void pickerKeepsWhatIsTickedUpToItsLimit() {
        Intent started = new Intent(RuntimeEnvironment.getApplication(), PhotoListsViewImpl.class).putExtra("optional", 2);
        PhotoListsViewImpl picker = picker(started);
        tick(picker, 0);
        tick(picker, 1);
        tick(picker, 2);
        // The limit is 2, so ticking the third row leaves it unticked.
        assertFalse(((CheckBox) row(picker, 2).findViewById(R.id.item_check)).isChecked());
        // unticking, in the preview or in the grid, leaves the other pictures
        preview(picker, 0).performClick();
        picker.onBackPressed();
        tick(picker, 2);
        tick(picker, 1);
        assertEquals("(1/2)确定", title(picker));
        assertArrayEquals(new String[]{oldest}, confirm(picker));
    }

    @Test
    public void previewFitsEachPictureThatAPooledPageGets() throws Exception {
        // Modified times below 500 put these three after oldest, at rows 3 to 5, with wide, tall
        // and low shapes.
        picture("wide.jpg", 400, 100, 400);
        picture("tall.jpg", 100, 400, 300);
        picture("low.jpg", 300, 100, 200);
        // Built without the optional extra, so the grid's limit does not matter here.
        PhotoListsViewImpl picker = Robolectric.buildActivity(PhotoListsViewImpl.class).setup().visible().get();
        list(picker, 6);
        preview(picker, 0);
        ViewPager pager = picker.findViewById(R.id._pager);
        for (int page = 1; page <= 5; page++) { // page 5 gets the view that page 0 had
            pager.setCurrentItem(page, false);
            Harness.waitFor(() -> false, 300);
        }
        for (int i = 0; i < pager.getChildCount(); i++) {
            ImageView page = (ImageView) pager.getChildAt(i);
            RectF shown = new RectF(0, 0, page.getDrawable().getIntrinsicWidth(), page.getDrawable().getIntrinsicHeight());
            page.getImageMatrix().mapRect(shown);
            // Each page's image, mapped through its matrix, must fit inside the view within a
            // pixel and be centred horizontally, including the reused view on page 5.
            assertTrue(shown.width() <= page.getWidth() + 1 && shown.height() <= page.getHeight() + 1);
            assertEquals(page.getWidth() / 2f, shown.centerX(), 1);
        }
    }
}
