/*
 * Robolectric tests of SDKManager.recharge. Without a login or a network it only shows a toast and
 * sends nothing. With both, it posts the order with the game's fields plus device fields and opens
 * PayActivity. That page's WebView loads the H5 pay page and routes payment links. TestSupport
 * supplies the game activity, login state, network type and a local StubServer that records each
 * request and order body. The last test builds PayActivity straight from an intent, as after a
 * system restore, and runs it through its whole lifecycle.
 */
package com.altetix.sdk.manager;

import static com.altetix.sdk.TestSupport.loggedIn;
import static com.altetix.sdk.TestSupport.network;
import static com.altetix.sdk.TestSupport.open;
import static com.altetix.sdk.TestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.view.ViewGroup;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.altetix.example.GameActivity;
import com.altetix.sdk.TestSupport;
import com.altetix.sdk.activity.PayActivity;
import com.altetix.sdk.bean.OrderInfo;
import com.altetix.sdk.util.MessageCodes;
import com.altetix.sdk.util.SpHelper;
import com.altetix.stubs.StubServer;

import java.lang.reflect.Field;
import java.util.Collections;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class RechargeTest {

    /**
     * Builds an order with a fixed amount, player and notify URL, so only the order id and subject
     * change between calls and each order can be found by its id.
     */
    private static OrderInfo order(String orderId, String subject) {
        OrderInfo order = new OrderInfo();
        order.setAmount(600);
        order.setApp_order_id(orderId);
        order.setApp_user_id("player1");
        order.setSubject(subject);
        order.setNotify_url("http://game.example/pay/notify");
        return order;
    }

    /**
     * Pops the next Activity start that the shadow application recorded, or null when none is
     * left; the tests use it both to drain the queue and to check it.
     */
    private static Intent nextStarted() {
        return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
    }

    @Test
    public void rechargeNeedsALoginAndANetwork() throws Exception {
        GameActivity game = TestSupport.game();
        StubServer stub = TestSupport.stub();
        // Counted before the calls, so that requests made by earlier tests don't affect the final
        // comparison.
        int requests = stub.requests.size();
        // Not logged in yet: recharge shows a toast, and the callback would fail the test if it
        // were called.
        SDKManager.getInstance().recharge(game, order("R1", "gems"), r -> fail());
        assertEquals("请先登录...", ShadowToast.getTextOfLatestToast());

        // With no active network the network toast is shown even though the player is still not
        // logged in, so that check takes precedence over the login one.
        network(-1);
        SDKManager.getInstance().recharge(game, order("R2", "gems"), r -> fail());
        assertEquals("网络异常", ShadowToast.getTextOfLatestToast());
        // Runs any work posted to the main looper before counting, so a request queued for later
        // would still be counted.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(requests, stub.requests.size());
    }

    @Test
    public void rechargeOpensThePayPageAndRoutesItsLinks() throws Exception {
        GameActivity game = loggedIn(null);
        StubServer stub = TestSupport.stub();
        // Granted before ordering; the R4 order below is expected to carry the imei and
        // mac_address fields.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_PHONE_STATE);

        // a missing subject stops the order at its getter: the stand-in refuses what was sent
        int orders = Collections.frequency(stub.requests, "POST /api/pay/order");
        // The request still goes out, which the wait below detects by counting order POSTs, but no
        // order R3 is kept.
        SDKManager.getInstance().recharge(game, order("R3", null), r -> fail());
        waitFor(() -> Collections.frequency(stub.requests, "POST /api/pay/order") > orders);
        // The sleep and idle give the reply time to reach the main thread and be handled before
        // the assertion.
        Thread.sleep(300);
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(stub.order("R3"));

        // an order reply without its data is shown as it came
        Field replies = SdkPlatform.class.getDeclaredField("handler");
        replies.setAccessible(true);
        String noData = "{\"meta\":{\"code\":200,\"message\":\"ok\"}}";
        ((Handler) replies.get(SdkPlatform.getInstance()))
                .obtainMessage(MessageCodes.MSG_SUBMIT_ORDER, 0, 0, noData).sendToTarget();
        shadowOf(Looper.getMainLooper()).idle();
        // The toast is the raw reply text after a leading space.
        assertEquals(" " + noData, ShadowToast.getTextOfLatestToast());

        // A complete order; open then gets the PayActivity that recharge started.
        SDKManager.getInstance().recharge(game, order("R4", "60 gems"), r -> fail());
        PayActivity pay = open(PayActivity.class).get();
        // The order body carries the game's fields as given, the app id 10001, both device fields
        // and an unpaid status.
        Map<String, String> sent = stub.order("R4");
        assertEquals("600", sent.get("amount"));
        assertEquals("10001", sent.get("app_id"));
        assertEquals("player1", sent.get("app_user_id"));
        assertEquals("60 gems", sent.get("subject"));
        assertEquals("http://game.example/pay/notify", sent.get("notify_url"));
        assertTrue(sent.containsKey("imei") && sent.containsKey("mac_address"));
        assertEquals("STATUS_UNPAID", sent.get("status"));

        // The WebView is the first child of the first child of the content view, so changing the
        // page's layout nesting breaks this lookup.
        WebView web = (WebView) ((ViewGroup) ((ViewGroup) pay.findViewById(android.R.id.content)).getChildAt(0)).getChildAt(0);
        assertEquals(WebSettings.LOAD_DEFAULT, web.getSettings().getCacheMode());
        // The page URL is the H5 pay path with the order id, plus the stored access_token as a
        // query parameter.
        assertEquals("http://test.passport.example/pay/h5/R4?access_token="
                + SpHelper.getString(pay, "access_token"), shadowOf(web).getLastLoadedUrl());
        // Drains every earlier Activity start so the checks below see only the ones the
        // WebViewClient makes.
        while (nextStarted() != null) {
        }

        WebViewClient client = shadowOf(web).getWebViewClient();
        // The client takes over an Alipay H5 pay link (true) without starting any Activity, while
        // a plain Alipay site link stays in the WebView (false).
        assertTrue(client.shouldOverrideUrlLoading(web, "https://mclient.alipay.com/h5pay.htm?order=R4"));
        assertFalse(client.shouldOverrideUrlLoading(web, "https://www.alipay.com/"));
        assertNull(nextStarted());

        String wechat = "weixin://wap/pay?prepayid=R4";
        // A weixin: link is overridden as well; its ACTION_VIEW intent is started only once
        // onPageStarted sees the URL, and only one is started.
        assertTrue(client.shouldOverrideUrlLoading(web, wechat));
        client.onPageStarted(web, wechat, null);
        Intent view = nextStarted();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals(wechat, view.getDataString());
        assertNull(nextStarted());
    }

    @Test
    public void payPageThatTheSystemRestoresClosesQuietly() throws Exception {
        TestSupport.game();
        Intent restore = new Intent(RuntimeEnvironment.getApplication(), PayActivity.class)
                .putExtra("pay_url", "http://test.passport.example/pay/h5/R5");
        // There is no recharge before this and only a pay_url extra, so the test passes as long as
        // setup through destroy throws nothing.
        Robolectric.buildActivity(PayActivity.class, restore).setup().pause().stop().destroy();
    }
}
