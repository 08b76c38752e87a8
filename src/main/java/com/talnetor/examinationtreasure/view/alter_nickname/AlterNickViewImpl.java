/*
 * Activity that lets the user type a new nickname and hands it back to whichever activity or
 * fragment launched it for a result. The launcher passes a toolbar title and input hint as extras,
 * which initArgs reads before initWidget applies them. Tapping the save menu item with non-empty
 * text hides the keyboard and passes the text to NicknamePresenter. Through the AlterNickView
 * methods the presenter can show or dismiss a progress dialog, show a toast, or call
 * returnNickname, which sets the result and closes the screen.
 */
package com.talnetor.examinationtreasure.view.alter_nickname;

import android.content.Context;
import android.content.Intent;
import android.graphics.Point;
import android.os.Bundle;
import android.support.constraint.ConstraintLayout;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.TextView;

import com.talnetor.examinationtreasure.base.Activity;
import com.talnetor.examinationtreasure.base.Fragment;
import com.talnetor.examinationtreasure.common.StatusBarColorTool;
import com.talnetor.examinationtreasure.tools.KtToJavaExt;
import com.talnetor.examinationtreasure.view.presenter.NicknamePresenter;
import com.talnetor.examinationtreasure.wangluo.R;

import org.jetbrains.annotations.Nullable;

/**
 * @desc 修改昵称
 */
public class AlterNickViewImpl extends Activity implements AlterNickView {
    /**
     * Replaced with a new dialog on each showProgressDialog call; it stays null until the first
     * call.
     */
    private AlertDialog progressDialog;
    private NicknamePresenter presenter;
    private ConstraintLayout rootLayout;
    private EditText nicknameInput;
    /**
     * Both come from the launching intent's extras and stay null when no extras were passed.
     */
    private String title, hint;

    /**
     * The keys "title" and "hint" must match the ones initArgs reads back.
     */
    private static void putTitleAndHint(Intent intent, String title, String hint) {
        Bundle bundle = new Bundle();
        bundle.putString("title", title);
        bundle.putString("hint", hint);
        intent.putExtras(bundle);
    }

    /**
     * Activity开启载体的本View对象(为了返回一个结果)
     */
    public static void startFromActivity(Activity activity,
                                         String title, String hint,
                                         int requestCode) {
        Intent intent = new Intent(activity, AlterNickViewImpl.class);
        putTitleAndHint(intent, title, hint);
        activity.startActivityForResult(intent, requestCode);
    }

    /**
     * Fragment开启载体的本View对象(为了返回一个结果)
     */
    public static void startFromFragment(Fragment fragment,
                                         String title, String hint,
                                         int requestCode) {
        // The fragment must be attached so getContext() yields a context, and the result is
        // delivered to the fragment's onActivityResult rather than to its host activity's.
        Intent intent = new Intent(fragment.getContext(), AlterNickViewImpl.class);
        putTitleAndHint(intent, title, hint);
        fragment.startActivityForResult(intent, requestCode);
    }

    private void hideKeyboard() {
        InputMethodManager manager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        // peekDecorView returns null when the window has no decor view yet; in that case, or when
        // the service is missing, nothing is hidden.
        View view = getWindow().peekDecorView();
        if (view != null && manager != null) {
            manager.hideSoftInputFromWindow(view.getWindowToken(), 0);
        }
    }

    @Override
    public void showProgressDialog() {
        // The dialog is created from the base class using the root layout.
        progressDialog = createProgressDialog(rootLayout);
        progressDialog.show();
        //对话框宽高取屏幕宽度的30%
        Window window = progressDialog.getWindow();
        // The square size is applied after show(). For example, a screen 1080 px wide gives
        // (int)(1080 * .3) = 324, so the dialog is 324 × 324 px.
        if (window != null) {
            Point point = new Point();
            getWindowManager().getDefaultDisplay().getSize(point);
            int length = (int) (point.x * .3);
            WindowManager.LayoutParams params = window.getAttributes();
            params.height = length;
            params.width = length;
            window.setAttributes(params);
        }
    }


    @Override
    public void returnNickname(String nickname) {
        // The nickname is added to the intent that started this screen, and that intent is sent
        // back with RESULT_OK, so the caller reads the "nickname" extra in its result callback.
        setResult(Activity.RESULT_OK, getIntent().putExtra("nickname", nickname));
        finish();
    }

    @Override
    public void dismissProgressDialog() {
        // This check covers a dismiss request that arrives before any dialog was shown.
        if (null != progressDialog) progressDialog.dismiss();
    }

    @Override
    public void showToast(String message) {
        KtToJavaExt.getInstance().toast(message);
    }

    @Override
    protected int getLayoutId() {
        return R.layout.activity_alter;
    }

    @Override
    protected boolean initArgs(@Nullable Bundle bundle) {
        Bundle extra = getIntent().getExtras();
        // With no extras the method returns true without calling the base implementation, so title
        // and hint stay null.
        if (null == extra) return true;
        title = extra.getString("title");
        hint = extra.getString("hint");
        return super.initArgs(bundle);
    }

    @Override
    protected void initData() {
        presenter = new NicknamePresenter(this);
    }


    @Override
    protected void initWidget() {
        rootLayout = findViewById(R.id._parent);
        Toolbar toolbar = findViewById(R.id._toolbar);
        TextView titleView = findViewById(R.id.toolbar_title);
        nicknameInput = findViewById(R.id._content);
        setSupportActionBar(toolbar);
        ActionBar actionBar = getSupportActionBar();
        if (null != actionBar) {
            // The built-in title is turned off because the toolbar_title TextView shows the title
            // instead.
            actionBar.setDisplayShowTitleEnabled(false);
            actionBar.setDisplayHomeAsUpEnabled(true);
        }
        titleView.setText(title);
        nicknameInput.setHint(hint);
        StatusBarColorTool.setLightMode(this,
                android.support.v4.content.ContextCompat.getColor(this, R.color.white), true);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.alter_save, menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    protected void onDestroy() {
        // presenter is assigned in initData, so this relies on initData having run before the
        // activity is destroyed.
        presenter.detach();
        super.onDestroy();

    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        String nickname = nicknameInput.getText().toString();
        // Empty text is ignored silently, and only the _save item starts the update. The call
        // still falls through to super for every item, including the home/up button.
        if (!TextUtils.isEmpty(nickname))
            if (item.getItemId() == R.id._save) {
                // The keyboard is hidden first so it does not cover the progress dialog the
                // presenter may show.
                hideKeyboard();
                presenter.updateNickname(nickname);
            }
        return super.onOptionsItemSelected(item);
    }
}
