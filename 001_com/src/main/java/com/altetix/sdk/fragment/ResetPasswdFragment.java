/*
 * Drives the reset-password screen. The user requests an SMS code for a mobile number, then
 * submits the code with a new password. On success the screen logs in with that password and moves
 * to the login fragment. onClick dispatches to requestSmsCode, submit or back navigation, and each
 * request passes the fragment's handler to ApiRequests so ResetPasswdHandler receives the
 * countdown ticks and replies. The steps run in order: a successful password change calls
 * verifyPassword, and that login reply stores the tokens and hands the phone number to
 * LoginFragment as its username argument.
 */
package com.altetix.sdk.fragment;

import android.content.Context;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.annotation.Nullable;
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
import com.altetix.sdk.net.ApiRequests;
import com.altetix.sdk.util.DeviceUtils;
import com.altetix.sdk.util.GameLog;
import com.altetix.sdk.util.JsonUtils;
import com.altetix.sdk.util.MessageCodes;
import com.altetix.sdk.util.SpHelper;

import java.lang.ref.WeakReference;
import java.util.HashMap;

import org.json.JSONObject;

public class ResetPasswdFragment extends Fragment implements View.OnClickListener {

    private Context context;
    private FragmentManager fragmentManager;

    private EditText phoneEdit;

    private EditText codeEdit;//验证码
    private TextView countdownView;
    private EditText newPasswordEdit;//新密码

    private Button cancelButton;//取消按钮
    private Button submitButton;//确定按钮
    private Handler handler;
    /**
     * Single shared instance; countdown and the inputs persist between visits, which is why
     * onResume clears them.
     */
    private static ResetPasswdFragment instance = null;
    //返回上一页面
    private TextView backView;

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        context = getActivity();
        // This is the manager that holds this fragment, and Cancel and the handler-driven
        // navigation act on it.
        fragmentManager = getFragmentManager();
        handler = new ResetPasswdHandler(this);
        // Inflates with a null parent, so the layout params are set below rather than taken from a
        // container.
        View view = LayoutInflater.from(context).inflate(R.layout.xy_resetpw_fragment, null);
        initViews(view);

        // Picks fixed sizes when ro.hardware equals vbox86 and a wrapped height otherwise, using
        // fractions of DeviceUtils.getScreenSize entries. For example, an entry of 1920 times 4/5
        // gives 1536 in integer math.
        if (DeviceUtils.getSystemProperty("ro.hardware").equals("vbox86")) {
            GameLog.logInfo("ro.hardware == vbox86");
            if (getActivity().getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
                // portrait
                int width = DeviceUtils.getScreenSize(getActivity())[1] * 6 / 7;
                int height = DeviceUtils.getScreenSize(getActivity())[0] * 3 / 6;
                view.setLayoutParams(new ViewGroup.LayoutParams(width, height));
            } else {
                GameLog.logInfo("landscape");
                view.setLayoutParams(new ViewGroup.LayoutParams(DeviceUtils.getScreenSize(getActivity())[1] * 4 / 7,
                        DeviceUtils.getScreenSize(getActivity())[0] * 4 / 5));
            }
        } else {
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
        countdownView = view.findViewById(R.id.tv_getcodes);
        countdownView.setOnClickListener(this);
        codeEdit = view.findViewById(R.id.xy_codes);
        phoneEdit = view.findViewById(R.id.et_resetpw_phone_number);
        newPasswordEdit = view.findViewById(R.id.ed_new_passwd);
        cancelButton = view.findViewById(R.id.btn_resetpw_cancel);
        backView = view.findViewById(R.id.xy_back);
        submitButton = view.findViewById(R.id.btn_resetpw_ok);
        cancelButton.setOnClickListener(this);
        submitButton.setOnClickListener(this);
        backView.setOnClickListener(this);
    }

