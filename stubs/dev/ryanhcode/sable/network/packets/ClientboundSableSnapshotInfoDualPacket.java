// Stand-in for Sable's snapshot info packet (not served): the game tick the following snapshots belong to.
package dev.ryanhcode.sable.network.packets;

import dev.ryanhcode.sable.api.sublevel.SubLevelContainer;

import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.Level;

public record ClientboundSableSnapshotInfoDualPacket(long gameTick) implements CustomPacketPayload {
    public static final Type<ClientboundSableSnapshotInfoDualPacket> TYPE =
            new Type<>(ResourceLocation.fromNamespaceAndPath("sable", "snapshot_info_packet"));

    @Override
    public Type<ClientboundSableSnapshotInfoDualPacket> type() {
        return TYPE;
    }

    public void handleClient(Level level) {
        SubLevelContainer.getContainer(level).setSnapshotTick(this.gameTick);
    }
}
