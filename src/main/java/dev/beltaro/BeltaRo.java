/*
 * Serves as the NeoForge mod entry point: the constructor registers the client config spec and
 * logs whether a replay mod and an Aeronautics/Sable mod are present. The bridge classes call the
 * two public static checks before doing any capture work, and both checks go through the same
 * ModList lookup.
 */
package dev.beltaro;

import com.mojang.logging.LogUtils;

import net.neoforged.fml.ModContainer;
import net.neoforged.fml.ModList;
import net.neoforged.fml.common.Mod;
import net.neoforged.fml.config.ModConfig;

import org.slf4j.Logger;

@Mod(BeltaRo.MOD_ID)
public final class BeltaRo {
    public static final String MOD_ID = "aeronautics_replay";
    public static final String DISPLAY_NAME = "Aeronautics Replay";

    public static final Logger LOGGER = LogUtils.getLogger();

    public BeltaRo(ModContainer container) {
        container.registerConfig(ModConfig.Type.CLIENT, BeltaRoConfig.SPEC);
        LOGGER.info(
                "{} loaded. replaymod={}, aeronautics={}",
                DISPLAY_NAME,
                isModLoaded("replaymod") || isModLoaded("reforgedreplaymod"),
                isAeronauticsLoaded()
        );
    }

    public static boolean isAeronauticsLoaded() {
        return isModLoaded("aeronautics") || isModLoaded("vs_aeronautics") || isModLoaded("sable");
    }

    public static boolean isReplayModLoaded() {
        return isModLoaded("replaymod") || isModLoaded("reforgedreplaymod");
    }

    /**
     * Asks ModList on every call; nothing is cached here.
     */
    private static boolean isModLoaded(String modId) {
        return ModList.get().isLoaded(modId);
    }
}