    /**
     * Creates the shared fragment on the first call and returns the same object afterwards; there
     * is no locking.
     */
    public static ResetPasswdFragment getInstance() {
        if (null == instance) {
            instance = new ResetPasswdFragment();
        }
        return instance;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Zeroing countdown means a tick still queued from an earlier visit takes the else branch,
        // which re-enables the code and cancel views instead of continuing the old count.
        countdown = 0; //进入界面，倒计时从0开始
        //清空输入框文字
        codeEdit.setText("");
        newPasswordEdit.setText("");
        phoneEdit.setText("");
        //按钮恢复为获取验证码
        countdownView.setText("获取验证码");
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.tv_getcodes) {//获取验证码
            requestSmsCode();

        } else if (v.getId() == R.id.btn_resetpw_ok) {//确认修改
            submit();

        } else if (v.getId() == R.id.btn_resetpw_cancel) {//取消
            // Cancel pops through the stored manager, while Back goes through onBack, which looks
            // up getFragmentManager at call time.
            fragmentManager.popBackStack();

        }else if (v.getId() == R.id.xy_back) {//返回上一页面
            onBack();
        }
    }

    /**
     * The 60 initializer is overwritten with 0 in onResume, which runs before the user can click
     * anything.
     */
    private int countdown = 60;


    /**
     * Holds the fragment weakly, so queued ticks or late replies do nothing once the fragment has
     * been collected.
     */
    private static class ResetPasswdHandler extends Handler {

        WeakReference<ResetPasswdFragment> fragmentRef;

        public ResetPasswdHandler(ResetPasswdFragment resetPasswdFragment) {
            fragmentRef = new WeakReference<>(resetPasswdFragment);
        }

        @Override
        public void handleMessage(Message msg) {
            ResetPasswdFragment resetPasswdFragment = fragmentRef.get();
            if (null != resetPasswdFragment) {
                processMessage(msg, resetPasswdFragment);
            }
        }

        private void processMessage(Message msg, ResetPasswdFragment resetPasswdFragment) {
            //倒计时处理
            if (msg.what == MessageCodes.COUNTDOWN) {
                // While counting, both the code view and Cancel are disabled. Each tick
                // reschedules one second later, so a count of 60 shows 59S down to 0S, and the
                // next tick restores both.
                if (resetPasswdFragment.countdown > 0) {
                    resetPasswdFragment.cancelButton.setEnabled(false);
                    resetPasswdFragment.countdownView.setEnabled(false);
                    sendEmptyMessageDelayed(MessageCodes.COUNTDOWN, 1000);
                    resetPasswdFragment.countdown -= 1;
                    resetPasswdFragment.countdownView.setText(resetPasswdFragment.countdown + "S重新获取");
                } else {
                    resetPasswdFragment.countdownView.setText("重新获取");
                    resetPasswdFragment.countdownView.setEnabled(true);
                    resetPasswdFragment.cancelButton.setEnabled(true);
                }
            } else if (msg.what == MessageCodes.MSG_SMS_CODE) {//获取验证码
                // Only failures are shown, with msg.obj in the text; on success the countdown
                // simply keeps running.
                if (msg.arg1 != 0) {
                    Toast.makeText(resetPasswdFragment.context, "error " + msg.obj, Toast.LENGTH_SHORT).show();
                }
            }else if (msg.what == MessageCodes.MSG_MODIFY_PASSWORD) {//修改密码
                if (msg.arg1 != 0) {
                    Toast.makeText(resetPasswdFragment.context, "错误--" + msg.obj, Toast.LENGTH_SHORT).show();
                } else {
                    // Success immediately logs in with the same phone number and the new password
                    // through verifyPassword, and the MSG_ACCOUNT_LOGIN branch below handles that
                    // reply.
                    Toast.makeText(resetPasswdFragment.context, "修改密码成功,自动登录", Toast.LENGTH_SHORT).show();
                    resetPasswdFragment.verifyPassword();
                }
            } else if (msg.what == MessageCodes.MSG_ACCOUNT_LOGIN) {
                //login
                CallBackResult callBackResult = (CallBackResult) msg.obj;
                // Unlike the phone-registration flow, both tokens are written whether or not the
                // JSON contains them, so a missing token is stored as whatever JsonUtils.getString
                // returns.
                if (msg.arg1 == 0) {
                    GameLog.logInfo("login success");

                    JSONObject json = JsonUtils.toJsonObject(callBackResult.getObject());
                    JSONObject data = JsonUtils.getJsonObject(json, "data");
                    String accessToken = JsonUtils.getString(data, "access_token");
                    String refreshToken = JsonUtils.getString(data, "refresh_token");

                    SpHelper.putString(resetPasswdFragment.context, "access_token", accessToken);
                    SpHelper.putString(resetPasswdFragment.context, "refresh_token", refreshToken);
                    // The shared LoginFragment gets the phone field's text as its username
                    // argument in a new bundle before it replaces this screen.
                    LoginFragment loginFragment = LoginFragment.getInstance();
                    Bundle bundle = new Bundle();
                    bundle.putString("username",resetPasswdFragment.phoneEdit.getText().toString());
                    loginFragment.setArguments(bundle);
                    resetPasswdFragment.replaceFragment(loginFragment);

                } else {
                    Toast.makeText(resetPasswdFragment.context, "用户名或密码错误", Toast.LENGTH_SHORT).show();
                }
            }
        }
    }

    /**
     * Only an empty field stops the request, and it does so without a message; otherwise the
     * countdown starts before the call and whatever its outcome.
     */
    private void requestSmsCode(){
        String phoneNumber = phoneEdit.getText().toString();

        if (TextUtils.isEmpty(phoneNumber)) {
            return;
        }

        countdown = 60;
        handler.sendEmptyMessage(MessageCodes.COUNTDOWN);

        HashMap<String, String> params = new HashMap<>();
        // Unlike the other requests here, no client credentials are sent.
        params.put("mobile", phoneNumber.trim());

        ApiRequests.sendPasswordSmsCode(params, handler);
    }

    /**
     * Returns without feedback if the code or the new password is empty. Otherwise it sends
     * mobile, password and sms_code, and the reply is handled by the MSG_MODIFY_PASSWORD branch.
     */
    public void submit() {
        String codes = codeEdit.getText().toString();
        String password = newPasswordEdit.getText().toString();

        if (TextUtils.isEmpty(codes) || TextUtils.isEmpty(password)) {
            return;
        }

        HashMap<String,String> params = new HashMap<>();
        params.put("mobile",phoneEdit.getText().toString());
        params.put("password",password);
        params.put("sms_code",codes);
        ApiRequests.modifyPassword(params,handler);
    }
    /**
     * Logs in with grant_type password_verify, reading the phone and password from the fields
     * again, so whatever the fields hold when the change succeeds is what gets sent.
     */
    private void verifyPassword(){
        HashMap<String,String> params = new HashMap<>();
        params.put("client_id",SpHelper.getString(context,"client_id"));
        params.put("client_secret",SpHelper.getString(context,"client_secret"));
        params.put("grant_type","password_verify");
        params.put("account",phoneEdit.getText().toString());
        params.put("password",newPasswordEdit.getText().toString());

        ApiRequests.accountLogin(params,handler);
    }

    public void onBack() {
        getFragmentManager().popBackStack();
    }

    /**
     * Replaces the content of the hjr_details container and adds the change to the back stack,
     * using the manager looked up at call time.
     */
    private void replaceFragment(Fragment nextFragment){
        FragmentTransaction fragmentTransaction = getFragmentManager().beginTransaction();
        fragmentTransaction.replace(R.id.hjr_details, nextFragment);
        fragmentTransaction.addToBackStack(null);
        fragmentTransaction.commit();
    }
}
