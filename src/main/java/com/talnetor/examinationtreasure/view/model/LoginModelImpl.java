/*
 * Backs the login screen by keeping the subject list and the state of a two-step phone login
 * between calls. requestAuthCode stores the mobile and request parameters, and a background
 * request then fetches the code the server issues. verifyAndLogin later compares the user's entry
 * against that stored code and, on a match, sends the same parameters plus an invite code to log
 * in. Network and database work goes through MyApplication.runInBackground, and callbacks are
 * delivered via runOnUiThread. requestAuthCode must therefore run before verifyAndLogin on the
 * same instance.
 */
package com.talnetor.examinationtreasure.view.model;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.text.TextUtils;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.talnetor.examinationtreasure.MyApplication;
import com.talnetor.examinationtreasure.database.DatabaseHelper;
import com.talnetor.examinationtreasure.bean.SubjectBean;
import com.talnetor.examinationtreasure.bean.TableSubject;
import com.talnetor.examinationtreasure.bean.UserInfos;
import com.talnetor.examinationtreasure.common.CheckUpdate;
import com.talnetor.examinationtreasure.tools.Constants;
import com.talnetor.examinationtreasure.tools.CursorUtil;
import com.talnetor.examinationtreasure.tools.EventBus;
import com.talnetor.examinationtreasure.tools.HttpUtil;
import com.talnetor.examinationtreasure.tools.KtToJavaExt;
import com.talnetor.examinationtreasure.wangluo.R;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.URL;
import java.util.HashMap;
import java.util.Map;

public class LoginModelImpl implements LoginModel {

    /**
     * Filled either on the calling thread from the database or later on a background thread from
     * the raw resource. It is volatile so the UI thread sees the background write, and it stays
     * null until loading succeeds, which verifyAndLogin checks.
     */
    private volatile TableSubject[] subjects = null;
    /**
     * Created by requestAuthCode and reused by loginByInviteCode, which adds the invite code to
     * it.
     */
    private Map<String, String> requestParams;
    /**
     * Set only when the server's response has a userStatus other than "1". It keeps its previous
     * value across new requests until such a response arrives.
     */
    private String authCode;
    /**
     * Set by requestAuthCode; when it is empty, verifyAndLogin shows the enter-mobile hint.
     */
    private String mobile;
    private String userId;

    /**
     * Creates the tourist row with id 000000 and zeroed counters only if none exists, so repeated
     * tourist logins add no duplicate rows. It then records a tourist session that is not logged
     * in.
     */
    @Override
    public void loginAsTourist() {
        SQLiteDatabase db = DatabaseHelper.getInstance().getReadableDatabase();
        String sqlInsertTourist = String.format(
                "INSERT INTO %s(user_id, answer_count, answer_correct_count, simulation_correct_count, simulation_done_count) " +
                        "SELECT %s, 0, 0, 0, 0 WHERE NOT EXISTS(SELECT user_id FROM %s WHERE user_id = %s);",
                "t_user", "000000", "t_user", "000000");
        db.execSQL(sqlInsertTourist);
        SharedPreferences.Editor spEdit = MyApplication.getPreferences().edit();
        spEdit.putBoolean("login", false);
        spEdit.putBoolean("isTourist", true);
        spEdit.putString("userId", "000000");
        // apply updates the in-memory preferences at once and writes them to disk asynchronously.
        spEdit.apply();
    }

    /**
     * If the local database check passes, subjects are read from t_subject on the calling thread.
     * Otherwise they are parsed from the raw resource in the background, so getSubjects can return
     * null for a while.
     */
    @Override
    public void loadSubjects(Context context) {
        if (CheckUpdate.getInstance().checkLocalDatabaseVersionAndIsExists()) {
            subjects = querySubjects();
        } else {
            MyApplication.runInBackground(this::loadSubjectsFromResource);
        }
    }

    /**
     * Returns null while the background load is running or if it failed.
     */
    @Override
    public TableSubject[] getSubjects() {
        return subjects;
    }

    /**
     * Replaces any earlier parameters, so a new mobile or MAC starts a fresh attempt, while the
     * old authCode remains until a new code is stored.
     */
    @Override
    public void requestAuthCode(String mobile, String macAddress, LoginCallback callback) {
        LoginModelImpl.this.mobile = mobile;
        requestParams = new HashMap<>();
        requestParams.put("mobile", mobile);
        requestParams.put("mac", macAddress);
        MyApplication.runInBackground(() -> fetchAuthCode(callback));
    }

