package com.altetix.sdk;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.provider.Settings;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.TextView;

import com.altetix.example.GameActivity;
import com.altetix.sdk.analystic.RecordCache;
import com.altetix.sdk.bean.TicketManager;
import com.altetix.sdk.fragment.MainFragmentActivity;
import com.altetix.sdk.manager.SDKManager;
import com.altetix.stubs.StubServer;

import java.io.IOException;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.net.ServerSocket;
import java.util.UUID;
import java.util.concurrent.Callable;

import org.json.JSONArray;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowWindowManagerImpl;

/**
 * Helpers for the tests: the stand-in servers behind the proxy setting, waiting for replies, and
 * the active network.
 */
public final class TestSupport {

    /** Starts the stand-in and points the JVM's plain http at it. */
    public static StubServer stub() throws IOException {
        StubServer stub = StubServer.get();
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", String.valueOf(stub.port()));
        return stub;
    }

    /** Points the JVM's plain http at a port where nothing listens, until stub() is called again. */
    public static void noServer() throws IOException {
        try (ServerSocket socket = new ServerSocket(0)) {
            System.setProperty("http.proxyPort", String.valueOf(socket.getLocalPort()));
        }
    }

    /** The analytics records waiting in the record cache, each followed by a comma there. */
    public static JSONArray cachedRecords(Context context) throws Exception {
        String cache = RecordCache.INSTANCE.readCache(context);
        return new JSONArray("[" + cache.substring(0, Math.max(0, cache.length() - 1)) + "]");
    }

    /** Idles the main looper until the condition holds, for at most 15 s. */
    public static void waitFor(Callable<Boolean> condition) throws Exception {
        for (int i = 0; i < 750; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.call()) {
                return;
            }
            Thread.sleep(20);
        }
        throw new AssertionError("timed out waiting");
    }

    /**
     * Starts the example game as a new process would: the SDK's singletons cleared, the stand-in
     * up, the game's init done.
     */
    public static GameActivity game() throws Exception {
        String[] singletons = {"manager.SDKManager", "manager.SdkPlatform", "exception.CrashHandler",
                "bean.UserInfo", "bean.TicketManager", "bean.ChargeRecord", "floatview.FloatWindow",
                "fragment.LoginFragment", "fragment.LoginRegisterFragment",
                "fragment.PhoneRegisterFragment", "fragment.ResetPasswdFragment", "activity.PayActivity"};
        for (String name : singletons) {
            for (Field field : Class.forName("com.altetix.sdk." + name).getDeclaredFields()) {
                if (Modifier.isStatic(field.getModifiers()) && !Modifier.isFinal(field.getModifiers())) {
                    field.setAccessible(true);
                    field.set(null, field.getType() == int.class ? (Object) 0 : null);
                }
            }
        }
        stub();
        GameActivity game = Robolectric.buildActivity(GameActivity.class).setup().get();
        waitFor(() -> TicketManager.getInstance().getTicket() != null);
        return game;
    }

    /**
     * The example game with a player logged in: with this mobile and a password, or, for null,
     * with a new device.
     */
    public static GameActivity loggedIn(String mobile) throws Exception {
        GameActivity game = game();
        SDKManager.getInstance().login(game, result -> { });
        ActivityController<MainFragmentActivity> screen = open(MainFragmentActivity.class);
        MainFragmentActivity activity = screen.get();
        if (mobile == null) {
            Settings.Secure.putString(game.getContentResolver(), Settings.Secure.ANDROID_ID,
                    UUID.randomUUID().toString().substring(0, 8));
            click(activity.findViewById(R.id.xy_qucik_loigin));
        } else {
            stub().addAccount(mobile, "pw");
            type(activity, R.id.xy_username, mobile);
            type(activity, R.id.xy_passwd, "pw");
            click(activity.findViewById(R.id.xy_login));
        }
        waitFor(activity::isFinishing);
        close(screen);
        return game;
    }

    /** Waits for an activity of this class to be started and opens it, as the system would. */
    public static <T extends Activity> ActivityController<T> open(Class<T> type) throws Exception {
        Intent[] started = new Intent[1];
        waitFor(() -> {
            Intent intent;
            while ((intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null) {
                if (intent.getComponent() != null && intent.getComponent().getClassName().equals(type.getName())) {
                    started[0] = intent;
                    return true;
                }
            }
            return false;
        });
        ActivityController<T> controller = Robolectric.buildActivity(type, started[0]).setup();
        shadowOf(Looper.getMainLooper()).idle();
        return controller;
    }

    /** Destroys an activity that has finished. */
    public static void close(ActivityController<?> controller) {
        controller.pause().stop().destroy();
        shadowOf(Looper.getMainLooper()).idle();
    }

    public static void click(View view) {
        view.performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    public static void type(Activity activity, int id, String text) {
        ((TextView) activity.findViewById(id)).setText(text);
    }

    /** The view showing this text. */
    public static View withText(View root, String text) {
        if (root instanceof TextView && text.equals(((TextView) root).getText().toString())) {
            return root;
        }
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                View found = withText(((ViewGroup) root).getChildAt(i), text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /** The float's layout while it is in a window, else null. */
    public static View floatView() {
        WindowManager wm = (WindowManager) RuntimeEnvironment.getApplication().getSystemService(Context.WINDOW_SERVICE);
        for (View view : ((ShadowWindowManagerImpl) Shadow.extract(wm)).getViews()) {
            if (view.findViewById(R.id.hjr_float_id) != null) {
                return view;
            }
        }
        return null;
    }

    /** Sets the active network: a ConnectivityManager.TYPE_*, or -1 for none. */
    public static void network(int type) {
        ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(cm).setActiveNetworkInfo(type < 0 ? null : ShadowNetworkInfo.newInstance(
                NetworkInfo.DetailedState.CONNECTED, type, 0, true, NetworkInfo.State.CONNECTED));
    }
}
