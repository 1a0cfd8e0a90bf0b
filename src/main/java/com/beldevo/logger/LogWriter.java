/*
 * Appends lines to one active file per folder and can rotate it into a dated file once a daily
 * split time passes. Before each append it checks whether the last write and the clock fall in
 * different split periods. If they do, it renames or merges the active file into the file for the
 * earlier period, then adds a dash line after a long gap.
 */
package com.beldevo.logger;

import com.beldevo.config.ModConfig;

import java.io.BufferedWriter;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.nio.file.StandardOpenOption;
import java.time.Instant;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

public class LogWriter {
    private final Path dir;
    private final String suffix;
    private final boolean rotate;
    private Path activeLog;
    private long lastLogTimeMillis = 0;
    private int intervalMinutes;

    public LogWriter(Path dir, String suffix, boolean rotate, int intervalMinutes) {
        this.dir = dir;
        this.suffix = suffix;
        this.rotate = rotate;
        this.intervalMinutes = intervalMinutes;
        try { Files.createDirectories(dir); } catch (IOException e) { e.printStackTrace(); }

        this.activeLog = rotate ? dir.resolve("last.log") : dir.resolve("onlinetime.log");

        if (Files.exists(activeLog)) {
            // Seeding from the file's modification time lets the first write after a restart
            // rotate and mark a gap as if the server had kept running.
            lastLogTimeMillis = activeLog.toFile().lastModified();
        } else {
            lastLogTimeMillis = System.currentTimeMillis();
        }
    }

    /**
     * synchronized so that rotation, the gap check, the append and the timestamp update happen
     * together for concurrent callers.
     */
    public synchronized void writeLog(String line, long currentTimeMillis) {
        if (rotate) checkRotation(currentTimeMillis);

        // The gap is measured against the previous write even after a rotation, so a new period's
        // first line can get a dash. With an interval of 30, a gap of 30m59s floors to 30 and adds
        // the marker; 29m59s does not.
        if (rotate && intervalMinutes > 0 && lastLogTimeMillis > 0) {
            long diffMins = (currentTimeMillis - lastLogTimeMillis) / 60000L;
            if (diffMins >= intervalMinutes) {
                appendLine("-");
            }
        }
        appendLine(line);
        lastLogTimeMillis = currentTimeMillis;
    }

    private void appendLine(String line) {
        try (BufferedWriter writer = Files.newBufferedWriter(activeLog, StandardCharsets.UTF_8, 
                StandardOpenOption.CREATE, StandardOpenOption.APPEND)) {
            writer.write(line);
            writer.newLine();
        } catch (IOException e) { e.printStackTrace(); }
    }

    private void checkRotation(long currentTimeMillis) {
        if (!Files.exists(activeLog)) return;

        LocalDateTime now = LocalDateTime.now();
        LocalDateTime lastTime = LocalDateTime.ofInstant(Instant.ofEpochMilli(lastLogTimeMillis), ZoneId.systemDefault());
        
        int splitHour = ModConfig.getSplitHour();
        int splitMinute = ModConfig.getSplitMinute();

        // The current period comes from the system clock, not from the argument; a rotation
        // happens only when that period starts later than the period of the last write.
        LocalDateTime lastPeriod = getPeriodStart(lastTime, splitHour, splitMinute);
        LocalDateTime currentPeriod = getPeriodStart(now, splitHour, splitMinute);

        if (currentPeriod.isAfter(lastPeriod)) {
            rotateFile(lastPeriod);
        }
    }

    private LocalDateTime getPeriodStart(LocalDateTime time, int splitHour, int splitMinute) {
        // The period start is the latest split moment not after the given time: with a 04:00
        // split, 02:30 on day D maps to 04:00 on D-1, and 05:00 on D maps to 04:00 on D.
        LocalDateTime periodStart = time.withHour(splitHour).withMinute(splitMinute).withSecond(0).withNano(0);
        if (time.isBefore(periodStart)) {
            periodStart = periodStart.minusDays(1);
        }
        return periodStart;
    }

