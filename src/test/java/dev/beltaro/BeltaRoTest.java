/*
 * Checks that loading with replaymod and sable registers BeltaRoConfig.SPEC as the container's
 * client config, with recording.snapshotIntervalTicks reading 1.
 */
package dev.beltaro;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertSame;

import host.Loader;

import net.neoforged.fml.config.ModConfig;

import org.junit.jupiter.api.Test;

class BeltaRoTest {
    @Test
    void loadingRegistersTheClientConfig() throws Exception {
        Loader loader = Loader.load("replaymod", "sable");

        assertSame(BeltaRoConfig.SPEC, loader.container.getConfig(ModConfig.Type.CLIENT));
        assertEquals(1, BeltaRoConfig.SPEC.getInt("recording.snapshotIntervalTicks"));
    }
}
