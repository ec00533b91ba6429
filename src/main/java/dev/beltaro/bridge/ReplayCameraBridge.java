/*
 * Keeps ReplayMod's camera entity from riding vehicles. interceptReplayPacket inspects passenger
 * packets, and when one lists the local camera it dismounts the camera. It then either cancels the
 * packet or rewrites the packet's passenger array without the camera ids; its boolean result tells
 * the caller whether to cancel. preventReplayCameraRiding dismounts on a caller's request.
 * isReplayCameraEntity is the shared test that ReplayDelayedCameraResetBridge also uses. The
 * reflective passengers field handle is looked up once and cached.
 */
package dev.beltaro.bridge;

import dev.beltaro.BeltaRo;

import java.lang.reflect.Field;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

import net.minecraft.client.Minecraft;
import net.minecraft.network.protocol.game.ClientboundSetPassengersPacket;
import net.minecraft.world.entity.Entity;

public final class ReplayCameraBridge {
    private static Field passengersField;
    private static boolean loggedCameraPassenger;
    private static boolean loggedCameraRiding;

    private ReplayCameraBridge() {
    }

    /**
     * Returns true when the packet should be cancelled.
     */
    public static boolean interceptReplayPacket(Object packet) {
        if (packet instanceof ClientboundSetPassengersPacket passengersPacket) {
            Minecraft minecraft = Minecraft.getInstance();
            // Collects ids from both the local player and the current camera entity. The Set
            // collapses them when both are the same entity, and an empty set means no replay
            // camera exists, so the packet passes untouched.
            Set<Integer> cameraIds = replayCameraIds(minecraft);
            if (cameraIds.isEmpty()) {
                return false;
            }

            int[] passengers = passengersPacket.getPassengers();
            boolean containsCamera = false;
            for (int passenger : passengers) {
                if (cameraIds.contains(passenger)) {
                    containsCamera = true;
                    break;
                }
            }
            if (!containsCamera) {
                return false;
            }

            // Dismounts the camera locally before deciding the packet's fate, so it is unseated
            // whether the packet is cancelled or rewritten.
            stopReplayCameras(minecraft);
            if (!loggedCameraPassenger) {
                loggedCameraPassenger = true;
                BeltaRo.LOGGER.debug(
                        "Replay camera bridge stripped replay camera passenger from vehicle entity {}; passengers={}.",
                        passengersPacket.getVehicle(),
                        Arrays.toString(passengers)
                );
            }

            // With a single passenger that is known to include a camera, that passenger is the
            // camera and filtering would leave nothing, so the whole packet is cancelled instead.
            if (passengers.length == 1) {
                return true;
            }

            // Example: passengers [5, 12] with camera id 12 become [5]; that array is written back
            // into the packet, and false lets the edited packet proceed.
            int[] filtered = Arrays.stream(passengers)
                    .filter(passenger -> !cameraIds.contains(passenger))
                    .toArray();
            try {
                Field field = getPassengersField();
                field.set(passengersPacket, filtered);
                return false;
            } catch (ReflectiveOperationException | RuntimeException exception) {
                BeltaRo.LOGGER.warn(
                        "Replay camera bridge could not strip replay camera passenger id; cancelling passenger packet.",
                        exception
                );
                return true;
            }
        }

        return false;
    }

    public static boolean isReplayCameraEntity(Entity entity) {
        return entity != null
                && "com.replaymod.replay.camera.CameraEntity".equals(entity.getClass().getName());
    }

    public static void preventReplayCameraRiding(Entity camera, Entity vehicle) {
        camera.stopRiding();
        if (!loggedCameraRiding) {
            loggedCameraRiding = true;
            BeltaRo.LOGGER.debug(
                    "Replay camera bridge prevented replay camera entity {} from riding {}.",
                    camera.getId(),
                    vehicle == null ? "null" : vehicle.getId()
            );
        }
    }

    public static boolean hasReplayCamera() {
        Minecraft minecraft = Minecraft.getInstance();
        return isReplayCameraEntity(minecraft.player) || isReplayCameraEntity(minecraft.getCameraEntity());
    }

    private static Set<Integer> replayCameraIds(Minecraft minecraft) {
        Set<Integer> ids = new HashSet<>();
        addReplayCameraId(ids, minecraft.player);
        addReplayCameraId(ids, minecraft.getCameraEntity());
        return ids;
    }

    private static void addReplayCameraId(Set<Integer> ids, Entity entity) {
        if (isReplayCameraEntity(entity)) {
            ids.add(entity.getId());
        }
    }

    private static void stopReplayCameras(Minecraft minecraft) {
        stopReplayCamera(minecraft.player);
        stopReplayCamera(minecraft.getCameraEntity());
    }

    private static void stopReplayCamera(Entity entity) {
        if (isReplayCameraEntity(entity)) {
            entity.stopRiding();
        }
    }

    private static Field getPassengersField() throws NoSuchFieldException {
        if (passengersField == null) {
            // Resolved on first use and kept in passengersField; if lookup or access fails, the
            // caller cancels the packet instead.
            passengersField = ClientboundSetPassengersPacket.class.getDeclaredField("passengers");
            passengersField.setAccessible(true);
        }
        return passengersField;
    }
}
