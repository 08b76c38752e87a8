/*
 * Contract between the login screen and its presenter: loading and idle states for the login and
 * code-request buttons, countdown text, messages, subject choice, and an application context.
 */
package com.talnetor.examinationtreasure.view.login;

import android.content.Context;

import com.talnetor.examinationtreasure.common.IObservable;

public interface LoginView extends IObservable<Boolean> {
    void showLoginLoading();

    void showMessage(String msg);

    void showCountdown(int count);

    void showLoginIdle();

    void showToast(String message);

    void chooseSubject();

    void showObtainLoading();

    void hideObtainLoading();

    void showObtainIdle();

    Context getViewContext();
}
