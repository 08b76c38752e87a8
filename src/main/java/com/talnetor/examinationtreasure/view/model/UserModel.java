/*
 * Keeps the signed-in user's profile in the local t_user row and talks to the server for profile
 * fetch and logout. fetchUserInfo asks the server for a UserInfos. saveUserInfo writes its name,
 * phone and role columns, and starts a background avatar download when the stored image is missing
 * or its URL differs. logout posts the request on a new thread, and requestLogout sends each
 * outcome back to the UI thread. All three entry points need a non-empty "userId" in shared
 * preferences.
 */
package com.talnetor.examinationtreasure.view.model;

import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.text.TextUtils;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.talnetor.examinationtreasure.MyApplication;
import com.talnetor.examinationtreasure.bean.UserInfos;
import com.talnetor.examinationtreasure.database.DatabaseHelper;
import com.talnetor.examinationtreasure.tools.CursorUtil;
import com.talnetor.examinationtreasure.tools.HttpUtil;
import com.talnetor.examinationtreasure.tools.KtToJavaExt;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.util.HashMap;
import java.util.Map;

public class UserModel implements UserInfoModel {

  /**
   * Blocks on a synchronous HTTP call, so it must run off the UI thread; logout starts it on its
   * own Thread. An empty response counts as a network failure. Otherwise the JSON is read as a
   * string map, and only status "0" counts as success and clears the "login" flag.
   */
  private void requestLogout(Map requestBody,
      UserInfoCallback callback, SharedPreferences preferences) {
    String result = HttpUtil.syncRequest(requestBody, "user/112");
    if (TextUtils.isEmpty(result)) {
      MyApplication.runOnUiThread(() -> reportNetworkError(callback));
    } else {
      Gson gson = new Gson();
      Map map = gson.fromJson(result, new TypeToken<Map<String, String>>() {}.getType());
      boolean success = ((String) map.get("status")).equals("0");
      if (success) {
        MyApplication.runOnUiThread(callback::onSuccess);
        preferences.edit().putBoolean("login", false).apply();
      } else {
        MyApplication.runOnUiThread(() -> reportServerError(callback));
      }
    }
  }

  private static void reportNetworkError(UserInfoCallback callback) {
    String errorMessage = "网络连接失败，请检查网络";
    callback.onError(errorMessage);
  }

  private static void reportServerError(UserInfoCallback callback) {
    String errorMessage = "服务器状态异常，请稍后再试";
    callback.onError(errorMessage);
  }

  private static void reportImageError(UserInfoCallback callback, Exception e) {
    String error = "获取图片时出现错误: " + e;
    callback.onError(error);
  }

  /**
   * Fetches the avatar at userInfos.menuList.faceImg, decodes it and writes it as JPEG at quality
   * 80 to the KtToJavaExt display-picture path. It then stores that path and the URL in t_user, so
   * the next saveUserInfo finds a matching URL and skips the download. Any exception from the
   * network, decode, file write or SQL is printed and reported on the UI thread through
   * reportImageError. The output stream is closed in finally in every case.
   */
  private static void downloadAvatar(String nativeImagePath,
      UserInfos userInfos, String userId, SQLiteDatabase db, UserInfoCallback callback) {
    KtToJavaExt helper = KtToJavaExt.getInstance();
    if (!TextUtils.isEmpty(nativeImagePath)) {
      try {
        // The earlier local file is deleted before the new download starts. The delete result is
        // only logged, and a failed delete does not stop the download.
        boolean deleteResult = new File(nativeImagePath).delete();
        helper.logI("delete of before images to successful? : " + deleteResult);
      } catch (Exception e) {
        e.printStackTrace();
      }
    }
    File fileName = new File(helper.getAbsoluteDisplayPicturePath(),
        helper.currentDisplayPictureName());
    Uri fileUri = Uri.fromFile(fileName);
    OutputStream outputStream = null;
    try {
      String avatarUrl = userInfos.menuList.faceImg;
      InputStream inputStream = new URL(avatarUrl).openStream();
      Bitmap bitmap = BitmapFactory.decodeStream(inputStream);
      inputStream.close();
      outputStream = MyApplication.sContext.getContentResolver().openOutputStream(fileUri);
      bitmap.compress(Bitmap.CompressFormat.JPEG, 80, outputStream);
      String format = String.format("UPDATE %s SET face_img = ?, face_img_url = ? WHERE user_id = ?;",
          "t_user");
      db.execSQL(format, new Object[]{fileName.getPath(), avatarUrl, userId});
      MyApplication.runOnUiThread(callback::onSuccess);
    } catch (Exception e) {
      e.printStackTrace();
      MyApplication.runOnUiThread(() -> reportImageError(callback, e));
    } finally {
      if (outputStream != null) {
        try {
          outputStream.close();
        } catch (IOException e) {
          e.printStackTrace();
        }
      }
    }
  }

