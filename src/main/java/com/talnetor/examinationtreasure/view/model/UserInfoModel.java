/*
 * Declares user-profile operations: saving and fetching user info and logging out. Saving and
 * logging out report through UserInfoCallback, and fetching reports through HttpUtil.Callback.
 */
package com.talnetor.examinationtreasure.view.model;

import com.talnetor.examinationtreasure.bean.UserInfos;
import com.talnetor.examinationtreasure.tools.HttpUtil;

public interface UserInfoModel {

    void saveUserInfo(UserInfos userInfos, UserInfoCallback callback);

    void logout(UserInfoCallback callback);

    void fetchUserInfo(HttpUtil.Callback<UserInfos> callback);

    interface UserInfoCallback {

        void onSuccess();

        void onError(String tips);
    }
}
