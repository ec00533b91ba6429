// Stand-in for Sable's SubLevelContainer (not served): the sublevels a level tracks, by plot, and the latest snapshot tick.
package dev.ryanhcode.sable.api.sublevel;

import java.util.HashMap;
import java.util.Map;
import java.util.WeakHashMap;

import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.Level;

public class SubLevelContainer {
    private static final Map<Level, SubLevelContainer> CONTAINERS = new WeakHashMap<>();

    private final Map<Long, SubLevel> subLevels = new HashMap<>();
    private long snapshotTick = -1;

    public static synchronized SubLevelContainer getContainer(Level level) {
        return CONTAINERS.computeIfAbsent(level, ignored -> new SubLevelContainer());
    }

    public SubLevel getSubLevel(int x, int z) {
        return this.subLevels.get(ChunkPos.asLong(x, z));
    }

    public void startTracking(int x, int z) {
        this.subLevels.put(ChunkPos.asLong(x, z), new SubLevel());
    }

    public long getSnapshotTick() {
        return this.snapshotTick;
    }

    public void setSnapshotTick(long snapshotTick) {
        this.snapshotTick = snapshotTick;
    }
}
