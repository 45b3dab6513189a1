/*
 * Binds a phone number to the signed-in account, or shows the masked number when one is already
 * bound. When no number is bound, a tap on the code label starts a 60-second countdown on the
 * shared handler and asks for an SMS code, and the bind button sends the number and code to be
 * verified. Network replies and countdown ticks all come back through the same handler, which
 * updates the label, shows toasts and closes the screen on success. The bound view hands number
 * changes to ModifyBindPhoneActivity and closes when that flow reports result 9.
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
import android.widget.Button;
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

public class BindPhoneActivity extends Activity implements View.OnClickListener {
    private TextView getCodeView;
    private TextView bindCodeInput;
    private EditText phoneInput;
    private Button bindButton;
    /**
     * Seconds left on the code label. Each tick shows the value after decrementing it, and a tick
     * that finds 0 restores the label and stops posting ticks.
     */
    private int countdown = 60;
    private Handler handler;
    /**
     * Saved when a code is requested and reused by the bind request, so the bind sends the number
     * the code went to even if the field was edited later. It is still null if bind is pressed
     * before any code request.
     */
    private String phone;

    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Created before any view can be clicked, because both click paths and every network reply
        // post to it.
        handler = new MessageHandler(this);
        this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        refreshView();
    }

    private void refreshView() {
        // The layout is chosen from the cached UserInfo, so a number bound in this session shows
        // the bound view only after the screen is rebuilt.
        if (UserInfo.getInstance().hasMobile()) {
            showBoundView();
        } else {
            showBindView();
        }
    }

    private void showBindView() {
        setContentView(R.layout.xy_bindphone_layout);
        phoneInput = findViewById(R.id.ed_bind_phone_phone_no);
        getCodeView = findViewById(R.id.tv_get_code);
        bindCodeInput = findViewById(R.id.tv_code_bind_phone);
        bindButton = findViewById(R.id.btn_bind_phone);

        bindButton.setOnClickListener(this);
        getCodeView.setOnClickListener(this);
        getCodeView.setEnabled(true);
    }

    private void showBoundView() {
        setContentView(R.layout.xy_bindphone_layout1);
        TextView info = findViewById(R.id.tv_info);
        String phoneNumber = UserInfo.getInstance().getMobile();
        // Keeps the first three characters and everything from index 8 on. For 13812345678 this
        // gives 138***678. The number needs at least 8 characters, or substring throws.
        info.setText("已绑定的手机号：" + phoneNumber.substring(0, 3) + "***"
                + phoneNumber.substring(8));
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        if (id == R.id.tv_get_code) {// get verify code
            phone = this.phoneInput.getText().toString();
            if (TextUtils.isEmpty(phone)) {
                Toast.makeText(this, "请确认你的手机号", Toast.LENGTH_SHORT).show();
                return;
            }
            // Restarting at 60 gives 60 one-second ticks. The first tick is posted after 1s, while
            // the code request goes out immediately; the label is disabled at once, so a second
            // tap cannot start a second chain.
            countdown = 60;
            getCodeView.setEnabled(false);
            handler.sendEmptyMessageDelayed(MessageCodes.COUNTDOWN, 1000L);
            HashMap<String, String> params = new HashMap<String, String>();
            params.put("mobile", phone);
            params.put("authorization", SpHelper.getString(this, "access_token"));
            // The reply comes back as MSG_SMS_CODE, with arg1 0 on success and the error text in
            // obj otherwise.
            ApiRequests.sendBindPhoneCode(params, handler);
        } else if (id == R.id.btn_bind_phone) {
            String code = bindCodeInput.getText().toString();
            if (TextUtils.isEmpty(code)) {
                Toast.makeText(this, "请确认你的验证码", Toast.LENGTH_SHORT).show();
                return;
            }
            HashMap<String, String> params = new HashMap<String, String>();
            params.put("mobile", phone);
            params.put("authorization", SpHelper.getString(this, "access_token"));
            params.put("sms_code", code);
            // The reply comes back as MSG_VERIFY_CODE, and on success obj holds the JSON response.
            ApiRequests.verifyBindPhone(params, handler);
        }
    }

    /**
     * Reaches the activity only through a weak reference, so messages that arrive after it has
     * been collected are dropped.
     */
    private class MessageHandler extends Handler {
        WeakReference<BindPhoneActivity> activityRef;

        public MessageHandler(BindPhoneActivity activity) {
            activityRef = new WeakReference<BindPhoneActivity>(activity);
        }

        @Override
        public void handleMessage(Message msg) {
            BindPhoneActivity activity = activityRef.get();
            if (null != activity) {
                dispatchMessage(activity, msg);
            }
        }

        private void dispatchMessage(BindPhoneActivity activity, Message msg) {
            if (msg.what == MessageCodes.COUNTDOWN) {// countdown tick
                // Trace from 60: the tick shows 59s, and 60 ticks later the label shows 0s. The
                // next tick finds 0 and re-enables the label, so about 61 seconds pass before a
                // code can be requested again.
                if (activity.countdown > 0) {
                    activity.getCodeView.setEnabled(false);
                    activity.handler.sendEmptyMessageDelayed(MessageCodes.COUNTDOWN, 1000L);
                    activity.countdown--;
                    activity.getCodeView.setText(activity.countdown + "s" + "重新获取");
                } else {
                    activity.getCodeView.setText("重新获取");
                    activity.getCodeView.setEnabled(true);
                }
            } else if (msg.what == MessageCodes.MSG_SMS_CODE) {
                if (msg.arg1 != 0) { // requestcode error
                    Toast.makeText(activity, "错误--" + msg.obj, Toast.LENGTH_SHORT)
                            .show();
                    // Zeroing the counter lets the tick already pending end the countdown, so the
                    // label comes back within a second and the user can retry.
                    activity.countdown = 0;
                    return;
                }
            } else if (msg.what == MessageCodes.MSG_VERIFY_CODE) {
                if (msg.arg1 == 0) {// verify code success
                    Toast.makeText(activity, "绑定成功", Toast.LENGTH_SHORT).show();
                    // The response's data object is parsed back into UserInfo, so hasMobile and
                    // getMobile reflect the new binding on later screens.
                    JSONObject json = JsonUtils.toJsonObject(msg.obj);
                    if (json != null) {
                        UserInfo.getInstance().parseUser(
                                json.optJSONObject("data"));
                    }
                    activity.finish();
                } else {
                    Toast.makeText(activity, "错误--" + msg.obj, Toast.LENGTH_SHORT)
                            .show();
                }
            }
        }
    }

    public void onBack(View v) {
        finish();
    }

    public void onChangePhone(View v) {
        GameLog.logInfo("--click change phone---");
        // ModifyBindPhoneActivity reports its outcome through onActivityResult below.
        startActivityForResult(new Intent(this, ModifyBindPhoneActivity.class), 0);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // ModifyBindPhoneActivity returns 9 only after ModifyBindPhoneNewActivity has bound the
        // new number. Every other result leaves this screen open.
        switch (resultCode) {
            case 9: // phone was rebound
                this.finish();
                break;
            default:
                break;
        }
    }

}
