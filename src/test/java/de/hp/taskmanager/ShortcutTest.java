/*
 * Checks the kill-all shortcut from three sides. The menu item pins one shortcut whose intent
 * targets Taskmanager with the KILL_ALL_INTENT action. A launcher's ACTION_CREATE_SHORTCUT request
 * is answered with that intent as the result, without pinning or showing a list. Launching with
 * the kill-all intent kills the non-ignored, non-system apps, toasts the freed memory and finishes
 * without setting up the list.
 */
package de.hp.taskmanager;

import static de.hp.taskmanager.Device.launch;
import static de.hp.taskmanager.MainScreenTest.MAIL;
import static de.hp.taskmanager.MainScreenTest.MAPS;
import static de.hp.taskmanager.MainScreenTest.PHONE;
import static de.hp.taskmanager.MainScreenTest.SPAM;
import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ShortcutInfo;
import android.content.pm.ShortcutManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = Device.KillRecorder.class)
public class ShortcutTest
{
    @Test
    public void menuPinsKillAllShortcut()
    {
        Taskmanager activity = launch(Device.launcher()).get();
        shadowOf(activity).clickMenuItem(R.id.create_shortcut);

        List<ShortcutInfo> pinned = activity.getSystemService(ShortcutManager.class).getPinnedShortcuts();
        assertEquals(1, pinned.size());
        assertEquals("Kill all", pinned.get(0).getShortLabel().toString());
        assertEquals(Taskmanager.class.getName(), pinned.get(0).getIntent().getComponent().getClassName());
        // This action is the KILL_ALL marker that ShortcutIntent.parse checks for.
        assertEquals("KILL_ALL_INTENT", pinned.get(0).getIntent().getAction());
    }

    @Test
    public void launcherRequestGetsTheShortcutBack()
    {
        // ACTION_CREATE_SHORTCUT is the action ShortcutIntent.parse turns into isCreateShortcut.
        Intent request = new Intent(Intent.ACTION_CREATE_SHORTCUT).setClass(Device.context(), Taskmanager.class);
        Taskmanager activity = launch(request).get();

        assertTrue(activity.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        assertEquals("KILL_ALL_INTENT", shadowOf(activity).getResultIntent().getAction());
        // Answering the request pins nothing; the launcher makes the shortcut from the result.
        assertTrue(activity.getSystemService(ShortcutManager.class).getPinnedShortcuts().isEmpty());
        // No list view exists because the activity finishes before building its screen.
        assertNull(activity.findViewById(R.id.list));
    }

    @Test
    public void killAllShortcutKillsCandidatesAndCloses()
    {
        for (String app : asList(MAIL, MAPS, SPAM))
            Device.install(app, app, false);
        Device.install(PHONE, "Phone", true);
        MainScreenTest.prefs().edit().putString("ignore", ";" + SPAM).commit();
        Device.run(MAIL, SPAM, PHONE, MAPS);
        // This class has no @Before, so the shared kill list is cleared here.
        Device.KillRecorder.killed.clear();
        // Two kills at 10 MB each make the 20 MB in the toast.
        Device.KillRecorder.megsPerKill = 10;
        Intent shortcut = new Intent("KILL_ALL_INTENT").setClass(Device.context(), Taskmanager.class);
        // The activity finishes during start, so launch does not resume it.
        Taskmanager activity = launch(shortcut).get();

        assertEquals(asList(MAIL, MAPS), Device.KillRecorder.killed);
        assertEquals("All apps killed, 20 MB freed", ShadowToast.getTextOfLatestToast());
        assertTrue(activity.isFinishing());
        assertNull(activity.findViewById(R.id.list));
    }
}
