package com.altetix.sdk.crashdump;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.os.Environment;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;

import org.json.JSONObject;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class NgdsCrashHandlerTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    @Test
    public void writesOneJsonLineThenPassesTheCrashOn() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        final Throwable[] passedOn = new Throwable[1];
        File dir = new File(folder.getRoot(), "dumps");
        NgdsCrashHandler handler = new NgdsCrashHandler(app, (t, e) -> passedOn[0] = e, dir.getPath());

        RuntimeException crash = new RuntimeException("boom", new IllegalStateException("inner"));
        handler.uncaughtException(Thread.currentThread(), crash);

        File[] dumps = dir.listFiles();
        assertEquals(1, dumps.length);
        assertTrue(dumps[0].getName().matches("crashdump_.*\\.log"));
        List<String> lines = Files.readAllLines(dumps[0].toPath(), StandardCharsets.UTF_8);
        assertEquals(1, lines.size());
        JSONObject json = new JSONObject(lines.get(0));
        assertEquals("35", json.getString("sdkVersion"));
        assertEquals(android.os.Build.MODEL, json.getString("phoneModel"));
        String detail = json.getString("errorDetailMsg");
        assertTrue(detail.startsWith("java.lang.RuntimeException: boom"));
        assertTrue(detail.contains(getClass().getName()));
        assertSame(crash, passedOn[0]);
    }

    @Test
    public void aCrashWithoutACauseKeepsItsFramesInTheFilesFolderWhenTheDumpFolderCannotBeMade() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // a file where the dump folder would go
        assertTrue(new File(Environment.getExternalStorageDirectory(), ".ngdsCrashDump").createNewFile());
        NgdsCrashHandler handler = new NgdsCrashHandler(app, (t, e) -> { });

        handler.uncaughtException(Thread.currentThread(), new IllegalStateException("no cause"));

        File[] dumps = app.getFilesDir().listFiles((dir, name) -> name.startsWith("crashdump_"));
        assertEquals(1, dumps.length);
        String detail = new JSONObject(Files.readAllLines(dumps[0].toPath(), StandardCharsets.UTF_8).get(0))
                .getString("errorDetailMsg");
        assertTrue(detail.startsWith("java.lang.IllegalStateException: no cause"));
        assertTrue(detail.contains(getClass().getName()));
    }
}
