/*
 * Shared logic for question sources that differ by category. queryQuestions sets subjectId, then
 * turns the subclass's question cursor into QueryModel items with four options each. loadBehavior
 * rebuilds per-question answer state from the subclass status cursor, and fillReloadState adds
 * collect flags, the saved position and totals. saveProgress writes collect changes, then answers:
 * correct ones go through removeWrong, wrong ones through insertWrong. After that it updates the
 * user's answer counters and stores the current item in t_record for the category.
 */
package com.talnetor.examinationtreasure.view.model.query;

import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.text.TextUtils;

import com.talnetor.examinationtreasure.MyApplication;
import com.talnetor.examinationtreasure.base.Model;
import com.talnetor.examinationtreasure.common.Adapter;
import com.talnetor.examinationtreasure.common.SequentialPagerAdapter;
import com.talnetor.examinationtreasure.database.DatabaseHelper;
import com.talnetor.examinationtreasure.tools.CursorUtil;
import com.talnetor.examinationtreasure.tools.IDoubleCache;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.UUID;

public abstract class BaseQuestionModel implements QuestionSource {

  private DatabaseHelper databaseHelper = DatabaseHelper.getInstance();
  /**
   * Set by queryQuestions before queryQuestionCursor is called; it is 1 when there is no userId or
   * no t_user row.
   */
  int subjectId;
  /**
   * When false, saveProgress still saves collects and answers but writes no t_record row.
   */
  boolean recordEnabled = true;
  /**
   * Column names of the four options; their count also sets how many characters of each answers
   * string are read.
   */
  private String[] optionLetters = {"a", "b", "c", "d"};

  abstract protected void removeWrong(SQLiteDatabase db, Model.Wrong wrong);

  abstract protected void insertWrong(SQLiteDatabase db, Model.Wrong wrong);

  /**
   * Adds sum to answer_count and the number of correct entries to answer_correct_count. For
   * example, sum 10 with 7 correct entries adds 10 and 7.
   */
  protected void updateAnswerCount(List<Model.GridStatus> list, SQLiteDatabase db, int sum) {
    String userId = MyApplication.getPreferences().getString("userId", "");
    db.execSQL(String.format("UPDATE %s SET answer_count = answer_count + %s, answer_correct_count = answer_correct_count + %s " +
            "WHERE user_id = ?;",
        "t_user", sum, list.size()), new Object[]{userId});
  }

  abstract protected Cursor queryStatusCursor();

  /**
   * The default null makes fillReloadState skip the correct and error totals.
   */
  protected Cursor queryErrorCursor() {
    return null;
  }

  abstract protected Cursor queryQuestionCursor();

  abstract protected void fillBehavior(Model.BehaviorReload reload);

  /**
   * Runs two transactions: deletes for un-collected entries first, then inserts for collected
   * ones. Each statement's exception is caught and printed, so one failing row does not stop the
   * rest from being committed. The existence check uses the model's id, but an insert gets a fresh
   * UUID; for example, a model with id "" finds no row and gets a new one.
   */
  private void saveCollect(IDoubleCache<Model.CollectModel> cache, int collect, int discollect,
      SQLiteDatabase db) {
    List<Model.CollectModel> collectModels = cache.get(collect);
    List<Model.CollectModel> discollectModels = cache.get(discollect);
    db.beginTransaction();
    for (Model.CollectModel model : discollectModels) {
      String id = model.getId();
      try {
        db.execSQL(String.format("DELETE FROM %s WHERE id = '%s';",
            "t_collect", id));
      } catch (Exception e) {
        e.printStackTrace();
      }
    }
    db.setTransactionSuccessful();
    db.endTransaction();
    db.beginTransaction();
    for (Model.CollectModel model : collectModels) {
      String id = model.getId();
      int titleId = model.getTitleId();
      try {
        String sql = String.format("SELECT id FROM %s WHERE id = '%s';",
            "t_collect", id);
        Cursor cursor = db.rawQuery(sql, null);
        if (cursor.getCount() == 0) {
          sql = String.format("INSERT INTO %s (id, title_id) VALUES ('%s', %s);",
              "t_collect", UUID.randomUUID().toString(), titleId);
          db.execSQL(sql);
        }
        cursor.close();
      } catch (Exception e) {
        e.printStackTrace();
      }
    }
    db.setTransactionSuccessful();
    db.endTransaction();
  }

