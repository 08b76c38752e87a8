/*
 * Runs a practice session over the questions listed in t_random, limited to subjectId through the
 * join with t_question. fillBehavior, the question cursor and the status cursor all start from
 * t_random rows, so the contents of that table decide which questions appear. bindAdapters starts
 * resetAndShuffle on a new thread. That method clears the in-memory flags, empties t_random and
 * refills it with every sectioned question in random order. It then reloads questions and behavior
 * from the new rows and hands them to the adapters on the UI thread.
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
import com.talnetor.examinationtreasure.tools.KtToJavaExt;

import java.util.List;
import java.util.UUID;

public class RandomPracticeQuery extends SavableQuery {
    @Override
    protected boolean usesNumbering() {
        return true;
    }

    @Override
    public String getCategory() {
        // Category key for this session's t_grid_record rows, used in the status and error
        // queries.
        return "-2";
    }

    @Override
    public String getSectionName() {
        // Returns a fixed confirmation question in place of a section name.
        return "确认清空记录并重新随机吗？";
    }

    @Override
    protected void fillBehavior(Model.BehaviorReload behaviorReload) {
        SQLiteDatabase readableDatabase = DatabaseHelper.getInstance().getReadableDatabase();
        // The LEFT JOIN to t_wrong keeps every random title of the subject, with w.id null where
        // the title has no wrong record.
        String wrongQuery = String.format("SELECT w.id, w.correct_count FROM %s t " +
                        "INNER JOIN %s r ON r.title_id = t.id LEFT JOIN %s w ON w.title_id = r.title_id " +
                        "WHERE t.subject_id = %s ", "t_question", "t_random", "t_wrong", subjectId);
        Cursor wrongCursor = readableDatabase.rawQuery(wrongQuery, null);
        // r.title_id is selected instead of c.title_id, so the id is present even when the
        // question has no t_collect row.
        String collectedQuery = String.format("SELECT c.id, r.title_id FROM %s t " +
                        "INNER JOIN %s r ON r.title_id = t.id LEFT JOIN %s c ON c.title_id = r.title_id " +
                        "WHERE t.subject_id = %s ", "t_question", "t_random", "t_collect", subjectId);
        Cursor collectedCursor = readableDatabase.rawQuery(collectedQuery, null);
        fillReloadState(wrongCursor, collectedCursor, behaviorReload);
        collectedCursor.close();
        wrongCursor.close();
    }

    @Override
    public void bindAdapters(Adapter<Model.GridStatus> gridAdapter, SequentialPagerAdapter sequentialPagerAdapter) {
        new Thread(() -> resetAndShuffle(gridAdapter, sequentialPagerAdapter)).start();
    }

    @Override
    protected Cursor queryQuestionCursor() {
        // q.* brings every t_question column, and r_id is aliased so the t_random id does not
        // clash with q.id. The subject test in WHERE also drops random rows whose question is
        // missing, because their subject_id is null.
        String questionQuery = String.format("SELECT r.id AS r_id, q.* FROM %s r LEFT JOIN %s q ON q.id = r.title_id " +
                "WHERE subject_id = %s;", "t_random", "t_question", subjectId);
        return DatabaseHelper.getInstance().getReadableDatabase().rawQuery(questionQuery, null);
    }

    @Override
    protected Cursor queryStatusCursor() {
        // The category test in the ON clause keeps random titles without a grid record, with g.id
        // and g.error null.
        String statusQuery = String.format("SELECT g.id, r.title_id, g.error FROM %s t " +
                        "INNER JOIN %s r ON r.title_id = t.id LEFT JOIN %s g ON g.title_id = r.title_id AND category = %s " +
                        "WHERE t.subject_id = %s ",
                "t_question", "t_random", "t_grid_record", getCategory(), subjectId);
        return DatabaseHelper.getInstance().getReadableDatabase().rawQuery(statusQuery, null);
    }

    @Override
    protected Cursor queryErrorCursor() {
        // Counts this category's grid records whose title is currently in t_random, grouped by
        // error value. This query has no subject test.
        String errorQuery = String.format("SELECT g.error, COUNT(g.error) AS sum FROM %s g INNER JOIN %s r ON r.title_id = g.title_id WHERE g.category = %s GROUP BY g.error;",
                "t_grid_record", "t_random", getCategory());
        return DatabaseHelper.getInstance().getReadableDatabase().rawQuery(errorQuery, null);
    }

    private void resetAndShuffle(Adapter<Model.GridStatus> gridAdapter, SequentialPagerAdapter sequentialPagerAdapter) {
        // Clears error, answered and selection flags in the current adapter models. The lists
        // themselves are replaced at the end, once the table is rebuilt.
        List<Model.GridStatus> gridStatuses = gridAdapter.getBean();
        for (Model.GridStatus status : gridStatuses) {
            status.setError(false);
            status.setAnswered(false);
        }
        for (Model.QueryModel detail : sequentialPagerAdapter.getDetails()) {
            detail.getBasic().setAnswered(false);
            for (Model.Menu menu : detail.getOriginal()) {
                menu.setSelected(false);
            }
        }
        // Refill the random table with all section questions in a new random order
        SQLiteDatabase writableDatabase = DatabaseHelper.getInstance().getWritableDatabase();
        // The delete runs before the transaction opens, so it takes effect on its own even if the
        // refill below fails.
        writableDatabase.execSQL(String.format("DELETE FROM %s;", "t_random"));
        // Every question with section_id above 0 is queued, whatever its subject. The
        // subject-restricted reads drop the others later.
        String randomQuestionIdSql = String.format("SELECT id FROM %s WHERE section_id > 0 ORDER BY RANDOM();", "t_question");
        Cursor questionIdCursor = writableDatabase.rawQuery(randomQuestionIdSql, null);
        CursorUtil cursorUtil = CursorUtil.build(questionIdCursor);
        try {
            writableDatabase.beginTransaction();
            if (questionIdCursor.moveToFirst()) {
                do {
                    // Each t_random row gets a fresh UUID string as its id, and title_id comes
                    // from the shuffled cursor in its random order.
                    String id = UUID.randomUUID().toString();
                    int titleId = cursorUtil.getInt("id");
                    KtToJavaExt.getInstance().logE("id = $" + titleId);
                    String insertRandomSql = String.format("INSERT INTO %s (id, title_id) VALUES ('%s', %s);", "t_random", id, titleId);
                    writableDatabase.execSQL(insertRandomSql);
                } while (questionIdCursor.moveToNext());
            }
        } catch (Exception e) {
            // A failure is only logged and not rethrown. The finally block still marks the
            // transaction successful, so rows inserted before the failure are committed.
            KtToJavaExt.getInstance().logE("random reset unknown exception.. " + e);
        } finally {
            writableDatabase.setTransactionSuccessful();
            writableDatabase.endTransaction();
            // The cursor is closed after the transaction ends, whether or not the loop threw.
            questionIdCursor.close();
        }
        // This reload runs after endTransaction so the queries see the new rows. Adapter data is
        // replaced on the UI thread, together with the notify.
        List<Model.QueryModel> queryModels = queryQuestions();
        // These loads run on the background thread. Only their results cross to the UI thread.
        Model.BehaviorReload behaviorReload = loadBehavior();
        MyApplication.runOnUiThread(() -> {
            sequentialPagerAdapter.setDetails(queryModels);
            gridAdapter.clearAndFill(behaviorReload.getMenu());
            notifyAdapters(gridAdapter, sequentialPagerAdapter);
        });
    }

    private static void notifyAdapters(Adapter<Model.GridStatus> gridAdapter, SequentialPagerAdapter sequentialPagerAdapter) {
        gridAdapter.notifyDataSetChanged();
        sequentialPagerAdapter.notifyDataSetChanged();
    }
}
