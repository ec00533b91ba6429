// Stand-in for Sable's AddressedSableUDPPacket (not served): a payload read from Sable's UDP channel.
package dev.ryanhcode.sable.network.udp;

import net.minecraft.network.protocol.common.custom.CustomPacketPayload;

public record AddressedSableUDPPacket(CustomPacketPayload packet) {
}
