// Stand-in for Minecraft's ClientboundPlayerPositionPacket (not served): the server moves the player.
package net.minecraft.network.protocol.game;

import net.minecraft.network.protocol.Packet;

/**
 * Coordinates only; Minecraft's packet also carries rotation and teleport id.
 */
public class ClientboundPlayerPositionPacket implements Packet<Object> {
    private final double x;
    private final double y;
    private final double z;

    public ClientboundPlayerPositionPacket(double x, double y, double z) {
        this.x = x;
        this.y = y;
        this.z = z;
    }

    public double getX() {
        return this.x;
    }

    public double getY() {
        return this.y;
    }

    public double getZ() {
        return this.z;
    }
}
