/*
 * Builds the wrong-question overview from the local database. It first reads the user's subject,
 * defaulting to 1. It then counts wrong entries per section of that subject into ChapterMenu
 * items, and finally stores a separate overall wrong count in the model. Two further queries tell
 * whether wrong questions exist with a positive year_id and with a zero year_id. runQuery,
 * inherited from CursorQuery, returns a cursor together with its CursorUtil.
 */
package com.talnetor.examinationtreasure.view.model;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.support.annotation.NonNull;

import com.talnetor.examinationtreasure.MyApplication;
import com.talnetor.examinationtreasure.base.Model;
import com.talnetor.examinationtreasure.tools.CursorUtil;
import com.talnetor.examinationtreasure.tools.KtToJavaExt;

import java.util.ArrayList;
import java.util.List;

public class WrongQuestionModel extends CursorQuery implements WrongQuestionSource {

  /**
   * Read once when the object is built, so a later login change is not seen by this instance.
   */
  private String userId = MyApplication.getPreferences().getString("userId", "");
  private KtToJavaExt helper;

  @Override
  public Model.WrongModel getWrongModel(@NonNull SQLiteDatabase db) {
    String execSql = String.format("SELECT subject_id FROM %s WHERE user_id = ?;",
        "t_user");
    Cursor execQuery = db.rawQuery(execSql, new String[]{userId});
    int subjectId = 1;
    if (execQuery.moveToFirst()) {
      subjectId = execQuery.getInt(0);
    }
    execQuery.close();
    // subjectId is an int formatted straight into the SQL. Each group yields the section's name,
    // its id and its number of t_wrong rows; for example, three wrong rows in section 5 give
    // ChapterMenu(5, 3, name).
    execSql = String.format(
        "SELECT s.section_name, t.section_id, COUNT(t.section_id) AS num FROM %s w " +
        "INNER JOIN %s t ON t.id = w.title_id " +
        "INNER JOIN %s s ON s.id = t.section_id " +
        "WHERE t.subject_id = %s " +
        "GROUP BY t.section_id;",
        "t_wrong", "t_question", "t_section",
        subjectId);
    QueryResult result = runQuery(execSql, db);
    Cursor cursor = result.cursor;
    CursorUtil util = result.cursorUtil;
    if (helper == null) {
      helper = KtToJavaExt.getInstance();
    }
    List<Model.ChapterMenu> chapterMenuList = new ArrayList<>();
    if (cursor.moveToFirst()) {
      do {
        int sectionId = util.getInt("section_id");
        int sum = util.getInt("num");
        String sectionName = util.getString("section_name");
        chapterMenuList.add(new Model.ChapterMenu(sectionId, sum, sectionName));
      } while (cursor.moveToNext());
    }
    cursor.close();
    // The error count starts at 0 and is replaced only if the total query returns a row.
    Model.WrongModel model = new Model.WrongModel(chapterMenuList, 0);
    // This total is filtered by neither user nor subject; it counts every t_wrong row whose
    // question still exists, so it can exceed the sum of the chapter counts.
    execSql = String.format(
        "SELECT COUNT(title_id) AS num FROM %s INNER JOIN %s ON title_id = %s.id;",
        "t_wrong", "t_question", "t_question");
    result = runQuery(execSql, db);
    cursor = result.cursor;
    util = result.cursorUtil;
    if (cursor.moveToFirst()) {
      int sum = util.getInt("num");
      model.setErrorCount(sum);
    }
    cursor.close();
    return model;
  }

  @Override
  public boolean hasYearWrong(@NonNull SQLiteDatabase db) {
    // Counts wrong rows whose question has year_id above 0; hasNoYearWrong below is the same query
    // for year_id equal to 0.
    String execSql = String.format(
        "SELECT COUNT(w.id) FROM %s w INNER JOIN %s t ON t.id = w.title_id WHERE t.year_id > 0;",
        "t_wrong", "t_question");
    Cursor execQuery = db.rawQuery(execSql, null);
    boolean hasYear = false;
    if (execQuery.moveToFirst()) {
      hasYear = execQuery.getInt(0) > 0;
    }
    execQuery.close();
    return hasYear;
  }

  @Override
  public boolean hasNoYearWrong(@NonNull SQLiteDatabase db) {
    String execSql = String.format(
        "SELECT COUNT(w.id) FROM %s w INNER JOIN %s t ON t.id = w.title_id WHERE t.year_id = 0;",
        "t_wrong", "t_question");
    Cursor execQuery = db.rawQuery(execSql, null);
    boolean noYear = false;
    if (execQuery.moveToFirst()) {
      noYear = execQuery.getInt(0) > 0;
    }
    execQuery.close();
    return noYear;
  }
}
