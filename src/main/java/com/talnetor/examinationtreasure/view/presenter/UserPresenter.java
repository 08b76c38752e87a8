/*
 * Loads, saves and clears user data for a UserView. The constructor registers an EventBus listener
 * under this presenter's tag for the user-reference-data level, and that listener reloads user
 * info. detachView removes the listener under the same tag and drops the view. loadUserInfo shows
 * fetched data first and notifies observers only after the save succeeds. A successful logout
 * clears the stored user and posts a me-page event.
 */
package com.talnetor.examinationtreasure.view.presenter;

import com.talnetor.examinationtreasure.bean.UserInfos;
import com.talnetor.examinationtreasure.database.DatabaseHelper;
import com.talnetor.examinationtreasure.tools.Constants;
import com.talnetor.examinationtreasure.tools.EventBus;
import com.talnetor.examinationtreasure.tools.HttpUtil;
import com.talnetor.examinationtreasure.tools.KtToJavaExt;
import com.talnetor.examinationtreasure.view.model.UserInfoModel;
import com.talnetor.examinationtreasure.view.model.UserModel;
import com.talnetor.examinationtreasure.view.user.UserView;

public class UserPresenter {

    private UserView view;
    /**
     * The key for both register and unregister on the event bus; changing it in only one place
     * would leave the listener registered.
     */
    private String tag ="UserPresenter";

    private UserInfoModel model ;

    /**
     * Returns null because the listener type declares a Void result; the actual work is the
     * loadUserInfo call.
     */
    private Void onPictureChanged(Void aVoid) {
        loadUserInfo();
        KtToJavaExt.getInstance().logE("notified from picture view ");
        return null;
    }

    public UserPresenter(UserView v){
        this.view = v;
        model = new UserModel();
        EventBus eventBus = EventBus.getInstance();
        eventBus.register(this.tag,eventBus.obtain(Constants.LEVEL_USER_REFERENCE_DATA,
                    (Void aVoid)-> onPictureChanged(aVoid)));
    }

    public void loadUserInfo(){

        model.fetchUserInfo(new HttpUtil.Callback() {
            @Override
            public void onSuccess(Object data) {
                handleUserInfo((UserInfos) data);
            }

            private void handleUserInfo (UserInfos userInfos){
                if(view!=null){
                    view.showUserInfo(userInfos);//回调请求网络;
                }

                // Saving happens after the view has been updated; onError below does nothing, so
                // observers are told only when the save succeeds.
                model.saveUserInfo(userInfos, new UserInfoModel.UserInfoCallback() {
                    @Override
                    public void onSuccess() {
                        if(view!=null){
                            view.notifyObserver(true);
                        }
                    }

                    @Override
                    public void onError(String errorMessage) {

                    }
                });
            }

            @Override
            public void onFailed() {

                if(view!=null){
                    view.showToast("请检查您的网络");
                }
            }
        });
    }


    public void logout(){
        if (view != null) {
            // Progress shows before the request; on error the message is shown and the sign-out
            // button comes back.
            view.showProgress();
        }
        model.logout(new UserInfoModel.UserInfoCallback() {
            @Override
            public void onSuccess() {
                // When detached, only leaving for login is skipped.
                if (view != null) {
                    view.logoutAndGoLogin();
                }
                EventBus eventBus = EventBus.getInstance();
                eventBus.postEvent(Constants.LEVEL_PAGE_ME_REFERENCE, null, null);
                DatabaseHelper.getInstance().setUser(null);
            }

            @Override
            public void onError(String errorMessage) {
                if (view == null) {
                    return;
                }
                view.showToast(errorMessage);
                view.showSignOutButton();
            }
        });
    }

    public void detachView(){
        // Unregistering first stops the picture event from calling loadUserInfo after the view is
        // gone.
        EventBus.getInstance().unregister(this.tag);
        view = null;
    }
}
