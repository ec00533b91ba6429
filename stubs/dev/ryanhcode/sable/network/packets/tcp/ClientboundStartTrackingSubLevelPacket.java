// Stand-in for Sable's start tracking packet (not served): the client starts showing the sublevel of a plot.
package dev.ryanhcode.sable.network.packets.tcp;

import dev.ryanhcode.sable.api.sublevel.SubLevelContainer;

import foundry.veil.api.network.handler.PacketContext;

import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.ChunkPos;

public record ClientboundStartTrackingSubLevelPacket(long plotCoordinate) implements CustomPacketPayload {
    public static final Type<ClientboundStartTrackingSubLevelPacket> TYPE =
            new Type<>(ResourceLocation.fromNamespaceAndPath("sable", "start_tracking_sub_level"));

    @Override
    public Type<ClientboundStartTrackingSubLevelPacket> type() {
        return TYPE;
    }

    public void handle(PacketContext context) {
        SubLevelContainer.getContainer(context.level())
                .startTracking(ChunkPos.getX(this.plotCoordinate), ChunkPos.getZ(this.plotCoordinate));
    }
}
