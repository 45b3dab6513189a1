/*
 * Shows the account screen: the account name, the bind-phone status, and rows that open phone
 * binding, password change and charge history. start() launches the screen and stores the host's
 * callback in a static field, and onLogout later uses that field. refreshAccount reads the shared
 * UserInfo both on create and on restart, so a change made in a child screen, such as a bound
 * phone, appears on return. onBack and onLogout take a View, the form that a layout's onClick
 * attribute calls.
 */
package com.altetix.sdk.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.altetix.sdk.R;
import com.altetix.sdk.bean.CallBackResult;
import com.altetix.sdk.bean.UserInfo;
import com.altetix.sdk.util.GameLog;
import com.altetix.sdk.inter.IPlatformCallback;

public class UserCenterActivity extends Activity implements View.OnClickListener {

    private RelativeLayout bindPhoneLayout;
    private RelativeLayout modifyPasswdLayout;
    private RelativeLayout chargeListLayout;
    private RelativeLayout faqLayout;
    private TextView accountText;
    private ImageView arrowIcon;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        setContentView(R.layout.xy_usercenter);
        initViews();
    }

    private void initViews() {
        bindPhoneLayout = findViewById(R.id.bindphone);
        modifyPasswdLayout = findViewById(R.id.modify_passwd);
        chargeListLayout = findViewById(R.id.charge_list);
        faqLayout = findViewById(R.id.faq);
        bindPhoneLayout.setOnClickListener(this);
        modifyPasswdLayout.setOnClickListener(this);
        faqLayout.setOnClickListener(this);
        chargeListLayout.setOnClickListener(this);
        accountText = findViewById(R.id.user_account);
        arrowIcon = findViewById(R.id.right);

        refreshAccount();
    }

    private void refreshAccount() {
        TextView bindPhoneText = findViewById(R.id.tv_bindphone);
        UserInfo user = UserInfo.getInstance();
        // When no user is logged in, the account text, arrow and bind label keep whatever the
        // layout sets.
        if (user.isLoggedIn()) {
            accountText.setText(user.getAccount());
            accountText.setVisibility(View.VISIBLE);
            arrowIcon.setImageDrawable(getResources().getDrawable(R.drawable.xy_more));
            // The label turns to "bound" only when a mobile exists; nothing here changes it back,
            // so one refresh cannot undo another.
            if (!TextUtils.isEmpty(user.getMobile())) {
                bindPhoneText.setText("已绑定");
                bindPhoneText.setTextColor(getResources().getColor(R.color.xy_gray));
            }
        }
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        if (id == R.id.bindphone) {
            this.startActivity(new Intent(this, BindPhoneActivity.class));
        } else if (id == R.id.modify_passwd) {
            this.startActivity(new Intent(this, ModifyPassWDActivity.class));
        } else if (id == R.id.charge_list) {
            openChargeList();
        }

    }

    private static IPlatformCallback logoutCallback;

    /**
     * startActivity only schedules the launch, so the callback is stored before the new screen can
     * handle a logout.
     */
    protected static void start(Context context, IPlatformCallback callback) {
        context.startActivity(new Intent(context, UserCenterActivity.class));
        logoutCallback = callback;
    }

    public void onBack(View btn) {
        finish();
    }

    /**
     * Asks the host to hide its float while the user is still logged in, clears the session,
     * reports success and then closes. start() must have run first, or logoutCallback is null.
     */
    public void onLogout(View btn) {
        // The float is hidden before UserInfo.logout, while the host still sees a logged-in
        // session.
        logoutCallback.hideFloat();
        UserInfo.logout();
        CallBackResult result = new CallBackResult();
        result.setSuccess(true);
        result.setMsg("注销成功");
        logoutCallback.onCallBack(result);
        finish();
    }

    private void openChargeList() {
        startActivity(new Intent(this, QueryChargeHistory.class));
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        GameLog.logInfo("UsercenterActivity onRestart");
        // Called when the user returns from a child screen such as phone binding, so the account
        // and label are redrawn.
        refreshAccount();
    }
}
