/*
 * Screen callbacks: show a loaded wrong-question model, refresh, or show an error.
 */
package com.talnetor.examinationtreasure.view;

import com.talnetor.examinationtreasure.base.Model;

public interface WrongView {
    void showWrongModel(Model.WrongModel wrongModel);

    void refresh();

    void showError(String error);
}
