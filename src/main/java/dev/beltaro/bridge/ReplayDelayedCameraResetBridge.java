/*
 * Defers moving ReplayMod's camera to the recorded player until that player entity exists in the
 * client level. scheduleCameraReset arms a pending flag. onClientTick, the handler for the
 * post-tick event, then searches each tick for a player that is not the replay camera and lies
 * within the coordinate threshold. On a match it places the camera at that player's position and
 * rotation and makes it the active camera entity; otherwise it keeps counting and abandons the
 * wait after MAX_WAIT_TICKS. All state is static, so only one reset can be pending at a time.
 */
package dev.beltaro.bridge;

import dev.beltaro.BeltaRo;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.player.AbstractClientPlayer;
import net.minecraft.world.entity.Entity;
import net.neoforged.neoforge.client.event.ClientTickEvent;

public final class ReplayDelayedCameraResetBridge {
    private static final double SABLE_COORD_THRESHOLD = 1_000_000.0D;
    private static final int MAX_WAIT_TICKS = 100;

    private static boolean pendingCameraReset;
    private static int pendingCameraResetTicks;
    private static boolean loggedWaiting;

    private ReplayDelayedCameraResetBridge() {
    }

    public static void scheduleCameraReset() {
        // Scheduling again restarts the wait from zero and re-enables the one-time waiting log.
        pendingCameraReset = true;
        pendingCameraResetTicks = 0;
        loggedWaiting = false;
        BeltaRo.LOGGER.debug("Replay camera reset scheduled; waiting for recorded player spawn.");
    }

    public static void onClientTick(ClientTickEvent.Post event) {
        if (!pendingCameraReset) {
            return;
        }

        Minecraft minecraft = Minecraft.getInstance();
        Entity recordedPlayer = findRecordedPlayer(minecraft);
        if (recordedPlayer != null) {
            Entity camera = replayCamera(minecraft);
            if (camera != null) {
                moveCameraToRecordedPlayer(minecraft, camera, recordedPlayer);
                BeltaRo.LOGGER.debug(
                        "Replay camera reset after {} tick(s); moved camera to recorded player at ({}, {}, {}).",
                        pendingCameraResetTicks,
                        recordedPlayer.getX(),
                        recordedPlayer.getY(),
                        recordedPlayer.getZ()
                );
            } else {
                BeltaRo.LOGGER.debug("Replay camera reset found recorded player, but no ReplayMod camera entity exists yet.");
            }
            // Pending is cleared once a player is found, even when no camera exists, so the reset
            // is not retried for that schedule.
            clearPending();
            return;
        }

        pendingCameraResetTicks++;
        if (!loggedWaiting) {
            loggedWaiting = true;
            BeltaRo.LOGGER.debug("Replay camera reset is waiting for the recorded player entity.");
        }

        // The check follows the increment, so the wait ends on the 101st consecutive tick without
        // a match.
        if (pendingCameraResetTicks > MAX_WAIT_TICKS) {
            BeltaRo.LOGGER.warn(
                    "Replay camera reset gave up after {} ticks; recorded player was not found.",
                    MAX_WAIT_TICKS
            );
            clearPending();
        }
    }

    private static Entity findRecordedPlayer(Minecraft minecraft) {
        ClientLevel level = minecraft.level;
        if (level == null) {
            return null;
        }

        // If players() yields no qualifying entry, the rendered-entity list is scanned for any
        // AbstractClientPlayer that passes the same tests; the first match in iteration order
        // wins.
        for (AbstractClientPlayer player : level.players()) {
            if (!ReplayCameraBridge.isReplayCameraEntity(player) && isNormalWorldPosition(player)) {
                return player;
            }
        }

        for (Entity entity : level.entitiesForRendering()) {
            if (entity instanceof AbstractClientPlayer
                    && !ReplayCameraBridge.isReplayCameraEntity(entity)
                    && isNormalWorldPosition(entity)) {
                return entity;
            }
        }

        return null;
    }

    private static Entity replayCamera(Minecraft minecraft) {
        if (ReplayCameraBridge.isReplayCameraEntity(minecraft.player)) {
            return minecraft.player;
        }

        Entity camera = minecraft.getCameraEntity();
        return ReplayCameraBridge.isReplayCameraEntity(camera) ? camera : null;
    }

    private static void moveCameraToRecordedPlayer(Minecraft minecraft, Entity camera, Entity recordedPlayer) {
        camera.moveTo(
                recordedPlayer.getX(),
                recordedPlayer.getY(),
                recordedPlayer.getZ(),
                recordedPlayer.getYRot(),
                recordedPlayer.getXRot()
        );
        // Moving the camera is not enough if another entity is the current view; this call also
        // makes the camera the entity Minecraft views from.
        minecraft.setCameraEntity(camera);
    }

    // Entities beyond the threshold on X or Z are not treated as the recorded player.
    private static boolean isNormalWorldPosition(Entity entity) {
        // Example: a player at X = 20,000 passes, while one at X = 1,500,000 or Z = -2,000,000 is
        // skipped; Y is never checked.
        return Math.abs(entity.getX()) <= SABLE_COORD_THRESHOLD
                && Math.abs(entity.getZ()) <= SABLE_COORD_THRESHOLD;
    }

    private static void clearPending() {
        pendingCameraReset = false;
        pendingCameraResetTicks = 0;
        loggedWaiting = false;
    }
}
