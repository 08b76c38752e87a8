/*
 * Lists the subjects stored in the local t_subject table and marks the one whose id was passed in
 * the "id" extra. Tapping a subject writes its name and id to the current user's t_user row, posts
 * refresh events and closes the screen. start launches the activity with the current id. initData
 * then runs loadSubjects in the background, which hands the finished list to showSubjects on the
 * UI thread.
 */
package com.talnetor.examinationtreasure.view;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.ActionBar;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.talnetor.examinationtreasure.MyApplication;
import com.talnetor.examinationtreasure.base.Activity;
import com.talnetor.examinationtreasure.bean.TableSubject;
import com.talnetor.examinationtreasure.common.Adapter;
import com.talnetor.examinationtreasure.common.AdapterJ;
import com.talnetor.examinationtreasure.common.StatusBarColorTool;
import com.talnetor.examinationtreasure.database.DatabaseHelper;
import com.talnetor.examinationtreasure.tools.Constants;
import com.talnetor.examinationtreasure.tools.CursorUtil;
import com.talnetor.examinationtreasure.tools.EventBus;
import com.talnetor.examinationtreasure.tools.KtToJavaExt;
import com.talnetor.examinationtreasure.tools.MyEventBus;
import com.talnetor.examinationtreasure.wangluo.R;

import java.util.ArrayList;
import java.util.List;

import org.jetbrains.annotations.NotNull;

public class SwitchAccountActivity extends Activity {
    private AdapterJ<TableSubject> adapter;
    /**
     * Binds one subject row and makes a tap on it switch to that subject.
     */
    private AdapterJ.OnBindListener<TableSubject> bindListener = new AdapterJ.OnBindListener<TableSubject>() {
        @Override
        public void onBind(@NotNull Adapter.Holder holder, @NotNull List<TableSubject> models, int position) {
            final TableSubject model = models.get(position);
            final TextView subjectName = holder.find(R.id.item_content);
            final ImageView itemHook = holder.find(R.id.item_hook);
            subjectName.setText(model.subject_name);
            // INVISIBLE rather than GONE keeps the hook's space, so names stay lined up whether or
            // not the row is marked.
            itemHook.setVisibility(model.current ? View.VISIBLE : View.INVISIBLE);
            holder.itemView.setOnClickListener(v -> switchSubject(model, v));
        }
        private void switchSubject(TableSubject tableSubject ,View v){
            final DatabaseHelper helper = DatabaseHelper.getInstance();
            helper.reset(null);
            final SQLiteDatabase database = helper.getWritableDatabase();
            final String userId = MyApplication.getPreferences().getString("userId", "");
            // The table name is put into the SQL text with format, while the values are passed as
            // bound arguments; the row is picked by the user id stored in preferences.
            database.execSQL(String.format("UPDATE %s " +
                            "SET subject_name = ?, " +
                            "subject_id = ? " +
                            "WHERE user_id = ?;",
                    "t_user"),
                    new Object[]{tableSubject.subject_name, tableSubject.id, userId});
            KtToJavaExt.getInstance().toast("切换成功");
            // Notifications go out on both event buses before finish, so other screens can react
            // to the new subject.
            MyEventBus.Companion.getINSTANCE().postEvent(50, 0);
            EventBus.getInstance().postEvent(Constants.LEVEL_PAGE_ME_REFERENCE, null, null);
            EventBus.getInstance().postEvent(12, null, null);
            finish();
        }
    };

    /**
     * Runs off the UI thread and reads every subject row; with the default id of -1, no row is
     * marked unless a subject has id -1.
     */
    private  void loadSubjects(int id) {
        final String sql = String.format("SELECT id, subject_name, grade " +
                "FROM %s;", "t_subject");
        final Cursor cursor = DatabaseHelper.getInstance().getReadableDatabase().rawQuery(sql, null);
        final CursorUtil util = CursorUtil.build(cursor);
        // The list is sized up front from the cursor's row count.
        final List<TableSubject> subjects = new ArrayList<>(cursor.getCount());
        if (cursor.moveToFirst()) {
            do {
                final TableSubject model = new TableSubject();
                model.id = util.getInt("id");
                model.subject_name = util.getString("subject_name");
                model.grade = util.getString("grade");
                model.current = model.id== id;
                subjects.add(model);
            } while (cursor.moveToNext());
        }
        cursor.close();
        // The adapter is changed only on the UI thread, so the list is handed over there.
        MyApplication.runOnUiThread(() -> showSubjects(subjects));
    }

    /**
     * 启动Activity
     *
     * @param context 用于启动的上下文
     * @param id      当前科目的 id
     */
    public static void start(Context context, int id) {
        final Intent intent = new Intent(context, SwitchAccountActivity.class)
                .putExtra("id", id);
        // NEW_TASK lets a context that is not an Activity start this screen.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }
    /**
     * 显示返回来的数据
     *
     */
    private void showSubjects(List<TableSubject> subjects) {
        adapter.clearAndFill(subjects);
        adapter.notifyDataSetChanged();
    }
    @Override
    protected int getLayoutId() {
        return R.layout.activity_switch;
    }

    @Override
    protected void initData() {
        // -1 is used when the caller passed no id.
        final int currentId = getIntent().getIntExtra("id", -1);
        MyApplication.runInBackground(() -> loadSubjects(currentId));
    }

    @Override
    protected void initWidget() {
        final Toolbar toolbar = findViewById(R.id._toolbar);
        final RecyclerView recycler = findViewById(R.id._recycler);
        setSupportActionBar(toolbar);
        final ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setDisplayShowTitleEnabled(false);
        }
        recycler.setLayoutManager(new LinearLayoutManager(this, LinearLayoutManager.VERTICAL, false));
        recycler.setAdapter(adapter = new AdapterJ<>(new ArrayList<>(), bindListener, new Integer[]{R.layout.item_switch_account}));
        StatusBarColorTool.setLightMode(this, ContextCompat.getColor(this, R.color.white), true);
    }
}
