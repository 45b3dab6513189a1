/*
 * Runs end-to-end Robolectric tests of the user centre. Each test logs a player in through
 * TestSupport and keeps the SDK pointed at the stub server. It then opens UserCenterActivity via
 * SDKManager and drives the bind, rebind, password, charge-history, logout and floating-icon
 * screens. Checks cover views, toasts, the requests the stub server received, and UserInfo. Child
 * screens are built by TestSupport.open from the recorded started intents, so the control that
 * starts one must be clicked first. Results reach a parent only through returnResult.
 */
package com.altetix.sdk.activity;

import static com.altetix.sdk.TestSupport.click;
import static com.altetix.sdk.TestSupport.close;
import static com.altetix.sdk.TestSupport.floatView;
import static com.altetix.sdk.TestSupport.loggedIn;
import static com.altetix.sdk.TestSupport.open;
import static com.altetix.sdk.TestSupport.type;
import static com.altetix.sdk.TestSupport.waitFor;
import static com.altetix.sdk.TestSupport.withText;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.ListView;
import android.widget.TextView;

import com.altetix.example.GameActivity;
import com.altetix.sdk.R;
import com.altetix.sdk.TestSupport;
import com.altetix.sdk.bean.CallBackResult;
import com.altetix.sdk.bean.UserInfo;
import com.altetix.sdk.manager.SDKManager;
import com.altetix.stubs.StubServer;

