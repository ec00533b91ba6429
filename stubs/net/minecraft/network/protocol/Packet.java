// Stand-in for Minecraft's Packet (not served): a packet handled by a listener of type T.
package net.minecraft.network.protocol;

public interface Packet<T> {
}
