/*
 * Resets a password by SMS code. Tapping the code label sends a code to the typed number and
 * starts a 60-second countdown. The OK button then sends the number, code and new password
 * together. Countdown ticks and both network replies go through one weakly referencing handler,
 * and the screen closes when the change succeeds.
 */
package com.altetix.sdk.activity;

import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.altetix.sdk.R;
import com.altetix.sdk.net.ApiRequests;
import com.altetix.sdk.util.MessageCodes;

import java.lang.ref.WeakReference;
import java.util.HashMap;

public class ModifyPassWDActivity extends Activity implements View.OnClickListener {
    private TextView getCodeView;
    private EditText phoneInput;
    private EditText codeInput;
    private EditText passwordInput;
    private Button okButton;
    /**
     * Starts at 0 and is set to 60 only when a code is requested. The handler decrements it once
     * per tick and re-enables the label when it reaches 0.
     */
    private int countdown;

    private Handler handler;

    private static class MessageHandler extends Handler{
        WeakReference<ModifyPassWDActivity> activityRef;

        public MessageHandler(ModifyPassWDActivity activity) {
            activityRef = new WeakReference<ModifyPassWDActivity>(activity);
        }

        @Override
        public void handleMessage(Message msg) {
            ModifyPassWDActivity activity = activityRef.get();
            if (activity != null) {
                dispatchMessage(activity, msg);
            }
        }

        private void dispatchMessage(ModifyPassWDActivity activity, Message msg) {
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
                // Only arg1 equal to 1 counts as a failed code request. That ends the countdown on
                // the next tick and shows the server text from obj. Other nonzero values leave the
                // countdown running with no message.
                if (msg.arg1 == 1) {
                    activity.countdown = 0;
                    Toast.makeText(activity, "error: " + msg.obj, Toast.LENGTH_SHORT).show();
                }
            } else if (msg.what == MessageCodes.MSG_MODIFY_PASSWORD) {
                // On success the screen closes. On failure the fields keep their values, so the
                // user can retry.
                if (msg.arg1 == 0) {
                    Toast.makeText(activity, "修改密码成功", Toast.LENGTH_SHORT).show();
                    activity.finish();
                } else {
                    Toast.makeText(activity, "修改密码失败", Toast.LENGTH_SHORT).show();
                }
            }
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        handler = new MessageHandler(this);
        initView();
    }

    private void initView() {
        this.setContentView(R.layout.xy_modifywd_activity);
        getCodeView = findViewById(R.id.tv_get_code);
        phoneInput = findViewById(R.id.ed_phone);
        codeInput = findViewById(R.id.ed_code);
        passwordInput = findViewById(R.id.ed_passwd);
        okButton = findViewById(R.id.ok);
        getCodeView.setOnClickListener(this);
        okButton.setOnClickListener(this);
    }

    public void onBack(View v) {
        finish();
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        if (id == R.id.tv_get_code) {
            requestCode();
        } else if (id == R.id.ok) {
            this.submit();
        }
    }

    private void requestCode() {
        String phone = phoneInput.getText().toString();
        if (TextUtils.isEmpty(phone)) {
            return;
        }
        // The first tick is posted at once, so the label is disabled before the request is sent.
        countdown = 60;
        handler.sendEmptyMessage(MessageCodes.COUNTDOWN);
        HashMap<String, String> params = new HashMap<String, String>();
        params.put("mobile", phone.trim());
        // Unlike the bind screens, no authorization value is added. The request carries only the
        // trimmed number.
        ApiRequests.sendPasswordSmsCode(params, handler);
    }

    /**
     * Any empty field makes it return without a message. All three values are trimmed, so a typed
     * password of "  abc  " is sent as "abc".
     */
    private void submit() {
        String phone = phoneInput.getText().toString();
        if (TextUtils.isEmpty(phone)) {
            return;
        }
        String code = codeInput.getText().toString();
        if (TextUtils.isEmpty(code)) {
            return;
        }
        String password = passwordInput.getText().toString();
        if (TextUtils.isEmpty(password)) {
            return;
        }
        HashMap<String, String> params = new HashMap<String, String>();
        params.put("mobile", phone.trim());
        params.put("sms_code", code.trim());
        params.put("password", password.trim());
        ApiRequests.modifyPassword(params, handler);
    }
}
