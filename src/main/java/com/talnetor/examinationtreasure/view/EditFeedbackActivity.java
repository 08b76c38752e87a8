/*
 * Composes a feedback entry from a text and picked pictures, which are kept as file paths and
 * shown through Glide in a 3-column grid. Add-photo opens PhotoListsViewImpl with the number of
 * free slots, and onActivityResult appends the returned paths. Send checks the text, copies the
 * paths and shows a progress dialog. It then hands off to the background pool, which encodes the
 * pictures, calls android/110 synchronously and parses the reply as a string map. Only status "0"
 * ends the screen with RESULT_OK.
 */
package com.talnetor.examinationtreasure.view;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.support.constraint.ConstraintLayout;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.util.Base64;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;

import com.bumptech.glide.Glide;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.talnetor.examinationtreasure.MyApplication;
import com.talnetor.examinationtreasure.base.Activity;
import com.talnetor.examinationtreasure.common.Adapter;
import com.talnetor.examinationtreasure.common.AdapterJ;
import com.talnetor.examinationtreasure.common.StatusBarColorTool;
import com.talnetor.examinationtreasure.tools.HttpUtil;
import com.talnetor.examinationtreasure.tools.KtToJavaExt;
import com.talnetor.examinationtreasure.view.photos.PhotoListsViewImpl;
import com.talnetor.examinationtreasure.wangluo.R;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Writes a new feedback entry: a text and up to 9 pictures picked from the gallery. A sent entry
 * returns RESULT_OK, and FeedbackActivity reloads its list.
 */
public class EditFeedbackActivity extends Activity {
    /**
     * MAX_PHOTOS caps how many pictures can be picked in total. REQUEST_PHOTOS matches the
     * picker's result in onActivityResult.
     */
    private static final int MAX_PHOTOS = 9, REQUEST_PHOTOS = 1;
    private ConstraintLayout parentLayout;
    private EditText contentInput;
    private AdapterJ<String> adapter;
    private String userId;

    private AdapterJ.OnBindListener<String> bindListener = new AdapterJ.OnBindListener<String>() {
        @Override
        public void onBind(@NotNull Adapter.Holder holder, @NotNull List<String> paths, int position) {
            final ImageView itemImg = holder.find(R.id.item_img);
            Glide.with(itemImg).load(paths.get(position)).into(itemImg);
        }
    };

    @Override
    protected int getLayoutId() {
        return R.layout.activity_edit_feedback;
    }

    @Override
    protected boolean initArgs(@Nullable Bundle bundle) {
        // Read from the shared "config" preferences; a missing id becomes "" and is sent as it is.
        userId = MyApplication.getPreferences().getString("userId", "");
        return super.initArgs(bundle);
    }

    @Override
    protected void initWidget() {
        final Toolbar toolbar = findViewById(R.id._toolbar);
        final RecyclerView recycler = findViewById(R.id._recycler);
        parentLayout = findViewById(R.id._parent);
        contentInput = findViewById(R.id._content);
        setSupportActionBar(toolbar);
        final ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setDisplayShowTitleEnabled(false);
        }
        recycler.setLayoutManager(new GridLayoutManager(this, 3));
        recycler.setAdapter(adapter = new AdapterJ<>(new ArrayList<>(),
                bindListener,
                new Integer[]{R.layout.item_edit_feedback_photo}));
        findViewById(R.id._add_photo).setOnClickListener(this::onAddPhotoClick);
        findViewById(R.id._send).setOnClickListener(this::onSendClick);
        StatusBarColorTool.setLightMode(this,
                ContextCompat.getColor(this, R.color.white),
                true);
    }

    private void onAddPhotoClick(View v) {
        // Example: with 7 pictures chosen the picker may return 2 more; at 9 only the toast
        // appears.
        final int remaining = MAX_PHOTOS - adapter.getBean().size();
        if (remaining <= 0) {
            KtToJavaExt.getInstance().toast("最多添加" + MAX_PHOTOS + "张图片");
            return;
        }
        PhotoListsViewImpl.start(this, remaining, REQUEST_PHOTOS);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == REQUEST_PHOTOS && resultCode == RESULT_OK && data != null) {
            final String[] paths = data.getStringArrayExtra("paths");
            if (paths != null) {
                // Appended after the existing paths. Their number was bounded by the free slots
                // when the picker opened.
                adapter.add(new ArrayList<>(Arrays.asList(paths)));
                adapter.notifyDataSetChanged();
            }
        }
    }

    private void onSendClick(View v) {
        final String content = contentInput.getText().toString();
        // A text of only spaces counts as empty, but a non-empty text is sent untrimmed.
        if (content.trim().isEmpty()) {
            KtToJavaExt.getInstance().toast("请输入反馈内容");
            return;
        }
        final Map<String, String> map = new HashMap<>();
        map.put("userId", userId);
        map.put("content", content);
        // A copy, so the background thread reads a fixed list even if the adapter's list changes
        // later.
        final List<String> paths = new ArrayList<>(adapter.getBean());
        final AlertDialog dialog = createProgressDialog(parentLayout);
        dialog.show();
        // The pictures are encoded off the UI thread together with the request.
        MyApplication.runInBackground(() -> sendFeedback(map, paths, dialog));
    }

    private void sendFeedback(Map<String, String> map, List<String> paths, AlertDialog dialog) {
        // Decoding and compressing run on the pool thread, which owns the map from here on.
        map.put("imgs", encodePictures(paths));
        // Blocks this pool thread until the request returns.
        final String result = HttpUtil.syncRequest(map, "android/110");
        // Dismissed before the reply is checked, so the dialog closes on success and on failure
        // alike.
        MyApplication.runOnUiThread(dialog::dismiss);
        Map<String, String> reply = null;
        try {
            reply = new Gson().fromJson(result, new TypeToken<Map<String, String>>() {
            }.getType());
        } catch (Exception ignored) {
            // an unparsable reply counts as a failure below
        }
        // Example: {"status":"0"} succeeds. {"status":"1"}, a null result or a nested value that
        // Gson cannot read into a string map all fail.
        if (reply == null || !"0".equals(reply.get("status"))) {
            KtToJavaExt.getInstance().toast("请检查您的网络");
            return;
        }
        // Posted to the UI thread because this method runs on the pool thread.
        MyApplication.runOnUiThread(this::finishWithResult);
    }

    private void finishWithResult() {
        setResult(RESULT_OK);
        finish();
    }

    /**
     * Each picture as a JPEG in Base64 without line breaks, joined with "|"; "" when there are none.
     */
    private String encodePictures(List<String> paths) {
        final List<String> encoded = new ArrayList<>();
        for (String path : paths) {
            // A path that cannot be decoded is skipped, so fewer pictures may be sent than were
            // chosen.
            final Bitmap bitmap = BitmapFactory.decodeFile(path);
            if (bitmap == null) {
                continue;
            }
            final ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
            // Every picture is re-encoded as JPEG at quality 80, whatever its original format.
            bitmap.compress(Bitmap.CompressFormat.JPEG, 80, outputStream);
            encoded.add(Base64.encodeToString(outputStream.toByteArray(), Base64.NO_WRAP));
        }
        // Example: two pictures give "A|B". Base64 never uses "|" and NO_WRAP adds no line breaks,
        // so the separator is unambiguous.
        return TextUtils.join("|", encoded);
    }
}