    @Override
    public void postFinishSequentialEvent() {
        EventBus.getInstance().postEvent(Constants.LEVEL_FINISH_SEQUENTIAL, null, null);
    }

    /**
     * A code equal to the testAccountCode string resource takes the test login path without any
     * server-issued code. Otherwise the entry must equal a non-empty stored authCode, and subjects
     * must be loaded, before the invite login runs. Anything else shows a hint, checked in this
     * order: no mobile yet, subjects not loaded, wrong code when both codes exist, and the generic
     * network text otherwise. For example, a mobile was entered but no authCode ever arrived.
     */
    @Override
    public void verifyAndLogin(String code, String inviteCode, LoginCallback callback) {
        if (MyApplication.sContext.getString(R.string.testAccountCode).equals(code)) {
            MyApplication.runInBackground(() -> loginWithTestAccount(callback));
        } else if (!TextUtils.isEmpty(authCode) && !TextUtils.isEmpty(code) && code.equals(authCode) && subjects != null) {
            MyApplication.runInBackground(() -> loginByInviteCode(inviteCode, callback));
        } else {
            String tips = "网络连接失败，请检查网络";
            if (TextUtils.isEmpty(mobile)) {
                tips = "请输入手机号并获取验证码";
            } else if (subjects == null) {
                tips = "等下！";
            } else if (!TextUtils.isEmpty(authCode) && !TextUtils.isEmpty(code)) {
                tips = "请输入正确验证码";
            }
            // tips is reassigned above, so the lambda needs an effectively final copy.
            final String tipsToShow = tips;
            MyApplication.runOnUiThread(() -> showMessage(callback, tipsToShow));
        }
    }

    /**
     * The array is sized from the cursor count and filled in row order, so an empty table gives a
     * zero-length array, not null.
     */
    private TableSubject[] querySubjects() {
        String sql = String.format("SELECT id, subject_name FROM %s;", "t_subject");
        Cursor cursor = DatabaseHelper.getInstance().getReadableDatabase().rawQuery(sql, null);
        CursorUtil cursorUtil = CursorUtil.build(cursor);
        TableSubject[] temp = new TableSubject[cursor.getCount()];
        if (cursor.moveToFirst()) {
            int i = 0;
            do {
                TableSubject subject = new TableSubject();
                subject.subject_name = cursorUtil.getString("subject_name");
                subject.id = cursorUtil.getInt("id");
                temp[i++] = subject;
            } while (cursor.moveToNext());
        }
        cursor.close();
        return temp;
    }

    /**
     * 获取验证码 async
     *
     * @param callback 其接口方法运行在UI线程，该callback回调接口用于成功或错误显示
     */
    private void fetchAuthCode(LoginCallback callback) {
        // Runs on a background thread, and an empty or null response is reported as no network.
        String result = HttpUtil.syncRequest(requestParams, "android/101");
        if (TextUtils.isEmpty(result)) {
            MyApplication.runOnUiThread(() -> LoginModelImpl.this.showNetworkUnavailable(callback));
        } else {
            Map<String, String> map = new Gson().fromJson(result, new TypeToken<Map<String, String>>() {
            }.getType());
            final String firmAuthCode = map.get("authCode");
            // userStatus "1" is reported as an error and the code is discarded, so a later
            // verifyAndLogin cannot match it.
            if (map.get("userStatus").equals("1")) {
                MyApplication.runOnUiThread(() -> LoginModelImpl.this.showAlreadyLoggedIn(callback));
            } else {
                // This is the only place authCode is set; verifyAndLogin compares the user's entry
                // against it.
                this.authCode = firmAuthCode;
                MyApplication.runOnUiThread(callback::onSuccess);
            }
        }
    }


    private static void showAlreadyLoggedIn(LoginCallback callback) {
        callback.onError("已在其他手机登录，请先注销");
    }

    private static void showNetworkUnavailable(LoginCallback callback) {
        callback.onError("网络连接失败，请检查您的网络");
    }

