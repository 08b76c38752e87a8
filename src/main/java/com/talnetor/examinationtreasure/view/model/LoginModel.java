/*
 * Declares the login screen's data operations: loading subjects, tourist login, requesting a
 * verification code and then verifying it. The code-based operations report back through
 * LoginCallback.
 */
package com.talnetor.examinationtreasure.view.model;

import android.content.Context;

import com.talnetor.examinationtreasure.bean.TableSubject;

public interface LoginModel {

    void loadSubjects(Context context);

    void loginAsTourist();

    TableSubject[] getSubjects();

    void requestAuthCode(String mobile, String macAddress, LoginCallback callback);

    void verifyAndLogin(String authCode, String inviteCode, LoginCallback callback);

    void postFinishSequentialEvent();

    /**
     * Either onSuccess or onError is called, with onError carrying a text to show.
     */
    interface LoginCallback {
        void onSuccess();

        void onError(String tip);
    }
}
