/*
 * Client-only setup: when client setup runs, it registers the delayed camera reset tick handler
 * and logs whether the replay and aeronautics mods are loaded.
 */
package dev.beltaro.client;

import dev.beltaro.BeltaRo;
import dev.beltaro.bridge.ReplayDelayedCameraResetBridge;

import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.fml.event.lifecycle.FMLClientSetupEvent;
import net.neoforged.neoforge.common.NeoForge;

@EventBusSubscriber(modid = BeltaRo.MOD_ID, value = Dist.CLIENT)
public final class BeltaRoClient {
    private BeltaRoClient() {
    }

    @SubscribeEvent
    public static void onClientSetup(FMLClientSetupEvent event) {
        // Client setup is a mod-bus event, but ticks are posted on NeoForge.EVENT_BUS, so the tick
        // listener is added there by hand.
        NeoForge.EVENT_BUS.addListener(ReplayDelayedCameraResetBridge::onClientTick);
        BeltaRo.LOGGER.debug(
            "Client bridge ready. replaymod={}, aeronautics={}",
            BeltaRo.isReplayModLoaded(),
            BeltaRo.isAeronauticsLoaded()
        );
    }
}
