package com.talnetor.examinationtreasure.view;

import com.talnetor.examinationtreasure.tools.HttpUtil;
import com.talnetor.examinationtreasure.view.vip.VipView;

public class VipPresenter {
    private VipView view;
    private UserApi api;

    public VipPresenter(VipView view) {
        this.view = view;
        api = new UserApi();
    }

    public void loadSummary() {
        // showProgress runs on both outcomes. On success it follows showVipGroups.
        api.fetchSummary(new HttpUtil.Callback<UserApi.ErrorSummary>() {
            @Override
            public void onSuccess(UserApi.ErrorSummary summary) {
                view.showVipGroups(summary);
                view.showProgress();
            }

            @Override
            public void onFailed() {
                view.showProgress();
            }
        });
    }

    /**
     * Drops the view reference. Callbacks still use the view field when they arrive.
     */
    public void detach() {
        view = null;
    }


}
