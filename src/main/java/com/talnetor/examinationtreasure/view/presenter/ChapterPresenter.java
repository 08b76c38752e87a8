/*
 * Loads the chapter menu through ChapterMenuQuery and shows it on a WrongView as a WrongModel with
 * an error count of 0. A null or empty result ends in showError with a fixed message, and any
 * exception from the query ends in showError with the exception text.
 */
package com.talnetor.examinationtreasure.view.presenter;

import android.database.sqlite.SQLiteDatabase;

import com.talnetor.examinationtreasure.base.Model;
import com.talnetor.examinationtreasure.tools.KtToJavaExt;
import com.talnetor.examinationtreasure.view.ChapterMenuQuery;
import com.talnetor.examinationtreasure.view.WrongView;

import java.util.List;

public class ChapterPresenter {
    private WrongView view;
    private ChapterMenuQuery query;

    public ChapterPresenter(WrongView view) {
        this.view = view;
        query = new ChapterMenuQuery();
    }

    public void detach() {
        view = null;
    }

    public void loadChapters(SQLiteDatabase db) {
        try {
            List<Model.ChapterMenu> chapterMenuList = query.queryChapterMenus(db);
            if (chapterMenuList != null && !chapterMenuList.isEmpty()) {
                // showWrongModel fills the list before refresh redraws it.
                view.showWrongModel(new Model.WrongModel(chapterMenuList, 0));
                view.refresh();
            } else {
                view.showError("未知错误，未找到题目。");
            }
        } catch (Exception e) {
            KtToJavaExt.getInstance().logE("chapter unknown exception : " + e);
            view.showError(e.toString());
        }
    }
}
