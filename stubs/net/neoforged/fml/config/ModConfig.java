// Stand-in for FML's ModConfig (not served): the kinds of config a mod registers.
package net.neoforged.fml.config;

public class ModConfig {
    public enum Type {
        /**
         * Only CLIENT exists here; FML also defines COMMON and SERVER.
         */
        CLIENT
    }
}
