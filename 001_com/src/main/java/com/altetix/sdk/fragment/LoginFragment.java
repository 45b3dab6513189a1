/*
 * Shows a waiting screen with a running animation and the current account while it fetches the
 * user's profile with the stored access token, then ends the hosting activity. onActivityCreated
 * picks the account from the "username" argument or from UserInfo, and then calls requestUserInfo.
 * The reply comes back on LoginHandler, which holds the fragment weakly and reads its cancelled
 * flag and activity. On success the handler fills UserInfo, saves the account and login history
 * and shows the float. Clicking the switch-account view sets cancelled and pops back to the
 * previous screen, so a late reply is dropped.
 */
package com.altetix.sdk.fragment;

import android.app.Activity;
import android.content.res.Configuration;
import android.graphics.drawable.AnimationDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.altetix.sdk.R;
import com.altetix.sdk.bean.CallBackResult;
import com.altetix.sdk.bean.UserInfo;
import com.altetix.sdk.net.ApiRequests;
import com.altetix.sdk.util.GameLog;
import com.altetix.sdk.util.JsonUtils;
import com.altetix.sdk.util.MessageCodes;
import com.altetix.sdk.util.SpHelper;
import com.altetix.sdk.util.DeviceUtils;

import java.lang.ref.WeakReference;
import java.util.HashMap;

import org.json.JSONObject;

public class LoginFragment extends Fragment implements View.OnClickListener {
    private static LoginFragment instance;
    /**
     * Read by LoginHandler, which ignores every reply while this is true; onClick sets it and
     * onCreateView clears it.
     */
    public boolean cancelled = false;
    private Activity activity;
    private TextView switchAccountView;
    private FragmentManager fragmentManager;
    private ImageView animationView;
    private Handler handler;
    private AnimationDrawable animation;
    private TextView accountText;
    private String username;

    /**
     * Creates one shared instance lazily and returns the same object until it is destroyed, so a
     * reply for a login the user left behind reaches only that destroyed, cancelled instance.
     */
    public static LoginFragment getInstance() {
        if (instance == null) {
            instance = new LoginFragment();
        }
        return instance;
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        GameLog.logInfo("LoginFragment" + "onCreateView");
        // popBackStack on this manager removes the latest back-stack entry, which is the
        // transaction LoginRegisterFragment committed to show this screen.
        fragmentManager = getFragmentManager();
        // Reset here in case the instance is shown again. A cancel left over from an earlier
        // showing would otherwise make LoginHandler drop this login's result.
        cancelled = false;
        activity = getActivity();
        // A new handler is made for each view; requestUserInfo passes it to the request, so the
        // reply reaches this fragment only through a weak reference.
        handler = new LoginHandler(this);
        View view = LayoutInflater.from(activity).inflate(R.layout.xy_login_frag, null);
        switchAccountView = view.findViewById(R.id.switch_account);
        switchAccountView.setOnClickListener(this);
        accountText = view.findViewById(R.id.tv_account);
        animationView = view.findViewById(R.id.image);
        animation = (AnimationDrawable)animationView.getDrawable();
        animation.start();
        // Sizes the root view from getScreenSize with integer math: on hardware reporting vbox86
        // both sizes are computed, otherwise only the portrait width is. For example,
        // getScreenSize(...)[1] = 1400 gives a portrait vbox86 width of 1400 * 6 / 7 = 1200, and
        // 1000 would give 857.
        if (DeviceUtils.getSystemProperty("ro.hardware").equals("vbox86")) {
            GameLog.logInfo("ro.hardware == vbox86");
            if (getActivity().getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
                view.setLayoutParams(new ViewGroup.LayoutParams(DeviceUtils.getScreenSize(getActivity())[1] * 6 / 7, DeviceUtils.getScreenSize(getActivity())[0] * 3 / 6));
            } else {
                GameLog.logInfo("landscape");
                view.setLayoutParams(new ViewGroup.LayoutParams(DeviceUtils.getScreenSize(getActivity())[1] * 4 / 7, DeviceUtils.getScreenSize(getActivity())[0] * 4 / 5));
            }
        } else {
            GameLog.logInfo("ro.hardware == !!!!  vbox86");
            if (getActivity().getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
                GameLog.logInfo("landscape");
                view.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
            } else {
                view.setLayoutParams(new ViewGroup.LayoutParams(DeviceUtils.getScreenSize(getActivity())[1] * 5 / 7, ViewGroup.LayoutParams.WRAP_CONTENT));
            }
        }
        return view;
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Phone registration opens this fragment without a Bundle; then the account comes from
        // UserInfo below.
        username = getArguments() == null ? "" : getArguments().getString("username", "");    //获取账号
        if (TextUtils.isEmpty(username)) {      //无账号传入时，取本地保存的账号
            username = UserInfo.getInstance().getAccount();
        }
        accountText.setText("当前账号：" + username);
        // Runs after the account text is set; the token it sends is the one
        // LoginRegisterFragment's handler saved before opening this fragment.
        requestUserInfo();
    }

