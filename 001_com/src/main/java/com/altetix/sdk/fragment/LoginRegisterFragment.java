/*
 * Runs the first login screen: account and password fields, a dropdown of earlier logins, quick
 * login by device id, and buttons that open phone registration and password reset. submitLogin and
 * deviceLogin send requests whose replies reach RegisterHandler, which holds the fragment weakly.
 * On a successful reply it stores the access and refresh tokens and opens LoginFragment with a
 * username argument, and that fragment then fetches the profile with the stored token. Every
 * screen opened from here replaces the hjr_details container and goes on the back stack. Popping
 * it brings this screen back, and onResume refills the account and logs out.
 */
package com.altetix.sdk.fragment;

import android.content.Context;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.Settings;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.altetix.sdk.R;
import com.altetix.sdk.bean.CallBackResult;
import com.altetix.sdk.bean.UserInfo;
import com.altetix.sdk.login.LoginHistoryAdapter;
import com.altetix.sdk.net.ApiRequests;
import com.altetix.sdk.util.GameLog;
import com.altetix.sdk.util.JsonUtils;
import com.altetix.sdk.util.MessageCodes;
import com.altetix.sdk.util.SpHelper;
import com.altetix.sdk.util.DeviceUtils;

import java.lang.ref.WeakReference;
import java.util.HashMap;

import org.json.JSONObject;

public class LoginRegisterFragment extends Fragment implements View.OnClickListener {
    /**
     * Handed out by getInstance and cleared in onDestroy only while it still points at this
     * object.
     */
    private static LoginRegisterFragment instance;
    private Context context;
    private FragmentManager fragmentManager;
    private EditText accountInput;
    private EditText passwordInput;
    private Button loginButton;
    private Button phoneRegisterButton;
    private Handler handler;
    private Button quickLoginButton;
    private TextView forgotPasswordView;
    private ListView historyList;
    private ImageView historyIcon;
    private LinearLayout otherLoginLayout;
    private LoginHistoryAdapter historyAdapter;

    /**
     * Creates one shared instance lazily. The same object is reused until it is destroyed with
     * MainFragmentActivity.
     */
    public static LoginRegisterFragment getInstance() {
        if (instance == null) {
            instance = new LoginRegisterFragment();
        }
        return instance;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        context = getActivity();
        // The activity's manager is the one that holds this fragment in hjr_details, so
        // openFragment replaces this screen inside the same activity.
        fragmentManager = getActivity().getSupportFragmentManager();
        // Recreated with each view; a reply to a request sent from an earlier view goes to the
        // earlier handler, which still reaches this same fragment while it is alive.
        handler = new RegisterHandler(this);
        GameLog.logInfo("LoginRegisterFragment onCreateView");
        View view = LayoutInflater.from(context).inflate(R.layout.xy_popup_login, null);
        bindViews(view);
        // Sizes the root view from getScreenSize as LoginFragment does, except that off vbox86
        // both orientations get a computed width. Landscape takes getScreenSize(...)[0] * 4 / 7
        // and portrait [1] * 7 / 9; for example, 1080 * 7 / 9 = 840, with integer division
        // dropping any remainder.
        if (DeviceUtils.getSystemProperty("ro.hardware").equals("vbox86")) {
            GameLog.logInfo("ro.hardware == vbox86");
            if (getActivity().getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
                GameLog.logInfo("!!landscape");
                view.setLayoutParams(new ViewGroup.LayoutParams(DeviceUtils.getScreenSize(getActivity())[1] * 6 / 7,
                        DeviceUtils.getScreenSize(getActivity())[0] * 3 / 6));
            } else {
                GameLog.logInfo("landscape");
                view.setLayoutParams(new ViewGroup.LayoutParams(DeviceUtils.getScreenSize(getActivity())[1] * 4 / 7, DeviceUtils.getScreenSize(getActivity())[0] * 4 / 5));
            }
        } else {
            GameLog.logInfo("ro.hardware == !!!!  vbox86");
            if (getActivity().getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
                GameLog.logInfo("landscape");
                view.setLayoutParams(new ViewGroup.LayoutParams(DeviceUtils
                        .getScreenSize(getActivity())[0] * 4 / 7, ViewGroup.LayoutParams.WRAP_CONTENT));
            } else {
                GameLog.logInfo("landscape!!!");
                view.setLayoutParams(new ViewGroup.LayoutParams(DeviceUtils.getScreenSize(getActivity())[1] * 7 / 9, ViewGroup.LayoutParams.WRAP_CONTENT));
            }
        }
        return view;
    }

