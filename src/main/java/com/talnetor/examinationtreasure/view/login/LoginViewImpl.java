/*
 * Login activity where the user requests a verification code for a phone number, registers with
 * that code and an invitation code, or signs in as a tourist. Button taps are passed to
 * LoginPresenter, which reaches back through the LoginView methods to switch buttons between
 * loading and idle, show the countdown and messages, and finally call chooseSubject. That step
 * shows a single-choice subject dialog, writes the chosen subject into the t_user row for the
 * stored userId, and opens MainActivity. The static observer is set by the start methods and
 * receives a Boolean via notifyObserver. The static fromMainScreen flag decides when the "main"
 * activity is finished, whether the tourist entry is shown, and whether an up button appears.
 */
package com.talnetor.examinationtreasure.view.login;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.DatabaseUtils;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.talnetor.examinationtreasure.MainActivity;
import com.talnetor.examinationtreasure.MyApplication;
import com.talnetor.examinationtreasure.database.DatabaseHelper;
import com.talnetor.examinationtreasure.base.Activity;
import com.talnetor.examinationtreasure.bean.TableSubject;
import com.talnetor.examinationtreasure.common.IObserver;
import com.talnetor.examinationtreasure.common.StatusBarColorTool;
import com.talnetor.examinationtreasure.tools.KtToJavaExt;
import com.talnetor.examinationtreasure.view.presenter.LoginPresenter;
import com.talnetor.examinationtreasure.wangluo.R;

import org.jetbrains.annotations.Nullable;

public class LoginViewImpl extends Activity implements LoginView {
    private ProgressBar loginProgress;
    /**
     * These two are static so the start methods can set them before the Activity instance exists.
     * They keep their values across instances; onDestroy resets fromMainScreen for the next start().
     */
    private static boolean fromMainScreen = false;
    private Button obtainButton, loginButton;
    private LoginPresenter presenter;
    private EditText captchaInput, phoneInput, invitationInput;
    private static IObserver<Boolean> observer;
    private ProgressBar obtainProgress;
    /**
     * One listener instance is kept so showObtainIdle can reattach the same handler after
     * showObtainLoading removed it.
     */
    private View.OnClickListener obtainClickListener = this::sendCaptcha;

