/*
 * Contract between the profile screen and its presenter: progress, profile display, toasts,
 * restoring the sign-out button, and logout navigation, plus Boolean observers.
 */
package com.talnetor.examinationtreasure.view.user;

import com.talnetor.examinationtreasure.bean.UserInfos;
import com.talnetor.examinationtreasure.common.IObservable;

public interface UserView extends IObservable<Boolean> {

    void showProgress();

    void showUserInfo(UserInfos userInfos);

    void showToast(String message);

    void showSignOutButton();

    void logoutAndGoLogin();
}
