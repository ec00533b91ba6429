// Stand-in for NeoForge's mod loader and client loop (not served): marks the given mod ids loaded, constructs the
// @Mod class with a ModContainer, registers the @EventBusSubscriber classes on a mod bus, posts FMLClientSetupEvent,
// and then ticks the client: queued Minecraft.execute work, then ClientTickEvent.Post on NeoForge.EVENT_BUS.
package host;

import java.io.IOException;
import java.io.InputStream;
import java.net.URISyntaxException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.stream.Stream;

import org.objectweb.asm.AnnotationVisitor;
import org.objectweb.asm.ClassReader;
import org.objectweb.asm.ClassVisitor;
import org.objectweb.asm.Opcodes;

import net.minecraft.client.Minecraft;
import net.neoforged.bus.api.BusBuilder;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.fml.ModContainer;
import net.neoforged.fml.ModList;
import net.neoforged.fml.event.lifecycle.FMLClientSetupEvent;
import net.neoforged.neoforge.client.event.ClientTickEvent;
import net.neoforged.neoforge.common.NeoForge;

public final class Loader {
    private static final String MOD = "Lnet/neoforged/fml/common/Mod;";
    private static final String SUBSCRIBER = "Lnet/neoforged/fml/common/EventBusSubscriber;";

    public final ModContainer container = new ModContainer();
    private final IEventBus modBus = BusBuilder.builder().build();

    private Loader() {
    }

    public static Loader load(String... modIds) throws Exception {
        ModList.get().setLoaded(Set.of(modIds));
        Loader loader = new Loader();
        List<String[]> annotated = scanModClasses();
        for (String[] found : annotated) {
            if (MOD.equals(found[1])) {
                // Only a public constructor that takes just a ModContainer is used here, and any
                // other constructor throws NoSuchMethodException. NeoForge also accepts mod
                // constructors that take other injected values, such as the mod's IEventBus or the
                // Dist.
                Class.forName(found[0]).getConstructor(ModContainer.class).newInstance(loader.container);
            }
        }
        for (String[] found : annotated) {
            if (SUBSCRIBER.equals(found[1])) {
                loader.modBus.register(Class.forName(found[0]));
            }
        }
        loader.modBus.post(new FMLClientSetupEvent());
        return loader;
    }

    public void tick() {
        Minecraft.getInstance().runAllTasks();
        NeoForge.EVENT_BUS.post(new ClientTickEvent.Post());
    }

    // Reads the classes beside META-INF/neoforge.mods.toml, as FML scans a mod, without loading them: {class, annotation}.
    private static List<String[]> scanModClasses() throws IOException, URISyntaxException {
        Path root = Path.of(ClassLoader.getSystemResource("META-INF/neoforge.mods.toml").toURI()).getParent().getParent();
        List<String[]> annotated = new ArrayList<>();
        try (Stream<Path> files = Files.walk(root)) {
            for (Path file : files.filter(path -> path.toString().endsWith(".class")).toList()) {
                try (InputStream bytes = Files.newInputStream(file)) {
                    ClassReader reader = new ClassReader(bytes);
                    reader.accept(new ClassVisitor(Opcodes.ASM9) {
                        @Override
                        public AnnotationVisitor visitAnnotation(String descriptor, boolean visible) {
                            annotated.add(new String[]{reader.getClassName().replace('/', '.'), descriptor});
                            return null;
                        }
                    }, ClassReader.SKIP_CODE);
                }
            }
        }
        return annotated;
    }
}
