/*
 * Serves the questions of subjectId that have a t_collect row, and none of its queries has an
 * ordering clause. fillBehavior passes the collected titles and their t_wrong matches to
 * fillReloadState. The question, status and error cursors join t_collect to t_question in the same
 * way, and the status and error queries read t_grid_record under this class's category.
 * Wrong-answer writes come from SavableQuery.
 */
package com.talnetor.examinationtreasure.view.model.query;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.talnetor.examinationtreasure.database.DatabaseHelper;
import com.talnetor.examinationtreasure.base.Model;

public class CollectBySubjectQuery extends SavableQuery {
    @Override
    protected boolean usesNumbering() {
        return true;
    }

    @Override
    public String getCategory() {
        return "-3";
    }

    @Override
    protected void fillBehavior(Model.BehaviorReload behaviorReload) {
        // Only reads happen in this method, even though it uses the writable handle.
        SQLiteDatabase writableDatabase = DatabaseHelper.getInstance().getWritableDatabase();
        // The INNER JOIN keeps only titles of this subject that exist in t_collect, so every row
        // here stands for a real collect row.
        String collectedTitle = String.format("SELECT c.id, c.title_id FROM %s c " +
                "INNER JOIN %s t ON t.id = c.title_id WHERE title_id > 0 AND t.subject_id = %s;", "t_collect", "t_question", subjectId);
        Cursor collectCursor = writableDatabase.rawQuery(collectedTitle, null);
        // t_wrong is left-joined, so a collected title with no wrong record still gives a row,
        // with w.id and w.correct_count null.
        String wrongTitle = String.format("SELECT w.id, w.correct_count FROM %s c " +
                "INNER JOIN %s t ON t.id = c.title_id LEFT JOIN %s w ON w.title_id = c.title_id " +
                "WHERE c.title_id > 0 AND t.subject_id = %s;", "t_collect", "t_question", "t_wrong", subjectId);
        Cursor wrongCursor = writableDatabase.rawQuery(wrongTitle, null);
        fillReloadState(wrongCursor, collectCursor, behaviorReload);
        wrongCursor.close();
        collectCursor.close();
    }

    @Override
    protected Cursor queryQuestionCursor() {
        // The join starts from t_collect, so a title with more than one t_collect row appears once
        // for each such row.
        String questionQuery = String.format("SELECT %s.id, answer_img, a, b, c, d, answers, title, " +
                        "explain_img, answer_explain, choose_status FROM %s INNER JOIN %s ON %s.id = title_id " +
                        "WHERE subject_id = %s;",
                "t_question", "t_collect", "t_question", "t_question", subjectId);
        return DatabaseHelper.getInstance().getReadableDatabase().rawQuery(questionQuery, null);
    }

    @Override
    protected Cursor queryStatusCursor() {
        // Rows start from the collected titles. The category test sits in the ON clause, so titles
        // without a grid record still appear with null g columns.
        String statusQuery = String.format("SELECT g.id, t.id AS title_id, g.error FROM %s c " +
                        "INNER JOIN %s t ON t.id = c.title_id " +
                        "LEFT JOIN %s g ON g.title_id = t.id AND g.category = %s WHERE t.subject_id = %s;",
                "t_collect", "t_question", "t_grid_record", getCategory(), subjectId);
        return DatabaseHelper.getInstance().getReadableDatabase().rawQuery(statusQuery, null);
    }

    @Override
    protected Cursor queryErrorCursor() {
        // Counts include every collected title of the subject with a grid record of this category.
        String errorQuery = String.format("SELECT g.error, COUNT(g.error) AS sum FROM %s g INNER JOIN %s c ON c.title_id = g.title_id " +
                "INNER JOIN %s t ON t.id = c.title_id WHERE g.category = %s AND t.subject_id = ? GROUP BY g.error;",
                "t_grid_record", "t_collect", "t_question", getCategory());
        // subjectId is bound as a query argument here instead of being formatted into the text.
        return DatabaseHelper.getInstance().getReadableDatabase().rawQuery(errorQuery, new String[]{String.valueOf(subjectId)});
    }
}
