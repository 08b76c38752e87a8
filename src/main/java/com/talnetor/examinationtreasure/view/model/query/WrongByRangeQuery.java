/*
 * Lists the subject's questions that have a t_wrong row, narrowed by a range chosen at
 * construction: with a year, without one, or in one section. The range queries end by appending
 * whereSuffix after their subject test. The error-count query instead embeds the suffix without
 * its semicolon and binds subjectId. This class's own writes only update existing t_wrong rows.
 * insertWrong resets correct_count to 0, and removeWrong stores the model's count plus one.
 */
package com.talnetor.examinationtreasure.view.model.query;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.talnetor.examinationtreasure.database.DatabaseHelper;
import com.talnetor.examinationtreasure.base.Model;
import com.talnetor.examinationtreasure.tools.KtToJavaExt;

public class WrongByRangeQuery extends BaseQuestionModel {
    // Appended to the WHERE clause of the range-restricted queries
    private String whereSuffix;
    /**
     * Set only by the section constructor. The filter itself is carried by whereSuffix.
     */
    private int sectionId;

    /**
     * true keeps questions with year_id > 0, and false keeps those with year_id = 0.
     */
    public WrongByRangeQuery(boolean year) {
        if (year) {
            whereSuffix = "AND year_id > 0;";
        } else {
            whereSuffix = "AND year_id = 0;";
        }
    }

    public WrongByRangeQuery(int sectionId) {
        this.sectionId = sectionId;
        // For example, sectionId 3 gives the suffix "AND section_id = 3;".
        whereSuffix = String.format("AND section_id = %s;", sectionId);
    }

    @Override
    public String getCategory() {
        // Same category string as WrongBySubjectQuery, so both classes match the same
        // t_grid_record rows.
        return "-5";
    }

    @Override
    protected void insertWrong(SQLiteDatabase db, Model.Wrong wrong) {
        // Updates an existing row by id only. When no row has that id, nothing changes and no row
        // is added.
        String updateWrongSql = String.format("UPDATE %s SET correct_count = 0 WHERE id = '%s';",
                "t_wrong", wrong.getId());
        db.execSQL(updateWrongSql);
    }

    @Override
    protected void fillBehavior(Model.BehaviorReload behaviorReload) {
        SQLiteDatabase readableDatabase = DatabaseHelper.getInstance().getReadableDatabase();
        // The trailing space before whereSuffix matters. With subjectId 7 and the year filter, the
        // text ends "WHERE subject_id = 7 AND year_id > 0;".
        String collectedQuery = String.format("SELECT c.id, t.id AS title_id FROM %s w " +
                        "INNER JOIN %s t ON t.id = w.title_id LEFT JOIN %s c ON c.title_id = w.title_id WHERE subject_id = %s ",
                "t_wrong", "t_question", "t_collect", subjectId);
        collectedQuery += whereSuffix;
        Cursor collectedCursor = readableDatabase.rawQuery(collectedQuery, null);
        // Starts from t_wrong like the collect query, so both cursors cover the same wrong titles
        // under the same suffix.
        String wrongQuery = String.format("SELECT w.id, correct_count FROM %s w " +
                "INNER JOIN %s t ON t.id = title_id WHERE t.subject_id = %s ", "t_wrong", "t_question", subjectId);
        wrongQuery += whereSuffix;
        Cursor wrongCursor = readableDatabase.rawQuery(wrongQuery, null);
        fillReloadState(wrongCursor, collectedCursor, behaviorReload);
        wrongCursor.close();
        collectedCursor.close();
    }

    @Override
    protected void removeWrong(SQLiteDatabase db, Model.Wrong wrong) {
        // The new count comes from the model, not the stored row. A model count of 2 writes 3
        // whatever the table holds, and the pre-increment changes only the local copy.
        String id = wrong.getId();
        int correctCount = wrong.getCorrectCount();
        String wrongSql = String.format("UPDATE %s SET correct_count = %s WHERE id = '%s';",
                "t_wrong", ++correctCount, id);
        db.execSQL(wrongSql);
        int titleId = wrong.getTitleId();
        KtToJavaExt.getInstance().logI("title_id = " + titleId);
    }

    @Override
    protected Cursor queryQuestionCursor() {
        String questionQuery = String.format("SELECT w.title_id AS id, title, answer_img, a, b, c, d, answers, answer_explain, " +
                        "choose_status, explain_img, correct_count FROM %s w INNER JOIN %s t ON t.id = w.title_id WHERE subject_id = %s ",
                "t_wrong", "t_question", subjectId);
        questionQuery += whereSuffix;
        return DatabaseHelper.getInstance().getReadableDatabase().rawQuery(questionQuery, null);
    }

    @Override
    protected Cursor queryStatusCursor() {
        // The category test in the ON clause keeps wrong titles that have no grid record, with
        // g.id and g.error null.
        String gridQuery = String.format("SELECT g.id, w.title_id, g.error FROM %s w INNER JOIN %s t ON w.title_id = t.id " +
                        "LEFT JOIN %s g ON g.title_id = w.title_id AND g.category = %s WHERE t.subject_id = %s ",
                "t_wrong", "t_question", "t_grid_record", getCategory(), subjectId);
        gridQuery += whereSuffix;
        return DatabaseHelper.getInstance().getReadableDatabase().rawQuery(gridQuery, null);
    }

    @Override
    protected Cursor queryErrorCursor() {
        // Filtered like the listed questions: subjectId and whereSuffix (its ";" dropped), and the category.
        String errorQuery = String.format("SELECT g.error, COUNT(g.error) AS sum FROM %s g INNER JOIN %s t ON t.id = g.title_id " +
                "WHERE t.subject_id = ? %s AND g.category = %s GROUP BY g.error;", "t_grid_record", "t_question", whereSuffix.replace(";", ""), getCategory());
        // With sectionId 3 the text reads "WHERE t.subject_id = ? AND section_id = 3 AND
        // g.category = -5 GROUP BY g.error;", and the single placeholder is filled by subjectId.
        return DatabaseHelper.getInstance().getReadableDatabase().rawQuery(errorQuery, new String[]{String.valueOf(subjectId)});
    }
}
