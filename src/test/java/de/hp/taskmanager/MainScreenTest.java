/*
 * Checks the main Taskmanager screen on the Robolectric device. Before each test, four apps are
 * installed, Phone as a system app, and the kill recorder is reset. A test sets preferences,
 * running processes and free memory, launches from the launcher intent and drives the screen
 * through menu items, taps, long presses and dialogs. It then asserts the rows shown, the dialog
 * messages, the kills recorded, the toasts and the intents started. The confirm and tap helpers
 * are also used by RootModeTest and SettingsTest.
 */
package de.hp.taskmanager;

import static de.hp.taskmanager.Device.launch;
import static de.hp.taskmanager.Device.launcher;
import static de.hp.taskmanager.Device.rows;
import static de.hp.taskmanager.Device.settle;
import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Process;
import android.preference.PreferenceManager;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ListView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowProcess;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = Device.KillRecorder.class)
public class MainScreenTest
{
    static final String MAIL = "com.example.mail", MAPS = "com.example.maps", SPAM = "com.example.spam", PHONE = "com.android.phone";
    /**
     * The row of the app itself, label and package, which appears whenever Device.run lists the
     * app's own process.
     */
    static final String SELF = "Task Manager de.hp.taskmanager";

    @Before
    public void installApps()
    {
        Device.install(MAIL, "Mail", false);
        Device.install(MAPS, "Maps", false);
        Device.install(SPAM, "Spam", false);
        Device.install(PHONE, "Phone", true);
        // KillRecorder's fields are static and outlive each test, so they are cleared here.
        Device.KillRecorder.killed.clear();
        Device.KillRecorder.megsPerKill = 0;
    }

    static SharedPreferences prefs()
    {
        return PreferenceManager.getDefaultSharedPreferences(Device.context());
    }

    static AlertDialog confirm(String message)
    {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // The message is checked before the positive button is pressed, so a wrong dialog fails
        // the test here.
        assertEquals(message, shadowOf(dialog).getMessage().toString());
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Settling lets the kill work finish before the caller checks kills or dialogs.
        settle();
        return dialog;
    }

    static void tap(Taskmanager activity, int position)
    {
        ListView list = activity.findViewById(R.id.list);
        // The row view is built from the adapter, so the click reaches the list's item listener
        // like a real tap.
        list.performItemClick(list.getAdapter().getView(position, null, list), position, 0);
    }

    @Test
    public void listShowsRunningAppsByNameWithoutIgnoredOrSystemApps()
    {
        // The ignore list is semicolon-separated with a leading semicolon; the entry for MAIL plus
        // "box" does not hide MAIL, so entries match whole package names.
        prefs().edit().putString("ignore", ";" + SPAM + ";" + MAIL + "box").commit();
        Device.run(MAPS, SPAM, PHONE, MAIL);
        Device.freeMegs(512);
        Taskmanager activity = launch(launcher()).get();

        // MAPS runs before MAIL yet is listed after it, and Spam (ignored) and Phone (system) are
        // absent; the rows come in label order.
        assertEquals(asList("Mail " + MAIL, "Maps " + MAPS, SELF), rows(activity));
        assertEquals("Free memory: 512 MB", Device.text(activity.getWindow().getDecorView(), R.id.actionbar_memory_level));
        // The warning stays hidden while the list has rows; the refresh test shows it once the
        // list is empty.
        assertEquals(View.GONE, activity.findViewById(R.id.oreo_warning).getVisibility());
    }

    @Test
    public void systemAppsShowWhileHideSystemIsOff()
    {
        // hide_system is on by default, as SettingsTest checks, so only turning it off shows the
        // system Phone app.
        prefs().edit().putBoolean("hide_system", false).commit();
        Device.run(PHONE);
        assertEquals(asList("Phone " + PHONE, SELF), rows(launch(launcher()).get()));
    }

    @Test
    public void refreshReadsListAndMemoryAgainAndEmptyListWarns()
    {
        Device.run(MAIL);
        Taskmanager activity = launch(launcher()).get();
        // With no names, only the app's own process is running; after refresh the test expects no
        // rows at all, not even the app itself.
        Device.run();
        Device.freeMegs(100);
        shadowOf(activity).clickMenuItem(R.id.menu_refresh);
        settle();

        assertEquals(asList(), rows(activity));
        assertEquals("Free memory: 100 MB", Device.text(activity.getWindow().getDecorView(), R.id.actionbar_memory_level));
        assertEquals(View.VISIBLE, activity.findViewById(R.id.oreo_warning).getVisibility());
    }

    @Test
    public void tapAsksThenKillsAndStillRunningAppOpensItsDetails()
    {
        Device.run(MAIL, MAPS);
        Taskmanager activity = launch(launcher()).get();
        tap(activity, 0);
        // The confirmation names the app's label after a blank line.
        AlertDialog asked = confirm("Kill this app?\n\nMail");

        // The recorded kill does not remove MAIL from the running processes, so the app still
        // finds it and shows a second dialog.
        assertEquals(asList(MAIL), Device.KillRecorder.killed);
        AlertDialog error = ShadowAlertDialog.getLatestAlertDialog();
        assertNotSame(asked, error);
        assertEquals("Mail is still running. Stop it in its settings.", shadowOf(error).getMessage().toString());
        error.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        settle();
        // The positive button of that second dialog opens the system details screen for the
        // package, as a "package:" URI.
        Intent details = shadowOf(activity).getNextStartedActivity();
        assertEquals(android.provider.Settings.ACTION_APPLICATION_DETAILS_SETTINGS, details.getAction());
        assertEquals("package:" + MAIL, details.getDataString());
    }

