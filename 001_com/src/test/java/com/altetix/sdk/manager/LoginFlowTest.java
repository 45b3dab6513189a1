/*
 * Tests SDK init and the login screen against the stub server. Each test restarts the example game
 * through TestSupport.game and calls SDKManager.login. It then opens MainFragmentActivity from the
 * started intent and drives its fragments. Finally it checks the LoginResult captured by the
 * listener, plus UserInfo, the SpHelper preferences, toasts and the float. Tests that cut the
 * server or delay a route restore both in finally, so later tests meet a working server.
 */
package com.altetix.sdk.manager;

import static com.altetix.sdk.TestSupport.click;
import static com.altetix.sdk.TestSupport.close;
import static com.altetix.sdk.TestSupport.floatView;
import static com.altetix.sdk.TestSupport.game;
import static com.altetix.sdk.TestSupport.open;
import static com.altetix.sdk.TestSupport.type;
import static com.altetix.sdk.TestSupport.waitFor;
import static com.altetix.sdk.TestSupport.withText;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.os.Build;
import android.os.Looper;
import android.provider.Settings;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.altetix.example.GameActivity;
import com.altetix.sdk.R;
import com.altetix.sdk.TestSupport;
import com.altetix.sdk.bean.CallBackResult;
import com.altetix.sdk.bean.LoginResult;
import com.altetix.sdk.bean.TicketManager;
import com.altetix.sdk.bean.UserInfo;
import com.altetix.sdk.exception.CrashHandler;
import com.altetix.sdk.fragment.LoginRegisterFragment;
import com.altetix.sdk.fragment.MainFragmentActivity;
import com.altetix.sdk.util.DeviceUtils;
import com.altetix.sdk.util.SpHelper;
import com.altetix.stubs.StubServer;

