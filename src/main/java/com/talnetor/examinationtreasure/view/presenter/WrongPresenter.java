/*
 * Loads the wrong-question model through WrongQuestionSource and reports it to a WrongView. When
 * the menu has entries, the view shows the model and refreshes; otherwise it shows an error. Any
 * exception from loading is logged and its text is shown as the error. The year checks use the
 * shared readable database, while loading uses the database passed in by the caller.
 */
package com.talnetor.examinationtreasure.view.presenter;

import android.database.sqlite.SQLiteDatabase;

import com.talnetor.examinationtreasure.base.Model;
import com.talnetor.examinationtreasure.database.DatabaseHelper;
import com.talnetor.examinationtreasure.tools.KtToJavaExt;
import com.talnetor.examinationtreasure.view.WrongView;
import com.talnetor.examinationtreasure.view.model.WrongQuestionModel;
import com.talnetor.examinationtreasure.view.model.WrongQuestionSource;

public class WrongPresenter {

    private WrongView view;

    private WrongQuestionSource model;

    public WrongPresenter(WrongView view) {
        this.view = view;
        model = new WrongQuestionModel();
    }

    public void loadWrongQuestions(SQLiteDatabase database) {
        try {
            Model.WrongModel wrongModel = model.getWrongModel(database);
            // An empty menu counts as no wrong questions; a null model or menu throws and lands in
            // the catch below.
            if (!wrongModel.getMenu().isEmpty()) {
                if (view != null) {
                    view.showWrongModel(wrongModel);
                    view.refresh();
                }
            } else {
                if (view != null) {
                    view.showError("没有错题");
                }
            }
        } catch (Exception e) {
            KtToJavaExt.getInstance().logE("Wrong Presenter Exception : " + e);
            if (view != null) {
                view.showError(e.toString());
            }
        }
    }

    public boolean hasYearWrong() {
        return model.hasYearWrong(DatabaseHelper.getInstance().getReadableDatabase());
    }

    public boolean hasNoYearWrong() {
        return model.hasNoYearWrong(DatabaseHelper.getInstance().getReadableDatabase());
    }

    public void detachView() {
        view = null;
    }
}