import java.time.Duration;
import java.util.Collections;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class UserCentreTest {

    /**
     * A ClassCastException here means the id names a view that is not a TextView.
     */
    private static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    /**
     * openUserCenter only starts the activity, and open() then waits for that intent and builds
     * the screen from it, so this order is required.
     */
    private static ActivityController<UserCenterActivity> userCentre(GameActivity game) throws Exception {
        SDKManager.getInstance().openUserCenter(game);
        return open(UserCenterActivity.class);
    }

    /** Hands the finished child's result back to its parent, as the system does. */
    private static void returnResult(Activity parent, ActivityController<?> child) {
        // Robolectric does not pass a finished child's result back on its own. The child's intent
        // and result code are therefore delivered to the parent's onActivityResult before the
        // child is destroyed.
        shadowOf(parent).receiveResult(child.getIntent(), shadowOf(child.get()).getResultCode(), null);
        close(child);
    }

    @Test
    public void userCentreShowsTheAccountAndBindsAPhone() throws Exception {
        // A null mobile logs in with a fresh device id, so the account shown is that id and no
        // phone is bound.
        GameActivity game = loggedIn(null);
        StubServer stub = TestSupport.stub();
        ActivityController<UserCenterActivity> centre = userCentre(game);
        assertEquals(UserInfo.getInstance().getDeviceId(), text(centre.get(), R.id.user_account));
        assertEquals("未绑定", text(centre.get(), R.id.tv_bindphone));

        click(centre.get().findViewById(R.id.bindphone));
        // The centre is paused and stopped as it would be while covered, so the later restart runs
        // its resume path again.
        centre.pause().stop();
        ActivityController<BindPhoneActivity> bind = open(BindPhoneActivity.class);
        BindPhoneActivity b = bind.get();
        // Neither invalid attempt below may send a request; the count must be unchanged after
        // both.
        int requests = stub.requests.size();
        // With no number the phone toast appears, and with a number but no code the bind button
        // shows the code toast.
        click(b.findViewById(R.id.tv_get_code));
        assertEquals("请确认你的手机号", ShadowToast.getTextOfLatestToast());
        type(b, R.id.ed_bind_phone_phone_no, "13500000005");
        click(b.findViewById(R.id.btn_bind_phone));
        assertEquals("请确认你的验证码", ShadowToast.getTextOfLatestToast());
        assertEquals(requests, stub.requests.size());

        click(b.findViewById(R.id.tv_get_code));
        // On this screen the countdown label is checked after one simulated second, and the button
        // stays disabled while it runs.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals("59s重新获取", text(b, R.id.tv_get_code));
        assertFalse(b.findViewById(R.id.tv_get_code).isEnabled());
        // The SMS request runs off the main thread, so the test polls the stub server for the code
        // it issued.
        waitFor(() -> stub.smsCode("13500000005") != null);
        type(b, R.id.tv_code_bind_phone, stub.smsCode("13500000005"));
        click(b.findViewById(R.id.btn_bind_phone));
        waitFor(b::isFinishing);
        close(bind);
        assertEquals("绑定成功", ShadowToast.getTextOfLatestToast());

        // Resuming the centre must show the bound number as the account and the bound state.
        centre.restart().start().resume();
        assertEquals("13500000005", text(centre.get(), R.id.user_account));
        assertEquals("已绑定", text(centre.get(), R.id.tv_bindphone));

        click(centre.get().findViewById(R.id.bindphone));
        // A bound number is masked to its first three and last three digits, e.g. 13500000005
        // becomes 135***005.
        assertEquals("已绑定的手机号：135***005", text(open(BindPhoneActivity.class).get(), R.id.tv_info));
    }

    @Test
    public void changeTheBoundPhone() throws Exception {
        GameActivity game = loggedIn("13400000006");
        StubServer stub = TestSupport.stub();
        ActivityController<UserCenterActivity> centre = userCentre(game);
        click(centre.get().findViewById(R.id.bindphone));
        ActivityController<BindPhoneActivity> bind = open(BindPhoneActivity.class);
        // The change-phone control is found by its label.
        click(withText(bind.get().getWindow().getDecorView(), "更换手机"));

        ActivityController<ModifyBindPhoneActivity> verify = open(ModifyBindPhoneActivity.class);
        // The verification screen sends the SMS on opening, with no click, and masks the number
        // with four stars between the first three and last three digits.
        assertEquals("验证码已发送至134****006", text(verify.get(), R.id.tv_info));
        waitFor(() -> stub.smsCode("13400000006") != null);
        type(verify.get(), R.id.ed_code, stub.smsCode("13400000006"));
        click(withText(verify.get().getWindow().getDecorView(), "下一步"));

        ActivityController<ModifyBindPhoneNewActivity> rebind = open(ModifyBindPhoneNewActivity.class);
        // After the code is verified, the new-phone screen receives a non-empty token under
        // bind_phone_token.
        assertFalse(rebind.getIntent().getStringExtra("bind_phone_token").isEmpty());
        ModifyBindPhoneNewActivity n = rebind.get();
        type(n, R.id.ed_phone, "13400000016");
        click(n.findViewById(R.id.tv_code));
        waitFor(() -> stub.smsCode("13400000016") != null);
        type(n, R.id.ed_code, stub.smsCode("13400000016"));
        click(withText(n.getWindow().getDecorView(), "绑定"));
        waitFor(n::isFinishing);
        // Result code 9 is what the new-phone screen reports after a successful bind; the parents
        // act on it below.
        assertEquals(9, shadowOf(n).getResultCode());

        // Passing the result up finishes each parent in turn, from the verification screen back to
        // the bind screen, and UserInfo then holds the new number.
        returnResult(verify.get(), rebind);
        assertTrue(verify.get().isFinishing());
        returnResult(bind.get(), verify);
        assertTrue(bind.get().isFinishing());
        assertEquals("13400000016", UserInfo.getInstance().getMobile());
    }

    @Test
    public void changePassword() throws Exception {
        GameActivity game = loggedIn("13300000007");
        StubServer stub = TestSupport.stub();
        ActivityController<UserCenterActivity> centre = userCentre(game);
        click(centre.get().findViewById(R.id.modify_passwd));
        ModifyPassWDActivity m = open(ModifyPassWDActivity.class).get();
        type(m, R.id.ed_phone, "13300000007");
        click(m.findViewById(R.id.tv_get_code));
        // Here the label reads 59s straight after the click, without advancing the looper.
        assertEquals("59s重新获取", text(m, R.id.tv_get_code));
        waitFor(() -> stub.smsCode("13300000007") != null);
        type(m, R.id.ed_passwd, "pw2");

        // Picks a six-digit code that cannot equal the issued one, so the server rejects it and
        // the screen stays open.
        type(m, R.id.ed_code, "000000".equals(stub.smsCode("13300000007")) ? "111111" : "000000");
        click(m.findViewById(R.id.ok));
        waitFor(() -> ShadowToast.showedToast("修改密码失败"));
        assertFalse(m.isFinishing());

        type(m, R.id.ed_code, stub.smsCode("13300000007"));
        click(m.findViewById(R.id.ok));
        waitFor(m::isFinishing);
        assertEquals("修改密码成功", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void chargeHistoryPagesThroughThePaidCharges() throws Exception {
        GameActivity game = loggedIn("13200000008");
        StubServer stub = TestSupport.stub();
        ActivityController<UserCenterActivity> centre = userCentre(game);
        click(centre.get().findViewById(R.id.charge_list));
        QueryChargeHistory none = open(QueryChargeHistory.class).get();
        // The empty-history view is checked only once the history request is the latest one the
        // stub server has seen.
        waitFor(() -> stub.requests.get(stub.requests.size() - 1).equals("GET /api/pay/order/history"));
        assertEquals(View.VISIBLE, none.findViewById(R.id.tv_charge_no_history).getVisibility());

        // Amounts are in hundredths: the twelfth charge of 1200 shows as 12.0元 and the extra 70 as
        // 0.7元.
        for (int i = 1; i <= 12; i++) {
            stub.addPaidCharge("13200000008", 100 * i, "支付宝");
        }
        stub.addPaidCharge("13200000008", 70, "支付宝");
        int pages = Collections.frequency(stub.requests, "GET /api/pay/order/history");
        click(centre.get().findViewById(R.id.charge_list));
        QueryChargeHistory history = open(QueryChargeHistory.class).get();
        ListView list = history.findViewById(R.id.lv_charge_history);
        // Thirteen rows take exactly two more history requests, consistent with a page of ten
        // followed by a short page of three that ends the paging.
        waitFor(() -> list.getAdapter().getCount() == 13);
        assertEquals(pages + 2, Collections.frequency(stub.requests, "GET /api/pay/order/history"));
        assertEquals(View.GONE, history.findViewById(R.id.tv_charge_no_history).getVisibility());
        // Row 11 holds the twelfth charge added, so rows follow the order the charges were added.
        View row = list.getAdapter().getView(11, null, list);
        assertTrue(((TextView) row.findViewById(R.id.tv_item_order_id)).getText().toString().startsWith("订单号：P"));
        assertEquals("12.0元", ((TextView) row.findViewById(R.id.tv_item_charge_money)).getText().toString());
        assertEquals("支付宝", ((TextView) row.findViewById(R.id.tv_item_charge_method)).getText().toString());
        // The time is shown as year/month/day hour:minute.
        assertTrue(((TextView) row.findViewById(R.id.tv_item_charge_time)).getText().toString()
                .matches("\\d{4}/\\d\\d/\\d\\d \\d\\d:\\d\\d"));
        row = list.getAdapter().getView(12, null, list);
        assertEquals("0.7元", ((TextView) row.findViewById(R.id.tv_item_charge_money)).getText().toString());

        // a page that fails stops the paging; the next opening starts from the first page again
        stub.delay("/api/pay/order/history", 300);
        int sent = Collections.frequency(stub.requests, "GET /api/pay/order/history");
        click(centre.get().findViewById(R.id.charge_list));
        ActivityController<QueryChargeHistory> stopped = open(QueryChargeHistory.class);
        // The first, delayed page is already in flight when the proxy is cut, so only the next
        // page request fails.
        waitFor(() -> Collections.frequency(stub.requests, "GET /api/pay/order/history") > sent);
        TestSupport.noServer();
        try {
            ListView stoppedList = stopped.get().findViewById(R.id.lv_charge_history);
            waitFor(() -> stoppedList.getAdapter().getCount() == 10);
            // Lets the failed page request settle on the main looper before the server is
            // restored.
            Thread.sleep(300);
            shadowOf(Looper.getMainLooper()).idle();
        } finally {
            // Restores the proxy and clears the delay even if waiting timed out, so the reopening
            // below and later tests reach the server.
            TestSupport.stub();
            stub.delay(null, 0);
        }
        stopped.get().finish();
        close(stopped);
        click(centre.get().findViewById(R.id.charge_list));
        ListView again = open(QueryChargeHistory.class).get().findViewById(R.id.lv_charge_history);
        // Reopening after the failed pass lists all thirteen rows again.
        waitFor(() -> again.getAdapter().getCount() == 13);
    }

    @Test
    public void logoutFromTheUserCentre() throws Exception {
        GameActivity game = loggedIn("13100000009");
        CallBackResult[] logout = new CallBackResult[1];
        SDKManager.getInstance().setLogoutListener(result -> logout[0] = result);
        // The float is shown once a player is logged in, which logout is expected to undo.
        assertNotNull(floatView());
        ActivityController<UserCenterActivity> centre = userCentre(game);
        click(withText(centre.get().getWindow().getDecorView(), "注销"));

        // Logout closes the centre, clears the login, removes the float and reports success to the
        // listener.
        assertTrue(centre.get().isFinishing());
        assertFalse(UserInfo.getInstance().isLoggedIn());
        assertEquals(null, floatView());
        assertTrue(logout[0].isSuccess());
        assertEquals("注销成功", logout[0].getMsg());
    }

    @Test
    public void floatFollowsTheLoginDragsSnapsAndOpensTheUserCentre() throws Exception {
        GameActivity game = TestSupport.game();
        SDKManager.getInstance().showFloatView(game);
        // Before any login, showFloatView adds nothing to the window manager.
        assertEquals(null, floatView());

        game = loggedIn(null);
        // Hiding removes the float, and showing it again re-adds it with fresh layout params.
        SDKManager.getInstance().hideFloatView();
        assertEquals(null, floatView());
        SDKManager.getInstance().showFloatView(game);
        View layout = floatView();
        View icon = layout.findViewById(R.id.hjr_float_id);
        WindowManager.LayoutParams params = (WindowManager.LayoutParams) layout.getLayoutParams();
        int screenWidth = ((WindowManager) game.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay().getWidth();

        // Dragging the icon near the right edge moves the window's x position away from 0.
        icon.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 10, 10, 0));
        icon.dispatchTouchEvent(MotionEvent.obtain(0, 10, MotionEvent.ACTION_MOVE, screenWidth - 60, 200, 0));
        int moved = params.x;
        assertTrue(moved > 0);
        icon.dispatchTouchEvent(MotionEvent.obtain(0, 20, MotionEvent.ACTION_UP, screenWidth - 60, 200, 0));
        // After release the icon glides: after 2.9 s it lies between the drag point and the edge,
        // and after 3.1 s it rests against the edge.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2900));
        assertTrue(params.x > moved && params.x < screenWidth - 60);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
        int iconWidth = game.getResources().getDrawable(R.drawable.xy_right_icon).getIntrinsicWidth();
        // The resting x is the screen width minus the icon's width, e.g. a 320-pixel screen and a
        // 50-pixel icon give 270.
        assertEquals(screenWidth - iconWidth, params.x);

        // Tapping the icon at the right edge opens the left-side menu and hides the right icon;
        // the left entry starts the user centre.
        click(icon);
        View left = layout.findViewById(R.id.xy_icon_left);
        assertEquals(View.VISIBLE, left.getVisibility());
        assertEquals(View.GONE, layout.findViewById(R.id.xy_icon_right).getVisibility());
        click(left);
        assertNotNull(open(UserCenterActivity.class));

        // recycle also ends the login.
        SDKManager.getInstance().recycle();
        assertFalse(UserInfo.getInstance().isLoggedIn());
    }
}
