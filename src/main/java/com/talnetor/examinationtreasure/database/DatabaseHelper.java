package com.talnetor.examinationtreasure.database;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.talnetor.examinationtreasure.MyApplication;
import com.talnetor.examinationtreasure.tools.Constants;

/**
 * The app's one SQLite database: the question bank (written by CheckUpdate.outputDatabase) and the
 * user's records.
 */
public class DatabaseHelper extends SQLiteOpenHelper {

    private static DatabaseHelper instance;

    private DatabaseHelper() {
        super(MyApplication.sContext, Constants.DATABASE_NAME, null, 1);
    }

    public static synchronized DatabaseHelper getInstance() {
        if (instance == null) {
            instance = new DatabaseHelper();
        }
        return instance;
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // user_id has INTEGER affinity (not a rowid alias), so '000000', 000000 and 0 compare equal.
        db.execSQL("CREATE TABLE t_user (user_id INTEGER NOT NULL UNIQUE, mac TEXT, nickname TEXT, phone TEXT, "
                + "role INTEGER DEFAULT 1, face_img TEXT, face_img_url TEXT, subject_id INTEGER, subject_name TEXT, "
                + "answer_count INTEGER NOT NULL DEFAULT 0, answer_correct_count INTEGER NOT NULL DEFAULT 0, "
                + "simulation_correct_count INTEGER NOT NULL DEFAULT 0, simulation_done_count INTEGER NOT NULL DEFAULT 0);");
        // answers is TEXT: four '0'/'1' flags such as "0110".
        db.execSQL("CREATE TABLE t_question (id INTEGER PRIMARY KEY, title TEXT, answer_explain TEXT, explain_img TEXT, "
                + "a TEXT, b TEXT, c TEXT, d TEXT, answers TEXT NOT NULL, answer_img TEXT, subject_id INTEGER, "
                + "section_id INTEGER, special_id INTEGER, year_id INTEGER, status INTEGER, create_date TEXT, "
                + "choose_status INTEGER);");
        db.execSQL("CREATE TABLE t_year (id INTEGER PRIMARY KEY, year_name TEXT);");
        db.execSQL("CREATE TABLE t_section (id INTEGER PRIMARY KEY, section_name TEXT);");
        db.execSQL("CREATE TABLE t_subject (id INTEGER PRIMARY KEY, subject_name TEXT, grade TEXT);");
        db.execSQL("CREATE TABLE t_special (id INTEGER PRIMARY KEY, special_name TEXT);");
        db.execSQL("CREATE TABLE t_short (id INTEGER PRIMARY KEY, title_name TEXT, title_content TEXT, create_date TEXT, "
                + "subject_id INTEGER, year_id INTEGER, type INTEGER, status INTEGER);");
        db.execSQL("CREATE TABLE t_wrong (id TEXT PRIMARY KEY, title_id INTEGER NOT NULL, correct_count INTEGER NOT NULL DEFAULT 0);");
        db.execSQL("CREATE TABLE t_collect (id TEXT PRIMARY KEY, title_id INTEGER NOT NULL);");
        // Exactly (id, title_id) in this order: CheckUpdate inserts into it by position.
        db.execSQL("CREATE TABLE t_random (id TEXT PRIMARY KEY, title_id INTEGER NOT NULL);");
        db.execSQL("CREATE TABLE t_record (id TEXT PRIMARY KEY, current_item INTEGER, category INTEGER);");
        db.execSQL("CREATE TABLE t_grid_record (id TEXT PRIMARY KEY, title_id INTEGER, error INTEGER, category INTEGER);");
        db.execSQL("CREATE INDEX ix_q_subject_section ON t_question(subject_id, section_id);");
        db.execSQL("CREATE INDEX ix_q_subject_year ON t_question(subject_id, year_id);");
        db.execSQL("CREATE INDEX ix_wrong_title ON t_wrong(title_id);");
        db.execSQL("CREATE INDEX ix_collect_title ON t_collect(title_id);");
        db.execSQL("CREATE INDEX ix_grid_title_cat ON t_grid_record(title_id, category);");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }

    /** The question bank is present: the database file exists, t_question has rows and the import has stored its version. */
    public boolean isDatabaseExists() {
        if (!MyApplication.sContext.getDatabasePath(Constants.DATABASE_NAME).exists()
                || MyApplication.getPreferences().getString("versionName", "").isEmpty()) {
            return false;
        }
        Cursor cursor = getReadableDatabase().rawQuery("SELECT id FROM t_question LIMIT 1;", null);
        boolean exists = cursor.moveToFirst();
        cursor.close();
        return exists;
    }

    public void execSql(String sql) {
        getWritableDatabase().execSQL(sql);
    }

    /** Clears the practice records (resume positions and answer marks) of one category, or of all when null. */
    public void clearRecords(Integer category) {
        SQLiteDatabase db = getWritableDatabase();
        String where = category == null ? "" : " WHERE category = ?";
        Object[] args = category == null ? new Object[0] : new Object[]{category};
        db.execSQL("DELETE FROM t_record" + where + ";", args);
        db.execSQL("DELETE FROM t_grid_record" + where + ";", args);
    }

    /**
     * Before the subject changes: the resume positions (t_record) are kept per category, not per
     * subject, so they are dropped; the subject's questions are then shown from the start.
     */
    public void reset(Object subject) {
        getWritableDatabase().execSQL("DELETE FROM t_record;");
    }

    /** The helper caches no user (the current one is the userId preference), so there is nothing to clear. */
    public void setUser(Object user) {
    }
}
