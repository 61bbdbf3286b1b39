/*
 * Lists running processes by reading the output of ps, either through a root shell from
 * RootShell.Su or by starting ps directly. getProcesses drops the header line and any blank lines,
 * and turns each remaining line into a ProcessEntry that keeps only the last whitespace-separated
 * column as the name. getPackageNames builds on getProcesses and cuts each name at its first
 * colon. When ps cannot be run, both paths give an empty list, so the callers get no entries
 * instead of an exception.
 */
package de.hp.taskmanager;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;

import root.shell.exec.RootShell;

/**
 * Reads the running processes from the system's ps, as root through su when asked.
 */
public class ProcessList
{
    public static class ProcessEntry
    {
        private final String name;

        ProcessEntry(String line)
        {
            // Trimming first keeps a leading space from producing an empty first column; the name
            // is the last column, so "u0_a12 1234 ... com.example.mail:sync" yields
            // "com.example.mail:sync".
            String[] columns = line.trim().split("\\s+");
            name = columns[columns.length - 1];
        }

        public String getName()
        {
            return name;
        }
    }

    public static List<ProcessEntry> getProcesses(boolean root)
    {
        List<ProcessEntry> entries = new ArrayList<>();
        // Both sources return an empty list on failure, and the header skip below uses Math.min so
        // that an empty list gives an empty sublist instead of an out-of-range error.
        List<String> lines = root ? RootShell.Su.run("ps") : ps();
        // The first line is the column header.
        for (String line : lines.subList(Math.min(1, lines.size()), lines.size()))
        {
            // Blank lines are skipped because splitting an empty trimmed line gives one empty
            // column, which would become an entry with an empty name.
            if (!line.trim().isEmpty()) entries.add(new ProcessEntry(line));
        }
        return entries;
    }

    public static List<String> getPackageNames(boolean root)
    {
        List<String> names = new ArrayList<>();
        // A process such as com.example.mail:sync belongs to the package com.example.mail.
        for (ProcessEntry entry : getProcesses(root))
            names.add(entry.getName().split(":")[0]);
        return names;
    }

    private static List<String> ps()
    {
        List<String> lines = new ArrayList<>();
        try
        {
            // All of stdout is read before waitFor, so ps cannot stall on a full output pipe while
            // this thread waits for it to exit.
            java.lang.Process ps = Runtime.getRuntime().exec("ps");
            BufferedReader out = new BufferedReader(new InputStreamReader(ps.getInputStream()));
            for (String line = out.readLine(); line != null; line = out.readLine())
                lines.add(line);
            ps.waitFor();
        }
        catch (Exception e)
        {
            // Any exception discards lines already read, so the caller never gets a partial list.
            lines.clear();
        }
        return lines;
    }
}
