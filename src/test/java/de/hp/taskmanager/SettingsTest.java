/*
 * Checks the Settings screen as reached from the Taskmanager menu. openSettingsAndClick follows
 * the started intent, stops the main activity, builds Settings from that intent and clicks a
 * preference by list position. One test checks the switch defaults after toggling the first
 * switch, and that with tap off a tap kills without a dialog. The other picks a theme and checks
 * that Taskmanager finishes and relaunches with the new primary colour.
 */
package de.hp.taskmanager;

import static de.hp.taskmanager.Device.launch;
import static de.hp.taskmanager.Device.launcher;
import static de.hp.taskmanager.Device.settle;
import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.preference.SwitchPreference;
import android.util.TypedValue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = Device.KillRecorder.class)
public class SettingsTest
{
    /** Opens Settings from the menu, clicks the preference at this position and goes back. */
    static ActivityController<Settings> openSettingsAndClick(ActivityController<Taskmanager> main, int position)
    {
        shadowOf(main.get()).clickMenuItem(R.id.menu_settings);
        Intent intent = shadowOf(main.get()).getNextStartedActivity();
        assertEquals(Settings.class.getName(), intent.getComponent().getClassName());
        // Pausing and stopping the main activity mirrors it going to the background while Settings
        // is in front.
        main.pause().stop();
        ActivityController<Settings> settings = Robolectric.buildActivity(Settings.class, intent).setup();
        settle();
        // performItemClick with a null view still fires the preference at that position.
        settings.get().getListView().performItemClick(null, position, 0);
        settle();
        return settings;
    }

    @Test
    public void switchesHaveTheirDefaultsAndTapOffKillsWithoutAsking()
    {
        Device.install(MainScreenTest.MAIL, "Mail", false);
        Device.run(MainScreenTest.MAIL);
        Device.KillRecorder.killed.clear();
        ActivityController<Taskmanager> main = launch(launcher());
        // Position 0 is the tap switch, which defaults to on; this click turns it off.
        ActivityController<Settings> settings = openSettingsAndClick(main, 0);
        for (String key : asList("tap", "anim", "force", "hide_system", "useRoot"))
            assertEquals(key, !key.equals("useRoot") && !key.equals("tap"), ((SwitchPreference) settings.get().findPreference(key)).isChecked());
        settings.pause().stop().destroy();
        // Restarting and resuming the main activity lets it apply the changed preferences before
        // the tap.
        main.restart().resume();
        settle();

        ShadowAlertDialog.reset();
        MainScreenTest.tap(main.get(), 0);
        // With tap off, no confirmation dialog appears and the kill follows directly.
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
        settle();
        assertEquals(asList(MainScreenTest.MAIL), Device.KillRecorder.killed);
    }

    @Test
    public void pickedThemeRelaunchesTaskmanagerInIt()
    {
        ActivityController<Taskmanager> main = launch(launcher());
        // Position 5 is the theme preference, which opens the theme dialog; item 1 is the second
        // theme.
        ActivityController<Settings> settings = openSettingsAndClick(main, 5);
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
        settings.pause().stop().destroy();
        main.restart().resume();
        settle();

        // On resume, Taskmanager finishes and starts itself again with the next intent, which is
        // then launched.
        assertTrue(main.get().isFinishing());
        Taskmanager relaunched = launch(shadowOf(main.get()).getNextStartedActivity()).get();
        TypedValue primary = new TypedValue();
        relaunched.getTheme().resolveAttribute(R.attr.colorPrimary, primary, true);
        // The relaunched activity's colorPrimary must be the second theme's value.
        assertEquals(0xFF2E7D32, primary.data);
    }
}
