package root.shell.exec;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

public class RootShell
{
    public static class Su
    {
        /**
         * Runs the command in a root shell and returns its output lines. Where su is missing or
         * refuses, the result is empty and nothing is thrown.
         */
        public static List<String> run(String command)
        {
            List<String> lines = new ArrayList<>();
            try
            {
                java.lang.Process su = new ProcessBuilder("su").start();
                OutputStream in = su.getOutputStream();
                in.write((command + "\nexit\n").getBytes());
                in.close();
                BufferedReader out = new BufferedReader(new InputStreamReader(su.getInputStream()));
                for (String line = out.readLine(); line != null; line = out.readLine())
                    lines.add(line);
                if (su.waitFor() != 0) lines.clear();
            }
            catch (Exception e)
            {
                lines.clear();
            }
            return lines;
        }
    }
}
