/*
 * Lists the questions of one section of subjectId. Every query filters on section_id = sectionId
 * and subject_id, and none has an ordering clause. fillBehavior left-joins t_collect and t_wrong
 * onto the section's questions, so questions without either still reach fillReloadState. The
 * status and error queries read t_grid_record under this class's category, and wrong-answer writes
 * come from SavableQuery.
 */
package com.talnetor.examinationtreasure.view.model.query;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.talnetor.examinationtreasure.database.DatabaseHelper;
import com.talnetor.examinationtreasure.base.Model;

public class SectionQuery extends SavableQuery {
    /**
     * The section used in every WHERE clause. It is set only by the constructor.
     */
    private int sectionId;

    public SectionQuery(int sectionId) {
        this.sectionId = sectionId;
        // Each section query turns off the inherited recordEnabled flag.
        this.recordEnabled = false;
    }

    @Override
    public String getCategory() {
        return "-4";
    }

    @Override
    protected boolean usesNumbering() {
        return true;
    }

    @Override
    protected void fillBehavior(Model.BehaviorReload behaviorReload) {
        SQLiteDatabase readableDatabase = DatabaseHelper.getInstance().getReadableDatabase();

        // The left join from t_question keeps uncollected questions, with c.id null, so this
        // cursor and the wrong cursor both start from the same question rows.
        String collectedTitle = String.format("SELECT c.id, t.id AS title_id FROM %s t LEFT JOIN %s c ON t.id = c.title_id " +
                "WHERE t.section_id = %s AND subject_id = %s;", "t_question", "t_collect", sectionId, subjectId);
        Cursor collectCursor = readableDatabase.rawQuery(collectedTitle, null);
        String wrongTitle = String.format("SELECT w.id, w.correct_count FROM %s t LEFT JOIN %s w ON t.id = w.title_id " +
                "WHERE t.section_id = %s AND subject_id = %s;", "t_question", "t_wrong", sectionId, subjectId);
        Cursor wrongCursor = readableDatabase.rawQuery(wrongTitle, null);
        fillReloadState(wrongCursor, collectCursor, behaviorReload);
        wrongCursor.close();
        collectCursor.close();
    }

    @Override
    protected Cursor queryQuestionCursor() {
        String questionQuery = String.format("SELECT id, title, answer_img, a, b, c, d, answers, answer_explain, choose_status, explain_img " +
                "FROM %s WHERE section_id = %s AND subject_id = %s;", "t_question", sectionId, subjectId);
        return DatabaseHelper.getInstance().getReadableDatabase().rawQuery(questionQuery, null);
    }

    @Override
    protected Cursor queryStatusCursor() {
        // The category test in the ON clause keeps questions with no grid record of this category,
        // with their g columns null.
        String statusQuery = String.format("SELECT g.id, t.id AS title_id, g.error FROM %s t " +
                "LEFT JOIN %s g ON g.title_id = t.id AND g.category = %s " +
                "WHERE section_id = %s AND subject_id = %s;", "t_question", "t_grid_record", getCategory(), sectionId, subjectId);
        return DatabaseHelper.getInstance().getReadableDatabase().rawQuery(statusQuery, null);
    }

    @Override
    protected Cursor queryErrorCursor() {
        // The inner join counts only questions that already have a grid record of this category,
        // grouped by error value.
        String errorQuery = String.format("SELECT g.error, COUNT(g.error) AS sum FROM %s g INNER JOIN %s t ON t.id = g.title_id " +
                "WHERE t.section_id = %s AND g.category = %s AND t.subject_id = %s GROUP BY g.error;", "t_grid_record", "t_question", sectionId, getCategory(), subjectId);
        return DatabaseHelper.getInstance().getReadableDatabase().rawQuery(errorQuery, null);
    }
}
