// Stand-in for Simulated's rope stopped packet (not served): removes a rope strand on the client.
package dev.simulated_team.simulated.network.packets.rope;

import java.util.UUID;

import dev.simulated_team.simulated.content.blocks.rope.strand.client.ClientLevelRopeManager;

import foundry.veil.api.network.handler.ClientPacketContext;

import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;

public record ClientboundRopeStoppedPacket(UUID rope) implements CustomPacketPayload {
    public static final Type<ClientboundRopeStoppedPacket> TYPE =
            new Type<>(ResourceLocation.fromNamespaceAndPath("simulated", "rope_stopped"));

    @Override
    public Type<ClientboundRopeStoppedPacket> type() {
        return TYPE;
    }

    public void handle(ClientPacketContext context) {
        ClientLevelRopeManager.getOrCreate(context.level()).removeStrand(this.rope);
    }
}
