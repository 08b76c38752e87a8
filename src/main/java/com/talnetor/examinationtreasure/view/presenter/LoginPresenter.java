/*
 * Drives the login screen: it checks the phone number, requests an auth code, runs a 30-second
 * resend countdown on a background thread, and handles tourist login and code verification through
 * LoginModelImpl. Results come back through LoginModel.LoginCallback and are forwarded to the
 * LoginView. After clearView sets the view to null, the callbacks and the countdown skip their
 * view calls. The countdown posts each tick to the UI thread and ends by returning the obtain
 * button to idle.
 */
package com.talnetor.examinationtreasure.view.presenter;

import android.os.SystemClock;

import com.talnetor.examinationtreasure.MyApplication;
import com.talnetor.examinationtreasure.bean.TableSubject;
import com.talnetor.examinationtreasure.tools.Constants;
import com.talnetor.examinationtreasure.tools.EventBus;
import com.talnetor.examinationtreasure.view.login.LoginView;
import com.talnetor.examinationtreasure.view.model.LoginModel;
import com.talnetor.examinationtreasure.view.model.LoginModelImpl;

public class LoginPresenter {

    private LoginView view;
    private LoginModel model;

    public LoginPresenter(LoginView view) {
        this.view = view;
        model = new LoginModelImpl();
    }

    private void showCountdown(int count) {
        if (view != null) {
            view.showCountdown(count);
        }
    }

    private void startCountdown() {
        // The loop sleeps between ticks, so it runs off the UI thread.
        MyApplication.runInBackground(this::tickCountdown);
    }

    private void tickCountdown() {
        // Counts 30, 29, down to 1, one second apart. Each value is copied into a final local so
        // the posted lambda shows that tick.
        for (int i = 30; i > 0; i--) {

            // 已被释放
            if (view == null) {
                return;
            }

            final int count = i;

            MyApplication.runOnUiThread(() -> showCountdown(count));

            SystemClock.sleep(1000);
        }

        // Reached only when the view stayed set through every tick; a cleared view makes the loop
        // return early and skip this.
        MyApplication.runOnUiThread(this::onCountdownFinished);
    }

    private void onCountdownFinished() {
        if (view != null) {
            view.showObtainIdle();
        }
    }

    public void loadSubjects() {
        if (view == null) {
            return;
        }
        model.loadSubjects(view.getViewContext());
    }

    /**
     * Requests an authenticate code for the phone number and, on success,
     * starts a 30 second countdown.
     */
    public void requestAuthCode(String phoneNumber, final String macAddress) {
        // Only the length is checked: exactly 11 characters passes, so a 10-character input gets
        // the toast and no request is made.
        if (phoneNumber.length() != 11) {
            view.showToast("请输入正确手机号。");
            return;
        }

        view.showObtainLoading();

        model.requestAuthCode(phoneNumber, macAddress, new LoginModel.LoginCallback() {
            @Override
            public void onSuccess() {
                if (view == null) {
                    return;
                }
                view.hideObtainLoading();
                // The countdown starts only after the code request succeeds.
                startCountdown();
            }

            @Override
            public void onError(String msg) {
                if (view == null) {
                    return;
                }
                view.showToast(msg);
                view.hideObtainLoading();
                // On error the obtain button returns to idle at once, with no countdown.
                view.showObtainIdle();
            }
        });
    }

    public void loginAsTourist() {
        model.loginAsTourist();
        // Needs an attached view, because the view is used here without a null check.
        view.chooseSubject();
    }

    public void register(String authCode, String inviteCode) {

        // Like loginAsTourist, this uses the view without a null check before the request is sent.
        view.showLoginLoading();

        model.verifyAndLogin(authCode, inviteCode, new LoginModel.LoginCallback() {
            @Override
            public void onSuccess() {
                // On success: the observer learns the outcome, then subject choice, then the
                // model's finish-sequential event, then the EventBus event. A cleared view skips
                // the first two.
                if (view != null) {
                    view.notifyObserver(true);
                    view.chooseSubject();
                }

                model.postFinishSequentialEvent();
                EventBus.getInstance().postEvent(Constants.LEVEL_PAGE_ME_REFERENCE, null, null);
            }

            @Override
            public void onError(String msg) {
                // register failed
                if (view == null) {
                    return;
                }
                view.showLoginIdle();
                view.showMessage(msg);
            }
        });
    }

    public TableSubject[] getSubjects() {
        return model.getSubjects();
    }

    public void clearView() {
        view = null;
    }
}