    /**
     * 登录 async
     *
     * @param inviteCode inviteCode,可以是null
     * @param callback   其接口方法运行在UI线程，该callback回调接口用于登录成功或错误显示
     */
    private void loginByInviteCode(String inviteCode, LoginCallback callback) {
        // Adds the invite code to the parameters kept from requestAuthCode, so the login carries
        // the same mobile and mac. A null inviteCode is stored as a null value.
        requestParams.put("BeInviteCode", inviteCode);
        String result = HttpUtil.syncRequest(requestParams, "android/102");
        if (TextUtils.isEmpty(result)) {
            MyApplication.runOnUiThread(() -> showNetworkError(callback));
        } else {
            Map<String, String> map = new Gson().fromJson(result, new TypeToken<Map<String, String>>() {
            }.getType());
            // status "1" is treated as a server failure; any other value counts as success.
            if (map.get("status").equals("1")) {
                MyApplication.runOnUiThread(() -> showServerError(callback));
            } else {
                userId = map.get("userId");
                // Inserts the user row only if no row with this user_id exists. user_id is bound
                // twice, once as the value and once in the NOT EXISTS check.
                DatabaseHelper.getInstance().getWritableDatabase().execSQL(
                        String.format("INSERT INTO %s(user_id, mac, answer_count, answer_correct_count, simulation_correct_count, simulation_done_count) " +
                                        "SELECT ?, ?, 0, 0, 0, 0 WHERE NOT EXISTS(SELECT user_id, mac FROM %s WHERE user_id = ?);",
                                "t_user", "t_user"),
                        new Object[]{userId, requestParams.get("mac"), userId});
                SharedPreferences.Editor spEdit = MyApplication.getPreferences().edit();
                spEdit.putBoolean("login", true);
                spEdit.putString("userId", userId);
                // The MAC sent with the request is saved under the androidId key.
                spEdit.putString("androidId", requestParams.get("mac"));
                spEdit.apply();
                // Runs on this background thread before onSuccess is posted, so success reaches
                // the UI only after the profile download and member update finish.
                syncUserProfile(userId);
                MyApplication.runOnUiThread(callback::onSuccess);
            }
        }
    }

