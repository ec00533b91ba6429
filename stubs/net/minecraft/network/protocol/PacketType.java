// Stand-in for Minecraft's PacketType (not served): the id of a kind of packet, such as minecraft:custom_payload.
package net.minecraft.network.protocol;

import net.minecraft.resources.ResourceLocation;

public record PacketType<T extends Packet<?>>(ResourceLocation id) {
}
