package com.ellerix.miscutilsandroid;

import android.os.Process;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

/**
 * Reads this process's lines out of logcat, for crash descriptions.
 */
public final class LogCatCollector {

    private static final int MAX_LINES = 200;

    private LogCatCollector() {
    }

    /**
     * Runs "logcat -d -v time" (on the given buffer, or the default ones when bufferName is null)
     * and returns the last MAX_LINES lines written by this process. Throws RuntimeException when
     * logcat cannot be run.
     */
    public static String collectLogCat(String bufferName) {
        List<String> command = new ArrayList<String>();
        command.add("logcat");
        if (bufferName != null) {
            command.add("-b");
            command.add(bufferName);
        }
        command.add("-d");
        command.add("-v");
        command.add("time");

        // "-v time" lines look like "05-01 12:00:00.000 D/Tag( 1234): message".
        String pidTag = "(" + String.format("%5d", Process.myPid()) + "):";
        String pidTagTrimmed = "(" + Process.myPid() + "):";

        LinkedList<String> lines = new LinkedList<String>();
        java.lang.Process logcat = null;
        try {
            logcat = new ProcessBuilder(command).redirectErrorStream(true).start();
            BufferedReader reader = new BufferedReader(new InputStreamReader(logcat.getInputStream()), 8192);
            try {
                String line;
                while ((line = reader.readLine()) != null) {
                    if (line.contains(pidTag) || line.contains(pidTagTrimmed)) {
                        lines.add(line);
                        if (lines.size() > MAX_LINES) lines.removeFirst();
                    }
                }
            } finally {
                reader.close();
            }
        } catch (IOException e) {
            throw new RuntimeException("Cannot collect logcat", e);
        } finally {
            if (logcat != null) logcat.destroy();
        }

        StringBuilder text = new StringBuilder();
        for (String line : lines) {
            text.append(line).append('\n');
        }
        return text.toString();
    }
}
