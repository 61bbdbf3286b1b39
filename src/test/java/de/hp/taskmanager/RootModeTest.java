/*
 * Tests reading the process list from ps, with and without root. Before each test, a copy of
 * /bin/sleep named after an installed package runs for 60 seconds on the host, and only the app's
 * own process is left in the running list, so the app falls back to ps. The root tests turn on
 * useRoot and switch off the tap confirmation and animation, then check that a tap or kill-all
 * through su ends the sleep process. They depend on the host having /bin/sleep, and the root tests
 * on su granting a shell.
 */
package de.hp.taskmanager;

import static de.hp.taskmanager.Device.launch;
import static de.hp.taskmanager.Device.launcher;
import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.io.File;
import java.nio.file.Files;
import java.util.concurrent.TimeUnit;

/**
 * With only its own process in getRunningAppProcesses, the app reads ps. A process of this
 * machine named like an installed package stands for a running app: a copy of sleep.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = Device.KillRecorder.class)
public class RootModeTest
{
    static final String APP = "com.example.kv";

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();
    private Process app;

    @Before
    public void startApp() throws Exception
    {
        // The copied file carries the package name, so ps shows that name in its last column,
        // which is what ProcessList reads.
        File exe = new File(folder.getRoot(), APP);
        Files.copy(new File("/bin/sleep").toPath(), exe.toPath());
        // Sixty seconds covers the test; stopApp ends the process if the test did not.
        app = new ProcessBuilder(exe.getPath(), "60").start();
        Device.install(APP, "KV", false);
        // Leaving only the app's own process in the running list is what makes the app read ps.
        Device.run();
        Device.KillRecorder.killed.clear();
    }

    @After
    public void stopApp()
    {
        app.destroy();
    }

    @Test
    public void listFallsBackToPs()
    {
        // Only the KV row is checked for, since the list may hold other rows.
        assertTrue(Device.rows(launch(launcher()).get()).contains("KV " + APP));
    }

    @Test
    public void rootModeListsAndKillsThroughSu() throws Exception
    {
        // tap off skips the kill confirmation, as SettingsTest shows, so the tap below kills at
        // once.
        MainScreenTest.prefs().edit().putBoolean("useRoot", true).putBoolean("tap", false).putBoolean("anim", false).commit();
        Taskmanager activity = launch(launcher()).get();
        // In root mode the list holds only KV, without the app's own row.
        assertEquals(asList("KV " + APP), Device.rows(activity));

        MainScreenTest.tap(activity, 0);
        Device.settle();
        // waitFor returns true only if the host process exits within five seconds, which proves
        // the su kill reached it; the shadow kill is recorded as well.
        assertTrue(app.waitFor(5, TimeUnit.SECONDS));
        assertEquals(asList(APP), Device.KillRecorder.killed);
        assertFalse(app.isAlive());
    }

    @Test
    public void rootKillAllKillsOnlyInstalledApps() throws Exception
    {
        MainScreenTest.prefs().edit().putBoolean("useRoot", true).putBoolean("tap", false).putBoolean("anim", false).commit();
        Taskmanager activity = launch(launcher()).get();
        shadowOf(activity).clickMenuItem(R.id.menu_kill_all);
        Device.settle();
        assertTrue(app.waitFor(5, TimeUnit.SECONDS));
        // Other host processes run too, but only the one named like an installed package is
        // killed.
        assertEquals(asList(APP), Device.KillRecorder.killed);
    }
}