    private void rotateFile(LocalDateTime periodStart) {
        // The file is named for the period the old lines belong to, such as <date>-s.log for
        // speech; if that file already exists, the active lines are merged into it.
        String dateStr = determineDateStr(periodStart);
        String newName = dateStr + "-" + suffix + ".log";
        Path rotatedLog = dir.resolve(newName);
        
        if (Files.exists(rotatedLog)) {
            mergeLogs(activeLog, rotatedLog);
        } else {
            try {
                Files.move(activeLog, rotatedLog, StandardCopyOption.REPLACE_EXISTING);
            } catch (IOException e) { e.printStackTrace(); }
        }
    }

    private String determineDateStr(LocalDateTime periodStart) {
        int mode = ModConfig.getSplitDayMode();
        String splitTime = ModConfig.getSplitTime();
        LocalDateTime dateToUse = periodStart;

        // With 00:00, lines written during day D go to a file named D+1, while 24:00 uses the same
        // boundary but keeps D. For other split times, mode 2 adds a day and any other mode keeps
        // the start date.
        if (splitTime.equals("00:00")) {
            dateToUse = periodStart.plusDays(1);
        } else if (splitTime.equals("24:00")) {
            dateToUse = periodStart;
        } else {
            // Mode 1 = 前一天, Mode 2 = 后一天
            if (mode == 2) {
                dateToUse = periodStart.plusDays(1);
            } else {
                dateToUse = periodStart;
            }
        }
        return DateTimeFormatter.ofPattern("yyyy-MM-dd").format(dateToUse);
    }

    private void mergeLogs(Path source, Path target) {
        try {
            List<String> targetLines = Files.exists(target) ? Files.readAllLines(target, StandardCharsets.UTF_8) : new ArrayList<>();
            List<String> sourceLines = Files.readAllLines(source, StandardCharsets.UTF_8);

            List<String> allLines = new ArrayList<>();
            allLines.addAll(targetLines);
            allLines.addAll(sourceLines);

            List<LogEntry> entries = new ArrayList<>();
            String pendingDash = null;

            // Each dash is attached to the next real line so it stays in front of that line after
            // sorting; a trailing dash becomes an entry with an empty line.
            for (String line : allLines) {
                if (line.trim().equals("-")) {
                    pendingDash = "-";
                    continue;
                }
                entries.add(new LogEntry(pendingDash, line));
                pendingDash = null;
            }
            if (pendingDash != null) {
                entries.add(new LogEntry(pendingDash, ""));
            }

            // List.sort is stable, so equal stamps keep their file order, target before source.
            // Lines with no leading stamp, including a trailing-dash entry, sort on the empty
            // string and move ahead of all stamped lines.
            entries.sort(Comparator.comparing(LogEntry::getTimeStr));

            try (BufferedWriter bw = Files.newBufferedWriter(target, StandardCharsets.UTF_8, StandardOpenOption.CREATE, StandardOpenOption.TRUNCATE_EXISTING)) {
                for (LogEntry entry : entries) {
                    if (entry.dash != null) { bw.write(entry.dash); bw.newLine(); }
                    if (!entry.line.isEmpty()) { bw.write(entry.line); bw.newLine(); }
                }
            }
            // The active file is deleted only after the target has been written, so a failed write
            // leaves the active file in place.
            Files.delete(source);
        } catch (IOException e) { e.printStackTrace(); }
    }

    private static class LogEntry {
        String dash; String line;
        public LogEntry(String dash, String line) { this.dash = dash; this.line = line; }
        public String getTimeStr() {
            // There must be at least one character between < and >: "<X>[P]：hi" gives X, while
            // "<>" or unstamped text gives the empty string.
            if (line.startsWith("<") && line.indexOf(">") > 1) return line.substring(1, line.indexOf(">"));
            return "";
        }
    }
}