  /**
   * Returns without calling the callback when there is no userId or no t_user row. onSuccess is
   * only ever called from downloadAvatar, so when no download is needed the callback is not
   * invoked. The download runs in the background on the same db handle, while the profile UPDATE
   * below runs at once on the calling thread without waiting for it.
   */
  @Override
  public void saveUserInfo(UserInfos userInfos, UserInfoCallback callback) {
    SharedPreferences preferences = MyApplication.getPreferences();
    String userId = preferences.getString("userId", "");
    if (TextUtils.isEmpty(userId)) {
      return;
    }
    DatabaseHelper helper = DatabaseHelper.getInstance();
    SQLiteDatabase db = helper.getWritableDatabase();
    String format = String.format("SELECT face_img, face_img_url FROM %s WHERE user_id = ?;",
        "t_user");
    Cursor execQuery = db.rawQuery(format, new String[]{userId});
    CursorUtil util = CursorUtil.build(execQuery);
    if (!execQuery.moveToFirst()) {
      execQuery.close();
      return;
    }
    // Both values are copied into strings before the cursor is closed, so the background lambda
    // does not depend on the cursor.
    String afterUrl = util.getString("face_img_url");
    String nativeImagePath = util.getString("face_img");
    // Download the avatar again when no local copy exists or its URL has changed
    boolean shouldDownload = TextUtils.isEmpty(nativeImagePath) ||
        TextUtils.isEmpty(afterUrl) ||
        !afterUrl.equals(userInfos.menuList.faceImg);
    // Example: a stored face_img_url of "u1" and an incoming faceImg of "u2" give shouldDownload
    // true.
    if (shouldDownload) {
      MyApplication.runInBackground(() -> downloadAvatar(nativeImagePath, userInfos, userId, db, callback));
    }
    execQuery.close();
    UserInfos.MenuListBean menu = userInfos.menuList;
    format = String.format("UPDATE %s SET nickname = ?, phone = ?, role = ? WHERE user_id = ?;",
        "t_user");
    // userAccount is written into the phone column.
    db.execSQL(format, new Object[]{menu.nickName, menu.userAccount, menu.role, userId});
  }

  /**
   * Without a userId, onFailed is called immediately and no request is sent. Otherwise the
   * response of "android/103" is parsed into UserInfos and handed to the callback by HttpUtil.
   */
  @Override
  public void fetchUserInfo(HttpUtil.Callback<UserInfos> callback) {
    String userId = MyApplication.getPreferences().getString("userId", "");
    if (TextUtils.isEmpty(userId)) {
      callback.onFailed();
      return;
    }
    Map<String, String> requestBody = new HashMap<>();
    requestBody.put("userId", userId);
    HttpUtil.asyncRequest(requestBody, "android/103",
        UserInfos.class, callback);
  }

  /**
   * A missing userId is reported synchronously on the caller's thread. The network path reports
   * back through runOnUiThread instead.
   */
  @Override
  public void logout(UserInfoCallback callback) {
    SharedPreferences preferences = MyApplication.getPreferences();
    String userId = preferences.getString("userId", "");
    if (TextUtils.isEmpty(userId)) {
      String error = "登出失败，请到用户反馈处反馈此问题";
      callback.onError(error);
      return;
    }
    Map map = new HashMap();
    map.put("userId", userId);
    new Thread(() -> requestLogout(map, callback, preferences)).start();
  }
}