  /**
   * Correct answers are saved with error 0 and passed to removeWrong. Wrong answers are saved with
   * error 1 and passed to insertWrong. Each list runs in its own transaction, and the user
   * counters are updated afterwards with sum taken from cache.size().
   */
  private void saveGridStatus(IDoubleCache<Model.GridStatus> cache,
      int correct, int error, SQLiteDatabase db) {
    List<Model.GridStatus> correctList = cache.get(correct);
    List<Model.GridStatus> errorList = cache.get(error);
    db.beginTransaction();
    for (Model.GridStatus model : correctList) {
      String id = model.getId();
      int titleId = model.getTitleId();
      saveGridRecord(db, id, titleId, 0);
      Model.Wrong wrongMenu = model.getWrongMenu();
      removeWrong(db, wrongMenu);
    }
    db.setTransactionSuccessful();
    db.endTransaction();
    db.beginTransaction();
    for (Model.GridStatus model : errorList) {
      String id = model.getId();
      int titleId = model.getTitleId();
      saveGridRecord(db, id, titleId, 1);
      Model.Wrong wrongMenu = model.getWrongMenu();
      insertWrong(db, wrongMenu);
    }
    db.setTransactionSuccessful();
    db.endTransaction();
    int sum = cache.size();
    updateAnswerCount(correctList, db, sum);
  }

  /**
   * An empty gridId gets a new UUID, so a first answer creates a row, while a known id replaces
   * the row that conflicts on insert. The category is formatted into the SQL unquoted.
   */
  private void saveGridRecord(SQLiteDatabase db, String gridId, int titleId, int error) {
    String category = getCategory();
    String sql = String.format("INSERT OR REPLACE INTO %s (id, title_id, error, category) " +
        "VALUES ('%s', %s, %s, %s);",
        "t_grid_record",
        TextUtils.isEmpty(gridId) ? UUID.randomUUID().toString() : gridId,
        titleId, error, category);
    db.execSQL(sql);
  }

  /**
   * Order matters: collects and answers are written before the t_record position. A null recordId
   * inserts a new record, whose generated id stays local; the next fillReloadState picks it up by
   * category. A non-null recordId updates current_item in place.
   */
  @Override
  public void saveProgress(IDoubleCache<Model.CollectModel> collectCache,
      IDoubleCache<Model.GridStatus> gridCache,
      String recordId, int currentItem) {
    SQLiteDatabase db = databaseHelper.getWritableDatabase();
    saveCollect(collectCache, IDoubleCache.positive, IDoubleCache.negative, db);
    saveGridStatus(gridCache, IDoubleCache.positive, IDoubleCache.negative, db);
    String category = getCategory();
    if (category != null && recordEnabled) {
      String sql;
      if (recordId == null) {
        recordId = UUID.randomUUID().toString();
        sql = String.format("INSERT INTO %s (id, current_item, category) " +
            "VALUES ('%s', %s, %s);",
            "t_record", recordId, currentItem, category);
      } else {
        sql = String.format("UPDATE %s SET current_item = %s WHERE id = '%s'",
            "t_record", currentItem, recordId);
      }
      db.execSQL(sql);
    }
  }

  // Removes leading numbering such as "1、" from a question title
  private String stripNumberPrefix(String title) {
    // The group repeats, so "1、2、Text" becomes "Text", and a title without such a prefix comes
    // back unchanged.
    return title.replaceFirst("^([\\d]+、)*", "");
  }

  /**
   * Returns null when the subclass cursor has no rows. Otherwise it returns one QueryModel per
   * row, in cursor order.
   */
  @Override
  public List<Model.QueryModel> queryQuestions() {
    SharedPreferences preferences = MyApplication.getPreferences();
    String userId = preferences.getString("userId", "");
    if (TextUtils.isEmpty(userId)) {
      subjectId = 1;
    } else {
      String sql = String.format("SELECT subject_id FROM %s WHERE user_id = ?;", "t_user");
      Cursor query = databaseHelper.getReadableDatabase().rawQuery(sql, new String[]{userId});
      if (query.moveToFirst()) {
        subjectId = query.getInt(query.getColumnIndex("subject_id"));
      } else {
        subjectId = 1;
      }
      query.close();
    }
    Cursor cursor = queryQuestionCursor();
    if (cursor.getCount() == 0) {
      cursor.close();
      return null;
    }
    CursorUtil util = CursorUtil.build(cursor);
    Model.QueryModel[] models = new Model.QueryModel[cursor.getCount()];
    if (cursor.moveToFirst()) {
      int index = 0;
      do {
        int id = util.getInt("id");
        String answerImg = util.getString("answer_img");
        // Each of the first four characters must be a digit, read in a, b, c, d order; "1" marks a
        // correct option. For example, "0110" gives flags 0,1,1,0 and correctSum 2, so setSingle
        // follows choose_status alone.
        char[] tag = util.getString("answers").toCharArray();
        String title = util.getString("title");
        String explainImg = util.getString("explain_img");
        String answerExplain = util.getString("answer_explain");
        boolean multiple = util.getInt("choose_status") == 1;
        int correctSum = 0;
        List<Model.Menu> menus = new ArrayList<>();
        // All four options of a question share this one object, whose fields are filled only after
        // the loop.
        Model.BasicInformation information = new Model.BasicInformation();
        for (int i = 0; i < optionLetters.length; i++) {
          String l = String.valueOf(tag[i]);
          if (TextUtils.equals(l, "1")) {
            correctSum++;
          }
          String answer = util.getString(optionLetters[i]);
          int integer = Integer.parseInt(l);
          menus.add(new Model.Menu(answer, integer, information, false));
        }
        information.setSingle(!multiple);
        information.setCorrectSum(correctSum);
        // Subclasses return true from usesNumbering to have the numbering prefix stripped.
        if (usesNumbering()) {
          title = stripNumberPrefix(title);
        }
        models[index] = new Model.QueryModel(id, title, answerImg, menus, answerExplain,
            explainImg, information);
        index ++;
      } while (cursor.moveToNext());
    }
    cursor.close();
    return Arrays.asList(models);
  }

