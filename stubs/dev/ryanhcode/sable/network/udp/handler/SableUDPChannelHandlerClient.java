// Stand-in for Sable's client UDP handler (not served): hands each packet read to the client thread's handler.
package dev.ryanhcode.sable.network.udp.handler;

import dev.ryanhcode.sable.network.packets.ClientboundSableSnapshotDualPacket;
import dev.ryanhcode.sable.network.packets.ClientboundSableSnapshotInfoDualPacket;
import dev.ryanhcode.sable.network.udp.AddressedSableUDPPacket;

import io.netty.channel.ChannelHandlerContext;
import io.netty.channel.SimpleChannelInboundHandler;

import net.minecraft.client.Minecraft;

public class SableUDPChannelHandlerClient extends SimpleChannelInboundHandler<AddressedSableUDPPacket> {
    @Override
    protected void channelRead0(ChannelHandlerContext context, AddressedSableUDPPacket addressedPacket) {
        Minecraft minecraft = Minecraft.getInstance();
        if (addressedPacket.packet() instanceof ClientboundSableSnapshotDualPacket snapshot) {
            minecraft.execute(() -> snapshot.handleClient(minecraft.level));
        } else if (addressedPacket.packet() instanceof ClientboundSableSnapshotInfoDualPacket info) {
            minecraft.execute(() -> info.handleClient(minecraft.level));
        }
    }
}
