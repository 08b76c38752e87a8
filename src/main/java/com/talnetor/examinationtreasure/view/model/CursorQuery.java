/*
 * Runs a raw SQL string with no bind arguments and bundles the resulting cursor with a CursorUtil
 * built over that same cursor.
 */
package com.talnetor.examinationtreasure.view.model;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.support.annotation.NonNull;

import com.talnetor.examinationtreasure.tools.CursorUtil;

abstract class CursorQuery {

    /**
     * The returned cursor stays open, so the caller must close it. Any values have to be inside
     * the sql string already, because no selection arguments are passed.
     */
    QueryResult runQuery(@NonNull String sql, @NonNull SQLiteDatabase database) {
        QueryResult queryResult = new QueryResult();
        queryResult.cursor = database.rawQuery(sql, null);
        queryResult.cursorUtil = CursorUtil.build(queryResult.cursor);
        return queryResult;
    }

    static class QueryResult {
        Cursor cursor;
        CursorUtil cursorUtil;
    }
}
