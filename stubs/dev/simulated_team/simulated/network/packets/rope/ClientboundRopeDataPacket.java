// Stand-in for Simulated's rope data packet (not served): adds or updates a rope strand on the client.
package dev.simulated_team.simulated.network.packets.rope;

import java.util.UUID;

import dev.simulated_team.simulated.content.blocks.rope.strand.client.ClientLevelRopeManager;

import foundry.veil.api.network.handler.ClientPacketContext;

import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;

public record ClientboundRopeDataPacket(UUID rope, int points) implements CustomPacketPayload {
    public static final Type<ClientboundRopeDataPacket> TYPE =
            new Type<>(ResourceLocation.fromNamespaceAndPath("simulated", "rope_data"));

    @Override
    public Type<ClientboundRopeDataPacket> type() {
        return TYPE;
    }

    public void handle(ClientPacketContext context) {
        ClientLevelRopeManager.getOrCreate(context.level()).updateStrand(this.rope, this.points);
    }
}
