// Stand-in for Minecraft's AbstractClientPlayer (not served): a player as the client sees it.
package net.minecraft.client.player;

import net.minecraft.world.entity.Entity;

public class AbstractClientPlayer extends Entity {
}
