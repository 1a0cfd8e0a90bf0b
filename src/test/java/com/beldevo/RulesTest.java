package com.beldevo;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.beldevo.config.ModConfig;
import com.beldevo.events.PlayerEvents;
import com.beldevo.logger.LogManager;
import com.beldevo.logger.LogWriter;
import java.lang.reflect.Method;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.attribute.FileTime;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import net.minecraft.class_3222;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The rules the jobs rest on, on the mod's classes directly; settings go to config/ in the test's working folder. */
class RulesTest {
    private static final LocalDateTime NOON = LocalDate.now().minusDays(3).atTime(12, 0);

    @TempDir
    Path dir;

    private static void settings(String text) throws Exception {
        Files.createDirectories(Path.of("config"));
        Files.writeString(Path.of("config/BeldeVo.properties"), text);
        ModConfig.loadConfig();
    }

    static void lastLog(Path folder, LocalDateTime modified, String... lines) throws Exception {
        Files.createDirectories(folder);
        Files.write(folder.resolve("last.log"), List.of(lines));
        Files.setLastModifiedTime(folder.resolve("last.log"), FileTime.from(modified.atZone(ZoneId.systemDefault()).toInstant()));
    }

    @Test
    void datesTheCutFileBySplitTimeAndDayMode() throws Exception {
        String day = NOON.toLocalDate().toString(), next = NOON.toLocalDate().plusDays(1).toString();
        Map<String, String> dates = Map.of("split_time=00:00\nsplit_day_mode=1\n", next, "split_time=24:00\nsplit_day_mode=2\n", day,
                "split_time=06:00\nsplit_day_mode=1\n", day, "split_time=06:00\nsplit_day_mode=2\n", next);
        for (Map.Entry<String, String> setting : dates.entrySet()) {
            settings(setting.getKey());
            Path folder = dir.resolve(setting.getKey().replaceAll("\\W", ""));
            lastLog(folder, NOON, "<2026-01-01-12-00>[Steve]：old");
            new LogWriter(folder, "s", true, 30).writeLog("<2026-01-02-12-00>[Steve]：new", System.currentTimeMillis());
            assertEquals(List.of("<2026-01-01-12-00>[Steve]：old"), Files.readAllLines(folder.resolve(setting.getValue() + "-s.log")), setting.getKey());
        }
    }

    @Test
    void mergesIntoAnExistingCutFileInTimeOrder() throws Exception {
        settings("split_time=00:00\n");
        Path cut = dir.resolve(NOON.toLocalDate().plusDays(1) + "-s.log");
        Files.write(cut, List.of("<2026-01-01-08-00>[A]：a", "-", "<2026-01-01-10-00>[A]：c"));
        lastLog(dir, NOON, "-", "<2026-01-01-09-00>[A]：b");
        new LogWriter(dir, "s", true, 30).writeLog("<2026-01-02-08-00>[A]：d", System.currentTimeMillis());
        assertEquals(List.of("<2026-01-01-08-00>[A]：a", "-", "<2026-01-01-09-00>[A]：b", "-", "<2026-01-01-10-00>[A]：c"), Files.readAllLines(cut));
    }

    @Test
    void namesLeaveReasonsAndFormatsDurations() throws Exception {
        LogManager.onlinetimeLogger = new LogWriter(dir, "o", false, 0);
        Map<String, String> reasons = Map.of("Disconnected", "[主动退出]", "Connection reset by peer", "[被主动终止]",
                "Timed out", "[连接超时]", "Kicked by an operator", "[Kicked by an operator]");
        for (Map.Entry<String, String> reason : reasons.entrySet()) {
            class_3222 player = new class_3222(() -> "Steve", "/127.0.0.1:25565", UUID.randomUUID());
            PlayerEvents.onPlayerJoin(player);
            PlayerEvents.onPlayerLeave(player, reason.getKey());
            List<String> lines = Files.readAllLines(dir.resolve("onlinetime.log"));
            assertEquals(reason.getValue(), lines.get(lines.size() - 1).replaceFirst(".*s]", ""));
        }
        Method format = PlayerEvents.class.getDeclaredMethod("formatDuration", long.class);
        format.setAccessible(true);
        assertEquals("1d1h2m3s", format.invoke(null, 90123L));
        assertEquals("2m", format.invoke(null, 120L));
    }
}
