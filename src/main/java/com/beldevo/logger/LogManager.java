/*
 * Builds the three shared writers under a BeldeVo folder. The speech and command logs rotate and
 * get gap markers; the online-time log only appends. The fields stay null until init runs, and
 * init reads the intervals once.
 */
package com.beldevo.logger;

import com.beldevo.config.ModConfig;

import java.nio.file.Path;
import java.nio.file.Paths;

public class LogManager {
    public static LogWriter speechLogger;
    public static LogWriter behaviourLogger;
    public static LogWriter onlinetimeLogger;

    public static void init() {
        Path root = Paths.get("BeldeVo");
        speechLogger = new LogWriter(root.resolve("Speech"), "s", true, ModConfig.getSpeechInterval());
        behaviourLogger = new LogWriter(root.resolve("behaviour"), "b", true, ModConfig.getBehaviourInterval());
        onlinetimeLogger = new LogWriter(root.resolve("onlinetime"), "o", false, 0);
    }
}
