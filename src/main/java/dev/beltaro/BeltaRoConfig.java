/*
 * Builds a client config spec with one integer setting under a recording section.
 * snapshotIntervalTicks exposes that setting, and the capture code reads it on each snapshot
 * packet.
 */
package dev.beltaro;

import net.neoforged.neoforge.common.ModConfigSpec;

public final class BeltaRoConfig {
    public static final ModConfigSpec SPEC;

    private static final ModConfigSpec.IntValue SNAPSHOT_INTERVAL_TICKS;

    static {
        ModConfigSpec.Builder builder = new ModConfigSpec.Builder();
        builder.push("recording");
        // Default 1, accepted range 1 to 200 inclusive.
        SNAPSHOT_INTERVAL_TICKS = builder
                .comment(
                        "Controls how often Sable snapshot packets are saved into ReplayMod recordings.",
                        "The value is measured in snapshot ticks: 1 records every snapshot, 20 records roughly once per second when snapshots arrive every game tick.",
                        "Only movement snapshots are rate-limited. Initialization packets are always recorded.",
                        "Higher values reduce replay size, but sublevels may take longer to realign."
                )
                .defineInRange("snapshotIntervalTicks", 1, 1, 200);
        builder.pop();
        SPEC = builder.build();
    }

    private BeltaRoConfig() {
    }

    public static int snapshotIntervalTicks() {
        // Clamps to at least 1 so callers can use the result as a modulus without a zero divisor.
        return Math.max(1, SNAPSHOT_INTERVAL_TICKS.get());
    }
}
