/*
 * Builds one HTML string per short-answer row for a given type and year, and picks the text shown
 * under each title by contentStyle. It first reads the stored user's subject_id from t_user, then
 * queries t_short for the rows with that type, subject and year. Entries go into the array in
 * cursor order, and each cursor is closed before the next step or the return.
 */
package com.talnetor.examinationtreasure.view.simulation;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.support.annotation.NonNull;

import com.talnetor.examinationtreasure.MyApplication;
import com.talnetor.examinationtreasure.tools.CursorUtil;
import com.talnetor.examinationtreasure.wangluo.R;

public class AnalysisContentLoader {

    /** contentStyle: 1 显示解析, 2 需要登陆, 3 非VIP, 4 无解析, 5 加载失败 */
    public String[] loadAnalysisContents(@NonNull SQLiteDatabase mDatabase, int type, int yearId, int contentStyle) {

        final StringBuilder builder = new StringBuilder();
        // 读取subjectId
        Cursor cursor = mDatabase.rawQuery(String.format("SELECT subject_id FROM %s WHERE user_id = ?;",
                "t_user"), new String[]{MyApplication.getPreferences().getString("userId","")});
        final int subjectId;
        // With no matching user row, subjectId falls back to 0, so the content query then filters
        // on subject_id 0.
        if (cursor.moveToFirst())
            subjectId = cursor.getInt(0);
        else subjectId = 0;
        cursor.close();
        //读取内容
        cursor = mDatabase.rawQuery(String.format("SELECT title_name, title_content FROM %s WHERE type = %s AND subject_id = %s AND year_id = %s;",
                "t_short", type, subjectId, yearId), null);

        final CursorUtil cursorUtil = CursorUtil.build(cursor);
        // The array is sized from getCount, so index can never run past it; an empty result
        // returns a zero-length array.
        final String[] contents = new String[cursor.getCount()];

        int index = 0;
        if (cursor.moveToFirst()) {
            //一次性填入
            do {
                // The builder is shared by all rows, so it is reset here; without this, each entry
                // would also carry the text of the rows before it.
                builder.setLength(0);
                builder.append(cursorUtil.getString("title_name"));
                //line
                if(contentStyle != 4)
                    builder.append("</br></br><div class=\"line\"><span>解析</span></div></br></br>");

                // Style 4 gets neither the separator nor a branch here, so its entry is the title
                // alone; a style outside 1–5 gets the title and the separator only.
                switch (contentStyle){
                    case 1:
                        builder.append(cursorUtil.getString("title_content"));
                        break;
                    case 2:
                        builder.append("<p style=\"font-size:15px\">请您登陆后查看解析<a href=\"http://user.login.go\">点击登陆</a></p></br>");
                        break;
                    case 3:
                        // HtmlDetailAdapter intercepts a click on exactly this URL string and
                        // opens the VIP page instead of navigating.
                        final String vipUrl = MyApplication.sContext.getResources().getString(R.string.vipPageOfPayment);
                        builder.append("<p style=\"font-size:15px\">解析内容,仅限VIP会员查看<a href=\"").append(vipUrl).append("\">点击成为VIP会员</a></p></br>");
                        break;

                    case 5:
                        builder.append("<p style=\"font-size:15px\">")
                                .append(MyApplication.sContext.getResources().getString(R.string.networkError)).append("</p>");
                        break;
                }
                contents[index++] = builder.toString();
            } while (cursor.moveToNext());
        }
        cursor.close();
        return contents;
    }



}
