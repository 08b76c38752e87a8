/*
 * Loads VIP plans through UserApi and passes them to a VipView. Once detach clears the view, late
 * network callbacks do nothing.
 */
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

    public void loadVipPlans() {
        api.fetchVipPlans(new HttpUtil.Callback<UserApi.VipPlans>() {
            @Override
            public void onSuccess(UserApi.VipPlans plans) {
                if (view == null) {
                    return;
                }
                view.showVipGroups(plans);
                // showProgress is called after both success and failure, so the view gets the same
                // final call either way.
                view.showProgress();
            }

            @Override
            public void onFailed() {
                if (view != null) {
                    view.showProgress();
                }
            }
        });
    }

    /**
     * Drops the view reference. Callbacks that arrive afterwards are ignored.
     */
    public void detach() {
        view = null;
    }


}
