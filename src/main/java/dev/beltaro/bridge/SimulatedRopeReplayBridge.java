/*
 * Claims "simulated" rope_data and rope_stopped payloads during replay playback and runs their
 * handle(ClientPacketContext) by reflection on the client thread, passing a proxy context built on
 * the current level. Also provides clearClientRopes, which the Sable bridge calls when sub-level
 * tracking starts, to empty the client rope manager's strand map in place.
 */
package dev.beltaro.bridge;

import dev.beltaro.BeltaRo;

import java.lang.reflect.Field;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.Map;

import net.minecraft.client.Minecraft;
import net.minecraft.network.protocol.common.ClientboundCustomPayloadPacket;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.Level;

public final class SimulatedRopeReplayBridge {
    /**
     * One-shot flags: one picks the first-intercept log message, the other limits the
     * clear-failure warning to one.
     */
    private static boolean loggedFirstIntercept;
    private static boolean loggedClearFailure;

    private SimulatedRopeReplayBridge() {
    }

    /**
     * Returns false for packets that are not custom payloads or are not one of the two rope paths;
     * a matching payload seen with a null level is claimed and dropped without a warning.
     */
    public static boolean interceptReplayPacket(Object packet) {
        if (!(packet instanceof ClientboundCustomPayloadPacket customPayloadPacket)) {
            return false;
        }

        var payload = customPayloadPacket.payload();
        ResourceLocation id = payload.type().id();
        if (!isSimulatedRopePayload(id)) {
            return false;
        }

        Minecraft minecraft = Minecraft.getInstance();
        Level level = minecraft.level;
        if (level == null) {
            return true;
        }

        if (!loggedFirstIntercept) {
            loggedFirstIntercept = true;
            BeltaRo.LOGGER.debug(
                    "Replay playback bridge intercepted first Simulated rope payload: {} ({})",
                    id,
                    payload.getClass().getName()
            );
        } else {
            BeltaRo.LOGGER.debug(
                    "Replay playback bridge intercepted Simulated rope payload: {} ({})",
                    id,
                    payload.getClass().getName()
            );
        }

        if (minecraft.isSameThread()) {
            invokeHandleSafely(payload, level);
        } else {
            // The level is read again when the task runs; if it has become null, the payload is
            // dropped without a message.
            minecraft.execute(() -> {
                Level currentLevel = minecraft.level;
                if (currentLevel != null) {
                    invokeHandleSafely(payload, currentLevel);
                }
            });
        }

        return true;
    }

    /**
     * Gets the manager from the static getOrCreate, reads its private ropeStrands field and clears
     * it only when it is a non-empty Map. A missing manager class means nothing is done; any other
     * failure is warned about once per session.
     */
    public static void clearClientRopes(Level level, String reason) {
        try {
            Class<?> managerClass = Class.forName("dev.simulated_team.simulated.content.blocks.rope.strand.client.ClientLevelRopeManager");
            Method getOrCreate = managerClass.getMethod("getOrCreate", Level.class);
            Object manager = getOrCreate.invoke(null, level);
            if (manager == null) {
                return;
            }

            Field ropeStrands = managerClass.getDeclaredField("ropeStrands");
            ropeStrands.setAccessible(true);
            Object value = ropeStrands.get(manager);
            if (!(value instanceof Map<?, ?> map) || map.isEmpty()) {
                return;
            }

            int size = map.size();
            map.clear();
            BeltaRo.LOGGER.debug(
                    "Replay playback bridge cleared {} Simulated rope strands ({})",
                    size,
                    reason
            );
        } catch (ClassNotFoundException ignored) {
        } catch (ReflectiveOperationException | RuntimeException exception) {
            if (!loggedClearFailure) {
                loggedClearFailure = true;
                BeltaRo.LOGGER.warn(
                        "Replay playback bridge could not clear Simulated rope strands.",
                        exception
                );
            }
        }
    }

    /**
     * Exact match on the namespace and on either of the two paths.
     */
    private static boolean isSimulatedRopePayload(ResourceLocation id) {
        if (!"simulated".equals(id.getNamespace())) {
            return false;
        }
        return "rope_data".equals(id.getPath()) || "rope_stopped".equals(id.getPath());
    }

    /**
     * The boolean from invokeHandle is ignored; only a RuntimeException escaping the reflection
     * wrapper is logged here.
     */
    private static void invokeHandleSafely(CustomPacketPayload payload, Level level) {
        try {
            invokeHandle(payload, level);
        } catch (RuntimeException exception) {
            BeltaRo.LOGGER.warn(
                    "Replay playback bridge failed while dispatching Simulated rope payload {}",
                    payload.getClass().getName(),
                    exception
            );
        }
    }

    /**
     * Uses ClientPacketContext, not the PacketContext used by the Sable bridge; true only when
     * handle returns normally.
     */
    private static boolean invokeHandle(Object payload, Level level) {
        try {
            Class<?> contextClass = Class.forName("foundry.veil.api.network.handler.ClientPacketContext");
            Object context = Proxy.newProxyInstance(
                    contextClass.getClassLoader(),
                    new Class<?>[]{contextClass},
                    new ReplayClientPacketContext(level)
            );

            Method handle = payload.getClass().getMethod("handle", contextClass);
            handle.invoke(payload, context);
            return true;
        } catch (NoSuchMethodException exception) {
            return false;
        } catch (InvocationTargetException exception) {
            BeltaRo.LOGGER.warn(
                    "Simulated rope handle(ClientPacketContext) threw for {}",
                    payload.getClass().getName(),
                    exception.getCause()
            );
            return false;
        } catch (ReflectiveOperationException | RuntimeException ignored) {
            return false;
        }
    }

    /**
     * Zero-like return for proxy methods that are not handled: false, '\0', null for void and
     * references, boxed 0 otherwise.
     */
    private static Object defaultValue(Class<?> returnType) {
        if (!returnType.isPrimitive()) {
            return null;
        }

        if (returnType == boolean.class) {
            return false;
        }
        if (returnType == void.class) {
            return null;
        }
        if (returnType == char.class) {
            return (char) 0;
        }
        return 0;
    }

    /**
     * Same contract as the Sable bridge's context handler: level, player and task scheduling are
     * answered, Object methods use identity, and all other methods return defaultValue.
     */
    private record ReplayClientPacketContext(Level level) implements InvocationHandler {
        @Override
        public Object invoke(Object proxy, Method method, Object[] args) {
            return switch (method.getName()) {
                case "level" -> this.level;
                case "player" -> Minecraft.getInstance().player;
                case "execute", "queue", "enqueueWork" -> {
                    if (args != null && args.length > 0 && args[0] instanceof Runnable runnable) {
                        Minecraft minecraft = Minecraft.getInstance();
                        if (minecraft.isSameThread()) {
                            runnable.run();
                        } else {
                            minecraft.execute(runnable);
                        }
                    }
                    yield null;
                }
                case "toString" -> "BeltaRoClientPacketContext";
                case "hashCode" -> System.identityHashCode(proxy);
                case "equals" -> proxy == (args == null ? null : args[0]);
                default -> defaultValue(method.getReturnType());
            };
        }
    }
}
