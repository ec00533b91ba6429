/*
 * At the head of the handler for Sable's start-tracking sub-level packet, passes the packet to
 * ReplayCaptureBridge under "sable:start_tracking_sub_level", leaving the handler to run normally.
 */
package dev.beltaro.mixin;

import dev.beltaro.bridge.ReplayCaptureBridge;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Pseudo;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Coerce;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Pseudo
@Mixin(targets = "dev.ryanhcode.sable.network.packets.tcp.ClientboundStartTrackingSubLevelPacket", remap = false)
public abstract class SableStartTrackingPacketMixin {
    @Inject(method = "handle(Lfoundry/veil/api/network/handler/PacketContext;)V", at = @At("HEAD"), require = 0, remap = false)
    private void beltaRo$handle(@Coerce Object context, CallbackInfo ci) {
        ReplayCaptureBridge.captureAeronauticsPayload("sable:start_tracking_sub_level", this);
    }
}
