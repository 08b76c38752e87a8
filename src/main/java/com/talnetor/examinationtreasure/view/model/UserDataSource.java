/*
 * Reads the current user's profile and subject from t_user and updates the stored face image path.
 */
package com.talnetor.examinationtreasure.view.model;

import android.database.sqlite.SQLiteDatabase;
import android.support.annotation.NonNull;

public interface UserDataSource {

    UserDataSourceImpl.UserDataHolder queryUserInfo(@NonNull SQLiteDatabase database);

    void updateFaceImage(String userId, String path);

    int querySubjectId(@NonNull SQLiteDatabase database);
}
