// Stand-in for the Alipay SDK's PayTask (see the class comment and README.md).
package com.alipay.sdk.app;

import android.app.Activity;
import android.net.Uri;
import android.text.TextUtils;

/**
 * Stand-in for the Alipay SDK's PayTask, a billing service that is not rebuilt here. It reads the
 * order out of an H5 pay URL, pays nothing and always answers unpaid.
 */
public class PayTask {
    public static final String UNPAID = "resultStatus={6001};memo={unpaid};result={}";

    public PayTask(Activity activity) {
    }

    /**
     * The order info is the query of an Alipay URL; any other URL has none.
     */
    public String fetchOrderInfoFromH5PayUrl(String url) {
        if (TextUtils.isEmpty(url) || !url.contains("alipay")) {
            return "";
        }
        String query = Uri.parse(url).getQuery();
        return query == null ? "" : query;
    }

    public String pay(String orderInfo, boolean showLoading) {
        return UNPAID;
    }
}
