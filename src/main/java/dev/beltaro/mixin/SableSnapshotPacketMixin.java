/*
 * At the head of the client handler for Sable's snapshot packet, passes the packet to
 * ReplayCaptureBridge for capture, and normal handling continues.
 */
package dev.beltaro.mixin;

import dev.beltaro.bridge.ReplayCaptureBridge;

import net.minecraft.world.level.Level;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Pseudo;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Pseudo
@Mixin(targets = "dev.ryanhcode.sable.network.packets.ClientboundSableSnapshotDualPacket", remap = false)
public abstract class SableSnapshotPacketMixin {
    @Inject(method = "handleClient(Lnet/minecraft/world/level/Level;)V", at = @At("HEAD"), require = 0, remap = false)
    private void beltaRo$handleClient(Level level, CallbackInfo ci) {
        // Once mixed in, this is the packet being handled, so the bridge receives that exact
        // instance.
        ReplayCaptureBridge.captureAeronauticsPayload("sable:snapshot_packet", this);
    }
}
