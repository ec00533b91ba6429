/*
 * Hooks the replay mod's packet listeners at the head of their record and save methods, passing
 * each packet to AeronauticsPacketBridge before the listener handles it. Three possible target
 * classes are listed. With @Pseudo and require = 0, any that are missing, or that lack these
 * methods, are skipped without failing.
 */
package dev.beltaro.mixin;

import dev.beltaro.bridge.AeronauticsPacketBridge;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Pseudo;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Pseudo
@Mixin(targets = {
    "com.replaymod.recording.packet.PacketListener",
    "com.replaymod.replay.PacketListener",
    "com.replaymod.core.events.PacketListener"
}, remap = false)
public abstract class ReplayModPacketListenerMixin {
    @Inject(method = "recordPacket", at = @At("HEAD"), require = 0, remap = false)
    private void beltaRo$recordPacket(Object packet, CallbackInfo ci) {
        // The hook does not cancel, so the listener still records the packet after the bridge has
        // seen it.
        AeronauticsPacketBridge.onClientboundPacket(packet);
    }

    @Inject(method = "savePacket", at = @At("HEAD"), require = 0, remap = false)
    private void beltaRo$savePacket(Object packet, CallbackInfo ci) {
        AeronauticsPacketBridge.onClientboundPacket(packet);
    }
}
