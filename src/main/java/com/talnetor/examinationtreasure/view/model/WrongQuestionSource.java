/*
 * Contract for reading wrong-question data from a database the caller passes in: a per-chapter
 * summary and checks for wrong questions with and without a year.
 */
package com.talnetor.examinationtreasure.view.model;

import android.database.sqlite.SQLiteDatabase;
import android.support.annotation.NonNull;

import com.talnetor.examinationtreasure.base.Model;

public interface WrongQuestionSource {

  Model.WrongModel getWrongModel(@NonNull SQLiteDatabase db);

  boolean hasYearWrong(@NonNull SQLiteDatabase db);

  boolean hasNoYearWrong(@NonNull SQLiteDatabase db);
}