    @Override
    public void onResume() {
        super.onResume();
        GameLog.logInfo("LoginFragmentonResume");
    }

    @Override
    public void onStop() {
        super.onStop();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // The next login gets a new instance, and this one keeps no finished activity reachable.
        if (instance == this) {
            instance = null;
        }
    }

    @Override
    public void onClick(View view) {
        // Marks the login abandoned before popping, so a user-info reply still in flight is
        // ignored instead of finishing the activity.
        cancelled = true;
        fragmentManager.popBackStack();
    }

    public void requestUserInfo() {
        HashMap<String, String> params = new HashMap<>();
        // Reads the access_token that the login reply stored under the same key.
        params.put("access_token", SpHelper.getString(activity, "access_token"));
        ApiRequests.getUserInfo(params, handler);
    }
    private static class LoginHandler extends Handler {
        /**
         * Weak so that a pending reply does not keep a popped or destroyed fragment alive; if the
         * fragment has been collected, handleMessage drops the message.
         */
        WeakReference<LoginFragment> fragmentRef;

        public LoginHandler(LoginFragment fragment) {
            fragmentRef = new WeakReference<LoginFragment>(fragment);
        }

        @Override
        public void handleMessage(Message msg) {
            final LoginFragment fragment = fragmentRef.get();
            if (null != fragment) {
                handleLoginResult(fragment, msg);
            }
        }

        private void handleLoginResult(final LoginFragment fragment, Message msg) {
            // Returns before the logout below, so a cancelled login leaves UserInfo untouched.
            if (fragment.cancelled) return;
            // Runs for every reply that is not cancelled, whatever its what code, so on success
            // UserInfo is rebuilt from this reply alone.
            UserInfo.logout();      //清除用户信息
            if (msg.what == MessageCodes.MSG_USER_INFO) {
                if (msg.arg1 == 0 && !fragment.cancelled) {
                    Toast.makeText(fragment.activity, "登录成功", Toast.LENGTH_SHORT).show();
                    // On success msg.obj is a CallBackResult; the data object inside its payload
                    // is parsed into the user.
                    CallBackResult callBackResult = (CallBackResult) msg.obj;
                    JSONObject json = JsonUtils.toJsonObject(callBackResult.getObject());   //返回结果
                    JSONObject data = JsonUtils.getJsonObject(json, "data");
                    UserInfo userInfo = UserInfo.getInstance().parseUser(data);
                    userInfo.setLoggedIn(true);
                    SpHelper.putString(fragment.activity, "account", userInfo.getAccount());
                    SpHelper.addLoginHistory(fragment.activity, UserInfo.getInstance().getAccount());
                    // callback is set by MainFragmentActivity.launch; a screen that the system
                    // restored without it shows no float.
                    if (null != MainFragmentActivity.callback) {
                        MainFragmentActivity.callback.showFloat();
                    }
                } else {
                    UserInfo.getInstance().setLoggedIn(false);
                    // String concatenation shows the text of msg.obj, or "null" when it is absent.
                    Toast.makeText(fragment.activity, msg.obj + "", Toast.LENGTH_SHORT).show();
                }
                // Finishing on either outcome lets MainFragmentActivity.onDestroy report the
                // result, judged by the loggedIn flag set just above; replies with other what
                // codes leave the activity open.
                fragment.activity.finish();
            }
        }
    }
}
