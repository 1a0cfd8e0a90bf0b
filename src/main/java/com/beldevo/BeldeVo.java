/*
 * Server-only entry point: it loads the properties file, then builds the log writers from it, then
 * hooks player events, because each step needs the one before it.
 */
package com.beldevo;

import com.beldevo.config.ModConfig;
import com.beldevo.events.PlayerEvents;
import com.beldevo.logger.LogManager;

import net.fabricmc.api.DedicatedServerModInitializer;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class BeldeVo implements DedicatedServerModInitializer {
    public static final Logger LOGGER = LoggerFactory.getLogger("BeldeVo");

    @Override
    public void onInitializeServer() {
        LOGGER.info("Initializing BeldeVo...");
        ModConfig.loadConfig();
        LogManager.init();
        PlayerEvents.register();
    }
}
