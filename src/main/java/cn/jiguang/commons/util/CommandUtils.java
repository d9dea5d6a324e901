/*
 * Starts a process from the command array, reads its output with error text merged in, as UTF-8,
 * and trims each line. Reading stops at maxLines or at end of stream, and any failure is logged
 * and gives null.
 */
package cn.jiguang.commons.util;

import cn.jiguang.commons.device.IoUtils;
import cn.jiguang.commons.log.Logger;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;

/** Runs a command and gives up to the first maxLines lines of its output; null when it can't run. */
public final class CommandUtils {

    public static List<String> execute(String[] command, int maxLines) {
        Process process = null;
        BufferedReader reader = null;
        try {
            process = new ProcessBuilder(command).redirectErrorStream(true).start();
            reader = new BufferedReader(new InputStreamReader(process.getInputStream(), "UTF-8"));
            List<String> lines = new ArrayList<String>();
            String line;
            // The size check runs before readLine, so no line past the limit is read. A maxLines
            // of zero or less returns an empty list.
            while (lines.size() < maxLines && (line = reader.readLine()) != null) {
                lines.add(line.trim());
            }
            return lines;
        } catch (Throwable t) {
            Logger.warn("CommandUtils", "run failed: " + t.getMessage());
            return null;
        } finally {
            // Runs on every path, including an early stop at maxLines.
            IoUtils.closeQuietly(reader);
            if (process != null) {
                process.destroy();
            }
        }
    }

    private CommandUtils() {
    }
}