    /*
     * 更新用户个人信息[头像]
     *
     * @param userId 用户ID
     */
    private void syncUserProfile(String userId) {
        // Nothing is synced unless a local t_user row for this user exists.
        SQLiteDatabase db = DatabaseHelper.getInstance().getReadableDatabase();
        String sql = String.format(
                "SELECT face_img, face_img_url FROM %s WHERE user_id = ?;"
                , "t_user");
        Cursor cursor = db.rawQuery(sql, new String[]{userId});
        if (!cursor.moveToFirst()) {
            cursor.close();
            return;
        }
        Map<String, String> params = new HashMap<>();
        params.put("userId", userId);
        // A synchronous network call, so this method has to stay off the UI thread.
        String result = HttpUtil.syncRequest(params, "android/103");
        UserInfos userInfos = new Gson().fromJson(result, UserInfos.class);
        // A missing response or a missing menuList leaves local data untouched.
        if (userInfos == null || userInfos.menuList == null) {
            cursor.close();
            return;
        }
        String localFaceImg = cursor.getString(0);
        String localFaceImgUrl = cursor.getString(1);
        String faceImgUrl = userInfos.menuList.faceImg;
        // Refreshes the avatar and the profile fields when the local image or stored URL is empty,
        // or when the server URL differs from the stored one. If the stored URL equals the server
        // URL and a local path exists, both the download and the nickname, phone and role update
        // are skipped.
        if ((TextUtils.isEmpty(localFaceImg) || TextUtils.isEmpty(localFaceImgUrl) || (!localFaceImgUrl.equals(faceImgUrl)))) {
            //网络头像
            Uri imageUri;
            File image;
            // The image goes under Constants.ZIP_PATH with the current display picture name, and
            // its parent directories are created first.
            image = new File(Constants.ZIP_PATH, KtToJavaExt.getInstance().currentDisplayPictureName());
            image.getParentFile().mkdirs();
            imageUri = Uri.fromFile(image);
            //获取图片并更新本地
            OutputStream outputStream = null;
            try {
                URL pictureUrl = new URL(faceImgUrl);
                InputStream inputStream = pictureUrl.openStream();
                Bitmap bitmap = BitmapFactory.decodeStream(inputStream);
                inputStream.close();
                outputStream = MyApplication.sContext.getContentResolver().openOutputStream(imageUri);
                // Saved as JPEG at quality 80. The row's face_img and face_img_url change only
                // after the write, so a failed download keeps the old values and the next sync
                // tries again.
                bitmap.compress(Bitmap.CompressFormat.JPEG, 80, outputStream);
                String imagePath = image.getPath();
                KtToJavaExt.getInstance().logI("display picture path = " + imagePath);
                db.execSQL(String.format("UPDATE %s SET face_img = ?, face_img_url = ? WHERE user_id = ?;",
                        "t_user")
                        , new Object[]{imagePath, faceImgUrl, userId});
            } catch (Exception e) {
                // Download and write errors are only logged, so the login still completes.
                e.printStackTrace();
            } finally {
                if (outputStream != null) {
                    try {
                        outputStream.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            }
            // This sits outside the try, so nickname, phone and role are updated even when the
            // image step failed.
            db.execSQL(String.format("UPDATE %s SET nickname = ?, phone = ?, role = ? WHERE user_id = ?;",
                    "t_user"),
                    new Object[]{userInfos.menuList.nickName, userInfos.menuList.userAccount, userInfos.menuList.role, userId});
        }
        cursor.close();
        // Without member data, isVip and memberDate keep their current values.
        if (userInfos.usermember == null) {
            return;
        }
        String memberDate = userInfos.usermember.member_date, newDate = userInfos.newDate;
        if (!TextUtils.isEmpty(memberDate) && !TextUtils.isEmpty(newDate)) {
            // Both dates must be non-empty; isVip is the result of comparisonDate(newDate,
            // memberDate).
            MyApplication.isVip = KtToJavaExt.getInstance().comparisonDate(newDate, memberDate);
            MyApplication.memberDate = memberDate;
        }
    }

    /**
     * Uses fixed mobile and mac values instead of the stored parameters. It sends no invite code,
     * does no status check and does no profile sync, unlike loginByInviteCode.
     */
    private void loginWithTestAccount(LoginCallback callback) {
        Map<String, String> params = new HashMap<>();
        params.put("mobile", "123456789");
        params.put("mac", "123456789");
        String result = HttpUtil.syncRequest(params, "android/102");
        if (TextUtils.isEmpty(result)) {
            MyApplication.runOnUiThread(() -> showNetworkError(callback));
        } else {
            Map<String, String> map = new Gson().fromJson(result, new TypeToken<Map<String, String>>() {
            }.getType());
            // Held in a local variable, so the userId field is left unchanged by this login.
            final String userId = map.get("userId");
            DatabaseHelper.getInstance().getWritableDatabase().execSQL(
                    String.format("INSERT INTO %s (user_id, mac, answer_count, answer_correct_count, simulation_correct_count, simulation_done_count) " +
                                    "SELECT ?, ?, 0, 0, 0, 0 WHERE NOT EXISTS (SELECT user_id, mac FROM %s WHERE user_id = ?);",
                            "t_user", "t_user"),
                    new Object[]{userId, params.get("mac"), userId});
            SharedPreferences.Editor spEdit = MyApplication.getPreferences().edit();
            spEdit.putBoolean("login", true);
            spEdit.putString("userId", userId);
            spEdit.putString("androidId", params.get("mac"));
            spEdit.apply();
            MyApplication.runOnUiThread(callback::onSuccess);
        }
    }

    private static void showNetworkError(LoginCallback callback) {
        callback.onError("网络连接失败，请检查网络");
    }

    /**
     * Reads only the first line of the raw subject resource, so the whole JSON document with its
     * subjectList must sit on that line. A read or parse error is logged and leaves subjects
     * unchanged.
     */
    private void loadSubjectsFromResource() {
        BufferedReader reader = null;
        try {
            Resources res = MyApplication.sContext.getResources();
            InputStream inputStream = res.openRawResource(R.raw.subject);
            reader = new BufferedReader(new InputStreamReader(inputStream));
            subjects = new Gson().fromJson(reader.readLine(), SubjectBean.class)
                    .subjectList.toArray(new TableSubject[0]);
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (null != reader) {
                try {
                    reader.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    private static void showServerError(LoginCallback callback) {
        callback.onError("服务器状态异常，请稍后重试");
    }

    private static void showMessage(LoginCallback callback, String tips) {
        callback.onError(tips);
    }
}
