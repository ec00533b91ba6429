/*
 * Claims client-bound custom payload packets in the "sable" namespace during replay playback and
 * runs their handlers by reflection on the client thread, instead of leaving them to normal
 * handling. A start_tracking_sub_level payload records its plot in TRACKED_PLOTS, clears rope
 * strands through SimulatedRopeReplayBridge and then replays queued payloads. A snapshot_packet
 * whose plots have no render data yet is parked in PENDING_PACKETS until a later start_tracking
 * flush. Handlers are reached through handleClient(Level) or handle(PacketContext), the latter
 * with a proxy context built on the current level. The queue and the set are touched only from
 * dispatch, which always runs on the client thread.
 */
package dev.beltaro.bridge;

import dev.beltaro.BeltaRo;

import java.lang.reflect.Field;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.ArrayDeque;
import java.util.HashSet;
import java.util.List;
import java.util.Queue;
import java.util.Set;

import net.minecraft.client.Minecraft;
import net.minecraft.network.protocol.common.ClientboundCustomPayloadPacket;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.Level;

public final class SableReplayPlaybackBridge {
    /**
     * Upper bound on deferred payloads; once the queue holds this many, each further deferral is
     * dropped with a warning.
     */
    private static final int MAX_PENDING_PACKETS = 4096;

    /**
     * First-in, first-out, so flushPending replays deferred payloads in arrival order.
     */
    private static final Queue<PendingSablePayload> PENDING_PACKETS = new ArrayDeque<>();
    /**
     * Plot coordinates packed as ChunkPos longs; added in rememberTrackedPlot and used when a
     * snapshot carries no readable entries.
     */
    private static final Set<Long> TRACKED_PLOTS = new HashSet<>();

    /**
     * One-shot flags that switch the first-intercept message and the missing-level warning to log
     * once.
     */
    private static boolean loggedFirstIntercept;
    private static boolean loggedMissingLevel;

    private SableReplayPlaybackBridge() {
    }

    /**
     * Returns false for anything that is not a custom payload packet or not in the "sable"
     * namespace, so other handling goes on; every "sable" payload returns true, even when it is
     * dropped.
     */
    public static boolean interceptReplayPacket(Object packet) {
        if (!(packet instanceof ClientboundCustomPayloadPacket customPayloadPacket)) {
            return false;
        }

        var payload = customPayloadPacket.payload();
        ResourceLocation id = payload.type().id();
        if (!"sable".equals(id.getNamespace())) {
            return false;
        }

        Level level = Minecraft.getInstance().level;
        if (level == null) {
            if (!loggedMissingLevel) {
                loggedMissingLevel = true;
                BeltaRo.LOGGER.warn(
                        "Replay playback bridge saw {}, but Minecraft level is null.",
                        id
                );
            }
            // The packet is still claimed although nothing runs; the warning appears only for the
            // first such packet.
            return true;
        }

        if (!loggedFirstIntercept) {
            loggedFirstIntercept = true;
            BeltaRo.LOGGER.debug(
                    "Replay playback bridge intercepted first Sable payload: {} ({})",
                    id,
                    payload.getClass().getName()
            );
        } else {
            BeltaRo.LOGGER.debug(
                    "Replay playback bridge intercepted Sable payload: {} ({})",
                    id,
                    payload.getClass().getName()
            );
        }

        Minecraft minecraft = Minecraft.getInstance();
        // Off the client thread, the work is scheduled, and the level is read again when it runs
        // because it may have changed or become null meanwhile.
        if (minecraft.isSameThread()) {
            dispatchSafely(id, payload, level);
        } else {
            minecraft.execute(() -> {
                Level currentLevel = minecraft.level;
                if (currentLevel == null) {
                    BeltaRo.LOGGER.warn(
                            "Replay playback bridge dropped {} because Minecraft level became null.",
                            id
                    );
                    return;
                }

                dispatchSafely(id, payload, currentLevel);
            });
        }

        return true;
    }