    public static void start(Context context, IObserver<Boolean> observer) {
        LoginViewImpl.observer = observer;
        Intent intent = new Intent(context, LoginViewImpl.class);
        // FLAG_ACTIVITY_NEW_TASK is required when the context is not an Activity, such as an
        // application context.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }

    public static void startFromMainScreen(Context context,
                                           IObserver<Boolean> observer,
                                           boolean mainScreen) {
        // The flag is set before the activity starts, so initArgs and initWidget already see it.
        fromMainScreen = mainScreen;
        start(context, observer);
    }

    private void loginClicked(View v) {
        String captcha = captchaInput.getText().toString();
        String invitationCode = invitationInput.getText().toString();
        presenter.register(captcha, invitationCode);
    }

    private void saveSubjectAndEnter(TableSubject[] checkedSubject, DialogInterface dialog, int which) {
        //所有值均转义并加引号，防止SQL注入
        String subjectName = DatabaseUtils.sqlEscapeString(String.valueOf(checkedSubject[0].subject_name));
        String subjectId = DatabaseUtils.sqlEscapeString(String.valueOf(checkedSubject[0].id));
        String userId = DatabaseUtils.sqlEscapeString(
                String.valueOf(MyApplication.getPreferences().getString("userId", "")));
        String sql = String.format("UPDATE %s SET subject_name = %s, subject_id = %s WHERE user_id = %s;",
                "t_user",
                subjectName,
                subjectId,
                userId);
        // The update runs before the dialog closes and MainActivity starts, so the subject is
        // already saved when the main screen opens.
        DatabaseHelper.getInstance().execSql(sql);
        dialog.dismiss();
        startActivity(new Intent(LoginViewImpl.this, MainActivity.class));
        finish();
    }

    private static void selectSubject(TableSubject[] checkedSubject, TableSubject[] subjects, DialogInterface dialog, int which) {
        // which is the clicked row index; it matches subjects because subjectNameItems was filled
        // in the same order.
        checkedSubject[0] = subjects[which];
    }

    private void touristLogin(View v) {
        presenter.loginAsTourist();
    }

    private void submitLogin(View v) {
        String captcha = captchaInput.getText().toString();
        String invitationCode = invitationInput.getText().toString();
        presenter.register(captcha, invitationCode);
    }

    private void sendCaptcha(View v) {
        String androidId = KtToJavaExt.getInstance().getAndroidId(LoginViewImpl.this);
        String phone = phoneInput.getText().toString();
        presenter.requestAuthCode(phone, androidId);
    }


    @Override
    public void showLoginLoading() {
        // Removing the listener stops repeated taps from sending another register request while
        // loading. showLoginIdle puts a listener back.
        loginButton.setOnClickListener(null);
        loginButton.setText("");
        loginProgress.setVisibility(View.VISIBLE);
    }

    @Override
    public void showCountdown(int count) {
        // For example, a count of 59 shows as "59秒". The button keeps no click listener until
        // showObtainIdle restores it.
        String text = String.format("%s秒", count);
        obtainButton.setText(text);
    }

    @Override
    public void notifyObserver(Object bean) {
        // Any value that is not a Boolean causes a ClassCastException here.
        Boolean result = (Boolean) bean;
        dispatchResult(result);
    }

    public void dispatchResult(Boolean result) {
        // With no observer registered, the result is dropped.
        if (null != observer) observer.onUpdate(result);
    }


    @Override
    public void showMessage(String message) {
        showToast(message);
    }

    @Override
    public void removeObserver() {
        observer = null;
    }

    @Override
    protected void onDestroy() {
        // This resets the shared flag so a later plain start() does not inherit main-screen
        // behaviour.
        fromMainScreen = false;
        presenter.clearView();
        super.onDestroy();
    }

    @Override
    public void setObserver(IObserver<Boolean> observer) {
        this.observer = observer;
    }

    @Override
    public void showLoginIdle() {
        loginButton.setOnClickListener(this::loginClicked);
        loginButton.setText(R.string.login);
        loginProgress.setVisibility(View.GONE);
    }

    @Override
    public void showToast(String message) {
        KtToJavaExt.getInstance().toast(message);
    }

    @Override
    public void chooseSubject() {
        // When opened from the main screen, initArgs left the "main" activity alive, so it is
        // finished here, just before entering the app again.
        if (fromMainScreen) {
            MyApplication.finishActivity("main");
        }

        TableSubject[] subjects = presenter.getSubjects();
        // The subjects come from presenter.loadSubjects in initData. If none are available, the
        // user goes straight to MainActivity with a hint to choose a subject later.
        if (null == subjects || subjects.length == 0) {
            //直接进入
            startActivity(new Intent(LoginViewImpl.this, MainActivity.class));
            String message = "未能成功获取科目信息，请到'我'界面手动选择";
            Toast.makeText(LoginViewImpl.this, message, Toast.LENGTH_LONG).show();
            finish();
            return;
        }
        // A one-element array lets the lambdas, which need effectively final variables, update the
        // chosen subject. It starts as subjects[0] to match the preselected row 0, so pressing OK
        // without tapping a row saves the first subject.
        TableSubject[] checkedSubject = new TableSubject[]{subjects[0]};
        String[] subjectNameItems = new String[subjects.length];
        for (int i = 0; i < subjects.length; i++) {
            subjectNameItems[i] = subjects[i].subject_name;
        }

        AlertDialog dialog = new AlertDialog.Builder(LoginViewImpl.this)
                .setTitle("请选择科目")
                .setSingleChoiceItems(subjectNameItems, 0,
                        (dialogInterface, which) -> selectSubject(checkedSubject, subjects, dialogInterface, which))
                .setPositiveButton("确定",
                        (dialogInterface, which) -> saveSubjectAndEnter(checkedSubject, dialogInterface, which))
                .create();
        // Because the dialog cannot be cancelled, the user has to confirm a subject to leave it.
        dialog.setCancelable(false);
        dialog.show();
    }

    @Override
    public void showObtainLoading() {
        obtainButton.setText("");
        obtainButton.setOnClickListener(null);
        obtainProgress.setVisibility(View.VISIBLE);
    }

    @Override
    public void hideObtainLoading() {
        obtainProgress.setVisibility(View.GONE);
    }

    @Override
    public void showObtainIdle() {
        obtainButton.setText(R.string.obtain);
        obtainButton.setOnClickListener(obtainClickListener);
    }

    @Override
    public Context getViewContext() {
        // This returns the application-wide context, not this activity.
        return MyApplication.sContext;
    }

    @Override
    protected int getLayoutId() {
        return R.layout.activity_login;
    }

    @Override
    protected boolean initArgs(@Nullable Bundle bundle) {
        // When login was not opened from the main screen, any existing "main" activity is finished
        // right away.
        if (!fromMainScreen) {
            MyApplication.finishActivity("main");
        }
        return super.initArgs(bundle);
    }

    @Override
    protected void initData() {
        presenter = new LoginPresenter(this);
        // Subjects are loaded up front so chooseSubject can read them through getSubjects after
        // login.
        presenter.loadSubjects();
    }






    @Override
    protected void initWidget() {
        phoneInput = findViewById(R.id._phone);
        captchaInput = findViewById(R.id._captcha);
        invitationInput =   findViewById(R.id._invitation);
        obtainButton =  findViewById(R.id._obtain);
        loginButton = findViewById(R.id._login);
        obtainProgress = findViewById(R.id._obtain_progress);
        loginProgress = findViewById(R.id._login_progress);
        TextView tourist = findViewById(R.id._tourist);
        Toolbar mToolbar = findViewById(R.id._toolbar);
        setSupportActionBar(mToolbar);
        ActionBar supportActionBar = getSupportActionBar();
        if (null != supportActionBar) supportActionBar.setDisplayShowTitleEnabled(false);
        // setStateListAnimator exists only from API 21. Passing null removes the buttons' default
        // press animation.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            obtainButton.setStateListAnimator(null);
            loginButton.setStateListAnimator(null);
        }
        obtainButton.setOnClickListener(obtainClickListener);
        loginButton.setOnClickListener(this::submitLogin);
        // Tourist login and the up button are mutually exclusive: coming from the main screen
        // allows going back but hides tourist entry.
        if (fromMainScreen) {
            tourist.setVisibility(View.GONE);
            if (null != supportActionBar) supportActionBar.setDisplayHomeAsUpEnabled(true);
        } else {
            tourist.setVisibility(View.VISIBLE);
            tourist.setOnClickListener(this::touristLogin);
            if (null != supportActionBar) supportActionBar.setDisplayHomeAsUpEnabled(false);
        }
        StatusBarColorTool.setLightMode(this, Color.parseColor("#F7F7F7"), true);
    }


}
