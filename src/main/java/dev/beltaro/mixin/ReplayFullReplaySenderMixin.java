/*
 * Hooks the replay mod's playback sender so packets can be withheld before playback applies them.
 * Each packet goes through a fixed chain. A player position far outside normal coordinates is
 * blocked and a camera reset is scheduled. Otherwise the camera, Sable playback and rope bridges
 * are asked in turn, and the first to claim the packet ends the chain. Claiming cancels the method
 * at its head and returns null in place of the packet.
 */
package dev.beltaro.mixin;

import dev.beltaro.BeltaRo;
import dev.beltaro.bridge.ReplayCameraBridge;
import dev.beltaro.bridge.ReplayDelayedCameraResetBridge;
import dev.beltaro.bridge.SableReplayPlaybackBridge;
import dev.beltaro.bridge.SimulatedRopeReplayBridge;

import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.game.ClientboundPlayerPositionPacket;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Pseudo;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Pseudo
@Mixin(targets = "com.replaymod.replay.FullReplaySender", remap = false)
public abstract class ReplayFullReplaySenderMixin {
    // Positions beyond this distance on X or Z are treated as Sable sub-level coordinates.
    private static final double AERONAUTICS_REPLAY_SABLE_COORD_THRESHOLD = 1_000_000.0D;

    @Inject(method = "processPacket(Lnet/minecraft/network/protocol/Packet;)Lnet/minecraft/network/protocol/Packet;", at = @At("HEAD"), cancellable = true, require = 0, remap = false)
    private void beltaRo$dispatchSablePayload(Packet<?> packet, CallbackInfoReturnable<Packet<?>> cir) {
        if (packet instanceof ClientboundPlayerPositionPacket positionPacket && beltaRo$isSableSubLevelCoordinate(positionPacket)) {
            BeltaRo.LOGGER.debug(
                "Replay playback bridge blocked Sable sublevel PlayerPositionLook and scheduled camera reset: ({}, {}, {})",
                positionPacket.getX(),
                positionPacket.getY(),
                positionPacket.getZ()
            );
            // The reset is only scheduled here; the tick handler registered at client setup is
            // what acts on it later.
            ReplayDelayedCameraResetBridge.scheduleCameraReset();
            cir.setReturnValue(null);
            return;
        }

        // The order matters because once a bridge claims a packet, the bridges after it never see
        // it.
        if (ReplayCameraBridge.interceptReplayPacket(packet)) {
            cir.setReturnValue(null);
            return;
        }

        if (SableReplayPlaybackBridge.interceptReplayPacket(packet)) {
            cir.setReturnValue(null);
            return;
        }

        if (SimulatedRopeReplayBridge.interceptReplayPacket(packet)) {
            cir.setReturnValue(null);
        }
    }

    private static boolean beltaRo$isSableSubLevelCoordinate(ClientboundPlayerPositionPacket packet) {
        // For example, X = 1,500,000 with Z = 0 matches, but X = -999,999 with Z = 999,999 does
        // not. Only a strict excess on either axis counts, and Y is ignored.
        return Math.abs(packet.getX()) > AERONAUTICS_REPLAY_SABLE_COORD_THRESHOLD
            || Math.abs(packet.getZ()) > AERONAUTICS_REPLAY_SABLE_COORD_THRESHOLD;
    }
}
