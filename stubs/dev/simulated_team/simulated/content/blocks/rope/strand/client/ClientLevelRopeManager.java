// Stand-in for Simulated's client rope manager (not served): the rope strands a level shows, by rope id.
package dev.simulated_team.simulated.content.blocks.rope.strand.client;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;
import java.util.WeakHashMap;

import net.minecraft.world.level.Level;

public class ClientLevelRopeManager {
    private static final Map<Level, ClientLevelRopeManager> MANAGERS = new WeakHashMap<>();

    private final Map<UUID, Integer> ropeStrands = new HashMap<>();

    public static synchronized ClientLevelRopeManager getOrCreate(Level level) {
        return MANAGERS.computeIfAbsent(level, ignored -> new ClientLevelRopeManager());
    }

    // The number of points of each strand.
    public Map<UUID, Integer> getRopeStrands() {
        return Map.copyOf(this.ropeStrands);
    }

    public void updateStrand(UUID rope, int points) {
        this.ropeStrands.put(rope, points);
    }

    public void removeStrand(UUID rope) {
        this.ropeStrands.remove(rope);
    }
}
