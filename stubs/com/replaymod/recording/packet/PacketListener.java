// Stand-in for ReplayMod's recording PacketListener (not served): the packets of a recording, in order.
package com.replaymod.recording.packet;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.network.protocol.Packet;

public class PacketListener {
    private final List<Packet<?>> packets = new ArrayList<>();

    public void save(Packet<?> packet) {
        this.packets.add(packet);
    }

    // The recording connection hands each clientbound packet here; ReplayMod's own encoding of it is not stood in for.
    public void recordPacket(Object packet) {
    }

    public List<Packet<?>> getPackets() {
        return List.copyOf(this.packets);
    }
}