    /**
     * Catches RuntimeException so a failing handler is logged rather than thrown into the packet
     * path; Errors still propagate.
     */
    private static void dispatchSafely(ResourceLocation id, CustomPacketPayload payload, Level level) {
        try {
            dispatch(id, payload, level);
        } catch (RuntimeException exception) {
            BeltaRo.LOGGER.warn(
                    "Replay playback bridge failed while dispatching Sable payload {} ({})",
                    id,
                    payload.getClass().getName(),
                    exception
            );
        }
    }

    /**
     * Routes by payload path; any path not matched below goes straight to handle(PacketContext).
     */
    private static void dispatch(ResourceLocation id, CustomPacketPayload payload, Level level) {
        String path = id.getPath();

        // While a replay camera exists, freeze_player is dropped; without one it falls through to
        // the generic handle call at the end.
        if ("freeze_player".equals(path) && ReplayCameraBridge.hasReplayCamera()) {
            BeltaRo.LOGGER.debug(
                    "Replay playback bridge ignored sable:freeze_player to keep ReplayMod camera free."
            );
            return;
        }

        if ("start_tracking_sub_level".equals(path)) {
            // Rope strands are cleared on every start_tracking payload, including repeats for a
            // plot that is already ready.
            SimulatedRopeReplayBridge.clearClientRopes(level, "Sable sublevel tracking restarted");

            Long plotCoordinate = readLongValue(payload, "plotCoordinate");
            rememberTrackedPlot(plotCoordinate, payload);

            // A plot that already has render data is treated as a repeat: its handler is skipped
            // and only the queue is flushed.
            if (plotCoordinate != null && isPlotReady(level, plotCoordinate)) {
                logPayloadReadiness("before duplicate start_tracking", payload, level);
                flushPending(level);
                return;
            }

            // A failed handle call is fatal only if the plot is still not ready; with a null
            // coordinate any failure warns and returns without flushing.
            if (!invokeHandle(payload, level) && (plotCoordinate == null || !isPlotReady(level, plotCoordinate))) {
                BeltaRo.LOGGER.warn(
                        "Replay playback bridge could not dispatch start_tracking payload {} ({})",
                        id,
                        payload.getClass().getName()
                );
                return;
            }

            logPayloadReadiness("after start_tracking", payload, level);
            flushPending(level);
            return;
        }

        if ("snapshot_packet".equals(path) || "snapshot_info_packet".equals(path)) {
            if ("snapshot_info_packet".equals(path)) {
                // Snapshot info is handled right away, without waiting for plot readiness.
                invokeHandleClient(payload, level);
                // Returns even when handleClient is missing or throws, so snapshot info never
                // falls back to handle(PacketContext).
                return;
            }

            // Snapshots whose plots are not render-ready are queued and retried on the next
            // start_tracking flush.
            if (!isReadyForSnapshot(path, payload, level)) {
                defer(id, payload);
                return;
            }

            // If handleClient is absent or fails, the snapshot falls through to
            // handle(PacketContext) below.
            if (invokeHandleClient(payload, level)) {
                return;
            }
        }

        if (invokeHandle(payload, level)) {
            return;
        }

        BeltaRo.LOGGER.warn(
                "Replay playback bridge could not dispatch Sable payload {} ({})",
                id,
                payload.getClass().getName()
        );
    }

    /**
     * True only when a public handleClient(Level) exists and returns normally; an exception thrown
     * by the handler is logged with its cause, and other reflective failures return false quietly.
     */
    private static boolean invokeHandleClient(Object payload, Level level) {
        try {
            Method handleClient = payload.getClass().getMethod("handleClient", Level.class);
            handleClient.invoke(payload, level);
            return true;
        } catch (NoSuchMethodException exception) {
            return false;
        } catch (InvocationTargetException exception) {
            BeltaRo.LOGGER.warn(
                    "Sable handleClient(Level) threw for {}",
                    payload.getClass().getName(),
                    exception.getCause()
            );
            return false;
        } catch (ReflectiveOperationException | RuntimeException ignored) {
            return false;
        }
    }

