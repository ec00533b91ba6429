// Stand-in for Minecraft's ClientboundSetPassengersPacket (not served): the entities that ride a vehicle.
package net.minecraft.network.protocol.game;

import net.minecraft.network.protocol.Packet;

public class ClientboundSetPassengersPacket implements Packet<Object> {
    private final int vehicle;
    private final int[] passengers;

    public ClientboundSetPassengersPacket(int vehicle, int... passengers) {
        this.vehicle = vehicle;
        this.passengers = passengers;
    }

    public int getVehicle() {
        return this.vehicle;
    }

    public int[] getPassengers() {
        return this.passengers;
    }
}