    /**
     * Replaces whatever fills hjr_details and records the step on the back stack, so a pop in the
     * opened screen, or the back key, returns here. This fragment's view is destroyed meanwhile
     * and rebuilt through onCreateView on return.
     */
    private void openFragment(Fragment fragment) {
        FragmentTransaction transaction = fragmentManager.beginTransaction();
        transaction.replace(R.id.hjr_details, fragment);
        transaction.addToBackStack(null);
        // commit runs the change later on the main thread, and it throws if the activity has
        // already saved its state.
        transaction.commit();
    }

    private void bindViews(View view) {
        accountInput = view.findViewById(R.id.xy_username);
        passwordInput = view.findViewById(R.id.xy_passwd);

        loginButton = view.findViewById(R.id.xy_login);
        phoneRegisterButton = view.findViewById(R.id.xy_phone_register);
        quickLoginButton = view.findViewById(R.id.xy_qucik_loigin);
        forgotPasswordView = view.findViewById(R.id.tv_login_register_froget_passwd);
        historyList = view.findViewById(R.id.lv_login_history);
        historyIcon = view.findViewById(R.id.iv_history);
        otherLoginLayout = view.findViewById(R.id.ll_login_other);
        loginButton.setOnClickListener(this);
        phoneRegisterButton.setOnClickListener(this);
        quickLoginButton.setOnClickListener(this);
        forgotPasswordView.setOnClickListener(this);
        historyIcon.setOnClickListener(this);

        // The adapter is handed the list, the other-login layout and both input fields. The list's
        // height is then fixed once from the rows present at this moment.
        historyAdapter = new LoginHistoryAdapter(context, historyList, otherLoginLayout, accountInput, passwordInput);
        historyList.setAdapter(historyAdapter);
        setHistoryListHeight(historyList);
        // The history icon is shown only while the account field has text; INVISIBLE keeps its
        // space, so the layout does not shift.
        accountInput.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

                if (TextUtils.isEmpty(accountInput.getText())) {
                    historyIcon.setVisibility(View.INVISIBLE);
                } else {
                    historyIcon.setVisibility(View.VISIBLE);
                }
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });
        // Losing focus closes the history dropdown and brings back the other-login row, the same
        // swap that a second click on the history icon does.
        accountInput.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {

                GameLog.logInfo("--- setOnFocusChangeListener ----" + hasFocus);
                if (!hasFocus) {
                    historyList.setVisibility(View.INVISIBLE);
                    otherLoginLayout.setVisibility(View.VISIBLE);
                }
            }
        });
    }

    /**
     * Dispatches on the clicked view's id; the history branch swaps the history list and the
     * other-login row in either direction.
     */
    @Override
    public void onClick(View view) {
        String msg = "";
        int id = view.getId();
        if (id == R.id.xy_login) {
            msg = "xy_login";
            submitLogin();
        } else if (id == R.id.xy_phone_register) {
            msg = "xy_phone_register";
            openFragment(PhoneRegisterFragment.getInstance());
        } else if (id == R.id.xy_qucik_loigin) {
            msg = "xy_qucik_loigin";
            deviceLogin();
        } else if (id == R.id.tv_login_register_froget_passwd) {
            msg = "xy_froget_passwd";
            openFragment(ResetPasswdFragment.getInstance());
        } else if (id == R.id.iv_history) {
            msg = "xy login history";
            if (historyList.getVisibility() != View.VISIBLE) {
                // With no saved logins a toast appears and the method returns early, so this click
                // is not logged.
                if (historyAdapter.getCount() == 0) {
                    Toast.makeText(context, "无登录记录", Toast.LENGTH_SHORT).show();
                    return;
                }
                historyList.setVisibility(View.VISIBLE);
                otherLoginLayout.setVisibility(View.INVISIBLE);
            } else {
                historyList.setVisibility(View.INVISIBLE);
                otherLoginLayout.setVisibility(View.VISIBLE);
            }
        }
        GameLog.logInfo("click " + msg);
    }

    private void submitLogin() {
        String phone = accountInput.getText().toString();
        String password = passwordInput.getText().toString();
        // Both fields must be non-empty; otherwise a toast asks the user to check the input, and
        // nothing is sent.
        if (TextUtils.isEmpty(phone) || TextUtils.isEmpty(password)) {
            Toast.makeText(context, "请确认你的输入信息", Toast.LENGTH_SHORT).show();
            return;
        }
        HashMap<String, String> params = new HashMap<>();
        // client_id and client_secret come from shared preferences. This request uses grant type
        // password_verify, while deviceLogin sends grant type device with the same two keys.
        params.put("client_id", SpHelper.getString(context, "client_id"));
        params.put("client_secret", SpHelper.getString(context, "client_secret"));
        params.put("grant_type", "password_verify");
        params.put("account", phone);
        params.put("password", password);
        ApiRequests.accountLogin(params, handler);
    }

    private static class RegisterHandler extends Handler {
        /**
         * Weak so that a pending reply does not keep the fragment alive; once the fragment is
         * collected, the reply is dropped.
         */
        WeakReference<LoginRegisterFragment> fragmentRef;

        public RegisterHandler(LoginRegisterFragment fragment) {
            fragmentRef = new WeakReference<LoginRegisterFragment>(fragment);
        }

        @Override
        public void handleMessage(Message msg) {
            final LoginRegisterFragment fragment = fragmentRef.get();
            if (null != fragment) {
                handleResult(msg, fragment);
            }
        }

        private void handleResult(Message msg, LoginRegisterFragment fragment) {
            // For MSG_ACCOUNT_LOGIN, msg.obj is a CallBackResult. The MSG_QUICK_LOGIN branch passes
            // msg.obj straight to toJsonObject.
            if (msg.what == MessageCodes.MSG_ACCOUNT_LOGIN) {
                CallBackResult callBackResult = (CallBackResult) msg.obj;
                // arg1 of 0 marks success; any other value shows the wrong-username-or-password
                // toast without reading the payload.
                if (msg.arg1 == 0) {
                    GameLog.logInfo("login success");
                    JSONObject json = JsonUtils.toJsonObject(callBackResult.getObject());   //返回结果
                    JSONObject data = JsonUtils.getJsonObject(json, "data");
                    // Tokens are saved before LoginFragment opens, because its requestUserInfo
                    // reads access_token from the same preferences.
                    SpHelper.putString(fragment.context, "access_token", JsonUtils.getString(data, "access_token"));
                    SpHelper.putString(fragment.context, "refresh_token", JsonUtils.getString(data, "refresh_token"));
                    // getInstance may return the fragment that was shown earlier; its onCreateView
                    // resets cancelled, and the new Bundle replaces the username argument.
                    Fragment loginFrag = LoginFragment.getInstance();
                    Bundle bundle = new Bundle();
                    // The account is read from the field when the reply arrives, not when the
                    // request was sent.
                    bundle.putString("username", fragment.accountInput.getText().toString());
                    loginFrag.setArguments(bundle);
                    fragment.openFragment(loginFrag);
                } else {
                    Toast.makeText(fragment.context, "用户名或密码错误", Toast.LENGTH_SHORT).show();
                }
            } else if (msg.what == MessageCodes.MSG_QUICK_LOGIN) {
                if (msg.arg1 == 0) {        //注册成功，直接登录
                    GameLog.logInfo("login success");
                    JSONObject json = JsonUtils.toJsonObject(msg.obj);   //返回结果
                    JSONObject data = JsonUtils.getJsonObject(json, "data");
                    SpHelper.putString(fragment.context, "access_token", JsonUtils.getString(data, "access_token"));
                    SpHelper.putString(fragment.context, "refresh_token", JsonUtils.getString(data, "refresh_token"));
                    Fragment loginFrag = LoginFragment.getInstance();
                    Bundle bundle = new Bundle();
                    // This is the ANDROID_ID that deviceLogin stored in UserInfo before sending,
                    // so the waiting screen shows the device id as the account.
                    bundle.putString("username", UserInfo.getInstance().getDeviceId());
                    loginFrag.setArguments(bundle);
                    fragment.openFragment(loginFrag);
                } else {
                    // A network failure or a reply without meta is shown as it came.
                    JSONObject meta = JsonUtils.getJsonObject(JsonUtils.toJsonObject(msg.obj), "meta");
                    // For example, a reply whose meta holds message "x" shows x after the prefix;
                    // with no meta the text of msg.obj is shown instead.
                    String errMsg = null == meta ? String.valueOf(msg.obj) : meta.optString("message");    // 获取错误信息
                    Toast.makeText(fragment.context, "注册失败," + errMsg, Toast.LENGTH_SHORT).show();
                }
            }
        }
    }

    //返回
    public void onFinishActivity(View view) {
        // Pops the latest back-stack entry; with none, as when MainFragmentActivity placed this
        // screen, nothing is popped.
        fragmentManager.popBackStack();
    }

    //快速登录
    private void deviceLogin() {
        // The id is logged, kept in UserInfo for the quick-login reply branch, and sent as
        // device_id.
        String deviceId = Settings.Secure.getString(getContext().getContentResolver(), Settings.Secure.ANDROID_ID);
        GameLog.logInfo("device id " + deviceId);
        UserInfo.getInstance().setDeviceId(deviceId);
        HashMap<String, String> params = new HashMap<>();
        params.put("client_id", SpHelper.getString(context, "client_id"));
        params.put("client_secret", SpHelper.getString(context, "client_secret"));
        params.put("grant_type", "device");
        params.put("device_id", deviceId);
        ApiRequests.quickLoginGetToken(params, handler);
    }

    /**
     * Sums each row's measured height plus one divider between each pair of rows, so the list is
     * as tall as all its rows. measure(0, 0) passes an UNSPECIFIED spec, letting each row take its
     * natural size; for example, 3 rows of 60 px with 2 px dividers give 180 + 2 * 2 = 184.
     */
    public void setHistoryListHeight(ListView listview) {
        if (listview == null) return;
        ListAdapter listAdapter = listview.getAdapter();
        if (listAdapter == null) return;
        int totalHeight = 0;
        for (int i = 0; i < listAdapter.getCount(); i++) {
            // Passing null as convertView makes the adapter build a fresh row that is used only
            // for measuring and never attached to the list.
            View listItem = listAdapter.getView(i, null, listview);
            listItem.measure(0, 0);
            totalHeight += listItem.getMeasuredHeight();
        }
        ViewGroup.LayoutParams params = listview.getLayoutParams();
        int dividerHeight = listview.getDividerHeight() * (listAdapter.getCount() - 1);
        params.height = totalHeight + dividerHeight;
        listview.setLayoutParams(params);
    }

    @Override
    public void onResume() {
        super.onResume();
        // The account is read before UserInfo.logout runs, so the field shows the account as it
        // was before this call. The password is cleared each time the screen returns, including
        // after LoginFragment is popped.
        accountInput.setText(UserInfo.getInstance().getAccount());
        passwordInput.setText("");
        UserInfo.logout();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Keeps no finished activity reachable through the shared instance.
        if (instance == this) {
            instance = null;
        }
    }
}
