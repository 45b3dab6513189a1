/*
 * Runs the first phone-registration screen. The user enters a mobile number, asks for an SMS code,
 * then submits the code to sign up with grant_type sms_code. Clicks go through onClick to
 * requestSmsCode or submitCode, which pass parameters and the fragment's handler to ApiRequests.
 * Network replies and the one-second countdown ticks both come back as messages to
 * PhoneRegisterHandler. The handler and fragment share countdown, phoneNumber and the views, so a
 * submit only carries a mobile number after an SMS request has reported success.
 */
package com.altetix.sdk.fragment;

import android.content.Context;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.altetix.sdk.R;
import com.altetix.sdk.bean.CallBackResult;
import com.altetix.sdk.bean.UserInfo;
import com.altetix.sdk.net.ApiRequests;
import com.altetix.sdk.util.DeviceUtils;
import com.altetix.sdk.util.GameLog;
import com.altetix.sdk.util.JsonUtils;
import com.altetix.sdk.util.MessageCodes;
import com.altetix.sdk.util.SpHelper;

import java.lang.ref.WeakReference;
import java.util.HashMap;

import org.json.JSONObject;

/**
 * 使用手机号注册，第一步，获取短信验证码
 */
public class PhoneRegisterFragment extends Fragment implements View.OnClickListener {


    /**
     * Holds the one shared fragment that getInstance hands out; it keeps its fields between uses,
     * which is why initViews clears the inputs and the countdown.
     */
    private static PhoneRegisterFragment instance = null;

    private FragmentManager fragmentManager;
    private Handler handler;
    private TextView backView; //返回上一页面
    private EditText phoneEdit; //手机号
    private Button submitButton; //提交验证码按钮
    private TextView getCodeView; //获取短信验证码按钮
    private EditText codeEdit; //验证码

    private int countdown = 0; //获取验证码的间隔
    private Context context;
    private String phoneNumber;

    /**
     * Creates the shared fragment on the first call and returns the same object afterwards; there
     * is no locking.
     */
    public static PhoneRegisterFragment getInstance() {
        if (instance == null) {
            instance = new PhoneRegisterFragment();
        }
        return instance;
    }

    /**
     * Holds the fragment only weakly, so a pending delayed tick does not keep a dropped fragment
     * alive; messages that arrive after it is collected are ignored.
     */
    private static class PhoneRegisterHandler extends Handler {

        private WeakReference<PhoneRegisterFragment> fragmentRef;

        public PhoneRegisterHandler(PhoneRegisterFragment phoneFragment) {
            fragmentRef = new WeakReference<>(phoneFragment);
            // Starting at zero means no countdown ticks run until requestSmsCode sets 60.
            phoneFragment.countdown = 0; //进入界面，倒计时从0开始
        }

        @Override
        public void handleMessage(Message msg) {
            PhoneRegisterFragment phoneFragment = fragmentRef.get();
            if (null != phoneFragment) {
                processMessage(phoneFragment, msg);
            }
        }

        private void processMessage(PhoneRegisterFragment phoneFragment, Message msg) {
            //倒计时处理
            if (msg.what == MessageCodes.COUNTDOWN) {
                // Each tick schedules the next one a second later and lowers the count, so from 60
                // the label reads 59S down to 0S. The tick after 0 takes the else branch and
                // re-enables the button, about 61 seconds in all.
                if (phoneFragment.countdown > 0) {
                    phoneFragment.getCodeView.setEnabled(false);
                    sendEmptyMessageDelayed(MessageCodes.COUNTDOWN, 1000);
                    phoneFragment.countdown -= 1;
                    phoneFragment.getCodeView.setText(phoneFragment.countdown + "S重新获取");
                } else {
                    phoneFragment.getCodeView.setText("重新获取");
                    phoneFragment.getCodeView.setEnabled(true);
                }
            } else if (msg.what == MessageCodes.MSG_SMS_CODE) {
                //获取短信验证码
                if (msg.arg1 == 1) {
                    //失败
                    Toast.makeText(phoneFragment.context, "获取短信验证码失败", Toast.LENGTH_SHORT).show();
                } else {
                    //成功
                    GameLog.logInfo("get phone code success");
                    // The number is read from the field when the SMS reply succeeds, not when it
                    // was requested; submitCode sends this field as mobile, and it stays null
                    // until the first success.
                    phoneFragment.phoneNumber = phoneFragment.phoneEdit.getText().toString();
                }
            } else if (msg.what == MessageCodes.MSG_VERIFY_CODE) {
                //点击注册
                if (msg.arg1 == 0) {
                    // On success msg.obj is cast to CallBackResult, whose object is parsed as JSON
                    // with a data member that holds the tokens.
                    CallBackResult callBackResult = (CallBackResult) msg.obj;
                    JSONObject json = JsonUtils.toJsonObject(callBackResult.getObject());
                    JSONObject data = JsonUtils.getJsonObject(json, "data");
                    String accessToken = JsonUtils.getString(data, "access_token");
                    String refreshToken = JsonUtils.getString(data, "refresh_token");
                    // Tokens are saved only when access_token is present, under the keys that
                    // the other login paths use.
                    if (null != accessToken) {
                        SpHelper.putString(phoneFragment.context, "access_token", accessToken);
                        SpHelper.putString(phoneFragment.context, "refresh_token", refreshToken);
                    }
                    GameLog.logInfo("access_token " + (null != accessToken ? "received" : "missing"));

                    // Records the mobile from the SMS step, not the field's current text, on the
                    // shared user info before moving to the login screen.
                    UserInfo.getInstance().setMobile(phoneFragment.phoneNumber);

                    phoneFragment.replaceFragment(LoginFragment.getInstance());

                } else {
                    Toast.makeText(phoneFragment.context, "注册失败", Toast.LENGTH_SHORT).show();
                }
            }
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Uses the activity's support fragment manager, so popBackStack and replaceFragment act on
        // the activity's stack.
        fragmentManager = getActivity().getSupportFragmentManager();
        // A new handler is built each time the view is created, and its constructor also resets
        // countdown to zero.
        handler = new PhoneRegisterHandler(this);
        View view = inflater.inflate(R.layout.xy_phone_register, null);
        context = getActivity();
        initViews(view);

        // Sizes the root view by two conditions, whether the ro.hardware property equals vbox86
        // and the orientation, using fractions of DeviceUtils.getScreenSize entries. Integer
        // division truncates, so an entry of 1080 times 6/7 gives 925.
        if (DeviceUtils.getSystemProperty("ro.hardware").equals("vbox86")) {
            GameLog.logInfo("ro.hardware == vbox86");
            if (getActivity().getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
                // portrait
                view.setLayoutParams(new ViewGroup.LayoutParams(DeviceUtils.getScreenSize(getActivity())[1] * 6 / 7,
                        DeviceUtils.getScreenSize(getActivity())[0] * 3 / 6));
            } else {
                GameLog.logInfo("landscape");
                view.setLayoutParams(new ViewGroup.LayoutParams(DeviceUtils.getScreenSize(getActivity())[1] * 4 / 7,
                        DeviceUtils.getScreenSize(getActivity())[0] * 4 / 5));
            }
        } else {
            // In this case only one dimension is fixed and the height wraps the content.
            GameLog.logInfo("ro.hardware == !!!!  vbox86");
            if (getActivity().getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
                // portrait
                view.setLayoutParams(new ViewGroup.LayoutParams(DeviceUtils.getScreenSize(getActivity())[1] * 7 / 9,
                        ViewGroup.LayoutParams.WRAP_CONTENT));
            } else {
                GameLog.logInfo("landscape");
                view.setLayoutParams(new ViewGroup.LayoutParams(DeviceUtils.getScreenSize(getActivity())[0] * 4 / 8,
                        ViewGroup.LayoutParams.WRAP_CONTENT));
            }
        }
        return view;
    }

