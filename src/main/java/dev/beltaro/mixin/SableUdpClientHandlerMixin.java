/*
 * At the head of Sable's client UDP channel read, passes each addressed UDP packet to
 * AeronauticsPacketBridge before Sable processes it, without cancelling. Unlike the other Sable
 * hooks, this one names Sable's packet type directly in its signature.
 */
package dev.beltaro.mixin;

import dev.beltaro.bridge.AeronauticsPacketBridge;
import dev.ryanhcode.sable.network.udp.AddressedSableUDPPacket;

import io.netty.channel.ChannelHandlerContext;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Pseudo;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Pseudo
@Mixin(targets = "dev.ryanhcode.sable.network.udp.handler.SableUDPChannelHandlerClient", remap = false)
public abstract class SableUdpClientHandlerMixin {
    @Inject(method = "channelRead0(Lio/netty/channel/ChannelHandlerContext;Ldev/ryanhcode/sable/network/udp/AddressedSableUDPPacket;)V", at = @At("HEAD"), require = 0, remap = false)
    private void beltaRo$captureUdpPacket(ChannelHandlerContext context, AddressedSableUDPPacket addressedPacket, CallbackInfo ci) {
        // Netty reads run on a channel thread, so the bridge is called off the main client thread.
        AeronauticsPacketBridge.onSableUdpPacket(addressedPacket);
    }
}
