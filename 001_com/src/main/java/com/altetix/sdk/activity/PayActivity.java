/*
 * Shows a web payment page in a full-screen WebView and routes payment links out of it to external
 * apps. start records a callback and opens the screen. onCreate loads the pay URL from the extras
 * with the stored access token appended. The WebView client passes Alipay links to the Alipay SDK
 * on a background thread and opens weixin and mqqwpa links with a VIEW intent, while all other
 * URLs load in place. When the screen is destroyed, the callback is asked to check the recharge,
 * whatever the payment outcome.
 */
package com.altetix.sdk.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.LinearLayout;

import com.alipay.sdk.app.PayTask;
import com.altetix.sdk.inter.IPlatformCallback;
import com.altetix.sdk.util.GameLog;
import com.altetix.sdk.util.SpHelper;

public class PayActivity extends Activity {

    private WebView webView;
    /**
     * Last URL that was handed to an external app. A repeat of that exact URL is swallowed rather
     * than launched again, which matters because both client callbacks can see the same URL.
     */
    private String lastIntentUrl = "";
    private static  String currentUrl;
    /**
     * Set only by start. It is null in a screen that the system restored without start.
     */
    private static IPlatformCallback callback;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        Bundle bundle = this.getIntent().getExtras();
        // The pay page address comes from the pay_url extra that start puts in the bundle.
        String payUrl = bundle.getString("pay_url", "");
        if (TextUtils.isEmpty(payUrl)) {
            // Showing the dialog does not return, so the rest of onCreate still runs. The screen
            // only closes when its button is pressed.
            new AlertDialog.Builder(this)
                    .setTitle("警告")
                    .setMessage("必须配置需要打开的url 站点，请在PayDemoActivity类的h5Pay中配置")
                    .setPositiveButton("确定",
                            new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog,
                                        int which) {
                                    finish();
                                }
                            }).show();
        }

        // Appended with a leading "?", so a pay URL ending in /pay becomes /pay?access_token=
        // followed by the stored token.
        payUrl += "?access_token=" + SpHelper.getString(this, "access_token");
        LinearLayout layout = new LinearLayout(getApplicationContext());
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT);
        layout.setOrientation(LinearLayout.VERTICAL);
        this.setContentView(layout, params);
        webView = new WebView(getApplicationContext());
        // params is also the root's params, but weight only has effect inside the LinearLayout,
        // here on the WebView.
        params.weight = 1;

        webView.setVisibility(View.VISIBLE);
        layout.addView(webView, params);
        WebSettings webSettings = webView.getSettings();
        webSettings.setCacheMode(WebSettings.LOAD_DEFAULT);
        webSettings.setSupportMultipleWindows(true);
        webSettings.setJavaScriptEnabled(true);
        webSettings.setNeedInitialFocus(true);
        webSettings.setLoadsImagesAutomatically(true);
        webSettings.setJavaScriptCanOpenWindowsAutomatically(true);
        webSettings.setSavePassword(false);
        webSettings.setJavaScriptCanOpenWindowsAutomatically(true);
        // Raises the minimum font size by 8 over the WebView's current minimum.
        webSettings.setMinimumFontSize(webSettings.getMinimumFontSize() + 8);
        webSettings.setAllowFileAccess(false);
        webSettings.setLayoutAlgorithm(WebSettings.LayoutAlgorithm.SINGLE_COLUMN);
        webSettings.setTextSize(WebSettings.TextSize.NORMAL);
        webView.setVerticalScrollbarOverlay(true);
        webView.setWebViewClient(new PayWebViewClient());
        webView.loadUrl(payUrl);
    }

    private class PayWebViewClient extends WebViewClient {
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            // the access token is masked before logging
            GameLog.logInfo( "pay_url " + " " + (url == null ? null
                    : url.replaceAll("access_token=[^&]*", "access_token=***")));
            // Alipay links are handled by the SDK only when it can pull order info from them.
            // Otherwise the code falls through to the checks below and may load the link in the
            // page.
            if (url != null && url.contains("alipay")) {
                GameLog.logInfo("--- alipay method---");
                boolean isSuccess = startAlipay(url);
                if (isSuccess) {
                    return true;
                }
            }
            if (url != null
                    && (url.startsWith("weixin://wap/pay?") || url
                    .startsWith("mqqwpa:"))) {
                // Returning true tells the WebView that the URL is handled, so a repeated external
                // link loads neither in the page nor in another app.
                if (lastIntentUrl.equals(url)) {
                    return true;
                }
                lastIntentUrl = url;
                Intent intent = new Intent();
                intent.setAction("android.intent.action.VIEW");
                intent.setData(Uri.parse(url));
                PayActivity.this.startActivity(intent);
                currentUrl = url;
                return true;
            }
            currentUrl = url;
            // Any other URL loads in the WebView as usual.
            return super.shouldOverrideUrlLoading(view, url);
        }

        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            // the access token is masked before logging
            GameLog.logInfo ("pay_url " + " " + (url == null ? null
                    : url.replaceAll("access_token=[^&]*", "access_token=***")));
            // Pages started by loadUrl do not pass through shouldOverrideUrlLoading, so the same
            // routing is repeated here.
            if (url != null && url.contains("alipay")) {
                GameLog.logInfo("--- alipay method---");
                boolean isSuccess = startAlipay(url);
                if (isSuccess) {
                    return;
                }
            }
            if (url != null
                    && (url.startsWith("weixin://wap/pay?") || url
                    .startsWith("mqqwpa:"))) {
                if (lastIntentUrl.equals(url)) {
                    return;
                }
                lastIntentUrl = url;
                Intent intent = new Intent();
                intent.setAction("android.intent.action.VIEW");
                intent.setData(Uri.parse(url));
                PayActivity.this.startActivity(intent);
                currentUrl = url;
                return;
            }
            currentUrl = url;
            super.onPageStarted(view, url, favicon);
        }

        @Override
        public void onPageFinished(WebView view, String url) {
            super.onPageFinished(view, url);
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // The recharge check runs whenever the page closes, paid or not, and it relies on callback
        // having been set by start.
        webView.destroy();
        if (null != callback) {
            callback.onRechargeCheck();
        }
    }

    /**
     * Each call replaces the static callback, so only the most recent caller is told when a pay
     * screen closes. The bundle must contain pay_url.
     */
    protected static void start(Context context, Bundle bundle, IPlatformCallback topUpCallback) {
        callback = topUpCallback;
        Intent intent = new Intent(context, PayActivity.class);
        intent.putExtras(bundle);
        context.startActivity(intent);
    }


    /**
     * Returns true only when the SDK finds order info in the URL, and in that case payment starts
     * on a new thread.
     */
    private boolean startAlipay(String url) {
        final PayTask task = new PayTask(PayActivity.this);
        String orderInfo = task.fetchOrderInfoFromH5PayUrl(url);

        if (!TextUtils.isEmpty(orderInfo)) {
            // The payment call runs on its own thread so that the blocking SDK call stays off the
            // UI thread.
            new Thread(new PayRunnable(orderInfo, task)).start();
            return true;
        }
        return false;
    }

    private class PayRunnable implements Runnable {
        private String orderInfo;
        private PayTask payTask;

        public PayRunnable(String orderInfo, PayTask task) {
            this.orderInfo = orderInfo;
            this.payTask = task;
        }

        @Override
        public void run() {
            // The result of pay is not used. The caller learns the outcome only through the
            // recharge check in onDestroy.
            payTask.pay(orderInfo, true);
        }
    }
}
