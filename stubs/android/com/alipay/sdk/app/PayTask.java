/*
 * Stand-in for Alipay's PayTask (com.alipay.sdk.app). Alipay is billing, so this stand-in never
 * pays: payV2 makes no call and always answers unpaid (resultStatus "6001", cancelled by the
 * user). Only test code may make a payment answer paid (for instance with a Robolectric shadow
 * that lies among the tests).
 */
package com.alipay.sdk.app;

import android.app.Activity;

import java.util.HashMap;
import java.util.Map;

public class PayTask {

    public PayTask(Activity activity) {
    }

    /** The answer Alipay gives: resultStatus, result and memo. */
    public Map<String, String> payV2(String orderInfo, boolean showLoading) {
        Map<String, String> answer = new HashMap<String, String>();
        answer.put("resultStatus", "6001");
        answer.put("result", "");
        answer.put("memo", "用户中途取消");
        return answer;
    }
}