    /**
     * The context interface is loaded by name on every call; if it is absent,
     * ClassNotFoundException is caught as a ReflectiveOperationException and the result is false.
     */
    private static boolean invokeHandle(Object payload, Level level) {
        try {
            Class<?> packetContextClass = Class.forName("foundry.veil.api.network.handler.PacketContext");
            Object context = Proxy.newProxyInstance(
                    packetContextClass.getClassLoader(),
                    new Class<?>[]{packetContextClass},
                    new ReplayPacketContext(level)
            );

            Method handle = payload.getClass().getMethod("handle", packetContextClass);
            handle.invoke(payload, context);
            return true;
        } catch (NoSuchMethodException exception) {
            return false;
        } catch (InvocationTargetException exception) {
            BeltaRo.LOGGER.warn(
                    "Sable handle(PacketContext) threw for {}",
                    payload.getClass().getName(),
                    exception.getCause()
            );
            return false;
        } catch (ReflectiveOperationException | RuntimeException ignored) {
            return false;
        }
    }

    /**
     * Set.add returns true only for a new coordinate, so a plot tracked twice is logged once.
     */
    private static void rememberTrackedPlot(Long plotCoordinate, Object payload) {
        if (plotCoordinate == null) {
            BeltaRo.LOGGER.warn(
                    "Replay playback bridge could not read plotCoordinate from {}",
                    payload.getClass().getName()
            );
            return;
        }

        if (TRACKED_PLOTS.add(plotCoordinate)) {
            BeltaRo.LOGGER.debug(
                    "Replay playback bridge tracked Sable plot ({}, {})",
                    ChunkPos.getX(plotCoordinate),
                    ChunkPos.getZ(plotCoordinate)
            );
        }
    }

    /**
     * With no readable entries, readiness means any tracked plot is ready, so an empty set gives
     * false; otherwise every entry's plot must be ready, and the first one that is not logs and
     * returns false.
     */
    private static boolean isReadyForSnapshot(String path, Object payload, Level level) {
        List<?> entries = readEntries(payload);
        if (entries == null || entries.isEmpty()) {
            return !TRACKED_PLOTS.isEmpty() && TRACKED_PLOTS.stream().anyMatch(plot -> isPlotReady(level, plot));
        }

        for (Object entry : entries) {
            Long plotCoordinate = readLongValue(entry, "plotCoordinate");
            if (plotCoordinate == null || !isPlotReady(level, plotCoordinate)) {
                BeltaRo.LOGGER.warn(
                        "Replay playback bridge deferred snapshot_packet; plot {} is not render-ready.",
                        plotCoordinate == null
                                ? "unknown"
                                : "(" + ChunkPos.getX(plotCoordinate) + ", " + ChunkPos.getZ(plotCoordinate) + ")"
                );
                return false;
            }
        }

        return true;
    }

    /**
     * A plot is ready when the level's container exists, holds a sub-level at the plot's x and z,
     * and that sub-level returns non-null render data. Any failure is logged on each call and
     * counts as not ready.
     */
    private static boolean isPlotReady(Level level, long plotCoordinate) {
        try {
            Class<?> containerClass = Class.forName("dev.ryanhcode.sable.api.sublevel.SubLevelContainer");
            Method getContainer = containerClass.getMethod("getContainer", Level.class);
            // getContainer is static, hence the null receiver.
            Object container = getContainer.invoke(null, level);
            if (container == null) {
                return false;
            }

            Method getSubLevel = container.getClass().getMethod("getSubLevel", int.class, int.class);
            Object subLevel = getSubLevel.invoke(container, ChunkPos.getX(plotCoordinate), ChunkPos.getZ(plotCoordinate));
            if (subLevel == null) {
                return false;
            }

            Method getRenderData = subLevel.getClass().getMethod("getRenderData");
            return getRenderData.invoke(subLevel) != null;
        } catch (ReflectiveOperationException | RuntimeException exception) {
            BeltaRo.LOGGER.warn(
                    "Replay playback bridge could not check Sable plot readiness for ({}, {})",
                    ChunkPos.getX(plotCoordinate),
                    ChunkPos.getZ(plotCoordinate),
                    exception
            );
            return false;
        }
    }

