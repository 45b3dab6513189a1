package com.altetix.example;

import static com.altetix.sdk.TestSupport.click;
import static com.altetix.sdk.TestSupport.close;
import static com.altetix.sdk.TestSupport.open;
import static com.altetix.sdk.TestSupport.waitFor;
import static com.altetix.sdk.TestSupport.withText;

import android.provider.Settings;

import com.altetix.sdk.R;
import com.altetix.sdk.TestSupport;
import com.altetix.sdk.bean.UserInfo;
import com.altetix.sdk.fragment.MainFragmentActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/**
 * Runs the example game under Robolectric, the host here, against the stand-in servers: the game
 * starts the SDK, its player opens the login screen and logs in with the device. What the SDK
 * reports to the game is printed by the game as "[game] ...".
 * Run: mvn -q test -Dtest=RunExample
 */
@RunWith(RobolectricTestRunner.class)
public class RunExample {

    @Test
    public void run() throws Exception {
        Settings.Secure.putString(RuntimeEnvironment.getApplication().getContentResolver(),
                Settings.Secure.ANDROID_ID, "9f8e7d6c5b4a3210");
        GameActivity game = TestSupport.game();
        click(withText(game.getWindow().getDecorView(), "登录"));
        ActivityController<MainFragmentActivity> screen = open(MainFragmentActivity.class);
        System.out.println("[example] login screen opened: " + screen.get().getClass().getSimpleName()
                + " with " + screen.get().getSupportFragmentManager().findFragmentById(R.id.hjr_details)
                .getClass().getSimpleName());
        click(screen.get().findViewById(R.id.xy_qucik_loigin));
        waitFor(() -> screen.get().isFinishing());
        close(screen);
        System.out.println("[example] logged in as " + UserInfo.getInstance().getAccount());
    }
}