  protected boolean usesNumbering() {
    return false;
  }

  @Override
  public String getSectionName() {
    return "";
  }

  /**
   * Walks the collect cursor, the status cursor and reload's menu in lockstep by index, stopping
   * at the end of either cursor. The cursors must therefore list questions in the same order as
   * the menu. Title ids come from the collect cursor. A null collect id keeps the default
   * not-collected state, and a null grid id keeps the default correct count.
   */
  void fillReloadState(Cursor statusCursor, Cursor collectCursor, Model.BehaviorReload reload) {
    CursorUtil collect = CursorUtil.build(collectCursor);
    CursorUtil status = CursorUtil.build(statusCursor);
    List<Model.GridStatus> menu = reload.getMenu();
    if (collectCursor.moveToFirst() && statusCursor.moveToFirst()) {
      int index = 0;
      do {
        String collectId = collect.getString("id");
        String gridId = status.getString("id");
        int copyQuestionId = collect.getInt("title_id");
        Model.GridStatus gridStatus = menu.get(index);
        Model.CollectModel modelCollect = gridStatus.getCollect();
        Model.Wrong wrongMenu = gridStatus.getWrongMenu();
        modelCollect.setTitleId(copyQuestionId);
        wrongMenu.setTitleId(copyQuestionId);
        if (collectId != null) {
          modelCollect.setId(collectId);
          modelCollect.setCollect(true);
        }
        if (gridId != null) {
          int correctCount = status.getInt("correct_count");
          wrongMenu.setId(gridId);
          wrongMenu.setCorrectCount(correctCount);
        }
        index++;
      } while (collectCursor.moveToNext() && statusCursor.moveToNext());
    }
    SQLiteDatabase db = databaseHelper.getReadableDatabase();
    // Only the first t_record row for the category sets the reload id and current item.
    String sql = String.format("SELECT id, current_item FROM %s WHERE category = %s;",
        "t_record", getCategory());
    Cursor recordCursor = db.rawQuery(sql, null);
    if (recordCursor.moveToFirst()) {
      int i = recordCursor.getInt(recordCursor.getColumnIndex("current_item"));
      String id = recordCursor.getString(recordCursor.getColumnIndex("id"));
      reload.setId(id);
      reload.setCurrentItem(i);
    }
    recordCursor.close();
    Cursor errorCursor = queryErrorCursor();
    if (errorCursor == null) {
      return;
    }
    CursorUtil errorUtil = CursorUtil.build(errorCursor);
    // Rows with error 1 give the error total, and any other value gives the correct total; for
    // example, rows (1, 4) and (0, 6) set errors to 4 and correct answers to 6.
    if (errorCursor.moveToFirst()) {
      do {
        int error = errorUtil.getInt("error");
        int sum = errorUtil.getInt("sum");
        if (error == 1) {
          reload.setErrorCount(sum);
        } else {
          reload.setCorrectCount(sum);
        }
      } while (errorCursor.moveToNext());
    }
    errorCursor.close();
  }

  /**
   * Does nothing by default.
   */
  @Override
  public void bindAdapters(Adapter<Model.GridStatus> adapter, SequentialPagerAdapter pagerAdapter) {
  }

  /**
   * Returns null when the status cursor is empty. A non-null id means the question has a saved
   * answer, so it is marked answered with its error flag; other rows keep the unanswered defaults.
   * The reload starts with a null id, current item -1 and zero counts, and fillBehavior lets the
   * subclass complete it.
   */
  @Override
  public Model.BehaviorReload loadBehavior() {
    Cursor cursor = queryStatusCursor();
    if (cursor.getCount() == 0) {
      cursor.close();
      return null;
    }
    CursorUtil util = CursorUtil.build(cursor);
    List<Model.GridStatus> statuses = new ArrayList<>();
    if (cursor.moveToFirst()) {
      do {
        Model.GridStatus model = new Model.GridStatus("", 0, new Model.Tag(false, ""),
            new Model.Wrong("", 0, "", 0, 0),
            new Model.CollectModel("", 0, false), false, false, -1);
        if (util.getString("id") != null) {
          String id = util.getString("id");
          boolean error = util.getInt("error") == 1;
          model.setId(id);
          model.setError(error);
          model.setAnswered(true);
        }
        int titleId = util.getInt("title_id");
        model.setTitleId(titleId);
        statuses.add(model);
      } while (cursor.moveToNext());
    }
    cursor.close();
    Model.BehaviorReload reload = new Model.BehaviorReload(null, -1, 0, 0, statuses, -1);
    fillBehavior(reload);
    return reload;
  }
}
