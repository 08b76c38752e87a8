/*
 * Shows the signed-in user's feedback entries from the server in a pull-to-refresh list, and lets
 * the user reply to or delete entries that are still open. Which of the two actions a row offers
 * depends on a role read from the local database. initData first loads that role, then posts the
 * user id to "android/108", and handleFeedback puts the parsed BFeedback into the adapter and
 * stops the spinner. Replies and deletes each send a synchronous request on a background thread
 * while a progress dialog is shown, then call initData again on the UI thread. A reply is linked
 * to its entry by the bugId stored as the reply input's tag. Coming back from EditFeedbackActivity
 * with request code 2 also reloads the list.
 */
package com.talnetor.examinationtreasure.view;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Point;
import android.os.Bundle;
import android.support.constraint.ConstraintLayout;
import android.support.v4.content.ContextCompat;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.DividerItemDecoration;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.talnetor.examinationtreasure.MyApplication;
import com.talnetor.examinationtreasure.base.Activity;
import com.talnetor.examinationtreasure.bean.BFeedback;
import com.talnetor.examinationtreasure.common.Adapter;
import com.talnetor.examinationtreasure.common.AdapterJ;
import com.talnetor.examinationtreasure.common.ImagePageDialog;
import com.talnetor.examinationtreasure.common.PromptDialog;
import com.talnetor.examinationtreasure.common.StatusBarColorTool;
import com.talnetor.examinationtreasure.database.DatabaseHelper;
import com.talnetor.examinationtreasure.tools.HttpUtil;
import com.talnetor.examinationtreasure.tools.KtToJavaExt;
import com.talnetor.examinationtreasure.wangluo.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class FeedbackActivity extends Activity {
    /**
     * Anchor view passed to the image pager, the delete prompt and the progress dialogs.
     */
    private ConstraintLayout parentLayout;
    /**
     * Stays hidden until a reply is started; its tag holds the bugId of the entry being answered,
     * and sendReply reads it back.
     */
    private EditText replyInput;
    /**
     * Fetched lazily on the first toggleReplyInput call.
     */
    InputMethodManager inputMethodManager;
    private AdapterJ<BFeedback.ResultsBean> adapter;
    private SwipeRefreshLayout swipeRefresh;
    private PromptDialog deleteDialog;
    /**
     * Parameters of the latest delete request; the one reused confirm dialog reads them when the
     * positive button is pressed.
     */
    private Map<String, String> deleteParams;
    private String userId;
    /**
     * Set by loadUserRole on each initData; 2 makes open rows offer a reply, and any other value
     * makes them offer delete.
     */
    private int role;
    /**
     * Binds one feedback row: status badge, reply text, an action button for open entries and an
     * optional image thumbnail.
     */
    private AdapterJ.OnBindListener<BFeedback.ResultsBean>
            bindListener = new AdapterJ.OnBindListener<BFeedback.ResultsBean>() {
        @Override
        public void onBind(@NotNull Adapter.Holder holder, @NotNull List<BFeedback.ResultsBean> models, int position) {
            final BFeedback.ResultsBean model = models.get(position);
            final TextView itemContent = holder.find(R.id.item_content);
            final TextView itemType = holder.find(R.id.item_type);
            final TextView itemDate = holder.find(R.id.item_date);
            final TextView itemReplyContent = holder.find(R.id.item_reply_content);
            final TextView itemReply = holder.find(R.id.item_reply);
            final ImageView itemIcons = holder.find(R.id.item_icons);
            final View _mid = holder.find(R.id._mid);
            itemContent.setText(model.content);
            // Status 1 counts as unprocessed; any other value is shown as processed.
            if (model.status == 1) {
                itemType.setText("未处理");
                itemType.setTextColor(ContextCompat.getColor(getApplicationContext(), R.color.lightRed));
                itemType.setBackgroundResource(R.drawable.un_processed);
                // Holders are recycled, so the reply views are hidden and cleared here; otherwise
                // a row last bound as processed would keep its old reply text.
                _mid.setVisibility(View.GONE);
                itemReplyContent.setVisibility(View.GONE);
                itemReplyContent.setText("");
            } else {
                itemType.setText("已处理");
                itemType.setTextColor(ContextCompat.getColor(getApplicationContext(), R.color.blueGreen));
                itemType.setBackgroundResource(R.drawable.processed);
                _mid.setVisibility(View.VISIBLE);
                itemReplyContent.setVisibility(View.VISIBLE);
                // Replies are read from the imgs list and only the first one's content is shown;
                // an empty list or a null content gives an empty string.
                final BFeedback.ResultsBean.RootReply rootReply =
                        model.imgs.size() == 0 ? null : model.imgs.get(0);
                final String replyContent = rootReply != null ? rootReply.content : null;
                itemReplyContent.setText(replyContent == null ? "" : replyContent);
            }
            itemDate.setText(model.createDate);
            // Only open entries get the action button, and the role picks reply (role 2) or delete
            // (anything else).
            if (model.status == 1) {
                itemReply.setVisibility(View.VISIBLE);
                final View.OnClickListener
                        listener = role == 2 ? v -> onReplyClick(model, v) : v -> onDeleteClick(model, v);
                itemReply.setText(role == 2 ? "回复" : "删除");
                itemReply.setOnClickListener(listener);
            } else {
                itemReply.setVisibility(View.GONE);
            }
            // Iconimgs holds image URLs split on "|": for "a.jpg|b.jpg" the thumbnail loads a.jpg,
            // and a tap opens a pager over both images.
            if (TextUtils.isEmpty(model.Iconimgs)) {
                itemIcons.setVisibility(View.GONE);
            } else {
                itemIcons.setVisibility(View.VISIBLE);
                // split takes a regex, so the pipe has to be escaped.
                final String[] values = model.Iconimgs.split("\\|");
                Glide.with(itemIcons).load(values[0]).into(itemIcons);
                itemIcons.setOnClickListener(v -> onIconClick(values, v));
            }
        }

        // The pager always opens at index 0, the first image in the array.
        private void onIconClick(String[] strings, View v) {
            new ImagePageDialog.Builder(FeedbackActivity.this, parentLayout, strings, 0)
                    .create()
                    .show();
        }

        // Only prepares the reply; the actual send happens when the input fires an editor action.
        private void onReplyClick(BFeedback.ResultsBean model, View v) {
            replyInput.setTag(model.bugId);
            toggleReplyInput(true);
        }

        // Builds the delete parameters from the signed-in user id and this entry's bugId, then
        // asks for confirmation.
        private void onDeleteClick(BFeedback.ResultsBean model, View v) {
            final Map<String, String> params = new HashMap<>();
            params.put("userId", userId);
            params.put("bugId", String.valueOf(model.bugId));
            showDeleteConfirm(params);
        }
    };

    @Override
    protected int getLayoutId() {
        return R.layout.activity_feedback;
    }

    @Override
    protected boolean initArgs(@Nullable Bundle bundle) {
        // Read once here; it is an empty string when no user id is stored, and the role lookup and
        // both reply and delete requests use it.
        userId = MyApplication.getPreferences().getString("userId", "");
        return super.initArgs(bundle);
    }

    @Override
    @SuppressLint("ClickableViewAccessibility")
    protected void initWidget() {
        final Toolbar toolbar = findViewById(R.id._toolbar);
        final RecyclerView recycler = findViewById(R.id._recycler);
        swipeRefresh = findViewById(R.id._swipe);
        parentLayout = findViewById(R.id._parent);
        replyInput = findViewById(R.id._reply);
        setSupportActionBar(toolbar);
        final ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setDisplayShowTitleEnabled(false);
        }
        // Pulling to refresh runs the same full reload, including the role lookup.
        swipeRefresh.setOnRefreshListener(this::initData);
        recycler.setLayoutManager(new LinearLayoutManager(this, LinearLayoutManager.VERTICAL,
                false));
        recycler.setAdapter(adapter = new AdapterJ<>(new ArrayList<>(),
                bindListener,
                new Integer[]{R.layout.item_feedback}));
        recycler.addItemDecoration(new DividerItemDecoration(this, LinearLayoutManager.VERTICAL));
        // Touching the list closes an open reply input.
        recycler.setOnTouchListener((v, event) -> onListTouch(v, event));
        replyInput.setOnEditorActionListener((v, actionId, event) -> onReplyEditorAction(v, actionId, event));
        StatusBarColorTool.setLightMode(this,
                ContextCompat.getColor(this, R.color.white),
                true);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode,
                                    Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Code 2 matches the edit menu launch below; the list reloads whatever the result code is.
        if (requestCode == 2) {
            initData();
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.feedback, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.edit) {
            final Intent intent = new Intent(this, EditFeedbackActivity.class);
            startActivityForResult(intent, 2);
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Both paths return false, so the RecyclerView still handles the touch and scrolling keeps
     * working.
     */
    private boolean onListTouch(View v, MotionEvent event) {
        if (replyInput.getVisibility() == View.GONE) {
            return false;
        }
        toggleReplyInput(false);
        return false;
    }

    @Override
    protected void initData() {
        // Starts the spinner by hand for the first load and for reloads after reply or delete,
        // which do not come from a swipe.
        if (!swipeRefresh.isRefreshing()){
            swipeRefresh.setRefreshing(true);
        }
        // The role is loaded before the request, so rows bound from the response use the current
        // role.
        loadUserRole();
        Map<String, String> map = new HashMap<>();
        map.put("userId",MyApplication.getPreferences().getString("userId",""));
        // On failure a toast is shown and the spinner stops; on success the parsed BFeedback goes
        // to handleFeedback.
        HttpUtil.asyncRequest(map, "android/108", BFeedback.class, new HttpUtil.Callback() {
            @Override
            public void onFailed() {
                KtToJavaExt.getInstance().toast("请检查您的网络");
                if (swipeRefresh.isRefreshing()){
                    swipeRefresh.setRefreshing(false);
                }
            }

            @Override
            public void onSuccess(Object object) {
                handleFeedback((BFeedback) object);
            }
        });
    }
    private void handleFeedback(BFeedback feedback){
        // The whole list is replaced, never merged with the earlier results.
        adapter.clearAndFill(feedback.results);
        adapter.notifyDataSetChanged();
        if (swipeRefresh.isRefreshing()){
            swipeRefresh.setRefreshing(false);
        }
    }

    /**
     * Any editor action, including Enter, sends the reply; returning false leaves the default
     * handling in place.
     */
    private boolean onReplyEditorAction(TextView v, int actionId, KeyEvent event) {
        sendReply();
        return false;
    }
    private void sendReply() {
        final String reply = replyInput.getText().toString();
        final Map<String, String> map = new HashMap<>();
        map.put("userId", userId);
        map.put("content", reply);
        // The bugId comes from the tag set in onReplyClick.
        map.put("bugId", String.valueOf(replyInput.getTag()));
        map.put("titleId", "");
        // The text is cleared only after the map already holds it.
        replyInput.setText("");
        final AlertDialog dialog = createProgressDialog(parentLayout);
        dialog.show();
        setDialogWidth(dialog.getWindow());
        // The request runs off the UI thread, and the progress dialog is dismissed from that task
        // through runOnUiThread.
        MyApplication.runInBackground(() -> sendReplyRequest(map, dialog));
        // The input is hidden right after the request is scheduled, without waiting for the
        // result.
        toggleReplyInput(false);
    }
    private void showDeleteConfirm(Map<String, String> params) {
        // the dialog is reused, so it always takes the parameters of the latest request
        deleteParams = params;
        if (deleteDialog == null) {
            // Built once together with the dialog; it takes its parameters from deleteParams at
            // click time, not at creation time.
            final PromptDialog.OnViewClick click = new PromptDialog.OnViewClick() {
                private void requestDelete(Map<String, String> map, AlertDialog progressDialog) {
                    String result = HttpUtil.syncRequest(map, "user/111");
                    MyApplication.runOnUiThread(progressDialog::dismiss);
                    // An empty or null result counts as a network failure; the progress dialog is
                    // dismissed first either way.
                    if (TextUtils.isEmpty(result)) {
                        KtToJavaExt.getInstance().toast("请检查您的网络");
                        return;
                    }
                    MyApplication.runOnUiThread(FeedbackActivity.this::initData);
                }
                @Override
                public void onNegativeClick(View view, PromptDialog dialog) {
                    dialog.dismiss();
                }
                @Override
                public void onPositiveClick(View view, PromptDialog dialog) {
                    dialog.dismiss();
                    final AlertDialog progressDialog = createProgressDialog(parentLayout);
                    progressDialog.show();
                    setDialogWidth(progressDialog.getWindow());
                    // Taken as a local snapshot so that a later showDeleteConfirm call cannot
                    // change the parameters of a request that is already running.
                    final Map<String, String> currentParams = deleteParams;
                    MyApplication.runInBackground(() -> requestDelete(currentParams, progressDialog));
                }
            };
            deleteDialog = new PromptDialog(this, "确认删除吗?",
                    "确认", "取消", parentLayout, click);
        }
        deleteDialog.show();
    }
    /**
     * Runs on a background thread; on success initData is posted to the UI thread to reload the
     * list.
     */
    private void sendReplyRequest(Map<String, String> params, AlertDialog dialog) {
        String result = HttpUtil.syncRequest(params, "android/109");
        MyApplication.runOnUiThread(dialog::dismiss);
        if (TextUtils.isEmpty(result)) {
            KtToJavaExt.getInstance().toast("请检查您的网络");
            return;
        }
        MyApplication.runOnUiThread(this::initData);
    }
    /**
     * Looks up the user's row in the local t_user table; with no matching row the role falls back
     * to 1, which gives delete buttons.
     */
    private void loadUserRole() {
        final String sql = String.format("SELECT role " +
                "FROM %s " +
                "WHERE user_id = ?;", "t_user");
        final Cursor cursor = DatabaseHelper.getInstance().getReadableDatabase()
                .rawQuery(sql, new String[]{userId});
        role = cursor.moveToFirst() ? cursor.getInt(0) : 1;
        cursor.close();
    }

    private void setDialogWidth(@Nullable Window window) {
        if (window != null) {
            final WindowManager.LayoutParams params = window.getAttributes();
            final Point size = new Point();
            getWindowManager().getDefaultDisplay().getSize(size);
            // Thirty percent of the screen width is used as both width and height, giving a
            // square: a 1080 px wide screen gives 324 px.
            final int width = (int) (size.x * 0.3);
            params.height = params.width = width;
            window.setAttributes(params);
        }
    }

    /**
     * Passing true shows the input only when the input method is not already active on it;
     * otherwise the else branch runs, so a second reply tap while it is open hides it.
     */
    private void toggleReplyInput(boolean visibility) {
        if (inputMethodManager == null) {
            inputMethodManager = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
        }
        if (inputMethodManager == null) {
            return;
        }
        if (visibility && !inputMethodManager.isActive(replyInput)) {
            replyInput.setVisibility(View.VISIBLE);
            replyInput.setFocusable(true);
            replyInput.setFocusableInTouchMode(true);
            replyInput.requestFocus();
            inputMethodManager.showSoftInput(replyInput, 0);
        } else if (inputMethodManager.isActive(replyInput)) {
            // If there is no decor view yet, nothing is hidden.
            final View view = getWindow().peekDecorView();
            if (view != null) {
                replyInput.setFocusable(false);
                replyInput.setFocusableInTouchMode(false);
                replyInput.clearFocus();
                replyInput.setVisibility(View.GONE);
                inputMethodManager.hideSoftInputFromWindow(view.getWindowToken(), 0);
            }
        }
    }
}
