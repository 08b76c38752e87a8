/*
 * Builds the chapter menu for the current user's subject in two SQLite queries. The first reads
 * the user's subject_id from t_user, keyed by the userId preference. The second joins t_section
 * with t_question and counts the questions of each section of that subject. Each grouped row
 * becomes a Model.ChapterMenu holding the section id, the question count and the section name, in
 * section_id order.
 */
package com.talnetor.examinationtreasure.view;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.support.annotation.NonNull;

import com.talnetor.examinationtreasure.MyApplication;
import com.talnetor.examinationtreasure.base.Model;
import com.talnetor.examinationtreasure.tools.CursorUtil;

import java.util.ArrayList;
import java.util.List;

public class ChapterMenuQuery {

    /**
     * 查询当前用户所选科目的章节目录及题目数量
     *
     * @param db 数据库
     * @return 章节目录，没有数据时为 null
     */
    public List<Model.ChapterMenu> queryChapterMenus(@NonNull SQLiteDatabase db) {
        Cursor cursor = db.rawQuery(
                String.format("SELECT subject_id FROM %s WHERE user_id = ?;",
                        "t_user"),
                new String[]{MyApplication.getPreferences().getString("userId", "")});
        // Falls back to subject 1 when no t_user row matches, so the second query still runs with
        // some subject.
        int subjectId = 1;

        if (cursor.moveToFirst()) {
            subjectId = cursor.getInt(cursor.getColumnIndex("subject_id"));
        }

        cursor.close();

        // The inner join leaves out sections that have no questions, so every sum returned is at
        // least 1. Rows are grouped by section name.
        cursor = db.rawQuery(String.format(
                "SELECT t2.section_id, COUNT(t2.id) AS sum, t1.section_name " +
                        "FROM %s t1 INNER JOIN %s t2 ON t1.id = t2.section_id " +
                        "WHERE subject_id = %s GROUP BY t1.section_name ORDER BY t2.section_id;",
                "t_section", "t_question", subjectId),
                null);
        // When there are no rows this returns null rather than an empty list, so callers must
        // check for both.
        if (cursor.getCount() == 0) {
            cursor.close();
            return null;
        }

        CursorUtil util = CursorUtil.build(cursor);  // 游标工具

        List<Model.ChapterMenu> list = new ArrayList<>();

        // 获取数据
        if (cursor.moveToFirst()) {
            do {
                int sectionId = util.getInt("section_id");
                int sum = util.getInt("sum");
                String title = util.getString("section_name");
                list.add(new Model.ChapterMenu(sectionId, sum, title));
            } while (cursor.moveToNext());
        }

        cursor.close();
        return list;
    }

}
