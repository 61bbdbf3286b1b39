package lib.shortcut.android.app.helper;

import android.app.Activity;
import android.content.Intent;

/**
 * Tells how Taskmanager was started: from the kill-all shortcut, or by a launcher asking for
 * that shortcut. The kill-all run is marked until its activity is closed.
 */
public class ShortcutIntent
{
    // The marker that Shortcut puts on the kill-all intent, as action and as boolean extra.
    public static final String KILL_ALL = "KILL_ALL_INTENT";

    private static boolean killAll, createShortcut;
    private static volatile boolean killAllRunning;

    public static void parse(Intent intent)
    {
        String action = intent.getAction();
        killAll = KILL_ALL.equals(action) || intent.getBooleanExtra(KILL_ALL, false);
        createShortcut = Intent.ACTION_CREATE_SHORTCUT.equals(action);
    }

    public static boolean isKillAll()
    {
        return killAll;
    }

    public static boolean isCreateShortcut()
    {
        return createShortcut;
    }

    public static void startKillAll()
    {
        killAllRunning = true;
    }

    public static boolean isKillAllRunning()
    {
        return killAllRunning;
    }

    public static void finishKillAll(final Activity activity)
    {
        activity.runOnUiThread(() ->
        {
            activity.finish();
            killAllRunning = false;
        });
    }
}
