/*
 * Builds the question, status and error-count cursors for every question of subjectId whose
 * section_id is above 0, and lets a session be reset in memory. fillBehavior sends the t_wrong and
 * t_collect left joins to fillReloadState, closes them, and then tags menu entries with section
 * names by row position. bindAdapters does no binding and writes nothing to the database. It
 * clears answer and selection flags on a new thread and then posts the adapter notifications to
 * the UI thread.
 */
package com.talnetor.examinationtreasure.view.model.query;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.talnetor.examinationtreasure.MyApplication;
import com.talnetor.examinationtreasure.database.DatabaseHelper;
import com.talnetor.examinationtreasure.base.Model;
import com.talnetor.examinationtreasure.common.Adapter;
import com.talnetor.examinationtreasure.common.SequentialPagerAdapter;
import com.talnetor.examinationtreasure.tools.CursorUtil;

import java.util.List;

public class AllSectionsQuery extends SavableQuery {

    @Override
    protected boolean usesNumbering() {
        return true;
    }

    @Override
    public String getCategory() {
        return "-1";
    }

    @Override
    public String getSectionName() {
        return "确认清空记录吗？";
    }

    @Override
    public void bindAdapters(Adapter<Model.GridStatus> gridAdapter, SequentialPagerAdapter pagerAdapter) {
        // A fresh thread is started on each call, so bindAdapters returns before any flag is
        // cleared.
        new Thread(() -> resetAll(gridAdapter, pagerAdapter)).start();
    }

    private static void resetAll(Adapter<Model.GridStatus> gridAdapter, SequentialPagerAdapter pagerAdapter) {
        // Only the in-memory models change here. Grid cells lose their error and answered marks,
        // and each page loses its answered mark and every option's selection.
        List<Model.GridStatus> bean = gridAdapter.getBean();
        for (Model.GridStatus status : bean) {
            status.setError(false);
            status.setAnswered(false);
        }
        for (Model.QueryModel detail : pagerAdapter.getDetails()) {
            detail.getBasic().setAnswered(false);
            for (Model.Menu menu : detail.getOriginal()) {
                menu.setSelected(false);
            }
        }
        // The notify is posted to the UI thread only after both loops finish, so both views redraw
        // once with all flags already cleared.
        MyApplication.runOnUiThread(() -> {
            notifyAdapters(gridAdapter, pagerAdapter);
        });
    }

    private static void notifyAdapters(Adapter<Model.GridStatus> gridAdapter, SequentialPagerAdapter pagerAdapter) {
        gridAdapter.notifyDataSetChanged();
        pagerAdapter.notifyDataSetChanged();
    }

    @Override
    protected void fillBehavior(Model.BehaviorReload behaviorReload) {
        // One readable handle serves every cursor here. The wrong and collect cursors are closed
        // right after fillReloadState, before the section query is opened.
        SQLiteDatabase readableDatabase = DatabaseHelper.getInstance().getReadableDatabase();
        // Every query in this method sorts by section_id and then question id, so the collect rows,
        // wrong rows, section names and menu entries line up by index.
        String collectQuery = String.format("SELECT c.id, t.id AS title_id FROM %s t LEFT JOIN %s c ON c.title_id = t.id " +
                "WHERE t.section_id > 0 AND subject_id = %s ORDER BY t.section_id, t.id;", "t_question", "t_collect", subjectId);
        Cursor collectCursor = readableDatabase.rawQuery(collectQuery, null);
        String wrongQuery = String.format("SELECT w.id, w.correct_count FROM %s t LEFT JOIN %s w ON t.id = w.title_id " +
                "WHERE t.section_id > 0 AND subject_id = %s ORDER BY t.section_id, t.id;", "t_question", "t_wrong", subjectId);
        Cursor wrongCursor = readableDatabase.rawQuery(wrongQuery, null);
        // The wrong cursor goes first and the collect cursor second, the same argument order the
        // other query types use.
        fillReloadState(wrongCursor, collectCursor, behaviorReload);
        wrongCursor.close();
        collectCursor.close();
        String sectionQuery = String.format("SELECT s.section_name FROM %s t INNER JOIN %s s ON t.section_id = s.id " +
                "WHERE t.section_id > 0 AND subject_id = %s ORDER BY t.section_id, t.id;", "t_question", "t_section", subjectId);
        Cursor sectionCursor = readableDatabase.rawQuery(sectionQuery, null);
        CursorUtil cursorUtil = CursorUtil.build(sectionCursor);
        List<Model.GridStatus> menu = behaviorReload.getMenu();
        // Each section row tags the menu entry at the same index, so the menu must hold at least
        // as many entries as the cursor has rows, or get throws.
        if (sectionCursor.moveToFirst()) {
            int index = 0;
            do {
                String sectionName = cursorUtil.getString("section_name");
                if (sectionName != null) {
                    // index advances on every row, including rows whose section_name is null, so
                    // later names stay on their own entries. For example, names A, null, B tag
                    // entries 0 and 2 and leave entry 1 untouched.
                    menu.get(index).setTag(new Model.Tag(false, sectionName));
                }
                index++;
            } while (sectionCursor.moveToNext());
        }
        sectionCursor.close();
    }

    @Override
    protected Cursor queryQuestionCursor() {
        String questionQuery = String.format("SELECT id, answer_img, a, b, c, d, answers, title, " +
                "explain_img, answer_explain, choose_status FROM %s " +
                "WHERE section_id > 0 AND subject_id = %s ORDER BY section_id, id;", "t_question", subjectId);
        return DatabaseHelper.getInstance().getReadableDatabase().rawQuery(questionQuery, null);
    }

    /**
     * Putting the category test in the ON clause keeps questions that have no grid record of this
     * category, with g.id and g.error null. A WHERE test would drop them.
     */
    @Override
    protected Cursor queryStatusCursor() {
        String statusQuery = String.format("SELECT g.id, t.id AS title_id, g.error FROM %s t " +
                "LEFT JOIN %s g ON t.id = g.title_id AND g.category = %s " +
                "WHERE t.section_id > 0 AND subject_id = %s ORDER BY section_id, t.id;", "t_question", "t_grid_record", getCategory(), subjectId);
        return DatabaseHelper.getInstance().getReadableDatabase().rawQuery(statusQuery, null);
    }

    /**
     * Groups this category's grid records for the subject's questions by error value.
     * COUNT(g.error) ignores rows whose error is null.
     */
    @Override
    protected Cursor queryErrorCursor() {
        String errorQuery = String.format("SELECT g.error, COUNT(g.error) AS sum FROM %s g " +
                "INNER JOIN %s t ON t.id = g.title_id " +
                "WHERE g.category = %s AND subject_id = %s GROUP BY g.error;", "t_grid_record", "t_question", getCategory(), subjectId);
        return DatabaseHelper.getInstance().getReadableDatabase().rawQuery(errorQuery, null);
    }
}
