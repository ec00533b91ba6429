// Stand-in for NeoForge's ModConfigSpec (not served): int values by dotted path, defined in a range,
// which set() changes as the config file would (a value out of range falls back to the default).
package net.neoforged.neoforge.common;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ModConfigSpec {
    private final Map<String, IntValue> values;

    private ModConfigSpec(Map<String, IntValue> values) {
        this.values = Map.copyOf(values);
    }

    public void set(String path, int value) {
        this.values.get(path).set(value);
    }

    public int getInt(String path) {
        return this.values.get(path).get();
    }

    public static class Builder {
        private final List<String> path = new ArrayList<>();
        private final Map<String, IntValue> values = new HashMap<>();

        public Builder push(String name) {
            this.path.add(name);
            return this;
        }

        public Builder pop() {
            this.path.remove(this.path.size() - 1);
            return this;
        }

        /**
         * The comment lines are dropped in this stub. NeoForge keeps them and writes them into the
         * config file above the next value defined.
         */
        public Builder comment(String... lines) {
            return this;
        }

        public IntValue defineInRange(String name, int defaultValue, int min, int max) {
            List<String> full = new ArrayList<>(this.path);
            full.add(name);
            IntValue value = new IntValue(defaultValue, min, max);
            this.values.put(String.join(".", full), value);
            return value;
        }

        public ModConfigSpec build() {
            return new ModConfigSpec(this.values);
        }
    }

    public static class IntValue {
        private final int defaultValue;
        private final int min;
        private final int max;
        private int value;

        private IntValue(int defaultValue, int min, int max) {
            this.defaultValue = defaultValue;
            this.min = min;
            this.max = max;
            this.value = defaultValue;
        }

        public Integer get() {
            return this.value;
        }

        private void set(int value) {
            this.value = value < this.min || value > this.max ? this.defaultValue : value;
        }
    }
}
