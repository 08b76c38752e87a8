/*
 * Gives the query types that extend it one shared way to write wrong answers. insertWrong upserts
 * a t_wrong row with correct_count 0, while removeWrong only logs and leaves t_wrong unchanged.
 */
package com.talnetor.examinationtreasure.view.model.query;

import android.database.sqlite.SQLiteDatabase;
import android.text.TextUtils;

import com.talnetor.examinationtreasure.base.Model;
import com.talnetor.examinationtreasure.tools.KtToJavaExt;

import java.util.UUID;

abstract class SavableQuery extends BaseQuestionModel {

    @Override
    protected void insertWrong(SQLiteDatabase db, Model.Wrong wrong) {
        int titleId = wrong.getTitleId();
        // A titleId of 0 writes nothing.
        if (titleId == 0) {
            return;
        }
        // A null or empty id gets a fresh UUID. If the insert would break a uniqueness constraint,
        // INSERT OR REPLACE removes the conflicting row first, and correct_count is always set to
        // 0. Example: an empty id with titleId 12 gives a new row (new UUID, 12, 0).
        String insertWrongSql = String.format("INSERT OR REPLACE INTO %s (id, title_id, correct_count) VALUES ('%s', %s, 0);",
                "t_wrong", TextUtils.isEmpty(wrong.getId()) ? UUID.randomUUID().toString() : wrong.getId(), titleId);
        KtToJavaExt.getInstance().logE("sql = " + insertWrongSql);
        db.execSQL(insertWrongSql);
    }

    @Override
    protected void removeWrong(SQLiteDatabase db, Model.Wrong wrong) {
        KtToJavaExt.getInstance().logI("in trues saved invoke。");
    }
}
