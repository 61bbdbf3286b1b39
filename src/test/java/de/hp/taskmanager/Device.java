/*
 * Helpers that drive the Robolectric device for the tests and for Start. install and run add
 * packages through the shadow package manager and set the running processes on the shadow
 * ActivityManager, and freeMegs sets the available memory. launch takes Taskmanager through its
 * lifecycle like Android does, and settle waits for the app's background threads and runs what
 * they posted to the main looper. KillRecorder replaces killBackgroundProcesses so that tests can
 * see each kill and watch memory grow. Its static list and counter carry over between tests, so
 * each test has to reset them.
 */
package de.hp.taskmanager;

import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.os.Looper;
import android.os.Process;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivityManager;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/** The Robolectric device's part for the tests and the start: apps, processes, memory, launches. */
class Device
{
    static Context context()
    {
        return RuntimeEnvironment.getApplication();
    }

    static void install(String packageName, String label, boolean system)
    {
        PackageInfo info = new PackageInfo();
        info.packageName = packageName;
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = packageName;
        info.applicationInfo.nonLocalizedLabel = label;
        // FLAG_SYSTEM is what puts an app under the hide_system filter, as the Phone app in the
        // tests shows.
        info.applicationInfo.flags = system ? ApplicationInfo.FLAG_SYSTEM : 0;
        shadowOf(context().getPackageManager()).installPackage(info);
    }

    /** Runs these packages beside the app's own process. */
    static void run(String... packageNames)
    {
        List<ActivityManager.RunningAppProcessInfo> processes = new ArrayList<>();
        // The app's own process comes first with its real pid, so a call with no names leaves only
        // that process; RootModeTest uses this to make the app fall back to ps.
        processes.add(new ActivityManager.RunningAppProcessInfo(context().getPackageName(), Process.myPid(), null));
        for (String name : packageNames)
            processes.add(new ActivityManager.RunningAppProcessInfo(name, processes.size() + 1000, null));
        shadowOf(activityManager()).setProcesses(processes);
    }

    static void freeMegs(long megs)
    {
        ActivityManager.MemoryInfo info = new ActivityManager.MemoryInfo();
        // Megabytes become bytes, for example 512 becomes 536870912.
        info.availMem = megs * 1024 * 1024;
        shadowOf(activityManager()).setMemoryInfo(info);
    }

    static ActivityManager activityManager()
    {
        return (ActivityManager) context().getSystemService(Context.ACTIVITY_SERVICE);
    }

    static Intent launcher()
    {
        return context().getPackageManager().getLaunchIntentForPackage(context().getPackageName());
    }

    /** Starts Taskmanager as Android does: no resume once it finished while starting. */
    static ActivityController<Taskmanager> launch(Intent intent)
    {
        ActivityController<Taskmanager> controller = Robolectric.buildActivity(Taskmanager.class, intent).create().start();
        // An activity that finished during create or start, such as a shortcut run, is not resumed
        // or shown, like on a device.
        if (!controller.get().isFinishing()) controller.postCreate(null).resume().visible();
        settle();
        return controller;
    }

    /** Lets the app's threads end and runs what they posted to the main thread. */
    static void settle()
    {
        // Each round runs the queued main-thread tasks, then waits 10 ms, for at most 1000 rounds,
        // which is about ten seconds.
        ShadowLooper main = shadowOf(Looper.getMainLooper());
        for (int i = 0; i < 1000; i++)
        {
            main.runToEndOfTasks();
            boolean busy = false;
            for (Thread thread : Thread.getAllStackTraces().keySet())
                busy |= thread.getName().startsWith("Thread-") && thread.isAlive();
            // Both checks are needed, because a thread that just ended may have posted new tasks
            // to the main looper.
            if (!busy && main.isIdle()) return;
            try
            {
                Thread.sleep(10);
            }
            catch (InterruptedException e)
            {
                // An interrupt ends the waiting early and leaves the queues as they are.
                return;
            }
        }
    }

    /** The label and package of each row on the screen. */
    static List<String> rows(Taskmanager activity)
    {
        List<String> rows = new ArrayList<>();
        ListView list = activity.findViewById(R.id.list);
        ListAdapter adapter = list.getAdapter();
        // With no adapter set, the result is an empty list.
        for (int i = 0; adapter != null && i < adapter.getCount(); i++)
        {
            android.view.View row = adapter.getView(i, null, list);
            // Each row becomes label, space, package, such as "Mail com.example.mail".
            rows.add(text(row, R.id.applabel) + " " + text(row, R.id.pname));
        }
        return rows;
    }

    static String text(android.view.View view, int id)
    {
        return ((TextView) view.findViewById(id)).getText().toString();
    }

    /** Records every kill, and frees megsPerKill of memory with each. */
    @Implements(ActivityManager.class)
    public static class KillRecorder extends ShadowActivityManager
    {
        /**
         * The list is synchronized because kills can come from the app's background threads while
         * a test reads it.
         */
        static final List<String> killed = Collections.synchronizedList(new ArrayList<>());
        static long megsPerKill = 0;

        @Implementation
        @Override
        protected void killBackgroundProcesses(String packageName)
        {
            killed.add(packageName);
            ActivityManager.MemoryInfo info = new ActivityManager.MemoryInfo();
            // The current memory is read, raised by megsPerKill and stored back, so the app sees
            // more free memory after each kill; a negative megsPerKill lowers it.
            getMemoryInfo(info);
            info.availMem += megsPerKill * 1024 * 1024;
            setMemoryInfo(info);
            // The shadow's own handling still runs after the kill is recorded.
            super.killBackgroundProcesses(packageName);
        }
    }
}
