/*
 * Shows the signed-in user's nickname, account and avatar, and lets the user sign out or edit the
 * nickname. A UserPresenter created in initData loads the profile and drives the screen through
 * the UserView callbacks. showUserInfo fills the views, showProgress and showSignOutButton toggle
 * the sign-out button around a logout, and logoutAndGoLogin moves to the login screen. Callers
 * register a Boolean observer through start, which keeps it in a static field shared by every
 * instance until removeObserver clears it. A nickname edited on the editor screen comes back
 * through onActivityResult.
 */
package com.talnetor.examinationtreasure.view.user;

import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.support.constraint.ConstraintLayout;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.ActionBar;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.talnetor.examinationtreasure.MyApplication;
import com.talnetor.examinationtreasure.base.Activity;
import com.talnetor.examinationtreasure.bean.UserInfos;
import com.talnetor.examinationtreasure.common.DisplayPictureView;
import com.talnetor.examinationtreasure.common.IObserver;
import com.talnetor.examinationtreasure.common.PromptDialog;
import com.talnetor.examinationtreasure.common.StatusBarColorTool;
import com.talnetor.examinationtreasure.tools.Constants;
import com.talnetor.examinationtreasure.tools.EventBus;
import com.talnetor.examinationtreasure.tools.KtToJavaExt;
import com.talnetor.examinationtreasure.view.presenter.UserPresenter;
import com.talnetor.examinationtreasure.view.alter_nickname.AlterNickViewImpl;
import com.talnetor.examinationtreasure.view.login.LoginViewImpl;
import com.talnetor.examinationtreasure.wangluo.R;

public class UserViewImpl extends com.talnetor.examinationtreasure.base.Activity implements UserView {
    private TextView nickView;
    private TextView phoneView;
    private ImageView avatarView;

    private Button signOutButton;
    private ProgressBar progressBar;

    private UserPresenter presenter;

    /**
     * The observer is stored in the static field before launching, since this method never gets
     * hold of the instance the system creates. NEW_TASK lets a non-Activity context start the
     * screen.
     */
    public static void start(Context context, IObserver<Boolean> observerCallBack) {
        observer = observerCallBack;
        Intent intent = new Intent(context, UserViewImpl.class)
                .setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }

    /**
     * The dialog is anchored on the given parent layout. Only the positive button calls logout;
     * the negative one just dismisses.
     */
    private void showSignOutDialog(ConstraintLayout parent, View view) {
        new PromptDialog(this, "确认退出登录吗？", "确认", "取消", parent, new PromptDialog.OnViewClick() {
            @Override
            public void onNegativeClick(View v, PromptDialog dialog) {
                dialog.dismiss();
            }

            @Override
            public void onPositiveClick(View v, PromptDialog dialog) {
                dialog.dismiss();
                presenter.logout();
            }
        }).show();
    }

    /**
     * This is the listener that showSignOutButton installs. Unlike the first tap, it calls logout
     * directly, with no confirmation dialog.
     */
    private void signOut(View view) {
        presenter.logout();
    }

    /**
     * onActivityResult accepts results with request code 20, the same number passed here, and
     * reads the new name from the "nickname" extra.
     */
    private void openNickEdit(UserInfos.MenuListBean bean, View view) {
        AlterNickViewImpl.startFromActivity(this, "昵称", bean.nickName, 20);
    }

    private void openAvatarPage(View view) {
        startActivity(new Intent(this, DisplayPictureView.class));
    }

    @Override
    protected int getLayoutId() {
        return R.layout.activity_user;
    }

    @Override
    protected void initData() {
        // onDestroy calls detachView on this presenter, so it relies on initData having run.
        presenter = new UserPresenter(this);
        presenter.loadUserInfo();
    }

    @Override
    protected void initWidget() {
        Toolbar toolbar = findViewById(R.id._toolbar);
        avatarView = findViewById(R.id._dp_icon);
        nickView = findViewById(R.id._nick_content);
        phoneView = findViewById(R.id._phone_content);
        signOutButton = findViewById(R.id._sign_out);
        progressBar = findViewById(R.id._progress);
        ConstraintLayout parent = findViewById(R.id._parent);

        setSupportActionBar(toolbar);
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setDisplayShowTitleEnabled(false);
        }
        findViewById(R.id._dp).setOnClickListener(this::openAvatarPage);
        // The first tap opens the confirmation dialog. showProgress later removes this listener,
        // and showSignOutButton replaces it with signOut.
        signOutButton.setOnClickListener(view -> showSignOutDialog(parent, view));

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            // setStateListAnimator exists only from API 21. Clearing it removes the button's
            // default press elevation animation.
            signOutButton.setStateListAnimator(null);
        }

        StatusBarColorTool.setLightMode(this, ContextCompat.getColor(this, R.color.white), true);
    }

    @Override
    protected void onDestroy() {
        presenter.detachView();
        // After the presenter is detached, this posts null payloads under the page-me key so
        // subscribers to that key can react to this screen closing.
        EventBus.getInstance().postEvent(Constants.LEVEL_PAGE_ME_REFERENCE, null, null);
        super.onDestroy();
    }

    @Override
    public void showProgress() {
        // Blank text and no listener stop repeated logout taps while the progress bar is visible.
        signOutButton.setText("");
        signOutButton.setOnClickListener(null);
        progressBar.setVisibility(View.VISIBLE);
    }

    @Override
    public void showUserInfo(UserInfos userInfos) {
        UserInfos.MenuListBean bean = userInfos.menuList;
        nickView.setText(bean.nickName);
        phoneView.setText(bean.userAccount);
        Glide.with(avatarView)
                .load(bean.faceImg)
                .into(avatarView);
        // The nickname row becomes clickable only once the profile has loaded. The lambda captures
        // this bean, so the editor opens with its nickname.
        findViewById(R.id._nick).setOnClickListener(view -> openNickEdit(bean, view));
    }

    public void dispatchUpdate(Boolean aBoolean) {
        // This forwards to the static observer registered in start; removeObserver sets that field
        // to null.
        observer.onUpdate(aBoolean);
    }

    @Override
    public void showToast(String message) {
        KtToJavaExt.getInstance().toast(message);
    }

    @Override
    public void showSignOutButton() {
        signOutButton.setText(R.string.signOut);
        signOutButton.setOnClickListener(this::signOut);
        progressBar.setVisibility(View.GONE);
    }

    @Override
    public void logoutAndGoLogin() {
        // Finish the main screen before opening login. finish then removes this screen from the back stack.
        MyApplication.finishActivity("main");

        LoginViewImpl.startFromMainScreen(this, null, false);
        finish();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Results without an Intent carry no nickname to read.
        if (data == null)
            return;
        if (requestCode == 20 && resultCode == Activity.RESULT_OK) {
            String nick = data.getStringExtra("nickname");
            nickView.setText(nick);
        }
    }

    @Override
    public void notifyObserver(Object o) {
        dispatchUpdate((Boolean) o);
    }

    @Override
    public void removeObserver() {
        observer = null;
    }

    @Override
    public void setObserver(IObserver<Boolean> observer) {
    }

    private static IObserver<Boolean> observer;


}
