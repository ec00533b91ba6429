// Stand-in for Sable's snapshot packet (not served): the poses of tracked sublevels at one tick.
package dev.ryanhcode.sable.network.packets;

import java.util.List;

import dev.ryanhcode.sable.api.sublevel.SubLevel;
import dev.ryanhcode.sable.api.sublevel.SubLevelContainer;

import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.Level;

public record ClientboundSableSnapshotDualPacket(List<Entry> entries) implements CustomPacketPayload {
    public static final Type<ClientboundSableSnapshotDualPacket> TYPE =
            new Type<>(ResourceLocation.fromNamespaceAndPath("sable", "snapshot_packet"));

    @Override
    public Type<ClientboundSableSnapshotDualPacket> type() {
        return TYPE;
    }

    public void handleClient(Level level) {
        SubLevelContainer container = SubLevelContainer.getContainer(level);
        for (Entry entry : this.entries) {
            SubLevel subLevel = container.getSubLevel(ChunkPos.getX(entry.plotCoordinate()), ChunkPos.getZ(entry.plotCoordinate()));
            if (subLevel != null) {
                subLevel.setPose(entry.x(), entry.y(), entry.z(), entry.yaw());
            }
        }
    }

    public record Entry(long plotCoordinate, double x, double y, double z, float yaw) {
    }
}
