/*
 * Holds the mod's settings as static fields with built-in defaults, which loadConfig fills once
 * from a UTF-8 properties file under config, writing that file with commented defaults first if it
 * is absent. The split-hour and split-minute getters parse split_time again on every call.
 */
package com.beldevo.config;

import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Properties;

public class ModConfig {
    /**
     * These defaults stay in effect for any key the file lacks or when the file cannot be read;
     * both intervals are in minutes.
     */
    private static int speechInterval = 30;
    private static int behaviourInterval = 50;
    private static String splitTime = "00:00";
    private static int splitDayMode = 1;

    public static void loadConfig() {
        Path configDir = Paths.get("config");
        try { Files.createDirectories(configDir); } catch (IOException ignored) {}
        Path configFile = configDir.resolve("BeldeVo.properties");
        
        if (!Files.exists(configFile)) {
            createDefaultConfig(configFile);
        }

        Properties props = new Properties();
        // The file is read through a UTF-8 reader so its non-ASCII comments load correctly, since
        // Properties.load on a bare stream assumes ISO-8859-1.
        try (InputStreamReader reader = new InputStreamReader(Files.newInputStream(configFile), StandardCharsets.UTF_8)) {
            props.load(reader);
            // A bad number throws before its field is assigned, so that key and every later one
            // keep their previous values while earlier keys keep the new ones; the stack trace is
            // only printed.
            speechInterval = Integer.parseInt(props.getProperty("speech_interval", "30"));
            behaviourInterval = Integer.parseInt(props.getProperty("behaviour_interval", "50"));
            splitTime = props.getProperty("split_time", "00:00");
            splitDayMode = Integer.parseInt(props.getProperty("split_day_mode", "1"));
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private static void createDefaultConfig(Path configFile) {
        String defaultConfig = 
            "# 言论记录的间隔时间（分钟），超过此时间会多打一行 \"-\"\n" +
            "speech_interval=30\n\n" +
            "# 指令记录的间隔时间（分钟），超过此时间会多打一行 \"-\"\n" +
            "behaviour_interval=50\n\n" +
            "# 日志截断时间，格式 XX:XX (支持00:00或24:00)\n" +
            "split_time=00:00\n\n" +
            "# 截断日志时归属日期：1 取前一天，2 取后一天。若填00:00强制取后一天，24:00强制取前一天。\n" +
            "split_day_mode=1\n";
        try {
            Files.writeString(configFile, defaultConfig, StandardCharsets.UTF_8);
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    public static int getSpeechInterval() { return speechInterval; }
    public static int getBehaviourInterval() { return behaviourInterval; }
    public static String getSplitTime() { return splitTime; }
    public static int getSplitDayMode() { return splitDayMode; }
    
    public static int getSplitHour() {
        // 24:00 maps to midnight, the same boundary as 00:00; other values split on the colon, so
        // 04:30 gives hour 4 and minute 30, and a value that is not two numbers around a colon
        // throws when rotation reads it.
        if (splitTime.equals("24:00")) return 0;
        return Integer.parseInt(splitTime.split(":")[0]);
    }
    public static int getSplitMinute() {
        if (splitTime.equals("24:00")) return 0;
        return Integer.parseInt(splitTime.split(":")[1]);
    }
}
