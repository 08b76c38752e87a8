/*
 * Wraps a database Cursor so columns are read by name, and a missing column gives a default value
 * instead of an error.
 */
package com.talnetor.examinationtreasure.tools;

import android.database.Cursor;
import android.support.annotation.NonNull;

import java.lang.ref.WeakReference;

public class CursorUtil {
    private Cursor cursor;

    private CursorUtil(Cursor cursor) {
        this.cursor = cursor;
    }

    public static CursorUtil build(@NonNull Cursor cursor) {
        WeakReference<CursorUtil> weakReference = new WeakReference<>(new CursorUtil(cursor));
        return weakReference.get();
    }

    public int getInt(String keyName) {
        int index = cursor.getColumnIndex(keyName);
        // getColumnIndex returns -1 for a name not in the result set, so such a column reads as 0.
        if (index == -1) return 0;
        return cursor.getInt(index);
    }

    public String getString(String keyName) {
        int index = cursor.getColumnIndex(keyName);
        // A missing column yields the four-letter text "null", not a Java null.
        if (index == -1) return "null";
        return cursor.getString(index);
    }

}
