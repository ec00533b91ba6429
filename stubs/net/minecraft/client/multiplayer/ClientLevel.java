// Stand-in for Minecraft's ClientLevel (not served): the level the client shows.
package net.minecraft.client.multiplayer;

import java.util.List;

import net.minecraft.client.player.AbstractClientPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.Level;

public class ClientLevel extends Level {
    public List<AbstractClientPlayer> players() {
        return this.entities.stream()
                .filter(AbstractClientPlayer.class::isInstance)
                .map(AbstractClientPlayer.class::cast)
                .toList();
    }

    public Iterable<Entity> entitiesForRendering() {
        // Returns a snapshot copy, unlike Minecraft's live iterable over entities.
        return List.copyOf(this.entities);
    }
}
