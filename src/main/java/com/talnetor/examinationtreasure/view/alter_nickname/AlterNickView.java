/*
 * Screen contract for editing a nickname: progress dialog, returned result and toast messages.
 */
package com.talnetor.examinationtreasure.view.alter_nickname;

public interface AlterNickView {
    void showProgressDialog();

    void returnNickname(String nickname);

    void dismissProgressDialog();

    void showToast(String message);
}
