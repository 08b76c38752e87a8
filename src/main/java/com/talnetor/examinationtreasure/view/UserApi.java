package com.talnetor.examinationtreasure.view;

import com.talnetor.examinationtreasure.tools.HttpUtil;

import java.util.HashMap;
import java.util.List;

public class UserApi {
    /**
     * Response shape that HttpUtil parses the VIP plan request into.
     */
    public class VipPlans {
        public List<VipPlan> items;
        public class VipPlan {
            public String name;
            public double rate;
            public String detail;
        }
    }

    /**
     * Sends an empty parameter map. The parsed VipPlans, or a failure, goes to the callback.
     */
    public void fetchVipPlans(HttpUtil.Callback<VipPlans> callback) {
        HttpUtil.asyncRequest(new HashMap<>(), "user/106", VipPlans.class, callback);
    }
}
