/*
 * Writes Aeronautics/Sable custom payloads into the active ReplayMod recording.
 * captureAeronauticsPayload settles the id and thins out snapshot packets. It then wraps a bare
 * payload in a ClientboundCustomPayloadPacket and passes it to the save path, which runs on the
 * Minecraft client thread when it can. ReplayMod and the Minecraft singleton are reached by
 * reflection: ReplayModRecording.instance leads through its connection event handler to a packet
 * listener whose save(Packet) does the write. A shared static counter drives snapshot thinning,
 * and one-shot flags limit repeated log messages.
 */
package dev.beltaro.bridge;

import dev.beltaro.BeltaRo;
import dev.beltaro.BeltaRoConfig;

import java.lang.reflect.Method;

import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.common.ClientboundCustomPayloadPacket;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;

public final class ReplayCaptureBridge {
    private static final String SABLE_SNAPSHOT_PACKET_ID = "sable:snapshot_packet";

    private static boolean loggedReplayWriterMissing;
    private static boolean loggedFirstSavedPayload;
    private static boolean loggedAsyncSave;
    private static int snapshotPacketCounter;

    private ReplayCaptureBridge() {
    }

    public static void captureAeronauticsPayload(String packetId, Object packet) {
        String resolvedPacketId = resolvePacketId(packetId, packet);
        if (!shouldRecordPayload(resolvedPacketId)) {
            return;
        }

        // Only these two shapes are saved; any other packet type that passed the filter is dropped
        // without a log.
        if (packet instanceof ClientboundCustomPayloadPacket customPayloadPacket) {
            saveToReplayModOnClientThread(resolvedPacketId, customPayloadPacket);
            return;
        }

        if (packet instanceof CustomPacketPayload customPayload) {
            // A bare payload has to be wrapped because the recorder's save method takes a Packet.
            saveToReplayModOnClientThread(resolvedPacketId, new ClientboundCustomPayloadPacket(customPayload));
        }
    }

    private static String resolvePacketId(String fallback, Object packet) {
        if (packet instanceof CustomPacketPayload customPayload) {
            // For a bare payload, its own type id replaces the caller's id, so rate limiting keys
            // on the payload's actual type.
            return customPayload.type().id().toString();
        }
        return fallback;
    }

    // Only snapshot packets are thinned out according to the configured interval.
    private static boolean shouldRecordPayload(String packetId) {
        if (!SABLE_SNAPSHOT_PACKET_ID.equals(packetId)) {
            return true;
        }

        int interval = BeltaRoConfig.snapshotIntervalTicks();
        // Post-increment counts each snapshot seen. With interval 20, counts 0, 20 and 40 are kept
        // and the 19 in between each pair are skipped. At interval 1 the short-circuit leaves the
        // counter untouched. floorMod keeps the remainder non-negative if the counter wraps past
        // Integer.MAX_VALUE.
        return interval <= 1 || Math.floorMod(snapshotPacketCounter++, interval) == 0;
    }

    private static void saveToReplayModOnClientThread(String packetId, ClientboundCustomPayloadPacket packet) {
        // When the thread cannot be determined, isMinecraftClientThread reports true, so the save
        // happens inline.
        if (isMinecraftClientThread()) {
            saveToReplayMod(packetId, packet);
            return;
        }

        if (executeOnMinecraftClient(() -> saveToReplayMod(packetId, packet))) {
            if (!loggedAsyncSave) {
                loggedAsyncSave = true;
                BeltaRo.LOGGER.debug(
                        "Scheduling Aeronautics/Sable replay payload saves on the Minecraft client thread."
                );
            }
            return;
        }

        // If scheduling fails, the save falls back to running on the current thread.
        saveToReplayMod(packetId, packet);
    }

    private static void saveToReplayMod(String packetId, ClientboundCustomPayloadPacket packet) {
        Object packetListener = currentReplayPacketListener();
        if (packetListener == null) {
            if (!loggedReplayWriterMissing) {
                loggedReplayWriterMissing = true;
                BeltaRo.LOGGER.warn(
                        "Captured {}, but no active ReplayMod recorder was found.",
                        packetId
                );
            }
            return;
        }

        try {
            // Requires a public save method declared with exactly the Packet parameter type.
            // Exceptions thrown inside save arrive wrapped as InvocationTargetException and are
            // logged below.
            Method save = packetListener.getClass().getMethod("save", Packet.class);
            save.invoke(packetListener, packet);
            if (!loggedFirstSavedPayload) {
                loggedFirstSavedPayload = true;
                BeltaRo.LOGGER.debug(
                        "Saved Aeronautics/Sable payload into ReplayMod recording: {}",
                        packetId
                );
            }
        } catch (ReflectiveOperationException exception) {
            BeltaRo.LOGGER.error(
                    "Failed to save Aeronautics/Sable payload into ReplayMod recording: {}",
                    packetId,
                    exception
            );
        }
    }

    private static boolean isMinecraftClientThread() {
        try {
            Object minecraft = minecraftInstance();
            if (minecraft == null) {
                // A missing Minecraft instance is treated as already being on the right thread.
                return true;
            }

            Object value = minecraft.getClass().getMethod("isSameThread").invoke(minecraft);
            return value instanceof Boolean sameThread && sameThread;
        } catch (ReflectiveOperationException | RuntimeException exception) {
            return true;
        }
    }

    private static boolean executeOnMinecraftClient(Runnable runnable) {
        try {
            Object minecraft = minecraftInstance();
            if (minecraft == null) {
                return false;
            }

            minecraft.getClass().getMethod("execute", Runnable.class).invoke(minecraft, runnable);
            return true;
        } catch (ReflectiveOperationException | RuntimeException exception) {
            return false;
        }
    }

    private static Object minecraftInstance() {
        try {
            Class<?> minecraftClass = Class.forName("net.minecraft.client.Minecraft");
            return minecraftClass.getMethod("getInstance").invoke(null);
        } catch (ReflectiveOperationException | RuntimeException exception) {
            return null;
        }
    }

    private static Object currentReplayPacketListener() {
        try {
            Class<?> recordingClass = Class.forName("com.replaymod.recording.ReplayModRecording");
            // A null static instance or handler means no recording is active; a missing ReplayMod
            // class raises ClassNotFoundException, which also returns null.
            Object instance = recordingClass.getField("instance").get(null);
            if (instance == null) {
                return null;
            }

            Object connectionEventHandler = recordingClass.getMethod("getConnectionEventHandler").invoke(instance);
            if (connectionEventHandler == null) {
                return null;
            }

            return connectionEventHandler.getClass().getMethod("getPacketListener").invoke(connectionEventHandler);
        } catch (ReflectiveOperationException exception) {
            return null;
        }
    }
}
