/*
 * Runs the first step of changing the bound number, proving ownership of the current one. On open
 * it sends a code to the stored number and starts a 60-second countdown, both through one handler.
 * Submitting that code returns a token, which is passed to ModifyBindPhoneNewActivity. When that
 * screen returns result 9, this screen passes 9 on to its own caller and closes.
 */
package com.altetix.sdk.activity;

import android.app.Activity;
import android.content.Intent;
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
import com.altetix.sdk.util.JsonUtils;
import com.altetix.sdk.util.MessageCodes;
import com.altetix.sdk.util.SpHelper;

import java.lang.ref.WeakReference;
import java.util.HashMap;

import org.json.JSONObject;

public class ModifyBindPhoneActivity extends Activity {
    private EditText codeInput;
    private TextView infoView;
    private TextView getCodeView;
    /**
     * Seconds left before the resend label is enabled again. It is set to 60 on each request and
     * decremented once per tick by the handler.
     */
    private int countdown = 60;

    private Handler handler;

    /**
     * Holds the activity weakly and dispatches countdown ticks and the two network replies for the
     * old number.
     */
    private static class MessageHandler extends Handler{
        WeakReference<ModifyBindPhoneActivity> activityRef;

        public MessageHandler(ModifyBindPhoneActivity activity) {
            activityRef = new WeakReference<ModifyBindPhoneActivity>(activity);
        }

        @Override
        public void handleMessage(Message msg) {
            ModifyBindPhoneActivity activity = activityRef.get();
            if (null != activity) {
                dispatchMessage(msg, activity);
            }
        }

        private void dispatchMessage(Message msg, ModifyBindPhoneActivity activity) {
            if (msg.what == MessageCodes.COUNTDOWN) {
                if (activity.countdown > 0) {
                    activity.getCodeView.setEnabled(false);
                    // Posts to this handler itself, which is the same object as activity.handler,
                    // so the tick chain continues on one queue.
                    sendEmptyMessageDelayed(MessageCodes.COUNTDOWN, 1000);
                    activity.countdown--;
                    activity.getCodeView.setText(activity.countdown + "s"
                            + "重新获取");
                } else {
                    activity.getCodeView.setText("重新获取");
                    activity.getCodeView.setEnabled(true);
                }
            } else if (msg.what == MessageCodes.MSG_OLD_PHONE_CODE) {
                // A failed code request only shows a toast and a log line. The countdown is not
                // cleared here, so resending waits for it to run out.
                if (msg.arg1 != 0) {
                    Toast.makeText(activity, "错误：" + msg.obj,
                            Toast.LENGTH_SHORT).show();
                    GameLog.logInfo("获取旧手机的验证码失败");
                }
            } else if (msg.what == MessageCodes.MSG_SUBMIT_OLD_PHONE_CODE) {
                if (msg.arg1 != 0) {
                    Toast.makeText(activity, "错误：" + msg.obj,
                            Toast.LENGTH_SHORT).show();
                    GameLog.logInfo("提交旧手机的验证码失败");
                    return;
                }
                // On success the response's data string is the token that the next screen must
                // send with the new number. An absent data value gives an empty string.
                Intent intent = new Intent(activity,
                        ModifyBindPhoneNewActivity.class);
                JSONObject json = JsonUtils.toJsonObject(msg.obj);
                String token = json.optString("data", "");
                intent.putExtra("bind_phone_token",
                        token);
                activity.startActivityForResult(intent, 0);
            }
        }

    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        // Must come before initView, which posts the first tick to this handler.
        handler = new MessageHandler(this);
        initView();

        HashMap<String, String> params = new HashMap<String, String>();
        params.put("mobile", UserInfo.getInstance().getMobile());
        params.put("authorization", SpHelper.getString(this, "access_token"));
        // A code is sent to the stored number as soon as the screen opens, with no tap needed.
        ApiRequests.getOldPhoneCode(params, handler);

    }

    private void initView() {
        this.setContentView(R.layout.xy_modifyphone_activity);
        infoView = this.findViewById(R.id.tv_info);
        String phone = UserInfo.getInstance().getMobile();
        // Same masking as the bind screen with four stars: 13812345678 is shown as 138****678. The
        // stored number must have at least 8 characters.
        infoView.setText("验证码已发送至" + phone.substring(0, 3)
                + "****" + phone.substring(8));
        codeInput = findViewById(R.id.ed_code);
        getCodeView = findViewById(R.id.tv_code);
        countdown = 60;
        // The first tick runs at once rather than after a second, so the label is disabled and
        // shows 59s straight away.
        handler.sendEmptyMessage(MessageCodes.COUNTDOWN);
    }

    public void onBack(View v) {
        finish();
    }

    /**
     * Checks the code against the stored number. An empty code is ignored without feedback, and
     * the code is trimmed before sending.
     */
    public void onNext(View v) {
        GameLog.logInfo("-- click on Next --");
        String phone = UserInfo.getInstance().getMobile();
        String code = codeInput.getText().toString();
        if (TextUtils.isEmpty(code)) {
            return;
        }
        HashMap<String, String> params = new HashMap<String, String>();
        params.put("mobile", phone);
        params.put("sms_code", code.trim());
        params.put("authorization", SpHelper.getString(this, "access_token"));
        ApiRequests.submitOldPhoneCode(params, handler);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Clearing the counter for any result lets the next pending tick restore the resend label.
        countdown = 0;
        switch (resultCode) {
            case 9: // new phone bound
            {
                // Passes 9 on so that BindPhoneActivity also closes once the new number is bound.
                this.setResult(9);
                finish();
                break;
            }
            default:
                break;
        }
    }

    /**
     * Restarts the countdown from 60 and requests a fresh code for the stored number.
     */
    public void onGetPhoneCode(View v) {
        countdown = 60;
        handler.sendEmptyMessage(MessageCodes.COUNTDOWN);
        HashMap<String, String> params = new HashMap<String, String>();
        params.put("mobile", UserInfo.getInstance().getMobile());
        params.put("authorization", SpHelper.getString(this, "access_token"));
        ApiRequests.getOldPhoneCode(params, handler);
    }
}
