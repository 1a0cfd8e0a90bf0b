package com.beldevo;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.OutputStream;
import java.io.Reader;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.LocalDateTime;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Each job of the mod, run in the stand-in server (its own process, in a fresh server folder) with the mixin applied. */
class JobsTest {
    @TempDir
    Path dir;

    private String serve(String input) throws Exception {
        Process server = new ProcessBuilder(Path.of(System.getProperty("java.home"), "bin", "java").toString(),
                "-cp", System.getProperty("java.class.path"), "standin.Server")
                .directory(dir.toFile()).redirectErrorStream(true).start();
        try (OutputStream in = server.getOutputStream()) {
            in.write(input.getBytes(UTF_8));
        }
        String output = new String(server.getInputStream().readAllBytes(), UTF_8);
        assertEquals(0, server.waitFor(), output);
        return output;
    }

    private Path log(String name) {
        return dir.resolve("BeldeVo").resolve(name);
    }

    /** The log's lines with each entry's minute stamp replaced by <T>. */
    private List<String> entries(String name) throws Exception {
        return Files.readAllLines(log(name)).stream().map(line -> line.replaceFirst("^<\\d{4}(-\\d\\d){4}>", "<T>")).toList();
    }

    @Test
    void startsWithDefaultSettingsAndFolders() throws Exception {
        assertTrue(serve("").contains("Initializing BeldeVo..."));
        Properties settings = new Properties();
        try (Reader reader = Files.newBufferedReader(dir.resolve("config/BeldeVo.properties"))) {
            settings.load(reader);
        }
        assertEquals(Map.of("speech_interval", "30", "behaviour_interval", "50", "split_time", "00:00", "split_day_mode", "1"), settings);
        for (String folder : List.of("Speech", "behaviour", "onlinetime")) assertTrue(Files.isDirectory(log(folder)), folder);
    }

    @Test
    void logsChat() throws Exception {
        serve("chat Steve hello\n");
        assertEquals(List.of("<T>[Steve]：hello"), entries("Speech/last.log"));
    }

    @Test
    void logsCommandsAndTheSpeechInThem() throws Exception {
        serve("command Steve tell Alex hi there\nsigned Steve say good morning\ncommand Steve me waves\n"
                + "signed Steve teammsg go\ncommand Steve tell Alex\n");
        assertEquals(List.of("<T>[Steve]/tell Alex hi there", "<T>[Steve]/say good morning", "<T>[Steve]/me waves",
                "<T>[Steve]/teammsg go", "<T>[Steve]/tell Alex"), entries("behaviour/last.log"));
        assertEquals(List.of("<T>[Steve]：[隐私性]hi there", "<T>[Steve]：good morning", "<T>[Steve]：waves",
                "<T>[Steve]：[隐私性][团队]go"), entries("Speech/last.log"));
    }

    @Test
    void logsOnlineTimeFromJoinToLeave() throws Exception {
        serve("join Steve /127.0.0.1:25565\nleave Steve Disconnected\nleave Alex Disconnected\n");
        List<String> lines = Files.readAllLines(log("onlinetime/onlinetime.log"));
        assertEquals(1, lines.size(), lines.toString());
        String stamp = "<\\d{4}(-\\d\\d){5}>";
        assertTrue(lines.get(0).matches("\\[Steve]" + stamp + "\\[127\\.0\\.0\\.1:25565]～" + stamp + "\\[[01]s]\\[主动退出]"), lines.get(0));
    }

    @Test
    void separatesEntriesAfterTheSetQuietGap() throws Exception {
        Files.createDirectories(dir.resolve("config"));
        Files.writeString(dir.resolve("config/BeldeVo.properties"), "speech_interval=5\n");
        RulesTest.lastLog(log("Speech"), LocalDateTime.now().minusMinutes(5), "<2026-01-01-00-00>[Steve]：earlier");
        serve("chat Steve one\nchat Steve two\n");
        List<String> lines = entries("Speech/last.log");
        assertEquals(List.of("-", "<T>[Steve]：one", "<T>[Steve]：two"), lines.subList(lines.size() - 3, lines.size()));
    }

    @Test
    void cutsTheLogOfAnEarlierDay() throws Exception {
        LocalDateTime modified = LocalDateTime.now().minusDays(2);
        RulesTest.lastLog(log("behaviour"), modified, "<2026-01-01-00-00>[Steve]/list");
        serve("command Steve seed\n");
        assertEquals(List.of("<2026-01-01-00-00>[Steve]/list"), Files.readAllLines(log("behaviour/" + modified.toLocalDate().plusDays(1) + "-b.log")));
        assertEquals(List.of("-", "<T>[Steve]/seed"), entries("behaviour/last.log"));
    }
}
