/*
 * Runs the app on the Robolectric device from the command line. main passes the comma-separated
 * package list as the "apps" system property and runs the start method through JUnitCore, printing
 * any failure trace and exiting with 0 or 1. start installs and runs each package, sets free
 * memory to the host's, launches Taskmanager and prints its title, memory line and rows.
 */
package de.hp.taskmanager;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.RobolectricTestRunner;

import java.lang.management.ManagementFactory;

/**
 * The start, no test: on the Robolectric device, installs and runs the apps named on the command
 * line (com.example.mail,com.example.maps), launches Taskmanager from the launcher and prints
 * what its screen shows.
 */
@RunWith(RobolectricTestRunner.class)
public class Start
{
    public static void main(String[] args)
    {
        System.setProperty("apps", args.length > 0 ? args[0] : "");
        // Running through JUnitCore gives the test the Robolectric runner and its device.
        Result result = new JUnitCore().run(Start.class);
        for (Failure failure : result.getFailures())
            System.err.println(failure.getTrace());
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    @Test
    public void start()
    {
        String[] apps = System.getProperty("apps").split(",");
        for (String app : apps)
        {
            // The label is the last name segment with a capital first letter: "com.example.mail"
            // gives "Mail".
            String name = app.substring(app.lastIndexOf('.') + 1);
            Device.install(app, name.substring(0, 1).toUpperCase() + name.substring(1), false);
        }
        Device.run(apps);
        // Host free memory is converted from bytes to megabytes, as freeMegs expects.
        Device.freeMegs(((com.sun.management.OperatingSystemMXBean) ManagementFactory.getOperatingSystemMXBean()).getFreeMemorySize() / 1024 / 1024);
        Taskmanager activity = Device.launch(Device.launcher()).get();
        System.out.println(activity.getTitle());
        System.out.println(Device.text(activity.getWindow().getDecorView(), R.id.actionbar_memory_level));
        for (String row : Device.rows(activity))
            System.out.println(row);
    }
}
