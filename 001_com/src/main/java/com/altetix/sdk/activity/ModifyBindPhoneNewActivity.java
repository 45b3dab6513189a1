/*
 * Runs the last step of changing the bound number. The user enters a new number, requests a code
 * for it and submits the code together with the token received from the previous screen. The
 * request, the countdown ticks and the replies share one handler. On a successful verify the new
 * number is written into UserInfo and the screen finishes with result 9, which the earlier screens
 * use to close as well.
 */
package com.altetix.sdk.activity;

import android.app.Activity;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.altetix.sdk.R;
import com.altetix.sdk.bean.UserInfo;
import com.altetix.sdk.net.ApiRequests;
import com.altetix.sdk.util.GameLog;
import com.altetix.sdk.util.MessageCodes;
import com.altetix.sdk.util.SpHelper;

import java.lang.ref.WeakReference;
import java.util.HashMap;

public class ModifyBindPhoneNewActivity extends Activity {

    private EditText newPhoneInput;
    private EditText codeInput;
    private TextView getCodeView;
    /**
     * Starts at 0, so no ticks run until a code is requested.
     */
    private int countdown;
    /**
     * Token from ModifyBindPhoneActivity. It is null if the screen was opened without the extra.
     */
    private String token;
    private Handler handler;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        token = getIntent().getStringExtra("bind_phone_token");
        handler = new MessageHandler(this);
        initView();
    }

    private void initView() {
        this.setContentView(R.layout.xy_modifyphone_new_activity);
        newPhoneInput = findViewById(R.id.ed_phone);
        codeInput = findViewById(R.id.ed_code);
        getCodeView = findViewById(R.id.tv_code);
    }

    /**
     * The number is read from the field again at submit time and is not trimmed, unlike the code
     * request. A changed field therefore sends a different number from the one the code went to.
     */
    public void onNewBindPhone(View v) {
        GameLog.logInfo("--- onNewBindPhone ---");
        String code = codeInput.getText().toString();
        if (TextUtils.isEmpty(code)) {
            return;
        }
        HashMap<String, String> params = new HashMap<String, String>();
        params.put("mobile", newPhoneInput.getText().toString());
        params.put("sms_code", code);
        params.put("token", token);
        params.put("authorization", SpHelper.getString(this, "access_token"));
        ApiRequests.verifyBindPhone(params, handler);
    }

    public void onGetPhoneCode(View v) {
        GameLog.logInfo("--- onGetPhoneCode ---");
        String phone = newPhoneInput.getText().toString();
        if (TextUtils.isEmpty(phone)) {
            return;
        }
        GameLog.logInfo("--- onGetPhoneCode ---11");
        // Set before the immediate first tick so that the tick sees 60 and shows 59s.
        countdown = 60;
        handler.sendEmptyMessage(MessageCodes.COUNTDOWN);
        HashMap<String, String> params = new HashMap<String, String>();
        params.put("mobile", phone.trim());
        params.put("authorization", SpHelper.getString(this, "access_token"));
        ApiRequests.sendBindPhoneCode(params, handler);
    }

    public void onBack(View v) {
        // Result 15 matches no case in ModifyBindPhoneActivity.onActivityResult, so that screen
        // stays open and only its countdown is cleared.
        setResult(15);
        finish();
    }

    private static class MessageHandler extends Handler{
        WeakReference<ModifyBindPhoneNewActivity> activityRef;

        public MessageHandler(ModifyBindPhoneNewActivity activity) {
            activityRef = new WeakReference<ModifyBindPhoneNewActivity>(activity);
        }

        @Override
        public void handleMessage(Message msg) {
            ModifyBindPhoneNewActivity activity = activityRef.get();
            if (null != activity) {
                dispatchMessage(msg, activity);
            }
        }

        private void dispatchMessage(Message msg, ModifyBindPhoneNewActivity activity) {
            if (msg.what == MessageCodes.COUNTDOWN) {
                if (activity.countdown > 0) {
                    activity.getCodeView.setEnabled(false);
                    sendEmptyMessageDelayed(MessageCodes.COUNTDOWN, 1000);
                    activity.countdown--;
                    activity.getCodeView.setText(activity.countdown + "s" + "重新获取");
                } else {
                    activity.getCodeView.setText("重新获取");
                    activity.getCodeView.setEnabled(true);
                }
            } else if (msg.what == MessageCodes.MSG_SMS_CODE) {
                // Shows a toast only. The countdown keeps running, so a new request must wait for
                // it to finish.
                if (msg.arg1 != 0) {
                    Toast.makeText(activity, "获取验证码失败", Toast.LENGTH_SHORT).show();
                }
            } else if (msg.what == MessageCodes.MSG_VERIFY_CODE && msg.arg1 == 0) {
                // The cached number is taken from the field as typed, so UserInfo matches what was
                // submitted without a refetch.
                UserInfo.getInstance().setMobile(
                        activity.newPhoneInput.getText().toString());
                Toast.makeText(activity, "绑定成功", Toast.LENGTH_SHORT).show();
                activity.setResult(9);
                activity.finish();
            }
        }
    }
}
