// Stand-in for Veil's PacketContext (not served): where a packet is handled.
package foundry.veil.api.network.handler;

import net.minecraft.world.level.Level;

public interface PacketContext {
    Level level();
}
