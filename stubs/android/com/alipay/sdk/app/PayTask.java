/* Stand-in for Alipay's PayTask (com.alipay.sdk.app). SKELETON: compiles only. */
package com.alipay.sdk.app;

import android.app.Activity;

import java.util.HashMap;
import java.util.Map;

public class PayTask {
    public PayTask(Activity activity) {
    }

    public Map<String, String> payV2(String orderInfo, boolean showLoading) {
        return new HashMap<String, String>();
    }
}
