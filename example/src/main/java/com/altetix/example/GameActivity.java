package com.altetix.example;

import android.app.Activity;
import android.os.Bundle;
import android.provider.Settings;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;

import com.altetix.sdk.analystic.analytics.AnalysticAgent;
import com.altetix.sdk.bean.OrderInfo;
import com.altetix.sdk.manager.SDKManager;

/**
 * The example game: it starts the SDK as a game does, prints every callback it gets and calls the
 * analytics API from its main Activity.
 */
public class GameActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        LinearLayout layout = new LinearLayout(this);
        layout.setOrientation(LinearLayout.VERTICAL);
        addButton(layout, "登录", v -> SDKManager.getInstance().login(this, result -> {
            report("login " + result + (result.getToken() == null ? "" : " with a token"));
            if (result.isSuccess()) {
                AnalysticAgent.recordLogin(this, result.getOpen_id());
                AnalysticAgent.bindPlayerIdToToken(this, Settings.Secure.getString(getContentResolver(),
                        Settings.Secure.ANDROID_ID), result.getOpen_id());
            }
        }));
        addButton(layout, "个人中心", v -> SDKManager.getInstance().openUserCenter(this));
        addButton(layout, "充值", v -> SDKManager.getInstance().recharge(this, order(),
                result -> report("recharge " + result.isSuccess() + " " + result.getAmount()
                        + " " + result.getOrder_number())));
        addButton(layout, "显示悬浮窗", v -> SDKManager.getInstance().showFloatView(this));
        addButton(layout, "隐藏悬浮窗", v -> SDKManager.getInstance().hideFloatView());
        addButton(layout, "回收", v -> SDKManager.getInstance().recycle());
        setContentView(layout);

        SDKManager.getInstance().init(this, true,
                result -> report("init " + result.isSuccess() + " " + result.getMsg()));
        SDKManager.getInstance().setLogoutListener(
                result -> report("logout " + result.isSuccess() + " " + result.getMsg()));
    }

    @Override
    protected void onResume() {
        super.onResume();
        AnalysticAgent.onActivityResume(this);
    }

    @Override
    protected void onPause() {
        super.onPause();
        AnalysticAgent.onActivityPause(this);
    }

    private OrderInfo order() {
        OrderInfo order = new OrderInfo();
        order.setAmount(600);
        order.setApp_order_id("G" + System.currentTimeMillis());
        order.setApp_user_id("player1");
        order.setApp_user_name("Player One");
        order.setSubject("60 gems");
        order.setBody("a pouch of 60 gems");
        order.setNotify_url("http://game.example/pay/notify");
        return order;
    }

    private void addButton(LinearLayout layout, String text, View.OnClickListener listener) {
        Button button = new Button(this);
        button.setText(text);
        button.setOnClickListener(listener);
        layout.addView(button);
    }

    private void report(String line) {
        System.out.println("[game] " + line);
    }
}
