// Stand-in for ReplayMod's FullReplaySender (not served): plays recorded packets to the client,
// applying each one that processPacket hands back:
// a player position moves the player, a set-passengers packet replaces what rides the vehicle.
package com.replaymod.replay;

import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.game.ClientboundPlayerPositionPacket;
import net.minecraft.network.protocol.game.ClientboundSetPassengersPacket;
import net.minecraft.world.entity.Entity;

public class FullReplaySender {
    public void play(List<Packet<?>> packets) {
        for (Packet<?> packet : packets) {
            Packet<?> processed = processPacket(packet);
            if (processed != null) {
                apply(processed);
            }
        }
    }

    protected Packet<?> processPacket(Packet<?> packet) {
        return packet;
    }

    private static void apply(Packet<?> packet) {
        Minecraft minecraft = Minecraft.getInstance();
        if (packet instanceof ClientboundPlayerPositionPacket position) {
            minecraft.player.moveTo(position.getX(), position.getY(), position.getZ(), 0, 0);
        } else if (packet instanceof ClientboundSetPassengersPacket passengers) {
            Entity vehicle = minecraft.level.getEntity(passengers.getVehicle());
            for (Entity rider : minecraft.level.entitiesForRendering()) {
                if (rider.getVehicle() == vehicle) {
                    rider.stopRiding();
                }
            }
            for (int id : passengers.getPassengers()) {
                minecraft.level.getEntity(id).startRiding(vehicle, true);
            }
        }
    }
}
