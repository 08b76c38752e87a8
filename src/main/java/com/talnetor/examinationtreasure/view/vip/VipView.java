/*
 * Callbacks for the VIP screen: a progress hook and showing the loaded plans.
 */
package com.talnetor.examinationtreasure.view.vip;

import com.talnetor.examinationtreasure.view.UserApi;

public interface VipView {


    void showProgress();

    void showVipGroups(UserApi.VipPlans plans);
}