import java.time.Duration;
import java.util.Collections;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class LoginFlowTest {
    private final Context app = RuntimeEnvironment.getApplication();
    /**
     * This field is written only by the login listener, so null means no result was reported; the
     * switch-account and close tests rely on that.
     */
    private LoginResult result;

    private ActivityController<MainFragmentActivity> login(Activity game) throws Exception {
        SDKManager.getInstance().login(game, r -> result = r);
        return open(MainFragmentActivity.class);
    }

    /** Waits for the login screen to finish, closes it and returns what the game got. */
    private LoginResult finish(ActivityController<MainFragmentActivity> screen) throws Exception {
        // The result is read only after the screen has finished and been destroyed.
        waitFor(() -> screen.get().isFinishing());
        close(screen);
        return result;
    }

    @Test
    public void initGetsATicketAndInstallsTheCrashHandler() throws Exception {
        StubServer stub = TestSupport.stub();
        Thread.UncaughtExceptionHandler previous = Thread.getDefaultUncaughtExceptionHandler();
        Throwable[] passedOn = new Throwable[1];
        // A recording handler is installed before game(), so the checks below show the SDK's
        // handler passing a crash on to it.
        Thread.setDefaultUncaughtExceptionHandler((t, e) -> passedOn[0] = e);
        try {
            game();
            assertTrue(stub.hasTicket(TicketManager.getInstance().getTicket()));
            // a ticket reply without its data keeps the ticket
            TicketManager.saveTicket("{\"meta\":{\"code\":200,\"message\":\"ok\"}}");
            assertTrue(stub.hasTicket(TicketManager.getInstance().getTicket()));
            Thread.UncaughtExceptionHandler sdkHandler = Thread.getDefaultUncaughtExceptionHandler();
            assertTrue(sdkHandler instanceof CrashHandler);
            RuntimeException crash = new RuntimeException("crash");
            sdkHandler.uncaughtException(Thread.currentThread(), crash);
            assertSame(crash, passedOn[0]);
        } finally {
            // The default handler is JVM-wide, so it is restored for the other tests.
            Thread.setDefaultUncaughtExceptionHandler(previous);
        }

        CallBackResult[] init = new CallBackResult[1];
        Activity host = Robolectric.buildActivity(Activity.class).setup().get();
        // A plain activity is enough as the host, and success is reported with the message 初始化成功.
        SDKManager.getInstance().init(host, true, r -> init[0] = r);
        waitFor(() -> init[0] != null);
        assertTrue(init[0].isSuccess());
        assertEquals("初始化成功", init[0].getMsg());

        // no server reachable
        TestSupport.noServer();
        try {
            init[0] = null;
            // With nothing listening, init still calls back, with success false and a message
            // starting 初始化失败.
            SDKManager.getInstance().init(host, true, r -> init[0] = r);
            waitFor(() -> init[0] != null);
        } finally {
            TestSupport.stub();
        }
        assertFalse(init[0].isSuccess());
        assertTrue(init[0].getMsg().startsWith("初始化失败"));
    }

    @Test
    public void loginScreenReadsTheSystemProperties() {
        // The property helper must return the same value as Build.VERSION.SDK_INT.
        assertEquals(String.valueOf(Build.VERSION.SDK_INT), DeviceUtils.getSystemProperty("ro.build.version.sdk"));
    }

    @Test
    public void accountAndPasswordLogin() throws Exception {
        GameActivity game = game();
        StubServer stub = TestSupport.stub();
        stub.addAccount("13800000001", "secret");
        ActivityController<MainFragmentActivity> screen = login(game);
        MainFragmentActivity a = screen.get();

        // A login with no password must be refused locally, with the toast and no request.
        int requests = stub.requests.size();
        type(a, R.id.xy_username, "13800000001");
        click(a.findViewById(R.id.xy_login));
        assertEquals("请确认你的输入信息", ShadowToast.getTextOfLatestToast());
        assertEquals(requests, stub.requests.size());

        type(a, R.id.xy_passwd, "wrong");
        click(a.findViewById(R.id.xy_login));
        // A wrong password reaches the server, and its refusal is shown as a toast.
        waitFor(() -> ShadowToast.showedToast("用户名或密码错误"));

        type(a, R.id.xy_passwd, "secret");
        click(a.findViewById(R.id.xy_login));
        LoginResult got = finish(screen);
        assertTrue(got.isSuccess());
        assertTrue(got.getOpen_id().startsWith("open"));
        assertTrue(got.getUser_name().startsWith("player"));
        // The token handed to the game is the one saved under access_token.
        assertEquals(SpHelper.getString(app, "access_token"), got.getToken());
        assertFalse(got.getToken().isEmpty());
        assertTrue(UserInfo.getInstance().isLoggedIn());
        assertNotNull(floatView());
        // A successful login records the account in the saved history.
        assertEquals("13800000001", SpHelper.getString(app, "login_history"));
    }

    @Test
    public void quickLoginWithTheDeviceId() throws Exception {
        GameActivity game = game();
        // Quick login uses ANDROID_ID as the account, so it is fixed before the screen opens.
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, "a1b2c3d4e5f60708");
        ActivityController<MainFragmentActivity> screen = login(game);
        // no server reachable: the failure is shown and the screen stays
        TestSupport.noServer();
        try {
            click(screen.get().findViewById(R.id.xy_qucik_loigin));
            waitFor(() -> String.valueOf(ShadowToast.getTextOfLatestToast()).startsWith("注册失败,"));
        } finally {
            TestSupport.stub();
        }
        // A failed quick login leaves the screen open for another try.
        assertFalse(screen.get().isFinishing());

        click(screen.get().findViewById(R.id.xy_qucik_loigin));
        // The account view exists only once the logged-in view replaces the login form.
        waitFor(() -> ((TextView) screen.get().findViewById(R.id.tv_account)) != null);
        assertEquals("当前账号：a1b2c3d4e5f60708",
                ((TextView) screen.get().findViewById(R.id.tv_account)).getText().toString());

        // No further click is needed: the screen finishes by itself and reports success.
        assertTrue(finish(screen).isSuccess());
        assertEquals("a1b2c3d4e5f60708", UserInfo.getInstance().getAccount());
    }

    @Test
    public void phoneRegistrationOnAFreshStart() throws Exception {
        GameActivity game = game();
        StubServer stub = TestSupport.stub();
        ActivityController<MainFragmentActivity> screen = login(game);
        MainFragmentActivity a = screen.get();
        click(a.findViewById(R.id.xy_phone_register));

        int requests = stub.requests.size();
        // A seven-digit number is rejected locally, with a toast and no request.
        type(a, R.id.et_resetpw_phone_number, "1390000");
        click(a.findViewById(R.id.tv_getcodes));
        assertEquals("请检查输入的手机号", ShadowToast.getTextOfLatestToast());
        assertEquals(requests, stub.requests.size());

        type(a, R.id.et_resetpw_phone_number, "13900000002");
        TextView getCode = a.findViewById(R.id.tv_getcodes);
        click(getCode);
        // This screen's label uses an upper-case S, reading 59S at once and 58S after one
        // simulated second.
        assertEquals("59S重新获取", getCode.getText().toString());
        assertFalse(getCode.isEnabled());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals("58S重新获取", getCode.getText().toString());
        waitFor(() -> stub.smsCode("13900000002") != null);
        // Lets the SMS reply be handled on the main looper before the code is typed.
        Thread.sleep(300);
        shadowOf(Looper.getMainLooper()).idle();

        type(a, R.id.xy_codes, stub.smsCode("13900000002"));
        click(a.findViewById(R.id.btn_resetpw_ok));
        assertTrue(finish(screen).isSuccess());
        assertEquals("13900000002", UserInfo.getInstance().getMobile());
        // Registration also saves a non-empty refresh_token.
        assertFalse(SpHelper.getString(app, "refresh_token").isEmpty());
    }

    @Test
    public void resetPasswordThenLogInWithIt() throws Exception {
        GameActivity game = game();
        StubServer stub = TestSupport.stub();
        stub.addAccount("13700000003", "old");
        ActivityController<MainFragmentActivity> screen = login(game);
        MainFragmentActivity a = screen.get();
        // The forgotten-password link opens a form with the same phone and code fields plus a new
        // password.
        click(a.findViewById(R.id.tv_login_register_froget_passwd));

        type(a, R.id.et_resetpw_phone_number, "13700000003");
        click(a.findViewById(R.id.tv_getcodes));
        waitFor(() -> stub.smsCode("13700000003") != null);
        type(a, R.id.xy_codes, stub.smsCode("13700000003"));
        type(a, R.id.ed_new_passwd, "new-secret");
        click(a.findViewById(R.id.btn_resetpw_ok));
        // A successful reset logs in with the new password and finishes the screen.
        waitFor(() -> ShadowToast.showedToast("修改密码成功,自动登录"));

        assertTrue(finish(screen).isSuccess());
        assertEquals("13700000003", UserInfo.getInstance().getMobile());
    }

    @Test
    public void loginHistoryKeepsFiveFillsAndDeletes() throws Exception {
        GameActivity game = game();
        // Seven saved names; opening the screen keeps the last five, giving a3-a4-a5-a6-a7.
        SpHelper.putString(app, "login_history", "a1-a2-a3-a4-a5-a6-a7");
        ActivityController<MainFragmentActivity> screen = login(game);
        MainFragmentActivity a = screen.get();
        assertEquals("a3-a4-a5-a6-a7", SpHelper.getString(app, "login_history"));

        type(a, R.id.xy_username, "x");
        // The dropdown lists all five names even though x has been typed.
        click(a.findViewById(R.id.iv_history));
        ListView list = a.findViewById(R.id.lv_login_history);
        assertEquals(View.VISIBLE, list.getVisibility());
        assertEquals(5, list.getAdapter().getCount());

        View row = list.getAdapter().getView(1, null, list);
        click(row.findViewById(R.id.item_ll));
        // Row 1 is a4, so rows follow the saved order; choosing one fills the username and hides
        // the list.
        assertEquals("a4", ((TextView) a.findViewById(R.id.xy_username)).getText().toString());
        assertEquals(View.INVISIBLE, list.getVisibility());

        // The delete icon asks first, and confirming removes that row and its saved entry.
        click(row.findViewById(R.id.iv_del_login));
        View dialog = ShadowDialog.getLatestDialog().getWindow().getDecorView();
        assertNotNull(withText(dialog, "删除账号：a4"));
        click(dialog.findViewById(R.id.btn_dialog_ok));
        assertEquals(4, list.getAdapter().getCount());
        // After a deletion the saved value ends with a dash, unlike the trimmed value written on
        // opening.
        assertEquals("a3-a5-a6-a7-", SpHelper.getString(app, "login_history"));
    }

    @Test
    public void switchAccountDropsTheLateReply() throws Exception {
        GameActivity game = game();
        StubServer stub = TestSupport.stub();
        stub.addAccount("13600000004", "pw");
        ActivityController<MainFragmentActivity> screen = login(game);
        MainFragmentActivity a = screen.get();
        type(a, R.id.xy_username, "13600000004");
        type(a, R.id.xy_passwd, "pw");
        int infoRequests = Collections.frequency(stub.requests, "GET /api/users/info");
        // Delaying the user-info reply lets the switch-account click land before it arrives.
        stub.delay("/api/users/info", 500);
        try {
            click(a.findViewById(R.id.xy_login));
            waitFor(() -> a.findViewById(R.id.switch_account) != null);
            click(a.findViewById(R.id.switch_account));
            waitFor(() -> Collections.frequency(stub.requests, "GET /api/users/info") > infoRequests);
            // Waits past the 500 ms delay and idles, so the late reply is handled before the
            // checks.
            Thread.sleep(1000);
            shadowOf(Looper.getMainLooper()).idle();
        } finally {
            stub.delay(null, 0);
        }

        // The late reply was dropped: the screen is still open, no result was reported, the login
        // form is back and no one is logged in.
        assertFalse(a.isFinishing());
        assertNull(result);
        assertTrue(LoginRegisterFragment.getInstance().isVisible());
        assertFalse(UserInfo.getInstance().isLoggedIn());

        // a reply for the account left behind does not log in the one chosen after it
        stub.addAccount("13600000014", "pw");
        type(a, R.id.xy_username, "13600000004");
        type(a, R.id.xy_passwd, "pw");
        stub.delay("/api/users/info", 500);
        try {
            click(a.findViewById(R.id.xy_login));
            waitFor(() -> a.findViewById(R.id.switch_account) != null);
            click(a.findViewById(R.id.switch_account));
            // The second account logs in while the first one's info reply is still delayed.
            type(a, R.id.xy_username, "13600000014");
            type(a, R.id.xy_passwd, "pw");
            click(a.findViewById(R.id.xy_login));
            assertTrue(finish(screen).isSuccess());
        } finally {
            stub.delay(null, 0);
        }
        // Only the account chosen last is in the history, so the first one's late reply left no
        // trace.
        assertEquals("13600000014", SpHelper.getString(app, "login_history"));
    }

    @Test
    public void closingWithoutLoginReportsFailure() throws Exception {
        GameActivity game = game();
        ActivityController<MainFragmentActivity> screen = login(game);
        // a configuration change rebuilds the screen and reports nothing
        screen.recreate();
        assertNull(result);
        // Closing without a login reports failure and shows no float.
        click(withText(screen.get().getWindow().getDecorView(), "关闭"));
        assertFalse(finish(screen).isSuccess());
        assertNull(floatView());

        // a screen that the system restores without the SDK closes quietly
        result = null;
        // Built without a login call, so nothing is waiting for a result when this screen
        // finishes.
        ActivityController<MainFragmentActivity> restored = Robolectric.buildActivity(MainFragmentActivity.class).setup();
        restored.get().finish();
        close(restored);
        assertNull(result);
    }
}