    /**
     * Returns null unless a public no-argument entries() returns a List.
     */
    private static List<?> readEntries(Object payload) {
        try {
            Method entries = payload.getClass().getMethod("entries");
            Object value = entries.invoke(payload);
            return value instanceof List<?> list ? list : null;
        } catch (ReflectiveOperationException | RuntimeException ignored) {
            return null;
        }
    }

    /**
     * Tries a public no-argument accessor first, then a field declared on the runtime class
     * itself; superclass fields are not searched. A primitive long return is boxed to Long by
     * invoke and accepted; any other type gives null.
     */
    private static Long readLongValue(Object target, String name) {
        try {
            Method method = target.getClass().getMethod(name);
            Object value = method.invoke(target);
            return value instanceof Long longValue ? longValue : null;
        } catch (ReflectiveOperationException | RuntimeException ignored) {
        }

        try {
            Field field = target.getClass().getDeclaredField(name);
            field.setAccessible(true);
            Object value = field.get(target);
            return value instanceof Long longValue ? longValue : null;
        } catch (ReflectiveOperationException | RuntimeException ignored) {
            return null;
        }
    }

    /**
     * Logs only the first 10 deferrals and each time the queue size reaches a multiple of 100, to
     * keep the log short under a flood.
     */
    private static void defer(ResourceLocation id, CustomPacketPayload payload) {
        if (PENDING_PACKETS.size() >= MAX_PENDING_PACKETS) {
            BeltaRo.LOGGER.warn(
                    "Replay playback bridge dropped deferred Sable payload {} because pending queue is full.",
                    id
            );
            return;
        }

        PENDING_PACKETS.add(new PendingSablePayload(id, payload));

        if (PENDING_PACKETS.size() <= 10 || PENDING_PACKETS.size() % 100 == 0) {
            BeltaRo.LOGGER.debug(
                    "Replay playback bridge deferred Sable payload {}; pending={}",
                    id,
                    PENDING_PACKETS.size()
            );
        }
    }

    /**
     * The size is taken before the loop because dispatch may defer an item again, adding it to the
     * tail. The loop therefore handles each existing item once: with 3 queued and 2 still not
     * ready, the 2 remain after the loop. An exception from one item ends the loop and leaves the
     * rest queued.
     */
    private static void flushPending(Level level) {
        int size = PENDING_PACKETS.size();
        if (size == 0) {
            return;
        }

        BeltaRo.LOGGER.debug(
                "Replay playback bridge flushing deferred Sable payloads; pending={}",
                size
        );

        for (int i = 0; i < size; i++) {
            PendingSablePayload pending = PENDING_PACKETS.poll();
            if (pending == null) {
                return;
            }
            dispatch(pending.id(), pending.payload(), level);
        }
    }

    private static void logPayloadReadiness(String prefix, Object payload, Level level) {
        Long plotCoordinate = readLongValue(payload, "plotCoordinate");
        if (plotCoordinate == null) {
            return;
        }

        BeltaRo.LOGGER.debug(
                "Replay playback bridge {}: plot ({}, {}) renderReady={}",
                prefix,
                ChunkPos.getX(plotCoordinate),
                ChunkPos.getZ(plotCoordinate),
                isPlotReady(level, plotCoordinate)
        );
    }

    /**
     * Return value for unhandled proxy methods: false for boolean, '\0' for char, null for void
     * and for references, and boxed 0 otherwise.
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

    private record PendingSablePayload(ResourceLocation id, CustomPacketPayload payload) {
    }

    /**
     * Backs the PacketContext proxy: level gives the captured level, player gives the current
     * client player, and execute, queue or enqueueWork run a Runnable first argument now on the
     * client thread or schedule it there. Object methods use identity, and everything else gets
     * defaultValue.
     */
    private record ReplayPacketContext(Level level) implements InvocationHandler {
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
                case "toString" -> "BeltaRoPacketContext";
                case "hashCode" -> System.identityHashCode(proxy);
                case "equals" -> proxy == (args == null ? null : args[0]);
                default -> defaultValue(method.getReturnType());
            };
        }
    }
}
