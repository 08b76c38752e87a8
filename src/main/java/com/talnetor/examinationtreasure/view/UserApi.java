package com.talnetor.examinationtreasure.view;

import com.talnetor.examinationtreasure.tools.HttpUtil;

import java.util.HashMap;
import java.util.List;

public class UserApi {
    /**
     * Response shape that HttpUtil parses the summary request into.
     */
    public class ErrorSummary {
        public List<ErrorItem> items;
        public class ErrorItem {
            public String name;
            public double rate;
            public String detail;
        }
    }

    /**
     * Sends an empty parameter map. The parsed ErrorSummary, or a failure, goes to the callback.
     */
    public void fetchSummary(HttpUtil.Callback<ErrorSummary> callback) {
        HttpUtil.asyncRequest(new HashMap<>(), "user/106", ErrorSummary.class, callback);
    }
}
