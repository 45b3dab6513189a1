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
import com.altetix.stubs.StubServer;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/**
 * Runs the example game under Robolectric, the host here, against the stand-in servers: the game
 * starts the SDK, its player opens the login screen and logs in with the device. What the SDK
 * reports to the game is printed by the game as "[game] ...". The game's analytics calls are shown
 * by what reached the collector stand-in and what waits in the record cache.
 * Run: mvn -q test -Dtest=RunExample
 */
@RunWith(RobolectricTestRunner.class)
public class RunExample {

    @Test
    public void run() throws Exception {
        Settings.Secure.putString(RuntimeEnvironment.getApplication().getContentResolver(),
                Settings.Secure.ANDROID_ID, "9f8e7d6c5b4a3210");
        StubServer stub = TestSupport.stub();
        int uploads = stub.recordUploads.size();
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

        String openId = UserInfo.getInstance().getOpenId();
        List<JSONObject> binds = new ArrayList<>();
        waitFor(() -> {
            for (String body : stub.deviceBinds) {
                JSONObject bind = new JSONObject(body);
                if (openId.equals(bind.optString("player_id"))) {
                    binds.add(bind);
                    return true;
                }
            }
            return false;
        });
        System.out.println("[example] the collector got the device bind of player "
                + binds.get(0).getString("player_id") + " for app " + binds.get(0).getString("app_id"));
        List<String> uploaded = new ArrayList<>();
        List<String> cached = new ArrayList<>();
        waitFor(() -> {
            uploaded.clear();
            cached.clear();
            for (String body : stub.recordUploads.subList(uploads, stub.recordUploads.size())) {
                kinds(new JSONArray(body), uploaded);
            }
            kinds(TestSupport.cachedRecords(game), cached);
            return uploaded.contains("login of " + openId) || cached.contains("login of " + openId);
        });
        System.out.println("[example] analytics records uploaded: " + uploaded + "; waiting in the cache: " + cached);
    }

    private static void kinds(JSONArray records, List<String> into) throws Exception {
        for (int i = 0; i < records.length(); i++) {
            JSONObject record = records.getJSONObject(i);
            into.add(record.getString("kind") + (record.isNull("player_id") ? "" : " of " + record.getString("player_id")));
        }
    }
}
