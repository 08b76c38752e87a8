/*
 * Reads and updates the current user's row in t_user, taking the user id from the "userId"
 * preference. Queries run against the database passed in by the caller, while the face image
 * update uses the writable database from DatabaseHelper.
 */
package com.talnetor.examinationtreasure.view.model;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.support.annotation.NonNull;

import com.talnetor.examinationtreasure.MyApplication;
import com.talnetor.examinationtreasure.database.DatabaseHelper;
import com.talnetor.examinationtreasure.bean.MeItems;
import com.talnetor.examinationtreasure.bean.TableUser;
import com.talnetor.examinationtreasure.tools.CursorUtil;
import com.talnetor.examinationtreasure.tools.KtToJavaExt;

import java.util.List;

public class UserDataSourceImpl implements UserDataSource {

    /**
     * Returns null when no row matches the stored user id, including when the id is missing and
     * the empty-string default is used. On success, the holder's items stay null.
     */
    @Override
    public UserDataHolder queryUserInfo(@NonNull SQLiteDatabase database) {
        String sql = String.format("SELECT face_img, nickname, answer_count, answer_correct_count, simulation_correct_count, simulation_done_count, subject_name FROM %s WHERE user_id = ?;",
                "t_user");
        UserDataHolder holder = new UserDataHolder();
        TableUser user = new TableUser();
        Cursor cursor = database.rawQuery(sql, new String[]{MyApplication.getPreferences().getString("userId", "")});
        CursorUtil cursorUtil = CursorUtil.build(cursor);
        if (!cursor.moveToFirst()) {
            KtToJavaExt.getInstance().logE("what the fuck ? this is empty ?");
            cursor.close();
            return null;
        }
        user.setFaceImg(cursorUtil.getString("face_img"));
        user.setNickname(cursorUtil.getString("nickname"));
        user.setAnswerCount(cursorUtil.getInt("answer_count"));
        user.setAnswerCorrectCount(cursorUtil.getInt("answer_correct_count"));
        user.setSimulationCorrectCount(cursorUtil.getInt("simulation_correct_count"));
        user.setSimulationCount(cursorUtil.getInt("simulation_done_count"));
        user.setSubjectName(cursorUtil.getString("subject_name"));
        cursor.close();
        holder.setUser(user);
        return holder;
    }

    /**
     * Changes no rows if the user id has no row in t_user.
     */
    @Override
    public void updateFaceImage(String userId, String path) {
        String sql = String.format("UPDATE %s SET face_img = ? WHERE user_id = ?;", "t_user");
        DatabaseHelper.getInstance().getWritableDatabase().execSQL(sql, new Object[]{path, userId});
    }

    /**
     * Returns 0 when no row matches the stored user id.
     */
    @Override
    public int querySubjectId(@NonNull SQLiteDatabase database) {
        String sql = String.format("SELECT subject_id FROM %s WHERE user_id = ?;",
                "t_user");
        Cursor cursor = database.rawQuery(sql, new String[]{MyApplication.getPreferences().getString("userId", "")});
        int subjectId = 0;
        if (cursor.moveToFirst()) {
            subjectId = cursor.getInt(0);
        }
        cursor.close();
        return subjectId;
    }

    /**
     * A non-static inner class, so each holder keeps a reference to its UserDataSourceImpl.
     * setUser is package-private, so only this package fills in the user.
     */
    public class UserDataHolder {
        private TableUser user;
        private List<MeItems> items;

        public List<MeItems> getItems() {
            return items;
        }

        public TableUser getUser() {
            return user;
        }

        public void setItems(List<MeItems> items) {
            this.items = items;
        }

        void setUser(TableUser user) {
            this.user = user;
        }
    }
}