    private void initViews(View view) {
        // Clearing countdown and both inputs matters because the shared instance keeps values from
        // an earlier visit.
        countdown = 0;
        backView = view.findViewById(R.id.xy_back);
        phoneEdit = view.findViewById(R.id.et_resetpw_phone_number);
        phoneEdit.setText("");
        codeEdit = view.findViewById(R.id.xy_codes);
        codeEdit.setText("");
        getCodeView = view.findViewById(R.id.tv_getcodes);
        submitButton = view.findViewById(R.id.btn_resetpw_ok);
        backView.setOnClickListener(this);
        submitButton.setOnClickListener(this);
        getCodeView.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        // Used only for the log line below; an unmatched view id logs the click with an empty
        // label.
        String msg = "";
        if (v.getId() == R.id.xy_back) {
            msg = "xy_back";
            fragmentManager.popBackStack();
        } else if (v.getId() == R.id.tv_getcodes) {
            msg = "tv_getcodes";
            requestSmsCode();

        } else if (v.getId() == R.id.btn_resetpw_ok) {
            msg = "xy_register";
            submitCode();
        }
        GameLog.logInfo("click " + msg);
    }

    private void submitCode() {

        GameLog.logInfo("submit_phone_code");

        String codes = codeEdit.getText().toString();

        // An empty code stops here with a toast and no request; a non-empty code is sent without
        // any format check.
        if (TextUtils.isEmpty(codes)) {
            Toast.makeText(context.getApplicationContext(), "请检查输入的验证码", Toast.LENGTH_SHORT).show();
            return;
        }

        HashMap<String, String> params = new HashMap<>();
        // client_id and client_secret are read from shared preferences under those keys.
        params.put("client_id", SpHelper.getString(context, "client_id"));
        params.put("client_secret", SpHelper.getString(context, "client_secret"));
        params.put("grant_type", "sms_code");
        params.put("mobile", phoneNumber);
        params.put("sms_code", codes);

        // Results are delivered through handler, whose MSG_VERIFY_CODE branch either stores the
        // tokens or shows the failure toast.
        ApiRequests.submitPhoneCode(params, handler);
    }

    private boolean validatePhone() {
        String phoneNumber = phoneEdit.getText().toString().trim();
        // A number passes with 11 or more characters after trimming, and there is no upper bound
        // or digit check: a 9-character input is rejected and a 12-character one passes.
        if (TextUtils.isEmpty(phoneNumber) || phoneNumber.length() < 11) {
            Toast.makeText(context.getApplicationContext(), "请检查输入的手机号", Toast.LENGTH_SHORT).show();
            return false;
        }
        return true;
    }

    private void requestSmsCode(){
        if (!validatePhone()) {
            return;
        }

        // The countdown starts before the network call and whatever its outcome, so the button
        // stays disabled for the full period even when the SMS request fails.
        countdown = 60;
        handler.sendEmptyMessage(MessageCodes.COUNTDOWN);

        HashMap<String, String> params = new HashMap<>();
        params.put("client_id", SpHelper.getString(context, "client_id"));
        // Sends the current trimmed text; the phoneNumber field is only set later, when the reply
        // reports success.
        params.put("mobile", phoneEdit.getText().toString().trim());

        ApiRequests.sendSmsCode(params, handler);
    }

    /**
     * Swaps the view in the hjr_details container and pushes the change onto the back stack, so
     * Back returns to this screen.
     */
    private void replaceFragment(Fragment nextFragment) {
        FragmentTransaction transaction = fragmentManager.beginTransaction();
        transaction.replace(R.id.hjr_details, nextFragment);
        transaction.addToBackStack(null);
        transaction.commit();
    }

}
