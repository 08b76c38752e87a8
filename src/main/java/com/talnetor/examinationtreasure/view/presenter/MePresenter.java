/*
 * Builds and drives the "me" screen's menu for a PracticeView. refresh reads the stored user row,
 * builds a fixed list of ten MeItems and hands that list to the view. The items' actions open the
 * profile, VIP, wrong-question, collection, subject-switch, feedback, about, invitation and score
 * pages, and one item clears the cache. Actions that need a login share one prompt dialog, whose
 * positive button starts the login screen. The user id is read from preferences once, at
 * construction, and drives the subject lookup behind the wrong-question and collection items.
 * detachView drops the view, and the actions that check it for null then do nothing.
 */
package com.talnetor.examinationtreasure.view.presenter;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import com.bumptech.glide.Glide;
import com.talnetor.examinationtreasure.MyApplication;
import com.talnetor.examinationtreasure.database.DatabaseHelper;
import com.talnetor.examinationtreasure.base.Model;
import com.talnetor.examinationtreasure.bean.MeItems;
import com.talnetor.examinationtreasure.common.PromptDialog;
import com.talnetor.examinationtreasure.tools.DelegatesExtKt;
import com.talnetor.examinationtreasure.tools.HttpUtil;
import com.talnetor.examinationtreasure.tools.KtToJavaExt;
import com.talnetor.examinationtreasure.view.AboutView;
import com.talnetor.examinationtreasure.view.FeedbackActivity;
import com.talnetor.examinationtreasure.view.PracticeView;
import com.talnetor.examinationtreasure.view.SwitchAccountActivity;
import com.talnetor.examinationtreasure.view.TempSequential;
import com.talnetor.examinationtreasure.view.invitation.LoadViewWithWeb;
import com.talnetor.examinationtreasure.view.login.LoginViewImpl;
import com.talnetor.examinationtreasure.view.model.UserDataSource;
import com.talnetor.examinationtreasure.view.model.UserDataSourceImpl;
import com.talnetor.examinationtreasure.view.model.query.CollectBySubjectQuery;
import com.talnetor.examinationtreasure.view.model.query.WrongBySubjectQuery;
import com.talnetor.examinationtreasure.view.user.UserViewImpl;
import com.talnetor.examinationtreasure.wangluo.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class MePresenter {

    private PracticeView view;

    private UserDataSource model;

    /**
     * Kept so the subject-switch item's remark can be changed in place after the list is built; it
     * is null until buildMeItems has run once.
     */
    private MeItems switchSubjectItem;

    /**
     * Read from preferences only in the constructor, defaulting to an empty string, so a later
     * change to the stored id is not seen by this presenter.
     */
    private String userId;

    public MePresenter(PracticeView view) {
        this.view = view;
        model = new UserDataSourceImpl();
        userId = MyApplication.getPreferences().getString("userId","");
    }

    /**
     * A missing user row only shows loading. With summaryOnly set, the existing items are kept and
     * only the remark is refreshed. Otherwise the whole list is rebuilt.
     */
    public void refresh(boolean summaryOnly) {
        SQLiteDatabase database = DatabaseHelper.getInstance().getReadableDatabase();
        UserDataSourceImpl.UserDataHolder userDataHolder = model.queryUserInfo(database);
        if (userDataHolder == null) {
            view.showLoading();
        } else if (summaryOnly) {
            view.removeItem(userDataHolder);
            // switchSubjectItem is assigned only in buildMeItems, so this path relies on an
            // earlier full refresh having built the items.
            updateRemark(userDataHolder.getUser().getSubjectName());
        } else {
            List<MeItems> items = buildMeItems();
            userDataHolder.setItems(items);
            updateRemark(userDataHolder.getUser().getSubjectName());
            // Items and remark are set on the holder before showItem, so the view receives a
            // complete list; loading is hidden only after that.
            view.showItem(userDataHolder);
            view.hideLoading();
        }
    }

    /**
     * Writes the subject name onto the switchSubjectItem object, which is the same object placed
     * in the list handed to the view, then calls the view's showProgress with 4.
     */
    private void updateRemark(String remark) {
        switchSubjectItem.setRemark(remark);
        view.showProgress(4);
    }

    /**
     * Builds the ten items in display order. The login flag is read once here and captured by the
     * item actions, so a later login or logout changes their behaviour only after a full refresh
     * rebuilds the list.
     */
    private List<MeItems> buildMeItems() {
        SQLiteDatabase database = DatabaseHelper.getInstance().getReadableDatabase();
        View root =view.getRootView();
        // One dialog is created per build and shared by every action that requires login; its
        // positive button dismisses it and opens login from the main screen with this presenter's
        // view, and the negative button only dismisses it.
        PromptDialog dialog = new PromptDialog(root.getContext(),
                "需要登录", "去登录", "下次再说", (ViewGroup) root, new PromptDialog.OnViewClick() {
            @Override
            public void onPositiveClick(View v, PromptDialog dialog) {
                dialog.dismiss();
                LoginViewImpl.startFromMainScreen(v.getContext(),
                        MePresenter.this.view, true);
            }

            @Override
            public void onNegativeClick(View v, PromptDialog dialog) {
                dialog.dismiss();
            }
        });

        List<MeItems> items = new ArrayList<>();
        boolean login = MyApplication.getPreferences().getBoolean("login", false);
        // The application context launches most pages; About and Feedback use the view's context
        // instead.
        Context c = MyApplication.sContext;
        items.add(new MeItems(R.drawable.me_icon, "个人资料",
                () -> openUserProfile(login, dialog, c)));
        items.add(new MeItems(R.drawable.vip_icon, "会员中心",
                () -> openVipPage(login, dialog, c)));
        items.add(new MeItems(R.drawable.w_icon, "我的错题",
                ()-> showWrongQuestions(database, c)));
        items.add(new MeItems(R.drawable.collect_icon, "我的收藏",
                ()-> showCollects(database, c)));
        // Stored in the field as well as added to the list, so updateRemark can reach it later.
        switchSubjectItem = new MeItems(R.drawable.switch_icon, "切换科目",
                () -> openSwitchSubject(c));
        items.add(switchSubjectItem);
        items.add(new MeItems(R.drawable.fb_icon, "帮助与反馈",
                ()-> openFeedback(login, dialog)));
        // A static method reference fits here because clearCache uses no presenter state.
        items.add(new MeItems(R.drawable.clear_icon, "清除缓存",
                MePresenter::clearCache));
        items.add(new MeItems(R.drawable.about, "关于", ()->openAbout()));
        items.add(new MeItems(R.drawable.invitation, "查看邀请码",
                () -> openInvitation(login, dialog, c)));
        items.add(new MeItems(R.drawable.inquiry, "成绩查询",
                () -> openScoreQuery(c)));
        return items;
    }

    private static void openScoreQuery(Context context) {
        LoadViewWithWeb.start(context, "成绩查询", context.getResources().getString(R.string.scoreQueryPage));
    }

    /**
     * Looks up the user's subject in t_user with userId bound as a parameter; it returns -1 when
     * no row matches, for example while userId is still the empty default. Only the first row is
     * read.
     */
    private int querySubjectId(SQLiteDatabase database) {
        int subjectId = -1;
        String format = String.format(   //设置string的查询语句
                "SELECT subject_id FROM %s WHERE user_id = ?;",
                "t_user"
        );
        Cursor cursor = database.rawQuery(format, new String[]{userId});
        if (cursor.moveToFirst()) {
            subjectId = cursor.getInt(0);
        }
        cursor.close();
        return subjectId;
    }

    /**
     * Takes the subject id from the model's own lookup and passes it unchanged to the subject
     * switch screen.
     */
    private void openSwitchSubject(Context context) {
        SQLiteDatabase database = DatabaseHelper.getInstance().getReadableDatabase();
        int subjectId = model.querySubjectId(database);
        SwitchAccountActivity.start(context, subjectId);
    }

    private void showWrongQuestions(SQLiteDatabase database, Context context) {
        int subjectId = querySubjectId(database);
        // -1 means querySubjectId found no user row; a long toast is shown and nothing opens.
        if (subjectId == -1) {
            Toast.makeText(context,
                    "未知错误，请您重启APP或到用户反馈处反馈此问题，（错误码C154)",
                    Toast.LENGTH_LONG).show();
            return;
        }

        // The subject id is formatted into the SQL as a number; with subject 7 the filter reads
        // WHERE q.subject_id = 7, so only wrong entries whose question belongs to that subject are
        // counted.
        String format = String.format(
                "SELECT w.id FROM %s w INNER JOIN %s q ON q.id = w.title_id WHERE q.subject_id = %s;",
                "t_wrong", "t_question", subjectId
        );
        Cursor cursor = database.rawQuery(format, null);
        // Only the row count is needed, so the cursor is closed in both branches before the toast
        // or the page start.
        if (0 == cursor.getCount()) {
            cursor.close();
            KtToJavaExt.getInstance().toast("暂无错题");
        } else {
            cursor.close();
            // The page is given a WrongBySubjectQuery rather than the rows found here; the count
            // above only decides whether it opens.
            TempSequential.Companion.start(5, new WrongBySubjectQuery(), "我的错题");
        }
    }

    /**
     * Same steps as showWrongQuestions against t_collect: the same -1 check and message, a count
     * of this subject's collected questions, then a toast when there are none or the collection
     * list page otherwise.
     */
    private void showCollects(SQLiteDatabase database, Context context) {
        int subjectId = querySubjectId(database);
        if (subjectId == -1) {
            Toast.makeText(context,
                    "未知错误，请您重启APP或到用户反馈处反馈此问题，（错误码C154)",
                    Toast.LENGTH_LONG).show();
            return;
        }
        String format = String.format(
                "SELECT c.id FROM %s c INNER JOIN %s q ON q.id = c.title_id WHERE q.subject_id = %s;",
                "t_collect", "t_question", subjectId
        );

        Cursor cursor = database.rawQuery(format, null);
        if (0 == cursor.getCount()) {
            cursor.close();
            KtToJavaExt.getInstance().toast("暂无收藏");
        } else {
            cursor.close();
            TempSequential.Companion.start(1, new CollectBySubjectQuery(), "收藏");
        }
    }

    /**
     * Without login the shared dialog appears; otherwise the VIP payment page opens in the web
     * view, with its URL taken from string resources.
     */
    private static void openVipPage(boolean login, PromptDialog dialog, Context context) {
        if (!login) {
            dialog.show();
        } else {
            LoadViewWithWeb.start(context, "开通VIP会员",
                    context.getResources().getString(R.string.vipPageOfPayment));
        }
    }

    /**
     * Glide clears its memory cache on the calling thread and needs its disk cache cleared off the
     * main thread, so the disk step and the completion toast run in the background task.
     */
    private static void clearCache() {
        Glide.get(MyApplication.sContext).clearMemory();
        MyApplication.runInBackground(() -> {
            Glide.get(MyApplication.sContext).clearDiskCache();
            KtToJavaExt.getInstance().toast("清理完毕！");
        });
    }

    /**
     * Does nothing after detachView, since the Intent needs the view's context.
     */
    private void openAbout() {
        if (view != null) {
            Intent intent = new Intent(view.getContext(), AboutView.class);
            Context context = view.getContext();
            context.startActivity(intent);
        }
    }

    /**
     * Feedback opens only when both the login check and the view check pass; logged-out users see
     * the shared dialog.
     */
    private void openFeedback(boolean login, PromptDialog dialog) {
        if (!login) {
            dialog.show();
        } else {
            if (view != null) {
                Intent intent = new Intent(view.getContext(), FeedbackActivity.class);
                Context context = view.getContext();
                context.startActivity(intent);
            }
        }
    }

    /**
     * Logged-in users get the profile screen, started with the application context and this
     * presenter's view.
     */
    private void openUserProfile(boolean login, PromptDialog dialog, Context context) {
        if (!login) {
            dialog.show();
        } else {
            UserViewImpl.start(context,view);
        }
    }

    private void openInvitation(boolean login, PromptDialog dialog, Context context) {
        if (!login) {
            dialog.show();
        } else {
            if (view != null) {
                view.clearItems();
            }
            // The list is cleared before the request. onSuccess and onFailed both end with
            // dismissProgress.
            HttpUtil.asyncRequest(new HashMap<>()
                    , "user/116", Model.U116.class, new HttpUtil.Callback() {
                @Override
                public void onSuccess(Object data) {
                    handleBanners((Model.U116) data);
                }

                // Each banner with id 3 starts its own page, with a null title or URL replaced by
                // an empty string; if no banner matches, no page opens.
                private void handleBanners(Model.U116 bannerInviteList) {
                    // the banner with id 3 carries the invitation page
                    for (Model.Banner banner : bannerInviteList.getBannerInviteBean()) {
                        if (banner.getId() == 3) {
                            String title = banner.getTitle() == null ? "" : banner.getTitle();
                            String url = banner.getInviteUrl() == null ? "" : banner.getInviteUrl();
                            LoadViewWithWeb.start(context, title, url);
                        }
                    }
                    if (view != null) {
                        view.dismissProgress();
                    }
                }

                @Override
                public void onFailed() {
                    if (view != null) {
                        view.dismissProgress();
                    }
                    DelegatesExtKt.toast("请检查您的网络");
                }
            });
        }
    }

    /**
     * The user id here is the caller's argument, not the field read at construction; the call is
     * passed straight to the model.
     */
    public void updateFaceImage(String userId, String filePath) {
        model.updateFaceImage(userId, filePath);
    }

    /**
     * Only the paths that check view for null turn into no-ops after this.
     */
    public void detachView(){
        view =null;
    }
}
