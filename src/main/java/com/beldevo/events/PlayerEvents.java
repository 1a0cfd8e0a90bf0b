/*
 * Turns chat, command, join and leave activity into formatted lines for the three log writers. A
 * join stores its time and address in a map keyed by the player's UUID, and the matching leave
 * removes that entry and writes one online-time line with the session length and a classified
 * reason. Speech and command lines begin with a <yyyy-MM-dd-HH-mm> stamp, which LogWriter's merge
 * sorts on.
 */
package com.beldevo.events;

import com.beldevo.logger.LogManager;

import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.time.temporal.ChronoUnit;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.fabricmc.fabric.api.message.v1.ServerMessageEvents;
import net.fabricmc.fabric.api.networking.v1.ServerPlayConnectionEvents;
import net.minecraft.class_3222;

public class PlayerEvents {
    /**
     * A second join before a leave replaces the earlier session, so that session's start time is
     * lost.
     */
    private static final Map<UUID, PlayerSession> sessions = new ConcurrentHashMap<>();
    private static final DateTimeFormatter TIME_FORMAT = DateTimeFormatter.ofPattern("yyyy-MM-dd-HH-mm");
    private static final DateTimeFormatter EXACT_TIME_FORMAT = DateTimeFormatter.ofPattern("yyyy-MM-dd-HH-mm-ss");

    private static class PlayerSession {
        LocalDateTime joinTime;
        String ip;
        public PlayerSession(LocalDateTime joinTime, String ip) { 
            this.joinTime = joinTime; 
            this.ip = ip;
        }
    }

    public static void register() {
        // register hooks only chat messages and joins; command and leave text comes in through the
        // public methods below.
        ServerMessageEvents.CHAT_MESSAGE.register((message, sender, params) -> onPlayerChat(sender, message.method_46291().getString()));
        ServerPlayConnectionEvents.JOIN.register((handler, sender, server) -> onPlayerJoin(handler.field_14140));
    }

    public static void onPlayerChat(class_3222 player, String message) {
        String timeStr = LocalDateTime.now().format(TIME_FORMAT);
        String log = String.format("<%s>[%s]：%s", timeStr, player.method_5477().getString(), message);
        LogManager.speechLogger.writeLog(log, System.currentTimeMillis());
    }

    public static void onPlayerCommand(class_3222 player, String command) {
        String timeStr = LocalDateTime.now().format(TIME_FORMAT);
        String log = String.format("<%s>[%s]/%s", timeStr, player.method_5477().getString(), command);
        // Every command goes to the behaviour log first with its untrimmed text, then speech-like
        // commands are copied into the speech log with the same minute stamp.
        LogManager.behaviourLogger.writeLog(log, System.currentTimeMillis());

        String cmd = command.trim();
        // The prefixes include the trailing space, so a bare "say" with no text adds no speech
        // line.
        if (cmd.startsWith("say ")) {
            String msg = cmd.substring(4);
            logSpeechBroadcast(player.method_5477().getString(), msg, timeStr);
        } else if (cmd.startsWith("tell ") || cmd.startsWith("msg ") || cmd.startsWith("w ")) {
            // A limit of 3 keeps the message whole: "tell X hello there" splits into tell, X and
            // "hello there", and only the third part is logged, while "tell X" gives two parts and
            // adds nothing.
            String[] parts = cmd.split(" ", 3);
            if (parts.length >= 3) {
                logSpeechPrivacy(player.method_5477().getString(), parts[2], timeStr);
            }
        } else if (cmd.startsWith("me ")) {
            String msg = cmd.substring(3);
            logSpeechBroadcast(player.method_5477().getString(), msg, timeStr);
        } else if (cmd.startsWith("teammsg ") || cmd.startsWith("tm ")) {
            String[] parts = cmd.split(" ", 2);
            if (parts.length >= 2) {
                logSpeechPrivacy(player.method_5477().getString(), "[团队]" + parts[1], timeStr);
            }
        }
    }

    private static void logSpeechPrivacy(String playerName, String msg, String timeStr) {
        String log = String.format("<%s>[%s]：[隐私性]%s", timeStr, playerName, msg);
        LogManager.speechLogger.writeLog(log, System.currentTimeMillis());
    }

    private static void logSpeechBroadcast(String playerName, String msg, String timeStr) {
        String log = String.format("<%s>[%s]：%s", timeStr, playerName, msg);
        LogManager.speechLogger.writeLog(log, System.currentTimeMillis());
    }

    public static void onPlayerJoin(class_3222 player) {
        // A null address becomes "unknown", and a leading slash is stripped so the stored text
        // starts at the address itself.
        String ip = player.method_14209();
        if (ip == null) ip = "unknown";
        // 去掉地址开头的 "/" 前缀
        if (ip.startsWith("/")) {
            ip = ip.substring(1);
        }
        
        sessions.put(player.method_5667(), new PlayerSession(LocalDateTime.now(), ip));
    }

    public static void onPlayerLeave(class_3222 player, String reasonStr) {
        // Removing the entry ends the session; a leave with no recorded join writes nothing.
        PlayerSession session = sessions.remove(player.method_5667());
        if (session == null) return;

        LocalDateTime leaveTime = LocalDateTime.now();
        String lowerReason = reasonStr.toLowerCase();
        String parsedReason;

        // The checks run in order on substrings of the lowercased reason, so a reason containing
        // both "disconnect" and "timed out" counts as a quit; a reason that matches none is kept
        // verbatim in brackets.
        if (lowerReason.contains("disconnect") || lowerReason.contains("quitting") || lowerReason.contains("quit") || lowerReason.contains("断开")) {
            parsedReason = "[主动退出]";
        } else if (lowerReason.contains("connection reset") || lowerReason.contains("rst") || lowerReason.contains("forcibly closed") || lowerReason.contains("终止") || lowerReason.contains("重置")) {
            parsedReason = "[被主动终止]";
        } else if (lowerReason.contains("timed out") || lowerReason.contains("timeout") || lowerReason.contains("超时")) {
            parsedReason = "[连接超时]";
        } else {
            parsedReason = "[" + reasonStr + "]";
        }

        // Whole seconds between join and leave; for example, 3725 formats as 1h2m5s.
        long seconds = ChronoUnit.SECONDS.between(session.joinTime, leaveTime);
        String duration = formatDuration(seconds);

        // These lines have no leading <stamp>, and the online-time writer never rotates, so they
        // are never merge-sorted.
        String log = String.format("[%s]<%s>[%s]～<%s>[%s]%s",
                player.method_5477().getString(),
                session.joinTime.format(EXACT_TIME_FORMAT),
                session.ip,
                leaveTime.format(EXACT_TIME_FORMAT),
                duration,
                parsedReason);

        LogManager.onlinetimeLogger.writeLog(log, System.currentTimeMillis());
    }

    private static String formatDuration(long totalSeconds) {
        // Units equal to zero are left out, so 90061 seconds gives 1d1h1m1s and 3600 gives 1h.
        // Zero is special-cased to 0s because every unit would be skipped, and a negative span
        // yields an empty string.
        if (totalSeconds == 0) return "0s";
        long d = totalSeconds / 86400; totalSeconds %= 86400;
        long h = totalSeconds / 3600; totalSeconds %= 3600;
        long m = totalSeconds / 60; totalSeconds %= 60;
        long s = totalSeconds;

        StringBuilder sb = new StringBuilder();
        if (d > 0) sb.append(d).append("d");
        if (h > 0) sb.append(h).append("h");
        if (m > 0) sb.append(m).append("m");
        if (s > 0) sb.append(s).append("s");
        return sb.toString();
    }
}
