/*
 * Lists every question of subjectId that has a t_wrong row. The collect, wrong, question and
 * status queries all start from t_wrong joined to t_question, and none is ordered. Its writes only
 * update existing t_wrong rows: insertWrong resets correct_count to 0 and removeWrong stores the
 * model's count plus one. Its category string matches WrongByRangeQuery, so both read the same
 * t_grid_record rows.
 */
package com.talnetor.examinationtreasure.view.model.query;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.talnetor.examinationtreasure.database.DatabaseHelper;
import com.talnetor.examinationtreasure.base.Model;

public class WrongBySubjectQuery extends BaseQuestionModel {

    @Override
    protected boolean usesNumbering() {
        return true;
    }

    @Override
    public String getCategory() {
        return "-5";
    }

    @Override
    protected void fillBehavior(Model.BehaviorReload behaviorReload) {
        SQLiteDatabase readableDatabase = DatabaseHelper.getInstance().getReadableDatabase();
        // The left join to t_collect keeps each wrong title, with c.id null where it is not
        // collected. The wrong cursor below covers the same t_wrong rows.
        String collectQuery = String.format("SELECT c.id, t.id AS title_id FROM %s w " +
                        "INNER JOIN %s t ON t.id = w.title_id LEFT JOIN %s c ON c.title_id = w.title_id WHERE subject_id = %s;",
                "t_wrong", "t_question", "t_collect", subjectId);
        Cursor collectCursor = readableDatabase.rawQuery(collectQuery, null);
        String wrongQuery = String.format("SELECT w.id, correct_count FROM %s w INNER JOIN %s t ON t.id = w.title_id " +
                "WHERE t.subject_id = %s;", "t_wrong", "t_question", subjectId);
        Cursor wrongCursor = readableDatabase.rawQuery(wrongQuery, null);
        fillReloadState(wrongCursor, collectCursor, behaviorReload);
        collectCursor.close();
        wrongCursor.close();
    }

    @Override
    protected Cursor queryQuestionCursor() {
        // Each row pairs the question columns with that title's t_wrong correct_count. A title
        // with more than one t_wrong row appears once for each.
        String questionQuery = String.format("SELECT q.id, title, answer_img, a, b, c, d, answers, answer_explain, choose_status, explain_img, correct_count " +
                        "FROM %s w INNER JOIN %s q ON q.id = w.title_id WHERE q.subject_id = %s;",
                "t_wrong", "t_question", subjectId);
        return DatabaseHelper.getInstance().getReadableDatabase().rawQuery(questionQuery, null);
    }

    @Override
    protected Cursor queryStatusCursor() {
        // The category test sits in the ON clause, so wrong titles without a grid record still
        // appear with null g.id and g.error.
        String gridQuery = String.format("SELECT g.id, w.title_id, g.error " +
                        "FROM %s w INNER JOIN %s t ON t.id = w.title_id LEFT JOIN %s g ON g.title_id = w.title_id AND g.category = %s " +
                        "WHERE t.subject_id = %s;", "t_wrong", "t_question", "t_grid_record", getCategory(), subjectId);
        return DatabaseHelper.getInstance().getReadableDatabase().rawQuery(gridQuery, null);
    }

    @Override
    protected Cursor queryErrorCursor() {
        // These counts cover every t_grid_record row of this category whose title is a question of
        // subjectId. They are not limited to t_wrong.
        String errorQuery = String.format("SELECT g.error, COUNT(g.error) AS sum FROM %s g INNER JOIN %s t ON t.id = g.title_id " +
                "WHERE g.category = %s AND t.subject_id = ? GROUP BY g.error;", "t_grid_record", "t_question", getCategory());
        return DatabaseHelper.getInstance().getReadableDatabase().rawQuery(errorQuery, new String[]{String.valueOf(subjectId)});
    }

    @Override
    protected void removeWrong(SQLiteDatabase db, Model.Wrong wrong) {
        String id = wrong.getId();
        int correctCount = wrong.getCorrectCount();
        // The stored count comes from the model. A model correct_count of 4 writes 5, even if the
        // row holds a different value.
        String updateWrongSql = String.format("UPDATE %s SET correct_count = %s WHERE id = '%s';", "t_wrong", ++correctCount, id);
        db.execSQL(updateWrongSql);
    }

    @Override
    protected void insertWrong(SQLiteDatabase db, Model.Wrong wrong) {
        String id = wrong.getId();
        // Only an existing row with this id changes. Nothing is inserted when no row matches.
        String updateWrongSql = String.format("UPDATE %s SET correct_count = 0 WHERE id = '%s';", "t_wrong", id);
        db.execSQL(updateWrongSql);
    }
}
