// Stand-in for Minecraft's ClientboundCustomPayloadPacket (not served): a mod's payload sent to the client.
package net.minecraft.network.protocol.common;

import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.PacketType;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;

public record ClientboundCustomPayloadPacket(CustomPacketPayload payload) implements Packet<Object> {
    public PacketType<ClientboundCustomPayloadPacket> type() {
        return new PacketType<>(ResourceLocation.fromNamespaceAndPath("minecraft", "custom_payload"));
    }
}
