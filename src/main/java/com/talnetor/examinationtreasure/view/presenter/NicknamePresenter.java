/*
 * Sends a nickname change through NicknameModel while a progress dialog shows on the
 * AlterNickView. On success the view dismisses the dialog, shows the message and receives the new
 * nickname. Errors and warnings only dismiss the dialog and show the message. Once detach clears
 * the view, callbacks do nothing.
 */
package com.talnetor.examinationtreasure.view.presenter;

import com.talnetor.examinationtreasure.view.alter_nickname.AlterNickView;
import com.talnetor.examinationtreasure.view.model.BaseCallback;
import com.talnetor.examinationtreasure.view.model.NicknameModel;

public class NicknamePresenter {
    private NicknameModel model;
    private AlterNickView view;

    public NicknamePresenter(AlterNickView view) {
        this.view = view;
        model = new NicknameModel();
    }

    public void detach() {
        view = null;
    }

    public void updateNickname(final String nickname) {
        if (view != null) {
            view.showProgressDialog();
        }

        model.updateNickname(nickname, new BaseCallback<String>() {
            @Override
            public void onSuccess(String msg) {
                if (view != null) {
                    view.dismissProgressDialog();
                    view.showToast(msg);
                    view.returnNickname(nickname);
                }
            }

            @Override
            public void onError(String msg) {
                if (view != null) {
                    view.dismissProgressDialog();
                    view.showToast(msg);
                }
            }

            @Override
            public void onWarning(String msg) {
                // Warnings are handled exactly like errors, so the nickname is not passed back.
                onError(msg);
            }
        });
    }
}
