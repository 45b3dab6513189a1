/*
 * Hosts the login screens in one activity and reports the outcome to the caller. launch stores the
 * callback in a static field and starts the activity. onCreate clears the logged-in flag and
 * places LoginRegisterFragment in hjr_details, where the other screens are then stacked. When the
 * activity finishes, onDestroy builds a LoginResult from UserInfo and the saved access token,
 * hands it to the callback and clears the field.
 */
package com.altetix.sdk.fragment;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.View;
import android.view.Window;

import com.altetix.sdk.R;
import com.altetix.sdk.bean.LoginResult;
import com.altetix.sdk.bean.UserInfo;
import com.altetix.sdk.util.GameLog;
import com.altetix.sdk.util.SpHelper;
import com.altetix.sdk.inter.IPlatformCallback;

public class MainFragmentActivity extends FragmentActivity {
    private FragmentManager fragmentManager;
    private Context context;
    /**
     * Set by launch and cleared once onDestroy has reported to it. It is null in a screen that the
     * system restored without launch.
     */
    public static IPlatformCallback callback;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        GameLog.logInfo("MainFragmentActivity" + "  onCreate");
        // Must come before setContentView, because the platform rejects window features requested
        // after content is added.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        context = this;
        setContentView(R.layout.hjr_activity_login);
        fragmentManager = getSupportFragmentManager();
        LoginRegisterFragment loginRegisterFragment = LoginRegisterFragment.getInstance();
        // Every showing starts as not logged in, so onDestroy reports success only if
        // LoginFragment's handler sets the flag during this screen.
        UserInfo.getInstance().setLoggedIn(false);
        replaceFragment(loginRegisterFragment);
    }

    private void replaceFragment(Fragment fragment) {
        FragmentTransaction transaction = fragmentManager.beginTransaction();
        transaction.replace(R.id.hjr_details, fragment);
        // commitAllowingStateLoss lets this run even after state was saved, at the cost of the
        // change being lost if the activity is later restored.
        transaction.commitAllowingStateLoss();
        GameLog.logInfo("replaceFragment ");
    }

    public static void launch(Context context, IPlatformCallback callback) {
        // Stored before the start, so it is in place by the time the new activity finishes.
        MainFragmentActivity.callback = callback;
        context.startActivity(new Intent(context, MainFragmentActivity.class));
    }

    //返回
    public void onFinishActivity(View view) {
        finish();
    }

    @Override
    protected void onResume() {
        super.onResume();
        GameLog.logInfo("MainFragmentActivity" + "  onResume");
    }

    @Override
    protected void onPause() {
        super.onPause();
        GameLog.logInfo("MainFragmentActivity" + "  onPause");
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        GameLog.logInfo("MainFragmentActivity" + "  onRestart");
    }

    @Override
    protected void onStop() {
        super.onStop();
        GameLog.logInfo("MainFragmentActivity" + "  onStop");
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // A screen rebuilt for a configuration change reports nothing, as the login goes on in the
        // new one; nor does one that the system restored without launch.
        if (!isFinishing() || null == callback) {
            return;
        }
        LoginResult result = new LoginResult();
        if (UserInfo.getInstance().isLoggedIn()){
            result.setSuccess(true);
            result.setOpen_id(UserInfo.getInstance().getOpenId());
            result.setUser_name(UserInfo.getInstance().getNickName());
            result.setAvatar_url(UserInfo.getInstance().getAvatarUrl());
            // The token falls back to an empty string when none is stored.
            result.setToken(SpHelper.getStringWithDefault(this, "access_token", ""));
        } else {
            result.setSuccess(false);
        }
        callback.onLogin(result);
        // Cleared after reporting, so a later destroy without a new launch reports nothing.
        callback = null;
    }
}