    @Test
    public void longPressIgnoresAndUninstalls()
    {
        Device.run(MAIL, MAPS);
        Taskmanager activity = launch(launcher()).get();
        ListView list = activity.findViewById(R.id.list);
        list.getOnItemLongClickListener().onItemLongClick(list, list.getAdapter().getView(0, null, list), 0, 0);
        // Item 0 of the long-press dialog adds the package to the ignore list, which starts empty
        // here and becomes ";" plus the package.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
        settle();

        assertEquals(";" + MAIL, prefs().getString("ignore", ""));
        assertEquals(asList("Maps " + MAPS, SELF), rows(activity));

        list.getOnItemLongClickListener().onItemLongClick(list, list.getAdapter().getView(0, null, list), 0, 0);
        // Item 2 asks the system to uninstall the package with ACTION_DELETE.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(2);
        Intent uninstall = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_DELETE, uninstall.getAction());
        assertEquals("package:" + MAPS, uninstall.getDataString());
    }

    @Test
    public void ignoredAppsDialogBringsAnAppBack()
    {
        Device.install(MAIL + "box", "Mailbox", false);
        // Mail is listed first in the dialog though stored second, so the dialog is also in label
        // order ("Mail" before "Mailbox").
        prefs().edit().putString("ignore", ";" + MAIL + "box;" + MAIL).commit();
        Device.run(MAIL);
        Taskmanager activity = launch(launcher()).get();
        assertEquals(asList(SELF), rows(activity));

        shadowOf(activity).clickMenuItem(R.id.menu_hidden);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        ListView ignored = dialog.findViewById(R.id.ignored_list);
        View empty = dialog.findViewById(R.id.ignored_empty_view);
        assertEquals("Mail", Device.text(ignored.getAdapter().getView(0, null, ignored), R.id.applabel));
        assertEquals(View.GONE, empty.getVisibility());

        ignored.performItemClick(ignored.getAdapter().getView(0, null, ignored), 0, 0);
        settle();
        // Removing MAIL leaves the MAIL plus "box" entry intact, so removal also goes by whole
        // entries.
        assertEquals(";" + MAIL + "box", prefs().getString("ignore", ""));
        assertEquals(asList("Mail " + MAIL, SELF), rows(activity));
        // The dialog stays open and refreshes to the entries left.
        assertEquals("Mailbox", Device.text(ignored.getAdapter().getView(0, null, ignored), R.id.applabel));

        ignored.performItemClick(ignored.getAdapter().getView(0, null, ignored), 0, 0);
        settle();
        assertEquals(0, ignored.getAdapter().getCount());
        // Once the last entry is gone, the empty view replaces the list.
        assertEquals(View.VISIBLE, empty.getVisibility());
    }

    @Test
    public void killAllKillsCandidatesAndToastsFreedMemory()
    {
        prefs().edit().putString("ignore", ";" + SPAM + ";" + MAIL + "box").commit();
        Device.run(MAIL, SPAM, PHONE, MAPS);
        Device.freeMegs(500);
        Device.KillRecorder.megsPerKill = 100;
        Taskmanager activity = launch(launcher()).get();
        shadowOf(activity).clickMenuItem(R.id.menu_kill_all);
        confirm("Kill all listed apps?");

        // Spam is ignored and Phone is a system app, so only Mail and Maps are killed.
        assertEquals(asList(MAIL, MAPS), Device.KillRecorder.killed);
        // Memory goes from 500 to 700 MB over the two kills of 100 MB each, so the toast reports
        // 200 MB.
        assertEquals("All apps killed, 200 MB freed", ShadowToast.getTextOfLatestToast());

        Device.KillRecorder.megsPerKill = -50;
        shadowOf(activity).clickMenuItem(R.id.menu_kill_all);
        confirm("Kill all listed apps?");
        // Two kills at -50 MB lower free memory by 100 MB, yet the toast says 0, so a negative
        // difference is not shown.
        assertEquals("All apps killed, 0 MB freed", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void exitAndBackEndTheProcessAndMenuKeyOpensMore()
    {
        Taskmanager activity = launch(launcher()).get();
        // Returning true means the key was handled.
        assertTrue(activity.onKeyUp(KeyEvent.KEYCODE_MENU, new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_MENU)));

        shadowOf(activity).clickMenuItem(R.id.menu_exit);
        // ShadowProcess records the pid passed to Process.killProcess instead of ending the test
        // JVM.
        assertTrue(ShadowProcess.wasKilled(Process.myPid()));

        ShadowProcess.clearKilledProcesses();
        // Back finishes the activity at once, but the process is only recorded as killed after
        // settle, so the kill happens on later work.
        activity.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        assertTrue(activity.isFinishing());
        settle();
        assertTrue(ShadowProcess.wasKilled(Process.myPid()));
    }

    @Test
    public void ratingPromptComesOnceAtTheFiftiethStart()
    {
        // With 49 starts stored, this launch is the fiftieth and brings the rating prompt.
        prefs().edit().putLong("StartedTimes", 49).commit();
        Taskmanager activity = launch(launcher()).get();
        AlertDialog rate = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Do you like this app? Please rate it.", shadowOf(rate).getMessage().toString());
        rate.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        settle();
        // The positive button opens the store page of the app by package id.
        assertEquals("market://details?id=de.hp.taskmanager", shadowOf(activity).getNextStartedActivity().getDataString());

        // Resetting the shadow makes a null result below prove that the fifty-first launch opened
        // no dialog.
        ShadowAlertDialog.reset();
        launch(launcher());
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
    }
}
