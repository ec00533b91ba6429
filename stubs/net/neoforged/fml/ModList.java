// Stand-in for FML's ModList (not served): the ids of the loaded mods, which the loader marks.
package net.neoforged.fml;

import java.util.Set;

public class ModList {
    private static final ModList INSTANCE = new ModList();

    private Set<String> loaded = Set.of();

    public static ModList get() {
        return INSTANCE;
    }

    public void setLoaded(Set<String> modIds) {
        this.loaded = Set.copyOf(modIds);
    }

    public boolean isLoaded(String modId) {
        return this.loaded.contains(modId);
    }
}
